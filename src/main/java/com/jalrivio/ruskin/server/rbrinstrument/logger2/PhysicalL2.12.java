package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhysicalL2
implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {
    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    protected final InstrumentTransport transport = new InstrumentTransport();
    
    protected L2Description description;
    
    protected boolean expectResponseFromSetCommands = true;
    
    protected boolean startNow = false;
    
    public void writeCommandToLogger(String command, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return;
                }
            }
            getCommandHandler().writeSingleValueToLogger(command);
        }
    }
    
    protected boolean writeDataToFEModule(int moduleAddress, int configurationType,
            char[] data) throws InstrCommException {
        return getCommandHandler().writeBinaryFEValueToModuleAddress(moduleAddress,
                configurationType, data);
    }
    
    @Override
    public boolean writeDescriptionToLogger(L2Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
        // startNow and the data format are taken from the new description before any setter runs,
        // and they stay set even if a later step fails.
        startNow = uiDescription.getStartNow();
        description.setDataFormat(uiDescription.getDataFormat());
        // The setters run in this order and short-circuit: the first one that returns false stops
        // the rest, and nothing is rolled back.
        final boolean fullySucceeded =
                setChannelDetails(uiDescription)
                && setLoggingStartTime(uiDescription.getLoggingStartTime())
                && setLoggingEndTime(uiDescription.getLoggingEndTime())
                && setSampling(uiDescription)
                && setAltitude(uiDescription)
                && setGatingConditions(uiDescription)
                && setSettings(uiDescription)
                && setRegimes(uiDescription)
                && setPrompt(uiDescription)
                && setConfirmation(uiDescription)
                && setStreamingDetails(uiDescription)
                && setOutputFormat(uiDescription)
                && setSerialDetails(uiDescription);

        if (!fullySucceeded) {
            return false;
        }
        
        try {
            // The configuration only counts as applied when "verify" reports the logger as logging
            // or pending; any other state falls through without adopting the new description or
            // re-engaging the lock.
            final String response = readValueFromLogger("verify");
            if (L2State.getState(response).isLogging() || L2State.getState(response).isPending()) {
                return true;
            }
        } catch (final InstrCommParameterException e) {
            // An exception code of 2 is treated as success and returns before the cached
            // description is replaced and before lockOn runs.
            if (e.getExceptionCode() == 2) {
                return true;
            }
            // An error message that mentions the error log makes this method purge the receiver
            // and clear the log before the response is examined further.
            if (e.getMessage().contains("errorlog")) {
                purgeReceiver();
                clearErrorLog();
            }
            // The text after the first comma is parsed as a verify response; a logging or pending
            // state there still counts as success, otherwise the exception is rethrown.
            final String split[] = e.getMessage().split(",");
            if (split.length > 1) {
                final String response = getCommandHandler().parseValueFromResponse("verify", split[1]);
                if (L2State.getState(response).isLogging() || L2State.getState(response).isPending()) {
                    return true;
                }
            }
            throw e;
        } catch (final InstrCommException e) {
            return false;
        }
        // The cached description is replaced only after verification succeeds, so a failed write
        // leaves the previous description in place.
        description = uiDescription;
        lockOn();
        return true;
    }
    
    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
        // Memory is erased before any factory setting is written, and it stays erased even if a
        // later step fails.
        eraseMemory();
        final boolean fullySucceeded =
            setIDParameters(newDescription)
            && setChannels(newDescription);

        if (!fullySucceeded) {
            return false;
        }
        
        // Firmware newer than 10.22, or any firmware type other than L2, takes the full permission
        // and limit set; older L2 firmware only gets the averaging, bursting and fast sampling
        // permissions.
        if (FirmwareVersion.of("10.22").isOlderThan(description.getFirmwareVersion()) 
                || !description.getFirmwareType().equals(FirmwareType.L2)) {
            final boolean fullLimitsSuceeded =
                    setAveragePermission(newDescription)
                    && setBurstPermission(newDescription)
                    && setTidePermission(newDescription)
                    && setWavePermission(newDescription)
                    && setFastContinuousPermission(newDescription)
                    && setExternalDetails(newDescription)
                    && setThresholdingPermission(newDescription)
                    && setTwistActivationPermission(newDescription)
                    && setRegimesPermission(newDescription)
                    && setMemorySize(newDescription)
                    && setUserPeriodLimit(newDescription)
                    && setFEBaud(newDescription)
                    && setPowerCapacity(newDescription)
                    && setPowerSupplyDetails(newDescription);
            if (!fullLimitsSuceeded) {    
                return false;
            }
        } else {
            final boolean limitsSucceeded =
                    setAveragingPermission(newDescription)
                    && setBurstingPermission(newDescription)
                    && setFastSamplingPermission(newDescription);
            
            if (!limitsSucceeded) {    
                return false;
            }
        }

        if (description.hasRemainingBatteryCapacityCapability()) {
            final long remainingCapacity;
            // A 24 Wh capacity starts at 224640000 and every other capacity starts at 112320000,
            // which is half of that figure.
            if (description.getPowerCapacity().equals(L2Power.Capacity.cap24WH)) {
                remainingCapacity = 224640000L;
            } else {
                remainingCapacity = 112320000L;
            }
            description.setRemainingBatteryCapacity(remainingCapacity);
            
            if (!setRemainingBatteryCapacity(description)) {
                return false;
            }
        }

        // The serial connection speed is written only on firmware 10.508 or newer and only when
        // the description has a serial port; the setter's failure aborts the write.
        if (!description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))
                && description.hasSerial() && !setSerialConnectionSpeed(newDescription)) {
            return false;
        }
        
        // The thumbprint is calculated and the lock re-engaged only after every factory step has
        // succeeded.
        calculateDeploymentThumbprint();
        lockOn();
        return true;
    }
    
    protected boolean writeFETable(AbstractFEModule module) throws InstrCommException {
        // Modules that need no configuration, have a missing or disabled channel, or are FE serial
        // 3 or 4 modules are skipped and count as success.
        if (!module.requiresConfiguration()) {
            return true;
        }

        if ((module.getChannel() == null) || !module.getChannel().isEnabled()) {
            return true;
        }

        if (module.isFeSerial3() || module.isFeSerial4()) {
            return true;
        }

        int channelIndex = module.getChannel().getIndex();
        // The result of each table write is ignored here, so one failed configuration type does
        // not stop the remaining types.
        for (final int configurationType : module.getConfigurationTypes()) {
            writeModuleConfigurationToChannelAddress(channelIndex, configurationType,
                    module.getConfigurationBytes(configurationType));
        }
        if (module.isVoltageModule()) {
            final Map<String, String> map = new HashMap<>();
            // Voltage modules that can range are set to automatic gain; the others get the
            // channel's read time instead.
            if (module.isCapableRanging()) {
                map.put("gain",
                        L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT));
            } else {
                map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
            }
            // When the channel update fails, the channel information is read back so the cached
            // state matches the logger before false is returned.
            if (!writeMapToLogger("channel", channelIndex, map, false, true)) {
                readChannelInformation();
                return false;
            }
        }
        return true;
    }
    
    private void writeFE3Tables(AbstractFEModule[] modules) throws InstrCommException {
        if (modules.length == 0) {
            return;
        }

        // Sleep has to fall between the FE3 table update and the serial table updates; the FE4
        // path below keeps the same order.
        updateFE3ConfigurationTable(modules);
        
        // Immediately put the logger to sleep
        putLoggerToSleep();
        
        updateSerialSLConfigurationTables(modules);
    }

    private void writeFE4Tables(AbstractFEModule[] modules) throws InstrCommException {
        if (modules.length == 0) {
            return;
        }

        updateFE4ConfigurationTable(modules);
        
        // Immediately put the logger to sleep
        putLoggerToSleep();
        
        updateSerialSLConfigurationTables(modules);
    }

    protected boolean writeKeyToLogger(String command, String key, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff)
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            // A failed lockOff or permit returns false without writing anything; these helpers
            // never throw for them.
            if (!getCommandHandler().writeSingleValueToLogger(command, key, value, expectResponse)) {
                LOG.warn(String.format("%s %s was not set correctly", command, key));
                return false;
            }
            // When no response is expected, success only means the command was sent, not that the
            // logger applied it.
            if (!expectResponse) {
                LOG.warn(String.format("No verification that %s %s was set correctly yet", command, key));
            }
            return true;
        }
    }

    protected boolean writeMapToLogger(String command, int index, Map<String, String> map) throws InstrCommException {
        return writeMapToLogger(command, index, map, false, false);
    }

    /**
     * Sends a map of key/value pairs to the logger as a multi-line command
     * @param command The command to be sent
     * @param index The index of the logger's element that is being set
     * @param map The map of key/value pairs
     * @param requiresPermit False if it does not require setting of a permit, true otherwise
     * @return Whether or not the map was set correctly
     * @throws InstrCommException
     */
    protected boolean writeMapToLogger(String command, int index, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        // An empty map returns true right away, without taking the lock, unlocking or asking for a
        // permit.
        if (map.isEmpty()) {
            return true;
        }
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            // This indexed variant always uses expectResponseFromSetCommands and logs no warning
            // on failure, unlike the unindexed variant.
            return getCommandHandler().writeMulipleValuesToLogger(command, index, map, expectResponseFromSetCommands);
        }
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponseFromSetCommands, false, false);
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponse, false, false);        
    }

    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        return writeMapToLogger(command, map, expectResponseFromSetCommands, requiresPermit, requiresLockOff); 
    }
    
    /**
     * Sends a map of key/value pairs to the logger as a multi-line command
     * @param command The command to be sent
     * @param map The map of key/value pairs
     * @param expectResponse Defines whether we expect a response back from the logger
     * @return Whether or not the map was set correctly
     * @throws InstrCommException
     */
    protected boolean writeMapToLogger(String command, Map<String, String> map, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        
        if (map.isEmpty()) {
            return true;
        }
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(command)) {
                    return false;
                }
            }
            if (!getCommandHandler().writeMulipleValuesToLogger(command, map, expectResponse)) {
                LOG.warn(command + " was not set correctly");
                return false;
            }
        }
        // The warning is logged after the monitor is released, and the write is still reported as
        // successful.
        if (!expectResponse) {
            LOG.warn(String.format("No verification that %s was set correctly yet", command));
        }
        return true;
    }

    @Override
    public boolean writeModuleConfigurationToModuleAddress(int moduleAddress, int configurationType, char[] data)
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            // The lockOff result is ignored here, so the configuration write is attempted even if
            // unlocking fails.
            lockOff();
            
            if (!writeDataToFEModule(moduleAddress, configurationType,
                    data)) {
                LOG.warn("Configuration failed ");
                return false;
            }
            return true;
        }
    }
    
    protected boolean writeModuleConfigurationToChannelAddress(int channelAddress, int configurationType,
            char[] data) throws InstrCommException {
        synchronized (getCommandHandler()) {
            lockOff();
            
            if (!getCommandHandler().writeBinaryFEValue(channelAddress, configurationType,
                    data)) {
                LOG.warn("Configuration failed ");
                return false;
            }
            return true;
        }
    }

    protected boolean writePartNumber(String partNumber) throws InstrCommException {
        return writeKeyToLogger("info", "pn", partNumber, true, true, true);
    }

    protected boolean writePermission(String cmd, boolean enabled, boolean expectResponse) throws InstrCommException {
        return writeKeyToLogger(cmd, "permission", Permission.getPermission(enabled), expectResponse, false, true);
    }

    protected boolean writeSerialConnectionSpeed(Map<String, String> map) throws InstrCommException {
        // The serial speed is written without expecting a response, so a true result does not
        // confirm the new speed.
        return writeMapToLogger("serial", map, false);
    }

    private boolean writeSettingsMap(Map<String, String> map) throws InstrCommException {
        // Settings always need lockOff and a permit before they are written.
        return writeMapToLogger("settings", map, expectResponseFromSetCommands, true, true);
    }

    protected boolean writeStateToLogger(String command, boolean state, boolean expectResponse) throws InstrCommException {
        return writeKeyToLogger(command, "state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(state), expectResponse, false, true);
    }

    protected boolean writeValueToLogger(String cmd, String value, boolean expectResponse) throws InstrCommException {
        return writeValueToLogger(cmd, value, expectResponse, false, false);
    }

    protected boolean writeValueToLogger(String cmd, String value, boolean expectResponse, boolean requiresPermit, boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            if (requiresLockOff) {
                if (!lockOff()) {
                    return false;
                }
            }
            if (requiresPermit) {
                if (!permit(cmd)) {
                    return false;
                }
            }
            if (!getCommandHandler().writeSingleValueToLogger(cmd, value, expectResponse)) {
                LOG.warn(cmd + " was not set correctly");
                return false;
            }
        }
        if (!expectResponse) {
            LOG.warn("No verification that " + cmd + " was set correctly");
        }
        return true;
    }

    protected void captureTransportControl() {
        // Wake the logger first, then reset the command handler, lock and lock monitor, and resume
        // the state machine only after that.
        wakeUp();
        resetCommandHandler();
        resetLock();
        resetLockMonitor();
        getServer().resumeFsm();
    }

    protected void releaseTransportControl() {
        // The lock monitor is stopped before the state machine is paused.
        killLockMonitor();
        getServer().pauseFsm();
    }
    
    private String formatParameterValue(L2Parameters parameters, Setting key, String value) {
        try {
            // Numbers with a magnitude below 1e-18, for example "3e-20", are written back as "0"
            // both in the returned value and in the parameters' settings map; null and non-numeric
            // values are returned unchanged.
            if (value != null && Math.abs(Double.parseDouble(value)) < 1e-18) {
                // If a value is less than the lowest possible number, set it to 0
                // Since it's less than femto, nobody is thinking that would be the value
                value = "0";
                parameters.getInstrumentSettings().put(key, value);
            }
        }
        // Non-numeric values are returned unchanged
        catch (NumberFormatException e) {
        }
        return value;
    }
    
    private void initTransportService(ITransport transport) {
        this.transport.initTransportService(transport);
    }
    
    private void setIsUpdateRequired() {
        try {
            final FirmwareVersion truncatedFwVersion = getTruncatedFirmwareVersion();
            final FirmwareVersion truncatedMaxFwVersion = getTruncatedMaxFirmwareVersion();
            // An update is flagged when the maximum supported version, truncated, is older than
            // the instrument's truncated firmware version; if the check fails, no update is
            // flagged.
            description.setIsRuskinUpdateRequired(truncatedMaxFwVersion.isOlderThan(truncatedFwVersion));
        } catch (final FirmwareException e) {
            LOG.error("Failed to check for update requirement: " + e.getMessage());
            description.setIsRuskinUpdateRequired(false);
        }
    }

    private void setLegacyMemoryHeaders() {
        // Only legacy firmware versions set a header length here; versions below 10.7 keep
        // whatever length they already had.
        if (!(description.getFirmwareVersion() instanceof LegacyFirmwareVersion)) {
            return;
        }

        // Firmware newer than 10.75 uses a 64 KiB header, 10.7 up to 10.75 uses 1024 bytes
        if (FirmwareVersion.of("10.75").isOlderThan(description.getFirmwareVersion())) {
            description.setMemoryHeaderLength(65536);
        } else if (!description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.7"))) {
            description.setMemoryHeaderLength(1024);
        }
    }
}
