package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.database.SFCalibration;

import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;

public interface IExcelParser {
	/**
	 * Generates SFCalibration object and returns it
	 * @return
	 * @throws IOException 
	 */
	SFCalibration getCalibration(boolean requiresApproval) throws IOException;
	
	/**
	 * Returns channel index value
	 * @return
	 */
	int getChannelIndex();
	
	/**
	 * Returns PDF bytes
	 * @return
	 * @throws IOException 
	 */
	byte[] getPDFBytes(boolean requiresApproval) throws IOException;

	/**
	 * Returns instrument serial number
	 * @return
	 */
	String getSerial();
	
	/**
	 * Implements iterator to parse apache poi Row object
	 * @param rowIterator
	 */
	void parse(Iterator<Row> rowIterator);
}
