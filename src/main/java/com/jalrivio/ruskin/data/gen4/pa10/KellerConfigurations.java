/*
 * Copies the sensor's configuration registers from a map keyed by exact address strings such as
 * "0x020A" into fields that Jackson writes under the names in their @JsonProperty annotations.
 * Values enter only through the constructor, and there are no setters or getters, so each object
 * is a fixed snapshot for serialization. Jackson can reach the private fields because the
 * annotations make them visible.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class KellerConfigurations {

    @JsonProperty("reg_0x0200_uart")
    private Integer reg_0x0200_uart;
    
    @JsonProperty("reg_0x0201_filter_org")
    private Integer reg_0x0201_filter_org;
    
    /**
     * The serial number's high and low words are kept here as separate raw values, whereas
     * PA10Description combines the same two addresses into one decimal serial.
     */
    @JsonProperty("reg_0x0202_SN_H")
    private Integer reg_0x0202_SN_H;
    
    @JsonProperty("reg_0x0203_SN_L")
    private Integer reg_0x0203_SN_L;
    
    @JsonProperty("reg_0x0204_CFG_P")
    private Integer reg_0x0204_CFG_P;
    
    @JsonProperty("reg_0x0205_CFG_T")
    private Integer reg_0x0205_CFG_T;
    
    @JsonProperty("reg_0x0206_CFG_CH0")
    private Integer reg_0x0206_CFG_CH0;
    
    @JsonProperty("reg_0x0207_CNT_T")
    private Integer reg_0x0207_CNT_T;
    
    @JsonProperty("reg_0x0208_CNT_TCOMP_and_LP_FILT")
    private Integer reg_0x0208_CNT_TCOMP_and_LP_FILT;
    
    @JsonProperty("reg_0x0209_P_Mode")
    private Integer reg_0x0209_P_Mode;
    
    @JsonProperty("reg_0x020A_FILT_CTRL")
    private Integer reg_0x020A_FILT_CTRL;
    
    @JsonProperty("reg_0x020B_DAC_CTRL")
    private Integer reg_0x020B_DAC_CTRL;
    
	@JsonProperty("reg_0x020C_STATUS")
    private Integer reg_0x020C_STATUS;
	
	@JsonProperty("reg_0x020D_DEV_ADDR")
    private Integer reg_0x020D_DEV_ADDR;
	
	@JsonProperty("reg_0x020E_classGroup")
    private Integer reg_0x020E_classGroup;

	/**
	 * The field name lacks the 0x of its neighbours, but the JSON key comes from the annotation,
	 * so output still reads reg_0x020F_yearWeek.
	 */
	@JsonProperty("reg_0x020F_yearWeek")
    private Integer reg_020F_yearWeek;
	
    // Configuration Modbus UART (baud).
	@JsonProperty("reg_0x0216_modbus_interframe_time")
    private Integer reg_0x0216_modbus_interframe_time;
    
	@JsonProperty("reg_0x0217_system_clock_source")
    private Integer reg_0x0217_system_clock_source;
	
	@JsonProperty("reg_0x021D_modbus_interbyte_time")
    private Integer reg_0x021D_modbus_interbyte_time;
	
	@JsonProperty("reg_0x02C0_auto_sleep_mode")
    private Integer reg_0x02C0_auto_sleep_mode;

	@JsonProperty("reg_0x02C1_time_to_sleep")
    private Integer reg_0x02C1_time_to_sleep;
	
	@JsonProperty("reg_0x02C2_wakeup_settle_time")
    private Integer reg_0x02C2_wakeup_settle_time;
	
	@JsonProperty("reg_0x02C3_moving_filter_average")
    private Integer reg_0x02C3_moving_filter_average;

    /**
     * Lookups are exact, case-sensitive string matches, so a map keyed "0x020a" instead of
     * "0x020A" leaves that field null, as does any absent address; a null map throws
     * NullPointerException on the first get.
     */
    public KellerConfigurations(Map<String, Integer> registers) {
        // The literal keys repeat the values of the Registers constants, so changing a constant's
        // address does not change what is read here.
        this.reg_0x0200_uart = registers.get("0x0200");
        this.reg_0x0201_filter_org = registers.get("0x0201");
        this.reg_0x0202_SN_H = registers.get("0x0202");
        this.reg_0x0203_SN_L = registers.get("0x0203");
        this.reg_0x0204_CFG_P = registers.get("0x0204");
        this.reg_0x0205_CFG_T = registers.get("0x0205");
        this.reg_0x0206_CFG_CH0 = registers.get("0x0206");
        this.reg_0x0207_CNT_T = registers.get("0x0207");
        this.reg_0x0208_CNT_TCOMP_and_LP_FILT = registers.get("0x0208");
        this.reg_0x0209_P_Mode = registers.get("0x0209");
        this.reg_0x020A_FILT_CTRL = registers.get("0x020A");
        this.reg_0x020B_DAC_CTRL = registers.get("0x020B");
        this.reg_0x020C_STATUS = registers.get("0x020C");
        this.reg_0x020D_DEV_ADDR = registers.get("0x020D");
        this.reg_0x020E_classGroup = registers.get("0x020E");
        this.reg_020F_yearWeek = registers.get("0x020F");
        // 0x0216 and 0x0217 are consecutive, but the next field jumps to 0x021D, so 0x0218 through
        // 0x021C are not carried.
        this.reg_0x0216_modbus_interframe_time = registers.get("0x0216");
        this.reg_0x0217_system_clock_source = registers.get("0x0217");
        this.reg_0x021D_modbus_interbyte_time = registers.get("0x021D");
        this.reg_0x02C0_auto_sleep_mode = registers.get("0x02C0");
        this.reg_0x02C1_time_to_sleep = registers.get("0x02C1");
        this.reg_0x02C2_wakeup_settle_time = registers.get("0x02C2");
        this.reg_0x02C3_moving_filter_average = registers.get("0x02C3");
    }
}
