/*
 * Models one connected instrument of this family: it reads the instrument's settings into the
 * shared `description` through key/value commands, and writes user and factory changes back.
 * Commands go through a lazily created L3CommandHandler, which also serves as the lock for
 * multi-step exchanges. `setup` fixes the read order: system, connection, channel, factory, logger
 * and UV details, then upgrades, valve details and the front-end discovery thread. Readers set
 * capability flags (power, info, fast-period commands, supporting device) that the writers later
 * check, so a read must come before the matching write. `writeDescriptionToLogger` and
 * `writeFactoryDescriptionToLogger` chain their setters and stop at the first one that returns
 * false. `enableTime`, set on enable and cleared on stop, holds back valve queries for five
 * seconds after logging starts.
 */
package com.jalrivio.ruskin.server.logger3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.power.AutonomyEngineGen3;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.logger3.Warning;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.logger2.revg.PhysicalL2_G;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L3CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentError;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.transports.CervelloInstrumentTransport;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * This class represents a physical Logger3 instrument.
 * <p>
 * It instantiate a L3CommandHandler to handle the Hardware commands
 * <ul>
 * <li>Deployment</li>
 * <li>Power</li>
 * <li>Transport</li>
 * <li>FastSampling</li>
 * <li>Wifi</li>
 * <li>Regimes</li>
 * <li>Directional sampling</li>
 * </ul>
 *
 */
public class PhysicalL3 extends PhysicalL2_G {
    private final static Logger LOG = Logger.getLogger(PhysicalL3.class);
    /**
     * Joined with spaces into the single argument "femaxerrors feretries feofftime", so one
     * settings request returns just these three keys rather than the whole settings map.
     */
    private static final String FE_BUS_RECOVERY_KEYS =
            String.join(" ", "femaxerrors", "feretries", "feofftime");

    /**
     * Set by readAvailableFastPeriods when the instrument answers the availablefastperiods key;
     * setAvailableFastPeriods writes the fast-period list only while this is true.
     */
    protected boolean hasAvailableSamplingPeriodsCommand = false;
    /**
     * Becomes true once a powerinternal read succeeds; setCellCount, setInternalPowerDetails and
     * setInternalPowerFactoryDetails skip their writes while it is false.
     */
    protected boolean hasPowerInternalCommand = false;
    /**
     * Set by readPowerExternal when the powerexternal command answers; while false,
     * setExternalPowerDetails returns true without writing anything.
     */
    private boolean hasPowerExternalCommand = false;
    /**
     * True only after the info command answered; while false, setInfoDetails reports success
     * without sending a part number or firmware lock.
     */
    protected boolean hasInfoCommand = false;
    /**
     * Needed together with hasPowerInternalCommand before any cellcount value is written; set from
     * the powerinternal map, or from the separate cellcount key read when the map lacks it.
     */
    protected boolean hasPowerInternalCellCountKey = false;
    /**
     * Set when the info response carries an fwlock key; it adds fwlock to info writes and
     * fwlock=ignore to the BSL map.
     */
    protected boolean hasFWLockCommand = false;

    /**
     * Wall-clock milliseconds of the last completed enable; stopInstrument resets it to 0, which
     * puts every later check past the valve blanking period.
     */
    protected long enableTime = 0;
    
    /**
     * Set by readDeviceDetails; while false, setSupportingModuleDetails sends createdevice for
     * each supporting module before writing its FE table.
     */
    private boolean hasSupportingDeviceConfigured = false;

    /**
     * Returned unchanged by getMinimumTimeoutForDownload.
     */
    private static long MINIMUM_TIMEOUT_DOWNLOAD = 12000;

    /**
     * Unlike the id-based constructor, this one leaves the battery carriage and the supported
     * serial modes as the parent sets them.
     */
    public PhysicalL3(ITransport transport) {
        super(transport);
    }

    public PhysicalL3(ITransport transport, Map<String, String> id) {
        super(transport, id);
        // Default carriage; readInfoDetails replaces it with L3_PLUS for plus-size part numbers,
        // and updatePowerInternalCellCount may replace it after a cell count is read.
        description.setInternalBatteryCarriage(Carriage.L3);
        // Default serial mode list, replaced by readSerialDetails when the instrument reports its
        // own available modes.
        description.setSerialSupportedModes(Arrays.asList(L2SerialMode.getRevGUIOptionsList()));
    }

    @Override
    protected void autoConfigureCastDetection(L2Description uiDescription) {
        // Both Legato models get profile detection switched on whatever channels they carry; every
        // other model uses the parent's channel-based rule.
        switch (uiDescription.getModel()) {
            case RBRLEGATO:
            case RBRLEGATO3: 
                uiDescription.getParameters().setProfileDetection(true);
                break;
            default:
                super.autoConfigureCastDetection(uiDescription);
        }
    }

    @Override
    protected boolean hasValidChannelForCastDetection(L2Description uiDescription) {
        // True as soon as one measured channel is valid for cast detection; an instrument with no
        // measured channels gives false.
        return Arrays.asList(uiDescription.getMeasuredChannels()).stream()
                .anyMatch(c -> c.isValidForCastDetection());
    }

    protected void configureSamplingModeSpeeds() {
        // Fast means a user period limit under 1000 ms. With a limit of 250, fast continuous is
        // flagged, and each other fast mode only if its base mode is present, e.g. fast burst only
        // with bursting. readSamplingDetails calls this after readAvailableFastPeriods, which may
        // already have raised the limit to 1000.
        boolean fast = description.getUserPeriodLimit() < 1000;
        description.setHasFastContinuous(fast);
        description.setHasFastAverage(fast && description.hasAveraging());
        description.setHasFastBurst(fast && description.hasBursting());
        description.setHasFastTide(fast && description.hasTides());
        description.setHasFastWave(fast && description.hasWaves());
    }

    @Override
    protected Map<String, String> createChannelMap(AbstractFEModule module) {
        // Label and type are always sent; FE_BPR and FE_FREQ modules send nothing more, voltage
        // modules add settling time and add read time only for radiometer channels, and every
        // other type adds both unless the channel is derived.
        Map<String, String> map = new HashMap<String, String>();
        map.put("label", module.getChannel().getChannelLabel());
        map.put("type", module.getChannel().getTypeKey());
        switch (module.getType()) {
            case FE_BPR:
            case FE_FREQ: {
                break;
            }
            case FE_VOLT:
            case FE_V2: {
                map.put("settlingtime", Integer.toString(module.getChannel().getLatency()));
                if (module.getChannel().isRadiometerChannel()) {
                    map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
                }
                break;
            }
            default: {
                // Derived channels are computed rather than measured here, so no timing keys are
                // written for them.
                if (!module.getChannel().getChannel().isDerived()) {
                    map.put("settlingtime", Integer.toString(module.getChannel().getLatency()));
                    map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
                }
            }
        }
        return map;
    }

    @Override
    public void initialise() {
        // The parent initialisation must complete first, because the Cervello check writes Wi-Fi
        // keys through the command handler.
        super.initialise();
        performCervelloConnectionCheck();
    }

    protected IL2Sensor createSensorFromModule(AbstractFEModule module) {
        // Parameters from the channel's sensor come first, then "serial" from the module's sensor
        // overwrites any serial already copied; with neither sensor present, a sensor with an
        // empty parameter map is built for the channel index.
        Map<String, String> parameters = new HashMap<String, String>();
        if (module.getChannel().getSensor() != null) {
            parameters.putAll(module.getChannel().getSensor().getParameters());
        }
        if (module.getSensor() != null) {
            parameters.put("serial", module.getSensor().getSerialNumber());
        }
        return new GenericSensor(parameters, module.getChannel().getIndex());
    }

    protected Map<String, String> enable(String expression, L2DataFormat dataFormat)
            throws InstrCommException {
        // Holding the handler's lock keeps the enable/erase send and the parsing of its response
        // from interleaving with other commands on the same link.
        synchronized (getCommandHandler()) {
            String response = getCommandHandler().sendEnableAndErase(expression, dataFormat);
            return getCommandHandler().parseKeyValuesFromResponse("enable", response);
        }
    }

