package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.database.sqlite.pcal.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    private int datasetID = -1;
    private String filePath;

    @Override
    public List<ReferenceData> getCalibrationReferenceData(final CalibrationSource source, final long startDate, final long endDate) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so the Turkish
        // dotless i cannot change the name. BETWEEN includes both converted bounds.
        final String sql = String.format(
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' LIMIT 1) AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), epochToLogger(startDate), epochToLogger(endDate));
        return getCalibrationReferenceDataForSql(sql);
    }


    @Override
    public List<ReferenceData> getCalibrationReferenceData(final CalibrationSource source, final double temp, final long startDate, final long endDate) {
        final String sql = String.format(
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' LIMIT 1) AND tstamp BETWEEN %s AND %s",
                source.name().toLowerCase(Locale.ROOT), epochToLogger(startDate), epochToLogger(endDate));

        // Same query as the overload without temp. The temperature is applied only by the helper.
        return getCalibrationReferenceDataForSql(sql, temp);
    }

	@Override
    public List<ReferenceData> getCalibrationReferenceData(
            final com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource source) {
        // The name and the channel must both match. LIMIT 1 picks one source if several rows
        // qualify.
        final String sql = String.format(
                "SELECT * from caldata where sourceID = (SELECT sourceID from calsource where name = '%s' AND channelId = '%d' LIMIT 1)",
                source.getSource().toLowerCase(Locale.ROOT), source.getChannelId());
        return getCalibrationReferenceDataForSql(sql);
    }

    @Override
    public int getCalibrationSourceID(final String source) {
        checkAndCreateCalSourceTable();

        // LIKE treats % and _ in the argument as wildcards, and SQLite matches ASCII letters
        // regardless of case, so this can match more names than equality would.
        final String query = "SELECT sourceID FROM calsource WHERE name like ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, source);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Returns the first matching row. The method returns -1 when nothing
                        // matches or when an SQL error is logged.
                        return resultSet.getInt("sourceID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return -1;
    }

    public String getCalibrationSourceName(final int sourceID) {
        checkAndCreateCalSourceTable();

        final String query = "SELECT name FROM calsource WHERE sourceID = '" + sourceID + "'";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        return resultSet.getString("name");
                    }
                }
            }
        } catch (final SQLException e) {
            // Unlike the other lookups here, an SQL error is rethrown rather than logged. A
            // missing source gives null.
            throw new RskFileException(e);
        }

        return null;
    }

    @Override
    public List<String> getCalibrationSourceTypes() {
        final List<String> sources = new ArrayList<>();

        final String sql = "SELECT name FROM calibrationReference";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(sql)) {
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        sources.add(resultSet.getString("name"));
                    }
                }
            }
        } catch (final SQLException e) {
            // Logged before rethrowing, so the caller still sees the failure.
            LOG.error(String.format("Error retrieving Calibration Sources names: %s", e));
            throw new RskFileException(e);
        }

        return sources;
    }

    @Override
	public List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> getCalibrationSources() {
        final List<com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource> sources = new ArrayList<>();

        // Gives an empty list when the table or its channelId column is missing. SQL errors are
        // logged and the rows read so far are kept.
        if (tableExists("calsource") && tableHasColumn("calsource","channelId")) {
            final boolean hasChannelId = tableHasColumn("calsource", "channelId");
            try (final Connection connection = getConnection()) {
                try (final PreparedStatement statement = connection.prepareStatement("SELECT * FROM calsource")) {
                    try (final ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
							// -1 stands for a source without a channel.
							sources.add(
                                    new com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource(
													resultSet.getInt("sourceID"),
													resultSet.getString("name"),
	                                    hasChannelId ? resultSet.getInt("channelId") : -1));
                        }
                    }
                }
            } catch (final SQLException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return sources;
    }

    @Override
    public int getChannelId(final String channel) {
        checkAndCreateCalSourceTable();

        int id = -1;
        // Matching uses LIKE with SQLite's case rules. Only the first matching row is used, and -1
        // means no match or a logged error.
        final String query = "SELECT channelID FROM channels WHERE longName like ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, channel);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        id = resultSet.getInt("channelID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return id;
    }

    @Override
    public int getChannelIdByTypeKey(final String typeKey) {
        int id = -1;
        // Exact shortName match. Returns -1 when there is no row or an error occurs.
        final String query = "SELECT channelID FROM channels WHERE shortName = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, typeKey);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        id = resultSet.getInt("channelID");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return id;
    }

	@Override
    public void deleteChannel(final int channelID) {
        final String query = "DELETE FROM channels WHERE channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, channelID);
                // Deleting a channelID that does not exist changes no rows and raises no error.
                statement.executeUpdate();
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

	@Override
	public void deleteInstrumentChannelByChannel(final int instrumentID, final int channelID) {
		final String query = "DELETE FROM instrumentChannels WHERE instrumentID = ? AND channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, instrumentID);
                statement.setInt(2, channelID);
                statement.executeUpdate();
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void deleteDataColumn(final int channelOrder)  {
        final String columnName = DataColumns.name(channelOrder);

        // Returns without doing anything when the column is absent, so the ALTER never runs
        // against a column that doesn't exist.
        if (!tableHasColumn("data", columnName)) return;

        // The column name cannot be bound as a parameter, so it is formatted into the statement
        // text.
        final String sql = String.format("ALTER TABLE data DROP COLUMN %s", columnName);
        try (final Connection connection = getConnection()) {
            try (final Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public String getChannelLongName(final int channelID) {
        checkAndCreateCalSourceTable();

        final String query = "SELECT longName FROM channels WHERE channelID = ?";
        try (final Connection connection = getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, channelID);

                try (final ResultSet resultSet = statement.executeQuery()) {
                    // Null is returned both for an unknown channelID and after a logged SQL error.
                    if (resultSet.next()) {
                        return resultSet.getString("longName");
                    }
                }
            }
        } catch (final SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

	@Override
	public List<byte[]> getChunkDataForSchedule(final int datasetId, final int scheduleId) {
		return null;
	}

	public Connection getConnection() throws SQLException {
        // Each call opens a connection for filePath. Callers here close it with
        // try-with-resources.
        return ConnectionManager.getConnection(getDatasource());
    }

    public ConnectionProvider getConnectionProvider() {
        // A new provider is built on every call, over the same filePath.
        return new ConnectionProvider(filePath);
    }

    @Override
    public DaoManager getDaoManager() {
        return new ConnectionProvider(filePath);
    }

    @Override
    public int getDatasetId(final String datasetName) {
        // datasetName is ignored. The stored ID is returned, which stays -1 until it is assigned.
        return getDatasetID();
    }

    public int getDatasetID() {
        return datasetID;
    }

    @Override
    public String getDatasource() {
        return filePath;
    }

    @Override
    public int getDeploymentID() {
        // Fall back to the downloads table when no deployment is found; -1 if neither has one.
        int id = 0;
        if (tableExists("deployments")) {
            id = getQueryRunner().fetchScalar("SELECT MAX(deploymentID) FROM deployments");
        }

        // Only reached when the deployments lookup gave 0, either because the table is missing or
        // because its query yielded 0.
        if (id == 0) {
            if (tableExists("downloads")) {
                id = getQueryRunner().fetchScalar("SELECT MAX(deploymentID) FROM downloads");
            }
        }
        // A deployment ID of 0 is treated the same as no deployment, so a stored 0 also comes back
        // as -1.
        return id == 0 ? -1 : id;
    }

    /**
     * A String result is parsed, a Number is widened, and anything else, including null, gives 0.
     * A non-numeric string makes parseDouble throw NumberFormatException.
     */
    public double getDouble(final String sql) {
        final Object result = getObject(sql);
        if (result instanceof String) {
            return Double.parseDouble((String)result);
        } else if (result instanceof Number) {
            return ((Number)result).doubleValue();
        } else {
            return 0;
        }
    }

}
