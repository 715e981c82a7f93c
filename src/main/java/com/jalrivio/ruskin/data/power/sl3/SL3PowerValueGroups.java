/*
 * Bundles per-firmware power entries into named lookup groups and answers a query for one firmware
 * version with a single power figure. Each constant keeps its SL3PowerValues in a private list
 * built once by the constructor. getPowerValue first looks for an entry with an equal version,
 * then falls back to the highest listed version that passes isOlderThan, and finally to UNKNOWN,
 * whose figure is 0. Callers pick the group that fits their hardware and sampling mode and read
 * the number from it.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Constants come in blocks of eight modes (NONMAGIC, MAGIC, then 2 to 32 Hz) per hardware family,
 * plus one catch-all group at the end.
 */
public enum SL3PowerValueGroups {

    /**
     * The I_ groups list four versions, 1.056, 1.061, 1.062 and 1.063, so a request between them
     * resolves to the nearest lower listed version; for example 1.060 here matches nothing
     * exactly, falls back to 1.056 and gives 3.5.
     */
    I_SOLO3_T_POWER_VALUES_NONMAGIC(SL3PowerValues.I_SOLO_T_1_056_NONMAGIC, SL3PowerValues.I_SOLO_T_1_061_NONMAGIC, SL3PowerValues.I_SOLO_T_1_062_NONMAGIC, SL3PowerValues.I_SOLO_T_1_063_NONMAGIC),
    I_SOLO3_T_POWER_VALUES_MAGIC(SL3PowerValues.I_SOLO_T_1_056_MAGIC, SL3PowerValues.I_SOLO_T_1_061_MAGIC, SL3PowerValues.I_SOLO_T_1_062_MAGIC, SL3PowerValues.I_SOLO_T_1_063_MAGIC),
    I_SOLO3_T_POWER_VALUES_2HZ(SL3PowerValues.I_SOLO_T_1_056_2HZ, SL3PowerValues.I_SOLO_T_1_061_2HZ, SL3PowerValues.I_SOLO_T_1_062_2HZ, SL3PowerValues.I_SOLO_T_1_063_2HZ),
    I_SOLO3_T_POWER_VALUES_4HZ(SL3PowerValues.I_SOLO_T_1_056_4HZ, SL3PowerValues.I_SOLO_T_1_061_4HZ, SL3PowerValues.I_SOLO_T_1_062_4HZ, SL3PowerValues.I_SOLO_T_1_063_4HZ),
    I_SOLO3_T_POWER_VALUES_8HZ(SL3PowerValues.I_SOLO_T_1_056_8HZ, SL3PowerValues.I_SOLO_T_1_061_8HZ, SL3PowerValues.I_SOLO_T_1_062_8HZ, SL3PowerValues.I_SOLO_T_1_063_8HZ),
    I_SOLO3_T_POWER_VALUES_16HZ(SL3PowerValues.I_SOLO_T_1_056_16HZ, SL3PowerValues.I_SOLO_T_1_061_16HZ, SL3PowerValues.I_SOLO_T_1_062_16HZ, SL3PowerValues.I_SOLO_T_1_063_16HZ),
    I_SOLO3_T_POWER_VALUES_24HZ(SL3PowerValues.I_SOLO_T_1_056_24HZ, SL3PowerValues.I_SOLO_T_1_061_24HZ, SL3PowerValues.I_SOLO_T_1_062_24HZ, SL3PowerValues.I_SOLO_T_1_063_24HZ),
    I_SOLO3_T_POWER_VALUES_32HZ(SL3PowerValues.I_SOLO_T_1_056_32HZ, SL3PowerValues.I_SOLO_T_1_061_32HZ, SL3PowerValues.I_SOLO_T_1_062_32HZ, SL3PowerValues.I_SOLO_T_1_063_32HZ),

