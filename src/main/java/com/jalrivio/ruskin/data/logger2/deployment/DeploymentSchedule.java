/*
 * Holds the settings of one logger deployment (start and end, clock sync, sampling mode and its
 * parameters, gate, battery chemistries and fresh flags) and either writes them into an
 * L2Description or renders them as tooltip text. The fields are filled through setters after
 * construction; updateDescription then copies start and end, the values for the current mode, the
 * gate settings and clock sync, and finally the batteries. getToolTipText and updateDescription
 * branch on the same mode and gate cases, and any value not listed falls to a default branch that
 * adds nothing. The mode is fixed when the object is built, while every other field can be
 * replaced.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import org.apache.log4j.Logger;

/**
 * @brief A simple data class to represent a deployment schedule.
 *
 */
public class DeploymentSchedule {

    /**
     * Used only to record exceptions caught while updating the description's batteries.
     */
    private static final Logger LOG = Logger.getLogger(DeploymentSchedule.class);

    /**
     * Burst count and interval are read only for the AVERAGE, BURST, TIDE and WAVE modes;
     * CONTINUOUS and REGIMES ignore them.
     */
    private int burstCount;
    private long burstInterval;
    private long end;
    private long start;
    private L2ThresholdingInformation thresholding;
    private L2TwistActivationInformation twist;
    /**
     * Null until setClockSync is called, and getToolTipText calls name() on it, so it must be set
     * before the tooltip is built.
     */
    private ClockSync sync;
    private boolean startNow;
    
    /**
     * Chemistry names are kept rather than Battery objects; a Battery is built from them on each
     * request, for whatever form factor the caller supplies.
     */
    private String internalBatteryChemistry;
    private String externalBatteryChemistry;
    
    /**
     * Boxed, so null means the flag was never given; isFreshInternalBattery and
     * isFreshExternalBattery treat null as false.
     */
    private Boolean freshInternalBattery;
    private Boolean freshExternalBattery;

    /**
     * Single sampling period shared by CONTINUOUS and the burst-style modes; values below 1000 are
     * shown as a sub-second rate in the tooltip.
     */
    private long period;
    /**
     * Final and set only by the constructor, it decides which of the other fields are shown and
     * copied.
     */
    private final SamplingMode mode;
    private RegimesSamplingSchedule regimes;

    private GateCondition gate;

    /**
     * Starts with no gate and with regimes, thresholding and twist objects built with false, so
     * their getters return non-null objects before any setter runs.
     */
    DeploymentSchedule(SamplingMode mode)
    {
        gate = GateCondition.NONE;
        regimes = new RegimesSamplingSchedule(false);
        thresholding = new L2ThresholdingInformation(false);
        twist = new L2TwistActivationInformation(false);
        this.mode = mode;
    }

    public int getBurstCount()
    {
        return burstCount;
    }

    public long getBurstInterval()
    {
        return burstInterval;
    }

    public ClockSync getClockSync()
    {
        return sync;
    }

    public long getEnd()
    {
        return end;
    }
    
    /**
     * Builds a new Battery from the stored chemistry on every call, which is why callers compare
     * results with equals rather than by identity.
     */
    public Battery getExternalBattery(BatteryFormFactor formFactor)
    {
        return Battery.getBatteryFromChemistry(externalBatteryChemistry, formFactor);
    }

    public GateCondition getGate()
    {
        return gate;
    }

    public Battery getInternalBattery(BatteryFormFactor formFactor)
    {
        return Battery.getBatteryFromChemistry(internalBatteryChemistry, formFactor);
    }

    public SamplingMode getMode()
    {
        return mode;
    }

    public long getPeriod()
    {
        return period;
    }

    public RegimesSamplingSchedule getRegimes()
    {
        return regimes;
    }

    public long getStart()
    {
        return start;
    }

    public boolean getStartNow()
    {
        return startNow;
    }

    public L2ThresholdingInformation getThresholding()
    {
        return thresholding;
    }
    
