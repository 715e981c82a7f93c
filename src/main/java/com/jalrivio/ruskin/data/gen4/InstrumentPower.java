package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;

/**
 * This class describes the instrument from a power source point of view.
 *
 */
public class InstrumentPower {

    /**
     * source is set only by the source-based constructor, the copy constructor or setSource; the
     * battery constructors leave it null.
     */
    private L2Power.Source source;
    private double voltage;

    private String batteryType;
    private double capacity;
    private double used;

    private int cellCount;
    /**
     * EXTERNAL is the form factor until the six-argument constructor or setCellFormat sets
     * another.
     */
    private BatteryFormFactor cellFormat = BatteryFormFactor.EXTERNAL;
    private Carriage carriage;

    /**
     * Creates an instance representing a simpler battery case.
     * 
     * @param voltage Supply voltage
     * @param chemistryName Name of the battery chemistry
     * @param capacity Total capacity
     * @param used Used capacity
     */
    public InstrumentPower(double voltage, String chemistryName, double capacity, double used) {

        this.voltage = voltage;
        this.batteryType = chemistryName;
        this.capacity = capacity;
        this.used = used;
    }

    /**
     * Creates an instance representing a battery case with a known cell count and {@link BatteryFormFactor}.
     * 
     * @param voltage Supply voltage
     * @param chemistryName Name of the battery chemistry
     * @param capacity Total capacity
     * @param used Used capacity
     * @param cellCount Count of installed battery cells
     * @param formFactor Name of the installed {@link BatteryFormFactor}
     */
    public InstrumentPower(double voltage, String chemistryName, double capacity, double used, int cellCount,
            String formFactor) {
        this(voltage, chemistryName, capacity, used);
        this.cellCount = cellCount;
        // The form factor is looked up from its name through BatteryFormFactor.get.
        this.cellFormat = BatteryFormFactor.get(formFactor);
    }

    /**
     * Creates an instance for a given power {@link L2Power.Source}.
     * 
     * @param source Model of power source
     */
    public InstrumentPower(L2Power.Source source) {
        this.source = source;
    }

    /**
     * Copy constructor.
     * 
     * @param other Instance to copy
     */
    public InstrumentPower(InstrumentPower other) {
        this.source = other.source;
        this.voltage = other.voltage;
        this.batteryType = other.batteryType;
        this.capacity = other.capacity;
        this.used = other.used;
        this.cellCount = other.cellCount;
        this.cellFormat = other.cellFormat;
        this.carriage = other.carriage;
    }

    /**
     * @return Name of battery chemistry used
     */
    public String getBatteryType() {
        return batteryType;
    }

    /**
     * @return Total capacity of battery
     */
    public double getCapacity() {
        return capacity;
    }

    /**
     * Returns the carriage for this instance. If a carriage has not been set previously, it is derived from the cell
     * count and cell format.
     * 
     * @return Carriage for this power instance
     */
    public Carriage getCarriage() {
        // The carriage is worked out lazily from cellCount and cellFormat. Since carriage is still
        // null here, setCarriage takes its first-assignment path and leaves cell count and
        // capacity unchanged.
        if (carriage == null) {
            this.setCarriage(Carriage.getCarriage(cellCount, cellFormat));
        }
        return carriage;
    }

    /**
     * @return Count of battery cells installed
     */
    public int getCellCount() {
        return cellCount;
    }

    /**
     * @return Installed {@link BatteryFormFactor}
     */
    public BatteryFormFactor getCellFormat() {
        return cellFormat;
    }

    /**
     * @return Remaining capacity of battery
     */
    public double getRemainingCapacity() {
        // No clamping is done, so the result is negative when used is more than capacity.
        return capacity - used;
    }

    /**
     * @return Model of power source
     */
    public L2Power.Source getSource() {
        return source;
    }

    /**
     * @return Used capacity of the battery
     */
    public double getUsed() {
        return used;
    }

    /**
     * Checks whether the provided description corresponds to the absence of any battery, i.e. a zero cell count,
     * {@link BatteryFormFactor#NONE} cell format, or battery type {@link Battery#NONE} is a strong indicator that no
     * batteries are installed.
     * 
     * @return true if no battery pack is installed
     */
    public boolean describesNoPack() {
        // True when any one of these holds: the cell count is zero, the form factor is NONE, or
        // the chemistry name matches Battery.NONE, ignoring case.
        return !(cellCount != 0 && !BatteryFormFactor.NONE.equals(cellFormat)
                && !Battery.NONE.getChemistryName().equalsIgnoreCase(batteryType));
    }

    /**
     * @return Voltage of the battery pack
     */
    public double getVoltage() {
        return voltage;
    }

    /**
     * Triggers a capacity re-evaluation based on the instance {@link Carriage}, battery type, cell form factor, and
     * the number of cells counted.
     */
    public void refreshCapacityForCarriage() {
        // Without a carriage there are no form factor or cell count to use, so capacity stays as
        // it is.
        if (carriage == null) {
            return;
        }
        // Capacity is the derated capacity of one cell times the carriage's cell count; for
        // example 4 cells at 2.5 each give 10. The used value is left unchanged.
        capacity = Battery.getBatteryFromChemistry(batteryType, carriage.getBatteryFormFactor()).getDeratedCapacity()
                * carriage.getCellCount();
    }

    /**
     * @param batteryType Battery type description
     */
    public void setBatteryType(String batteryType) {
        // Calling this with the current type does nothing, so used capacity is not reset; a null
        // argument throws NullPointerException.
        if (batteryType.equals(this.batteryType)) {
            return;
        }
        this.batteryType = batteryType;
        markCellsAsFresh();
    }

    /**
     * @param carriage Carriage type installed
     */
    public void setCarriage(Carriage carriage) {
        Carriage oldCarriage = this.carriage;
        // carriage must not be null. Setting the same carriage again does nothing.
        if (carriage.equals(oldCarriage)) {
            return;
        }
        this.carriage = carriage;
        // The first carriage set only records it. A later change takes the cell count from the new
        // carriage and resets the pack to full with nothing used.
        if (oldCarriage != null) {
            resetCellcount();
            markCellsAsFresh();
        }
    }

    /**
     * @param cellCount Count of battery cells installed
     */
    public void setCellCount(int cellCount) {
        this.cellCount = cellCount;
    }

    /**
     * @param formFactor Installed {@link BatteryFormFactor}
     */
    public void setCellFormat(BatteryFormFactor formFactor) {
        this.cellFormat = formFactor;
    }

    /**
     * @param source Model of power source
     */
    public void setSource(L2Power.Source source) {
        this.source = source;
    }

    /**
     * @param used Used capacity of battery
     */
    public void setUsed(double used) {
        this.used = used;
    }

    /**
     * @param voltage Voltage of battery pack
     */
    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    @Override
    public String toString() {
        return "InstrumentPower [source=" + source + ", voltage=" + voltage + ", batteryType=" + batteryType
                + ", capacity=" + capacity + ", used=" + used + ", cellCount=" + cellCount + ", cellFormat="
                + cellFormat + ", carriage=" + carriage + "]";
    }

    /**
     * Re-evaluation of remaining capacity with full cells, and no usage.
     */
    private void markCellsAsFresh() {
        // Without a carriage, capacity and used keep their values.
        if (carriage != null) {
            capacity = Battery.getBatteryFromChemistry(batteryType, carriage.getBatteryFormFactor()).getDeratedCapacity()
                    * carriage.getCellCount();
            used = 0.;
        }
    }

    private void resetCellcount() {
        cellCount = carriage.getCellCount();
    }
}
