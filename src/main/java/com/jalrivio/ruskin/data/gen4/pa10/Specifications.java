/*
 * Copies the seven specification registers, namely the offsets, the gain and the P1 and TOB1
 * limits, from an address-keyed map into named JSON fields.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Specifications {

	@JsonProperty("reg_0x0380_P1_offset")
    private Integer reg_0x0380_P1_offset;
	
    @JsonProperty("reg_0x0382_P1_gain")
    private Integer reg_0x0382_P1_gain;
    
    @JsonProperty("reg_0x0394_TOB1_offset")
    private Integer reg_0x0394_TOB1_offset;
    
    @JsonProperty("reg_0x03A0_min_P1")
    private Integer reg_0x03A0_min_P1;
    
    /**
     * RegisterReadBack compares writes to 0x03A2 with the calibrated 0x0642 read-back instead.
     */
    @JsonProperty("reg_0x03A2_max_P1")
    private Integer reg_0x03A2_max_P1;

    @JsonProperty("reg_0x03AC_min_TOB1")
    private Integer reg_0x03AC_min_TOB1;
    
    @JsonProperty("reg_0x03AE_max_TOB1")
    private Integer reg_0x03AE_max_TOB1;
    
    /**
     * Each lookup is an exact string match on uppercase hex, so an absent or differently written
     * address yields a null field, and a null map throws NullPointerException.
     */
    public Specifications(Map<String, Integer> registers) {
    	this.reg_0x0380_P1_offset = registers.get("0x0380");
    	this.reg_0x0382_P1_gain = registers.get("0x0382");
    	this.reg_0x0394_TOB1_offset = registers.get("0x0394");
    	this.reg_0x03A0_min_P1 = registers.get("0x03A0");
    	this.reg_0x03A2_max_P1 = registers.get("0x03A2");
    	this.reg_0x03AC_min_TOB1 = registers.get("0x03AC");
    	this.reg_0x03AE_max_TOB1 = registers.get("0x03AE");
    }
}
