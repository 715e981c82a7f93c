package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrivio.firmware.description.FirmwareDescription;

/**
 * One entry of the Firmware Service's image list: the firmware file name, its release notes and
 * its description, which the service sends as a JSON string.
 */
public class FirmwareMetadata {

    private String filename;
    private String notes;
    /**
     * The description arrives as a JSON string nested inside the JSON entry, so
     * FirmwareDescriptionDeserializer parses it rather than Jackson mapping it field by field.
     */
    @JsonDeserialize(using = FirmwareDescriptionDeserializer.class)
    private FirmwareDescription description;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @return the parsed description, or null when the service sent one that does not parse
     */
    public FirmwareDescription getDescription() {
        return description;
    }

    public void setDescription(FirmwareDescription description) {
        this.description = description;
    }
}
