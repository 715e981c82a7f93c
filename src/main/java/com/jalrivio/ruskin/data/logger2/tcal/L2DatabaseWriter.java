/*
 * Reads and writes temperature-calibration records in a SQL database: loggers and their channels,
 * per-channel logger readings, bath SPRT temperatures, immersions, markers and calibrations. Each
 * method opens its own connection through openConnection. Most SQL errors are logged and end in an
 * empty, null or -1 result; updateOrInsertLogger rethrows them for existing loggers. Times written
 * to logger-side tables go through epochToLogger and come back through loggerToEpoch, while bath
 * temperatures are queried and returned unconverted. Readings, retrieval and immersions all need
 * the logger row, found by serial number, to exist first; updateOrInsertLogger creates it when
 * absent. Uploads use the inherited upload flag and uploadProgress field, so another caller can
 * clear the flag to stop a running writeLoggerReadings.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.calibration.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class for writing the data needed for sprt calibration to a database.
 * The dataset used as the source for the data is an RSKDataset; in some cases
 * only some of the data is used (eg bath).
 */
public class L2DatabaseWriter extends DatabaseWriter {
	private static final Logger LOG = Logger.getLogger(L2DatabaseWriter.class);

	/**
	 * Inserts the logger row, then one channel row per stored channel, and returns the logger's
	 * database ID, or -1 if either insert step throws SQLException. The two steps use separate
	 * connections. The ID is only read back after the first insert, so it comes from
	 * getLoggerIDfromDB, not from the insert itself.
	 */
	private int addLoggerToDB(int serialNumber, String model, String firmwareVersion, List<L2RuskinChannel> channelList) {
		
		int rowcount = 0;
		try (Connection conn = openConnection()) {
			try (	PreparedStatement prepStmt = conn.prepareStatement(
						"INSERT INTO logger (serialNumber, name, firmware) VALUES(?,?,?)")
					){
				
					prepStmt.setString(1, Integer.toString(serialNumber));
					prepStmt.setString(2, model);
					// Firmware is normalised before storage. A null version throws
					// NullPointerException here, which the SQLException handler does not catch.
					prepStmt.setString(3, sanitizeFirmwareVersion(firmwareVersion));
					rowcount = prepStmt.executeUpdate();
					LOG.debug("Added instrument " + Integer.toString(serialNumber) + " to the database");
			
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage());
			return -1;
		}
		// The logger row now exists, so its ID can be looked up by serial number for use as the
		// channel rows' foreign key.
		int loggerID = getLoggerIDfromDB(serialNumber);
		try (Connection conn = openConnection()) {
			try (PreparedStatement prepStmt = conn.prepareStatement(
					"INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)")) {
				Iterator<L2RuskinChannel> iterator = filterChannels(channelList).iterator();
				while (iterator.hasNext()) {
					L2RuskinChannel channel = iterator.next();
					
					// Derived channels are not stored unless they are calibratable Gen4
					// temperature channels. updateOrInsertLogger applies the same rule.
					if (channel.isDerived() && !channel.isCalibrateableGen4TemperatureChannel()) {
						continue;
					}

					prepStmt.setString(1, Integer.toString(loggerID));
					prepStmt.setString(2, Integer.toString(channel.getIndex()));
					prepStmt.setString(3, channel.getTypeKey());
					rowcount = prepStmt.executeUpdate();
				}
				LOG.debug(String.format("Inserted %d rows into the logger table", rowcount));

			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage());
			return -1;
		}
		return loggerID;
	}


	/**
	 * Builds a one-channel dataset of SPRT temperatures for the named bath between the two times,
	 * ordered by time. Rows are queried and returned in the table's own time base, with no
	 * epochToLogger or loggerToEpoch step.
	 */
	@SuppressWarnings("resource")
	@Override
	public RSKDataset retrieveBathData(long startTimeMillis, long endTimeMillis, String bathName) {

		L2TCalRuskinDataset dataset = new L2TCalRuskinDataset();
		L2RuskinChannel sprtChannelraw = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE_TCAL_BATH.getKey());
		sprtChannelraw.setDescription("sprt data");
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet result = null;
		Timestamp startTime = new Timestamp(startTimeMillis);
		Timestamp endTime = new Timestamp(endTimeMillis);

