package com.jalrivio.ruskin.ui.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCommandStatusEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.validator.ClientL2ModelValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * This is a logger class that acts as a UI proxy for the MVC. Hardware calls are delegated to the underlying hardware
 * logger class ({@link L2HardwareModel}).
 * 
 */
public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener,
        IInterInstrumentMediatorListener, ICalibrationModel {

    private static final Logger LOG = Logger.getLogger(ClientL2Model.class);
    protected L2HardwareModel hardwareModel;

    protected L2UIModel uiModel;

    protected String serviceName;
    protected InstrumentState lastKnowState;
    protected String parameterCheckText;

    protected ParameterCheck parameterCheckValue = ParameterCheck.UNKNOWN;

    protected long batteryEstimate = 0;
    protected long memoryEstimate = 0;
    /**
     * Starts 15 seconds in the past, so a fresh model reports no recent stream data until a real
     * sample time is recorded.
     */
    protected long lastStreamDataReceivedTime = System.currentTimeMillis() - 15000;

    protected double uploadProgress = 0.0;
    protected int uploadTimeRemaining = 0;

    protected String realtimeFileLocation = null;

    protected Long previousSamplingPeriod = null;

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return hardwareModel.getFirmwareVersion();
    }

    @Override
    public String getHost() {
        // This model has no network host, so null is returned.
        return null;
    }

    @Override
    public L2RuskinChannel[] getHWInstrumentChannels() {
        // Developer and factory sessions see every hardware channel; other users only see channels
        // marked status-visible.
        if (RuntimeOptions.isDeveloper() || isFactory()) {
            return hardwareModel.getChannels();
        } else {
            ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
            for (L2RuskinChannel channel : hardwareModel.getChannels()) {
                if (channel.isStatusVisible()) {
                    channels.add(channel);
                }
            }
            return channels.toArray(new L2RuskinChannel[channels.size()]);
        }
    }

    public L2OutputFormat getHWOutputFormat() {
        return hardwareModel.getOutputFormat();
    }

    public String getInstalledBatteryChemistry() {
        return uiModel.getInstalledBatteryChemistry();
    }

    public double getInstrumentAltitude() {
        return uiModel.getInstrumentAltitude();
    }

    public L2RuskinChannel[] getInstrumentChannels() {
        // @todo: have instrument model or platform option to say what channels to show
        return uiModel.getMeasuredChannels();
    }

    @Override
    public String getInstrumentName() {
        return hardwareModel.getInstrumentName();
    }

    public InstrumentState getInstrumentState() throws RBRFatalException {
        // Caches the state so that hasStateChanged() can compare against it.
        lastKnowState = hardwareModel.getInstrumentState();
        return lastKnowState;
    }

    public double getInternalPower() {
        return uiModel.getInternalPower();
    }

    public long getLastDataReceivedTime() {
        return lastStreamDataReceivedTime;
    }

    public Link getLink() {
        return uiModel.getLink();
    }

    public long getLoggingEndTime() {
        return uiModel.getLoggingEndTime();
    }

    public long getLoggingSamplingPeriod() {
        return uiModel.getLoggingSamplingPeriod();
    }

    public long getLoggingStartTime() {
        return uiModel.getLoggingStartTime();
    }

    /**
     * Maximum burst sampling period: 18 hours in milliseconds.
     */
    protected long getMaxBurstSamplingPeriod() {
        // 18 * 60 * 60 * 1000 = 64,800,000, which fits in an int, so the int arithmetic does not
        // overflow before widening to long.
        return 18 * 60 * 60 * 1000;
    }

    public long getMaximumEndTime() {
        return TimeUtils.getMaximumLoggerTimeForTimezone(getOffsetFromUtc());
    }

    public long getMemoryCapacity() {
        return uiModel.getMemoryCapacity();
    }

    public double getMemoryCapacityInGigaBits() {
        // Bytes divided by 1024 three times, then multiplied by 8, gives binary gigabits. Example:
        // 1,073,741,824 bytes gives 8.0.
        return getMemoryCapacity() / 1024d / 1024d / 1024d * 8.0d;
    }

    public double getNominalMemoryCapacityInGigaBytes() {
        return uiModel.getNominalMemoryCapacityInGigaBytes();
    }

    public long getMemoryPhysicalSize() {
        return uiModel.getMemoryPhysicalSize();
    }

    public int getMemoryHeaderLength() {
        return uiModel.getMemoryHeaderLength();
    }

    public long getMemoryUsed() throws RBRFatalException, RBRErrorException {
        return hardwareModel.getMemoryUsed();
    }

    public long getMinimumStartTime() {
        return TimeUtils.getMinimumLoggerTimeForTimezone(getOffsetFromUtc());
    }

    public int getMinimumSamplingPeriod() {
        return uiModel.getMinimumSamplingPeriod();
    }

    /*
     * What the internal model thinks is the minimum speed that will keep up with the serial port
     */
    protected int getMinimumSamplingSpeedForBaud() {
        // Assumes 10 bits on the wire per byte, so 9600 baud gives 960 bytes per second. A speed
        // below 10 gives zero here and the divisions below then throw ArithmeticException.
        int maxBytesPerSecond = (getSerialConnectionSpeed() / 10);
        int bytesPerSample = getOutputFormat().getBytesPerSample(getStreamingChannels().length);
        int min = 0;
        // When one sample is larger than a second's worth of bytes, round the whole seconds up.
        // Example: 2500 bytes per sample at 960 bytes per second gives 1000 * (2 + 1) = 3000 ms.
        if (bytesPerSample > maxBytesPerSecond) {
            return 1000 * ((bytesPerSample / maxBytesPerSecond) + 1);
        } else if (maxBytesPerSecond < bytesPerSample) {
            min = (int) (1000.0F * ((float) bytesPerSample / maxBytesPerSecond));
        } else {
            // Integer division truncates at each step. Example: 960 / 40 = 24 samples per second,
            // then 1000 / 24 = 41 ms. A bytesPerSample of 0 throws ArithmeticException.
            min = 1000 / (maxBytesPerSecond / bytesPerSample);
        }
        // The raw figure is snapped to a period the instrument supports and never goes below the
        // user's period limit.
        min = getMinimumSupportedSamplingSpeed(min);
        return min;
    }

    /*
     * Snap to a supported sampling period longer than the given one.
     */
    protected int getMinimumSupportedSamplingSpeed(int minimumAllowedSamplingSpeed) {
        int minimumSamplingperiod = minimumAllowedSamplingSpeed;
        // Every supported period longer than the requested one overwrites the result, so the last
        // such period in array order wins. If the rates are listed shortest first, that is the
        // longest one, not the nearest.
        for (SubSecondPeriod period : getSupportedRates()) {
            if (period.getPeriod() > minimumAllowedSamplingSpeed) {
                // If no supported period is longer, the requested value stays unchanged.
                minimumSamplingperiod = period.getPeriod();
            }
        }

        // Take the maximum of the user's period limit and the snapped period.
        return Math.max(getUserPeriodLimit(), minimumSamplingperiod);
    }

    @Override
    public String getModel() {
        return hardwareModel.getModel();
    }

    public Model getModelType() {
        // Falls back to the hardware model string while the UI model has not been created yet, so
        // this can be called early.
        if (uiModel == null) {
            return Model.getModel(hardwareModel.getModel());
        } else {
            return uiModel.getModelType();
        }
    }

    public L2DataFormat getNewDataFormat() {
        return uiModel.getNewDataFormat();
    }

    public int getNumberOfChannels() {
        return getChannelList().size();
    }

    public double getOffsetFromUtc() {

        return getParameters().getOffsetFromUTC();
    }

    public L2OutputFormat getOutputFormat() {
        return uiModel.getOutputFormat();
    }

    public L2Parameters getParameters() {
        return uiModel.getParameters();
    }

    public String getPCBVersion() {
        return uiModel.getPCBVersion();
    }

    public String getPort() {
        return hardwareModel.getPort();
    }

    public L2Power.Source getPowerSource() {
        return uiModel.getPowerSource();
    }

    public double getPressureParameter() {
        return getParameters().getPressure();
    }

    public long getPreviousSamplingPeriod() {
        // The value is cached the first time it is read. A non-positive logging period becomes a
        // 1000 ms default. Later changes to the logging period do not refresh it.
        if (previousSamplingPeriod == null) {
            previousSamplingPeriod = getLoggingSamplingPeriod();
            if (previousSamplingPeriod <= 0) {
                previousSamplingPeriod = 1000L;
            }
        }
        return previousSamplingPeriod;
    }

    public String getProductCode() {
        // An empty string, rather than an exception, is returned when the UI model is absent.
        return uiModel == null ? "" : uiModel.getProductCode();
    }

    public L2RuskinChannel[] getRangingChannels() {
        return getChannelList().stream().filter(c -> c.isCapableRanging()).toArray(L2RuskinChannel[]::new);
    }

    public String getRealtimeFileLocation() {
        return realtimeFileLocation;
    }

    public RegimesSamplingSchedule getRegimesInformation() {
        return uiModel.getRegimesInformation();
    }

    public String getRegulatorIconToolTip() {
        if (!hasRegulatorPower()) {
            return "This parameter does not exist on the instrument";
        } else if (isRegulatorPowerValid()) {
            return "The system indicates a voltage high enough to sustain a deployment";
        } else {
            return "The system indicates the voltage is too low to sustain a deployment";
        }
    }

    public double getRegulatorPower() {
        return uiModel.getRegulatorPower();
    }

    @Override
    public int getRPCPort() {
        // No RPC port applies to this model, so 0 is returned.
        return 0;
    }

    public double getSalinityParameter() {
        return getParameters().getSalinity();
    }

    public int getSamplesInMemory() throws RBRFatalException, RBRErrorException {
        int numInstrumentChannels = getInstrumentChannels().length;
        // An instrument with no channels would otherwise divide by zero below.
        if (numInstrumentChannels == 0) {
            LOG.error("Instrument does not have any channels: " + getInstrumentNameSerialNumberIdentifier());
            return 0;
        } else {
            // Takes away the header and 4 more bytes, then divides by 4 bytes per channel per
            // sample. Example: 1004 used bytes, header 0, 2 channels gives (1004 - 0 - 4) / 8 =
            // 125 samples.
            return (int) (((getMemoryUsed() - getMemoryHeaderLength() - 4) / (4 * (numInstrumentChannels))));
        }
    }

    public SamplingMode getSamplingMode() {
        return uiModel.getSamplingMode();
    }

    public long getScheduleBatteryEstimate() {
        return batteryEstimate;
    }

    public String getScheduleCheckText() {
        return parameterCheckText;
    }

    public ParameterCheck getScheduleCheckValue() {
        return parameterCheckValue;
    }

    public String[] getSensors() {
        return getChannelList().stream().map(IRuskinChannel::getSensorModel).toArray(String[]::new);
    }

    public long getScheduleMemoryEstimate() {
        return memoryEstimate;
    }

    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return uiModel.getSerialAuxSettings();
    }

    public int getSerialConnectionSpeed() {
        return uiModel.getSerialConnectionSpeed();
    }

    @Override
    public String getSerialID() {
        return hardwareModel.getSerialID();
    }

    public L2SerialMode getSerialMode() {
        return uiModel.getSerialMode();
    }

    public String[] getSerialModeOptions() {
        // Instruments without a selectable serial mode only ever offer RS232.
        if (!hasSerialMode()) {
            String rs232 = L2SerialMode.RS232.getUIText();
            return new String[] {rs232};
        }
        List<String> serialModeStrings = getSupportedSerialModes();
        return serialModeStrings.toArray(new String[serialModeStrings.size()]);
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public long getSimulationSamplingPeriod() {
        return uiModel.getSimulationSamplingPeriod();
    }

    @Override
    public SleepStatus getSleepStatus() {
        LOG.info("NOT IMPLEMENTED");
        return null;
    }

    public double getSpecificConductivityCoefficientParameter() {
        return getParameters().getSpecificConductivityCoefficient();
    }

    public boolean getStartNow() {
        return uiModel.getStartNow();
    }

    public Status getStatus() {
        return new ClientL2ModelValidator<>().validate(this);
    }

    public Sample[] getStreamedData(long latestTime) {
        return hardwareModel.getStreamedData(latestTime);
    }

    private int getStreamingBytesPerSecond() {
        int bytesPerSample = getOutputFormat().getExpectedSampleLength(getStreamingChannels());
        double samplesPerSecond = 1;
        switch (getSamplingMode()) {
        case DUAL_SYNCHRONIZED_DATA:
        case DUAL_SYNCHRONIZED_SAMPLING:
            // Burst modes stream at the burst interval, not at the logging period.
            samplesPerSecond = 1000.0 / getBurstingInterval(); // Number of samples streamed per second.
            break;
        case REGIMES:
            // Uses the fastest regime, which means the smallest period. With no regimes it falls
            // back to 1000 ms, that is one sample per second.
            samplesPerSecond =
                    1000.0 / getRegimesInformation().getRegimes().stream()
                            .mapToDouble(r -> r.getSamplingPeriod().longValue()).min().orElse(1000.0);
            break;
        case DIRECTIONAL:
            samplesPerSecond = 1000.0 / getDirectionalSamplingInformation().getFastPeriod().longValue();
            break;
        case NORMAL_USER:
        case SIMULATION:
        case CONTINUOUS_SMART:
            samplesPerSecond = 1000.0 / getLoggingSamplingPeriod();
            break;
        // Any other mode keeps the default of one sample per second.
        default:
        }
        // Rounded up so that the bandwidth needed is never underestimated.
        return (int) Math.ceil(bytesPerSample * samplesPerSecond);
    }

    public L2RuskinChannel[] getStreamingChannels() {
        ArrayList<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
        for (L2RuskinChannel channel : hardwareModel.getChannels()) {
            if (channel.canStream()) {
                channels.add(channel);
            }
        }
        return channels.toArray(new L2RuskinChannel[channels.size()]);
    }

    public Battery[] getSupportedInternalSourceOptions() {
        return uiModel.getSupportedInternalSourceOptions();
    }

    public Battery[] getSupportedExternalSourceOptions() {
        return uiModel.getSupportedExternalSourceOptions();
    }

    public L2DataFormat[] getSupportedDataFormats() {
        return uiModel.getSupportedDataFormats();
    }

    public L2OutputFormat[] getSupportedOutputFormats() {
        return uiModel.getSupportedOutputFormats();
    }

    public SubSecondPeriod[] getSupportedRates() {
        // Continuous sampling takes its rates from a separate list.
        if (SamplingMode.CONTINUOUS.equals(getSamplingMode())) {
            return uiModel.getContinuousSamplingRates();
        } else {
            return uiModel.getSupportedRates();
        }

    }

    public SubSecondPeriod[] getSupportedRates(boolean reverse) {
        if (!reverse) {
            return getSupportedRates();
        }
        // The array is cloned before being reversed in place through the Arrays.asList view, so
        // the array held by the UI model is not changed.
        SubSecondPeriod[] rates = getSupportedRates().clone();
        Collections.reverse(Arrays.asList(rates));
        return rates;
    }

    public SubSecondPeriod[] getSupportedRates(SamplingMode samplingMode) {
        // Unlike the no-argument version, this checks the mode passed in through
        // isContinuousSampling() and not the current mode.
        if (samplingMode.isContinuousSampling()) {
            return uiModel.getContinuousSamplingRates();
        } else {
            return getSupportedRates();
        }
    }

    public int[] getSupportedSerialConnectionRates() {
        int[] bauds = uiModel.getSupportedSerialConnectionRates();

        int[] filtered = bauds;

        // The two Coda variants have their 1200 and 2400 baud entries taken out before sorting.
        if (this.getDescription().isCodaChla() || this.getDescription().isCodaTu()) {
            // Coda ChlA and Tu do not support 1200 and 2400 baud.
            filtered = Arrays.stream(bauds).filter(r -> r != 1200 && r != 2400).toArray();
        }

        // The result is always sorted fastest first, whatever order the UI model supplies.
        int[] sorted = BaudUtility.sortDescending(filtered);
        return sorted;
    }

    public List<Integer> getSupportedSerialConnectionRatesList() {
        return Arrays.stream(getSupportedSerialConnectionRates()).boxed().collect(Collectors.toList());
    }

    public List<String> getSupportedSerialModes() {
        return uiModel.getSupportedSerialModes();
    }

    public int getSVNVersion() {
        return uiModel.getSVNVersion();
    }

    public int getSystemLatency() {
        return uiModel.getLatency();
    }

    public double getTemperatureParameter() {
        return getParameters().getTemperature();
    }

    public L2ThresholdingInformation getThresholdingInformation() {
        return uiModel.getThresholdingInformation();
    }

    public long getTime() throws RBRErrorException {
        return hardwareModel.getTime();
    }

    public long getTimeOrCurrent() {
        long time = 0;
        try {
            // Only RBRInstrumentException is caught here. Any other RBRErrorException that is not
            // an RBRInstrumentException goes on to the caller.
            time = getTime();
        } catch (RBRInstrumentException e) {
            LOG.error(String.format("Failed to get time from instrument: %s. Using local time instead.", e.getMessage()));
            // On failure the host clock is used, so the result may not match the instrument's
            // clock.
            time = System.currentTimeMillis();
        }
        return time;
    }

    public L2TwistActivationInformation getTwistActivationInformation() {
        return uiModel.getTwistActivationInformation();
    }

    public double getUploadProgress() {
        return uploadProgress;
    }

    public int getUploadTimeRemaining() {
        return uploadTimeRemaining;
    }

    public double getUsedInternalBatteryCapacity() {
        return uiModel.getUsedInternalBatteryCapacity();
    }

    public double getUsedExternalCapacity() {
        return uiModel.getUsedExternalCapacity();
    }

    public int getUserPeriodLimit() {
        return uiModel.getUserPeriodLimit();
    }

    public L2RuskinChannel[] getVoltageChannels() {
        return getChannelList().stream().filter(c -> c.isVoltageChannel()).toArray(L2RuskinChannel[]::new);
    }

    @Subscribe
    public void handleLoggerCalibrationChange(LoggerCalibrationChangedEvent event) {
        // Events for other instruments are ignored, and so are events that arrive before the UI
        // model exists.
        if (event.getSerialId().equals(getSerialID()) && uiModel != null) {
            uiModel.updateCalibrationCoefficientsFromHWDescription();
            // Listeners are told about the new coefficients as a user change.
            notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        }
    }

    public boolean hasAtmosphereParameter() {
        return getParameters().hasAtmosphere();
    }

    @Subscribe
    public void handle(LoggerCommandStatusEvent event) throws Exception {
        if (event.isInstrument(getSerialID())) {
            if (!event.isSuccessStatus()) {
                // Only failed commands for this instrument are shown to the user; successes are
                // silent.
                UserNotification.error("Logger command failed", event.getStatusMessage());
            }
        }
    }

    public boolean hasAggregateSampling() {
        return uiModel.hasAggregateSampling();
    }

    public boolean hasAveraging() {
        return uiModel.hasAveraging();
    }

    public boolean hasCalibrationChange() {
        return getChannelList().stream().anyMatch(L2RuskinChannel::hasCalibrationChanged);
    }

    public boolean hasAverageSoundSpeedParameter() {
        return getParameters().hasAverageSoundSpeed();
    }

    public boolean hasConductivityParameter() {
        return getParameters().hasConductivity();
    }

    public boolean hasDensityParameter() {
        return getParameters().hasDensity();
    }

    public boolean hasPressureParameter() {
        return getParameters().hasPressure();
    }

    public boolean hasRemainingPowerCapacity() {
        return uiModel.hasRemainingPowerCapacity();
    }

    public boolean hasQuartzPressureChannels() {
        List<L2RuskinChannel> channels = getChannelList();
        return channels.stream().anyMatch(c -> c.isBPRChannel() || c.isFREQChannel());
    }

    public boolean hasStateChanged() {
        try {
            // A state that has never been read counts as changed. Each call asks the hardware
            // again but does not update lastKnowState, which only getInstrumentState() does.
            return (lastKnowState == null || lastKnowState != hardwareModel.getInstrumentState()) ? true : false;
        } catch (RBRInstrumentException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            // Errors while reading the state are logged and reported as no change.
            return false;
        }
    }

    public boolean requiresBPRChannelConfiguraiton() {
        return Arrays.asList(getChannels()).stream().anyMatch(chan -> chan.getSensor() instanceof L2BPRParosSensor);
    }

    public boolean hasBursting() {
        return uiModel.hasBursting();
    }

    public boolean hasConfirmation() {
        return uiModel.hasConfirmation();
    }

    public boolean hasExternalPower() {
        return uiModel.hasExternalPower();
    }

    public boolean hasFastAveraging() {
        return uiModel.hasFastAveraging();
    }

    public boolean hasFastBursting() {
        return uiModel.hasFastBursting();
    }
}
