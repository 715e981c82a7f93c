package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.DecimalFormatter;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    private final EventManager eventManager = new EventManager(this);

    protected final DecimalFormatter decimalFormatter = new DecimalFormatter();

    protected final InstrumentDownloader downloader = new InstrumentDownloader();

    /**
     * Runs all commands, accepts locks, handles responses
     */
    protected L2CommandHandler commandhandler;

    /**
     * The description to be used while configuring and operating
     * The gui should never modify this directly, but instead create its own and submit them to this instrument.
     */
    protected L2Description description;

    /**
     * Stays true until setConfirmation copies the UI's confirmation setting.
     */
    protected boolean expectResponseFromSetCommands = true;

    protected final InstrumentLock instrumentLock = new InstrumentLock();

    /**
     * Whether the instrument used supports setting channel status.
     */
    protected boolean hasChanelStatusCommand = false;

    /**
     * Hardware thread will stop checking lock when this boolean is true.
     */
    protected boolean isUpgradingFEFirmware = false;

    public void resetCommandHandler() {
        this.commandhandler = null;
    }

    protected void resetLock() {
        this.instrumentLock.resetLock();
    }
    
    protected void resetLockMonitor() {
        // The monitor asks these callbacks, so it can skip locking during a firmware upgrade or
        // while the FSM is paused.
        instrumentLock.resetMonitor(description.getSerialID(), new InstrumentLock.LockMonitorCallback() {
            @Override
            public boolean isUpgradingFirmware() {
                return PhysicalL2.this.isUpgradingFEFirmware;
            }

            @Override
            public boolean isFsmPaused() {
                return PhysicalL2.this.isFsmPaused();
            }

            @Override
            public void lock() throws Exception {
                PhysicalL2.this.lock();               
            }
        });
    }

    protected boolean setAltitude(L2Description uiDescription) throws InstrCommException {
        // Altitude is written here only in WAVE mode with an altitude set. The description changes
        // only after a successful write.
        if (uiDescription.hasInstrumentAltitude() && uiDescription.getSamplingMode().equals(SamplingMode.WAVE)) {
            if (!writeValueToLogger("altitude", decimalFormatter.format(uiDescription.getInstrumentAltitude(), 2), expectResponseFromSetCommands, false, false)) {
                return false;
            }
            description.setInstrumentAltitude(uiDescription.getInstrumentAltitude());
        }
        return true;
    }

    public void resumeFsm() {
        getServer().resumeFsm();
    }

    /**
     * Synchronized so that fetching and parsing a sample do not interleave with another
     * synchronized call on this instrument.
     */
    @Override
    public synchronized Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
        return parseIncomingData(fetchSampleFromLogger(), true);
    }

    protected boolean setAveragePermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableAveraging()) {
            return true;
        }

        boolean success = true;
        // Only permissions that differ from the description are written. Because of &=, the second
        // write is still attempted after the first fails.
        if (description.isAveragingAllowed() != permissions.isAveragingAllowed()) {
            success &= setPermission(permissions.isAveragingAllowed(), "average");
        }

        if (description.isFastAverageAllowed() != permissions.isFastAverageAllowed()) {
            success &= setPermission(permissions.isFastAverageAllowed(), "fastaverage");
        }
        return success;
    }

    protected boolean setAveragingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableAveraging()) {
            return true;
        }
        return setPermission(permissions.isAveragingAllowed(), "averaging");
    }

    protected boolean setAveragingDetails(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasAveraging()) {
            // The interval sent to the logger is the logging sampling period, while the
            // description keeps the UI's bursting interval.
            long interval = uiDescription.getLoggingSamplingPeriod();
            long count = uiDescription.getBurstingCount();

            Map<String, String> map = new HashMap<>();
            // The state is on only for AVERAGE or TIDE, and count and interval are sent only in
            // those modes.
            map.put("state", State.getState(uiDescription.getSamplingMode().equals(SamplingMode.AVERAGE) || uiDescription.getSamplingMode().equals(SamplingMode.TIDE)));
            if (uiDescription.getSamplingMode().equals(SamplingMode.AVERAGE) || uiDescription.getSamplingMode().equals(SamplingMode.TIDE)) {
                map.put("count", Long.toString(count));
                map.put("interval", Long.toString(interval));
            }
            if (!writeMapToLogger("averaging", map)) {
                return false;
            }
            description.setBurstingCount(uiDescription.getBurstingCount());
            description.setBurstingInterval(uiDescription.getBurstingInterval());
        }
        return true;
    }

    protected boolean setBurstingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableBursting()) {
            return true;
        }
        return setPermission(permissions.isBurstingAllowed(), "bursting");
    }

    protected boolean setBurstPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableBursting()) {
            return true;
        }

        boolean success = true;
        // Each permission is written only when it differs; both writes are attempted, and the
        // result is false if either fails.
        if (permissions.isBurstingAllowed() != description.isBurstingAllowed()) {
            success &= setPermission(permissions.isBurstingAllowed(), "burst");
        }

        if (permissions.isFastBurstAllowed() != description.isFastBurstAllowed()) {
            success &= setPermission(permissions.isFastBurstAllowed(), "fastburst");
        }
        return success;
    }

    protected boolean setBurstingDetails(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasBursting()) {
            Map<String, String> map = new HashMap<String, String>();
            // The state is on only for BURST or WAVE, and count and interval are sent only then.
            map.put("state", State.getState(uiDescription.getSamplingMode().equals(SamplingMode.BURST) || uiDescription.getSamplingMode().equals(SamplingMode.WAVE)));
            if (uiDescription.getSamplingMode().equals(SamplingMode.BURST) || uiDescription.getSamplingMode().equals(SamplingMode.WAVE)) {
                map.put("count", String.valueOf(uiDescription.getBurstingCount()));
                map.put("interval", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
            }
            if (!writeMapToLogger("bursting", map)) {
                return false;
            }
            description.setBurstingCount(uiDescription.getBurstingCount());
            description.setBurstingInterval(uiDescription.getBurstingInterval());

            // Altitude is formatted to 2 decimals, so 12.345 is sent as about 12.35, depending on
            // the formatter's rounding.
            if (uiDescription.hasInstrumentAltitude()) {
                if (!writeValueToLogger("altitude", decimalFormatter.format(uiDescription.getInstrumentAltitude(), 2), expectResponseFromSetCommands)) {
                    return false;
                }
                description.setInstrumentAltitude(uiDescription.getInstrumentAltitude());
            }
        }
        return true;
    }
    
    public boolean setBaudRate(int connectionSpeed) throws RBRIllegalArgumentException, InstrCommException {
        
        // if link over wifi, baudrate should be set on the protocol level
        if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {       
            // Nothing is sent when the transport already runs at the requested speed.
            if(getTransportBaud()==connectionSpeed) {
                LOG.info("Baud rate already set to " + connectionSpeed);
                return true;
            }

            //sending command to logger to set baudrate
            writeValueToLogger("baudrate", Integer.toString(connectionSpeed), false);

            //give logger a chance to respond to new baudrate
            try {
                // Waits a multiple of the general timeout, scaled by the current (old) transport
                // baud, so the logger can answer at the old rate before the port switches.
                Thread.sleep(BaudUtility.getResponseTimeMultiplier(((RS232Transport)getTransport()).getBaud())*getCommandHandler().getGeneralTimeout());
            } catch (InterruptedException e1) {
                LOG.error(e1.getMessage());
            }

            //set new baudrate on RS232 transport
            try {
                ((RS232Transport)getTransport()).setBaud(connectionSpeed);
            } catch (IOException e) {
                LOG.error("Cannot set Serial Port Baud Rate to: " + Integer.toString(connectionSpeed));
            }

            // Drops bytes received during the switch, which may have been read at mismatched
            // rates.
            getCommandHandler().purgeRX();

            // The read-back runs at the new rate, and the description is updated only if the
            // logger reports the requested speed. Integer.parseInt throws NumberFormatException on
            // a non-numeric reply.
            if (Integer.parseInt(readValueFromLogger("baudrate"))==connectionSpeed) {
                LOG.info("baudrate was set correctly");
                description.setSerialConnectionSpeed(connectionSpeed);
                getCommandHandler().purgeRX();
            } else {
                LOG.warn("baudrate was not set correctly");
                getCommandHandler().purgeRX();
            }
        
        } else {
            // Over a non-serial link only the logger setting changes; the transport itself is left
            // untouched.
            if (!writeValueToLogger("baudrate", Integer.toString(connectionSpeed), expectResponseFromSetCommands)) {
                return false;
            }
            description.setSerialConnectionSpeed(connectionSpeed);
        }
        
        return true;
    }

    protected void checkCorrectionChannelSettings(IL2Calibration calibration) throws InstrCommException {
        // Customer runs, calibrations needing no correction channels, and single-channel
        // instruments skip this check.
        if (RuntimeOptions.isCustomer() || !calibration.isCorrectionChannelsRequired() || description.getChannels().length == 1) {
            return;
        }

        //correction channels are already assigned
        for (int correctionChannelIndex : calibration.getCorrectionChannelIndices()) {
            // A positive index means a correction channel is already assigned, so no check is
            // needed.
            if (correctionChannelIndex > 0) {
                return;
            }
        }

        boolean hasPressureChannel = description.getChannelsAsList().stream().anyMatch(c -> c.isPressureChannel());
        boolean hasTemperatureChannel = description.getChannelsAsList().stream().anyMatch(c -> c.isTemperatureChannel());
        // An order of 0 or more means a correction is required; a negative order means none.
        boolean requiresTemperatureChannelCorrection = calibration.getTemperatureOrder() >= 0;
        boolean requiresPressureChannelCorrection = calibration.getPressureOrder() >= 0;

        //the channel needed for the correction is not present, nothing can be assigned
        if ((requiresTemperatureChannelCorrection && !hasTemperatureChannel) || (requiresPressureChannelCorrection && !hasPressureChannel)) {
            return;
        }

        String message = "Correction channel assignements are missing for channel " + calibration.getChannelIndex();
        LOG.error(message);
        // Throws rather than returning false, so the caller's catch block rereads the calibration
        // before rethrowing.
        throw new InstrCommConfigurationException(null, 0, message);
    }

    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        LOG.info("setCalibrations: ");
        try {
            // Runs before any write, so a missing assignment leaves the logger's coefficients
            // untouched.
            checkCorrectionChannelSettings(calibration);

            if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length != 0) {
                // Coefficients are written in the order core ("c"), correction ("x"), then
                // correction channel indices ("n"). Null or empty arrays are skipped.
                if (!writeCoefficients(calibration.getCoreCoefficients(), calibration.getCalibrationTime(), "c", calibration.getChannelIndex())) {
                    // After a partial write the calibration is read back, so the description
                    // reflects what the logger actually holds.
                    readCalibrationInformation();
                    return false;
                }
            }

            if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length != 0) {
                if (!writeCoefficients(calibration.getCorrectionCoefficients(), calibration.getCalibrationTime(), "x", calibration.getChannelIndex())) {
                    readCalibrationInformation();
                    return false;
                }
            }

            if (calibration.getCorrectionChannelIndices() != null && calibration.getCorrectionChannelIndices().length != 0) {
                if (!writeCoefficients(calibration.getCorrectionChannelIndices(), calibration.getCalibrationTime(), "n", calibration.getChannelIndex())) {
                    readCalibrationInformation();
                    return false;
                }
            }

            // Same 1-based mapping: channel index 1 stores into element 0.
            description.getChannels()[calibration.getChannelIndex() - 1].setCalibration(calibration);
            // The local description, the calibrated flag and the event all change only after every
            // write succeeds.
            calibration.setIsCalibrated(true);
            eventManager.post(new LoggerCalibrationChangedEvent(this, description.getSerialID()));
            return true;
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            readCalibrationInformation();
            throw e;
        }
    }

    @Override
    public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws InstrCommException {
        // Stops at the first failure. Calibrations written before it stay on the logger.
        for (IL2Calibration calibration : calibrations) {
            if (!setCalibrationCoefficients(calibration)) {
                return false;
            }
        }
        return true;
    }

    protected void setChannelStatus(L2RuskinChannel channel) throws InstrCommException {
        if (!hasChanelStatusCommand) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        L2RuskinChannel hardwareChannel = description.getChannel(channel.getIndex());

        // XOR writes the factory status only when the concealed flag differs between the requested
        // channel and the hardware copy.
        if (channel.isStatusConcealed() ^ hardwareChannel.isStatusConcealed()) {
            map.put("status", channel.getFactoryLoggerStatusString());
            if (!writeMapToLogger("channel", channel.getIndex(), map, false, true)) {
                readChannelInformation();
                return;
            }
        }

        map.clear();

        // The enabled flag is written only for visible channels, and only when it differs from the
        // hardware copy.
        if (channel.isStatusVisible() && (channel.isStatusEnabled() ^ hardwareChannel.isStatusEnabled())) {
            map.put("status", channel.getUserLoggerStatusString());
            if (!writeMapToLogger("channel", channel.getIndex(), map, false, true)) {
                readChannelInformation();
            }
        }

        // Runs after both writes, so the hardware copy always takes the requested status bits.
        hardwareChannel.setStatusBits(channel.getStatusBits());
    }

    protected String getLatencyKey() {
        return "latency";
    }

    protected boolean setChannelDetails(L2Description uiDescription) throws InstrCommException {
        uiDescription.updateChannelStatusDetails();

        Map<String, String> map = new HashMap<>();
        for (L2RuskinChannel channel : uiDescription.getChannels()) {
            L2RuskinChannel hardwareChannel = description.getChannel(channel.getIndex());
            setChannelStatus(channel);

            map.clear();
            //derived channels are only configured when the output format is calibrated
            final boolean channelIsDerivedAndRBRFetchModeIsOff = channel.isDerived() && !uiDescription.getOutputFormat().isCalibrated();
            if (channelIsDerivedAndRBRFetchModeIsOff) {
                continue;
            }

            if (channel.isCapableRanging()){
                L2RangingInformation.RangingMode r = channel.getRangingMode();
                Float g = channel.getRangingGain();                
                
                // Automatic ranging sends the mode name in lower case, and Locale.ROOT keeps that
                // lowercasing independent of the default locale. Manual ranging sends the gain
                // value instead.
                map.put("gain", channel.isRangingAutomatic() ? r.getName().toLowerCase(Locale.ROOT) : g.toString());

                hardwareChannel.setRangingMode(r);
                hardwareChannel.setRangingGain(g);

                // An empty map short-circuits the write. On a failed write the channel information
                // is read back so the description matches the hardware again.
                if (!(map.isEmpty() || writeMapToLogger("channel", channel.getIndex(), map, false, true))) {
                    readChannelInformation();
                    return false;
                }
            }

            map.clear();

            // Channel indices are 1-based, so index 3 reads array element 2.
            if (description.getChannels()[channel.getIndex()-1].getLatency() != channel.getLatency()) {
                map.put(getLatencyKey(), Integer.toString(channel.getLatency()));
                hardwareChannel.setLatency(channel.getLatency());
            }

            if (!(map.isEmpty() || writeMapToLogger("channel", channel.getIndex(), map, false, true))) {
                readChannelInformation();
                return false;
            }

            //if channel is a parossensor, we can adjust the integration time
            if (channel.getSensor() instanceof L2BPRParosSensor) {
                L2BPRParosSensor bpr = (L2BPRParosSensor) channel.getSensor();
                map.clear();
                map.put("integrationtime", Integer.toString(bpr.getSettings().getIntegrationTime()));
                map.put("sensorsettling", Integer.toString(bpr.getSettings().getSensorSettlingTime()));
                hardwareChannel.setSensor(bpr);
                // Holding the command handler's monitor keeps other senders, such as the lock
                // thread, from sending between building the map and writing it.
                synchronized (getCommandHandler()) {//need to block sends, others may try to send between map construction and actual send, for example a lock thread
                    if (!(map.isEmpty() || writeMapToLogger("bpr", channel.getIndex(), map, false, true))) {
                        readChannelInformation();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected boolean setChannels(final L2Description newDescription) throws InstrCommException {
        AbstractFEModule[] modules = newDescription.getConfiguredModules();
        int[] oldAddresses = getChannelAddresses();
        int[] newAddresses = getEnabledChannelAddresses(modules);

        resetChannelLabels();

        // Arrays.equals is order-sensitive, so a reordering of the same addresses also counts as a
        // critical change.
        boolean criticalChange = !Arrays.equals(oldAddresses, newAddresses);
        if (criticalChange) {

            // Unneeded channels are removed first, then missing ones added, and the result is
            // ordered last. Each step returns false and stops the rest on failure.
            if (!removeUnecessaryChannels(oldAddresses, newAddresses)) {
                return false;
            }

            if (!addMissingChannels(oldAddresses, newAddresses)) {
                return false;
            }

            if (!orderChannels(newAddresses)) {
                return false;
            }
        }

        updateMutliSerialConfiguration(modules);

        for (AbstractFEModule module : modules) {
            if (!writeChannelDetails(module)) {
                return false;
            }
            writeFETable(module);
        }

        // Channel information is reread after the details are written, so the status step and the
        // calibration step compare against the hardware's state.
        readChannelInformation();

        if (description.isCapableChannelStatus() ) {
            if (!writeChannelStatus(modules)) {
                return false;
            }
        }

        // Factory calibrations are read back from the logger and then completed with module
        // defaults before being written.
        IL2Calibration[] factoryCalibrationInformation = readFactoryCalibrationInformation();
        return setFactoryCalibrationInformation(factoryCalibrationInformation, newDescription.getConfiguredModules());
    }

    protected boolean setConfirmation(L2Description uiDescription) throws InstrCommException {
        if (uiDescription.hasConfirmation()) {
            if (description.isConfirmationEnabled() != uiDescription.isConfirmationEnabled()) {
                if (!writeStateToLogger("confirmation", uiDescription.isConfirmationEnabled(), expectResponseFromSetCommands)) {
                    return false;
                }
            }
        }
        // Set even when the UI description has no confirmation setting. Every later set command
        // uses this flag to decide whether to wait for a reply.
        expectResponseFromSetCommands = uiDescription.isConfirmationEnabled();
        return true;
    }

    protected boolean setDirectionalSamplingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (permissions.isCapableDirectionalSampling() && permissions.isDirectionalSamplingAllowed() != description.isDirectionalSamplingAllowed()) {
            return setPermission(permissions.isDirectionalSamplingAllowed(), "ddsampling");
        }
        return true;
    }

    @Override
    public void setDownloadFailed(String string) {
        downloader.setDownloadFailed(string);
    }

    public boolean setExternalDetails(L2Description newDescription) throws InstrCommException {
        // Each streaming permission is written only when the instrument is capable of it and the
        // value differs. The description is updated only after a successful write.
        if (newDescription.isCapableUSBStreaming() && newDescription.isUSBStreamingAllowed() != description.isUSBStreamingAllowed()) {
            if (!setPermission(newDescription.isUSBStreamingAllowed(), "streamusb")) {
                return false;
            }
            description.setHasUSBStreaming(newDescription.isUSBStreamingAllowed());
        }

        if (newDescription.isCapableSerialStreaming() && newDescription.isSerialStreamingAllowed() != description.isSerialStreamingAllowed()) {
            if (!setPermission(newDescription.isSerialStreamingAllowed(), "streamserial")) {
                return false;
            }
            description.setHasRS232Streaming(newDescription.isSerialStreamingAllowed());
        }
        return true;
    }

    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... modules) {
        for (AbstractFEModule module : modules) {
            if (module.getChannel().getIndex() == channelIndex) {
                return getDefaultCalibration(module);
            }
        }
        return null;
    }

    protected IL2Calibration getDefaultCalibration(AbstractFEModule module) {
        // Fills in the module channel's default calibration lazily, which changes that channel's
        // state on first use.
        if (module.getChannel().getCalibration() == null) {
            module.getChannel().updateDefaultCalibration(module.getTypeString(), module.getHardwareVersion());
        }
        return module.getChannel().getCalibration();
    }

    public boolean setFactoryCalibrationInformation(IL2Calibration[] calibrationInformation, AbstractFEModule[] modules) throws InstrCommException {
        for (IL2Calibration calibration : calibrationInformation) {
            // Default calibrations take their time and coefficients from the matching module's
            // default. If no module has that channel index, the calibration is left as it is.
            if (calibration.isDefault()) {
                IL2Calibration defaultCalibrationForModule = getDefaultCalibrationForModule(calibration.getChannelIndex(), modules);

                if (defaultCalibrationForModule != null) {
                    calibration.setCalibrationTime(defaultCalibrationForModule.getCalibrationTime());
                    calibration.setCoreCoefficients(defaultCalibrationForModule.getCoreCoefficients());
                    calibration.setCorrectionCoefficients(defaultCalibrationForModule.getCorrectionCoefficients());
                }
            }

            // Correction channels are configured only when indices are present.
            if (calibration.getCorrectionChannelIndices() != null) {
                configureCorrectionChannels(calibration, modules);
            }
        }
        return setCalibrationCoefficients(calibrationInformation);
    }

    public boolean setFastContinuousPermission(SamplingPermissions permissions) throws InstrCommException {
        if (permissions.isCapableFastContinuous() && permissions.isFastContinuousAllowed() != description.isFastContinuousAllowed()) {
            return setPermission(permissions.isFastContinuousAllowed(), "fastcontinuous");
        }
        return true;
    }

    public boolean setFastSamplingPermission(SamplingPermissions permissions) throws InstrCommException {
        if (!permissions.isCapableFastContinuous()) {
            return true;
        }
        if (setPermission(permissions.isFastContinuousAllowed(), "fastsampling")) {
            readFastSamplingDetails();
        }
        return false;
    }

}