    /**
     * Builds CRLF-separated lines, starting with clock sync, start, end and mode, then
     * mode-specific lines, then gate lines.
     */
    public String getToolTipText()
    {
        StringBuilder text = new StringBuilder();
        text.append("Clock sync: ").append(getClockSync().name()).append("\r\n");
        text.append("Start date: ").append(TimeUtils.formatInstantForDeploymenScheduleTooltip(getStart())).append("\r\n");
        text.append("End date: ").append(TimeUtils.formatInstantForDeploymenScheduleTooltip(getEnd())).append("\r\n");
        text.append("Mode: ").append(getMode().name()).append("\r\n");

        switch (getMode())
        {
        case CONTINUOUS:
            text.append("Sampling period: ");
            // For example, a period of 500 is shown as the name of SubSecondPeriod.getRate(500),
            // while 60000 goes through TimeUtils.formatDuration.
            if (getPeriod() < 1000)
            {
                text.append(SubSecondPeriod.getRate(getPeriod()).getName()).append("\r\n");
            }
            else
            {
                text.append(TimeUtils.formatDuration(getPeriod())).append("\r\n");
            }
            break;
        case AVERAGE:
        case BURST:
        case TIDE:
        case WAVE:
            text.append("Sampling period: ");
            if (getPeriod() < 1000)
            {
                text.append(SubSecondPeriod.getRate(getPeriod()).getName()).append("\r\n");
            }
            else
            {
                text.append(TimeUtils.formatDuration(getPeriod())).append("\r\n");
            }

            text.append("Burst count: ").append(getBurstCount()).append("\r\n");
            // The burst interval is appended as a raw number, without the duration formatting used
            // for the period.
            text.append("Burst interval: ").append(getBurstInterval()).append("\r\n");
            break;
        case REGIMES:
            // Each regime adds four lines, in the order of the list the schedule returns.
            for (RegimeConfiguration regime : getRegimes().getRegimes())
            {
                // The stored index is zero-based; adding one shows the first regime as 1.
                text.append("Regime index: ").append(regime.getIndex() + 1).append("\r\n");
                text.append("Regime binsize: ").append(regime.getBinSize()).append("\r\n");
                text.append("Regime boundary: ").append(regime.getBoundary()).append("\r\n");
                text.append("Regime sampling period: ");
                if (regime.getSamplingPeriod() < 1000)
                {
                    text.append(SubSecondPeriod.getRate(regime.getSamplingPeriod()).getName()).append("\r\n");
                }
                else
                {
                    text.append(TimeUtils.formatDuration(regime.getSamplingPeriod())).append("\r\n");
                }
            }
            break;
        default:
            break;
        }

        // Only THRESHOLDING and TWIST_ACTIVATION add a Gate line; NONE adds nothing.
        switch (getGate())
        {
        case THRESHOLDING:
            text.append("Gate: ").append(getGate().getName()).append("\r\n");
            text.append("Threshold channel: ").append(getThresholding().getChannelIndex()).append("\r\n");
            text.append("Threshold interval: ").append(getThresholding().getInterval()).append("\r\n");
            text.append("Threshold value: ").append(getThresholding().getValue()).append("\r\n");
            text.append("Threshold condition: ").append(getThresholding().getThresholdingCondition().getName()).append("\r\n");
            break;
        case TWIST_ACTIVATION:
            text.append("Gate: ").append(getGate().getName()).append("\r\n");
            break;
        default:
            break;
        }

        return text.toString();
    }

    public L2TwistActivationInformation getTwist()
    {
        return twist;
    }

