package com.jalrivio.ruskin.data.logger2.power;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.power.channel.QuadrantePowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.TridentePowerValues;
import com.jalrivio.ruskin.data.power.coda3.Coda3PowerValuesMap;
import com.jalrivio.ruskin.data.power.sl3.SL3WinBondPowerValues;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

/**
 * Energy, battery and memory estimates for generation 3 loggers.
 */
public class AutonomyEngineGen3 {


    private static final int BYTES_PER_CHANNEL = 4;
    private static final int BYTES_PER_EVENT = 4;
    private static final int BYTES_PER_EASYPARSE_EVENT = 4;


    /**
     * Calculate the active energy in joules used for one sample, or per second when power is always on.
     */
    public static double calculateActiveJoulesRequiredPerSample(
            PowerInfo info, boolean powerAlwaysOn) {
        // Device-specific power tables take precedence. Only devices without one fall through to
        // the generic current-based estimate.
        if (info.isCoda3T_D_TD() || info.isCodaTu() || info.isCodaChla() ) {
            return getCoda3ActiveEnergyInJoules(info);
        }
        else if (info.isSolo3T_D_TD()) {
            return SL3WinBondPowerValues.getActiveEnergyInJoules(info);
        }
        else if (info.isQuadrante()) {
            return QuadrantePowerValues.getActiveEnergyInJoules(powerAlwaysOn);
        }
        else if (info.isTridente()) {

            return TridentePowerValues.getActiveEnergyInJoules(info.getTridenteLowPowerChannelCount(),
                    info.getTridenteHighPowerChannelCount(),
                    info.getTridenteUltraHighPowerChannelCount(),
                    info.getFirmwareVersion(), powerAlwaysOn);
        }
        // With power always on, the value returned is joules per second, not per sample. Callers
        // pair it with one-second sample counts.
        if (powerAlwaysOn) {
            return calculateActiveJoulesRequiredPerSecond(info);
        }
        return getSamplingActiveJoulesPerSample(info) + getStreamingJoulesPerSample(info);

    }

    /**
     * Calculate the active sampling and streaming energy in joules used per second.
     */
    public static double calculateActiveJoulesRequiredPerSecond(PowerInfo info) {
        double voltage = info.getNominalSystemVoltage();

        double samplingJoulesPerSecond = voltage * info.getActiveSampleCurrentInMilliamps() / (1000d);
        return samplingJoulesPerSecond + getStreamingJoulesPerSecond(info);
    }

    /**
     * Calculate the deep sleep energy in joules used between two samples.
     */
    public static double calculateDeepSleepJoulesRequiredPerSample(PowerInfo info) {

        // Calculate sleeping time.
        double sleepingJoules = 0;
        // Sleep time is whatever remains of the period after sampling and both streams. It can go
        // negative when those exceed the period, and this method does not clamp it.
        double sleepTime = (info.getAverageLoggingSamplingPeriod() - info.getSingleSampleOnTime() -
                info.getStreamingTimeInMilliseconds() - info.getAuxiliaryStreamingTimeInMilliseconds()) / (1000d);

        double sleepCurrent = calculatePowerForDeepSleep(info);
        sleepingJoules += sleepTime * sleepCurrent;
        return sleepingJoules;
    }

