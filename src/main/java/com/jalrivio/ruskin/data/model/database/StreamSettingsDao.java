/*
 * Persists one row of stream settings per deployment in the streamsettings table and creates or
 * extends that table on demand. getStreamSettings maps a row to StreamSettings. saveStreamSettings
 * uses that lookup to pick an INSERT or an UPDATE, and text values pass through escapeSql before
 * String.format places them in quotes. validate, via isValid, should run before reads or writes,
 * since it creates the table and adds serialBaud to tables that lack it.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class StreamSettingsDao extends Dao
{
    public StreamSettingsDao (ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    @Override
    public boolean isValid()
    {
        return validate();
    }

    /**
     * -1 means no filter and gives the first row of the table; otherwise the result is null when
     * the deployment has no row.
     */
    public StreamSettings getStreamSettings( int deploymentId)
    {
        RowMapper<StreamSettings> mapper = rs ->
        {
            StreamSettings settings =  new StreamSettings();
            // The deploymentID column is kept as the object's dataset id, and saveStreamSettings
            // reads it back through getDatasetId to find the row.
            settings.setDatasetId(rs.getInt("deploymentID"));
            settings.setUSBEnabled(rs.getBoolean("usbenabled"));
            settings.setSerialEnabled(rs.getBoolean("serialenabled"));
            settings.setSerialMode(rs.getString("serialmode"));
            settings.setSerialAuxEnabled(rs.getBoolean("auxenabled"));
            settings.setSerialAuxActiveLevel(rs.getString("auxactivelevel"));
            settings.setSerialAuxSleepLevel(rs.getString("auxsleeplevel"));
            settings.setSerialAuxSetupTime(rs.getInt("auxsetup"));
            settings.setSerialAuxHoldTime(rs.getInt("auxhold"));
            settings.setBaudRate(rs.getInt("serialBaud"));
            return settings;
        };

        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM streamsettings %s",
                deploymentId == -1 ? "" : "WHERE deploymentID = " + deploymentId);

        return getQueryRunner().fetchFirst(mapper, sql);
    }

    /**
     * deploymentID is the table's primary key, so inserting over an existing row would fail; the
     * lookup routes such saves to update instead.
     */
    public void saveStreamSettings(StreamSettings settings)
    {
        StreamSettings s = getStreamSettings(settings.getDatasetId());
        if (s == null)
        {
            insert(settings);
        }
        else
        {
            update(settings);
        }
    }

    private void update(StreamSettings settings)
    {
        // %b writes the words true or false. Text fields are wrapped in single quotes after
        // escaping, and a null text field becomes the four letters null inside the quotes, because
        // String.format prints null that way.
        String sql = String.format(Locale.ENGLISH,
                "UPDATE streamsettings\n" +
                "    SET usbenabled = %b,\n" +
                "    serialenabled = %b,\n" +
                "    serialmode = '%s',\n" +
                "    auxenabled = %b,\n" +
                "    auxactivelevel = '%s',\n" +
                "    auxsleeplevel = '%s',\n" +
                "    auxsetup = %d,\n" +
                "    auxhold = %d,\n" +
                "    serialBaud = %d\n" +
                "    WHERE deploymentID = %d\n",
                settings.getUSBEnabled(),
                settings.getSerialEnabled(),
                escapeSql(settings.getSerialMode()),
                settings.getSerialAuxEnabled(),
                escapeSql(settings.getSerialAuxActiveLevel()),
                escapeSql(settings.getSerialAuxSleepLevel()),
                settings.getSerialAuxSetupTime(),
                settings.getSerialAuxHoldTime(),
                settings.getBaudRate(),
                settings.getDatasetId());
        getQueryRunner().execute(sql);
    }

    private void insert(StreamSettings settings)
    {
        // The argument order must match the column list, which puts deploymentID first here but
        // last in update.
        String sql = String.format(Locale.ENGLISH,
                "INSERT INTO streamsettings(deploymentID,\n" +
                "    usbenabled,\n" +
                "    serialenabled,\n" +
                "    serialmode,\n" +
                "    auxenabled,\n" +
                "    auxactivelevel,\n" +
                "    auxsleeplevel,\n" +
                "    auxsetup,\n" +
                "    auxhold,\n" +
                "    serialBaud)\n" +
                "    VALUES(%d, %b, %b, '%s', %b, '%s', '%s', %d, %d, %d)\n",
                settings.getDatasetId(),
                settings.getUSBEnabled(),
                settings.getSerialEnabled(),
                escapeSql(settings.getSerialMode()),
                settings.getSerialAuxEnabled(),
                escapeSql(settings.getSerialAuxActiveLevel()),
                escapeSql(settings.getSerialAuxSleepLevel()),
                settings.getSerialAuxSetupTime(),
                settings.getSerialAuxHoldTime(),
                settings.getBaudRate());
        getQueryRunner().execute(sql);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value)
    {
        // Example: it's becomes it''s; a null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Creates the table before the column check, since tableHasColumn needs the table, and returns
     * true with no false path of its own.
     */
    public boolean validate()
    {
        createStreamSettingsTable();
        validateSerialBaudColumn();
        return true;
    }

    private void validateSerialBaudColumn()
    {
        if(tableHasColumn("streamsettings","serialBaud"))
        {
            return;
        }

        // Existing rows receive 0 for serialBaud, since SQLite needs that default to accept a NOT
        // NULL ADD COLUMN. A table built from createTableString already has the column and returns
        // early.
        String sql = "ALTER TABLE streamsettings ADD COLUMN serialBaud INTEGER NOT NULL DEFAULT 0";
        executeSql(sql);
    }

    private void createStreamSettingsTable()
    {
        if (!isTableExists("streamsettings"))
        {
            executeSql(createTableString());
        }
    }

    private String createTableString()
    {
        return "CREATE TABLE if not exists streamsettings(\n" +
                "    deploymentID INTEGER PRIMARY KEY,\n" +
                "    usbenabled BOOLEAN,\n" +
                "    serialenabled BOOLEAN,\n" +
                "    serialmode TEXT,\n" +
                "    auxenabled BOOLEAN,\n" +
                "    auxactivelevel TEXT,\n" +
                "    auxsleeplevel TEXT,\n" +
                "    auxsetup INTEGER,\n" +
                "    auxhold INTEGER,\n" +
                "    serialBaud INTEGER)\n";
    }

}