    /**
     * Checks by equals whether the battery is one of the offered options; a null array, a null
     * battery or an empty array all give false.
     */
    private boolean isBatteryValidOption(Battery[] options, Battery battery)
    {
        if ((options == null) || (battery == null))
        {
            return false;
        }
        for (Battery option : options)
        {
            if (option.equals(battery))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the flag was set to true; null and false both give false.
     */
    public boolean isFreshExternalBattery()
    {
        if (freshExternalBattery != null && freshExternalBattery)
        {
            return true;
        }
        return false;
    }

    public boolean isFreshInternalBattery()
    {
        if (freshInternalBattery != null && freshInternalBattery)
        {
            return true;
        }
        return false;
    }

    public void setBurstCount(int burstCount)
    {
        this.burstCount = burstCount;
    }

    public void setBurstInterval(long burstInterval)
    {
        this.burstInterval = burstInterval;
    }
    public void setClockSync(ClockSync sync)
    {
        this.sync = sync;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }
    
    public void setExternalBatteryChemistry(String externalBatteryChemistry)
    {
        this.externalBatteryChemistry = externalBatteryChemistry;
    }

    public void setFreshExternalBattery(Boolean freshExternalBattery)
    {
        this.freshExternalBattery = freshExternalBattery;
    }

    public void setFreshInternalBattery(Boolean freshInternalBattery)
    {
        this.freshInternalBattery = freshInternalBattery;
    }

    public void setGate(GateCondition gate)
    {
        this.gate = gate;
    }

    public void setInternalBatteryChemistry(String internalBatteryChemistry)
    {
        this.internalBatteryChemistry = internalBatteryChemistry;
    }

    public void setPeriod(long period)
    {
        this.period = period;
    }

    public void setRegimes(RegimesSamplingSchedule regimes)
    {
        this.regimes = regimes;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public void setStartNow(boolean startNow)
    {
        this.startNow = startNow;
    }

    public void setThresholding(L2ThresholdingInformation thresholding)
    {
        this.thresholding = thresholding;
    }

    public void setTwist(L2TwistActivationInformation twist)
    {
        this.twist = twist;
    }

    /**
     * Changes the given description in place. Values for modes other than the current one are not
     * written, so the description keeps whatever it already held for them.
     */
    public void updateDescription(L2Description description)
    {
        description.setStartNow(getStartNow());
        description.setSamplingMode(getMode());
        description.setDeploymentStartTime(getStart());
        description.setDeploymentEndTime(getEnd());

        switch (getMode())
        {
        case CONTINUOUS:
            description.setLoggingSamplingPeriod(getPeriod());
            break;
        case AVERAGE:
        case BURST:
        case TIDE:
        case WAVE:
            description.setBurstingCount(getBurstCount());
            description.setBurstingInterval(getBurstInterval());
            description.setLoggingSamplingPeriod(getPeriod());
            break;
        case REGIMES:
            description.setRegimesSamplingSchedule(getRegimes());
            break;
        default:
            break;
        }

        // Each listed gate leaves at most one of the thresholding and twist-activation flags
        // enabled, and NONE turns both off.
        switch (getGate())
        {
        case NONE:
            description.getThresholdingInformation().setIsEnabled(false);
            description.getTwistActivationInformation().setIsEnabled(false);
            break;
        case THRESHOLDING:
            // Copies thresholding settings field by field into the description's own thresholding
            // object instead of replacing that object with this schedule's one.
            L2ThresholdingInformation thresholding = description.getThresholdingInformation();
            thresholding.setIsEnabled(true);
            thresholding.setChannelIndex(getThresholding().getChannelIndex());
            thresholding.setInterval(getThresholding().getInterval());
            thresholding.setThresholdingCondition(getThresholding().getThresholdingCondition());
            thresholding.setValue(getThresholding().getValue());
            description.getTwistActivationInformation().setIsEnabled(false);
            break;
        case TWIST_ACTIVATION:
            description.getThresholdingInformation().setIsEnabled(false);
            description.getTwistActivationInformation().setIsEnabled(true);
            break;
        default:
            break;
        }    

        description.setIsClockSync(getClockSync());
        
        // Runs last, after mode, gate and clock sync have been written.
        updateDescriptionWithBatteryChemistries(description);
    }
    
    /**
     * Swallows any exception, so a failure here leaves the settings written before it in place,
     * and if the external step fails an internal change made just before it stays.
     */
    private void updateDescriptionWithBatteryChemistries(L2Description description)
    {
        try
        {
            BatteryFormFactor internalFormFactor = description.getInternalPowerModuleFormFactor();
            BatteryFormFactor externalFormFactor = description.getExternalPowerModuleFormFactor();

            // A chemistry is applied only if the Battery built for the description's form factor
            // is among the options the description supports; an unknown chemistry or form factor
            // gives false and the battery is left as it is.
            boolean applyInternal = isBatteryValidOption(description.getSupportedInternalSourceOptions(), getInternalBattery(internalFormFactor));
            boolean applyExternal = isBatteryValidOption(description.getExternalSourceOptions(), getExternalBattery(externalFormFactor));

            if (applyInternal)
            {
                // Reinserts when the battery differs from the installed one or the fresh flag is
                // set; the same battery without the flag set is left untouched.
                if (!(description.getInternalBattery().equals(getInternalBattery(internalFormFactor))) || isFreshInternalBattery())
                {
                    description.insertInternalBattery(getInternalBattery(internalFormFactor));
                    // Runs right after insertion, so the newly inserted battery is the one marked
                    // fresh.
                    description.insertFreshInternalBattery();
                }
            }

            if (applyExternal)
            {
                if (!(description.getExternalBattery().equals(getExternalBattery(externalFormFactor))) || isFreshExternalBattery())
                {
                    // Connects the source first and then marks it fresh, in the same order as the
                    // internal case.
                    description.connectExternalPowerSource(getExternalBattery(externalFormFactor));
                    description.connectFreshExternalSource(getExternalBattery(externalFormFactor));
                }
            }
        }
        catch (Exception e)
        {
            // Logs the message with the stack trace and returns normally to updateDescription.
            LOG.error(e.getMessage(), e);
        }  
    }
}
