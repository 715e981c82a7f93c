/*
 * Looks up how much power an instrument part or whole system draws, given the carriage it is
 * fitted to. Each enum constant owns its own EnumMap from Carriage to IPowerProfile, and the
 * static initializer fills those maps once when the class is initialized. A caller picks a
 * constant and calls get with an InstrumentPowerModule. get reads the module's carriage and
 * returns the profile stored for it, or LLPowerValues.UNKNOWN when that carriage has no entry.
 * Profiles come from several holders: LLPowerValues mostly for the L2 carriages, L3PowerValues for
 * the L3 family, SL/SL2/SL3/SL4 holders for the solo carriages, and FEPowerValues. The maps live
 * on enum singletons, so every caller shares the same entries.
 */
package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.ruskin.data.gen4.power.SL4PowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.FEPowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.IPowerProfile;
import com.jalrivio.ruskin.data.logger2.power.channel.L3PowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.LLPowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.SL2PowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.SL3PowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.SLPowerValues;

import java.util.EnumMap;
import java.util.Map;

/**
 * A constant is the key callers choose; the carriage then picks the profile within it. Some
 * constants get no entries in the static block, among them ASN_BPR, QUADRANTE and NONE. For those,
 * get returns LLPowerValues.UNKNOWN on every carriage. Constants are compared by identity, so the
 * two predicates at the bottom depend only on which constant is used, not on its map contents.
 */
public enum PowerProfileMap {

    ALTIMETER,
    ATTITUDE,
    ASN_BPR,
    CAMPBELL_OBS501,
    CONDUCTIVITY_HW0,
    CONDUCTIVITY_HW1_CPU_F,
    CONDUCTIVITY_L3_HW0,
    CONDUCTIVITY_L3_HW1,
    DISSOLVED_O2_AADI_OPTODE_ANALOG,
    DISSOLVED_O2_AADI_OPTODE_SERIAL,
    DISSOLVED_O2_JFE_RINKO,
    DISSOLVED_O2_OXYGUARD,
    DISSOLVED_O2_RBR_OPTODE_SENSOR,
    DISSOLVED_O2_RBR_OPTODE,
    DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT,
    DISSOLVED_O2_RBR_OPTODE_LOW_NOISE,
    DISSOLVED_O2_RBR_OPTODE_FAST,
    DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED,
    FE_SERIAL3,
    FLUOROMETER_SEAPOINT_PHYCOERYTHRIN,
    FLUOROMETER_SEAPOINT_CHLOROPHYLL,
    FLUOROMETER_SEAPOINT_RHODAMINE,
    FLUOROMETER_SEAPOINT_UV,
    FLUOROMETER_TURNER_CYCLOPS,
    FLUOROMETER_TURNER_C3,
    FLUOROMETER_TURNER_PHYTOFLASH,
    ECO_PUCK,
    FLUOROMETER_SATLANTIC_OCR504,
    METHANE_METS,
    ORP,
    ORP_RBR_BULKHEAD_ELECTRODE,
    ORP_RBR_CABLED_ELECTRODE,
    ORP_AMT_CABLED_ELECTRODE,
    PAR_LICOR,
    PAR_BIOSPHERICAL,
    PARTIAL_CO2_PRESSURE_TURNER_C_SENSE,
    PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI,
    PH,
    PH_MBARI,
    PH_ORP_RBR_ELECTRODE,
    PH_RBR_BULKHEAD_ELECTRODE,
    PH_RBR_CABLED_ELECTRODE,
    PH_AMT_CABLED_ELECTRODE,
    PRESSURE_PAROS,
    PRESSURE_PA10_L3,
    RADIOMETER_RBR_SOLO,
    RADIOMETER_RBR_ANALOG,
    RADIOMETER_RBR_SERIAL,
    SERIAL_RT,
    TEMPERATURE_STRING,
    TRANSMITTANCE_CSTAR,
    TRANSMITTANCE_CROVER,
    TRANSMITTANCE_SEQUOIA_LISST,
    TRIDENTE_BACKSCATTER,
    TRIDENTE_BACKSCATTER_HIGH_POWER,
    TRIDENTE_FLUOROMETER_HIGH,
    TRIDENTE_FLUOROMETER_ULTRA_HIGH,
    TURBIDITY_SEAPOINT,
    TURBIDITY_SEAPOINT_STMS,
    TURBIDITY_TURNER,
    TURBIDITY_SEQUOIA_LISST,
    VOLTAGE,
    PROCESSOR,
    SYSTEM_L2_TD_A,
    SYSTEM_L2_TD_F,
    SYSTEM_L2_TD_G,
    SYSTEM_L2_TD_I,
    SYSTEM_L3_TD,
    SYSTEM_L2_TDO_A,
    SYSTEM_L2_TDO_F,
    SYSTEM_L2_TDO_G,
    SYSTEM_L2_TDO_I,
    SYSTEM_L3_TDO,
    SYSTEM_L2_DO_A,
    SYSTEM_L2_DO_F,
    SYSTEM_L2_DO_G,
    SYSTEM_L2_DO_I,
    SYSTEM_L3_DO,
    SYSTEM_L2_D_A,
    SYSTEM_L2_D_F,
    SYSTEM_L2_D_G,
    SYSTEM_L2_D_I,
    SYSTEM_L3_D,
    SYSTEM_L2_T_A,
    SYSTEM_L2_T_F,
    SYSTEM_L2_T_G,
    SYSTEM_L2_T_I,
    SYSTEM_L3_T,
    /**
     * The SYSTEM_SL_D constant and its 4, 10, 20 and 40 Hz variants are keyed on the SL carriage
     * only. On any other carriage they resolve to the LLPowerValues.UNKNOWN fallback.
     */
    SYSTEM_SL_D,
    SYSTEM_SL_D_4HZ,
    SYSTEM_SL_D_10HZ,
    SYSTEM_SL_D_20HZ,
    SYSTEM_SL_D_40HZ,
    SYSTEM_SL_DO,
    /**
     * These SL2 constants are distinguished only by their suffix. Each has an entry for SL2 alone,
     * except where the static block below also adds SL3 or EXTERNAL.
     */
    SYSTEM_SL2_D_L60_R290,
    SYSTEM_SL2_D_L50_R260,
    SYSTEM_SL2_T_D,
    SYSTEM_SL2_T_D_L50_R300,
    SYSTEM_SL2_DUET_T_L50_R260,
    SYSTEM_SL2_DUET_D_L50_R260,
    SYSTEM_SL2_DO,
    SYSTEM_SL_AND_SL2_T_L100_R350,
    SYSTEM_SL2_VOLTAGE,
    SYSTEM_SL2_SEAPOINT_PHYCOERYTHRIN,
    SYSTEM_SL2_SEAPOINT_CHLOROPHYLL,
    SYSTEM_SL2_SEAPOINT_RHODAMINE,
    SYSTEM_SL2_SEAPOINT_UV,
    SYSTEM_SL2_PAR_LICOR,
    SYSTEM_SL3_D,
    SYSTEM_SL3_T,
    SYSTEM_SL3_T_D,
    SYSTEM_SL3_DO,
    SYSTEM_SL3_ODO,
    SYSTEM_SL3_ODO_FAST,
    SYSTEM_SL3_ODO_SLOW,
    SYSTEM_SL3_ODO_FAST_ANGLED,
    /**
     * This is the only constant keyed on Carriage.SL4, and the only one whose profile comes from
     * the gen4 SL4PowerValues holder. isSolo4T tests for it.
     */
    SYSTEM_SL4_T,
    SENSOR_TRIDENTE_BACKSCATTER,
    SENSOR_TRIDENTE_BACKSCATTER_HIGH_POWER,
    SENSOR_TRIDENTE_FLUOROMETER,
    SENSOR_TRIDENTE_PCBA,
    QUADRANTE,
    /**
     * SLEEP covers most carriages. SLEEP_L3_OEM_PSU is a separate constant that a caller must pick
     * explicitly to get the OEM supply's L3 sleep profile instead of the one SLEEP returns.
     */
    SLEEP,
    SLEEP_L3_OEM_PSU,
    SERIAL_AUX1,
    SSM_SLEEP,
    SSM_ACTIVE,
    CODA_TU,
    CODA_CHLA,
    CODA_OPH,
    /**
     * UNKNOWN maps each listed carriage explicitly, so its lookups never depend on the fallback in
     * get for those carriages.
     */
    UNKNOWN,
    /**
     * NONE is never given entries. get therefore returns LLPowerValues.UNKNOWN for it whatever the
     * carriage, exactly as for an unmapped carriage.
     */
    NONE;

