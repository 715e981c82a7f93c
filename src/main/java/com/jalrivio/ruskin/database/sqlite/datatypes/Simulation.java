/*
 * Mutable holder for whether data is simulated and the simulated sampling period, defaulting to
 * false and 0. Both fields are boxed, so the constructor and setters accept null, and isSimulated
 * can then return null, which throws if unboxed.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class Simulation {

    private Boolean isSimulated = false;
    private Long simulatedSamplingPeriod = 0L;


    public Simulation() {}

    public Simulation(Boolean isSimulated, Long simulatedSamplingPeriod) {
        this.isSimulated = isSimulated;
        this.simulatedSamplingPeriod = simulatedSamplingPeriod;
    }

    public Long getSimulatedSamplingPeriod() {
        return simulatedSamplingPeriod;
    }

    public Boolean isSimulated() {
        return isSimulated;
    }

    public void setIsSimulated(Boolean isSimulated) {
        this.isSimulated = isSimulated;
    }

    public void setSimulatedSamplingPeriod(Long simulatedSamplingPeriod) {
        this.simulatedSamplingPeriod = simulatedSamplingPeriod;
    }
}
