package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.logger3.AttitudeSelfCalibrationUtility;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportService;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {
    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);
    protected static final Logger INSTRUMENT_LOG = Log4JLogger.getInstrumentLogger();
    protected final InstrumentTransport transport = new InstrumentTransport();
    protected final InstrumentDownloader downloader = new InstrumentDownloader();
    protected L2Description description;
    protected int timetillsleep ;
    protected boolean expectResponseFromSetCommands = true;
    protected final InstrumentStreamer streamer = new InstrumentStreamer();
    protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
    protected final InstrumentLock instrumentLock = new InstrumentLock();
    protected AbstractModuleInterrogationThread moduleInterrogationThread;
    protected boolean isUpgradingFEFirmware = false;
    private AttitudeSelfCalibrationUtility utility;
    protected static final Character TAB = '\t';

    protected long getSyncTime() {
        // Attempts to synchronise the logger time and system time.
        // It is not possible to get 100% accuracy but by waiting
        // until just before the next second, less the time the command
        // takes to send, we should be able to get close

        long syncTime;
        long delay;

        // *** Time to jump to
        // Make the synctime one second after the current real time
        syncTime = (TimeUtils.getCurrentTimeInSecond() + 1L) * 1000L;

        // get how long we want to wait for before sending the command.
        delay = TimeUtils.getMillisToNextSecond();

        // generate a minimum wait (i.e. the time taken to transmit the command, at least 10ms)
        double bytesPerSecond = description.getSerialConnectionSpeed() / 10d;
        // At 9600 baud this is 960 bytes per second, so 54 bytes take about 56 ms; at 115200 baud
        // the 54-byte estimate falls to 4 ms and the 10 ms floor applies instead.
        int transmissionTime = Math.max(10, (int) (54D / bytesPerSecond * 1000));
        if (Link.isUSB(description.getLink()))
            transmissionTime = 10;

        // wait for the transmission time LESS than the required time
        delay = delay - transmissionTime;

        // if we had a period of less than transmission time left, we need to advance another second and start again.
        if (delay < 0) {
            // Sleeping past the current second boundary before recursing means the retry sees a
            // fresh second with a full delay ahead, so the recursion ends after one extra round in
            // practice.
            delay(transmissionTime);
            // The retry computes a new syncTime; the one computed above is stale and must not be
            // returned.
            return getSyncTime();
        }

        // Wait until the command has to be sent
        delay(Math.max(1, (long) delay));
        // The caller must send the set-time command right after this returns; any extra work in
        // between shifts the logger clock by that amount.
        return syncTime;
    }

    /**
     * Interruption is logged and swallowed, so the sleep may end early and the interrupt flag is
     * left cleared.
     */
    private static void delay(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public long getTime() throws InstrCommException {
        // The logger's "now" is in its local offset; loggerToEpoch converts it using the
        // configured UTC offset before it is cached.
        streamer.setLastNowDate(loggerToEpoch(TimeUtils.parseInstantFromLogger2(readValueFromLogger("now"))));
        // Reading the clock also refreshes the lock key, which is why lockOn and lockOff call
        // getTime when the key is still zero.
        updateLockKey();
        return streamer.getLastNowDate();
    }

    @Override
    public long getTimeOfLastStreamedSample() {
        return streamer.getLastStreamedSampleDate();
    }

    public int getTimeTillSleep() {
        return timetillsleep;
    }

    @Override
    public ITransport getTransport() {
        return transport.getTransport();
    }

    public int getTransportBaud() {
        return transport.getTransportBaud();
    }

    public IPortIO getTransportIO() {
        return transport.getTransportIO();
    }

    public String getTransportName() {
        return transport.getTransportName();
    }

    public TransportService getTransportService() {
        return transport.getTransportService();
    }

    FirmwareVersion getTruncatedMaxFirmwareVersion() throws FirmwareException {
        return description.getFirmwareType().getMaximumSupportedVersion().getTruncatedVersion();
    }

    FirmwareVersion getTruncatedFirmwareVersion() throws FirmwareException {
        return description.getFirmwareVersion().getTruncatedVersion();
    }


    protected Map<String, String> getTwistActivationMap(L2TwistActivationInformation twistActivation) {
        Map<String, String> map = new HashMap<>();
        map.put("state", com.jalrivio.ruskin.data.logger2.commandset.State.getState(twistActivation.isEnabled()));
        return map;
    }

    @Override
    public int getWifiConnectionSpeed() {
        return description.getWifiConnectionSpeed();
    }

    @Override
    public void initialise() {
        // Initialising is set true first so other code sees the instrument as busy while setup
        // runs; it is cleared on every path below, including failure.
        lifecycle.setInitialising(true);
        try {
            LOG.info("Instrument: " + description.getModelName() + " " + getFirmwareString() + " " + description.getSerialID() + " connected");
            getTransportService().addTransportControl(this);
            getServer().instrumentFound();
            // Unsupported instruments skip setup and server initialisation but are still reported
            // and logged below.
            if (isSupported()) {
                setup();
                lifecycle.setInitialising(false);
                getServer().initialize();
            }
            logLoggerInformation();
        } catch (InstrCommException e) {
            lifecycle.setErrorMessage(e.getMessage());
            LOG.error(lifecycle.getErrorMessage(), e);
            // Marking the failure makes isSupported return false from now on, so later checks
            // treat this instrument as unsupported.
            lifecycle.setFailToInterrogate(true);
            try {
                // The server is still initialised after a failure so it leaves the found state; a
                // second failure here is only logged.
                getServer().initialize();
            } catch (InstrCommException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
        lifecycle.setInitialising(false);

        // Runs after initialisation whether or not the instrument was supported or interrogation
        // failed.
        uploadMissingSalesforceCalibrations();
    }

    @Override
    public void initializeDownloadBuffer() {
        downloader.initializeDownloadBuffer();
    }


    @Override
    public boolean isConnected() {
        try {
            // While front-end firmware is being upgraded the id query is skipped and the
            // instrument is reported connected without contacting it.
            if (!isUpgradingFEFirmware) {
                // Any exception, including a timeout or a parse failure, is taken as disconnected.
                parseIDCommand(readMapFromLogger("id", "(.*)\r\n", 500, 1));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isConnectedViaNetwork() {
        return transport.isConnectedViaNetwork();
    }

    @Override
    public boolean isDeveloperVersion() {
        return description.isDeveloperVersion();
    }

    @Override
    public boolean isDownloading() {
        return downloader.isDownloading();
    }

    @Override
    public boolean isErasingMemory() {
        return lifecycle.isErasingMemory();
    }

    protected boolean isFactory() {
        return RuntimeOptions.isFactory();
    }

    protected boolean isFsmPaused() {
        return getServer().isFsmPaused();
    }

    protected boolean isDeveloper() {
        return RuntimeOptions.isDeveloper();
    }

    @Override
    public final boolean isFullSpeedDownload() {
        return downloader.isFullSpeedDownload();
    }

    @Override
    public boolean isInterrogatingFEModules()
    {
        if (moduleInterrogationThread != null) {
            return moduleInterrogationThread.isAlive();
        }
        else{
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        // Checks run in order: unknown firmware type, firmware older than the minimum for that
        // type, then a failed interrogation.
        if (description.getFirmwareType().equals(FirmwareType.UNKNOWN))
            return false;
        else if (description.getFirmwareVersion().isOlderThan(description.getFirmwareType().getMinimumSupportedVersion()))
            return false;
        else if (lifecycle.isFailToInterrogate())
            return false;
        else
            return true;
    }

    @Override
    public boolean isUpgradingFirmware() {
        return isUpgradingFEFirmware;
    }

    @Override
    public boolean isVirgin() {
        // An instrument counts as virgin if it has no measured channels or its model is still the
        // default.
        if (description.getMeasuredChannels().length != 0 && !description.getModel().equals(Model.DEFAULT)) {
            return false;
        } else {
            return true;
        }
    }

    protected void killLockMonitor() {
        instrumentLock.killMonitor();
    }

    protected boolean lock() throws InstrCommException {
        // Synchronising on the command handler keeps the compare-and-set and the lock command
        // together, so two callers cannot both send lock.
        synchronized (getCommandHandler()) {
            // Only the caller that flips the flag from false to true sends the command; other
            // callers just read the current state.
            if (instrumentLock.compareAndSetLocked(false, true)) {
                String response = getCommandHandler().lockCommands(expectResponseFromSetCommands);
                // When set commands give no reply, the lock is assumed taken; otherwise it holds
                // only if the logger reports the lock as enabled.
                boolean flag = !expectResponseFromSetCommands || com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(getCommandHandler().parseValueFromResponse("lock", response));
                instrumentLock.setLocked(flag);
            }
            return instrumentLock.isLocked();
        }
    }

    protected boolean lockOff() throws InstrCommException {
        if (instrumentLock.getLockKey() == 0)
            getTime();
        try {
            return unlock(instrumentLock.getLockKey());
        } catch (InstrCommException e) {
            LOG.error("Failed to unlock the device...trying again");
            // The retry re-reads the clock to refresh a key that may have gone stale; a second
            // failure is thrown to the caller.
            getTime();
            return unlock(instrumentLock.getLockKey());
        }
    }

    protected boolean lockOn() throws InstrCommException {
        if (instrumentLock.getLockKey() == 0) {
            getTime();
        }
        if (lock()) {
            // The monitor is stopped once the lock is held, so it will not act on a lock this
            // method now owns.
            instrumentLock.killMonitor();
        }
        return instrumentLock.isLocked();
    }

    protected long loggerToEpoch(long time) {
        return TimeUtils.loggerToEpoch(time, description.getParameters().getOffsetFromUTC());
    }

    private void logUnsupportedInstrumentInformation(Logger log) {
        if (isSupported()) {
            return;
        } else {
            // Centres the title in an 80-column banner: (80 - 32) / 2 gives 24 '=' on each side.
            int count = (80 - "  FOUND UNSUPPORTED INSTRUMENT  ".length()) / 2;
            final StringBuilder builder = new StringBuilder(4096);

            builder.append(System.lineSeparator());
            for (int i = 0; i < count; i++) {
                builder.append("=");
            }
            builder.append("  FOUND UNSUPPORTED INSTRUMENT  ");
            // Pads from the end of the title to column 80, so an odd remainder would go to the
            // right side.
            for (int i = (count + "  FOUND UNSUPPORTED INSTRUMENT  ".length()); i < 80; i++) {
                builder.append("=");
            }
            builder.append(System.lineSeparator());

            builder.append("| ").append("\t").append("TRANSPORT: ").append(getTransportName()).append(System.lineSeparator());
            builder.append("| ").append("RUSKIN: ").append(System.lineSeparator());
            builder.append("| ").append("\t").append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append(System.lineSeparator());
            builder.append("| ").append("LOGGER: ").append(System.lineSeparator());
            builder.append("| ").append("\t").append("  MODEL: ").append(getModel()).append(System.lineSeparator());
            builder.append("| ").append("\t").append(" SERIAL: ").append(getSerialID()).append(System.lineSeparator());
            builder.append("| ").append("\t").append("VERSION: ").append(getFirmwareVersion()).append(System.lineSeparator());

            for (int i = 0; i < 80; i++) {
                builder.append("-");
            }

            log.info(builder.toString());
        }
    }

    private void generateConnectionEvent() {
        RuskinInstrumentUsageManager.createConnectionEvent(description, streamer.getLastNowDate(), lifecycle.getState().getEnglishMessage());
    }

    protected void logLoggerInformation() {
        generateConnectionEvent();
        if (!isSupported())
            logUnsupportedInstrumentInformation(INSTRUMENT_LOG);
        else {
            logSupportedInstrumentInformation(INSTRUMENT_LOG);
        }
    }

    protected void logSupportedInstrumentInformation(Logger log) {
        final StringBuilder builder = new StringBuilder(4096);
        try {
            builder.append("\r\n");
            builder.append("^^^^^^^^^^^^^^^").append(" FOUND INSTRUMENT: ").append(getTransportName()).append("^^^^^^^^^^^^^^^").append("\r\n");

            builder.append("-- RUSKIN --").append("\r\n");
            builder.append(TAB).append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append("\r\n");
            builder.append("-- LOGGER --").append("\r\n");
            builder.append(TAB).append("MODEL: ").append(getModel()).append("\r\n");
            builder.append(TAB).append("SERIAL: ").append(getSerialID()).append("\r\n");
            builder.append(TAB).append("VERSION: ").append(getFirmwareVersion()).append("\r\n");
            // getTime talks to the logger and may throw; that and any other checked exception
            // drops the whole report and logs only the message.
            builder.append(TAB).append("CLOCK: ").append(TimeUtils.formatInstantWithOffset(getTime(), getOffsetFromUTC())).append("\r\n");
            builder.append(TAB).append("STATE: ").append(getInstrumentState().getEnglishMessage()).append("\r\n");

            builder.append("-- SCHEDULE --").append("\r\n");
            builder.append(TAB).append("START: ").append(TimeUtils.formatInstantWithOffset(description.getLoggingStartTime(), getOffsetFromUTC())).append("\r\n");
            builder.append(TAB).append("END: ").append(TimeUtils.formatInstantWithOffset(description.getLoggingEndTime(), getOffsetFromUTC())).append("\r\n");
            // Thresholding is reported only for instruments that are neither Gen 3.5 nor Gen 4;
            // those only report twist activation or none.
            if ((!description.isGen35()) && (!description.isGen4())) {
                if (description.getThresholdingInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.THRESHOLDING.getName()).append("\r\n");
                else if (description.getTwistActivationInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.TWIST_ACTIVATION.getName()).append("\r\n");
                else
                    builder.append(TAB).append("GATE: ").append(GateCondition.NONE.getName()).append("\r\n");
            } else {
                if (description.getTwistActivationInformation().isEnabled())
                    builder.append(TAB).append("GATE: ").append(GateCondition.TWIST_ACTIVATION.getName()).append("\r\n");
                else
                    builder.append(TAB).append("GATE: ").append(GateCondition.NONE.getName()).append("\r\n");
            }

            builder.append(TAB).append("MODE: ").append(description.getSamplingMode().name()).append("\r\n");
            // Cases are SamplingMode ordinals
            switch (description.getSamplingMode().ordinal()) {
                case 0:
                    builder.append(TAB).append("PERIOD: ").append(description.getLoggingSamplingPeriod()).append("\r\n");
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    builder.append(TAB).append("PERIOD: ").append(description.getLoggingSamplingPeriod()).append("\r\n");
                    builder.append(TAB).append("BST COUNT: ").append(description.getBurstingCount()).append("\r\n");
                    builder.append(TAB).append("BST INTVL: ").append(description.getBurstingInterval()).append("\r\n");
                    break;

                case 6:
                    for (final RegimeConfiguration regime : description.getRegimesSamplingSchedule().getRegimes()) {
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Period: ").append(regime.getSamplingPeriod()).append("\r\n");
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Boundary: ").append(regime.getBoundary()).append("\r\n");
                        builder.append(TAB).append("REGIME ").append(regime.getIndex()).append(" Bin size: ").append(regime.getBinSize()).append("\r\n");
                    }
                    break;

                default:
                    break;
            }
            if ((!description.isGen35()) && (!description.isGen4())) {
                if (description.getThresholdingInformation().isEnabled()) {
                    builder.append(TAB).append("THRESHOLD CHANNEL: ").append(description.getThresholdingInformation().getChannelIndex()).append("\r\n");
                    builder.append(TAB).append("THRESHOLD INTERVAL: ").append(description.getThresholdingInformation().getInterval()).append("\r\n");
                    // Locale.ENGLISH keeps a '.' decimal separator whatever the host locale.
                    String value = String.format(Locale.ENGLISH, "%2.04f", description.getThresholdingInformation().getValue());
                    builder.append(TAB).append("THRESHOLD VALUE: ").append(value).append("\r\n");
                }
            }

            if (description.isUVAntifoulingModuleAvailable()) {
                final ModuleUVAntifouling uvParameters = description.getUVAntifoulingModule();
                builder.append("-- UV ANTIFOULING -- ").append("\r\n");
                builder.append(TAB).append("Scheduled: ").append(uvParameters.isScheduled()).append("\r\n");
                builder.append(TAB).append("Duration: ").append(uvParameters.getDuration()).append("\r\n");
                builder.append(TAB).append("Interval: ").append(uvParameters.getInterval()).append("\r\n");
                builder.append(TAB).append("Operating time: ").append(TimeUtils.formatTimeForValveDuration(uvParameters.getOperatingTime())).append("\r\n");
            }

            builder.append("-- MEMORY--").append("\r\n");
            builder.append(TAB).append("USED: ").append(getMemoryUsed()).append("\r\n");
            builder.append(TAB).append("FORMAT: ").append(description.getDataFormat().name()).append("\r\n");
            builder.append("-- POWER --").append("\r\n");
            builder.append(TAB).append("INTERNAL: ").append(String.valueOf(description.getInternalPower())).append("V").append("\r\n");
            builder.append(TAB).append("EXTERNAL: ").append(String.valueOf(description.getExternalPower())).append("V").append("\r\n");

            builder.append("-- LINK --").append("\r\n");
            builder.append(TAB).append("TYPE: ").append(description.getLink()).append("\r\n");
            // The baud rate is printed only for serial links, where it is meaningful.
            if (Link.getLink(description.getLink()).equals(Link.SERIAL))
                builder.append(TAB).append("BAUD: ").append(description.getSerialConnectionSpeed()).append("\r\n");

            builder.append("-- CHANNELS --").append("\r\n");
            final L2RuskinChannel[] temp = description.getChannels();
            final int totalChannel = temp.length;
            if (totalChannel > 0) {
                for (int i = 0; i < totalChannel; i++) {
                    builder.append(TAB).append("CHANNEL ").append((i + 1)).append(" ").append(temp[i].getName()).append(" (").append(temp[i].getTypeKey()).append(")").append("\r\n");
                }
            }


            builder.append("-- CALIBRATION --").append("\r\n");
            L2RuskinChannel channels[] = description.getChannels();
            for (L2RuskinChannel channel : channels) {
                IL2Calibration calibration = channel.getCalibration();
                StringBuilder coefString = new StringBuilder("DATE: ");
                // Every channel is assumed to have a calibration; a null one throws here and,
                // being a runtime exception, is rethrown below.
                coefString.append(TimeUtils.formatInstantForUTC(calibration.getCalibrationTime()));
                if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
                    for (int k = 0; k < calibration.getCoreCoefficients().length; k++) {
                        coefString.append(", c").append(k).append(": ").append(calibration.getCoreCoefficients()[k]);
                    }
                }
                if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length > 0) {
                    for (int k = 0; k < calibration.getCorrectionCoefficients().length; k++) {
                        coefString.append(", x").append(k).append(": ").append(calibration.getCorrectionCoefficients()[k]);
                    }
                }
                if (calibration.getCorrectionChannelIndices() != null && calibration.getCorrectionChannelIndices().length > 0) {
                    for (int k = 0; k < calibration.getCorrectionChannelIndices().length; k++) {
                        coefString.append(", n").append(k).append(": ").append(calibration.getCorrectionChannelIndices()[k]);
                    }
                }
                builder.append(TAB).append("CHANNEL ").append(calibration.getChannelIndex()).append(": ").append(coefString.toString()).append("\r\n");
            }

            builder.append("^^^^^^^^^^^^^^^").append(" END OF LOGGER INFORMATION ").append("^^^^^^^^^^^^^^^").append("\r\n");

            INSTRUMENT_LOG.info(builder.toString());

        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown rather than swallowed by the catch below.
            throw e;
        } catch (final Exception e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void openAttitudeSelfCalibrationUtility(final int address) {
        utility = new AttitudeSelfCalibrationUtility(this, address);
    }

    public boolean orderChannels(List<Integer> addresses) throws InstrCommException {
        // Unboxing fails on a null element of the list.
        return orderChannels(addresses.stream().mapToInt(i -> i).toArray());
    }

    protected boolean orderChannels(int[] addresses) throws InstrCommException {

        StringBuilder addressOrdered = new StringBuilder();

        for (int address : addresses) {
            // Addresses are joined with single spaces, e.g. [3, 1, 2] becomes "3 1 2" after
            // trimming; an empty array sends an empty string.
            addressOrdered.append(Integer.toString(address)).append(" ");
        }

        if (!writeChannelOrderToLogger(addressOrdered.toString().trim())) {
            // On a rejected write the channel information is read back, so the local view matches
            // what the logger actually holds.
            readChannelInformation();
            return false;
        } else
            return true;
    }

}
