/*
 * Describes a simulated Quartz BPR on top of the Concerto3 description. The constructor sets the
 * RBRQUARTZ3 model, disables wifi, and then runs the overridable addFeatures and
 * configurePowerDetails. createChannels splits each module's keys into listed channels and period
 * channels that are returned for hiding. Every channel passes through createChannel, which applies
 * updateChannelProperties so subclasses can change period-channel timing. The no-argument
 * constructor uses a static module list made of one BPR module and one CPU module.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuartzBPRSimulatedDescription extends Concerto3Description
{
    // prefill initial list of concerto channels for full prototype BPR descriptions
    private static final List<List<L2ChannelKeyEnum>> MODULES = new ArrayList<List<L2ChannelKeyEnum>>();

    private static final L2ChannelKeyEnum[] BPR_CHANNELS = { L2ChannelKeyEnum.PERIOD_BPR_PRES,
            L2ChannelKeyEnum.PERIOD_BPR_TEMP,
            L2ChannelKeyEnum.BPR_PRESSURE_DERIVED,
            L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED
    };

    private static final L2ChannelKeyEnum[] CPU_CHANNELS = { L2ChannelKeyEnum.TEMPERATURE_CPU_G };

    /**
     * Fills MODULES once, at class load. Each module is a new ArrayList copy, so it is resizable,
     * unlike the fixed-size Arrays.asList view.
     */
    static
    {
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(BPR_CHANNELS)));
        MODULES.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(CPU_CHANNELS)));
    }

    /**
     * Every instance built this way receives the same static MODULES list object.
     */
    public QuartzBPRSimulatedDescription()
    {
        this(MODULES);
    }

    public QuartzBPRSimulatedDescription(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setModel(Model.RBRQUARTZ3);
        setHasWifi(false);
        // Subclass overrides of addFeatures run here, before any subclass constructor body. This
        // is how the zero and Q-plus variants replace features.
        addFeatures();
        configurePowerDetails();
    }

    /**
     * Enables every sampling mode at rates up to 16 Hz and starts in continuous mode. Thresholding
     * follows hasConductivityChannel(), and twist activation is created and then enabled. The
     * overrides shown call this first and then overwrite individual settings.
     */
    protected void addFeatures()
    {
        // The 16 Hz period serves as both the user period limit and the default logging period.
        int fastestPeriod = SubSecondPeriod.SIXTEEN_HZ.getPeriod();

        setHasFastContinuous(true);
        setSamplingMode(SamplingMode.CONTINUOUS);
        setHasAveraging(true);
        setHasFastAverage(true);
        setHasBursting(true);
        setHasFastBurst(true);
        setHasWaves(true);
        setHasTides(true);
        setHasFastTide(true);
        setHasFastWave(true);
        setUIPeriods(SubSecondPeriod.getFastRates(SubSecondPeriod.SIXTEEN_HZ));
        setThresholdingInformation(new L2ThresholdingInformation(hasConductivityChannel()));
        setTwistActivationInformation(new L2TwistActivationInformation(true));

        setUserPeriodLimit(fastestPeriod);
        setLoggingSamplingPeriod(fastestPeriod);
        // This must follow setTwistActivationInformation, because it enables the object just
        // created. Replacing that object later discards this flag.
        getTwistActivationInformation().setIsEnabled(true);
    }

    /**
     * The empty override skips whatever the parent would generate here, both for this class and
     * for subclasses that do not override it.
     */
    @Override
    protected void generateDerivedChannels()
    {
        // do nothing for BPR devices...
    }

    /**
     * Creates the channels of a module. Period channels are not added to the list but returned separately.
     * 
     * @return the period channels, which are to be hidden
     */
    @Override
    protected List<L2RuskinChannel> createChannels(List<L2RuskinChannel> list, List<L2ChannelKeyEnum> module, int address)
    {
        List<L2RuskinChannel> toBeHidden = new ArrayList<L2RuskinChannel>();
        for (L2ChannelKeyEnum channel : module)
        {
            // Keys accepted by either BPR period check go to toBeHidden; all other keys are
            // appended to list in module order.
            if (!channel.isBPRPressurePeriodChannel() && !channel.isBPRTemperaturePeriodChannel())
            {
                // The index is one past the current list size, so visible channels are numbered 1,
                // 2, 3 and so on; with three channels already listed, the next one gets 4.
                list.add(createChannel(list.size() + 1, address, channel));
            }
            else
            {
                // A hidden channel does not grow list, so it takes the same index as the next
                // visible channel. For example, with three channels listed, both the hidden
                // channel and the following visible one get 4.
                toBeHidden.add(createChannel(list.size() + 1, address, channel));
            }
        }
        return toBeHidden;
    }

    @Override
    protected L2RuskinChannel createChannel(int index, int compAddress, L2ChannelKeyEnum key)
    {
        L2RuskinChannel channel = super.createChannel(index, compAddress, key);
        // Applied after the parent builds the channel, so subclasses such as
        // QuartzQSimulatedDescription can substitute their own period settings.
        updateChannelProperties(channel);
        return channel;
    }

    protected void updateChannelProperties(L2RuskinChannel channel)
    {
        // Quartz period channels get latency 910 and read time 808; all other channels keep the
        // parent's values.
        if (channel.isQuartzPeriodChannel())
        {
            channel.setLatency(910);
            channel.setReadTime(808);
        }
    }

    @Override
    protected void configureRealtimeDataDetails()
    {
        super.configureRealtimeDataDetails();
        // Set after the parent call, so CALTEXT03 overrides any format the parent chose.
        setOutputFormat(L2OutputFormat.CALTEXT03);
    }
}
