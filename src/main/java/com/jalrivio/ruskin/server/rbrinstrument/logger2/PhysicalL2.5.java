package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.download.DatasetHash;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.TCPIPTransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.WIFITransport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * A class of methods for the CoreInstrument to access and control the RBRinstrument object.
 *
 */
public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

    private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

    /**
     * Internal description
     */
    protected L2Description description;

    protected boolean expectResponseFromSetCommands = true;

    protected boolean hasChanelStatusCommand = false;

    /**
     * Reads each channel from the instrument and stores the channels and their modules in the description.
     * A channel that fails to read is replaced by a default channel.
     */
    private void readChannels(int numbOfChans) {
        List<AbstractFEModule> modules = new ArrayList<>();
        List<L2RuskinChannel> channels = new ArrayList<>();
        L2RuskinChannel chan = null;
        for (int i = 1; i <= numbOfChans; i++) {
            String chanCode = L2ChannelKeyEnum.UNKNOWN.getKey();
            AbstractFEModule mod = null;
            try {
                Map<String, String> responseMap = readMapFromLogger("channel", i, "(.*)\r\n", false, true);
                if (responseMap.containsKey("type")) {
                    chanCode = responseMap.get("type");
                }
                if (responseMap.containsKey("module")) {
                    int address = Integer.parseInt(responseMap.get("module"));
                    // The module is created before the channel so that the channel generators
                    // receive it; every module found is also collected for the description, even
                    // if building the channel afterwards throws.
                    mod = com.jalrivio.ruskin.data.sensors.Module.get(address, Channel.get(chanCode), getFirmwareType(), getFirmwareVersion().toString());
                    modules.add(mod);
                }
                // The channel type decides the builder: derived channels take only their own
                // module, while measured channels also receive the list of modules collected so
                // far.
                if (L2ChannelKeyEnum.get(chanCode).isDerived()) {
                    chan = generateDerivedChannel(responseMap, i, mod);
                } else {
                    chan = generateMeasuredChannel(responseMap, i, mod, modules);
                }
            } catch (Throwable t) {
                LOG.error(t.getMessage());
                chan = new L2RuskinChannel();
                // On failure the placeholder gets index i + 1 and a key built from i + 1, whereas
                // the loop counter i is already the 1-based instrument channel number.
                chan.setKey((Integer.toString(i + 1) + ": " + chan.getName()));
                chan.setIndex(i + 1);
            }
            channels.add(chan);
        }
        description.setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
        description.setChannels(channels.toArray(new L2RuskinChannel[channels.size()]));
    }

    protected void readChannelInformation() throws InstrCommException {

        int numbOfChans = 0;

        try {
            Map<String, String> responseMap = readMapFromLogger("channels", "(.*)\r\n", false, true);

            if (responseMap.containsKey("count")) {
                numbOfChans = Integer.parseInt(responseMap.get("count"));
            }

            if (responseMap.containsKey("latency")) {
                // The instrument reports latency with an "ms" suffix, for example "250ms" becomes
                // 250; a value that is not an integer throws NumberFormatException, which is
                // rethrown as a runtime exception.
                description.setLatency(Integer.parseInt(responseMap.get("latency").replace("ms", "").trim()));
            }

            if (responseMap.containsKey("readtime")) {
                description.setReadingTime(Integer.parseInt(responseMap.get("readtime").replace("ms", "").trim()));
            }

            // With no channels, or no "count" key, the description is given empty arrays rather
            // than left holding stale channels from an earlier read.
            if (numbOfChans == 0) {

                description.setIsCapableChannelStatus(supportsChannelStatus());
                description.setChannels(new L2RuskinChannel[0]);
                description.setConfiguredModules(new AbstractFEModule[0]);

            } else {

                readChannels(numbOfChans);
                
            }

        } catch (RuntimeException e) {
             throw e;
        } catch (Exception e) {
            LOG.error("FAILED TO READ CHANNEL INFO: " + e.getMessage());
            description.setIsCapableChannelStatus(supportsChannelStatus());
            description.setChannels(new L2RuskinChannel[0]);
            description.setConfiguredModules(new AbstractFEModule[0]);
        }

        description.setSystemLatency(description.getLatency());
        description.setSystemConversionDelay(description.getReadingTime());
        // The fetch timeout is a 500 ms base plus the instrument's latency and reading time, for
        // example 500 + 250 + 100 = 850 ms. It is set even when channel information failed to
        // read, using whatever latency and reading time the description already held.
        getCommandHandler().setFetchTimeout(500 + description.getLatency() + description.getReadingTime());
    }
    
    protected double[] readCoefficientsFromMap(String toCheck, Map<String, String> responseMap) {
        ArrayList<Double> arrList = new ArrayList<>();
        int coefIndex = 0;
        // Coefficients are read as toCheck0, toCheck1 and so on until the first missing index, so
        // a gap ends the list. A value that does not parse becomes 0.0 and keeps its position, for
        // example c0=1.5, c1=abc, c2=2 gives [1.5, 0.0, 2.0].
        while (responseMap.containsKey(toCheck + coefIndex)) {
            String coeff = responseMap.get(toCheck + coefIndex);
            try {
                arrList.add(Double.parseDouble(coeff));
            } catch (NumberFormatException e2) {
                arrList.add(0.0);
            }
            coefIndex++;
        }
        return arrList.stream().mapToDouble(Double::doubleValue).toArray();
    }

    protected void readConfirmationDetails() throws InstrCommException {
        try {
            Map<String, String> responseMap = readMapFromLogger("confirmation", "(.*)\r\n");
            if (responseMap.containsKey("state")) {
                description.setHasConfirmation(true);
                expectResponseFromSetCommands = com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(responseMap.get("state"));
                description.setConfirmationEnabled(expectResponseFromSetCommands);

            } else {
                description.setHasConfirmation(false);
                // Without a "state" key the instrument is treated as always confirming set
                // commands.
                expectResponseFromSetCommands = true;
            }

        } catch (InstrCommCommandException e) {
            // Do nothing
        }

    }

    protected void readConnectionInformation() throws InstrCommException {
        if (getTransport() instanceof WIFITransport) {
            description.setLink(Link.WIFI_WIFLY.toString());
        } else if (getTransport() instanceof TCPIPTransport) {
            description.setLink(Link.TCP.toString());
        } else {

            description.setLink(readValueFromLogger("link"));
            // USB links are switched to the maximum baud rate straight after the link is read.
            if (Link.isUSB(description.getLink())) {
                setMaximumBaud();
            }
        }
        // Older L2 firmware, before version 10.508, is read with the baud rate command; newer L2
        // firmware and every other firmware type use the serial details command.
        if ((description.getFirmwareType().equals(FirmwareType.L2))) {
           if(description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.508"))) {
               readBaudRate();
           }else {
               readSerialDetails();
           }
        }else {
               readSerialDetails();
           }
    }

    protected void readContinuousDetails() throws InstrCommException {
        try {
            boolean hasFastContinuous = readPermission("fastcontinuous", "(.*)\r\n");
            description.setHasFastContinuous(hasFastContinuous);
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(hasFastContinuous);
            // This re-reads the allowed state so that "has fast continuous" ends up matching what
            // the description permits.
            description.setHasFastContinuous(description.isFastContinuousAllowed());

        } catch (InstrCommCommandException e) {
            // Exception code 9 marks the instrument as capable without granting the permission;
            // any other command error falls back to the older fast sampling query.
            if (e.getExceptionCode() == 9) {
                description.setCapableFastContinuous(true);
            } else {
                readFastSamplingDetails();
            }
        }
    }

    protected int[] readCorrectionChannelIndices(String toCheck, Map<String, String> responseMap) {
        ArrayList<Integer> arrList = new ArrayList<>();
        int coefIndex = 0;
        int max = description.getChannels().length;
        while (responseMap.containsKey(toCheck + coefIndex)) {
            String coeff = responseMap.get(toCheck + coefIndex);
            try {
                if (coeff.equals("value")) {
                    arrList.add(-1); //indicates raw values, no correction
                } else {
                    int parsed = Integer.parseInt(coeff);
                    // Correction channel numbers are 1-based and must lie within the current
                    // channel count, which means readChannelInformation has to run first; "value",
                    // out-of-range numbers and unparseable entries all map to -1, meaning the raw
                    // value is used.
                    arrList.add(parsed >= 1 && parsed <= max ? parsed : -1);
                }
            } catch (NumberFormatException e2) {
                arrList.add(-1);  //-1 for default, i.e. -- raw
            }
            coefIndex++;
        }
        return arrList.stream().mapToInt(Integer::intValue).toArray();
    }

    protected void readDeployment() throws InstrCommException {
        getLoggingStartTime();
        getLoggingEndTime();
    }
    
    @Override
    public void calculateDeploymentThumbprint() throws InstrCommException {
        // RAWBIN00 data is fingerprinted from its raw data dataset; every other format is
        // fingerprinted from its calibrated header dataset.
        DownloadDatasetType type =  description.getDataFormat().equals(L2DataFormat.RAWBIN00) ? DownloadDatasetType.RAWBIN00_DATA :DownloadDatasetType.CALBIN00_HEADER;
        calculateDeploymentThumbprint(type);
    }

    protected void calculateDeploymentThumbprint(DownloadDatasetType type) throws InstrCommException {
        long hashCode = 0;
        boolean failedLastTransfer = true;
        try {
            // The first 256 characters are hashed, with a 1000 ms timeout. A failed download
            // leaves the hash at 0, which is stored as the thumbprint.
            char[] first256 = Arrays.copyOfRange(downloadCharArray(type.getDataset(), 0, 256, 1000, description.getSerialConnectionSpeed(), failedLastTransfer), 0, 256);
            hashCode = DatasetHash.from(first256);
        } catch (InstrCommException e) {
            LOG.info("Deployment Thumbprint: Instrument has no deployment thumbprint.");
        }
        LOG.info("Deployment Thumbrpint: Thumbprint hash: " + hashCode);
        description.setDeploymentThumbprint(hashCode);
    }

    protected void readDeveloperDetails() throws InstrCommException {
        readSVNVersion();
    }

    protected void readExternalDataDetails() throws InstrCommException {
        readStreamUSBDetails();
        readStreamSerialDetails();
        readOutputFormatDetails();
    }

    protected IL2Calibration[] readFactoryCalibrationInformation() throws InstrCommException {
        IL2Calibration[] calibration = new IL2Calibration[description.getChannels().length];

        try {
            // Calibration is read for instrument channels 1 to n into array slots 0 to n-1; a
            // channel that fails leaves a null entry in its slot.
            for (int channdx = 0; channdx < calibration.length; channdx++) {
                try {
                    calibration[channdx] = readCalibrationInformation(channdx + 1);
                } catch (InstrCommException e) {
                    LOG.error(e.getMessage());
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());

        }

        return calibration;
    }

    protected L2RuskinChannel[] readFactoryChannels() throws InstrCommException {

        L2RuskinChannel[] channels = null;

        try {
            Map<String, String> responseMap = readMapFromLogger("channels", "(.*)\r\n", false, true);

            if (responseMap.containsKey("count")) {

                String tempCount = responseMap.get("count");

                channels = new L2RuskinChannel[Integer.parseInt(tempCount)];

            }

            if (channels == null) {
                return new L2RuskinChannel[0];
            }

            for (int i = 1; i <= channels.length; i++) {

                responseMap = readMapFromLogger("channel", i, "(.*)\r\n", false, true);

                if (responseMap.containsKey("type")) {

                    String channelType = responseMap.get("type");

                    // Channels are numbered from 1 on the instrument
                    channels[i - 1] = new L2RuskinChannel(channelType.toLowerCase(Locale.ROOT));

                    // The key is built from the index held by the new object before setIndex runs,
                    // so the key and the index may disagree; the index is then set to i + 1 rather
                    // than i.
                    channels[i - 1].setKey((channels[i - 1].getIndex() + ": " + channels[i - 1].getName()));
                    channels[i - 1].setIndex(i + 1);

                }

                // A channel with a status but no type leaves channels[i - 1] null, so
                // setStatusBits would throw; the outer catch then returns the partly filled array.
                int statusInfo;
                if (responseMap.containsKey("status")) {

                    String status = responseMap.get("status");
                    try {
                        statusInfo = Integer.parseInt(status);
                    } catch (NumberFormatException e) {
                        // The status may come either as a number or as a name; a name is converted
                        // through ChannelStatus.
                        statusInfo = ChannelStatus.getStatusFromString(status);
                    }

                    hasChanelStatusCommand = true;
                    description.setIsCapableChannelStatus(true);
                    channels[i - 1].setStatusBits(statusInfo);

                }

            }

            return channels;

        } catch (Exception e) {
            return channels;
        }

    }

    protected void readFactoryConfiguration() throws InstrCommException {

        readContinuousDetails();
        readAverageDetails();
        readBurstDetails();
        readWaveDetails();
        readTideDetails();
        readLoggerFeatures();
        readFEBaud();
        readFactoryMemoryInformation();
        readRegimesDetails();

    }

    protected void readFactoryMemoryInformation() throws InstrCommException {
        String size;
        try {
            String memType = readKeyFromLogger("meminfo", "type", "(.*)\r\n", false, true);
            description.setMemoryType(MemoryType.stringToMemoryType(memType));
            // A memory type whose size is 1 has no physical size to query, so it is marked as not
            // capable and the size is not read.
            if (description.getMemoryType().getSize() == 1) {
                description.setIsCapableMemoryPhysicalSize(false);
                return;
            }
        } catch (InstrCommException e) {
            // Not all instrument types have memory type
            return;
        }

        try {
            size = readKeyFromLogger("meminfo", "memoryusersize", "(.*)\r\n", false, true);
            description.setMemoryPhysicalSize(Integer.parseInt(size));
            description.setIsCapableMemoryPhysicalSize(true);
        } catch (Exception e) {
            // Not all instrument types have memory size
        }
    }

    protected void readFactoryPeriodLimit() throws InstrCommException {
        try {
            String response = readKeyFromLogger("sampling", "factoryperiodlimit", "(.*)\r\n", false, true);
            description.setHasFactoryPeriodLimit(true);
            description.setFactoryPeriodLimit(SubSecondPeriod.getRate(Integer.parseInt(response)));
        } catch (InstrCommCommandException e) {
            description.setCapableFastContinuous(true);
            description.allowFastContinuous(false);
            description.setHasFastContinuous(false);
            // The capable flag is set to true just before this line, so the factory limit on this
            // path is always six hertz.
            description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ : SubSecondPeriod.ONE_HZ);
        }
    }

    protected void readFastAverageDetails() throws InstrCommException {
        try {
            boolean hasFastAverage = readPermission("fastaverage", "(.*)\r\n");
            description.setHasFastAverage(hasFastAverage);
            description.setCapableFastAverage(true);
            description.allowFastAverage(hasFastAverage);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastAverage(true);
            } else {
                // Instruments without a fast average command inherit the fast continuous setting,
                // so fast continuous has to be read before this.
                description.setHasFastAverage(description.hasFastContinuous()); // Follow the fast continuous setting
            }
        }
    }

    protected void readFastBurstDetails() throws InstrCommException {
        try {
            boolean hasFastBurst = readPermission("fastburst", "(.*)\r\n");
            description.setHasFastBurst(hasFastBurst);
            description.setCapableFastBurst(true);
            description.allowFastBurst(hasFastBurst);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastBurst(true);
            } else {
                description.setHasFastBurst(description.hasFastContinuous()); // Follow the fast continuous setting
            }
        }
    }

    protected void readFastSamplingDetails() throws InstrCommException {
        try {
            Map<String, String> responseMap = readMapFromLogger("fastsampling", "(.*)\r\n");

            description.setCapableFastContinuous(true);

            if (responseMap.containsKey("state")) {
                description.setHasFastContinuous(true);
                description.allowFastContinuous(true);
            }

            description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
            description.setFactoryPeriodLimit(SubSecondPeriod.SIX_HZ);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastContinuous(true);
                description.setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
                description.setFactoryPeriodLimit(SubSecondPeriod.SIX_HZ);
            } else {
                // On instruments without any fast sampling command, only the RBRsolo is allowed
                // fast continuous, at two hertz; all others are held to one hertz.
                description.setHasFastContinuous(description.getModel().equals(Model.RBRSOLO));
                description.setCapableFastContinuous(false);
                description.allowFastContinuous(description.getModel().equals(Model.RBRSOLO));
                description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.TWO_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
                description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.TWO_HZ : SubSecondPeriod.ONE_HZ);
            }
        }
    }

    protected void readFastTideDetails() throws InstrCommException {
        try {
            boolean hasFastTide = readPermission("fasttide", "(.*)\r\n");
            description.setCapableFastTide(true);
            description.setHasFastTide(hasFastTide);
            description.allowFastTide(hasFastTide);
        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastTide(true);
            } else {
                description.setHasFastTide(description.hasFastContinuous());  // Follow the fast continuous setting
            }
        }
    }

    protected void readFastWaveDetails() throws InstrCommException {
        try {
            boolean hasFastWave = readPermission("fastwave", "(.*)\r\n");
            description.setCapableFastWave(true);
            description.allowFastWave(hasFastWave);
            description.setHasFastWave(hasFastWave);

        } catch (InstrCommCommandException e) {
            if (e.getExceptionCode() == 9) {
                description.setCapableFastWave(true);
            } else {
                description.setHasFastWave(description.hasFastContinuous());  // Follow the fast continuous setting
            }
        }
    }

    protected void readFEBaud() throws InstrCommException {
        try {
            description.setFEBaud(Integer.parseInt(readValueFromLogger("febaud")));
            description.setHasFEBaud(true);
        } catch (InstrCommCommandException e) {
            // Not all instruments have this command
        }
    }

    @Override
    public char[] readFEConfigurationTable(int channelIndex, int location) throws RBRErrorException {

        char[] table = null;

        try {

            // Locking on the command handler keeps the request and its binary reply together, so
            // no other command can interleave with them.
            synchronized (getCommandHandler()) {

                lockOff();

                String response = getCommandHandler().readBinaryFEModuleReturnedLength(channelIndex, location, "(.*)\r\n");

                if (response == null) {
                    LOG.error("No response to ranging table request");
                    getCommandHandler().purgeRX();
                    throw new RBRErrorException("No response to ranging table request");
                }
                LOG.info("    RESPONSE: " + response);
                String[] responseParts = response.split(" ");
                try {
                    // The byte count is the last space-separated word of the response; two more
                    // bytes than that count are read after the table.
                    int numOfBytesReturned = Integer.parseInt(responseParts[responseParts.length - 1]);
                    table = getCommandHandler().readFixedLengthCharArrayFromRXBuffer(numOfBytesReturned + 2, getCommandHandler().getGeneralTimeout(), true);
                } catch (NumberFormatException e) {
                    LOG.error(e.getMessage());
                }

            }

        } catch (InstrCommException e) {

            LOG.error(e.getMessage());
        }

        return table;

    }

    protected void readGatingDetails() throws InstrCommException {

        readThresholdingDetails();
        readTwistActivationDetails();

    }

    protected void readHardwareRevisionDetails() throws InstrCommException {

        try {
            Map<String, String> responseMap = readMapFromLogger("hwrev", "(.*)\r\n");

            if (responseMap.containsKey("pcb")) {
                String pcbVersion = responseMap.get("pcb");
                description.setPCBVersion(pcbVersion);
            } else {
                description.setPCBVersion("C"); // No PCB version in the response
            }

            if (responseMap.containsKey("cpu")) {
                description.setCPUVersion(responseMap.get("cpu"));
                description.setCPUVersion(description.getCPUVersion());
            }
        } catch (InstrCommCommandException e) {
            readOldHWRev();
        }
    }

    /**
     * Reads the value of a key for an indexed item from the instrument, without permit or lock off.
     */
    protected String readKeyFromLogger(String command, int channelNumber, String key, String receiveExpression) throws InstrCommException {

        return readKeyFromLogger(command, channelNumber, key, receiveExpression, false, false);

    }

    /**
     * Reads the value of a key for an indexed item from the instrument and returns it parsed from the response.
     * @param command
     * @param channelNumber
     * @param key
     * @param receiveExpression
     * @param needsPermit
     * @param needsLockOff
     * @return the parsed value
     * @throws InstrCommException if the lock off or permit fails
     */
    protected String readKeyFromLogger(String command, int channelNumber, String key, String receiveExpression, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {

        synchronized (getCommandHandler()) {

            // The lock off is done before the permit; if either one fails, the command is never
            // sent.
            if (needsLockOff && !lockOff() || needsPermit && !permit(command)) {
                throw new InstrCommException(String.format("Failed to send command %s", command));
            }

            String response = getCommandHandler().readValueFromLogger(command, channelNumber, key, receiveExpression);

            // The echoed command text, command, channel and key separated by spaces, is given so
            // that the value can be picked out of the response.
            return getCommandHandler().parseValueFromResponse(command + " " + channelNumber + " " + key, response);

        }

    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression) throws InstrCommException {

        return readKeyFromLogger(command, key, receiveExpression, false, false);

    }

    /**
     * Reads the value of a key from the instrument using the default receive expression.
     *
     * @param command
     * @param key
     * @param needsPermit
     * @param needsLockOff
     * @return the parsed value
     */
    protected String readKeyFromLogger(String command, String key, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {
        return readKeyFromLogger(command, key, "(.*)\r\n", needsPermit, needsLockOff);
    }

    protected String readKeyFromLogger(String command, String key, String receiveExpression, boolean needsPermit, boolean needsLockOff)
            throws InstrCommException {

        synchronized (getCommandHandler()) {

            if (needsLockOff && !lockOff() || needsPermit && !permit(command)) {
                throw new InstrCommException(String.format("Failed to send command %s", command));
            }

            String response = getCommandHandler().readValueFromLogger(command, key, receiveExpression);

            return getCommandHandler().parseValueFromResponse(command + " " + key, response);

        }

    }

    /**
     * Method to collect all the information for the Logger object from the instrument:
     * settings, calibration, memory, power, battery, deployment, sampling and altitude details.
     */
    @Override
    public void readLoggerDetails() throws InstrCommException {

        // Settings and channel information are read before the rest, because later steps depend on
        // the description they fill in, such as the data format used for the thumbprint.
        readSettings();
        readCalibrationInformation();
        readMemoryInformation();

        readMemoryFormatInformation();

        readPowerInformation();

        readRemainingBatteryCapacity();


        readDeployment();
        // The thumbprint is taken after the deployment times have been read, and it uses the data
        // format loaded by the settings.
        calculateDeploymentThumbprint();
        readSamplingDetails();
        readAltitudeDetails();
    }

    public void readLoggerFeatures() throws InstrCommException {

        readExternalDataDetails();
        readGatingDetails();

    }
}
