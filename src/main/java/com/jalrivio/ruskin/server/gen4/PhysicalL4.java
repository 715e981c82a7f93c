/*
 * Extends the Gen4 instrument driver for L4 loggers, keeping the shared description in step with
 * the instrument through command helpers. setup reads the instrument's state into the description
 * in a fixed order, and the factory and user write paths push an edited description back through
 * ordered setters that stop at the first failure. Calibration equations are read as aliases and
 * turned into equation types, then turned back into aliases before each write. A deployment whose
 * configuration has two schedules with equal settings is sent as one composite schedule labelled
 * "sch_all", which is deleted again when the instrument stops. Downloads either use the inherited
 * API path or run a mass-storage processor on a single-thread executor that cancelDownload can
 * interrupt.
 */
package com.jalrivio.ruskin.server.gen4;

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
import com.jalrivio.ruskin.server.gen4.command.DeviceCommand;
import com.jalrivio.ruskin.server.gen4.command.DevmodeCommand;
import com.jalrivio.ruskin.server.gen4.command.IdCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.NodeCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentError;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportState;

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

public class PhysicalL4 extends PhysicalGen4 {

    private static final Logger LOG = Logger.getLogger(PhysicalL4.class);

    /**
     * Only the size of this set is used, as the number of channels expected to survive a
     * calibration memory wipe.
     */
    private static final Set<String> DEFAULT_CHANNEL_LABELS = Set.of("vmon", "imon", "vmon_vbat", "vmon_vcoda");
    /**
     * Timeout passed to the read that waits for the reply to the "disable" command in
     * stopInstrument.
     */
    private static final int DISABLE_TIMEOUT = 3000;
    /**
     * Set on each mass-storage download; getDownloadProgress reports from it only while it is
     * still downloading.
     */
    private Gen4MSDownloadProcessor massStorageDownloader;
    /**
     * Shut down after each submission and by cancelDownload, so downloadViaMassStorage replaces it
     * whenever it is no longer accepting tasks.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Handle of the most recent mass-storage download, kept so cancelDownload can interrupt it.
     */
    private Future<?> downloadTask;

    /**
     * Fixes the L4 board values (PCB version "2", XL4 internal battery carriage) and installs the
     * L4 sample parser before any reading takes place.
     */
    public PhysicalL4(ITransport transport, Map<String, String> id) {
        super(transport, id);
        description.setPCBVersion("2");
        description.setInternalBatteryCarriage(Carriage.XL4);
        dataSampleParser = new SL4DataSampleParser();
    }

    /**
     * Cancels the inherited download first, then interrupts a running mass-storage task and shuts
     * down the executor; the next mass-storage download builds a new executor.
     */
    @Override
    public synchronized void cancelDownload() {
        super.cancelDownload();

        if (downloadTask != null && !downloadTask.isDone()) {
            downloadTask.cancel(true);
        }

        executor.shutdownNow();
    }

    /**
     * Sends the "cleanmemory" request, then counts channels on the instrument; with four default
     * labels, any count above 4 means custom channels survived and the method throws.
     */
    @Override
    protected void clearCalibrationMemory() throws InstrCommException {
        writeToLogger("calibration", Map.of("cleanmemory", "all"), false, true);
        // Only the default channels should remain
        if (ChannelCommand.count(this) > getNumberOfDefaultChannels()) {
            throw new InstrCommException("Failed to erase channels");
        }
        LOG.info("Channels erased");
    }

    /**
     * The composite schedule is only built when the configuration has exactly two schedules with
     * equal settings and the description is not already at its schedule limit; otherwise the
     * deployment is passed on as given.
     */
    @Override
    protected boolean enableDeployment(Deployment deployment) throws InstrCommException {
        // Two schedules with identical settings are merged into one composite schedule
        Deployment updatedDeployment = deployment;
        if (hasIdenticalScheduleSamplingSettings(deployment) && !hasMaximumNumberOfSchedules()) {
            updatedDeployment = optimizeScheduleDeployment(deployment);
        }
        return super.enableDeployment(updatedDeployment);
    }

    public void enableDevMode() throws InstrCommException {
        DevmodeCommand.enable(this);
    }

    @Override
    public void deleteAllChannels() throws InstrCommException {
        boolean success = ChannelCommand.deleteAll(this, expectResponseFromSetCommands);
        if (success) {
            description.removeChannels();
        } else {
            // delete custom channels one by one
            getDescription().getChannelsAsList().stream().filter(c -> !c.isSystem())
                .forEach((c) -> ChannelCommand.deleteChannel(this, c.getLabel(), expectResponseFromSetCommands));
        }

        // Runs on both paths, so a failed bulk delete still ends with the channel-count check in
        // clearCalibrationMemory.
        clearCalibrationMemory();
    }

