/*
 * Holds the logger's identity and capabilities as read-only values: cell count and format,
 * front-end baud rate, firmware type and version, model and part names, permissions, PSU number
 * and serial number. The constructor sets each value once, and each getter returns it unchanged.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class LoggerInfo {

    private final int cellCount;
    private final String cellFormat;
    private final int feBaudRate;
    private final FirmwareType fwType;
    private final FirmwareVersion fwVersion;
    private final String modelName;
    private final String partNumber;
    private final Permissions permissions;
    private final String psuNumber;
    private final int serialNumber;

    /**
     * Values are stored as given, without null or range checks. cellFormat, modelName, partNumber
     * and psuNumber are all Strings, so passing them in the wrong order compiles but mislabels the
     * logger.
     */
    public LoggerInfo(final int cellCount, final String cellFormat, final int feBaudRate, final FirmwareType fwType,
                      final FirmwareVersion fwVersion, final String modelName, final String partNumber, final Permissions permissions, final String psuNumber,
                      final int serialNumber) {
        this.cellCount = cellCount;
        this.cellFormat = cellFormat;
        this.feBaudRate = feBaudRate;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
        this.modelName = modelName;
        this.partNumber = partNumber;
        this.permissions = permissions;
        this.psuNumber = psuNumber;
        this.serialNumber = serialNumber;
    }

    public int getCellCount() {
        return cellCount;
    }

    public String getCellFormat() {
        return cellFormat;
    }

    public int getFeBaudRate() {
        return feBaudRate;
    }

    public FirmwareType getFwType() {
        return fwType;
    }

    public FirmwareVersion getFwVersion() {
        return fwVersion;
    }

    public String getModelName() {
        return modelName;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public String getPsuNumber() {
        return psuNumber;
    }

    /**
     * Kept as an int, unlike the String part and PSU numbers.
     */
    public int getSerialNumber() {
        return serialNumber;
    }

}
