package com.jalrivio.ruskin.database.sqlite;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.Sensor;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.OldSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This class provides the interface to access datasets saved in the SQLite
 * file format. The class aids to create, open and access datasets.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SQLiteDatasetManager
    implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    private String filePath;

    protected IDBVersion version;

    @Override
    public List<Channel> selectInstrumentChannels(int datasetId, int instrumentId, int serialID) {
        // Runs first so that the instrumentChannels rows exist before they are joined and read
        // below.
        checkAndCreateInstrumentChannels(datasetId, instrumentId, serialID);
        RowMapper<Map<String, String>> converter =
            (rs) -> {
                ResultSetMetaData rsm = rs.getMetaData();
                Map<String, String> result = new HashMap<>();
                for (int i = 1; i <= rsm.getColumnCount(); i++) {
                    // Column names are lower-cased with a fixed English locale so the lookups
                    // below match no matter how the schema spells them and whatever the default
                    // locale is. Because of the join, a column name shared by both tables keeps
                    // only the value of whichever column comes later in the result row.
                    result.put(rsm.getColumnName(i).toLowerCase(Locale.ENGLISH), rs.getString(i));
                }
                return result;
            };
        return getQueryRunner()
            .fetch(
                converter,
                "SELECT * "
                    + " FROM instrumentChannels"
                    + " JOIN channels ON instrumentChannels.channelID = channels.channelID "
                    + " WHERE instrumentChannels.serialID = ? ORDER BY instrumentChannels.channelOrder",
                serialID)
            .stream()
            .map(m -> {
                // Missing numeric columns fall back to "0" so parsing never sees null. A present
                // but non-numeric value still throws NumberFormatException.
                int channelID = Integer.parseInt(m.getOrDefault("channelID".toLowerCase(Locale.ENGLISH), "0"));
                int channelOrder = Integer.parseInt(m.getOrDefault("channelOrder".toLowerCase(Locale.ENGLISH), "0"));
                int status = Integer.parseInt(m.getOrDefault("channelStatus".toLowerCase(Locale.ENGLISH), "0"));
                String shortName = m.getOrDefault("shortName".toLowerCase(Locale.ENGLISH), "");
                String longName = m.getOrDefault("longName".toLowerCase(Locale.ENGLISH), "");
                String units = m.getOrDefault("units".toLowerCase(Locale.ENGLISH), "");
                // The value is upper-cased before parsing, but Boolean.parseBoolean ignores case
                // anyway. Anything other than "true" in some casing, such as "1", yields false.
                boolean isDerived = Boolean.parseBoolean(m.getOrDefault("isDerived".toLowerCase(Locale.ENGLISH), "FALSE").toUpperCase(Locale.ENGLISH));
                return new ChannelBuilder()
                    .withId(channelID)
                    .withOrder(channelOrder)
                    .withSerialId(serialID)
                    .withShortName(shortName)
                    .withLongName(longName)
                    .withUnits(units)
                    .withDerived(isDerived)
                    .withStatus(status)
                    .build();
            })
            .collect(Collectors.toList());
    }

    public DBInfo selectLegacyDBInfo() {
        // Read the highest version recorded in dbInfo
        RowMapper<String> converter = (rs) -> rs.getString("version");
        // Versions are compared numerically, not as text, so for example "1.10.0" sorts above
        // "1.9.5". The string is split at its first dot into major and the rest, and the rest at
        // its next dot into minor and revision. A version with fewer than three parts does not
        // yield a usable minor or revision.
        String versionString =
            getQueryRunner()
                .fetchFirst(
                    converter,
                    "SELECT version,"
                        + " CAST(mj AS INTEGER) AS MAJOR,"
                        + " CAST(substr(rst, 1, "
                        + " instr(rst, '.') - 1) AS INTEGER) AS MINOR, "
                        + " CAST(substr(rst, instr(rst, '.') + 1) AS INTEGER) AS REVISION "
                        + " FROM (SELECT "
                        + " version, substr(version, 1, instr(version, '.') - 1) AS mj, substr(version, instr(version, '.') + 1) as rst "
                        + " FROM dbInfo)"
                        + " ORDER BY MAJOR DESC, MINOR DESC, REVISION DESC "
                        + " LIMIT 1 ");

        DBVersion version = DBVersion.getDBVersion(versionString);

        DBInfo info = new DBInfo();
        info.setType(DBType.FULL);
        // An unrecognised or absent version string is treated as the oldest known version, while
        // the raw text is still kept below.
        info.setVersion(version == null ? DBVersion.V_1_0_0 : version);
        info.setVersionText(versionString);

        return info;
    }

    public Integer selectMaxPartLength() {
        return getQueryRunner()
            .fetchScalar(
                "SELECT MAX(LENGTH(data)) FROM downloads WHERE deploymentID = ?",
                getDeploymentID());
    }

    @Override
    public long selectNumberOfErrors(int datasetId) {
        // Older files may lack this table, so its absence counts as zero rows rather than failing
        // the query.
        if (doesTableExist("errors")) {
            return getQueryRunner().fetchScalar("SELECT COUNT(_rowid_) FROM errors");
        } else {
            return 0;
        }
    }

    @Override
    public long selectNumberOfEvents(int datasetId) {
        if (doesTableExist("events")) {
            return getQueryRunner().fetchScalar("SELECT COUNT(_rowid_) FROM events");
        } else {
            return 0;
        }
    }

    @Override
    public Parameters selectParameters() {
        final DeriveDepth depth = selectDeriveDepth();
        final DeriveDefaults defaults = selectDeriveDefaults();
        final DeriveSos sos = selectDeriveSos();
        final DeriveDO dissolvedO2 = selectDeriveDO();

        final Parameters parameters = new Parameters();
        // Depth-related values become NaN, or 0.0 for position, when no depth settings are stored.
        // The simplified depth flag then defaults to true.
        parameters.setAtmosphere(depth == null ? Double.NaN : depth.getAtmosphericPressure());
        parameters.setDensity(depth == null ? Double.NaN : depth.getDensity());
        parameters.setLatitude(depth == null ? 0.0 : depth.getLatitude());
        parameters.setLongitude(depth == null ? 0.0 : depth.getLongitude());
        parameters.setOxygenConcentrationUnit(dissolvedO2 == null ? "" : dissolvedO2.getOptConcWeissUnit());
        parameters.setSimpleDepth(depth == null ? true : depth.isSimplifiedDerivation());
        parameters.setSpeedOfSoundType(sos == null ? null : sos.getSpeedOfSoundType());
        parameters.setPressure(defaults == null ? Double.NaN : defaults.getDefaultPressure());
        parameters.setTemperature(defaults == null ? Double.NaN : defaults.getDefaultTemp());
        parameters.setSalinity(defaults == null ? Double.NaN : defaults.getDefaultSalinity());

        return parameters;
    }

    @Override
    public ParosCalibration selectParosCalibration(int sensorID) {
        return null;
    }

    public ParosCalibration selectParosCalibration(int serialID, int channel) {
        ParosCalibration pc = null;

        try (Connection connection = getConnection()) {
            try (PreparedStatement prepStatement = connection.prepareStatement(
                "SELECT * FROM parosCalibration"
                    + " WHERE serialID = ?"
                    + " AND channelOrder = ?")) {
                prepStatement.setInt(1, serialID);
                prepStatement.setInt(2, channel);
                try (ResultSet rs = prepStatement.executeQuery()) {
                    // If several rows match, each overwrites the previous one, so the last row
                    // returned wins. If none match, null is returned.
                    while (rs.next()) {
                        Integer serialId = rs.getInt("parosSerialID");
                        // Stored timestamps are in logger time and are converted to epoch time
                        // here, as everywhere else in this class.
                        long calibrationDate = loggerToEpoch(rs.getLong("tstamp"));
                        float pressureRange = rs.getFloat("pressureRange");
                        float u0 = rs.getFloat("U0");
                        float y1 = rs.getFloat("Y1");
                        float y2 = rs.getFloat("Y2");
                        float y3 = rs.getFloat("Y3");
                        float c1 = rs.getFloat("C1");
                        float c2 = rs.getFloat("C2");
                        float c3 = rs.getFloat("C3");
                        float d1 = rs.getFloat("D1");
                        float d2 = rs.getFloat("D2");
                        float t1 = rs.getFloat("T1");
                        float t2 = rs.getFloat("T2");
                        float t3 = rs.getFloat("T3");
                        float t4 = rs.getFloat("T4");
                        float t5 = rs.getFloat("T5");

                        pc =
                            new ParosCalibration(
                                serialId.toString(),
                                calibrationDate,
                                pressureRange,
                                u0,
                                y1,
                                y2,
                                y3,
                                c1,
                                c2,
                                c3,
                                d1,
                                d2,
                                t1,
                                t2,
                                t3,
                                t4,
                                t5);
                    }
                }
            }
        } catch (SQLException e) {
            // SQL failures are logged and swallowed, so callers see null exactly as if no
            // calibration existed.
            LOG.error(e.getMessage(), e);
        }

        return pc;
    }

    @Override
    public int selectPartLength(int datasetId, int partNumber) {
        return getQueryRunner()
            .fetchScalar("SELECT LENGTH(data) FROM downloads WHERE deploymentID = ? AND part= ?", getDeploymentID(), partNumber);
    }

    @Override
    public List<Integer> selectPartLengths(int deploymentID) {
        return getQueryRunner()
            .fetch(RowMapper.INTEGER_CONVERTER, "SELECT LENGTH(data) FROM downloads WHERE deploymentID = ?", deploymentID);
    }

    @Override
    public List<Integer> selectParts(int deploymentID) {
        return getQueryRunner()
            .fetch(RowMapper.INTEGER_CONVERTER, "SELECT part FROM downloads WHERE deploymentID = ?", deploymentID);
    }

    @Override
    public List<Event> selectProfileEvents(int datasetId) {
        Set<Integer> eventTypes = new HashSet<>();
        // Only these three event types are profile events. The filter below repeats the check in
        // case selectEvents returns other types or null entries.
        eventTypes.add(33);
        eventTypes.add(34);
        eventTypes.add(35);

        return selectEvents(datasetId, eventTypes.stream().mapToInt(i -> i).toArray())
            .stream()
            .filter(e -> (e != null) && (eventTypes.contains(e.getType())))
            .sorted((a, b) -> {
                // Events with equal timestamps are ordered by id, so the order stays stable and
                // repeatable.
                final int v = Long.compare(a.getTimestamp(), b.getTimestamp());
                return v != 0 ? v : Integer.compare(a.getId(), b.getId());
            })
            .collect(Collectors.toList());
    }

    @Override
    public List<RangingInfo> selectRangingInformation(int serialId, int datasetId) {
        RowMapper<RangingInfo> converter =
            (rs) -> {
                int channelOrder = rs.getInt(1);
                String mode = rs.getString(2);
                // getFloat returns 0 for a SQL NULL, so a missing gain shows up as 0.0 rather than
                // null.
                Float gain = rs.getFloat(3);
                String availableGains = rs.getString(4);
                return new RangingInfo(channelOrder, mode, gain, availableGains);
            };

        return getQueryRunner()
            .fetch(
                converter,
                "SELECT ranging.channelOrder, ranging.mode, ranging.gain, ranging.availableGains"
                    + " FROM ranging"
                    + " WHERE ranging.serialID = ?",
                serialId);
    }

    public String selectRawDbVersion() {
        RowMapper<String> converter = (rs) -> rs.getString(1);
        return getQueryRunner()
            .fetchFirst(
                converter,
                "SELECT version FROM dbInfo");
    }

    public RegimeSchedule selectRegimeInformation() {
        LOG.error("ERROR: Shouldn't get here!!");
        return null;
    }

    String selectRecordedRuskinVersion() {
        try {
            // Both table spellings are tried in this order, and only the first one that has a
            // ruskinVersion column is used. ROWID DESC picks the most recently inserted row.
            for (String table : List.of("appSetting", "appSettings")) {
                if (tableHasColumn(table, "ruskinVersion")) {
                    String version = getQueryRunner().fetchFirst(
                        RowMapper.STRING_CONVERTER,
                        String.format("SELECT ruskinVersion FROM %s ORDER BY ROWID DESC LIMIT 1", table));
                    // Blank values are normalised to null, so callers only have to check for null.
                    return version == null || version.isBlank() ? null : version.trim();
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Unable to read the Ruskin version recorded in " + filePath + ": " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String selectRuskinVersion(int deploymentId) {
        // Unlike the recorded-version lookup, this one checks only the plural table name and
        // returns an empty string when it is missing.
        if (!tableExists("appSettings")) {
            return "";
        }
        return getQueryRunner().fetchFirst(
            RowMapper.STRING_CONVERTER,
            "SELECT ruskinVersion FROM appSettings WHERE deploymentID = ?",
            deploymentId);
    }

    @Override
    public List<Sample> selectSampleData(int datasetId, int[] channelIndices) {
        return selectSampleData(channelIndices, "data", "ORDER BY tstamp");
    }

    @Override
    public List<Sample> selectSampleData(int scheduleId, int[] channelIndices, long start, long end) {
        // The exclusion clause, if any, is appended with AND. An empty clause adds nothing, which
        // keeps the WHERE clause valid.
        final String excludeStatment = buildExcludeStatment(start, end);
        // Both bounds are converted to logger time and written into the SQL text. BETWEEN includes
        // both ends.
        String criteria =
            String.format(
                "WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment));

        return selectSampleData(channelIndices, "data", criteria);
    }

    public List<Sample> selectSampleData(
        int[] channelIndices, long start, long end, int numberOfSamples) {
        final String excludeStatment = buildExcludeStatment(start, end);

        // numberOfSamples goes straight into LIMIT. In SQLite a negative LIMIT means no limit.
        String criteria =
            String.format(
                "WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp LIMIT %s",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment),
                numberOfSamples);

        return selectSampleData(channelIndices, "data", criteria);
    }

    public List<Sample> selectSampleData(
        int[] channelIndices, String table, String criteria) {
        /*
         * Here we determine which channels are available in the database.
         */
        List<Integer> channelsAvailable = new ArrayList<>();

        // Requested channels that have no matching column in this file are skipped, so older files
        // with fewer channels can still be read.
        for (int c : channelIndices) {
            if (doesTableHaveColumn(table, DataColumns.name(c))) {
                channelsAvailable.add(c);
            }
        }

        RowMapper<Sample> converter =
            (rs) -> {
                Sample sample = new Sample(loggerToEpoch(rs.getLong("tstamp")));
                sample.setId(rs.getInt("idx"));

                for (int c : channelsAvailable) {
                    try {
                        double d = rs.getDouble(DataColumns.name(c));
                        // A NULL cell becomes NaN rather than 0, so a missing reading can be told
                        // apart from a real zero.
                        d = rs.wasNull() ? Double.NaN : d;
                        sample.setReading(c, d);
                    } catch (SQLException e) {
                        // An unknown column is skipped and leaves that reading unset. Any other
                        // SQL error still propagates.
                        if (e.getMessage().startsWith("no such column")) {
                            /*
                             * this is required as the method will throw an exception
                             * if you ask for an unknown column.
                             */
                        } else {
                            throw e;
                        }
                    }
                }

                return sample;
            };

        // The table name and criteria are concatenated into the SQL text, not bound as parameters.
        // _rowid_ is aliased to idx so it can be read as the sample id.
        return getQueryRunner()
            .fetch(
                converter,
                String.format("SELECT _rowid_ as idx,* FROM %s %s", table, criteria));
    }

    @Override
    public List<Sample> selectSampleDataFromIndices(int[] channelIndices, long start, long end) {
        // Here start and end are row ids, not times, so they are not converted to logger time.
        String criteria = String.format("WHERE (_rowid_ BETWEEN %s AND %s) ORDER BY tstamp", start, end);

        return selectSampleData(channelIndices, "data", criteria);
    }

    @Override
    public int selectSampleIndex(int datasetId, long time) {
        final String sql = "SELECT _rowid_ FROM data WHERE tstamp = ?";
        try (final Connection connection = getConnection();
            final PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setLong(1, epochToLogger(time));

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                } else {
                    // Zero means no sample has exactly this timestamp. Since the match must be
                    // exact, a time between two samples also returns 0.
                    return 0;
                }
            }
        } catch (SQLException e) {
            // Unlike most queries here, failures are rethrown as RskFileException instead of being
            // logged.
            throw new RskFileException(e);
        }
    }

    @Override
    public long[] selectSampleTimestamps(long start, long end) {
        final String excludeStatment = buildExcludeStatment(start, end);

        final String sql =
            String.format(
                "SELECT tstamp FROM data WHERE (tstamp BETWEEN %s AND %s) %s ORDER BY tstamp",
                epochToLogger(start),
                epochToLogger(end),
                (excludeStatment.isEmpty() ? "" : " AND " + excludeStatment));

        final List<Long> timestamps =
            getQueryRunner()
                .fetch((rs) -> loggerToEpoch(rs.getLong("tstamp")), sql);

        final long result[] = new long[timestamps.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = timestamps.get(i);
        }

        return result;
    }

    @Override
    public Schedule selectSchedule(int datasetId) {
        RowMapper<Schedule> converter =
            (rs) -> {
                // Every column is optional, because schedule tables differ between file versions.
                // A missing column leaves the default in place: -1 for the id and 0 or null for
                // the rest.
                int id = -1;
                try {
                    id = rs.getInt("scheduleID");
                } catch (SQLException e) {
                }

                long samplingPeriod = 0;
                try {
                    samplingPeriod = rs.getLong("samplingPeriod");
                } catch (SQLException e) {
                }

                long repetitionPeriod = 0;
                try {
                    repetitionPeriod = rs.getLong("repetitionPeriod");
                } catch (SQLException e) {
                }

                int burstcount = 0;
                try {
                    burstcount = rs.getInt("samplingCount");
                } catch (SQLException e) {
                }

                Double altitude = null;
                try {
                    // getDouble returns 0.0 for a NULL cell, so altitude stays null only when the
                    // column is absent.
                    altitude = rs.getDouble("altitude");
                } catch (SQLException e) {
                }

                String gate = null;
                try {
                    gate = rs.getString("gate");
                } catch (SQLException e) {
                    // Ignore
                }
                // When there is no gate column, or its value is null, the qualifier column is used
                // instead.
                if (gate == null) {
                    try {
                        gate = rs.getString("qualifier");
                    } catch (SQLException e) {
                        // Ignore
                    }
                }

                SamplingMode mode = null;
                try {
                    // Only a missing column is caught here. A NULL mode makes toUpperCase throw
                    // NullPointerException, and an unknown name makes valueOf throw
                    // IllegalArgumentException.
                    mode = SamplingMode.valueOf(rs.getString("mode").toUpperCase(Locale.ROOT));
                } catch (SQLException e) {
                    // Ignore to allow logic below to process
                }
                // With no mode column, the mode is inferred: an averaging flag means average, a
                // non-zero repetition period means burst, and anything else is continuous. This
                // step reads the averaging column directly, so a file lacking both mode and
                // averaging fails here.
                if (mode == null) {
                    if (rs.getBoolean("averaging")) {
                        mode = SamplingMode.AVERAGE;
                    } else if (repetitionPeriod != 0) {
                        mode = SamplingMode.BURST;
                    } else {
                        mode = SamplingMode.CONTINUOUS;
                    }
                }

                OldSchedule schedule = new OldSchedule();
                schedule.setMode(mode);
                schedule.setSamplingPeriod(samplingPeriod);
                schedule.setRepetitionPeriod(repetitionPeriod);
                schedule.setBurstCount(burstcount);
                schedule.setGate(gate);
                schedule.setId(id);
                if (altitude != null) {
                    schedule.setAltitude(altitude);
                }

                return schedule;
            };

        // Older files have no deploymentID column and hold a single schedule, so the first row is
        // taken. Otherwise only the first schedule for this deployment is returned.
        boolean useId = doesTableHaveColumn("schedules", "deploymentID");
        String sql =
            useId
                ? "SELECT * FROM schedules WHERE deploymentID = ?"
                : "SELECT * FROM schedules LIMIT 1";

        return getQueryRunner().fetchFirst(converter, sql, useId ? Integer.valueOf(getDeploymentID()) : null);
    }

    @Override
    public Sensor selectSensor(int channelOrder) {
        return null;
    }

    @Override
    public List<Sensor> selectSensors() {
        // With no sensor table the result is an empty list, never null.
        if (!tableExists("instrumentSensors")) {
            return new ArrayList<>();
        }

        // The details column is optional. Without it each sensor's details are an empty string.
        final boolean hasDetails = tableHasColumn("instrumentSensors", "details");
        RowMapper<Sensor> converter =
            (rs) -> {
                int channelIndex = rs.getInt("channelOrder");
                String sensorID = rs.getString("serialID");
                String details = hasDetails ? rs.getString("details") : "";

                return new Sensor(channelIndex, sensorID, details);
            };

        return getQueryRunner().fetch(converter, "SELECT * FROM instrumentSensors");
    }

}
