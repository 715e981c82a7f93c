/*
 * Provides data access for the SQLite "instrument" table. It creates the table, inserts one row
 * per Instrument, and reads a row back into an Instrument by serial number, by lowest id, or
 * through a dataset's instrumentId join. Each reader opens its own connection from the inherited
 * getConnection and closes it with its statement and result set. Any SQLException is wrapped in
 * RskFileException. Readers build the Instrument with id 1 rather than the stored id, and parse
 * the stored firmware text with FirmwareVersion.of.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class InstrumentDao extends RskDao {

    private final static String TABLE = "instrument";

    public InstrumentDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public boolean isValid() {
        // Always reports valid, with no check of the table's contents.
        return true;
    }

    @Override
    public void createTable() {
        // Only model is NOT NULL, so inserting a null model fails while the other columns may stay
        // empty. id, as INTEGER PRIMARY KEY, is the table's rowid.
        executeSql("CREATE TABLE " + TABLE + " ( id INTEGER PRIMARY KEY,\n" +
                "    serialId INTEGER,\n" +
                "    model TEXT NOT NULL,\n" +
                "    firmwareVersion TEXT,\n" +
                "    firmwareType INTEGER,\n" +
                "    partNumber TEXT )\n");
    }

    public int insert(Instrument instrument) {
        // Column names and values are paired by position, so both arrays must keep the same order
        // when a column is added or moved.
        String[] columns = new String[]{"id", "serialId", "model", "firmwareVersion", "firmwareType", "partNumber"};
        Object[] values = new Object[]{instrument.getId(), instrument.getSerial(), instrument.getModel(),
                instrument.getFirmwareVersion(), instrument.getFirmwareType(), instrument.getPart()};
        return insertIntoTable(TABLE, columns, values);
    }

    public Instrument select(int serial) {
        // Stays null when no row has the given serial, so this reader returns null where the other
        // readers return an empty Instrument.
        Instrument instrument = null;

        String query = "SELECT model, firmwareVersion, firmwareType, partNumber FROM " + TABLE + " WHERE serialId = ?";

        try (java.sql.Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, serial);
                try (ResultSet rs = statement.executeQuery()) {
                    // When several rows share a serial, only the first one SQLite returns is used.
                    if (rs.next()) {
                        instrument = new Instrument(1, serial,
                                rs.getString("model"),
                                rs.getInt("firmwareType"),
                                FirmwareVersion.of(rs.getString("firmwareVersion")),
                                rs.getString("partNumber"));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return instrument;
    }

    public Instrument selectFirst() {
        // Because id is the INTEGER PRIMARY KEY, rowId is the same value, so this picks the row
        // with the lowest id.
        String query = "SELECT model, serialId, firmwareVersion, firmwareType, partNumber FROM " + TABLE + " ORDER BY rowId ASC LIMIT 1";
        try (java.sql.Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return new Instrument(1, rs.getInt("serialId"),
                                rs.getString("model"),
                                rs.getInt("firmwareType"),
                                FirmwareVersion.of(rs.getString("firmwareVersion")),
                                rs.getString("partNumber"));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        //No instrument was found
        return new Instrument();
    }

    public int getFirstInstrumentId() {
        // Without ORDER BY, SQLite decides which row's id comes back when the table has several
        // rows.
        return getQueryRunner().fetchScalar("SELECT id FROM " + TABLE);
    }

    public Instrument select(int datasetId, int serialId) {
        // The join finds the instrument referenced by the dataset whose id is bound below. If that
        // dataset does not exist or points at no instrument row, the method falls through to an
        // empty Instrument.
        String query = "SELECT model, instrument.firmwareVersion, instrument.serialId, firmwareType, partNumber FROM dataset, instrument WHERE dataset.instrumentId = instrument.id AND dataset.id = ?";

        try (java.sql.Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setInt(1, datasetId);
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return new Instrument(1, rs.getInt("serialId"),
                                rs.getString("model"),
                                rs.getInt("firmwareType"),
                                FirmwareVersion.of(rs.getString("firmwareVersion")),
                                rs.getString("partNumber"));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }
        return new Instrument();
    }

    public int exportToAttachedDb() {
        // A database attached under the schema name targetDb must already hold an instrument
        // table. SELECT * copies columns by position, so that table needs the same column order as
        // this one.
        return executeSql("INSERT INTO targetDb." + TABLE + " SELECT * FROM " + TABLE);
    }
}
