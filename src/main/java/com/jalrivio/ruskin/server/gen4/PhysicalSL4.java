package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelAndModule;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.Gen4MSDownloadProcessor;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.ConfigCommand;
import com.jalrivio.ruskin.server.gen4.command.DeploymentCommand;
import com.jalrivio.ruskin.server.gen4.command.DevmodeCommand;
import com.jalrivio.ruskin.server.gen4.command.Gen4Command;
import com.jalrivio.ruskin.server.gen4.command.IdCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentError;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * This class provides access to a SL4 instrument.
 *
 */
public class PhysicalSL4 extends PhysicalGen4 {

    /** The logging provider */
    private static final Logger LOG = Logger.getLogger(PhysicalSL4.class);

    /** SL4 default channel labels */
    private static final Set<String> DEFAULT_CHANNEL_LABELS = Set.of(
        "vmon", "imon", "vmon_vbat", "vmon_vcoda");

    /** Firmware version after which the factory clear config command is supported */
    private static final String FIRMARE_V_0_25_2 = "0.25.2";

    /** The number of milliseconds before an instrument disable can time out */
    private static final int DISABLE_TIMEOUT = 3000;

    /** Downloader to pull logs and transfer them to the computer */
    private Gen4MSDownloadProcessor massStorageDownloader;

    /** Processing mass storage downloads */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Task to process a mass storage download */
    private Future<?> downloadTask;

    /**
     * Constructor
     *
     * @param transport
     *              the associated transport object
     * @param id
     *              the instrument identification
     */
    public PhysicalSL4(ITransport transport, Map<String, String> id) {
        super(transport, id);
        description.setPCBVersion("A");
        description.setInternalBatteryCarriage(Carriage.SL4);
        dataSampleParser = new SL4DataSampleParser();
    }

    @Override
    public synchronized void cancelDownload() {
        super.cancelDownload();
        // downloadTask is null until the first mass storage download is submitted. A finished task
        // is left alone.
        if (Objects.nonNull(downloadTask) && !downloadTask.isDone()) {
            downloadTask.cancel(true);
        }
        // shutdownNow also interrupts any running task and discards queued ones. A later
        // downloadViaMassStorage call replaces the executor, so cancelling does not block future
        // downloads.
        executor.shutdownNow();
    }

    @Override
    protected void clearCalibrationMemory() throws InstrCommException {
        writeToLogger("calibration", Map.of("cleanmemory", "all"), false, true);
        // After cleaning calibration memory only the default system channels (vmon, imon,
        // vmon_vbat, vmon_vcoda) may remain. Any extra channel means the erase failed.
        if (ChannelCommand.count(this) > getNumberOfDefaultChannels()) {
            throw new InstrCommException("Failed to erase channels");
        }
        LOG.info("Channels erased");
    }

    @Override
    protected boolean enableDeployment(Deployment deployment) throws InstrCommException {
        Deployment updatedDeployment = deployment;
        // Only a configuration with exactly two schedules whose sampling settings are equal is
        // merged into the single "sch_all" schedule. This happens only when the instrument still
        // has room for another schedule, because "sch_all" is created in addition to the existing
        // ones.
        if (hasIdenticalScheduleSamplingSettings(deployment) && !hasMaximumNumberOfSchedules()) {
            // optimizeScheduleDeployment returns null when the configuration or its first schedule
            // is missing. In that case super.enableDeployment receives null instead of the
            // original deployment.
            updatedDeployment = optimizeScheduleDeployment(deployment);
        }
        return super.enableDeployment(updatedDeployment);
    }

    public void enableDevMode() throws InstrCommException {
        DevmodeCommand.enable(this);
    }

    @Override
    public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException {
        // Gen4-small firmware older than 0.28.0 enters the bootloader with "instrument flash" and
        // does not use the generic path.
        if (getFirmwareType().isGeneration4Small() && getFirmwareVersion().isOlderThan(FirmwareVersion.of("0.28.0"))) {
            boolean bsl = writeToLogger("instrument", List.of("flash"), Collections.emptyMap(), false, false);
            if (bsl) {
                getCommandHandler().enteredBSL();
            }
            return bsl;
        }
        return super.enterBSLMode(fwVersion, l2FlashString, firmwareType);
    }

    @Override
    public void deleteAllChannels() throws InstrCommException {
        // If the bulk delete is refused, each non-system channel is deleted one at a time.
        // Calibration memory is cleared in both cases.
        if (ChannelCommand.deleteAll(this, expectResponseFromSetCommands)) {
            description.removeChannels();
        }
        else {
            for (L2RuskinChannel channel : getDescription().getChannelsAsList()) { //NOSONAR each
                if (!channel.isSystem()) {
                    ChannelCommand.deleteChannel(this, channel.getLabel(), expectResponseFromSetCommands);
                }
            }
        }
        clearCalibrationMemory();
    }

