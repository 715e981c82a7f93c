/*
 * Defines a fixed table of channel types, each identified by a short string key and carrying its
 * sensor model, full and short names, a plain-text and a display unit, a polarity, a derived flag,
 * a ranging mode and a calibration interval. Sensor channels mostly use single-character keys,
 * while raw and calculated channels use longer keys and pass null for the interval. The
 * constructor stores each argument as given, except that a null interval becomes 0, and the
 * getters only read the stored values back. No lookup by key is defined here, so any caller
 * matching on getKey relies on the keys staying distinct, as they all currently are.
 */
package com.jalrivio.ruskin.data.dataset;

/**
 * Known channel types, identified by their key, with sensor model, names, units, polarity,
 * derived flag, ranging mode and calibration interval.
 */
public enum ChannelKeyEnum {
    /**
     * The thirteen Turner entries use keys '0' to '9' followed by ':', ';' and '<', one unbroken
     * run of consecutive ASCII characters; all of them use PERCENT99 polarity and an interval of
     * 0.
     */
    TURNER_CHLOROPHYLL_A(
            "0",
            "Turner",
            "Chlorophyll a",
            "TFlC",
            "ug/L",
            "µg/L",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_CDOM(
            "1",
            "Turner",
            "CDOM",
            "CDOM",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_CRUDE_OIL(
            "2",
            "Turner",
            "Crude Oil",
            "CrdOil",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_CYANOBACTERIA(
            "3",
            "Turner",
            "Cyanobacteria",
            "TFlCy",
            "cells/ml",
            "cells/ml",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_OPTICAL_BRIGHTENERS(
            "4",
            "Turner",
            "Optical brighteners",
            "TFlOB",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_FLUOROESCEIN_DYE(
            "5",
            "Turner",
            "Fluoroescein",
            "TFlF",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_RHODAMINE_DYE(
            "6",
            "Turner",
            "Rhodamine",
            "TFlR",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_TURBIDITY(
            "7",
            "Turner",
            "Turbidity",
            "TTurb",
            "NTU",
            "NTU",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_REFINED_FUELS(
            "8",
            "Turner",
            "Refined fuels",
            "Ref_Fuels",
            "ppb",
            "ppb",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_BTEX(
            "9",
            "Turner",
            "BTEX",
            "BTEX",
            "ppm",
            "ppm",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * ':' is the character right after '9', so this key keeps the Turner run contiguous; it
     * reports in cells/ml like TURNER_CYANOBACTERIA.
     */
    TURNER_PHYCOCYANIN(
            ":",
            "Turner",
            "Phycocyanin",
            "TFlP",
            "cells/ml",
            "cells/ml",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TURNER_PHYCOERYTHRIN(
            ";",
            "Turner",
            "Phycoerythrin",
            "TFlE",
            "cells/ml",
            "cells/ml",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * '<' closes the Turner run; this catch-all fluorometer reports in volts, the same unit as
     * VOLTAGE_UNIPOLAR and VOLTAGE_BIPOLAR.
     */
    TURNER_GENERIC(
            "<",
            "Turner",
            "Custom fluorometer",
            "TFlX",
            "V",
            "V",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * DEPTH is the only single-character-key entry with isDerived true; its sensorModel is an
     * empty string, as for every entry that names no maker.
     */
    DEPTH(
            "A",
            "",
            "Depth",
            "Depth",
            "m",
            "m",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * A catch-all sensor type with n/a units and UNIPOLAR polarity, separate from UNKNOWN, which
     * uses key 'U' and PERCENT875.
     */
    GENERIC(
            "B",
            "",
            "Generic",
            "Generic",
            "n/a",
            "n/a",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Shares calibrationName 'Conductivity' and shortName 'Cond' with CONDUCTIVITIY_INDUCTIVE, so
     * only the key ('C' against 'S'), the sensor model and the unit (µS/cm against mS/cm) tell the
     * two apart. It is one of four entries with an interval of 12, alongside PRESSURE,
     * CONDUCTIVITIY_INDUCTIVE and TEMPERATURE.
     */
    CONDUCTIVITY_ELECTRODE(
            "C",
            "AMT",
            "Conductivity",
            "Cond",
            "uS/cm",
            "µS/cm",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            12
    ),
    /**
     * The plain-text unit spells out 'percent' while the display unit holds '%', the same split as
     * RINKO_DISOLVED_O2 and DISOLVED_O2_OPTODE_SAT_DERIVED.
     */
    DISOLVED_O2_OXYGUARD_SAT(
            "D",
            "Oxyguard",
            "Dissolved O₂",
            "D_O2",
            "percent",
            "%",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    FLUOROMETRY_CHLOROPHYLL(
            "F",
            "Seapoint",
            "Fluorometry-Chlorophyll",
            "FlC",
            "ug/L",
            "µg/L",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    FLUOROMETRY_RHODAMINE(
            "G",
            "Seapoint",
            "Fluorometry-Rhodamine",
            "FlR",
            "ug/L",
            "µg/L",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Both unit strings are identical here, so getUnit and getUnitPlainText return the same text
     * for pH.
     */
    PH(
            "H",
            "AMT",
            "pH",
            "pH",
            "pH_units",
            "pH_units",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * The two unit strings differ in more than symbols: the plain text is 'FlUV_units' while the
     * display unit is µg/L.
     */
    FLUOROMETRY_UV(
            "I",
            "Seapoint",
            "Fluorometry-UV",
            "FlUV",
            "FlUV_units",
            "µg/L",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Its calibrationName is also used by DISOLVED_O2_OPTODE_CON_DERIVED and
     * DISOLVED_O2_OXYGUARD_CON_DERIVED, so the name alone does not identify the channel.
     */
    DISOLVED_O2_OPTODE_CON(
            "J",
            "Optode",
            "Dissolved O₂ concentration",
            "Optd_uMol",
            "µmol/L",
            "µmol/L",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    DISOLVED_O2_OPTODE_SAT(
            "K",
            "Optode",
            "Dissolved O₂ saturation",
            "Optd",
            "optode_sat_units",
            "%",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * unitPlainText holds 'Paro' while unit holds dBar, so text built from getUnitPlainText
     * differs from text built from getUnit; calibrationName 'Pressure' is shared with PRESSURE.
     */
    PAROSCIENTIFIC(
            "L",
            "Paroscientific",
            "Pressure",
            "Paro",
            "Paro",
            "dBar",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Differs from VOLTAGE_BIPOLAR by key, UNIPOLAR polarity against PERCENT875 and shortName
     * 'Vlt' against 'Volt'; the calibrationName 'Voltage' is the same for both.
     */
    VOLTAGE_UNIPOLAR(
            "M",
            "RBR unipolar",
            "Voltage",
            "Vlt",
            "V",
            "V",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    TRANSMITTANCE(
            "N",
            "Wetlabs",
            "Transmittance",
            "Trans",
            "trans_unit",
            "trans_unit",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Key 'O' is the letter, not the digit used by TURNER_CHLOROPHYLL_A.
     */
    RINKO_DISOLVED_O2(
            "O",
            "JFE Alec",
            "Rinko Dissolved O₂",
            "R_D_O2",
            "percent",
            "%",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * PERCENT875 polarity with an interval of 12; the plain-text unit 'deciBars' and the display
     * unit 'dBar' name the same unit in two forms.
     */
    PRESSURE(
            "P",
            "RBR",
            "Pressure",
            "Pres",
            "deciBars",
            "dBar",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            12
    ),
    /**
     * The display unit uses µ and ², while the plain-text form writes the same unit in ASCII as
     * uMol.m-2.s-1.
     */
    PAR(
            "R",
            "Licor/Biospherical",
            "PAR",
            "PAR",
            "uMol.m-2.s-1",
            "µmol/m²/s",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * See CONDUCTIVITY_ELECTRODE: same calibrationName and shortName, distinguished by key 'S',
     * maker and mS/cm.
     */
    CONDUCTIVITIY_INDUCTIVE(
            "S",
            "RBR",
            "Conductivity",
            "Cond",
            "mS/cm",
            "mS/cm",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            12
    ),
    /**
     * Interval 12, whereas RINKO_TEMPERATURE, also in °C, has 0; its averaged counterpart is
     * TEMPERATURE_AVERAGED under key 'dTa'.
     */
    TEMPERATURE(
            "T",
            "RBR",
            "Temperature",
            "Temp",
            "Degrees_C",
            "°C",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            12
    ),
    VOLTAGE_BIPOLAR(
            "V",
            "RBR bipolar",
            "Voltage",
            "Volt",
            "V",
            "V",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            0
    ),

    RINKO_TEMPERATURE(
            "W",
            "JFE Alec",
            "Rinko Temperature",
            "R_Temp",
            "Degrees_C",
            "°C",
            ChannelType.Polarity.UNIPOLAR,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    /**
     * Shares the NTU unit and the name 'Turbidity' with TURNER_TURBIDITY but uses key 'Y' and
     * shortName 'Turb' instead of '7' and 'TTurb'.
     */
    TURBIDITY(
            "Y",
            "Seapoint",
            "Turbidity",
            "Turb",
            "NTU",
            "NTU",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),
    FLUOROMETRY_PHYCOERYTHRIN(
            "Z",
            "Seapoint",
            "Fluorometry-Phycoerythrin",
            "FlPe",
            "ug/L",
            "µg/L",
            ChannelType.Polarity.PERCENT99,
            false,
            ChannelType.Ranging.NA,
            0
    ),

    //
    // RAW AND CALCULATED CHANNELS
    //
    // These carry no calibration interval.
    RAW(
        "raw",
        "",
        "Raw [type]",
        "Raw",
        "voltage ratio",
        "voltage ratio",
        null,
        false,
        ChannelType.Ranging.NA,
        null
    ),

    /**
     * From here to the end every entry except UNKNOWN is derived, uses a multi-character key and
     * passes null for the interval, which the constructor turns into 0.
     */
    SPECIFIC_CONDUCTIVITY(
            "specC",
            "",
            "Specific Conductivity",
            "SpecCond",
            "uS/cm",
            "µS/cm",
            ChannelType.Polarity.PERCENT875,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    DENSITY_ANOMOLY(
            "DEN",
            "",
            "Density Anomaly",
            "DensAnom",
            "n/a",
            "n/a",
            ChannelType.Polarity.PERCENT875,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    /**
     * Salinity and its averaged form differ in key only by the trailing 'a' ('dS' against 'dSa'),
     * so a prefix match on keys would confuse them.
     */
    SALINITY(
            "dS",
            "",
            "Salinity",
            "Salin",
            "PSU",
            "PSU",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    SALINITY_AVERAGED(
            "dSa",
            "",
            "Average Salinity",
            "aSalin",
            "PSU",
            "PSU",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    TEMPERATURE_AVERAGED(
            "dTa",
            "",
            "Average Temperature",
            "aTemp",
            "Degrees_C",
            "°C",
            ChannelType.Polarity.UNIPOLAR,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    /**
     * The three speed-of-sound entries share calibrationName and unit; only the key, the
     * sensorModel naming the algorithm, and the shortName set them apart.
     */
    SPEED_OF_SOUND_UNESCO(
            "sosU",
            "UN algorithm",
            "Speed of sound",
            "SoS (UN)",
            "m/s",
            "m/s",
            ChannelType.Polarity.PERCENT875,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    SPEED_OF_SOUND_DELGROSSO(
            "sosD",
            "Del Grosso algorithm",
            "Speed of sound",
            "SoS (Grs)",
            "m/s",
            "m/s",
            ChannelType.Polarity.PERCENT875,
            true,
            ChannelType.Ranging.NA,
            null
    ),

    SPEED_OF_SOUND_WILSON(
            "sosW",
            "Wilson algorithm",
            "Speed of sound",
            "SoS (Wil)",
            "m/s",
            "m/s",
            ChannelType.Polarity.PERCENT875,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    /**
     * Both unit strings are empty, as for XDOC and RDOC, so callers asking for a unit get an empty
     * string rather than null.
     */
    DISOLVED_O2_OPTODE_CON_DERIVED(
            "DOC",
            "",
            "Dissolved O₂ concentration",
            "dO2C",
            "",
            "",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    DISOLVED_O2_OPTODE_SAT_DERIVED(
            "DOS",
            "",
            "Dissolved O₂ saturation",
            "dO2S",
            "percent",
            "%",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    DISOLVED_O2_OXYGUARD_CON_DERIVED(
            "XDOC",
            "",
            "Dissolved O₂ concentration",
            "xdO2C",
            "",
            "",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    DISOLVED_02_RINKO_CON_DERIVED(
            "RDOC",
            "",
            "Rinko Dissolved O₂ concentration",
            "rdO2C",
            "",
            "",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    /**
     * The four wave-height entries all report in metres with PERCENT99 polarity, differing only in
     * key and names.
     */
    SIGNIFICANT_WAVE_HEIGHT(
        "SWH",
        "",
        "Significant wave height",
        "Sig wave",
        "m",
        "m",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    ONETENTH_WAVE_HEIGHT(
        "OTWH",
        "",
        "1/10 wave height",
        "1/10 wave",
        "m",
        "m",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    MAX_WAVE_HEIGHT(
        "MWH",
        "",
        "Maximum wave height",
        "Max wave",
        "m",
        "m",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    AVG_WAVE_HEIGHT(
        "AWH",
        "",
        "Average wave height",
        "Avg wave",
        "m",
        "m",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    /**
     * The plain-text unit 'J/m-2' is the ASCII form of the display unit J/m².
     */
    WAVE_ENERGY(
        "WE",
        "",
        "Wave energy",
        "Wave energy",
        "J/m-2",
        "J/m²",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    TIDAL_SLOPE(
        "TDS",
        "",
        "Tidal slope",
        "Td_slope",
        "m/hour",
        "m/hour",
        ChannelType.Polarity.PERCENT99,
        true,
        ChannelType.Ranging.NA,
        null
    ),
    /**
     * Derived, yet it carries the AMT maker and µS/cm unit of CONDUCTIVITY_ELECTRODE;
     * CONDUCTIVITY_CORRECTION_S likewise mirrors the RBR inductive entry in mS/cm.
     */
    CONDUCTIVITY_CORRECTION_C(
            "CCorr",
            "AMT",
            "Corrected Conductivity",
            "CondCorr (C)",
            "uS/cm",
            "µS/cm",
            ChannelType.Polarity.PERCENT99,
            true,
            ChannelType.Ranging.NA,
            null
    ),
    CONDUCTIVITY_CORRECTION_S(
                "SCorr",
                "RBR",
                "Corrected Conductivity",
                "CondCorr (S)",
                "mS/cm",
                "mS/cm",
                ChannelType.Polarity.PERCENT99,
                true,
                ChannelType.Ranging.NA,
                null
    ),
    /**
     * Key 'U' is a single character like the sensor keys, yet the entry passes a null interval and
     * is not derived; its plain-text unit 'Unknown' differs from the display unit 'n/a'.
     */
    UNKNOWN(
            "U",
            "",
            "Unknown",
            "Unknown",
            "Unknown",
            "n/a",
            ChannelType.Polarity.PERCENT875,
            false,
            ChannelType.Ranging.NA,
            null
    );

    /**
     * These fields are package-private and not final, so code in this package can reassign them,
     * and because each constant is a single shared instance, any change is seen by every user.
     * Every constant has a different key.
     */
    String key;
    /**
     * An empty string, not null, where no maker applies, such as DEPTH and most derived entries.
     */
    String sensorModel;//could also be Manufacturer
    String calibrationName;//default (full) name for the channel-type
    /**
     * Not unique: 'Cond' names both the 'C' and the 'S' entries.
     */
    String shortName;
    /**
     * ASCII form of the unit, such as 'uS/cm' or 'Degrees_C', beside the symbol form in unit that
     * uses µ, ° or ².
     */
    String unitPlainText;
    String unit;
    /**
     * RAW is the only entry that passes null here.
     */
    ChannelType.Polarity polarity;//may be null
    boolean isDerived;// true/false if derived from other channel (i.e. calculated)
    /**
     * Every entry passes Ranging.NA, so this holds the same value across the table.
     */
    ChannelType.Ranging rangingMode;
    /**
     * A primitive int cannot hold null, so the constructor maps a null argument to 0; only the
     * 'C', 'P', 'S' and 'T' entries hold 12.
     */
    int calibrationInterval;

    /**
     * Takes the interval as Integer so that the raw and derived entries can pass null; every other
     * argument is stored unchanged.
     */
    ChannelKeyEnum(
            String _key,
            String _sensorModel,
            String _calibrationName,
            String _shortName,
            String _unitPlainText,
            String _unit,
            ChannelType.Polarity _polarity,
            boolean _isDerived,
            ChannelType.Ranging _rangingMode,
            Integer _calibrationInterval
    ) {
        key = _key;
        sensorModel = _sensorModel;
        calibrationName = _calibrationName;
        shortName = _shortName;
        unitPlainText = _unitPlainText;
        unit = _unit;
        polarity = _polarity;
        isDerived = _isDerived;
        rangingMode = _rangingMode;
        // Unboxing null would throw NullPointerException, so null is replaced by 0 first. For
        // example, SALINITY passes null and ends up with 0, the same as TURNER_CDOM's explicit 0,
        // so a stored 0 cannot tell "none given" from zero.
        calibrationInterval = _calibrationInterval==null?0:_calibrationInterval;
    }

    /**
     * Boxes the stored int, so the result is never null, even for entries built with a null
     * interval.
     */
    public Integer getCalibrationInterval() {
        return calibrationInterval;
    }

    /**
     * Not unique: 'Pressure', 'Voltage', 'Conductivity' and 'Speed of sound' each appear on more
     * than one entry.
     */
    public String getCalibrationName() {
        return calibrationName;
    }

    /**
     * The only string attribute that differs for every constant, which makes it the one to match
     * on.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns null for RAW, so callers must handle a missing polarity.
     */
    public ChannelType.Polarity getPolarity() {
        return polarity;
    }

    public ChannelType.Ranging getRangingMode() {
        return rangingMode;
    }


    /**
     * Returns an empty string for entries that name no maker.
     */
    public String getSensorModel() {
        return sensorModel;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Display form, which may contain µ, °, ² or %, and is empty for some derived oxygen entries.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * ASCII counterpart of getUnit, sometimes a placeholder such as 'trans_unit' or 'Paro' rather
     * than a real unit.
     */
    public String getUnitPlainText() {
        return unitPlainText;
    }

    /**
     * True for DEPTH and for every entry after RAW except UNKNOWN.
     */
    public boolean isDerived() {
        return isDerived;
    }
}