    /**
     * Calculate the deployment length in milliseconds the remaining battery capacity allows for directional sampling.
     */
    private static long calculateDirectionalSamplingDeploymentLifeForBattery(PowerInfo info) {
        DirectionalSamplingSchedule ddSchedule = info.getDirectionalSamplingSchedule();
        double fastSamplingFraction = DirectionalSamplingSchedule.getSimulationDutyCycle();

        double ddFastJoulesPerSample = calculateJoulesRequiredForDirectionalSamplingFastRate(info);
        double ddSlowJoulesPerSample = calculateJoulesRequiredForDirectionalSamplingSlowRate(info);
        boolean ddFastPowerAlwaysOn = info.isDirectionalSamplingFastSamplingPowerAlwaysOn();
        boolean ddSlowPowerAlwaysOn = info.isDirectionalSamplingSlowSamplingPowerAlwaysOn();

        // With power always on the per-sample value is already per second.
        double ddSlowJoulesPerSecond = ddSlowPowerAlwaysOn ? ddSlowJoulesPerSample : ddSlowJoulesPerSample / ((double)ddSchedule.getSlowPeriod() / 1000d);
        double ddFastJoulesPerSecond = ddFastPowerAlwaysOn ? ddFastJoulesPerSample : ddFastJoulesPerSample / ((double)ddSchedule.getFastPeriod() / 1000d);
        // Weight the fast and slow rates by the fraction of time spent fast sampling.
        double burstJoulesPerSecond = ddFastJoulesPerSecond * fastSamplingFraction + ddSlowJoulesPerSecond * (1.0 - fastSamplingFraction);
        // Truncates to whole seconds before scaling to milliseconds. A negative remaining capacity
        // clamps to zero; a zero rate gives an infinite quotient, which the long cast saturates to
        // Long.MAX_VALUE before the multiply.
        return Math.max(0, (long) (getRemainingPowerCapacity(info) / burstJoulesPerSecond)) * 1000L; // round down to nearest second, convert to millis.
    }

    /**
     * Calculate the energy in joules used while sleeping until logging starts.
     */
    public static long calculateEnergyUsedOnShelf(PowerInfo info) {
        long loggingStartTime = info.getLoggingStartTime();
        long currentTime = info.getCurrentTimeInMillis();

        long sleepingSeconds = (loggingStartTime - currentTime) / 1000;

        double sleepingPower = calculatePowerForDeepSleep(info);
        // The negated comparison also catches NaN as well as zero or negative power, and
        // substitutes a fixed fallback wattage chosen by the firmware size class.
        if(!(sleepingPower > 0)){
            sleepingPower = info.getFirmwareType().isGeneration3Small() ? 1e-05 : 0.0008;
        }

        // Applies a 10% margin on top of the shelf sleep energy. A start time already in the past
        // gives negative seconds, and the result clamps to zero.
        long energyUsed = Math.round(1.1 * sleepingPower * sleepingSeconds);

        return Math.max(0, energyUsed);
    }

    /**
     * Calculate the sleep energy in joules used between two samples.
     */
    public static double calculateInterSampleSleepJoules(PowerInfo info) {
        if (info.isPowerAlwaysOn()) {
            return 0;
        }

        // Special case: use deep sleep per sample for slow sampling rates.
        // For fast sampling rates, just keep in continuous sleep mode.
        else if (info.getAverageLoggingSamplingPeriod() < 1000) {
            double sleepTime = (info.getAverageLoggingSamplingPeriod() - info.getSingleSampleOnTime() -
                    info.getStreamingTimeInMilliseconds() - info.getAuxiliaryStreamingTimeInMilliseconds()) / (1000d);
            return sleepTime * calculatePowerForFastInterSampleSleep(info);
        }
        else {
            return calculateDeepSleepJoulesRequiredPerSample(info);
        }
    }

    private static double getUVAntiFoulingJoulesPerBurst(ModuleUVAntifouling uvAntiFoulingModule,
                                                         double uvAntiFoulingJoulesPerSecond,
                                                         long burstingInterval) {
        // An unscheduled UV antifouling module contributes no energy.
        if (!uvAntiFoulingModule.isScheduled()) {
            return 0;
        }
        return uvAntiFoulingJoulesPerSecond * (double)burstingInterval / 1000d;
    }

    private static double getValveJoulesPerBurst(long remainingExternalBatteryCapacity,
                                                 double valveJoulesPerSecond,
                                                 long burstingInterval) {
        // Valve energy is counted only when an external battery has capacity remaining.
        if (remainingExternalBatteryCapacity == 0) {
            return 0;
        }
        return valveJoulesPerSecond * ((double)burstingInterval / 1000d);
    }

