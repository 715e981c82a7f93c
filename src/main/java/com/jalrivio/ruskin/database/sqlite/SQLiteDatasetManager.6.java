package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteException;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

	// Insertion

	@Override
	public int insertRangingChannel(int datasetId, int instrumentId, int channelID, int channelOrder, String rangingMode,
			float gain, String availableGains) {
		int serialID = getQueryRunner().fetchScalar("SELECT serialID FROM instrument WHERE instrumentID = ?",
				instrumentId);
		String[] columns = new String[] { "serialID", "channelID", "channelOrder", "mode", "gain", "availableGains" };
		Object[] values = new Object[] { serialID, channelID, channelOrder, rangingMode, gain, availableGains };
		return insertIntoTable("ranging", columns, values);
	}

	@Override
	public int insertSampleData(int datasetId, int scheduleId, SortedSet<Sample> samples, int[] storedChannelIndices) {
		return insertSampleData(samples, storedChannelIndices);
	}

	public int insertSampleData(SortedSet<Sample> samples, int[] channelIndices) {
		String sql = createSampleInsertStatement("data", channelIndices);
		return insertSamples(sql, samples, channelIndices);
	}

	public int insertSamples(String sql, Set<Sample> samples, int[] channelIndices) {
		try {
			// Retry with a fresh connection until the samples are written
			while (true) {
				try (Connection connection = getConnection()) {
					if (connection.isReadOnly()) {
						continue;
					}

					// Each connection gets a 60 second window of retries for busy or locked
					// errors; once it passes, the connection is closed and the outer loop opens a
					// new one, so the write is never abandoned for contention alone.
					long stop = System.currentTimeMillis() + 60000L;
					while (stop > System.currentTimeMillis()) {
						// The transaction and the statement are rebuilt on each attempt, so a
						// batch that failed part way is not committed and the next attempt starts
						// from an empty batch.
						try (RskTransaction txn = new RskTransaction(connection);
								PreparedStatement prepStatement = connection.prepareStatement(sql);) {

							for (Sample sample : samples) {
								// Parameter 1 is always the logger-time timestamp, and the
								// readings take parameters 2 onward in the order of
								// channelIndices, which must match the column order built by
								// createSampleInsertStatement.
								prepStatement.setLong(1, epochToLogger(sample.getTimestamp()));
								for (int i = 0; i < channelIndices.length; i++) {
									prepStatement.setDouble(i + 2, sample.getReading(channelIndices[i]));
								}
								prepStatement.addBatch();
							}
							int[] results = prepStatement.executeBatch();
							txn.commit();
							// Only rows the driver reports as exactly 1 are counted, so the return
							// value is the number of samples written, not the batch size; an empty
							// sample set commits nothing and returns 0.
							return (int) Arrays.stream(results).boxed().filter(r -> r.intValue() == 1).count();
						} catch (SQLiteException sqliteEx) {

							switch (sqliteEx.getResultCode()) {
							case SQLITE_BUSY:
							case SQLITE_LOCKED:
							case SQLITE_LOCKED_SHAREDCACHE:
								continue;
							default:
								throw sqliteEx;
							}
						}
					}
				}
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
			return 0;
		}
	}

	@Override
	public int insertSchedule(int datasetId, int instrumentId, Schedule schedule) {
		throw new UnsupportedOperationException("Unexpected call to legacy method.");
	}

	public int insertSchedule(long samplingPeriod, long averagingInterval, int burstCount, String mode, double altitude,
			String qualifier) {
		String[] columns = new String[] { "deploymentID", "samplingPeriod", "repetitionPeriod", "samplingCount", "mode",
				"altitude", "gate" };
		Object[] values = new Object[] { getDeploymentID(), samplingPeriod, averagingInterval, burstCount, mode,
				altitude, qualifier };
		return insertIntoTable("schedules", columns, values);
	}

	public int insertSchedule(long samplingPeriod, String mode, String qualifier) {
		// Older files key schedules by instrumentID instead of deploymentID; in that case the row
		// is always tied to instrument 1.
		boolean tiedToDeployment = tableHasColumn("schedules", "deploymentID");
		String[] columns = new String[] { tiedToDeployment ? "deploymentID" : "instrumentID", "samplingPeriod", "mode",
				"gate" };
		Object[] values = new Object[] { tiedToDeployment ? getDeploymentID() : 1, samplingPeriod, mode, qualifier };
		return insertIntoTable("schedules", columns, values);
	}

	@Override
	public void insertStreamSettings(StreamSettings settings) {

	}

	/**
	 * The base region row is inserted first so region.getId() refers to it when the regionProfile
	 * row is written; the profile table is created here if the file has none.
	 */
	public int insertProfileRegion(int datasetId, ProfileRegion region) {
		insertBaseRegion(region);
		checkAndCreateProfileTable();
		String[] columns = new String[] { "regionID" };
		Object[] values = new Object[] { region.getId() };
		return insertIntoTable("regionProfile", columns, values);
	}

	@Override
	public void insertRegion(int datasetId, Region region) {
		// A null region is ignored, so lists holding null entries can be passed to insertRegions.
		if (region == null) {
			return;
		}
		// ProfileRegion is tested before CastRegion and the other region subclasses, and the first
		// matching instanceof wins; reordering these branches changes which insert method handles
		// a region.
		if (region instanceof CommentRegion) {
			insertCommentRegion((CommentRegion) region);
		} else if (region instanceof ExcludeRegion) {
			insertExcludeRegion((ExcludeRegion) region);
		} else if (region instanceof CalibrationRegion) {
			insertCalibrationRegion((CalibrationRegion) region);
		} else if (region instanceof CalibrationInfoRegion) {
			insertCalibrationInfoRegion((CalibrationInfoRegion) region);
		} else if (region instanceof ProfileRegion) {
			insertProfileRegion(datasetId, (ProfileRegion) region);

			// Insert the cast that starts first before the other one
			Region downCast = ((ProfileRegion) region).getDownCast();
			Region upCast = ((ProfileRegion) region).getUpCast();
			// The two casts are ordered by start time, with equal starts putting the up cast
			// first; getDownCast and getUpCast must both be non-null or this throws.
			insertRegion(datasetId, (downCast.getStart() < upCast.getStart()) ? downCast : upCast);
			insertRegion(datasetId, (downCast.getStart() < upCast.getStart()) ? upCast : downCast);

		} else if (region instanceof CastRegion) {
			insertCastRegion((CastRegion) region);
		} else if (region instanceof GpsRegion) {
			insertGpsRegion((GpsRegion) region);
		} else if (region instanceof AtmosphereRegion) {
			insertAtmosphereRegion((AtmosphereRegion) region);
		} else {
			insertLegacyRegion(region);
		}
	}

	public void insertRegions(int datasetId, List<? extends Region> regions) {
		regions.forEach(r -> insertRegion(datasetId, r));
	}

	public void insertRegimes(RegimeSchedule regimeInfo) {
		LOG.error("ERROR: Shouldn't get here!!");
	}

	@Override
	public int insertValve(RSKValve valve) {
		return -1;
	}

	@Override
	public int insertUVAntifoulingParameters(int datasetId, RSKUVParameters parameters) {
		return -1;
	}

	public void insertRuskinVersion(String ruskinVersion) {
		try (Connection connection = getConnection();
				PreparedStatement prepStatement = connection
						.prepareStatement("INSERT INTO appSettings(deploymentID, ruskinVersion) VALUES(?, ?)")) {
			prepStatement.setInt(1, getDeploymentID());
			prepStatement.setString(2, ruskinVersion);
			prepStatement.executeUpdate();
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	// Checks & Tests

	@Override
	public boolean isEasyParse() {
		DBInfo info = selectDBInfo();
		if (info == null) {
			return false;
		}

		// Both desktop EasyParse and plain EasyParse file types count; a file with no dbInfo row
		// is never treated as EasyParse.
		if (!info.getType().isEPDesktop() && !info.getType().isEasyParse()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isConnectionOpen() {
		return true;
	}

	public boolean isCalibrationDataset() {
		String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='calsource'";
		try (Connection connection = getConnection();
				PreparedStatement prepStatement = connection.prepareStatement(query);
				ResultSet rs = prepStatement.executeQuery();) {
			return rs.next(); // Exists in database
		} catch (SQLException ex) {
			throw new RskFileException(ex);
		}
	}

	@Override
	public boolean isPressureCorrectionCreationRequired(int datasetId) {
		// A correction is needed only when A0A events exist and no atmosphere region has yet been
		// stored for the full time range.
		List<Event> events = selectA0AEvents(datasetId);
		if (events.isEmpty()) {
			return false;
		}
		List<? extends Region> regions = retrieveRegions(datasetId, RegionType.ATMOSPHERE, TimeUtils.MINIMUM_RANGE,
				TimeUtils.MAXIMUM_RANGE);
		if (regions.isEmpty()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isProfileCreationRequired(int datasetId) {
		List<Event> events = selectProfileEvents(datasetId);
		if (!events.isEmpty()) {
			// A missing regionProfile table means profiles were never built for this file, so
			// regions are not queried at all in that case.
			if (!doesTableExist("regionProfile")) {
				return true;
			}
			List<? extends Region> regions = retrieveRegions(datasetId, RegionType.PROFILE, TimeUtils.MINIMUM_RANGE,
					TimeUtils.MAXIMUM_RANGE);
			if (regions.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isProcessingRequiredForRinkoTemperatureFix(int datasetId, int instrumentId) {
		return (isCorrectDatasetTypeFroRinkoTemperatureFix()
				&& hasRinkoChannelsRequiredForTemperatureFix(datasetId, instrumentId)
				&& downloadedWithProblematicVersionOfRuskin());
	}

	@Override
	public boolean isEasyParseReProcessing() {
		// Exactly one 'processing' row plus at least one type starting with EP marks an EasyParse
		// file flagged by markForReprocessing.
		if (getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'processing' ") == 1
				&& getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'EP%' ") > 0) {
			return true;
		}
		return false;
	}

	public void purgeThumnailSampleData() {
		getQueryRunner().execute(("DELETE FROM thumbnailData"));
	}

	// Custom EasyParse methods

	@Override
	public void markForReprocessing() {
		insertDBInfo(DBType.PROCESSING.getName());
	}

	@Override
	public void removeDBInfo(String type) {
		try (Connection connection = getConnection();
				PreparedStatement addDBInfoStatement = connection.prepareStatement("DELETE FROM dbInfo where type = ?")) {
			addDBInfoStatement.setString(1, type);
			addDBInfoStatement.executeUpdate();
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeEvent(Event event) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection
						.prepareStatement("DELETE FROM Events WHERE type=? AND tstamp=? AND sampleIndex=?");) {
			statement.setInt(1, event.getType());
			statement.setLong(2, event.getTimestamp());
			statement.setInt(3, event.getSampleIndex());
			statement.execute();
			// The commit is needed only when the connection is not in auto-commit mode, or the
			// delete would be left pending.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeEvents(int datasetId, int[] events) {
		// Arrays.toString gives text such as "[3, 7]", which becomes "3, 7" for the IN list; since
		// only ints reach the SQL text, no binding is needed. An empty array yields "IN ()", so
		// the SQL fails, the error is logged and nothing is deleted.
		String values = Arrays.toString(events);
		if (values.startsWith("[")) {
			values = values.substring(1);
		}
		if (values.endsWith("]")) {
			values = values.substring(0, values.length() - 1);
		}
		String sql = "DELETE FROM Events WHERE type IN (" + values + ")";

		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql);) {
			statement.execute();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeRegions(int datasetId, Set<RegionType> types) {
		for (RegionType type : types) {
			String subTable = null;
			switch (type) {
			case CAST:
				subTable = "regionCast";
				break;
			case PROFILE:
				subTable = "regionProfile";
				break;
			default:
				subTable = null;
			}

			try (Connection connection = getConnection()) {
				// Sub-table rows are deleted before their parent region rows. The whole sub-table
				// is cleared, not only rows for this dataset.
				if (subTable != null) {
					try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + subTable)) {
						statement.executeUpdate();
					}
				}
				try (PreparedStatement statement = connection.prepareStatement("DELETE FROM region WHERE type = ?")) {
					statement.setString(1, type.name());
					statement.executeUpdate();
				}
			} catch (SQLException ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void prepareLegacyFilesForProfiles() {
		// The presence of regionProfile shows the file already has the profile schema, so none of
		// the three tables is created again.
		if (doesTableExist("regionProfile")) {
			return;
		}

		checkAndCreateRegionTable();
		checkAndCreateProfileTable();
		checkAndCreateCastTable();
	}

	// Other Methods

	public boolean moveDataBase(String datasetFilePath) {
		// The database is reopened at the new path only after a move that reported success;
		// otherwise nothing is reopened and false is returned.
		if (moveDataBaseLocation(datasetFilePath)) {
			return openDatabase(datasetFilePath);
		}
		return false;
	}

}
