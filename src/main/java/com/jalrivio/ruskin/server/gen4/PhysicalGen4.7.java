package com.jalrivio.ruskin.server.gen4;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetInterrogatedEvent;
import com.jalrivio.ruskin.common.events.instrument.dataset.DatasetRemovedEvent;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.Write;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.ChannelCommand;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.DatasetCommand;
import com.jalrivio.ruskin.server.gen4.command.Id4Command;
import com.jalrivio.ruskin.server.gen4.command.IdCommand;
import com.jalrivio.ruskin.server.gen4.command.VerifyCommand;
import com.jalrivio.ruskin.server.gen4.command.WriteCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener, CommandTransport, Gen4Commands {

    private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);

    protected Gen4Description description;
    protected boolean expectResponseFromSetCommands = true;
    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    /**
     * Checks all cross references before anything is sent, so a bad reference fails the whole
     * write instead of leaving the instrument partly written. Schedules must name only known
     * groups and configurations only known schedules.
     */
    static void validateGroupAndScheduleReferences(Gen4Description newDescription) throws RBRIllegalArgumentException {
        Set<String> groupLabels = new HashSet<>(newDescription.getGroupLabels());
        for (SamplingSchedule schedule : newDescription.getSamplingSchedules()) {
            for (String groupLabel : schedule.getChannelGroupLabels()) {
                if (!groupLabels.contains(groupLabel)) {
                    throw new RBRIllegalArgumentException(String.format("Schedule %s names channel group %s, which is not among the channel groups to write. Nothing was written to the instrument.", schedule.getLabel(), groupLabel));
                }

            }
        }
        Set<String> scheduleLabels = new HashSet<>(newDescription.getScheduleLabels());
        for (Configuration configuration : newDescription.getConfigurations()) {
            for (String scheduleLabel : configuration.getScheduleLabels()) {
                if (!scheduleLabels.contains(scheduleLabel)) {
                    throw new RBRIllegalArgumentException(String.format("Configuration %s names schedule %s, which is not among the schedules to write. Nothing was written to the instrument.", configuration.getLabel(), scheduleLabel));
                }
            }
        }
    }

    protected String valueIsNotApplicable() {
        return "na";
    }

    protected boolean verify() throws InstrCommException {
        return VerifyCommand.read(this, description.getSelectedConfiguration().getLabel(), description.getOpenDataset().getLabel(), description.getOutputFormatDataStorageType().isCalibrationFormat());
    }

    protected boolean writeChannelDetails(AbstractFEModule module, boolean setChannelLabel) throws InstrCommException {
        try {
            // A disabled channel counts as written with nothing sent.
            if (module.getChannel() != null && !module.getChannel().isEnabled()) {
                return true;
            }
            if (ChannelCommand.write(this, module, expectResponseFromSetCommands)) {
                return true;
            }

            // After a rejected or failed write, channel information is read back so the
            // description matches the instrument again; on an exception the same read happens
            // before rethrowing.
            readChannelInformation();
            return false;

        } catch (Throwable t) {
            readChannelInformation();
            throw t;
        }
    }

    /**
     * Stops at the first rejected channel; earlier channels stay written.
     */
    protected boolean writeChannelStatus(AbstractFEModule[] modules) throws InstrCommException {
        for (int i = 0; i < modules.length; i++) {
            L2FactoryChannel channel = modules[i].getChannel();
            if (channel.isEnabled()) {
                if (!ChannelCommand.writeVisibility(this, channel.getLabel(), channel.isStatusConcealed(), expectResponseFromSetCommands)) {
                    readChannelInformation();
                    return false;
                }
                // The local status bits are updated only after the instrument accepts the
                // visibility change, keeping both in step. The channel at index i is taken to
                // match module i.
                description.getChannels()[i].setStatusBits(channel.getStatusBits());
            }
        }
        return true;
    }

    protected boolean writeDataToFEModule(int moduleAddress, int tableType, char[] data) throws InstrCommException {
        // The size sent is two less than the data length, so data must hold at least two chars.
        return WriteCommand.write(this, new Write(moduleAddress, tableType, data.length - 2, HexUtils.charArrayToHexString(data)), expectResponseFromSetCommands);
    }

    protected boolean writeDataToRapidFillPattern(String rapidFillPattern, int size, String hexData) throws InstrCommException {
        return WriteCommand.write(this, new Write(rapidFillPattern, size, hexData), expectResponseFromSetCommands);
    }

    protected boolean writeDataToSensorChannel(String channelLabel, int tableType, int size, String hexData) throws InstrCommException {
        return WriteCommand.write(this, new Write(channelLabel, tableType, size, hexData), expectResponseFromSetCommands);
    }

    protected boolean writeFETable(AbstractFEModule module) throws InstrCommException {

        // Modules that need no configuration and multi-slot serial modules count as written with
        // nothing sent.
        if (!module.requiresConfiguration() || module.isMultiSlotSerialModule()) {
            return true;
        }
        if (module.supportsChannels() && (!module.getChannel().isEnabled())) {
            // Avoid configuring disabled channels.
            return true;
        }

        for (int tableNumber : module.getConfigurationTypes()) {

            char[] data = module.getConfigurationBytes(tableNumber);
            // Empty or unset tables are skipped with a warning and do not fail the write.
            if (data != null && data.length != 0) {
                writeModuleConfigurationToModuleAddress(module.getAddress(), tableNumber, data);
                if (module.hasMultipleConfigurationTypes()) {
                    // Modules with several configuration tables get a sleep after each table is written.
                    putLoggerToSleep();
                }
            } else {
                LOG.warn(String.format("Not writing configuration table %d because it has not been setup", tableNumber));
            }
        }

        if (module.getChannel() != null && module.getChannel().isEnabled() && module.isVoltageModule()) {
            // Voltage modules capable of ranging are set to automatic gain; others get their
            // configured read time instead.
            if (module.isCapableRanging()) {
                if (!ChannelCommand.writeGain(this, module.getChannel().getLabel(), L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT), expectResponseFromSetCommands)) {
                    readChannelInformation();
                    return false;
                }
            } else if (!ChannelCommand.writeReadTime(this, module.getChannel().getLabel(), module.getChannel().getReadTime(), expectResponseFromSetCommands)) {
                readChannelInformation();
                return false;
            }
        }

        return true;
    }

    protected boolean writeKeyToLogger(String command, String key, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeStateToLogger(String command, boolean enable, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeValueToLogger(String command, String value, boolean expectResponse) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean writeValueToLogger(String command, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    /**
     * A derived channel is placed by the address of the first channel it depends on, trying that
     * channel's address before its base address.
     */
    protected void addDerivedChannelToSourceSensor(Map<Integer, Sensor> sensors, AbstractFEModule module) {
        Sensor sensor = sensors.get(getModuleAddress(module));
        if (sensor == null) {
            sensor = sensors.get(getModuleBaseAddress(module));
        }
        if (sensor == null) {
            LOG.debug("Derived channel " + module.getChannelLabel() + " has no source sensor record and is left out");
        } else {
            sensor.addChannelLabel(module.getChannelLabel());
        }
    }

    protected Sensor createSensorFromFEModule(AbstractFEModule module) {
        return new Sensor(module.getSensorLabel(),
                module.getChannel().getSensorModel(),
                module.getSensorSerialNumber(),
                module.getSensorPartNumber(),
                module.getSensorFirmwareVersion(),
                Objects.isNull(module.getFirmwareType()) ? null : Integer.toString(module.getFirmwareType().getTypeInteger()),
                new ArrayList<>(List.of(module.getChannelLabel())));
    }

    protected List<Sensor> createSensorObjects(List<AbstractFEModule> modules) {
        // Sort by address first:
        modules.sort(Comparator.comparing(AbstractFEModule::getAddress));
        // Accumulate or create sensor objects; channels at address 6 join the sensor at address 2:
        Map<Integer, Sensor> sensors = new HashMap<>();
        for (AbstractFEModule module : modules) {
            // Disabled modules and system channels never belong to a sensor.
            if (!module.isEnabled() || module.getChannel().isSystem()) {
                continue;
            }
            if (module.isDerived() && module.getSensor() == null) {
                addDerivedChannelToSourceSensor(sensors, module);
                continue;
            }
            // The first enabled module always starts a sensor, and a module that has its own
            // sensor always starts a new one, replacing any sensor already stored at that address.
            if (sensors.isEmpty() || module.getSensor() != null) {
                sensors.put(module.getAddress(), createSensorFromFEModule(module));
                continue;
            }
            // Address 6 only ever joins the sensor at address 2; when address 2 has no sensor, the
            // channel is dropped and no new sensor is created.
            if (module.getAddress() == 6) {
                Sensor sensor = sensors.get(2);
                if (sensor != null) {
                    sensor.addChannelLabel(module.getChannelLabel());
                }
                continue;
            }
            // Otherwise the channel joins a sensor at its address, then one at its base address,
            // and only then starts its own sensor.
            Sensor sensor = sensors.get(getModuleAddress(module));
            if (sensor != null) {
                sensor.addChannelLabel(module.getChannelLabel());
                continue;
            }
            Sensor baseAddressSensor = sensors.get(getModuleBaseAddress(module));
            if (baseAddressSensor != null) {
                baseAddressSensor.addChannelLabel(module.getChannelLabel());
                continue;
            }
            sensors.put(module.getAddress(), createSensorFromFEModule(module));
        }
        return new ArrayList<>(sensors.values());
    }

    public List<L2RuskinChannel> getChannelsAsList() {
        return getDescription().getChannelsAsList();
    }

    private String getChannelLabel(int channelIndex) {
        return description.getChannel(channelIndex).getLabel();
    }

    @Override
    public List<AbstractFEModule> getChannelModuleList() {
        // Without an interrogation thread, the list comes from the modules configured in the
        // description.
        if (moduleInterrogationThread == null) {
            return new ArrayList<>(Arrays.asList(description.getConfiguredModules())
                    .stream()
                    .filter(module -> module.getChannel() != null)
                    .collect(Collectors.toList()));
        }
        return moduleInterrogationThread.getFEModuleList()
                .stream()
                .filter(module -> module.supportsChannels())
                .collect(Collectors.toList());
    }

    protected int getModuleAddress(AbstractFEModule module) {
        // A derived channel has no physical address of its own, so it takes the address of the
        // first channel it depends on.
        if (module.isDerived()) {
            return ChannelUtils.getFirstDependentChannel(description.getChannelsAsList(),
                    description.getChannel(module.getChannelIndex())).getAddress();
        }
        return module.getAddress();
    }

    protected int getModuleBaseAddress(AbstractFEModule module) {
        if (module.isDerived()) {
            return ChannelUtils.getFirstDependentChannel(description.getChannelsAsList(),
                    description.getChannel(module.getChannelIndex())).getBaseAddress();
        }
        return module.getBaseAddress();
    }

    public void readOpenDatasetInfo() throws InstrCommException {
        // When storage is not allowed, nothing is read and the open dataset in the description is
        // left as it was.
        if (!description.isStorageAllowed()) {
            LOG.info("Storage mode is disabled: cancelling read dataset request");
            return;
        }

        List<String> datasetLabels = DatasetCommand.readDatasetLabels(this);
        // Labels are walked newest first after reversing, assuming the instrument lists them
        // oldest first; the first dataset that is not closed becomes the open dataset and the
        // search stops.
        Collections.reverse(datasetLabels);

        for (String datasetLabel : datasetLabels) {
            DatasetStatus status = DatasetCommand.readDatasetStatus(this, datasetLabel);
            if (!status.isClosed()) {
                readDataset(datasetLabel);
                description.setOpenDataset(description.getDataset(datasetLabel));
                description.setDeploymentThumbprint(readDeploymentHash(datasetLabel));
                break;
            }
        }
    }

    protected boolean requiresFactoryReset() {
        // Only a virgin instrument with serial ID "999999" skips the factory reset.
        if (getDescription().isVirgin() && getDescription().getSerialID().equals("999999")) {
            return false;
        }
        return true;
    }

    private SamplingSchedule setBurstDetails(BurstSamplingSchedule transferObj, BurstSamplingSchedule schedule, BurstSamplingSchedule newSchedule) throws InstrCommException {

        // Each field is set only when it differs from the current schedule and left null
        // otherwise, so only changed values are sent.
        transferObj.setMeasurementPeriod(!Objects.equals(newSchedule.getMeasurementPeriod(), schedule.getMeasurementPeriod()) ? newSchedule.getMeasurementPeriod() : null);
        transferObj.setPeriod(!Objects.equals(newSchedule.getPeriod(), schedule.getPeriod()) ? newSchedule.getPeriod() : null);
        transferObj.setMeasurementCount(!Objects.equals(newSchedule.getMeasurementCount(), schedule.getMeasurementCount()) ? newSchedule.getMeasurementCount() : null);

        return transferObj;
    }

    protected boolean setOutputFormat(Gen4Description uiDescription) throws InstrCommException {

        // No command is sent when the output format is unchanged.
        if (description.getGen4OutputFormat().equals(uiDescription.getGen4OutputFormat())) {
            return true;
        }
        return setOutputFormat(uiDescription.getGen4OutputFormat());
    }

    /**
     * Finds PCBAs written into the instrument that the active (not junked) Salesforce subassemblies do not hold.
     * <p>
     * A board counts as held when a Salesforce record has the same positive address, or has address -1
     * and the same serial number. Only boards at a positive address with a configured module at that
     * address are reported.
     */
    public static List<PCBA> boardsSalesforceLacks(List<SFPCBA> salesforcePcbas, List<PCBA> instrumentPcbas, List<AbstractFEModule> configuredModules) {
        List<SFPCBA> activePcbas = salesforcePcbas.stream().filter(sa -> !sa.isJunked()).collect(Collectors.toList());
        List<PCBA> lacking = new ArrayList<>();
        for (PCBA board : instrumentPcbas) {
            // Boards at address zero or below are never reported.
            if (board.getAddress() <= 0) {
                continue;
            }
            if (isHeldBySalesforce(board, activePcbas))
                continue;
            if (configuredModules.stream().anyMatch(m -> isModuleAtAddress(m, board.getAddress())))
                lacking.add(board);
        }
        return lacking;
    }

    private static boolean isHeldBySalesforce(PCBA board, List<SFPCBA> salesforcePcbas) {
        // A match on address counts only for positive addresses; a match on serial number counts
        // only for records at address -1.
        return salesforcePcbas.stream()
                .anyMatch(sa -> sa.getAddress() > 0 && sa.getAddress() == board.getAddress()
                        || sa.getAddress() == -1 && isSameSerialNumber(sa.getSerialNumber(), board.getSerialNumber()));
    }

    /**
     * Modules with their own address space match on the base address, others on the module
     * address; a module's PCBA address matches in either case.
     */
    private static boolean isModuleAtAddress(AbstractFEModule module, int address) {
        if (module.getPCBA() != null && module.getPCBA().getAddress() == address) {
            return true;
        }
        ModuleTypeDetails details = module.getDetails();
        if (details != null && details.hasAddressSpace()) {
            if (module.getBaseAddress() == address) {
                return true;
            }
        } else {
            if (module.getAddress() == address) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameSerialNumber(String serialNumber, String otherSerialNumber) {
        if (serialNumber == null || otherSerialNumber == null) {
            return false;
        }
        String trimmed = serialNumber.trim();
        // A blank or "0" serial number never matches, so placeholder serials cannot pair unrelated
        // boards. Comparison ignores case and surrounding whitespace.
        return !trimmed.isEmpty() && !"0".equals(trimmed) && trimmed.equalsIgnoreCase(otherSerialNumber.trim());
    }

    protected static List<PCBA> pcbasToWrite(List<SFPCBA> salesforcePcbas, List<AbstractFEModule> configuredModules) {

        List<PCBA> pcbas = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        for (SFPCBA sa : salesforcePcbas) {
            if (sa.isJunked()) {
                continue;
            }

            // Boards at address -1 are always written, with no configured module needed, and carry
            // no firmware version.
            if (sa.getAddress() == -1) {
                // PCBAs without an address are labelled by their serial number.
                pcbas.add(new PCBA(sa.getSerialNumber(), sa.getAddress(), sa.getSerialNumber(), sa.getPartWithRevision()));
                continue;
            }

            // A board at any other address is written only when a configured module's PCBA has
            // that exact address; the first such module supplies the firmware version.
            Optional<AbstractFEModule> module = configuredModules.stream().filter(m -> m.getPCBA() != null && m.getPCBA().getAddress() == sa.getAddress()).findFirst();
            if (module.isEmpty()) {
                LOG.warn(String.format("Salesforce PCBA %s (part %s, address %d) is not written: no configured module sits at its address",
                        sa.getSerialNumber(), sa.getPartWithRevision(), sa.getAddress()));
                continue;
            }

            // Boards sharing a part number get a two-digit suffix counting earlier uses of that
            // number: the first is PART_00, the second PART_01, and so on.
            String pcbaLabel = sa.getPartNumber();
            labels.add(pcbaLabel);
            int labelOccurences = Collections.frequency(labels, pcbaLabel);
            pcbaLabel = String.format("%s_%02d", pcbaLabel, labelOccurences - 1);

            pcbas.add(new PCBA(pcbaLabel,
                    sa.getAddress(),
                    sa.getSerialNumber(),
                    sa.getPartWithRevision(),
                    module.get().getFirmwareVersionString()));
        }

        return pcbas;
    }

    protected boolean setPcbaDetails(Gen4Description newDescription) throws InstrCommException {
        return setPcbaInformation(
                pcbasToWrite(
                        newDescription.getSFDescription().getSubassemlies(),
                        newDescription.getConfiguredModulesAsList()
                )
        );
    }

    protected boolean setPowerDetails(Gen4Description uiDescription) throws InstrCommException {

        // With no sampling schedules, power details are not written and the step succeeds.
        if (uiDescription.getSamplingSchedules().size() == 0) {
            return true;
        }
        // Internal, external and consumption details are written in that order, and writing stops
        // at the first failure.
        if (setInternalPowerDetails(uiDescription) && setExternalPowerDetails(uiDescription) && setPowerConsumptionDetails(uiDescription)) {
            return true;
        }

        return false;
    }

    private Id getId(int timeout, int attempts) throws InstrCommException {

        // Picks the ID command by firmware type and version.
        if (Id4Command.isSupported(getFirmwareType(), getFirmwareVersion())) {
            return Id4Command.read(this, timeout, attempts);
        } else {
            return IdCommand.read(this, timeout, attempts);
        }
    }

    protected void synchronizeDescriptionDatasets(Gen4Description description, List<String> datasetLabels) throws InstrCommException {
        // Starts from every label and removes each one as it is visited, so the set ends up empty;
        // the removal pass below therefore never removes a dataset, and a dataset held in the
        // description but no longer listed by the instrument stays.
        Set<String> datasetsToRemove = new HashSet<>(datasetLabels);
        for (String label : datasetLabels) {
            datasetsToRemove.remove(label);
            // Closed datasets already in the description cannot change, so they are not read
            // again; open or unknown datasets are read fresh with their per-schedule memory
            // information and deployment hash.
            if (description.containsDataset(label) && description.getDataset(label).isClosed()) {
                continue;
            }
            Dataset dataset = DatasetCommand.read(this, label);
            for (String scheduleLabel : dataset.getScheduleLabels()) {
                dataset.setScheduleMemoryInformation(scheduleLabel,
                        DatasetCommand.readScheduleMemoryInfo(this, dataset.getLabel(), scheduleLabel));
            }
            int deploymentHash = readDeploymentHash(label);
            dataset.setDeploymentThumbprint(deploymentHash);
            description.addDataset(dataset);
            if (dataset.isOpen()) {
                description.setOpenDataset(description.getDataset(label));
                description.setDeploymentThumbprint(deploymentHash);
            }

            EventManager.async(new DatasetInterrogatedEvent(this, this.getSerialID(), dataset));
        }

        // Each removal also fires a DatasetRemovedEvent carrying the label.
        datasetsToRemove.forEach(datasetLabel -> {
            description.removeDataset(datasetLabel);
            EventManager.async(new DatasetRemovedEvent(this, this.getSerialID(), datasetLabel));
        });

        // A final event with a null dataset follows all per-dataset events.
        EventManager.async(new DatasetInterrogatedEvent(this, this.getSerialID(), null));
    }

}
