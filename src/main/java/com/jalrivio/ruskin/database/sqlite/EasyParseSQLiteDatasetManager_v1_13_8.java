/*
 * Stores and reads sampling schedules in an SQLite dataset. It adds one table per sampling mode
 * (continuous, average, burst, tide, wave, regimes, directional) and a burst data table to the
 * parent manager's schema. Writing goes through insertSchedule: it adds a schedules row, reads
 * back the largest scheduleID, sets it on the schedule, then hands the schedule to the per-type
 * insert, which fills that mode's table under the same key. Reading runs the other way:
 * selectSchedule takes the first schedules row, or the parent's schedule when none is read, and
 * switches on its mode to load the detail row from the mode's table. It then copies gate and mode
 * onto the result. The inherited instrumentID field is looked up lazily and cached before a
 * schedules row is written.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Every table string here uses CREATE TABLE IF NOT EXISTS, so running the schema methods again on
 * a file that already has these tables leaves them as they are.
 */
public class EasyParseSQLiteDatasetManager_v1_13_8 extends EasyParseSQLiteDatasetManager_v1_13_4
{
	private static final Logger LOG = Logger.getLogger(EasyParseSQLiteDatasetManager_v1_13_8.class);
			   
    protected EasyParseSQLiteDatasetManager_v1_13_8()
    {
    	super();
    }

