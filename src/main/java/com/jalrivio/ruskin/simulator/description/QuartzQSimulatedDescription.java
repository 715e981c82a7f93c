/*
 * Describes a simulated Quartz-Q by reusing the BPR description with a module of Q period and
 * derived keys plus a CPU module. It changes only how Quartz period channels are configured,
 * through its updateChannelProperties override.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuartzQSimulatedDescription extends QuartzBPRSimulatedDescription
{
    // prefill initial list of concerto channels for full prototype Quartz-Q descriptions
    private static final List<List<L2ChannelKeyEnum>> MODULES = new ArrayList<List<L2ChannelKeyEnum>>();

    /**
     * The derived keys are the same ones the BPR modules use; only the two period keys differ.
     */
    private static final L2ChannelKeyEnum[] Q_CHANNELS = { L2ChannelKeyEnum.PERIOD_Q_PRES,
            L2ChannelKeyEnum.PERIOD_Q_TEMP,
            L2ChannelKeyEnum.BPR_PRESSURE_DERIVED,
            L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED
    };

    private static final L2ChannelKeyEnum[] CPU_CHANNELS = { L2ChannelKeyEnum.TEMPERATURE_CPU_G };

    static
    {
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(Q_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(CPU_CHANNELS)));
    }

    public QuartzQSimulatedDescription()
    {
        super(MODULES);
    }

    /**
     * Lets subclasses supply their own module lists while keeping this class's period-channel
     * settings.
     */
    public QuartzQSimulatedDescription(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
    }

    /**
     * Replaces rather than extends the parent's settings. Quartz period channels get a hidden
     * status, latency 2010 and read time 50 instead of 910 and 808.
     */
    @Override
    protected void updateChannelProperties(L2RuskinChannel channel)
    {
        if (channel.isQuartzPeriodChannel())
        {
            channel.setStatusVisible(false);
            channel.setLatency(2010);
            channel.setReadTime(50);
        }
    }
}
