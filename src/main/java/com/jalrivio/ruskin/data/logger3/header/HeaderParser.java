/*
 * Decodes a logger's binary header into configuration values that the IHeaderParser getters
 * expose. The constructor copies the bytes and, when the first byte is 1, runs parse(). parse()
 * walks a run of sections, each opened by a type byte and a little-endian 16-bit length, and hands
 * each one to a section reader. All readers share one cursor, offset, which the getNext* helpers
 * advance. sectionOffset marks where the current section starts, so the loop can jump to the next
 * section and channel and device entries can be found by relative offsets. A malformed section or
 * an exception during parse clears the flag that isValid() reports, and the getters then return
 * whatever was decoded plus the field defaults.
 */
package com.jalrivio.ruskin.data.logger3.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosCalibration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * All decoding happens once, inside the constructor; the getters do no further parsing, so an
 * instance describes exactly one header buffer.
 */
public class HeaderParser implements IHeaderParser {

	private static final Logger LOG = Logger.getLogger(HeaderParser.class);
    
    /**
     * Section type codes as they appear in each section's leading byte; isKnownSectionType accepts
     * exactly the range METADATA_SECTION to DEVICE_SECTION, so a new code must extend that range
     * or change that check.
     */
    private static final int METADATA_SECTION      = 1;
    private static final int LOGGER_SECTION        = 2;
    private static final int DEPLOYMENT_SECTION    = 3;
    private static final int NON_DEPLOYMENT_SECTION= 4;
    private static final int CHANNEL_SECTION       = 5;
    private static final int DEVICE_SECTION        = 6;

    /**
     * Starts true and is only ever cleared: by a wrong first byte, an unknown or oversized
     * section, a failed metadata check or an exception during parsing.
     */
    private boolean isValidHeader = true;
    
    /**
     * Shared read cursor into header; every getNext* call advances it, and the section, channel
     * and device code reposition it explicitly.
     */
    private int offset        = 0;
    private final byte [] header;
    /**
     * Absolute index of the current section's type byte; device and channel offsets are added to
     * it, and parse() adds each section's length to it to reach the next section.
     */
    private int sectionOffset = offset;

    /**
     * Holds the buffer size at first, then the length declared in the metadata section, which also
     * bounds the section loop.
     */
    private int headerLength = 0;

    /**
     * These defaults stay in place until the section that carries each value is parsed, so a
     * header that lacks a section reports them unchanged.
     */
    private double headerVersion                = 2.000;
    private int headerType                      = METADATA_SECTION;
    private FirmwareType firmwareType;
    private FirmwareVersion firmwareVersion     = FirmwareVersion.of("1.000");
    private int serialNumber                    = 999999;
    private String model                        = "";
    private String partNumber                   = "";
    private String powerSupplyPartNumber        = "";
    private L2DataFormat dataFormat             = L2DataFormat.RAWBIN00;
	private long loggerTime = TimeUtils.getMinimumLoggerTime();
	private long startTime = TimeUtils.getMinimumLoggerTime();
	private long endTime = TimeUtils.getMaximumLoggerTime();
	private int measurementPeriod;
	private int initialStatus;
	private int featureFlags;
	private int burstInterval;
	private int burstCount;
	private L2ThresholdingInformation thresholding;
	private L2TwistActivationInformation twist;
	private RegimesSamplingSchedule regimes;
	private float wifiPressure;
	private float offsetFromUTC;
	private int simulationSamplingPeriod;
	private DirectionalSamplingSchedule directionalSampling;
	private Battery internalBattery;
	private Battery externalBattery;
	private float internalBatteryCapacity;
	private float externalBatteryCapacity;
	private float internalUsedCapacity;
	private float externalUsedCapacity;
	private float energy_e1;
	private float energy_p1;
	private float energy_p2;
	private float energy_p3;
	/**
	 * One mutable parameter set, filled from the deployment and non-deployment sections, returned
	 * by getParameters and also read by getBurstingAltitude.
	 */
	private final L2Parameters parameters = new L2Parameters();
	private int serialBaud;
	private L2SerialMode serialMode;
	private StreamSerialAuxilarySettings serialStreamSettings;
	private int wifiPowerOnTimeout;
	private int wifiCommandTimeout;
	private int batteryCellCount;

    private List<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
    /**
     * Parallel per-channel lists: parseCalibration appends one entry to calDate and to each
     * coefficient list per channel, in the order channels are appended, so position i in every
     * list belongs to the channel with index i + 1.
     */
    private List<Long> calDate = new ArrayList<Long>();
    private List<double[]> coreCoefficients = new ArrayList<double[]>();
    private List<double[]> correctionCoefficients = new ArrayList<double[]>();
    private List<int[]> correctionIndices = new ArrayList<int[]>();

    /**
     * Placeholders built with false; a device section that describes such a device replaces them
     * with new objects built with true.
     */
    private RSKValve valve = new RSKValve(false);
    private RSKUVParameters uvAntifoulingParameters = new RSKUVParameters(false);