		// The bath channel carries a temperature calibration, but each of its four coefficients is
		// NaN.
		double[] cals = new double[4];
		Arrays.fill(cals, Double.NaN);
		L2TemperatureCalibration tempCal = new L2TemperatureCalibration(cals);
		sprtChannelraw.setCalibration(tempCal);
		int bathID = getBathId(bathName);

		// The start and end Timestamps come straight from the epoch millis, unlike
		// retrieveLoggerData, which converts them first.
		String tempStatement = String.format("SELECT DISTINCT * FROM `%s` WHERE bathID='%s' AND time BETWEEN '%s' AND '%s' ORDER BY time",
				"temperatures", bathID, startTime, endTime);
		LOG.debug(tempStatement);
		try {
			conn = openConnection();
			prepStmt = conn.prepareStatement(tempStatement);
			try {
				result = prepStmt.executeQuery();
				while (result.next()) {
					
						sprtChannelraw.add(
								result.getTimestamp("time").getTime(),  // working in milliseconds
								result.getDouble("sprtTemperature"),
								false);
				}
				// The channel is added only after every row has been read. If the query throws,
				// the returned dataset has no channel.
				dataset.addChannel(sprtChannelraw);
			}
			finally {
				if (result != null) {
					result.close();
				}
			}
					
		} 
		catch (SQLException ex) {
			LOG.error(ex.getMessage());

		} 
		finally {
			try {
				if (prepStmt != null) {
					prepStmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage());
			}
		}
		
