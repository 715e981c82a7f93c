/*
 * Describes a simulated BPR zero with a BPR module, a CPU module and a barometer module, limited
 * to 8 Hz. addFeatures runs the parent's version and then disables averaging, bursting, waves,
 * tides, thresholding and twist activation, keeping the parent's continuous mode. It also adds a
 * valve set to "positionM". createChannels hides barometer period keys as well as BPR ones, and
 * createChannel reapplies the period-channel timing.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class QuartzBPRzeroSimulatedDescription extends QuartzBPRSimulatedDescription
{
    private static final Logger LOG = Logger.getLogger(QuartzBPRzeroSimulatedDescription.class);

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
        // The module order is BPR, then CPU, then barometer, each a new resizable copy of its
        // array.
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BPR_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(CPU_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BAROMETER_CHANNELS)));
    }

    /**
     * Returns the shared static list itself, which the no-argument constructor passes on.
     */
    public static List<List<L2ChannelKeyEnum>> getModules()
    {
        return MODULES;
    }

    public QuartzBPRzeroSimulatedDescription()
    {
        // A static call, so it always resolves to this class's getModules, never to the subclass
        // method of the same name.
        this(getModules());
    }

    public QuartzBPRzeroSimulatedDescription(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        // Set after the parent constructor; a subclass can replace it afterwards, as the dual
        // variant does.
        setPartNumber("BPR3-M43-F46-H44-BEC46-INT48-SP43-ST44-SP44");
    }

    /**
     * Runs during the QuartzBPRSimulatedDescription constructor. Because super runs first, these
     * values win: for example, the period limit and logging period drop from the 16 Hz period to
     * the 8 Hz period.
     */
    @Override
    protected void addFeatures()
    {
        super.addFeatures();

        int fastestPeriod = SubSecondPeriod.EIGHT_HZ.getPeriod();
        setUIPeriods(SubSecondPeriod.getFastRates(SubSecondPeriod.EIGHT_HZ));
        setUserPeriodLimit(fastestPeriod);
        setLoggingSamplingPeriod(fastestPeriod);
        setHasAveraging(false);
        setHasFastAverage(false);
        setHasBursting(false);
        setHasFastBurst(false);
        setHasWaves(false);
        setHasTides(false);
        setHasFastTide(false);
        setHasFastWave(false);
        // New thresholding and twist objects built with false replace the parent's, and the new
        // twist object is also explicitly disabled.
        setThresholdingInformation(new L2ThresholdingInformation(false));
        setTwistActivationInformation(new L2TwistActivationInformation(false));
        getTwistActivationInformation().setIsEnabled(false);

        // Adds valve support, which the parent addFeatures never sets.
        setHasValve(true);
        setValvePosition("positionM");
    }

    @Override
    protected List<L2RuskinChannel> createChannels(List<L2RuskinChannel> list, List<L2ChannelKeyEnum> module, int address)
    {
        List<L2RuskinChannel> toBeHidden = new ArrayList<L2RuskinChannel>();
        for (L2ChannelKeyEnum channel : module)
        {
            // The same split as the parent's, extended so barometer pressure and temperature
            // period keys are also hidden. The list.size()+1 indexing is unchanged, so hidden
            // channels do not advance the numbering.
            if (!channel.isBPRPressurePeriodChannel() && !channel.isBPRTemperaturePeriodChannel()
                    && !channel.isBarometerPressurePeriodChannel() && !channel.isBarometerTemperaturePeriodChannel())
            {
                list.add(createChannel(list.size() + 1, address, channel));
            }
            else
            {
                toBeHidden.add(createChannel(list.size() + 1, address, channel));
            }
        }
        return toBeHidden;
    }

    @Override
    protected L2RuskinChannel createChannel(int index, int compAddress, L2ChannelKeyEnum key)
    {
        L2RuskinChannel channel = super.createChannel(index, compAddress, key);

        // Repeats the values the parent's updateChannelProperties already set, so they hold here
        // even if a subclass overrides updateChannelProperties.
        if (channel.isQuartzPeriodChannel())
        {
            channel.setLatency(910);
            channel.setReadTime(808);
        }
        return channel;
    }
}
