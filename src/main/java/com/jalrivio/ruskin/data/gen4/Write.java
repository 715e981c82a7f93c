package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class contains data specific to writing Gen IV/ASNm instrument
 * configuration via the command line.
 * <p>
 * A write is directed either at a hardware fore end address, at a named
 * sensor channel, or at a rapid fill location.
 */

public class Write {

    /** Address of hardware fore end key code */
    private Integer hardwareFeAddress;

    /** Gen 4/ASN sensor name */
    private String sensorChannel;

    /** Rapid fill key code */
    private String rapidFill;

    /** Num table key code */
    private Integer type;

    /** Size key code */
    private Integer size;

    /** Data key code */
    private String data;

    /**
     * Constructs an instance of this class to write the given value to the
     * given address.
     *
     * @param hardwareFeAddress
     *            address of hardware fore to write to
     * @param type
     *            Gen 4/ASN Num Table type integer
     * @param size
     *            Gen 4/ASN byte size integer
     * @param data
     *            configuration data
     */

    public Write(Integer hardwareFeAddress, Integer type, Integer size,
            String data) {
        // Only the address, type, size and data are set here; sensor channel and rapid fill stay
        // null and are left out of getMap.
        this.hardwareFeAddress = hardwareFeAddress;
        this.type = type;
        this.size = size;
        this.data = data;
    }

    /**
     * Constructs an instance of this class to write the given value to a
     * specific Gen IV/ASNm sensor channel.
     *
     * @param sensorChannel
     *            the sensor channel name
     * @param type
     *            Gen 4/ASN Num Table type integer
     * @param size
     *            Gen 4/ASN byte size integer
     * @param data
     *            configuration data
     */

    public Write(String sensorChannel, Integer type, Integer size, String data) {
        // The channel constructor leaves the hardware address and rapid fill null, so only one
        // target key reaches getMap.
        this.sensorChannel = sensorChannel;
        this.type = type;
        this.size = size;
        this.data = data;
    }

    /**
     * Constructs an instance of this class to fill the given Rapid Fill
     * {@code location} with the given block of text.
     *
     * @param rapidFill
     *            the rapid fill location
     * @param size
     *            the size of the data in bytes
     * @param data
     *            the data to write
     */

    public Write(String rapidFill, Integer size, String data) {
        // Rapid fill writes carry no type, so the type key is absent from getMap for this form.
        this.rapidFill = rapidFill;
        this.size = size;
        this.data = data;
    }

    /**
     * Returns data relating to this instance's write data field.
     *
     * @return write data
     */

    public String getData() {
        return data;
    }

    /**
     * Returns the address of the hardware fore of the channel being written to.
     *
     * @return hardware fore address
     */

    public Integer getHardwareFeAddress() {
        return hardwareFeAddress;
    }

    /**
     * Creates a key value pair map of the Write command's set members; unset
     * or empty members are left out.
     *
     * @return the map of Write key / member associations
     */

    public Map<String, String> getMap() {
        // A LinkedHashMap keeps insertion order, so keys always come out as address, channel,
        // rapid fill, type, size, data.
        Map<String, String> map = new LinkedHashMap<>();
        if (getHardwareFeAddress() != null) {
            map.put("hardwarefeaddress", String.valueOf(getHardwareFeAddress()));
        }
        // Strings are skipped when null or empty, while Integer members are skipped only when
        // null; a zero size is still written.
        if (!StringUtils.isNullOrEmpty(getSensorChannel())) {
            map.put("sensorchannel", getSensorChannel());
        }
        if (!StringUtils.isNullOrEmpty(getRapidFill())) {
            map.put("rapidfill", String.valueOf(getRapidFill()));
        }
        if (getType() != null) {
            map.put("type", String.valueOf(getType()));
        }
        if (getSize() != null) {
            map.put("size", String.valueOf(getSize()));
        }
        if (!StringUtils.isNullOrEmpty(getData())) {
            map.put("data", getData());
        }
        return map;
    }

    /**
     * Returns the rapid fill location directive of the write command.
     *
     * @return the rapid fill directive
     */

    public String getRapidFill() {
        return rapidFill;
    }

    /**
     * Returns the Gen IV/ASNm sensor channel associated with this instance.
     *
     * @return the sensor channel name
     */

    public String getSensorChannel() {
        return sensorChannel;
    }

    /**
     * Returns the byte size of the data defined in this instance's data
     * packet field.
     *
     * @return the byte size of the data field
     */

    public Integer getSize() {
        return size;
    }

    /**
     * Returns the Num table integer associated with this instance of a
     * Gen IV/ASNm hardware device.
     *
     * @return the Num table entry
     */

    public Integer getType() {
        return type;
    }

    /**
     * Sets the Gen IV/ASNm write data field with the block of text defined in
     * the parameter.
     *
     * @param data
     *            the data to write
     */

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Sets the address of the hardware fore to which the write data will be
     * directed.
     *
     * @param hardwareFeAddress
     *            the hardware fore address
     */

    public void setHardwareFeAddress(Integer hardwareFeAddress) {
        this.hardwareFeAddress = hardwareFeAddress;
    }

    /**
     * Sets the rapid fill location to which the write data will be directed.
     *
     * @param rapidFill
     *            the location to which the data should be written
     */

    public void setRapidFill(String rapidFill) {
        this.rapidFill = rapidFill;
    }

    /**
     * Sets the Gen IV/ASNm sensor channel entry associated with this
     * configuration command.
     *
     * @param sensorChannel
     *            the sensor channel name
     */

    public void setSensorChannel(String sensorChannel) {
        this.sensorChannel = sensorChannel;
    }

    /**
     * Sets the byte size of the data defined in this instance's data
     * packet field.
     *
     * @param size
     *            the byte size
     */

    public void setSize(Integer size) {
        this.size = size;
    }

    /**
     * Sets the Num table integer associated with this instance of a
     * Gen IV/ASNm hardware device.
     *  @param type
     *            the Num table entry
     */

    public void setType(Integer type) {
        this.type = type;
    }

}
