package com.jalrivio.ruskin.server.gen4;
import com.jalrivio.ruskin.common.ManagedList;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Instrument;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.Schedules;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SerialCommunication;
import com.jalrivio.ruskin.data.gen4.Settings;
import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.DeploymentCommand;
import com.jalrivio.ruskin.server.gen4.command.DeviceCommand;
import com.jalrivio.ruskin.server.gen4.command.Gen4Command;
import com.jalrivio.ruskin.server.gen4.command.InstrumentCommand;
import com.jalrivio.ruskin.server.gen4.command.LinkCommand;
import com.jalrivio.ruskin.server.gen4.command.NodeCommand;
import com.jalrivio.ruskin.server.gen4.command.ParametersCommand;
import com.jalrivio.ruskin.server.gen4.command.PortCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.command.SettingsCommand;
import com.jalrivio.ruskin.server.gen4.command.SimulationCommand;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Gen4 instrument driver that builds a Gen4Description by sending commands, passing itself to each
 * command class as the transport. The legacy key/map/value reader methods throw
 * UnsupportedOperationException.
 */
public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener,
        CommandTransport, Gen4Commands {

    private static final Logger LOG = Logger.getLogger( PhysicalGen4.class );

    protected Gen4Description description;
    /**
     * Mirrors the instrument's confirmation setting. Every write passes this flag so the reply
     * wait matches whether the instrument will answer a set command.
     */
    protected boolean expectResponseFromSetCommands = true;

    protected void readFactoryConfiguration() throws InstrCommException {
        // Channel groups must be read before schedules, because readSchedules passes
        // description.getChannelGroups() to each schedule read.
        readChannelGroups();
        readSchedules();
        readConfigurations();
        readOutputFormatDetails();
        readFEBaud();
        readFactoryMemoryInformation();
    }

    protected void readFactoryMemoryInformation() throws InstrCommException {
        MemoryType memType = StorageCommand.readStorageType( this );
        description.setMemoryType( memType );
        // When the description can already supply the physical size, the user-size query is
        // skipped entirely.
        if( description.isCapableMemoryPhysicalSize() ) {
            return;
        }
        description.setMemoryPhysicalSize( StorageCommand.readStorageMemoryUserSize( this ) );
    }

    protected void readFEBaud() throws InstrCommException {
        // Integer.parseInt throws NumberFormatException if the reply is not a plain decimal
        // number, and then the FE-baud flag is not set.
        description.setFEBaud( Integer.parseInt( InstrumentCommand.readInstrumentFEBaud( this ) ) );
        description.setHasFEBaud( true );
    }

    protected void readGatingDetails() throws InstrCommException {
    }

    protected void readInfoDetails() throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readInstrumentDetails() throws InstrCommException {
        Instrument instrument = InstrumentCommand.readInstrument( this );
        description.setPartNumber( instrument.getPartNumber() );
        description.setFirmwareString( instrument.getFwVersion() );
        // Both values come from the same lock state. Updates are allowed exactly when the lock is
        // not enabled.
        description.setIsFirmwareUpdateAllowed( !State.isEnabled( instrument.getFwLock() ) );
        description.setFirmwareLock( State.isEnabled( instrument.getFwLock() ) );
        description.setInstrumentName( instrument.getName() );
        // gen4 storage data type is done here
        if( description.getStorage() == null ) {
            description.setDataMemory(new Storage( instrument.getDataType() ));
        } else {
            description.getStorage().setDataType( instrument.getDataType() );
        }
    }

    protected String readKeyFromLogger(String command, int index, String key, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, int index, String key, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression, boolean requiresPermit,
            boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readLinkDetails() throws InstrCommException {
        // TCP connections are labelled TCP without querying the instrument. Any link that is USB
        // is switched to the maximum baud.
        if( getTransport() instanceof TCPIPTransport ) {
            description.setLink( Link.TCP.toString() );
        } else {
            description.setLink( LinkCommand.read( this ) );
        }
        if( Link.isUSB( description.getLink() ) ) {
            setMaximumBaud();
        }
    }

    protected Map<String, String> readMapFromLogger(String command, int index, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String receiveExpression, boolean requiresPermit,
            boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, int keyValue, String receiveExpression)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, int keyValue, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected Map<String, String> readMapFromLogger(String command, String key, String receiveExpression,
            boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void readMemoryInformation() throws InstrCommException {
        // When storage is not allowed, the cached storage is left exactly as it was.
        if( !description.isStorageAllowed() ) {
            return;
        }
        Storage storage = StorageCommand.read( this );
        Storage dataMemory = description.getStorage();
        if( dataMemory == null ) {
            description.setDataMemory( storage );
        } else {
            dataMemory.setUsed( storage.getUsed() );
            dataMemory.setRemaining( storage.getRemaining() );
            dataMemory.setSize( storage.getSize() );
            dataMemory.setSerialNumber( storage.getSerialNumber() );
            dataMemory.setModel( storage.getModel() );
            dataMemory.setAccess( storage.getAccess() );
        }
        description.setDataMemory( dataMemory );
    }

    protected void readOutputFormatDetails() throws InstrCommException {
        description.setGen4OutputFormat(new InstrumentOutputFormat( InstrumentCommand.readInstrumentOutputFormat( this ) ) );
    }

    protected void readPermissions() throws InstrCommException {
        description.setPermissions( InstrumentCommand.readInstrumentPermissions( this ) );
    }

    protected void readPowerInformation() throws InstrCommException {
        // Power source is read before the internal and external details.
        readPowerSource();
        readPowerInternal();
        readPowerExternal();
    }

    protected L2RangingInformation readRangingInformation(int channelIndex, AbstractFEModule module) {
        throw new UnsupportedOperationException( "Moved to ChannelCommand" );
    }

    protected void readSchedules() throws InstrCommException {
        Schedules schedules = ScheduleCommand.read( this );
        description.setSchedules( schedules );
        // Available rates
        description.setSupportedSamplingRates( SubSecondPeriod.convert( schedules.getAvailableFastPeriods() ) );
        // The factory period limit is optional. Without it, the description keeps its previous
        // limit.
        if( schedules.getFactoryPeriodLimit() != null ) {
            description.setFactoryPeriodLimit( SubSecondPeriod.getRate( schedules.getFactoryPeriodLimit() ) );
        }
        // add schedules to description
        List<SamplingSchedule> samplingSchedules = new ArrayList<SamplingSchedule>();
        // Schedule ids are assigned 1, 2, 3, … in the order the labels are returned.
        int scheduleId = 1;
        for( String label : schedules.getLabels() ) {
            // Labels after "none" are never read, so only the entries before it become schedules.
            if( "none".equals( label ) ) { // "none" is at the end of the name list
                break;
            }
            SamplingSchedule schedule = ScheduleCommand.read( this, label, description.getChannelGroups() );
            schedule.setId( scheduleId++ );
            samplingSchedules.add( schedule );
        }
        description.setSamplingSchedules( samplingSchedules );
    }

    protected IL2Sensor readSensorInformation(int index, AbstractFEModule module, String channelLabel) {
        throw new UnsupportedOperationException( "Moved to ChannelCommand" );
    }

    protected void readSensors() throws InstrCommException {
        description.setSensors( SensorCommand.read( this ) );
        updateSensorTypes();
    }

    protected void readHierarchicalBus() throws InstrCommException {
        // Nodes, ports and devices are only queried when the v2 API is available; otherwise the
        // cached values are untouched.
        if( !supportsHierarchicalBus() ) {
            return;
        }
        description.setNodes( NodeCommand.read( this ) );
        description.setPorts( PortCommand.read( this ) );
        description.setDevices( DeviceCommand.read( this ) );
    }
    
    protected boolean supportsHierarchicalBus()
    {
        return Gen4Command.supportsV2Api( this );
    }

    protected void readSerialDetails() throws InstrCommException {
        SerialCommunication serialCommunication = LinkCommand.readSerial( this );
        serialCommunication.setAvailableBaudRates( LinkCommand.getAvailableBaudrates( this ) );
        serialCommunication.setAvailableModes( LinkCommand.getAvailableModes( this ) );
        description.setSerialCommunication( serialCommunication );
        // The serial flag follows RS232 streaming capability, not whether the serial read above
        // returned anything.
        description.setHasSerial( description.hasRS232Streaming() );
    }

    protected void readSettings() throws InstrCommException {
        Settings settings = SettingsCommand.read( this );
        // Syncs the reply expectation with the instrument as soon as settings are known, so later
        // set commands wait for a reply only when confirmations are on.
        expectResponseFromSetCommands = settings.getConfirmation();
        description.setSettings( settings );
    }

    protected void readSimulationDetails() throws InstrCommException {
        SimulationCommand.read( this );
    }

    protected void readSystemInformation() throws InstrCommException {
        // Settings come first so the confirmation flag is current for everything later in this
        // sequence.
        readSettings();
        readPcbas();
        readSensors();
        readInstrumentDetails();
    }

    protected String readValueFromLogger(String command) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected String readValueFromLogger(String command, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected void rebootEEprom() throws InstrCommException {
        InstrumentCommand.writeInstrumentRebootEeprom( this, description.isConfirmationEnabled() );
        throwAwayKey();
    }

    public void removeSensor( Sensor sensor ) {
        getDescription().removeSensor( sensor );
    }

    protected SamplingSchedule setAverageSamplingDetails( AverageSamplingSchedule schedule,
            AverageSamplingSchedule newSchedule ) throws InstrCommException {
        // The transfer object starts with only the label set; setBurstDetails fills in what
        // differs between the old and new schedule.
        AverageSamplingSchedule transferObj = new AverageSamplingSchedule( newSchedule.getLabel() );
        return setBurstDetails( transferObj, schedule, newSchedule );
    }

    protected SamplingSchedule setBurstSamplingDetails( BurstSamplingSchedule schedule, BurstSamplingSchedule newSchedule )
            throws InstrCommException {
        BurstSamplingSchedule transferObj = new BurstSamplingSchedule( newSchedule.getLabel() );
        return setBurstDetails( transferObj, schedule, newSchedule );
    }

    protected boolean setCellCount( InstrumentDescription uiDescription ) throws InstrCommException {
        // Only plus-size carriages need a cell count; others succeed without sending anything.
        if( !uiDescription.isPlusSizeCarriage() ) {
            return true;
        }
        // The count is expressed as an equivalent number of AA cells.
        return InstrumentCommand.writeInstrumentPowerCellCount( this, uiDescription.calculateEquivalentAACellCount(),
                expectResponseFromSetCommands );
    }

    protected boolean setChannelGroupInformation( Gen4Description newDescription ) throws InstrCommException {
        ManagedList<ChannelGroup> originalGroups = description.getChannelGroups();
        ManagedList<ChannelGroup> updatedGroups = newDescription.getChannelGroups();
        // Order is delete, then update, then create, each computed against the groups currently
        // cached from the instrument.
        deleteChannelGroups( updatedGroups.getRemoved( originalGroups ) );
        updateChannelGroups( updatedGroups.getUpdated( originalGroups ) );
        createChannelGroups( updatedGroups.getAdded( originalGroups ) );
        // Re-reading replaces the cache with what the instrument holds. The selection is cleared
        // because it may point at a group object that no longer exists.
        readChannelGroups();
        description.setSelectedChannelGroup( null );
        return true;
    }

    protected boolean setChannels( InstrumentDescription newDescription ) throws InstrCommException {
        // Get the newly configured modules.
        AbstractFEModule[] newModules = newDescription.getConfiguredModules();

        // Get channel address info
        int[] oldAddresses = getChannelAddresses();
        // Comparing the enabled addresses decides whether channels must be removed and added.
        // Removal runs before addition.
        int[] newAddresses = getEnabledChannelAddresses( newModules );

        resetChannelLabels();

        if( !Arrays.equals( oldAddresses, newAddresses ) ) {
            // Remove unneeded channels
            if( !removeUnecessaryChannels( oldAddresses, newAddresses ) ) {
                // Each failure returns immediately, so any channel changes already sent stay
                // applied on the instrument.
                return false;
            }

            // Add any missing channels
            Map<Integer, String> newModuleAddresses = getEnabledChannelAddressInformation( newModules );
            if( !addMissingChannels( oldAddresses, newModuleAddresses ) ) {
                return false;
            }
        }

        // update multi serial configuration
        updateMutliSerialConfiguration(newModules);
        for( AbstractFEModule module : newModules ) {
            // The second argument tells the writer whether the channel layout was left unchanged.
            if( !writeChannelDetails( module,
                    Arrays.equals( oldAddresses, newAddresses ) ) ) {
                return false;
            }
            writeFETable( module );
        }

        // Load the channel configurations from the instrument
        readChannelInformation();

        // Update channel status
        if( description.isCapableChannelStatus() ) {
            if( !writeChannelStatus(newModules) ) {
                return false;
            }
        }

        // Write the calibration information
        if( !setFactoryCalibrationInformation(
                readFactoryCalibrationInformation(),
                newDescription.getConfiguredModules() ) ) {
            return false;
        }

        // write the sensor parameters
        if( !setSensorParameters( newDescription ) ) {
            return false;
        }

        return true;
    }

    protected void setChannelStatus(L2RuskinChannel channel) throws InstrCommException {
    }

    protected boolean setConfigurationInformation( Gen4Description newDescription ) throws InstrCommException {
        ManagedList<Configuration> originalCofigurations = description.getConfigurations();
        ManagedList<Configuration> updatedConfigurations = newDescription.getConfigurations();
        // Same delete, update, create sequence as for channel groups. The re-read and cleared
        // selection keep the cache from holding stale objects.
        deleteConfigurations( updatedConfigurations.getRemoved( originalCofigurations ) );
        updateConfigurations( updatedConfigurations.getUpdated( originalCofigurations ) );
        createConfigurations( updatedConfigurations.getAdded( originalCofigurations ) );
        readConfigurations();
        description.setSelectedConfiguration( null );
        return true;
    }

    protected boolean setConfirmation( InstrumentDescription uiDescription ) throws InstrCommException {
        if( description.isConfirmationEnabled() != uiDescription.isConfirmationEnabled() ) {
            // The change is sent using the previous flag value, since the instrument still answers
            // in its old mode until the new setting applies.
            if( !SettingsCommand.updateConfirmation( this, uiDescription.isConfirmationEnabled(), expectResponseFromSetCommands ) ) {
                return false;
            }
        }
        // Assigned even when nothing was sent, so the flag and the cached description always
        // follow the UI value after a successful call.
        expectResponseFromSetCommands = uiDescription.isConfirmationEnabled();
        description.setConfirmationEnabled( expectResponseFromSetCommands );
        return true;
    }

    protected SamplingSchedule setContinuousSamplingDetails( ContinuousSamplingSchedule schedule,
            ContinuousSamplingSchedule newSchedule ) throws InstrCommException {
        // Only fields that changed are set, so the instrument receives just the differences.
        // Objects.equals treats two null periods as equal.
        ContinuousSamplingSchedule transferObj = new ContinuousSamplingSchedule( newSchedule.getLabel() );
        if( !Objects.equals( newSchedule.getSamplingPeriod(), schedule.getSamplingPeriod() ) ) {
            transferObj.setSamplingPeriod( newSchedule.getSamplingPeriod() );
        }

        if( newSchedule.hasCastDetection() != schedule.hasCastDetection() ) {
            transferObj.setCastDetection( newSchedule.hasCastDetection() );
        }
        return transferObj;
    }

    protected boolean setDeployment( InstrumentDescription uiDescription ) throws InstrCommException {
        Deployment deployment = ((Gen4Description) uiDescription).getDeployment();
        // A time-gated deployment sends its start time together with the UTC offset from the
        // cached parameters. Otherwise only the gate is written.
        if( deployment.isTimeGated() ) {
            DeploymentCommand.write( this, deployment.getStartTime(), deployment.getGate(), description.getParameters().getOffsetFromUTC(), expectResponseFromSetCommands );
        } else {
            DeploymentCommand.writeGate( this, deployment.getGate(), expectResponseFromSetCommands );
        }
        // Re-read the deployment after writing it
        readDeployment();
        description.getDeployment().setConfigLabel( description.getSelectedConfiguration().getLabel() );
        description.getDeployment().setDatasetLabel( deployment.getDatasetLabel() );
        description.getDeployment().setStorageMode( deployment.getStorageMode() );
        description.getDeployment().setTimestampOutputMode( deployment.getTimestampOutputMode() );
        return true;
    }

    protected SamplingSchedule setDirectionalSamplingDetails( DirectionalSamplingSchedule schedule,
            DirectionalSamplingSchedule newSchedule ) throws InstrCommException {
        // An invalid new schedule is reset to defaults in place, which changes the caller's object
        // before the comparison.
        if( !newSchedule.isValid() ) {
            newSchedule.setDefaults();
        }
        DirectionalSamplingSchedule transferObj = new DirectionalSamplingSchedule( newSchedule.getLabel() );
        // A null field in the transfer object means unchanged; only differing values are carried.
        transferObj.setDirection(
                Objects.equals( newSchedule.getDirection(), schedule.getDirection() ) ? null : newSchedule.getDirection() );
        transferObj.setFastPeriod(
                Objects.equals( newSchedule.getFastPeriod(), schedule.getFastPeriod() ) ? null : newSchedule.getFastPeriod() );
        transferObj.setSlowPeriod(
                Objects.equals( newSchedule.getSlowPeriod(), schedule.getSlowPeriod() ) ? null : newSchedule.getSlowPeriod() );
        transferObj.setFastThreshold( Objects.equals( newSchedule.getFastThreshold(), schedule.getFastThreshold() ) ? null
                : newSchedule.getFastThreshold() );
        transferObj.setSlowThreshold( Objects.equals( newSchedule.getSlowThreshold(), schedule.getSlowThreshold() ) ? null
                : newSchedule.getSlowThreshold() );
        return transferObj;
    }

    protected boolean setExternalPowerDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        // Internal-only instruments have nothing to write and report success.
        if( !uiDescription.hasExternalPower() ) { // internal-only instrument
            return true;
        }
        InstrumentPower module = uiDescription.getPowerExternal();
        if( !InstrumentCommand.writeInstrumentPowerExternal( this, module, expectResponseFromSetCommands ) ) {
            return false;
        }
        // The cached external power changes only after the instrument accepts the write.
        description.setPowerExternal( module );
        return true;
    }

    protected boolean setInfoDetails( InstrumentDescription newDescription ) throws InstrCommException {
        throw new UnsupportedOperationException( "Not supporting for Gen4 FW v2.x ..." );
    }

    protected boolean setInstrumentDetails( Gen4Description newDescription ) throws InstrCommException {
        String part = newDescription.getSFDescription().getArenaPartNumberWithRevision();
        // An empty part number is sent as null in the first argument, while the second always
        // receives the raw string.
        return InstrumentCommand.writeInstrument( this, part.isEmpty() ? null : part, part
                , newDescription.getFirmwareLock(), expectResponseFromSetCommands );
    }

    protected boolean setInternalPowerDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        // The powered end-cap choice is cached before the write, so it stays set even if the
        // internal power write fails.
        description.setUsePoweredEndCap( uiDescription.isUsePoweredEndCap() );
        InstrumentPower module = uiDescription.getPowerInternal();
        if( !InstrumentCommand.writeInstrumentPowerInternal( this, module, expectResponseFromSetCommands ) ) {
            return false;
        }
        description.setPowerInternal( module );
        return true;
    }

    protected boolean setInternalPowerFactoryDetails( InstrumentDescription uiDescription ) throws InstrCommException {
        Gen4Description newDescription = (Gen4Description) uiDescription;
        if( !InstrumentCommand.writeInstrumentPowerFactory( this, newDescription.getCellCount(), newDescription.getCellFormat(),
                expectResponseFromSetCommands ) ) {
            return false;
        }
        // By this point the factory power write has succeeded. A failed carriage lookup is only
        // logged, and the cached carriage keeps its old value.
        try {
            Carriage carriage = Carriage.getCarriage( newDescription.getCellCount(),
                    BatteryFormFactor.get( newDescription.getCellFormat() ) );
            description.setInternalBatteryCarriage( carriage );
        } catch( Exception e ) {
            LOG.error( e.getMessage() );
        }
        return true;
    }

    protected boolean setModel( String model ) throws InstrCommException {
        return InstrumentCommand.writeModel( this, model, expectResponseFromSetCommands );
    }

    protected boolean setParameters( InstrumentDescription uiDescription ) throws InstrCommException {
        return ParametersCommand.update( this, uiDescription.getParameters(), expectResponseFromSetCommands );
    }

}
