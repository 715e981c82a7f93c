package com.jalrivio.ruskin.server.gen4;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogationFinishedEvent;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.gen4.ChannelAndModule;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.ChannelGroups;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Configurations;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.EnableLogger;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.Read;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.ConfigCommand;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.DeploymentCommand;
import com.jalrivio.ruskin.server.gen4.command.EnableCommand;
import com.jalrivio.ruskin.server.gen4.command.GroupCommand;
import com.jalrivio.ruskin.server.gen4.command.HelpCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.PollCommand;
import com.jalrivio.ruskin.server.gen4.command.ReadCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Talks to a Gen4 instrument through command classes, keeping the cached Gen4Description in step
 * with what each command changed. Many methods still throw UnsupportedOperationException for
 * behaviour that this class does not carry out.
 */
public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener, CommandTransport, Gen4Commands {

    private final static Logger LOG = Logger.getLogger(PhysicalGen4.class);

    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
    protected final InstrumentLock instrumentLock = new InstrumentLock();

    protected Gen4Description description;

    /**
     * When false, set commands are sent without waiting for a reply. lock() then assumes success
     * and records the instrument as locked.
     */
    protected boolean expectResponseFromSetCommands = true;

    /**
     * Adds the configuration to the description only when the command reports success, yet returns
     * true either way. On any failure the cached configurations are re-read from the instrument
     * before the error is rethrown, so the cache matches the instrument again.
     */
    protected boolean createConfiguration(Configuration configuration) throws InstrCommException {
        try {
            if (ConfigCommand.create(this, configuration, expectResponseFromSetCommands)) {
                description.addConfiguration(configuration);
            }

            return true;

        } catch (Throwable t) {

            // Re-sync the configurations from the instrument
            readConfigurations();
            throw t;
        }


    }

    /**
     * Once one creation returns false, the && short-circuits and the remaining configurations are
     * never sent.
     */
    protected boolean createConfigurations(List<Configuration> configurations) throws InstrCommException {
        boolean success = true;
        for (Configuration configuration : configurations) {
            success = success && createConfiguration(configuration);
        }
        return success;
    }

    /**
     * The address argument is not used; only the label is sent. After a failed create, the channel
     * list is re-read so the cache drops any partial change.
     */
    protected boolean createGenericChannel(int address, String label) throws InstrCommException {
        boolean success = ChannelCommand.createChannel(this, label, expectResponseFromSetCommands);
        if (!success) {
            readChannels();
        }
        return success;
    }

    /**
     * Returns false without touching the description when the instrument refuses the schedule. A
     * communication error re-reads the schedules and then propagates.
     */
    protected boolean createSchedule(SamplingSchedule schedule) throws InstrCommException {

        try {
            if (!ScheduleCommand.create(this, schedule, expectResponseFromSetCommands)) {
                return false;
            }
            description.addSamplingSchedule(schedule);

        } catch (InstrCommException e) {
            // Re-sync the schedules from the instrument
            readSchedules();
            throw e;
        }


        return true;
    }

    /**
     * Sends all schedules in one command that also carries the storage-allowed flag. The boolean
     * result of that command is ignored, so this returns true unless an exception is thrown.
     */
    protected boolean createSchedules(List<SamplingSchedule> schedules) throws InstrCommException {

        try {
            ScheduleCommand.create(this, description.isStorageAllowed(), schedules, expectResponseFromSetCommands);
            schedules.forEach(description::addSamplingSchedule);
        }catch (InstrCommException e){
            // Re-sync the schedules from the instrument
            readSchedules();
            throw e;
        }


        return true;
    }

    /**
     * The description is updated only after the instrument accepted all sensors. On any Throwable
     * the sensors are re-read and the error is rethrown.
     */
    protected void createSensors(List<Sensor> sensors) throws InstrCommException {

        try {
            SensorCommand.create(this, sensors, expectResponseFromSetCommands);
            description.addSensors(sensors);

        } catch (Throwable t) {

            // Re-sync the sensors from the instrument
            readSensors();
            throw t;
        }

    }

    protected boolean deleteAllChannelGroups() throws InstrCommException {
        GroupCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeChannelGroups();
        return true;
    }

    protected boolean deleteAllConfigurations() throws InstrCommException {
        ConfigCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeConfigurations();
        return true;
    }

    protected boolean deleteAllSchedules() throws InstrCommException {
        ScheduleCommand.deleteAll(this, expectResponseFromSetCommands);
        description.removeSamplingSchedules();
        return true;
    }

    protected void deleteAllSensors() throws InstrCommException {

        SensorCommand.deleteAll(this, expectResponseFromSetCommands);
        description.getSensors().clear();

    }

    /**
     * A null group counts as already deleted.
     */
    protected boolean deleteChannelGroup(ChannelGroup channelGroup) throws InstrCommException {

        if (channelGroup == null) {
            return true;
        }

        GroupCommand.delete(this, channelGroup.getLabel(), expectResponseFromSetCommands);
        description.removeChannelGroup(channelGroup);

        return true;
    }

    /**
     * Null or empty input is a no-op that returns true.
     */
    protected boolean deleteChannelGroups(List<ChannelGroup> groups) throws InstrCommException {

        // Short cut
        if (Objects.isNull(groups) || groups.isEmpty()) {
            return true;
        }

        List<String> labels = groups.stream()
                .map(ChannelGroup::getLabel)
                .collect(Collectors.toList());

        // Short cut
        if (labels.size() == description.getChannelGroups().size()) {
            return deleteAllChannelGroups();
        }

        GroupCommand.delete(this, labels, expectResponseFromSetCommands);
        groups.forEach(description::removeChannelGroup);

        return true;
    }

    /**
     * As with groups, matching sizes take the delete-all path. The individual removals from the
     * description happen only when the delete command reports success, but the method still
     * returns true.
     */
    protected boolean deleteConfigurations(List<Configuration> configurations) throws InstrCommException {

        if(configurations == null || configurations.isEmpty()){
            return true;
        }

        // Short cut
        if(configurations.size() == description.getConfigurations().size()){
            // The description is cleared before the instrument command runs. If
            // deleteAllConfigurations throws, the cache stays empty even though the instrument may
            // still hold configurations.
            description.clearConfigurations();
            return deleteAllConfigurations();
        }else{
            if(ConfigCommand.delete(this, configurations, expectResponseFromSetCommands)) {
                configurations.stream().forEach(c ->{
                    description.removeConfiguration(c.getLabel());
                });
            }
        }
        return true;
    }

    protected boolean deleteDataset(String datasetLabel) throws InstrCommException {
        return DatasetCommand.delete(this, datasetLabel, expectResponseFromSetCommands);
    }

    /**
     * Skipped and reported as success when the instrument has storage disabled. The cached
     * datasets are dropped only when the erase succeeded.
     */
    protected boolean deleteDatasets() throws InstrCommException {

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling deleting dataset request");
            return true;
        }

        boolean success = eraseAllDatasets();
        if (success) {
            description.removeDatasets();
        }

        return success;
    }

    /**
     * The erasing flag is raised for the whole command and cleared in finally, so a failed erase
     * never leaves the lifecycle stuck in the erasing state.
     */
    protected boolean eraseAllDatasets() throws InstrCommException {

        lifecycle.setErasingMemory(true);
        try {
            return DatasetCommand.deleteAll(this, expectResponseFromSetCommands);

        } finally {
            lifecycle.setErasingMemory(false);
        }

    }


    protected boolean deleteSchedule(SamplingSchedule schedule) throws InstrCommException {

        if (schedule == null) {
            return true;
        }

        ScheduleCommand.delete(this, schedule.getLabel(), expectResponseFromSetCommands);
        description.removeSamplingSchedule(schedule);

        return true;
    }

    /**
     * Only sends the delete command; unlike deleteSchedule, the description is not updated here.
     */
    protected boolean deleteSchedules(List<SamplingSchedule> schedules) throws InstrCommException {

        ScheduleCommand.delete(this, schedules.stream().map(SamplingSchedule::getLabel).collect(Collectors.toList()), expectResponseFromSetCommands);

        return true;
    }

    /**
     * Refuses unless the instrument reports itself disabled. The storage mode is sent as null when
     * storage is not allowed.
     */
    protected boolean enableDeployment(Deployment deployment) throws InstrCommException {
        if (!readInstrumentState().isDisabled()) {
            LOG.warn("Instrument is already enabled, disable it first");
            return false;
        }

        return EnableCommand.write(this,
                new EnableLogger(deployment.getConfigLabel(),
                        deployment.getDatasetLabel(),
                        description.isStorageAllowed() ? deployment.getStorageMode() : null,
                        deployment.getTimestampOutputMode()),
                expectResponseFromSetCommands);

    }

    /**
     * Returns silently if already enabled, except while erasing, where it signals busy instead.
     */
    protected void enableInstrument(Deployment deployment) throws InstrCommException {

        // Don't re-enable
        if (lifecycle.getState().isEnabled()) {
            if (lifecycle.getState().isErasing()) {
                // We can't write to logger when its busy
                throw new InstrCommBusyException("Erasing memory");
            }
            return;
        }

        // Clean up connection before enabling the logger
        clearStreamingBuffer();
        shutdownInterrogationThread();

        // Delete datasets for generation 3.5
        if(getFirmwareType().isGeneration3_5()) {
            deleteDatasets();
        }

        try {
            if(!enableDeployment(deployment)) {
                LOG.info("Instrument failed to enable");
                return;
            } else {
                // Read the dataset after a successful enabling
                readDataset(deployment.getDatasetLabel());
                LOG.info("Instrument is enabled");
            }
        } catch (InstrCommException e) {
            if(e.getCode().contains("WRN-408")) {
                LOG.info("instrument was already enabled");
            } else if(e.getCode().contains("ERR-128")) {
                LOG.info("instrument was already enabled with different settings");
            } else {
                throw new InstrCommException("Failed to enable logger: " + e.getMessage());
            }
        }
    }

    protected boolean eraseMemory(String command, String receiveExpression, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    /**
     * After a successful factory delete, the instrument is locked again.
     */
    protected boolean factoryDeleteAllDatasets() throws InstrCommException {

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling deleting dataset request");
            return true;
        }

        if(DatasetCommand.deleteFactory(this, expectResponseFromSetCommands)) {
            lockOn();
            return true;
        }

        return false;
    }

    /**
     * lockOff and the save run under the command handler's monitor, so no other command can slip
     * in between them. The save is not attempted if unlocking fails.
     */
    protected boolean factorySave() throws InstrCommException {

        synchronized (getCommandHandler()) {

            if (!lockOff()) {
                return false;
            }

            return InstrumentCommand.writeInstrumentFactorySave(this, expectResponseFromSetCommands);
        }
    }

    protected L2RuskinChannel generateDerivedChannel(Map<String, String> deltaChannelParams, int kFactorsCount, AbstractFEModule module) {
        throw new UnsupportedOperationException("Moved to ChannelCommand");
    }

    protected AbstractFEModule generateModule(int address, ModuleType type) {
        AbstractFEModule module = new com.jalrivio.ruskin.data.sensors.Module( address, type, ModuleTypeDetails.get(ModuleType.L4.getTypeString()));
        module.setFirmware(description.getFirmwareString());
        module.setFirmwareType(FirmwareType.L4);
        return module;
    }

    protected AbstractFEModule generateModule(int address, ModuleType type, L2ChannelKeyEnum channel) {
        AbstractFEModule module = generateModule(address, type);
        module.setChannel(new L2FactoryChannel(channel));
        return module;
    }

    protected Gen4Description getDefaultDescription() {
        Gen4Description defaultDescription = new Gen4Description();
        defaultDescription.setModel(Model.L4);
        return defaultDescription;
    }

    /**
     * Builds a map from address to label for enabled channels, kept in module order. If two
     * modules share an address, the later label wins.
     */
    protected Map<Integer, String> getEnabledChannelAddressInformation(AbstractFEModule[] modules) {
        return Stream.of(modules).filter(m->m.getChannel().isEnabled())
                .collect(Collectors.toMap(AbstractFEModule::getAddress,
                        AbstractFEModule::getChannelLabel,
                        (x,y)->y,
                        LinkedHashMap::new));
    }

    /**
     * Returns null when no configured module has that address.
     */
    protected AbstractFEModule getModuleForChannel(int address) {
        for (AbstractFEModule module : description.getConfiguredModules()) {
            if (module.getAddress() == address) {
                return module;
            }
        }
        return null;
    }

    protected boolean hasChannels() throws InstrCommException {
        if(ChannelCommand.count(this) != 0){
            return true;
        }
        return false;
    }

    protected String help() throws InstrCommException {
        return HelpCommand.read(this);
    }

    protected boolean isDefaultModel(String model) {
        return Model.L3.equals(model);
    }

    /**
     * Labels starting with "." are dropped before syncing. The finished event is posted even when
     * storage is disabled, so listeners are never left waiting.
     */
    @Override
    public void listDatasets() throws InstrCommException {

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            EventManager.async(new DatasetInterrogationFinishedEvent(LOG, getSerialID()));
            return;
        }

        List<String> datasetLabels = DatasetCommand.readDatasetLabels(this);
        datasetLabels.removeIf(l->l.startsWith("."));


        synchronizeDescriptionDatasets(description, datasetLabels);
        EventManager.async(new DatasetInterrogationFinishedEvent(this, getSerialID()));

    }

    /**
     * compareAndSetLocked makes only the first caller send the lock command. The real state is
     * then read back from the instrument status.
     */
    protected boolean lock() throws InstrCommException {

        synchronized (getCommandHandler()) {

            // Only lock when not locked already
            if (instrumentLock.compareAndSetLocked(false, true)) {

                InstrumentCommand.writeInstrumentLock(this, expectResponseFromSetCommands);
                String status = InstrumentCommand.readInstrumentLockStatus(this);

                // Without responses to set commands, assume the lock is now on
                boolean flag = !expectResponseFromSetCommands || State.isEnabled(status);
                instrumentLock.setLocked(flag);
            }

            return instrumentLock.isLocked();
        }

    }

    protected void logSupportedInstrumentInformation(Logger log) {
        logSupportedInstrumentInformationBase(log);
    }

    /**
     * A firmware type of 0 or less falls back to SL4.
     */
    protected void parseIDCommand(Map<String, String> params) {

        Id id = Id.get(params);

        description.setModel(Model.getModel(id.getModel()));
        description.setSerialID(id.getSn());
        description.setFirmwareString(id.getFwVersion());
        if(id.getFwType() > 0){
            description.setFirmwareType(FirmwareType.getFirmwareType(id.getFwType()));
        }else{
            description.setFirmwareType(FirmwareType.SL4);
        }

    }

    protected Sample parseIncomingData(String reading, boolean fetching){
        throw new UnsupportedOperationException("Implementation moved to DataSampleParser ...");
    }

    protected boolean permit(String command) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    /**
     * Factory and developer sessions unlock before polling; all other sessions lock.
     */
    protected String pollAllChannelsFromLogger() throws InstrCommException {
        synchronized (getCommandHandler()) {

            if (isFactory() || isDeveloper()) {
                lockOff();
            } else {
                lockOn();
            }

            return PollCommand.pollAllChannels(this);
        }
    }

    protected String pollChannelGroupFromLogger(String groupLabel) throws InstrCommException {
        return PollCommand.pollGroups(this, List.of(groupLabel));
    }

    protected void readCalibrationInformation() throws InstrCommException {

        Map<String, Integer> channelLabelIndexMap = description.getChannelLabelIndexMap();
        List<KFactor> kFactors = getAvailableKFactors();

        // The k-factor list is fetched once and attached only to calibrations that support
        // k-factors.
        for(L2RuskinChannel channel : description.getChannels()){
            channel.setCalibration(CalibrationCommand.get(this, channel.getChannelLabel(), channel.getIndex(), channelLabelIndexMap));

            if(channel.getCalibration().supportsKFactor()){
                channel.getCalibration().setKFactors(kFactors);
            }
        }
    }

    protected IL2Calibration readCalibrationInformation(int index) throws InstrCommException {
        L2RuskinChannel channel = description.getChannel(index);
        return CalibrationCommand.get(this, channel.getLabel(), index, description.getChannelLabelIndexMap());
    }

    protected IL2Calibration readCalibrationInformation(String channelLabel) throws InstrCommException {
        L2RuskinChannel channel = description.getChannel(channelLabel);
        return CalibrationCommand.get(this, channelLabel, channel.getIndex(), description.getChannelLabelIndexMap());
    }

    protected void readChannelGroups() throws InstrCommException {

        ChannelGroups groups = GroupCommand.read(this);
        description.setGroups(groups);

        List<ChannelGroup> channelGroups = new ArrayList<>();

        // Labels after "none" are not read.
        for (String label : groups.getLabels()) {

            if ("none".equals(label)) {
                // Stop at the 'none' label
                break;
            }

            channelGroups.add(GroupCommand.read(this, label, description.getChannelsAsList()));
        }

        description.setChannelGroups(channelGroups);
    }

    protected void readChannelInformation() throws InstrCommException {
        readChannels();
    }

    /**
     * Channels and modules come from a single read, so the three lists below stay index-aligned.
     */
    protected void readChannels() {

        List<ChannelAndModule> response = ChannelCommand.readAllChannels(this);

        description.setChannels(response.stream()
                .map(ChannelAndModule::getChannel)
                .collect(Collectors.toList()));

        description.setConfiguredModules(response.stream()
                .map(ChannelAndModule::getModule)
                .toArray(AbstractFEModule[]::new));

        description.setGen4ModuleList(response.stream()
                .map(ChannelAndModule::getModule)
                .collect(Collectors.toList()));
    }

    protected void readConfiguration(String label) throws InstrCommException {
        description.addConfiguration(ConfigCommand.read(this, label, description.getSamplingSchedules()));
    }

    /**
     * The cache is cleared before reading, so a failure part way leaves only the configurations
     * read so far.
     */
    protected void readConfigurations() throws InstrCommException {
        description.clearConfigurations();
        Configurations configs = ConfigCommand.read(this);
        description.setConfigs(configs);
        for (String label : configs.getLabels()) {

            if ("none".equals(label)) {
                // Stop at the 'none' label
                break;
            }
            readConfiguration(label);
        }
    }

    protected void readConnectionInformation() throws InstrCommException {
        readLinkDetails();
        readSerialDetails();
    }

    protected String readDataFromFEModule(int feAddress, int tableType) throws InstrCommException {
        return ReadCommand.read(this, new Read(feAddress, tableType)).getData();
    }

    protected Read readDataFromMemoryLocation(String memoryLocation, int memoryAddress, int startLine, int lineCount) throws InstrCommException {
        return ReadCommand.read(this, new Read(memoryLocation, memoryAddress, startLine, lineCount));
    }

    protected Read readDataFromSensorChannel(String channelLabel, int tableType) throws InstrCommException {
        return ReadCommand.read(this, new Read(channelLabel, tableType));
    }

    protected Dataset readDataset(Dataset dataset) throws InstrCommException {

        if (dataset == null) {
            return null;
        }

        return readDataset(dataset.getLabel());
    }

    /**
     * Returns null when storage is disabled (without an event) or when the dataset is not found
     * (with a null event). The open dataset is tracked: a closed dataset that was the open one
     * clears it.
     */
    protected Dataset readDataset(String datasetLabel) throws InstrCommException {

        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            return null;
        }

        Dataset dataset = DatasetCommand.read(this, datasetLabel);

        if (dataset == null) {
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), null));
            return null;
        }

        if (dataset.isOpen()) {
            description.setOpenDataset(dataset);
        } else if (description.getOpenDataset() != null && description.getOpenDataset().getLabel().equals(datasetLabel)) {
            description.setOpenDataset(null);
        }

        dataset.setDeploymentThumbprint(readDeploymentHash(datasetLabel));

        // A thumbprint of 0 means no deployment metadata came back. The dataset is then reported
        // but is neither counted nor added to the description.
        if (dataset.getDeploymentThumbprint() == 0) {

            // Notify the client without initializing the dataset counts
            LOG.error(String.format("Meta data not received from %s, cannot proceed with data download", datasetLabel));
            EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
            return dataset;
        }

        initializeDatasetMemoryCounts(dataset);

        description.addDataset(dataset);

        EventManager.async(new DatasetInterrogatedEvent(this, getSerialID(), dataset));
        return dataset;
    }

    protected void readDeployment() throws InstrCommException {

        description.setDeployment(DeploymentCommand.read(this, description.getParameters().getOffsetFromUTC()));
        // The storage mode is derived from the storage data type and is not taken from the
        // deployment read.
        StorageMode storageMode = description.getStorage().getDataType().isCalibrationFormat() ? StorageMode.CALIBRATION : StorageMode.NORMAL;
        description.getDeployment().setStorageMode(storageMode);

    }

    protected void readDeviceDetails() {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected IL2Calibration[] readFactoryCalibrationInformation() throws InstrCommException {

        IL2Calibration[] calibrations = new IL2Calibration[description.getChannels().length];

        // For example, array slot 0 holds the calibration of instrument channel 1.
        for (int channelIndex = 0; channelIndex < calibrations.length; channelIndex++) {

            // Instrument channel numbers start at 1
            calibrations[channelIndex] = readCalibrationInformation(channelIndex + 1);
        }

        return calibrations;
    }

    protected L2RuskinChannel[] readFactoryChannels() throws InstrCommException {
        readChannels();
        return description.getChannels();
    }
}
