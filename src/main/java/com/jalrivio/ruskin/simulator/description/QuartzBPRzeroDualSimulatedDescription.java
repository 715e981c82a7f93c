/*
 * Describes a BPR zero variant whose module list holds the BPR module twice, then the CPU module,
 * then the barometer module. It sets its own part number after the parent constructor. Features
 * and the channel split come from the zero parent, and createChannel gives Quartz period channels
 * a read time of 768.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuartzBPRzeroDualSimulatedDescription extends QuartzBPRzeroSimulatedDescription
{
    // prefill initial list of concerto channels for full prototype BPR descriptions
    private static final List<List<L2ChannelKeyEnum>> MODULES = new ArrayList<List<L2ChannelKeyEnum>>();

    private static final L2ChannelKeyEnum[] BPR_CHANNELS = { L2ChannelKeyEnum.PERIOD_BPR_PRES,
            L2ChannelKeyEnum.PERIOD_BPR_TEMP,
            L2ChannelKeyEnum.BPR_PRESSURE_DERIVED,
            L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED
    };

    private static final L2ChannelKeyEnum[] BAROMETER_CHANNELS = { L2ChannelKeyEnum.BPR_BAROMETER_PERIOD_0,
            L2ChannelKeyEnum.BPR_BAROMETER_PERIOD_1,
            L2ChannelKeyEnum.BPR_BAROMETER_PRESSURE_DERIVED,
            L2ChannelKeyEnum.BPR_BAROMETER_TEMPERATURE_DERIVED
    };

    private static final L2ChannelKeyEnum[] CPU_CHANNELS = { L2ChannelKeyEnum.TEMPERATURE_CPU_G };

    static
    {
        // Each add copies BPR_CHANNELS into a new list, so the two BPR modules are separate list
        // objects.
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BPR_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BPR_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(CPU_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BAROMETER_CHANNELS)));
    }

    /**
     * Returns the static list itself, so any change made through the result alters what later
     * constructors receive. It hides the parent's static method of the same name.
     */
    public static List<List<L2ChannelKeyEnum>> getModules()
    {
        return MODULES;
    }

    public QuartzBPRzeroDualSimulatedDescription()
    {
        super(getModules());
        // Runs after the parent constructor's setPartNumber, so this value replaces the zero part
        // number.
        setPartNumber("BPR3-M43-F46-H44-BEC46-INT48-SP43-SP43-ST44-SP44");
    }

    @Override
    protected L2RuskinChannel createChannel(int index, int compAddress, L2ChannelKeyEnum key)
    {
        // The parent call chain has already set 910 and 808 on Quartz period channels. These later
        // values win, so such a channel ends with latency 910 and read time 768.
        L2RuskinChannel channel = super.createChannel(index, compAddress, key);

        if (channel.isQuartzPeriodChannel())
        {
            channel.setLatency(910);
            channel.setReadTime(768);
        }
        return channel;
    }
}
