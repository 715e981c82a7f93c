/*
 * Models an instrument's battery carriage and the battery inserted in it, to derive capacities and
 * voltages. The carriage is fixed at construction, and the battery starts as the first entry of
 * getSupportedBatteries. insertBattery checks the form factor and resets used capacity. Derated
 * capacity multiplies batteries per bank, bank count, per-battery derated capacity and the
 * carriage's 3.3V rail efficiency. Remaining capacity subtracts the used amount from that, floored
 * at zero. Equality and hashing cover carriage, battery and used capacity only.
 */
package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.Arrays;
import java.util.Objects;

public class InstrumentPowerModule {
	
	private double measuredVoltage = 0.0;
	/**
	 * Used capacity, which toString prints in joules. It is reset to zero whenever a battery is
	 * inserted.
	 */
	private double used = 0.0;
	
	private final Carriage carriage;
	private Battery battery;
	/**
	 * Set only through setTotalCapacity; nothing here derives it from the carriage or battery.
	 */
	private double totalCapacity;

	public InstrumentPowerModule(final Carriage type) {
		this.carriage = type;
		// Requires the carriage to support at least one battery; an empty array would throw here.
		this.battery = getSupportedBatteries()[0];
	}
	
	/**
	 * Compares against one battery of the same chemistry in the L3 carriage's form factor. The
	 * module side includes bank counts and rail efficiency, and the cast truncates, so a ratio of
	 * 10.7 gives 10.
	 */
	public int calculateEquivalentAACellCount() {
		final String chemistry = battery.getChemistry();
		final Battery aaCell = Battery.getBatteryFromChemistry(chemistry, Carriage.L3.getBatteryFormFactor());
		return (int) (this.getDeratedCapacity() / aaCell.getDeratedCapacity());
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		final InstrumentPowerModule param = (InstrumentPowerModule) obj;
		// Used capacity is compared with ==, so values that differ by rounding are unequal.
		if (this.carriage.equals(param.carriage) 	
				&& this.battery.equals(param.getBattery())
				&& this.used == param.getUsedCapacity()) {
			return true;
		} else {
			return false;
		}
	}
	
	public Battery getBattery() {
		return battery;
	}
	
	public Carriage getCarriage() {
		return carriage;
	}
	
	public int getCellCount() {
		return carriage.getCellCount();
	}
	
	/**
	 * @return derated capacity of all batteries in the carriage, scaled by the 3.3V rail efficiency.
	 */
	public double getDeratedCapacity() {
		// For example, 2 per bank, 3 banks, 1000 per battery and efficiency 0.9 give 2×3×1000×0.9
		// = 5400.
		return carriage.getNumberOfBatteriesPerBank()*carriage.getNumberOfBatteryBanks()*battery.getDeratedCapacity()*carriage.getEfficiency3v3Rail(battery);
	}
	
	public double getEfficiency12VRail() {
		return carriage.getEfficiency12VRail(battery);
	}
	
	public BatteryFormFactor getFormFactor() {
		return carriage.getBatteryFormFactor();
	}
	
	public double getMeasuredVoltage() {
		return measuredVoltage;
	}
	
	public double getNominalCapacity() {
		return carriage.getNumberOfBatteriesPerBank() * battery.getCapacity() * carriage.getNumberOfBatteryBanks();
	}
	
	public double getNominalVoltage() {
		// Voltage scales with batteries per bank only; the number of banks does not change it.
		return carriage.getNumberOfBatteriesPerBank() * battery.getVoltage();
	}
	
	/**
	 * @return double representing the available energy up to the derated capacity. Cannot be negative, i.e. remaining capacity of zero is returned if the instrument has used MORE than its derated capacity, regardless of actual component voltage range.
	 */
	public double getRemainingCapacity() {
		return Math.max(getDeratedCapacity() - used, 0.0);
	}
	
	/**
	 * @return Array of battery enumeration values supported by the power module's current carriage type.
	 */
	public Battery[] getSupportedBatteries() {
		switch (carriage) {
		case L2_12V:
			return new Battery[]{Battery.CR123};
		case L2_24V:
			return new Battery[]{Battery.CR123};
		case SL:
		case SL2:
			return new Battery[]{Battery.LITHIUM_THIONYL_CHLORIDE_AA};
		case SL3:
			// SL3, SL4 and SL4_EXTENDED drop NONE_AA, so their default battery is a real one. The
			// L2 carriages offer only CR123, and SL and SL2 offer only thionyl chloride AA.
			return Arrays.asList(Battery.getSupportedBatteries(carriage.getBatteryFormFactor())).stream().filter(b -> !b.equals(Battery.NONE_AA)).toArray(i -> new Battery[i]); //Filter out Battery.NONE from AA carriage.
		case SL4:
		case SL4_EXTENDED:
			return Arrays.asList(Battery.getSupportedBatteries(carriage.getBatteryFormFactor())).stream().filter(b -> !b.equals(Battery.NONE_AA)).toArray(i -> new Battery[i]); //Filter out Battery.NONE from AA carriage.
		default:
			// Other carriages get every battery of their form factor unfiltered.
			return Battery.getSupportedBatteries(carriage.getBatteryFormFactor());
		}
	}
	
	/**
	 * @return String array of all supported battery chemistries by current carriage type.
	 */
	public String[] getSupportedBatteryChemistries() {
		return Arrays.asList(getSupportedBatteries()).stream().map(b -> b.getChemistryName()).toArray(i -> new String[i]);
	}
	
	public double getTotalCapacity() {
		return totalCapacity;
	}
	
	public double getUsedCapacity() {
		return used;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(used, battery, carriage);
	}

	public void insertBattery(final Battery battery) throws RBRIllegalArgumentException {
		// On a mismatch, the exception leaves the current battery and used capacity unchanged.
		if (!battery.getFormFactor().equals(carriage.getBatteryFormFactor())) {
			throw new RBRIllegalArgumentException(String.format("Battery form factor (%s) is not compaitble with this carriage (%s)", battery.getFormFactor().name(), carriage.getBatteryFormFactor().name()));
		}
		this.battery = battery;
		this.used = 0.0;
	}
	
	public void insertFreshBattery() {
		// Keeps the same battery and only clears the used amount.
		used = 0.0;
	}
	
	public void setMeasuredVoltage(final double voltage) {
		measuredVoltage = voltage;
	}
	
	public void setTotalCapacity(final double totalCapacity) {
		this.totalCapacity = totalCapacity;
	}
	
	public void setUsedCapacity(final double usedCapacity) {
		this.used = usedCapacity;
	}
	
	@Override
	public String toString() {
		return String.format("PowerModule [carriage=%s, battery=%s, used=%.2fJ]", carriage.name(), battery.getChemistryName(), used);
	}
}
