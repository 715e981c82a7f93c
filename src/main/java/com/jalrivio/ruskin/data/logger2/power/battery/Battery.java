/*
 * Enumerates the battery options an instrument can be set to, grouped by form factor. Each option
 * carries a chemistry code, display name, nominal voltage, capacity in joules, derated capacity,
 * derating percent and header index. The static lookups scan values() in declaration order and
 * return the first match or UNKNOWN, so when entries share a header index or chemistry code the
 * one declared earlier wins. Chemistry lookups go through equals(String), which accepts either the
 * code or the display name in any case. Entries built with the three-argument constructor carry
 * all-zero numbers, which hasCapacity reads as no capacity.
 */
package com.jalrivio.ruskin.data.logger2.power.battery;

import com.jalrivio.ruskin.common.utils.EnumKey;

import java.util.Arrays;
import java.util.Locale;

public enum Battery implements EnumKey<Battery> {

    // AA batteries
    NONE_AA             (
                         BatteryFormFactor.AA,
                         "none",
                         "None"
                        ),
    /**
     * Derated capacity is entered here, not computed: 33696 J less the 10 % derating is 30326.4 J,
     * given as 30326.0.
     */
    LITHIUM_THIONYL_CHLORIDE_AA
                        (
                         BatteryFormFactor.AA,
                         "lisocl2",
                         "Lithium thionyl chloride",
                         3.6f,
                         33696,
                         30326.0f,
                         10,
                         2
                        ),
    LITHIUM_IRON_AA     (
                         BatteryFormFactor.AA,
                         "lifes2",
                         "Lithium iron",
                         1.5f,
                         16200,
                         14580.0f,
                         10,
                         3
                        ),
    /**
     * With a 25 % derating, 13500 J × 0.75 gives the 10125 J derated capacity.
     */
    ALKALINE_AA         (
                         BatteryFormFactor.AA,
                         "znmno2",
                         "Alkaline",
                         1.5f,
                         13500,
                         10125.0f,
                         25,
                         4
                        ),
    LI_ION_AA           (
                         BatteryFormFactor.AA,
                         "linimnco",
                         "Li-ion",
                         3.6f,
                         9720,
                         7290.0f,
                         25,
                         5
                        ),
    /**
     * A 15 % derating gives 8640 J × 0.85 = 7344 J.
     */
    NIMH_AA             (
                         BatteryFormFactor.AA,
                         "nimh",
                         "NiMH",
                         1.2f,
                         8640,
                         7344.0f,
                         15,
                         6
                        ),

    // D batteries
    NONE_D              (
                         BatteryFormFactor.D,
                         "none",
                         "None"
                        ),
    LITHIUM_THIONYL_CHLORIDE_D
                        (
                         BatteryFormFactor.D,
                         "lisocl2",
                         "Lithium thionyl chloride",
                         3.6f,
                         233280,
                         209952.0f,
                         10,
                         2
                        ),
    ALKALINE_D          (
                         BatteryFormFactor.D,
                         "znmno2",
                         "Alkaline",
                         1.5f,
                         86400,
                         64800.0f,
                         25,
                         4
                        ),
    NIMH_D              (
                         BatteryFormFactor.D,
                         "nimh",
                         "NiMH",
                         1.2f,
                         43200,
                         36720.0f,
                         15,
                         6
                        ),