    /**
     * Estimate the percentage of the remaining battery capacity the schedule will use.
     * Returns NaN when no capacity remains.
     */
    public static double getEstimatedBatteryUsagePercent(PowerInfo info) {

        long samplingDuration = info.getLoggingEndTime() - info.getLoggingStartTime();

        double requiredEnergy = 0;
        long numberOfStoredSamples = 0;

        switch (info.getSamplingMode()) {
            case CONTINUOUS:
            case DDSAMPLING:
                // With power always on, samples are counted per second to match the per-second
                // energy returned for that mode.
                if(info.isPowerAlwaysOn())
                    numberOfStoredSamples = samplingDuration / 1000;
                else
                    numberOfStoredSamples = samplingDuration / (long) info.getAverageLoggingSamplingPeriod();
                requiredEnergy = AutonomyEngineGen3.calculateJoulesRequiredPerSample(info, info.isPowerAlwaysOn());
                requiredEnergy += (info.isPowerAlwaysOn()) ? info.getUVAntiFoulingJoulesPerSecond() + info.getValveJoulesPerSecond()
                                                           : info.getUVAntiFoulingJoulesPerSample() + info.getValveJoulesPerSample();
                break;
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
                // Each burst interval counts as one unit here. The energy per burst already
                // includes the deep sleep until the next burst.
                numberOfStoredSamples = samplingDuration / info.getBurstingInterval();
                requiredEnergy = AutonomyEngineGen3.calculateJoulesRequiredPerBurst(info);
                requiredEnergy += getUVAntiFoulingJoulesPerBurst(info.getUvAntifoulingModule(), info.getUVAntiFoulingJoulesPerSecond(), info.getBurstingInterval()) +
                                  getValveJoulesPerBurst(info.getRemainingExternalBatteryCapacity(), info.getValveJoulesPerSecond(), info.getBurstingInterval());
                break;
            case REGIMES:
            case FETCHING:
            case UNKNOWN:
                return 0.0;
        }
        requiredEnergy *= numberOfStoredSamples;
        // Zero remaining capacity yields NaN rather than a division by zero. Negative capacity is
        // not caught here.
        if(getRemainingPowerCapacity(info) == 0) {
            return Double.NaN;
        }
        requiredEnergy = requiredEnergy / getRemainingPowerCapacity(info);
        return requiredEnergy * 100.0;
    }

    /**
     * Estimate the energy in joules used by the last deployment from the amount of memory used.
     */
    public static double calculateJoulesUsedByLastDeployment(PowerInfo info, long memoryUsed) {

        double requiredPower = 0.0;
        int numberOfStoredSamples = 0;

        switch (info.getDataFormat()) {
            case CALBIN00:
                int sizeOfSample = info.getNumberOfStoredChannels() * BYTES_PER_CHANNEL + 8;
                // In CALBIN00, each stored sample takes its channels plus 8 extra bytes. For
                // example, 3 channels gives 3 * 4 + 8 = 20 bytes per sample.
                if (memoryUsed < sizeOfSample || info.isVirgin()) {
                    return 0;
                }
                numberOfStoredSamples = (int) (memoryUsed / sizeOfSample);
                break;
            default:
                if ((memoryUsed <= info.getMemoryHeaderLength()) || info.isVirgin()) {
                    return 0;
                }
                // Other formats subtract the header and 4 further bytes, then divide by the
                // channel bytes of one sample.
                numberOfStoredSamples = (int) ((memoryUsed - info.getMemoryHeaderLength() - 4) / (BYTES_PER_CHANNEL * info.getNumberOfStoredChannels()));
        }

        switch (info.getSamplingMode()) {
            case REGIMES:
            case FETCHING:
            case DDSAMPLING:
            case UNKNOWN:
                return 0.0;
            case CONTINUOUS:
                requiredPower = calculateJoulesRequiredPerSample(info, info.isPowerAlwaysOn());
                break;
            case AVERAGE:
            case TIDE:
                requiredPower = calculateJoulesRequiredPerBurst(info);
                break;
            case BURST:
            case WAVE:
                // In burst and wave modes, the sample count is converted to a burst count before
                // multiplying by the energy per burst.
                numberOfStoredSamples = (int) (numberOfStoredSamples / info.getBurstingCount());
                requiredPower = calculateJoulesRequiredPerBurst(info);
                break;
        }
        requiredPower *= numberOfStoredSamples;
        return requiredPower;
    }

