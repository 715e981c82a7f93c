/*
 * Describes one read request as optional parameters: a hardware FE address or a sensor channel
 * with a type, or a memory location with an address, offset and size. getMap turns whichever
 * fields are set into string parameters. setData stores a data string, which getMap leaves out.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Read {

    private static final String MCU = "mcu";
    private static final String NAND = "nand";
    private static final String FRAM = "fram";
    private static final String NVRAM = "nvram";
    private Integer hardwareFeAddress;
    private String sensorChannel;
    private Integer mcu;
    private Integer nand;
    private Integer fram;
    private Integer nvram;
    private Integer size;
    private Integer offset;
    private Integer type;
    private String data;

    public Read(Integer hardwareFeAddress, Integer type) {
        this.hardwareFeAddress = hardwareFeAddress;
        this.type = type;
    }

    public Read(String sensorChannel, Integer type) {
        this.sensorChannel = sensorChannel;
        this.type = type;
    }

    /**
     * The memory location picks which of mcu, nand, fram or nvram receives the address. Type stays
     * null in this form, so getMap emits no type key. A null memoryAddress throws when unboxed to
     * the int parameter.
     */
    public Read(String memoryLocation, Integer memoryAddress, Integer offset, Integer size) {
        setMemoryLocation(memoryLocation, memoryAddress);
        this.offset = offset;
        this.size = size;
    }

    public String getData() {
        return data;
    }

    public Integer getFram() {
        return fram;
    }

    public Integer getHardwareFeAddress() {
        return hardwareFeAddress;
    }

    /**
     * Keys go into a LinkedHashMap in a fixed order: hardwarefeaddress, sensorchannel, mcu, nand,
     * fram, nvram, offset, size, type. Null fields and a null or empty channel are left out. For
     * example, new Read("nand", 4, 0, 64) gives nand=4, offset=0, size=64.
     */
    public Map<String, String> getMap() {
        Map<String, String> params = new LinkedHashMap<>();
        if (this.getHardwareFeAddress() != null) {
            params.put("hardwarefeaddress", String.valueOf(this.getHardwareFeAddress()));
        }
        if (!StringUtils.isNullOrEmpty(this.getSensorChannel())) {
            params.put("sensorchannel", this.getSensorChannel());
        }
        if (this.getMcu() != null) {
            params.put("mcu", String.valueOf(this.getMcu()));
        }
        if (this.getNand() != null) {
            params.put("nand", String.valueOf(this.getNand()));
        }
        if (this.getFram() != null) {
            params.put("fram", String.valueOf(this.getFram()));
        }
        if (this.getNvram() != null) {
            params.put("nvram", String.valueOf(this.getNvram()));
        }
        if (this.getOffset() != null) {
            params.put("offset", String.valueOf(this.getOffset()));
        }
        if (this.getSize() != null) {
            params.put("size", String.valueOf(this.getSize()));
        }
        if (this.getType() != null) {
            params.put("type", String.valueOf(this.getType()));
        }

        return params;
    }

    public Integer getMcu() {
        return mcu;
    }

    public Integer getNand() {
        return nand;
    }

    public Integer getNvram() {
        return nvram;
    }

    public Integer getOffset() {
        return offset;
    }

    public String getSensorChannel() {
        return sensorChannel;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getType() {
        return type;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Assigns the address to at most one of the four memory fields.
     */
    private void setMemoryLocation(String memoryLocation, int memoryAddress){
        // Matching is exact and case-sensitive. A location other than the four constants sets no
        // field, so the request carries only offset and size.
        if(MCU.equals(memoryLocation)){
            mcu = memoryAddress;
        }
        if(NAND.equals(memoryLocation)){
            nand = memoryAddress;
        }
        if(FRAM.equals(memoryLocation)){
            fram = memoryAddress;
        }
        if(NVRAM.equals(memoryLocation)){
            nvram = memoryAddress;
        }
    }
}
