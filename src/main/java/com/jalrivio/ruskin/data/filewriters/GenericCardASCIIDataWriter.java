package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Class to take data from a RuskinDataset and write it out in the .hex file format.
 * This format is used by the Generic Serial Card.
 * 
 *
 */
public class GenericCardASCIIDataWriter extends AbstractRBRFileDataWriter {
	private static final Logger LOG = Logger.getLogger(GenericCardASCIIDataWriter.class);
	
	String dataString;

	public GenericCardASCIIDataWriter(String filename, RuskinDataset dataset, String asciiDataString) throws IOException {
		super(filename,dataset);
		this.dataString = asciiDataString;
	}
	
	/**
	 * In simulation mode we NEED to distinguish the file in some way. Here we make 
	 * the model name slightly different by inserting _SIM_ before the firmware number part.
	 * @return
	 */
	private String getModifiedModel() {
		String model = this.dataset.getLoggerModel();
		if (this.dataset.isSimulated()) {
			// Assumes the model name has a hyphen; if it has none, indexOf returns -1 and
			// substring throws. For example "RBR-1050" becomes "RBR_SIM_1050" once hyphens are
			// removed.
			int index = model.indexOf("-");
			model = model.substring(0,index) + "_SIM_" + model.substring(index);
			model = model.replaceAll("-", "");
		}
		return model;
	}
	
