package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * Instrument data object.
 */
public class Instrument {

    /**
     * Defaults to 1 rather than 0, so a default instance already carries a usable ID.
     */
    private int id = 1;
    private int serial = 0;
    private String model = null;
    private Integer firmwareType = null;
    private FirmwareVersion firmwareVersion = null;
    /**
     * Starts empty rather than null, and the three-argument constructor also passes an empty
     * string, so getPart is non-null unless set to null.
     */
    private String part = "";

    public Instrument() {

    }

    /**
     * Firmware type and version stay null; the cast picks this constructor's FirmwareVersion
     * parameter for the null argument.
     */
    public Instrument( int id, int serial, String model) {
        this( id, serial, model, null, (FirmwareVersion)null, "");
    }
    
    /**
     * All values are stored as given; nothing is checked, so null model, firmware or part pass
     * through.
     */
    public Instrument( int id, int serial, String model, Integer firmwareType, FirmwareVersion firmwareVersion, String part) {
        this.id = id;
        this.serial = serial;
        this.model = model;
        this.firmwareType = firmwareType;
        this.firmwareVersion = firmwareVersion;
        this.part = part;
    }

    /**
     * @return the instrumentFirmwareType
     */
    public Integer getFirmwareType() {
        return firmwareType;
    }

    /**
     * @return the instrumentFirmwareVersion
     */
    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the instrumentModel
     */
    public String getModel() {
        return model;
    }

    public String getPart() {
        return part;
    }

    /**
     * @return the instrumentSerial
     */
    public int getSerial() {
        return serial;
    }

    /**
     * @param instrumentFirmwareType the instrumentFirmwareType to set
     */
    public void setFirmwareType( Integer instrumentFirmwareType) {
        this.firmwareType = instrumentFirmwareType;
    }

    /**
     * @param instrumentFirmwareVersion the instrumentFirmwareVersion to set
     */
    public void setFirmwareVersion( FirmwareVersion instrumentFirmwareVersion) {
        this.firmwareVersion = instrumentFirmwareVersion;
    }

    /**
     * @param id the id to set
     */
    public void setId( int id) {
        this.id = id;
    }

    /**
     * @param instrumentModel the instrumentModel to set
     */
    public void setModel( String instrumentModel) {
        this.model = instrumentModel;
    }

    public void setPart( String part) {
        this.part = part;
    }

    /**
     * @param instrumentSerial the instrumentSerial to set
     */
    public void setSerial( int instrumentSerial) {
        this.serial = instrumentSerial;
    }
}