    I_SOLO3_D_POWER_VALUES_NONMAGIC(SL3PowerValues.I_SOLO_D_1_056_NONMAGIC, SL3PowerValues.I_SOLO_D_1_061_NONMAGIC, SL3PowerValues.I_SOLO_D_1_062_NONMAGIC, SL3PowerValues.I_SOLO_D_1_063_NONMAGIC),
    I_SOLO3_D_POWER_VALUES_MAGIC(SL3PowerValues.I_SOLO_D_1_056_MAGIC, SL3PowerValues.I_SOLO_D_1_061_MAGIC, SL3PowerValues.I_SOLO_D_1_062_MAGIC, SL3PowerValues.I_SOLO_D_1_063_MAGIC),
    I_SOLO3_D_POWER_VALUES_2HZ(SL3PowerValues.I_SOLO_D_1_056_2HZ, SL3PowerValues.I_SOLO_D_1_061_2HZ, SL3PowerValues.I_SOLO_D_1_062_2HZ, SL3PowerValues.I_SOLO_D_1_063_2HZ),
    I_SOLO3_D_POWER_VALUES_4HZ(SL3PowerValues.I_SOLO_D_1_056_4HZ, SL3PowerValues.I_SOLO_D_1_061_4HZ, SL3PowerValues.I_SOLO_D_1_062_4HZ, SL3PowerValues.I_SOLO_D_1_063_4HZ),
    I_SOLO3_D_POWER_VALUES_8HZ(SL3PowerValues.I_SOLO_D_1_056_8HZ, SL3PowerValues.I_SOLO_D_1_061_8HZ, SL3PowerValues.I_SOLO_D_1_062_8HZ, SL3PowerValues.I_SOLO_D_1_063_8HZ),
    I_SOLO3_D_POWER_VALUES_16HZ(SL3PowerValues.I_SOLO_D_1_056_16HZ, SL3PowerValues.I_SOLO_D_1_061_16HZ, SL3PowerValues.I_SOLO_D_1_062_16HZ, SL3PowerValues.I_SOLO_D_1_063_16HZ),
    I_SOLO3_D_POWER_VALUES_24HZ(SL3PowerValues.I_SOLO_D_1_056_24HZ, SL3PowerValues.I_SOLO_D_1_061_24HZ, SL3PowerValues.I_SOLO_D_1_062_24HZ, SL3PowerValues.I_SOLO_D_1_063_24HZ),
    I_SOLO3_D_POWER_VALUES_32HZ(SL3PowerValues.I_SOLO_D_1_056_32HZ, SL3PowerValues.I_SOLO_D_1_061_32HZ, SL3PowerValues.I_SOLO_D_1_062_32HZ, SL3PowerValues.I_SOLO_D_1_063_32HZ),

    /**
     * A request newer than every listed version, say 1.070, finds no exact entry and takes 1.063
     * as the highest older one, so this group returns 3.3.
     */
    I_DUET3_T_D_POWER_VALUES_NONMAGIC(SL3PowerValues.I_DUET_T_D_1_056_NONMAGIC, SL3PowerValues.I_DUET_T_D_1_061_NONMAGIC, SL3PowerValues.I_DUET_T_D_1_062_NONMAGIC, SL3PowerValues.I_DUET_T_D_1_063_NONMAGIC),
    I_DUET3_T_D_POWER_VALUES_MAGIC(SL3PowerValues.I_DUET_T_D_1_056_MAGIC, SL3PowerValues.I_DUET_T_D_1_061_MAGIC, SL3PowerValues.I_DUET_T_D_1_062_MAGIC, SL3PowerValues.I_DUET_T_D_1_063_MAGIC),
    I_DUET3_T_D_POWER_VALUES_2HZ(SL3PowerValues.I_DUET_T_D_1_056_2HZ, SL3PowerValues.I_DUET_T_D_1_061_2HZ, SL3PowerValues.I_DUET_T_D_1_062_2HZ, SL3PowerValues.I_DUET_T_D_1_063_2HZ),
    I_DUET3_T_D_POWER_VALUES_4HZ(SL3PowerValues.I_DUET_T_D_1_056_4HZ, SL3PowerValues.I_DUET_T_D_1_061_4HZ, SL3PowerValues.I_DUET_T_D_1_062_4HZ, SL3PowerValues.I_DUET_T_D_1_063_4HZ),
    I_DUET3_T_D_POWER_VALUES_8HZ(SL3PowerValues.I_DUET_T_D_1_056_8HZ, SL3PowerValues.I_DUET_T_D_1_061_8HZ, SL3PowerValues.I_DUET_T_D_1_062_8HZ, SL3PowerValues.I_DUET_T_D_1_063_8HZ),
    I_DUET3_T_D_POWER_VALUES_16HZ(SL3PowerValues.I_DUET_T_D_1_056_16HZ, SL3PowerValues.I_DUET_T_D_1_061_16HZ, SL3PowerValues.I_DUET_T_D_1_062_16HZ, SL3PowerValues.I_DUET_T_D_1_063_16HZ),
    I_DUET3_T_D_POWER_VALUES_24HZ(SL3PowerValues.I_DUET_T_D_1_056_24HZ, SL3PowerValues.I_DUET_T_D_1_061_24HZ, SL3PowerValues.I_DUET_T_D_1_062_24HZ, SL3PowerValues.I_DUET_T_D_1_063_24HZ),
    I_DUET3_T_D_POWER_VALUES_32HZ(SL3PowerValues.I_DUET_T_D_1_056_32HZ, SL3PowerValues.I_DUET_T_D_1_061_32HZ, SL3PowerValues.I_DUET_T_D_1_062_32HZ, SL3PowerValues.I_DUET_T_D_1_063_32HZ),

