/*
 * Estimates power for a serial front-end module whose settling and read draw grows with the number
 * of attached sensors that have a schedule. Each power calculation first reloads the catalogue
 * values for the "FE-serial3" type, then adds the base algorithm's module energy to the inherited
 * per-sensor energy.
 */
package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.data.sensors.PowerValues;

import java.util.stream.Collectors;

public class FeSerial3PowerModule extends PhysicalPowerModule {
    private double powerPerSensorInWatts = 0;
    private double basePowerInWatts = 0;

    public FeSerial3PowerModule(String moduleType, int baseAddress, FirmwareVersion firmwareVersion, String hardwareVersion) {
        super(moduleType, baseAddress, false, firmwareVersion, hardwareVersion);
    }

    @Override
    public double calculateActivePowerInJoules(boolean includeSleep) {
        // Refreshing first keeps settling and read power in step with the current count of sensors
        // that have a schedule.
        populatePowerValues();
        // Returns zero when there are no schedules or no settling-plus-read time, before any
        // timing ranges are built.
        if (getSamplingSchedules().isEmpty() || getPowerOnTime() <= 0) return 0.0;

        double modulePower = calculatePowerInJoulesViaAlgorithm(includeSleep);
        double sensorPower = getSensorPower(includeSleep);

        return modulePower + sensorPower;
    }

    private int getNumActiveSensors() {
        // A sensor counts as active once it holds at least one sampling schedule.
        return (int) sensors.stream().filter(s -> s.getSamplingSchedules().size() > 0).count();
    }

    public double getBasePowerInWatts() {
        return basePowerInWatts;
    }

    public double getPowerPerSensorInWatts() {
        return powerPerSensorInWatts;
    }

    @Override
    protected void populatePowerValues() {
        ModuleTypeDetails moduleDetails = ModuleTypeDetails.get("FE-serial3");

        // With no catalogue power entry the previously set values stay; otherwise only the first
        // entry is used.
        if (moduleDetails.getPower() == null || moduleDetails.getPower().isEmpty()) return;
        PowerValues powerValues = moduleDetails.getPower().get(0);

        setBasePowerInWatts(powerValues.getBasePowerWatts());
        setPowerPerSensorInWatts(powerValues.getActivePowerPerSensorWatts());

        // Settling and read share one figure: base plus active sensors times per-sensor power,
        // e.g. 0.1 W + 3 × 0.05 W = 0.25 W.
        setSettlingPowerInWatts(getPowerInWatts());
        setReadPowerInWatts(getPowerInWatts());

        setIdlePowerInWatts(powerValues.getIdlePowerWatts());
        setSleepPowerInWatts(powerValues.getSleepPowerWatts());
    }

    private double getPowerInWatts() {
        return getBasePowerInWatts() + (getNumActiveSensors() * getPowerPerSensorInWatts());
    }

    public void setBasePowerInWatts(double basePowerInWatts) {
        this.basePowerInWatts = basePowerInWatts;
    }

    public void setPowerPerSensorInWatts(double powerPerSensorInWatts) {
        this.powerPerSensorInWatts = powerPerSensorInWatts;
    }

    @Override
    public String toString() {
        // Formatting reloads catalogue values and recomputes power with sleep included, so it is
        // not free of side effects.
        populatePowerValues();

        String sensorString = "{" + String.join("} { ", sensors.stream().map(Object::toString).collect(Collectors.toList())) + "}";
        String samplingPeriodString = String.join(" ", getSamplingSchedules().keySet().stream().map((SamplingSchedule c) -> "" + c.getMode()).collect(Collectors.toList()));

        return String.format("%-14s | %-3d | %.3f         | %-20s | %s", getType(), getBaseAddress(), calculateActivePowerInJoules(true), samplingPeriodString, sensorString);
    }
}
