package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.ManagedList;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.AutonomyEngine3_5;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.Simulation;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.ConfigCommand;
import com.jalrivio.ruskin.server.gen4.command.GroupCommand;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.gen4.command.PCBACommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.SettingsCommand;
import com.jalrivio.ruskin.server.gen4.command.SimulationCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument,
        TransportControlListener, CommandTransport, Gen4Commands {

    private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);

    protected final InstrumentStreamer streamer = new InstrumentStreamer();
    protected final InstrumentLock instrumentLock = new InstrumentLock();
    protected Gen4Description description;
    protected DataSampleParser dataSampleParser = new DataSampleParser();
    protected boolean expectResponseFromSetCommands = true;
    protected boolean prompt = false;
    protected AbstractModuleInterrogationThread moduleInterrogationThread;

    protected boolean setPcbaInformation(List<PCBA> pcbas) throws InstrCommException {
        // All PCBAs are deleted before the new list is created, which replaces the list outright
        // instead of merging it; the list is then read back to refresh the local copy.
        deleteAllPcbas();
        createPcbas(pcbas);
        readPcbas();
        return true;
    }

    protected boolean setPcbaPowerUsage(Gen4Description uiDescription) {
        boolean written = true;
        PowerDescription power;
        for (PCBA pcba : uiDescription.getPcbaList()) {
            power = uiDescription.getPowerDescriptionForPCBA(pcba.getProductNumber());

            // PCBAs with no power description are skipped. A failure on one PCBA is logged and the
            // rest are still written.
            if (power == null) continue;

            try {
                if (!PCBACommand.power(this, pcba, power, expectResponseFromSetCommands)) {
                    LOG.warn(String.format("The instrument did not accept the power usage of PCBA %s", pcba.getLabel()));
                    written = false;
                }
            } catch (InstrCommException e) {
                LOG.warn(String.format("Failed to set the power usage of PCBA %s: %s", pcba.getLabel(), e.getMessage()));
                written = false;
            }
        }
        return written;
    }

    protected boolean setPermission(String key, boolean permission) {
        try {
            if (!InstrumentCommand.writeInstrumentPermission(this, key, permission, expectResponseFromSetCommands)) {
                LOG.warn(key + " PERMISSION was not set correctly");
                return false;
            } else {
                return true;
            }
        } catch (InstrCommException e) {
            return false;
        }
    }

    protected boolean setPermissions(Gen4Description newDescription) throws InstrCommException {
        // only update if the permissions are different
        if (!newDescription.getPermissions().getAll().equals(description.getPermissions().getAll())) {
            // set new values for those keys that have changed
            newDescription.getPermissions().getAll().forEach((k, v) -> {
                // Keys that the current description does not already hold are never written to the
                // instrument; only changed values of known keys are sent.
                if (description.getPermissions().getAll().containsKey(k)) {
                    if (v != description.getPermissions().getAll().get(k)) {
                        // Returning here leaves only this lambda call, so a failed write skips
                        // just this key; the loop continues and the local permissions below are
                        // still replaced.
                        if (!setPermission(k, v)) return;
                    }
                }
            });
            // set local value of the permissions
            description.setPermissions(newDescription.getPermissions());
        }
        return true;
    }

    protected boolean setPowerCapacity(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPowerConsumptionDetails(InstrumentDescription newDescription) throws InstrCommException {

        // The power figures are always taken from the current description; the argument passed in
        // is not used.
        double consumedEnergy = AutonomyEngine3_5.calculateActiveJoulesRequiredPerSecond(description, description.getSelectedConfiguration(), description.getGen4ModuleList());
        double powerConsumptionInDeepSleep = AutonomyEngine3_5.calculatePowerForDeepSleep(description.getDeepSleepCurrentInMilliamps(), description.getNominalSystemVoltage());
        double powerConsumptionWithContinuousPower = AutonomyEngine3_5.calculateWattsUsedForContinuousSampling(description, description.getSelectedConfiguration(), description.getGen4ModuleList());
        double powerConsumptionOfCommunicationModules = AutonomyEngine3_5.calculateWattsUsedForCommunicationsModule();

        Double powerConsumptionOfAttachedDevice = null;
        // The attached-device power stays null when there is no UV antifouling module.
        if (description.hasUVAntifoulingModule()) {
            powerConsumptionOfAttachedDevice = AutonomyEngine3_5.calculateWattsUsedForUVAntifoulingModule();
        }

        return InstrumentCommand.writeInstrumentPowerConsumption(this,
                consumedEnergy,
                powerConsumptionInDeepSleep,
                powerConsumptionWithContinuousPower,
                powerConsumptionOfCommunicationModules,
                powerConsumptionOfAttachedDevice,
                expectResponseFromSetCommands);
    }

    protected boolean setPowerSupply(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPowerSupplyDetails(InstrumentDescription newDescription) throws InstrCommException {
        throw new UnsupportedOperationException("Not supporting for Gen4 FW v2.x ...");
    }

    protected boolean setPrompt(InstrumentDescription uiDescription) throws InstrCommException {
        if (description.isPromptEnabled() != uiDescription.isPromptEnabled()) {
            if (SettingsCommand.updatePrompt(this, uiDescription.isPromptEnabled(), expectResponseFromSetCommands)) {
                prompt = uiDescription.isPromptEnabled();
                description.setPromptEnabled(uiDescription.isPromptEnabled());
            } else return false;
        }
        return true;
    }

    protected SamplingSchedule setRegimesSamplingDetails(Gen4RegimesSamplingSchedule schedule, Gen4RegimesSamplingSchedule newSchedule) throws InstrCommException {
        // A schedule without regimes returns null, so the caller has nothing to send for it.
        if (!newSchedule.hasRegimes()) return null;

        Gen4RegimesSamplingSchedule transferObj = new Gen4RegimesSamplingSchedule(newSchedule.getLabel());
        // Direction, reference channel and final boundary are set only when they differ from the
        // current schedule, and are null otherwise, so unchanged values are left out of the
        // update.
        transferObj.setRegimesDirection(!schedule.getRegimesDirectionString().equals(newSchedule.getRegimesDirectionString())
                ? newSchedule.getRegimesDirection()
                : null);
        transferObj.setRegimesChannel(!schedule.getReferenceChannelLabel().equals(newSchedule.getReferenceChannelLabel())
                ? newSchedule.getReferenceChannelLabel()
                : null);
        transferObj.setFinalBoundary(!Objects.equals(newSchedule.getFinalBoundary(), schedule.getFinalBoundary())
                ? newSchedule.getFinalBoundary()
                : null);

        // Regime ids start at 1 and run to getCount() inclusive. Every regime is copied in full,
        // changed or not.
        for (int i = 1; i <= newSchedule.getCount(); i++) {
            RegimeConfiguration newRegime = newSchedule.getRegimeWithId(i);
            RegimeConfiguration transferRegime = new RegimeConfiguration(i);

            transferRegime.setBoundary(newRegime.getBoundary());
            transferRegime.setBinSize(newRegime.getBinSize());
            transferRegime.setSamplingPeriod(newRegime.getSamplingPeriod());

            transferObj.addRegime(transferRegime);
        }
        return transferObj;
    }

    protected boolean setScheduleInformation(Gen4Description newDescription) throws InstrCommException {
        ManagedList<SamplingSchedule> originalSchedules = description.getSamplingSchedules();
        ManagedList<SamplingSchedule> updatedSchedules = newDescription.getSamplingSchedules();

        // Removals go first, then updates, then additions, so a label that is removed and added
        // again in the same change no longer exists on the instrument when it is created.
        deleteSchedules(updatedSchedules.getRemoved(originalSchedules));
        updateSchedules(updatedSchedules.getUpdated(originalSchedules));
        createSchedules(updatedSchedules.getAdded(originalSchedules));

        // The schedules are read back so that the local description matches what the instrument
        // now holds, and the selection is cleared because it may name a schedule that no longer
        // exists.
        readSchedules();
        description.setSelectedSchedule(null);

        return true;
    }

    protected boolean setSensorParameters(InstrumentDescription uiDescription) {
        Gen4Description newDescription = (Gen4Description) uiDescription;

        List<Sensor> sensors = newDescription.getSensors();

        // without sensors, build them from the configured front-end modules
        if (sensors == null || sensors.isEmpty()) {
            AbstractFEModule[] newModules = uiDescription.getConfiguredModules();

            sensors = createSensorObjects(Arrays.asList(newModules));
        }

        for (Sensor sensor : sensors) {
            try {
                // The first sensor that fails to be created stops the loop; sensors created before
                // it stay on the instrument.
                SensorCommand.create(this, sensor, expectResponseFromSetCommands);
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }

        return true;
    }

    protected boolean setSensorPowerUsage(Gen4Description uiDescription) {
        boolean written = true;
        PowerDescription power;
        for (Sensor sensor : uiDescription.getSensors()) {
            power = uiDescription.getPowerDescriptionForSensor(
                    sensor.getPowerIdentifier(),
                    uiDescription.getFirmwareType(),
                    uiDescription.getFirmwareVersion());
            // Sensors with no power description for this firmware are skipped. Failures are logged
            // and the loop continues.
            if (power == null) continue;

            try {
                if (!SensorCommand.power(this, sensor, power, expectResponseFromSetCommands)) {
                    LOG.warn(String.format("The instrument did not accept the power usage of sensor %s", sensor.getLabel()));
                    written = false;
                }
            } catch (InstrCommException e) {
                LOG.warn(String.format("Failed to set the power usage of sensor %s: %s", sensor.getLabel(), e.getMessage()));
                written = false;
            }
        }
        return written;
    }

    public void setSensors(List<Sensor> sensors) {
        getDescription().setSensors(sensors);
    }

    @Override
    public boolean setSerialConnectionSpeed(int connectionSpeed) throws RBRIllegalArgumentException, InstrCommException {
        try {
            // Baud changes are allowed only while sampling is disabled and the instrument has a
            // serial link; in every other case nothing is sent and the method returns false.
            if (!getInstrumentState().isEnabled() && description.hasSerial()) {
                if (LinkCommand.writeSerialBaud(this, connectionSpeed, true)) {
                    // The local port rate changes only after the instrument has accepted the new
                    // rate, so both sides then use the same speed.
                    changeBaud(connectionSpeed);
                } else return false;
            } else return false;
        } catch (InstrCommException | RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
            return false;
        }
        // The description is updated only when the instrument accepted the change; every failure
        // path returns before this line.
        description.setSerialConnectionSpeed(connectionSpeed);

        return true;
    }

    protected boolean setSerialDetails(InstrumentDescription uiDescription) {
        Gen4Description newDescription = (Gen4Description) uiDescription;

        if (newDescription.getSerialCommunication() != null
                && !newDescription.getSerialCommunication().equals(description.getSerialCommunication())) {
            try {
                // The baud rate is written before serial power, and the power write is skipped
                // when the baud write fails.
                if (!setSerialBaudRate(newDescription) || !setSerialPower(newDescription)) {
                    return false;
                }
            } catch (InstrCommException | RBRIllegalArgumentException e) {
                LOG.error(e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected boolean setSerialId(String serialId) throws InstrCommException {
        if (InstrumentCommand.writeSerialId(this, serialId, expectResponseFromSetCommands)) {
            description.setSerialID(serialId);
            // The lock key is refreshed after the serial ID changes, which suggests the key
            // depends on it.
            updateLockKey(getTime());

            return true;
        } else {
            return false;
        }
    }

    protected boolean setSettings(InstrumentDescription uiDescription) throws InstrCommException {
        // The confirmation setting is applied only after the prompt setting succeeds.
        if (setPrompt(uiDescription))
            return setConfirmation(uiDescription);
        else return false;
    }

    protected boolean setSimulationMode(InstrumentDescription uiDescription) throws InstrCommException {
        Gen4Description newDescription = (Gen4Description) uiDescription;
        // Instruments without simulation mode count as a success, so the rest of the settings can
        // still be applied.
        if (!newDescription.hasSimulationMode()) return true;

        Simulation simulation = new Simulation();

        // The channel list is sent only when a channel was removed; channels that were only added
        // do not trigger it. An empty list is sent as "none" so that the instrument clears its
        // simulation channels.
        if (!newDescription.getChannelsForSimulation().containsAll(description.getChannelsForSimulation())) {
            // if a value has been removed then got to set something else
            simulation.setChannels(newDescription.getChannelsForSimulation().isEmpty() ? List.of("none") : newDescription.getChannelsForSimulation());
        }
        if (newDescription.getSimulationSamplingPeriod() != description.getSimulationSamplingPeriod()) {
            simulation.setPeriod(newDescription.getSimulationSamplingPeriod());
        }
        if (newDescription.isSimulationModeEnabled() != description.isSimulationModeEnabled()) {
            simulation.setState(State.getState(newDescription.isSimulationModeEnabled()));
        }

        // Only the fields that changed are set on the Simulation object, and the local description
        // is updated only after the instrument accepts the update.
        if (!SimulationCommand.update(this, simulation, expectResponseFromSetCommands)) {
            return false;
        }

        description.setIsSimulationModeEnabled(newDescription.isSimulationModeEnabled());
        description.setSimulationSamplingPeriod(newDescription.getSimulationSamplingPeriod());
        description.setChannelsForSimulation(newDescription.getChannelsForSimulation());

        return true;
    }

    protected boolean setSupportingModuleDetails(InstrumentDescription newDescription) throws InstrCommException {
        return true;
    }

    protected SamplingSchedule setTideSamplingDetails(TideSamplingSchedule schedule, TideSamplingSchedule newSchedule) throws InstrCommException {
        TideSamplingSchedule transferObj = new TideSamplingSchedule(newSchedule.getLabel());

        return setBurstDetails(transferObj, schedule, newSchedule);
    }

    protected synchronized void setup() throws InstrCommException {
        if (isSupported()) {
            readSystemInformation();
            readPermissions();
            readConnectionInformation();
            readChannels();
            readFactoryConfiguration();
            readLoggerDetails();
            // Streamed data is accepted only after all the setup reads are done, so that samples
            // are parsed against loaded channels and settings.
            streamer.setIgnoreStreamedData(false);

            startFrontEndDiscovery();
        }
    }

    protected SamplingSchedule setWaveSamplingDetails(WaveSamplingSchedule schedule, WaveSamplingSchedule newSchedule) throws InstrCommException {
        WaveSamplingSchedule transferObj = new WaveSamplingSchedule(newSchedule.getLabel());

        return setBurstDetails(transferObj, schedule, newSchedule);
    }

    protected void startFrontEndDiscovery() {
        description.setHasFrontEndCommunication(true);
        // A new interrogation thread is started only when none is alive, which prevents two
        // discovery threads from running at once.
        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread = new Gen4FEModuleInterrogationThread(this, getPort(),
                    getCommandHandler(), getServer().getFSM(), this);
            moduleInterrogationThread.start();
        }
    }

    protected void stopInstrument() throws InstrCommException {
        try {
            // The timeout is twice the minimum sampling period, so a sample that is still being
            // taken can finish before the stop reply is expected. For example, a 250 ms minimum
            // period gives a 500 ms wait.
            readMapFromLogger("disable", "(.*)\r\n", description.getMinimumSamplingPeriod() * 2);
        } catch (InstrumentWarning e) {
            LOG.warn(e.getMessage());
        }
        // confirm with the instrument that it has really stopped
        if (readInstrumentState().isDisabled()) {
            LOG.warn("Instrument stopped");
            readDeployment();
            description.setOpenDataset(null);
        } else {
            LOG.warn("Instrument not stopped!!!!");
        }
    }

    protected void storeStreamedData(List<String> streamingDataReadings) {
        Sample sample = null;

        // Returns early on an empty batch, because the anchoring step below reads the last
        // element.
        if (streamingDataReadings.isEmpty()) return;

        // anchor the connection time on the latest reading when timestamps are in milliseconds
        if (dataSampleParser.getConnectionTime() == -1 &&
                description.getGen4OutputFormat().isTimeStampMillisecondValue()) {
            dataSampleParser.setConnectionTime(streamer.getLastNowDate(), streamingDataReadings.get(streamingDataReadings.size() - 1), description.getGen4OutputFormat());
        }

        for (String reading : streamingDataReadings) {
            // Empty lines and deployment status messages are skipped; they are not data samples.
            if (StringUtils.isNullOrEmpty(reading) ||
                    reading.contains("deployment status")) continue;
            // Readings the parser cannot turn into a sample come back as null and are dropped.
            sample = dataSampleParser.parseIncomingData(reading, false, null, description.getSelectedConfiguration().getSchedules(),
                    description.getGen4OutputFormat(), description.getParameters().getOffsetFromUTC(), streamer.isIgnoreStreamedData());
            if (sample == null) continue;
            streamer.offerSample(sample);
        }
    }

    protected boolean unlock(long key) throws InstrCommException {
        // Locking on the command handler keeps the lock check, the unlock command and the monitor
        // reset together as one step relative to other users of that handler.
        synchronized (getCommandHandler()) {
            if (instrumentLock.isLocked()) {
                boolean result;

                // The lock monitor is stopped before the unlock is sent and reset afterwards, all
                // while holding the command handler, so no other command can reach the instrument
                // in between.
                killLockMonitor();

                result = InstrumentCommand.writeInstrumentUnlock(this, key, expectResponseFromSetCommands);
                // The lock state follows the unlock reply: a rejected key leaves the instrument
                // marked as locked, and the method then returns false.
                instrumentLock.setLocked(!result);

                resetLockMonitor();
            }

            // Returns true when the instrument was not locked to begin with, without sending any
            // command.
            return !instrumentLock.isLocked();
        }
    }

    protected SamplingSchedule updateAggregateSamplingDetails(AggregateSamplingSchedule schedule, AggregateSamplingSchedule newSchedule) throws InstrCommException {
        AggregateSamplingSchedule transferObj = new AggregateSamplingSchedule(newSchedule.getLabel());

        // Each aggregate field is sent only when it differs and is null otherwise. Objects.equals
        // also treats two nulls as unchanged.
        transferObj.setAggregationPeriod(
                !Objects.equals(newSchedule.getAggregationPeriod(), schedule.getAggregationPeriod())
                        ? newSchedule.getAggregationPeriod()
                        : null);
        transferObj.setMeasurementPeriod(
                !Objects.equals(newSchedule.getMeasurementPeriod(), schedule.getMeasurementPeriod())
                        ? newSchedule.getMeasurementPeriod()
                        : null);
        transferObj.setMeasurementCount(
                !Objects.equals(newSchedule.getMeasurementCount(), schedule.getMeasurementCount())
                        ? newSchedule.getMeasurementCount()
                        : null);

        return transferObj;
    }

    protected boolean updateChannelGroup(ChannelGroup newChannelGroup) throws InstrCommException {
        ChannelGroup channelGroup = description.getChannelGroup(newChannelGroup.getManagedId());

        // A group's label cannot be changed in place, so a renamed group is deleted under its old
        // label and created again; otherwise only its channels are updated.
        if (!channelGroup.getLabel().equals(newChannelGroup.getLabel())) {
            // label changed: delete the old group and create the new one
            GroupCommand.delete(this, channelGroup.getLabel(), expectResponseFromSetCommands);
            GroupCommand.create(this, newChannelGroup, expectResponseFromSetCommands);
        } else {
            GroupCommand.updateChannels(this, newChannelGroup, expectResponseFromSetCommands);
        }

        // The local group is replaced whatever the command results were, because those results are
        // not checked here.
        description.removeChannelGroup(channelGroup);
        description.addChannelGroup(newChannelGroup);

        return true;
    }

    protected boolean updateChannelGroups(List<ChannelGroup> groups) throws InstrCommException {
        for (ChannelGroup group : groups) {
            updateChannelGroup(group);
        }
        return true;
    }

    protected boolean updateConfiguration(Configuration newConfig) throws InstrCommException {
        Configuration config = description.getConfiguration(newConfig.getManagedId());

        // The instrument is updated only when the schedule labels changed. The command carries the
        // old configuration label with the new schedules.
        if (!config.getScheduleLabels().equals(newConfig.getScheduleLabels())) {
            if (!ConfigCommand.update(this, new Configuration(config.getLabel(), newConfig.getSchedules()), expectResponseFromSetCommands)) {
                return false;
            }
        }

        // Removal goes by the old label, so a renamed configuration does not leave a stale entry
        // behind.
        description.removeConfiguration(config.getLabel());
        description.addConfiguration(newConfig);

        return true;
    }

    public void updateSensorTypes() {
        getDescription().updateSensorTypes();
    }

    protected void updateOffsetFromUTC(ClockSync syncType) throws InstrCommException {
        switch (syncType) {
            case RTC:
                // The system offset is divided by 3600, which suggests it is given in seconds and
                // stored in hours. For example, 7200 becomes 2.0.
                description.getParameters().setOffsetFromUTC(TimeUtils.getSystemOffsetFromUTC() / 3600.00);
                break;
            // Every sync type other than RTC uses an offset of 0, so times are treated as UTC.
            default:
                description.getParameters().setOffsetFromUTC(0.);
                break;
        }
    }

}
