/*
 * Stores one power record per deployment in the SQLite power table and keeps that table's schema
 * current. getPower maps a row to a Power object. savePower uses that lookup to choose between an
 * INSERT and an UPDATE, both built with String.format. validate, reached through isValid, creates
 * the table if it is absent and then adds either of two later columns that an older table lacks,
 * so it should run before the read and write methods touch the table.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class PowerDao extends Dao
{
    public PowerDao(ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    /**
     * Runs the schema check. validate has no false path, so this returns true whenever its steps
     * complete.
     */
    @Override
    public boolean isValid()
    {
        return validate();
    }

    /**
     * Passing -1 drops the WHERE clause, so the result is whichever row the query returns first
     * from the whole table. Any other id gives the first row for that deployment, or null when
     * fetchFirst finds none, which savePower relies on.
     */
    public Power getPower (int deploymentID)
    {
        // The battery types come back as the plain integers that update and insert write from
        // getHeaderValue, and the cellCount column feeds setBatteryCellCount.
        RowMapper<Power> converter = rs ->
        {
            Power power = new Power();
            power.setDeploymentID(rs.getInt("deploymentID"));
            power.setInternalBatteryType(rs.getInt("internalBatteryType"));
            power.setInternalBatteryCapacity(rs.getDouble("internalBatteryCapacity"));
            power.setInternalEnergyUsed(rs.getDouble("internalEnergyUsed"));
            power.setExternalBatteryType(rs.getInt("externalBatteryType"));
            power.setExternalBatteryCapacity(rs.getDouble("externalBatteryCapacity"));
            power.setExternalEnergyUsed(rs.getDouble("externalEnergyUsed"));
            power.setE1(rs.getDouble("e1"));
            power.setP1(rs.getDouble("p1"));
            power.setP2(rs.getDouble("p2"));
            power.setP3(rs.getDouble("p3"));
            power.setBatteryCellCount(rs.getInt("cellCount"));
            return power;
        };

        // Locale.ENGLISH keeps the text independent of the device locale. The id is concatenated
        // as an int, so only digits and a minus sign reach the SQL.
        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM power %s",
                deploymentID == -1 ? "" : "WHERE deploymentID = " + deploymentID);

        return getQueryRunner().fetchFirst(converter, sql);
    }

    /**
     * The power table has no primary key on deploymentID, so this lookup is what stops a second
     * save for the same deployment from adding a second row.
     */
    public void savePower(Power power)
    {
        Power p = getPower(power.getDeployentID());
        if (p == null)
        {
            insert(power);
        }
        else
        {
            update(power);
        }
    }

    private void update (Power power)
    {
        // %f with Locale.ENGLISH writes a dot and six decimals, so a capacity of 2.5 goes in as
        // 2.500000 and 0.1234567 as 0.123457, rounded at the sixth place.
        String sql = String.format(Locale.ENGLISH,
                "UPDATE power\n" +
                "    SET internalBatteryType = %d,\n" +
                "        externalBatteryType = %d,\n" +
                "        internalBatteryCapacity = %f,\n" +
                "        externalBatteryCapacity = %f,\n" +
                "        internalEnergyUsed = %f,\n" +
                "        externalEnergyUsed = %f,\n" +
                "        e1 = %f,\n" +
                "        p1 = %f,\n" +
                "        p2 = %f,\n" +
                "        p3 = %f,\n" +
                "        cellCount = %d\n" +
                "    WHERE deploymentID = %d\n",
                power.getInternalBatteryType().getHeaderValue(),
                power.getExternalBatteryType().getHeaderValue(),
                power.getInternalBatteryCapacity(),
                power.getExternalBatteryCapacity(),
                power.getInternalEnergyUsed(),
                power.getExternalEnergyUsed(),
                power.getE1(),
                power.getP1(),
                power.getP2(),
                power.getP3(),
                power.getBatteryCellCount(),
                power.getDeployentID()
        );
        getQueryRunner().execute(sql);
    }

    private void insert (Power power)
    {
        // Keep the twelve columns, the twelve placeholders and the twelve arguments in the same
        // order: %d for the two types, the cell count and the id, and %f for the eight
        // measurements.
        String sql = String.format(Locale.ENGLISH,
                "     INSERT INTO power(internalBatteryType,\n" +
                "         externalBatteryType,\n" +
                "         internalBatteryCapacity,\n" +
                "         externalBatteryCapacity,\n" +
                "         internalEnergyUsed,\n" +
                "         externalEnergyUsed,\n" +
                "         e1,\n" +
                "         p1,\n" +
                "         p2,\n" +
                "         p3,\n" +
                "         cellCount,\n" +
                "         deploymentID)\n" +
                "         VALUES(%d, %d, %f, %f, %f, %f, %f, %f, %f, %f, %d, %d)\n",
                power.getInternalBatteryType().getHeaderValue(),
                power.getExternalBatteryType().getHeaderValue(),
                power.getInternalBatteryCapacity(),
                power.getExternalBatteryCapacity(),
                power.getInternalEnergyUsed(),
                power.getExternalEnergyUsed(),
                power.getE1(),
                power.getP1(),
                power.getP2(),
                power.getP3(),
                power.getBatteryCellCount(),
                power.getDeployentID()
        );
        getQueryRunner().execute(sql);
    }

    /**
     * The table must exist before tableHasColumn is asked about it. On a fresh table both checks
     * find their columns already in createTableString and do nothing; on an older table each
     * missing column is added.
     */
    boolean validate()
    {
        createPowerTable();
        validatePowerSupplyColumn();
        validateCellCountColumn();
        return true;
    }

    private void createPowerTable()
    {
        if (!isTableExists("power"))
        {
            executeSql(createTableString());
        }
    }

    private String createTableString()
    {
        // Holds the full current schema. A column added here for new databases also needs an ALTER
        // step in validate so that existing tables gain it.
        return "CREATE TABLE IF NOT EXISTS power(" +
                "deploymentID INTEGER NOT NULL REFERENCES deployments(deploymentID),\n" +
                "    internalBatteryType INTEGER NOT NULL DEFAULT 0,\n" +
                "    externalBatteryType INTEGER NOT NULL DEFAULT 100,\n" +
                "    internalBatteryCapacity REAL NOT NULL DEFAULT 0.0,\n" +
                "    externalBatteryCapacity REAL NOT NULL DEFAULT 0.0,\n" +
                "    internalEnergyUsed REAL NOT NULL DEFAULT 0.0,\n" +
                "    externalEnergyUsed REAL NOT NULL DEFAULT 0.0,\n" +
                "    e1 REAL NOT NULL DEFAULT 0.0,\n" +
                "    p1 REAL NOT NULL DEFAULT 0.0,\n" +
                "    p2 REAL NOT NULL DEFAULT 0.0,\n" +
                "    p3 REAL NOT NULL DEFAULT 0.0,\n" +
                "    powerSupplyPartNumber TEXT NOT NULL DEFAULT '',\n" +
                "    cellCount INTEGER NOT NULL DEFAULT 0\n" +
                ")\n";
    }

    private void validatePowerSupplyColumn()
    {
        if (!tableHasColumn("power", "powerSupplyPartNumber"))
        {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given; the
            // empty-string default fills every existing row.
            executeSql("ALTER TABLE power ADD COLUMN powerSupplyPartNumber TEXT NOT NULL DEFAULT ''");
        }
    }

    private void validateCellCountColumn()
    {
        if(!tableHasColumn("power", "cellCount"))
        {
            executeSql("ALTER TABLE power ADD COLUMN cellCount INTEGER NOT NULL DEFAULT 0");
        }
    }
}
