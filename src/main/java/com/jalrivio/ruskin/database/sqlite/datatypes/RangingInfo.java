/*
 * Holds a channel's ranging mode, current gain and allowed gains, parsed once from a
 * pipe-separated string.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Ranging information of a channel.
 */
public class RangingInfo {

    int channelOrder;
    String mode;
    float gain;
    float[] availableGains;

    public RangingInfo( int channelOrder, String mode, float gain, String avaliableGains) {
        this.channelOrder = channelOrder;
        this.mode = mode;
        this.gain = gain;
        // Splits on a literal '|'; blank entries become 1.0, so "1||10" gives [1.0, 1.0, 10.0]. A
        // non-numeric entry makes parseFloat throw.
        String[] gains = avaliableGains.split( "\\|");
        this.availableGains = new float[gains.length];
        for (int i = 0; i < this.availableGains.length; i++) {
            this.availableGains[i] = Float.parseFloat( gains[i].isBlank() ? "1.0" : gains[i]);
        }
    }
    
    public float[] getAvailableGains() {
        // Returns a copy, so callers cannot change the stored array.
        return availableGains.clone();
    }
    
    public int getChannelOrder() {
        return this.channelOrder;
    }
    
    public float getGain() {
        return this.gain;
    }
    
    public String getMode() {
        return this.mode;
    }
}