    /**
     * Each constant gets its own EnumMap when it is constructed. That happens before the static
     * block runs, so the block can fill every map. EnumMap keeps keys in Carriage declaration
     * order and rejects a null key with NullPointerException. The reference is final but the
     * contents are not: a later put replaces the profile every caller sees for that constant and
     * carriage.
     */
    protected final Map<Carriage, IPowerProfile> map = new EnumMap<>(Carriage.class);

    static {
        // The static block runs once, after all constants exist. A repeated put for the same
        // constant and carriage would keep only the last value. The usual pattern starts here:
        // L2_12V and L2_24V get voltage-specific LLPowerValues entries, while L3, L3_SHORT and
        // L3_PLUS share one L3PowerValues profile. For example, ALTIMETER with an L3_SHORT module
        // yields L3PowerValues.ALTIMETER, and with L2_24V yields
        // LLPowerValues.ALTIMETER_CR123_24V.
        ALTIMETER.put(Carriage.L2_12V, LLPowerValues.ALTIMETER_CR123_12V);
        ALTIMETER.put(Carriage.L2_24V, LLPowerValues.ALTIMETER_CR123_24V);
        ALTIMETER.put(Carriage.L3, L3PowerValues.ALTIMETER);
        ALTIMETER.put(Carriage.L3_SHORT, L3PowerValues.ALTIMETER);
        ALTIMETER.put(Carriage.L3_PLUS, L3PowerValues.ALTIMETER);

        // Same five-carriage pattern as ALTIMETER. SL, SL2, SL3 and EXTERNAL have no entry, so
        // ATTITUDE on an SL2 module resolves to LLPowerValues.UNKNOWN.
        ATTITUDE.put(Carriage.L2_12V, LLPowerValues.ATTITUDE_CR123_12V);
        ATTITUDE.put(Carriage.L2_24V, LLPowerValues.ATTITUDE_CR123_24V);
        ATTITUDE.put(Carriage.L3, L3PowerValues.ATTITUDE);
        ATTITUDE.put(Carriage.L3_SHORT, L3PowerValues.ATTITUDE);
        ATTITUDE.put(Carriage.L3_PLUS, L3PowerValues.ATTITUDE);

        // Standard L2 plus L3-family pattern; solo carriages fall back to the unknown profile.
        CAMPBELL_OBS501.put(Carriage.L2_12V, LLPowerValues.CAMPBELL_OBS501_CR123_12V);
        CAMPBELL_OBS501.put(Carriage.L2_24V, LLPowerValues.CAMPBELL_OBS501_CR123_24V);
        CAMPBELL_OBS501.put(Carriage.L3, L3PowerValues.CAMPBELL_OBS501);
        CAMPBELL_OBS501.put(Carriage.L3_SHORT, L3PowerValues.CAMPBELL_OBS501);
        CAMPBELL_OBS501.put(Carriage.L3_PLUS, L3PowerValues.CAMPBELL_OBS501);

        // No coda for L2
        CODA_CHLA.put(Carriage.L3, L3PowerValues.CODA_CHLA);
        // Only the three L3 carriages are mapped. An L2_12V or L2_24V module therefore gets
        // LLPowerValues.UNKNOWN back from get rather than a CODA profile.
        CODA_CHLA.put(Carriage.L3_SHORT, L3PowerValues.CODA_CHLA);
        CODA_CHLA.put(Carriage.L3_PLUS, L3PowerValues.CODA_CHLA);

        // No coda for L2
        CODA_TU.put(Carriage.L3, L3PowerValues.CODA_TU);
        // Same L3-only layout as CODA_CHLA.
        CODA_TU.put(Carriage.L3_SHORT, L3PowerValues.CODA_TU);
        CODA_TU.put(Carriage.L3_PLUS, L3PowerValues.CODA_TU);

        // No coda for L2
        CODA_OPH.put(Carriage.L3, L3PowerValues.CODA_OPH);
        // Same L3-only layout as CODA_CHLA.
        CODA_OPH.put(Carriage.L3_SHORT, L3PowerValues.CODA_OPH);
        CODA_OPH.put(Carriage.L3_PLUS, L3PowerValues.CODA_OPH);

        // No HW0 L3
        CONDUCTIVITY_HW0.put(Carriage.L2_12V, LLPowerValues.CONDUCTIVITY_HW0_CR123_12V);
        // Only the L2 pair is mapped here, so any L3-family module resolves to the fallback
        // profile.
        CONDUCTIVITY_HW0.put(Carriage.L2_24V, LLPowerValues.CONDUCTIVITY_HW0_CR123_24V);

        // L2-only as well; L3, L3_SHORT and L3_PLUS have no entry.
        CONDUCTIVITY_HW1_CPU_F.put(Carriage.L2_12V, LLPowerValues.CONDUCTIVITY_HW1_CPU_F_CR123_12V);
        CONDUCTIVITY_HW1_CPU_F.put(Carriage.L2_24V, LLPowerValues.CONDUCTIVITY_HW1_CPU_F_CR123_24V);

        CONDUCTIVITY_L3_HW0.put(Carriage.L2_12V, LLPowerValues.CONDUCTIVITY_HW1_CR123_12V);
        CONDUCTIVITY_L3_HW0.put(Carriage.L2_24V, LLPowerValues.CONDUCTIVITY_HW1_CR123_24V);
        CONDUCTIVITY_L3_HW0.put(Carriage.L3, L3PowerValues.CONDUCTIVITY_HW0);
        CONDUCTIVITY_L3_HW0.put(Carriage.L3_SHORT, L3PowerValues.CONDUCTIVITY_HW0);
        CONDUCTIVITY_L3_HW0.put(Carriage.L3_PLUS, L3PowerValues.CONDUCTIVITY_HW0);

        // Mapped on the L3 family only; L2 modules fall back to LLPowerValues.UNKNOWN.
        CONDUCTIVITY_L3_HW1.put(Carriage.L3, L3PowerValues.CONDUCTIVITY_HW1);
        CONDUCTIVITY_L3_HW1.put(Carriage.L3_SHORT, L3PowerValues.CONDUCTIVITY_HW1);
        CONDUCTIVITY_L3_HW1.put(Carriage.L3_PLUS, L3PowerValues.CONDUCTIVITY_HW1);

        // Standard pattern: two voltage-specific L2 entries and one L3 profile shared by the three
        // L3 carriages.
        DISSOLVED_O2_AADI_OPTODE_ANALOG.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_AADI_OPTODE_ANALOG_CR123_12V);
        DISSOLVED_O2_AADI_OPTODE_ANALOG.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_AADI_OPTODE_ANALOG_CR123_24V);
        DISSOLVED_O2_AADI_OPTODE_ANALOG.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_ANALOG);
        DISSOLVED_O2_AADI_OPTODE_ANALOG.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_ANALOG);
        DISSOLVED_O2_AADI_OPTODE_ANALOG.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_ANALOG);

        // Standard pattern, as for the analog optode above.
        DISSOLVED_O2_AADI_OPTODE_SERIAL.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_AADI_OPTODE_SERIAL_CR123_12V);
        DISSOLVED_O2_AADI_OPTODE_SERIAL.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_AADI_OPTODE_SERIAL_CR123_24V);
        DISSOLVED_O2_AADI_OPTODE_SERIAL.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_SERIAL);
        DISSOLVED_O2_AADI_OPTODE_SERIAL.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_SERIAL);
        DISSOLVED_O2_AADI_OPTODE_SERIAL.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_AADI_OPTODE_SERIAL);

        // Standard pattern.
        DISSOLVED_O2_JFE_RINKO.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_JFE_RINKO_CR123_12V);
        DISSOLVED_O2_JFE_RINKO.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_JFE_RINKO_CR123_24V);
        DISSOLVED_O2_JFE_RINKO.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_JFE_RINKO);
        DISSOLVED_O2_JFE_RINKO.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_JFE_RINKO);
        DISSOLVED_O2_JFE_RINKO.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_JFE_RINKO);

        // Standard pattern.
        DISSOLVED_O2_OXYGUARD.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_OXYGUARD_CR123_12V);
        DISSOLVED_O2_OXYGUARD.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_OXYGUARD_CR123_24V);
        DISSOLVED_O2_OXYGUARD.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_OXYGUARD);
        DISSOLVED_O2_OXYGUARD.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_OXYGUARD);
        DISSOLVED_O2_OXYGUARD.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_OXYGUARD);

        // Begins the RBR optode group, which extends the standard pattern to SL2 and EXTERNAL.
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR_CR123_12V);
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR_CR123_24V);
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR);
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR);
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR);
        // SL2 and EXTERNAL reuse the L3 profile rather than a solo holder entry. SL3 is not
        // mapped, so an SL3 module gets the fallback.
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.SL2,     L3PowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR);
        DISSOLVED_O2_RBR_OPTODE_SENSOR.put(Carriage.EXTERNAL,L3PowerValues.DISSOLVED_O2_RBR_OPTODE_SENSOR);

        // Same seven carriages as the optode sensor above: L2 pair, L3 family, SL2 and EXTERNAL.
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_CR123_12V);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_CR123_24V);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.SL2,     L3PowerValues.DISSOLVED_O2_RBR_OPTODE);
        DISSOLVED_O2_RBR_OPTODE.put(Carriage.EXTERNAL,L3PowerValues.DISSOLVED_O2_RBR_OPTODE);

        // Same seven-carriage layout; SL2 and EXTERNAL again take the L3 profile.
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.L2_12V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT_CR123_12V);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.L2_24V, LLPowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT_CR123_24V);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.SL2,     L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT);
        DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT.put(Carriage.EXTERNAL,L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_LIGHT);

        // Every mapped carriage, including both L2 voltages, shares one L3PowerValues profile;
        // there is no voltage-specific L2 entry for this constant.
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.L2_12V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.L2_24V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.SL2, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);
        DISSOLVED_O2_RBR_OPTODE_LOW_NOISE.put(Carriage.EXTERNAL, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_LOW_NOISE);

        // Same single-profile layout as LOW_NOISE across seven carriages.
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.L2_12V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.L2_24V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.SL2, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST.put(Carriage.EXTERNAL, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);

        // Like FAST, the L2 carriages take an L3PowerValues profile rather than an LLPowerValues
        // one.
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.L2_12V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.L2_24V, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.L3, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.L3_SHORT, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.L3_PLUS, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.SL2, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);
        DISSOLVED_O2_RBR_OPTODE_FAST_ANGLED.put(Carriage.EXTERNAL, L3PowerValues.DISSOLVED_O2_RBR_OPTODE_FAST_NEWFOIL);

        // One FEPowerValues.FE3 profile serves all five L2 and L3 carriages. The two L2 voltages
        // do not get separate values.
        FE_SERIAL3.put(Carriage.L2_12V, FEPowerValues.FE3);
        FE_SERIAL3.put(Carriage.L2_24V, FEPowerValues.FE3);
        FE_SERIAL3.put(Carriage.L3, FEPowerValues.FE3);
        FE_SERIAL3.put(Carriage.L3_SHORT, FEPowerValues.FE3);
        FE_SERIAL3.put(Carriage.L3_PLUS, FEPowerValues.FE3);

        // Seapoint fluorometers here cover the L2 and L3 carriages only. On SL2 and SL3 the
        // matching profiles sit under the SYSTEM_SL2_SEAPOINT_* constants, so this constant
        // returns the fallback there.
        FLUOROMETER_SEAPOINT_PHYCOERYTHRIN.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_SEAPOINT_PHYCOERYTHRIN_CR123_12V);
        FLUOROMETER_SEAPOINT_PHYCOERYTHRIN.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_SEAPOINT_PHYCOERYTHRIN_CR123_24V);
        FLUOROMETER_SEAPOINT_PHYCOERYTHRIN.put(Carriage.L3, L3PowerValues.FLUOROMETER_SEAPOINT_PHYCOERYTHRIN);
        FLUOROMETER_SEAPOINT_PHYCOERYTHRIN.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_SEAPOINT_PHYCOERYTHRIN);
        FLUOROMETER_SEAPOINT_PHYCOERYTHRIN.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_SEAPOINT_PHYCOERYTHRIN);

        // Standard L2 plus L3-family pattern.
        FLUOROMETER_SEAPOINT_CHLOROPHYLL.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_SEAPOINT_CHLOROPHYLL_CR123_12V);
        FLUOROMETER_SEAPOINT_CHLOROPHYLL.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_SEAPOINT_CHLOROPHYLL_CR123_24V);
        FLUOROMETER_SEAPOINT_CHLOROPHYLL.put(Carriage.L3, L3PowerValues.FLUOROMETER_SEAPOINT_CHLOROPHYLL);
        FLUOROMETER_SEAPOINT_CHLOROPHYLL.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_SEAPOINT_CHLOROPHYLL);
        FLUOROMETER_SEAPOINT_CHLOROPHYLL.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_SEAPOINT_CHLOROPHYLL);

        // Standard pattern.
        FLUOROMETER_SEAPOINT_RHODAMINE.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_SEAPOINT_RHODAMINE_CR123_12V);
        FLUOROMETER_SEAPOINT_RHODAMINE.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_SEAPOINT_RHODAMINE_CR123_24V);
        FLUOROMETER_SEAPOINT_RHODAMINE.put(Carriage.L3, L3PowerValues.FLUOROMETER_SEAPOINT_RHODAMINE);
        FLUOROMETER_SEAPOINT_RHODAMINE.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_SEAPOINT_RHODAMINE);
        FLUOROMETER_SEAPOINT_RHODAMINE.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_SEAPOINT_RHODAMINE);

        // Standard pattern.
        FLUOROMETER_SEAPOINT_UV.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_SEAPOINT_UV_CR123_12V);
        FLUOROMETER_SEAPOINT_UV.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_SEAPOINT_UV_CR123_24V);
        FLUOROMETER_SEAPOINT_UV.put(Carriage.L3, L3PowerValues.FLUOROMETER_SEAPOINT_UV);
        FLUOROMETER_SEAPOINT_UV.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_SEAPOINT_UV);
        FLUOROMETER_SEAPOINT_UV.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_SEAPOINT_UV);

        // Standard pattern.
        FLUOROMETER_TURNER_CYCLOPS.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_TURNER_CYCLOPS_CR123_12V);
        FLUOROMETER_TURNER_CYCLOPS.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_TURNER_CYCLOPS_CR123_24V);
        FLUOROMETER_TURNER_CYCLOPS.put(Carriage.L3, L3PowerValues.FLUOROMETER_TURNER_CYCLOPS);
        FLUOROMETER_TURNER_CYCLOPS.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_TURNER_CYCLOPS);
        FLUOROMETER_TURNER_CYCLOPS.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_TURNER_CYCLOPS);

        // Standard pattern.
        FLUOROMETER_TURNER_C3.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_TURNER_C3_CR123_12V);
        FLUOROMETER_TURNER_C3.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_TURNER_C3_CR123_24V);
        FLUOROMETER_TURNER_C3.put(Carriage.L3, L3PowerValues.FLUOROMETER_TURNER_C3);
        FLUOROMETER_TURNER_C3.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_TURNER_C3);
        FLUOROMETER_TURNER_C3.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_TURNER_C3);

        // Standard pattern.
        FLUOROMETER_SATLANTIC_OCR504.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_SATLANTIC_OCR504_CR123_12V);
        FLUOROMETER_SATLANTIC_OCR504.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_SATLANTIC_OCR504_CR123_24V);
        FLUOROMETER_SATLANTIC_OCR504.put(Carriage.L3, L3PowerValues.FLUOROMETER_SATLANTIC_OCR504);
        FLUOROMETER_SATLANTIC_OCR504.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_SATLANTIC_OCR504);
        FLUOROMETER_SATLANTIC_OCR504.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_SATLANTIC_OCR504);

        // Standard pattern.
        FLUOROMETER_TURNER_PHYTOFLASH.put(Carriage.L2_12V, LLPowerValues.FLUOROMETER_TURNER_PHYTOFLASH_CR123_12V);
        FLUOROMETER_TURNER_PHYTOFLASH.put(Carriage.L2_24V, LLPowerValues.FLUOROMETER_TURNER_PHYTOFLASH_CR123_24V);
        FLUOROMETER_TURNER_PHYTOFLASH.put(Carriage.L3, L3PowerValues.FLUOROMETER_TURNER_PHYTOFLASH);
        FLUOROMETER_TURNER_PHYTOFLASH.put(Carriage.L3_SHORT, L3PowerValues.FLUOROMETER_TURNER_PHYTOFLASH);
        FLUOROMETER_TURNER_PHYTOFLASH.put(Carriage.L3_PLUS, L3PowerValues.FLUOROMETER_TURNER_PHYTOFLASH);

        // Standard pattern.
        ECO_PUCK.put(Carriage.L2_12V, LLPowerValues.ECO_PUCK_CR123_12V);
        ECO_PUCK.put(Carriage.L2_24V, LLPowerValues.ECO_PUCK_CR123_42V);
        ECO_PUCK.put(Carriage.L3, L3PowerValues.ECO_PUCK);
        ECO_PUCK.put(Carriage.L3_SHORT, L3PowerValues.ECO_PUCK);
        ECO_PUCK.put(Carriage.L3_PLUS, L3PowerValues.ECO_PUCK);

        // The profile names in the holders put METS before METHANE, unlike the constant name, so
        // search by the holder name when tracing this entry.
        METHANE_METS.put(Carriage.L2_12V, LLPowerValues.METS_METHANE_CR123_12V);
        METHANE_METS.put(Carriage.L2_24V, LLPowerValues.METS_METHANE_CR123_24V);
        METHANE_METS.put(Carriage.L3, L3PowerValues.METS_METHANE);
        METHANE_METS.put(Carriage.L3_SHORT, L3PowerValues.METS_METHANE);
        METHANE_METS.put(Carriage.L3_PLUS, L3PowerValues.METS_METHANE);

        // Standard pattern. The electrode variants below map the L3 family only.
        ORP.put(Carriage.L2_12V, LLPowerValues.ORP_CR123_12V);
        ORP.put(Carriage.L2_24V, LLPowerValues.ORP_CR123_24V);
        ORP.put(Carriage.L3, L3PowerValues.ORP);
        ORP.put(Carriage.L3_SHORT, L3PowerValues.ORP);
        ORP.put(Carriage.L3_PLUS, L3PowerValues.ORP);

        // No L2 support
        ORP_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3, L3PowerValues.ORP_RBR_BULKHEAD_ELECTRODE);
        // With L2 unmapped, an L2 module passed to get receives LLPowerValues.UNKNOWN.
        ORP_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.ORP_RBR_BULKHEAD_ELECTRODE);
        ORP_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.ORP_RBR_BULKHEAD_ELECTRODE);

        // No L2 support
        ORP_RBR_CABLED_ELECTRODE.put(Carriage.L3, L3PowerValues.ORP_RBR_CABLED_ELECTRODE);
        // L3-only, like the bulkhead electrode.
        ORP_RBR_CABLED_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.ORP_RBR_CABLED_ELECTRODE);
        ORP_RBR_CABLED_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.ORP_RBR_CABLED_ELECTRODE);

        // No L2 support
        ORP_AMT_CABLED_ELECTRODE.put(Carriage.L3, L3PowerValues.ORP_AMT_CABLED_ELECTRODE);
        // L3-only, like the other electrode variants.
        ORP_AMT_CABLED_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.ORP_AMT_CABLED_ELECTRODE);
        ORP_AMT_CABLED_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.ORP_AMT_CABLED_ELECTRODE);

        // PAR_LICOR maps eight carriages: the L2 pair, the L3 family, SL2, SL3 and EXTERNAL. SL3
        // and EXTERNAL share SL3PowerValues.SOLO_PAR_LICOR, which SYSTEM_SL2_PAR_LICOR also uses
        // on SL3. For example, an EXTERNAL module resolves to SOLO_PAR_LICOR, while an SL module
        // falls back to unknown.
        PAR_LICOR.put(Carriage.L2_12V, LLPowerValues.PAR_LICOR_CR123_12V);
        PAR_LICOR.put(Carriage.L2_24V, LLPowerValues.PAR_LICOR_CR123_24V);
        PAR_LICOR.put(Carriage.L3, L3PowerValues.PAR_LICOR);
        PAR_LICOR.put(Carriage.L3_SHORT, L3PowerValues.PAR_LICOR);
        PAR_LICOR.put(Carriage.L3_PLUS, L3PowerValues.PAR_LICOR);
        PAR_LICOR.put(Carriage.SL2, SL2PowerValues.PAR_LICOR);
        PAR_LICOR.put(Carriage.SL3,      SL3PowerValues.SOLO_PAR_LICOR);
        PAR_LICOR.put(Carriage.EXTERNAL,      SL3PowerValues.SOLO_PAR_LICOR);


        // Standard pattern; no solo carriage entries.
        PAR_BIOSPHERICAL.put(Carriage.L2_12V, LLPowerValues.PAR_BIOSPHERICAL_CR123_12V);
        PAR_BIOSPHERICAL.put(Carriage.L2_24V, LLPowerValues.PAR_BIOSPHERICAL_CR123_24V);
        PAR_BIOSPHERICAL.put(Carriage.L3, L3PowerValues.PAR_BIOSPHERICAL);
        PAR_BIOSPHERICAL.put(Carriage.L3_SHORT, L3PowerValues.PAR_BIOSPHERICAL);
        PAR_BIOSPHERICAL.put(Carriage.L3_PLUS, L3PowerValues.PAR_BIOSPHERICAL);

        // The L2 entries use the generic PARTIAL_CO2_PRESSURE profiles, while the L3 family uses a
        // Turner-specific one.
        PARTIAL_CO2_PRESSURE_TURNER_C_SENSE.put(Carriage.L2_12V, LLPowerValues.PARTIAL_CO2_PRESSURE_CR123_12V);
        PARTIAL_CO2_PRESSURE_TURNER_C_SENSE.put(Carriage.L2_24V, LLPowerValues.PARTIAL_CO2_PRESSURE_CR123_24V);
        PARTIAL_CO2_PRESSURE_TURNER_C_SENSE.put(Carriage.L3, L3PowerValues.PARTIAL_CO2_PRESSURE_TURNER_C_SENSE);
        PARTIAL_CO2_PRESSURE_TURNER_C_SENSE.put(Carriage.L3_SHORT, L3PowerValues.PARTIAL_CO2_PRESSURE_TURNER_C_SENSE);
        PARTIAL_CO2_PRESSURE_TURNER_C_SENSE.put(Carriage.L3_PLUS, L3PowerValues.PARTIAL_CO2_PRESSURE_TURNER_C_SENSE);

        // L3 family only; L2 modules resolve to the fallback.
        PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI.put(Carriage.L3, L3PowerValues.PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI);
        PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI.put(Carriage.L3_SHORT, L3PowerValues.PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI);
        PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI.put(Carriage.L3_PLUS, L3PowerValues.PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI);

        // Standard pattern.
        PH.put(Carriage.L2_12V, LLPowerValues.PH_CR123_12V);
        PH.put(Carriage.L2_24V, LLPowerValues.PH_CR123_24V);
        PH.put(Carriage.L3, L3PowerValues.PH);
        PH.put(Carriage.L3_SHORT, L3PowerValues.PH);
        PH.put(Carriage.L3_PLUS, L3PowerValues.PH);

        // No L2 support
        PH_MBARI.put(Carriage.L2_12V, LLPowerValues.UNKNOWN);
        // The L2 entries are explicitly LLPowerValues.UNKNOWN, the same object get would return
        // for a missing key. The explicit puts only make the map contain those carriages as keys.
        PH_MBARI.put(Carriage.L2_24V, LLPowerValues.UNKNOWN);
        PH_MBARI.put(Carriage.L3, L3PowerValues.PH_MBARI);
        PH_MBARI.put(Carriage.L3_SHORT, L3PowerValues.PH_MBARI);
        PH_MBARI.put(Carriage.L3_PLUS, L3PowerValues.PH_MBARI);

        // No L2 support
        PH_ORP_RBR_ELECTRODE.put(Carriage.L3, L3PowerValues.PH_ORP_RBR_ELECTRODE);
        // L3-only; L2 modules get the fallback.
        PH_ORP_RBR_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.PH_ORP_RBR_ELECTRODE);
        PH_ORP_RBR_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.PH_ORP_RBR_ELECTRODE);

        // No L2 support
        PH_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3, L3PowerValues.PH_RBR_BULKHEAD_ELECTRODE);
        // L3-only.
        PH_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.PH_RBR_BULKHEAD_ELECTRODE);
        PH_RBR_BULKHEAD_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.PH_RBR_BULKHEAD_ELECTRODE);

        // No L2 support
        PH_RBR_CABLED_ELECTRODE.put(Carriage.L3, L3PowerValues.PH_RBR_CABLED_ELECTRODE);
        // L3-only.
        PH_RBR_CABLED_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.PH_RBR_CABLED_ELECTRODE);
        PH_RBR_CABLED_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.PH_RBR_CABLED_ELECTRODE);

        // No L2 support
        PH_AMT_CABLED_ELECTRODE.put(Carriage.L3, L3PowerValues.PH_AMT_CABLED_ELECTRODE);
        // L3-only.
        PH_AMT_CABLED_ELECTRODE.put(Carriage.L3_SHORT, L3PowerValues.PH_AMT_CABLED_ELECTRODE);
        PH_AMT_CABLED_ELECTRODE.put(Carriage.L3_PLUS, L3PowerValues.PH_AMT_CABLED_ELECTRODE);

        // Standard pattern, with PARO-named profiles in both holders.
        PRESSURE_PAROS.put(Carriage.L2_12V, LLPowerValues.PRESSURE_PARO_CR123_12V);
        PRESSURE_PAROS.put(Carriage.L2_24V, LLPowerValues.PRESSURE_PARO_CR123_24V);
        PRESSURE_PAROS.put(Carriage.L3, L3PowerValues.PRESSURE_PARO);
        PRESSURE_PAROS.put(Carriage.L3_SHORT, L3PowerValues.PRESSURE_PARO);
        PRESSURE_PAROS.put(Carriage.L3_PLUS, L3PowerValues.PRESSURE_PARO);

        // No PA10 for L2
        PRESSURE_PA10_L3.put(Carriage.L3, L3PowerValues.PRESSURE_PA10_L3);
        // L3 family only, so L2 modules resolve to LLPowerValues.UNKNOWN.
        PRESSURE_PA10_L3.put(Carriage.L3_SHORT, L3PowerValues.PRESSURE_PA10_L3);
        PRESSURE_PA10_L3.put(Carriage.L3_PLUS, L3PowerValues.PRESSURE_PA10_L3);

        // Mapped for SL3 alone; EXTERNAL and every logger carriage fall back to unknown.
        RADIOMETER_RBR_SOLO.put(Carriage.SL3, SL3PowerValues.RADIOMETER_RBR_SOLO);

        // The L2 carriages share the L3 profile, SL3 gets its own SL3PowerValues entry, and
        // EXTERNAL has none.
        RADIOMETER_RBR_ANALOG.put(Carriage.L2_12V, L3PowerValues.RADIOMETER_RBR_ANALOG);
        RADIOMETER_RBR_ANALOG.put(Carriage.L2_24V, L3PowerValues.RADIOMETER_RBR_ANALOG);
        RADIOMETER_RBR_ANALOG.put(Carriage.L3, L3PowerValues.RADIOMETER_RBR_ANALOG);
        RADIOMETER_RBR_ANALOG.put(Carriage.L3_SHORT, L3PowerValues.RADIOMETER_RBR_ANALOG);
        RADIOMETER_RBR_ANALOG.put(Carriage.L3_PLUS, L3PowerValues.RADIOMETER_RBR_ANALOG);
        RADIOMETER_RBR_ANALOG.put(Carriage.SL3, SL3PowerValues.RADIOMETER_RBR_ANALOG);

        // Like the analog radiometer, but EXTERNAL is also mapped, to the same SL3 profile as SL3.
        RADIOMETER_RBR_SERIAL.put(Carriage.L2_12V, L3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.L2_24V, L3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.L3, L3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.L3_SHORT, L3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.L3_PLUS, L3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.SL3,      SL3PowerValues.RADIOMETER_RBR_SERIAL);
        RADIOMETER_RBR_SERIAL.put(Carriage.EXTERNAL,      SL3PowerValues.RADIOMETER_RBR_SERIAL);

        // Standard pattern.
        SERIAL_RT.put(Carriage.L2_12V, LLPowerValues.SERIAL_RT_CR123_12V);
        SERIAL_RT.put(Carriage.L2_24V, LLPowerValues.SERIAL_RT_CR123_24V);
        SERIAL_RT.put(Carriage.L3, L3PowerValues.SERIAL_RT);
        SERIAL_RT.put(Carriage.L3_SHORT, L3PowerValues.SERIAL_RT);
        SERIAL_RT.put(Carriage.L3_PLUS, L3PowerValues.SERIAL_RT);

        // Standard pattern.
        TEMPERATURE_STRING.put(Carriage.L2_12V, LLPowerValues.TEMPERATURE_STRING_CR123_12V);
        TEMPERATURE_STRING.put(Carriage.L2_24V, LLPowerValues.TEMPERATURE_STRING_CR123_24V);
        TEMPERATURE_STRING.put(Carriage.L3, L3PowerValues.TEMPERATURE_STRING);
        TEMPERATURE_STRING.put(Carriage.L3_SHORT, L3PowerValues.TEMPERATURE_STRING);
        TEMPERATURE_STRING.put(Carriage.L3_PLUS, L3PowerValues.TEMPERATURE_STRING);

        // Profiles are the generic TRANSMITTANCE entries of each holder.
        TRANSMITTANCE_CSTAR.put(Carriage.L2_12V, LLPowerValues.TRANSMITTANCE_CR123_12V);
        TRANSMITTANCE_CSTAR.put(Carriage.L2_24V, LLPowerValues.TRANSMITTANCE_CR123_24V);
        TRANSMITTANCE_CSTAR.put(Carriage.L3, L3PowerValues.TRANSMITTANCE);
        TRANSMITTANCE_CSTAR.put(Carriage.L3_SHORT, L3PowerValues.TRANSMITTANCE);
        TRANSMITTANCE_CSTAR.put(Carriage.L3_PLUS, L3PowerValues.TRANSMITTANCE);

        // Standard pattern, with C_ROVER-named profiles.
        TRANSMITTANCE_CROVER.put(Carriage.L2_12V, LLPowerValues.TRANSMITTANCE_C_ROVER_CR123_12V);
        TRANSMITTANCE_CROVER.put(Carriage.L2_24V, LLPowerValues.TRANSMITTANCE_C_ROVER_CR123_24V);
        TRANSMITTANCE_CROVER.put(Carriage.L3, L3PowerValues.TRANSMITTANCE_C_ROVER);
        TRANSMITTANCE_CROVER.put(Carriage.L3_SHORT, L3PowerValues.TRANSMITTANCE_C_ROVER);
        TRANSMITTANCE_CROVER.put(Carriage.L3_PLUS, L3PowerValues.TRANSMITTANCE_C_ROVER);

        // No L2 support
        TRANSMITTANCE_SEQUOIA_LISST.put(Carriage.L3, L3PowerValues.TRANSMITTANCE_SEQUOIA_LISST);
        // L3-only.
        TRANSMITTANCE_SEQUOIA_LISST.put(Carriage.L3_SHORT, L3PowerValues.TRANSMITTANCE_SEQUOIA_LISST);
        TRANSMITTANCE_SEQUOIA_LISST.put(Carriage.L3_PLUS, L3PowerValues.TRANSMITTANCE_SEQUOIA_LISST);

        //No L2 support
        TRIDENTE_BACKSCATTER.put(Carriage.L3, L3PowerValues.TRIDENTE_BACKSCATTER);
        // L3 family only. The SL3 counterparts are the SENSOR_TRIDENTE_* constants near the end of
        // the block.
        TRIDENTE_BACKSCATTER.put(Carriage.L3_SHORT, L3PowerValues.TRIDENTE_BACKSCATTER);
        TRIDENTE_BACKSCATTER.put(Carriage.L3_PLUS, L3PowerValues.TRIDENTE_BACKSCATTER);

        //No L2 support
        TRIDENTE_BACKSCATTER_HIGH_POWER.put(Carriage.L3, L3PowerValues.TRIDENTE_BACKSCATTER_HIGH_POWER);
        // L3-only.
        TRIDENTE_BACKSCATTER_HIGH_POWER.put(Carriage.L3_SHORT, L3PowerValues.TRIDENTE_BACKSCATTER_HIGH_POWER);
        TRIDENTE_BACKSCATTER_HIGH_POWER.put(Carriage.L3_PLUS, L3PowerValues.TRIDENTE_BACKSCATTER_HIGH_POWER);

        //No L2 support
        TRIDENTE_FLUOROMETER_HIGH.put(Carriage.L3, L3PowerValues.TRIDENTE_FLUOROMETER_HIGH);
        // L3-only.
        TRIDENTE_FLUOROMETER_HIGH.put(Carriage.L3_SHORT, L3PowerValues.TRIDENTE_FLUOROMETER_HIGH);
        TRIDENTE_FLUOROMETER_HIGH.put(Carriage.L3_PLUS, L3PowerValues.TRIDENTE_FLUOROMETER_HIGH);

        //No L2 support
        TRIDENTE_FLUOROMETER_ULTRA_HIGH.put(Carriage.L3, L3PowerValues.TRIDENTE_FLUOROMETER_ULTRA_HIGH);
        // L3-only.
        TRIDENTE_FLUOROMETER_ULTRA_HIGH.put(Carriage.L3_SHORT, L3PowerValues.TRIDENTE_FLUOROMETER_ULTRA_HIGH);
        TRIDENTE_FLUOROMETER_ULTRA_HIGH.put(Carriage.L3_PLUS, L3PowerValues.TRIDENTE_FLUOROMETER_ULTRA_HIGH);

        // Seven carriages are mapped. SL2 uses SL2PowerValues.TURBIDITY_SEAPOINT and SL3 uses
        // SL3PowerValues.SOLO_TU, while EXTERNAL has no entry and resolves to the fallback.
        TURBIDITY_SEAPOINT.put(Carriage.L2_12V, LLPowerValues.TURBIDITY_SEAPOINT_CR123_12V);
        TURBIDITY_SEAPOINT.put(Carriage.L2_24V, LLPowerValues.TURBIDITY_SEAPOINT_CR123_24V);
        TURBIDITY_SEAPOINT.put(Carriage.L3, L3PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT.put(Carriage.L3_SHORT, L3PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT.put(Carriage.L3_PLUS, L3PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT.put(Carriage.SL2, SL2PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT.put(Carriage.SL3, SL3PowerValues.SOLO_TU);

        // Reuses exactly the L2 and L3 profiles of TURBIDITY_SEAPOINT but has no solo carriage
        // entries, so the two constants differ only on SL2 and SL3.
        TURBIDITY_SEAPOINT_STMS.put(Carriage.L2_12V, LLPowerValues.TURBIDITY_SEAPOINT_CR123_12V);
        TURBIDITY_SEAPOINT_STMS.put(Carriage.L2_24V, LLPowerValues.TURBIDITY_SEAPOINT_CR123_24V);
        TURBIDITY_SEAPOINT_STMS.put(Carriage.L3, L3PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT_STMS.put(Carriage.L3_SHORT, L3PowerValues.TURBIDITY_SEAPOINT);
        TURBIDITY_SEAPOINT_STMS.put(Carriage.L3_PLUS, L3PowerValues.TURBIDITY_SEAPOINT);

        // Standard pattern.
        TURBIDITY_TURNER.put(Carriage.L2_12V, LLPowerValues.TURBIDITY_TURNER_CR123_12V);
        TURBIDITY_TURNER.put(Carriage.L2_24V, LLPowerValues.TURBIDITY_TURNER_CR123_24V);
        TURBIDITY_TURNER.put(Carriage.L3, L3PowerValues.TURBIDITY_TURNER);
        TURBIDITY_TURNER.put(Carriage.L3_SHORT, L3PowerValues.TURBIDITY_TURNER);
        TURBIDITY_TURNER.put(Carriage.L3_PLUS, L3PowerValues.TURBIDITY_TURNER);

        //No L2 support
        TURBIDITY_SEQUOIA_LISST.put(Carriage.L3, L3PowerValues.TURBIDITY_SEQUOIA_LISST);
        // L3-only.
        TURBIDITY_SEQUOIA_LISST.put(Carriage.L3_SHORT, L3PowerValues.TURBIDITY_SEQUOIA_LISST);
        TURBIDITY_SEQUOIA_LISST.put(Carriage.L3_PLUS, L3PowerValues.TURBIDITY_SEQUOIA_LISST);


        // Logger carriages only. Solo voltage profiles are reached through SYSTEM_SL2_VOLTAGE
        // instead.
        VOLTAGE.put(Carriage.L2_12V, LLPowerValues.VOLTAGE_CR123_12V);
        VOLTAGE.put(Carriage.L2_24V, LLPowerValues.VOLTAGE_CR123_24V);
        VOLTAGE.put(Carriage.L3, L3PowerValues.VOLTAGE);
        VOLTAGE.put(Carriage.L3_SHORT, L3PowerValues.VOLTAGE);
        VOLTAGE.put(Carriage.L3_PLUS, L3PowerValues.VOLTAGE);

        // Standard pattern.
        PROCESSOR.put(Carriage.L2_12V, LLPowerValues.PROCESSOR_CR123_12V);
        PROCESSOR.put(Carriage.L2_24V, LLPowerValues.PROCESSOR_CR123_24V);
        PROCESSOR.put(Carriage.L3, L3PowerValues.PROCESSOR);
        PROCESSOR.put(Carriage.L3_SHORT, L3PowerValues.PROCESSOR);
        PROCESSOR.put(Carriage.L3_PLUS, L3PowerValues.PROCESSOR);

        SYSTEM_L2_TD_A.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_D_L2_CR123_12V);
        SYSTEM_L2_TD_A.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_D_L2_CR123_24V);

        SYSTEM_L2_TD_F.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_D_L2_F_CR123_12V);
        SYSTEM_L2_TD_F.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_D_L2_F_CR123_24V);

        SYSTEM_L2_TD_G.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_D_L2_G_CR123_12V);
        SYSTEM_L2_TD_G.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_D_L2_G_CR123_24V);

        // Besides its L2 pair, this variant maps L3 and L3_PLUS to L3PowerValues.SYSTEM_T_D, the
        // same profile SYSTEM_L3_TD returns for those carriages.
        SYSTEM_L2_TD_I.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_D_L2_I_CR123_12V);
        SYSTEM_L2_TD_I.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_D_L2_I_CR123_24V);
        SYSTEM_L2_TD_I.put(Carriage.L3, L3PowerValues.SYSTEM_T_D);
        SYSTEM_L2_TD_I.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T_D);

        // L3 family only. An L2 module asking for SYSTEM_L3_TD gets the unknown fallback.
        SYSTEM_L3_TD.put(Carriage.L3, L3PowerValues.SYSTEM_T_D);
        SYSTEM_L3_TD.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_T_D);
        SYSTEM_L3_TD.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T_D);

        // The TDO group follows the same A/F/G/I layout as the TD group above.
        SYSTEM_L2_TDO_A.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_DO_L2_CR123_12V);
        SYSTEM_L2_TDO_A.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_DO_L2_CR123_24V);
        
        SYSTEM_L2_TDO_F.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_DO_L2_F_CR123_12V);
        SYSTEM_L2_TDO_F.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_DO_L2_F_CR123_24V);
        
        SYSTEM_L2_TDO_G.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_DO_L2_G_CR123_12V);
        SYSTEM_L2_TDO_G.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_DO_L2_G_CR123_24V);

        SYSTEM_L2_TDO_I.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_DO_L2_I_CR123_12V);
        SYSTEM_L2_TDO_I.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_DO_L2_I_CR123_24V);
        SYSTEM_L2_TDO_I.put(Carriage.L3, L3PowerValues.SYSTEM_T_DO);
        SYSTEM_L2_TDO_I.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T_DO);

        // L3 family only.
        SYSTEM_L3_TDO.put(Carriage.L3, L3PowerValues.SYSTEM_T_DO);
        SYSTEM_L3_TDO.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_T_DO);
        SYSTEM_L3_TDO.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T_DO);

        // DO group with the same A/F/G/I layout.
        SYSTEM_L2_DO_A.put(Carriage.L2_12V, LLPowerValues.SYSTEM_DO_L2_CR123_12V);
        SYSTEM_L2_DO_A.put(Carriage.L2_24V, LLPowerValues.SYSTEM_DO_L2_CR123_24V);

        SYSTEM_L2_DO_F.put(Carriage.L2_12V, LLPowerValues.SYSTEM_DO_L2_F_CR123_12V);
        SYSTEM_L2_DO_F.put(Carriage.L2_24V, LLPowerValues.SYSTEM_DO_L2_F_CR123_24V);
        
        SYSTEM_L2_DO_G.put(Carriage.L2_12V, LLPowerValues.SYSTEM_DO_L2_G_CR123_12V);
        SYSTEM_L2_DO_G.put(Carriage.L2_24V, LLPowerValues.SYSTEM_DO_L2_G_CR123_24V);
        
        SYSTEM_L2_DO_I.put(Carriage.L2_12V, LLPowerValues.SYSTEM_DO_L2_I_CR123_12V);
        SYSTEM_L2_DO_I.put(Carriage.L2_24V, LLPowerValues.SYSTEM_DO_L2_I_CR123_24V);
        SYSTEM_L2_DO_I.put(Carriage.L3, L3PowerValues.SYSTEM_DO);

        // L3 family only.
        SYSTEM_L3_DO.put(Carriage.L3, L3PowerValues.SYSTEM_DO);
        SYSTEM_L3_DO.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_DO);
        SYSTEM_L3_DO.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_DO);

        // D group with the same A/F/G/I layout.
        SYSTEM_L2_D_A.put(Carriage.L2_12V, LLPowerValues.SYSTEM_D_L2_CR123_12V);
        SYSTEM_L2_D_A.put(Carriage.L2_24V, LLPowerValues.SYSTEM_D_L2_CR123_24V);

        SYSTEM_L2_D_F.put(Carriage.L2_12V, LLPowerValues.SYSTEM_D_L2_F_CR123_12V);
        SYSTEM_L2_D_F.put(Carriage.L2_24V, LLPowerValues.SYSTEM_D_L2_F_CR123_24V);
        
        SYSTEM_L2_D_G.put(Carriage.L2_12V, LLPowerValues.SYSTEM_D_L2_G_CR123_12V);
        SYSTEM_L2_D_G.put(Carriage.L2_24V, LLPowerValues.SYSTEM_D_L2_G_CR123_24V);
        
        SYSTEM_L2_D_I.put(Carriage.L2_12V, LLPowerValues.SYSTEM_D_L2_I_CR123_12V);
        SYSTEM_L2_D_I.put(Carriage.L2_24V, LLPowerValues.SYSTEM_D_L2_I_CR123_24V);
        SYSTEM_L2_D_I.put(Carriage.L3, L3PowerValues.SYSTEM_D);

        // L3 family only.
        SYSTEM_L3_D.put(Carriage.L3, L3PowerValues.SYSTEM_D);
        SYSTEM_L3_D.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_D);
        SYSTEM_L3_D.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_D);

        SYSTEM_L2_T_A.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_L2_CR123_12V);
        SYSTEM_L2_T_A.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_L2_CR123_24V);

        SYSTEM_L2_T_F.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_L2_F_CR123_12V);
        SYSTEM_L2_T_F.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_L2_F_CR123_24V);

        SYSTEM_L2_T_G.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_L2_G_CR123_12V);
        SYSTEM_L2_T_G.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_L2_G_CR123_24V);
        SYSTEM_L2_T_G.put(Carriage.L3, L3PowerValues.SYSTEM_T);
        SYSTEM_L2_T_G.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_T);
        SYSTEM_L2_T_G.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T);
        
        SYSTEM_L2_T_I.put(Carriage.L2_12V, LLPowerValues.SYSTEM_T_L2_I_CR123_12V);
        SYSTEM_L2_T_I.put(Carriage.L2_24V, LLPowerValues.SYSTEM_T_L2_I_CR123_24V);
        SYSTEM_L2_T_I.put(Carriage.L3, L3PowerValues.SYSTEM_T);

        // L3 family only.
        SYSTEM_L3_T.put(Carriage.L3, L3PowerValues.SYSTEM_T);
        SYSTEM_L3_T.put(Carriage.L3_SHORT, L3PowerValues.SYSTEM_T);
        SYSTEM_L3_T.put(Carriage.L3_PLUS, L3PowerValues.SYSTEM_T);

        // Every listed carriage is mapped explicitly. The logger and SL/SL2 carriages take
        // LLPowerValues.UNKNOWN, and SL3 and EXTERNAL take SL3PowerValues.UNKNOWN instead of the
        // fallback holder.
        UNKNOWN.put(Carriage.L2_12V, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.L2_24V, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.L3, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.L3_SHORT, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.L3_PLUS, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.SL, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.SL2, LLPowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.SL3, SL3PowerValues.UNKNOWN);
        UNKNOWN.put(Carriage.EXTERNAL, SL3PowerValues.UNKNOWN);

        // SL only; the variants below follow the same single-carriage rule.
        SYSTEM_SL_D.put(Carriage.SL, SLPowerValues.PRESSURE);
        //No L2 or L3 Support
        SYSTEM_SL_D_10HZ.put(Carriage.SL, SLPowerValues.PRESSURE_10HZ);
        // Each sampling-rate variant maps only Carriage.SL, to its own SLPowerValues pressure
        // profile.
        SYSTEM_SL_D_20HZ.put(Carriage.SL, SLPowerValues.PRESSURE_20HZ);
        SYSTEM_SL_D_40HZ.put(Carriage.SL, SLPowerValues.PRESSURE_40HZ);
        SYSTEM_SL_D_4HZ.put(Carriage.SL, SLPowerValues.PRESSURE_4HZ);


        // SL only.
        SYSTEM_SL_DO.put(Carriage.SL, SLPowerValues.DISSOLVED_O2);

        // Each suffixed constant maps only the SL2 carriage to the SL2PowerValues entry of the
        // same suffix.
        SYSTEM_SL2_D_L60_R290.put(Carriage.SL2, SL2PowerValues.SOLO_D_L60_R290);
        SYSTEM_SL2_D_L50_R260.put(Carriage.SL2, SL2PowerValues.SOLO_D_L50_R260);

        // SL2 gets SL2PowerValues.DUET, while SL3 and EXTERNAL get SL3PowerValues.DUET_T_D, the
        // same as SYSTEM_SL3_T_D on those carriages. isSolo3T_D_TD accepts this constant.
        SYSTEM_SL2_T_D.put(Carriage.SL2, SL2PowerValues.DUET);
        SYSTEM_SL2_T_D.put(Carriage.SL3, SL3PowerValues.DUET_T_D);
        SYSTEM_SL2_T_D.put(Carriage.EXTERNAL, SL3PowerValues.DUET_T_D);

        // On SL3 this reuses DUET_T_D. EXTERNAL is not mapped here, so an EXTERNAL module falls
        // back to unknown.
        SYSTEM_SL2_T_D_L50_R300.put(Carriage.SL2, SL2PowerValues.DUET_L50_R300);
        SYSTEM_SL2_T_D_L50_R300.put(Carriage.SL3, SL3PowerValues.DUET_T_D);  // same thing
        // SL2 only.
        SYSTEM_SL2_DUET_T_L50_R260.put(Carriage.SL2, SL2PowerValues.DUET_T_L50_R260);
        // SL2 only.
        SYSTEM_SL2_DUET_D_L50_R260.put(Carriage.SL2, SL2PowerValues.DUET_D_L50_R260);
        // SL2 only; the SL3 DO profile belongs to SYSTEM_SL3_DO.
        SYSTEM_SL2_DO.put(Carriage.SL2, SL2PowerValues.SOLO_DO);
        // The one constant covering both SL and SL2, each from its own holder. Any other carriage
        // resolves to the fallback.
        SYSTEM_SL_AND_SL2_T_L100_R350.put(Carriage.SL2, SL2PowerValues.SOLO_T_L100_R350);
        SYSTEM_SL_AND_SL2_T_L100_R350.put(Carriage.SL, SLPowerValues.TEMPERATURE);

        // SL2 and SL3 are mapped, the latter to SL3PowerValues.SOLO_V.
        SYSTEM_SL2_VOLTAGE.put(Carriage.SL2, SL2PowerValues.VOLTAGE);
        SYSTEM_SL2_VOLTAGE.put(Carriage.SL3, SL3PowerValues.SOLO_V);

        // On SL3 all four Seapoint constants resolve to the same SL3PowerValues.SOLO_FL, so the
        // fluorometer type only changes the result on SL2.
        SYSTEM_SL2_SEAPOINT_PHYCOERYTHRIN.put(Carriage.SL2, SL2PowerValues.SEAPOINT_PHYCOERYTHRIN);
        SYSTEM_SL2_SEAPOINT_PHYCOERYTHRIN.put(Carriage.SL3, SL3PowerValues.SOLO_FL);
        //No L3 support for SL2 Seapoint Sensors
        SYSTEM_SL2_SEAPOINT_CHLOROPHYLL.put(Carriage.SL2, SL2PowerValues.SEAPOINT_CHLOROPHYLL);
        // SL3 shares SOLO_FL as noted above.
        SYSTEM_SL2_SEAPOINT_CHLOROPHYLL.put(Carriage.SL3, SL3PowerValues.SOLO_FL);
        // Same SL2-specific plus shared SL3 layout.
        SYSTEM_SL2_SEAPOINT_RHODAMINE.put(Carriage.SL2, SL2PowerValues.SEAPOINT_RHODAMINE);
        SYSTEM_SL2_SEAPOINT_RHODAMINE.put(Carriage.SL3, SL3PowerValues.SOLO_FL);
        // Same layout.
        SYSTEM_SL2_SEAPOINT_UV.put(Carriage.SL2, SL2PowerValues.SEAPOINT_UV);
        SYSTEM_SL2_SEAPOINT_UV.put(Carriage.SL3, SL3PowerValues.SOLO_FL);

        // Matches PAR_LICOR on SL2 and SL3 but has no logger or EXTERNAL entries.
        SYSTEM_SL2_PAR_LICOR.put(Carriage.SL2, SL2PowerValues.PAR_LICOR);
        SYSTEM_SL2_PAR_LICOR.put(Carriage.SL3, SL3PowerValues.SOLO_PAR_LICOR);

        // Eight carriages are mapped, each to its own holder's sleep profile. EXTERNAL and SL4 are
        // not mapped, so get returns LLPowerValues.UNKNOWN for them.
        SLEEP.put(Carriage.SL, SLPowerValues.SLEEP);
        SLEEP.put(Carriage.SL2, SL2PowerValues.SLEEP);
        SLEEP.put(Carriage.SL3, SL3PowerValues.SLEEP_DEEP);
        SLEEP.put(Carriage.L2_12V, LLPowerValues.SLEEP_CR123_12V);
        SLEEP.put(Carriage.L2_24V, LLPowerValues.SLEEP_CR123_24V);
        SLEEP.put(Carriage.L3, L3PowerValues.SLEEP_L3_PSU);
        SLEEP.put(Carriage.L3_SHORT, L3PowerValues.SLEEP_L3_PSU);
        SLEEP.put(Carriage.L3_PLUS, L3PowerValues.SLEEP_L3_PSU);

        // Sleep profile for the OEM PSU
        SLEEP_L3_OEM_PSU.put(Carriage.L3, L3PowerValues.SLEEP_L3_OEM_PSU);
        // Only the L3 family is mapped; any other carriage returns the fallback.
        SLEEP_L3_OEM_PSU.put(Carriage.L3_SHORT, L3PowerValues.SLEEP_L3_OEM_PSU);
        SLEEP_L3_OEM_PSU.put(Carriage.L3_PLUS, L3PowerValues.SLEEP_L3_OEM_PSU);

        // L2 pair only.
        SERIAL_AUX1.put(Carriage.L2_12V, LLPowerValues.SERIAL_AUX1_12V);
        SERIAL_AUX1.put(Carriage.L2_24V, LLPowerValues.SERIAL_AUX1_24V);

        // L2 pair only.
        SSM_SLEEP.put(Carriage.L2_12V, LLPowerValues.SSM_SLEEP_CR123_12V);
        SSM_SLEEP.put(Carriage.L2_24V, LLPowerValues.SSM_SLEEP_CR123_24V);

        // L2 pair only; SSM_ACTIVE and SSM_SLEEP share the same two carriages.
        SSM_ACTIVE.put(Carriage.L2_12V, LLPowerValues.SSM_ACTIVE_CR123_12V);
        SSM_ACTIVE.put(Carriage.L2_24V, LLPowerValues.SSM_ACTIVE_CR123_24V);

        // Each SL3 system constant maps SL3 and EXTERNAL to one shared SL3PowerValues profile, so
        // a module on EXTERNAL resolves exactly as on SL3. For example, SYSTEM_SL3_ODO_FAST with
        // either carriage yields SOLO_ODO_FAST.
        SYSTEM_SL3_D.put(Carriage.SL3, SL3PowerValues.SOLO_D);
        SYSTEM_SL3_D.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_D);
        SYSTEM_SL3_T.put(Carriage.SL3, SL3PowerValues.SOLO_T);
        SYSTEM_SL3_T.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_T);
        SYSTEM_SL3_T_D.put(Carriage.SL3, SL3PowerValues.DUET_T_D);
        SYSTEM_SL3_T_D.put(Carriage.EXTERNAL, SL3PowerValues.DUET_T_D);
        SYSTEM_SL3_DO.put(Carriage.SL3, SL3PowerValues.SOLO_DO);
        SYSTEM_SL3_DO.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_DO);
        SYSTEM_SL3_ODO.put(Carriage.SL3, SL3PowerValues.SOLO_ODO);
        SYSTEM_SL3_ODO.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_ODO);
        SYSTEM_SL3_ODO_FAST.put(Carriage.SL3, SL3PowerValues.SOLO_ODO_FAST);
        SYSTEM_SL3_ODO_FAST.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_ODO_FAST);
        SYSTEM_SL3_ODO_SLOW.put(Carriage.SL3, SL3PowerValues.SOLO_ODO_SLOW);
        SYSTEM_SL3_ODO_SLOW.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_ODO_SLOW);
        SYSTEM_SL3_ODO_FAST_ANGLED.put(Carriage.SL3, SL3PowerValues.SOLO_ODO_FAST_ANGLED);
        SYSTEM_SL3_ODO_FAST_ANGLED.put(Carriage.EXTERNAL, SL3PowerValues.SOLO_ODO_FAST_ANGLED);

        // SL4 only. With a module on any other carriage, get returns LLPowerValues.UNKNOWN.
        SYSTEM_SL4_T.put(Carriage.SL4, SL4PowerValues.SL4_T);

        // The four SENSOR_TRIDENTE_* constants map only SL3. The L3 profiles for the same devices
        // sit under the TRIDENTE_* constants.
        SENSOR_TRIDENTE_BACKSCATTER.put(Carriage.SL3, SL3PowerValues.TRIDENTE_BACKSCATTER);
        SENSOR_TRIDENTE_FLUOROMETER.put(Carriage.SL3, SL3PowerValues.TRIDENTE_FLUO);
        SENSOR_TRIDENTE_BACKSCATTER_HIGH_POWER.put(Carriage.SL3, SL3PowerValues.TRIDENTE_BACKSCATTER_HIGH_POWER);
        SENSOR_TRIDENTE_PCBA.put(Carriage.SL3, SL3PowerValues.TRIDENTE_PCBA);
    }

    /**
     * Reads the carriage from the module on every call, so the result follows whatever carriage
     * the module reports at that moment. If this constant has no entry for it, the fallback is
     * returned. Examples: ALTIMETER with an L2_24V module gives LLPowerValues.ALTIMETER_CR123_24V,
     * while NONE with any module gives LLPowerValues.UNKNOWN. A null module throws
     * NullPointerException.
     */
    public IPowerProfile get(final InstrumentPowerModule module) {
        return map.getOrDefault(module.getCarriage(), LLPowerValues.UNKNOWN);
    }

    /**
     * Used by the static block to fill this constant's map. A second call for the same carriage
     * replaces the earlier profile, and a null carriage is rejected by EnumMap with
     * NullPointerException.
     */
    protected void put(final Carriage key, final IPowerProfile value) {
        map.put(key, value);
    }

    /**
     * Returns true for exactly four constants: SYSTEM_SL3_T, SYSTEM_SL3_D, SYSTEM_SL2_T_D and
     * SYSTEM_SL3_T_D. The test is by identity, not by profile. SYSTEM_SL2_T_D_L50_R300 returns
     * false even though it maps SL3 to the same DUET_T_D profile as SYSTEM_SL2_T_D, and
     * SYSTEM_SL3_DO also returns false.
     */
    public boolean isSolo3T_D_TD() {
        if (this.equals(SYSTEM_SL3_T) || this.equals(SYSTEM_SL3_D) ||
                this.equals(SYSTEM_SL2_T_D) || this.equals(SYSTEM_SL3_T_D)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for SYSTEM_SL4_T, the constant keyed on the SL4 carriage.
     */
    public boolean isSolo4T() {
        return (this.equals(SYSTEM_SL4_T));
    }


}
