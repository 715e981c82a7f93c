package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;

import java.util.List;

/** The battery carriages that can be found within a logger. */
public enum Carriage {
    /**
     * Arguments are cells per bank, number of banks and cell form factor; the cell count is their
     * product.
     */
    L3(4, 2, BatteryFormFactor.AA),
    L3_SHORT(2, 2, BatteryFormFactor.AA),
    L3_PLUS(4, 6, BatteryFormFactor.D),
    /**
     * L2_12V and L2_24V differ only in cells per bank: 4x2 gives 8 cells, 8x2 gives 16.
     */
    L2_12V(4, 2, BatteryFormFactor.CR123),
    L2_24V(8, 2, BatteryFormFactor.CR123),
    SL( 1, 1, BatteryFormFactor.AA),
    // For SL2, SL3 and SL4 battery banks always equals 1
    SL2(1, 1, BatteryFormFactor.AA),
    SL3(1, 1, BatteryFormFactor.AA),
    SL4(1, 1, BatteryFormFactor.AA),
    SL4_EXTENDED(1, 2, BatteryFormFactor.AA),
    L4(4, 2, BatteryFormFactor.AA),
    /**
     * XL4 holds 3x2 = 6 D cells, while L3_PLUS holds 4x6 = 24.
     */
    XL4(3, 2, BatteryFormFactor.D),
    EXTERNAL(1, 1, BatteryFormFactor.EXTERNAL),
    // No carriage present.
    NONE(0, 0, BatteryFormFactor.NONE),
    UNKNOWN(0, 0, BatteryFormFactor.UNKNOWN);

    // The Generation 4 carriages, in lookup order.
    private static final List<Carriage> GEN4_CARRIAGES = List.of(
            SL4, SL4_EXTENDED, L4, XL4
    );

    /**
     * Returns whether the number of cells and their form factor describe a valid
     * Generation 4 battery carriage.
     * <p>
     * With no cells, only the form factor of the {@link #NONE empty} carriage is
     * valid; otherwise a matching Generation 4 carriage must exist.
     * @param cellcount the number of cells in all battery banks
     */
    public static boolean describesGen4Pack(int cellcount, BatteryFormFactor formFactor) {
        // Zero cells short-cut the lookup: only the NONE form factor counts as valid.
        if (cellcount == 0) return NONE.supports(formFactor);
        return !UNKNOWN.equals(getGen4Carriage(cellcount, formFactor));
    }

    /**
     * Returns the carriage matching the specified cell count and form factor.
     * For Generation 4 lookups use {@link #getGen4Carriage(int, BatteryFormFactor)}.
     * @param cellcount number of elements (i.e. cells) in all battery banks
     * @param formFactor the physical cell footprint
     * @return the devised carriage, or {@code UNKNOWN} if nothing could be narrowed
     */
    public static Carriage getCarriage(int cellcount, BatteryFormFactor formFactor) {
        // Searches all constants in declaration order, so L3 (8 AA) is found before L4 (also 8
        // AA).
        return getCarriage(List.of(values()), cellcount, formFactor);
    }

    /**
     * @param carriageSelection
     *        the list of carriages to pick from.
     * @param cellcount number of elements (i.e. cells) in all battery banks
     * @param formFactor the physical form factor of all cells in the pack
     * @return the devised carriage, or {@code UNKNOWN} if nothing could be narrowed
     */
    private static Carriage getCarriage(final List<Carriage> carriageSelection,
            int cellcount, BatteryFormFactor formFactor) {
        for (final Carriage carriage : carriageSelection) {
            // Both the form factor and the total cell count must match.
            if (carriage.supports(formFactor) && carriage.matchesCellCount(cellcount))
                return carriage;
        }
        return UNKNOWN;
    }

    /**
     * @param cellcount number of elements (i.e. cells) in all battery banks
     * @param formFactor the physical form factor of all cells in the pack
     * @return the devised Generation 4 carriage, or
     *   {@code UNKNOWN} if nothing could be narrowed
     */
    public static Carriage getGen4Carriage(int cellcount, BatteryFormFactor formFactor) {
        return getCarriage(GEN4_CARRIAGES, cellcount, formFactor);
    }

    Carriage(int batteriesPerBank, int numberOfBatteryBanks, BatteryFormFactor batteryFormFactor) {
        this.numberOfBatteriesPerBank = batteriesPerBank;
        this.numberOfBatteryBanks = numberOfBatteryBanks;
        this.batteryFormFactor = batteryFormFactor;
    }

    private int numberOfBatteriesPerBank;
    private int numberOfBatteryBanks;
    private BatteryFormFactor batteryFormFactor;

    public BatteryFormFactor getBatteryFormFactor() {
        return this.batteryFormFactor;
    }

    /** @return the number of elements (i.e. cells) in all battery banks */
    public int getCellCount() {
        // For example L3_PLUS gives 4 x 6 = 24 cells.
        return getNumberOfBatteriesPerBank() * getNumberOfBatteryBanks();
    }

    /**
     * Returns the efficiency of the voltage conversion from Battery to 12V
     * power rail.
     *
     * @param battery current battery type.
     * @return the battery efficiency value
     */
    public double getEfficiency12VRail(Battery battery) {
        // Uses one bank's voltage, since banks are taken to be in parallel; for example four 1.5 V
        // cells give 6 V.
        double batteryBankVoltage = getNumberOfBatteriesPerBank() * battery.getVoltage();
        switch (this) {
            case L3:
            case L3_PLUS:
            case EXTERNAL:
                // Below 12 V the conversion is taken as 0.8 efficient, otherwise 0.9; 12 V itself
                // gives 0.9.
                return (batteryBankVoltage < 12.0) ? 0.8 : 0.9;
            default:
                // Other carriages are treated as lossless here.
                return 1;
        }
    }

    /**
     * Returns the efficiency of the voltage conversion from Battery to 3V3 power rail.
     *
     * @param battery current battery type.
     * @return the battery efficiency value
     */
    public double getEfficiency3v3Rail(Battery battery) {
        // Only L3_SHORT has a 3V3 conversion loss: 0.98 above 3 V per cell, 0.85 at 3 V or below.
        if (this.equals(L3_SHORT))
            return (battery.getVoltage() > 3.0) ? 0.98 : 0.85;
        else return 1;
    }

    public int getNumberOfBatteriesPerBank() {
        return numberOfBatteriesPerBank;
    }

    public int getNumberOfBatteryBanks() {
        return numberOfBatteryBanks;
    }

    public boolean matchesCellCount(int cellCount) {
        return this.getCellCount() == cellCount;
    }

    public boolean supports(BatteryFormFactor formFactor) {
        return this.getBatteryFormFactor().equals(formFactor);
    }
}
