package com.jalrivio.ruskin.data.logger2.revg.header;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Parses the channel section of a Generation 2 header. Byte 3 holds the channel count, and from
 * byte 4 there is one 2-byte offset per channel. Each channel block is then read field by field
 * through channelDetailsPointer.
 */
public class L2RevGHeaderChannelParser_1V004 {

    // ***************************************************************************************
    // VARIABLES
    // ***************************************************************************************

    /**
     * Default logger
     */
    private static final Logger LOG = Logger.getLogger(L2RevGHeaderChannelParser_1V004.class);

    /**
     * this is your section of raw header we need to parse
     */
    private byte[] section;

    /**
     * valid header bit
     */
    private boolean validSection = true;

    /**
     * Array of channels
     */
    private L2RuskinChannel[] channels;

    /**
     * Array of calibrations
     */
    private ParosCalibration[] parosCalibration;

    /**
     * Array of measured channels
     */
    private L2RuskinChannel[] mChannels;

    /**
     * Array of derived channels
     */
    private L2RuskinChannel[] dChannels;

    /**
     * pointer to the L2RuskinChannel's we will parse iteratively
     */
    protected int channelDetailsPointer = 0;

    /**
     * Per-channel calibration data, indexed like channels and filled during parseCalibrations.
     */
    private double[][] coreCoefficients;

    private double[][] correctionCoefficients;

    private int[][] correctionChannelIndecies;

    private long[] calibrationDate;

    // ***************************************************************************************
    // PUBLIC METHODS
    // ***************************************************************************************

