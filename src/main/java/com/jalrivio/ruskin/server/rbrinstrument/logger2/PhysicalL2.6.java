package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {
    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);
    protected L2Description description;
    protected boolean prompt = false;

    protected boolean hasPowerCapacityCommand = false;
    protected boolean hasPowerSupplyCommand = false;

    /**
     * Every read holds the command handler's monitor so the lock-off, permit and query steps go
     * out as one uninterrupted sequence on the shared link.
     */
    protected Map<String, String> readMapFromLogger(final String command, final int index, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            // When lock-off or permit fails the caller gets an empty map rather than an exception,
            // so callers must treat missing keys as unknown.
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, index, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command + " " + Integer.toString(index), response);
            return map;
        }
    }

    /**
     * Returns "unknown" when lock-off or permit fails or when the response has no status key; the
     * long timeout is narrowed to int.
     */
    protected String readValveStatusFromLogger(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff, final long timeout) throws InstrCommException {
		synchronized (getCommandHandler()) {
            Map<String, String> map;
            if (requiresLockOff && !lockOff()) {
                return "unknown";
            }
            if (requiresPermit && !permit(command)) {
                return "unknown";
            }
            String response = getCommandHandler().readValueFromLogger(command, "command = getposition", receiveExpression, (int) timeout);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map.getOrDefault("status", "unknown");
		}
	}

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression) throws InstrCommException {
        return readMapFromLogger(command, receiveExpression, false, false);
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    /**
     * Returns false without sending the command when the lock cannot be turned off or the permit
     * is refused.
     */
    protected boolean eraseMemory(final String command, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return false;
            }
            if (requiresPermit && !permit(command)) {
                return false;
            }
            String response = getCommandHandler().eraseMemory(command, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            if (map.containsKey("used")) {
                final String used = map.get("used");
                // Erasure counts as successful only when the logger reports zero bytes used; a
                // response without a used key is taken as success.
                return "0".equals(used);
            } else {
                return true;
            }
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final int timeout) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression, timeout);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String receiveExpression, final int timeout, final int attempts) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map;
            String response = getCommandHandler().readValueFromLogger(command, receiveExpression, timeout, attempts);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final int keyValue, final String receiveExpression) throws InstrCommException {
        return readMapFromLogger(command, key, keyValue, receiveExpression, false, false);
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final int keyValue, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, key, keyValue, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final String receiveExpression) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected Map<String, String> readMapFromLogger(final String command, final String key, final String receiveExpression, final boolean requiresPermit, final boolean requiresLockOff) throws InstrCommException {
        synchronized (getCommandHandler()) {
            Map<String, String> map = new HashMap<String, String>();
            if (requiresLockOff && !lockOff()) {
                return map;
            }
            if (requiresPermit && !permit(command)) {
                return map;
            }
            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);
            map = getCommandHandler().parseKeyValuesFromResponse(command, response);
            return map;
        }
    }

    protected void readMemformat() throws InstrCommException {
        try {
            // An unsupported command is ignored and leaves the description's format unchanged;
            // other communication errors still propagate.
            Map<String, String> map = readMapFromLogger("memformat", "(.*)\r\n", false, true);
            if (map.containsKey("type")) {
                final String type = map.get("type");
                description.setDataFormat(L2DataFormat.stringToL2DataFormat(type));
                description.setHasDataFormat(true);
            }
        } catch (InstrCommCommandException e) {
        }
    }

    /**
     * The support list is expected as comma-plus-space separated names, e.g. "a, b".
     */
    protected void readMemformatSupport() throws InstrCommException {
        try {
            String supportedTypesString = readKeyFromLogger("memformat", "support", "(.*)\r\n", false, true);
            String[] supportedTypes = supportedTypesString.split(", ");
            L2DataFormat[] supportedFormats = new L2DataFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supportedFormats[i] = L2DataFormat.stringToL2DataFormat(supportedTypes[i]);
            }
            description.setSupportedDataFormats(supportedFormats);
            // If the current format is not in the supported list, the first listed format becomes
            // current; an empty response still yields one entry, so index 0 exists.
            if (!description.isDataFormatAvailable(description.getDataFormat())) {
                description.setDataFormat(supportedFormats[0]);
            }
        } catch (InstrCommCommandException e) {
        }
        // Runs even when the support query fails, so the pending format always starts equal to the
        // current one.
        description.setNewDataFormat(description.getDataFormat());
    }

    protected void readMemoryFormatInformation() throws InstrCommException {
        readMemformat();
        readMemformatSupport();
    }

    /**
     * Memory capacity is taken from size, else capacity, else getMemoryCapacity(), and can then be
     * replaced by used plus remaining; any parse or communication failure becomes an
     * InstrCommException.
     */
    protected void readMemoryInformation() throws InstrCommException {
        int capacity = 0, used = 0, remaining = 0, size = 0;
        try {
            Map<String, String> map = readMapFromLogger("meminfo", "(.*)\r\n", false, true);
            if (map.containsKey("size")) {
                String tempMemCap = map.get("size");
                // Values arrive with a trailing " bytes" unit, which is stripped before parsing; a
                // value beyond int range fails parsing and is rethrown as InstrCommException.
                size = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                description.setMemoryCapacity(size);
            } else if (map.containsKey("capacity")) {
                String tempMemCap = map.get("capacity");
                capacity = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                description.setMemoryCapacity(capacity);
            } else {
                capacity = getMemoryCapacity();
                description.setMemoryCapacity(capacity);
            }
            if (map.containsKey("used")) {
                String tempMemCap = map.get("used");
                used = Integer.parseInt(tempMemCap.replace(" bytes", ""));
            }

            // A bad remaining value is only logged here, so the capacity already set from size,
            // capacity or getMemoryCapacity() stays in place.
            try {
                if (map.containsKey("remaining")) {
                    String tempMemCap = map.get("remaining");
                    remaining = Integer.parseInt(tempMemCap.replace(" bytes", ""));
                    // Capacity is rebuilt from the two figures the logger reports, e.g. used 1000
                    // bytes and remaining 3000 bytes give 4000, replacing any size or capacity set
                    // above.
                    capacity = remaining + used;
                    description.setMemoryCapacity(capacity);
                }
            } catch (Exception e) {
                LOG.error("ERROR:   remaining = " + e.getMessage());
            }
        } catch (Exception e) {
            final String message = e.getMessage();
            LOG.error( message );
            throw new InstrCommException( message );
        }
        // A reported size takes precedence over the other sources
        if (size > 0) {
            description.setMemoryCapacity(size);
        }
    }

    private void readOldHWRev() {
        String response = null;
        try {
            /* The response holds the PCB revision and the CPU version separated by a space */
            response = readValueFromLogger("#hwrev");
            if (response == null) {
                description.setPCBVersion("C");
            } else {
                // The response is split on spaces; fewer than two parts throws and lands in the
                // fallback below.
                final String pcbv = response.split(" ")[0].replace("Rev", "");
                final String cpuv = response.split(" ")[1].replace("CPU", "");
                description.setPCBVersion(pcbv);
                description.setCPUVersion(cpuv);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            description.setPCBVersion("C");
            description.setCPUVersion("");
        }
    }

    protected void readOutputFormat() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("outputformat", "(.*)\r\n", false, true);
            if (map.containsKey("type")) {
                final String type = map.get("type");
                description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(type));
                description.setHasOutputFormat(true);
            }
        } catch (final Throwable e) {
        }
    }

    protected void readOutputFormatDetails() throws InstrCommException {
        readOutputFormat();
        readOutputFormatSupport();
    }

    protected void readOutputFormatSupport() throws InstrCommException {
        try {
            String supportedTypesString = readKeyFromLogger("outputformat", "support", "(.*)\r\n", false, true);
            String[] supportedTypes = supportedTypesString.split(", ");
            L2OutputFormat[] supporatedFormats = new L2OutputFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supporatedFormats[i] = L2OutputFormat.stringToL2OuputFormat(supportedTypes[i]);
            }
            description.setSupportedOutputFormats(supporatedFormats);
        } catch (final Throwable e) {
            /* Fall back to offering only the current output format */
            description.setSupportedOutputFormats(new L2OutputFormat[] { description.getOutputFormat() });
        }

    }

    protected boolean readPermission(final String command, final String receiveExpression) throws InstrCommException {
        String permission = readKeyFromLogger(command, "permission", receiveExpression, false, true);
        return Permission.isEnabled(permission);
    }

    protected void readPowerInformation() throws InstrCommException {
        readPowerStatusInformation();
        readPowerSupplyInformation();
    }

    @Override
    public Map<String, String> readPowerStatusInformation() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("powerstatus", "(.*)\r\n", false, true);
            if (map.containsKey("source")) {
                final String source = map.get("source");
                description.setPowerSource(L2Power.Source.stringToSource(source));
            }
            if (map.containsKey("int")) {
                description.setInternalPower(convertPowerString(map.get("int")));
                // The map is updated with the converted number so callers see the same value
                // stored in the description.
                map.put("int", Double.toString(description.getInternalPower()));
                description.setHasInternalPower(true);
            }
            if (map.containsKey("ext")) {
                description.setExternalPower(convertPowerString(map.get("ext")));
                map.put("ext", Double.toString(description.getExternalPower()));
                description.setHasExternalPower(true);
            }
            if (map.containsKey("capacity")) {
                final String powerCapacity = map.get("capacity");
                final L2Power.Capacity capacity = L2Power.Capacity.doubleToCapacity(Double.parseDouble(powerCapacity));
                description.setPowerCapacity(capacity);
                // Power supply is derived from capacity when reported; otherwise the default
                // "12i12e" is used.
                description.setPowerSupply(L2PowerSupply.get(capacity));
                hasPowerCapacityCommand = true;
            }
            else
                description.setPowerSupply("12i12e");

            return map;
        } catch (final Exception e) {
            LOG.error(e.getMessage());
            throw new InstrCommException(e.getMessage());
        }
    }

    public void readPowerSupplyInformation() throws InstrCommException {
        try {
            String response = readKeyFromLogger("powerstatus", "powersupply", "(.*)\r\n");
            description.setPowerSupply(response);
            hasPowerSupplyCommand = true;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            description.setPowerSupply("12i12e");
        }
        // Reapplies the value just set, whether read from the logger or the "12i12e" fallback.
        description.setPowerSupply(description.getPowerSupply());
    }

    protected void readPromptDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("prompt", "(.*)\r\n");
            if (map.containsKey("state")) {
                description.setHasPrompt(true);
                // Fully qualified to avoid a clash with other State types.
                prompt = com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state"));
                description.setPromptEnabled(prompt);
            } else {
                description.setHasConfirmation(false);
                prompt = true;
                description.setPromptEnabled(prompt);
            }
        } catch (final InstrCommCommandException e) {
            description.setHasPrompt(false);
            prompt = true;
        }
    }

    protected L2RangingInformation readRangingInformation(final int channelIndex, final AbstractFEModule module) {
        L2RangingInformation ranging = new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
        try {
            // Get available Gains
            String response = readKeyFromLogger("channel", channelIndex, "gainsavailable", "(.*)\r\n", false, true);
            // A channel reporting "none" keeps the non-switching default and skips the gain and
            // module reads.
            if ("none".equals(response)) {
                return ranging;
            }
            // Gains are separated by '|', so the split pattern must escape it.
            final String[] availableGainsString = response.split("\\|");
            final float[] availableGains = new float[availableGainsString.length];
            for (int i = 0; i < availableGains.length; i++) {
                availableGains[i] = Float.parseFloat(availableGainsString[i]);
            }
            ranging.setAvailableGains(availableGains);

            // Get the set gain for the channel
            response = readKeyFromLogger("channel", channelIndex, "gain", "(.*)\r\n");
            // In automatic mode the first available gain is used as the default.
            if ("auto".equals(response)) {
                ranging.setRangingMode(L2RangingInformation.RangingMode.AUTOMATIC);
                // set the default gain
                ranging.setGain(availableGains[0]);
            } else {
                ranging.setRangingMode(L2RangingInformation.RangingMode.MANUAL);
                ranging.setGain(Float.parseFloat(response));
            }

            readModuleConfiguration(module);
            ranging.setDelay(module.getRangingInformation().getDelay());

            return ranging;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return ranging;
    }

    protected void readRegimePermission() throws InstrCommException {
        try {
            /* Read the regimes permission */
            final boolean permission = readPermission("regimes", "(.*)\r\n");
            description.setCapableRegimes(true);
            description.allowRegimes(permission);
        } catch (final InstrCommCommandException e) {
            /* Do nothing, we assume it not being permitted */
        }
    }

    protected void readRegimesDetails() throws InstrCommException {
        RegimesSamplingSchedule regimesInformation;
        try {
            /* Read the regimes details */
            Map<String, String> map = readMapFromLogger("regimes", "(.*)\r\n");
            description.setCapableRegimes(true);
            description.allowRegimes(true);
            regimesInformation = new RegimesSamplingSchedule(true);
            if (map.containsKey("direction")) {
                String direction = map.get("direction");
                regimesInformation.setRegimesDirection(Direction.get(direction));
            }
            if (map.containsKey("reference")) {
                String reference = map.get("reference");
                regimesInformation.setRegimesChannel(reference);
            } else {
                regimesInformation.setRegimesChannel(RegimesChannel.ABSOLUTE.getLoggerText());
            }

            // Without a count key the schedule's own count decides how many regimes are read.
            int regimeCount = map.containsKey("count") ? Integer.parseInt(map.get("count"))
                    : regimesInformation.getCount();
            // Regimes are numbered from 1 on the logger, so the loop runs 1..count inclusive.
            for (int i = 1; i <= regimeCount; i++) {
                RegimeConfiguration regime = new RegimeConfiguration(i);

                /* read the regime information */
                map = readMapFromLogger("regime", i, "(.*)\r\n", false, true);
                if (map.containsKey("boundary")) {
                    String boundary = map.get("boundary");
                    regime.setBoundary(Integer.parseInt(boundary));
                }

                if (map.containsKey("binsize")) {
                    String binSize = map.get("binsize");
                    regime.setBinSize(Double.parseDouble(binSize));
                }

                if (map.containsKey("samplingperiod")) {
                    String sampling = map.get("samplingperiod");
                    regime.setSamplingPeriod(Long.parseLong(sampling));
                }

                regimesInformation.addRegime(regime);
            }
        } catch (final InstrCommCommandException e) {
            regimesInformation = new RegimesSamplingSchedule(false);

            /* Read the permission status instead */
            readRegimePermission();
        }
        description.setRegimesSamplingSchedule(regimesInformation);
    }

    protected void readRemainingBatteryCapacity() throws InstrCommException {
        /* Remaining battery capacity is not supported; report no used capacity */
        description.setHasRemainingBatteryCapacityCapability(false);
        // Used internal capacity is always reported as zero since the capability is turned off.
        description.setUsedInternalCapacity(0.0);
    }
}
