/*
 * Reads a legacy hex data file into the dataset. The header comes first through the superclass,
 * then the first line of the remaining text is taken as a hex memory image. The start of that
 * image is checked against a header of getNBytesInMemoryHeader bytes, whose last byte is a
 * checksum. A zeroed placeholder header is added when none is found and dropped when a real header
 * follows one. The hex is then converted to ints and decoded into samples, followed by
 * compensation, derived channels and wave analysis. Progress events are fired at each stage.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.LineTerminatorFilterReader;
import com.jalrivio.ruskin.common.RBRCommonUtilities;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.twr.Waves;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class HexFileDataReader extends AbstractRBRLegacyFileDataReader {

	private static final Logger LOG = Logger.getLogger(HexFileDataReader.class);
	
	public HexFileDataReader(File file) throws FileNotFoundException {
		super(file);
	}
	
	public HexFileDataReader(InputStream is) {
		super(is);
	}
	
	@Override
	public void readData() throws RBRFileException {
		fireIOProgress(IOProgressEventType.READING_HEADER);
		// Runs first because headerSize below is taken from the dataset.
		super.readHeader(false);

		fireIOProgress(IOProgressEventType.READING_HEX_DATA);
		
		String hexstring = null;

		try(BufferedReader bufferedReader = new BufferedReader(new LineTerminatorFilterReader(this))) {

			// Only this first line is used as the memory image.
			hexstring = bufferedReader.readLine();
			if (hexstring == null)
				throw new IOException("Could not read data from file");

		} catch (IOException e) {
			// Any read failure, including an empty file, becomes this generic RBRFileException.
			throw new RBRFileException("Unable to read line from file");
		}
		

		
		// Size in bytes; each byte takes two hex characters, hence the *2 below.
		int headerSize = dataset.getNBytesInMemoryHeader();
		
		//Check to make sure this string is at least the size of the dataset header otherwise we don't have a header
		LOG.info("Checking hex file for valid header");
		// A line shorter than headerSize*2 characters has no header, so headerSize zero bytes are
		// prepended as a placeholder.
		if(hexstring.length() < headerSize*2) {
			LOG.error("Memory map size is smaller than header size");
			// With headerSize 4, this prepends "00000000".
			for(int i=0; i<headerSize; ++i) {
				hexstring = "00" + hexstring;
			}
			LOG.error("Added place holder for header");
		} else {
			// The header excludes its last byte, which holds the checksum: with headerSize 4,
			// header is characters 0 to 5 and the checksum is characters 6 to 7.
			String header = hexstring.substring(0, (headerSize*2)-2);
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < header.length(); i++) {
			    sb.append("0");
			}
			// A zero string as long as header, used to tell a zeroed placeholder from a corrupt
			// header.
			String EMPTY_HEADER = sb.toString();
			
			String fileCheckSumString = hexstring.substring((headerSize*2)-2, (headerSize*2));
			int fileCheckSum = Integer.parseInt(fileCheckSumString, 16);
			LOG.info("FILE CHECKSUM:  " + fileCheckSum + "  (" + fileCheckSumString + ")");
			
			
			try {
				char checkSum = RBRCommonUtilities.calculateCheckSum(header);
				// Only the low byte of the computed checksum is compared with the file's byte.
				int chksmInteger = checkSum & 0xFF;
				LOG.info("CALCULATED CHECKSUM: " + chksmInteger);
			
				if(chksmInteger != fileCheckSum) {
					if(!header.equals(EMPTY_HEADER)) {
						LOG.error("Checksum did not match calculated checksum");
						// A non-zero header that fails its checksum is treated as absent; header
						// plus "00" adds exactly headerSize*2 zero characters.
						hexstring = EMPTY_HEADER + "00" + hexstring;
						LOG.error("Added place holder for header");
					} else {
						LOG.error("Header is all zeros");
						// A zeroed header may be a placeholder; the next headerSize-byte block is
						// checked, and if its checksum matches, the first block is dropped.
						header = hexstring.substring(headerSize*2, (headerSize*4)-2);
						
						fileCheckSumString = hexstring.substring((headerSize*4)-2, (headerSize*4));
						fileCheckSum = Integer.parseInt(fileCheckSumString, 16);
						LOG.info("FILE CHECKSUM:  " + fileCheckSum + "  (" + fileCheckSumString + ")");
						
						
						checkSum = RBRCommonUtilities.calculateCheckSum(header);
						chksmInteger = checkSum & 0xFF;
						LOG.info("CALCULATED CHECKSUM: " + chksmInteger);
						if(chksmInteger != fileCheckSum) {
							LOG.error("No extra header detected");
						} else {
							LOG.error("Real header detected....removing placeholder header");
							hexstring = hexstring.substring(headerSize*2);
						}
					}
				} else {
					LOG.info("Checksum matched calculated checksum....header ok.");
				}
			} catch(Exception e) {
				LOG.error(e.getMessage());
			}
		}

		
		
		fireIOProgress(IOProgressEventType.READING_HEX_FINISHED);
		dataset.setMemoryImage(HexUtils.hexstring2intarray(hexstring));

		fireIOProgress(IOProgressEventType.PARSING_HEX_DATA);
		// Forwards the dataset's decoding progress as this reader's events until the listener is
		// cleared after decoding.
		dataset.setProgressListener(event -> fireIOProgress(event.getType()));
		dataset.int2dataset();

		// A file that decodes to zero samples is rejected.
		if(dataset.getNSamples() == 0) {
			LOG.error("file contains no data...");
			throw new RBRFileException("Error, no readings present in file");
		}
		
		dataset.setProgressListener(null);

		// Compensation runs before channels are derived, and wave analysis runs last.
		dataset.performDataCompensation();
		dataset.deriveChannels(); // to create derived channels

		// Check for wave sense, and process if present.
		if (dataset.hasWaveData()) {
			Waves.analyzeWaveData(dataset);
		}
		
		dataset.setIsStreaming(false);
		dataset.setFetchingRate(1000L);
		dataset.setIsLive(false);
		
	}
	
}
