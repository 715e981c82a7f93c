/*
 * Saves and loads one valve configuration across three tables: valve holds the device parameters,
 * valveSchedule holds the schedule flags linked by valveId, and valveScheduleSegment holds
 * numbered segments linked by scheduleId. insert writes them in that order because each later row
 * needs the id returned for the row before it, and it returns the valve id, or -1 when the
 * settings report no valve. select joins valve with valveSchedule, takes the first pair, then
 * attaches the stored segments in segmentId order; with no pair it returns an RSKValve built with
 * false.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.logger3.valve.ValveScheduleSegment;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;
import java.util.Locale;

public class ValveDao extends RskDao {
    public ValveDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    @Override
    public void createTable() {
        // AUTOINCREMENT makes SQLite assign ids that are never reused, even after rows are
        // deleted.
        executeSql("CREATE TABLE valve ( id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "    type INTEGER,\n"
                + "    address INTEGER,\n"
                + "    startAction INTEGER,\n"
                + "    endAction INTEGER,\n"
                + "    label TEXT,\n"
                + "    firmwareVersion TEXT,\n"
                + "    firmwareType TEXT,\n"
                + "    powerOnDelay INTEGER,\n"
                + "    powerOffDelay INTEGER )\n"
        );

        // IF NOT EXISTS lets this statement succeed when valveSchedule already exists; the other
        // two CREATE TABLE statements have no such clause.
        executeSql("CREATE TABLE IF NOT EXISTS valveSchedule (\n"
                + "    scheduleId INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "    valveId INTEGER ,\n"
                + "    scheduled BOOLEAN,\n"
                + "    scheduleSegmented BOOLEAN,\n"
                + "    scheduleAtmosphereStart BOOLEAN,\n"
                + "    scheduleInterval INTEGER,\n"
                + "    scheduleDuration INTEGER )\n");

        // The composite primary key allows each segment number once per schedule; a second row
        // with the same scheduleId and segmentId fails to insert.
        executeSql("CREATE TABLE valveScheduleSegment (scheduleId INTEGER,\n"
                + "    segmentId INTEGER,\n"
                + "    delay INTEGER,\n"
                + "    duration INTEGER,\n"
                + "    interval INTEGER,\n"
                + "    PRIMARY KEY(scheduleId, segmentId))\n");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public int insert(RSKValve valveSettings) {
        // -1 tells the caller nothing was written; no table is touched in that case.
        if (!valveSettings.hasValve())
            return -1;

        // The value returned here is stored as the schedule row's valveId, and the schedule's
        // returned value as each segment row's scheduleId.
        int valveId = insertValveParameters(valveSettings);
        int scheduleId = insertValveSchedule(valveSettings, valveId);
        insertValveScheduleSegments(valveSettings, scheduleId);
        return valveId;
    }

    private int insertValveParameters(RSKValve valveSettings) {
        String[] columns = new String[]{"type",
                "address",
                "startAction",
                "endAction",
                "label",
                "firmwareVersion ",
                "firmwareType",
                "powerOnDelay",
                "powerOffDelay"};
        // Values line up with the column names by position, so adding a column means adding its
        // value at the same index.
        Object[] values = new Object[]{valveSettings.getType(),
                valveSettings.getAddress(),
                valveSettings.getStartAction(),
                valveSettings.getEndAction(),
                valveSettings.getLabel(),
                valveSettings.getFirmwareVersion(),
                valveSettings.getFirmwareType(),
                valveSettings.getPowerOnDelay(),
                valveSettings.getPowerOffDelay()};
        return insertIntoTable("valve", columns, values);
    }

    private int insertValveSchedule(RSKValve valveSettings, int valveId) {
        String[] columns = new String[]{"valveId",
                "scheduled",
                "scheduleSegmented",
                "scheduleAtmosphereStart",
                "scheduleInterval",
                "scheduleDuration"};
        Object[] values = new Object[]{valveId,
                valveSettings.isScheduleEndabled(),
                valveSettings.isSegmentedScheduleEnabled(),
                valveSettings.isScheduleStartWithAtmosphericMeasurement(),
                valveSettings.getScheduleInterval(),
                valveSettings.getScheduleDuration()};
        return insertIntoTable("valveSchedule", columns, values);
    }

    private void insertValveScheduleSegments(RSKValve valveSettings, int scheduleId) {
        // Segments are numbered from 1 up to the count inclusive, e.g. a count of 3 stores
        // segments 1, 2 and 3; a count of 0 stores none.
        for (int i = 1; i <= valveSettings.getScheduleSegmentCount(); i++) {
            insertValveScheduleSegment(valveSettings.getSegment(i), i, scheduleId, valveSettings.getScheduleDuration());
        }
    }

    private int insertValveScheduleSegment(ValveScheduleSegment segment, int index, int scheduleId, long scheduleDuration) {
        String[] columns = new String[]{"scheduleId",
                "segmentID",
                "delay",
                "duration",
                "interval"};
        // The index becomes the segment number, and every segment row gets the same duration, the
        // schedule duration passed in by insertValveScheduleSegments.
        Object[] values = new Object[]{scheduleId,
                index,
                segment.getDelay(),
                scheduleDuration,
                segment.getInterval()};
        return insertIntoTable("valveScheduleSegment", columns, values);
    }

    public RSKValve select() {
        // Maps one joined row; the flags, interval and duration come from valveSchedule and the
        // other fields from valve.
        RowMapper<RSKValve> rskValveRowMapper = rs -> {
            RSKValve rskValve = new RSKValve(true);
            rskValve.setDeviceType(rs.getInt("type"));
            rskValve.setModuleAddress(rs.getInt("address"));
            rskValve.setStartAction(rs.getInt("startAction"));
            rskValve.setEndAction(rs.getInt("endAction"));
            rskValve.setLabel(rs.getString("label"));
            rskValve.setFirmwareVersion(rs.getString("firmwareVersion"));
            rskValve.setFirmwareType(rs.getString("firmwareType"));
            rskValve.setScheduleEndabled(rs.getBoolean("scheduled"));
            rskValve.setSegmentedScheduleEnabled(rs.getBoolean("scheduleSegmented"));
            rskValve.setScheduleStartWithAtmosphericMeasurement(rs.getBoolean("scheduleAtmosphereStart"));
            rskValve.setScheduleInterval(rs.getLong("scheduleInterval"));
            rskValve.setScheduleDuration(rs.getLong("scheduleDuration"));
            rskValve.setPowerOnDelay(rs.getInt("powerOnDelay"));
            rskValve.setPowerOffDelay(rs.getInt("powerOffDelay"));
            return rskValve;
        };
        // With no WHERE clause every valve paired with its schedules can match, and the INNER JOIN
        // drops any valve that has no schedule row.
        String sql = "SELECT valve.type, valve.address, valve.startAction, valve.endAction,\n"
                + "    valve.label, valve.firmwareVersion, valve.firmwareType, valve.powerOnDelay,\n"
                + "    valve.powerOffDelay, valveSchedule.scheduled, valveSchedule.scheduleSegmented,\n"
                + "    valveSchedule.scheduleAtmosphereStart, valveSchedule.scheduleInterval, valveSchedule.scheduleDuration\n"
                + "FROM valve INNER JOIN valveSchedule ON valve.id = valveSchedule.valveId\n";

        // Only the first joined row is mapped; a null result means no valve with a schedule is
        // stored.
        RSKValve valve = getQueryRunner().fetchFirst(rskValveRowMapper, sql);
        if (valve == null)
            return new RSKValve(false);

        // All rows of valveScheduleSegment are read in ascending segmentId order and set at
        // positions 1 upward, e.g. list element 0 becomes segment 1.
        List<ValveScheduleSegment> segments = selectValveScheduleSegments();
        for (int i = 0; i < segments.size(); i++) {
            valve.setSegment(i + 1, segments.get(i));
        }
        return valve;
    }

    private List<ValveScheduleSegment> selectValveScheduleSegments() {
        // Only delay and interval are mapped; the stored duration column is not read back here.
        RowMapper<ValveScheduleSegment> valveScheduleSegmentMapper = rs -> {
            ValveScheduleSegment segment = new ValveScheduleSegment();
            segment.setDelay(rs.getLong("delay"));
            segment.setInterval(rs.getLong("interval"));
            return segment;
        };
        // String.format gets no arguments here, so the SQL text is used exactly as written.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM valveScheduleSegment order by segmentId asc");
        return getQueryRunner().fetch(valveScheduleSegmentMapper, sql);
    }
}
