/*
 * Names three CPU phases and the latency in milliseconds each one needs, read through
 * getLatencyInMillis.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

/**
 * Device specific latency required for internal sample processing of a device
 */
public enum InstrumentInternalSampleProcessingLatency {
    CPU_WAKEUP(140),
    CPU_READY(300),
    CPU_POWERDOWN(30);
    
    private final int latencyInMillis;
    
    InstrumentInternalSampleProcessingLatency(InstrumentInternalSampleProcessingLatency time) {
        this.latencyInMillis = time.latencyInMillis;
    }
    
    /**
     * The int literals above are boxed to match this constructor; a null argument would fail on
     * unboxing.
     */
    InstrumentInternalSampleProcessingLatency(Integer timeMillis) {
        this.latencyInMillis = timeMillis;
    }
    
    public int getLatencyInMillis() {
        return this.latencyInMillis;
    }
}
