/*
 * Extends the generic logger2 instrument with the extra settings this firmware revision handles:
 * directional sampling, simulation mode, auxiliary serial streaming and a second memory format.
 * Each read or write joins the base class chain through an override, for example after external
 * data, factory configuration or memory format reads. All state lives in the inherited
 * `description`, which mirrors the instrument; most setters change it only after the logger
 * accepts the write. `performUpgrades` runs only while logging is off. It edits a copy of the
 * description, writes the changes, shows a summary dialog on the UI thread and sends the copy to
 * Salesforce.
 */
package com.jalrivio.ruskin.server.logger2.revg;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.configuration.json.JsonProcessor;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2DownloadThread;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Instrument driver that overrides base `PhysicalL2` hooks; callers go through the base class
 * flow, which calls back into these methods.
 */
public class PhysicalL2_G extends PhysicalL2 {

    private static final Logger LOG = Logger.getLogger(PhysicalL2_G.class);

    public PhysicalL2_G(ITransport _transport) {
        super(_transport);
    }

    /**
     * Builds the description from the identification map in the base constructor, then marks that
     * front-end modules can be queried, as `startFrontEndDiscovery` does again.
     */
    public PhysicalL2_G(ITransport _transport, Map<String, String> id) {
        super(_transport, id);
        description.setPowerCapacity(description.getPowerCapacity());
        description.setPowerSupply(description.getPowerSupply());
        description.setHasFrontEndCommunication(true);
    }

    @Override
    protected void checkFirmwareUpgradability() {
        // The four listed models get a firmware lock; any other model keeps whatever lock the
        // description already holds.
        switch (description.getModel()) {
        case RBROEM:
        case RBROEM3:
        case RBRARGO:
        case RBRARGO3:
            description.setFirmwareLock(true);
            break;
        default:
            break;
        }

        // Update permission is just the inverse of the lock, so a lock set earlier also blocks
        // updates for unlisted models.
        description.setIsFirmwareUpdateAllowed(!description.getFirmwareLock());
    }

