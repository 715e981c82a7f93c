/*
 * Drives a generic sensor through the Solo2-rt logger command path, adapting how streaming, memory
 * format, sensor details and logging state are read and written to the sensor's own command set.
 * Setup reads the customer settings in a fixed order and, in factory runtime mode, also reads
 * factory details and starts front-end interrogation. Writes compare a UI description with the
 * current one and send only the changes, and the current description is updated only after a write
 * succeeds. Turning streaming or logging on resets the streamer's last-now date and the connection
 * time, either at once or through the initializeConnectionTime flag that setLoggingEnabled checks.
 * Changing the memory format writes the new type, erases memory and reboots, then waits until the
 * instrument is connected again.
 */
package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.sensors.odo.ModuleInterrogationThread;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2rt;
import com.jalrivio.ruskin.server.solo2.Solo2DataDownloadThread;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericSensorModel extends PhysicalSolo2rt {

    private static final Logger LOG = Logger.getLogger(GenericSensorModel.class);

    /**
     * Standard baud list, used when the firmware is not newer than
     * LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT.
     */
    private static final int[] SUPPORTED_BAUD_RATES = BaudUtility.DEFAULT_SENSOR_GEN2_BAUDS_ARRAY;
    /**
     * Extended baud list, used only for firmware newer than
     * LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT.
     */
    private static final int[] SUPPORTED_BAUD_RATES_EXTENDED = BaudUtility.DEFAULT_SENSOR_GEN3_BAUDS_ARRAY;

    /**
     * The boundary version itself still gets the standard list, because the test uses isNewerThan.
     */
    private static final FirmwareVersion LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT = FirmwareVersion.of("1.070");

    /**
     * This constructor does not set the supported connection speeds; only the constructor that
     * takes an id map picks a baud list.
     */
    public GenericSensorModel(ITransport _transport) {
        super(_transport);
    }

    public GenericSensorModel(ITransport _transport, Map<String, String> id) {
        super(_transport, id);

        // Relies on the superclass constructor having already filled the firmware version from the
        // id map.
        if (getFirmwareVersion().isNewerThan(LAST_FW_VERSION_WITH_STANDARD_BAUD_SUPPORT))
            description.setSerialSupportedConnectionSpeeds(SUPPORTED_BAUD_RATES_EXTENDED);
        else
            description.setSerialSupportedConnectionSpeeds(SUPPORTED_BAUD_RATES);
    }

    @Override
    public void enableStreaming(boolean enable) throws InstrCommException {
        // Drops pending received bytes and buffered samples so data from the old streaming state
        // cannot mix with the new one.
        purgeReceiver();
        clearStreamingBuffer();

        if (enable) {
            // On enable, the streamer's reference date is reset to the minimum logger time before
            // the connection time is set up again, so timestamps start fresh.
            streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
            initializeConnectionTime();
        }

        // Whether a reply is awaited depends on expectResponseFromSetCommands; the boolean result
        // is ignored here.
        writeStateToLogger("stream", enable, expectResponseFromSetCommands);

    }

    @Override
    protected Map<String, String> getBSLMap(String _path, int _FW_FACTORY_MAJOR_VERSION, String _FW_MINOR_VERSION) {
        // Holds a single "fwtype" entry with the major version in decimal, the key that
        // setFirmwareType reads.
        Map<String, String> map = new HashMap<String, String>();
        map.put("fwtype", Integer.toString(_FW_FACTORY_MAJOR_VERSION));
        return map;
    }

    //For Sensors with undefined sensors on a channel, get the default sensor
    protected IL2Sensor getDefaultSensor(int tempChannelNo, L2ChannelKeyEnum channel, String channelLabel) {
        // The base version has no default, so readSensorInformation returns null for a channel
        // whose sensor cannot be read.
        return null;
    }

    @Override
    public synchronized InstrumentState getInstrumentState() throws InstrCommException {
        // If we're erasing return the erasing state 
        if (lifecycle.isErasingMemory()) {
            // Erasing is checked first, so it takes priority over an initialising state and over a
            // fresh status query.
            LOG.info("ERASING");
            return L2State.getErasingState();
        }

        // If we're in the process of initializing return the current initializing state
        if (lifecycle.isInitialising() && lifecycle.getState() != null) {
            // A cached initialising state is returned only when one has been set; otherwise the
            // code falls through and queries the instrument.
            return lifecycle.getState();
        }

        // The "status" reply is parsed into a state and cached in lifecycle before it is returned.
        lifecycle.setState(L2State.getState(readValueFromLogger("status", false, true)));

        return lifecycle.getState();
    }

    @Override
    protected int getMemoryValue(String key) throws InstrCommException {
        // Returns 0 when the key is missing, when the value is negative, or when meminfo gets no
        // reply (which is logged).
        int value = 0;
        try {
            // The pattern captures the rest of the reply line as the value for the key.
            Map<String, String> map = readMapFromLogger("meminfo", key,  "(.*)\r\n", false, true);
            if (map.get(key) == null) // if there is no value for key
                return 0;
            // A value that is not a number throws NumberFormatException, which is not caught here.
            value = Integer.parseInt(map.get(key));
            if(value < 0)
                return 0;
        } catch (InstrCommException e) {
            LOG.error("No response to meminfo " + key);
        }
        return value;
    }

    @Override
    public long getMemoryUsed(DownloadDatasetType type) throws InstrCommException {
        // The dataset type is ignored, so every type reports the same "used" byte count.
        return getMemoryValue("used");
    }

    /**
     * Connection information is read first, then streaming, features, sampling, channels,
     * calibration and settings, in that order.
     */
    protected void readCustomerSettings() throws InstrCommException {
        readConnectionInformation();
        readExternalDataDetails();
        readFeatures();
        readSamplingDetails();
        readChannelInformation();
        readCalibrationInformation();
        readSettings();
    }

    @Override
    protected void readExternalDataDetails() throws InstrCommException {
        try {
            // A successful "stream" query alone marks the sensor as able to stream, even if the
            // reply has no "state" key.
            Map<String, String> responseMap = readMapFromLogger("stream", "(.*)\r\n");
            description.setCapableSerialStreaming(true);
            if (responseMap.containsKey("state")) {
                String bool = responseMap.get("state");
                description.setIsRS232StreamingEnabled(State.isEnabled(bool));
                description.enableSerialStreaming(description.isRS232StreamingEnabled());
                description.allowSerialStreaming(true);
                // allowSerialStreaming was just set to true, so hasRS232Streaming also becomes
                // true here.
                description.setHasRS232Streaming(description.isSerialStreamingAllowed());
            }
        } catch (InstrCommCommandException e) {
            // A command error with code 9 still counts as able to stream; every other code means
            // not able. All streaming flags are cleared in both cases.
            description.setCapableSerialStreaming(e.getExceptionCode() == 9);
            description.setHasRS232Streaming(false);
            description.setIsRS232StreamingEnabled(false);
            description.allowSerialStreaming(false);
        }
    }

    /**
     * Empty by default, so readCustomerSettings reads no features unless a subclass overrides it.
     */
    protected void readFeatures() throws InstrCommException {};

    @Override
    protected void readMemformatNewType() throws InstrCommException {
        super.readMemformatNewType();
        // After reading, the pending new format is made equal to the current one, so a later write
        // sees no change unless the UI sets one.
        description.setNewDataFormat(description.getDataFormat());
    }

    @Override
    protected void readMemformatSupport() throws InstrCommException {
        try {
            L2DataFormat[] formatList;
            // The supported list is split on a comma and a space, so a reply "X, Y" gives two
            // entries.
            String[] supportedFormats = readKeyFromLogger("memformat", "support", "(.*)\r\n", false, true).split(", ");
            formatList = new L2DataFormat[supportedFormats.length];
            for (int i = 0; i < supportedFormats.length; i++) {
                formatList[i] = L2DataFormat.stringToL2DataFormat(supportedFormats[i]);
            }
            description.setSupportedDataFormats(formatList);
            if (description.getDataFormat() == null){
                // Only used when no current format was read; an empty reply still gives one entry
                // from the split.
                description.setDataFormat(formatList[0]); //fall back to the first supported format if no data format is found
            }
        } catch (InstrCommCommandException e) {
        }
        // Runs even when the support query failed with a command error, keeping the new format
        // equal to the current one.
        description.setNewDataFormat(description.getDataFormat());
    }

    @Override
    protected IL2Sensor readSensorInformation(int tempChannelNo, AbstractFEModule feModule, String channelLabel) {
        Map<String, String> sensorParams;

        try {
            // Queries the sensor for this channel; a non-empty map builds a GenericSensor, while
            // an empty map or a communication failure falls back to the default.
            sensorParams = readMapFromLogger("sensor", tempChannelNo, "(.*)\r\n", false, true );
                if (!sensorParams.isEmpty())
                    return new GenericSensor(sensorParams, tempChannelNo, channelLabel);
        } catch (InstrCommException e) {
        }

        // Uses the channel key of the front-end module to pick the fallback sensor.
        return getDefaultSensor(tempChannelNo, feModule.getChannel().getChannel(), channelLabel);
    }

    @Override
    protected void readSystemInformation() throws InstrCommException {
        // Only the confirmation details are read for system information.
        readConfirmationDetails();
    }

    @Override
    public boolean resetBatteryCounter() throws InstrCommException {
        // Sends no command and always reports success.
        return true;
    }

    @Override
    protected void setFirmwareType(Map<String, String> map) {
        // The power scheme is always set to REGULAR, whatever the firmware type is.
        description.setPowerScheme(PowerScheme.REGULAR);
        if (map.containsKey("fwtype")) {
            // "fwtype" is parsed as an int; if the key is missing, the type falls back to SOLO_2.
            description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(map.get("fwtype"))));
        } else {
            description.setFirmwareType(FirmwareType.SOLO_2);
        }
    };

    @Override
    public void setLoggingEnabled(boolean enable) throws InstrCommException{
        if (enable) { // If enabling

            // Goes through getInstrumentState, so an erase in progress is reported as the erasing
            // state.
            InstrumentState currentState = getInstrumentState();

            // If logging is already enabled, nothing is sent again; if an erase is also in
            // progress, an exception is thrown instead of a silent return.
            if (currentState.isEnabled()) { // If already enabled and not erasing, do nothing
                if (currentState.isErasing()) {
                    throw new InstrCommBusyException("Erasing memory"); // throwing here so UI doesnt think logging has just started
                }
                return;
            }

            // Old streamed samples are cleared before logging starts, so they are not mixed with
            // samples from the new run.
            clearStreamingBuffer();
            startInstrument();
        } else {
            // Disabling does not touch the initializeConnectionTime flag; it is checked below in
            // both cases.
            stopInstrument();
        }

        // The flag is set by startInstrument or by enabling streaming through a description write.
        if (initializeConnectionTime) {
            streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
            initializeConnectionTime();
        }
    }

    protected boolean setNewDataFormat(L2DataFormat format) throws InstrCommException {

        Map<String, String> map = new HashMap<String, String>();
        // The value sent is the name of the enum constant.
        map.put("newtype", format.name());

        if (!map.isEmpty()) {
            // The data format in the description is only updated if the write succeeds. This
            // method returns false if the write fails.
            if (writeMapToLogger("memformat", map, expectResponseFromSetCommands, false, true)) {
                description.setDataFormat(format);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean setNewMemoryFormat(L2DataFormat memoryFormat) throws InstrCommException {

        // If writing the new type fails, memory is not erased and the instrument is not rebooted.
        if (!setNewDataFormat(memoryFormat) ){
            return false;
        }
        eraseMemory();
        reboot();
        // Polls every 500 ms until the instrument reconnects after the reboot; an interrupt is
        // logged and polling goes on.
        while (!isConnected()){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage());
            }
        }
        return true;
    }

    private boolean setNewMemoryFormat(L2Description uiDescription) throws InstrCommException {
        // If the requested format matches the current one, nothing is written and nothing is
        // erased.
        if (description.getDataFormat().equals(uiDescription.getNewDataFormat()))
            return true;
        return setNewMemoryFormat(uiDescription.getNewDataFormat());
    }

    @Override
    protected boolean setRS232StreamingEnabled(boolean enable) throws InstrCommException {
        // Sends the same "stream" command as enableStreaming, but without purging or resetting the
        // connection time.
        return writeStateToLogger("stream", enable, expectResponseFromSetCommands);
    }

    @Override
    protected boolean setRS232StreamingEnabled(L2Description uiDescription) throws InstrCommException {
        // Writes only when the UI description has streaming and the enabled state differs;
        // otherwise the call succeeds without a write.
        if (uiDescription.hasRS232Streaming() && (description.isRS232StreamingEnabled() != uiDescription.isRS232StreamingEnabled())) {
            boolean success = setRS232StreamingEnabled(uiDescription.isRS232StreamingEnabled());

            if (!success)
                return false;

            description.setIsRS232StreamingEnabled(uiDescription.isRS232StreamingEnabled());

            // Enabling through this path sets the flag that makes setLoggingEnabled restart
            // connection timing.
            if (uiDescription.isRS232StreamingEnabled())
                initializeConnectionTime = true;

        }
        return true;
    }

    @Override
    public boolean setTime(long time) throws RBRIllegalArgumentException, InstrCommException {
        // The connection time is set up again only after the superclass has set the clock
        // successfully.
        if (super.setTime(time)) {
            initializeConnectionTime();
            return true;
        }

        return false;
    }

    @Override
    protected synchronized void setup() throws InstrCommException {

        // An unsupported instrument gets no reads, and streamed data is left as it was.
        if (isSupported()) {
            readCustomerSettings();
            checkFirmwareUpgradability();

            // Factory stuff
            if (RuntimeOptions.isFactory()) {
                // Factory-only reads: period limit, system, memory and memory format information,
                // then front-end interrogation.
                readFactoryPeriodLimit();
                readSystemInformation();
                readMemoryInformation();
                readMemoryFormatInformation();
                startFEInterrogation();
            }

            // We don't want to be ignoring data once we are connected
            streamer.setIgnoreStreamedData(false);

        }
    };

    @Override
    public synchronized void startDownload(DownloadProperties downloadProperties) throws InstrCommException, InstrMemoryEmptyException {

        // The total to download is set to the current used memory before it is compared with the
        // earlier progress.
        downloadProperties.setNumberOfBytesToDownload(getMemoryUsed());

        int bytesDownloaded = 0;
        // Only an incremental download counts bytes already fetched; otherwise it starts from 0.
        if (downloadProperties.isIncremental())
            bytesDownloaded = downloadProperties.getNumBytesPreviousDownloaded(DownloadDatasetType.RAWBIN00_DATA);

        // When the counts match (for example 4096 used and 4096 fetched before), nothing is
        // downloaded and the existing file is opened asynchronously.
        if (bytesDownloaded == downloadProperties.getNumberOfBytesToDownload()) {
            // Set Download Data Manager to the downloaded state. ie no further downloading required.
            // The loading and setting of the working file is done asynchronously.
            downloader.setStopDownloading(true);
            LoadFileAction loadFileAction = new LoadFileAction();
            loadFileAction.openFileAsync(downloadProperties.getFilePath(), true);
            return;
        }

        // A transport that cannot change baud turns off variable baud rates for this download.
        if (!getTransport().supportsVariableBaud())
            downloadProperties.setSupportsVariableBaudRates(false);

        // The download itself runs on the downloader with a Solo2 download thread.
        downloader.start(new Solo2DataDownloadThread(this, downloadProperties));
    }

    //The different channels' FE module is setup. Different L2 have different FEModules & rates
    protected void startFEInterrogation() {
        // A new interrogation thread is created only if none exists or the previous one is no
        // longer interrogating.
        if (moduleInterrogationThread == null || !moduleInterrogationThread.isInterrogatingFEModules()) {
            moduleInterrogationThread = new ModuleInterrogationThread(this, this.getPort(),
                    this.getCommandHandler(),
                    serverLoggerModel.getFSM());
            moduleInterrogationThread.start();
        }
    }

    private void startInstrument() throws InstrCommException {
        // Marks memory as erasing so that getInstrumentState reports the erasing state while
        // enable-and-erase runs.
        lifecycle.setErasingMemory(true);
        // Up to three attempts; a memory error erases memory and retries, and any other
        // communication error stops at once with a wrapped exception.
        int attemptsRemaining = 3;
        while (attemptsRemaining > 0) {
            synchronized (getCommandHandler()) {
                try {
                    String enableResponse;

                    // The start time is the current wall-clock time converted to logger time and
                    // formatted for the command.
                    enableResponse = getCommandHandler().sendEnableAndEraseWithStartTime("(.*)\r\n",
                            TimeUtils.formatInstantForLogger2(epochToLogger(System.currentTimeMillis())));

                    // The enable value is parsed first from the text starting at "enable", and
                    // from the whole reply if that value is not an enabled state.
                    String enableStatus = enableResponse.substring(enableResponse.indexOf("enable"));
                    enableStatus = getCommandHandler().parseValueFromResponse("enable", enableStatus);
                    if (!L2State.getState(enableStatus).isEnabled())
                        enableStatus = getCommandHandler().parseValueFromResponse("enable", enableResponse);

                    // Success sets the flag so that setLoggingEnabled resets the connection time
                    // afterwards.
                    initializeConnectionTime = true;

                    return;
                } catch (InstrCommMemoryException e) {
                    //An erase may have been incomplete so the enable fails.
                    //If so, just retry after eraseMemory()
                    eraseMemory();
                    attemptsRemaining--;
                    continue;

                } catch (InstrCommException e) {
                    LOG.error(e.getMessage(), e);
                    throw new InstrCommException("Failed to enable logger: " + e.getMessage());
                } finally {
                    // Runs after every attempt, including ones that retry, so the erasing flag is
                    // cleared each time.
                    lifecycle.setErasingMemory(false);
                }
            }
        }
        // Reached only after all three attempts ended in memory errors.
        throw new InstrCommException("Failed to enable logger: memory error");
    }

    @Override
    public void switchRTToCustomerMode() throws InstrCommException {
        // Holds the command handler lock so that no other command can interleave with the sequence
        // of writes and reboots.
        synchronized (getCommandHandler()) {

            L2Description description = null;

            try {
                // Changes are made on a copy; the live description changes only through the
                // successful writes below.
                description = this.description.copy();

                //get the elapsedPeriod of the highest sampling frequency
                SubSecondPeriod period = description.getSupportedSamplingRates()[description.getSupportedSamplingRates().length - 1];
                description.setLoggingSamplingPeriod(period.getPeriod());

                if (description.hasWaves()) {
                    description.setSamplingMode(SamplingMode.WAVE);
                    description.setBurstingCount(512); //Default wave burst count
                    // Interval in ms is the whole seconds the burst needs, plus one; for example
                    // 512 samples at 8 per second gives (64 + 1) * 1000 = 65000.
                    description.setBurstingInterval((description.getBurstingCount() / (long) period.getSamplesPerSecond() + 1) * 1000);
                } else if (description.hasTides()) {
                    description.setSamplingMode(SamplingMode.TIDE);
                    // Ten seconds of samples, so the interval below works out to (10 + 1) * 1000 =
                    // 11000 ms.
                    description.setBurstingCount(period.getSamplesPerSecond() * 10); //10 seconds. A stub number.
                    description.setBurstingInterval((description.getBurstingCount() / (long) period.getSamplesPerSecond() + 1) * 1000);
                } else {
                    description.setSamplingMode(SamplingMode.CONTINUOUS); //Sub second continuous
                }

                //enable RS232 streaming
                description.setIsRS232StreamingEnabled(true);
                // Customer mode streams at 9600 baud.
                description.setSerialConnectionSpeed(9600);

                // The base write, the streaming change and the memory format change must all
                // succeed before the format switch below.
                if (!writeDescriptionToLogger(description))
                    throw new InstrCommException("Failed to write customer mode description");

                //switch to memformat none and restart
                switch (description.getDataFormat()) {
                // RAWBIN00 memory is erased first, then switched to NONE and rebooted; a format
                // that is already NONE skips the first erase, and other formats are left as they
                // are.
                case RAWBIN00:
                    eraseMemory(); //clear memory. Old file is gone
                    if (!setNewMemoryFormat(L2DataFormat.NONE))
                        break;
                    this.reboot(true);
                    break;
                case NONE:
                    if( !setNewMemoryFormat(L2DataFormat.NONE) )
                        break;
                    this.reboot(true);
                    break;

                default:
                    break;
                }
            } catch (RBRIllegalArgumentException e1) {
                // An illegal argument is logged and swallowed, but communication exceptions still
                // propagate to the caller.
                LOG.error(e1.getMessage());
            }
        }
    }

    @Override
    public boolean updateSensors(IL2Sensor[] sensorList) throws InstrCommException {
        // Null entries are skipped; the loop stops at the first sensor that fails to update,
        // leaving earlier ones applied.
        for (IL2Sensor sensor : sensorList) {
            if (sensor != null) {
                if (!updateSensor(sensor))
                    return false;
                // Sensor indexes are 1-based, and a clone is stored so the caller's object is not
                // shared with the description.
                description.getChannels()[sensor.getSensorIndex() - 1].setSensor((IL2Sensor) sensor.clone());
            }
        }
        return true;
    }

    @Override
    public boolean writeDescriptionToLogger(L2Description description) throws InstrCommException, RBRIllegalArgumentException {
        // Short-circuit order: the base write, then streaming, then memory format; a failing step
        // skips the steps after it.
        if( super.writeDescriptionToLogger(description)
                && setRS232StreamingEnabled(description)
                && setNewMemoryFormat(description) )
            return true;
        return false;
    }

    @Override
    public boolean writeFactoryDescriptionToLogger(L2Description description) throws InstrCommException, RBRIllegalArgumentException {
        // Streaming is turned off before the factory parameters are written, and each later step
        // runs only if the earlier one succeeded.
        enableStreaming(false);

        if (setIDParameters(description)
                && setChannels(description)
                && setUserPeriodLimit(description)
                && setSerialConnectionSpeed(description))
            return true;
        return false;
    }

}