    /**
     * Parses the channel section of the header.
     *
     * @param section byte section of the header to parse
     */
    public L2RevGHeaderChannelParser_1V004( byte[] section ) {

        try {

            // Working copy of the section. The parsing below reads from the constructor argument,
            // not from this copy.
            this.section = section.clone();

            //---------------------------- reading the number of channels in the section--------------------------------

            //begin with number of channels they were _implemented_ in the logger
            Integer numberOfChannels = parseNumberOfChannels();
            this.channels = new L2RuskinChannel[numberOfChannels];
            parosCalibration = new ParosCalibration[numberOfChannels];

            coreCoefficients = new double[numberOfChannels][];
            correctionCoefficients = new double[numberOfChannels][];
            correctionChannelIndecies = new int[numberOfChannels][];
            calibrationDate = new long[numberOfChannels];

            //counting number of measured number of channels
            //we cannot use this.channels.lenght because it returns the size of the initial lenght of the array
            int numberOfMeasuredChannels = 0;


            // read in all channel offsets:
            int[] channelGroupOffset = new int[numberOfChannels];
            for( int i = 0; i < numberOfChannels; i++ ) {
                // Offset table entries are 2 bytes little-endian, starting at byte 4. For example,
                // channel 2's offset is at bytes 8 and 9.
                channelGroupOffset[i] = byteToParameter(section, 4 + i * 2, 2).intValue();
            }

            // Parse the channels based on offset values
            for( int i = 0; i < numberOfChannels; i++ ) {
                // Copy the current channel section
                int channelSize = 0;
                // The last channel runs to the end of the section. Every other channel ends where
                // the next one begins, so the offsets must be ascending.
                if( i + 1 >= numberOfChannels ) {
                    channelSize = section.length - channelGroupOffset[i];
                } else {
                    channelSize = channelGroupOffset[i + 1] - channelGroupOffset[i];
                }

                byte[] channelSection = new byte[channelSize];
                for( int l = 0; l < channelSection.length; l++ ) {
                    // A channel offset past the end of the section throws here and invalidates the
                    // whole section.
                    channelSection[l] = section[channelGroupOffset[i] + l];
                }

                // Reset channel section pointer
                channelDetailsPointer = 0;

                // Parse channel details
                this.channels[i] = parseChannelDetails(channelSection, i);
                // Measured channels are counted here so the measured array can be sized later.
                if( this.channels[i].isMeasured() ) {
                    numberOfMeasuredChannels++;
                }

                // Parse the sensor details, if available
                parseSensor(channelSection, this.channels[i]);
            }

            // Parse the channels to their channel object
            for( int i = 0; i < channels.length; i++ ) {
                // Calibrations are built only after every channel has been parsed, because the
                // per-channel coefficient arrays are filled during parsing.
                IL2Calibration channelCalibration = new L2GenericCalibration(calibrationDate[i], // Long calibration timestamp
                        coreCoefficients[i], // double[] of c coefficients
                        correctionCoefficients[i], // double[] of x coefficients
                        correctionChannelIndecies[i], // int[] of N indecies
                        channels[i].getCalibrationEquation(), // String calibration equation
                        channels[i].getIndex()) // int channel order
                ;
                channels[i].setCalibration(channelCalibration);
                // setCalibration hands the calibration to a frequency sensor made while parsing, but
                // not to the sensor's temporary copy, which is taken again here so it holds it too.
                channels[i].resetTemporarySensor();
            }

            // Store the Measured Channels
            mChannels = new L2RuskinChannel[numberOfMeasuredChannels];
            int mCount = 0;
            for( L2RuskinChannel channel : channels ) {
                if( channel.isMeasured() ) {
                    mChannels[mCount++] = channel;
                }
                // Stops as soon as every measured slot is filled. With zero measured channels, the
                // first channel is still checked before the loop stops.
                if( mCount >= mChannels.length ) {
                    // Early exit, ignore Derived channels for now.
                    break;
                }
            }

            // Store the Derived Channels
            dChannels = new L2RuskinChannel[(numberOfChannels - numberOfMeasuredChannels)];
            int dCount = 0;
            for( L2RuskinChannel channel : channels ) {
                if( channel.isDerived() ) {
                    dChannels[dCount++] = channel;
                }
                if( dCount >= dChannels.length ) {
                    // Computed all the Derived Channels
                    break;
                }
            }
        } catch (Exception e) {
            // On any failure the section is marked invalid, and arrays not yet built stay null.
            validSection = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Takes an array of characters and produces a new array of characters with a 16 bit Cyclic Redundancy Check.
     *
     * @param table an array of characters
     * @return table with an appended 16 bit CRC
     * @throws RBRErrorException if the table is null
     */
    private char[] addCRCToArray( char[] table ) throws RBRErrorException {

        if( table == null ) {
            throw new RBRErrorException("Table is null");
        }

        return CRC16CCITT.addCRC(table);
    }

    /**
     * converts section from byte[] (which is parsed from hex file) to the little-endian value that it represents
     *
     * @param start start of parameter in data
     * @param size  specifies how many bytes we are required
     */
    protected static Long byteToParameter( byte[] data, int start, int size ) {
        // A start of -1 means "absent" and gives null. Callers that call intValue() on the result
        // would then throw.
        Long res = 0l;
        if( start == -1 ) {
            return null;
        }
        // Sums one shifted byte per position, little-endian. For example, bytes 0x34, 0x12 give
        // 0x1234 = 4660. Sizes above 4 add nothing and give 0.
        for( int pow = size; pow > 0 && pow <= 4; pow-- ) {
            res += bytesToLittleEndian(data, start, pow);
        }
        return res;
    }

    /**
     * Getter
     *
     * @return the channels
     */
    public L2RuskinChannel[] getChannels() {
        return channels.clone();
    }

    /**
     * Getter
     *
     * @return the channels
     */
    public L2RuskinChannel[] getDerivedChannels() {
        return dChannels.clone();
    }

    /**
     * Getter
     *
     * @return the channels
     */
    public L2RuskinChannel[] getMeasuredChannels() {
        return mChannels.clone();
    }

    /**
     * Getter
     *
     * @return the calibrations
     */
    public ParosCalibration[] getParosCalibrations() {
        return parosCalibration.clone();
    }
    
    /**
     * Has this section been validated as valid
     *
     * @return True if this section has this properly read from file
     */
    public Boolean isValid() {
        return validSection;
    }
    
    // ***************************************************************************************
    // PRIVATE METHODS
    // ***************************************************************************************
    
    private static long bytesToLittleEndian( byte[] data, int start, int pow ) {
        // Masking with 0xFF keeps negative bytes unsigned before shifting.
        return ((long)data[start + pow - 1] & 0x0FFL) << (8 * (pow - 1));
    }

    /**
     * Parsing available gains, counting number of them based on the first byte.
     */
    private float[] parseAvailableGains(byte[] gainSection, L2RangingInformation rangingInformation) {
        // number of gains
        Integer gainNumber = byteToParameter(gainSection, channelDetailsPointer, 1).intValue();
        channelDetailsPointer++;

        // Gain Binary structure of float ready to be parsed.
        Float gainBinary;

        // current gain value precedes the list of available gains
        rangingInformation.setGain(parseGainValue(gainSection));

        // initialize the array of gains
        float[] availableGainsFloat = new float[gainNumber];
        for( int i = 0; i < availableGainsFloat.length; i++ ) {
            // The 4 bytes are read as raw IEEE-754 float bits, not as a number.
            gainBinary = Float.intBitsToFloat(byteToParameter(gainSection, channelDetailsPointer, 4).intValue());
            channelDetailsPointer += 4;

            availableGainsFloat[i] = gainBinary;
        }
        return availableGainsFloat;
    }

    private long parseCalibrationDate( byte[] in ) {
        // The stored value is seconds since the minimum logger time, converted here to
        // milliseconds.
        long calibrationDate = TimeUtils.getMinimumLoggerTime();
        calibrationDate += (byteToParameter(in, channelDetailsPointer, 4) * 1000l); // convert to milliseconds
        channelDetailsPointer += 4;
        return calibrationDate;
    }

    private void parseCalibrations( String key, Integer channelNumber, byte[] section ) {

        // Load up the defaults coefficient information from the Channel enum that has an equal key
        Channel defaultChannel = Channel.get(key);
        coreCoefficients[channelNumber] = defaultChannel.getC();
        correctionCoefficients[channelNumber] = defaultChannel.getX();
        correctionChannelIndecies[channelNumber] = defaultChannel.getN();

        // Parse the coefficient count & convert to c coefficient index of section
        int coefSection = byteToParameter(section, channelDetailsPointer, 1).intValue();
        channelDetailsPointer += 1;
        // The declared count, times 4 bytes each, marks where this key's coefficient block ends.
        int channelKeyEnd = channelDetailsPointer + coefSection * 4;

        // Parse off each core coefficient available
        for( int i = 0; i < coreCoefficients[channelNumber].length; i++ ) {
            Float value = Float.intBitsToFloat(byteToParameter(section, channelDetailsPointer, 4).intValue());
            // Going through the float's string form keeps the short decimal form. For example,
            // 0.1f becomes 0.1 rather than 0.10000000149011612.
            coreCoefficients[channelNumber][i] = Double.parseDouble(value.toString());
            channelDetailsPointer += 4;
        }

        // Parse off each correction coefficient available
        for( int i = 0; i < correctionCoefficients[channelNumber].length; i++ ) {
            Float value = Float.intBitsToFloat(byteToParameter(section, channelDetailsPointer, 4).intValue());
            correctionCoefficients[channelNumber][i] = Double.parseDouble(value.toString());
            channelDetailsPointer += 4;
        }

        // Parse off each correction channel index available
        for( int i = 0; i < correctionChannelIndecies[channelNumber].length; i++ ) {
            int correctionChannelIndex = byteToParameter(section, channelDetailsPointer, 4).intValue();
            // Indices that are 1-based and more than one past the channel count are logged and
            // treated as 0 (no channel).
            if( (correctionChannelIndex - 1) > channels.length ) {
                LOG.error("Problem reading correction channel indices: " + correctionChannelIndex);
                correctionChannelIndex = 0;
            }
            // c-header counts from 1 to N, but mValue def from 0 to N-1, thus + mValue -= 1 implied here.
            correctionChannelIndecies[channelNumber][i] = (correctionChannelIndex == 0) ? -1 : correctionChannelIndex;
            channelDetailsPointer += 4;
        }

        // The pointer is realigned so the next field is read at the declared end, whatever the
        // default arrays consumed.
        if( this.channelDetailsPointer != channelKeyEnd ) {
            // Realign the pointer to the end of the coefficient section
            channelDetailsPointer = channelKeyEnd;
        }
    }

    /**
     * Method that will select proper recorded channel based on the channel details structure
     *
     * @param section full channel details array
     */
    private L2RuskinChannel parseChannelDetails( byte[] section, Integer index ) {

        // ---------------------------- determining of which channel type we are reading  -------------------------
        String channelKey = parseChannelKey(section);
        Integer channelBits = parseChannelExtension(section); // extension bytes of the channel

        L2RuskinChannel selectedChannel = new L2RuskinChannel(channelKey);
        // Channel index is 1-based. parseParosFEDetails recovers the 0-based index from the
        // "index: name" key.
        selectedChannel.setIndex(index + 1);
        selectedChannel.setKey(selectedChannel.getIndex() + ": " + selectedChannel.getName());
        selectedChannel.setStatusBits(channelBits);

        // -------------------------------------------------------------------------------------------------------
        // contains all subsections of particular header (channel details section)
        calibrationDate[index] = parseCalibrationDate(section);

        // Parse the coefficient information
        parseCalibrations(channelKey, index, section);

        // preparing derived channel, it doesn't have ranging information
        // ---------------------------- reading ranging mode from section --------------------------------
        RangingMode rangingMode = parseRangingMode(section);
        L2RangingInformation rangingInformation = new L2RangingInformation(rangingMode);

        // geo which represents gains will start from this pointer
        Integer gainPointer = channelDetailsPointer;

        // if ranging mode is auto there will be available gains provided
        if( !rangingMode.equals(RangingMode.NON_SWITCHING) ) {
            // we need to pass in gain section from the position of the pointer
            float[] gains = parseAvailableGains(section, rangingInformation);
            rangingInformation.setAvailableGains(gains);
        }

        // The gain block is always 1 + 4 + 16 = 21 bytes, whether or not gains were parsed, so
        // later fields stay aligned.
        gainPointer += 1; // 1 byte to hold number of gains available
        gainPointer += 4; // 4 bytes to hold the current gain value
        gainPointer += 16; // max possible 4 gains are allowed

        // we need to be sure that our pointer is on the right spot
        channelDetailsPointer = gainPointer;

        // Derived channels get no ranging information, but their gain block has still been
        // skipped.
        if( selectedChannel.isDerived() ) {
            return selectedChannel;
        }

        selectedChannel.setRangingInformation(rangingInformation);

        // -------------------------------------------------------------------------------------------------------

        return selectedChannel;
    }

    /**
     * reads the extension of the channel
     */
    private Integer parseChannelExtension( byte[] section ) {
        Integer extension = byteToParameter(section, channelDetailsPointer, 2).intValue();
        channelDetailsPointer += 2;
        return extension;
    }

    /**
     * Method that detects the channel name, length of name is 6.
     *
     * @param section channel details array
     * @return channel key in string format
     */
    private String parseChannelKey( byte[] section ) {
        StringBuilder keyBuilder = new StringBuilder();

        // The key is always 6 single-byte characters.
        for( int i = 0; i < 6; i++ ) {
            keyBuilder.append((char)section[channelDetailsPointer]);
            channelDetailsPointer++;
        }

        String key = keyBuilder.toString();

        return key;
    }

    protected L2FreqParosSensor parseFreqDetails( byte[] section, L2RuskinChannel selectedChannel ) {

        L2FreqParosSensor sensor = null;
        // The name runs from byte 4 to a zero byte. Without a zero byte, the loop runs off the
        // array and throws.
        int index = 4; // Skip the first 4 bytes as they are part of the feFlags and mask.
        StringBuilder sb = new StringBuilder();
        while( section[index] != 0 ) {
            sb.append((char)section[index++]);
        }

        // align to the next 4-byte boundary
        index += (4 - (index % 4));
        String serial = byteToParameter(section, index, 4).toString();

        String n = sb.toString();
        // A sensor is created only when the name contains "serial". Otherwise the result is null.
        if( n.toLowerCase(Locale.ROOT).contains("serial") ) {
            // This is a instantaneous Paros Sensor
            sensor = new L2FreqParosSensor(serial, selectedChannel.getIndex());
            // The channel has no calibration yet; the constructor sets it once every channel is
            // parsed, and the sensor receives it then.
            sensor.setCalibration(selectedChannel.getCalibration());
        }

        return sensor;
    }

    /**
     * Reads the channel's gain value.
     *
     * @return The gain value as a float.
     */
    private Float parseGainValue( byte[] section ) {
        Float gainValueBinary = Float.intBitsToFloat(byteToParameter(section, channelDetailsPointer, 4).intValue());
        channelDetailsPointer += 4;
        return gainValueBinary;
    }

    /**
     * Reads the number of channels that were implemented in this logger.
     *
     * @return the integer number of channels
     */
    private int parseNumberOfChannels() {
        // The channel count is the single byte at offset 3.
        return byteToParameter(section, 3, 1).intValue();
    }

    protected L2BPRParosSensor parseParosFEDetails( byte[] section, L2RuskinChannel dataChannel ) {

        L2FactoryParosModuleInformation parosModuleInformation = new L2FactoryParosModuleInformation();
        // Takes the 0-based channel index from the "N: name" key set in parseChannelDetails.
        int channelIndex = Integer.parseInt(dataChannel.getKey().toString().split(":")[0]) - 1;
        char[] parosModuleDetailsChar = new char[section.length];
        for( int i = 0; i < parosModuleDetailsChar.length; i++ ) {
            parosModuleDetailsChar[i] = (char)section[i];
        }

        try {
            // User setting
            char[] userSetting = new char[7];
            System.arraycopy(parosModuleDetailsChar, 0, userSetting, 0, userSetting.length);
            userSetting = addCRCToArray(userSetting);
            parosModuleInformation.setBytes(userSetting, 7);
            L2ParosUserSettings userSettings = parosModuleInformation.getUserSettings();

            // Calibration Coefficients
            char[] calibrationCoefficient = new char[68];
            System.arraycopy(parosModuleDetailsChar, 7, calibrationCoefficient, 0, calibrationCoefficient.length);
            calibrationCoefficient = addCRCToArray(calibrationCoefficient);
            parosModuleInformation.setBytes(calibrationCoefficient, 8);
            ParosCalibration sensorCalibration = parosModuleInformation.getSensorCalibration();
            parosCalibration[channelIndex] = parosModuleInformation.getSensorCalibration();

            // Factory Settings
            char[] factorySetting = new char[15];
            System.arraycopy(parosModuleDetailsChar, 75, factorySetting, 0, factorySetting.length);
            factorySetting = addCRCToArray(factorySetting);
            parosModuleInformation.setBytes(factorySetting, 6);

            L2BPRParosSensor sensor = new L2BPRParosSensor(sensorCalibration.getSerial(), channelIndex + 1);
            sensor.setCalibration(sensorCalibration);
            sensor.setSettings(userSettings);
            return sensor;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        // Any failure is logged and gives null, so the channel ends up with no sensor.
        return null; // We did not get an expected Paros Sensor
    }

    /**
     * Reads the ranging mode of the channel
     */
    private RangingMode parseRangingMode( byte[] section ) {
        // ranging mode
        Integer rangeMode = byteToParameter(section, channelDetailsPointer, 1).intValue();
        channelDetailsPointer++;
        switch( rangeMode ) {
        // Raw values other than 1 or 2 are treated as non-switching.
        case 1:
            // this is the special case where we analyze it independently, so just set to manual
            return RangingMode.MANUAL;
        case 2:
            return RangingMode.AUTOMATIC;
        default:
            return RangingMode.NON_SWITCHING;
        }
    }

    /**
     * Method reads the available sensor connected to this channel and constructs all the parameters needed by that sensor to
     * be recorded.
     *
     * @param section The section of the file that delimits this channel
     * @param rChannel the channel the sensor belongs to
     */
    protected void parseSensor( byte[] section, L2RuskinChannel rChannel ) {
        // bytes of front end module
        Integer feModuleSize = byteToParameter(section, channelDetailsPointer, 2).intValue();
        channelDetailsPointer += 2;

        // A zero-length front-end module means no sensor, and no bytes are consumed.
        if( feModuleSize == 0 ) {
            rChannel.setSensor(null);
            return;
        }

        // geo of front end module of channel
        byte[] feModuleDetails = new byte[feModuleSize];

        for( int l = 0; l < feModuleSize; l++ ) {
            feModuleDetails[l] = section[channelDetailsPointer];
            channelDetailsPointer++;
        }
        // Create a BPR Paros for accepted base serial number
        if( rChannel.isBPRChannel() && !rChannel.isDerived() ) {
            rChannel.setSensor(parseParosFEDetails(feModuleDetails, rChannel));
        } else if( rChannel.isDerivedBPRPressureChannel() || rChannel.isDerivedBPRTemperatureChannel() ) {
            // Create a frequency channel with unique ID and reference to the channel
            rChannel.setSensor(parseFreqDetails(feModuleDetails, rChannel));
        }

    }
}
