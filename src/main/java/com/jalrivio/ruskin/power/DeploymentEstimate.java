/*
 * Holds two day counts for a deployment, one limited by memory and one by battery, fixed at
 * construction and read back through the getters.
 */
package com.jalrivio.ruskin.power;

public class DeploymentEstimate {

    private final double memoryDays;
    private final double batteryDays;

    public DeploymentEstimate(double memoryDays, double batteryDays) {
        this.memoryDays = memoryDays;
        this.batteryDays = batteryDays;
    }

    public double getBatteryInDays() {
        return batteryDays;
    }

    public double getMemoryInDays() {
        return memoryDays;
    }
}
