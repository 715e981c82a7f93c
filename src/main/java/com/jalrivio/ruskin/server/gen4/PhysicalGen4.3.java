package com.jalrivio.ruskin.server.gen4;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParameterChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentParametersChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Clock;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.ClockCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandResponseMapper;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.GroupCommand;
import com.jalrivio.ruskin.server.gen4.command.IdCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.ParametersCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.firmware.FirmwareUpdateUtility;
import com.jalrivio.ruskin.server.instrument.firmware.McuBootFirmwareFlashUtility;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TransportControlListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * This instrument implements the Gen4 Serial API Protocol.
 */
public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener, CommandTransport, Gen4Commands {

    private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);
    private static final List<String> NO_KEYS = Collections.emptyList();
    private static final Map<String, String> NO_PARAMS = Collections.emptyMap();
    
    protected final InstrumentDownloader downloader = new InstrumentDownloader();
    protected final InstrumentStreamer streamer = new InstrumentStreamer();
    
    protected Gen4Description description;
    protected boolean expectResponseFromSetCommands = true;
    
    /**
     * The channel index in the calibration is 1-based, so channel 1 maps to element 0 of the
     * description's channel array. An index of 0 or one larger than the array throws
     * ArrayIndexOutOfBoundsException before any command is sent.
     */
    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        checkCorrectionChannelSettings(calibration);
        
        L2RuskinChannel channel = description.getChannels()[calibration.getChannelIndex()-1];
        // The coefficient naming comes from the calibration the channel currently holds, not from
        // the incoming one, so the same coefficient names are sent as before.
        CoefficientNaming naming = IGen4Calibration.namingOf(channel.getCalibration());
        if (calibration instanceof IGen4Calibration gen4Calibration) {
            gen4Calibration.setCoefficientNaming(naming);
        }
        
        CalibrationCommand.set(this, getChannelLabel(calibration.getChannelIndex()), 
                calibration, naming, description.getChannelIndexLabelMap(), expectResponseFromSetCommands);        
        
        // The calibration is marked calibrated and stored on the channel only after the command
        // returns without throwing. If the command throws, the in-memory description keeps the old
        // calibration.
        calibration.setIsCalibrated(true);        
        
        channel.setCalibration(calibration);
        EventManager.async(new LoggerCalibrationChangedEvent(this, description.getSerialID()));
        
        return true;
    }
    
    @Override
    public boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws InstrCommException {
        // Calibrations are written one by one and the loop stops at the first failure, so the ones
        // before it stay written on the instrument.
        for (IL2Calibration calibration : calibrations) {
            if (!setCalibrationCoefficients(calibration)) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean setCalibrationCorrectionChannels(IL2Calibration calibration) throws InstrCommException {
        return setCalibrationCoefficients(calibration);
    }
    
    public boolean setChannelSensorCode(String channelLabel, String sensorCode) throws InstrCommException {
        ChannelCommand.writeSensorCode(this, channelLabel, sensorCode, expectResponseFromSetCommands);
        
        // Only the first channel with a matching label is updated in memory. If no channel
        // matches, the instrument is still written but the description is left unchanged.
        for (L2RuskinChannel channel : description.getChannels()) {
            if (channelLabel.equals(channel.getChannelLabel())) {
                channel.setParameter("sensorcode", sensorCode);
                break;
            }
        }
        
        return true;
    }
    
    public boolean setFEBaud(int feBaud) throws InstrCommException {
        return InstrumentCommand.writeInstrumentFEBaud(this, feBaud, expectResponseFromSetCommands);
    }

    public boolean setFEBaud(InstrumentDescription newDescription) throws InstrCommException {
        return InstrumentCommand.writeInstrumentFEBaud(this, newDescription.getFEBaud(), expectResponseFromSetCommands);
    }
    
    @Override
    public void setLoggingEnabled(boolean enabled, Deployment deployment) throws InstrCommException {        
        if (enabled) {
            this.enableInstrument(deployment);
        } else {
            this.stopInstrument();
        }
    }
    
    public boolean setMemorySize(InstrumentDescription newDescription) throws InstrCommException {
        // The user memory size is written only when the requested physical size differs from the
        // current one, so an unchanged size sends no command.
        if (newDescription.getMemoryPhysicalSize() != description.getMemoryPhysicalSize()) {
            return StorageCommand.writeMemoryUserSize(this, expectResponseFromSetCommands, newDescription.getMemoryPhysicalSize());
        }
        
        return true;
    }
    
    @Override
    public boolean setOutputFormat(InstrumentOutputFormat newOutputFormat) throws InstrCommException {
        // building a brand new object reference to ensure we don't alias the UI 
        InstrumentOutputFormat outputFormat = new InstrumentOutputFormat();
        outputFormat.setHasSerial(newOutputFormat.hasSerial());
        outputFormat.setHasScheduleLabel(newOutputFormat.hasScheduleLabel());
        outputFormat.setHasDateTime(newOutputFormat.hasDateTime());
        outputFormat.setHasCRC(newOutputFormat.hasCRC());
        // Data type and encoding are only copied for Gen4 descriptions. For other descriptions the
        // output format is written without them.
        if (description.isGen4()) {
            outputFormat.setDataType(newOutputFormat.getDataType());
            outputFormat.setEncoding(newOutputFormat.getEncoding());
        }
        
        if (!InstrumentCommand.writeInstrumentOutputFormat(this, outputFormat, expectResponseFromSetCommands)) {
            return false;
        }
        
        // The date-time format is a separate command. It is sent only when it differs from the
        // instrument's current format, and only after the main output format write has succeeded.
        if (description.isGen4() &&
                !newOutputFormat.getDateTimeFormat().equals(description.getOutputFormatDateTimeFormat())) {
            if (!InstrumentCommand.writeOutputFormatDateTimeFormat(this, newOutputFormat.getDateTimeFormat(), expectResponseFromSetCommands)) {
                return false;
            }
        }
                
        // The description keeps the caller's object, not the copy built above.
        description.setGen4OutputFormat(newOutputFormat);
        return true;
    }
    
    @Override
    public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException {
        // The clock is written in logger time together with the instrument's UTC offset. The
        // streamer, the lock key and the state machine are only updated after the instrument
        // accepts the new time.
        if (!ClockCommand.update(this, 
                new Clock(TimeUtils.formatInstantForLogger2(epochToLogger(now)), description.getParameters().getOffsetFromUTC().toString()),
                expectResponseFromSetCommands)) {
            return false;
        }
        
        streamer.setLastNowDate(now);
        updateLockKey(now);
        
        // A missing state machine is not treated as a failure, because the instrument clock has
        // already been set.
        if (getServer().getFSM() == null) {
            LOG.warn("Clock set on the instrument, but the state machine is shut down and cannot be updated");
            return true;
        }
        
        getServer().getFSM().setTime(now);
        return true;
    }
    
    @Override
    public synchronized void startDownload(final DownloadProperties properties) throws InstrCommException, InstrMemoryEmptyException {
        // Gen4 properties get the dataset-aware download. Any other properties type falls back to
        // the base download.
        if (properties instanceof Gen4DownloadProperties) {
            startDownload((Gen4DownloadProperties) properties);
        } else {
            startDownloadBase(properties);
        }
    }
    
    public synchronized void startDownload(final Gen4DownloadProperties properties) throws InstrCommException {
        // Variable baud is turned off in the properties when the transport cannot support it, even
        // if the caller asked for it.
        if (!getTransport().supportsVariableBaud()) {
            properties.setSupportsVariableBaudRates(false);
        }
        
        // making the best possible guess as to the number of samples requested for download for this dataset
        for (Dataset dataset : properties.getDatasets()) {
            initializeDatasetMemoryCounts(dataset);
        }
        
        downloader.start(new Gen4SerialDownloadProcessor(this, properties));
    }
    
    @Override
    public boolean unlockFromTerminal() {
        try {
            return lockOff();
        } catch (InstrCommException e) {
            LOG.error("Unable to unlock from terminal: " + e.getMessage());
            return false;
        }
    }

    /**
     * Channel status is not read on Gen4 instruments; always returns an empty array.
     * @see IProtocol#updateChannelStatus()
     */
    @Override
    public int[] updateChannelStatus() throws InstrCommException {    
        return new int[0]; // not supported gen4
    }
    
    @Override
    public void updateCpuFirmware(byte[] firmware) throws InterruptedException, IOException {
        try {
            // Before flashing, datasets are erased when any exist, except on generation 3.5
            // firmware. If the erase fails, the update is aborted before the instrument enters BSL
            // mode.
            if (!getFirmwareType().isGeneration3_5() && description.getDatasetCount() > 0) {
                if (!eraseAllDatasets()) {
                    throw new IOException("Failed to delete datasets prior to firmware update");
                }
            }
            
            FirmwareUpdateUtility utility = new McuBootFirmwareFlashUtility(firmware, getTransportName());
            
            // The flash utility is built before BSL mode is entered, but nothing is flashed unless
            // the BSL entry succeeds.
            boolean enteredBSLMode = enterBSLMode(description.getTruncatedFirmwareString(), null, description.getFirmwareType().getTypeInteger());
            
            if (!enteredBSLMode) {
                LOG.error("Failed to enter BSL mode");
                throw new IOException("Failed to enter BSL mode");
            }
            
            utility.flash();
        } catch (InstrCommException e) {
            // Communication errors are rethrown as IOException, with the original exception kept
            // as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
    
    public void updateDatasetSampleCount(Dataset dataset) {        
        try {
            // Memory information is read for each schedule of the dataset. A failure part way
            // through leaves the earlier schedules updated and sends no event.
            for (String scheduleLabel : dataset.getScheduleLabels()) {
                dataset.setScheduleMemoryInformation(scheduleLabel, DatasetCommand.readScheduleMemoryInfo(this, dataset.getLabel(), scheduleLabel));
            }
            
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
        } catch (InstrCommException e) {
            LOG.error("Failed to read dataset sample count: " + e.getMessage());
        }
    }
    
    public void updateExternalBattery() {
        description.updateExternalBattery(InstrumentCommand.readInstrumentPowerExternalVoltage(this));
    }
    
    public void updateInternalBattery() {
        description.updateInternalBattery(InstrumentCommand.readInstrumentPowerInternalVoltage(this));
    }
    
    public void updateParameter(InstrumentParameterChangedEvent event) {
        // Events that belong to other instruments are ignored.
        if (!event.isInstrument(getSerialID())) {
            return;
        }
        
        try {
            ParametersCommand.update(this, event.getSettingKey(), event.getValue(), expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(String.format("Issue setting parameter %s: %s", event.getSettingKey(), e.getMessage()));
        }
    }
    
    @Subscribe
    public void updateParameters(InstrumentParametersChangedEvent event) {
        if (!event.isInstrument(getSerialID())) {
            return;
        }
        
        try {
            ParametersCommand.update(this, event.getParameters(), expectResponseFromSetCommands);
        } catch (InstrCommException e) {
            LOG.error(String.format("Issue setting parameters %s: %s", event.getParameters(), e.getMessage()));
        }
    }
    
    @Override
    public void updateParameters(L2Parameters parameters) throws InstrCommException {
        ParametersCommand.update(this, parameters, expectResponseFromSetCommands);
    }
    
    @Override
    public void writeCommandToLogger(String command) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    public void writeCommandToLogger(String command, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException{
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        // The description must be a Gen4Description; any other subtype throws ClassCastException
        // here. Each step stops the sequence at its first failure, so steps that already ran stay
        // written.
        Gen4Description uiDescription = (Gen4Description) newDescription;
        if (!setChannelDetails(uiDescription)) {
            return false;
        }
            
        if (!setParameters(uiDescription)) {
            return false;
        }
        
        if (!setSimulationMode(uiDescription)) {
            return false;
        }
        
        if (!setSettings(uiDescription)) {
            return false;
        }
        
        if (!setChannelGroupInformation(uiDescription)) {
            return false;
        }
        
        if (!setScheduleInformation(uiDescription)) {
            return false;
        }
                
        if (!setConfigurationInformation(uiDescription)) {
            return false;
        }
        
        if (!setDeployment(uiDescription)) {
            return false;
        }
        
        if (!setSerialDetails(uiDescription)) {
            return false;
        }

        if (!setOutputFormat(uiDescription)) {
            return false;
        }
        
        if (!setCellCount(uiDescription)) {
            return false;
        }
        
        if (!setPowerDetails(uiDescription)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        Gen4Description uiDescription = (Gen4Description)newDescription;
        
        // basic error checking to ensure proper validation through warnings.
        validateGroupAndScheduleReferences(uiDescription);
        
        if (requiresFactoryReset()) {
            factoryResetInstrument();
        }
        
        // Permissions are read again after a possible factory reset, before the ID and instrument
        // details are written.
        readPermissions();
        
        if (!setIDParameters(uiDescription)) {
            return false;
        }
            
        if (!setInstrumentDetails(uiDescription)) {
            return false;
        }
        
        if (!setFEBaud(uiDescription)) {
            return false;
        }
            
        if (!setChannels(uiDescription)) {
            return false;
        }
        
        if (!setPcbaDetails(uiDescription)) {
            return false;
        }
        
        if (!setPermissions(uiDescription)) {
            return false;
        }
            
        if (!setMemorySize(uiDescription)) {
            return false;
        }
        
        if (!setSerialDetails(uiDescription)) {
            return false;
        }
        
        if (!setInternalPowerFactoryDetails(uiDescription)) {
            return false;
        }
        
        if(!setAvailableFastSamplingPeriods(uiDescription)){
            return false;
        }
                    
        if (!setParameters(uiDescription)) {
            return false;
        }
        
        if (!setSettings(uiDescription)) {
            return false;
        }
        
        if (!setChannelGroupInformation(uiDescription)) {
            return false;
        }
        
        if (!setScheduleInformation(uiDescription)) {
            return false;
        }
                              
        if (!setConfigurationInformation(uiDescription)) {
            return false;
        }
                
        if (!setOutputFormat(uiDescription)) {
            return false;
        }    
        
        if (!setPowerDetails(uiDescription)) {
            return false;
        }
            
        if (!setDeployment(uiDescription)) {
            return false;
        }
                
        return true;
    }
    
    public boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    @Override
    public boolean writeToLogger(String command, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, NO_KEYS, NO_PARAMS, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, int timeout, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, timeout, expectResponse, requiresLockOff);
    }
    
    @Override
    public boolean writeToLogger(String command, List<String> keys, Map<String, String> params, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, params, getCommandHandler().getGeneralTimeout(), expectResponse, requiresLockOff);
    }

    @Override
    public boolean writeToLogger(String command, List<String> keys, Map<String, String> params, int timeout, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, params, timeout, 2, expectResponse, requiresLockOff);
    }

    @Override
    public boolean writeToLogger(String command, List<String> keys, int timeout, int attempts, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, keys, NO_PARAMS, timeout, attempts, expectResponse, requiresLockOff);
    }

    /**
     * Every overload of writeToLogger ends here. It waits until the host command transport is
     * available before taking the command-handler lock, so a caller blocked on the transport does
     * not hold that lock while it waits.
     */
    private boolean writeToLogger(String command, List<String> keys, Map<String, String> params, int timeout, int attempts, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        awaitHostCommandTransport(command);
        
        synchronized (getCommandHandler()) {
            // The transport is checked again inside the lock because it may have changed between
            // the wait and getting the lock.
            assertHostCommandTransport(command);
            
            // Secured commands unlock first, and the unlock runs under the same lock so that no
            // other command can slip in between the unlock and the command itself.
            if (requiresLockOff) {
                if (!lockOff()) {
                    LOG.warn(String.format("Failed to unlock to perform secured command %s", command));
                    return false;
                }
            }
            
            String commandStr = getCommandHandler().getCommandString(command, keys, params);
            
            // Without a response there is nothing to check, so the result only says the write went
            // out, not that the instrument accepted the value.
            if (!expectResponse) {
                boolean result =  getCommandHandler().writeSingleValueToLogger(commandStr);
                LOG.warn("No verification that " +commandStr+" was set correctly");
                return result;
            }
            
            // The response is read up to the first CRLF-terminated line and matched against the
            // command. When no attempt count is given, the overloads pass 2 attempts, and the
            // timeout defaults to the handler's general timeout.
            String response = getCommandHandler().sendAndReceiveRegExpRBR(commandStr, command, timeout, "(.*)\r\n", attempts);
            LOG.info(" RESPONSE: " + response);
            
            return CommandResponseMapper.isResponseSuccess(commandStr, response);
        }
    }
    
    @Override
    public boolean writeToLogger(String command, Map<String, String> params, boolean expectResponse, boolean requiresLockOff) throws InstrCommException {
        return writeToLogger(command, NO_KEYS, params, expectResponse, requiresLockOff);
    }
        
    /**
     * Update the channels stored in memory to include channels that are physically attached to the instrument and not yet defined.
     * @param oldAddresses An array of addresses for which there are existing channels
     * @param newAddresses A map of element addresses and respective PSU codes for channels not included in oldAddresses
     * @return {@code true} if successful (which includes cases when {@code newAddresses} is empty), otherwise {@code false}.
     */
    protected boolean addMissingChannels(final int[] oldAddresses, final Map<Integer, String> newAddresses) throws InstrCommException {
        for (final Map.Entry<Integer, String> entry : newAddresses.entrySet()) {
            // check if the detected element address not already known, and add as a generic channel if that's the case
            if (IntStream.of(oldAddresses).noneMatch(value -> value == entry.getKey()) 
                    && !createGenericChannel(entry.getKey(), entry.getValue())) {
                return false;
            }
        }

        return true;
    }
    
    public void addSensor(Sensor sensor) {
        getDescription().addSensor(sensor);
    }
     
    /**
     * Clear the calibration memory on the A/D
     * @throws InstrCommException Thrown if there is an issue obtaining mutual exclusion of the command sequence and the command handler.
     */
    protected void clearCalibrationMemory() throws InstrCommException {
        // The command is sent without waiting for a response, so success is judged afterwards by
        // whether any channels are left.
        writeToLogger("calibration", Map.of("cleanmemory", "all"), false, true);
        
        if (hasChannels()) {
            LOG.error("Failed to erase channels");
        } else {
            LOG.info("Channels erased");
        }    
    }
    
    /**
     * Clears memory by removing all user datasets.
     * @throws InstrCommException
     */
    protected void clearDatasets() throws InstrCommException {
        // When no memory is used there is nothing to delete and the description is left as it is.
        if (getMemoryUsed(null) == 0) {
           return; 
        }
        
        deleteDatasets();
        description.clearDatasets();
    }
    
    /**
     * Erase the EEprom back to it's defaults.
     */
    protected void clearEEprom() throws InstrCommException {
        rebootEEprom();
        
        Id response = IdCommand.read(this);
        // The erase only counts as done when the instrument reports serial 999999 and a default
        // model. Otherwise the description is left unchanged.
        if (!"999999".equals(response.getSn()) || !isDefaultModel(response.getModel())) {
            LOG.warn("Failed to erase EEprom");
            return;
        }
        
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));
        description.setInstrumentName(response.getName());

        // After a successful erase, permissions, schedules, memory and serial details are read
        // again so the description matches the instrument's defaults.
        readPermissions();
        readSchedules();
        readMemoryInformation();
        readSerialDetails();
        
        LOG.info("Eeprom erased");
    }
    
    /**
     * Delete all of the datasets and restore the EEprom back to defaults.
     * 
     * @throws InstrCommException 
     */
    protected void clearPersonality() throws InstrCommException {
        // If the datasets cannot be deleted, the EEprom is not touched.
        if (factoryDeleteAllDatasets()) {
            description.removeDatasets();
        } else {
            return;
        }
        
        clearEEprom();
        
        LOG.info("memory erased");
    }
    
    /**
     * Clears channel groups and schedules from the instrument and the instrument description.
     */
    protected void clearSchedulingInformation() throws InstrCommException {
        // Schedules are deleted before channel groups, and each list is only cleared in the
        // description after its delete call returns.
        if (description.hasSchedules()) {
            deleteAllSchedules();
            description.setSamplingSchedules(Collections.emptyList());
        }
        
        if (description.hasChannelGroups()) {
            deleteAllChannelGroups();
            description.setChannelGroups(Collections.emptyList());
        }
    }
    
    /**
     * Returns the index of the channel of the module at the given address, or -1 if there is none.
     */
    protected int convertModuleAddressToChannelIndex(final AbstractFEModule[] modules, final int address) {
        // Addresses below 1 never match a module.
        if (address < 1) {
            return -1;
        }

        for (final AbstractFEModule module : modules) {
            if (module.getAddress() == address) {
                return module.getChannel().getIndex();
            }
        }
        
        return -1;
    }
    
    protected double convertPowerString(final String powerValueString) {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }
    
    protected boolean createChannelGroup(ChannelGroup group) throws InstrCommException {
        try {
            if (!GroupCommand.create(this, group, expectResponseFromSetCommands)) {
                return false;
            }
            
            description.addChannelGroup(group);
            return true;
        } catch (InstrCommException e) {
            // re-read the groups so the description matches the instrument
            readChannelGroups();
            throw e;
        }
    }
    
    protected boolean createChannelGroups(List<ChannelGroup> groups) throws InstrCommException {
        try {
            // The boolean result of the batch create is ignored, so this returns true unless an
            // exception is thrown.
            GroupCommand.create(this, groups, expectResponseFromSetCommands);
            groups.forEach(description::addChannelGroup);
            return true;
        } catch (InstrCommException e) {
            // re-read the groups so the description matches the instrument
            readChannelGroups();
            throw e;
        }
    }
    
    protected Map<String, String> createChannelMap(final AbstractFEModule module) {
        Map<String, String> map = new HashMap<>();
        map.put("label", module.getChannel().getChannelLabel());
        map.put("type", module.getChannel().getTypeKey());
        map.put("settlingtime", Integer.toString(module.getChannel().getLatency()));
        map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
        map.put("guardtime", Long.toString(module.getChannel().getGuardTime()));
        return map;        
    }       
}
