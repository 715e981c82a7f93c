/*
 * Keeps Wi-Fi settings as key/value rows in the wifi table, one row per setting per deployment,
 * and converts them to and from a Wifi object. getWifi fetches the rows as Tuple objects, and
 * wifiFromTuples picks the three known keys out of them. saveWifi inserts all three rows for a
 * deployment with none, or updates only the keys whose values changed, sending each batch through
 * executeTransaction.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.Wifi;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiDao extends Dao
{
    /**
     * These strings serve both as the stored key text and as the lookup names, so changing one
     * leaves rows written under the old name unread.
     */
    private static final String ACTIVATION_PRESSURE = "wifi.activation.pressure";
    private static final String POWER_ON_TIMEOUT = "wifi.poweron.timeout";
    private static final String COMMAND_TIMEOUT = "wifi.command.timeout";

    public WifiDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    @Override
    public boolean isValid()
    {
        return validate();
    }

    public Wifi getWifi (int deploymentID)
    {
        RowMapper<Tuple> converter = rs ->
        {
            return new Tuple(rs.getInt("deploymentID"), rs.getString("key"), rs.getString("value"));
        };

        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM wifi %s",
                deploymentID == -1 ? "" : "WHERE deploymentID = " + deploymentID);

        List<Tuple> tuples = getQueryRunner().fetch(converter, sql);
        return wifiFromTuples(tuples);
    }

    /**
     * An empty list gives null, which saveWifi takes as the cue to insert. The deployment id comes
     * from the first row, and a key with no row reads as 0.
     */
    private Wifi wifiFromTuples(List<Tuple> tuples)
    {
        if (tuples.isEmpty())
        {
            return null;
        }
        int deploymentId = tuples.get(0).getDeploymentId();
        double activationPressure = Tuple.doubleFromTuples(ACTIVATION_PRESSURE, tuples);
        int powerOnTimeout = Tuple.intFromTuples(POWER_ON_TIMEOUT, tuples);
        int commandTimeout = Tuple.intFromTuples(COMMAND_TIMEOUT, tuples);

        return new Wifi(deploymentId, activationPressure, powerOnTimeout, commandTimeout);
    }

    /**
     * Values are compared exactly with !=, so a pressure that differs only in its last bit still
     * triggers an update; when nothing has changed, no SQL runs.
     */
    public void saveWifi(Wifi wifi)
    {
        Wifi current = getWifi(wifi.getDatasetId());
        if(current == null)
        {
            insert(wifi);
        }
        else
        {
            List<String> sqls = new ArrayList<>();
            if (wifi.getActivationPressure() != current.getActivationPressure())
            {
                sqls.add(updateSql(wifi.getDatasetId(), ACTIVATION_PRESSURE,  Double.toString(wifi.getActivationPressure())));
            }

            if (wifi.getPowerOnTimeout() != current.getPowerOnTimeout())
            {
                sqls.add(updateSql(wifi.getDatasetId(), POWER_ON_TIMEOUT, Integer.toString(wifi.getPowerOnTimeout())));
            }

            if (wifi.getCommandTimeout() != current.getCommandTimeout())
            {
                sqls.add(updateSql(wifi.getDatasetId(), COMMAND_TIMEOUT, Integer.toString(wifi.getCommandTimeout())));
            }

            if (!sqls.isEmpty())
            {
                getQueryRunner().executeTransaction(sqls.toArray(new String[sqls.size()]));
            }
        }
    }

    private String updateSql(int deploymentId, String key, String value)
    {
        return String.format(Locale.ENGLISH, "UPDATE WIFI SET value = '%s' WHERE deploymentId = %d AND key = '%s'",
                value,
                deploymentId,
                key);
    }

    private void insert (Wifi wifi)
    {
        List<String> sqls = new ArrayList<>();
        // Double.toString writes forms such as 1.5 or 1.0E-4, which Double.valueOf in
        // doubleFromTuples reads back to the same value.
        sqls.add(insertSql(wifi.getDatasetId(), ACTIVATION_PRESSURE, Double.toString(wifi.getActivationPressure())));
        sqls.add(insertSql(wifi.getDatasetId(), POWER_ON_TIMEOUT, Integer.toString(wifi.getPowerOnTimeout())));
        sqls.add(insertSql(wifi.getDatasetId(), COMMAND_TIMEOUT, Integer.toString(wifi.getCommandTimeout())));

        getQueryRunner().executeTransaction(sqls.toArray(new String[sqls.size()]));
    }

    private String insertSql(int deploymentId, String key, String value)
    {
        return String.format(Locale.ENGLISH, "INSERT into WIFI (deploymentId, key, value) values (%d, '%s', '%s')",
                deploymentId,
                key,
                value);
    }

    boolean validate()
    {
        createWifiTable();
        return true;
    }

    private void createWifiTable()
    {
        if (!isTableExists("wifi"))
        {
            executeSql(createTableString());
        }
    }

    private String createTableString()
    {
        return "CREATE TABLE IF NOT EXISTS wifi(\n" +
                "    deploymentID INTEGER NOT NULL REFERENCES deployments(deploymentID),\n" +
                "    key TEXT NOT NULL,\n" +
                "    value TEXT NOT NULL\n" +
                ")\n";
    }
}
