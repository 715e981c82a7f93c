package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.ClockCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.dto.calibration.CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.ChannelDTO;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportEnum;
import com.jalrivio.ruskin.server.transports.TransportState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument,
        TransportControlListener, CommandTransport, Gen4Commands {

    private final static Logger LOG = Logger.getLogger(PhysicalGen4.class);
    private final static Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();

    private final static List<String> NO_KEYS = Collections.emptyList();
    private final static Map<String, String> NO_PARAMS = Collections.emptyMap();

    protected final InstrumentDownloader downloader = new InstrumentDownloader();

    private volatile Thread passthroughThread;

    /**
     * A facade around data returned or set by the instrument
     */
    protected Gen4Description description;

    /**
     * Activates/deactivates expecting a response for the set commands.
     */
    protected boolean expectResponseFromSetCommands = true;

    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    protected void captureTransportControl() {
        resetLock();
        resetLockMonitor();
        getServer().resumeFsm();
    }

    protected void releaseTransportControl() {
        killLockMonitor();
        getServer().pauseFsm();
    }

    /*
     * Internal helper functions
     */

    @Override
    public String sendTerminalCommand(String command) {
        // Holding the command handler's lock keeps this exchange from interleaving with other
        // commands on the same handler.
        synchronized (getCommandHandler()) {
            try {
                // The pattern captures a single line ending in CR LF.
                return getCommandHandler().readTerminalResponse(command, "(.*)\r\n");
            } catch (InstrCommException e) {
                // Errors are returned as text instead of thrown, so terminal callers always get a
                // string back.
                return String.format("Error sending command to logger [%s] : %s", command,
                        e.getMessage());
            }
        }
    }

    protected boolean changeBaud(int newBaud) throws RBRIllegalArgumentException, InstrCommException {
        //Did we actually change baud?
        if (getTransportBaud() == newBaud) {
            // Returns early when the rate is unchanged, skipping the wait and the purge.
            return true;
        }

        //Have command handler wait for the previous baudrate - some messages will still come through.
        try {
            // Waits for the response window at the old rate so replies still in flight are not
            // read at the new rate; the wait grows as the old baud rate gets slower.
            Thread.sleep(BaudUtility.getResponseTimeMultiplier(getTransportBaud()) * getCommandHandler()
                    .getGeneralTimeout());
        } catch (InterruptedException e1) {
            LOG.error(e1.getMessage());
        }

        try {
            // A failure to switch the port is only logged, and the method still goes on to read at
            // whatever rate the port is left at.
            setTransportBaud(newBaud);
        } catch (IOException e) {
            LOG.error(String.format("Cannot set Serial Port Baud Rate to %d: %s", newBaud, e.getMessage()));
        }

        //Clear junk from serial port as we may have grabbed something outside of the new handler listening group
        purgeReceiver();

        //Read back the serial details at the new rate.
        readSerialDetails();

        // Always true once past the early return, even if the port could not be switched.
        return true;
    }

    /**
     * Sets the transport to the maximum baud rate.
     */
    protected void setMaximumBaud() {
        try {
            // 115200 is the highest rate used here; failures are logged and the current rate is
            // kept.
            setTransportBaud(115200);
        } catch (IOException e) {
            LOG.error("Cannot set maximum baud: " + e.getMessage());
        }
    }

    /*
     * Interrogation functions
     */

    protected void shutdownInterrogationThread() {
        if (moduleInterrogationThread != null && moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread.shutdown();
        }
    }

    @Override
    public int getCurrentInterrogationAddress() {
        if (moduleInterrogationThread == null) {
            // -1 means no interrogation thread has ever been created.
            return -1;
        }
        return moduleInterrogationThread.getCurrentInterrogationAddress();
    }

    @Override
    public boolean isInterrogatingFEModules() {
        if (moduleInterrogationThread != null && moduleInterrogationThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<AbstractFEModule> getPhysicalModuleList() {
        if (moduleInterrogationThread == null) {
            return Collections.emptyList();
        }
        return moduleInterrogationThread.getPhysicalModuleList();
    }

    @Override
    public List<AbstractFEModule> getSupportingModuleList() {
        if (moduleInterrogationThread == null) {
            // Returns a new mutable list here, unlike the immutable empty list given by
            // getPhysicalModuleList.
            return new ArrayList<>();
        }
        return moduleInterrogationThread.getFEModuleList().stream().filter(module -> !module.supportsChannels())
                .collect(Collectors.toList());
    }

    /*
     * Helper functions
     */

    protected void logLoggerInformation() {
        try {
            logSupportedInstrumentInformation(INSTRUMENT_LOG);
        } catch (Exception e) {
            LOG.error("Error logging instrument information: " + e.getMessage());
        }
    }

    protected boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    protected boolean isDeveloper() {
        return RuntimeOptions.isDeveloper();
    }

    protected boolean isFsmPaused() {
        return getServer().isFsmPaused();
    }

    protected void putLoggerToSleep() {
        try {
            writeToLogger("sleep", false, false);
        } catch (InstrCommException e) {
            LOG.error("Failed to put logger to sleep: " + e.getMessage());
        }
    }

    /**
     * Sends a wake up - useful for headless background wakeups where responses are
     * not needed
     */
    @Override
    public void wakeUp() {
        //Avoid breaking passthrough
        if (isTransportHeldByPassthrough() && Thread.currentThread() != passthroughThread) {
            return;
        }
        try {
            synchronized (getCommandHandler()) {
                getCommandHandler().wakeUp();
            }
        } catch (Exception e) {
        }
    }

    protected boolean supportsChannelStatus() {
        return true;
    }

    @Override
    public void setLoggingEnabled(boolean enable) throws InstrCommException {
        // Gen4 requires the deployment-aware overload, so this signature always throws.
        throw new UnsupportedOperationException("Use setLoggingEnabled(boolean, Deployment) for Gen4");
    }

    @Override
    public boolean setOutputFormat(L2OutputFormat newFormat) throws InstrCommException {
        throw new UnsupportedOperationException("Use setOutputFormat(InstrumentOutputFormat) for Gen4");
    }

    /**
     * Updates the offset from UTC for the given sync type and sets the instrument
     * clock to the current time.
     */
    @Override
    public boolean syncTime(ClockSync syncType) throws RBRIllegalArgumentException, InstrCommException {
        // The UTC offset is updated before the time is formatted, so the new offset applies to the
        // time that is sent.
        updateOffsetFromUTC(syncType);
        return setTime(System.currentTimeMillis());
    }

    @Override
    public boolean updateCalibration(CalibrationDTO calibrationDTO) throws InstrCommException {
        // Always reports success without contacting the instrument.
        return true;
    }

    @Override
    public boolean updateChannel(ChannelDTO channelDTO) throws InstrCommException {
        return true;
    }

    /*
     * Internal helper functions
     */

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression, long timeout)
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            final String commandStr = getCommandHandler().getCommandString(command, NO_KEYS, NO_PARAMS);

            // Waits for up to two lines ending in CR LF; the timeout is narrowed to int, so values
            // above Integer.MAX_VALUE do not survive the cast.
            final String response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, command, (int) timeout,
                    "(.*)\r\n", 2);

            return getCommandHandler().parseKeyValuesFromResponse(commandStr, response);
        }
    }

    /**
     * Sets the factory calibration for each channel. Default calibrations are filled in
     * from the matching module before the calibrations are written to the instrument.
     */
    protected boolean setFactoryCalibrationInformation(IL2Calibration[] calibrationsToSet, AbstractFEModule[] feModules) throws InstrCommException {
        for (IL2Calibration calibration : calibrationsToSet) {
            // If there is no calibration already write the instruments calibration
            if (calibration.isDefault()) {
                IL2Calibration moduleCal = getDefaultCalibrationForModule(calibration.getChannelIndex(), feModules);
                if (moduleCal != null) {
                    calibration.setCoreCoefficients(moduleCal.getCoreCoefficients());
                    calibration.setCorrectionCoefficients(moduleCal.getCorrectionCoefficients());
                    calibration.setCalibrationTime(moduleCal.getCalibrationTime());
                }
            }
            configureCorrectionChannels(calibration, feModules);
        }

        // All calibrations are written in a single call after every entry has been prepared.
        return setCalibrationCoefficients(calibrationsToSet);
    }

    protected void configureCorrectionChannels(IL2Calibration calibration, AbstractFEModule[] feModules) {
        int[] correctionChannelAddresses = null;
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().isEnabled() && module.getChannel().getIndex() == calibration.getChannelIndex()) {
                // The address array is modified in place below, so a module's stored correction
                // addresses get overwritten with channel indices unless
                // getCorrectionChannelAddress returns a fresh copy.
                correctionChannelAddresses = module.getChannel().getCorrectionChannelAddress();
                break;
            }
        }
        if (correctionChannelAddresses == null) {
            // No enabled module matched, so the calibration is given an empty list of correction
            // channels rather than null.
            correctionChannelAddresses = new int[0];
        }

        // Assumes channel indices are 1-based and that feModules is ordered so the module for
        // channel N sits at position N-1; an index of 0 or past the array length throws
        // ArrayIndexOutOfBoundsException.
        L2FactoryChannel channel = feModules[calibration.getChannelIndex() - 1].getChannel();

        // If channel is some sort of statistic channel address is a channel calibration. If not
        // then convert module Address to Channel index.
        if (!channel.isStatisticsChannel()) {
            for (int i = 0; i < correctionChannelAddresses.length; i++) {
                correctionChannelAddresses[i] = convertModuleAddressToChannelIndex(feModules,
                        correctionChannelAddresses[i]);
            }
        }
        calibration.setCorrectionChannelIndices(correctionChannelAddresses);

        configureFactoryCalibrations(calibration, feModules);
    }


    protected void configureFactoryCalibrations(IL2Calibration calibration, AbstractFEModule[] feModules) {
        Map<String, String> coefficientMap = null;
        double[] currentCoreCoefficients = null;
        double[] currentCorrectionCoefficients = null;
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().isEnabled() && module.getChannel().getIndex() == calibration.getChannelIndex()) {
                coefficientMap = module.getChannel().getCoefficients();
                currentCoreCoefficients = calibration.getCoreCoefficients();
                currentCorrectionCoefficients = calibration.getCorrectionCoefficients();
                break;
            }
        }

        // A channel with no matching enabled module, or one with no stored coefficients, leaves
        // the calibration untouched.
        if (coefficientMap == null || coefficientMap.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, String> entry : coefficientMap.entrySet()) {
            final CoefficientGroup coeffGroup = CoefficientNaming.groupForPrefix(entry.getKey()).orElse(null);
            if (coeffGroup == null) {
                continue;
            }

            try {
                // Keys are a one-character group prefix followed by a position, e.g. "c2" gives
                // index 2; a non-numeric suffix is skipped by the catch below, but an index past
                // the array length is not caught.
                final int index = Integer.parseInt(entry.getKey().substring(1));
                if (coeffGroup == CoefficientGroup.CORE) {
                    currentCoreCoefficients[index] = Double.parseDouble(entry.getValue());
                } else if (coeffGroup == CoefficientGroup.CORRECTION) {
                    currentCorrectionCoefficients[index] = Double.parseDouble(entry.getValue());
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
        // The arrays come from the calibration itself and are updated in place, so these setters
        // only write back the same arrays with the parsed values applied.
        calibration.setCoreCoefficients(currentCoreCoefficients);
        calibration.setCorrectionCoefficients(currentCorrectionCoefficients);
    }

    protected int[] getChannelAddresses() {
        return Stream.of(description.getConfiguredModules()).filter(m -> m.getChannel().isEnabled())
                .mapToInt(AbstractFEModule::getAddress).toArray();
    }

    protected int[] getEnabledChannelAddresses(AbstractFEModule[] modules) {
        return Stream.of(modules).filter(m -> m.getChannel().isEnabled())
                .mapToInt(AbstractFEModule::getAddress).toArray();
    }

    /**
     * Check the old channel Addresses against the new channel addresses to see if
     * there are extra hanging around.
     */
    protected boolean removeUnecessaryChannels(int[] oldChannelAddresses, int[] newChannelAddresses)
            throws InstrCommException {
        // For each old channel
        for (final int oldAddress : oldChannelAddresses) {

            // If the address is not in the list of new addresses
            if (!IntStream.of(newChannelAddresses).anyMatch(v -> v == oldAddress)) {

                // Remove it from the old modules
                ChannelCommand.deleteChannel(this, description.getChannel(oldAddress).getLabel(),
                        expectResponseFromSetCommands);
            }
        }
        return true;
    }

    /**
     * Resets the channel labels. Does nothing by default; instruments that need it override this.
     */
    protected void resetChannelLabels() throws InstrCommException {
    }

    @Override
    public boolean writeModuleConfigurationToModuleAddress(int moduleAddress, int newModuleFrequencyTypeConstant, char[] configuration) throws InstrCommException {
        return writeDataToFEModule(moduleAddress, newModuleFrequencyTypeConstant, configuration);
    }

    /**
     * This serves as an empty function. If multi-serial mode is to be reset it should occur through a
     * normal override mechanism.
     */
    protected void updateMutliSerialConfiguration(AbstractFEModule[] newModules) throws InstrCommException {
    }

    /**
     * Read the remaining battery capacity. Does nothing by default; Gen4 instruments should extend
     * this method if appropriate.
     **/
    protected void readRemainingBatteryCapacity() {
    }

    /**
     * Gets the instruments logging state from a feature warning message: true when the message
     * says the feature is enabled.
     */
    protected boolean parseLoggingStateFromWarning(String message) {
        // Locale.ROOT keeps lower-casing stable across default locales.
        if (message != null && message.toLowerCase(Locale.ROOT).contains("enabled")) {
            return true;
        }
        return false;
    }

    /**
     * Checks the correction channel settings of a calibration. Does nothing by default.
     */
    protected void checkCorrectionChannelSettings(IL2Calibration calibration) {
    }

    /**
     * Automatically configures cast detection. Does nothing by default.
     */
    protected void autoConfigureCastDetection(InstrumentDescription uiDescription) {
    }

    /*
     * Data download
     */

    @Override
    public BlockingQueue<ChunkData> getProcessingQueue() {
        return downloader.getProcessingQueue();
    }

    @Override
    public boolean isFullSpeedDownload() {
        return downloader.isFullSpeedDownload();
    }

    /*
     * Gen4 helper functions
     */

    protected boolean isEnabled(Map<String, String> stateMap) {
        if (stateMap == null) {
            return false;
        }

        String state = stateMap.get("state");
        // A null map or a missing "state" key counts as disabled.
        if (state != null && State.isEnabled(state)) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean setIDParameters(InstrumentDescription uiDescription) throws InstrCommException {
        // Serial IDs are zero-padded to six digits, e.g. "1234" becomes "001234"; a non-numeric ID
        // throws NumberFormatException.
        String serialID = String.format("%06d", Integer.parseInt(uiDescription.getSerialID()));
        if (!setSerialId(serialID)) {
            return false;
        }
        if (!setModel(uiDescription.getModel().getName())) {
            return false;
        }
        // The local model is only updated after the instrument has accepted both the serial ID and
        // the model.
        description.setModel(uiDescription.getModel());

        //Update the transport status with the instrument name
        getTransport().setStatus(TransportEnum.CONNECTED, getInstrumentName());

        return true;
    }

    protected IL2Calibration getDefaultCalibration(AbstractFEModule feModule) {
        // A missing calibration is built from the module's type and hardware version, so repeated
        // calls reuse the first default.
        if (feModule.getChannel().getCalibration() == null) {
            feModule.getChannel().updateDefaultCalibration(feModule.getTypeString(), feModule.getHardwareVersion());
        }
        return feModule.getChannel().getCalibration();
    }

    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... feModules) {
        for (AbstractFEModule module : feModules) {
            if (module.getChannel().getIndex() == channelIndex) {
                return getDefaultCalibration(module);
            }
        }
        // Null when no module carries the channel index; callers must check for it.
        return null;
    }

    protected void setTransportState(TransportState state) {
        getTransportService().setState(state);
    }

    protected void setTransportOwner(String newOwner) {
        getTransportService().setOwner(newOwner);
    }

    protected String getLatencyKey() {
        return "latency";
    }

    protected boolean setChannelDetails(InstrumentDescription uiDescription) throws InstrCommException {
        uiDescription.updateChannelStatusDetails();

        Map<String, String> channelParameters = new HashMap<String, String>();
        for (L2RuskinChannel requestedChannel : uiDescription.getChannels()) {
            L2RuskinChannel currentChannel = description.getChannel(requestedChannel.getIndex());

            // Set the channels enabled state
            setChannelStatus(requestedChannel);

            channelParameters.clear();

            //Avoid setting the latency for derived channels
            if (!requestedChannel.isDerived() || uiDescription.getOutputFormat().isCalibrated()) {
                if (requestedChannel.isCapableRanging()) {
                    //Write the ranging mode or gain to the instrument
                    L2RangingInformation.RangingMode rangingMode = requestedChannel.getRangingMode();
                    Float rangingGain = requestedChannel.getRangingGain();
                    // Automatic ranging sends the mode name in lower case; fixed ranging sends the
                    // numeric gain.
                    channelParameters.put("gain",
                            requestedChannel.isRangingAutomatic() ? rangingMode.getName().toLowerCase(Locale.ROOT) :
                                    rangingGain.toString());

                    currentChannel.setRangingMode(rangingMode);
                    currentChannel.setRangingGain(rangingGain);

                    // Write universal channel changes to the instrument
                    if (!channelParameters.isEmpty()
                            && !writeMapToLogger("channel", requestedChannel.getIndex(), channelParameters, false,
                            true)) {
                        // If these updates fail re-read the channel information from the instrument.
                        readChannelInformation();
                        return false;
                    }
                }

                // Update the latency if it has changed
                channelParameters.clear();
                // Latency is written only when it differs from the locally known value, which
                // avoids needless writes to the instrument.
                if (description.getChannels()[requestedChannel.getIndex() - 1].getLatency() != requestedChannel
                        .getLatency()) {
                    channelParameters.put(getLatencyKey(), Integer.toString(requestedChannel.getLatency()));
                    currentChannel.setLatency(requestedChannel.getLatency());
                }
                // Write universal channel changes to the instrument
                if (!channelParameters.isEmpty()
                        && !writeMapToLogger("channel", requestedChannel.getIndex(), channelParameters,
                        false, true)) {
                    readChannelInformation();
                    return false;
                }
            }
        }

        return true;
    }

    public void syncTimeToNow() throws InstrCommException {
        ClockCommand.updateDateTime(this, TimeUtils.formatInstantForGen4Instrument(System.currentTimeMillis(),
                getOffsetFromUTC()), expectResponseFromSetCommands);

        //Throw away the instrument response
        throwAwayKey();
    }

    private boolean setSerialBaudRate(Gen4Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        if (LinkCommand.writeSerial(this, uiDescription.getSerialConnectionSpeed(), uiDescription.getSerialMode(), true)
                && changeBaud(uiDescription.getSerialCommunication().getBaudRate())) {
            description.setSerialConnectionSpeed(uiDescription.getSerialConnectionSpeed());
            description.setSerialMode(uiDescription.getSerialMode());

            return true;
        }
        return false;
    }

    private boolean setSerialPower(Gen4Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        return LinkCommand.writePower(this, uiDescription.getPowerDescriptionForLink("serial"),
                expectResponseFromSetCommands);
    }

}
