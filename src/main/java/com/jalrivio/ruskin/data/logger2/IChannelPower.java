package com.jalrivio.ruskin.data.logger2;

/**
 * Power interface.
 */
public interface IChannelPower {

    /**
     * Active current of the channel for the given settings.
     *
     * @return Active current.
     */
    double getActiveCurrent(int inUse, boolean mux, int sampleRate, int pga, int probe, int externalProbe, L2Power.Capacity capacity, boolean lithium);

}
