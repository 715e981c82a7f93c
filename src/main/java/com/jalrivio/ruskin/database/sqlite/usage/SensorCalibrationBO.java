package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.mappers.SensorCalibrationDAO;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * Business object that manages the sql interactions with the SensorCalibration table.
 *
 */
public class SensorCalibrationBO {
	
	private static final Logger LOG = Logger.getLogger(SensorCalibrationBO.class);
	
	/**
	 * Method that handles the insertion of a row with the provided values.
	 * 
	 * @param sc the SensorCalibration object to add
	 * 
	 * @throws DatabaseException
	 */
	public static void addSensorCalibration(SensorCalibration sc) throws DatabaseException{
		
		// One session per call; try-with-resources closes it even when the mapper call throws.
		try (SqlSession session = SqliteSession.get()) {
			SensorCalibrationDAO baseDAO = session.getMapper(SensorCalibrationDAO.class);
			
				// A failed insert is logged and rethrown, so the commit below does not run.
				try {
					baseDAO.addSensorCalibration(sc);
				} catch (Exception ex) {
					LOG.error("Exception occured adding SensorCalibration to database ("  + ex.getMessage() + ")");
					throw new DatabaseException(ex.getMessage(), ex);
				}
			
			session.commit();
		}
	}

	/**
	 * Method that returns the Calibration entry with the specified serial and channel index.
	 * 
	 * @param serial
	 * @param channel_index
	 * @return the SensorCalibration with the specified serial and channel index, or null if none is found
	 * 
	 * @throws DatabaseException
	 */
	public static SensorCalibration getSensorCalibration(String serial, int channel_index) throws DatabaseException{
		SensorCalibration sc = null;
		
		try (SqlSession session = SqliteSession.get()) {
			SensorCalibrationDAO baseDAO = session.getMapper(SensorCalibrationDAO.class);
			
				try {
					// Mapper errors are logged and swallowed, leaving sc null, so a failure looks
					// the same as no match.
					sc = baseDAO.getSensorCalibration(serial, channel_index);
				} catch (Exception ex) {
					LOG.error("Error retrieving SensorCalibration ("  + ex.getMessage() + ")");
				}
			
			if (sc == null) {
				LOG.info("No SensorCalibration found for serial: " + serial + " with a channelIndex of: " + channel_index);
			}
		}
		return sc;
	}
	
	/**
	 * Method that returns a list of all calibration entries with the specified serial
	 * 
	 * @param serial
	 * @return a list of all the SensorCalibrations with the specified serial name
	 * 
	 * @throws DatabaseException
	 */
	public static List<SensorCalibration> getSensorCalibrationList(String serial) throws DatabaseException{
		
		// Unlike the other methods, mapper errors propagate to the caller here.
		try (SqlSession session = SqliteSession.get()) {
			SensorCalibrationDAO baseDAO = session.getMapper(SensorCalibrationDAO.class);
				return 	baseDAO.getSensorCalibrationList(serial);
		}
	}
}
