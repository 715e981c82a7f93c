/*
 * Builds a plain-text calibration history and appends it to a file named from the serial number
 * and the current time inside logDirectory. execute resets writeFailed, writes the text, then
 * reads the flag that writeToFile sets on an IOException to choose its status message. Each
 * history entry is an Object[] holding a long time first, followed by ICalibration objects.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class HistoryFileDataWriter {
	private static final Logger LOG = Logger.getLogger(HistoryFileDataWriter.class);

	private final String instrumentName;
	private final String serailNumber;
	private final String fwVersion;
	private final List<Object[]> calibrationHistory;
	private final String logDirectory;

	private final DecimalFormat df;

	private boolean writeFailed;
	
	public HistoryFileDataWriter(String instrumentName, String serialNumber, String fwVersion, List<Object[]> calibrationHistory, String logDirectory, DecimalFormat df) {
		this.instrumentName = instrumentName;
		this.serailNumber = serialNumber;
		this.fwVersion = fwVersion;
		this.calibrationHistory = calibrationHistory;
		this.logDirectory = logDirectory;
		this.df = df;
	}
	
	/**
	 * Writes the calibration history file
	 * 
	 * @return status message describing the saved file
	 */
	public String execute() {
		
		String message = "";
		// The file is written before the message is built. A write failure is logged and the
		// message reports that the file could not be saved.
		writeFailed = false;
		// The file is written even when the history is empty; it then contains the "Logger not yet
		// calibrated" text.
		writeToFile(getFileInput(), getCompleteFilePath());
		
		if (calibrationHistory.isEmpty())
			message += "  NO CALIBRATION HISTORY FOUND.";
		
		if (writeFailed) {
			message += "  The history file could not be saved at location \"" + logDirectory + "\"";
			return message;
		}
		
		message += "  A file named \"" + getFileName() + getFileExtension() + "\" has been saved at location \"" + logDirectory + "\"";
        
        return message;
	}
	/**
	 * Each value ends with a tab. NaN and infinite values are written as "Invalid" instead of
	 * being formatted.
	 */
	private String extractCalibrationRow(double[] calibrationRow) {
		StringBuilder sb = new StringBuilder();
		for(double d : calibrationRow) {
			if(Double.isFinite(d)) {
				sb.append(df.format(d)).append("\t");
			} else {
				sb.append("Invalid\t");
			}
		}
		return sb.toString();
	}
	
	private String extractChannelEntry(Object[] channelEntry) {
		String newLine = System.getProperty("line.separator");
		// Element 0 must be a boxed Long; any other type fails this cast.
		long date = (long)channelEntry[0];
		StringBuilder sb = new StringBuilder(TimeUtils.formatInstantForHistoryEntry(date));
		// A line separator follows every element, including the date. So [date, calA, calB] yields
		// a date line, then "\t1: coeffs" and "\t2: coeffs" lines.
		for(int i=0; i<channelEntry.length; i++) {
			
			if(i != 0) { //skip the first element, which is the date, not a calibration object
				sb.append("\t").append(i).append(": ");
				sb.append(extractCalibrationRow(((ICalibration)channelEntry[i]).getCoefficients()));
			}
            sb.append(newLine);
			
		}
		
		return sb.toString();
	}
	
	private String getCompleteFilePath() {
		return this.logDirectory + File.separator + this.getFileName() + this.getFileExtension();
	}

	private String getFileExtension() {
		return "." + RBRFileTypeID.HISTORY.getExtension();
	}

	private String getFileInput() {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder("RBR Data Logger: " + this.instrumentName + " " + this.fwVersion + newLine + newLine);
        
        if (!calibrationHistory.isEmpty()) {
        	for(int i=0; i<calibrationHistory.size(); i++) {
        		Object[] channelEntry = calibrationHistory.get(i);
        		sb.append(this.extractChannelEntry(channelEntry));
        		// An extra separator leaves a blank line between entries.
        		sb.append(newLine);
        	}
        } else {
        	sb.append("Logger not yet calibrated");
        }
        return sb.toString();
	}
	
	private String getFileName() {
        return serailNumber + "_" + TimeUtils.formatInstantForFilename();//Now
	}

	private void writeToFile(final String line, final String file) {
		final File fpTXT = new File(file);
		
		try {
		    // Mode "rw" creates the file if needed. Seeking to its length makes the write append
		    // rather than overwrite.
		    try (RandomAccessFile rafTXT = new RandomAccessFile(fpTXT, "rw")) {
		        rafTXT.seek(rafTXT.length());
		        // writeBytes keeps only the low eight bits of each char.
		        rafTXT.writeBytes(line);
		    }
		} catch (IOException ioe) {
		    LOG.error(ioe.getMessage(), ioe);
		    // The flag is read by execute to report that the file could not be saved.
		    writeFailed = true;
		}
	}
}
