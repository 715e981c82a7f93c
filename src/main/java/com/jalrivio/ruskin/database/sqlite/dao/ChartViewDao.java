/*
 * Keeps chart view settings as text key/value rows, each tied to a view index, in the chartView
 * table. Reads go through getValue, which turns a missing row into an empty string, and
 * getIntValue, which parses that string. Writes go through upsert, which checks for an existing
 * key/index row to choose between an UPDATE and an INSERT. Most queries are built by formatting
 * escaped text into the SQL, while getChannelIndices and getScheduleLabels bind their arguments as
 * parameters. resetView removes every row.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.IChartViewDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartViewDao extends RskDao implements IChartViewDao
{
    public ChartViewDao(ConnectionProvider dbProvider)
    {
        super(dbProvider);
    }

    @Override
    public void createTable()
    {
        // datasetId is NOT NULL, but no key is declared, so uniqueness of key plus viewIndex
        // depends on upsert checking before it inserts.
        executeSql("CREATE TABLE chartView( datasetId INTEGER NOT NULL,\n" +
               "    key text,\n" +
                   "    viewIndex INTEGER NOT NULL,\n" +
                   "    value text" +
                   " )\n");
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    /**
     * Retrieve the viewIndex of every chartView entry matching key and value
     *
     * @param key The key to match.
     * @param value Value to match
     * @return List of matching indices
     */
    @Override
    public List<Integer> getChannelIndices(String key, String value)
    {
        // On a SQLException the error is logged and the rows read so far are returned, so callers
        // get an empty or partial list rather than an exception.
        List<Integer> validIndices = new ArrayList<>();

        String sql = "SELECT viewIndex FROM chartView WHERE key = ? and value = ?";

        // autocloseable
        try (Connection con = this.getConnection();
             PreparedStatement statement = con.prepareStatement(sql)
        ) {
            statement.setString(1, key);
            statement.setString(2, value);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                validIndices.add(resultSet.getInt(1));
            }
        } catch (SQLException e) {
            LOG.error(String.format("Error retrieving Channels for condition [%s,%s]", key, value), e);
        }

        return validIndices;
    }

    @Override
    public int getIntValue(String key)
    {
        // Index 0 is the default view, used by every single-argument overload here.
        return getIntValue(key, 0);
    }

    @Override
    public int getIntValue(String key, int index)
    {
        // -1 is the result for any text that does not parse, including the empty string getValue
        // returns for a missing row: a missing key gives "", parseInt throws, and -1 is returned.
        int val = -1;
        try
        {
            String strVal = getValue(key, index);
            val = Integer.parseInt(strVal);
        }
        catch (NumberFormatException e) { }

        return val;
    }

    @Override
    public String getValue(String key)
    {
        return getValue(key, 0);
    }

    @Override
    public String getValue(String key, int index)
    {
        String value = getRawValue(key, index);
        // A missing row and a stored null both come back as "", so callers cannot tell them apart.
        return value == null ? "" : value;
    }

    @Override
    public void upsert(String key, String value)
    {
        upsert(key, 0, value);
    }

    @Override
    public void upsert(String key, int idx, String value)
    {
        // The existence check and the write are separate statements, so the choice between update
        // and insert reflects the table as it was at the check.
        if (keyExists(key, idx))
        {
            // Update
            update(key, idx, value);
        }
        else
        {
            // Insert
            insert(key, idx, value);
        }
    }

    @Override
    public boolean validate()
    {
        return true;
    }

    @Override
    public void resetView()
    {
        // Clears rows for every dataset and view index, not just one view.
        executeSql("DELETE FROM chartView");
    }

    /**
     * Doubles single quotes so the text can be placed inside a SQL string literal.
     */
    private static String escape(String text)
    {
        return text == null ? null : text.replace("'", "''");
    }

    private String getRawValue(String key, int index)
    {
        // Locale.ENGLISH keeps %d free of locale-specific digits or grouping, so the number stays
        // valid SQL.
        String sql = String.format(Locale.ENGLISH, "SELECT value FROM chartView WHERE key = '%s' AND viewIndex = %d", escape(key), index);
        // Only the first matching row's value is read, so if duplicate key/index rows exist, which
        // one wins is up to SQLite.
        Object value = getObject(sql);
        return value == null ? null : value.toString();
    }

    private void insert(String key, int idx, String value)
    {
        // If we don't even have a Chartview table, just exit.
        if (!tableExists("chartView"))
        {
            // With no table the insert is skipped silently. keyExists also reports false in that
            // case, so upsert on a database without the table does nothing.
            return;
        }

        String sql = String.format(Locale.ENGLISH, "INSERT INTO chartView (datasetId, key, viewIndex, value) " +
                                       "values (1, '%s', %d, '%s')", escape(key), idx, escape(value));
        executeSql(sql);
    }

    private boolean keyExists(String key, int idx)
    {
        // If we don't even have a Chartview table, just exit.
        if (!tableExists("chartView"))
        {
            return false;
        }

        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM chartView WHERE key = '%s' AND viewIndex = %d", escape(key), idx);
        long scalar = getScalar(sql);
        if (scalar > 0)
        {
            // Record found
            return true;
        }
        return false;
    }

    private void update(String key, int idx, String value)
    {
        String sql = String.format(Locale.ENGLISH, "UPDATE chartView SET value = '%s' WHERE key = '%s' AND viewIndex = %d",
                                   escape(value), escape(key), idx);
        executeSql(sql);
    }

    @Override
    public Map<String, String> getScheduleLabels(String key)
    {
        Map<String, String> visibleSchedules = new HashMap<>();
        String sql = "SELECT key, value FROM chartView WHERE key LIKE ?";

        // autoclose
        try (Connection con = this.getConnection();
             PreparedStatement statement = con.prepareStatement(sql)
        ) {
            // The trailing % makes this a prefix match on the key.
            statement.setString(1, key + "%");
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                // Strip the prefix out of the key.
                visibleSchedules.put(resultSet.getString("key").replace(key, ""), resultSet.getString("value"));
            }
        } catch (SQLException e) {
            // Errors are logged and whatever was collected so far is returned.
            LOG.error(String.format("Error retrieving Schedule lables for keyPrefix [%s]: %s", key, e.getMessage()));
        }

        return visibleSchedules;
    }
}