    /**
     * This method enables the instrument for logging.
     * This method starts the enable/erase process; the erasing flag is set
     * while the instrument is being enabled.
     *
     * @throws InstrCommException
     */
    protected void enableInstrument() throws InstrCommException {
        // An instrument that is already enabled is left alone, unless memory is still being
        // erased, in which case the caller gets a busy exception.
        if (lifecycle.getState().isEnabled()) {
            if (lifecycle.getState().isErasing()) {
                throw new InstrCommBusyException("Erasing memory");
            } else {
                return;
            }
        }
        // Streaming and module interrogation are stopped before the enable, and the erasing flag
        // makes getInstrumentState answer from memory rather than query the instrument while the
        // erase runs.
        clearStreamingBuffer();
        shutdownInterrogationThread();
        lifecycle.setErasingMemory(true);
        try {
            // A response whose status is not an enabled state clears the erasing flag and returns
            // without recording enableTime, so the valve blanking period does not start.
            if (!isEnabled(enable("(.*)\r\n", description.getDataFormat()))) {
                lifecycle.setErasingMemory(false);
                return;
            }
        } catch (InstrumentWarning e) {
            if (parseLoggingStateFromWarning(e.getMessage())) {
                LOG.info("Instrument is enabled");
            } else {
                LOG.info("Instrument failed to enable");
            }
        } catch (InstrCommParameterException e) {
            // A parameter exception with code 1 is handled like a warning; any other code clears
            // the erasing flag and is rethrown unchanged.
            if (e.getExceptionCode() != 1) {
                lifecycle.setErasingMemory(false);
                throw e;
            } else if (parseLoggingStateFromWarning(e.getMessage())) {
                LOG.info("Instrument is enabled");
            } else {
                LOG.info("Instrument failed to enable");
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            lifecycle.setErasingMemory(false);
            throw new InstrCommException("Failed to enable logger: "
                    + e.getMessage());
        }
        lifecycle.setErasingMemory(false);
        // Starts the 5000 ms window during which readValvePosition and moveValvePosition answer
        // "unknown" without asking the instrument.
        enableTime = System.currentTimeMillis();
    }

    @Override
    protected L2RuskinChannel generateMeasuredChannel(Map<String, String> map, int index, AbstractFEModule module, List<AbstractFEModule> modules) {
        L2RuskinChannel channel = super.generateMeasuredChannel(map, index, module, modules);
        // The settling time is stored on both the channel and its module's channel so that later
        // map building from the module matches the new channel; a non-integer value throws
        // NumberFormatException.
        if (map.containsKey("settlingtime")) {
            int latency = Integer.parseInt(map.get("settlingtime"));
            // update both the channel and the module
            module.getChannel().setLatency(latency);
            channel.setLatency(latency);
        }
        return channel;
    }

    @Override
    protected Map<String, String> getBSLMap(String utilityString, int fwType, String fwVersion) {
        // Extra BSL key, added only when the instrument showed it understands fwlock.
        Map<String, String> map = super.getBSLMap(utilityString, fwType, fwVersion);
        if (hasFWLockCommand) {
            map.put("fwlock", "ignore");
        }
        return map;
    }

    @Override
    protected L2CommandHandler getCommandHandler() {
        // Lazy creation
        if (commandhandler == null) {
            // Created on first use from the current transport and reused after that; several
            // methods also synchronise on this object, so it must stay the same instance.
            commandhandler = new L3CommandHandler(getTransportIO());
        }
        return commandhandler;
    }

    @Override
    protected L2Description getDefaultDescription() {
        // A bare description carrying only Model.L3, used by clearPersonality to write default ID
        // and info values.
        L2Description defaultDescription = new L2Description();
        defaultDescription.setModel(Model.L3);
        return defaultDescription;
    }

    /**
     * Returns the current instrument state of the Logger3 matching InstrumentState.
     * While memory is being erased the erasing state is returned.
     * <br/>
     * As everywhere this method can throw an InstrCommException as we
     * cannot tell the SW state from the HW state and there is always some
     * risk.
     *
     * @return the current state of the instrument
     */
    @Override
    public synchronized InstrumentState getInstrumentState() throws InstrCommException {
        // Checked in order: the erasing flag needs no instrument traffic, a cached state is
        // returned during initialisation when one exists, and only otherwise is the deployment
        // status read and cached.
        if (lifecycle.isErasingMemory()) {
            LOG.info("ERASING");
            return (L2State.getErasingState());
        }
        if (lifecycle.isInitialising() && (lifecycle.getState() != null)) {
            return (lifecycle.getState());
        }
        String status = readKeyFromLogger("deployment", "status", "(.*)\r\n");
        lifecycle.setState(L2State.getState(status));
        return (lifecycle.getState());
    }

    @Override
    public long getMinimumTimeoutForDownload() {
        return MINIMUM_TIMEOUT_DOWNLOAD;
    }

    protected int getMaxLabelIndexFromChannels() {
        // Parses the text after the first underscore of each label and keeps the largest. For
        // labels "temp_03", "cond_12" and "pres" the result is 12; a suffix such as "b" or "1_2"
        // fails to parse and is skipped, and with no usable suffix the result is 0.
        int index = 0;
        for (L2RuskinChannel channel : description.getChannels()) {
            String label = channel.getChannelLabel();
            if (label != null && label.contains("_")) {
                try {
                    index = Math.max(Integer.parseInt(label.substring(label.indexOf('_') + 1)), index);
                } catch (NumberFormatException e) {
                }
            }
        }
        return index;
    }

    /**
     * Reads the logger clock and its offset from UTC.
     *
     * @return the logger clocktime in milliseconds
     */
    @Override
    public long getTime() throws InstrCommException {
        // Becomes true when offsetfromutc cannot be parsed; the offset is then set to 0 and
        // recalculated from the local clock once the logger datetime is known.
        boolean needToCalculateOffset = false;
        String loggerClock = "";
        try {
            Map<String, String> map = readMapFromLogger("clock", "(.*)\r\n");
            if (map.containsKey("offsetfromutc")) {
                String offset = map.get("offsetfromutc");
                try {
                    description.getParameters().setOffsetFromUTC(Double.parseDouble(offset));
                } catch (NumberFormatException e) {
                    needToCalculateOffset = true;
                    description.getParameters().setOffsetFromUTC(0.0);
                }
            }
            if (map.containsKey("datetime")) {
                loggerClock = map.get("datetime");
                if (needToCalculateOffset) {
                    // Calculate the offset
                    description.getParameters().setOffsetFromUTC(
                            TimeUtils.calculateOffsetFromUTC(System.currentTimeMillis(), loggerClock, description.getParameters().getOffsetFromUTC()));
                    LOG.info(String.format("Calculated offset: %.2f", description.getParameters().getOffsetFromUTC()));
                }
                // The logger datetime is shifted to epoch time with the current offset and cached
                // in the streamer, and the lock key is updated, only when datetime was returned.
                streamer.setLastNowDate(loggerToEpoch(TimeUtils.parseInstantFromLogger2(loggerClock)));
                updateLockKey();
            }
            // Without a datetime key, the previously cached time is returned unchanged.
            return streamer.getLastNowDate();
        } catch (Exception e) {
            throw new InstrCommException(String.format("Garbled response from instrument: %s : %s", loggerClock, e.getMessage()));
        }
    }

    @Override
    protected Map<String, String> getTwistActivationMap(L2TwistActivationInformation twistActivation) {
        // Only the enabled flag is sent for twist activation on this instrument.
        Map<String, String> map = new HashMap<String, String>();
        map.put("enabled", Boolean.toString(twistActivation.isEnabled()));
        return map;
    }

    @Subscribe
    public void handlePermissionUpdate(InstrumentPermissionUpdateEvent event) {
        // Events for other serial IDs are ignored. Only the Wi-Fi command touches hardware; any
        // other command is marked as updated without a write, and a Wi-Fi write that returns false
        // or throws marks the event as not updated.
        if (!event.isInstrument(getSerialID())) {
            return;
        }
        try {
            if (event.getCommand().equals(L2DKey.WIFI) && !setWifiPermission(event.getPermission())) {
                event.setHardwareUpdated(false);
                return;
            }
            event.setHardwareUpdated(true);
        } catch (InstrCommException e) {
            LOG.error(String.format("Failed to update permission [%s:%b]: %s", event.getCommand(), event.getPermission(), e.getMessage()));
            event.setHardwareUpdated(false);
        }
    }

    protected boolean isEnabled(Map<String, String> map) {
        // A warning code is only logged with its message; the result depends solely on the status
        // key, and a map without status gives false.
        if (map.containsKey("warning")) {
            String code = map.get("warning");
            LOG.warn("WARNING: " + code + " -  " + Warning.getMessage(code));
        }
        if (map.containsKey("status")) {
            String status = map.get("status");
            if (L2State.getState(status).isEnabled()) { return true; }
        }
        return false;
    }

    @Override
    protected void setFirmwareType(Map<String, String> id) {

        // fwtype is parsed as an integer and mapped to a firmware type; without the key the type
        // defaults to L3. A non-numeric value throws NumberFormatException.
        if (id.containsKey("fwtype")) {
            description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(id.get("fwtype"))));
        } else {
            description.setFirmwareType(FirmwareType.L3);
        }
    }

    protected boolean parseLoggingStateFromWarning(String enableResponse) {
        // Expects the message to contain "enable": the value is parsed from that point onward. If
        // it is absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String partialResponse = enableResponse.substring(enableResponse.indexOf("enable"));
        partialResponse = getCommandHandler().parseValueFromResponse("enable", partialResponse);
        return L2State.getState(partialResponse).isEnabled();
    }

    private boolean performBurstingFeatureUpgrade(SamplingPermissions permissions)
            throws InstrCommException {
        // Acts only on a valid, non-custom L3 part number without a feature code, and only while
        // the permissions passed in allow bursting.
        String productCode = description.getPartNumber();
        if (!Product.isValid(productCode) || Product.isCustomProduct(productCode) || !Product.isL3(productCode) || Product.hasFeatureCode(productCode)) {
            return false;
        }
        if (!permissions.isBurstingAllowed()) { return false; }

        // Bursting and fast burst are both withdrawn on the copy; setBurstPermission writes only
        // if that differs from the current description, and the two rereads then bring the
        // description in line with the instrument.
        permissions.allowBursting(false);
        permissions.allowFastBurst(false);
        setBurstPermission(permissions);

        readBurstDetails();
        readSamplingDetails();
        return true;
    }

    private void performCervelloConnectionCheck() {
        // Only a Cervello transport triggers this; both Wi-Fi timeouts go to 180 seconds, and a
        // failure is logged rather than thrown so initialisation continues.
        if (getTransport() instanceof CervelloInstrumentTransport) {
            try {
                LOG.info("Instrument is connected via cervello, attempting to set Wi-Fi timeouts to 3 minutes.");
                setWifiTimeout(180);
                setWifiCommandTimeout(180);
            } catch (InstrCommException e) {
                LOG.error("Instrument is connected via cervello, but we were unable to set the Wi-Fi timeout to 3 minutes. " + e.getMessage());
            }
        }
    }

    protected boolean performFeatureConfiguration(L2Description fd) throws InstrCommException {
        String productCode = description.getPartNumber();
        // The || means bursting is only examined when thresholding made no change, so one call
        // applies at most one of the two feature changes.
        if (!Product.isValid(productCode)) { return false; }

        if (performThresholdingFeatureUpgrade(fd) || performBurstingFeatureUpgrade(fd)) {
            return true;
        }
        return false;
    }

    /**
     * Check if conditions are met to upgrade firmware to allow thresholding.
     *
     * @param fd
     * @return
     * @throws InstrCommException
     */
    private boolean performThresholdingFeatureUpgrade(L2Description fd)
            throws InstrCommException {
        // Requires a valid, non-custom part number, no tide or wave sampling, a conductivity
        // channel, and thresholding that is possible but not yet allowed.
        String productCode = description.getPartNumber();
        if (!Product.isValid(productCode) || Product.isCustomProduct(productCode) || description.hasTides() || description.hasWaves()) {
            return false;
        }
        // Conductivty channel
        if (!description.hasConductivityChannel()) { return false; }
        // Thresholding capable and forbidden
        if (description.isThresholdingAllowed() || (!description.isCapableThresholding())) { return false; }

        // Allowed on the copy first; only after the write succeeds is the thresholding state
        // reread into the description.
        fd.allowThresholding(true);
        if (!setThresholdingPermission(fd)) { return false; }
        readThresholdingDetails();
        return true;
    }

    /**
     * Runs all the upgrade step for an instrument.
     *
     * @throws InstrCommException
     */
    @Override
    protected void performUpgrades() throws InstrCommException {
        // Upgrades are never applied while logging is enabled; this check queries the instrument
        // unless state is cached.
        if (getInstrumentState().isEnabled()) { return; }

        {
            // The copy takes the permission edits, so the live description changes only through
            // the rereads done after a successful write.
            L2Description fd = description.copy();
            if (performFeatureConfiguration(fd)) {
                showUpgradedDialog();
                updateSFDescription();
            }
        }
        // The output format adjustment runs whether or not a feature change was made.
        performOutputformatFix();
    }

    /**
     * This method will remove low precision formats, which aren't supported by the
     * Tridente Backscatter, as well as attempting to change the output format
     * to a supported format <b>if</b> the device supports it.
     * <p>
     * This method is only executed for devices that have
     * a Tridente Backscatter attached.
     *
     * @throws InstrCommException
     */
    public void performOutputformatFix() throws InstrCommException {
        // Only instruments with a Tridente backscatter channel are affected.
        if (!description.hasTridenteBackscatterChannel()) { return; }

        List<L2OutputFormat> filteredFormats = description.getSupportedOutputFormatList().stream()
                .filter(f -> !f.isLowPrecision())
                .collect(Collectors.toList());
        // Nothing changes unless CALTEXT03 is still in the filtered list; then a low-precision
        // current format is switched to it, and a refusal is only logged.
        if (filteredFormats.contains(L2OutputFormat.CALTEXT03)) {
            if (description.getOutputFormat().isLowPrecision()) {
                // Try to set to high precision
                if (!setOutputFormat(L2OutputFormat.CALTEXT03)) {
                    LOG.error(String.format("The instrument refused outputformat type = caltext03 and stays on %s",
                            description.getOutputFormat().toString().toLowerCase(Locale.ROOT)));
                }
            }
            // Keep only the high precision formats
            description.setSupportedOutputFormats(
                    filteredFormats.toArray(new L2OutputFormat[filteredFormats.size()]));
        }
    }

    @Override
    protected void readAltitudeDetails() throws InstrCommException { // NO ALTITUDE FOR L3
    }

    protected void readAvailableFastPeriods()
            throws InstrCommException {
        try {
            String value = readKeyFromLogger("sampling", "availablefastperiods", "(.*)\r\n");
            // "none" means no sub-second periods: the supported list is emptied, the user period
            // limit is raised to at least 1000 ms, and the fast permissions are recomputed before
            // returning.
            if ("none".equals(value)) {
                description.setSupportedSamplingRates(new SubSecondPeriod[0]);
                if (description.getUserPeriodLimit() < 1000) {
                    // No fast periods: limit to one second
                    description.setUserPeriodLimit(1000);
                }
                hasAvailableSamplingPeriodsCommand = true;
                updateFastFactoryParameters();
                return;
            }
            // Otherwise the value is a '|' separated list of periods, e.g. "250|500" gives two
            // SubSecondPeriod entries; a non-numeric entry throws NumberFormatException.
            String[] periods = value.split("\\|");
            SubSecondPeriod[] supportedPeriods = new SubSecondPeriod[periods.length];
            for (int i = 0; i < supportedPeriods.length; i++) {
                supportedPeriods[i] = SubSecondPeriod.getRate(Long.parseLong(periods[i]));
            }
            description.setSupportedSamplingRates(supportedPeriods);
            hasAvailableSamplingPeriodsCommand = true;
        } catch (InstrCommCommandException e) {
            // Firmware without the command gets its rates from the user period limit, and the flag
            // stops setAvailableFastPeriods from writing the key later.
            hasAvailableSamplingPeriodsCommand = false;
            description.setSupportedSamplingRates(SubSecondPeriod.getUserRates(description.getUserPeriodLimit()));
        }
        updateFastFactoryParameters();
    }

    @Override
    protected void readAverageDetails() throws InstrCommException {
        try {
            // A successful read proves averaging is possible; the permission value sets both
            // allowed and present.
            boolean permission = readPermission("average", "(.*)\r\n");
            description.setCapableAveraging(true);
            description.allowAveraging(permission);
            description.setHasAveraging(permission);
        } catch (InstrCommCommandException e) {
            // Exception code 9 still marks averaging and fast averaging as possible but leaves
            // allowed and present untouched; any other code changes nothing.
            if (e.getExceptionCode() == 9) {
                description.setCapableAveraging(true);
                description.setCapableFastAverage(true);
            }
        }
    }

    @Override
    protected void readBurstDetails() throws InstrCommException {
        try {
            // Same pattern as averaging: a read proves the capability, and code 9 marks bursting
            // and fast burst as possible without changing the permission.
            boolean permission = readPermission("burst", "(.*)\r\n");
            description.allowBursting(permission);
            description.setCapableBursting(true);
            description.setHasBursting(permission);
        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableBursting(true);
                description.setCapableFastBurst(true);
            }
        }
    }

    /**
     * Reads the link, serial and Wi-Fi configuration of the instrument
     * and stores it in the description.
     *
     * @throws InstrCommException
     */
    @Override
    protected void readConnectionInformation() throws InstrCommException {
        // Link comes first because a USB link raises the baud rate before the larger reads; the
        // factory Wi-Fi step comes last because it uses the capability and version that
        // readWifiDetails has just stored.
        readLinkDetails();
        readSerialDetails();
        readWifiDetails();
        readFactoryWifiDetails();
    }

    protected void readLinkDetails() throws InstrCommException {
        // A USB link type triggers setMaximumBaud right away; a missing type leaves the stored
        // link as it was.
        Map<String, String> map = readMapFromLogger("link", "(.*)\r\n");
        if (map.containsKey("type")) {
            description.setLink(map.get("type"));
            if (Link.isUSB(description.getLink())) {
                setMaximumBaud();
            }
        }
        // Device sends "Serial" for a tcp/ip connection
        if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
            if(getTransport() instanceof TCPIPTransport) {
                description.setLink(Link.TCP.toString());
            }
        }
    }

    protected void readFactoryWifiDetails() {
        // Runs only with factory authorisation on a Wi-Fi capable instrument, and only while the
        // stored firmware version does not parse as a number.
        if (RuntimeOptions.isFactoryAuthorized() == false || description.isCapableWifi() == false) { return; }
        // Nothing to do if a valid firmware version was already reported
        if (isValidWifiFirmwareVersion(description.getWifiModule().getFirmwareVersion())) { return; }
        // Wi-Fi not allowed: temporarily allow it to read the version
        if(!description.isWifiAllowed()){
            readWifiFirmwareVersionForFactoryFromDisabledModule();
        // Otherwise try again to obtain the version by enabling the module.
        } else if(!isValidWifiFirmwareVersion(description.getWifiModule().getFirmwareVersion())){
            readWifiFirmwareVersionForFactory();
         }
    }

    private static void sleep(long timeToWait) {
        try {
            // On interruption the interrupt flag is restored so callers can still see it, and the
            // wait ends early.
            Thread.sleep(timeToWait);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isValidWifiFirmwareVersion(String version) {
        // A version counts as valid when it parses as a float, e.g. "1.2" is valid while "n/a" is
        // not.
        try {
            Float.parseFloat(version);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Read the deployment start and end times
     *
     * @throws InstrCommException
     */
    @Override
    protected void readDeployment() throws InstrCommException {
        Map<String, String> map = readMapFromLogger("deployment", "(.*)\r\n");
        // Each time is converted from logger time to epoch with the current offset; a missing key
        // leaves the earlier value in place.
        if (map.containsKey("starttime")) {
            description.setDeploymentStartTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(map.get("starttime"))));
        }
        if (map.containsKey("endtime")) {
            description.setDeploymentEndTime(loggerToEpoch(TimeUtils.parseInstantFromLogger2(map.get("endtime"))));
        }
    }
    
    @Override
    protected void readExternalDataDetails() throws InstrCommException {
        super.readExternalDataDetails();
        // The serial auxiliary step has an empty body in this class.
        readSerialAuxiliaryDetails();
    }
    
    /**
     * Reads the factory configuration: sampling permissions, logger features,
     * FE baud, memory information and supporting device details.
     *
     * @throws InstrCommException
     */
    @Override
    protected void readFactoryConfiguration() throws InstrCommException {
        // Permission reads come first, then features, pause, FE baud and memory; sampling mode
        // falls back to continuous if none of them set it, and device details are checked last.
        readAverageDetails();
        readBurstDetails();
        readTideDetails();
        readWaveDetails();
        readRegimesDetails();
        readDirectionalSamplingDetails();
        readLoggerFeatures();
        readPausePermission();
        readFEBaud();
        readFactoryMemoryInformation();
        if (description.getSamplingMode() == null) {
            description.setSamplingMode(SamplingMode.CONTINUOUS);
        }
        readDeviceDetails();
    }
    
    /**
     * Checks whether a supporting device is already configured, by reading device index 1.
     */
    protected void readDeviceDetails() {
        try {
            // Only the success of reading device index 1 matters; the map itself is discarded.
            readMapFromLogger("device", 1, "(.*)\r\n", false, true);
            hasSupportingDeviceConfigured = true;
        } catch (Throwable t) {
            LOG.error(t.getMessage());
            hasSupportingDeviceConfigured = false;
        }
    }
    
    @Override
    protected void readFactoryPeriodLimit() throws InstrCommException {
        try {
            // A numeric response marks the factory limit as present and maps it to a sub-second
            // rate; a non-numeric one throws NumberFormatException.
            String response = readKeyFromLogger("sampling", "factoryperiodlimit", "(.*)\r\n", false, true);
            description.setHasFactoryPeriodLimit(true);
            description.setFactoryPeriodLimit(SubSecondPeriod.getRate(Integer.parseInt(response)));
        } catch (InstrCommCommandException e) {
            // Firmware doesn't support the command... 
            // so fast sampling must not be supported....
            description.setCapableFastContinuous(true);
            // Fast continuous is kept possible but disallowed, and the factory limit falls back to
            // TWO_HZ.
            description.allowFastContinuous(false);
            description.setHasFastContinuous(false);
            description.setFactoryPeriodLimit(SubSecondPeriod.TWO_HZ);
        }
    }

    protected void readInfoDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("info", "(.*)\r\n");

            // Reaching this line proves the info command exists, even when the map lacks pn and
            // fwlock.
            hasInfoCommand = true;
            if (map.containsKey("pn")) {
                String part = map.get("pn");
                // An "n/a" part number is stored as an empty string; the plus-size carriage check
                // runs only after the part number is stored.
                if (part.equals(valueIsNotApplicable())) {
                    part = "";
                }
                description.setPartNumber(part);
                if (description.isPlusSizeCarriage()) {
                    description.setInternalBatteryCarriage(Carriage.L3_PLUS);
                }
            }
            if (map.containsKey("fwlock")) {
                hasFWLockCommand = true;
                // A locked state forbids firmware updates, and both flags are kept opposite to
                // each other.
                boolean isFwLock = State.isEnabled(map.get("fwlock"));
                description.setIsFirmwareUpdateAllowed(!isFwLock);
                description.setFirmwareLock(isFwLock);
            } else {
                // Without the locking mechanism these models default to "locked".
                switch (description.getModel()) {
                    case RBROEM:
                    case RBROEM3:
                    case RBRARGO:
                    case RBRARGO3:
                        description.setFirmwareLock(true);
                    default:
                        break;
                }
            }
        } catch (InstrCommCommandException e) {
            hasInfoCommand = false;
        }
    }

    @Override
    protected void readMemoryFormatInformation() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("memformat", "(.*)\r\n", false, true);
            // Available types are '|' separated; the first one becomes the data format only when
            // none is set yet.
            if (map.containsKey("availabletypes")) {
                String types = map.get("availabletypes");
                String[] availableTypes = types.split("\\|");
                L2DataFormat[] supportedFormats = new L2DataFormat[availableTypes.length];
                for (int i = 0; i < availableTypes.length; i++) {
                    supportedFormats[i] = L2DataFormat.stringToL2DataFormat(availableTypes[i]);
                }
                description.setSupportedDataFormats(supportedFormats);
                // Ensure we are set with a valid datatype
                if (description.getDataFormat() == null) {
                    description.setDataFormat(supportedFormats[0]);
                }
            }
            if (map.containsKey("type")) {
                String type = map.get("type");
                L2DataFormat format = L2DataFormat.stringToL2DataFormat(type);
                // A reported type that is not among the supported formats is replaced by the first
                // supported format, so availabletypes must have been read already.
                description.setDataFormat(
                        description.isDataFormatAvailable(format) ? format : description.getSupportedDataFormats()[0]);
                description.setHasDataFormat(true);
            }
            if (map.containsKey("newtype")) {
                String type = map.get("newtype");
                description.setNewDataFormat(L2DataFormat.stringToL2DataFormat(type));
                description.setHasNewDataFormat(true);
            }
        } catch (InstrCommCommandException e) {
            // Firmware without the memformat command is treated as having no data format choice
            // and set to RAWBIN00.
            description.setHasDataFormat(false);
            description.setDataFormat(L2DataFormat.RAWBIN00);
        }
    }

    /**
     * Read the outputformat available types.
     *
     * @throws InstrCommException
     */
    protected void readOutputFormatAvailableTypes() throws InstrCommException {
        try {
            // The '|' separated list replaces the supported output formats; any exception,
            // including an unknown format, falls back to the older support key.
            String supportedTypesString = readKeyFromLogger("outputformat", "availabletypes", "(.*)\r\n");
            String[] supportedTypes = supportedTypesString.split("\\|");
            L2OutputFormat[] supporatedFormats = new L2OutputFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supporatedFormats[i] = L2OutputFormat.stringToL2OuputFormat(supportedTypes[i]);
            }
            description.setSupportedOutputFormats(supporatedFormats);
            return;
        } catch (Exception e) {
            readOutputFormatSupport();
        }
    }

    @Override
    protected void readOutputFormatDetails() throws InstrCommException {
        // The current format is read first so that, if both list keys fail, the single-entry
        // fallback list can hold it.
        readOutputFormat();
        readOutputFormatAvailableTypes();
    }

    @Deprecated
    @Override
    protected void readOutputFormatSupport() throws InstrCommException {
        try {
            // Same parsing as the availabletypes key; on any failure the supported list shrinks to
            // the current output format alone.
            String supportedTypesString = readKeyFromLogger("outputformat", "support", "(.*)\r\n");
            String[] supportedTypes = supportedTypesString.split("\\|");
            L2OutputFormat[] supporatedFormats = new L2OutputFormat[supportedTypes.length];
            for (int i = 0; i < supportedTypes.length; i++) {
                supporatedFormats[i] = L2OutputFormat.stringToL2OuputFormat(supportedTypes[i]);
            }
            description.setSupportedOutputFormats(supporatedFormats);
            return;
        } catch (Exception e) {
            description.setSupportedOutputFormats(new L2OutputFormat[] {description.getOutputFormat()});
        }
    }

    protected void readPausePermission() throws InstrCommException {

        try {
            // A successful read proves pause is possible; the permission sets both allowed and
            // present.
            boolean permission = readPermission("pauseresume", "(.*)\r\n");
            description.setCapablePause(true);
            description.allowPause(permission);
            description.setHasPauseFeature(permission);
        } catch (InstrCommCommandException e) {
            // If an exception is thrown, no capability to pause sampling is present.
            // Do not treat this as an error. 
        }
    }
        
    @Override
    public InstrumentState pauseSampling() throws InstrCommException {
        // Both pause and resume return the state parsed from the status key of the response.
        Map<String, String> map = readMapFromLogger("pause", "(.*)\r\n");
        return L2State.getState(map.get("status"));
    }

    @Override
    public InstrumentState resumeSampling() throws InstrCommException {
        Map<String, String> map = readMapFromLogger("resume", "(.*)\r\n");
        return L2State.getState(map.get("status"));
    }

    public void readPowerExternal() {
        try {
            // The flag is set as soon as the command answers; any exception afterwards, including
            // a bad number, is swallowed and leaves the flag at its previous value.
            Map<String, String> map = readMapFromLogger("powerexternal", "(.*)\r\n");

            hasPowerExternalCommand = true;
            if (map.containsKey("batterytype")) {
                String battery = map.get("batterytype");
                description.connectExternalPowerSource(Battery.getExternalBatteryFromChemistry(battery));
            }
            if (map.containsKey("used")) {
                String value = map.get("used");
                description.setUsedExternalCapacity(Double.parseDouble(value));
            }
        } catch (Exception e) {
            // Keep having generic exception- Instrument may throw 
            // or return Garbage if command is not supported
        }
    }

    @Override
    protected void readPowerInformation() throws InstrCommException {
        // Power status may throw and stop the rest; internal, external and supply reads swallow
        // their own errors.
        readPowerStatusInformation();
        readPowerInternal();
        readPowerExternal();
        readPowerSupply();
    }

    public void readPowerInternal() {
        try {
            // When the map has no cellcount key, a separate key read decides both the carriage
            // update and the cellcount flag.
            Map<String, String> map = readMapFromLogger("powerinternal", "(.*)\r\n");
            hasPowerInternalCommand = true;
            if (map.containsKey("cellcount")) {
                hasPowerInternalCellCountKey = true;
                String value = map.get("cellcount");
                updatePowerInternalCellCount(Integer.parseInt(value));
                // set flag to be used in the SetCellCount method
                hasPowerInternalCellCountKey = true;
            } else {
                // if not, fetch it and set the flag.
                this.readPowerInternalCellCount();
            }
            if (map.containsKey("batterytype")) {
                String chemistry = map.get("batterytype");
                // The chemistry string is handed to the description to fit the internal battery.
                description.insertInternalBattery(chemistry);
            }
            if (map.containsKey("used")) {
                String value = map.get("used");
                description.setUsedInternalCapacity(Double.parseDouble(value));
            }
        } catch (Exception e) {
            // Keep having generic exception- Instrument may throw 
            // or return Garbage if command is not supported
        }
    }

    public void readPowerInternalCellCount() {
        try {
            // Any failure, including a non-numeric value, clears the flag, which blocks later
            // cellcount writes.
            String value = readKeyFromLogger("powerinternal", "cellcount", "(.*)\r\n", false, true);
            updatePowerInternalCellCount(Integer.parseInt(value));
            hasPowerInternalCellCountKey = true;
        } catch (Exception e) {
            // flag is false;
            hasPowerInternalCellCountKey = false;
        }
    }

    @Override
    public Map<String, String> readPowerStatusInformation() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("power", "(.*)\r\n", false, true);
            if (map.containsKey("source")) {
                description.setPowerSource(L2Power.Source.stringToSource(map.get("source")));
            }
            // Values equal to valueIsNotApplicable() are skipped for each of reg, int and ext, so
            // those flags keep their earlier values.
            if (map.containsKey("reg") && !valueIsNotApplicable().equals(map.get("reg"))) {
                description.setRegulatorPower(Double.parseDouble(map.get("reg")));
                description.setHasRegulatorPower(true);
            }
            if (map.containsKey("int") && !valueIsNotApplicable().equals(map.get("int"))) {
                description.setInternalPower(Double.parseDouble(map.get("int")));
                // Internal power is only flagged as present when no UV antifouling module is
                // available.
                description.setHasInternalPower(!description.getUVAntifoulingModule().isAvailable());
            }
            if (map.containsKey("ext") && !valueIsNotApplicable().equals(map.get("ext"))) {
                description.setExternalPower(Double.parseDouble(map.get("ext")));
                description.setHasExternalPower(true);
            }
            return map;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new InstrCommException(e.getMessage());
        }
    }

    public void readPowerSupply() {
        try {
            Map<String, String> map = readMapFromLogger("power", "pn", "(.*)\r\n", false, true);

            if (map.containsKey("pn")) {
                String part = map.get("pn");
                // "n/a" is stored as "none", the same value used when the read fails;
                // setPowerSupply compares against this stored value.
                if (part.equals(valueIsNotApplicable())) {
                    part = "none";
                }
                description.setPowerSupply(part);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            description.setPowerSupply("none");
        }
    }

    @Override
    protected L2RangingInformation readRangingInformation(int channelIndex, AbstractFEModule module) {
        // Starts non-switching; an availablegains value of "none" returns that unchanged.
        L2RangingInformation ranging = new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
        try {
            String response = readKeyFromLogger("channel", channelIndex, "availablegains", "(.*)\r\n", false, true);
            if ("none".equals(response)) { return ranging; }
            // Gains are '|' separated; with "1|4|16" and gain "auto" the mode becomes automatic
            // with gain 1.0, while a numeric gain such as "4" gives manual mode with gain 4.0.
            String[] availableGainsString = response.split("\\|");
            float[] availableGains = new float[availableGainsString.length];
            for (int i = 0; i < availableGains.length; i++) {
                availableGains[i] = Float.parseFloat(availableGainsString[i]);
            }
            ranging.setAvailableGains(availableGains);

            response = readKeyFromLogger("channel", channelIndex, "gain", "(.*)\r\n");
            if ("auto".equals(response)) {
                ranging.setRangingMode(L2RangingInformation.RangingMode.AUTOMATIC);
                ranging.setGain(availableGains[0]);
            } else {
                ranging.setRangingMode(L2RangingInformation.RangingMode.MANUAL);
                ranging.setGain(Float.parseFloat(response));
            }
            // The module configuration is reread so that its ranging delay can be copied into the
            // result.
            readModuleConfiguration(module);
            ranging.setDelay(module.getRangingInformation().getDelay());
            return ranging;
        } catch (Exception e) {
            // Any failure is logged and the ranging built so far is returned, e.g. with gains but
            // no mode or delay set.
            LOG.error(e.getMessage(), e);
        }
        return ranging;
    }

    /**
     * Marks the remaining battery capacity as not available on this instrument.
     *
     * @throws InstrCommException
     */
    @Override
    protected void readRemainingBatteryCapacity() throws InstrCommException {
        description.setHasRemainingBatteryCapacityCapability(false);
    }

    @Override
    protected void readSamplingDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("sampling", "(.*)\r\n");
            // An unknown or missing mode is stored as continuous; regimes mode also enables the
            // regimes schedule.
            if (map.containsKey("mode")) {
                description.setSamplingMode(SamplingMode.getSampleMode(map.get("mode")));
                if (description.getSamplingMode().equals(SamplingMode.UNKNOWN)) {
                    description.setSamplingMode(SamplingMode.CONTINUOUS);
                } else if (description.getSamplingMode().equals(SamplingMode.REGIMES)) {
                    description.getRegimesSamplingSchedule().setIsEnabled(true);
                }
            } else {
                description.setSamplingMode(SamplingMode.CONTINUOUS);
            }
            if (map.containsKey("period")) {
                String loggerSamplePeriod = map.get("period");
                description.setLoggingSamplingPeriod(Integer.parseInt(loggerSamplePeriod));
            }
            if (map.containsKey("burstlength")) {
                String count = map.get("burstlength");
                description.setBurstingCount(Integer.parseInt(count));
            }
            if (map.containsKey("burstinterval")) {
                String period = map.get("burstinterval");
                description.setBurstingInterval(Integer.parseInt(period));
            }
            if (map.containsKey("userperiodlimit")) {
                String userPeriodLimit = map.get("userperiodlimit");
                description.setUserPeriodLimit(Integer.parseInt(userPeriodLimit));
                description.setHasUserPeriodLimit(true);
                // The logging period is raised to the user limit, e.g. a period of 250 with a
                // limit of 1000 becomes 1000.
                if (description.getLoggingSamplingPeriod() < description.getUserPeriodLimit()) {
                    description.setLoggingSamplingPeriod(description.getUserPeriodLimit());
                }
                // The factory limit is read only when the instrument reports a user limit.
                readFactoryPeriodLimit();
            }
            // Fast periods come before the speed flags because the "none" answer can raise the
            // user limit to 1000 ms, which changes what counts as fast.
            readAvailableFastPeriods();
            configureSamplingModeSpeeds();
            description.setUserPeriodLimit(description.getUserPeriodLimit());
        } catch (InstrCommCommandException e) {
            // Firmware without the sampling command has fast continuous marked possible but
            // disallowed and absent.
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(false);
            description.setHasFastContinuous(false);
        }
    }

    /**
     * Reads the serial port configuration and stores it in {@link L2Description}
     */
    @Override
    protected void readSerialDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("serial", "(.*)\r\n");
            // Serial is marked present only after the read succeeds; any InstrCommException in
            // this method is swallowed.
            description.setHasSerial(true);
            if (map.containsKey("baudrate")) {
                String baud = map.get("baudrate");
                description.setSerialConnectionSpeed(Integer.parseInt(baud));
            }
            // Rates listed in the serial map are kept in the order given, unsorted and unfiltered;
            // only the fallback key read sorts and filters them.
            if (map.containsKey("availablebaudrates")) {
                String bauds = map.get("availablebaudrates");
                String[] baudStringArray = bauds.split("\\|");
                int[] availableBauds = new int[baudStringArray.length];
                for (int i = 0; i < baudStringArray.length; i++) {
                    availableBauds[i] = Integer.parseInt(baudStringArray[i]);
                }
                description.setSerialSupportedConnectionSpeeds(availableBauds);
            } else {
                readSerialAvailableBaudRates();
            }
            if (map.containsKey("mode")) {
                description.setHasSerialMode(true);
                String mode = map.get("mode");
                description.setSerialMode(L2SerialMode.getMode(mode));
            }
            // Modes are stored as the raw '|' separated names, replacing the default list set in
            // the constructor.
            if (map.containsKey("availablemodes")) {
                String modeString = map.get("availablemodes");
                String[] modes = modeString.split("\\|");
                description.setSerialSupportedModes(Arrays.asList(modes));
            } else {
                readSerialAvailableModes();
            }
        } catch (InstrCommException e) {
        }
        description.setSerialMode(description.getSerialMode());
    }

    @Override
    protected void readSettings() throws InstrCommException {
        super.readSettings();
        // Recovery settings are read after the parent's settings so they depend on the firmware
        // type and version already stored.
        readFeBusRecovery();
    }

    /**
     * Read the instrument's FE-bus recovery settings, where the firmware
     * supports them according to
     * {@link FeBusRecovery#isSupported(FirmwareType, FirmwareVersion)}.
     * Where they are not supported, not reported or empty,
     * {@code feBusRecovery} is left {@code null}.
     */
    void readFeBusRecovery() throws InstrCommException {
        // Cleared first, so unsupported firmware or a failed read leaves null; updateFeBusRecovery
        // then returns false and writeFeBusRecovery refuses to write.
        description.setFeBusRecovery(null);
        if (!FeBusRecovery.isSupported(description.getFirmwareType(), description.getFirmwareVersion())) {
            return;
        }
        try {
            // Requests only the three recovery keys; an InstrumentError is logged and the value
            // stays null, while other communication failures still propagate.
            Map<String, String> map = readMapFromLogger("settings", FE_BUS_RECOVERY_KEYS, "(.*)\r\n", false, true);
            FeBusRecovery recovery = FeBusRecovery.fromInstrument(map);
            // A recovery with no values is stored as null, the same as not reported.
            description.setFeBusRecovery(recovery.isEmpty() ? null : recovery);
        } catch (InstrumentError e) {
            LOG.warn("Instrument did not report its FE-bus recovery settings: " + e.getMessage());
        }
    }

    private void readSerialAvailableBaudRates() {
        try {
            String bauds = readKeyFromLogger("serial", "availablebaudrates", "(.*)\r\n");
            String[] baudStringArray = bauds.split("\\|");
            int[] availableBauds = new int[baudStringArray.length];
            for (int i = 0; i < baudStringArray.length; i++) {
                availableBauds[i] = Integer.parseInt(baudStringArray[i]);
            }
            // Sorted and then capped at 115200; for example "9600|230400|115200" gives [9600,
            // 115200]. Communication failures leave the supported speeds unchanged.
            Arrays.sort(availableBauds);
            // Keep only baud rates up to 115200
            availableBauds = IntStream.of(availableBauds).filter(i -> i <= 115200).toArray();
            description.setSerialSupportedConnectionSpeeds(availableBauds);
        } catch (InstrCommException e) {
        }
    }

    private void readSerialAvailableModes() throws InstrCommException {
        // Unlike the baud rate fallback, a failure here propagates, though readSerialDetails
        // swallows it.
        String modeString = readKeyFromLogger("serial", "availablemodes", "(.*)\r\n");
        String[] modes = modeString.split("\\|");
        description.setSerialSupportedModes(Arrays.asList(modes));
    }

    @Override
    protected void readSystemInformation() throws InstrCommException {
        super.readSystemInformation();
        // The info details are read after the parent's system information, and readInfoDetails
        // sets the part number and firmware lock.
        readInfoDetails();
    }

    @Override
    protected void readThresholdingDetails() throws InstrCommException {
        L2ThresholdingInformation threshold = null;
        try {
            Map<String, String> map = readMapFromLogger("thresholding", "(.*)\r\n");
            // A successful read marks thresholding as both possible and allowed.
            description.setCapableThresholding(true);
            description.allowThresholding(true);
            threshold = new L2ThresholdingInformation(true);
            if (map.containsKey("enabled")) {
                threshold.setIsEnabled(Boolean.parseBoolean(map.get("enabled")));
            }
            if (map.containsKey("channelindex")) {
                String channel = map.get("channelindex");
                threshold.setChannelIndex(Integer.parseInt(channel));
            }
            if (map.containsKey("condition")) {
                String condition = map.get("condition");
                threshold.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(condition));
            }
            if (map.containsKey("value")) {
                String value = map.get("value");
                threshold.setValue(Double.parseDouble(value));
            }
            if (map.containsKey("interval")) {
                String interval = map.get("interval");
                // An interval that is not one of the defined check intervals is replaced by the
                // nearest one and logged.
                L2ThresholdingInformation.ThresholdingCheckInterval checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.get(Integer.parseInt(interval));
                if (checkInterval == null) {
                    checkInterval = L2ThresholdingInformation.ThresholdingCheckInterval.getNearest(Integer.parseInt(interval));
                    LOG.error("Interval value is bogus...setting it to " + checkInterval.getTime());
                }
                threshold.setInterval(checkInterval.getTime());
            }
        } catch (InstrCommCommandException e) {
            // Create the object...
            threshold = new L2ThresholdingInformation(false);
            // and read if the option is supported.
            readThresholdingPermission();
        }
        description.setThresholdingInformation(threshold);
    }

    @Override
    protected void readTideDetails() throws InstrCommException {

        try {
            // Same pattern as averaging: a read proves tide capability, and code 9 marks tides and
            // fast tides as possible.
            boolean permission = readPermission("tide", "(.*)\r\n");
            description.setCapableTide(true);
            description.allowTide(permission);
            description.setHasTides(permission);
        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableTide(true);
                description.setCapableFastTide(true);
            }
        }
    }

    @Override
    protected void readTwistActivationDetails() throws InstrCommException {
        // Twist activation is allowed unless the instrument is BPRzero or plus-size.
        boolean allowTwist = !description.isBPRzero() && !description.isPlusSizeCarriage();

        L2TwistActivationInformation twistActivationInformation = null;
        try {
            Map<String, String> map = readMapFromLogger("twistactivation", "(.*)\r\n");
            description.setCapableTwistActivation(true);
            description.allowTwistActivation(allowTwist);
            twistActivationInformation = new L2TwistActivationInformation(allowTwist);
            // The enabled value is taken only while twist is allowed; otherwise the object keeps
            // the disallowed state.
            if (allowTwist && map.containsKey("enabled")) {
                twistActivationInformation.setIsEnabled(Boolean.parseBoolean(map.get("enabled")));
            }
            description.setTwistActivationInformation(twistActivationInformation);
        } catch (InstrCommCommandException e) {
            // ... so read if the command exists.
            readTwistActivationPermission();
        }
    }

    /**
     * Switches the UV antifouling LEDs on.
     *
     * @return the status reported by the instrument
     * @throws InstrCommException
     */
    public String activateUVAntifoulingLeds() throws InstrCommException {
        synchronized (getCommandHandler()) {
            // Builds "uvled command = activate" and waits up to 2000 for the response while
            // holding the handler lock; the status key is returned.
            String command = String.format("%s = %s", "uvled command", "activate");
            String response = getCommandHandler().readValueFromLogger(command, "(.*)\r\n", 2000);
            return getCommandHandler().parseValueFromResponse("status", response);
        }
    }

    /**
     * Switches the UV antifouling LEDs off.
     *
     * @return the status reported by the instrument
     * @throws InstrCommException
     */
    public String deactivateUVAntifoulingLeds() throws InstrCommException {
        synchronized (getCommandHandler()) {
            // Same exchange as activation, with "deactivate" as the command value.
            String command = String.format("%s = %s", "uvled command", "deactivate");
            String response = getCommandHandler().readValueFromLogger(command, "(.*)\r\n", 2000);
            return getCommandHandler().parseValueFromResponse("status", response);
        }
    }

    @Override
    public char[] downloadCharArray(int datasetType, String datasetName, int downloadProgressBytes, int chunkSize,
                                    int timeout, int baud, boolean failedLastAttempt) throws InstrCommException {
        // The dataset name plays no part here; the call goes to the overload without it.
        return downloadCharArray(datasetType, downloadProgressBytes, chunkSize, timeout, baud, failedLastAttempt);
    }

    protected void readUVAntifoulingDetails() throws InstrCommException {
        try {
            // Throws when no UV module is present; that case is caught below and the description
            // is left unchanged.
            Map<String, String> map = readMapFromLogger("uvled", "(.*)\r\n", false, true);
            description.setUVAntifoulingLedParameters(map);
            description.setUVAntifoulingLedsStatus(readUVAntifoulingStatus());
            description.setUVAntifoulingOperatingTime(readUVAntifoulingOperatingTime());
            // With a UV module, internal power is marked absent and the internal battery is
            // replaced, first with a fresh one and then with Battery.NONE_AA.
            description.setHasInternalPower(false);
            description.insertFreshInternalBattery();
            description.insertInternalBattery(Battery.NONE_AA);
        } catch (RBRIllegalArgumentException | InstrCommCommandException e) {
            // uv module not available
        }
    }

    @Override
    public String switchUVAntifoulingLeds(boolean activate) throws InstrCommException {
        // Picks the activation or deactivation exchange; both return the reported status.
        return activate ? activateUVAntifoulingLeds() : deactivateUVAntifoulingLeds();
    }

    @Override
    public long readUVAntifoulingTimeToEpisode() throws InstrCommException {
        String timeToEpisode = readKeyFromLogger("uvled", "timetoepisode", "(.*)\r\n", false, false);
        try {
            // A non-numeric time to episode is returned as 0.
            return Long.parseLong(timeToEpisode);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long readUVAntifoulingOperatingTime() throws InstrCommException {
        String operatingTime = readKeyFromLogger("uvled", "operatingtime", "(.*)\r\n", false, false);
        // Unlike the time to episode, a non-numeric operating time throws NumberFormatException
        // here.
        return Long.parseLong(operatingTime);
    }

    /**
     * {@inheritDoc}
     *
     * @return the status of the UV antifouling LEDs reported by the instrument.
     * @throws InstrCommException
     */
    @Override
    public String readUVAntifoulingStatus() throws InstrCommException {
        synchronized (getCommandHandler()) {
            // Same exchange as activation, asking for the LED status.
            String command = String.format("%s = %s", "uvled command", "status");
            String response = getCommandHandler().readValueFromLogger(command, "(.*)\r\n", 2000);
            return getCommandHandler().parseValueFromResponse("status", response);
        }
    }

    @Override
    protected void readWaveDetails() throws InstrCommException {
        try {
            // Same pattern as averaging: a read proves wave capability, and code 9 marks waves and
            // fast waves as possible.
            boolean permission = readPermission("wave", "(.*)\r\n");
            description.setCapableWave(true);
            description.allowWave(permission);
            description.setHasWaves(permission);
        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableWave(true);
                description.setCapableFastWave(true);
            }
        }
    }

    protected void readWifiDetails() {

        // The permission read decides capability; an instrument that is not Wi-Fi capable gets no
        // further Wi-Fi queries.
        readWifiPermission();
        if (!description.isCapableWifi()) { return; }

        try {

            // Each key is optional and stored only when present; any InstrCommException leaves the
            // remaining values as they were.
            Map<String, String> map = readMapFromLogger("wifi", "(.*)\r\n");
            if (map.containsKey("baudrate")) {
                String baud = map.get("baudrate");
                description.setWifiConnectionSpeed(Integer.parseInt(baud));
            }
            if (map.containsKey("enabled")) {
                String enable = map.get("enabled");
                description.enableWifi(Boolean.parseBoolean(enable));
            }
            if (map.containsKey("state")) {
                String active = map.get("state");
                // State is parsed with State.isEnabled, while enabled is parsed as a boolean; the
                // two keys use different encodings.
                description.activateWifi(State.isEnabled(active));
            }
            if (map.containsKey("timeout")) {
                String timeout = map.get("timeout");
                description.setWifiActiveTimeout(Integer.parseInt(timeout));
            }
            if (map.containsKey("commandtimeout")) {
                String timeout = map.get("commandtimeout");
                description.setWifiCommandTimeout(Integer.parseInt(timeout));
            }
            if (map.containsKey("version")) {
                String version = map.get("version");
                description.setWifiFirmwareVersion(version);
            }
        } catch (InstrCommException e) {
        }
    }

    protected void readWifiPermission() {
        try {
            // A successful read sets the capability true, and both present and allowed follow the
            // permission.
            boolean permission = readPermission("wifi", "(.*)\r\n");
            description.setHasWifi(permission);
            description.setIsCapableWifi(true);
            description.allowWifi(permission);
        } catch (InstrCommException e) {
            // If an exception is thrown, no Wifi is present.
            // Do not treat this as an error. Basically, if an
            // exception is thrown, the default values of (false, false) should
            // remain set.
        }
    }

    /**
     * Marks the instrument as locked and stops the lock monitor.
     *
     * @return whether successful
     */
    @Override
    protected boolean lockOn() {
        // Always reports success after marking the instrument locked and stopping its monitor.
        instrumentLock.setLocked(true);
        instrumentLock.killMonitor();
        return true;
    }

    private void putWifiInFactoryReadableState() {
        Map<String, String> map = new HashMap<String, String>();
        // Enabled true plus an active state puts the module where its version can be read; a
        // failed or refused write is only logged.
        map.put("enabled", Boolean.toString(true));
        map.put("state", State.getState(true));
        try {
            if (!writeMapToLogger("wifi", map, false, true)) {
                LOG.warn("The Wi-Fi module was not put into a readable state");
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    protected void clearCalibrationMemory()
            throws InstrCommException {
        // Success is judged afterwards by whether channels remain; either result is only logged.
        writeKeyToLogger("calibration", "cleanmemory", "all", false, true, true);
        if (hasChannels()) {
            LOG.error("Failed to erase channels");
        } else {
            LOG.info("Channels erased");
        }
    }

    protected boolean isDefaultModel(String model) {
        // True only for a model string that maps to Model.L3.
        return (Model.L3.equals(Model.getModel(model)));
    }

    /**
     * Clears eeprom by rebooting it.
     * If verify fails, we know it's not erased.
     */
    protected void clearEEprom() throws InstrCommException {
        // The EEPROM reboot runs first; the id read after it decides the logged outcome.
        rebootEEprom();
        Map<String, String> map = readMapFromLogger("id", "(.*)\r\n");
        // Erasure counts as done only when the serial equals the literal here and the model is the
        // default one; either result is only logged.
        if (!"999999".equals(map.get("serial")) || !isDefaultModel(map.get("model"))) {
            LOG.info("Failed to erase EEprom");
        } else {
            LOG.info("Eeprom erased");
        }
    }

    @Override
    protected void clearPersonality() throws InstrCommException {
        // Non-small models with firmware newer than 1.122 are reset by an EEPROM reboot; every
        // other model gets the default description's ID and info values written.
        if (!description.getModel().isSmall() && FirmwareVersion.of("1.122").isOlderThan(getFirmwareVersion())) {
            clearEEprom();
            return;
        }
        final L2Description newDescription = getDefaultDescription();
        setIDParameters(newDescription);
        setInfoDetails(newDescription);
    }

    @Override
    public void deleteAllChannels() throws InstrCommException {
        clearCalibrationMemory();
    }

    private void disableWifi() {
        Map<String, String> map = new HashMap<String, String>();
        // Only the enabled key is sent; a failed or refused write is only logged.
        map.put("enabled", Boolean.toString(false));
        try {
            if (!writeMapToLogger("wifi", map, false, true)) {
                LOG.warn("The Wi-Fi module was not disabled");
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void readWifiFirmwareVersionForFactoryFromDisabledModule() {
        // Skipped when the module already reports Wi-Fi.
        if (description.getWifiModule().hasWifi()) { return; }
        try {
            // Permission is granted only for the read: the module is enabled, given 4000 ms, read,
            // then permission is withdrawn and read again so the description shows the withdrawn
            // state.
            if (setWifiPermission(true)) {
                putWifiInFactoryReadableState();
                sleep(4000);
                readWifiDetails();
                setWifiPermission(false);
                readWifiDetails();
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void readWifiFirmwareVersionForFactory() {
        // The enabled state is remembered so the module is disabled again after the forced read if
        // it was off before.
        boolean enabled = description.isWifiEnabled();
        putWifiInFactoryReadableState();
        sleep(4000);
        readWifiDetails();
        if (!enabled) {
            disableWifi();
        }
        readWifiDetails();
    }

    @Override
    public void reboot() throws InstrCommException {
        // After the reboot command, throwAwayKey runs.
        writeCommandToLogger("reboot", true, true);
        throwAwayKey();
    }

    protected void reboot(int delay) throws InstrCommException {
        // Same as reboot, with the delay sent as the reboot value.
        writeValueToLogger("reboot", Integer.toString(delay), false, true, true);
        throwAwayKey();
    }

    protected void rebootEEprom()
            throws InstrCommException {
        synchronized (getCommandHandler()) {
            // Both lockOff and the reboot permit must succeed; otherwise the method returns
            // quietly and throwAwayKey is not called.
            if (!(lockOff() && permit("reboot"))) { return; }
            getCommandHandler().writeSingleValueToLogger("reboot eeprom");
        }
        throwAwayKey();
    }

    /**
     * Set the label of each Channel to "label_xx"; double digits avoid sorting
     * issues when the number is >10
     *
     * @throws InstrCommException
     */
    @Override
    protected void resetChannelLabels() throws InstrCommException {
        // Numbering starts after the highest existing suffix, e.g. with a maximum of 12 the
        // channels become label_13, label_14 and so on; %02d pads 5 to "05" but leaves 100 as
        // "100".
        int count = getMaxLabelIndexFromChannels() + 1;
        for (L2RuskinChannel channel : description.getChannels()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("label", "label_" + String.format("%02d", count++));
            writeMapToLogger("channel", channel.getIndex(), map, false, true);
        }
    }

    /**
     * Pets the locking mechanism to keep 'locked'
     */
    @Override
    protected void resetLockMonitor() {
        // Restarts the lock timeout.
        instrumentLock.restartTimeout();
    }

    protected boolean setAvailableFastPeriods(L2Description newdescription)
            throws InstrCommException {
        // Writes only when the command exists and the lists differ; an unchanged list or missing
        // command counts as success.
        if (hasAvailableSamplingPeriodsCommand) {
            if (!Arrays
                    .deepEquals(newdescription.getSupportedSamplingRates(), description.getSupportedSamplingRates())) {

                if (!writeKeyToLogger("sampling", "availablefastperiods",
                        newdescription.getSupportedSamplingRatesAsLoggerString(), expectResponseFromSetCommands, false, true)) {
                    // Sampling details are reread after success or failure, so the description
                    // follows the instrument either way.
                    readSamplingDetails();
                    return false;
                }
                readSamplingDetails();
                return true;
            }
        }
        return true;
    }

    @Override
    protected boolean setAveragePermission(SamplingPermissions permissions)
            throws InstrCommException {
        // Written only when averaging is possible and the permission differs; with
        // expectResponseFromSetCommands false a success is unverified and a warning is logged.
        if (permissions.isCapableAveraging() && (description.isAveragingAllowed() != permissions.isAveragingAllowed())) {
            if (writePermission("average", permissions.isAveragingAllowed(), expectResponseFromSetCommands)) {
                if (!expectResponseFromSetCommands) {
                    LOG.warn("No verification that averaging PERMISSION was set correctly yet");
                }
            } else {
                LOG.warn("Averaging PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean setBurstPermission(SamplingPermissions permissions)
            throws InstrCommException {
        // Same rule as averaging: a write is attempted only for a capable instrument whose
        // bursting permission differs.
        if (permissions.isCapableBursting()
                && (permissions.isBurstingAllowed() != description.isBurstingAllowed())) {
            if (writePermission("burst", permissions.isBurstingAllowed(), expectResponseFromSetCommands)) {
                if (!expectResponseFromSetCommands) {
                    LOG.warn("No verification that bursting PERMISSION was set correctly yet");
                }
            } else {
                LOG.warn("Bursting PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }
    
    
    protected boolean setCellCount(L2Description uiDescription)
                throws InstrCommException {
        
        // Written only for plus-size carriages, as their equivalent AA cell count; every other
        // carriage passes without a write.
        if (hasPowerInternalCommand && hasPowerInternalCellCountKey) {
            if (uiDescription.isPlusSizeCarriage()) {
                Map<String, String> map = new HashMap<>();
                int equivalentCellCount = uiDescription.calculateEquivalentAACellCount();
                map.put("cellcount", Integer.toString(equivalentCellCount));
                if (!writeMapToLogger("powerinternal", map, false, true)) {
                    LOG.error("Failed to set cellcount");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected String getLatencyKey() {
        // The channel latency key on this instrument is settlingtime, matching createChannelMap.
        return "settlingtime";
    }

    @Override
    protected boolean setChannels(final L2Description newdescription) throws InstrCommException {
        // Sensor parameters are written only after the parent channel write succeeds.
        if (super.setChannels(newdescription)) {
            return setSensorParameters(newdescription);
        } else {
            return false;
        }
    }
    
    /**
     * Configure data for supporting modules: creates a device for each module
     * where none is configured yet, then writes its FE table.
     *
     * @param newdescription
     * @return false if writing an FE table failed
     * @throws InstrCommException
     */
    protected boolean setSupportingModuleDetails(final L2Description newdescription) throws InstrCommException {
        for (final AbstractFEModule module : newdescription.getSupportingModuleList()) {
            // createdevice is sent for every module while no supporting device was found, and its
            // result is not checked; only a failed FE table write stops the loop.
            if (hasSupportingDeviceConfigured == false) {
                createDevice(module.getAddress());
            }
            if (writeFETable(module) == false) {
                return false;
            }
        }
        return true;
    }
    
     /**
     * Must be called prior to writing FETable 
     * @param address
     * @return
     * @throws InstrCommException
     */
    private boolean createDevice(int address) throws InstrCommException {
          try {
              if (writeKeyToLogger("createdevice", "module",  String.valueOf(address), expectResponseFromSetCommands, false, true)) {
                  return true;
              } else {
                  return false;
              }
          } catch (Throwable t) {
              // Any failure rereads the channel information before the same throwable is rethrown.
              readChannelInformation();
              throw t;
          }         
          
    }

    protected boolean setDeployment(L2Description uiDescription) throws InstrCommException {
        Map<String, String> map = new HashMap<>();
        // Start and end times are converted from epoch to logger time; the description changes
        // only after the instrument accepts the write.
        map.put("starttime", TimeUtils.formatInstantForLogger2(epochToLogger(uiDescription.getLoggingStartTime())));
        map.put("endtime", TimeUtils.formatInstantForLogger2(epochToLogger(uiDescription.getLoggingEndTime())));
        if (!writeMapToLogger("deployment", map)) { return false; }
        description.setDeploymentEndTime(uiDescription.getLoggingEndTime());
        description.setDeploymentStartTime(uiDescription.getLoggingStartTime());
        return true;
    }

    protected boolean setExternalPowerDetails(L2Description uiDescription) throws InstrCommException {

        // Skipped when the command was never seen. "used" is sent only when the used capacity is
        // 0, so a non-zero value is not written.
        if (!hasPowerExternalCommand) { return true; }
        InstrumentPowerModule module = uiDescription.getExternalPowerModule();
        Map<String, String> map = new HashMap<String, String>();
        map.put("batterytype", module.getBattery().getChemistry());
        if (module.getUsedCapacity() == 0) {
            map.put("used", "0");
        }
        if (!writeMapToLogger("powerexternal", map)) { return false; }

        // Failures updating the description are logged only; the result is still true because the
        // instrument write succeeded.
        try {
            description.connectExternalPowerSource(module.getBattery());
            description.setUsedExternalCapacity(module.getUsedCapacity());
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return true;
    }

    protected boolean setInfoDetails(L2Description newdescription) throws InstrCommException {

        if (!hasInfoCommand) { return true; }
        Map<String, String> map = new HashMap<String, String>();
        // A null part number sends "erase"; otherwise the part number with its revision is
        // written.
        boolean erasePN = (newdescription.getSFDescription().getPartNumber() == null);
        String part = erasePN ? "erase" : newdescription.getSFDescription().getPartNumberWithRevision();
        map.put("pn", part);
        if (hasFWLockCommand) {
            // fwlock is included only when the instrument supports it.
            String fwLock = State.getState(newdescription.getFirmwareLock());
            map.put("fwlock", fwLock);
        }
        return writeMapToLogger("info", map, false, true);
    }

    protected boolean setInternalPowerDetails(L2Description uiDescription) throws InstrCommException {
		// Update keyUsePoweredEndcap.
		description.setUsePoweredEndCap(uiDescription.isUsePoweredEndCap());

		if (!hasPowerInternalCommand) { return true; }

		InstrumentPowerModule module = uiDescription.getInternalPowerModule();
        Map<String, String> map = new HashMap<>();
        map.put("batterytype", module.getBattery().getChemistry());
        if (module.getUsedCapacity() == 0) {
            map.put("used", "0");
        }
        // The write uses the same rules as the external power write, including "used" sent only as
        // 0.
        if (!writeMapToLogger("powerinternal", map)) { return false; }

        try {
            this.description.insertInternalBattery(module.getBattery());
            description.setUsedInternalCapacity(module.getUsedCapacity());
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return true;
    }

    protected boolean setInternalPowerFactoryDetails(L2Description newdescription) throws InstrCommException {

        // Needs both power flags; the cell count is written, and the carriage is then derived from
        // the count as AA cells, with errors only logged.
        if (hasPowerInternalCommand && hasPowerInternalCellCountKey) {
            Map<String, String> map = new HashMap<>();
            map.put("cellcount", Integer.toString(newdescription.getCellCount()));
            if (!writeMapToLogger("powerinternal", map, false, true)) { return false; }
            try {
                Carriage carriage = Carriage.getCarriage(newdescription.getCellCount(), BatteryFormFactor.AA);
                description.setInternalBatteryCarriage(carriage);
            } catch (Exception e) {
                LOG.error(e.getMessage());
            }
            return true;
        }
        return true;
    }

    /**
     * Instrument enabling or disabling
     * <ul>
     * <li>enabling starts the enable/erase process on the Instrument.</li>
     * <li>disabling stops the instrument, then runs the upgrade steps</li>
     * </ul>
     *
     * @param enable
     * @throws InstrCommException
     */
    @Override
    public void setLoggingEnabled(boolean enable) throws InstrCommException {
        // Enabling starts enable and erase; disabling stops the instrument and then runs the
        // upgrades, which need a stopped instrument.
        if (enable) {
            enableInstrument();
        } else {
            stopInstrument();
            performUpgrades();
        }
    }

    protected boolean setPausePermission(L2Description newDescription) throws InstrCommException {

        // Written only when pause is possible and the permission changes; an unverified success is
        // logged as a warning.
        if (description.isCapablePause()) {
            if (description.isPauseAllowed() != newDescription.isPauseAllowed()) {
                if (writePermission("pauseresume", newDescription.isPauseAllowed(), expectResponseFromSetCommands)) {
                    if (!expectResponseFromSetCommands) {
                        LOG.warn("No verification that pause PERMISSION was set correctly yet");
                    }
                    return true;
                } else {
                    LOG.warn("Pause PERMISSION was not set correctly");
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean setPowerConsumptionDetails(L2Description uiDescription) throws InstrCommException {
        // Each energy or power value comes from AutonomyEngineGen3 and is sent as a float string.
        Map<String, String> map = new HashMap<String, String>();
        map.put("e1", Float.toString((float) AutonomyEngineGen3
                .calculateActiveJoulesRequiredPerSample(uiDescription.getPowerInfo(), uiDescription.isPowerAlwaysOn())));
        map.put("p1",
                Float.toString((float) AutonomyEngineGen3.calculatePowerForDeepSleep(uiDescription.getPowerInfo())));
        map.put("p2", Float.toString(
                (float) AutonomyEngineGen3.calculateWattsUsedForContinuousSampling(uiDescription.getPowerInfo())));
        map.put("p3", Float.toString(
                (float) AutonomyEngineGen3.calculateWattsUsedForCommunicationsModule(uiDescription.getPowerInfo())));
        // p4 is sent only when the description has a UV antifouling module.
        if(uiDescription.hasUVAntifoulingModule()) {
            map.put("p4", Float.toString(
                    (float) AutonomyEngineGen3.calculateWattsUsedForUVAntifoulingModule(uiDescription.getPowerInfo())));
        }
        // The result of this write is not checked
        writeMapToLogger("power", map, false, true);
        return true;
    }

    protected boolean setPowerSupply(L2Description newdescription) throws InstrCommException {
        // An unchanged power supply part number needs no write.
        if (newdescription.getPowerSupply().equals(description.getPowerSupply())) { return true; }
        Map<String, String> map = new HashMap<String, String>();
        map.put("pn", newdescription.getPowerSupply());
        return writeMapToLogger("power", map, false, true);
    }

    /**
     * Sets the Regimes: count, direction, reference channel and the
     * sampling period, bin size and boundary of each regime.
     *
     * @param uiDescription
     * @return
     * @throws InstrCommException
     */
    @Override
    protected boolean setRegimes(final L2Description uiDescription) throws InstrCommException {
        RegimesSamplingSchedule regimes = uiDescription.getRegimesSamplingSchedule();
        RegimesSamplingSchedule oldRegimes = description.getRegimesSamplingSchedule();

        // A schedule without regimes support passes without any write.
        if (!regimes.supportsRegimes()) { return true; }
        Map<String, String> map = new HashMap<>();

        // Set the count and the direction
        map.put("count", Integer.toString(regimes.getCount()));
        // Direction is inferred from the first two regimes: regime 1 with boundary 10 and regime 2
        // with boundary 50 gives descending, while the reverse gives ascending.
        if (regimes.getCount() > 1) {
            // Calculate direction before sending value to instrument
            boolean isDescending = regimes.getRegimeWithId(1).getBoundary() < regimes.getRegimeWithId(2).getBoundary();
            map.put("direction", isDescending ? Direction.DESCENDING.getName().toLowerCase(Locale.ROOT)
                    : Direction.ASCENDING.getName().toLowerCase(Locale.ROOT));
        }
        if (!map.isEmpty()) {
            if (!writeMapToLogger("regimes", map)) {
                LOG.warn("Regimes was not set correctly");
                return false;
            }
        }

        // Update the regimes reference channel
        map.clear();
        // The reference channel is written only when it differs from the current one, and in a
        // separate regimes write.
        if (!oldRegimes.getRegimesChannel().equals(regimes.getRegimesChannel())) {
            map.put("reference", regimes.getRegimesChannel().getLoggerText().toLowerCase(Locale.ROOT));
        }
        if (!map.isEmpty()) {
            if (!writeMapToLogger("regimes", map)) {
                LOG.warn("Regimes was not set correctly");
                return false;
            }
        }

        // Regimes are numbered from 1 on the instrument; each gets its sampling period, bin size
        // and boundary, and the first failed write stops the loop.
        for (int i = 0; i < regimes.getCount(); i++) {
            RegimeConfiguration regime = regimes.getRegimeWithId(i + 1);
            map.clear();
            map.put("samplingperiod", Long.toString(regime.getSamplingPeriod()));
            map.put("binsize", Double.toString(regime.getBinSize()));
            map.put("boundary", Integer.toString(regime.getBoundary()));
            if (!map.isEmpty()) {
                if (!writeMapToLogger("regime", i + 1, map)) {
                    LOG.warn("Regimes was not set correctly");
                    return false;
                }
            }
        }
        // The description takes the same schedule object as the UI description.
        description.setRegimesSamplingSchedule(regimes);
        if (!expectResponseFromSetCommands) {
            LOG.warn("No verification that regimes was set correctly yet");
        }
        return true;
    }

    /**
     * Send minimum Keys to the instrument without affecting the rest of the
     * Sampling parameters
     * <p>
     * <ul>
     * <li>Sampling mode</li>
     * <li>Sampling period</li>
     * <li>Bust length</li>
     * <li>Burst interval</li>
     * </ul>
     *
     * @param uiDescription
     * @return true if successful
     * @throws InstrCommException
     */
    @Override
    protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();

        // Only keys that differ from the current description are sent.
        if (!(description.getSamplingMode().equals(uiDescription.getSamplingMode()))) {
            map.put("mode", uiDescription.getSamplingMode().toString().toLowerCase(Locale.ROOT));
        }
        if (description.getLoggingSamplingPeriod() != uiDescription.getLoggingSamplingPeriod()) {
            map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
        }
        // Burst length and interval matter only outside continuous mode.
        if (!uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS)) {
            if (description.getBurstingCount() != uiDescription.getBurstingCount()) {
                map.put("burstlength", String.valueOf(uiDescription.getBurstingCount()));
            }
            if (description.getBurstingInterval() != uiDescription.getBurstingInterval()) {
                map.put("burstinterval", String.valueOf(uiDescription.getBurstingInterval()));
            }
        }
        // Copied before the empty-map return so it applies even when nothing is written.
        description.setEnableUponConfiguration(uiDescription.getEnableUponConfiguration());
        if (map.isEmpty()) { return true; }
        if (!writeMapToLogger("sampling", map)) { return false; }
        // All four values are copied after a successful write, including burst values that were
        // not sent.
        description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
        description.setSamplingMode(uiDescription.getSamplingMode());
        description.setBurstingCount(uiDescription.getBurstingCount());
        description.setBurstingInterval(uiDescription.getBurstingInterval());
        return true;
    }

    protected boolean setSensorParameters(L2Description newDescription) {
        // Only enabled channels whose module has a sensor, wavelength or range are updated; the
        // first failure stops the loop with false.
        for (final AbstractFEModule module : newDescription.getConfiguredModules()) {
            if (module.getChannel().isEnabled()) {
                if (module.getSensor() != null || module.hasSensorWavelength() || module.hasSensorRange()) {
                    try {
                        updateSensor(createSensorFromModule(module));
                    } catch (InstrCommException e) {
                        LOG.error(e.getMessage());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Write the settings, including the FE-bus recovery settings, to the Instrument.
     *
     * @param uiDescription
     * @return true if all settings were written
     * @throws InstrCommException
     */
	@Override
	protected boolean setSettings(L2Description uiDescription) throws InstrCommException {
		// The parent settings go first; recovery is written only when the UI holds a value.
		FeBusRecovery wanted = uiDescription.getFeBusRecovery();
		return super.setSettings(uiDescription) && (wanted == null || writeFeBusRecovery(wanted));
	}

    @Override
    public boolean updateFeBusRecovery(FeBusRecovery wanted) throws InstrCommException {
        // False when the instrument never reported recovery settings, without writing anything.
        return description.getFeBusRecovery() != null && writeFeBusRecovery(wanted);
    }

    /**
     * Write the supplied FE-bus recovery settings to the instrument, keeping
     * {@link #description} in step.
     * <p>
     * Only the keys which actually differ are written, and nothing is written
     * where every value is already held. Nothing is written either where the
     * instrument did not report its settings.
     *
     * @param wanted
     *            the settings to apply
     * @return {@code true} where nothing remained to write, or the instrument
     *         confirmed the write; {@code false} if it did not take
     * @throws InstrCommException
     */
	private boolean writeFeBusRecovery(FeBusRecovery wanted) throws InstrCommException {
		FeBusRecovery held = description.getFeBusRecovery();
		// Only differing keys are written; nothing left to change returns true even when no held
		// value exists.
		Map<String, String> changes = wanted.changesFrom(held);
		if (changes.isEmpty()) {
			return true;
		}
		if (held == null) {
			LOG.error("FE-bus recovery settings " + changes
					+ " not written: the instrument did not report them");
			return false;
		}
		if (!writeMapToLogger("settings", changes, expectResponseFromSetCommands, true, true)) {
			return false;
		}
		// Re-read to confirm the instrument holds the written values.
		readFeBusRecovery();
		FeBusRecovery after = description.getFeBusRecovery();
		if (!wanted.changesFrom(after).isEmpty()) {
			LOG.error("FE-bus recovery settings " + changes
					+ " written but the instrument reports " + after);
			return false;
		}
		return true;
	}

    @Override
    protected boolean setThresholding(L2Description uiDescription) throws InstrCommException {
        L2ThresholdingInformation thresholding = uiDescription.getThresholdingInformation();
        L2ThresholdingInformation oldThresholding = description.getThresholdingInformation();
        // A description without thresholding passes without any write.
        if (!thresholding.hasThresholding()) { return true; }
        Map<String, String> map = new HashMap<String, String>();
        if (oldThresholding.getChannelIndex() != thresholding.getChannelIndex()) {
            // A channel index is sent only when it changed and is above 0.
            if (thresholding.getChannelIndex() > 0) {
                map.put("channelindex", Integer.toString(thresholding.getChannelIndex()));
            }
        }
        if (oldThresholding.isEnabled() != thresholding.isEnabled()) {
            map.put("enabled", Boolean.toString(thresholding.isEnabled()));
        }
        if (!oldThresholding.getThresholdingCondition().equals(thresholding.getThresholdingCondition())) {
            map.put("condition", thresholding.getThresholdingCondition().getName().toLowerCase(Locale.ROOT));
        }
        if (oldThresholding.getValue() != thresholding.getValue()) {
            // The threshold value is written with 4 decimal places.
            map.put("value", decimalFormatter.format(thresholding.getValue(), 4));
        }
        if (oldThresholding.getInterval() != thresholding.getInterval()) {
            map.put("interval", Integer.toString(thresholding.getInterval()));
        }

        if (map.isEmpty()) { return true; }
        if (!writeMapToLogger("thresholding", map)) { return false; }
        // A copy is stored, so later edits to the UI object do not reach the description.
        description.setThresholdingInformation(new L2ThresholdingInformation(thresholding));
        return true;
    }

    @Override
    protected boolean setTidePermission(SamplingPermissions permissions)
            throws InstrCommException {
        // Only a capable instrument with a changed tide permission is written; the write result is
        // returned directly, with no warnings logged.
        if (permissions.isCapableTide() && (permissions.isTideAllowed() != description.isTideAllowed())) {
            return writePermission("tide", permissions.isTideAllowed(), expectResponseFromSetCommands);
        }
        return true;
    }

    /**
     * Set the logger clock and its offset from UTC.
     *
     * @param now
     * @return
     * @throws RBRIllegalArgumentException
     * @throws InstrCommException
     */
    @Override
    public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        // The stored UTC offset is sent with the new datetime, which is converted to logger time
        // using that offset.
        map.put("offsetfromutc", description.getParameters().getOffsetFromUTC().toString());
        map.put("datetime", TimeUtils.formatInstantForLogger2(epochToLogger(now)));
        if (!writeMapToLogger("clock", map)) { return false; }
        // Only after the instrument accepts the clock are the lock key and the FSM time moved to
        // the new value.
        updateLockKey(now);
        // Update the FSM
        getServer().getFSM().setTime(now);
        return true;
    }

    /**
     * Executes setup that is common to all Logger3 instruments.
     */
    @Override
    protected synchronized void setup() throws InstrCommException {
        // Nothing is read on an unsupported instrument; otherwise the reads run in dependency
        // order, upgrades run after factory reads, and streamed data is accepted again before
        // front-end discovery starts.
        if (isSupported()) {
            readSystemInformation();
            readConnectionInformation();
            readChannelInformation();
            readFactoryConfiguration();
            readLoggerDetails();
            readDeveloperDetails();
            readUVAntifoulingDetails();
            performUpgrades();
            checkFirmwareUpgradability();
            readSimulationDetails();
            readBPRzeroParameters();
            streamer.setIgnoreStreamedData(false);
            startFrontEndDiscovery();
        }
    }

    protected void readBPRzeroParameters() {
        // Only BPRzero instruments have their valve details read.
        if (!description.isBPRzero()) { return; }
        readValveDetails();
    }

    /**
     * Writes the available fast periods, and the user period limit only when
     * the new description has no fast periods or only one hertz.
     *
     * @param newdescription
     *            InstrumentDescription with newly selected configuration setting.
     * @return
     *            true if the settings were written, otherwise false.
     * @throws InstrCommException
     *            if writing any of the properties related to fast continuous sampling
     */
    @Override
    protected boolean setUserPeriodLimit(L2Description newdescription) throws InstrCommException {
        SubSecondPeriod[] rates = newdescription.getSupportedSamplingRates();
        // no fast periods, or only one hertz
        boolean useUserPeriodLimit = (rates.length == 0) || (rates.length == 1 && rates[0] == SubSecondPeriod.ONE_HZ);
        boolean setPeriods = setAvailableFastPeriods(newdescription);
        if (setPeriods && useUserPeriodLimit) { return super.setUserPeriodLimit(newdescription); }
        return setPeriods;
    }

    @Override
    public boolean setWavePermission(SamplingPermissions permissions)
            throws InstrCommException {
        // Same rule as averaging: a write is attempted only for a capable instrument whose wave
        // permission differs.
        if (permissions.isCapableWave() && (permissions.isWaveAllowed() != description.isWaveAllowed())) {
            if (writePermission("wave", permissions.isWaveAllowed(), expectResponseFromSetCommands)) {
                if (!expectResponseFromSetCommands) {
                    LOG.warn("No verification that wave PERMISSION was set correctly yet");
                }
            } else {
                LOG.warn("Wave PERMISSION was not set correctly");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean setWifiTimeout(int timeoutSeconds) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        // The timeout is sent in seconds, the same unit used by the Cervello check.
        map.put("timeout", Integer.toString(timeoutSeconds));
        return writeMapToLogger("wifi", map);
    }

    @Override
    public boolean setWifiCommandTimeout(int timeoutSeconds) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("commandtimeout", Integer.toString(timeoutSeconds));
        return writeMapToLogger("wifi", map);
    }

    protected boolean setWifiDetails(L2Description uiDescription) throws InstrCommException {

        // No write is needed when the instrument has no Wi-Fi or the module settings are
        // unchanged; only the enabled flag is then sent.
        if (!description.hasWifi() || uiDescription.getWifiModule().equals(description.getWifiModule())) { return true; }
        Map<String, String> map = new HashMap<String, String>();
        map.put("enabled", Boolean.toString(uiDescription.isWifiEnabled()));
        if (!writeMapToLogger("wifi", map, false, true)) { return false; }
        description.enableWifi(uiDescription.isWifiEnabled());
        return true;
    }

    protected boolean setWifiPermission(final L2Description newdescription) throws InstrCommException {

        if (newdescription.isCapableWifi()) {
            // Written only for a capable instrument whose permission changes.
            if (newdescription.isWifiAllowed() != description.isWifiAllowed()) {
                return setWifiPermission(newdescription.isWifiAllowed());
            }
        }
        return true;
    }

    protected boolean setWifiPermission(boolean permission) throws InstrCommException {
        // After a successful write, both present and allowed follow the new permission.
        if (writePermission("wifi", permission, expectResponseFromSetCommands)) {
            if (!expectResponseFromSetCommands) {
                LOG.warn("No verification that WIFI PERMISSION was set correctly yet");
            }
            description.setHasWifi(permission);
            description.allowWifi(permission);
            return true;
        }
        LOG.warn("WIFI PERMISSION was not set correctly");
        return false;

    }

    @Override
    protected void showUpgradedDialog() {
        // Build the text
        StringBuilder sb = new StringBuilder(Messages.PhysicalL3_UPGRADE_MESSAGE);
        sb.append("\n").append("\n");
        final String fastestRate;
        // Limits under 1000 ms use the rate's name; others are shown in whole seconds, e.g. 2500
        // gives "2s".
        if (description.getUserPeriodLimit() < 1000) {
            fastestRate = SubSecondPeriod.getRate(description.getUserPeriodLimit()).getName();
        } else {
            fastestRate = description.getUserPeriodLimit() / 1000 + "s";
        }
        sb.append("Continous").append(": ").append(fastestRate).append("\n");

        if (description.isAveragingAllowed()) {
            sb.append("Averaging").append(": ").append(fastestRate).append("\n");
        }
        if (description.isBurstingAllowed()) {
            sb.append("Bursting").append(": ").append(fastestRate).append("\n");
        }
        if (description.isTideAllowed()) {
            sb.append("Tides").append(": ").append(fastestRate).append("\n");
        }
        if (description.isWaveAllowed()) {
            sb.append("Waves").append(": ").append(fastestRate).append("\n");
        }
        if (description.isRegimesAllowed()) {
            sb.append("Regimes").append(": ").append(fastestRate).append("\n");
        }
        if (description.isDirectionalSamplingAllowed()) {
            sb.append("Directional").append(": ").append(fastestRate).append("\n");
        }
        if (description.isThresholdingAllowed()) {
            sb.append("Wet switch gating").append("\n");
        }
        sb.append("\n").append(Messages.PhysicalL3_UPGRADE_MESSAGE_END);
        // The text is stored in upgradeMessage before the parent shows the dialog.
        upgradeMessage = sb.toString();
        super.showUpgradedDialog();
    }

    @Override
    protected void startFrontEndDiscovery() {
        description.setHasFrontEndCommunication(true);
        // Only start a new interrogation thread when none is running
        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread = new FEModuleInterrogationThread(this, getPort(), getCommandHandler(),
                    getServer().getFSM());
            moduleInterrogationThread.start();
        }
    }

    @Override
    protected void stopInstrument() 
            throws InstrCommException {
        // The disable command waits up to twice the minimum sampling period; whether the
        // instrument stopped is only logged.
        Map<String, String> map = readMapFromLogger("disable", "(.*)\r\n", description.getMinimumSamplingPeriod() * 2);
        if (map.containsKey("status")) {
            String status = map.get("status");
            if (!L2State.getState(status).isEnabled()) {
                LOG.info("Instrument stopped");
            } else {
                LOG.info("Instrument not stopped!!!!");
            }
        }
        // Reset the enable time used for the valve blanking period
        enableTime = 0;
    }

    protected void updateFastFactoryParameters() {
        // Sets what is allowed, while configureSamplingModeSpeeds sets what is present; both use
        // the same under-1000 ms rule.
        boolean isFast = description.getUserPeriodLimit() < 1000;
        description.allowFastAverage(isFast && description.isAveragingAllowed());
        description.allowFastBurst(isFast && description.isBurstingAllowed());
        description.allowFastContinuous(isFast);
        description.allowFastTide(isFast && description.isTideAllowed());
        description.allowFastWave(isFast && description.isWaveAllowed());
    }

    private void updatePowerInternalCellCount(int cellCount) {
        Carriage carriage = description.getBatteryCarriage();
        // Plus-size always maps to L3_PLUS, 0 to NONE, and up to 8 cells to a carriage for the
        // battery form factor; larger counts keep the previous carriage, e.g. 12 leaves L3
        // unchanged.
        if (description.isPlusSizeCarriage()) {
            carriage = Carriage.L3_PLUS;
        } else if (cellCount == 0) {
            carriage = Carriage.NONE;
        } else if (cellCount <= 8) {
            carriage = Carriage.getCarriage(cellCount, description.getInternalBattery().getFormFactor());
        }
        // Larger cell counts keep the previous carriage
        description.setInternalBatteryCarriage(carriage);
        // The stored count comes from the chosen carriage rather than from the raw number read.
        description.setInternalPowerCellCount(carriage.getCellCount());
        description.setHasInternalPower(description.getCellCount() > 0);
    }

    /**
     * Asks the instrument to verify its configuration.
     *
     * @return true if the instrument reports an enabled state, or rejects the command with code 2
     * @throws InstrCommException
     */
    protected boolean verify() throws InstrCommException {
        try {
            // An enabled status after verify counts as success.
            return isEnabled(readMapFromLogger("verify", "(.*)\r\n", false, true));
        } catch (InstrCommParameterException e) {
            // Exception code 2 counts as success.
            if (e.getExceptionCode() == 2) {
                return true;
            }
            
            // Otherwise the text after the first comma is parsed for a verify value, and an
            // enabled state still counts as success; anything else is rethrown.
            String[] responseParts = e.getMessage().split(",");
            if (responseParts.length > 1) {
                String response = getCommandHandler().parseValueFromResponse("verify", responseParts[1]);
                if (L2State.getState(response).isEnabled()) {
                    return true;
                }
            }
            throw e;
        }
    }

    /**
     * Writes the description parameters to logger and checks if they were set
     * successfully using verify command.
     *
     * @return true if all commands were successful and values were set properly
     * @throws InstrCommException
     * @throws RBRIllegalArgumentException
     * @see #verify()
     */
    @Override
    public boolean writeDescriptionToLogger(final L2Description uiDescription)
            throws InstrCommException, RBRIllegalArgumentException {
        // Setters run in this order and stop at the first false; verify runs only when all of them
        // succeed.
        if (setChannelDetails(uiDescription) && setDeployment(uiDescription) && setSampling(uiDescription)
                && setGatingConditions(uiDescription) && setSettings(uiDescription) && setRegimes(uiDescription)
                && setPrompt(uiDescription) && setConfirmation(uiDescription) && setWifiDetails(uiDescription)
                && setStreamingDetails(uiDescription) && setOutputFormat(uiDescription)
                && setSerialDetails(uiDescription) && setNewMemoryFormat(uiDescription.getNewDataFormat())
                && setSimulationMode(uiDescription) && setDirectionalSamplingDetails(uiDescription)
                && setCellCount(uiDescription) && setInternalPowerDetails(uiDescription)
                && setExternalPowerDetails(uiDescription) && setPowerConsumptionDetails(uiDescription)
                && setValveDetails(uiDescription) && setUVAntifoulingDetails(uiDescription)) {
            return verify();
        }
        return false;
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(final L2Description newdescription)
            throws InstrCommException, RBRIllegalArgumentException {
        // Memory is erased before any factory write, even when a later setter fails.
        eraseMemory();
        if (setIDParameters(newdescription) && setInfoDetails(newdescription) && setFEBaud(newdescription)
                && setChannels(newdescription) && setSupportingModuleDetails(newdescription)
                && setAveragePermission(newdescription) && setBurstPermission(newdescription)
                && setTidePermission(newdescription) && setWavePermission(newdescription)
                && setExternalDetails(newdescription)
                && setThresholdingPermission(newdescription) && setTwistActivationPermission(newdescription)
                && setRegimesPermission(newdescription) && setDirectionalSamplingPermission(newdescription)
                && setMemorySize(newdescription) && setUserPeriodLimit(newdescription)
                && setWifiPermission(newdescription) && setPowerSupply(newdescription)
                && setSerialDetails(newdescription) && setInternalPowerFactoryDetails(newdescription)
                && setPausePermission(newdescription)) {
            // The instrument is locked only after every factory setter succeeds.
            lockOn();
            return true;
        }
        return false;
    }

    @Override
    protected void readSerialAuxiliaryDetails() throws InstrCommException {}
    
    protected void readValveDetails() {
        // Command, schedule type with segments, position and time to episode are read in order;
        // the first failure stops the rest and is logged.
        try {
            readValveCommand();
            readValveScheduleType();
            readValvePosition();
            readValveTimeToEpisode();
        } catch (InstrCommException e) {
            LOG.error(e.getMessage(),e);
        }
    }
    
    private void readValveCommand() throws InstrCommException {
        Map<String, String> map = readMapFromLogger("valve", "(.*)\r\n", false, true);
        // A successful valve read marks the instrument as having a valve.
        description.setHasValve(true);
        description.setValveParameters(map);
    }

    private void readValveSegments() throws InstrCommException {
        Map<String, String> map = readMapFromLogger("valvesegments", "(.*)\r\n", false, true);
        // The segment count stored from this map drives the per-segment reads, numbered from 1.
        description.setValveScheduleSegments(map);
        readValveSegmentDetails();
    }
    
    private void readValveSegmentDetails() throws InstrCommException {
        int count = description.getValveScheduleSegmentCount();
        for ( int i = 1 ; i <= count ; i++ ) {
            Map<String, String> map = readMapFromLogger("valvesegment", i, "(.*)\r\n", false, true);
            description.setValveSegment(i, map);
        }
    }
    
    private void readValveScheduleType() throws InstrCommException {
        String response = readKeyFromLogger("valve", "scheduletype", "(.*)\r\n", false, true);
        // A successful scheduletype read marks segment commands as supported before the segments
        // are read.
        description.setHasValveSegmentsCommand(true);
        description.setValveScheduleType(response);
        this.readValveSegments();
    }

    @Override
    public long readValveTimeToEpisode() throws InstrCommException {
        String timeToEpisode = readKeyFromLogger("valve", "timetoepisode", "(.*)\r\n", false, false);
        try {
            // "n/a" in any case returns 0, and any other non-numeric value also returns 0 after
            // logging.
            if (timeToEpisode.equalsIgnoreCase(valueIsNotApplicable())) {
                return 0;
            }
            return Long.parseLong(timeToEpisode);
        } catch (NumberFormatException e) {
            LOG.error(e.getMessage(), e);
            return 0;
        }
    }


    @Override
    public String readValvePosition() throws InstrCommException {
        // Within the blanking period no query is sent and "unknown" is returned; otherwise the
        // valve's command timeout applies.
        if (isPastValveBlankingPeriod() == false) {
            LOG.debug("NOT ASKING FOR VALVE INFORMATION DUE TO BLANKING PERIOD");
            return "unknown";
        }
        String position = readValveStatusFromLogger("valve", "(.*)\r\n", false, false, description.getValveControls().getCommandTimeout());
        description.setValvePosition(position);
        return position;
    }
    
    private boolean isPastValveBlankingPeriod() {
        // True once more than 5000 ms have passed since enableTime; enabled at time T, a check at
        // T+3000 gives false, and an enableTime of 0 always gives true.
        if (System.currentTimeMillis() - enableTime > 5000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a "valve command = set" command with the provided position.
     * @param position
     *          the position appended to the command
     * @return the status reported by the instrument, or "unknown" within 5 seconds
     *          after the instrument was enabled.
     * @throws InstrCommException when sending the command fails
     */
    @Override
    public String moveValvePosition(String position) throws InstrCommException {
        if (isPastValveBlankingPeriod() == false) {
            LOG.debug("NOT ASKING FOR VALVE INFORMATION DUE TO BLANKING PERIOD");
            return "unknown";
        }
        synchronized (getCommandHandler()) {
            // The position is appended directly after "set"; the valve command timeout is cast to
            // int for the handler.
            String command = String.format("valve command = set%s", position);
            String response = getCommandHandler().readValueFromLogger(command, "(.*)\r\n", (int) description.getValveControls().getCommandTimeout());
            return getCommandHandler().parseValueFromResponse("status", response);
        }
    }

    protected boolean setValveDetails(L2Description uiDescription)
            throws InstrCommException {

        // A UI description without a valve passes without any write.
        if (!uiDescription.hasValve()) {
            return true;
        }
        ValveParameters parameters = uiDescription.getValveControls();
        if (!this.setValveScheduleDetails(parameters)) {
            return false;
        }
        description.setValveControls(new ValveParameters(parameters));
        return true;
    }

    private boolean setValveScheduleDetails(ValveParameters parameters) throws InstrCommException {
        if (!this.setValveScheduleEnabled(parameters)) {
            return false;
        }

        // Segmented schedules write count, duration and segments and stop at the first false; the
        // uniform write's result is not checked.
        if (parameters.isSegmentedSchedule()) {
            if (!(this.setValveScheduleSegmentCount(parameters) &&
                    this.setValveScheduleDuration(parameters) &&
                    this.setValveScheduleSegments(parameters))) {
                return false;
            }
        } else if (parameters.isUniformSchedule()) {
            this.setValveUniformScheduleDetails(parameters);
        }
        
        // The schedule type is written only when the instrument supports segment commands.
        if (parameters.hasValveSegmentsCommand()) {
            if (!this.setValveScheduleType(parameters)) {
                return false;
            }
        }
        // The description receives its own copy of the valve parameters.
        description.setValveControls(new ValveParameters(parameters));
        return true;
    }

    
    private boolean setValveScheduleEnabled(ValveParameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();

        map.put("scheduled", Boolean.toString(parameters.isScheduled()));

        if (map.isEmpty()) {
            return true;
        }

        if (!writeMapToLogger("valve", map, false, false)) {
            return false;
        }
        return true;
    }
    
    private boolean setValveUniformScheduleDetails(ValveParameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();

        map.put("startimmediate", Boolean.toString(parameters.isStartImmediately()));
        map.put("interval", Long.toString(parameters.getInterval()));
        map.put("duration", Long.toString(parameters.getDuration()));

        if (map.isEmpty()) {
            return true;
        }

        if (!writeMapToLogger("valve", map, false, false)) {
            return false;
        }
        return true;
    }
    
    
    
    protected boolean setValveScheduleSegments(ValveParameters parameters)  throws InstrCommException {
        int segmentCount = parameters.getValveScheduleSegmentCount();
        // Segments are numbered from 1; each writes its delay and interval, and the first failed
        // write returns false.
        for ( int i = 1 ; i <= segmentCount ; i++ ) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("delay", Long.toString(parameters.getSegmentedDelay(i)));
            map.put("interval", Long.toString(parameters.getSegmentedInterval(i)));
            if (map.isEmpty()) {
                return true;
            }

            if (!writeMapToLogger("valvesegment", i, map, false, false)) {
                return false;
            }
        }
        return true;
    }

    protected boolean setValveScheduleDuration(ValveParameters parameters) throws InstrCommException{
        Map<String, String> map = new HashMap<String, String>();
        map.put("duration", Long.toString(parameters.getDuration()));
        if (map.isEmpty()) {
            return true;
        }
        return writeMapToLogger("valve", map, false, false);
    }
    
    protected boolean setValveScheduleSegmentCount(ValveParameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("count", Integer.toString(parameters.getValveScheduleSegmentCount()));
        if (map.isEmpty()) {
            return true;
        }
        return writeMapToLogger("valvesegments", map, false, false);
    }
    
    protected boolean setValveScheduleType(ValveParameters parameters) throws InstrCommException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("scheduletype", parameters.getScheduleType());
        if (map.isEmpty()) {
            return true;
        }
        return writeMapToLogger("valve", map, false, false);
    }
    
    protected boolean setUVAntifoulingDetails(L2Description uiDescription)
                throws InstrCommException {
        if (!uiDescription.getUVAntifoulingModule().isAvailable()) {
            return true;
        }
        // Schedule, episode log and PWM writes run in order; the description's module is updated
        // only when all three succeed.
        if (setUVScheduleDetails(uiDescription) && setUVEpisodeLog(uiDescription) && setUVPwmDetails(uiDescription)) {
            ModuleUVAntifouling parameters = uiDescription.getUVAntifoulingModule();
            description.getUVAntifoulingModule().update(parameters);
        } else {
            return false;
        }
        return true;
    }

    protected String valueIsNotApplicable() {
        // The text compared against power, info and valve values to mean not applicable.
        return "n/a";
    }
    
    private boolean setUVScheduleDetails(L2Description uiDescription)
            throws InstrCommException {
        if (!uiDescription.getUVAntifoulingModule().isAvailable()) {
            return true;
        }
        ModuleUVAntifouling parameters = uiDescription.getUVAntifoulingModule();
        Map<String, String> map = new HashMap<String, String>();
        // The schedule state, start-immediately flag, interval and duration go out in one uvled
        // write.
        map.put("scheduled", Boolean.toString(parameters.isScheduled()));
        map.put("startimmediate", Boolean.toString(parameters.isStartScheduleWithActiveState()));
        map.put("interval", Long.toString(parameters.getInterval()));
        map.put("duration", Long.toString(parameters.getDuration()));
        return writeMapToLogger("uvled", map, false, false);
    }

    private boolean setUVEpisodeLog(L2Description uiDescription)
            throws InstrCommException {
        if (!uiDescription.getUVAntifoulingModule().isAvailable()) {
            return true;
        }
        ModuleUVAntifouling parameters = uiDescription.getUVAntifoulingModule();
        Map<String, String> map = new HashMap<String, String>();
        // The episode log flag is sent as a State string.
        map.put("episodelog", State.getState(parameters.getEpisodeLog()));
        return writeMapToLogger("uvled", map, false, false);
    }

    private boolean setUVPwmDetails(L2Description uiDescription)
            throws InstrCommException {
        if (!uiDescription.getUVAntifoulingModule().isAvailable()) {
            return true;
        }
        ModuleUVAntifouling parameters = uiDescription.getUVAntifoulingModule();
        int pwm = parameters.getPwm();
        for (AbstractFEModule module : getSupportingModuleList()) {
            if (!module.isUVModule()) {
                continue;
            }
            UVDeviceConfiguration config = (UVDeviceConfiguration) module.getConfiguration();
            // The byte cast keeps the low 8 bits, so 200 becomes -56.
            config.setLedPulseWidthModulation((byte) pwm);
            // Only the first UV module's FE table is written and its result returned; no UV module
            // gives false.
            return writeFETable(module);
        }
        return false;
    }
}
