/*
 * Stores reference samples (timestamp plus value) under a calibration reference id and reads them
 * back for one reference. The reference is picked by calibrationReference type and, in some
 * overloads, by channel and a time window. Timestamps are converted from epoch to logger form on
 * the way in and back on the way out. Every SQLException is rethrown as an RskFileException, so
 * callers see failures instead of empty results.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataCalibrationReferenceDao extends RskDao
{
    public DataCalibrationReferenceDao(final ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // Here calibrationReferenceId is a plain integer with no declared reference, so nothing in
        // the table ties it to an existing calibrationReference row.
        executeSql("CREATE TABLE dataCalibrationReference ( id INTEGER PRIMARY KEY,\n" +
                       "    calibrationReferenceId INTEGER,\n" +
                       "    timestamp LONG,\n" +
                       "    value DOUBLE" +
                       " )\n");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int add(List<ReferenceData> mensorData, int calibrationReferenceDataId) {
        // This counts samples added to the batch, not rows reported by executeBatch. An empty list
        // runs an empty batch and returns 0.
        int numberOfSamplesInserted = 0;
        String sql = "INSERT INTO dataCalibrationReference(timestamp, calibrationReferenceId, value) VALUES(?, ?, ?)";
        // auto-closing
        try (Connection con = this.getConnection();
             PreparedStatement statement = con.prepareStatement(sql)) {

            for (ReferenceData mensor : mensorData) {
                // Timestamps are stored in logger form, matching the loggerToEpoch conversion in
                // the readers.
                statement.setLong(1, epochToLogger(mensor.getTstamp()));
                statement.setInt(2, calibrationReferenceDataId);
                statement.setDouble(3, mensor.getValue());

                statement.addBatch();
                numberOfSamplesInserted++;
            }

            // All rows go to the database in one batch. If it fails, the exception is wrapped and
            // the count is not returned.
            statement.executeBatch();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return numberOfSamplesInserted;
    }

    public List<ReferenceData> getData(CalibrationSource calibrationSource) {

        // The subquery picks one calibrationReference id whose type matches the lower-cased source
        // and whose channel matches. If no reference matches, the subquery yields NULL, the
        // equality matches nothing, and the list is empty.
        String sql = String.format(Locale.ROOT,
                "SELECT * from dataCalibrationReference where calibrationReferenceId = " +
                    "(SELECT id from calibrationReference where type = '%s' AND channelId = '%d' LIMIT 1)",
                calibrationSource.getSource().toLowerCase(Locale.ROOT), calibrationSource.getChannelId());
        return getCalibrationReferenceDataForSql(sql);
    }

    public List<ReferenceData> getData(com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource calibrationSource,
            long start, long end) {

        // Type alone chooses the reference, without a channel. BETWEEN includes both ends, and the
        // bounds are converted with epochToLogger so they match the stored timestamps.
        String sql = String.format(
                "SELECT * from dataCalibrationReference where calibrationReferenceId = " +
                    "(SELECT id from calibrationReference where type = '%s' LIMIT 1) AND timestamp BETWEEN %s AND %s",
                calibrationSource.name().toLowerCase(Locale.ROOT), epochToLogger(start), epochToLogger(end));
        return getCalibrationReferenceDataForSql(sql);
    }

    public List<ReferenceData> getData(com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource calibrationSource,
            int channelId, long start, long end) {

        // Same as the type-only window query, but the reference must also match the given channel.
        String sql = String.format(Locale.ROOT,
                "SELECT * from dataCalibrationReference where calibrationReferenceId = " +
                    "(SELECT id from calibrationReference where type = '%s'  AND channelId = '%d' LIMIT 1) AND timestamp BETWEEN %s AND %s",
                calibrationSource.name().toLowerCase(Locale.ROOT), channelId, epochToLogger(start), epochToLogger(end));
        return getCalibrationReferenceDataForSql(sql);
    }

    public List<ReferenceData> getData(com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource calibrationSource,
            double yIntercept, long start, long end) {

        // Same query as the type-only window overload. The only difference is that the y-intercept
        // is added to each value when rows are read.
        String sql = String.format(
                "SELECT * from dataCalibrationReference where calibrationReferenceId = " +
                        "(SELECT id from calibrationReference where type = '%s' LIMIT 1) AND timestamp BETWEEN %s AND %s",
                calibrationSource.name().toLowerCase(Locale.ROOT), epochToLogger(start), epochToLogger(end));
        return getCalibrationReferenceDataForSql(sql, yIntercept);
    }

    private List<ReferenceData> getCalibrationReferenceDataForSql(String sql) {
        List<ReferenceData> calibrationReferenceData = new ArrayList<>();
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // The fetch size hints to the driver how many rows to pull per round trip, which
                // matters for long reference series.
                ps.setFetchSize(1024);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Each stored logger timestamp is converted back to epoch time with
                        // loggerToEpoch.
                        calibrationReferenceData.add(new ReferenceData(loggerToEpoch(rs.getLong("timestamp")), rs.getDouble("value")));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return calibrationReferenceData;
    }

    private List<ReferenceData> getCalibrationReferenceDataForSql(String sql, double yIntercept) {
        List<ReferenceData> calibrationReferenceData = new ArrayList<>();
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setFetchSize(1024);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The offset is added to every value. For example, a stored 10.0 with
                        // yIntercept 0.5 is returned as 10.5, while timestamps are converted the
                        // same way as in the other reader.
                        calibrationReferenceData.add(new ReferenceData(loggerToEpoch(rs.getLong("timestamp")), rs.getDouble("value") + yIntercept));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return calibrationReferenceData;
    }
}
