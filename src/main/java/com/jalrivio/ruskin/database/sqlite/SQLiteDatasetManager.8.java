package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Reads deployment settings, derived-channel options, events, errors and downloaded chunks from an
 * SQLite dataset file. Queries are scoped to the manager's current deployment.
 */
public class SQLiteDatasetManager
implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);
    
    @Override
    public Integer[] selectDeploymentCalibration(int instrumentId) {
        Integer[] calibrationIndicies = null;
        // A file without this table yields an empty array rather than null.
        if (!tableExists("deploymentCalibrations")) {
            return new Integer[0];
        }
        ArrayList<Integer> results = new ArrayList<>();
        try (Connection connection = this.getConnection();
                PreparedStatement pstmt = connection.prepareStatement("SELECT * from deploymentCalibrations WHERE deploymentID = ? ORDER BY rowid");) {
            pstmt.setInt(1, this.getDeploymentID());	
            try (ResultSet rs = pstmt.executeQuery();
                    ) {
                while (rs.next()) {
                    results.add(rs.getInt("CalibrationID"));
                }
            }
        } catch (SQLException e) {
            LOG.error("Failed selecting deployment calibration: "+ e.getMessage());
        }
        // The list is copied into an Integer array because the interface returns Integer[].
        calibrationIndicies = new Integer[results.size()];
        for (int i = 0; i < calibrationIndicies.length; i++) {
            calibrationIndicies[i] = results.get(i);
        }
        return calibrationIndicies;
    }

    /**
     * Returns the first matching row's conductivity options. Columns are read by position, so the
     * SELECT order must match the mapper.
     */
    public DeriveConductivity selectDeriveConductivity() {
        RowMapper<DeriveConductivity> mapper = (rs) -> {
            boolean cCorrection = rs.getBoolean(1);
            boolean specCond = rs.getBoolean(2);
            boolean salinity = rs.getBoolean(3);
            return new DeriveConductivity(cCorrection, specCond, salinity);
        };
        return this.getQueryRunner()
                .fetchFirst(mapper, "SELECT enableConductivityCorrection, "
                        + "deriveSpecificConductivity, deriveSalinity "
                        + "FROM deriveConductivity WHERE deploymentID = ?", this.getDeploymentID());
    }

    /**
     * Default salinity, pressure and temperature used when deriving channels. Positions 1 to 3 map
     * to the SELECT order.
     */
    public DeriveDefaults selectDeriveDefaults() {
        RowMapper<DeriveDefaults> mapper = (rs) -> {
            double salinity = rs.getDouble(1);
            double pressure = rs.getDouble(2);
            double temperature = rs.getDouble(3);
            return new DeriveDefaults(salinity, pressure, temperature);
        };
        return this.getQueryRunner()
                .fetchFirst(mapper, "SELECT defaultSalinity, defaultPressure, defaultTemp "
                        + "FROM deriveDefaults WHERE deploymentID = ?", this.getDeploymentID());
    }

    /**
     * Depth derivation settings. The eight positional reads must stay aligned with the SELECT
     * column order.
     */
    public DeriveDepth selectDeriveDepth() {
        RowMapper<DeriveDepth> mapper = (rs) -> {
            boolean enableDepthChannel = rs.getBoolean(1);
            double atmosphericPressure = rs.getDouble(2);
            double latitude = rs.getDouble(3);
            double longitude = rs.getDouble(4);
            double hydrostaticPressure = rs.getDouble(5);
            boolean deriveDensity = rs.getBoolean(6);
            double density = rs.getDouble(7);
            boolean simplifiedDerivation = rs.getBoolean(8);
            return new DeriveDepth(enableDepthChannel, atmosphericPressure, latitude,
                    longitude, hydrostaticPressure, deriveDensity, density, simplifiedDerivation);
        };
        return this.getQueryRunner().fetchFirst(mapper, 
                "SELECT enableDepthChannel, atmosphericPressure, latitude, longitude, "
                + "hydrostaticPressure, deriveDensity, density, simplifiedDerivation "
                + "FROM deriveDepth WHERE deploymentID = ?", this.getDeploymentID());
    }

    public DeriveDO selectDeriveDO() {
        // Each column is probed once per call, outside the mapper, so rows are not checked against
        // the schema one by one. A flag that is false makes the mapper use a default (false or
        // null) instead of reading that column.
        final boolean hasEnableDissolvedOxygen = doesTableHaveColumn("deriveDO", "enableDissolvedOxygen");
        final boolean hasDeriveOxyConcWeiss = doesTableHaveColumn("deriveDO", "deriveOxyConcWeiss");
        final boolean hasOxyConcWeissUnit = doesTableHaveColumn("deriveDO", "oxyConcWeissUnit");
        final boolean hasDeriveOptConcWeiss = doesTableHaveColumn("deriveDO", "deriveOptConcWeiss");
        final boolean hasOptConcWeissUnit = doesTableHaveColumn("deriveDO", "optConcWeissUnit");
        final boolean hasDeriveOptSaturationGG = doesTableHaveColumn("deriveDO", "deriveOptSaturationGG");
        final boolean hasDeriveRinkoConcWeiss = doesTableHaveColumn("deriveDO", "deriveRinkoConcWeiss");
        final boolean hasRinkoConcWeissUnit = doesTableHaveColumn("deriveDO", "rinkoConcWeissUnit");
        final boolean hasDeriveOptConcGG = doesTableHaveColumn("deriveDO", "deriveOptConcGG");
        RowMapper<DeriveDO> mapper = (rs) -> { 
            // Columns missing from the table fall back to defaults
            boolean enableDO = (hasEnableDissolvedOxygen) ? rs.getBoolean("enableDissolvedOxygen") : false;
            boolean deriveOxyConcW = (hasDeriveOxyConcWeiss) ? rs.getBoolean("deriveOxyConcWeiss") : false;
            String oxyConcWUnit = (hasOxyConcWeissUnit) ? rs.getString("oxyConcWeissUnit") : null;
            boolean deriveOptConcW = (hasDeriveOptConcWeiss) ? rs.getBoolean("deriveOptConcWeiss") : false;
            String optConcWUnit = (hasOptConcWeissUnit) ? rs.getString("optConcWeissUnit") : null;
            boolean deriveOptConcGG = (hasDeriveOptSaturationGG) ? rs.getBoolean("deriveOptSaturationGG") : false;
            // When the table has both oxygen GG columns, deriveOptConcGG wins over
            // deriveOptSaturationGG. A table with only the older column still supplies the flag
            // through the line above.
            deriveOptConcGG = (hasDeriveOptConcGG) ? rs.getBoolean("deriveOptConcGG") : deriveOptConcGG;
            boolean deriveRinkoConcW = (hasDeriveRinkoConcWeiss) ? rs.getBoolean("deriveRinkoConcWeiss") : false;
            String rinkoConcWUnit = (hasRinkoConcWeissUnit) ? rs.getString("rinkoConcWeissUnit") : null;
            return new DeriveDO(enableDO, deriveOxyConcW, oxyConcWUnit, deriveOptConcW, optConcWUnit,
                        deriveOptConcGG, deriveRinkoConcW, rinkoConcWUnit);
        };
        String sql = null;
        // The schema version is read lazily from the database info and cached. This must happen
        // before the comparison below, which dereferences it.
        if (this.getVersion() == null) {
            DBInfo info = this.selectDBInfo();
            this.setVersion(info.getVersion());
        }
        // Files older than 1.7.18 name the GG column deriveOptSaturationGG; later files name it
        // deriveOptConcGG. The SELECT list must match the names the mapper reads.
        if (this.getVersion().isEarlierThan(DBVersion.V_1_7_18)) {
            sql = "SELECT enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit, deriveOptConcWeiss, "
                    + "optConcWeissUnit, deriveOptSaturationGG, deriveRinkoConcWeiss, rinkoConcWeissUnit "
                    + "FROM deriveDO WHERE deploymentID = ?";
        } else {
            sql = "SELECT enableDissolvedOxygen, deriveOxyConcWeiss, oxyConcWeissUnit, deriveOptConcWeiss, "
                    + "optConcWeissUnit, deriveOptConcGG, deriveRinkoConcWeiss, rinkoConcWeissUnit "
                    + "FROM deriveDO WHERE deploymentID = ?";
        }
        return this.getQueryRunner().fetchFirst(mapper, sql, this.getDeploymentID());
    }

    /**
     * Speed-of-sound option and its type string, read by position.
     */
    public DeriveSos selectDeriveSos() {
        RowMapper<DeriveSos> mapper = (rs) -> {
            boolean derive = rs.getBoolean(1);
            String type = rs.getString(2);
            return new DeriveSos(derive, type);
        };
        return this.getQueryRunner().fetchFirst(mapper, 
                "SELECT deriveSpeedOfSound, speedOfSoundType FROM deriveSos WHERE deploymentID = ?",
                this.getDeploymentID());
    }
        
    @Override
    public List<TypedDataChunk> selectDownloadChunks(final int datasetId,
            final int scheduleId, final DownloadDatasetType type,
            final int offset, final int maxOffset) {
        // This storage format has no typed chunk download; callers must use the chunk methods
        // below.
        throw new UnsupportedOperationException("Supported only for version after Gen3...");
    }

    @Override
    public ChunkData selectDownloadDataChunk(int datasetId, int partNumber) {
        final String table = "downloads";
        // Data chunks come from the downloads table, selected by part number.
        return selectChunk(table, partNumber);
    }
    
    @Override
    public List<ChunkData> selectDownloadDataChunks(int datasetId, int partNumber, int numOfChunks) {
        return selectChunks("downloads", partNumber, numOfChunks);
    }
    
    @Override
    public ChunkData selectDownloadedEventChunk(int datasetId, int partNumber) {
        // Event chunks are kept in a separate downloadsevents table.
        return selectChunk("downloadsevents", partNumber);
    }

    @Override
    public List<ChunkData> selectDownloadEventChunks(int datasetId, int partNumber, int numOfChunks) {
        return selectChunks("downloadsevents", partNumber, numOfChunks);
    }
        
    @Override
    public List<Long> selectEpochs(final int deploymentId) {
        // UNION merges start and end times into one sorted list and drops duplicate (deploymentID,
        // t) pairs. For example, epochs (0,100) and (100,200) give 0, 100, 200, with the shared
        // 100 appearing once.
        String sql = "SELECT t FROM (SELECT deploymentID, startTime as t FROM epochs UNION SELECT deploymentID, endTime as t FROM epochs) WHERE deploymentID = ? ORDER BY t";
        List<Long> results = this.getQueryRunner().fetch(RowMapper.LONG_CONVERTER, sql, deploymentId);
        // Times are stored in logger time; callers receive epoch time.
        List<Long> converted = results.stream().map(r -> loggerToEpoch(r)).collect(Collectors.toList());
        return converted;
    }
    
    @Override
    public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(int deploymentId) {
        List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors = null;
        // A file without an errors table gives an empty list, never null.
        if (!tableExists("errors")) {
            errors = new ArrayList<>();
            return errors;
        }
        errors = new ArrayList<>();
        String excludeStatment = this.buildExcludeStatment(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
        // An empty exclusion string adds no clause, so the WHERE stays valid.
        String sql = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE deploymentID = ? " + (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment);
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(sql);) {
            prepStatement.setInt(1, this.getDeploymentID());
            try (ResultSet rs = prepStatement.executeQuery();) {
                while (rs.next()) {
                    long tstamp = loggerToEpoch(rs.getLong(1));
                    int type = rs.getInt(2);
                    int sampleIndex = rs.getInt(3);
                    // getInt returns 0 for a NULL channelOrder, so a missing channel is not
                    // distinguished here.
                    Integer channelIndex = rs.getInt(4);
                    com.jalrivio.ruskin.database.sqlite.datatypes.Error error = new com.jalrivio.ruskin.database.sqlite.datatypes.Error(type,
                            tstamp, sampleIndex, channelIndex);
                    errors.add(error);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return errors;
    }
    
    @Override
    public List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> selectErrors(int deploymentId, long start, long end) {
        List<com.jalrivio.ruskin.database.sqlite.datatypes.Error> errors = new ArrayList<>();
        if (!tableExists("errors")) {
            return errors;
        }
        final String excludeStatment = this.buildExcludeStatment(start, end);
        final String sql = "SELECT tstamp, type, sampleIndex, channelOrder FROM errors WHERE tstamp BETWEEN "+ start +" AND "+ end+ ((excludeStatment.isEmpty()) ? "" : " AND " + excludeStatment) + " AND deploymentID = ?";
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement(sql);) {
            prepStatement.setInt(1, this.getDeploymentID());
            try (ResultSet rs = prepStatement.executeQuery();) {
                while (rs.next()) {
                    long tstamp = loggerToEpoch(rs.getLong(1));
                    int type = rs.getInt(2);
                    int sampleIndex = rs.getInt(3);
                    // -1 stands for "no channel", used when the column is NULL or cannot be read.
                    int channelIndex = -1;
                    try {
                        channelIndex = rs.getInt(4);
                        // wasNull must be checked right after getInt, because getInt alone cannot
                        // tell NULL from 0.
                        channelIndex = (rs.wasNull()) ? -1 : channelIndex;
                    } catch (SQLException e) {
                        // Channel unreadable: keep -1
                    }
                    com.jalrivio.ruskin.database.sqlite.datatypes.Error error = new com.jalrivio.ruskin.database.sqlite.datatypes.Error(type,
                            tstamp, sampleIndex, channelIndex);
                    errors.add(error);
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return errors;
    }
    
    public long selectEventAndErrorTime(final String direction) {
        final boolean hasErrors = tableExists("errors");
        final boolean hasEvents = tableExists("events");
        String template = null;
        if (hasErrors && hasEvents) {
            template = "SELECT tstamp FROM (SELECT tstamp FROM events UNION SELECT tstamp FROM errors) ORDER BY tstamp %s"; 
        } else if (hasErrors) {
            template = "SELECT tstamp FROM errors ORDER BY tstamp %s";
        } else if (hasEvents) {
            template = "SELECT tstamp FROM events ORDER BY tstamp %s";
        }
        // Only a sort order may go into the query
        final String order = "DESC".equalsIgnoreCase(direction == null ? null : direction.trim()) ? "DESC" : "ASC";
        final String sql = (template == null) ? null : String.format(template, order);
        // With ascending order this is the earliest event or error time; with descending order,
        // the latest. If neither table exists, or neither has rows, the minimum logger time is
        // returned.
        final Long value = (sql == null) ? null : this.getQueryRunner().fetchFirst(RowMapper.LONG_CONVERTER, sql);
        // A stored time is converted to epoch; the fallback is returned as is.
        final long epoch = (value == null) ? TimeUtils.getMinimumLoggerTime() : loggerToEpoch(value);
        return epoch;
    }
    
    @Override
    public List<Event> selectEvents(int deploymentId) {
        return this.selectEvents(deploymentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE);
    }
    
    public List<Event> selectEvents(int deploymentId, int[] types) {
        return this.selectEvents(deploymentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE, types);
    }

    @Override
    public List<Event> selectEvents(int deploymentId, long start, long end) {
        return selectEvents(deploymentId, start, end, null);
    }
    
    @Override
    public List<Event> selectEvents(int deploymentId, long start, long end, int[] types) {
        RowMapper<Event> mapper = (rs) -> { 
            int id = rs.getInt("id");
            long tstamp = loggerToEpoch(rs.getLong("tstamp"));
            int type = rs.getInt("type");
            int sampleIndex = rs.getInt("sampleIndex");
            // Stays null when the column is NULL or not present in this file's events table.
            Integer channelIndex = null;
            String notes = null;
            try {
                // getInt returns 0 for NULL, so wasNull below restores null.
                channelIndex = rs.getInt("channelIndex");
                channelIndex = (rs.wasNull()) ? null : channelIndex;
            } catch (SQLException e) {
                // Column may be absent: leave null
            }
            try {
                notes = rs.getString("notes");
                notes = (rs.wasNull()) ? null : notes;
            } catch (SQLException e) {
                // Column may be absent: leave null
            }
            Event event = new Event();
            event.setType(type);
            event.setTstamp(tstamp);
            event.setSampleIndex(sampleIndex);
            event.setChannelIndex(channelIndex);
            event.setNotes(notes);
            event.setId(id);
            return event;
        };
        final StringBuilder sb = new StringBuilder();
        // A null types array applies no type filter. Otherwise each type is ORed, so {1, 3} adds "
        // AND (type = 1 OR type = 3) ".
        if (types != null) {
            sb.append(" AND (");
            for (int i = 0; i < types.length; i++) {
                sb.append("type = ").append(types[i]);
                if ((i + 1) < types.length) {
                    sb.append(" OR ");
                }
            }
            sb.append(") ");
        }
        // _rowid_ is exposed as id. It is also the second sort key, so events with equal tstamp
        // keep a stable, insertion-based order.
        String sql = String.format("SELECT _rowid_ as id, *"
                + " FROM events"
                + " WHERE deploymentId = ? AND tstamp BETWEEN ? AND ? %s ORDER BY tstamp, _rowid_", sb.toString());
        // The bounds are converted from epoch to logger time because the tstamp column holds
        // logger time.
        List<Event> events = this.getQueryRunner().fetch(mapper, sql, this.getDeploymentID(),
                epochToLogger(start), epochToLogger(end));
        return events;
    }

    /**
     * Returns null when no instrument has this serial or the query fails.
     */
    @Override
    public Instrument selectInstrument(int serialId) {
        Instrument instrument = null;
        try (Connection connection = this.getConnection();
                PreparedStatement prepStatement = connection.prepareStatement("SELECT model FROM instruments WHERE serialID = ?");) {
            prepStatement.setInt(1, serialId);
            try (ResultSet rs = prepStatement.executeQuery();) {
                // Only the first matching row is used.
                if (rs.next()) {
                    instrument = new Instrument(1, serialId, rs.getString("model"));
                }
            } 
        } catch (SQLException e) {
            LOG.error(e.getMessage(),e);
        }
        return instrument;
    }

}