    /**
     * <p/>
     * Calculate the number of watts used by Continuous modes of operation.
     */
    public static double calculateWattsUsedForContinuousSampling(PowerInfo info) {
        return info.getActiveSampleCurrentInMilliamps() * info.getNominalSystemVoltage() / 1000.0;
    }

    /**
     * <p/>
     * Calculate the amount of watts required by the communications module.
     */
    public static double calculateWattsUsedForCommunicationsModule(PowerInfo info) {
        // This is a fixed wattage; the info argument is not used.
        return 0.48;
    }

    /**
     * <p/>
     * Calculate the number of watts used by the UV Antifouling module.
     */
    public static double calculateWattsUsedForUVAntifoulingModule(PowerInfo info) {
        return info.getUvAntifoulingModule().getActivePowerInMilliwatts() / 1000.0;
    }

    /**
     * <p/>
     * Calculate the Joules used for the fast rate for Directional Sampling.
     */
    public static double calculateJoulesRequiredForDirectionalSamplingFastRate(PowerInfo info) {
        DirectionalSamplingSchedule ddSchedule = info.getDirectionalSamplingSchedule();
        long originalSlowPeriod = ddSchedule.getSlowPeriod();
        // The fast-rate estimate temporarily overwrites the shared schedule's slow period with the
        // fast period, so the per-sample calculation sees a single fast rate. The schedule is
        // mutated in place and must be restored below before returning.
        ddSchedule.setSlowPeriod(ddSchedule.getFastPeriod());
        double fastRateJoulesPerSample = calculateJoulesRequiredPerSample(info, info.isDirectionalSamplingFastSamplingPowerAlwaysOn());
        fastRateJoulesPerSample += (info.isPowerAlwaysOn()) ? info.getUVAntiFoulingJoulesPerSecond() + info.getValveJoulesPerSecond()
                                                            : info.getUVAntiFoulingJoulesPerSample() + info.getValveJoulesPerSample();
        // Restores the slow period. An exception thrown in between would leave the shared schedule
        // holding the fast period.
        ddSchedule.setSlowPeriod(originalSlowPeriod);
        return fastRateJoulesPerSample;
    }

    /**
     * <p/>
     * Calculate the Joules used for the slow rate for Directional Sampling.
     */
    private static double calculateJoulesRequiredForDirectionalSamplingSlowRate(PowerInfo info) {
        DirectionalSamplingSchedule ddSchedule = info.getDirectionalSamplingSchedule();
        long originalFastPeriod = ddSchedule.getFastPeriod();
        // Mirror of the fast-rate case: the fast period is set to the slow period while the
        // slow-rate energy is computed, then restored.
        ddSchedule.setFastPeriod(ddSchedule.getSlowPeriod());
        double slowRateJoulesPerSample = calculateJoulesRequiredPerSample(info, info.isDirectionalSamplingSlowSamplingPowerAlwaysOn());
        slowRateJoulesPerSample += (info.isPowerAlwaysOn()) ? info.getUVAntiFoulingJoulesPerSecond() + info.getValveJoulesPerSecond()
                                                            : info.getUVAntiFoulingJoulesPerSample() + info.getValveJoulesPerSample();
        ddSchedule.setFastPeriod(originalFastPeriod);
        return slowRateJoulesPerSample;
    }

