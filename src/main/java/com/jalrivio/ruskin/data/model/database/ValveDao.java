/*
 * Stores a valve's settings across three tables, valve, valveSchedule and valveScheduleSegments,
 * and reads them back as one RSKValve. insert writes the valve row first and feeds the id returned
 * by insertIntoTable into the schedule row. It then feeds that schedule id into each segment row.
 * selectValve joins the first two tables, then attaches the segment rows in segmentId order.
 * validate creates any of the three tables that is missing and should run before the other
 * methods.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.logger3.valve.ValveScheduleSegment;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;
import java.util.Locale;

public class ValveDao extends Dao
{
    public ValveDao (ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    @Override
    public boolean isValid()
    {
        return validate();
    }

    /**
     * Only creates missing tables and returns true; it adds no columns to tables that already
     * exist.
     */
    public boolean validate()
    {
        createValveTables();
        return true;
    }

    private void createValveTables()
    {
        if (!isTableExists("valve"))
        {
            executeSql(createValveTableString());
        }

        if (!isTableExists("valveSchedule"))
        {
            executeSql(createValveScheduleTableString());
        }

        if (!isTableExists("valveScheduleSegments"))
        {
            executeSql(createValveScheduleSegmentsTableString());
        }
    }

    private String createValveScheduleSegmentsTableString()
    {
        return "CREATE TABLE if not exists valveScheduleSegments\n" +
                "(scheduleId INTEGER, segmentId INTEGER, delay INTEGER, duration INTEGER, interval INTEGER, " +
                "PRIMARY KEY(scheduleId, segmentId))\n";
    }

    public static String createValveTableString()
    {
        return "CREATE TABLE IF NOT EXISTS valve (" +
                " valveId INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER," +
                "address INTEGER, startAction INTEGER, endAction INTEGER, label TEXT, firmwareVersion TEXT, " +
                "firmwareType TEXT, powerOnDelay INTEGER, powerOffDelay INTEGER)";
    }

    private String createValveScheduleTableString()
    {
        return "CREATE TABLE IF NOT EXISTS valveSchedule (" +
                " scheduleId INTEGER PRIMARY KEY AUTOINCREMENT, valveId INTEGER , scheduled BOOLEAN, " +
                "scheduleSegmented BOOLEAN, scheduleAtmosphereStart BOOLEAN, scheduleInterval INTEGER, scheduleDuration INTEGER)";
    }

    /**
     * Each step needs the id that the previous one returned, so the order valve, schedule,
     * segments cannot change. The new valve id is returned and the last segment id is discarded.
     */
    public int insert(RSKValve valveSettings)
    {
        int valveId = insertValveParameters(valveSettings);
        int scheduleId = insertValveSchedule(valveSettings, valveId);
        insertValveScheduleSegments(valveSettings, scheduleId);
        return valveId;
    }

    private int insertValveParameters(RSKValve valve)
    {
        String[] columns = { "type", "address", "startAction", "endAction", "label",
                "firmwareVersion ", "firmwareType", "powerOnDelay", "powerOffDelay"};
        Object[] values = { valve.getType(), valve.getAddress(), valve.getStartAction(), valve.getEndAction(),
                valve.getLabel(), valve.getFirmwareVersion(), valve.getFirmwareType(), valve.getPowerOnDelay(),
                valve.getPowerOffDelay()};

        return insertIntoTable("valve", columns, values);
    }

    private int insertValveSchedule(RSKValve valve, int valveId)
    {
        String[] columns = { "valveId", "scheduled", "scheduleSegmented", "scheduleAtmosphereStart",
                "scheduleInterval", "scheduleDuration" };
        // The valve id passed in links this schedule row to its valve row through the join in
        // selectValve.
        Object[] values = { valveId, valve.isScheduleEndabled(), valve.isSegmentedScheduleEnabled(),
                valve.isScheduleStartWithAtmosphericMeasurement(), valve.getScheduleInterval(), valve.getScheduleDuration() };

        return insertIntoTable("valveSchedule", columns, values);
    }

    /**
     * Segments are numbered from 1 to getScheduleSegmentCount, and that number is stored as the
     * segment id. For a count of 3 it writes ids 1, 2 and 3 and returns the id from the third
     * insert, or 0 when the count is 0.
     */
    private int insertValveScheduleSegments(RSKValve valveSettings, int scheduleId)
    {
        int id = 0;
        for(int i = 1; i <= valveSettings.getScheduleSegmentCount(); i++)
        {
            id = insertValveScheduleSegment(valveSettings.getSegment(i), i, scheduleId, valveSettings.getScheduleDuration());
        }
        return id;
    }

    private int insertValveScheduleSegment(ValveScheduleSegment segment, int index, int scheduleId, long duration)
    {
        String[] columns = { "scheduleId", "segmentID", "delay", "duration", "interval"};
        Object[] values = { scheduleId, index, segment.getDelay(), duration, segment.getInterval()};

        return insertIntoTable("valveScheduleSegments", columns, values);
    }

    /**
     * Returns new RSKValve(false) when the join finds no row; otherwise it returns the first
     * joined row, built with true, with its segments attached.
     */
    public RSKValve selectValve()
    {
        // The mapper reads only the columns named in the SELECT below, so a column added to one
        // must be added to the other.
        RowMapper<RSKValve> valveMapper = rs -> {
            RSKValve valve = new RSKValve(true);
            valve.setDeviceType(rs.getInt("type"));
            valve.setModuleAddress(rs.getInt("address"));
            valve.setStartAction(rs.getInt("startAction"));
            valve.setEndAction(rs.getInt("endAction"));
            valve.setLabel(rs.getString("label"));
            valve.setFirmwareVersion(rs.getString("firmwareVersion"));
            valve.setFirmwareType(rs.getString("firmwareType"));
            valve.setScheduleEndabled(rs.getBoolean("scheduled"));
            valve.setSegmentedScheduleEnabled(rs.getBoolean("scheduleSegmented"));
            valve.setScheduleStartWithAtmosphericMeasurement(rs.getBoolean("scheduleAtmosphereStart"));
            valve.setScheduleInterval(rs.getLong("scheduleInterval"));
            valve.setScheduleDuration(rs.getLong("scheduleDuration"));
            valve.setPowerOnDelay(rs.getInt("powerOnDelay"));
            valve.setPowerOffDelay(rs.getInt("powerOffDelay"));
            return valve;
        };

        String sql = String.format(Locale.ENGLISH,
                "SELECT valve.type, valve.address, valve.startAction, valve.endAction, valve.label, valve" +
                        ".firmwareVersion, valve.firmwareType, valve.powerOnDelay, valve.powerOffDelay, valveSchedule" +
                        ".scheduled, valveSchedule.scheduleSegmented, valveSchedule.scheduleAtmosphereStart, valveSchedule" +
                        ".scheduleInterval, valveSchedule.scheduleDuration " +
                        "FROM valve INNER JOIN valveSchedule ON valve.valveID = valveSchedule.valveID");

        // fetchFirst yields null when the join has no matching row, and the next check turns that
        // into the empty valve.
        RSKValve valve = getQueryRunner().fetchFirst(valveMapper, sql);

        if(valve == null){
            return new RSKValve(false);
        }

        List<ValveScheduleSegment> segments = selectValveScheduleSegments();
        // Positions are 1-based to match insertValveScheduleSegments: the first row in segmentId
        // order goes to segment 1 and the second to segment 2.
        for(int i = 0; i < segments.size(); i++)
        {
            valve.setSegment(i + 1, segments.get(i));
        }
        return valve;
    }

    private List<ValveScheduleSegment> selectValveScheduleSegments()
    {
        RowMapper<ValveScheduleSegment> mapper = rs -> {
            ValveScheduleSegment segment = new ValveScheduleSegment();
            segment.setDelay(rs.getLong("delay"));
            segment.setInterval(rs.getLong("interval"));
            return segment;
        };

        // Reads every row in the segments table with no schedule filter, ordered by segmentId so
        // that list position follows segment number.
        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM valveScheduleSegments order by segmentId asc");

        return getQueryRunner().fetch(mapper, sql);
    }
}
