package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.mappers.ParosCalibrationDAO;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class ParosCalibrationBO {

	private static final Logger LOG = Logger.getLogger(ParosCalibrationBO.class);

	/**
	 * Stores the given calibration and commits the session.
	 *
	 * @param pc the calibration to store
	 */
	public static void addParosCalibration(ParosCalibration pc) {
		// The session is closed automatically even when the insert or commit fails.
		try (SqlSession sqlSession = SqliteSession.get()) {
			final ParosCalibrationDAO dao = sqlSession.getMapper(ParosCalibrationDAO.class);
			try {
				// A failed insert is only logged, and the commit below still runs; the caller is
				// never told about the failure.
				dao.doCreateCalibration(pc);
			} catch (final Exception e) {
				LOG.error("Error adding ParosCalibration (" + e.getMessage() + ")");
			}
			sqlSession.commit();
		} catch (final Exception e) {
			LOG.error("Error adding ParosCalibration (" + e.getMessage() + ")");
		}
	}

	/**
	 * Reads the calibration stored for the given serial.
	 *
	 * @param serial the serial number
	 * @return the calibration, or null on error
	 */
	public static ParosCalibration getParosCalibration(String serial) {
		// Returns null both on error and when the mapper finds no row, so callers cannot tell the
		// two apart.
		try (SqlSession sqlSession = SqliteSession.get()) {
			final ParosCalibrationDAO dao = sqlSession.getMapper(ParosCalibrationDAO.class);
			return dao.getParosCalibration(serial);
		} catch (final Exception e) {
			LOG.error("Error retrieving ParosCalibration (" + e.getMessage() + ")");
		}
		return null;
	}

	/**
	 * Reads all stored calibrations.
	 *
	 * @return the calibrations, or null if the query fails
	 * @throws DatabaseException
	 */
	public static List<ParosCalibration> getParosCalibrationList() throws DatabaseException {
		try (SqlSession sqlSession = SqliteSession.get()) {
			final ParosCalibrationDAO dao = sqlSession.getMapper(ParosCalibrationDAO.class);
			// Only errors from the query itself are caught here; a failure to open the session
			// propagates to the caller. After a logged query error the method returns null.
			try {
				return dao.getParosCalibrationList();
			} catch (final Exception e) {
				LOG.error("Error retrieving ParosCalibration list (" + e.getMessage() + ")");
			}
		}
		return null;
	}
}
