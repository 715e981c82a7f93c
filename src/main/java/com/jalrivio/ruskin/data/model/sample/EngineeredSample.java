package com.jalrivio.ruskin.data.model.sample;

/** An engineered sample pairs an engineering sample with its voltage ratio sample.
 * 
 */
public final class EngineeredSample {

    /**
     * Both samples are stored as given; getTimestamp reads only the engineering sample, so that
     * one must not be null.
     */
    private final Sample engineering, voltageRatio;

    public EngineeredSample(Sample engineering, Sample voltageRatio) {
        this.engineering = engineering;
        this.voltageRatio = voltageRatio;
    }
    
    public Sample getEngineering() {
        return engineering;
    }
    
    public long getTimestamp() {
        return engineering.getTimestamp();
    }
    
    public Sample getVoltageRatio() {
        return voltageRatio;
    }
}