    /**
     * Calculate the energy in joules required per burst, including the deep sleep until the next burst.
     */
    private static double calculateJoulesRequiredPerBurst(PowerInfo info) {

        // Burst duration rounded up to whole seconds.
        double on = Math.ceil((info.getBurstingCount() * info.getLoggingSamplingPeriod()) / 1000d);
        double bst = on * 1000d;

        // Calculate joules per burst
        // Contributions from sampling active joules and streaming joules, plus sleeping in between the burst
        double joulesPerBst = 0;
        if (info.isPowerAlwaysOn()) {
            double joulesPerSecond = calculateActiveJoulesRequiredPerSecond(info);
            // With power always on, the latency time is charged at the active rate in addition to
            // the burst itself.
            double joulesForLatency = joulesPerSecond * info.getLatency() / (1000d);
            joulesPerBst = joulesPerSecond * bst / (1000d) + joulesForLatency;
        }
        else {
            double joulesPerSample = calculateActiveJoulesRequiredPerSample(info, info.isPowerAlwaysOn());

            double joulesInterSampleSleep = calculateInterSampleSleepJoules(info);
            joulesPerBst = (joulesPerSample + joulesInterSampleSleep) * info.getBurstingCount();
        }

        // Calculate joules required during completely deep sleep between bursts
        double burstIntervalSec = (info.getBurstingInterval() - bst) / (1000d);
        double joulesPerSleep = burstIntervalSec * calculatePowerForDeepSleep(info);

        return joulesPerBst + joulesPerSleep;
    }

    /**
     * Calculate the energy in joules per sample, including the sleep until the next sample.
     */
    public static double calculateJoulesRequiredPerSample(PowerInfo info, boolean isPowerAlwaysOn) {

        double activeJoules = calculateActiveJoulesRequiredPerSample(info, isPowerAlwaysOn);
        // Always-on power, or streaming that outlasts the sampling period, leaves no sleep gap, so
        // no sleep energy is added in those cases.
        boolean streamOnTimeBiggerThanSamplingRate = isPowerAlwaysOn
                || info.getAverageLoggingSamplingPeriod() < info.getAuxiliaryStreamingTimeInMilliseconds() + info.getStreamingTimeInMilliseconds();

        if (isPowerAlwaysOn || streamOnTimeBiggerThanSamplingRate) {
            return activeJoules;
        }

        // Special case: use deep sleep per sample for slow sampling rates.
        // For fast sampling rates, just keep in continuous sleep mode.
        return info.getAverageLoggingSamplingPeriod() < 1000
                ? activeJoules + calculateInterSampleSleepJoules(info)
                : activeJoules + calculateDeepSleepJoulesRequiredPerSample(info);
    }

    /**
     * Calculate the power in watts used in deep sleep.
     */
    public static double calculatePowerForDeepSleep(PowerInfo info) {
        return info.getDeepSleepCurrentInMilliamps() / 1000d * info.getNominalSystemVoltage();
    }

    /**
     * Calculate the power in watts used while sleeping between fast samples.
     */
    public static double calculatePowerForFastInterSampleSleep(PowerInfo info) {
        if (info.isQuadrante()) {
            return QuadrantePowerValues.getSleepPowerInWatts();
        }
        return info.getFastInterSampleSleepCurrentInMilliamps() / 1000d * info.getNominalSystemVoltage();
    }

    private static double getAuxiliaryStreamingJoulesPerSample(double activeVoltage, double serialAuxiliaryCurrent,
                                                               int auxiliaryStreamingTimeInMilliseconds) {
        return activeVoltage * serialAuxiliaryCurrent * auxiliaryStreamingTimeInMilliseconds / 1000d / 1000d;
    }

    /**
     * Remaining battery energy in joules, minus the energy used on the shelf until logging starts.
     * When only the external capacity is to be used, falls back to the internal battery if no external capacity is known.
     */
    public static long getRemainingPowerCapacity(PowerInfo info) {
        // When the estimate is limited to external capacity and that capacity is zero, the
        // internal battery is used instead.
        if (info.isUseOnlyExternalCapacityForDeploymentEstimate()) {
            long externCapacity = info.getRemainingExternalBatteryCapacity();
            if (externCapacity == 0) {
                return info.getRemainingBatteryCapacity() - calculateEnergyUsedOnShelf(info);
            }
            return externCapacity - calculateEnergyUsedOnShelf(info);
        }
        // Otherwise internal and external capacities are pooled, minus the energy used on the
        // shelf.
        return info.getRemainingBatteryCapacity() + info.getRemainingExternalBatteryCapacity() - calculateEnergyUsedOnShelf(info);
    }

