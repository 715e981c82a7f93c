/*
 * Describes a simulated Quartz BPR with tilt. It passes the parent constructor its own private
 * module list of a BPR module, a tilt module and a CPU module. Features and channel creation stay
 * with QuartzBPRSimulatedDescription.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuartzBPRTiltSimulatedDescription extends QuartzBPRSimulatedDescription
{
    // prefill initial list of concerto channels for full prototype BPR descriptions
    private static final List<List<L2ChannelKeyEnum>> MODULES = new ArrayList<List<L2ChannelKeyEnum>>();

    private static final L2ChannelKeyEnum[] BPR_CHANNELS = { L2ChannelKeyEnum.PERIOD_BPR_PRES,
            L2ChannelKeyEnum.PERIOD_BPR_TEMP,
            L2ChannelKeyEnum.BPR_PRESSURE_DERIVED,
            L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED
    };

    /**
     * Each of the three identical entries goes to createChannel separately, so the tilt module
     * yields three channels.
     */
    private static final L2ChannelKeyEnum[] TILT_CHANNELS = { L2ChannelKeyEnum.ATTITUDE_ACCELERATION,
            L2ChannelKeyEnum.ATTITUDE_ACCELERATION,
            L2ChannelKeyEnum.ATTITUDE_ACCELERATION
    };

    private static final L2ChannelKeyEnum[] CPU_CHANNELS = { L2ChannelKeyEnum.TEMPERATURE_CPU_G };

    static
    {
        // The add order sets the module order: BPR, then tilt, then CPU.
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BPR_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(TILT_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(CPU_CHANNELS)));
    }

    public QuartzBPRTiltSimulatedDescription()
    {
        super(MODULES);
    }
}
