/*
 * Client-side model for an L3 logger, built on the revG L2 client model. It checks whether the
 * installed power is enough for the battery carriage and valve. It builds a factory shipping setup
 * and runs a quality-control baud check. It also turns the user's deployment settings into one
 * status text and severity. In verifyParameters, any out-of-range Paros sensor settings and the
 * burst timing are worked out first. Then an ordered if/else chain runs, and the first match sets
 * parameterCheckText and parameterCheckValue, plus batteryEstimate and memoryEstimate in some
 * branches. These fields and uiModel, hardwareModel and factoryModel are inherited state shared
 * with the superclass.
 */
package com.jalrivio.ruskin.ui.model.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SamplingUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.WiFiModule;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.logger2.revg.ClientL2revGModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.L3FactoryModel;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;

public class ClientL3Model extends ClientL2revGModel {
    protected static final String DDSAMPLING_NO_END_TIME = Messages.ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_DDSAMPLING;
    protected static final String COUNT_IS_ZERO = Messages.ClientL3Model_COUNT_IS_ZERO;
    protected static final String DURATION_SHORTER_THAN_SPEED = Messages.ClientL3Model_DURATION_SHORTER_THAN_SPEED;
    protected static final String WARNING_EXTERNAL_POWER_REQUIRED_FOR_VALVE = Messages.ClientL3Model_WARNING_EXTERNAL_POWER_REQUIRED_FOR_VALVE;
    protected static final String EXTERNAL_POWER_REQUIRED = Messages.ClientL3Model_EXTERNAL_POWER_REQUIRED;
    protected static final String INTERVAL_IS_ZERO = Messages.ClientL3Model_INTERVAL_IS_ZERO;
    protected static final String INTERVAL_SHORTER_THAN_DURATION = Messages.ClientL3Model_INTERVAL_SHORTER_THAN_DURATION;
    protected static final String INTERVAL_SHORTER_THAN_ACQUISITION = Messages.ClientL3Model_INTERVAL_SHORTER_THAN_ACQUISITION;
    protected static final String REPLACE_BATTERY = Messages.Solo2ClientModel_REPLACE_BATTERY;
    protected static final String SAMPLING_SPEED_TOO_FAST_FOR_BAUD = Messages.ClientL2Model_SAMPLING_SPEED_TOO_FAST_FOR_BAUD;
    protected static final String SIMULATION_MODE_WARNING = Messages.ClientL2revGModel_SIMULATION_MODE_WARNING;
    protected static final String SPEED_IS_ZERO = Messages.ClientL3Model_SPEED_IS_ZERO;
    protected static final String THRESHOLD_NO_END_TIME = Messages.ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
    protected static final String TWIST_NO_END_TIME = Messages.ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST;
    protected static final String MEMORY_SIZE_ERROR = Messages.ClientL3Model_MEMORY_SIZE_ERROR;
    /**
     * Upper bound on the burst count in verifyParameters; multiplied by the sampling period, it
     * also caps maxDuration there.
     */
    private static final int MAX_BURST_COUNT = 65535;

    public ClientL3Model(IL2ServerModel server, Map<String, Object> parameters) {
        super(server, parameters);
    }