	/**
	 * Write out the file header information.
	 * @throws IOException
	 */
	@Override
	public final void writeData() throws IOException {
		
		// TOO OLD FOR HEX FORMAT
		FirmwareVersion version = RBRPreferences.getMinimumFirmwareVersion();
		// Fails the whole write with an IOException before anything is written when the firmware
		// is older than the preferred minimum.
		if (dataset.getLoggerFirmware().isOlderThan(version)) {
			String message="Cannot write a decent HEX file for such old firmware: "+dataset.getLoggerFirmware();
			LOG.error(message);
			throw new IOException(message);
		}
		
		write("RBR " + getModifiedModel());
		String firmware = dataset.getLoggerFirmware().toString();
		// The serial is zero-padded to six digits, so 1234 is written as "001234".
		String serial = String.format(Locale.ENGLISH, "%06d",dataset.getLoggerSerial());
		write(" "+ firmware+ " "+serial+" "+dataset.getDescriptiveVersion()+"\r\n");
		String hostTime = TimeUtils.formatInstantForAsciiDataWriter(this.dataset.getHostTime());
		write("Host time     "+ hostTime+"\r\n");	
		String loggerTime = TimeUtils.formatInstantForAsciiDataWriter(this.dataset.getLoggerTime());
		write("Logger time   "+ loggerTime +"\r\n");
		String logStartTime = TimeUtils.formatInstantForAsciiDataWriter(this.dataset.getLoggingStart());
		write("Logging start "+ logStartTime +"\r\n");
		String logEndTime = TimeUtils.formatInstantForAsciiDataWriter(this.dataset.getLoggingEnd());
		write("Logging end   "+ logEndTime +"\r\n");
		if (this.dataset.isProfiling()) {
			write("Sample period          6Hz profiling\r\n");
		} else {
			write("Sample period          "+TimeUtils.formatDuration(this.dataset.getSamplePeriod())+"\r\n");
		}
		
		/*
		 *  The header carries the number of samples in this file, counted here
		 *  as the data lines that contain a TIM stamp.
		 */
		String [] dataLines = dataString.split("\n");
		// Only lines containing "TIM" are counted, so the header's sample count may differ from
		// the number of data lines written below.
		Integer numOfSamples = 0;
        for(String dataline: dataLines)
        {
            if(dataline.contains("TIM"))
                numOfSamples++;
        }
		
		write("Number of channels =  "+this.dataset.getMeasuredChannelCount()+", number of samples =   "+
				numOfSamples+", mode: "+ this.dataset.getMode()+"\r\n");		

		// This is the scaling & offset line we just take as constant
		write("E"+String.format(Locale.ENGLISH, "%02d",dataset.getMeasuredChannelCount())+"%9.4f\r\n");
		
		// The calibration line for each channel
		int n = 1; Iterator<IRuskinChannel> itr = this.dataset.getMeasuredChannelIterator();
		while (itr.hasNext()) {
			// The cast assumes the measured-channel iterator only yields MeasuredChannel
			// instances.
			MeasuredChannel channel = (MeasuredChannel)itr.next();
				write(channel.getCalibration().formatToHexFile(n));
				write(" "+channel.getType().getUnitPlaintext()+"\r\n");
				n++;
		}

			if (dataset.getCondCorrCoefficients()!=null) {
				write("Correction to conductivity:");
				DecimalFormat decimalFormat = new DecimalFormat("0.0000000E000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			    for ( Double coeff: dataset.getCondCorrCoefficients()){
			        String coefficient = decimalFormat.format(coeff);
			        // Exponents become lowercase and non-negative ones get an explicit sign, so
			        // "1.2345670E003" turns into "1.2345670e+003".
			        coefficient = coefficient.replace("E", "e"); 
			        coefficient = coefficient.replace("e0", "e+0");
			        write(" " + coefficient);
			    }
			    write("\r\n");
			}

				
		// Descriptive comment for file (only if there is one)
		if (!this.dataset.getComment().equals("")) { 
			write("COMMENT: " + this.dataset.getComment() + "\r\n");
		}
		
		write("Memory type: " + this.dataset.getLoggerMemoryType() + "\r\n");
		write("Averaging: " + this.dataset.getAveraging() + "\r\n");
		
		if (!this.dataset.getLoggerStart().equals("")) 
			write("Logger start:" + this.dataset.getLoggerStart() + " \r\n");

		// write out wave burst info if there is any
		if (this.dataset.hasWaveData()) {
			write("Wave burst sample rate: " + this.dataset.getWaveBurstSampleRate() + "Hz\r\n");
			write("Wave burst sampling period: " + TimeUtils.formatDuration(this.dataset.getWaveBurstSamplingPeriod()) + "\r\n");
			write("Wave burst sample length:   " + this.dataset.getWaveBurstSampleLength() + "\r\n");
			write("Logger height:   " + this.dataset.getLoggerHeight() + "\r\n");
		}
		
		// Write out list of events.
		writeEvents();
		
		// The header ends with the memory header size, then a blank line and the card line, before
		// the channel ID row.
		write("Number of bytes in header "+ this.dataset.getNBytesInMemoryHeader()+"\r\n");
		write("\r\n");
		write("Generic Serial card present, Format: ASCII");	
		write("\r\n");

		write("                ");
		// Headings are taken by index from the engineering channels but counted by the measured
		// channels, so the two lists must line up at the start.
		for (int i=0; i<dataset.getMeasuredChannelCount(); i++) {
			// Channel IDs are written 10 characters wide
			write(String.format(Locale.ENGLISH, "%10s",  this.dataset.getEngineeringChannel(i).getShortName()));
		}
	
		
		write("\r\n");

		
		/*
		 *  NOW WRITE THE ACTUAL DATA LOG (Just as we got it from the logger)
		 */
        fireIOProgress(IOProgressEventType.WRITING_HEX);
        // The logger's data is copied line by line exactly as received, with the line ending
        // changed to CRLF.
        for(String dataline: dataLines)
        {
            write(dataline);
        	write("\r\n");
        }
        
		// Flushes and closes the stream before sending the finished event, so listeners only see a
		// complete file.
		flush();
		close();
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
	
		LOG.info("HEX File written to: "+filename);
	}
	

	/**
	 * Lists the reset stamps of the dataset in the HEX file. Clock stamps
	 * (TIM, RTC, BST, GAN) are skipped.
	 */
	@Override
	protected void writeEvents() throws IOException {
	super.writeEvents();

	for (RuskinEvent event : dataset.getTimestamps()) {
		RuskinTimestamp timeStamp = event.getTimeStamp();
		// Clock stamps are filtered out here, so only the remaining reset-type stamps appear in
		// the header with their sample index.
		if (timeStamp==RuskinTimestamp.TIM)  continue;
		if (timeStamp==RuskinTimestamp.RTC)  continue;
		if (timeStamp==RuskinTimestamp.BST)  continue;
		if (timeStamp==RuskinTimestamp.GAN)  continue;
		String line = String.format("Reset stamp %s at sample %d of type: %s%s", 
				TimeUtils.formatInstantForAsciiDataWriterTimestamp(event.getTime()), 
				event.getSampleIndex(),
				event.getTimeStamp().getName(),
				"\r\n");
		write(line);
		}
	}
}