    public void disableDevMode() throws InstrCommException {
        DevmodeCommand.disable(this);
    }

    @Override
    public void factoryResetInstrument() throws InstrCommException {
        // Storage permission is switched on before the dataset erase, so the erase runs with
        // storage enabled.
        if (!getDescription().getPermissions().isStorageAllowed()) {
            InstrumentCommand.writeInstrumentPermission(this, "storage", true, expectResponseFromSetCommands);
        }
        eraseAllDatasets();
        resetLock();
        InstrumentCommand.writeInstrumentFactoryClearConfig(this, expectResponseFromSetCommands);
        // Must follow the factory clear, because resetModel re-reads the ID to confirm the clear
        // took effect.
        resetModel();
    }

    private void formatMemory() throws InstrCommException {
        deleteDatasets();
    }

    @Override
    public double getDownloadProgress() throws InstrCommException {

        if (massStorageDownloader != null && massStorageDownloader.isDownloading()) {
            return massStorageDownloader.getProgress();
        }

        return downloader.getDownloadProgress();
    }

    public void reformatMemory() throws InstrCommException {
        // Datasets are dropped from the description only when the reformat command reports
        // success, while the serial and model are re-read in either case.
        if (StorageCommand.reformatMemory(this)) {
            description.removeDatasets();
        }

        Id response = IdCommand.read(this);
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));

        throwAwayKey();
    }

    /**
     * Re-reads the ID after a factory clear; a serial of "999999" is the same value isVirgin
     * checks, and any other serial is logged as a failed erase.
     */
    private void resetModel() throws InstrCommException {
        throwAwayKey();
        Id response = IdCommand.read(this);
        description.setSerialID(response.getSn());
        description.setModel(Model.getModel(response.getModel()));

        if (!"999999".equals(response.getSn())) {
            LOG.warn("Failed to erase EEprom");
            return;
        }
        // These reads only run once the cleared serial is confirmed, so the description reflects
        // the defaults of the cleared instrument.
        readChannels();
        readPermissions();
        readSchedules();
        readMemoryInformation();
        readSerialDetails();
    }

    @Override
    public synchronized void startDownload(Gen4DownloadProperties properties) throws InstrCommException {

        String downloadPath = properties.getFilePath();

        if (downloadPath == null) {
            cancelDownload();
            return;
        }

        File downloadDirectory = new File(downloadPath);

        if (!downloadDirectory.isDirectory()) {
            // Outside the factory role a bad directory is only logged, and the download is
            // cancelled without prompting.
            if (!RuntimeOptions.hasFactoryRole()) {
                LOG.error(String.format("Download directory is invalid or missing: %s", downloadPath));
                cancelDownload();
                return;
            }
            boolean userSelectedBrowse = UserNotification.browseWithCancel(
                Messages.PhysicalGen4_MISSING_DOWNLOAD_TITLE,
                String.format(
                    "%s: %s%n%n%s",
                    Messages.PhysicalGen4_MISSING_DOWNLOAD_DIRECTORY,
                    downloadPath,
                    Messages.PhysicalGen4_MISSING_DOWNLOAD_PROMPT
                )
            );

            if (!userSelectedBrowse) {
                cancelDownload();
                return;
            }

            // The folder dialog must run on the SWT UI thread, so syncExec blocks until the user
            // finishes and the chosen path is passed out through an AtomicReference.
            AtomicReference<String> selectedPath = new AtomicReference<>();
            Display.getDefault().syncExec(() -> {
                String startDirectory = FileUtilities.getValidDirectory(RBRPreferences.getDataStoreDirectory());
                String newPath = FileUtilities.getFolderNameDialogPrompt(startDirectory);
                // A chosen folder also becomes the stored data directory and the download path, so
                // later downloads start from it.
                if (newPath != null) {
                    selectedPath.set(newPath);
                    RBRPreferences.setDataStoreDirectory(newPath);
                    properties.setFilePath(newPath);
                }
            });
            if (selectedPath.get() == null) {
                cancelDownload();
                return;
            }
        }

        // && binds tighter than ||, so the API path is taken for any serial link, or for a
        // developer whose preference requests API downloads; all other links use mass storage.
        if (getLink().isSerial() || RuntimeOptions.isDeveloper() && RBRPreferences.getGen4DownloadViaApi()) {
            super.startDownload(properties);
        } else {
            downloadViaMassStorage(properties);
        }
    }

    @Override
    protected void stopInstrument() throws InstrCommException {
        try {
            // Warnings and errors reported by the instrument for "disable" are only logged, so the
            // state check below still runs and decides the outcome.
            readMapFromLogger("disable", "(.*)\r\n", DISABLE_TIMEOUT);
        } catch (InstrumentWarning w) {
            LOG.warn(w.getMessage());
        } catch (InstrumentError ie) {
            LOG.error(ie.getMessage());
        }
        readInstrumentDetails();

        // Deployment and the open dataset are refreshed only after a confirmed stop, and the
        // composite schedule built at enable time is then removed.
        if (readInstrumentState().isDisabled()) {
            LOG.warn("Instrument stopped");
            readDeployment();
            readDataset(super.description.getOpenDataset());
            deleteCompositeSchedule();
        } else {
            LOG.warn("Instrument not stopped!!!!");
        }
    }

    /**
     * Removes the "sch_all" schedule if present; after a successful delete the selected
     * configuration gets the description's remaining schedules and is written back.
     */
    private void deleteCompositeSchedule() throws InstrCommException {
        SamplingSchedule compositeSchedule = getDescription().getSchedule("sch_all");
        if (compositeSchedule == null) {
            return;
        }
        if (deleteSchedule(compositeSchedule)) {
            Configuration configuration = getDescription().getSelectedConfiguration();
            configuration.setSchedules(getDescription().getSamplingSchedules());
            ConfigCommand.update(this, configuration, expectResponseFromSetCommands);
        }
    }

    @Override
    protected Gen4Description getDefaultDescription() {
        Gen4Description defaultDescription = new Gen4Description();
        defaultDescription.setModel(Model.L4);
        return defaultDescription;
    }

    @Override
    protected boolean isDefaultModel(String model) {
        return Model.L4.equals(Model.getModel(model));
    }

    /**
     * Each channel's calibration is read with the label-to-index map and its equation alias is
     * converted to an equation type before it is stored on the channel.
     */
    @Override
    protected void readCalibrationInformation() throws InstrCommException {
        Map<String, Integer> channelLabelIndexMap = description.getChannelLabelIndexMap();
        for (final L2RuskinChannel channel : description.getChannels()) {
            channel.setCalibration(
                convertEquationAliasToType(
                    CalibrationCommand.get(
                        this,
                        channel.getChannelLabel(),
                        channel.getIndex(),
                        channelLabelIndexMap
                    )
                )
            );
        }
    }

    @Override
    protected void readConnectionInformation() throws InstrCommException {
        readLinkDetails();
    }

    @Override
    protected boolean writeChannelDetails(AbstractFEModule module, boolean setChannelLabel)
        throws InstrCommException {
        try {

            if (!module.isEnabled() || module.getChannel().isSystem()) {
                return true;
            }

            // The calibration equation is only written once the channel write succeeds, and it is
            // converted to its alias form first.
            if (ChannelCommand.write(this, module, expectResponseFromSetCommands)
                && CalibrationCommand.setCalibrationEquation(
                    this,
                    module.getChannelLabel(),
                    convertEquationTypeToAlias(module.getChannel().getCalibration()),
                    true
                )) {
                return true;
            }
            readChannelInformation();
            return false;
        } catch (Throwable t) {
            readChannelInformation();
            throw t;
        }
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(final L2Description newDescription)
        throws InstrCommException, RBRIllegalArgumentException {
        // References between groups and schedules are validated before anything is written to the
        // instrument.
        validateGroupAndScheduleReferences((Gen4Description) newDescription);

        // A factory reset is only done when the instrument has no hierarchical bus.
        if (requiresFactoryReset()) {
            factoryResetInstrument();
        }

        // Re-read permissions if factory clear switched them back to the defaults
        readPermissions();

        Gen4Description uiDescription = (Gen4Description) newDescription;

        // Perform user entry actions up to channel definition and calibration
        if (!setIDParameters(uiDescription)) {
            return false;
        }

        if (!setInstrumentDetails(uiDescription)) {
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

        // Datasets are deleted only if the new description allows storage, and this happens after
        // channel and power settings but before parameters, schedules and deployment are written.
        if (uiDescription.isStorageAllowed()) {
            deleteDatasets();
        }

        // Perform remaining user actions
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

        if (!setDeployment(uiDescription)) {
            return false;
        }

        // The reboot is only reached when every setter above succeeded.
        InstrumentCommand.writeInstrumentReboot(this, false);

        return true;
    }

    @Override
    protected boolean requiresFactoryReset() {
        return !supportsHierarchicalBus();
    }

    @Override
    public boolean writeDescriptionToLogger(final L2Description newDescription)
        throws InstrCommException, RBRIllegalArgumentException {
        Gen4Description uiDescription = (Gen4Description) newDescription;
        if (!this.setParameters(uiDescription)) {
            return false;
        }
        if (!this.setSettings(uiDescription)) {
            return false;
        }

        if (!this.setChannelGroupInformation(uiDescription)) {
            return false;
        }

        if (!this.setScheduleInformation(uiDescription)) {
            return false;
        }

        if (!this.setConfigurationInformation(uiDescription)) {
            return false;
        }

        if (!this.setDeployment(uiDescription)) {
            return false;
        }

        if (!this.setSerialDetails(uiDescription)) {
            return false;
        }

        if (!this.setOutputFormat(uiDescription)) {
            return false;
        }

        // Each of these runs even if another one fails, and the method returns false if any of the
        // three returned false.
        boolean PcbaPowerUsage = this.setPcbaPowerUsage(uiDescription);
        boolean SensorPowerUsage = this.setSensorPowerUsage(uiDescription);
        boolean PowerDetails = this.setPowerDetails(uiDescription);

        if (!PcbaPowerUsage || !SensorPowerUsage || !PowerDetails) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean setInstrumentDetails(Gen4Description newDescription) throws InstrCommException {
        return InstrumentCommand.writeInstrument(this, newDescription.toInstrumentMap(), expectResponseFromSetCommands);
    }

    @Override
    protected boolean setPowerDetails(Gen4Description uiDescription) throws InstrCommException {
        if (!setInternalPowerDetails(uiDescription)) {
            return false;
        }
        if (!setExternalPowerDetails(uiDescription)) {
            return false;
        }
        return true;
    }

    @Override
    public InstrumentState readDeploymentStatus() throws InstrCommException {
        return DeploymentCommand.readStatus(this);
    }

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
     * Changes the calibration in place and returns the same object; when the equation has no alias
     * the equation is left unchanged.
     */
    private IL2Calibration convertEquationTypeToAlias(IL2Calibration calibration) {
        String equation = calibration.getEquation();
        String alias = Equation.get(equation).getAlias();

        if (alias != null) {
            calibration.setEquation(alias);
        }
        return calibration;
    }

    /**
     * Inverse of the conversion above: an alias with a known equation becomes that equation's
     * type, and an unknown alias is kept as it is.
     */
    private IL2Calibration convertEquationAliasToType(IL2Calibration calibration) {
        String alias = calibration.getEquation();
        Equation equation = Equation.getForAlias(alias);

        if (equation != null) {
            calibration.setEquation(equation.getType());
        }
        return calibration;
    }

    @Override
    public boolean setCalibrationCoefficients(IL2Calibration calibration) throws InstrCommException {
        return super.setCalibrationCoefficients(convertEquationTypeToAlias(calibration));
    }

    /**
     * Cell count comes from the internal power settings and cell format from the internal battery
     * form factor, and both go out in one command.
     */
    protected boolean setCellCountAndFormat(final InstrumentDescription uiDescription)
        throws InstrCommException {
        String cellFormat = uiDescription.getInternalBatteryFormFactor();
        int cellCount = uiDescription.getPowerInternal().getCellCount();

        return InstrumentCommand.writeInstrumentPowerCellCountAndCellFormat(
            this,
            cellCount,
            cellFormat,
            super.expectResponseFromSetCommands
        );
    }

    @Override
    protected boolean setChannels(final InstrumentDescription newDescription) throws InstrCommException {

        AbstractFEModule[] newModules = newDescription.getConfiguredModules();

        // Because the old set is always empty, the add-and-order block runs whenever at least one
        // enabled address exists, and writeChannelDetails receives true only when there are none.
        int[] oldAddresses = new int[0];
        int[] newAddresses = this.getEnabledChannelAddresses(newModules);
        if (!Arrays.equals(oldAddresses, newAddresses)) {
            Map<Integer, String/* channelLabel */> newModuleAddresses =
                this.getEnabledChannelAddressInformation(newModules);

            if (!this.addMissingChannels(oldAddresses, newModuleAddresses)) {
                return false;
            }
            if (!this.orderFactoryChannels(ChannelCommand.readAllChannels(this))) {
                return false;
            }
        }

        // Multi-serial configuration is updated before the modules are written, and each module's
        // FE table is written right after its channel details.
        updateMutliSerialConfiguration(newModules);
        for (AbstractFEModule module : newModules) {
            if (!this.writeChannelDetails(module, Arrays.equals(oldAddresses, newAddresses))) {
                return false;
            }
            writeFETable(module);
        }

        // Channels are re-read first so the factory calibrations are matched against current
        // channel indices.
        readChannelInformation();
        if (!setFactoryCalibrationInformation(
            readFactoryCalibrationInformation(),
            newDescription.getConfiguredModules()
        ) || !setSensorParameters(newDescription)) {
            return false;
        }

        return true;
    }

    /**
     * Sends the instrument's channel labels in the sorted order, custom channels first and system
     * channels last.
     */
    protected boolean orderFactoryChannels(List<ChannelAndModule> channels) throws InstrCommException {
        sortSystemChannelsToEndOfList(channels);

        List<String> channelLabels = channels.stream().map(ChannelAndModule::getChannel)
            .map(L2RuskinChannel::getLabel).collect(Collectors.toList()); // List of all channel labels

        return ChannelCommand.order(this, channelLabels);
    }

    // custom channels first, system channels at the end of the list
    private static void sortSystemChannelsToEndOfList(List<ChannelAndModule> channels) {
        // Collections.sort is stable and the comparator returns 0 within each group, so relative
        // order is kept; for example [sysA, cust1, sysB, cust2] becomes [cust1, cust2, sysA,
        // sysB].
        Collections.sort(
            channels,
            (c1, c2) -> isSystemChannel(c1) && isSystemChannel(c2) ? 0
                : (isSystemChannel(c1) && !isSystemChannel(c2) ? 1
                    : (!isSystemChannel(c1) && isSystemChannel(c2) ? -1 : 0))
        );
    }

    private static boolean isSystemChannel(ChannelAndModule channel) {
        return channel.getChannel().isSystem();
    }

    @Override
    protected IL2Calibration getDefaultCalibrationForModule(int channelIndex, AbstractFEModule... modules) {
        int address = this.description.getChannel(channelIndex).getAddress();
        for (AbstractFEModule module : modules) {
            if (module.getAddress() == address) {
                return getDefaultCalibration(module);
            }
        }
        return null;
    }

    @Override
    protected Map<Integer, String> getEnabledChannelAddressInformation(final AbstractFEModule[] modules) {
        // Keeps enabled non-system channels in module order via LinkedHashMap; if two modules
        // share an address, the later label replaces the earlier one.
        return Stream.of(modules).filter(m -> m.getChannel().isEnabled() && !m.getChannel().isSystem())
            .collect(Collectors.toMap(AbstractFEModule::getAddress, AbstractFEModule::getChannelLabel, (x, y) -> y,
                LinkedHashMap::new));
    }

    protected int getNumberOfDefaultChannels() {
        return DEFAULT_CHANNEL_LABELS.size();
    }

    @Override
    public List<Sensor> getSensors() {
        return this.getDescription().getSensors();
    }

    @Override
    public boolean
        setFactoryCalibrationInformation(final IL2Calibration[] calibrations, final AbstractFEModule[] modules)
            throws InstrCommException {

        for (IL2Calibration calibration : calibrations) {
            if (!calibration.isDefault()) {
                continue;
            }

            IL2Calibration moduleCal =
                this.getDefaultCalibrationForModule(calibration.getChannelIndex(), modules);
            if (moduleCal != null) {
                calibration.setCoreCoefficients(moduleCal.getCoreCoefficients());
                calibration.setCorrectionCoefficients(moduleCal.getCorrectionCoefficients());
                calibration.setCalibrationTime(moduleCal.getCalibrationTime());

                // Correction channels are configured only when the module's default calibration
                // needs them, and this uses the coefficients just copied.
                if (moduleCal.isCorrectionChannelsRequired()) {
                    configureCorrectionChannels(calibration, modules);
                }
            }
        }
        return setCalibrationCoefficients(calibrations);
    }

    @Override
    protected void configureCorrectionChannels(IL2Calibration calibration, AbstractFEModule[] modules) {
        int[] correctionAddresses = null;
        int address = description.getChannel(calibration.getChannelIndex()).getAddress();

        Optional<AbstractFEModule> module = List.of(modules).stream()
            .filter((m) -> m.isEnabled() && m.getAddress() == address)
            .findFirst();

        if (module.isEmpty()) {
            return;
        }
        correctionAddresses = module.get().getChannel().getCorrectionChannelAddress();
        if (correctionAddresses == null) {
            correctionAddresses = new int[] {};
        }

        // Convert addresses to channel indices unless the calibrated channel is a statistics channel.
        L2FactoryChannel calibrationChannel = module.get().getChannel();
        // Addresses are converted in the same array, so a channel at address 5 with index 3 turns
        // 5 into 3, and unmatched addresses become -1.
        if (!calibrationChannel.isStatisticsChannel()) {
            for (int j = 0; j < correctionAddresses.length; j++) {
                correctionAddresses[j] =
                    convertModuleAddressToChannelIndex(description, correctionAddresses[j]);
            }
        }
        calibration.setCorrectionChannelIndices(correctionAddresses);

        // Module coefficient overrides are applied after the correction indices are set.
        configureFactoryCalibrations(calibration, modules);
    }

    @Override
    protected void configureFactoryCalibrations(IL2Calibration calibration, AbstractFEModule[] modules) {
        int address = description.getChannel(calibration.getChannelIndex()).getAddress();

        Map<String, String> coefficients = null;
        double[] coreCoefficients = null;
        double[] correctionCoefficients = null;

        for (AbstractFEModule module : modules) {
            if (module.getChannel().isEnabled() && (module.getAddress() == address)) {
                coefficients = module.getChannel().getCoefficients();
                coreCoefficients = calibration.getCoreCoefficients();
                correctionCoefficients = calibration.getCorrectionCoefficients();
                break;
            }
        }

        if ((coefficients == null) || coefficients.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : coefficients.entrySet()) {
            // The key prefix selects a group through CoefficientNaming and the remaining
            // characters give the array index; keys with no group, or with a suffix that is not a
            // number, are skipped.
            CoefficientGroup group = CoefficientNaming.groupForPrefix(entry.getKey()).orElse(null);
            if (group == null) {
                continue;
            }
            try {
                int index = Integer.parseInt(entry.getKey().substring(1));
                // For example, a key whose prefix maps to the core group, with suffix "2" and
                // value "1.5", sets coreCoefficients[2] to 1.5.
                if (group == CoefficientGroup.CORE) {
                    coreCoefficients[index] = Double.parseDouble(entry.getValue());
                } else if (group == CoefficientGroup.CORRECTION) {
                    correctionCoefficients[index] = Double.parseDouble(entry.getValue());
                }
            } catch (NumberFormatException nfe) {
                continue;
            }
        }
        calibration.setCoreCoefficients(coreCoefficients);
        calibration.setCorrectionCoefficients(correctionCoefficients);
    }

    /**
     * Converts a module address to a channel index.
     *
     * @param description The instrument description.
     * @param address     RXL Module address.
     * @return the channel index.
     */
    private int convertModuleAddressToChannelIndex(final Gen4Description description, final int address) {
        // Addresses of zero or below, and addresses with no matching channel, both give -1.
        if (address < 1) {
            return -1; // -1 delimits no correction channel
        }
        Optional<L2RuskinChannel> channel = description.getChannelsAsList().stream()
            .filter((c) -> c.getAddress() == address).findFirst();
        return channel.isPresent() ? channel.get().getIndex() : -1;
    }

    @Override
    protected boolean setIDParameters(InstrumentDescription newDescription) throws InstrCommException {
        return super.setIDParameters(newDescription);
    }

    @Override
    protected boolean setScheduleInformation(Gen4Description newDescription) throws InstrCommException {
        // The composite schedule is built only at deployment time, so it is removed from the new
        // description before schedules are written.
        newDescription.removeSamplingSchedule("sch_all");
        return super.setScheduleInformation(newDescription);
    }

    @Override
    protected boolean setSensorParameters(InstrumentDescription uiDescription) {
        // With a hierarchical bus no sensors are created here, and the method reports success.
        if (supportsHierarchicalBus()) {
            return true;
        }

        Gen4Description newDescription = (Gen4Description) uiDescription;

        List<Sensor> sensors = newDescription.getSensors();
        // With no sensors in the description, sensors are built from the configured modules; that
        // list is sorted by address in place.
        if (sensors == null || sensors.isEmpty()) {
            AbstractFEModule[] newModules = uiDescription.getConfiguredModules();
            sensors = this.createSensorObjects(Arrays.asList(newModules));
        }

        // Each sensor is created and then locked; the first failure is logged and returns false,
        // and sensors already created stay on the instrument.
        for (Sensor sensor : sensors) {
            try {
                SensorCommand.create(this, sensor, expectResponseFromSetCommands);
                SensorCommand.lock(this, sensor.getLabel(), expectResponseFromSetCommands);
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected void setStorageAccessToInstrument() {
        // Only acts when storage is allowed and access is not already with the instrument; a false
        // reply records USB-host access, and a communication error is only logged.
        if (description.isStorageAllowed() && !description.isStorageAccessInstrument()) {
            try {
                if (StorageCommand.setStorageAccessToInstrument(this)) {
                    description.setStorageAccessInstrument();
                } else {
                    description.setStorageAccessUsbHost();
                }
            } catch (InstrCommException commException) {
                LOG.error("Issue hiding file system: " + commException.getMessage());
            }
        }
    }

    @Override
    public void initialise() {
        try {
            readInstrumentDetails();
        } catch (InstrCommException e) {
            LOG.error("Failed to read instrument details: " + e.getMessage());
        }

        super.initialise();
    }

    @Override
    public boolean isVirgin() {
        if ("999999".equals(description.getSerialID()) && isUsingDefaultModelName()) {
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void setup() throws InstrCommException {
        if (!isSupported()) {
            return;
        }
        readInstrumentDetails();
        readPermissions();
        readMemoryInformation();
        setStorageAccessToInstrument();
        readSettings();
        readPcbas();
        readConnectionInformation();

        // A hierarchical-bus instrument is discovered only while virgin, then its bus is read
        // before the channels; other instruments read channels and then sensors.
        if (supportsHierarchicalBus()) {
            if (isVirgin()) {
                discoverHierarchicalBus();
            }

            readHierarchicalBus();
            readChannels();
        } else {
            readChannels();
            readSensors();
        }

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
        // Replaces the configured modules with the fixed L4 list after every read, and only then
        // does the streamer stop ignoring streamed data.
        generateFakeModules();
        streamer.setIgnoreStreamedData(false);

        establishCpuTransport();
    }

    /**
     * Only a transport the service reports as CPU for this serial is switched, going through BUSY
     * before CPU.
     */
    private void establishCpuTransport() {
        if (!getTransportService().isCpu(getSerialID())) {
            return;
        }

        setTransportState(TransportState.BUSY);

        setTransportState(TransportState.CPU);
    }

    /**
     * Node discovery runs before device discovery.
     */
    private void discoverHierarchicalBus() throws InstrCommException {
        NodeCommand.discover(this);
        DeviceCommand.discover(this);
    }

    protected void generateFakeModules() {
        // Builds 28 modules at addresses 1 to 28; modules given a channel key are temperature,
        // pressure and the voltage or current monitors, and the rest use only the module type.
        List<AbstractFEModule> modules = new ArrayList<>();
        modules.add(generateModule(1, ModuleType.L4_T, L2ChannelKeyEnum.TEMPERATURE_MARINE_RAW_GEN4));

        modules.add(generateModule(2, ModuleType.L4_2));
        modules.add(generateModule(3, ModuleType.L4_3));
        modules.add(generateModule(4, ModuleType.L4_4));
        modules.add(generateModule(5, ModuleType.L4_5));
        modules.add(generateModule(6, ModuleType.L4_6));
        modules.add(generateModule(7, ModuleType.L4_7));
        modules.add(generateModule(8, ModuleType.L4_8));

        modules.add(generateModule(9, ModuleType.L4_P, L2ChannelKeyEnum.PRESSURE_PA10_GEN4));
        modules.add(generateModule(10, ModuleType.L4_P_TEMP, L2ChannelKeyEnum.TEMPERATURE_PA10_GEN4));

        modules.add(generateModule(11, ModuleType.L4_11));
        modules.add(generateModule(12, ModuleType.L4_12));
        modules.add(generateModule(13, ModuleType.L4_13));
        modules.add(generateModule(14, ModuleType.L4_14));
        modules.add(generateModule(15, ModuleType.L4_15));

        modules.add(generateModule(16, ModuleType.L4_VMON_BAT, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(17, ModuleType.L4_VMON_EXT, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));

        modules.add(generateModule(18, ModuleType.L4_IMON_VIN, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(19, ModuleType.L4_IMON_SEN1, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(20, ModuleType.L4_IMON_SEN2, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(21, ModuleType.L4_IMON_SEN3, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(22, ModuleType.L4_VMON_12V, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(23, ModuleType.L4_IMON_VIN_PWR, L2ChannelKeyEnum.CURRENT_MONITOR_GEN4));
        modules.add(generateModule(24, ModuleType.L4_VMON_3V3_FE, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(25, ModuleType.L4_VMON_12V_FE, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(26, ModuleType.L4_VMON_3V3, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(27, ModuleType.L4_VMON_OEM, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));
        modules.add(generateModule(28, ModuleType.L4_VMON_USB, L2ChannelKeyEnum.VOLTAGE_MONITOR_GEN4));

        description.setConfiguredModules(modules.toArray(new AbstractFEModule[0]));
    }

    @Override
    @SuppressWarnings("squid:S3776") // Cognitive Complexity of methods should not be too high
    protected List<Sensor> createSensorObjects(List<AbstractFEModule> modules) {
        // Sorted by address so the lookups below see lower addresses first; this sorts the
        // caller's list in place.
        modules.sort(Comparator.comparing(AbstractFEModule::getAddress));
        Map<Integer, Sensor> sensors = new HashMap<>();
        for (AbstractFEModule module : modules) {
            if (!module.isEnabled() || module.getChannel().isSystem()) {
                continue;
            }

            // Derived channels without a sensor are attached to their source sensor instead of
            // getting one of their own.
            if (module.isDerived() && module.getSensor() == null) { // derived channel
                addDerivedChannelToSourceSensor(sensors, module);
                continue;
            }

            // The first module always creates a sensor, since the map starts empty, and so does
            // any module that already has a sensor.
            if (!sensors.isEmpty() && module.getSensor() == null) {
                // check to see if this channel list already contains sensor
                Sensor sensor = sensors.get(this.getModuleAddress(module));
                if (sensor != null) { // channel label's module address is already present - good chance that a sensor
                    // has already been created (may indicate missing sensor id)
                    sensor.addChannelLabel(module.getChannelLabel());
                    continue;
                }

                // check to see if this channel list already contains sensor with base address
                sensor = sensors.get(this.getModuleBaseAddress(module));
                if (sensor != null) { // channel label's module address is already present - good chance that a sensor
                    // has already been created (may indicate missing sensor id)
                    sensor.addChannelLabel(module.getChannelLabel());
                    continue;
                }

                sensors.put(module.getAddress(), createSensorFromFEModule(module));
            } else { // handles the case sensor id or manid not found
                sensors.put(module.getAddress(), createSensorFromFEModule(module));
            }
        }

        // The list follows the HashMap's iteration order, not the address sort, and a later module
        // at an address already in the map replaces that sensor.
        return new ArrayList<>(sensors.values());
    }

    private void downloadViaMassStorage(Gen4DownloadProperties properties) {
        // Cancel and stop flags from an earlier download are cleared before the new task starts.
        downloader.setDownloadCanceled(false);
        downloader.setStopDownloading(false);
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        massStorageDownloader = new Gen4MSDownloadProcessor(this, getVolumeLabel(), properties);
        downloadTask = executor.submit(massStorageDownloader);

        // shutdown lets the submitted task finish but refuses new tasks, which is why the next
        // call rebuilds the executor.
        executor.shutdown();
    }

    private Configuration getConfiguration(Deployment deployment) {
        return getDescription().getConfiguration(deployment.getConfigLabel());
    }

    private String getVolumeLabel() {
        // For example, serial 123456 gives the volume label "RBR_123456".
        return "RBR_" + getSerialID();
    }

    private boolean hasMaximumNumberOfSchedules() {
        return getDescription().hasMaxSchedules();
    }

    private boolean hasIdenticalScheduleSamplingSettings(Deployment deployment) {
        // True only when the deployment's configuration exists, has exactly two schedules, and the
        // first equals the second in settings; any other case yields false.
        return (boolean) Optional.ofNullable(getConfiguration(deployment))
            .map(Configuration::getSchedules)
            .filter((schedules) -> schedules.size() == 2)
            .map(
                schedules -> schedules.get(0).equalsSettings(schedules.get(1))
            ).orElse(false);
    }

    private boolean isUsingDefaultModelName() {
        return description.getModel().equals(Model.L4);
    }

    private Deployment optimizeScheduleDeployment(Deployment deployment)
        throws InstrCommException {
        Configuration configuration = getConfiguration(deployment);
        if (configuration == null) {
            return null;
        }
        SamplingSchedule schedule = configuration.getSchedules().stream()
            .findFirst()
            .map(SamplingSchedule::copy)
            .orElse(null);
        if (schedule == null) {
            return null;
        }

        List<ChannelGroup> allChannelGroups = configuration.getSchedules().stream()
            .map(SamplingSchedule::getChannelGroups)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        schedule.setChannelGroups(allChannelGroups);
        schedule.setLabel("sch_all");

        ScheduleCommand.create(this, schedule, expectResponseFromSetCommands);

        // The configuration is copied, so the description keeps both original schedules while the
        // instrument's configuration lists only the composite.
        Configuration instrumentConfiguration = configuration.copy();
        instrumentConfiguration.setSchedules(List.of(schedule));

        ConfigCommand.update(this, instrumentConfiguration, expectResponseFromSetCommands);

        // The same deployment object is returned, since only the instrument-side configuration
        // changes.
        return deployment;
    }
}