    private static double getSamplingActiveJoulesPerSample(PowerInfo info) {
        return info.getNominalSystemVoltage() * info.getSingleSampleOnTime()
                * info.getActiveSampleCurrentInMilliamps() / 1000d / 1000d;
    }

    // Joules per sample for streaming, returns joules for all streaming tasks.
    private static double getStreamingJoulesPerSample(PowerInfo info) {
        double streamingJoules = info.getNominalSystemVoltage()
                * info.getRealtimeCurrentInMilliamps() * info.getStreamingTimeInMilliseconds() / 1000d / 1000d;

        double auxJoules =
                getAuxiliaryStreamingJoulesPerSample(info.getNominalSystemVoltage(),
                        info.getSerialAuxiliaryCurrentInMilliamps(), info.getAuxiliaryStreamingTimeInMilliseconds());
        // When the sampling period is shorter than the combined streaming times, the auxiliary
        // stream is charged only for what is left of the period after the sample and the primary
        // stream. For example, a 250 ms period with 50 ms on-time and 100 ms streaming leaves 100
        // ms.
        if (info.getAverageLoggingSamplingPeriod() < info.getAuxiliaryStreamingTimeInMilliseconds() + info.getStreamingTimeInMilliseconds()) {
            auxJoules =
                    info.getNominalSystemVoltage() * info.getSerialAuxiliaryCurrentInMilliamps() *
                            (info.getAverageLoggingSamplingPeriod() - info.getSingleSampleOnTime()
                                    - info.getStreamingTimeInMilliseconds())
                            / 1000d / 1000d;
        }
        return streamingJoules + auxJoules;
    }

    public static double getStreamingJoulesPerSecond(PowerInfo info) {
        double valuePerSample = getStreamingJoulesPerSample(info);
        int period = info.getAverageLoggingSamplingPeriod();
        // At one second or slower, the per-sample streaming energy is used directly as the
        // per-second value.
        if (period >= 1000) {
            return valuePerSample;
        }
        else if (period <= 50) {
            return info.getNominalSystemVoltage() * info.getRealtimeCurrentInMilliamps() / 1000d;
        }
        // Adding half the period before the integer division rounds to the nearest count. For
        // example, a 300 ms period gives (1000 + 150) / 300 = 3 samples per second, and a 400 ms
        // period gives 1150 / 400 = 2.
        int samples = (1000 + (period >> 1)) / period; // samples per second, rounded to nearest
        return samples * valuePerSample;
    }

    /**
     * Calculate the longest deployment in milliseconds the remaining battery capacity allows for the schedule.
     */
    public static long maximizeScheduleForBatteryUsage(PowerInfo info) {
        // Guards only exact zero. A negative capacity still reaches the division and is clamped by
        // the Math.max calls below.
        if(getRemainingPowerCapacity(info) == 0) {
            return 0;
        }

        double requiredPower = 0;
        long numTotalSamples = 0;
        long samplingTime = 0;

        switch (info.getSamplingMode()) {
            case CONTINUOUS:
                requiredPower = AutonomyEngineGen3.calculateJoulesRequiredPerSample(info, info.isPowerAlwaysOn());
                requiredPower += (info.isPowerAlwaysOn()) ? info.getUVAntiFoulingJoulesPerSecond() + info.getValveJoulesPerSecond()
                                                          : info.getUVAntiFoulingJoulesPerSample() + info.getValveJoulesPerSample();
                numTotalSamples = Math.max(0, (long) (getRemainingPowerCapacity(info) / requiredPower));
                if (info.isPowerAlwaysOn()) {
                    // In always-on continuous mode, each unit of required energy is one second.
                    samplingTime = numTotalSamples * 1000L; // continuous 1 Hz mode custom period.
                } else {
                    samplingTime = numTotalSamples * info.getAverageLoggingSamplingPeriod();
                }
                break;
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
                requiredPower = AutonomyEngineGen3.calculateJoulesRequiredPerBurst(info);
                requiredPower += getUVAntiFoulingJoulesPerBurst(info.getUvAntifoulingModule(), info.getUVAntiFoulingJoulesPerSecond(), info.getBurstingInterval()) +
                                 getValveJoulesPerBurst(info.getRemainingExternalBatteryCapacity(), info.getValveJoulesPerSecond(), info.getBurstingInterval());
                numTotalSamples = Math.max(0, (long) (getRemainingPowerCapacity(info) / requiredPower));
                samplingTime = numTotalSamples * info.getBurstingInterval();
                break;
            case DDSAMPLING:
                return calculateDirectionalSamplingDeploymentLifeForBattery(info);
            default:
                return 0;
        }

        return samplingTime;
    }