    public void disableDevMode() throws InstrCommException {
        DevmodeCommand.disable(this);
    }

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        // Firmware newer than 0.25.2 has a single factory clear config command. Storage permission
        // must be granted first so the datasets can be erased. Older firmware instead deletes each
        // object type, then reformats memory in dev mode.
        if (supportsFactoryClearConfig()) {
            if (!getDescription().getPermissions().isStorageAllowed()) {
                InstrumentCommand.writeInstrumentPermission(this, "storage", true, expectResponseFromSetCommands);
            }
            eraseAllDatasets();
            resetLock();
            InstrumentCommand.writeInstrumentFactoryClearConfig(this, expectResponseFromSetCommands);
        }
        else {
            deleteAllConfigurations();
            deleteAllSchedules();
            deleteAllChannelGroups();
            deleteAllChannels();
            deleteAllSensors();
            throwAwayKey();
            enableDevMode();
            reformatMemory();
            disableDevMode();
        }
        resetModel();
    }

    /**
     * Format memory. Deletes the datasets.
     *
     * @throws InstrCommException
     *              thrown if an error with the command occurs
     */
    private void formatMemory() throws InstrCommException {
        deleteDatasets();
    }

    @Override
    public double getDownloadProgress() throws InstrCommException {
        // The mass storage downloader reports progress only while it is downloading. Otherwise
        // progress comes from the API downloader used by super.startDownload.
        if (Objects.nonNull(massStorageDownloader) && massStorageDownloader.isDownloading()) {
            return massStorageDownloader.getProgress();
        }
        return downloader.getDownloadProgress();
    }

    public void reformatMemory() throws InstrCommException {
        if (StorageCommand.reformatMemory(this)) {
            description.removeDatasets();
        }
        Id response = IdCommand.read(this);
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));
        throwAwayKey();
    }

    /**
     * Reset the model back to the default.
     *
     * @throws InstrCommException
     *              thrown if an error with the command occurs
     */
    private void resetModel() throws InstrCommException {
        throwAwayKey();
        Id response = IdCommand.read(this);
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));
        // A factory-cleared instrument reports serial "999999". Any other serial means the reset
        // did not take, so the details are not reread.
        if (!"999999".equals(response.getSn())) {
            LOG.warn("Failed to erase EEprom");
            return;
        }
        readChannels();
        readPermissions();
        readSchedules();
        readMemoryInformation();
        readSerialDetails();
    }

    @Override
    public synchronized void startDownload(Gen4DownloadProperties properties) throws InstrCommException {
        String downloadPath = properties.getFilePath();
        // A null file path is treated as a request to stop any download in progress.
        if (Objects.isNull(downloadPath)) {
            cancelDownload();
            return;
        }

        // Check if the directory exists
        if (!new File(downloadPath).isDirectory()) {
            // Only the factory role is offered a directory prompt. Everyone else gets the download
            // cancelled when the path is not a directory.
            if (!RuntimeOptions.hasFactoryRole()) {
                LOG.error(String.format("Download directory is invalid or missing: %s", downloadPath));
                cancelDownload();
                return;
            }
            // Ask the user to select a new directory
            boolean userSelectedBrowse = UserNotification.browseWithCancel(Messages.PhysicalGen4_MISSING_DOWNLOAD_TITLE,
                String.format("%s: %s%n%n%s", Messages.PhysicalGen4_MISSING_DOWNLOAD_DIRECTORY, downloadPath, Messages.PhysicalGen4_MISSING_DOWNLOAD_PROMPT));
            if (!userSelectedBrowse) {
                cancelDownload();
                return;
            }
            AtomicReference<String> selectedPath = new AtomicReference<>();
            // The folder dialog must run on the SWT UI thread. syncExec blocks until the user
            // closes it, and the AtomicReference carries the choice back out of the lambda.
            Display.getDefault().syncExec(() -> {
                String startDirectory = FileUtilities.getValidDirectory(RBRPreferences.getDataStoreDirectory());
                String newPath = FileUtilities.getFolderNameDialogPrompt(startDirectory);
                if (Objects.nonNull(newPath)) {
                    selectedPath.set(newPath);
                    RBRPreferences.setDataStoreDirectory(newPath);
                    properties.setFilePath(newPath);
                }
            });
            // A null selection means the dialog was dismissed without choosing a folder, so the
            // download is cancelled rather than started with the old invalid path.
            if (Objects.isNull(selectedPath.get())) {
                cancelDownload();
                return;
            }
        }

        // Any non-serial link downloads via mass storage. The only exception is a developer with
        // the Gen4 "download via API" preference enabled, who uses the API path. Serial links
        // always use the API path.
        if (!getLink().isSerial() && (!RuntimeOptions.isDeveloper() || !RBRPreferences.getGen4DownloadViaApi())) {
            downloadViaMassStorage(properties);
        }
        else {
            super.startDownload(properties);
        }
    }

    /**
     * Stop the instrument.
     *
     * @throws InstrCommException
     *              thrown if a command error occurs
     */
    @Override
    protected void stopInstrument() throws InstrCommException {
        try {
            // The instrument's response to "disable" is parsed with a 3000 ms timeout. Warnings
            // and errors are only logged, because the state read that follows decides whether the
            // stop succeeded.
            readMapFromLogger("disable", "(.*)\r\n", DISABLE_TIMEOUT);
        }
        catch (InstrumentWarning e) {
            LOG.warn(e.getMessage());
        }
        catch (InstrumentError e) {
            LOG.error(e.getMessage());
        }

        readInstrumentDetails();

        if (readInstrumentState().isDisabled()) {
            LOG.warn("Instrument stopped");
            readDeployment();
            readDataset(description.getOpenDataset());
            // The composite "sch_all" schedule exists only while deployed. After a confirmed stop
            // it is removed and the configuration is restored to the description's schedules.
            deleteCompositeSchedule();
        }
        else {
            LOG.warn("Instrument not stopped!!!!");
        }
    }

    /**
     * Remove the composite schedule from the open deployment.
     *
     * @throws InstrCommException
     *              thrown if an error with the command occurs
     */
    private void deleteCompositeSchedule() throws InstrCommException {
        SamplingSchedule compositeSchedule = getDescription().getSchedule("sch_all");
        if (Objects.isNull(compositeSchedule)) {
            return;
        }
        // The configuration is rewritten only if the schedule was actually deleted, so a failed
        // delete leaves the instrument configuration untouched.
        if (deleteSchedule(compositeSchedule)) {
            Configuration configuration = getDescription().getSelectedConfiguration();
            configuration.setSchedules(getDescription().getSamplingSchedules());
            ConfigCommand.update(this, configuration, expectResponseFromSetCommands);
        }
    }

    @Override
    public boolean storePa10Registers() {
        return (new Pa10ReadRegistersTask(this)).execute();
    }

    @Override
    protected Gen4Description getDefaultDescription() {
        Gen4Description defaultDescription = new Gen4Description();
        defaultDescription.setModel(Model.SL4);
        return defaultDescription;
    }

    @Override
    public String updateSensors() throws InstrCommException {
        return (new SensorDiscoverTask(this)).discover();
    }

    @Override
    protected boolean isDefaultModel(String model) {
        return Model.SL4.equals(Model.getModel(model));
    }

    @Override
    protected void readCalibrationInformation() throws InstrCommException {
        Map<String, Integer> channelLabelIndexMap = this.description.getChannelLabelIndexMap();
        for (L2RuskinChannel channel : description.getChannels()) {  //NOSONAR foreach
            channel.setCalibration(convertEquationAliasToType(CalibrationCommand.get(this, channel.getChannelLabel(),
                channel.getIndex(), channelLabelIndexMap)));
        }
    }

    @Override
    protected void readConnectionInformation() throws InstrCommException {
        readLinkDetails();
    }

    @Override
    protected boolean writeChannelDetails(AbstractFEModule module, boolean setChannelLabel) throws InstrCommException {
        try {
            // Return if channel is disabled or system
            if (!module.isEnabled() || module.getChannel().isSystem()) {
                return true;
            }

            if (!ChannelCommand.write(this, module, expectResponseFromSetCommands)
                || !CalibrationCommand.setCalibrationEquation(this, module.getChannelLabel(),
                    convertEquationTypeToAlias(module.getChannel().getCalibration()), true)) {
                readChannelInformation();
                return false;
            }
            return true;
        }
        catch (Throwable t) {
            // Re-read the channels so that the description matches the instrument
            readChannelInformation();
            throw t;
        }
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        // References are checked before the factory reset, so an invalid description fails without
        // erasing anything.
        validateGroupAndScheduleReferences((Gen4Description) newDescription);

        if (requiresFactoryReset()) {
            factoryResetInstrument();
        }

        readPermissions();

        // Update the settings
        Gen4Description uiDescription = (Gen4Description) newDescription;
        if (!setIDParameters(uiDescription) || !setInstrumentDetails(uiDescription)) {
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

        if (!setSerialDetails(uiDescription)) {
            return false;
        }

        if (!setAvailableFastSamplingPeriods(uiDescription)) {
            return false;
        }

        if (!setCellCountAndFormat(uiDescription)) {
            return false;
        }

        // Format the memory if storage is allowed.
        if (uiDescription.isStorageAllowed()) {
            formatMemory();
        }

        // Update the factory information
        if (!setParameters(uiDescription) || !setSettings(uiDescription)) {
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

        if (!setDeployment(uiDescription)) {
            return false;
        }

        // Reboot the instrument
        InstrumentCommand.writeInstrumentReboot(this, false);

        return true;
    }

    /**
     * Whether this model requires a factory clear.
     *
     * @return true, if needs a factory reset otherwise false.
     */
    @Override
    protected boolean requiresFactoryReset() {
        return true;
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        Gen4Description uiDescription = (Gen4Description) newDescription;
        if (setParameters(uiDescription) && setSettings(uiDescription) && setChannelGroupInformation(uiDescription)
            && setScheduleInformation(uiDescription) && setConfigurationInformation(uiDescription)
            && setDeployment(uiDescription) && setSerialDetails(uiDescription) && setOutputFormat(uiDescription)) {
            // All three power settings are attempted even if an earlier one fails, and the result
            // is failure if any one fails.
            boolean pcbaPowerUsage = setPcbaPowerUsage(uiDescription);
            boolean sensorPowerUsage = setSensorPowerUsage(uiDescription);
            boolean powerDetails = setPowerDetails(uiDescription);
            if (!(pcbaPowerUsage && sensorPowerUsage && powerDetails)) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean setInstrumentDetails(Gen4Description newDescription) throws InstrCommException {
        return InstrumentCommand.writeInstrument(this, newDescription.toInstrumentMap(), expectResponseFromSetCommands);
    }

    /**
     * Helper method to set/configure the power details.
     *
     * @param uiDescription
     *          the UI description
     * @return
     *          true, if successful
     * @throws InstrCommException
     *              thrown if an error with the command occurs
     */
    @Override
    protected boolean setPowerDetails(Gen4Description uiDescription) throws InstrCommException {
        if (!setInternalPowerDetails(uiDescription) || !setExternalPowerDetails(uiDescription)) {
            return false;
        }
        return true;
    }

    /**
     * Test to determine if the firmware supports factory clear config.
     *
     * @return
     *          true, if the firmware is newer than 0.25.2
     */
    protected boolean supportsFactoryClearConfig() {
        return description.getFirmwareVersion().isNewerThan(FirmwareVersion.of(FIRMARE_V_0_25_2));
    }

    @Override
    public InstrumentState readDeploymentStatus() throws InstrCommException {
        return DeploymentCommand.readStatus(this);
    }

    /**
     * Helper method the reads the factory configuration.
     *
     * @throws InstrCommException
     *              thrown if a command error occurs
     */
    @Override
    protected void readFactoryConfiguration() throws InstrCommException {
        readChannelGroups();
        readSchedules();
        readConfigurations();
        readOutputFormatDetails();
        readFEBaud();
        readFactoryMemoryInformation();
    }

    /**
     * Helper method to convert the calibration equation type to the calibration equation alias. When storing the equation
     * in the channel we store the IL2 type.
     *
     * @param calibration
     *          the calibration containing the IL2 equation type.
     * @return
     *          the calibration with an equation of type alias.
     */
    private IL2Calibration convertEquationTypeToAlias(IL2Calibration calibration) {
        // The equation is rewritten in place on the passed calibration object, and that same
        // object is returned.
        String equation = calibration.getEquation();
        String alias = Equation.get(equation).getAlias();
        if (Objects.nonNull(alias)) {
            calibration.setEquation(alias);
        }
        return calibration;
    }

    /**
     * Helper method to convert the calibration equation alias to the calibration equation type. When storing the equation
     * in the channel we store the IL2 type.
     *
     * @param calibration
     *          the calibration containing the alias equation type.
     * @return
     *          the calibration with an equation of type IL2.
     */
    private IL2Calibration convertEquationAliasToType(IL2Calibration calibration) {
        String alias = calibration.getEquation();
        Equation equation = Equation.getForAlias(alias);
        if (Objects.nonNull(equation)) {
            calibration.setEquation(equation.getType());
        }
        return calibration;
    }

    @Override
    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        return super.setCalibrationCoefficients(convertEquationTypeToAlias(calibration));
    }

    /**
     * Helper method to set/configure the battery cell count and cell format.
     *
     * @param uiDescription
     *          the UI description
     * @return
     *          true, if successful.
     * @throws InstrCommException
     *              thrown if an error with the command occurs
     */
    protected boolean setCellCountAndFormat(InstrumentDescription uiDescription) throws InstrCommException {
        String cellFormat = uiDescription.getInternalBatteryFormFactor();
        int cellCount = uiDescription.getPowerInternal().getCellCount();
        return InstrumentCommand.writeInstrumentPowerCellCountAndCellFormat(this, cellCount, cellFormat, expectResponseFromSetCommands);
    }

    @Override
    protected boolean setChannels(InstrumentDescription newDescription) throws InstrCommException {
        boolean success = true;
        AbstractFEModule[] newModules = newDescription.getConfiguredModules();
        // oldAddresses is always empty, so any enabled non-system channel makes the arrays differ
        // and triggers adding and reordering. It also means writeChannelDetails receives true for
        // setChannelLabel only when no such channels exist.
        int[] oldAddresses = new int[]{};
        int[] newAddresses = getEnabledChannelAddresses(newModules);
        if (!Arrays.equals(oldAddresses, newAddresses)) {
            Map<Integer, String> newModuleAddresses = getEnabledChannelAddressInformation(newModules);
            if (!addMissingChannels(oldAddresses, newModuleAddresses)) {
                return false;
            }
            // Channels are ordered only after the missing ones are added, so the order command
            // covers the full list read back from the instrument.
            if (!orderFactoryChannels(ChannelCommand.readAllChannels(this))) {
                return false;
            }
        }
        updateMutliSerialConfiguration(newModules);
        for (AbstractFEModule module : newModules) { //NOSONAR each
            success = writeChannelDetails(module, Arrays.equals(oldAddresses, newAddresses));
            if (!success) {
                return false;
            }
            writeFETable(module);
        }
        readChannelInformation();

        if (!setFactoryCalibrationInformation(readFactoryCalibrationInformation(), newDescription.getConfiguredModules()) || !setSensorParameters(newDescription)) {
            return false;
        }

        return true;
    }

    /**
     * Helper method to order the channels, moving the system channels to the end of the channel list.
     *
     * @param channels
     *          the list of channels
     * @return
     *          true, if the channels were ordered
     * @throws InstrCommException
     *              thrown if a command error occurs
     */
    protected boolean orderFactoryChannels(List<ChannelAndModule> channels) throws InstrCommException {
        if (Gen4Command.supportsV2Api(this)) {
            sortChannelsByNature(channels);
        }
        else {
            sortSystemChannelsToEndOfList(channels);
        }
        List<String> channelLabels = channels.stream()
            .map(ChannelAndModule::getChannel)
            .map(L2RuskinChannel::getLabel)
            .collect(Collectors.toList());
        return ChannelCommand.order(this, channelLabels);
    }

    /**
     * Helper method to sort the channels by their nature. Non-derived channels come first, followed by
     * DERIVED channels and finally SYSTEM channels.
     *
     * @param channels
     *          the list of channels
     */
    private static void sortChannelsByNature(List<ChannelAndModule> channels) {
        // Collections.sort is stable, so channels of equal rank keep their relative order.
        // Measured channels get rank 0, derived rank 1 and system rank 2.
        Collections.sort(channels, Comparator.comparingInt(channel -> {
            ChannelNature nature = channel.getChannel().getChannelNature();
            return nature.isSystem() ? 2 : (nature.isDerived() ? 1 : 0);
        }));
    }
    /**
     * Helper method to sort the channels moving the SYSTEM channels to the end of the channel list.
     *
     * @param channels
     *          the list of channels
     */
    private static void sortSystemChannelsToEndOfList(List<ChannelAndModule> channels) {
        // This comparator orders only by system versus non-system and returns 0 otherwise, so the
        // stable sort keeps the original order within each part.
        Collections.sort(channels, (c1, c2)
            -> isSystemChannel(c1) && isSystemChannel(c2) ? 0 : isSystemChannel(c1) && !isSystemChannel(c2) ? 1 : !isSystemChannel(c1) && isSystemChannel(c2) ? -1 : 0);
    }

    /**
     * Test to determine if the channel is system.
     *
     * @param channel
     *          the channel.
     * @return
     *          true, if the channel is a system channel.
     */
    private static boolean isSystemChannel(ChannelAndModule channel) {
        return channel.getChannel().isSystem();
    }

    @Override
    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... modules){
        L2RuskinChannel channel = description.getChannel(channelIndex);
        int address = channel.getAddress();
        for(AbstractFEModule module : modules){
            if(module.getAddress() == address){
                return  getDefaultCalibration(module);
            }
        }
        return null;
    }

    @Override
    protected Map<Integer, String> getEnabledChannelAddressInformation(AbstractFEModule[] modules) {
        // The map keeps module order. When two modules share an address, the later label wins.
        return Stream.of(modules)
            .filter(m -> m.getChannel().isEnabled() && !m.getChannel().isSystem())
            .collect(Collectors.toMap(AbstractFEModule::getAddress, AbstractFEModule::getChannelLabel, (x, y) -> y, LinkedHashMap::new));
    }

    /**
     * Gets the number of default channels.
     *
     * @return
     *          the number of default channels
     */
    protected int getNumberOfDefaultChannels() {
        return DEFAULT_CHANNEL_LABELS.size();
    }

    @Override
    public List<Sensor> getSensors() {
        return getDescription().getSensors();
    }

    @Override
    public boolean setFactoryCalibrationInformation(IL2Calibration[] calibrations, AbstractFEModule[] modules) throws InstrCommException {
        for (IL2Calibration calibration : calibrations) {
            // Only calibrations still marked default take their coefficients from the matching
            // module. All calibrations are then written.
            if (calibration.isDefault()) {
                IL2Calibration moduleCal = getDefaultCalibrationForModule(calibration.getChannelIndex(), modules);
                if (Objects.nonNull(moduleCal)) {
                    calibration.setCoreCoefficients(moduleCal.getCoreCoefficients());
                    calibration.setCorrectionCoefficients(moduleCal.getCorrectionCoefficients());
                    calibration.setCalibrationTime(moduleCal.getCalibrationTime());
                    if (moduleCal.isCorrectionChannelsRequired()) {
                        configureCorrectionChannels(calibration, modules);
                    }
                }
            }
        }
        return setCalibrationCoefficients(calibrations);
    }

    @Override
    protected void configureCorrectionChannels(IL2Calibration calibration, AbstractFEModule[] modules) {
        int[] correctionAddresses = null;
        int address = description.getChannel(calibration.getChannelIndex()).getAddress();
        Optional<AbstractFEModule> module =
            List.of(modules).stream().filter(m -> m.isEnabled() && m.getAddress() == address).findFirst();
        if (module.isEmpty()) {
            return;
        }
        correctionAddresses = module.get().getChannel().getCorrectionChannelAddress();
        if (Objects.isNull(correctionAddresses)) {
            // A missing list of correction addresses becomes an empty array, so the calibration
            // ends up with no correction channel indices rather than null.
            correctionAddresses = new int[0];
        }
        // Find the corresponding actual channel number.
        L2FactoryChannel calibrationChannel = module.get().getChannel();
        if (!calibrationChannel.isStatisticsChannel()) {
            for (int j = 0; j < correctionAddresses.length; j++) {
                // Module addresses are mapped to channel indices in place in the module's own
                // array. Addresses below 1 or without a matching channel become -1.
                correctionAddresses[j] = convertModuleAddressToChannelIndex(description, correctionAddresses[j]);
            }
        }
        calibration.setCorrectionChannelIndices(correctionAddresses);
        configureFactoryCalibrations(calibration, modules);
    }

    @Override
    protected void configureFactoryCalibrations(IL2Calibration calibration, AbstractFEModule[] modules) {
        int address = description.getChannel(calibration.getChannelIndex()).getAddress();
        Map<String, String> coefficients = null;
        double[] c = null;
        double[] x = null;
        for (AbstractFEModule module : modules) {
            if (module.getChannel().isEnabled() && module.getAddress() == address) {
                coefficients = module.getChannel().getCoefficients();
                c = calibration.getCoreCoefficients();
                x = calibration.getCorrectionCoefficients();
                break;
            }
        }
        // No enabled module matching the address, or one with no coefficients, leaves the
        // calibration unchanged. This also keeps c and x from being used while still null.
        if (Objects.isNull(coefficients) || coefficients.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> set : coefficients.entrySet()) {
            CoefficientGroup group = CoefficientNaming.groupForPrefix(set.getKey()).orElse(null);
            if (Objects.isNull(group)) {
                continue;
            }
            try {
                // Coefficient keys are a one-character group prefix followed by an index, for
                // example "c2" sets core coefficient 2. A non-numeric suffix is skipped silently.
                int index = Integer.parseInt(set.getKey().substring(1));
                if (group == CoefficientGroup.CORE) {
                    c[index] = Double.parseDouble(set.getValue());
                }
                else if (group == CoefficientGroup.CORRECTION) {
                    x[index] = Double.parseDouble(set.getValue());
                }
            }
            catch (NumberFormatException e) { // NOSONAR - we expect this to occur
                // No log required
            }
        }

        calibration.setCoreCoefficients(c);
        calibration.setCorrectionCoefficients(x);
    }

    private int convertModuleAddressToChannelIndex(Gen4Description description, int address) {
        if (address < 1) {
            return -1;
        }
        Optional<L2RuskinChannel> channel = description.getChannelsAsList().stream().filter(c -> {
            return c.getAddress() == address;
        }).findFirst();
        return channel.isPresent() ? channel.get().getIndex() : -1;
    }

    @Override
    protected boolean setIDParameters(InstrumentDescription newDescription) throws InstrCommException {
        return super.setIDParameters(newDescription);
    }

    @Override
    protected boolean setScheduleInformation(Gen4Description newDescription) throws InstrCommException {
        // Remove the composite schedule if it exists
        newDescription.removeSamplingSchedule("sch_all");
        return super.setScheduleInformation(newDescription);
    }

    @Override
    protected boolean setSensorParameters(InstrumentDescription uiDescription) {
        Gen4Description newDescription = (Gen4Description) uiDescription;
        List<Sensor> sensors = newDescription.getSensors();

        // With no sensors given, sensors are built from the configured modules. Each sensor is
        // created and then locked, and the first command error stops the loop.
        if (Objects.isNull(sensors) || sensors.isEmpty()) {
            AbstractFEModule[] newModules = uiDescription.getConfiguredModules();
            sensors = createSensorObjects(Arrays.asList(newModules));
        }
        for (Sensor sensor : sensors) //NOSONAR each
        {
            try {
                SensorCommand.create(this, sensor, expectResponseFromSetCommands);
                SensorCommand.lock(this, sensor.getLabel(), expectResponseFromSetCommands);
            }
            catch (InstrCommException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Helper method to set the storage access to the instrument when the storage is allowed and the access is not
     * already set to the instrument. If the instrument refuses, the storage access is set to USB host.
     *
     */
    protected void setStorageAccessToInstrument() {
        // Nothing is done when storage is disallowed or the instrument already has access. If the
        // instrument refuses, the access is recorded as USB host.
        if (!description.isStorageAllowed() || description.isStorageAccessInstrument()) {
            return;
        }

        // Make the files visible
        try {
            if (StorageCommand.setStorageAccessToInstrument(this)) {
                description.setStorageAccessInstrument();
            }
            else {
                description.setStorageAccessUsbHost();
            }
        }
        catch (InstrCommException e) {
            LOG.error("Issue hiding file system: " + e.getMessage());
        }
    }

    @Override
    public void initialise() {
        try {
            readInstrumentDetails();
        }
        catch (InstrCommException e) {
            LOG.error("Failed to read instrument details: " + e.getMessage());
        }
        super.initialise();
    }

    @Override
    public boolean isVirgin() {
        // An instrument counts as virgin if it still has a default model name, or if it has only
        // system channels and sensor discovery is not allowed.
        if ((isUsingDefaultModelName() || (description.containsOnlySystemChannels()
            && !description.getPermissions().isSensorDiscoveryAllowed()))) {
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void setup() throws InstrCommException {
        // Unsupported instruments skip setup entirely, and streamed data stays ignored.
        if (!isSupported()) {
            return;
        }

        // Read the salient details
        readInstrumentDetails();
        readPermissions();
        readMemoryInformation();
        // Storage access is set only after permissions and memory information are read, because it
        // depends on the storage-allowed flag.
        setStorageAccessToInstrument();
        readSettings();
        readPcbas();

        readConnectionInformation();

        readChannels();
        readSensors();
        readChannelGroups();
        readSchedules();
        readConfigurations();
        readDeployment();

        readOutputFormatDetails();
        readParameters();

        readCalibrationInformation();
        readPowerInformation();
        readRemainingBatteryCapacity();

        readDatasets();

        readSerialDetails();

        generateFakeModules();

        // Streamed data is accepted only once the full description has been read.
        streamer.setIgnoreStreamedData(false);
    }

    /**
     * Generates the fake modules used during the setup phase.
     */
    protected void generateFakeModules() {
        List<AbstractFEModule> modules = new ArrayList<>();
        modules.add(generateModule(1, ModuleType.SL4_T, L2ChannelKeyEnum.TEMPERATURE_MARINE_RAW_GEN4));
        modules.add(generateModule(2, ModuleType.SL4_VMON, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(3, ModuleType.SL4_IMON, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(4, ModuleType.SL4_VBAT, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(5, ModuleType.SL4_VCODA, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(6, ModuleType.SL4_6));
        modules.add(generateModule(7, ModuleType.SL4_7));
        modules.add(generateModule(8, ModuleType.SL4_8));
        modules.add(generateModule(9, ModuleType.SL4_P, L2ChannelKeyEnum.PRESSURE_PA10_GEN4));
        modules.add(generateModule(10, ModuleType.SL4_P_TEMP, L2ChannelKeyEnum.TEMPERATURE_PA10_GEN4));
        modules.add(generateModule(11, ModuleType.SL4_11));
        modules.add(generateModule(12, ModuleType.SL4_12));
        modules.add(generateModule(13, ModuleType.SL4_13));
        modules.add(generateModule(14, ModuleType.SL4_14));
        modules.add(generateModule(15, ModuleType.SL4_15));
        modules.add(generateModule(16, ModuleType.SL4_SER1, L2ChannelKeyEnum.TURBIDITY_RBRCODA_TU_GEN4));
        modules.add(generateModule(17, ModuleType.SL4_SER2, L2ChannelKeyEnum.TURBIDITY_OBS_RBRCODA_TU_GEN4));
        modules.add(generateModule(18, ModuleType.SL4_SER3, L2ChannelKeyEnum.TURBIDITY_OBS_RBRCODA_TU_GEN4));
        modules.add(generateModule(19, ModuleType.SL4_SER4,
            L2ChannelKeyEnum.DISSOLVED_OXYGEN_CONCENTRATION_RBRCODA_TODO_GEN4));
        modules.add(generateModule(20, ModuleType.SL4_SER5, L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR));
        // The fake modules are placeholders at addresses 1 to 20 for the SL4 layout. Modules built
        // without a channel key have none set.
        description.setConfiguredModules(modules.toArray(new AbstractFEModule[0]));
    }

    @Override
    protected List<Sensor> createSensorObjects(List<AbstractFEModule> modules) {
        // Sort the modules just in case they are not in order of the hardware
        modules.sort(Comparator.comparing(AbstractFEModule::getAddress));

        // Create a map of sensors based on module address
        Map<Integer, Sensor> sensors = new HashMap<>();
        for (AbstractFEModule module : modules) {
            if (!module.isEnabled() || module.getChannel().isSystem()) {
                continue;
            }
            if (module.isDerived() && Objects.isNull(module.getSensor())) {
                // There is no physical sensor for this channel. Add this channel to the source sensor.
                addDerivedChannelToSourceSensor(sensors, module);
                continue;
            }
            // The first non-derived module, or any module that declares its own sensor, starts a
            // new sensor keyed by its address. Other modules join the sensor at their module
            // address, then at their base address, and otherwise start a new one.
            if (sensors.isEmpty() || Objects.nonNull(module.getSensor())) {
                // We haven't found any sensors yet or this module defines a sensor
                sensors.put(module.getAddress(), createSensorFromFEModule(module));
                continue;
            }
            // Try to find existing sensor block
            Sensor sensor = sensors.get(getModuleAddress(module));
            if (Objects.nonNull(sensor)) {
                sensor.addChannelLabel(module.getChannelLabel());
            }
            else {
                sensor = sensors.get(getModuleBaseAddress(module));
                if (Objects.nonNull(sensor)) {
                    sensor.addChannelLabel(module.getChannelLabel());
                }
                else {
                    sensors.put(module.getAddress(), createSensorFromFEModule(module));
                }
            }
        }
        // The result comes from a HashMap, so sensors are not guaranteed to be in address order.
        return new ArrayList<>(sensors.values());
    }

    /**
     * Download the file via Mass Storage.
     *
     * @param properties
     *          the DownloadProperties object
     */
    private void downloadViaMassStorage(Gen4DownloadProperties properties) {
        downloader.setDownloadCanceled(false);
        downloader.setStopDownloading(false);

        // The executor is shut down after every submit and by cancelDownload, so a fresh
        // single-thread executor is needed before each new mass storage download.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }

        massStorageDownloader = new Gen4MSDownloadProcessor(this, getVolumeLabel(), properties);
        downloadTask = executor.submit(massStorageDownloader);
        // Shutting down right after submit lets the queued download run to completion but refuses
        // further tasks. This is why downloadViaMassStorage recreates the executor when it finds
        // it shut down or terminated.
        executor.shutdown();
    }

    /**
     * Get the configuration associated with the deployment.
     *
     * @param deployment
     *              the deployment to enable
     * @return
     *              the associated configuration
     */
    private Configuration getConfiguration(Deployment deployment) {
        return getDescription().getConfiguration(deployment.getConfigLabel());
    }

    /**
     * Gets the volume label.
     *
     * @return
     *          the volume label
     */
    private String getVolumeLabel() {
        return "RBR_" + getSerialID();
    }

    /**
     * Query to determine if the maximum number of schedules are reached. Used when enable a deployment to decide if
     * we need to optimize the schedules or not.
     *
     * @return
     *              true if we have the maximum number of schedules, otherwise false.
     */
    private boolean hasMaximumNumberOfSchedules() {
        return getDescription().hasMaxSchedules();
    }

    /**
     * Query to determine if the schedules have identical sampling settings
     * For example:
     *      - Sch1 mode=plan, period = 60, average = 1
     *      - Sch2 mode=plan, period = 60, average = 1
     *
     * @param deployment
     *              the deployment
     * @return
     *              true if schedules have identical sampling settings to one another, otherwise false.
     */
    private boolean hasIdenticalScheduleSamplingSettings(Deployment deployment) {
        // This is false when the configuration is missing or does not have exactly two schedules.
        return Optional.ofNullable(getConfiguration(deployment))
            .map(Configuration::getSchedules)
            .filter(schedules -> schedules.size() == 2)
            .map(schedules -> schedules.get(0).equalsSettings(schedules.get(1)))
            .orElse(false);
    }

    /**
     * Determines if we are using the default model.
     *
     * @return
     *          true if the model is one of the default naming conventions; SL4 or RBRcoda, otherwise false.
     */
    private boolean isUsingDefaultModelName() {
        if (description.getModel().equals(Model.RBRCODA) || description.getModel().equals(Model.SL4)) {
            return true;
        }
        return false;
    }

    /**
     * Optimize the schedules of the deployment's configuration into one schedule, called sch_all.
     *
     * @param deployment
     *              the deployment to update and optimize the schedules
     * @return
     *              the original deployment, or null if there is no configuration or schedule
     * @throws InstrCommException thrown if an error with the instrument occurs
     */
    private Deployment optimizeScheduleDeployment(Deployment deployment) throws InstrCommException {
        Configuration configuration = getConfiguration(deployment);
        if (Objects.isNull(configuration)) {
            return null;
        }

        // The first schedule is copied so that relabelling it "sch_all" and giving it every group
        // does not alter the schedule held in the description.
        SamplingSchedule schedule = configuration.getSchedules().stream().findFirst().map(SamplingSchedule::copy).orElse(null);
        if (Objects.isNull(schedule)) {
            return null;
        }

        // Channel groups from all schedules are concatenated in schedule order. For example, sch1
        // [g1] plus sch2 [g2, g3] gives [g1, g2, g3]. Duplicates are not removed.
        List<ChannelGroup> allChannelGroups = configuration.getSchedules().stream()
            .map(SamplingSchedule::getChannelGroups).flatMap(Collection::stream).collect(Collectors.toList());

        schedule.setChannelGroups(allChannelGroups);
        schedule.setLabel("sch_all");
        ScheduleCommand.create(this, schedule, expectResponseFromSetCommands);

        // The instrument's configuration is updated on a copy, so the description's configuration
        // still lists the original schedules.
        Configuration instrumentConfiguration = configuration.copy();
        instrumentConfiguration.setSchedules(List.of(schedule));
        ConfigCommand.update(this, instrumentConfiguration, expectResponseFromSetCommands);

        return deployment;
    }
}