		// Never null; on failure the caller gets a dataset with no channel.
		return dataset;

	}


	/**
	 * Returns null when the serial number is not in the database. Otherwise it returns a dataset
	 * with one channel of readings for that channel index and time range, plus the sample count,
	 * model, firmware and, when rows exist, the logging span. Times are converted to the logger
	 * base for the query and back to epoch for each point.
	 */
	@Override
	public ITCalDataset retrieveLoggerData(int serialNumber, int channelNum, long startTimeMillis, long endTimeMillis) {

		int loggerID;
		
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet result = null;
		
		// check logger is in fact in the database
		
		Integer loggerIDfromDB = getLoggerIDfromDB(serialNumber);
		if (loggerIDfromDB == null) {
			LOG.info("Logger " + serialNumber + " doesn't exist in the database");
			return null;
		}
		else {
			loggerID = (int)loggerIDfromDB;
		}
		
		// The channel type stored for this index picks the channel kind. If no row matches,
		// getChannelkey yields "unknown" and the channel is created from that key.
		String channelKey = getChannelkey(channelNum, loggerID);

		FirmwareVersion dbFirmwareVersion = getLoggerFWfromDB(loggerID);

		Timestamp startTime = new Timestamp(epochToLogger(startTimeMillis));
		Timestamp endTime = new Timestamp(epochToLogger(endTimeMillis));

		L2TCalRuskinDataset dataset = new L2TCalRuskinDataset();
		// The sample period is set to a fixed value, regardless of the rows read.
		dataset.setSamplePeriod(10000); 
		dataset.setLoggerSerial(serialNumber);
		L2RuskinChannel channel = L2RuskinChannel.createChannel(channelKey);
		
		String tempStatement = String.format("SELECT distinct * FROM `%s` where loggerID='%s' AND channelID='%s' AND time BETWEEN '%s' AND '%s' ORDER BY time",
				"loggerReadings", loggerID, channelNum, startTime, endTime);
		LOG.debug(tempStatement);
		try {
			conn = openConnection();
			prepStmt = conn.prepareStatement(tempStatement);
			try {
				result = prepStmt.executeQuery();
				int count = 0;
				while (result.next()) {
					// Stored times are in the logger base, so each is mapped back with
					// loggerToEpoch before being added.
					long time = loggerToEpoch(result.getTimestamp("time").getTime());
					channel.add(time, result.getDouble("sensorReading"), false);
					count++;
				}
				
				
				dataset.addChannel(channel);
				// The count is the number of rows read, including duplicates the channel may or
				// may not keep.
				dataset.setNSamples(count);
				dataset.setLoggerModel(getLoggerModelfromDB(loggerID));
				dataset.setLoggerFirmware(dbFirmwareVersion);
				// Rows arrive ordered by time, so item 0 and the last item give the logging start
				// and end. With no rows, both are left unset.
				if (channel.getItemCount() > 0) {
					dataset.setLoggingStart(channel.getDataItem(0).getX().longValue());
					dataset.setLoggingEnd(channel.getDataItem(channel.getItemCount() - 1).getX().longValue());
				}
			}
			finally {
				if (result != null) {
					result.close();
				}
			}
					
		} 
		catch (SQLException ex) {
			LOG.error(ex.getMessage());

		} 
		finally {
			try {
				if (prepStmt != null) {
					prepStmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage());
			}
		}
		
		return dataset;
		
	}


	/**
	 * Looks up the stored channel type for one channel index of a logger, giving "unknown" when no
	 * row matches or the query fails.
	 */
	private String getChannelkey(int channelNum, int loggerID) {
		
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet result = null;
		String tempStatement = String.format("SELECT channelType FROM channel where loggerID='%s' AND channelIndex='%s' limit 1",
				loggerID, channelNum);
		LOG.debug(tempStatement);
		try {
			conn = openConnection();
			prepStmt = conn.prepareStatement(tempStatement);
			try {
				result = prepStmt.executeQuery();
				// first() is false on an empty result, which falls through to "unknown". Returning
				// inside the try still runs both finally blocks, so the result set, statement and
				// connection are closed.
				if (result.first())
					return result.getString("channelType");
			}
			finally {
				if (result != null) {
					result.close();
				}
			}
					
		} 
		catch (SQLException ex) {
			LOG.error(ex.getMessage());

		} 
		finally {
			try {
				if (prepStmt != null) {
					prepStmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage());
			}
		}
		
		return "unknown";
		
	}

	/**
	 * Raises the shared upload flag before writing. A caller can then clear it mid-write to stop
	 * the reading loop.
	 */
	public void startLoggerDataUpload(RSKDataset dataset) {
		LOG.info("Starting data upload");
		upload = true;
		writeLoggerReadings(dataset);
	}
	
	/**
	 * Returns the logger's database ID. A new logger goes through addLoggerToDB and can yield -1.
	 * An existing one has its name and firmware updated and its channel rows replaced.
	 */
	public int updateOrInsertLogger(int serialNumber, String model, String firmwareVersion,
			List<L2RuskinChannel> channelList) {
		int count = 0;
		Integer id = getLoggerIDfromDB(serialNumber);
		if (id == null) {
			return addLoggerToDB(serialNumber, model, firmwareVersion, channelList);
		} else { // logger exists so update it and its channels
			try (Connection conn = openConnection()) {
				try (PreparedStatement prepStmt = conn
						.prepareStatement("UPDATE logger SET name = ?, firmware = ? WHERE serialNumber = ?")) {

					prepStmt.setString(1, model);
					// Firmware is stored as given here, without the lower-casing and 'x' rewrite
					// applied on insert.
					prepStmt.setString(2, firmwareVersion);
					prepStmt.setString(3, Integer.toString(serialNumber));
					prepStmt.executeUpdate();
					LOG.debug(String.format("Updated %s in the Tcal database", serialNumber));
				}

				// The update and this delete run under auto-commit, so they are committed before
				// the channel batch begins. Every old channel row for the logger goes, and only
				// the filtered list is written back.
				try (PreparedStatement prepStmt = conn.prepareStatement(
						"DELETE FROM channel WHERE loggerID = ?")) {

					prepStmt.setString(1, id.toString());
					prepStmt.executeUpdate();
				}
				
				// Auto-commit is off so the channel inserts go as one batch and are committed
				// together.
				conn.setAutoCommit(false);

				try (PreparedStatement prepStmt = conn.prepareStatement(
						"INSERT INTO channel (loggerID, channelIndex, channelType) VALUES(?,?,?)")) {

					Iterator<L2RuskinChannel> iterator = filterChannels(channelList).iterator();
					while (iterator.hasNext()) {
						L2RuskinChannel channel = iterator.next();
						if (channel.isDerived() && !channel.isCalibrateableGen4TemperatureChannel()) {
							continue;
						}

						prepStmt.setString(1, id.toString());
						prepStmt.setString(2, Integer.toString(channel.getIndex()));
						prepStmt.setString(3, channel.getTypeKey());
						prepStmt.addBatch();
						++count;
					}

					prepStmt.executeBatch();
					if (!conn.getAutoCommit()) {
						conn.commit();
					}
				}
				conn.setAutoCommit(true);
				
				// The count is the number of rows added to the batch, not a value returned by
				// executeBatch.
				LOG.debug(String.format("Inserted %d rows into the channels table", count));

			} catch (SQLException ex) {
				LOG.error(ex.getMessage());
				// Unlike addLoggerToDB, a failure here propagates as an unchecked exception
				// carrying only the message.
				throw new RuntimeException(ex.getMessage());
			}
			// The existing ID is returned even though the channel rows were rewritten.
			return id;
		}
	}

	/**
	 * Returns a new list with only the channels flagged for storage in the calibration tables, in
	 * their original order. The input list is not modified.
	 */
	private List<L2RuskinChannel> filterChannels(List<L2RuskinChannel> fullChannelList) {
		List<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
		for (final L2RuskinChannel channel : fullChannelList) {
			if (channel.shouldBeStoredInTcal()) {
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * Same as filterChannels, but keeps the channels that need a calibration immersion.
	 * createImmersions uses this list.
	 */
	private List<L2RuskinChannel> filterChannelsForImmersions(List<L2RuskinChannel> fullChannelList) {
		List<L2RuskinChannel> channels = new ArrayList<L2RuskinChannel>();
		for (final L2RuskinChannel channel : fullChannelList) { // We are not
																// interested
																// in channels
																// that don't
																// require
																// calibration
			if (channel.requireTcalImmersion()) {
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * For example, "1X2x3" becomes "1.2.3": upper-case X is lowered first, then every 'x' becomes
	 * '.'.
	 */
	private String sanitizeFirmwareVersion(String firmwareVersion) {
		// store in one format: lower case, with 'x' replaced by '.'
		
		return firmwareVersion.toLowerCase().replace("x", ".");
	}

	/**
	 * Writes one loggerReadings row per stored channel and per sample with a finite reading, as a
	 * single batch committed at the end. Returns early, with no progress change, if the serial
	 * number is not in the database.
	 */
	public void writeLoggerReadings(String serialNumberStr, List<L2RuskinChannel> channelList, List<Sample> samples) {
		Connection conn = null;
		Timestamp tss = null;
		upload = true;
		int insertedItemCount = 0;
		Integer loggerIDfromDB = getLoggerIDfromDB(Integer.parseInt(serialNumberStr));
		if (loggerIDfromDB == null) {
			LOG.error("Logger doesn't exist in database....can't upload data");
			return;
		}
		uploadProgress = 0.0;
		List<L2RuskinChannel> filteredChannels = filterChannels(channelList);
		// For example, 3 stored channels and 200 samples give 600 expected rows. If this is 0, the
		// loops never run, so the later division never happens.
		int expectedNumberOfLinesToEnter = filteredChannels.size() * samples.size();

		try {
			conn = openConnection();
			conn.setAutoCommit(false);
			// The positional VALUES list binds time, logger ID, channel index and reading, in that
			// column order.
			try (PreparedStatement prepStmt = conn.prepareStatement("INSERT INTO loggerReadings VALUES (?,?,?,?)")) {
				for (L2RuskinChannel channel : filteredChannels) {
					for (Sample sample : samples) {
						// break leaves only the sample loop. Each later channel then meets the
						// cleared flag on its first sample and breaks too, and the rows batched so
						// far are still executed and committed.
						if (!upload) { // terminated
							uploadProgress = 0.0;
							break;
						}
						double thisReading = sample.getReading(channel.getIndex());
						// NaN and infinite readings are skipped. The inserted count can then end
						// below the expected count.
						if (!Double.isFinite(thisReading)) {
							continue;
						}
						tss = new Timestamp(epochToLogger(sample.getTimestamp()));
						prepStmt.setTimestamp(1, tss);
						prepStmt.setInt(2, loggerIDfromDB);
						prepStmt.setInt(3, channel.getIndex());
						prepStmt.setDouble(4, thisReading);
						prepStmt.addBatch();
						insertedItemCount++;
						// The value is a fraction, not a percentage. For example, 150 of 600 rows
						// gives 0.25; the cap of 100 is never reached inside the loop.
						uploadProgress = Math.min(100.0, (double) insertedItemCount / expectedNumberOfLinesToEnter);

					}
				}
				prepStmt.executeBatch();
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				conn.setAutoCommit(true);
			} catch (SQLException ex) {
				LOG.error(ex.getMessage(), ex);
			}
			// Reached once the inner try finishes, whether the batch committed or its exception
			// was logged by the inner catch.
			uploadProgress = 100.0;

		} catch (SQLException ex) {
			LOG.error(ex.getMessage(), ex);
			// Only failures in opening the connection or switching off auto-commit reach here.
			uploadProgress = 0.0;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage(), e);
				uploadProgress = 0.0;
			}
		}
	}
	
    /**
     * Given this information create one immersion for each reading channel in the
     * logger within the start time and end time supplied. <br>
     * If an immersion already exists for a channel then no new one is created. <br>
     *
     * @param serialNumber - Logger serial number.
     * @param bathName - The name of the bath.
     * @param startTime - Start time of immersion 
     * @param endTime - End time of immersion
     * @param channelList - the channelList as in a dataset
     * @return Array of the newly created immersion IDs
     */
    public int[] createImmersions(
            final int serialNumber,
            final String bathName,
            final long startTime,
            final long endTime,
            final List<L2RuskinChannel> channelList) {
    	
    	List<Integer> ids = new ArrayList<>();
        // Both the start and the end are converted with epochToLogger.
        final long startTimeMillis = epochToLogger(startTime);
        // The immersion lookup and insert below use these logger-base times.
        final long endTimeMillis = epochToLogger(endTime);
        final Integer loggerID = getLoggerIDfromDB(serialNumber);
        if (loggerID == null) {
            LOG.error("Logger not found in database. Not creating immersion");
            return new int[0];
        }
        final int bathID = getBathId(bathName);
        // The SPRT lookup is given the unconverted epoch times, not the logger-base ones.
        final int sprtID = getSprtIDfromBathID(bathID, startTime, endTime);
        LOG.info("Checking for immersions...");
        for (L2RuskinChannel channel : filterChannelsForImmersions(channelList)) {

            // An existing immersion with this logger, channel and time window means none is
            // created for that channel.
            Integer id = getImmersionID(loggerID, channel.getIndex(), startTimeMillis, endTimeMillis);
            if (id == null) {
                LOG.info("No immersion for channel " + channel.getIndex() + " ..... creating one");       
                createImmersion(loggerID, channel.getIndex(), bathID, sprtID, startTimeMillis, endTimeMillis);
                // createImmersion does not return the new ID, so it is read back with the same
                // lookup. A second null means the insert did not take effect.
                id = getImmersionID(loggerID, channel.getIndex(), startTimeMillis, endTimeMillis);
                if (id == null) {
                    LOG.info("Failed to create immersion for channel " + channel.getIndex());
                } else {
                    LOG.info("Created immersion " + id + " for channel " + channel.getIndex());
                    ids.add(id);
                }
            } else {
                LOG.info("Immersion " + id + " already created for channel "
                        + channel.getIndex());
            }
        }
        LOG.info("Finished checking for and adding immersions.");
     
        // Only IDs created in this call are returned. Channels that already had an immersion add
        // nothing.
        return ids.stream().mapToInt(i -> i).toArray();
    }

    /**
     * Returns null for a null marker, a failed insert, or an insert affecting other than one row.
     * Otherwise it returns the new marker's ID, found by immersion, logger-base start time and
     * duration.
     */
    @Override
    public Integer createMarker(final TcalMarker marker) {

        if (marker == null) {
        	 LOG.error("Missing information for marker creation");
            return null;
        }

        final String querySQL = "INSERT INTO marker ( immersionID, start, duration, sprtAverage, sprtRMS, loggerAverage, loggerRMS) VALUES(?,?,?,?,?,?,?)";
        try (Connection conn = openConnection();
                PreparedStatement prepStmt = conn.prepareStatement(querySQL);) {

    		long time = epochToLogger(marker.getStartTime());
    		Timestamp starttimeStamp = new java.sql.Timestamp(time);
    		LOG.info(String.format("Writing timestamp: %s ", starttimeStamp.toString()));
            prepStmt.setInt(1, marker.getImmersionID());
            // The start is bound as the Timestamp's string form, using the logger-base time, not
            // as a JDBC timestamp.
            prepStmt.setString(2, starttimeStamp.toString());
            
            prepStmt.setLong(3, marker.getDuration());
            prepStmt.setDouble(4, marker.getSprtAverage());
            prepStmt.setDouble(5, marker.getSprtRMS());
            prepStmt.setDouble(6, marker.getLoggerAverage());
            prepStmt.setDouble(7, marker.getLoggerRMS());

            if (prepStmt.executeUpdate() == 1) {

                // The marker is found again with the same converted time that was written, so the
                // lookup matches the stored start.
                return getMarkerID(
                        marker.getImmersionID(),
                        time,
                        marker.getDuration());

            }
            

        } catch (SQLException ex) {
        	LOG.error(ex.getMessage(), ex);
            
        }

        return null;
    }

    /**
     * Loads one marker by ID, with its start mapped back to epoch time. If no row matches, or the
     * query fails, a fresh TcalMarker is returned with enabled never set here.
     */
    public TcalMarker getMarker(int markerIndex) {

    	TcalMarker marker = new TcalMarker();
        final StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        builder.append("marker.markerID as markerID").append(",");
        builder.append("marker.immersionID as immersionID").append(",");
        builder.append("marker.start as start").append(",");
        builder.append("marker.duration as duration").append(",");
        builder.append("marker.sprtAverage as sprtAverage").append(",");
        builder.append("marker.sprtRMS as sprtRMS").append(",");
        builder.append("marker.loggerAverage as loggerAverage").append(",");
        builder.append("marker.loggerRMS as loggerRMS");

        builder.append(" FROM marker ");

        builder.append(" WHERE markerID = ? ");

        try (   final Connection con = openConnection();
                final PreparedStatement prepStmt = con.prepareStatement(builder.toString())) {
            prepStmt.setInt(1, markerIndex);
            try (ResultSet rs = prepStmt.executeQuery()) {
                // markerID is the only filter, so a single row is expected. With several, the last
                // row read wins.
                while (rs.next()) {
                	marker.setEnabled(true);
                	marker.setId(rs.getInt("markerID"));
                	marker.setImmersionID(rs.getInt("immersionID"));
                	marker.setStartTime(loggerToEpoch(rs.getTimestamp("start").getTime()));
                	marker.setDuration(rs.getInt("duration"));
                	marker.setSprtAverage(rs.getDouble("sprtAverage"));
                	marker.setSprtRMS(rs.getDouble("sprtRMS"));
                	marker.setLoggerAverage(rs.getDouble("loggerAverage"));
                	marker.setLoggerRMS(rs.getDouble("loggerRMS"));
                }

            }
        } catch (SQLException ex) {
        	LOG.error(ex.getMessage(), ex);
          
        }
        return marker;
               
    }

    /**
     * Get the details of all markers used for this calibration
     *
     * @param calibrationID
     * @return list of markers
     */
    @Override
    public List<TcalMarker> getCalibrationMarkerDetails(final int calibrationID) {

        final List<TcalMarker> markers = new ArrayList<>();

        final StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        builder.append("marker.markerID as markerID").append(",");
        builder.append("marker.immersionID as immersionID").append(",");
        builder.append("marker.start as start").append(",");
        builder.append("marker.duration as duration").append(",");
        builder.append("marker.sprtAverage as sprtAverage").append(",");
        builder.append("marker.sprtRMS as sprtRMS").append(",");
        builder.append("marker.loggerAverage as loggerAverage").append(",");
        builder.append("marker.loggerRMS as loggerRMS");

        builder.append(" FROM marker ");
        builder.append(" INNER JOIN calibration ON ");
        final int numMarkers = 12; // marker columns m1..m12 of the calibration table
        // For 12 markers this builds "marker.markerID=calibration.m1 OR ... OR
        // marker.markerID=calibration.m12". A marker joins whenever its ID fills any of those
        // columns.
        for (int i = 1; i <= numMarkers; ++i) {
            if (i > 1) {
                builder.append(" OR ");
            }
            builder.append(" marker.markerID=calibration.m").append(i);
        }

        builder.append(" WHERE calibrationID = ? ");

        // Markers come back in ascending logger-base start time. Each start is then mapped to
        // epoch time, and an empty list means no markers or a failed query.
        builder.append(" ORDER BY marker.start ");


        try (   final Connection con = openConnection();
                final PreparedStatement prepStmt = con.prepareStatement(builder.toString())) {
            prepStmt.setInt(1, calibrationID);
            try (ResultSet rs = prepStmt.executeQuery()) {
                while (rs.next()) {
                	TcalMarker marker = new TcalMarker();
                	marker.setEnabled(true);
                	marker.setId(rs.getInt("markerID"));
                	marker.setImmersionID(rs.getInt("immersionID"));
                	marker.setStartTime(loggerToEpoch(rs.getTimestamp("start").getTime()));
                	marker.setDuration(rs.getInt("duration"));
                	marker.setSprtAverage(rs.getDouble("sprtAverage"));
                	marker.setSprtRMS(rs.getDouble("sprtRMS"));
                	marker.setLoggerAverage(rs.getDouble("loggerAverage"));
                	marker.setLoggerRMS(rs.getDouble("loggerRMS"));
                	markers.add(marker);
                }

            }
        } catch (SQLException ex) {
        	LOG.error(ex.getMessage(), ex);
        }
        return markers;
    }


	/**
	 * Runs the given search SQL and builds one calibration, with its immersion and markers, per
	 * result row. The query must supply every column read below, under those names.
	 */
	@Override
	protected ArrayList<TcalCalibration> getCalibrations(String searchStatement) {
		ArrayList<TcalCalibration> calibrations = new ArrayList<TcalCalibration>();
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet result = null;
		try {
			conn = openConnection();
			prepStmt = conn.prepareStatement(searchStatement);
			try {
				result = prepStmt.executeQuery();
				while (result.next()) {
					TcalImmersion immersion = new TcalImmersion();
					immersion.setId(result.getInt("immersionID"));
					immersion.setLoggerID(result.getInt("loggerID"));
					immersion.setChannelIndex(result.getInt("channelIndex"));
					immersion.setBathID(result.getInt("bathID"));
					immersion.setSprtID(result.getInt("sprtID"));
					// The immersion start and end are both converted with loggerToEpoch.
					immersion.setStartTime((loggerToEpoch((result.getTimestamp("immersionStartTime")).getTime())));
					immersion.setEndTime((loggerToEpoch((result.getTimestamp("immersionEndTime")).getTime())));
					immersion.setLoggerSerialNumber(result.getInt("loggerSerialNumber"));
					immersion.setLoggerModel(result.getString("loggerName"));
					immersion.setChannelType(result.getString("channelType"));
					immersion.setBathName(result.getString("bathName"));
					
					// Columns c1 to c4 fill indices 0 to 3. A SQL NULL coefficient is read as 0.0
					// by getDouble.
					double[] coefficients = new double[4];
					coefficients[0] = result.getDouble("c1");
					coefficients[1] = result.getDouble("c2");
					coefficients[2] = result.getDouble("c3");
					coefficients[3] = result.getDouble("c4");
					TcalCalibration calibration = new TcalCalibration();
					calibration.setID(result.getInt("calibrationID"));
					calibration.setTstamp(loggerToEpoch((result.getTimestamp("calibrationTime")).getTime()));
					
					calibration.setCoefficients(coefficients);
					calibration.setImmersion(immersion);

					// retrieve the markers for this calibration
					calibration.setMarkers(getCalibrationMarkerDetails(calibration.getID()));
					
					// Each calibration's markers were fetched just above through
					// getCalibrationMarkerDetails. That opens a second connection per row while
					// this result set is still open.
					calibrations.add(calibration);
				}

			} finally {
				if (result != null) {
					result.close();
				}
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage());

		} finally {
			try {
				if (prepStmt != null) {
					prepStmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				LOG.error(e.getMessage());
			}
		}
		// Returns the calibrations read before any failure; a failed search yields an empty list.
		return calibrations;
	}

}