    /**
     * Calculate the duration in milliseconds of the longest schedule
     * the memory can accommodate.
     */
    public static long maximizeScheduleLengthForMemory(PowerInfo info) {

        long samplingPeriodMillis = 0;
        long memoryCapacityInSamples = getEstimatedSamples(info);

        switch(info.getSamplingMode()) {
            case AVERAGE:
            case TIDE:
                samplingPeriodMillis = info.getBurstingInterval();
                break;
            case BURST:
            case WAVE:
                samplingPeriodMillis = info.getBurstingInterval();
                // The divisor includes one extra record per burst beyond its samples. For example,
                // 1000 samples with 9 per burst allows 100 bursts.
                memoryCapacityInSamples = memoryCapacityInSamples / (info.getBurstingCount() + 1);
                break;
            default:
                samplingPeriodMillis = info.getAverageLoggingSamplingPeriod();
                break;
        }

        long maxDurationMillis = samplingPeriodMillis * memoryCapacityInSamples;

        // For sub-second periods, the duration is computed in whole seconds from the sample rate,
        // truncated.
        if (!info.getSamplingMode().equals(SamplingMode.DDSAMPLING) && samplingPeriodMillis < 1000) {
            maxDurationMillis = (memoryCapacityInSamples / SubSecondPeriod.getRate(samplingPeriodMillis).getSamplesPerSecond()) * 1000L;
        }

        return maxDurationMillis;
    }

    /**
     * Calculate the smallest allowable burst interval length for
     * a given burst config, on a given deployment-plan.
     *
     * <p/> The result is rounded up to whole seconds and is always longer
     * than the burst itself.
     */
    public static long minimizeBurstIntervalForMemoryUsage(PowerInfo info) {

        long duration = info.getBurstingCount() * info.getLoggingSamplingPeriod(); // millis.

        long maxSamples = getMaximumBurstStoredBurstSamples(info);

        // A deployment too short for the memory gives zero here, which the floor of 1000 ms below
        // raises.
        long minSamplingPeriod = (info.getLoggingEndTime() - info.getLoggingStartTime()) / maxSamples; // time/sample

        minSamplingPeriod = Math.max(minSamplingPeriod, 1000);
        // Rounds up to whole seconds. For example, 1500 ms becomes 2000 ms.
        minSamplingPeriod = (int) (Math.ceil(minSamplingPeriod / 1000.0) * 1000);

        if (minSamplingPeriod <= duration) {
            // When the memory-based minimum does not exceed the burst, the interval is one second
            // past the burst, floored to whole seconds. For example, a 2000 ms burst gives 3000
            // ms, and a 2500 ms burst also gives 3000 ms.
            return (int) (Math.floor((duration + 1000) / 1000.0) * 1000);
        }

        return minSamplingPeriod;
    }

