/*
 * Reads an instrument dataset from a JSON document and fills the inherited dataset from it.
 * readData first calls readHeader, which reads the whole input into one string, parses it with
 * Jackson and sets model, firmware, serial, comment and one calibrated channel per "channels"
 * entry. readHeader also keeps the hex "data" string, which readData then converts to a memory
 * image. readData takes logging times, profiling and sample period from that image and then has
 * the dataset decode, compensate and derive channels. Because the input is read to the end and
 * closed, readData can succeed only once per reader.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * JSONFileDataReader defines the behaviour of a JSON RBR file reader 
 * 
 */
public class JSONFileDataReader extends AbstractRBRFileDataReader {

    private static final Logger LOG = Logger.getLogger(JSONFileDataReader.class);
	/**
	 * Shared by every instance of this reader.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * Hex text from the "data" key; it is null until readHeader has run, so readData must call
	 * readHeader before using it.
	 */
	private String data;
	
	
	/**
	 * Public constructor
	 * @param file - the RBR file
	 * @throws FileNotFoundException - thrown if file does not exist
	 */
	public JSONFileDataReader(File file) throws FileNotFoundException {
		super(file);
	}
	
	public JSONFileDataReader(FileReader fileReader) {
	    super(fileReader);
	}
	
	public JSONFileDataReader(InputStream is) {
		super(is);
	}
	
	public JSONFileDataReader(InputStreamReader inputStreamReader) {
		super(inputStreamReader);
	}
	
	@Override
	public void readData() throws RBRFileException {
		fireIOProgress(IOProgressEventType.READING_HEADER);
		readHeader();
		fireIOProgress(IOProgressEventType.READING_HEX_FINISHED);
		
		// The memory image is decoded from the hex text, and every value read below is indexed
		// into that image.
		dataset.setMemoryImage(HexUtils.hexstring2intarray(this.data));
		 
		final int[] tmp = dataset.getMemoryImage();
		        
		try {
			dataset.setLoggingStart(HexUtils.int2long(tmp[0], tmp[1]));
			dataset.setLoggingEnd(HexUtils.int2long(tmp[2], tmp[3]));
			
			long samplePeriod;
			// Word 10 of the image holds the profiling flags.
			int profilingbytes = tmp[10];
			// The bits are written as a binary string, read as a decimal number and left-padded
			// with zeros to 24 digits. For example, 5 gives "101", which becomes 21 zeros followed
			// by 101. A negative word, or one of 2^19 or more, makes parseLong throw, and the
			// catch below reports that as an RBRFileException.
			String profilingbyteString = String.format("%024d",Long.parseLong(Integer.toBinaryString(profilingbytes)));
			// Index 9 of the 24-digit string is bit 14 of the word.
			int test = profilingbyteString.charAt(9);
			if (test == '1') {
				dataset.setProfiling(true);
				samplePeriod = 166L;
			}
			else {
				dataset.setProfiling(false);
				samplePeriod = TimeUtils.parseDuration(HexUtils.int2hexstring(tmp[4]));
			}	
			
			dataset.setSamplePeriod(samplePeriod);
			dataset.setProfiling(false);
		} 
		catch (Exception e) {
			LOG.error("Error: " + e.getMessage());
			throw new RBRFileException("Problem with JSON format: " + e.getMessage());
		}
		
		// there is no way to know - use now
		dataset.setHostTime(System.currentTimeMillis());
		dataset.setLoggerTime(System.currentTimeMillis());
		// Each sample is taken to be three hex characters, so 300 characters give 100 samples.
		dataset.setNSamples(data.length() / 3);
		
		fireIOProgress(IOProgressEventType.PARSING_HEX_DATA);
		
		// Forwards the dataset's progress events to this reader's listeners during the three
		// processing calls. It is cleared afterwards so the dataset keeps no link to this reader.
		dataset.setProgressListener(event -> fireIOProgress(event.getType()));
		dataset.int2dataset();
		dataset.performDataCompensation();
		dataset.deriveChannels();
		dataset.setProgressListener(null);
		LOG.error(dataset);
	}
	
	

	/**
	 * Joins every remaining line with no separators, so the returned text covers the whole input
	 * and not just a header. A read error is logged and whatever was read so far is returned. The
	 * reader is always closed afterwards.
	 */
	private String readHeaderToString() {
		final StringBuilder builder = new StringBuilder();
		try {
			String text;
			while((text = readLine()) != null) {
				builder.append(text);
			}
		} catch (final IOException e) {
			LOG.error("Unable to read file");
		}
		finally {
			try {
				close();
			} 
			catch (final IOException e1) {
				LOG.error("Unable to close file");
			}
		}
		return builder.toString();
	}
	
	private void readHeader() throws RBRFileException {

		try {
			
			// Jackson's tree parse throws IOException on malformed JSON, which is rethrown as an
			// RBRFileException.
			JsonNode root = mapper.readTree(readHeaderToString());
			
			String model = root.get(JSONKey.INSTRUMENTMODEL.toString()).asText();
			
			// The numeric version is formatted with three decimals in Locale.ROOT, so the
			// separator is always a dot; for example, 1.1 becomes "1.100".
			FirmwareVersion firmwareVersion = FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", root.get(JSONKey.FIRMWAREVERSION.toString()).asDouble()));
			int serialNumber = Integer.parseInt(root.get(JSONKey.SERIALNUMBER.toString()).asText());
			this.data = root.get(JSONKey.DATA.toString()).asText();
			
			dataset.setLoggerModel(model);
			dataset.setLoggerFirmware(firmwareVersion);
			dataset.setLoggerSerial(serialNumber);
			dataset.setNBytesInMemoryHeader(48);
			dataset.setComment(root.get(JSONKey.COMMENT.toString()).asText());
			
			
			Iterator<JsonNode> iterator = root.get(JSONKey.CHANNELS.toString()).elements();

	        while (iterator.hasNext()) {
	           // Each channels element is an array, and the calibration object is its first item.
	           JsonNode node = iterator.next().get(0);
	           String key = node.get(JSONKey.CHANNELKEY.toString()).asText();
	           double c1 = node.get(JSONKey.C1.toString()).asDouble();
	           double c2 = node.get(JSONKey.C2.toString()).asDouble();
	           double c3 = node.get(JSONKey.C3.toString()).asDouble();
	           double c4 = node.get(JSONKey.C4.toString()).asDouble();
	           
	           ChannelType type = ChannelMap.getInstance().get(key);
               MeasuredChannel measuredChannel = new MeasuredChannel();
               measuredChannel.setType(type);
               // Keys are numbered from 1 in the order channels are added; the third channel gets
               // "3: " plus its calibration name.
               measuredChannel.setKey(dataset.getMeasuredChannelCount() + 1 + ": " + measuredChannel.getType().getCalibrationName());

               // Temperature channels get their own calibration type, and every other channel uses
               // the generic one with the same four coefficients.
               if (type.getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
                   measuredChannel.setCalibration(new TemperatureCalibration(c1, c2, c3, c4));
               } else {
                   measuredChannel.setCalibration(new GenericCalibration(c1, c2, c3, c4));
               }
               
               dataset.addChannel(measuredChannel);
	           
	           
	        }
			
		}
		catch (IOException e) {
			LOG.error("Could not read JSON file: " + e.getMessage(), e);
		    throw new RBRFileException(e.getMessage());
		}
	}
}