    @Override
    public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException {
        // The boot-loader command depends on the link; a link that is neither USB nor serial sends
        // nothing and reports success.
        switch (Link.getLink(description.getLink())) {
        case USB:
            return enterBSLMode("#bsl", getBSLMap(l2FlashString, firmwareType, fwVersion));

        case SERIAL:
            // After a successful serial entry the server model is told the instrument is lost, so
            // it stops treating the connection as live.
            final boolean enteredBSLMode = enterBSLMode("#sbsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
            if (enteredBSLMode) {
                serverLoggerModel.instrumentLost();
            }
            return enteredBSLMode;

        default:
            return true;
        }
    }

    @Override
    protected Map<String, String> getBSLMap(String utilityString, int fwType, String fwVersion) {
        // Adds the target firmware version to the base boot-loader parameters under the key
        // `fwversion`.
        final Map<String, String> map = super.getBSLMap(utilityString, fwType, fwVersion);
        map.put("fwversion", fwVersion);
        return map;
    }

    /**
     * Enum names are lower-cased with `Locale.ROOT` so the key values do not depend on the
     * machine's locale.
     */
    protected Map<String, String> getSerialAuxiliaryMap(StreamSerialAuxilarySettings settings) {
        final Map<String, String> map = new HashMap<>();
        map.put("aux1_active", settings.getActive().name().toLowerCase(Locale.ROOT));
        map.put("aux1_hold", String.valueOf(settings.getHold()));
        map.put("aux1_setup", String.valueOf(settings.getSetup()));
        map.put("aux1_sleep", settings.getSleep().name().toLowerCase(Locale.ROOT));
        map.put("aux1_state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(settings.isEnabled()));
        return map;
    }

    @Override
    protected List<Integer> getStreamingChannelIndicesOrder(boolean isFetching) {
        // Three outcomes. A factory or developer fetch returns every measured channel for the raw
        // text formats. For other formats it returns channels that are not disabled and are either
        // not quiet or concealed. Everyone else gets the user list below. For example, a channel
        // that is both quiet and concealed appears in the factory list but not in the user list.
        if (isFetching && (isFactory() || isDeveloper())) {
            switch (description.getOutputFormat()) {
            case RAWTEXT01:
            case RAWTEXT02:
                return Arrays.asList(description.getMeasuredChannels()).stream()
                        .map(c -> c.getIndex()).collect(Collectors.toList());

            default:
                return Arrays.asList(description.getChannels()).stream()
                        .filter(c -> !c.isStatusDisabled() && (!c.isStatusQuiet() || c.isStatusConcealed()))
                        .map(c -> c.getIndex()).collect(Collectors.toList());
            }
        } else if (isFetching) {
            // A normal user fetch first takes the lock; a failure is only logged and the user
            // channel list is still returned.
            try {
                lockOn();
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
            }
        }

        // User channel list: drops any channel that is quiet, concealed or disabled, keeping the
        // channel order of the description.
        return Arrays.asList(description.getChannels()).stream()
                .filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed() && !c.isStatusDisabled())
                .map(c -> c.getIndex()).collect(Collectors.toList());
    }

    /**
     * When the Salesforce lookup throws, the error is logged and a blank record is returned, so
     * upgrade code can go on without Salesforce data.
     */
    private SFInstrument getSFInstrument() {
        try {
            return SalesforceManager.getSFDescription(description.getSerialID());
        } catch (SalesforceException e) {
            LOG.error(e.getMessage());
            return new SFInstrument();
        }
    }

    /**
     * Applies the part-number configuration once per serial ID. Checks in order: the stored
     * per-serial flag, the serial range, then that logging is off. Returns true only once the
     * configuration path has run to its end.
     */
    private boolean performMRVUpgrades(L2Description newFactoryDescription) throws InstrCommException {
        if (RBRPreferences.isMRVUpgradePerformed(description.getSerialID())) {
            return false;
        }

        // The range is inclusive: serial 40378 or 40399 passes, 40400 returns false. A serial ID
        // that is not numeric throws `NumberFormatException` here, which this method does not
        // catch.
        if (Integer.parseInt(description.getSerialID()) > 40399
                || Integer.parseInt(description.getSerialID()) < 40378) {
            return false;
        }

        if (getInstrumentState().isEnabled()) {
            return false;
        }

        try {
            // Null means no configuration exists for that part number; nothing is written and the
            // flag stays unset, so the next connection tries again.
            final BomConfiguration file = ArenaManager.getConfiguration("0003589");
            if (file == null) {
                LOG.error("Arena has no configuration file for p/n 0003589; MRV upgrade not performed");
                return false;
            }

            // Only a compatible configuration changes the instrument; an incompatible one skips
            // straight to the message and flag below.
            if (JsonProcessor.isCompatible(description, file)) {
                final SFInstrument sfInstrument = getSFInstrument();
                if (sfInstrument != null) {
                    JsonProcessor.updateFactoryDescription(newFactoryDescription, sfInstrument, file);
                    // The factory description written here is the copy passed in by
                    // performUpgrades, updated on the line above.
                    writeFactoryDescriptionToLogger(newFactoryDescription);

                    // Only instruments that are not newer than Gen3 also get the user description
                    // updated from the file and written back.
                    if (!description.isNewerThanGen3()) {
                        JsonProcessor.updateDescription(description, file);
                        writeDescriptionToLogger(description);
                    }

                    // The configuration is attached to the Salesforce record before upload, so the
                    // uploaded record carries it.
                    sfInstrument.setConfiguration(file);
                    uploadToSF(sfInstrument, newFactoryDescription);
                }
            }

            // This is reached whether or not the configuration was compatible, so the message is
            // appended, the flag is stored and true is returned in both cases.
            upgradeMessage += "* Upgraded instrument to match the configuration stored in p/n 0003589\n";
            // Storing the flag makes the first check return false on every later connection for
            // this serial ID.
            RBRPreferences.setMRVUpgradePerformed(description.getSerialID(), true);

            return true;
        } catch (IOException | RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    /**
     * For each oxygen-saturation channel whose temperature correction points at a concealed
     * channel, repoints it to a temperature channel that is not concealed. The logger is written
     * and calibration re-read, and the method returns true at the first success. A failed write is
     * logged and the next candidate temperature channel is tried.
     */
    private boolean performRinkoTChannelFix() {
        for (L2RuskinChannel c : description.getChannels()) {
            if (c.isRinkoOxygenSaturationChannel()) {
                for (int j = 0; j < c.getCalibration().getCorrectionChannelIndices().length; ++j) {
                    // The correction slot is chosen by the channel's temperature order, and its
                    // value is a 1-based channel index; null or values below 1 are skipped.
                    Integer temperatureIndex = c.getCalibration().getCorrectionChannelIndices()[c.getTemperatureOrder()];
                    if (temperatureIndex != null && temperatureIndex >= 1) {
                        // Converts the 1-based correction index to the 0-based array position;
                        // index 3 reads `getChannels()[2]`.
                        L2RuskinChannel dependantChannel = description.getChannels()[temperatureIndex - 1];
                        if (dependantChannel != null && dependantChannel.isStatusConcealed()) {
                            for (L2RuskinChannel tc : description.getChannels()) {
                                if (tc.isTemperatureChannel() && !tc.isStatusConcealed()) {
                                    IL2Calibration calibration = c.getCalibration();
                                    int[] correctionChannels = c.getCalibration().getCorrectionChannelIndices();
                                    // The new index is the number before the first colon of the
                                    // candidate's key: a key whose text is "5:x" gives 5. The
                                    // array is changed in place before being set back.
                                    correctionChannels[j] = Integer.parseInt(tc.getKey().toString().split(":")[0]);
                                    calibration.setCorrectionChannelIndices(correctionChannels);

                                    try {
                                        setCalibrationCorrectionChannels(calibration);
                                        readCalibrationInformation();
                                        return true;
                                    } catch (InstrCommException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected void performUpgrades() throws InstrCommException {
        // No upgrade is attempted while logging is enabled, since the writes below would change a
        // running deployment.
        if (getInstrumentState().isEnabled()) {
            return;
        }

        // Factory-level changes are made on this copy, which is written to the logger and finally
        // uploaded to Salesforce.
        final L2Description newFactoryDescription = description.copy();
        boolean upgraded = false;

        if (performMRVUpgrades(newFactoryDescription)) {
            upgraded = true;
        }

        // The streaming upgrade does not set `upgraded` or add a message; alone it causes no
        // dialog and no upload.
        if (!description.hasUSBStreaming() && description.isCapableUSBStreaming()) {
            newFactoryDescription.allowSerialStreaming(true);
            newFactoryDescription.allowUSBStreaming(true);

            // Details are re-read only when the write succeeded, so the live description stays as
            // the logger reports.
            if (setExternalDetails(newFactoryDescription)) {
                readExternalDataDetails();
            }
        }

        if (description.isCapableAveraging() && !description.hasAveraging() && !description.hasWaves()
                && !description.hasTides()) {
            newFactoryDescription.allowAveraging(true);
            // Fast averaging is granted only when fast continuous sampling is already present.
            newFactoryDescription.allowFastAverage(description.hasFastContinuous());
            setAveragePermission(newFactoryDescription);
            readAverageDetails();
            readSamplingDetails();
            upgradeMessage += "* " + Messages.PhysicalL2_UPGRADE_AVERAGING + "\n";
            upgraded = true;
        }

        // Bursting needs fast continuous sampling and is skipped for wave or tide instruments,
        // like averaging above.
        if (description.isCapableBursting() && description.hasFastContinuous() && !description.hasBursting()
                && !description.hasWaves() && !description.hasTides()) {
            newFactoryDescription.allowBursting(true);
            newFactoryDescription.allowFastBurst(true);
            // Unlike averaging, bursting also marks the live description right away, before the
            // permission write and re-read.
            description.setHasBursting(true);
            description.setHasFastBurst(true);
            setBurstPermission(newFactoryDescription);
            readBurstDetails();
            readSamplingDetails();
            upgradeMessage += "* " + Messages.PhysicalL2_UPGRADE_BURSTING + "\n";
            upgraded = true;
        }

        if (performRinkoTChannelFix()) {
            upgradeMessage += "* " + Messages.PhysicalL2_UPGRADE_RINKO_DO_CORRECTION_CHANNEL + "\n";
            upgraded = true;
        }

        // With no counted upgrade there is nothing to report, so no dialog and no upload.
        if (!upgraded) {
            return;
        }

        // Show upgrade message
        Display.getDefault().asyncExec(() -> {
            MessageBox message = new MessageBox(new Shell(SWT.NONE), SWT.ICON_INFORMATION | SWT.OK);
            message.setText(getInstrumentName());
            message.setMessage(upgradeMessage);
            message.open();
        });

        // Uploads the changed copy, not the live description, together with a fresh Salesforce
        // lookup.
        uploadToSF(getSFInstrument(), newFactoryDescription);
    }

    @Override
    protected void putLoggerToSleep() {
        // Sends the sleep command without waiting for a parsed reply, then resets the lock state.
        getCommandHandler().sendCommand("sleep");
        resetLock();
    }

    @Override
    protected void readCalibrationInformation() throws InstrCommException {
        // After the base class fills channel calibrations, each channel whose sensor is an
        // `L2FreqParosSensor` hands its calibration to that sensor. `instanceof` already excludes
        // null.
        super.readCalibrationInformation();
        for (L2RuskinChannel c : description.getChannels()) {
            if (c.getSensor() != null && c.getSensor() instanceof L2FreqParosSensor) {
                L2FreqParosSensor sensor = (L2FreqParosSensor) c.getSensor();
                sensor.setCalibration(c.getCalibration());
            }
        }
    }

    /**
     * Any reply to `ddsampling` marks the feature as capable and allowed. Only keys present in the
     * reply replace the schedule's values; a non-numeric period or threshold throws a parse
     * exception. If the command is rejected, the schedule is disabled and permission alone is
     * queried.
     */
    protected void readDirectionalSamplingDetails() throws InstrCommException {
        DirectionalSamplingSchedule info;
        try {
            Map<String, String> map = readMapFromLogger("ddsampling", "(.*)\r\n", false, true);

            // Capable
            description.setCapableDirectionalSampling(true);
            description.allowDirectionalSampling(true);
            info = new DirectionalSamplingSchedule(true);

            // Cast Detection
            if (map.containsKey("castdetection")) {
                String castDetection = map.get("castdetection");
                info.setCastDetection(castDetection);
            }

            // Direction
            if (map.containsKey("direction")) {
                String direction = map.get("direction");
                info.setDirection(Direction.get(direction));
            }

            // Slow Period
            if (map.containsKey("slowperiod")) {
                String period = map.get("slowperiod");
                info.setSlowPeriod(Long.parseLong(period));
            }

            // Fast Period
            if (map.containsKey("fastperiod")) {
                String period = map.get("fastperiod");
                info.setFastPeriod(Long.parseLong(period));
            }

            // Slow Threshold
            if (map.containsKey("slowthreshold")) {
                String threshold = map.get("slowthreshold");
                info.setSlowThreshold(Double.parseDouble(threshold));
            }

            // Fast Threshold
            if (map.containsKey("fastthreshold")) {
                String threshold = map.get("fastthreshold");
                info.setFastThreshold(Double.parseDouble(threshold));
            }
        } catch (InstrCommCommandException e) {
            info = new DirectionalSamplingSchedule(false);
            readDirectionalSamplingPermission();
        }

        description.setDirectionalSamplingSchedule(info);
    }

    /**
     * A rejected permission query means the instrument lacks the feature, so both capability and
     * permission are cleared.
     */
    protected void readDirectionalSamplingPermission() throws InstrCommException {
        try {
            boolean permission = readPermission("ddsampling", "(.*)\r\n");
            description.setCapableDirectionalSampling(true);
            description.allowDirectionalSampling(permission);
        } catch (InstrCommCommandException e) {
            description.setCapableDirectionalSampling(false);
            description.allowDirectionalSampling(false);
        }
    }

    @Override
    protected void readExternalDataDetails() throws InstrCommException {
        // Auxiliary serial settings are read after the base external data, so they sit beside the
        // streaming details.
        super.readExternalDataDetails();
        readSerialAuxiliaryDetails();
    }

    @Override
    protected void readFactoryConfiguration() throws InstrCommException {
        // Directional sampling is read as part of every factory configuration read.
        super.readFactoryConfiguration();
        readDirectionalSamplingDetails();
    }

    /**
     * If the logger rejects the `newtype` key, the new format falls back to the current data
     * format, so it is never left unset by this read.
     */
    protected void readMemformatNewType() throws InstrCommException {
        try {
            final String response = readKeyFromLogger("memformat", "newtype", "(.*)\r\n");
            description.setNewDataFormat(L2DataFormat.stringToL2DataFormat(response));
        } catch (InstrCommCommandException e) {
            description.setNewDataFormat(description.getDataFormat());
        }
    }

    @Override
    protected void readMemoryFormatInformation() throws InstrCommException {
        // Extends the memory format read with the pending format the logger will switch to.
        super.readMemoryFormatInformation();
        readMemformatNewType();
    }

    @Override
    protected void readSamplingDetails() throws InstrCommException {
        try {
            // Reads the `sampling` map. Mode is normalized first, and the period, burst and limit
            // checks below use it and the fast-continuous flag.
            Map<String, String> map = readMapFromLogger("sampling", "(.*)\r\n");
            if (map.containsKey("mode")) {
                description.setSamplingMode(SamplingMode.getSampleMode(map.get("mode")));
            }

            // REGIMES turns on the regimes schedule; an unrecognized mode is stored as CONTINUOUS.
            switch (description.getSamplingMode()) {

            case REGIMES:
                description.getRegimesSamplingSchedule().setIsEnabled(true);
                break;
            case UNKNOWN:
                description.setSamplingMode(SamplingMode.CONTINUOUS);
                break;
            default:
                break;
            }

            if (map.containsKey("period")) {
                int samplingPeriodInMillis;
                try {
                    // A non-numeric period becomes 1000; so does any period below 1000 when fast
                    // periods are not allowed. For example, "250" without fast permission is
                    // stored as 1000.
                    samplingPeriodInMillis = Integer.parseInt(map.get("period"));
                } catch (NumberFormatException e) {
                    samplingPeriodInMillis = 1000;
                }
                if (samplingPeriodInMillis < 1000 && !allowFastPeriod()) {
                    samplingPeriodInMillis = 1000; // 1Hz
                }
                description.setLoggingSamplingPeriod(samplingPeriodInMillis);
            }

            if (map.containsKey("burstlength")) {
                String count = map.get("burstlength");
                // `burstlength` is parsed before `burstinterval`, so a bad interval below
                // overrides this count with 2.
                description.setBurstingCount(Integer.parseInt(count));
            }

            if (map.containsKey("burstinterval")) {
                String period = map.get("burstinterval");
                Integer bstPeriod = Integer.parseInt(period);
                // A negative interval is reset to 1000 with a count of 2. An interval below 1000
                // is kept only when fast continuous is present and its rate is not ONE_HZ.
                if (bstPeriod < 0) {
                    bstPeriod = 1000;
                    LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
                    description.setBurstingCount(2L);
                } else if (bstPeriod < 1000) {
                    boolean found = false;

                    // If 6Hz enabled!
                    if (description.hasFastContinuous()
                            && !SubSecondPeriod.getRate(bstPeriod).equals(SubSecondPeriod.ONE_HZ)) {
                        found = true;
                    }

                    if (!found) {
                        LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
                        bstPeriod = 1000;
                        description.setBurstingCount(2L);
                    }
                }

                description.setBurstingInterval(bstPeriod);
            }

            if (map.containsKey("userperiodlimit")) {
                description.setHasUserPeriodLimit(true);
                String userPeriodLimit = map.get("userperiodlimit");
                description.setUserPeriodLimit(Integer.parseInt(userPeriodLimit));

                // Raises the logging period to the user limit: period 250 with limit 500 becomes
                // 500.
                if (description.getLoggingSamplingPeriod() < description.getUserPeriodLimit()) {
                    description.setLoggingSamplingPeriod(description.getUserPeriodLimit());
                }

                // The factory limit is read from the logger only when a user limit was reported.
                readFactoryPeriodLimit();
            } else {
                description.setHasUserPeriodLimit(false);
                // Without a reported limit, both limits default to SIX_HZ when fast sampling
                // applies and to ONE_HZ otherwise.
                description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod()
                        : SubSecondPeriod.ONE_HZ.getPeriod());
                description.setHasFactoryPeriodLimit(false);
                description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ
                        : SubSecondPeriod.ONE_HZ);
            }

            // Supported rates are derived from the final user limit, after any of the branches
            // above.
            description.setSupportedSamplingRates(SubSecondPeriod.getUserRates(description.getUserPeriodLimit()));
            description.setUserPeriodLimit(description.getUserPeriodLimit());

        } catch (InstrCommCommandException e) {
            // A rejected `sampling` command leaves fast continuous marked as capable but neither
            // allowed nor present.
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(false);
            description.setHasFastContinuous(false);
        }
    }

    /**
     * Reads all aux1 settings in one command; any reply enables the settings object and only the
     * keys present change it. A rejected command stores disabled settings, so `setSerialAux1`
     * always gets a non-null value.
     */
    protected void readSerialAuxiliaryDetails() throws InstrCommException {
        StreamSerialAuxilarySettings aux1Settings = null;
        try {
            Map<String, String> map = readMapFromLogger("streamserial", "aux1_all", "(.*)\r\n");
            aux1Settings = new StreamSerialAuxilarySettings(true);

            if (map.containsKey("aux1_active")) {
                aux1Settings.setActive(ActiveState.getState(map.get("aux1_active")));
            }

            if (map.containsKey("aux1_hold")) {
                aux1Settings.setHold(Integer.parseInt(map.get("aux1_hold")));
            }

            if (map.containsKey("aux1_setup")) {
                aux1Settings.setSetup(Integer.parseInt(map.get("aux1_setup")));
            }

            if (map.containsKey("aux1_sleep")) {
                aux1Settings.setSleep(SleepState.getState(map.get("aux1_sleep")));
            }

            if (map.containsKey("aux1_enabled")) {
                // `Boolean.valueOf` yields true only for "true", ignoring case; any other text
                // disables aux1.
                aux1Settings.setState(Boolean.valueOf(map.get("aux1_enabled")));
            }
        } catch (InstrCommCommandException e) {
            aux1Settings = new StreamSerialAuxilarySettings(false);
        }

        description.setSerialAux1(aux1Settings);
    }

    /**
     * Sets simulation support only when the logger answers; a rejected command is ignored and
     * leaves the description unchanged.
     */
    protected void readSimulationDetails() throws InstrCommException {
        try {
            Map<String, String> map = readMapFromLogger("simulation", "(.*)\r\n");

            description.setHasSimulationMode(true);

            if (map.containsKey("state")) {
                description.setIsSimulationModeEnabled(
                        com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state")));
            }

            if (map.containsKey("period")) {
                description.setSimulationSamplingPeriod(Long.parseLong(map.get("period")));
            }
        } catch (InstrCommCommandException e) {
            // Don't care
        }
    }

    @Override
    public void reboot() throws InstrCommException {
        writeCommandToLogger("reboot", true, true);
        throwAwayKey();
    }

    /**
     * Writes only the correction channel indices of one calibration. If that write fails,
     * calibrations are re-read to resync and false is returned. Null or empty indices skip the
     * write, but the calibration is still stored on its channel and marked calibrated.
     */
    public boolean setCalibrationCorrectionChannels(IL2Calibration calibration) throws InstrCommException {
        LOG.info("setCalibrations: ");
        try {
            if (calibration.getCorrectionChannelIndices() != null
                    && calibration.getCorrectionChannelIndices().length != 0
                    && !writeCoefficients(calibration.getCorrectionChannelIndices(), calibration.getCalibrationTime(),
                            "n", calibration.getChannelIndex())) {
                readCalibrationInformation();
                return false;
            }

            // Channel indices are 1-based, so channel 1 is stored at position 0.
            description.getChannels()[calibration.getChannelIndex() - 1].setCalibration(calibration);
            calibration.setIsCalibrated(true);

            return true;

        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    /**
     * Writes the directional schedule only when the UI enables it. Valid values need a fast period
     * below the slow period and both thresholds non-zero; fast 1000 with slow 500 is invalid.
     * Invalid values are reset to defaults unless the mode is DDSAMPLING, where they are sent as
     * they are.
     */
    protected boolean setDirectionalSamplingDetails(L2Description uiDescription) throws InstrCommException {
        DirectionalSamplingSchedule directionalSamplingDetails = uiDescription.getDirectionalSamplingSchedule();
        if (!directionalSamplingDetails.hasDirectionalSampling()) {
            return true;
        }

        final Map<String, String> map = new HashMap<>();

        boolean valid = directionalSamplingDetails.getFastPeriod() < directionalSamplingDetails.getSlowPeriod();
        valid &= directionalSamplingDetails.getFastThreshold() != 0
                && directionalSamplingDetails.getSlowThreshold() != 0;

        if (!valid && !uiDescription.getSamplingMode().equals(SamplingMode.DDSAMPLING)) {
            directionalSamplingDetails.setDefaults();
        }

        // Cast detection is not part of this map, so only direction, periods and thresholds are
        // written.
        map.put("direction", directionalSamplingDetails.getDirection().getName().toLowerCase(Locale.ROOT));
        map.put("fastperiod", String.valueOf(directionalSamplingDetails.getFastPeriod()));
        map.put("slowperiod", String.valueOf(directionalSamplingDetails.getSlowPeriod()));
        map.put("fastthreshold", String.valueOf(directionalSamplingDetails.getFastThreshold()));
        map.put("slowthreshold", String.valueOf(directionalSamplingDetails.getSlowThreshold()));

        if (!writeMapToLogger("ddsampling", map)) {
            return false;
        }

        // The live description takes the UI schedule object itself, and only after the logger
        // accepted the map.
        description.setDirectionalSamplingSchedule(directionalSamplingDetails);
        return true;
    }

    @Override
    protected void setFirmwareType(Map<String, String> id) {
        // The `fwtype` number from identification selects the type; without that key the type
        // defaults to L2_REVG.
        if (id.containsKey("fwtype")) {
            description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(id.get("fwtype"))));
        } else {
            description.setFirmwareType(FirmwareType.L2_REVG);
        }
    }

    @Override
    public void setLoggingEnabled(boolean enabled) throws InstrCommException {
        // Enabling an instrument that is already enabled does nothing, except while it is erasing,
        // when a busy exception is thrown instead.
        if (enabled) {
            final InstrumentState state = getInstrumentState();
            if (state.isEnabled()) {
                if (state.isErasing()) {
                    throw new InstrCommBusyException("Erasing memory");
                }
                return;
            }

            // Streaming data is dropped and module interrogation stopped before enabling, so
            // neither talks to the logger during the enable-and-erase command.
            clearStreamingBuffer();
            shutdownInterrogationThread();

            // The erasing flag is set for the whole enable and cleared on both the success and the
            // failure path.
            lifecycle.setErasingMemory(true);
            try {
                // Holding the command handler's lock keeps other threads from sending commands
                // between sleep, enable and parsing.
                synchronized (getCommandHandler()) {
                    if (startNow) {
                        // A start-now request sets the start time 5000 ms past the current FSM
                        // time, leaving the enable command time to finish first.
                        this.setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
                    }

                    if (!getTransport().isConnectedViaNetwork()) {
                        putLoggerToSleep();
                    }

                    String response;
                    // The data format is passed only when the instrument supports more than one
                    // format.
                    if (description.getSupportedDataFormats().length > 1) {
                        response = getCommandHandler().sendEnableAndErase("(.*)\r\n",
                                description.getDataFormat());
                    } else {
                        response = getCommandHandler().sendEnableAndErase("(.*)\r\n");
                    }

                    // Parsing starts at the `enable` part of the combined reply, since erase
                    // output comes first in the same response.
                    String partialResponse = response.substring(response.indexOf("enable"));
                    partialResponse = getCommandHandler().parseValueFromResponse("enable", partialResponse);

                    if (L2State.getState(partialResponse).isEnabled()) {
                        LOG.info("Logger is now : " + L2State.getState(partialResponse).toString());
                    } else {
                        response = getCommandHandler().parseValueFromResponse("enable", response);
                    }
                }
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
                lifecycle.setErasingMemory(false);
                // Communication errors are logged and rethrown with a message that names the
                // failed enable.
                throw new InstrCommException("Failed to enable logger: " + e.getMessage());
            }

            lifecycle.setErasingMemory(false);
            return;
        }

        synchronized (getCommandHandler()) {
            // Stop passes twice the minimum sampling period as its third argument: a 1000 ms
            // minimum gives 2000.
            String response = getCommandHandler().readValueFromLogger("stop", "(.*)\r\n",
                    description.getMinimumSamplingPeriod() * 2);
            getCommandHandler().parseValueFromResponse("stop", response);
        }
        LOG.info("Instrument stopped");
    }

    @Override
    protected boolean setRS232StreamingEnabled(L2Description uiDescription) throws InstrCommException {
        // Aux1 settings are written only after the base streaming write succeeds; the method
        // returns true whatever either write returned.
        if (super.setRS232StreamingEnabled(uiDescription)) {
            setStreamSerialAuxsettings(uiDescription);
        }

        return true;
    }

    /**
     * Writes aux1 settings only when they differ from the live ones, and returns the logger's
     * acceptance. A communication error is logged and reported as true, so `setSerialDetails` goes
     * on.
     */
    private boolean setSerialAuxiliarySettings(L2Description newdescription) {
        if (!newdescription.getStreamSerialAux1Settings().equals(description.getStreamSerialAux1Settings())) {
            StreamSerialAuxilarySettings settings = newdescription.getStreamSerialAux1Settings();

            final Map<String, String> map = new HashMap<>();
            map.put("aux1_active", settings.getActive().name().toLowerCase(Locale.ROOT));
            map.put("aux1_hold", String.valueOf(settings.getHold()));
            map.put("aux1_setup", String.valueOf(settings.getSetup()));
            map.put("aux1_sleep", settings.getSleep().name().toLowerCase(Locale.ROOT));
            map.put("aux1_state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(settings.isEnabled()));

            try {
                if (writeMapToLogger("streamserial", map, expectResponseFromSetCommands)) {
                    return true;
                }
                return false;
            } catch (InstrCommException e) {
                LOG.error(e.getMessage());
                return true;
            }
        }

        return true;
    }

    @Override
    protected boolean setSerialDetails(L2Description newdescription) {
        // Instruments without a serial port skip all serial settings.
        if (!description.hasSerial()) {
            return true;
        }

        if (!setSerialAuxiliarySettings(newdescription)) {
            return false;
        }

        try {
            Map<String, String> map = new HashMap<>();

            // Only a changed baud rate or mode is put in the map; with neither changed, nothing is
            // sent.
            if (newdescription.getSerialConnectionSpeed() != description.getSerialConnectionSpeed()) {
                map.put("baudrate", Integer.toString(newdescription.getSerialConnectionSpeed()));
            }

            if (!newdescription.getSerialMode().equals(description.getSerialMode())) {
                map.put("mode", newdescription.getSerialMode().getModeText());
            }

            if (map.isEmpty()) {
                return true;
            }

            // Over a serial link the command is sent without waiting for a reply, then the host
            // port switches to the new baud. The description is not updated in this branch.
            if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
                writeMapToLogger("serial", map, false);
                changeBaud(newdescription.getSerialConnectionSpeed());
                return true;
            } else {
                // On other links the description takes the new baud and mode only after the logger
                // accepts them.
                if (writeMapToLogger("serial", map, expectResponseFromSetCommands)) {
                    description.setSerialConnectionSpeed(newdescription.getSerialConnectionSpeed());
                    description.setSerialMode(newdescription.getSerialMode());
                    return true;
                }
                return false;
            }
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            return false;
        } catch (RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    /**
     * Sends only the simulation fields that differ from the live description; with none different,
     * nothing is sent. The live description copies both fields after the logger accepts the map.
     */
    protected boolean setSimulationMode(L2Description uiDescription) throws InstrCommException {
        if (!uiDescription.hasSimulationMode()) {
            return true;
        }

        final Map<String, String> map = new HashMap<>();

        if (uiDescription.isSimulationModeEnabled() != description.isSimulationModeEnabled()) {
            map.put("state",
                    com.jalrivio.ruskin.data.logger2.commandset.State.getState(uiDescription.isSimulationModeEnabled()));
        }

        if (uiDescription.getSimulationSamplingPeriod() != description.getSimulationSamplingPeriod()) {
            map.put("period", String.valueOf(uiDescription.getSimulationSamplingPeriod()));
        }

        if (map.isEmpty()) {
            return true;
        }

        if (!writeMapToLogger("simulation", map, expectResponseFromSetCommands, true, true)) {
            return false;
        }

        description.setIsSimulationModeEnabled(uiDescription.isSimulationModeEnabled());
        description.setSimulationSamplingPeriod(uiDescription.getSimulationSamplingPeriod());

        return true;
    }

    protected boolean setStreamSerialAuxsettings(L2Description uiDescription) throws InstrCommException {
        // Aux1 settings are written only when RS232 streaming is available and enabled, an
        // auxiliary command is set, and the settings differ from the live ones.
        if (uiDescription.hasRS232Streaming() && uiDescription.isRS232StreamingEnabled()
                && uiDescription.getStreamSerialAux1Settings().hasAuxilaryCommand()
                && !uiDescription.getStreamSerialAux1Settings().equals(description.getStreamSerialAux1Settings())) {

            StreamSerialAuxilarySettings settings = uiDescription.getStreamSerialAux1Settings();

            if (!writeMapToLogger("streamserial", getSerialAuxiliaryMap(settings), false, true)) {
                return false;
            }

            // The live description gets a new settings object built from the UI one rather than
            // the UI object itself.
            description.setSerialAux1(new StreamSerialAuxilarySettings(uiDescription.getStreamSerialAux1Settings()));

        }
        return true;
    }

    @Override
    protected IL2DownloadThread getRawBinDownloadThread(ICoreInstrument physical, DownloadProperties properties) {
        // Raw binary downloads use the revision-specific download thread.
        return new RevGDataDownloadThread(physical, properties);
    }

    @Override
    protected void startFrontEndDiscovery() {
        description.setHasFrontEndCommunication(true);
        // start the Interrogation thread
        if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
            moduleInterrogationThread = new RevGFEModuleInterrogationThread(this, getPort(), getCommandHandler(),
                    getServer().getFSM());
            moduleInterrogationThread.start();
        }
    }

    /**
     * Builds a shipment template from the live description and attaches a JSON configuration and a
     * PDF record to the Salesforce instrument. The serial ID goes through `Integer.valueOf`, so
     * "040380" is sent as "40380". A failure is logged; if it hits the second attachment, the
     * first stays attached.
     */
    private void storeConfigurationRecordInSF(SFInstrument sfInstrument) {
        try {
            final FileDescription jsonFileDescription = new FileDescription(
                    FileDescription.FileType.SHIPMENT);
            final JsonFileTemplate fileTemplate = JsonCreator.getJsonFileTemplate(description, sfInstrument,
                    jsonFileDescription);
            String fileName = "Shipping configuration.json";
            byte[] bytes = JsonCreator.getJsonBytes(fileTemplate);
            SalesforceManager.attachDocumentToInstrument(String.valueOf(Integer.valueOf(description.getSerialID())),
                    fileName, bytes);

            fileName = "Personality record.pdf";
            bytes = JsonCreator.getShippingRecordBytes(fileTemplate);
            SalesforceManager.attachDocumentToInstrument(String.valueOf(Integer.valueOf(description.getSerialID())),
                    fileName, bytes);
        } catch (IOException | SalesforceException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    protected boolean supportsChannelStatus() {
        return true;
    }

    private boolean updateFreqSensor(L2FreqParosSensor sensor) throws InstrCommException {
        // Calibration coefficients are written first; sensor parameters are written only if that
        // succeeds.
        if (setCalibrationCoefficients(new IL2Calibration[] { sensor.getCalibration() })) {
            return updateSensor(sensor);
        } else {
            return false;
        }
    }

    @Override
    public boolean updateSensor(IL2Sensor sensor) throws InstrCommException {
        // A sensor with no parameters sends nothing and counts as success.
        if (!sensor.getParameters().isEmpty()) {
            return writeMapToLogger("sensor", sensor.getSensorIndex(), sensor.getParameters(), false, true);
        }
        return true;
    }

    @Override
    public boolean updateSensors(IL2Sensor[] sensors) throws InstrCommException {
        // Stops at the first failed write, leaving earlier sensors written. Null entries are
        // skipped. Types other than the two shown send nothing here, but are still cloned into
        // their channel.
        for (IL2Sensor sensor : sensors) {
            if (sensor != null) {
                if (sensor instanceof L2BPRParosSensor) {
                    if (!updateBPRSensor((L2BPRParosSensor) sensor)) {
                        return false;
                    }
                } else if (sensor instanceof L2FreqParosSensor) {
                    if (!updateFreqSensor((L2FreqParosSensor) sensor)) {
                        return false;
                    }
                }

                // Sensor indices are 1-based; the channel keeps a clone, so later edits to the
                // caller's sensor do not reach the description.
                description.getChannels()[sensor.getSensorIndex() - 1].setSensor((IL2Sensor) sensor.clone());
            }
        }

        return true;
    }

    /**
     * The `description` parameter hides the field, so the serial ID and uploaded data come from
     * the passed copy. Only instruments already known to Salesforce are updated; others are
     * skipped silently.
     */
    private void uploadToSF(SFInstrument sfDescription, L2Description description) {
        try {
            if (SalesforceManager.instrumentExists(description.getSerialID())) {
                SFInstrument sfInstrument = new SFInstrument(description, sfDescription);
                SalesforceManager.updateInstrument(sfInstrument);
                storeConfigurationRecordInSF(sfInstrument);
            }
        } catch (SalesforceException e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description uiDescription)
            throws InstrCommException, RBRIllegalArgumentException {
        // The pending memory format is written only when several formats exist and a new one is
        // set, before all other user settings.
        if (description.getSupportedDataFormats().length > 1 && description.hasNewDataFormat()) {
            if (!setNewMemoryFormat(uiDescription.getNewDataFormat())) {
                return false;
            }
        }

        // Simulation and directional sampling go before the base settings; the first failure stops
        // the chain, and earlier writes stay on the logger.
        if (!setSimulationMode(uiDescription) || !setDirectionalSamplingDetails(uiDescription)) {
            return false;
        }

        return super.writeDescriptionToLogger(uiDescription);
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(final L2Description newdescription)
            throws InstrCommException, RBRIllegalArgumentException {
        // Memory is erased before any factory setting is changed.
        eraseMemory();

        // The factory setters run in this fixed order and stop at the first false; everything
        // before it is already on the logger.
        if (!setIDParameters(newdescription) || !setChannels(newdescription) || !setFEBaud(newdescription)
                || !setPowerCapacity(newdescription) || !setAveragePermission(newdescription)
                || !setBurstPermission(newdescription) || !setTidePermission(newdescription)
                || !setWavePermission(newdescription) || !setFastContinuousPermission(newdescription)
                || !setExternalDetails(newdescription) || !setThresholdingPermission(newdescription)
                || !setTwistActivationPermission(newdescription) || !setRegimesPermission(newdescription)
                || !setDirectionalSamplingPermission(newdescription) || !setMemorySize(newdescription)
                || !setUserPeriodLimit(newdescription) || !setPowerSupplyDetails(newdescription)
                || !setSerialDetails(newdescription)) {
            return false;
        }

        if (description.hasRemainingBatteryCapacityCapability()) {
            // The default remaining capacity is 112320000; a 24 Wh capacity doubles it to
            // 224640000. It is set on the live description, then written.
            long remainingCapacity = 112320000;
            if (description.getPowerCapacity().equals(L2Power.Capacity.cap24WH)) {
                remainingCapacity = 224640000;
            }

            description.setRemainingBatteryCapacity(remainingCapacity);
            if (!setRemainingBatteryCapacity(description)) {
                return false;
            }
        }

        // The lock is taken only after every factory write succeeded.
        lockOn();
        return true;
    }

    @Override
    protected boolean writeFETable(final AbstractFEModule module) throws InstrCommException {
        // Modules that need no configuration, have a disabled channel or are multi-slot serial
        // modules are skipped and count as success.
        if (!module.requiresConfiguration()) {
            return true;
        }

        if (module.supportsChannels() && !module.getChannel().isEnabled()) {
            return true;
        }

        if (module.isMultiSlotSerialModule()) {
            return true;
        }

        for (int type : module.getConfigurationTypes()) {
            final char[] data = module.getConfigurationBytes(type);
            // Empty or missing tables are logged and skipped, so the other configuration types are
            // still written.
            if (data == null || data.length == 0) {
                LOG.warn(String.format("Not writing configuration table %d because it has not been setup", type));
                continue;
            }

            writeModuleConfigurationToModuleAddress(module.getAddress(), type, data);

            // With several configuration types, the logger is put to sleep after each table write.
            if (module.hasMultipleConfigurationTypes()) {
                putLoggerToSleep();
            }
        }

        // A voltage module with an enabled channel then sets its channel: automatic gain if it can
        // range, otherwise its read time.
        if (module.getChannel() != null && module.getChannel().isEnabled() && module.isVoltageModule()) {
            int index = module.getChannel().getIndex();
            Map<String, String> map = new HashMap<>();
            if (module.isCapableRanging()) {
                map.put("gain", L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT));
            } else {
                map.put("readtime", Integer.toString(module.getChannel().getReadTime()));
            }
            // If the channel write fails, channel information is re-read so the description
            // matches the logger again.
            if (!writeMapToLogger("channel", index, map, false, true)) {
                readChannelInformation();
                return false;
            }
        }
        return true;
    }

}
