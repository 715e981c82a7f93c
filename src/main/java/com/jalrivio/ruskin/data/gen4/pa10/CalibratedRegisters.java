/*
 * Carries the two calibrated P1 registers, 0x0640 and 0x0642, from an address-keyed map into named
 * JSON fields; an address absent from the map leaves its field null.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CalibratedRegisters {

    @JsonProperty("reg_0x0640_P1_min")
    private Integer reg_0x0640_P1_min;
    
    @JsonProperty("reg_0x0642_P1_max")
    private Integer reg_0x0642_P1_max;
    
    public CalibratedRegisters(Map<String, Integer> registers) {
        
        this.reg_0x0640_P1_min = registers.get("0x0640");
        this.reg_0x0642_P1_max = registers.get("0x0642");

    }
}