    // External batteries
    NONE_EXTERNAL       (
                         BatteryFormFactor.EXTERNAL,
                         "none",
                         "None",
                         0f, // No default set
                         0, // No default set
                         0f, // No default set
                         0,
                         100
                        ),
    /**
     * Zero capacity makes hasCapacity false, and isOtherOption is true only for this entry.
     */
    OTHER               (
                         BatteryFormFactor.EXTERNAL,
                         "other",
                         "Other / unknown",
                         0f, // No default set
                         0, // No default set
                         0f, // No default set
                         0,
                         101
                        ),
    FERMATA_LTC_WRAP    (
                         BatteryFormFactor.EXTERNAL,
                         "fermata_lisocl2",
                         "Fermata - Lithium thionyl chloride (shrink wrap)",
                         14.4f,
                         13063680,
                         1.188E07f,
                         10,
                         102
                        ),
    /**
     * Shares its chemistry code and header index 102 with FERMATA_LTC_WRAP, which is declared
     * first. So getBattery(102) and lookups by the code return the wrap entry, and this one is
     * found only by its display name.
     */
    FERMATA_LTC_CAROUSEL(
                         BatteryFormFactor.EXTERNAL,
                         "fermata_lisocl2",
                         "Fermata - Lithium thionyl chloride (carousel)",
                         14.4f,
                         11197440,
                         1.008E07f,
                         10,
                         102
                        ),
    FERMATA_ALKALINE_WRAP
                        (
                         BatteryFormFactor.EXTERNAL,
                         "fermata_znmno2",
                         "Fermata - Alkaline (shrink wrap)",
                         12.0f,
                         4838400,
                         3.6E06f,
                         25,
                         103
                        ),
    FERMATA_ALKALINE_CAROUSEL
                        (
                         BatteryFormFactor.EXTERNAL,
                         "fermata_znmno2",
                         "Fermata - Alkaline (carousel)",
                         18.0f,
                         4147200,
                         3.06E06f,
                         25,
                         103
                        ),
    FERMATA_NIMH_CAROUSEL(
                         BatteryFormFactor.EXTERNAL,
                         "fermata_nimh",
                         "Fermata - NiMH (carousel)",
                         14.4f,
                         2073600,
                         1.8E06f,
                         10,
                         110
                        ),
    FERMETTE3_LTC       (
                         BatteryFormFactor.EXTERNAL,
                         "fermette3_lisocl2",
                         "Fermette³ - Lithium thionyl chloride",
                         14.4f,
                         269568,
                         242611.0f,
                         10,
                         105
                        ),
    FERMETTE3_LITHIUM_IRON
                        (
                         BatteryFormFactor.EXTERNAL,
                         "fermette3_lifes2",
                         "Fermette³ - Lithium iron",
                         6.0f,
                         129600,
                         116640.0f,
                         10,
                         106
                        ),
    FERMETTE3_ALKALINE  (
                         BatteryFormFactor.EXTERNAL,
                         "fermette3_znmno2",
                         "Fermette³ - Alkaline",
                         6.0f,
                         108000,
                         81000.0f,
                         25,
                         107
                        ),
    FERMETTE3_LI_ION    (
                         BatteryFormFactor.EXTERNAL,
                         "fermette3_linimnco",
                         "Fermette³ - Li-ion",
                         14.4f,
                         77760,
                         58320.0f,
                         25,
                         108
                        ),
    FERMETTE3_NIMH      (
                         BatteryFormFactor.EXTERNAL,
                         "fermette3_nimh",
                         "Fermette³ - NiMH",
                         4.8f,
                         69120,
                         58750.0f,
                         15,
                         109
                        ),

    // CR123 battery
    CR123               (
                         BatteryFormFactor.CR123,
                         "LiMnO2",
                         "Lithium manganese",
                         3.0f,
                         14040,
                         10800.0f,
                         23,
                         -1
                        ),

    // Place holders
    NONE                (
                         BatteryFormFactor.NONE,
                         "none",
                         "None"
                        ),
    /**
     * Fallback for every failed lookup. Its header index is 0, the same as NONE_AA, NONE_D and
     * NONE, so getBattery(0) returns NONE_AA, not this entry.
     */
    UNKNOWN             (
                         BatteryFormFactor.UNKNOWN,
                         "none",
                         "Unknown"
                        );

    /**
     * Filter key for getSupportedBatteries and getBatteryFromChemistry; every declared entry sets
     * it.
     */
    private final BatteryFormFactor formFactor;
    /**
     * Short chemistry code, not unique across entries (for example "none" and "lisocl2").
     * isFermata, isFermette3 and isLTC test it case-sensitively.
     */
    private final String chemistry;
    /**
     * Display name; equals(String) accepts it as an alternative to the code.
     */
    private final String chemistryName;
    // Nominal voltage
    private final double voltage;
    /**
     * Stored from an int, so it holds no fractional joules; zero marks an entry without a
     * capacity.
     */
    private final double capacityInJoules;
    // Nominal capacity reduced by the derating factor (in percent)
    private final double deratedCapacity;
    /**
     * Percent taken off capacity, so 25 means 75 % remains. The code never applies it; the
     * resulting value is entered directly as deratedCapacity.
     */
    private final int deratingFactor;
    // Battery index used as lookup key
    private final int headerIndex;

    /**
     * Returns a Battery object from a list of possible matches. If no match is found
     * UNKNOWN is returned.
     *
     * @see #UNKNOWN
     * @param headerIndex battery index lookup key
     * @return the matching Battery object from the list of possible battery options
     */
    public static Battery getBattery(int headerIndex) {
        // The first match in declaration order wins. Index 2 gives LITHIUM_THIONYL_CHLORIDE_AA
        // rather than the D entry, and -1 gives CR123.
        for (Battery battery : Battery.values())
            if (battery.getHeaderIndex() == headerIndex) return battery;

        return UNKNOWN;
    }

    /**
     * Returns a Battery object from a list of possible matches. If no match is found
     * UNKNOWN is returned.
     *
     * @see #UNKNOWN
     * @param chemistry The chemistry for the battery
     * @return the matching Battery object from the list of possible battery options
     */
    public static Battery getBatteryFromChemistry(String chemistry, BatteryFormFactor formFactor) {
        // A null chemistry returns UNKNOWN before any entry is compared.
        if (chemistry == null) return UNKNOWN;

        // Code and display name both match ignoring case, and the form factor must be equal. So
        // "none" with AA gives NONE_AA and with EXTERNAL gives NONE_EXTERNAL, while a null form
        // factor never matches and yields UNKNOWN.
        for (Battery battery : Battery.values())
            if (battery.equals(chemistry) && battery.getFormFactor().equals(formFactor))
                return battery;

        return UNKNOWN;
    }