    @Override
    @SneakyThrows
	protected void checkAndCreateSchema(int[] recordedIndex)
	{
        // The parent's schema goes in first, then this level's tables are added in one batch under
        // a single transaction.
        super.checkAndCreateSchema(recordedIndex);
        
		try (Connection connection = getConnection();
				RskTransaction txn = new RskTransaction(connection);
				Statement stmt = connection.createStatement()) {
			
            stmt.addBatch(createContinuousSamplingTableString());
            stmt.addBatch(createAverageSamplingTableString());
            stmt.addBatch(createBurstSamplingTableString());
            stmt.addBatch(createTideSamplingTableString());
            stmt.addBatch(createWaveSamplingTableString());
            stmt.addBatch(createRegimesTableString());
            stmt.addBatch(createDirectionalSamplingTableString());
            // The burst data table depends on recordedIndex, so only this entry varies with the
            // caller's arguments.
            stmt.addBatch(createBurstDataTableString(recordedIndex));
            stmt.executeBatch();
            txn.commit();
        } catch (RuntimeException ex) {
            // Unchecked exceptions reach the caller unchanged. Checked ones, such as an
            // SQLException from the batch, drop to the next catch and are only logged, so the
            // method returns normally.
            throw ex;
        } catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

    /**
     * Average, burst, tide and wave share this three-value layout, so insertBurstSchedule and
     * readBurstSchedule serve all four modes.
     */
    protected String createAverageSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS average (");
        sb.append("averageID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL, ");
        sb.append("repetitionPeriod long NOT NULL, ");
        sb.append("samplingCount INTEGER NOT NULL)");
        return sb.toString();
    }

    protected String createBurstSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS burst (");
        sb.append("burstID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL, ");
        sb.append("repetitionPeriod long NOT NULL, ");
        sb.append("samplingCount INTEGER NOT NULL)");
        return sb.toString();
    }

    /**
     * Holds one sampling period per scheduleID.
     */
    protected String createContinuousSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS continuous (");
        sb.append("continuousID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL)");
        return sb.toString();
    }

    /**
     * One row per directional schedule: a direction string plus a fast and a slow period, each
     * with its own threshold.
     */
    protected String createDirectionalSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS directional (");
        sb.append("directionalID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("direction VARCHAR(512) NOT NULL, ");
        sb.append("fastPeriod long NOT NULL, ");
        sb.append("slowPeriod long NOT NULL, ");
        sb.append("fastThreshold DOUBLE NOT NULL, ");
        sb.append("slowThreshold DOUBLE NOT NULL)");
        return sb.toString();
    }
    
    /**
     * Runs the same CREATE statements as checkAndCreateSchema except the burst data table, one at
     * a time with no explicit transaction. A failure stops the later statements, and tables made
     * before it stay; the error is logged, not rethrown.
     */
    @Override
    @SneakyThrows
    public void createMissingTables(int[] recordedIndex, int[] measuredIndex)
	{
        super.createMissingTables(recordedIndex, measuredIndex);
        try (Connection connection = getConnection();
        		Statement statement = connection.createStatement()) {

            statement.execute(createContinuousSamplingTableString());
            statement.execute(createAverageSamplingTableString());
            statement.execute(createBurstSamplingTableString());
            statement.execute(createTideSamplingTableString());
            statement.execute(createWaveSamplingTableString());
            statement.execute(createRegimesTableString());
            statement.execute(createDirectionalSamplingTableString());
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the other mode tables, this one holds several rows per scheduleID, one for each
     * regime.
     */
    protected String createRegimesTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS regimes (");
        sb.append("regimeID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("binSize DOUBLE NOT NULL, ");
        sb.append("boundary INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL)");
        return sb.toString();
    }

    /**
     * One row per schedule, holding the mode as text and the gate. instrumentID has no NOT NULL,
     * and the mode-specific values live in the per-mode tables keyed by scheduleID.
     */
    @Override
    protected String createSchedulesTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS schedules (");
        sb.append("scheduleID INTEGER PRIMARY KEY, ");
        sb.append("instrumentID INTEGER, ");
        sb.append("mode TEXT NOT NULL, ");
        sb.append("gate VARCHAR(512) NOT NULL)");
        return sb.toString();
    }

    protected String createTideSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS tide (");
        sb.append("tideID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL, ");
        sb.append("repetitionPeriod long NOT NULL, ");
        sb.append("samplingCount INTEGER NOT NULL)");
        return sb.toString();
    }

    protected String createWaveSamplingTableString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS wave (");
        sb.append("waveID INTEGER PRIMARY KEY, ");
        sb.append("scheduleID INTEGER NOT NULL, ");
        sb.append("samplingPeriod long NOT NULL, ");
        sb.append("repetitionPeriod long NOT NULL, ");
        sb.append("samplingCount INTEGER NOT NULL)");
        return sb.toString();
    }

    /**
     * The burst interval is stored as repetitionPeriod and the burst count as samplingCount. For
     * example, period 1000, interval 60000 and count 8 for schedule 3 give the row (1000, 60000,
     * 8, 3) in the table that getTable picks for the schedule's mode.
     */
    public void insertBurstSchedule(BurstSchedule schedule)
    {
        String table = getTable(schedule.getMode());
        // The table name is formatted into the text because a ? placeholder can only carry a
        // value, not a table name.
        String sql = String.format("INSERT INTO %s ( samplingPeriod, repetitionPeriod, samplingCount, scheduleID) VALUES(?, ?, ?, ?)", table);
        getQueryRunner()
        	.execute(sql,
        			schedule.getSamplingPeriod(),
        			schedule.getBurstInterval(),
        			schedule.getBurstCount(),
        			schedule.getId());
    }

    /**
     * Always writes to the continuous table, even though readContinuousSchedule reads older
     * easy-parse files from schedules instead.
     */
    public void insertContinuousSchedule(ContinuousSchedule schedule)
    {
        getQueryRunner()
            .execute("INSERT INTO continuous ( samplingPeriod, scheduleID) VALUES(?, ?)",
                    schedule.getSamplingPeriod(),
                    schedule.getId());
    }

    public void insertDirectionalSchedule(DirectionalSchedule schedule)
    {
        String table = getTable(schedule.getMode());
        String sql = "INSERT INTO " + table + " ( direction, fastPeriod, slowPeriod, fastThreshold, slowThreshold, scheduleID) VALUES(?, ?, ?, ?, ?, ? )";
        getQueryRunner()
        	.execute(sql,
        			schedule.getDirection(),
        			schedule.getFastPeriod(),
        			schedule.getSlowPeriod(),
        			schedule.getFastThreshold(),
        			schedule.getSlowThreshold(),
        			schedule.getId());
    }

    /**
     * The table is passed in, so insertRegimeSchedule resolves it once for all of its regimes.
     */
    public void insertRegime(Regime regime, int scheduleID, String table)
	{
        String sql = "INSERT INTO " + table + " ( binSize, boundary, samplingPeriod, scheduleID) VALUES(?, ?, ?, ?)";
        getQueryRunner()
        	.execute(sql,
        			regime.getBinSize(),
        			regime.getBoundary(),
        			regime.getSamplingPeriod(),
        			scheduleID);
    }

    /**
     * Each regime becomes its own row, all under the schedule's id; an empty regime list writes no
     * rows.
     */
    public void insertRegimeSchedule(RegimeSchedule schedule)
    {
        String table = getTable(schedule.getMode());
        for (Regime regime : schedule.getRegimes()) {
            insertRegime(regime, schedule.getId(), table);
        }
    }

    @Override
    public int insertSchedule(int datasetId, int instrumentId, Schedule schedule)
    {
        String sql= "INSERT INTO schedules (mode, gate, instrumentID) VALUES(?, ?, ?)";
        
        // The instrument id is looked up once and cached on the manager; populateInstruemntId
        // falls back to 1 when no deployment or instrument is found.
        if (this.instrumentID == null) {
        	this.instrumentID = populateInstruemntId();
        }
        
        getQueryRunner().execute(sql,
        		schedule.getSamplingModeAsString(),
        		schedule.getGate(),
        		this.instrumentID);

        // SQLite gives an INTEGER PRIMARY KEY left out of the insert a value above the current
        // largest, so the largest scheduleID read back is taken as the new row's key. Setting it
        // on the schedule lets the per-mode insert write the same key.
        int scheduleId = getQueryRunner().fetchScalar("SELECT MAX(scheduleID) FROM schedules");
        schedule.setId(scheduleId);

        // A Schedule of none of these four types gets only its schedules row.
        if (schedule instanceof BurstSchedule) {
            insertBurstSchedule((BurstSchedule) schedule);
        } else if (schedule instanceof ContinuousSchedule) {
            insertContinuousSchedule((ContinuousSchedule) schedule);
        } else if (schedule instanceof DirectionalSchedule) {
            insertDirectionalSchedule((DirectionalSchedule) schedule);
        } else if (schedule instanceof RegimeSchedule) {
            insertRegimeSchedule((RegimeSchedule) schedule);
        }

        return scheduleId;
    }

    /**
     * Reads the first row for the scheduleID into a BurstSchedule; mode and gate stay unset here,
     * since selectSchedule copies them from the schedules row.
     */
    public BurstSchedule readBurstSchedule(int scheduleID, String table)
    {
    	RowMapper<BurstSchedule> converter = rs -> {
    			BurstSchedule schedule = new BurstSchedule();
    			schedule.setId(scheduleID);
    			schedule.setSamplingPeriod(rs.getLong("samplingPeriod"));
    			schedule.setBurstInterval(rs.getLong("repetitionPeriod"));
    			schedule.setBurstCount(rs.getInt("samplingCount"));
    			
    			return schedule;
    		};

        String sql = String.format("SELECT samplingPeriod, repetitionPeriod, samplingCount FROM %s WHERE scheduleID = ?", table);
        return getQueryRunner()
        	.fetchFirst(converter, sql, scheduleID);
    }

    /**
     * The table argument lets the caller read samplingPeriod either from continuous or, for older
     * easy-parse files, from schedules.
     */
    public ContinuousSchedule readContinuousSchedule(int scheduleID, String table)
    {
    	RowMapper<ContinuousSchedule> converter = rs ->
    		new ContinuousSchedule(scheduleID, rs.getLong("samplingPeriod"));
    		
        String sql = String.format("SELECT samplingPeriod FROM %s WHERE scheduleID = ?", table);
        return getQueryRunner()
        	.fetchFirst(converter, sql, scheduleID);
    }

    public DirectionalSchedule readDirectionalSchedule(int scheduleId, String table)
    {
    	RowMapper<DirectionalSchedule> converter = rs -> {
    		DirectionalSchedule schedule = new DirectionalSchedule(rs.getString("direction"));
			schedule.setId(scheduleId);
			schedule.setFastPeriod(rs.getLong("fastPeriod"));
			schedule.setSlowPeriod(rs.getLong("slowPeriod"));
			schedule.setFastThreshold(rs.getDouble("fastThreshold"));
			schedule.setSlowThreshold(rs.getDouble("slowThreshold"));
			
			return schedule;
		};
		
        String sql = String.format("SELECT fastPeriod, slowPeriod, fastThreshold, slowThreshold, direction FROM %s WHERE scheduleID = ?", table);
        return getQueryRunner().fetchFirst(converter, sql, scheduleId);
    }

	/**
	 * When no instrument id is cached, the deployment with id 1 and its instrument are selected
	 * first. The query has no WHERE clause, so with several schedules only the row fetchFirst
	 * returns is used.
	 */
	public Schedule readGenericSchedule() {

		if (this.instrumentID == null) {
			Deployment deployment = selectDeploymentAndInstrument(1);
			if (deployment != null) {
				selectInstrument(deployment.getInstrumentSerial());
			}
		}

		String sql = "SELECT scheduleID, mode, gate FROM schedules";

		try {
			return getQueryRunner()
					.fetchFirst(new ScheduleRowMapper(), sql);
		} catch (RskFileException rfex) {
			// A file error while reading gives null, which selectSchedule treats as a cue to use
			// the parent's schedule.
			return null;
		}
	}

    /**
     * Returns every regime row for the scheduleID, keeping each row's regimeID as the Regime's
     * identity.
     */
    public List<Regime> readRegimes(int scheduleID, String table)
	{
    	RowMapper<Regime> converter = rs -> {
    			Regime regime = new Regime(Integer.valueOf(rs.getInt("regimeID")));
    			regime.setBinSize(rs.getDouble("binSize"));
    			regime.setBoundary(rs.getInt("boundary"));
    			regime.setSamplingPeriod(rs.getLong("samplingPeriod"));
    			
    			return regime;
    		};
    		
        String sql = "SELECT regimeID, binSize, boundary, samplingPeriod FROM " + table + " WHERE scheduleID = ?";
        return getQueryRunner()
            	.fetch(converter, sql, scheduleID);
    }

    /**
     * The result holds only id and regimes; gate and mode are filled in by selectSchedule.
     */
    public RegimeSchedule readRegimeSchedule(int scheduleID, String table)
    {
    	RegimeSchedule schedule = new RegimeSchedule();
        schedule.setId(scheduleID);
        List<Regime> regimes = readRegimes(scheduleID, table);
        schedule.addRegimes(regimes);
        return schedule;
    }

    /**
     * selectedId is used only when readGenericSchedule gives null and the parent's selectSchedule
     * supplies the generic row.
     */
    @Override
    public Schedule selectSchedule(int selectedId)
    {
    	Schedule genericSchedule = this.readGenericSchedule();
    	genericSchedule = genericSchedule == null? super.selectSchedule(selectedId): genericSchedule;
    	Schedule schedule = null;
    	try {
	    	SamplingMode mode = genericSchedule.getMode();
	    	switch (mode)
	    	{
	    		case CONTINUOUS:
	    			schedule = readContinuousSchedule(genericSchedule.getId(), getContinuousScheduleTable());
	    			break;
	    		// These four modes share the samplingPeriod, repetitionPeriod and samplingCount
	    		// layout, so each is read into a BurstSchedule from its own table.
	    		case AVERAGE:
	    		case BURST:
	    		case TIDE:
	    		case WAVE:
	    			schedule = readBurstSchedule(genericSchedule.getId(), getTable(mode));
	    			break;
	    		case REGIMES:
	    			schedule = readRegimeSchedule(genericSchedule.getId(), getTable(mode));
	    			break;
	    		case DDSAMPLING:
	    			schedule = readDirectionalSchedule(genericSchedule.getId(), getTable(mode));
	    			break;
	    		// Modes with no detail table keep the generic schedule as the result.
	    		default:
	    			schedule = genericSchedule;
	    			break;
	    	}
    	} catch (RskFileException rfex) {
    		// The error is only logged; schedule stays null, so the generic schedule is returned
    		// below.
    		LOG.warn(String.format("Invalid schedule read for %s", genericSchedule));
    	}
    	
    	// Covers both a failed read and a detail reader returning no schedule.
    	if (schedule == null) {
    		return genericSchedule;
    	}
    	
    	// The detail readers set no gate or mode, so both are copied from the schedules row.
    	schedule.setGate(genericSchedule.getGate());
    	schedule.setMode(genericSchedule.getMode());
    	
    	return schedule;
    }
    
	private String getContinuousScheduleTable() {
		// Easy-parse files older than V_1_7_18 keep the continuous sampling period in the
		// schedules table itself.
		if (isEasyParse() && getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
			return "schedules";
		}
		return "continuous";
	}
	
	private String getTable(SamplingMode mode) {
		return ScheduleRowMapper.getTable(mode);
	}

	/**
	 * Looks up the deployment with id 1, then the instrument by that deployment's serial; with
	 * either missing, 1 is returned.
	 */
	private int populateInstruemntId() {
		Deployment deployment = selectDeploymentAndInstrument(1);
		Instrument instrument = null;

		if (deployment != null) {
			instrument = selectInstrument(deployment.getInstrumentSerial());
		}

		return instrument != null ? instrument.getId() : 1;
	}

}
