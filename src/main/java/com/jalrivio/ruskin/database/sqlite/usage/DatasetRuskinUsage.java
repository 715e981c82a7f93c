package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Usage record of a dataset opened in Ruskin: the logger serial and model and the file type
 * (extension) of the opened file.
 */
public class DatasetRuskinUsage extends RuskinUsage {

    private String serial;
    private String model;
    private String fileType;

    public DatasetRuskinUsage() {
        // Each constructor sets the usage kind, so every instance is recorded as DATASET whichever
        // constructor built it.
        super.ruskinUsageEnum = RuskinUsageEnum.DATASET;
    }

    public DatasetRuskinUsage(String serial, String model, String fileType) {
        super.ruskinUsageEnum = RuskinUsageEnum.DATASET;
        this.serial = serial;
        this.model = model;
        this.fileType = fileType;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getFileType() {
        return fileType;
    }
}
