package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.DefaultCalibrationCoefficients;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
    private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
    private static final String EMPTY_TABLE_REPORTED = Messages.RBRPhysicalLogger_EMPTY_TABLE_REPORTED;
    private static final String RETRIEVING_TABLE = Messages.RBRPhysicalLogger_RETRIEVING_TABLE;
    private static final String SUCCESS_TABLE_READ = Messages.RBRPhysicalLogger_SUCCESS_TABLE_READ;
    protected String containerKey = "NO_CONTAINER";
    private String model;
    private String serialID;
    protected Integer[] capabilities = null;
    private String firmwareString;
    private FirmwareVersion firmwareVersion;
    protected String[] channels;
    private char[] channelAddress;
    private Integer instrSamplePeriod;
    private Short state;
    private String metaTable;
    private String instrumentIDString;
    private char[] modem_configuration_table = null;
    private volatile boolean enablingLogger = false;
    private volatile boolean metatableActionComplete = false;
    private volatile boolean finishedErasingMemory = false;
    private RetrieveMetaTableThread retrieveMetaTableThread;
    private StoreMetaTableThread storeMetaTableThread;
    private ConfigureMetaTableThread configureMetaTableThread;
    private IPortIO portIO;
    private Boolean isConnectedViaNetwork;
    protected SerialInstrumentDataDownloadThread downloadThread = new SerialInstrumentDataDownloadThread(this);
    public RBRCommandHandler commandhandler;
    private ITransport transport;
    private long mostRecentCalDate;
    private Integer minimumIntegerSamplingPeriod;
    private Integer instrSampleConversationDelay;
    private Integer instrSampleLatency;
    private ArrayList<String> metaTableRetrievalStatusMessages;
    private final ArrayList<InstrEquippedModuleInfo> modules = new ArrayList<>();

    @Override
	public Double[] getCondCorrCoefficients() throws InstrCommException, InstrCapabilityUnsupportedException {
        // The spare storage area exists only from protocol level 8 on. The capabilities table must
        // already be loaded, or this dereference fails.
        if (this.capabilities[Caps.RSCOMM.Address()] < 8) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs.");
        }
        char[] cCoefs = null;
        Double[] dCoefs = new Double[4];
        try {
            cCoefs = this.commandhandler.command_R_CharArray("0600");
        }
        catch (InstrCommNullReturnException e) {
            // Only a micro-salinometer accepts an empty coefficient area and gets four zeros.
            // Every other model reports it as an unsupported capability.
            if (this.isMicroSalinometer()) {
                LOG.error((Object)"No cond cor coefficients found. Returning zeros..");
                return new Double[]{0.0, 0.0, 0.0, 0.0};
            }
            throw new InstrCapabilityUnsupportedException("Instrument supports spare storage area, but cond corr coeffs are not found within.");
        }
        catch (InstrCommException e) {
            throw e;
        }
        // Each coefficient is a double stored as 8 bytes, least significant byte first
        int coefIndex = 0;
        while (coefIndex < 4) {
            long bits = 0L;
            // Seeds the high bits with the byte at offset +1 of this coefficient's slot. The loop
            // then shifts all 64 bits out past the top, so this seed never reaches the result.
            bits = (byte) cCoefs[coefIndex * 8 + 1];
            int byteIndex = 7;
            // Walks bytes 8 down to 1 of the slot, shifting each into the low end. This makes byte
            // 8 the most significant and byte 1 the least, so the coefficient at index k reads
            // chars k*8+1 through k*8+8. A reply shorter than 33 chars throws
            // ArrayIndexOutOfBoundsException.
            while (byteIndex >= 0) {
                bits = bits << 8;
                // The mask keeps a sign-extended byte from setting all the high bits. For example,
                // 0xFF becomes 0x00000000000000FF, not -1.
                bits |= (long)(255 & (byte) cCoefs[coefIndex * 8 + byteIndex + 1]);
                --byteIndex;
            }
            dCoefs[coefIndex] = Double.longBitsToDouble(bits);
            ++coefIndex;
        }
        return dCoefs;
    }

    @Override
	public final Integer getConnectionSpeed() {
        Integer baud = null;
        // Over a network link the transport's own baud is not the instrument's, so the factory
        // default is read from the instrument instead. If that read fails, the transport value is
        // used as a fallback.
        if (this.capabilities != null && this.capabilities[Caps.RSCOMM.Address()] != null && this.isConnectedViaNetwork.booleanValue()) {
            try {
                baud = this.getFactoryDefaultConnectionSpeed().getBaud();
            }
            catch (InstrCommException e) {
                LOG.error((Object)e.getMessage());
                baud = ((RS232Transport)this.transport).getBaud();
            }
        } else {
            baud = ((RS232Transport)this.transport).getBaud();
        }
        return baud;
    }

    @Override
	public String getContainerKey() {
        return this.containerKey;
    }

    @Override
	public final synchronized double[] getDefaultCalibrationCoefficients(int index) {
        try {
            String channel = this.channels[index];
            LOG.error((Object)channel);
            // Optode oxygen channels pick a coefficient set based on the firmware of the module at
            // this channel's address. Newer firmware uses the suffixed key. If no module matches,
            // OTHERS is returned.
            if ((channel.equals((Object)ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()) || channel.equals((Object)ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())) && this.modules.size() > 0) {
                InstrEquippedModuleInfo module;
                int i = 0;
                while (i < this.modules.size()) {
                    module = this.modules.get(i);
                    Integer address = (int) this.channelAddress[index];
                    if (module.getAddress() == address.intValue()) {
                        if (!module.getFirmwareVersion().isOlderThan(Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH)) {
                            return DefaultCalibrationCoefficients.coeffsOfSuffix((String)(channel + Version.OPTODE_DEFAULT_CALIBRATION_COEFFICIENT_VERSION_SWITCH));
                        }
                        return DefaultCalibrationCoefficients.coeffsOfSuffix((String)channel);
                    }
                    ++i;
                }
                return DefaultCalibrationCoefficients.OTHERS.getCoefficients();
            }
            return DefaultCalibrationCoefficients.coeffsOfSuffix((String)channel);
        }
        catch (Exception e) {
            return DefaultCalibrationCoefficients.OTHERS.getCoefficients();
        }
    }

	public final String getDNSSDResource() {
        return "_rbrinstrument._tcp";
    }

    @Override
	public final synchronized double getDownloadProgress() throws InstrCommException {
        double result = this.downloadThread.getDownloadProgress();
        return result;
    }

    @Override
	public final synchronized Integer getDownloadSecondsRemaining() throws InstrCommException {
        return this.downloadThread.reportDownloadSecondsRemaining();
    }

    @Override
	public final synchronized Baudrates getFactoryDefaultConnectionSpeed() throws InstrCommException {
        Baudrates baud = null;
        char[] chars = null;
        try {
            chars = this.commandhandler.command_R_CharArray("0300");
        }
        catch (InstrCommException e) {
            throw e;
        }
        try {
            // The first byte of register 0300 encodes the factory baud as one hex digit. If the
            // value cannot be mapped, the method returns null.
            String str = RBRUtilities.toHexStringLeadingZeros(chars[0], 1);
            baud = Baudrates.hexStringToBaudrate(str);
        }
        catch (RBRIllegalArgumentException e) {
            e.printStackTrace();
        }
        return baud;
    }

    @Override
	public final String getFirmwareString() {
        return this.firmwareString;
    }

    @Override
	public final FirmwareVersion getFirmwareVersion() {
        return this.firmwareVersion;
    }

    @Override
	public String getFrontEndCard(int moduleAddress) throws InstrCommNullReturnException {
        String response = this.commandhandler.internalBusCommand_SendModuleInfo(moduleAddress);
        InstrEquippedModuleInfo moduleInfo = null;
        if (response != null) {
            try {
                moduleInfo = new InstrEquippedModuleInfo(moduleAddress, response.toCharArray());
                LOG.error((Object)("FOUND: " + response + " - " + moduleInfo.getAddress() + "  " + moduleInfo.getType() + "   " + moduleInfo.getFirmwareVersion()));
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error((Object)e.getMessage(), (Throwable)e);
                return "";
            }
        } else {
            throw new InstrCommNullReturnException("No card present at address");
        }
        return moduleInfo.getKey();
    }

    @Override
	public final synchronized Integer getHighRateSamplingFrequency() throws InstrCapabilityUnsupportedException, InstrCommException {
        if (!this.hasAveraging()) {
            LOG.debug((Object)"This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        // Families are told apart from the WAVES and HI_RATE capabilities, checked in this order.
        // The last branch is reached only when WAVES is 0 and HI_RATE is 0 — but the first branch
        // already caught WAVES==0 with HI_RATE>0, so only unexpected combinations reach the final
        // throw.
        if (this.capabilities[Caps.WAVES.Address()] == 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) {
            LOG.debug((Object)"This is a TGR family instrument. Its High Rate Sampling Frequency for averaging is fixed to 4Hz");
            return 4;
        }
        if (this.capabilities[Caps.WAVES.Address()] > 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) {
            Integer hr = null;
            String msg = null;
            try {
                LOG.error((Object)"** this will be slow...");
                msg = this.commandhandler.command_I5();
                hr = RBRUtilities.hexStringLSFirstToInteger(msg, "RAT\r\n");
            }
            catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Cannot identify instrument class");
            }
            LOG.debug((Object)("This is a TWR family instrument: HR = " + hr + " (msg = " + msg + ")"));
            // A reported rate of zero is replaced with the 4 Hz default, so callers never divide
            // by zero.
            if (hr == 0) {
                LOG.error((Object)"HR was reported as ZERO ******** - returning 4 instead");
                hr = 4;
            }
            return hr;
        }
        if (this.capabilities[Caps.HI_RATE.Address()] == 0) {
            LOG.debug((Object)"This is a XR family instrument: HR = 6");
            return 6;
        }
        LOG.error((Object)"Cannot identify instrument class");
        throw new InstrCommException("Error: Cannot identify instrument class.");
    }

    @Override
	public Integer[] getInstrumentAttachedModules() throws RBRIllegalArgumentException, InstrCommException {
        LOG.error((Object)"BROKEN THIS CODE WHILE REFACTORING");
        return null;
    }

    @Override
	public final char[] getInstrumentChannelAddresses() {
        // Returns copies so that callers cannot change the instrument's channel tables.
        return this.channelAddress.clone();
    }

    @Override
	public final Object[] getInstrumentChannels() {
        return this.channels.clone();
    }

    @Override
	public String getInstrumentIDString() throws InstrCommException {
        // The ID string is read from the instrument once and cached for later calls.
        if (this.instrumentIDString == null) {
            this.instrumentIDString = this.readIDString();
        }
        return this.instrumentIDString;
    }

    @Override
	public final String getInstrumentName() {
        return String.valueOf(this.model) + " " + this.serialID.toString();
    }

    @Override
	public final Integer getInstrumentSampleConversionDelay() {
        return this.instrSampleConversationDelay;
    }

    @Override
	public final Integer getInstrumentSampleLatency() {
        return this.instrSampleLatency;
    }

    @Override
	public final synchronized RBRInstrumentState getInstrumentState() throws InstrCommException {
        short hexvalue = this.getInstrumentStateValue();
        return RBRInstrumentState.hexToState(hexvalue);
    }

    @Override
	public final synchronized String getInstrumentStateString() throws InstrCommException {
        try {
            if (this.isSupported()) {
                if (!this.enablingLogger) {
                    this.state = RBRUtilities.stateStringToShortArgument((String)this.commandhandler.command_T());
                } else {
                    // Reuses the same fixed 7F status so that getInstrumentStateValue and this
                    // method report the same state while the logger is being enabled.
                    this.state = RBRUtilities.stateStringToShortArgument((String)"Logger status 7F\r\n");
                }
            } else {
                this.state = 1025;
            }
            String value = RBRInstrumentState.toRBRStateToString(this.state);
            return value;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + this.state);
        }
    }

    @Override
	public final synchronized Short getInstrumentStateValue() throws InstrCommException {
        try {
            String state = this.commandhandler.command_T();
            if (this.isSupported()) {
                // While the logger is being enabled, a "7F" status is reported whatever the
                // instrument says. When the real reply differs from 7F, erasing is treated as
                // finished.
                if (this.enablingLogger) {
                    if (!state.equals((Object)"Logger status 7F\r\n")) {
                        this.finishedErasingMemory = true;
                        state = "Logger status 7F\r\n";
                    } else {
                        this.finishedErasingMemory = false;
                    }
                }
                return RBRUtilities.stateStringToShortArgument((String)state);
            }
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + this.state);
        }
        catch (InstrCommException e) {
            throw e;
        }
        // This code is returned for instruments this class does not support.
        // getInstrumentStateString uses the same value, so both methods agree.
        return 1025;
    }

    @Override
	public final long getLastHeardFrom() {
        return this.transport.getLastHeardFrom();
    }

    @Override
	public final long getLastSpokenTo() {
        return this.transport.getLastSpokenTo();
    }

    @Override
	public final synchronized long getLoggingEndTime() throws InstrCommException {
        String instrString = null;
        try {
            instrString = this.commandhandler.command_E();
            return RBRUtilities.convertRBRStringToDate(instrString, false);
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + instrString);
        }
    }

    @Override
	public final synchronized Integer getLoggingSamplingPeriod() throws InstrCommException {
        String instrString = null;
        try {
            instrString = this.commandhandler.command_C();
            this.instrSamplePeriod = RBRUtilities.convertRBRSampleRateStringtoDate(instrString);
            return this.instrSamplePeriod;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response from instrument: " + instrString);
        }
    }

    @Override
	public final synchronized long getLoggingStartTime() throws InstrCommException {
        String instrString = null;
        try {
            long results;
            instrString = this.commandhandler.command_D();
            long l = results = RBRUtilities.convertRBRStringToDate(instrString, false);
            return l;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException("Garbled response: " + instrString);
        }
    }

    @Override
	public final Integer getMemoryCapacity() {
        Integer value = null;
        try {
            // Any failure, such as capabilities not being loaded yet, is logged and gives null
            // instead of throwing.
            value = Caps.MemoryCapacity(this.capabilities) - this.getMemoryHeaderLength();
        }
        catch (Exception e) {
            LOG.error((Object)e.getMessage());
        }
        return value;
    }

    @Override
	public final Integer getMemoryFree() throws InstrCommException {
        // This subtracts Integer values, so it throws NullPointerException if getMemoryCapacity
        // failed and returned null.
        return this.getMemoryCapacity() - this.getMemoryUsed();
    }

    @Override
	public final Integer getMemoryHeaderLength() {
        int headerlen = this.capabilities[Caps.HEADERBYTES.Address()];
        return headerlen;
    }

    @Override
	public final synchronized Integer getMemorySamplesStored() throws InstrCommException {
        StackTraceElement[] e = new Exception().getStackTrace();
        LOG.debug((Object)("Called by: " + e[1].getMethodName()));
        Integer num = 0;
        try {
            // The sample count is the bytes used, less the header, divided by three bytes per
            // channel per sample. For example, 1000 bytes after the header with 4 channels gives
            // 1000/12 = 83; integer division drops the partial sample.
            num = (RBRUtilities.hexStringLSFirstToInteger(this.commandhandler.command_G(), "CDP\r\n") - this.capabilities[Caps.HEADERBYTES.Address()]) / (3 * this.channels.length);
        }
        catch (RBRIllegalArgumentException e1) {
            throw new InstrCommException(e1.getMessage());
        }
        LOG.debug((Object)("Number of samples in memory: " + num));
        return num;
    }

    @Override
	public final String getMemoryType() {
        return Caps.MemoryType(this.capabilities);
    }

    @Override
	public final synchronized Integer getMemoryUsed() throws InstrCommException {
        try {
            int used = RBRUtilities.hexStringLSFirstToInteger(this.commandhandler.command_G(), "CDP\r\n") - this.capabilities[Caps.HEADERBYTES.Address()];
            // The pointer can report less than the header length on an empty memory, so the result
            // is clamped at zero rather than returned negative.
            return used < 0 ? 0 : used;
        }
        catch (RBRIllegalArgumentException e) {
            throw new InstrCommException(e.getMessage());
        }
    }

    @Override
	public String getMetaTable() {
        return this.metaTable;
    }

    @Override
	public String getMetaTable(String channel) throws InstrCommException {
        String[] resultsArray = null;
        StringBuilder results = new StringBuilder();
        // The channel number is padded to two digits, so "3" is sent as "03".
        if (channel.length() < 2) {
            channel = "0" + channel;
        }
        resultsArray = this.commandhandler.command_IX04(channel);
        if (resultsArray != null) {
            if (resultsArray.length > 1) {
                String[] stringArray = resultsArray;
                int n = resultsArray.length;
                int n2 = 0;
                while (n2 < n) {
                    String element = stringArray[n2];
                    results.append(element).append("\r\n");
                    ++n2;
                }
                // Everything before the first '<' is dropped. If no '<' is present, the table
                // becomes empty.
                while (results.length() > 0 && results.charAt(0) != '<') {
                    results.deleteCharAt(0);
                }
                this.metaTable = results.toString();
                this.metaTableRetrievalStatusMessages.add(SUCCESS_TABLE_READ);
            } else {
                results.append(resultsArray[0]).append("\r\n");
                // The instrument sends two more bytes after a one-line empty reply. They are
                // consumed here so they do not corrupt the next command's reply.
                results.append(this.portIO.readFixedLength(2, 1500, true));
                this.metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                this.metaTable = "";
            }
        } else {
            String r = this.portIO.readFixedLength(2, 1500, true);
            if (r != null) {
                this.metaTableRetrievalStatusMessages.add(EMPTY_TABLE_REPORTED);
                results.append(EMPTY_TABLE_REPORTED);
            }
            LOG.error((Object)EMPTY_TABLE_REPORTED);
        }
        // This is set on every path, including the empty-table paths, so a waiting thread is
        // always released.
        this.metatableActionComplete = true;
        return results.toString();
    }

    @Override
	public String getMetaTableStatus() {
        StringBuilder status = new StringBuilder();
        // "Retrieving" is added only when every metatable thread is absent, or is still running
        // and has posted nothing yet. Repeated calls during that window append it again.
        if ((this.retrieveMetaTableThread == null || this.retrieveMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty()) && (this.storeMetaTableThread == null || this.storeMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty()) && (this.configureMetaTableThread == null || this.configureMetaTableThread.isAlive() && this.metaTableRetrievalStatusMessages.isEmpty())) {
            this.metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);
        }
        int i = 0;
        while (i < this.metaTableRetrievalStatusMessages.size()) {
            status.append(this.metaTableRetrievalStatusMessages.get(i));
            status.append("\r\n");
            ++i;
        }
        return status.toString();
    }

    @Override
	public final Integer getMinimumIntegerSamplingPeriod() {
        return this.minimumIntegerSamplingPeriod;
    }

    @Override
	public Double getMinimumWinVersionRequired() throws InstrCapabilityUnsupportedException, InstrCommException {
        if (!this.hasMinimumWinVersionRequired()) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support the feature: Minimum RBR Windows s/w Version Required ");
        }
        Double version = 0.0;
        String instrString = null;
        try {
            instrString = this.commandhandler.command_IW();
        }
        catch (InstrCommNullReturnException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommNoAnswerException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommUnknownCommandException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommBusyException e) {
            throw new InstrCommException(e.toString());
        }
        catch (InstrCommIOException e) {
            throw new InstrCommException(e.toString());
        }
        // Expects a reply like "M.mm", where the digit at 0 is the major version and positions 2
        // to 3 are the minor version. For example, "1.05" gives 1.05.
        String subStrMajVer = instrString.substring(0, 1);
        String subStrMinVer = instrString.substring(2, 4);
        version = (double)Integer.parseInt(subStrMajVer) + (double)Integer.parseInt(subStrMinVer) / 100.0;
        return version;
    }

    @Override
	public final String getModel() {
        return this.model;
    }

    @Override
	public Integer getModemActiveLevel() {
        // Bit 0 of configuration byte 4 is the active level and bit 1 the inactive level. The
        // table must be loaded before either getter is called.
        return this.modem_configuration_table[4] & 1;
    }

    @Override
	public Integer getModemBackPorch() {
        // The delay is two bytes, high byte first as [3][2]. The raw count is multiplied by 5, so
        // bytes 0x01,0x00 give 256*5 = 1280.
        return ((short)this.modem_configuration_table[3] << 8 | (short)this.modem_configuration_table[2] & 255) * 5;
    }

    @Override
	public Integer getModemFrontPorch() {
        // This uses the same layout as the back porch, read from bytes [1][0]. The low byte is
        // masked so a char above 0x7F cannot sign-extend into the high byte.
        return ((short)this.modem_configuration_table[1] << 8 | (short)this.modem_configuration_table[0] & 255) * 5;
    }

    public Integer getModemInactiveLevel() {
        return (short)this.modem_configuration_table[4] >> 1 & 1;
    }

    /**
     * Only the first of the digits 4, 5, 6 or 7 found in the mode is considered. Every occurrence
     * of that digit is swapped with its pair (4 and 5, 6 and 7).
     */
    protected String getModifiedMode(String mode) {
        if (mode.contains((CharSequence)"4")) {
            mode = mode.replaceAll("4", "5");
        } else if (mode.contains((CharSequence)"5")) {
            mode = mode.replaceAll("5", "4");
        } else if (mode.contains((CharSequence)"6")) {
            mode = mode.replaceAll("6", "7");
        } else if (mode.contains((CharSequence)"7")) {
            mode = mode.replaceAll("7", "6");
        }
        return mode;
    }

    @Override
	public long getMostRecentCalibrationTime() {
        return this.mostRecentCalDate;
    }

    @Override
	public final Integer getNumberOfInstrumentChannels() {
        LOG.debug((Object)("Number of instrument channels: " + this.channels.length));
        return this.channels.length;
    }

}
