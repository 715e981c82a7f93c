/*
 * Keeps per-dataset application settings, at present a version string in the ruskinVersion column,
 * in an appSetting table looked up by datasetId. saveRuskinVersion is the entry point: it reads
 * the stored value through selectRuskinVersion, then calls insertRuskinVersion or
 * updateRuskinVersion, so callers need not know whether a row already exists. createTable must run
 * before any of these. exportToAttachedDb copies every row into a database attached under the
 * schema name targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores application-level settings in the database.
 */
public class AppSettingDao extends RskDao {

    public AppSettingDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        executeSql("CREATE TABLE appSetting ( id INTEGER PRIMARY KEY, datasetId INTEGER, ruskinVersion TEXT )");
    }

    public int exportToAttachedDb() {
        // Needs a database already attached as targetDb with a matching appSetting table, because
        // SELECT * copies columns by position.
        return executeSql("INSERT INTO targetDb.appSetting SELECT * FROM appSetting");
    }

    public void insertRuskinVersion(int datasetId, String ruskinVersion) {
        String sql = "INSERT INTO appSetting(datasetId, ruskinVersion) VALUES(?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement pstmt = connection.prepareStatement(sql)) {

            pstmt.setInt(1, datasetId);
            pstmt.setString(2, ruskinVersion);

            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void saveRuskinVersion(int datasetId, String ruskinVersion) {
        String dbVersion = selectRuskinVersion(datasetId);
        // A null or empty stored value counts as no row. The first save for a dataset therefore
        // inserts, and later saves update in place.
        if (dbVersion == null || dbVersion.isEmpty()) {
            insertRuskinVersion(datasetId, ruskinVersion);
        } else {
            updateRuskinVersion(datasetId, ruskinVersion);
        }
    }

    public String selectRuskinVersion(int datasetId) {
        return getQueryRunner().fetchFirst(RowMapper.STRING_CONVERTER, "SELECT ruskinVersion FROM appSetting WHERE datasetId = ?", datasetId);
    }

    public void updateRuskinVersion(int datasetId, String ruskinVersion) {
        getQueryRunner().insert("UPDATE appSetting set ruskinVersion = ? WHERE datasetId = ?", ruskinVersion, datasetId);
    }
}
