/*
 * Persists sampling schedules in SQLite as one row in the schedule table plus a row in a
 * mode-specific detail table, with channel group links in scheduleChannelGroup. Writes go through
 * addSchedule, which inserts the base row, copies the new id onto the Schedule and then hands it
 * to the matching detail DAO. Reads load the base row, attach channel group labels and let
 * toSamplingSchedule pick a detail DAO by SamplingMode to build the typed object. Each detail DAO
 * owns one table and shares this class's ConnectionProvider. Export copies base, link and detail
 * rows into an attached database named targetDb, and UV antifouling parameters go straight to
 * their own DAO.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.logger2.RSKUVParameters;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ScheduleDao extends RskDao {

    /**
     * Resolves channel group labels to ids when a schedule is saved; it is the only DAO here that
     * is given the InstrumentChannelDao.
     */
    private final ChannelGroupDao channelGroupDao;

    /**
     * One DAO per detail table, each built in the constructor over the same ConnectionProvider as
     * this class.
     */
    private final ScheduleAggregateDao scheduleAggregateDao;
    private final ScheduleAverageDao scheduleAverageDao;
    private final ScheduleBurstDao scheduleBurstDao;
    private final ScheduleChannelGroupDao scheduleChannelGroupDao;
    private final ScheduleContinuousDao scheduleContinuousDao;
    private final ScheduleDirectionalDao scheduleDirectionalDao;
    private final ScheduleRegimeDao scheduleRegimeDao;
    private final ScheduleTideDao scheduleTideDao;
    private final ScheduleUvAntifoulingDao scheduleUvAntifoulingDao;
    private final ScheduleValveDao scheduleValveDao;
    private final ScheduleValveSegmentDao scheduleValveSegmentDao;
    private final ScheduleWaveDao scheduleWaveDao;

    public ScheduleDao(ConnectionProvider connectionProvider, InstrumentChannelDao instrumentChannelDao) {
        super(connectionProvider);

        channelGroupDao = new ChannelGroupDao(connectionProvider, instrumentChannelDao);

        scheduleAggregateDao = new ScheduleAggregateDao(connectionProvider);
        scheduleAverageDao = new ScheduleAverageDao(connectionProvider);
        scheduleBurstDao = new ScheduleBurstDao(connectionProvider);
        scheduleChannelGroupDao = new ScheduleChannelGroupDao(connectionProvider);
        scheduleContinuousDao = new ScheduleContinuousDao(connectionProvider);
        scheduleDirectionalDao = new ScheduleDirectionalDao(connectionProvider);
        scheduleRegimeDao = new ScheduleRegimeDao(connectionProvider);
        scheduleTideDao = new ScheduleTideDao(connectionProvider);
        scheduleUvAntifoulingDao = new ScheduleUvAntifoulingDao(connectionProvider);
        scheduleValveDao = new ScheduleValveDao(connectionProvider);
        scheduleValveSegmentDao = new ScheduleValveSegmentDao(connectionProvider);
        scheduleWaveDao = new ScheduleWaveDao(connectionProvider);
    }

    @Override
    public void createTable() {
        // The base table holds only the fields common to all modes; mode holds the text from
        // getSamplingModeAsString, which the readers parse back into a SamplingMode.
        String sql = "CREATE TABLE schedule ( id INTEGER PRIMARY KEY,\n" +
                "    datasetId INTEGER NOT NULL REFERENCES dataset(id),\n" +
                "    instrumentId INTEGER NOT NULL REFERENCES instrument(id),\n" +
                "    label TEXT,\n" +
                "    mode TEXT,\n" +
                "    stream TEXT,\n" +
                "    storage BOOLEAN )\n";
        executeSql(sql);

        // Each detail DAO then creates its own table, so one call sets up the whole schedule
        // schema, base table first.
        scheduleAggregateDao.createTable();
        scheduleAverageDao.createTable();
        scheduleBurstDao.createTable();
        scheduleChannelGroupDao.createTable();
        scheduleContinuousDao.createTable();
        scheduleDirectionalDao.createTable();
        scheduleRegimeDao.createTable();
        scheduleTideDao.createTable();
        scheduleUvAntifoulingDao.createTable();
        scheduleValveDao.createTable();
        scheduleValveSegmentDao.createTable();
        scheduleWaveDao.createTable();
    }

    @Override
    public boolean isValid() {
        // No checks are made; this DAO always reports itself valid.
        return true;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the id of a schedule in the dataset whose label matches, or else inserts a
     * label-only row with null mode, stream and storage. The match uses LIKE, so in SQLite it
     * ignores ASCII case and treats % and _ in the label as wildcards. A row added here has no
     * mode, so getSchedule(int) returns null for it.
     */
    public int addSchedule(int datasetId, int instrumentId, String label) {
        String getIdByDatasetIdAndLabelSql = "SELECT id FROM schedule WHERE datasetId = %d AND label LIKE '%s'";
        // The label is escaped because it is formatted into a quoted literal, so it's becomes
        // it''s; only a positive result counts as an existing id.
        long existingScheduleId = super.getScalar(String.format(Locale.ROOT, getIdByDatasetIdAndLabelSql, datasetId, escapeSqlLiteral(label)));
        if(existingScheduleId > 0){
            return (int) existingScheduleId;
        }
        return super.insertIntoTable("schedule", new String[] {
                "datasetId",
                "instrumentId",
                "label"
        }, new Object[] { datasetId, instrumentId, label});
    }

    /**
     * Unlike the label overload, this always inserts a new base row, then writes mode-specific
     * details and channel group links under the new id.
     */
    public int addSchedule(int datasetId, int instrumentId, Schedule schedule) {

        String[] columns = new String[] {
                "datasetId",
                "instrumentId",
                "label",
                "mode",
                "stream",
                "storage"
        };

        Object[] values = new Object[] {
                datasetId,
                instrumentId,
                schedule.getLabel(),
                schedule.getSamplingModeAsString(),
                schedule.getStream(),
                schedule.isStored() };

        // The generated id must be set on the schedule before the detail inserts below, because
        // they read schedule.getId() as the scheduleId they store.
        int scheduleId = insertIntoTable("schedule", columns, values);
        schedule.setId(scheduleId);

        // The first matching instanceof wins, so branch order decides where an object of several
        // of these types is stored; a schedule matching none gets only its base row and links.
        if (schedule instanceof BurstSchedule) {
            this.insertBurstSchedule((BurstSchedule) schedule);
        } else if (schedule instanceof ContinuousSchedule) {
            this.insertContinuousSchedule((ContinuousSchedule) schedule);
        } else if (schedule instanceof DirectionalSchedule) {
            this.insertDirectionalSchedule((DirectionalSchedule) schedule);
        } else if (schedule instanceof RegimeSchedule) {
            this.insertRegimeSchedule((RegimeSchedule) schedule);
        } else if (schedule instanceof AggregateSchedule) {
            scheduleAggregateDao.add((AggregateSchedule) schedule);
        }

        // Each label is looked up to its channel group id and linked to this schedule; an empty
        // label list adds no links.
        schedule.getChannelGroupLabels().stream().forEach(label -> {
            int channelGroupId = this.getChannelGroupId(label);
            scheduleChannelGroupDao.save(scheduleId, channelGroupId);
        });
        return scheduleId;
    }

    /**
     * Detail and link rows are removed before the base row, so none of the listed tables keeps a
     * row pointing at the deleted id.
     */
    public void deleteSchedule(int scheduleId) {
        deleteScheduleRowIfTableExists("scheduleChannelGroup", scheduleId);
        deleteScheduleRowIfTableExists("scheduleContinuous", scheduleId);
        deleteScheduleRowIfTableExists("scheduleBurst", scheduleId);
        deleteScheduleRowIfTableExists("scheduleAverage", scheduleId);
        deleteScheduleRowIfTableExists("scheduleAggregate", scheduleId);
        deleteScheduleRowIfTableExists("scheduleTide", scheduleId);
        deleteScheduleRowIfTableExists("scheduleWave", scheduleId);
        deleteScheduleRowIfTableExists("scheduleDirectional", scheduleId);
        deleteScheduleRowIfTableExists("scheduleRegime", scheduleId);
        executeSql(String.format(Locale.ROOT, "DELETE FROM schedule WHERE id = %d", scheduleId));
    }

    /**
     * Skipping absent tables lets a delete run on a database that lacks some detail tables;
     * tableName goes into the SQL unquoted, so it must be one of the fixed names above.
     */
    private void deleteScheduleRowIfTableExists(String tableName, int scheduleId) {
        if (tableExists(tableName)) {
            executeSql(String.format(Locale.ROOT, "DELETE FROM %s WHERE scheduleId = %d", tableName, scheduleId));
        }
    }

    /**
     * Uses the same escaped LIKE match as addSchedule(int, int, String) and narrows getScalar's
     * long result to int.
     */
    public int findIdByLabel(int datasetId, String label) {
        String sql = "SELECT id FROM schedule WHERE datasetId = %d AND label LIKE '%s'";

        return (int) super.getScalar(String.format(Locale.ROOT, sql, datasetId, escapeSqlLiteral(label)));
    }

    /**
     * Lists ids across every dataset, with no datasetId filter.
     */
    public List<Integer> getIds() {

        return getQueryRunner().fetch(RowMapper.INTEGER_CONVERTER,"SELECT id FROM schedule");
    }

    /**
     * Returns null when the row is missing or its mode is null; otherwise the row is rebuilt as
     * the typed schedule its mode selects, and a mode with no case in toSamplingSchedule, such as
     * UNKNOWN, throws IllegalArgumentException.
     */
    public Schedule getSchedule(int id) {
        Schedule genericSchedule = getBaseSchedule(id);
        if (Objects.isNull(genericSchedule) || Objects.isNull(genericSchedule.getMode())) {
            return null;
        }
        return this.toSamplingSchedule(genericSchedule);
    }

    /**
     * Maps each row to a typed shell with SamplingMode.getSampleMode instead of valueOf, then
     * replaces each shell through toSamplingSchedule, which runs further queries per schedule for
     * labels and detail rows.
     */
    public List<Schedule> getSchedules(int datasetId) {
        String sql = "SELECT id, label, mode, stream, storage FROM schedule WHERE datasetId = ?";

        RowMapper<Schedule> mapper = resultSet -> getSchedule(
                    resultSet.getInt("id"),
                    resultSet.getString("label"),
                    SamplingMode.getSampleMode(resultSet.getString("mode")),
                    StreamMode.get(resultSet.getString("stream")),
                    resultSet.getBoolean("storage"));

        return getQueryRunner().fetch(mapper, sql, datasetId).stream().map(this :: toSamplingSchedule).collect(Collectors.toList());
    }

    /**
     * Builds an empty object of the class matching mode, filled only from the base columns;
     * FETCHING shares ContinuousSchedule and DDSAMPLING starts with an ascending direction.
     */
    private Schedule getSchedule(int id, String label, SamplingMode mode, StreamMode stream, boolean isStored) {

        Schedule schedule;

        switch (mode) {
            case CONTINUOUS:
            case FETCHING:
                schedule = new ContinuousSchedule();
                break;
            case AGGREGATE:
                schedule = new AggregateSchedule();
                break;
            case AVERAGE:
                schedule = new AverageSchedule();
                break;
            case BURST:
                schedule = new BurstSchedule();
                break;
            case TIDE:
                schedule = new TideSchedule();
                break;
            case WAVE:
                schedule = new WaveSchedule();
                break;
            case REGIMES:
                schedule = new RegimeSchedule();
                break;
            case DDSAMPLING:
                schedule = new DirectionalSchedule(Direction.ASCENDING.getName());
                break;
            case UNKNOWN:
                schedule = new Schedule(mode);
                break;
            default:
                schedule = new Schedule(mode);
        }

        schedule.setId(id);
        schedule.setLabel(label);
        schedule.setStream(stream);
        schedule.setStored(isStored);

        return schedule;
    }

    /**
     * Reads one base row into a plain Schedule with its channel group labels; getSchedule(int)
     * treats a null result as a missing row.
     */
    private Schedule getBaseSchedule(int id) {
        RowMapper<Schedule> converter = resultSet -> {
            Schedule schedule = new Schedule();
            schedule.setId(resultSet.getInt("id"));
            // Labels are fetched with the id argument inside the row mapper, and
            // toSamplingSchedule fetches them again for the same id.
            schedule.setChannelGroupLabels(scheduleChannelGroupDao.getScheduleChannelGroupLabels(id));

            schedule.setLabel(resultSet.getString("label"));
            // Unlike getSchedules, this requires the mode text to name a SamplingMode exactly,
            // ignoring case; an unknown mode throws, and a null mode is kept as null.
            String modeText = resultSet.getString("mode");
            schedule.setMode(modeText == null ? null : SamplingMode.valueOf(modeText.toUpperCase(Locale.ROOT)));
            schedule.setStream(StreamMode.get(resultSet.getString("stream" )));
            schedule.setStored(resultSet.getBoolean("storage"));

            return schedule;
        };

        String sql = "SELECT id, label, mode, stream, storage FROM schedule WHERE id = ?";

        return getQueryRunner().fetchFirst(converter, sql, id);
    }

    /**
     * The detail table follows the schedule's mode, not its Java type, so a BurstSchedule in WAVE
     * mode is written to scheduleWave; any mode not listed falls back to scheduleBurst.
     */
    private int insertBurstSchedule(BurstSchedule schedule) {
        String burstTableName;

        switch (schedule.getMode()) {
            case AGGREGATE:
                burstTableName = "scheduleAggregate";
                break;
            case AVERAGE:
                burstTableName = "scheduleAverage";
                break;
            case BURST:
                burstTableName = "scheduleBurst";
                break;
            case TIDE:
                burstTableName = "scheduleTide";
                break;
            case WAVE:
                burstTableName = "scheduleWave";
                break;
            default:
                burstTableName = "scheduleBurst";
        }
        // Every table picked above must have these four columns; the name is concatenated into the
        // SQL, so it may only come from the fixed switch.
        String sql = "INSERT INTO "+burstTableName+" (burstInterval, samplingCount, samplingPeriod, scheduleId) VALUES (?, ?, ?, ?)";

        // getBurstCount is stored in the samplingCount column, and the last value is the id set by
        // addSchedule.
        return this.getQueryRunner().execute(sql,
                schedule.getBurstInterval(),
                schedule.getBurstCount(),
                schedule.getSamplingPeriod(),
                schedule.getId());
    }

    private int insertContinuousSchedule(ContinuousSchedule schedule) {
        return this.scheduleContinuousDao.insert(schedule);
    }

    private int insertDirectionalSchedule(DirectionalSchedule schedule) {
        return this.scheduleDirectionalDao.insert(schedule);
    }

    private int insertRegimeSchedule(RegimeSchedule schedule) {
        return this.scheduleRegimeDao.insert(schedule);
    }

    /**
     * UV antifouling parameters are keyed by dataset and are handled wholly by
     * scheduleUvAntifoulingDao, not the schedule table.
     */
    public int insertUvSchedule(int datasetId, RSKUVParameters uvParameters) {
        return scheduleUvAntifoulingDao.insertUvSchedule(datasetId, uvParameters);
    }

    public RSKUVParameters selectUvAntifoulingParameters(int datasetId) {
        return scheduleUvAntifoulingDao.select(datasetId);
    }

    /**
     * Picks a period by mode, in milliseconds as the 365-day case shows: 1000 when no schedule
     * comes back, the sampling period for CONTINUOUS and BURST, the measurement period for
     * AGGREGATE, the burst interval for AVERAGE, TIDE and WAVE, and TimeUnit.DAYS.toMillis(365) =
     * 31,536,000,000 for REGIMES, FETCHING and DDSAMPLING.
     */
    public long getSamplingPeriod(int scheduleId) {
        Schedule schedule = this.getSchedule(scheduleId);

        if (Objects.isNull(schedule)) {
            return 1000L;
        }

        long samplingPeriod;
        switch (schedule.getMode()) {
            case CONTINUOUS:
            case BURST:
                samplingPeriod = schedule.getSamplingPeriod();
                break;
            case AGGREGATE:
                // These casts rely on toSamplingSchedule having returned the subclass matching the
                // mode; any other object makes the cast throw ClassCastException.
                AggregateSchedule aggregateSchedule = (AggregateSchedule) schedule;
                samplingPeriod = aggregateSchedule.getMeasurementPeriod();
                break;
            case AVERAGE:
            case TIDE:
            case WAVE:
                BurstSchedule burstSchedule = (BurstSchedule) schedule;
                samplingPeriod = burstSchedule.getBurstInterval();
                break;
            case REGIMES:
            case FETCHING:
            case DDSAMPLING:
                samplingPeriod = TimeUnit.DAYS.toMillis(365);
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + schedule.getMode());
        }

        return samplingPeriod;
    }

    private int getChannelGroupId(String label) {
        return this.channelGroupDao.getId(label);
    }

    /**
     * Each id is exported in list order; a missing schedule or a mode without a case below throws,
     * and rows already copied for earlier ids, or this id's base rows, stay in targetDb.
     */
    public int exportToAttachedDb(int datasetId, List<Integer> scheduleIds) {

        for (Integer scheduleId : scheduleIds) {
            Schedule schedule = this.getSchedule(scheduleId);

            if (schedule == null) {
                throw new RuntimeException("Unable to export: schedule not found with id: " + scheduleId);
            }

            // The base row and its channel group links are copied before the detail row of the
            // matching mode.
            exportBaseScheduleToAttachedDb(schedule);

            switch (schedule.getMode()) {
                case CONTINUOUS:
                    scheduleContinuousDao.exportToAttachedDb(schedule.getId());
                    break;
                case AGGREGATE:
                    scheduleAggregateDao.exportToAttachedDb(schedule.getId());
                    break;
                case AVERAGE:
                    scheduleAverageDao.exportToAttachedDb(schedule.getId());
                    break;
                case BURST:
                    scheduleBurstDao.exportToAttachedDb(schedule.getId());
                    break;
                case TIDE:
                    scheduleTideDao.exportToAttachedDb(schedule.getId());
                    break;
                case WAVE:
                    scheduleWaveDao.exportToAttachedDb(schedule.getId());
                    break;
                case REGIMES:
                    scheduleRegimeDao.exportToAttachedDb(schedule.getId());
                    break;
                case DDSAMPLING:
                    scheduleDirectionalDao.exportToAttachedDb(schedule.getId());
                    break;
                default:
                    throw new RuntimeException("Unable to export schedule with type: " + schedule.getMode());
            }
        }

        // The result is 1 whenever the loop finishes, whatever the number of ids, including an
        // empty list.
        return 1;
    }

    /**
     * SELECT * copies rows with their ids and needs the targetDb tables to have the same columns
     * in the same order.
     */
    private void exportBaseScheduleToAttachedDb(Schedule schedule) {
        executeSql(String.format(Locale.ROOT, "INSERT INTO targetDb.schedule SELECT * FROM schedule WHERE id = %d", schedule.getId()));
        executeSql(String.format(Locale.ROOT, "INSERT INTO targetDb.scheduleChannelGroup SELECT * FROM scheduleChannelGroup WHERE scheduleId = %d", schedule.getId()));
    }


    /**
     * Channel group labels are set on the generic schedule before it is handed to a detail DAO,
     * which builds the typed schedule from it.
     */
    private Schedule toSamplingSchedule(Schedule genericSchedule) {
        genericSchedule.setChannelGroupLabels(scheduleChannelGroupDao.getScheduleChannelGroupLabels(genericSchedule.getId()));

        Schedule schedule;
        switch (genericSchedule.getMode()) {
            case CONTINUOUS:
                schedule = scheduleContinuousDao.getSchedule(genericSchedule);
                break;
            case AGGREGATE:
                schedule = scheduleAggregateDao.getSchedule(genericSchedule);
                break;
            case AVERAGE:
                schedule = scheduleAverageDao.getSchedule(genericSchedule);
                break;
            case BURST:
                schedule = scheduleBurstDao.getSchedule(genericSchedule);
                break;
            case TIDE:
                schedule = scheduleTideDao.getSchedule(genericSchedule);
                break;
            case WAVE:
                schedule = scheduleWaveDao.getSchedule(genericSchedule);
                break;
            case REGIMES:
                schedule = scheduleRegimeDao.getSchedule(genericSchedule);
                break;
            case FETCHING:
                // FETCHING reads no detail table and returns a fresh ContinuousSchedule that is
                // not built from genericSchedule.
                schedule = new ContinuousSchedule(1, 1000L);
                break;
            case DDSAMPLING:
                schedule = scheduleDirectionalDao.getSchedule(genericSchedule);
                break;
            default:
                throw new IllegalArgumentException("Unexpected Sampling Mode value: " + genericSchedule.getMode());
        }

        return schedule;
    }

}