    /**
     * Returns an external Battery object from a list of possible matches. If no match is found
     * UNKNOWN is returned.
     *
     * @see #UNKNOWN
     * @param chemistry The chemistry for the battery
     * @return the matching Battery object from the list of possible external battery options
     *
     */
    public static Battery getExternalBatteryFromChemistry(String chemistry) {
        if (chemistry == null) return UNKNOWN;

        // Only EXTERNAL entries are considered and the first match wins. "none" gives
        // NONE_EXTERNAL and "fermata_znmno2" gives FERMATA_ALKALINE_WRAP; the Fermata lithium and
        // alkaline carousel entries need their full display name.
        for (Battery battery : Battery.values())
            if (battery.isExternal() && battery.equals(chemistry)) return battery;

        return UNKNOWN;
    }

    public static Battery[] getSupportedBatteries(BatteryFormFactor formFactor) {
        // Keeps declaration order with the matching NONE_* entry first. For example, D gives
        // NONE_D, LITHIUM_THIONYL_CHLORIDE_D, ALKALINE_D and NIMH_D, and a null form factor
        // matches nothing and gives an empty array.
        return Arrays.stream(Battery.values())
                .filter(b->b.formFactor.equals(formFactor))
                .toArray(Battery[]::new);
    }

    /* Enum class variables to construct values */
    Battery(BatteryFormFactor formFactor, String chemistry, String chemistryName,
               float voltage, int capacity, float deratedCapacity, int deratingFactor, int logIndex) {
        this.formFactor = formFactor;
        this.chemistry = chemistry;
        this.chemistryName = chemistryName;
        // Float arguments widen to double here, so 3.6f is held as 3.5999999046325684 rather than
        // exactly 3.6; the same holds for deratedCapacity.
        this.voltage = voltage;
        this.capacityInJoules = capacity;
        this.deratedCapacity = deratedCapacity;
        this.deratingFactor = deratingFactor;
        // The logIndex argument becomes the headerIndex that getBattery searches on.
        this.headerIndex = logIndex;
    }

    /* Constructor for entries without capacity values */
    Battery(BatteryFormFactor formFactor, String chemistry, String chemistryName) {
        // Fills voltage, capacity, derated capacity, derating and header index with zero.
        this (formFactor,chemistry, chemistryName, 0f, 0, 0f, 0, 0);
    }

    /**
     * Used to compare if strings match this enum
     * @param battery
     * @return true if battery chemistry string equals, false if it doesn't
     */
    @Override
    public boolean equals(String battery) {

        // A null argument or null code returns false before any lower-casing is attempted.
        if (battery == null || getChemistry() == null) {
            return false;
        }

        String chemistryName = getChemistryName().toLowerCase(Locale.ROOT);
        String chemistryCompare = battery.toLowerCase(Locale.ROOT);
        String chemistry = getChemistry().toLowerCase(Locale.ROOT);

        // True when the argument equals the display name or the code ignoring case, so "ALKALINE"
        // and "ZnMnO2" both match ALKALINE_AA and ALKALINE_D.
        return  chemistryName.equalsIgnoreCase(chemistryCompare) ||
                chemistry.equalsIgnoreCase(chemistryCompare) ? true : false;
    }

    public double getCapacity(){
        return capacityInJoules;
    }

    public String getChemistry() {
        return chemistry;
    }

    public String getChemistryName() {
        return chemistryName;
    }

    public double getDeratedCapacity() {
        return deratedCapacity;
    }

    public BatteryFormFactor getFormFactor() {
        return formFactor;
    }

    /**
     * Returns the battery index lookup key
     * @see #getBattery(int)
     * @return battery index
     */
    public int getHeaderIndex() {
        return headerIndex;
    }

    public double getVoltage() {
        return voltage;
    }

    /**
     * False for NONE_AA, NONE_D, NONE_EXTERNAL, OTHER, NONE and UNKNOWN, the entries whose
     * capacity is zero.
     */
    public boolean hasCapacity(){
        // A capacity of zero means there is no capacity (eg. for battery option 'none')
        return capacityInJoules > 0 ? true : false;
    }

    public boolean isExternal() {
        return BatteryFormFactor.EXTERNAL.equals(getFormFactor());
    }

    /**
     * Case-sensitive prefix test on the code, true only for the five FERMATA_* entries.
     */
    public boolean isFermata() {
        return getChemistry().startsWith("fermata");
    }

    public boolean isFermette3() {
        return getChemistry().contains("fermette3");
    }

    /**
     * Substring test on the code, true for both LITHIUM_THIONYL_CHLORIDE entries, both Fermata
     * lithium entries and FERMETTE3_LTC.
     */
    public boolean isLTC() {
        return getChemistry().contains("lisocl2");
    }

    /**
     * Passing a Battery selects the inherited identity equals, not equals(String). The NONE and
     * UNKNOWN placeholders are not counted here.
     */
    public boolean isNoneOption() {
        return equals(NONE_AA) || equals(NONE_D) || equals(NONE_EXTERNAL) ? true : false;
    }

    public boolean isOtherOption() {
        return equals(OTHER) ? true : false;
    }

    public boolean isUnknownOption() {
        return equals(UNKNOWN) ? true : false;
    }
}