    /**
     * The H_ groups hold a single 1.056 entry, so 1.056 or any newer version returns that figure
     * (1.95 here), while any older version finds nothing and returns 0.
     */
    H_SOLO3_T_POWER_VALUES_NONMAGIC(SL3PowerValues.H_SOLO_T_1_056_NONMAGIC),
    H_SOLO3_T_POWER_VALUES_MAGIC(SL3PowerValues.H_SOLO_T_1_056_MAGIC),
    H_SOLO3_T_POWER_VALUES_2HZ(SL3PowerValues.H_SOLO_T_1_056_2HZ),
    H_SOLO3_T_POWER_VALUES_4HZ(SL3PowerValues.H_SOLO_T_1_056_4HZ),
    H_SOLO3_T_POWER_VALUES_8HZ(SL3PowerValues.H_SOLO_T_1_056_8HZ),
    H_SOLO3_T_POWER_VALUES_16HZ(SL3PowerValues.H_SOLO_T_1_056_16HZ),
    H_SOLO3_T_POWER_VALUES_24HZ(SL3PowerValues.H_SOLO_T_1_056_24HZ),
    H_SOLO3_T_POWER_VALUES_32HZ(SL3PowerValues.H_SOLO_T_1_056_32HZ),

    H_SOLO3_D_POWER_VALUES_NONMAGIC(SL3PowerValues.H_SOLO_D_1_056_NONMAGIC),
    H_SOLO3_D_POWER_VALUES_MAGIC(SL3PowerValues.H_SOLO_D_1_056_MAGIC),
    H_SOLO3_D_POWER_VALUES_2HZ(SL3PowerValues.H_SOLO_D_1_056_2HZ),
    H_SOLO3_D_POWER_VALUES_4HZ(SL3PowerValues.H_SOLO_D_1_056_4HZ),
    H_SOLO3_D_POWER_VALUES_8HZ(SL3PowerValues.H_SOLO_D_1_056_8HZ),
    H_SOLO3_D_POWER_VALUES_16HZ(SL3PowerValues.H_SOLO_D_1_056_16HZ),
    H_SOLO3_D_POWER_VALUES_24HZ(SL3PowerValues.H_SOLO_D_1_056_24HZ),
    H_SOLO3_D_POWER_VALUES_32HZ(SL3PowerValues.H_SOLO_D_1_056_32HZ),

    H_DUET3_T_D_POWER_VALUES_NONMAGIC(SL3PowerValues.H_DUET_T_D_1_056_NONMAGIC),
    H_DUET3_T_D_POWER_VALUES_MAGIC(SL3PowerValues.H_DUET_T_D_1_056_MAGIC),
    H_DUET3_T_D_POWER_VALUES_2HZ(SL3PowerValues.H_DUET_T_D_1_056_2HZ),
    H_DUET3_T_D_POWER_VALUES_4HZ(SL3PowerValues.H_DUET_T_D_1_056_4HZ),
    H_DUET3_T_D_POWER_VALUES_8HZ(SL3PowerValues.H_DUET_T_D_1_056_8HZ),
    H_DUET3_T_D_POWER_VALUES_16HZ(SL3PowerValues.H_DUET_T_D_1_056_16HZ),
    H_DUET3_T_D_POWER_VALUES_24HZ(SL3PowerValues.H_DUET_T_D_1_056_24HZ),
    H_DUET3_T_D_POWER_VALUES_32HZ(SL3PowerValues.H_DUET_T_D_1_056_32HZ),

    /**
     * Holds only UNKNOWN, so every lookup, whether exact or fallback, ends at a power figure of 0.
     */
    UNKNOWN_GROUP(SL3PowerValues.UNKNOWN);

    /**
     * Filled only in the constructor and private to the enum, so each constant's set of entries
     * stays fixed while all callers share that constant.
     */
    private List<SL3PowerValues> pairs = new ArrayList<>();

    /**
     * Copies the varargs entries in the given order; order matters only to the exact-match step,
     * where findFirst returns the first of any entries that share an equal version.
     */
    SL3PowerValueGroups(SL3PowerValues... pairs) {
        for(SL3PowerValues p : pairs) {
            this.pairs.add(p);
        }
    }

    /**
     * Returns 0 whenever neither search step finds an entry, so a missing version and a stored
     * zero figure look the same to the caller.
     */
    public double getPowerValue(FirmwareVersion firmwareVersion) {
        SL3PowerValues p = pairs.stream().filter(f -> f.getFirmwareVersion().equals(firmwareVersion)).findFirst().orElse(SL3PowerValues.UNKNOWN);   		// is firmware found in group ?
        if (p == SL3PowerValues.UNKNOWN) {																											// if exact firmware not found, find maximum version in group that is smaller than input version, or unknown
            // The filter uses isOlderThan while max uses FirmwareVersion's natural ordering; for
            // 1.070 in an I_ group all four entries pass and 1.063 wins, whereas for 1.050 none
            // pass and UNKNOWN is kept.
            p = pairs.stream().filter(f -> f.getFirmwareVersion().isOlderThan(firmwareVersion)).max(Comparator.comparing(SL3PowerValues::getFirmwareVersion)).orElse(SL3PowerValues.UNKNOWN);
        }
        // UNKNOWN carries 0, so an unmatched version yields 0.0 rather than an exception.
        return p.getPowerValue();
    }

}
