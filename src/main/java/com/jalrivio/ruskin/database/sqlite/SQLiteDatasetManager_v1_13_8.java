/*
 * Adds one SQLite table per sampling mode (continuous, average, burst, tide, wave, regimes,
 * directional) on top of the parent schema, each row tied to a schedules row through scheduleID,
 * and converts Schedule objects to and from those tables. Reading starts in selectSchedule: it
 * fetches the generic schedules row, takes its mode, picks the per-mode table through
 * ScheduleRowMapper.getTable and reads the detailed schedule there, falling back to the generic
 * row when nothing is found. The insert methods write only the per-mode rows and the legacy
 * insertSchedule is disabled, so the schedules row and the per-mode row must be written with the
 * same id for reads to match them up. Schema creation always runs the parent's step first, and
 * every CREATE uses IF NOT EXISTS, so existing tables are left as they are.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v1_13_8 extends SQLiteDatasetManager_v1_13_4 {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_13_8.class);

    protected SQLiteDatasetManager_v1_13_8() {
    }

    @Override
    protected void checkAndCreateSchema(int[] channelIndices) {
        super.checkAndCreateSchema(channelIndices);
        try (
                Connection con = getConnection();
                RskTransaction txn = new RskTransaction(con);
                Statement stmt = con.createStatement();
        ) {

            stmt.addBatch(createContinuousSamplingTableString());
            stmt.addBatch(createAverageSamplingTableString());
            stmt.addBatch(createBurstSamplingTableString());
            stmt.addBatch(createTideSamplingTableString());
            stmt.addBatch(createWaveSamplingTableString());
            stmt.addBatch(createRegimesTableString());
            stmt.addBatch(createDirectionalSamplingTableString());

            // The commit follows the batch so the seven CREATE statements are committed together
            // only after all of them ran.
            stmt.executeBatch();
            txn.commit();

        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }

    /**
     * SQLite gives the declared type name long NUMERIC affinity, so whole-number periods are
     * stored as integers. Average, burst, tide and wave share this column layout, which the
     * readers rely on.
     */
    protected String createAverageSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS average (averageID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, samplingPeriod long NOT NULL, repetitionPeriod long NOT NULL," +
                "samplingCount INTEGER NOT NULL)";
    }

    protected String createBurstSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS burst (burstID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, samplingPeriod long NOT NULL, repetitionPeriod long NOT NULL," +
                "samplingCount INTEGER NOT NULL)";
    }

    /**
     * Continuous sampling needs only a sampling period per schedule.
     */
    protected String createContinuousSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS continuous (continuousID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, samplingPeriod long NOT NULL)";
    }

    /**
     * Holds the direction text plus fast and slow periods and thresholds for directional sampling.
     */
    protected String createDirectionalSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS directional (directionalID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, direction VARCHAR(512) NOT NULL, " +
                "fastPeriod long NOT NULL, slowPeriod long NOT NULL, fastThreshold DOUBLE NOT NULL, slowThreshold DOUBLE NOT NULL)";
    }

    @Override
    public void createMissingTables(int[] channelIndices) {
        checkAndCreateSchema(channelIndices);
    }

    @Override
    public void createMissingTables(int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
        // Parent tables first, then each CREATE runs as its own statement with no explicit
        // transaction. An exception stops the remaining statements, and only the message is
        // logged, without the stack trace.
        super.createMissingTables(recordedChannelIndices, recordedMeasuredChannelIndices);
        try (
                Connection con = getConnection();
                Statement stmt = con.createStatement();
        ) {
            stmt.execute(createContinuousSamplingTableString());
            stmt.execute(createAverageSamplingTableString());
            stmt.execute(createBurstSamplingTableString());
            stmt.execute(createTideSamplingTableString());
            stmt.execute(createWaveSamplingTableString());
            stmt.execute(createRegimesTableString());
            stmt.execute(createDirectionalSamplingTableString());

        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }

    }

    @Override
    protected String createRegimesTableString() {
        return "CREATE TABLE IF NOT EXISTS regimes (regimeID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, binSize DOUBLE NOT NULL, boundary INTEGER NOT NULL, samplingPeriod long NOT NULL)";
    }

    @Override
    protected String createSchedulesTableString() {
        return "CREATE TABLE IF NOT EXISTS schedules (scheduleID INTEGER PRIMARY KEY, instrumentID INTEGER, mode TEXT NOT NULL, gate VARCHAR(512) NOT NULL)";
    }

    protected String createTideSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS tide (tideID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, samplingPeriod long NOT NULL, repetitionPeriod long NOT NULL, samplingCount INTEGER NOT NULL)";
    }

    protected String createWaveSamplingTableString() {
        return "CREATE TABLE IF NOT EXISTS wave (waveID INTEGER PRIMARY KEY, scheduleID INTEGER NOT NULL, samplingPeriod long NOT NULL, repetitionPeriod long NOT NULL, samplingCount INTEGER NOT NULL)";
    }

    /**
     * The target table comes from the schedule's mode rather than being fixed, so any mode whose
     * table has the samplingPeriod, repetitionPeriod and samplingCount columns can be written
     * here. Burst interval is stored as repetitionPeriod and burst count as samplingCount, the
     * same mapping the readers reverse.
     */
    public void insertBurstSchedule(BurstSchedule schedule) {
        String table = getTable(schedule.getMode());
        String sql = "INSERT INTO " + table + " ( samplingPeriod, repetitionPeriod, samplingCount, scheduleID) VALUES(?, ?, ?, ?)";
        getQueryRunner().insert(
                sql,
                schedule.getSamplingPeriod(),
                schedule.getBurstInterval(),
                schedule.getBurstCount(),
                schedule.getId()
        );
    }

    /**
     * Always writes to the continuous table regardless of the schedule's mode.
     */
    public void insertContinuousSchedule(ContinuousSchedule schedule) {
        getQueryRunner().insert(
                "INSERT INTO continuous ( samplingPeriod, scheduleID) VALUES(?, ?)",
                schedule.getSamplingPeriod(),
                schedule.getId()
        );
    }

    /**
     * The table again comes from the mode; the column order in the SQL must match the argument
     * order below.
     */
    public void insertDirectionalSchedule(DirectionalSchedule schedule) {
        String table = getTable(schedule.getMode());
        String sql = "INSERT INTO " + table + " ( direction, fastPeriod, slowPeriod, fastThreshold, slowThreshold, scheduleID) VALUES(?, ?, ?, ?, ?, ? )";
        getQueryRunner().insert(
                sql,
                schedule.getDirection(),
                schedule.getFastPeriod(),
                schedule.getSlowPeriod(),
                schedule.getFastThreshold(),
                schedule.getSlowThreshold(),
                schedule.getId()
        );
    }

    /**
     * regimeID is not supplied, so SQLite assigns it as the INTEGER PRIMARY KEY; the schedule id
     * is passed separately because Regime does not carry it here.
     */
    public void insertRegime(Regime regime, int scheduleID) {
        String sql = "INSERT INTO regimes ( binSize, boundary, samplingPeriod, scheduleID) VALUES(?, ?, ?, ?)";
        getQueryRunner().insert(
                sql,
                regime.getBinSize(),
                regime.getBoundary(),
                regime.getSamplingPeriod(),
                scheduleID
        );
    }

    /**
     * Writes one regimes row per regime, all under the schedule's id; an empty regime list writes
     * nothing.
     */
    public void insertRegimeSchedule(RegimeSchedule schedule) {
        for (Regime regime : schedule.getRegimes()) {
            insertRegime(regime, schedule.getId());
        }
    }

    @Override
    public int insertSchedule(int datasetId, int instrumentId, Schedule schedule) {
        throw new UnsupportedOperationException("Unexpected call to legacy method.");
    }

    public AverageSchedule readAverageSchedule(int scheduleID, String table) {
        RowMapper<AverageSchedule> converter = rs -> {
            AverageSchedule schedule = new AverageSchedule();
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstInterval(rs.getLong("repetitionPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));
            schedule.setId(scheduleID);
            return schedule;
        };

        // If the named table does not exist, the same three columns are selected from schedules
        // instead. fetchFirst takes only the first matching row, and selectSchedule treats a null
        // result as no row found.
        String sql = String.format("SELECT samplingPeriod, repetitionPeriod, samplingCount FROM %s WHERE scheduleID = ?", tableExists(table) ? table : "schedules");
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    public BurstSchedule readBurstSchedule(int scheduleID, String table) {

        RowMapper<BurstSchedule> converter = rs -> {
            BurstSchedule schedule = new BurstSchedule();
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstInterval(rs.getLong("repetitionPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));
            schedule.setId(scheduleID);
            return schedule;
        };

        // Same columns and fallback as the average reader; only the created type differs.
        String sql = String.format("SELECT samplingPeriod, repetitionPeriod, samplingCount FROM %s WHERE scheduleID = ?", tableExists(table) ? table : "schedules");
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    public ContinuousSchedule readContinuousSchedule(int scheduleID, String table) {
        RowMapper<ContinuousSchedule> converter = rs -> {
            ContinuousSchedule schedule = new ContinuousSchedule();
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setId(scheduleID);
            return schedule;
        };

        // Reads only samplingPeriod, using the same schedules fallback when the table is missing.
        String sql = String.format("SELECT samplingPeriod FROM %s WHERE scheduleID = ?", tableExists(table) ? table : "schedules");
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    public DirectionalSchedule readDirectionalSchedule(int scheduleID, String table) {

        RowMapper<DirectionalSchedule> converter = rs -> {

            DirectionalSchedule schedule = new DirectionalSchedule(rs.getString("direction"));
            schedule.setFastPeriod(rs.getLong("fastPeriod"));
            schedule.setSlowPeriod(rs.getLong("slowPeriod"));
            schedule.setFastThreshold(rs.getDouble("fastThreshold"));
            schedule.setSlowThreshold(rs.getDouble("slowThreshold"));

            return schedule;
        };

        // Unlike the other readers, this one has no schedules fallback when the table is missing
        // and sets no id on the result.
        String sql = "SELECT fastPeriod, slowPeriod, fastThreshold, slowThreshold, direction FROM " + table + " WHERE scheduleID = ?";
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    public TideSchedule readTideSchedule(int scheduleID, String table) {

        RowMapper<TideSchedule> converter = rs -> {

            TideSchedule schedule = new TideSchedule();
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstInterval(rs.getLong("repetitionPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));
            schedule.setId(scheduleID);
            return schedule;
        };

        // Tide shares the burst column layout, so the mapping matches readBurstSchedule.
        String sql = String.format("SELECT samplingPeriod, repetitionPeriod, samplingCount FROM %s WHERE scheduleID = ?", tableExists(table) ? table : "schedules");
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    public WaveSchedule readWaveSchedule(int scheduleID, String table) {
        RowMapper<WaveSchedule> converter = rs -> {
            WaveSchedule schedule = new WaveSchedule();
            schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
            schedule.setBurstInterval(rs.getLong("repetitionPeriod"));
            schedule.setBurstCount(rs.getInt("samplingCount"));
            schedule.setId(scheduleID);
            return schedule;
        };

        // Wave shares the same three-column layout and fallback as tide and burst.
        String sql = String.format("SELECT samplingPeriod, repetitionPeriod, samplingCount FROM %s WHERE scheduleID = ?", tableExists(table) ? table : "schedules");
        return getQueryRunner().fetchFirst(converter, sql, scheduleID);
    }

    /**
     * Looks up deployment 1, then the instrument by that deployment's serial. If either lookup
     * returns null the result is 1; for example, a database with no deployment row yields 1.
     */
    private int populateInstruemntId() {
        Deployment deployment = selectDeploymentAndInstrument(1);

        Instrument instrument = null;
        if (deployment != null) {
            instrument = selectInstrument(deployment.getInstrumentSerial());
        }
        return instrument != null ? instrument.getId() : 1;
    }

    public Schedule readGenericSchedule() {

        // Only databases whose schedules table has instrumentID get the cached instrument id
        // filled in; it is looked up once and reused on later calls.
        if (tableHasColumn("schedules", "instrumentID")) {
            if (instrumentID == null) {
                instrumentID = populateInstruemntId();
            }
            String sql = "SELECT scheduleID, mode, gate FROM schedules";
            // fetchFirst keeps only the first row returned, so with several schedule rows the
            // first one SQLite yields is used.
            return getQueryRunner().fetchFirst(new ScheduleRowMapper(), sql);
        } else {
            // older databases have no instrumentID column
            String sql = "SELECT scheduleID, mode, gate FROM schedules LIMIT 1";
            return getQueryRunner().fetchFirst(new ScheduleRowMapper(), sql);
        }

    }

    public List<Regime> readRegimes(int scheduleID, String table) {
        // Each regime keeps its own regimeID from the table, along with bin size, boundary and
        // sampling period.
        RowMapper<Regime> converter = rs -> {
            Regime regime = new Regime(rs.getInt("regimeID"));
            regime.setBinSize(rs.getDouble("binSize"));
            regime.setBoundary(rs.getInt("boundary"));
            regime.setSamplingPeriod(rs.getLong("samplingPeriod"));
            return regime;
        };

        // Returns every regimes row for the schedule, not just the first, in the order SQLite
        // yields them.
        String sql = "SELECT regimeID, samplingPeriod, binSize, boundary FROM " + table + " WHERE scheduleID = ?";
        return getQueryRunner().fetch(converter, sql, scheduleID);
    }

    public RegimeSchedule readRegimeSchedule(Schedule baseSchedule, String table) {
        // Builds the regime schedule from the generic row, then attaches the regimes stored under
        // its id.
        RegimeSchedule schedule = new RegimeSchedule(baseSchedule);
        List<Regime> regimes = readRegimes(baseSchedule.getId(), table);
        schedule.addRegimes(regimes);
        return schedule;
    }

    @Override
    public Schedule selectSchedule(int datasetId) {

        // Reads the single generic schedules row, whose mode decides which per-mode table holds
        // the details. The datasetId argument is not used.
        Schedule genericSchedule = readGenericSchedule();

        // With no schedules row at all, a default continuous schedule is used, so the switch below
        // still runs and looks in the continuous table.
        if (genericSchedule == null) {
            genericSchedule = new ContinuousSchedule(1, 1000);
        }

        SamplingMode mode = genericSchedule.getMode();
        Schedule schedule;

        switch (mode) {
            case CONTINUOUS:
                schedule = readContinuousSchedule(genericSchedule.getId(), getTable(mode));
                break;
            case AVERAGE:
                schedule = readAverageSchedule(genericSchedule.getId(), getTable(mode));
                break;
            case BURST:
                schedule = readBurstSchedule(genericSchedule.getId(), getTable(mode));
                break;
            case TIDE:
                schedule = readTideSchedule(genericSchedule.getId(), getTable(mode));
                break;
            case WAVE:
                schedule = readWaveSchedule(genericSchedule.getId(), getTable(mode));
                break;
            // Regimes get the whole generic schedule rather than just its id, because
            // RegimeSchedule is constructed from it.
            case REGIMES:
                schedule = readRegimeSchedule(genericSchedule, getTable(mode));
                break;
            case DDSAMPLING:
                schedule = readDirectionalSchedule(genericSchedule.getId(), getTable(mode));
                break;
            // Any other mode has no per-mode table here and is returned as read from schedules.
            default:
                schedule = genericSchedule;
                break;
        }

        // A per-mode reader that found no row returns null; the generic schedule is returned
        // instead, so this method never returns null.
        if (schedule == null) {
            schedule = genericSchedule;
        }

        return schedule;
    }

    /**
     * Delegates to ScheduleRowMapper so inserts and reads resolve a mode to the same table name.
     */
    private String getTable(SamplingMode mode) {
        return ScheduleRowMapper.getTable(mode);
    }

}
