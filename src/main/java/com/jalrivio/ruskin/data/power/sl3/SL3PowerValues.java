/*
 * Fixed table that pairs a firmware version with a power figure for each hardware family and
 * sampling mode, read by SL3PowerValueGroups. Each constant turns its numeric version into a
 * FirmwareVersion once, when the enum initialises, and exposes both values through getters. The
 * groups compare those versions to choose one entry. UNKNOWN is the shared fallback and carries a
 * zero figure.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Locale;

public enum SL3PowerValues {

    /**
     * Within each family and version the eight rows run NONMAGIC, MAGIC, then 2 to 32 Hz, and the
     * Hz rows rise with frequency, here from 3.8 at 2 Hz to 5.4 at 32 Hz.
     */
    I_SOLO_T_1_056_NONMAGIC(1.056, 3.5),
    I_SOLO_T_1_056_MAGIC(1.056, 1.7),

    I_SOLO_T_1_056_2HZ(1.056, 3.8),
    I_SOLO_T_1_056_4HZ(1.056, 3.9),
    I_SOLO_T_1_056_8HZ(1.056, 4.12),
    I_SOLO_T_1_056_16HZ(1.056, 4.55),
    I_SOLO_T_1_056_24HZ(1.056, 4.97),
    I_SOLO_T_1_056_32HZ(1.056, 5.4),

    I_SOLO_D_1_056_NONMAGIC(1.056, 5.07),
    I_SOLO_D_1_056_MAGIC(1.056, 2.4),

    I_SOLO_D_1_056_2HZ(1.056, 8.1),
    I_SOLO_D_1_056_4HZ(1.056, 8.2),
    I_SOLO_D_1_056_8HZ(1.056, 8.39),
    I_SOLO_D_1_056_16HZ(1.056, 8.78),
    I_SOLO_D_1_056_24HZ(1.056, 9.16),
    I_SOLO_D_1_056_32HZ(1.056, 9.55),

    I_DUET_T_D_1_056_NONMAGIC(1.056, 5.44),
    I_DUET_T_D_1_056_MAGIC(1.056, 2.85),

    I_DUET_T_D_1_056_2HZ(1.056, 8.65),
    I_DUET_T_D_1_056_4HZ(1.056, 8.76),
    I_DUET_T_D_1_056_8HZ(1.056, 8.97),
    I_DUET_T_D_1_056_16HZ(1.056, 9.4),
    I_DUET_T_D_1_056_24HZ(1.056, 9.82),
    I_DUET_T_D_1_056_32HZ(1.056, 10.25),

    /**
     * Every 1.061 figure is below its 1.056 counterpart; in the I_ groups, requests from 1.061 up
     * to but not including 1.062 resolve to these rows.
     */
    I_SOLO_T_1_061_NONMAGIC(1.061, 2.4),
    I_SOLO_T_1_061_MAGIC(1.061, 1.2),

    I_SOLO_T_1_061_2HZ(1.061, 2.5),
    I_SOLO_T_1_061_4HZ(1.061, 2.68),
    I_SOLO_T_1_061_8HZ(1.061, 3.04),
    I_SOLO_T_1_061_16HZ(1.061, 3.76),
    I_SOLO_T_1_061_24HZ(1.061, 4.48),
    I_SOLO_T_1_061_32HZ(1.061, 5.2),

    I_SOLO_D_1_061_NONMAGIC(1.061, 2.85),
    I_SOLO_D_1_061_MAGIC(1.061, 1.85),

    I_SOLO_D_1_061_2HZ(1.061, 6.1),
    I_SOLO_D_1_061_4HZ(1.061, 6.31),
    I_SOLO_D_1_061_8HZ(1.061, 6.72),
    I_SOLO_D_1_061_16HZ(1.061, 7.55),
    I_SOLO_D_1_061_24HZ(1.061, 8.37),
    I_SOLO_D_1_061_32HZ(1.061, 9.2),

    I_DUET_T_D_1_061_NONMAGIC(1.061, 3.3),
    I_DUET_T_D_1_061_MAGIC(1.061, 2.2),

    I_DUET_T_D_1_061_2HZ(1.061, 6.65),
    I_DUET_T_D_1_061_4HZ(1.061, 6.88),
    I_DUET_T_D_1_061_8HZ(1.061, 7.34),
    I_DUET_T_D_1_061_16HZ(1.061, 8.26),
    I_DUET_T_D_1_061_24HZ(1.061, 9.18),
    I_DUET_T_D_1_061_32HZ(1.061, 10.1),

    /**
     * The 1.062 rows repeat the 1.056 figures exactly, so the I_ groups give the same result for
     * 1.056 and 1.062 but a lower one for 1.061 in between.
     */
    I_SOLO_T_1_062_NONMAGIC(1.062, 3.5),
    I_SOLO_T_1_062_MAGIC(1.062, 1.7),

    I_SOLO_T_1_062_2HZ(1.062, 3.8),
    I_SOLO_T_1_062_4HZ(1.062, 3.9),
    I_SOLO_T_1_062_8HZ(1.062, 4.12),
    I_SOLO_T_1_062_16HZ(1.062, 4.55),
    I_SOLO_T_1_062_24HZ(1.062, 4.97),
    I_SOLO_T_1_062_32HZ(1.062, 5.4),

    I_SOLO_D_1_062_NONMAGIC(1.062, 5.07),
    I_SOLO_D_1_062_MAGIC(1.062, 2.4),

    I_SOLO_D_1_062_2HZ(1.062,8.1),
    I_SOLO_D_1_062_4HZ(1.062, 8.2),
    I_SOLO_D_1_062_8HZ(1.062, 8.39),
    I_SOLO_D_1_062_16HZ(1.062, 8.78),
    I_SOLO_D_1_062_24HZ(1.062, 9.16),
    I_SOLO_D_1_062_32HZ(1.062, 9.55),

    I_DUET_T_D_1_062_NONMAGIC(1.062, 5.44),
    I_DUET_T_D_1_062_MAGIC(1.062, 2.85),

    I_DUET_T_D_1_062_2HZ(1.062, 8.65),
    I_DUET_T_D_1_062_4HZ(1.062, 8.76),
    I_DUET_T_D_1_062_8HZ(1.062, 8.97),
    I_DUET_T_D_1_062_16HZ(1.062, 9.4),
    I_DUET_T_D_1_062_24HZ(1.062, 9.82),
    I_DUET_T_D_1_062_32HZ(1.062, 10.25),

    /**
     * The 1.063 rows repeat the 1.061 figures, and 1.063 is the highest I_ version, so any newer
     * firmware also resolves to these rows.
     */
    I_SOLO_T_1_063_NONMAGIC(1.063, 2.4),
    I_SOLO_T_1_063_MAGIC(1.063, 1.2),

    I_SOLO_T_1_063_2HZ(1.063, 2.5),
    I_SOLO_T_1_063_4HZ(1.063, 2.68),
    I_SOLO_T_1_063_8HZ(1.063, 3.04),
    I_SOLO_T_1_063_16HZ(1.063, 3.76),
    I_SOLO_T_1_063_24HZ(1.063, 4.48),
    I_SOLO_T_1_063_32HZ(1.063, 5.2),

    I_SOLO_D_1_063_NONMAGIC(1.063, 2.85),
    I_SOLO_D_1_063_MAGIC(1.063, 1.85),

    I_SOLO_D_1_063_2HZ(1.063, 6.1),
    I_SOLO_D_1_063_4HZ(1.063, 6.31),
    I_SOLO_D_1_063_8HZ(1.063, 6.72),
    I_SOLO_D_1_063_16HZ(1.063,  7.55),
    I_SOLO_D_1_063_24HZ(1.063, 8.37),
    I_SOLO_D_1_063_32HZ(1.063, 9.2),

    I_DUET_T_D_1_063_NONMAGIC(1.063, 3.3),
    I_DUET_T_D_1_063_MAGIC(1.063, 2.2),

    I_DUET_T_D_1_063_2HZ(1.063, 6.65),
    I_DUET_T_D_1_063_4HZ(1.063, 6.88),
    I_DUET_T_D_1_063_8HZ(1.063, 7.34),
    I_DUET_T_D_1_063_16HZ(1.063, 8.26),
    I_DUET_T_D_1_063_24HZ(1.063, 9.18),
    I_DUET_T_D_1_063_32HZ(1.063, 10.1),

    /**
     * The H_ rows exist only at 1.056, so the groups built from them have no other version to fall
     * back to.
     */
    H_SOLO_T_1_056_NONMAGIC(1.056, 1.95),
    H_SOLO_T_1_056_MAGIC(1.056, 0.95),

    H_SOLO_T_1_056_2HZ(1.056, 2.35),
    H_SOLO_T_1_056_4HZ(1.056, 2.47),
    H_SOLO_T_1_056_8HZ(1.056, 2.71),
    H_SOLO_T_1_056_16HZ(1.056, 3.19),
    H_SOLO_T_1_056_24HZ(1.056, 3.67),
    H_SOLO_T_1_056_32HZ(1.056, 4.15),

    H_SOLO_D_1_056_NONMAGIC(1.056, 2.6),
    H_SOLO_D_1_056_MAGIC(1.056, 1.6),

    H_SOLO_D_1_056_2HZ(1.056, 6.1),
    H_SOLO_D_1_056_4HZ(1.056, 6.2),
    H_SOLO_D_1_056_8HZ(1.056, 6.39),
    H_SOLO_D_1_056_16HZ(1.056, 6.78),
    H_SOLO_D_1_056_24HZ(1.056, 7.16),
    H_SOLO_D_1_056_32HZ(1.056, 7.55),

    H_DUET_T_D_1_056_NONMAGIC(1.056, 2.9),
    H_DUET_T_D_1_056_MAGIC(1.056, 1.9),

    H_DUET_T_D_1_056_2HZ(1.056, 6.5),
    H_DUET_T_D_1_056_4HZ(1.056, 6.62),
    H_DUET_T_D_1_056_8HZ(1.056, 6.86),
    H_DUET_T_D_1_056_16HZ(1.056, 7.34),
    H_DUET_T_D_1_056_24HZ(1.056, 7.82),
    H_DUET_T_D_1_056_32HZ(1.056, 8.3),

    /**
     * Version 0 formats to "0.000" and the figure is 0; the groups also test for this constant by
     * identity to decide whether to run the fallback search.
     */
    UNKNOWN(0, 0);

    /**
     * Built once per constant from the formatted version; the groups test it with equals for exact
     * matches and order it for the fallback, so its value decides which row a request reaches.
     */
    private FirmwareVersion firmwareVersion;
    /**
     * Returned unchanged; no scaling or unit conversion happens in this enum.
     */
    private double powerValue;

    SL3PowerValues(double version, double powerValue) {
        // Versions are stored as three-decimal strings so 1.056 becomes "1.056"; the double
        // literal alone could not be compared reliably, and a value needing more than three
        // decimals would be rounded here. The root locale keeps "." as the decimal separator.
        this.firmwareVersion = FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", version));
        this.powerValue = powerValue;
    }

    public double getPowerValue() {
        return powerValue;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

}