    private static long getMaximumBurstStoredBurstSamples(PowerInfo info) {
        long maxSamples = info.getMemoryCapacity() / (info.getNumberOfStoredChannels() * BYTES_PER_CHANNEL);

        switch(info.getSamplingMode()) {
            case BURST:
            case WAVE:
                // As with the schedule length for memory, one extra record per burst is reserved.
                maxSamples = maxSamples / (info.getBurstingCount() + 1);
            default:
                break;
        }

        return maxSamples;
    }

    public static long getEstimatedSamples(PowerInfo info){
        long memcapacity = info.getMemoryCapacity() - info.getMemoryHeaderLength();

        long bytesPerSample = BYTES_PER_CHANNEL * info.getNumberOfStoredChannels();

        // Zero stored channels would otherwise divide by zero, so a minimum of one byte per sample
        // is used.
        bytesPerSample = bytesPerSample > 0 ? bytesPerSample : 1;

        // CALBIN00 samples carry 8 extra bytes
        if(L2DataFormat.CALBIN00.equals(info.getNewDataFormat())){
            // These 8 bytes match the CALBIN00 sample size used in getEstimatedMemoryUsage.
            bytesPerSample += 8;
        }

        return memcapacity / bytesPerSample;
    }

    /**
     * Estimate the percentage of memory capacity the schedule will use.
     */
    public static double getEstimatedMemoryUsage(PowerInfo info){
        long scheduleDuration = info.getLoggingEndTime()- info.getLoggingStartTime();
        long burstCount = 1;
        long numOfEvents =0;
        long samplingPeriod;
        if(!info.getSamplingMode().equals(SamplingMode.CONTINUOUS)){
            // Every mode except continuous, directional sampling included, uses the burst interval
            // as its period.
            samplingPeriod = info.getBurstingInterval();
        } else {
            samplingPeriod = info.getAverageLoggingSamplingPeriod();
        }

        // Protect against divide by zero error for int samplingperiod, though it will register at zero samples as is
        if(samplingPeriod ==0)
            samplingPeriod=1000;
        
        if(info.getSamplingMode().equals(SamplingMode.BURST) ||
            info.getSamplingMode().equals(SamplingMode.WAVE)){
            burstCount = info.getBurstingCount();
            // Only burst and wave count one easy-parse event per burst, and those are charged only
            // for RAWBIN00.
            numOfEvents = scheduleDuration / samplingPeriod;
        }

        long memcapacity = info.getMemoryCapacity() - info.getMemoryHeaderLength();

        long numOfSamples = (scheduleDuration / samplingPeriod) * burstCount;
        if(samplingPeriod < 1000){
            SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
            // Sub-second periods count samples by the sample rate over whole seconds of the
            // schedule.
            numOfSamples = (scheduleDuration / 1000) * period.getSamplesPerSecond()* burstCount;
        }

        long numOfBytes = 0;
        switch(info.getNewDataFormat()){
            case RAWBIN00:
                numOfBytes = (info.getNumberOfStoredChannels() * BYTES_PER_CHANNEL) * numOfSamples + (numOfEvents * BYTES_PER_EASYPARSE_EVENT);
                break;
            case CALBIN00:
                numOfBytes = ((info.getNumberOfStoredChannels() * BYTES_PER_CHANNEL) + 8) * numOfSamples;
                break;
        }

        // A capacity no larger than the header gives infinity, a negative result, or NaN.
        double percent = (1.0 * numOfBytes) / (1.0 * memcapacity);
        return percent * 100;
    }

    private static double getCoda3ActiveEnergyInJoules(PowerInfo info) {
        double activeJoulesPerSecond = Coda3PowerValuesMap
                .getActiveEnergyInJoulesPerSecond(info.getPowerProfile(),
                        info.getFirmwareVersion(), info.getPcbVersion(), info.getLoggingSamplingPeriod());

        // Zero from the CODA3 table means no entry, so the estimate falls back to the
        // current-based rate per second.
        if (activeJoulesPerSecond == 0) {
            return calculateActiveJoulesRequiredPerSecond(info);
        }
        return activeJoulesPerSecond;
    }

    /**
     * Static utility class; not instantiable.
     */
    private AutonomyEngineGen3() {
    }

}
