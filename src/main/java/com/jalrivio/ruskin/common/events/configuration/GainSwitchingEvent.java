/*
 * Carries a gain change for one channel of one device, named by serial id and channel index. The
 * two constructors choose the mode: the boolean form records auto gain on or off with gain 0,
 * while the float form records a fixed gain with auto gain off.
 */
package com.jalrivio.ruskin.common.events.configuration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/configuration/gain/UPDATED")
public class GainSwitchingEvent extends EventObject
{
    private final String serialId;
    private final int channelIndex;
    private final boolean autoGain;
    private final float gain;

    public GainSwitchingEvent(Object source, String serialId, int channelIndex, boolean autoGain)
    {
        super(source);
        this.serialId = serialId;
        this.channelIndex = channelIndex;
        // A fixed zero is stored, so getGain returns 0 for events built in auto-gain form.
        this.gain = 0;
        this.autoGain = autoGain;
    }

    public GainSwitchingEvent(Object source, String serialId, int channelIndex, float gain)
    {
        super(source);
        this.serialId = serialId;
        this.channelIndex = channelIndex;
        this.gain = gain;
        // A fixed gain always implies auto gain is off, so isAutoGainMode returns false here.
        this.autoGain = false;
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }

    public float getGain()
    {
        return gain;
    }

    public String getSerialId()
    {
        return serialId;
    }

    public boolean isAutoGainMode()
    {
        return autoGain;
    }
}