    /**
     * Copies the input, so later changes to the caller's array do not affect parsing. Byte 0 is
     * also the first section's type, so anything other than the metadata code 1 marks the header
     * invalid without reading further. An empty array throws here, outside parse's exception
     * handling.
     */
    public HeaderParser(byte[] memory) {
        header = Arrays.copyOf(memory, memory.length);
        headerLength = header.length;
        headerType = header[0] & 0xff;

        if(headerType != 1) {
            isValidHeader = false;
            return;
        }

        parse();
    }

    @Override
	public int getBatteryCellCount() {
		return batteryCellCount;
	}

	@Override
	public Double getBurstingAltitude() {
		return parameters.getInstrumentHeight();
	}

	@Override
	public Integer getBurstingCount() {
		return burstCount;
	}

	@Override
	public Integer getBurstingInterval() {
		return burstInterval;
	}

	@Override
	public L2RuskinChannel[] getChannels() {
		// toArray builds a new array on each call, but the channel objects in it are the ones this
		// parser holds.
		return channels.toArray(new L2RuskinChannel[channels.size()]);
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return directionalSampling;
	}

	@Override
	public double getE1() {
		return energy_e1;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public Battery getExternalBattery() {
		return this.externalBattery;
	}

	@Override
	public double getExternalBatteryCapacity() {
		return this.externalBatteryCapacity;
	}

	@Override
	public double getExternalEnergyUsed() {
		return this.externalUsedCapacity;
	}

	@Override
	public FirmwareType getFirmwareType() {
		return firmwareType;
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public Integer getHeaderLength() {
		return headerLength;
	}

	@Override
	public int getHeaderType() {
		return headerType;
	}

	@Override
	public double getHeaderVersion() {
		return headerVersion;
	}

	@Override
	public Battery getInternalBattery() {
		return this.internalBattery;
	}

	@Override
	public double getInternalBatteryCapacity() {
		return this.internalBatteryCapacity;
	}

	@Override
	public double getInternalEnergyUsed() {
		return this.internalUsedCapacity;
	}

	@Override
	public long getLoggerTime() {
		return loggerTime;
	}

	@Override
	public String getModel() {
		return model;
	}

    /**
     * Assembles a little-endian value of size bytes: the byte at offset + k is shifted left by 8 *
     * k, so bytes 0x34 0x12 give 0x1234. Each byte is masked to 0..255 before shifting, so there
     * is no sign extension and a 4-byte read yields 0 to 4294967295. Callers that narrow the
     * result to short or int reinterpret it as signed. On the early return the cursor does not
     * move and -1 comes back.
     */
    private long getNext(final int size) {
        if(header.length < offset + size -1)
            return -1;

        int s = size - 1;
        long v = 0;
        for(int i = 0; i < size; i++)
            v += ((long)((char) header[offset + s - i]) & 0xff) << (8 * (s - i));
        
        offset += size;
        return v;
    }
    
    /**
     * Yields the byte as 0..255 and advances the cursor by one.
     */
    private int getNextByte() {
        return (int) header[offset++] & 0x000000ff;
    }

    /**
     * Reinterprets the next four little-endian bytes as IEEE 754 single-precision bits, so the
     * value 0x3F800000 gives 1.0f.
     */
    private float getNextFloat() {
        return Float.intBitsToFloat(getNextInteger());
    }

    /**
     * Narrowing to int makes values of 0x80000000 and above negative; bytes FF FF FF FF give -1.
     */
    private int getNextInteger() {
        return (int) getNext(4);
    }
    
    /**
     * Keeps the full unsigned 32-bit range, so FF FF FF FF gives 4294967295; the valve schedule
     * times are read this way before scaling.
     */
    private long getNextIntegerAsLong() {
    	return getNext(4);
    	
    }

    /**
     * Signed 16-bit result: FF FF gives -1, and anything above 0x7FFF turns negative. parse then
     * rejects such a section length through its <= 0 check.
     */
    private short getNextShort() {
        return (short) getNext(2);
    }

    /**
     * Reads a zero-terminated string padded to a multiple of four bytes. After s characters the
     * cursor moves 4 - s % 4 further, so "abc" takes 4 bytes and "abcd" takes 8, covering the
     * terminator and the padding in both cases. Each byte becomes the char with the same code
     * 0..255.
     */
    private String getNextString() {
        StringBuilder sb = new StringBuilder();
        int s = 0;
        while(header[offset] !=(byte) 0x00 && offset < header.length) {
            sb.append((char) getNextByte());
            s++;
        }

        offset += 4 - s % 4;
        return sb.toString();
    }



	/**
	 * Reads a fixed-width field of maxLength bytes. Characters stop at 0x00, at 0xFF or at the
	 * width limit, and the cursor then skips the rest, so exactly maxLength bytes are consumed:
	 * "ABC" in a 16-byte field reads 3 characters and skips 13 bytes.
	 */
	private String getNextString(int maxLength) {
		 StringBuilder sb = new StringBuilder();

		 while (header[offset] != (byte) 0x00 && header[offset] != (byte) 0xFF && sb.length() < maxLength) {
			 sb.append((char) getNextByte());
		 }

		 offset += maxLength - sb.length();

		 return sb.toString();
	 }

	@Override
	public double getP1() {
		return energy_p1;
	}

	@Override	
	public double getP2() {
		return energy_p2;
	}

	@Override
	public double getP3() {
		return energy_p3;
	}

	@Override
	public L2Parameters getParameters() {
		return this.parameters;
	}

	@Override
	public ParosCalibration[] getParosCalibrations() {
		return new ParosCalibration[] {};
	}

	@Override
	public String getPowerSupplyPartNumber() {
		return powerSupplyPartNumber;
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation() {
		return regimes;
	}

	/**
	 * Checks the modes in a fixed priority order, so when several feature bits are set the
	 * earliest wins: a header with both the burst (0x20) and averaging (0x10) bits reports BURST.
	 * Regimes and directional sampling count only when none of the four flag-based modes apply.
	 * Null schedules, as left when no deployment section was parsed, fall through to CONTINUOUS.
	 */
	@Override
	public SamplingMode getSamplingMode() {
		if (isWavesEnabled())
			return SamplingMode.WAVE;

		if (isTidesEnabled()) 
			return SamplingMode.TIDE;		

		if (isBurstingEnabled())
			return SamplingMode.BURST;

		if (isAveragingEnabled())
			return SamplingMode.AVERAGE;

		if (getRegimesInformation() != null && getRegimesInformation().isEnabled())
			return SamplingMode.REGIMES;

		if (getDirectionalSamplingInformation() != null && getDirectionalSamplingInformation().hasDirectionalSampling())
			return SamplingMode.DDSAMPLING;

		return SamplingMode.CONTINUOUS;
	}

	@Override
	public Integer getSamplingPeriod() {
		return measurementPeriod;
	}

	@Override
	public Integer getSerial() {
		return serialNumber;
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return serialStreamSettings;
	}

	@Override
	public L2SerialMode getSerialMode() {
		return serialMode;
	}

	@Override
	public Integer getSimulatedSamplingPeriod() {
		return simulationSamplingPeriod;
	}
	
	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation() {
		return thresholding;
	}

	/**
	 * The unsigned conversion keeps large raw values positive: a stored 60 gives the minimum
	 * logger time plus 60000 ms, and FFFFFFFF counts as 4294967295 seconds rather than -1.
	 */
	private long getTime() {
		// Unsigned seconds since the minimum logger time, converted to milliseconds
		return TimeUtils.getMinimumLoggerTime() + Integer.toUnsignedLong(getNextInteger()) * 1000;

	}

	@Override
	public L2TwistActivationInformation getTwistActivationInformation() {
		return twist;
	}

	@Override
	public boolean isAveragingEnabled() {
		return isFeatureEnabled(0x00000010);
	}

	@Override
	public boolean isBurstingEnabled() {
		return isFeatureEnabled(0x00000020);
	}

	@Override
	public boolean isCastDetectionEnabled() {
		return isFeatureEnabled(0x00040000);
	}
	
	@Override
	public boolean isConfirmationEnabled() {
	    return false;
	}

	@Override
	public boolean isDeveloperVersion() {
		return this.firmwareVersion.isDeveloper();
	}

	/**
	 * True only when every bit of feature is set in featureFlags. featureFlags stays zero until
	 * the deployment section is read, so every flag query returns false before that or when the
	 * section is absent.
	 */
	private boolean isFeatureEnabled(int feature) {
		return (featureFlags & feature) == feature;
	}

	@Override
	public boolean isPromptEnabled() {
		return isFeatureEnabled(0x00000001);
	}

	@Override
	public boolean isSensorPowerAlwaysOn() {
		return isFeatureEnabled(0x00008000);
	}

	@Override
	public boolean isSerialStreamEnabled() {
		return isFeatureEnabled(0x00000008);
	}

	@Override
	public boolean isSimulationModeEnabled() {
		return isFeatureEnabled(0x00100000);
	}

	@Override
	public boolean isTidesEnabled() {
		return isFeatureEnabled(0x00000040);
	}

	@Override
	public boolean isUSBStreamEnabled() {
		return isFeatureEnabled(0x00000004);
	}

	@Override
	public boolean isValid() {
		return this.isValidHeader;
	}

	@Override
	public boolean isWavesEnabled() {
		return isFeatureEnabled(0x00000080);
	}

	/**
	 * Accepts codes 1 through 6 inclusive; parse treats any other code as a corrupt header and
	 * stops.
	 */
	private boolean isKnownSectionType(int sectionType) {
	    if(sectionType < METADATA_SECTION || sectionType > DEVICE_SECTION)
	        return false;
	    
	    return true;
	}

	/**
	 * Each section begins with a type byte and a signed 16-bit length counted from that type byte.
	 * After a section reader runs, the cursor is reset to sectionOffset + length, however many
	 * bytes the reader consumed. For example, a 9-byte metadata section at offset 0 (type, length,
	 * 4-byte version, 2-byte header length) puts the next section at offset 9. The loop keeps
	 * going only while at least three bytes remain before headerLength and the header is still
	 * valid.
	 */
	private void parse() {
        try {
            while(offset < headerLength - 2 && isValidHeader == true) {
                int sectionType   = getNextByte();

                if(! isKnownSectionType(sectionType)) {
                    isValidHeader = false;
                    return;
                }
                
                int sectionLength = getNextShort();
                
                // The bound is measured from the section's start, so a length that would run past
                // the buffer is rejected before any field of the section is read.
                if(sectionLength <= 0 || sectionLength + sectionOffset > header.length) {
                    isValidHeader = false;
                    return;                    
                }

                switch (sectionType) {
                case METADATA_SECTION:
                    parseMetadataSection();
                    
                    // Checked right after the metadata section, because headerLength now holds the
                    // declared size. A declared size larger than the buffer, or a version below
                    // 2.000, invalidates the header, and the loop ends at its next test.
                    if(headerLength > header.length || headerVersion < 2.000) {
                        isValidHeader = false;
                    }
                    break;

                case LOGGER_SECTION:
                    parseLoggerSection();
                    break;

                case DEPLOYMENT_SECTION:
                    parseDeploymentSection();
                    break;

                case NON_DEPLOYMENT_SECTION:
                    parseNonDeploymentSettingsSection();
                    break;

                case CHANNEL_SECTION:
                    parseChannelSection();
                    break;                 

                case DEVICE_SECTION:
                    parseDeviceSection();
                    break;
                }

                // Advancing from the section start rather than from the cursor keeps sections
                // aligned even when a reader consumes fewer or more bytes than the section holds.
                sectionOffset += sectionLength;
                offset = sectionOffset;
            }
        } catch (Exception e) {
            isValidHeader = false;
            LOG.error(e.getMessage());
        }
    }
	
	/**
	 * Consumes the fields in this fixed order: a 4-byte integration time, a 1-byte averaging
	 * count, a 2-byte sensor settling time, four 2-byte coefficients, a 1-byte pot setting, a
	 * 2-byte crystal settling time, a 4-byte calibration time and a skipped 2-byte field, 24 bytes
	 * in all. The coefficients are read as signed shorts and then widened to int.
	 */
	private void parseBPRStructure(L2RuskinChannel channel) {
	    int integrationTime      = getNextInteger();
        int measurementAverage   = getNextByte();        
        short sensorSettlingTime = getNextShort();
        int c0                   = getNextShort();
        int c1                   = getNextShort();
        int c2                   = getNextShort();
        int c3                   = getNextShort();
        int pot                  = getNextByte();
        short crystalSettlingTime= getNextShort();       
        long calibrationDate     = getTime();

        // Skipped field
        getNextShort();
	    
        L2ParosUserSettings settings = new L2ParosUserSettings();
        settings.setCrystalSettlingTime(crystalSettlingTime);
        settings.setIntegrationTime(integrationTime);
        settings.setMeasurementAverage(measurementAverage);
        settings.setSensorSettlingTime(sensorSettlingTime);
        
        L2FactoryParosCalibration cal = new L2FactoryParosCalibration(new int[] {c0, c1, c2, c3});
        cal.setCalibrationTime(calibrationDate);
        
        L2FactoryParosModuleInformation info = new L2FactoryParosModuleInformation();
        
        
        info.setCalibration(cal);
        info.setPotSetting(pot);
        info.setUserSettings(settings);
	}
	
	/**
	 * Reads the calibration time and a declared coefficient count, then fills the channel's
	 * default core, correction and correction-index arrays in that order, one float per array
	 * slot. Any slots the count declares beyond those are skipped at four bytes each: with a count
	 * of 10 and arrays of 4, 2 and 3, nine floats are read and 4 bytes are skipped. One entry is
	 * appended to each of the four parallel lists.
	 */
	private void parseCalibration(L2RuskinChannel channel) {
        calDate.add(getTime());

        int numberOfCoefficients      = getNextByte();
        int numberofParsedCoefficients = 0;
        
        double [] coreCoeffs = channel.getDefaultC();
        double [] correctionCoeffs = channel.getDefaultX();
        int [] correctionChannels = channel.getDefaultN();
        
        for(int i = 0; i < coreCoeffs.length; i++) {
            coreCoeffs[i] = convertFloatToDouble(getNextFloat());
            numberofParsedCoefficients++;
        }
        coreCoefficients.add(coreCoeffs);
        
        for(int i = 0; i < correctionCoeffs.length; i++) {
            correctionCoeffs[i] = convertFloatToDouble(getNextFloat());
            numberofParsedCoefficients++;
        }
        correctionCoefficients.add(correctionCoeffs);    
        
        for(int i = 0; i < correctionChannels.length; i++) {
            float v = getNextFloat();
            
            int value;
            // A float with a fractional part is taken as its raw bit pattern, while a whole-valued
            // float is truncated to its integer, so 3.0f gives 3.
            if(v > Math.floor(v)) {
                value = Float.floatToIntBits(v);
            } else {
                value = (int) v;
            }
            
            // Correction numbers below 1 are stored as -1 (no correction)
            correctionChannels[i] = value < 1 ? -1 : value;
            numberofParsedCoefficients++;
        }
        
        offset+=(numberOfCoefficients - numberofParsedCoefficients) * 4;        
        correctionIndices.add(correctionChannels);
	}

	
	/**
	 * Goes through the float's shortest decimal string, so the double matches the printed value:
	 * 0.1f becomes 0.1 rather than 0.10000000149011612.
	 */
	private double convertFloatToDouble(float value) {
	    return Double.parseDouble(Float.toString(value));
	}
	
	/**
	 * Reads a 6-byte type code, a 32-byte label, a 32-byte module name, a module firmware integer
	 * in thousandths (1050 becomes "1.05" through String.valueOf) and a signed 16-bit status word,
	 * then the calibration block and the extra structures after it. These calls follow the byte
	 * layout, so their order matters. The type code goes through Channel.get to get the initial
	 * key, which is replaced at the end by "index: name", e.g. "3: " followed by the channel's
	 * name.
	 */
	private L2RuskinChannel parseChannel(int index) {
	    String key                      = Channel.get(getNextString(6)).getAlias();
        String label                    = getNextString(32);
        String moduleName               = getNextString(32);        
        FirmwareVersion moduleFirmwareVersion   = FirmwareVersion.of(String.valueOf(getNextInteger()/1000.0));        
	    short statusBits                = getNextShort();

        L2RuskinChannel channel = new L2RuskinChannel(key);
	    channel.setStatusBits(statusBits);
	    channel.setIndex(index);
	    channel.setLabel(label);
	    channel.setFeModuleType(moduleName);
	    channel.setFeModuleVersion(moduleFirmwareVersion);
	    
	    parseCalibration(channel);
	    parseExtraChannelStructure(channel);
	    
	    channel.setKey(String.format("%d: %s", index, channel.getName()));
	    
	    return channel;
	}

	/**
	 * Reads a device count and a table of signed 16-bit offsets measured from the section's type
	 * byte, then jumps to each device in table order, so entries need not be contiguous. A later
	 * device of the same kind replaces the object built for an earlier one.
	 */
	private void parseDeviceSection() {
        int numberOfDevices = getNextByte();
        List<Integer> offsets = new ArrayList<Integer>();
        
        for (int i = 0; i < numberOfDevices; i++) {
            offsets.add((int)getNextShort());
        }
        
        for(Integer o: offsets) {
            offset = sectionOffset + o;
            parseDevice();
        }
	}


    /**
     * The first byte of each device entry selects its reader. Type 251 and unknown types are only
     * logged; their bodies are left unread, which is harmless because each device is found by its
     * own offset.
     */
    private void parseDevice() {
        int deviceType = getNextByte();

        switch (deviceType) {
        case 251: // Qi device
            LOG.error("Found Qi device but parser isn't implemented");
            break;
        case 252: // UV antifouling device
            parseUVParameters(deviceType);
            break;
        case 253: // valve / pump devices
        case 254:
            parseValveParameters(deviceType);
            break;
        default:
            LOG.error(String.format("Unknown device found (%d) - Not parsing", deviceType));
        }
    }

	/**
	 * Reads address, start and end action bytes, a 24-byte label, a 32-byte firmware type, a
	 * firmware integer in thousandths and control flags. Next come the schedule interval and
	 * duration as unsigned 32-bit values, then the two power delays. The multiplier is chosen
	 * after the control flags are set and is 1000 or 1; for example, an interval of 60 with a
	 * multiplier of 1000 becomes 60000.
	 */
	private void parseValveParameters(int deviceType) {
		valve = new RSKValve(true);
		
	    valve.setDeviceType(deviceType);
		valve.setModuleAddress(getNextByte());
		valve.setStartAction(getNextByte());
		valve.setEndAction(getNextByte());
		valve.setLabel(getNextString(24));
		valve.setFirmwareType(getNextString(32));
		valve.setFirmwareVersion(Double.toString(getNextInteger() / 1000.0));
		valve.setControlFlags(getNextShort());
		
		int multiplier = valve.intervalDurationStoredAsSeconds() ? 1000 : 1; // if the duration and interval values are in seconds then multiply by 1000 to be stored internally as millis
		valve.setScheduleInterval(getNextIntegerAsLong() * multiplier);
		valve.setScheduleDuration(getNextIntegerAsLong() * multiplier);
		valve.setPowerOnDelay(getNextInteger());
		valve.setPowerOffDelay(getNextInteger());
		
		// Headers older than version 2.003 end the valve entry here. Newer ones carry a custom
		// block size, and a size of zero means no schedule segments follow.
		if (headerVersion < 2.003) {
			return;
		}

		int sizeOfCustomSection = getNextShort();
		
		if (sizeOfCustomSection == 0) {
			return;
		}
		
		valve.setScheduleSegmentCount(getNextShort());
		getNextShort(); // not used
		
		// Segments are numbered from 1, and each takes three unsigned 32-bit values (delay,
		// interval and duration), scaled by the same multiplier as the main schedule.
		for (int n = 1; n <= valve.getScheduleSegmentCount(); n++) {
			valve.setScheduleSegmentDelay(n, getNextIntegerAsLong() * multiplier);
			valve.setScheduleSegmentInterval(n, getNextIntegerAsLong() * multiplier);
			valve.setScheduleSegmentDuration(n, getNextIntegerAsLong() * multiplier);			
		}
		
		
	}

    /**
     * Same leading layout as the valve entry, except that interval and duration are always
     * multiplied by 1000. A custom block size of exactly 1 means a single PWM byte follows; for
     * any other size no PWM byte is read.
     */
    private void parseUVParameters(int deviceType) {
        uvAntifoulingParameters = new RSKUVParameters(true);
        
        uvAntifoulingParameters.setType(deviceType);
        uvAntifoulingParameters.setAddress(getNextByte());         
        uvAntifoulingParameters.setStartAction(getNextByte());          
        uvAntifoulingParameters.setEndAction(getNextByte());           
        uvAntifoulingParameters.setLabel(getNextString(24));             
        uvAntifoulingParameters.setFirmwareType(getNextString(32));     
        double moduleFirmwareVersion = getNextInteger() / 1000.0;        
        uvAntifoulingParameters.setFirmwareVersion(Double.toString(moduleFirmwareVersion));   
        uvAntifoulingParameters.setControlFlags(getNextShort());  

        uvAntifoulingParameters.setScheduleInterval(getNext(4) * 1000);        
        uvAntifoulingParameters.setScheduleDuration(getNext(4) * 1000);     
        uvAntifoulingParameters.setPowerOnDelay(getNext(4));        
        uvAntifoulingParameters.setPowerOffDelay(getNext(4));       

        int sizeOfCustomSection = getNextShort();

        if(sizeOfCustomSection == 1) {
            uvAntifoulingParameters.setPwm(getNextByte());
        }
    }
	
	/**
	 * Channels are parsed in table order and numbered from 1, so the first offset becomes index 1.
	 * Calibrations are attached only after every channel is read, because setupCalibrations walks
	 * the whole list.
	 */
	private void parseChannelSection() {
        int numberOfChannels = getNextByte();
        List<Integer> channelOffset = new ArrayList<Integer>();
        
        for (int i = 0; i < numberOfChannels; i++) {
            channelOffset.add((int)getNextShort());
        }
        
        for(int i = 0; i < numberOfChannels; i++) {
            offset = sectionOffset + channelOffset.get(i);
            channels.add(parseChannel(i + 1));
        }
        
        setupCalibrations();
	}

	/**
	 * Fields are read strictly in sequence with no per-field offsets, so the order of these calls
	 * is the byte layout of the section.
	 */
	private void parseDeploymentSection() {
		// Only a stored value of 1 selects CALBIN00; any other value, including 0, gives RAWBIN00.
		dataFormat = (getNextInteger() == 1) ? L2DataFormat.CALBIN00 : L2DataFormat.RAWBIN00;
		loggerTime = getTime();
		startTime = getTime();
		endTime = getTime();
		measurementPeriod = getNextInteger();
		initialStatus = getNextInteger();
		// Must be read before any isFeatureEnabled call below. The non-deployment section's stream
		// flag also depends on it, so it sees the right bit only if this section came earlier in
		// the header.
		featureFlags = getNextInteger();
		burstInterval = getNextInteger();
		burstCount = getNextInteger();

		int thresholdingChannel = getNextInteger();
		int thresholdingCondition = getNextInteger();
		float thresholdingValue = getNextFloat();
		int thresholdingInterval = getNextInteger();
		
		thresholding = new L2ThresholdingInformation(isFeatureEnabled(0x00004000));
		thresholding.setIsEnabled(thresholding.hasThresholding());
		thresholding.setChannelIndex(thresholdingChannel);
		thresholding.setInterval(thresholdingInterval);
		thresholding.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(thresholdingCondition));
		thresholding.setValue(thresholdingValue);
		
		twist = new L2TwistActivationInformation(isFeatureEnabled(0x00010000));
		twist.setIsEnabled(twist.hasTwistActivation());
		
		// Bit 0x80 selects descending, bit 0x40 the sea-pressure channel, and the low two bits
		// give how many of the regimes below are in use, 0 to 3.
		int regimeFlags = getNextInteger();		
		regimes = new RegimesSamplingSchedule(isFeatureEnabled(0x00020000));
		regimes.setIsEnabled(regimes.supportsRegimes());
		regimes.setRegimesDirection((regimeFlags & 0x80) != 0 ? Direction.DESCENDING : Direction.ASCENDING);
		regimes.setRegimesChannel((regimeFlags & 0x40) != 0 ? RegimesChannel.SEA.getLoggerText() : RegimesChannel.ABSOLUTE.getLoggerText());
		
		int index = regimeFlags & 0x03;
		// All three 8-byte regime records are read even when fewer are used, so the cursor lands
		// on the fields after them; with low bits of 2, regimes 1 and 2 are added and regime 3 is
		// dropped.
		RegimeConfiguration[] regime = new RegimeConfiguration[] {readRegime(1), readRegime(2), readRegime(3)};
		
		for (int n = 0; n < index; n++) {
			regimes.addRegime(regime[n]);
		}

		wifiPressure = getNextFloat();
		offsetFromUTC = getNextFloat();
		simulationSamplingPeriod = getNextInteger();

		directionalSampling = new DirectionalSamplingSchedule(isFeatureEnabled(0x00200000));
		int flags = getNextInteger();
		// Unlike the regime flags, a set bit here (0x01) means ascending.
		directionalSampling.setDirection((flags & 0x01) != 0 ? Direction.ASCENDING : Direction.DESCENDING);
		directionalSampling.setFastPeriod((long) getNextInteger());
		directionalSampling.setSlowPeriod((long) getNextInteger());
		directionalSampling.setFastThreshold((double) getNextFloat());
		directionalSampling.setSlowThreshold((double) getNextFloat());

		// When directional sampling is on, the reported sampling period becomes the fast period,
		// replacing the value read earlier.
		if (directionalSampling.hasDirectionalSampling()) {
			measurementPeriod = directionalSampling.getFastPeriod().intValue();
		}

		internalBattery = Battery.getBattery(getNextInteger());
		externalBattery = Battery.getBattery(getNextInteger());

		internalBatteryCapacity = getNextFloat(); 	
		externalBatteryCapacity = getNextFloat();

		internalUsedCapacity = getNextFloat();
		externalUsedCapacity = getNextFloat();

		energy_e1 = getNextFloat();
		energy_p1 = getNextFloat();
		energy_p2 = getNextFloat();
		energy_p3 = getNextFloat();
		
		// Eight environmental floats in fixed order, each widened through convertFloatToDouble so
		// the values keep their decimal form.
		parameters.setSpecificConductivityCoefficient(convertFloatToDouble(getNextFloat()));
		parameters.setTemperature(convertFloatToDouble(getNextFloat()));
		parameters.setPressure(convertFloatToDouble(getNextFloat()));
		parameters.setAtmosphere(convertFloatToDouble(getNextFloat()));
		parameters.setDensity(convertFloatToDouble(getNextFloat()));
		parameters.setSalinity(convertFloatToDouble(getNextFloat()));
		parameters.setAverageSoundSpeed(convertFloatToDouble(getNextFloat()));
        parameters.setInstrumentHeight(convertFloatToDouble(getNextFloat()));
		parameters.setOffsetFromUTC((double) offsetFromUTC);
		parameters.setProfileDetection(isCastDetectionEnabled());		
	}

    /**
     * Walks a block of size bytes made of typed structures. Each structure has a type byte, a
     * 16-bit length counted from that type byte and a skipped 16-bit field. After each one the
     * cursor jumps to its start plus its length, so a reader need not consume the whole structure.
     * Key/value pairs (type 2) collect into one map, which becomes the channel's GenericSensor
     * when it is not empty. An unrecognised type returns from the method at once, so the sensor
     * step below is not reached.
     */
    private void parseExtraChannelStructure(L2RuskinChannel channel) {
	    int size      = getNextShort();
        int startLocation = offset;

        Map<String, String> sensorKeyValueMap = new HashMap<String, String>();

        while(offset < startLocation + size) {
            int structureStart =  offset;
            int type           = getNextByte();
            int length         = getNextShort();
            getNextShort();                     // Skipped field

            switch(type) {
            case 2: // key/value sensor structure
                sensorKeyValueMap.put(getNextString(), getNextString());
                break;
            case 3: // ranging structure
                parseRangingChannelStructure(channel);
                break;
            case 128: // built-in Paros structure
                parseBPRStructure(channel);
                break;
            default:
                return;
            }

            offset = structureStart + length;
            }

        if(! sensorKeyValueMap.isEmpty()) {
            channel.setSensor(new GenericSensor(sensorKeyValueMap, channel.getIndex()));
        }

    }

	/**
	 * The firmware integer is in thousandths and formatted with Locale.ROOT, so the separator is
	 * always a dot. A negative value is marked by replacing the dot with X, so -1234 becomes
	 * "1X234". The two part-number fields are length-prefixed and read only when the length is
	 * positive; otherwise they stay empty strings. A skipped 4-byte field comes before the battery
	 * cell count.
	 */
	private void parseLoggerSection() {
		firmwareType = FirmwareType.getFirmwareType(getNextInteger());
		int firmwareInteger = getNextInteger();
		String firmwareVersionString = String.format(Locale.ROOT, "%.3f", Math.abs(firmwareInteger / 1000.0));
		firmwareVersion = FirmwareVersion.of((firmwareInteger < 0) ? firmwareVersionString.replace(".", "X") : firmwareVersionString);
		serialNumber = getNextInteger();
		model = getNextString(16);

		short partNumberLength = getNextShort();
		if (partNumberLength > 0) {
			partNumber = getNextString(partNumberLength);
		}

		short powerSupplyPartNumberLength = getNextShort();
		if (powerSupplyPartNumberLength > 0) {
			powerSupplyPartNumber = getNextString(powerSupplyPartNumberLength);
		}

		getNextString(4); // Skipped field
		
		batteryCellCount = getNextInteger();
	}

	/**
	 * The version is stored in thousandths, e.g. 2003 becomes 2.003. parse requires it to be at
	 * least 2.000, and parseValveParameters compares it with 2.003.
	 */
	private void parseMetadataSection() {	    
		headerVersion = getNextInteger() / 1000.0;
		headerLength = getNextShort();
	}

	/**
	 * The auxiliary stream settings test feature bit 0x80000, which is set only if the deployment
	 * section was parsed first. In the polarity flags, bit 0 selects active high; bit 2 forces a
	 * tristate sleep level and overrides bit 1, which otherwise picks high or low.
	 */
	private void parseNonDeploymentSettingsSection() {
		serialBaud = getNextInteger();
		serialMode = L2SerialMode.getMode(getNextInteger());
		serialStreamSettings = new StreamSerialAuxilarySettings(isFeatureEnabled(0x00080000));
		serialStreamSettings.setState(serialStreamSettings.hasAuxilaryCommand());
		
		int polarityFlags = getNextInteger();

		serialStreamSettings.setActive((polarityFlags & 0b00000001) != 0 ? ActiveState.HIGH : ActiveState.LOW);

		if ((polarityFlags & 0b00000100) != 0) {
			serialStreamSettings.setSleep(SleepState.TRISTATE);
		} else {
			serialStreamSettings.setSleep((polarityFlags & 0b00000010) != 0 ? SleepState.HIGH : SleepState.LOW);
		}

		serialStreamSettings.setSetup(getNextInteger());
		serialStreamSettings.setHold(getNextInteger());

		wifiPowerOnTimeout = getNextInteger();
		wifiCommandTimeout = getNextInteger();

		parameters.setFetchPowerOffDelay(getNextInteger());
	}

    /**
     * The mode byte maps 1 to manual and 2 to automatic; any other value is taken as
     * non-switching. The gain-count byte sets how many floats follow the current gain, so a count
     * of zero gives an empty array.
     */
    private void parseRangingChannelStructure(L2RuskinChannel channel) {
        L2RangingInformation.RangingMode rangingMode;

        switch(getNextByte()) {
        case 1:
            rangingMode = L2RangingInformation.RangingMode.MANUAL;
            break;
        case 2:
            rangingMode = L2RangingInformation.RangingMode.AUTOMATIC;
            break;
        default:
            rangingMode = L2RangingInformation.RangingMode.NON_SWITCHING;
        }

        int numberOfGains = getNextByte();
        float currentGain = getNextFloat();

        float[] availableGains = new float[numberOfGains];

        for(int i = 0; i < availableGains.length; i++) {
            availableGains[i] = getNextFloat();
        }

        L2RangingInformation rangingInfo = new L2RangingInformation(rangingMode);
        rangingInfo.setGain(currentGain);
        rangingInfo.setAvailableGains(availableGains);

        channel.setRangingInformation(rangingInfo);    
    }

	/**
	 * Each regime record is 8 bytes: a signed 16-bit boundary, a signed 16-bit bin size in tenths
	 * (25 gives 2.5) and a 32-bit sampling period.
	 */
	private RegimeConfiguration readRegime(int index) {
		RegimeConfiguration regime = new RegimeConfiguration(index);
		regime.setBoundary((int) getNextShort());
		regime.setBinSize((double) getNextShort() / 10.0);
		regime.setSamplingPeriod((long) getNextInteger());

		return regime;
	}

	/**
	 * Finds each channel's calibration data at index - 1 in the parallel lists. This needs
	 * channels numbered contiguously from 1 in the order their calibrations were read, which is
	 * how parseChannelSection numbers them. The equation type comes from the channel's type key
	 * through Channel.get.
	 */
	private void setupCalibrations() {
        for(L2RuskinChannel channel: channels) {
            int arrayIndex = channel.getIndex() - 1;
            
            IL2Calibration calibration = new L2GenericCalibration(calDate.get(arrayIndex),
                                                                  coreCoefficients.get(arrayIndex),
                                                                  correctionCoefficients.get(arrayIndex),
                                                                  correctionIndices.get(arrayIndex),
                                                                  Channel.get(channel.getTypeKey()).getEquationType(),
                                                                  channel.getIndex());
            
            channel.setCalibration(calibration);
        }
	}

	/**
	 * Returns the part number from the logger section, or an empty string when that field had zero
	 * length or no logger section was parsed.
	 */
	@Override
	public String getproductCode() {
		return partNumber;
	}

	@Override
    public RSKValve getValve() {
        return valve;
    }
	
    @Override
    public RSKUVParameters getUVAntifoulingParameters() {
        return uvAntifoulingParameters;
    }

    @Override
	public double getWifiPressure() {
		return wifiPressure;
	}

	@Override
	public int getWifiPowerOnTimeout() {
		return wifiPowerOnTimeout;
	}

	@Override
	public int getWifiCommandTimeout() {
		return wifiCommandTimeout;
	}

    /**
     * Exposes the enum's position rather than the enum itself, so reordering the L2DataFormat
     * constants would change this value.
     */
    @Override
    public int getDataFormat() {
        return dataFormat.ordinal();
    }

    @Override
    public int getInitialStatus() {
        return initialStatus;
    }

    @Override
    public int getSerialBaud() {
        return serialBaud;
    }
}