    @Override
    public boolean checkPowerRequirements() throws RBRFatalException, RBRWarningException, RBRErrorException {
        // Power figures are refreshed first so the getters below read current values rather than
        // those from an earlier check.
        updatePowerInformation();
        switch (getBatteryCarriage()) {
            case L3:
                // With a valve fitted, internal power alone never passes: external power must
                // exceed 1 and the valve power check must also hold.
                if (hasValve()) {
                    if (getExternalPower() > 1 && hasRequiredPowerForValveOperation()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Without a valve, either the internal or the external source above 1 is
                    // enough.
                    if (getInternalPower() > 1 || getExternalPower() > 1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            case L3_SHORT:
                // The short carriage is judged only on regulator power; internal and external
                // figures are ignored.
                if (getRegulatorPower() > 1) {
                    return true;
                } else {
                    return false;
                }
            default:
                // Any other carriage is accepted without a power check.
                return true;
        }
    }

    /**
     * Returns the burst length in milliseconds. For sub-second periods it divides the count by the
     * rate's samples per second and rounds up to whole seconds, e.g. count 10 at 8 samples/s gives
     * ceil(1.25)=2, so 2000. For averaging or tides at one second or slower, it uses the stored
     * averagingDuration. Otherwise it rounds count times period up to a whole second: 3 samples at
     * 1500 ms is 4500, which becomes 5000.
     */
    private long computeBurstingDuration() {
        long samplingPeriod = getLoggingSamplingPeriod();
        if (samplingPeriod < 1000) {
            long bstPeriod = (long) Math.ceil((1.0 * getBurstingCount()) / SubSecondPeriod.getRate(getLoggingSamplingPeriod()).getSamplesPerSecond());
            // A zero count would give a zero-length burst; the one-second floor keeps the result
            // at least 1000.
            if (bstPeriod == 0) {
                bstPeriod = 1;
            }
            return 1000 * bstPeriod;
        } else if (isAveragingEnabled() || isTidesEnabled()) {
            return averagingDuration;
        }
        return (long) ((long) Math.ceil((getBurstingCount() * getLoggingSamplingPeriod()) / 1000.0) * 1000.0);
    }

    private long computeBurstAcquisitionTime() {
        // Adds system latency to the burst duration and rounds up to a whole second, e.g. 300 +
        // 5000 = 5300 becomes 6000; verifyParameters requires the bursting interval to exceed this
        // value.
        return (long) ((long) Math.ceil((getSystemLatency() + computeBurstingDuration()) / 1000.0) * 1000.0);
    }

    @Override
    public L2FactoryModel getFactoryModel() {
        // Created lazily on first call and cached, so later calls return the same L3FactoryModel
        // bound to the hardware proxy.
        if (factoryModel == null) {
            factoryModel = new L3FactoryModel(hardwareModel.getProxy());
        }
        return factoryModel;
    }

    /**
     * Gives the shortest period in milliseconds at which samples are produced in the current mode.
     * verifyParameters compares it with the minimum speed the serial baud allows.
     */
    private long getStreamingSampleRate() {
        switch (getSamplingMode()) {
            case CONTINUOUS:
            case BURST:
            case WAVE:
                return getLoggingSamplingPeriod();
            case AVERAGE:
            case TIDE:
                return getBurstingInterval();
            case REGIMES:
                // Starting at 1000 means regimes slower than one second still report 1000, and an
                // empty regime list also gives 1000. With regimes at 250 and 2000 ms, the result
                // is 250.
                int rate = 1000;
                for (RegimeConfiguration regime : getRegimesInformation().getRegimes()) {
                    long period = regime.getSamplingPeriod().longValue();
                    // The int cast is lossless because the minimum never exceeds the starting
                    // 1000.
                    rate = (int) Math.min(rate, period);
                }
                return rate;
            case DDSAMPLING:
                return getDirectionalSamplingInformation().getFastPeriod();
        }
        // Reached by any mode not listed in the switch.
        return 1000;
    }

    @Override
    public boolean hasThresholding() {
        // Thresholding is always reported as absent here; the thresholding information is exposed
        // as a wet switch instead.
        return false;
    }

    public boolean hasTridenteBackscatterChannels() {
        return getChannelList().stream().anyMatch(c -> c.isTridenteChannel() && c.isBackscatterChannel());
    }

    @Override
    public boolean hasWetSwitch() {
        return uiModel.getThresholdingInformation().hasThresholding();
    }

    private boolean isBurstySamplingRegime() {
        // True when any of tides, waves, bursting or averaging is on; verifyParameters computes
        // burst timing and applies the burst rules only in that case.
        if (!isTidesEnabled() && !isWavesEnabled() && !isBurstingEnabled() && !isAveragingEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isThresholdingEnabled() {
        return false;
    }

    @Override
    public boolean isWetSwitchEnabled() {
        // The wet switch counts as enabled only while regimes are off, even if the thresholding
        // information is enabled.
        if (uiModel.getThresholdingInformation().isEnabled() && !isRegimesEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setWifiTimeout(int seconds) throws RBRErrorException {
        // Both Wi-Fi timeout setters pass straight to the hardware model and return its result.
        return hardwareModel.setWifiTimeout(seconds);
    }

    @Override
    public boolean setWifiCommandTimeout(int seconds) throws RBRErrorException {
        return hardwareModel.setWifiCommandTimeout(seconds);
    }

    /**
     * Throws, rather than returning false, so the caller can show the message text; the message
     * reports the actual baud next to the 38400 minimum.
     */
    private void performFEBaudCheck() throws Exception {
        // When the factory model already holds a configuration, the baud check is skipped
        // entirely. getFactoryModel creates that model on first use.
        if (getFactoryModel().getConfiguration() != null)
            return;

        final int feBuad = getFEBaud();
        final int minBaud = 38400;

        if (feBuad < minBaud) {
            throw new Exception(String.format("FE baud is %d which is too slow for an L3 instrument. It should be " + minBaud + " or higher", feBuad));
        }
    }

    @Override
    protected boolean performQualityControlCheck() {
        // In the isRad runtime, every check is skipped, the superclass one included. Otherwise a
        // failed superclass check returns false before the baud check runs.
        if (RuntimeOptions.isRad()) {
            return true;
        } else if (!super.performQualityControlCheck()) {
            return false;
        }

        boolean result = true;

        try {
            performFEBaudCheck();
        } catch (Exception e) {
            result = false;
            // Any exception from the baud check becomes a dialog and a false result; nothing is
            // rethrown.
            showError("Quality control", "Quality control check failed!!!\n\nReason:\n" + e.getMessage());
        }

        return result;
    }

    private boolean requiresExternalPower() {
        return uiModel.requiresExternalPower();
    }

    private void setWifiModule(WiFiModule module) {
        uiModel.setWifiModule(module);
    }

    private L2OutputFormat getShippingOutputFormat() {
        L2OutputFormat format = L2OutputFormat.CALTEXT01;
        // Either channel kind switches the shipping output to CALTEXT03; otherwise it stays
        // CALTEXT01.
        if (hasQuartzPressureChannels() || hasTridenteBackscatterChannels()) {
            format = L2OutputFormat.CALTEXT03;
        }
        return format;
    }

    @Override
    protected void updateShippingDescription() throws Exception {
        // The product is built up front but applied near the end. Its own description update runs
        // after most of the defaults below; only the channel status and the Legato step follow it.
        final Product product = new Product(getProductCode());

        setCommandPromptEnabled(hasPrompt());
        setConfirmationEnabled(hasConfirmation());
        // Twist activation ships enabled exactly when the instrument supports it, and the UI model
        // is told to enable on configuration to match.
        getTwistActivationInformation().setIsEnabled(getTwistActivationInformation().hasTwistActivation());
        uiModel.enableUponConfiguration(getTwistActivationInformation().isEnabled());
        // Thresholding is shipped off, and both serial and USB streaming are turned off.
        getThresholdingInformation().setIsEnabled(false);
        setAllRangingChannelsToAuto();
        setIsSerialStreamingEnabled(false);
        setIsUSBStreamingEnabled(false);

        // Quartz pressure or Tridente backscatter channels ship with TXT03, otherwise with TXT01.
        final L2OutputFormat format = getShippingOutputFormat();
        setOutputFormat(format);

        setSamplingMode(SamplingMode.CONTINUOUS);
        //set the sampling period close to the minimum
        if (getUserPeriodLimit() < 1000) {
            setLoggingSamplingPeriod(getFastestSupportedSamplingPeriod());
        } else {
            setLoggingSamplingPeriod(getMinimumSamplingPeriod());
        }

        // The clock is synced to UTC before the start and end times are taken from the system
        // clock.
        syncTime(ClockSync.UTC);
        // Starting a day later.
        setDeploymentStartTime(TimeUtils.adjustTimeByDays(System.currentTimeMillis(), 1));
        // Stopping one year later.
        setDeploymentEndTime(TimeUtils.adjustTimeByYears(System.currentTimeMillis(), 1));

        setIsSimulationModeEnabled(false);

        //set WifiModule.
        getDescription().allowWifi(hasWifi());
        // allowWifi records availability either way, but Wi-Fi is only switched on when the
        // instrument has it.
        if (hasWifi()) {
            enableWifi(true);
        }

        // Install a new battery pack if possible.
        insertNewBattery(getBatteryForShipment());

        // Install new external battery pack if possible.
        connectFreshExternalSource(getConnectedExternalBatteryPack());

        // If wifi is present we default to CALBIN00 , else RAWBIN00 it is
        final L2DataFormat dataFormat = hasWifi() ? L2DataFormat.CALBIN00 : L2DataFormat.RAWBIN00;
        setNewDataFormat(dataFormat);

        //place valve in marine position
        if (hasValve()) {
            // The UI name "marine" is converted to the logger's own position value before the
            // valve is moved.
            moveValvePosition(ValveParameters.uiPositionToLoggerPosition("marine"));
        }

        // Configure UV parameters for shipment.
        if (getUVAntifoulingParameters().isAvailable()) {
            // The LEDs are switched off before the UV parameters are set for shipment.
            switchUVAntifoulingLeds(false);
            getUVAntifoulingParameters().configureForShipment();
        }

        product.updateShippingDescription(uiModel.getDescription());

        // Turn all channels on.
        setAllChannelStatusToOn();

        updateLegatoShippingDescription();
    }

    @Override
    public void verifyParameters() throws RBRErrorException {
        // The first matching branch below decides the result, so branch order sets priority.
        // maxDuration starts at one day in milliseconds and is only lowered when bursting.
        long burstingDuration = 0;
        long burstAcquisition = 0;
        long maxDuration = 86400000L;
        boolean bursting = false;
        L2ParosUserSettings errorSetting = null;
        // Records only the first Paros sensor whose integration or settling time is out of range.
        // It is reported only if every check before the errorSetting branch passes.
        for (L2RuskinChannel channel : uiModel.getChannels()) {
            if (channel.getSensor() instanceof L2BPRParosSensor) {
                L2ParosUserSettings settings = ((L2BPRParosSensor) channel.getSensor()).getSettings();
                if (settings.getIntegrationTime() < 20 || settings.getSensorSettlingTime() < 10
                        || settings.getIntegrationTime() > 65000 || settings.getSensorSettlingTime() > 172800000) {
                    errorSetting = settings;
                    break;
                }
            }
        }
        // The cap is MAX_BURST_COUNT times the period. At 1000 ms it is 65,535,000, which is below
        // one day and replaces it. At 2000 ms it is 131,070,000, so the one-day value stays.
        if (isBurstySamplingRegime()) {
            burstingDuration = computeBurstingDuration();
            burstAcquisition = computeBurstAcquisitionTime();
            maxDuration = Math.min(maxDuration, MAX_BURST_COUNT * getLoggingSamplingPeriod());
            bursting = true;
        }

        // A write in progress overrides every other check with a warning.
        if (isWritingParameters()) {
            parameterCheckText = STATUS_WRITING_SETTINGS;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > TimeUtils.ONE_DAY) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (bursting && getLoggingSamplingPeriod() > 240000) {
            parameterCheckText = String.format(Locale.ENGLISH, MAX_SAMPLING_PERIOD, TimeUtils.getDurationHour(240000),
                    TimeUtils.getDurationMinute(240000), TimeUtils.getDurationSecond(240000));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0
                || (getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000)) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD,
                    getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() > getLoggingEndTime()) {
            parameterCheckText = START_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() == getLoggingEndTime()) {
            parameterCheckText = START_EQUALS_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getTime() > getLoggingEndTime() && !getThresholdingInformation().isEnabled()
                && !getTwistActivationInformation().isEnabled() && !getRegimesInformation().isEnabled()) {
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingStartTime() < getMinimumStartTime()) {
            parameterCheckText = START_BEFORE_MIN;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingEndTime() > getMaximumEndTime()) {
            parameterCheckText = END_AFTER_MAX;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isBurstySamplingRegime() && getBurstingInterval() == 0) {
            parameterCheckText = INTERVAL_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if ((isWavesEnabled() || isBurstingEnabled()) && getBurstingCount() == 0) {
            parameterCheckText = COUNT_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isBurstySamplingRegime() && getBurstingCount() > MAX_BURST_COUNT) {
            long duration = maxDuration;
            if (isTidesEnabled() || isAveragingEnabled()) {
                parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION, TimeUtils.getDurationHour(duration),
                        TimeUtils.getDurationMinute(duration), TimeUtils.getDurationSecond(duration));
            } else {
                parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, MAX_BURST_COUNT);
            }
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isTidesEnabled() && getLoggingSamplingPeriod() >= 1000
                && burstingDuration < (2 * getLoggingSamplingPeriod())) {
            long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(Locale.ENGLISH, DURATION_SHORTER_THAN_SPEED,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isTidesEnabled() && getLoggingSamplingPeriod() >= 1000
                && (burstingDuration % getLoggingSamplingPeriod()) != 0) {
            long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isAveragingEnabled() && getLoggingSamplingPeriod() >= 1000
                && burstingDuration < (2 * getLoggingSamplingPeriod())) {
            long duration = 2 * getLoggingSamplingPeriod();
            parameterCheckText = String.format(Locale.ENGLISH, DURATION_SHORTER_THAN_SPEED,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isAveragingEnabled() && getLoggingSamplingPeriod() >= 1000
                && (burstingDuration % getLoggingSamplingPeriod()) != 0) {
            long duration = getLoggingSamplingPeriod() * ((burstingDuration / getLoggingSamplingPeriod()) + 1);
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (isBurstySamplingRegime() && (burstAcquisition >= getBurstingInterval())) {
            long duration = burstAcquisition + 1000;
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_ACQUISITION,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (errorSetting != null) {
            if (errorSetting.getIntegrationTime() < 20) {
                parameterCheckText = INTEGRATION_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (errorSetting.getSensorSettlingTime() < 10) {
                parameterCheckText = SENSORSETTLING_TOO_SMALL;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (errorSetting.getIntegrationTime() > 65000) {
                parameterCheckText = INTEGRATION_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (errorSetting.getSensorSettlingTime() > 172800000) {
                parameterCheckText = SENSORSETTLING_TOO_LARGE;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            }
        } else if (getDataFormat().equals(L2DataFormat.CALBIN00) && !getOutputFormat().isCalibrated()) {
            parameterCheckText = EASYPARSE_FORMAT_ERROR;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (getRegimesInformation().isEnabled() && !getRegimesInformation().verify()) {
            parameterCheckText = REGIMES_WRONG_ORDER;
            parameterCheckValue = ParameterCheck.ERROR;
        } else if (getSamplingMode().equals(SamplingMode.DDSAMPLING)) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            if (!getDirectionalSamplingInformation().verifyMinimumSamplingPeriod(getMinimumSamplingPeriod())) {
                parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD,
                        getMinimumSamplingPeriod() / 1000);
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else if (!getDirectionalSamplingInformation().verifySamplingPeriodOrder()) {
                parameterCheckText = DIRECTIONAL_SAMPLING_PERIOD_ORDER;
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            } else {
                parameterCheckText = DDSAMPLING_NO_END_TIME;
                parameterCheckValue = ParameterCheck.OKAY;
            }
        } else if (getThresholdingInformation().isEnabled()
                && getThresholdingInformation().getInterval() < uiModel
                                .getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex())) {
            // The message shows the channel's read time and the name of the thresholding channel.
            int interval = uiModel.getCalculatedChannelReadTime(getThresholdingInformation().getChannelIndex());
            long duration = interval;
            parameterCheckText = String.format(Locale.ENGLISH, THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME,
                    TimeUtils.getDurationHour(duration), TimeUtils.getDurationMinute(duration),
                    TimeUtils.getDurationSecond(duration),
                    getInstrumentChannels()[getThresholdingInformation().getChannelIndex()].getName());
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if ((RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) && !isMemorySizeConsistent()) {
            parameterCheckText = String.format(MEMORY_SIZE_ERROR, getMemoryCapacityInGigaBits(), getMemoryPhysicalSize());
            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (!getValveParameters().isValid(isBurstySamplingRegime() ? getBurstingInterval() : getLoggingSamplingPeriod(), isBurstySamplingRegime())) {
            parameterCheckText = getValveParameters().getErrorMessage();
            parameterCheckValue = getValveParameters().getErrorLevel();
        } else if (isSerialStreamingEnabled() && getStreamingSampleRate() < getMinimumSamplingSpeedForBaud()) {
            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SPEED_TOO_FAST_FOR_BAUD,
                    SamplingUtils.getPeriodDisplayTextWithAppropriateUnits(getMinimumSamplingSpeedForBaud()));
            parameterCheckValue = ParameterCheck.FORBIDDEN;

        } else if (hasQuartzPressureChannels() && getNewDataFormat().equals(L2DataFormat.CALBIN00)) {
            parameterCheckText = LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
            parameterCheckValue = ParameterCheck.WARNING;
            // This warning still fills in the estimates; values under 1 round down to 0.
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0
                    : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (!hasRequiredPowerForValveOperation()) {
            // This warning and the UV one below leave batteryEstimate and memoryEstimate as they
            // were.
            parameterCheckText = WARNING_EXTERNAL_POWER_REQUIRED_FOR_VALVE;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (!hasRecommendedPowerForUVAntifouling()) {
            parameterCheckText = Messages.ClientL3Model_WARNING_EXTERNAL_POWER_RECOMMENDED_FOR_UV;
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (!isClockValid() && !getThresholdingInformation().isEnabled()
                && !getTwistActivationInformation().isEnabled() && !getRegimesInformation().isEnabled()) {
            parameterCheckText = CLOCKS_NOT_SYNCED;
            parameterCheckValue = ParameterCheck.WARNING;
            batteryEstimate = getEstimatedBatteryUsagePercent() < 1 ? 0
                    : Math.round(getEstimatedBatteryUsagePercent());
            memoryEstimate = getEstimatedMemoryUsage() < 1 ? 0 : Math.round(getEstimatedMemoryUsage());
        } else if (getThresholdingInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = THRESHOLD_NO_END_TIME;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getTwistActivationInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = TWIST_NO_END_TIME;
            parameterCheckValue = ParameterCheck.OKAY;
        } else if (getRegimesInformation().isEnabled()) {
            batteryEstimate = 0;
            memoryEstimate = 0;
            parameterCheckText = VALID_NO_ESTIMATES_REGIMES;
            parameterCheckValue = ParameterCheck.OKAY;
        } else {
            // All earlier checks passed, so the estimates are computed. The raw battery value is
            // kept so the NaN test below can still see it.
            double batteryEstimateDouble = getEstimatedBatteryUsagePercent();
            double memoryEstimateDouble = getEstimatedMemoryUsage();
            batteryEstimate = batteryEstimateDouble < 1 ? 0 : Math.round(batteryEstimateDouble);
            memoryEstimate = memoryEstimateDouble < 1 ? 0 : Math.round(memoryEstimateDouble);

            // Simulation mode and an exhausted installed power source take precedence over the
            // per-mode result.
            if (isSimulationModeEnabled()) {
                parameterCheckText = SIMULATION_MODE_WARNING;
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (!uiModel.hasRemainingPowerCapacity() && uiModel.hasInstalledPowerSource()) {
                parameterCheckText = REPLACE_BATTERY;
                parameterCheckValue = ParameterCheck.WARNING;
            } else if (!getSamplingMode().equals(SamplingMode.WAVE) && !getSamplingMode().equals(SamplingMode.BURST)) {
                // A NaN battery estimate together with a need for external power gives a warning
                // instead of VALID.
                if (Double.isNaN(batteryEstimateDouble) && requiresExternalPower()) {
                    parameterCheckValue = ParameterCheck.WARNING;
                    parameterCheckText = EXTERNAL_POWER_REQUIRED;
                } else {
                    parameterCheckText = VALID;
                    parameterCheckValue = ParameterCheck.OKAY;
                }
            } else {
                // For wave and burst modes, the text also gives the time of the first burst.
                // Without start-now, the start steps forward by whole intervals until it is not
                // before the current time. With a start of 10:00:00, a time of 10:07:30 and a
                // 5-minute interval, it lands on 10:10:00. With start-now, it is one interval
                // after the start.
                long potentialStartOfData = getLoggingStartTime();
                long currentTime = getTime();
                if (!getStartNow()) {
                    while (potentialStartOfData < currentTime) {
                        potentialStartOfData += getBurstingInterval();
                    }
                } else {
                    potentialStartOfData += getBurstingInterval();
                }

                // The UTC offset in hours becomes seconds for ZoneOffset, e.g. -3.5 gives -12600.
                // The hour, minute and second shown are in that offset.
                OffsetDateTime dt = Instant.ofEpochMilli(potentialStartOfData).atOffset(ZoneOffset
                        .ofTotalSeconds((int) (3600.0 * getParameters().getOffsetFromUTC())));
                parameterCheckText = VALID + " - " + String.format(Locale.ENGLISH, FIRST_BURST_SAMPLE,
                        dt.getHour(), dt.getMinute(), dt.getSecond());
                parameterCheckValue = ParameterCheck.OKAY;
            }
        }
    }

    @Override
    public boolean isWifiPossible() {
        // Wi-Fi counts as possible exactly when the UI model reports a Wi-Fi module.
        return uiModel.hasWifiModule();
    }
}
