package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    /**
     * Both names are concatenated into the SQL, so only known table names may be passed. Failures
     * are logged, not thrown.
     */
    public void renameTable(final String oldName, final String newName) {
        String sql = "ALTER TABLE " + oldName + " RENAME TO " + newName;
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public List<CastRegion> retrieveCastRegions(final int regionProfileId) {
        // Older files may lack the regionCast table, and an empty list is returned for them.
        if (!tableExists("regionCast")) return new ArrayList<>();
        final RowMapper<CastRegion> converter = rs -> {
            CastRegion region = new CastRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")), "", "");
            region.setCastType(rs.getString("castType"));
            region.setProfileId(rs.getInt("regionProfileID"));
            return region;
        };
        // Label and description are not read here, so cast regions always carry empty strings for
        // them.
        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, REGION.type as type, tstamp1, tstamp2, label, regionProfileID," +
                        " regionCast.type as castType from region, regionCast " +
                        "where region.regionID = regionCast.regionID " +
                        "AND region.type = ? " +
                        "AND regionProfileId = ? " +
                        "ORDER BY tstamp1", RegionType.CAST.name(), regionProfileId);
    }

    @Override
    public List<CastRegion> retrieveCastRegions(final int datasetId, final long startEpoch, final long stopEpoch) {
        // The datasetId parameter is not used in this query. Only casts that lie entirely between
        // start and stop are returned.
        if (!tableExists("regionCast")) return new ArrayList<>();
        final RowMapper<CastRegion> converter = rs -> {
            CastRegion region = new CastRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")), "", "");
            region.setCastType(rs.getString("castType"));
            region.setProfileId(rs.getInt("regionProfileID"));
            return region;
        };
        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, REGION.type as type, tstamp1, tstamp2, label, regionProfileID," +
                        " regionCast.type as castType from region, regionCast " +
                        "where region.regionID = regionCast.regionID " +
                        "AND region.type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1", RegionType.CAST.name(), epochToLogger(startEpoch), epochToLogger(stopEpoch));
    }

    @Override
    public String retrieveDatasetComment(final int datasetId) {
        return selectDeploymentComment();
    }

    public List<Region> retrieveLegacyRegions(final RegionType type, final long startDateEpoch, final long endTimeEpoch) {
        if (!tableExists("region")) return new ArrayList<>();
        final RowMapper<Region> converter = rs -> {
            Region r = new CalibrationRegion(rs.getInt("regionID"), loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    "");
            r.setRegionType(type);
            return r;
        };

        String selectType = getTypeClause(type);
        // An endTimeEpoch of 0 means no time filter. Otherwise a region matches when either
        // endpoint falls inside the range, so regions that only partly overlap are included too.
        String selectEpochStrings = endTimeEpoch == 0 ?
                "" :
                String.format(" AND (tstamp1 BETWEEN %d AND %d OR tstamp2 BETWEEN %d AND %s) ",
                        epochToLogger(startDateEpoch),
                        epochToLogger(endTimeEpoch),
                        epochToLogger(startDateEpoch),
                        epochToLogger(endTimeEpoch));

        // Rows are mapped by the converter, which always builds a CalibrationRegion and then sets
        // the requested type on it, whatever type the row holds.
        String sql = String.format("SELECT * FROM region WHERE %s %s ORDER BY tstamp1", selectType, selectEpochStrings);
        return getQueryRunner().fetch(converter, sql);
    }

    @Override
    public List<ProfileRegion> retrieveProfileRegions(final int datasetId, final long startEpoch, final long stopEpoch) {
        final RowMapper<ProfileRegion> converter = rs -> new ProfileRegion(rs.getInt("ID"), loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")), rs.getString("label"), rs.getString("description"));

        // Only profiles that lie entirely within the range are returned, and datasetId is ignored.
        return getQueryRunner().fetch(converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description from REGION, regionProfile " +
                        "where REGION.regionID = regionProfile.regionID " +
                        "AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1", RegionType.PROFILE.name(), epochToLogger(startEpoch), epochToLogger(stopEpoch));
    }

    public List<Region> retrieveRegions(final int datasetId) {
        final RowMapper<Region> converter = rs -> Region.createRegion(RegionType.getRegionType(rs.getString("type")),
                rs.getInt("regionID"), loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")), rs.getString("label"),
                rs.getString("description"));
        // Region rows of any type are built through Region.createRegion from their stored type.
        if (!tableExists("region")) return new ArrayList<>();

        return getQueryRunner().fetch(converter, "SELECT * FROM region ORDER BY tstamp1");
    }

    @Override
    public List<Region> retrieveRegions(final int datasetId, final RegionType regionType,
                                        final long startDate, final long endtime) {
        return retrieveRegions(datasetId, EnumSet.of(regionType), startDate, endtime);
    }

    public List<Double> retrieveTidalSlopeBuffer(final Integer channelId, final long regionStartTime) {

        // The "00" pattern pads the channel id to two digits, so channel 3 reads column channel03.
        final DecimalFormat df = new DecimalFormat("00");
        String sql = "SELECT channel" + df.format(channelId);
        // This selects the rows whose rowid lies within 7 of the row stamped exactly at the region
        // start, so at most 15 values come back. If no row has that exact tstamp, the subquery
        // yields NULL and the result is empty.
        sql += " FROM data WHERE rowid Between (select rowid from data where tstamp == " + epochToLogger(regionStartTime) + ") - 7";
        sql += " AND (select rowid from data where tstamp == " + epochToLogger(regionStartTime) + ") + 7";
        sql += " ORDER BY tstamp";

        // An SQLException is logged and whatever was collected is returned, so callers may get an
        // empty or partial list rather than an exception.
        ArrayList<Double> samples = new ArrayList<>();
        try (Connection c = getConnection()) {
            try (PreparedStatement stmt = c.prepareStatement(sql)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        samples.add(rs.getDouble(1));
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        return samples;
    }

    @Override
    public void saveAnnotation(final int datasetId, final Annotation annotation) {
        getDaoManager().getRegionDao().saveAnnotation(datasetId, annotation);
    }

    @Override
    public boolean saveChunks(final List<TypedDataChunk> chunks) {
        // allMatch stops at the first chunk that fails to save, so later chunks are not attempted
        // and false is returned. An empty list returns true.
        return chunks.stream().allMatch(this::saveChunk);
    }

    @Override
    public int saveDeployment(final DbDeployment deployment) {
        // Deployments cannot be created through this legacy format, so any call fails.
        throw new IllegalStateException("Incorrect saveDeployment call on legacy RskFile");
    }

    @Override
    public void savePower(final Power power) {

    }

    @Override
    public void saveRuskinVersion(final int deploymentId, final String version) {
        insertRuskinVersion(version);
    }

    @Override
    public int saveThresholding(int datasetId, Threshold threshold) {
        String[] fields = new String[] {
                "deploymentID", "channelID", "condition", "interval", "value"
        };

        Object[] row = new Object[] {
                datasetId, threshold.getChannelIndex(), threshold.getConditionIndex(), threshold.getInterval(), threshold.getValue()
        };
        // datasetId is stored in the deploymentID column.
        return insertIntoTable("threshold", fields, row);
    }

    @Override
    public void saveStreamSettings(StreamSettings streamSettings) {
        insertStreamSettings(streamSettings);
    }

    @Override
    public List<Event> selectA0AEvents(int datasetId) {
        // Only event types 309, 310 and 311 are kept. The set is both passed to the query and
        // reapplied to the results, which also drops null entries.
        Set<Integer> types = new HashSet<>();
        types.add(309);
        types.add(310);
        types.add(311);

        return selectEvents(datasetId, types.stream().mapToInt(i -> i).toArray())
                .stream()
                .filter(e -> e != null && types.contains(e.getType()))
                .sorted((a,b)-> {
                    int v = Long.compare(a.getTimestamp(), b.getTimestamp());
                    return v != 0 ? v : Integer.compare(a.getId(), b.getId());
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<Sample> selectBurstSampleData(int deploymentID, final int[] channelIDs, final long startTime, final long endTime) {
        String criteria = String.format("WHERE tstamp BETWEEN %s AND %s ORDER BY tstamp",
                epochToLogger(startTime), epochToLogger(endTime));
        return selectSampleData(channelIDs, "burstData", criteria);
    }

    @Override
    public List<Sample> selectBurstSampleDataFromDataTable(final int[] channelIDs, final long startTime, final long endTime) {
        String criteria = String.format("WHERE tstamp BETWEEN %s AND %s ORDER BY tstamp",
                epochToLogger(startTime), epochToLogger(endTime));
        return selectSampleData(channelIDs, "data", criteria);
    }

    @Override
    public Map<String, String> selectCalibrationProperties() {
        // This format holds no calibration properties, so an empty map is always returned.
        return Collections.emptyMap();
    }

    @Override
    public List<Calibration> selectCalibrations(int serialID) {
        // Without a serialID column there is nothing to filter on, so an empty list is returned.
        if (!tableExists("calibrations") || !tableHasColumn("calibrations", "serialID")) return Collections.emptyList();
        final RowMapper<Calibration> converter = rs -> {
            // Coefficient columns are read as coef01, coef02, ... until one is SQL NULL or the
            // column is missing. An absent column throws SQLException, and the catch treats that
            // as the end of the list, so a row with coef01..coef03 yields three coefficients.
            List<Double> coefficientList = new ArrayList<>();
            final int calibrationID = rs.getInt(1);
            final int channelID = rs.getInt(2);
            final String type = rs.getString(4) ;
            final long timeOfCalibration = loggerToEpoch(rs.getLong(5));
            try {
                int c = 1;
                double coef = rs.getDouble(String.format("%s%02d", "coef", c));
                while (!rs.wasNull()) {
                    coefficientList.add(coef);
                    coef = rs.getDouble(String.format("%s%02d", "coef", ++c));
                }
            } catch (SQLException e) {
                // Column doesn't exist, ignore
            }
            double[] coef = coefficientList.stream().mapToDouble(Double::doubleValue).toArray();
            String equation = "";
            // The equation name depends only on how many coefficients were read. Two gives "lin",
            // three "cub", four "qad", and any other count, including zero, falls back to "lin".
            switch (coef.length) {
                case 2: equation = "lin"; break;
                case 3: equation = "cub"; break;
                case 4: equation = "qad"; break;
                default: equation = "lin"; break;
            }

            return new Calibration(calibrationID, channelID, serialID, type, timeOfCalibration, coef, equation);
        };

        return getQueryRunner().fetch(converter, "SELECT * FROM calibrations WHERE serialID = ?", serialID);
    }

    public int selectChannelID(String shortName) {
        int channelID = getQueryRunner().fetchScalar("SELECT channelID FROM channels WHERE shortName = ?", shortName);
        // A missing row or an id below 1 is reported as -1.
        return channelID < 1 ? -1 : channelID;
    }

    public List<ChunkData> selectChunks(String table, int partNumber, int numberOfChunks) {
        // The table name is formatted straight into the SQL, so it must be a known table name.
        // Rows come back from partNumber upwards, at most numberOfChunks of them, and only for the
        // current deployment.
        String sql = String.format("SELECT * FROM %s WHERE deploymentID = ? AND part >= ? ORDER BY part ASC LIMIT ?", table);
        // The row layout depends on the database version, so the converter is chosen from dbInfo
        // before the chunks are read.
        final RowMapper<ChunkData> converter = ChunkData.getConverter(selectDBInfo().getVersion());
        return getQueryRunner().fetch(converter, sql, getDeploymentID(), partNumber, numberOfChunks);
    }

    @Override
    public List<Sample> selectDataSamples(final int[] channelIDs, final long startTime, final int limit) {
        // Logger timestamps before the epoch clamp to 0, so the lower bound is never negative.
        String criteria = String.format("WHERE tstamp >= %s ORDER BY tstamp LIMIT %s",
                Math.max(0, epochToLogger(startTime)), limit);
        return selectSampleData(channelIDs, "data", criteria);
    }

    @Override
    public Long selectDatasetSampleCount(final int datasetId) {
        final StringBuilder sql = new StringBuilder();
        // A deployment id of -1 means no deployment, and the result is null in that case. It is
        // also null when no row is found or an SQL error occurs.
        if (getDeploymentID() == -1) return null;
        try (Connection c = getConnection()) {
            sql.append("select ");
            sql.append("sampleSize");
            sql.append(" from ");
            sql.append("deployments");
            sql.append(" where ");
            sql.append("deploymentID");
            sql.append(" = ?");
            try (PreparedStatement stmt = c.prepareStatement(sql.toString())) {
                stmt.setInt(1, getDeploymentID());
                try (ResultSet rs = stmt.executeQuery()) {
                    // sampleSize is read as an int and widened to long, so a stored value beyond
                    // int range does not come through intact.
                    return rs.next() ? (long) rs.getInt(1) : null;
                }
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }

        return null;
    }

    @Override
    public DBInfo selectDBInfo() {
        // Databases whose dbInfo lacks a "type" column use the legacy layout.
        if (!doesTableHaveColumn("dbInfo", "type")) return selectLegacyDBInfo();

        final RowMapper<DBInfo> converter = rs -> {
            DBInfo info = new DBInfo();
            try {
                info.setType(DBType.toTypeFromString(rs.getString("type")));
            } catch (SQLException sqlex) {
                // ignore
            }
            // EasyParse and Cervello files get a fixed version, and only other types read the
            // version column.
            if (info.isEasyParse()) {
                info.setVersion(EasyParseDBVersion.V_1_1_0);
            } else if (info.isCervello()) {
                info.setVersion(DBVersion.V_2_18_2);
            } else {
                info.setVersion(DBVersion.getDBVersion(rs.getString("version")));
                info.setVersionText(rs.getString("version"));
            }

            return info;
        };

        // When processing is required, dbInfo comes from the processing path instead of the table.
        // Otherwise the most recently inserted dbInfo row wins.
        DBInfo retrieved = isProcessingRequired() ? readProcessingDBInfo() :
                getQueryRunner().fetchFirst(converter, "SELECT * from dbInfo ORDER by ROWID DESC LIMIT 1");
        // A missing row yields an UNKNOWN version and type instead of null.
        return Objects.nonNull(retrieved) ? retrieved : new DBInfo(DBVersion.UNKNOWN, DBType.UNKNOWN);
    }

    @Override
    public Deployment selectDeploymentAndInstrument(int deploymentID) {
        // The id is not used here; the other selectDeploymentAndInstrument method does the work
        return selectDeploymentAndInstrument();
    }

    public Deployment selectDeploymentAndInstrument() {
        // The result is null when either table is absent.
        if (!tableExists("deployments") || !tableExists("instruments")) return null;

        // Older schemas lack some columns, so each one is probed once here and the converter reads
        // only the columns that exist. Reading a missing column would throw.
        final boolean hasComment = doesTableHaveColumn("deployments", "comment");
        final boolean hasTimeOfDownload = doesTableHaveColumn("deployments", "timeOfDownload");
        final boolean hasInstrumentID = doesTableHaveColumn("deployments", "instrumentID");
        final boolean hasSerialID = doesTableHaveColumn("deployments", "serialID") || doesTableHaveColumn("instruments", "serialID");
        final boolean hasModel = doesTableHaveColumn("deployments", "model") || doesTableHaveColumn("instruments", "model");
        final boolean hasFirmwareVersion = doesTableHaveColumn("deployments", "firmwareVersion") || doesTableHaveColumn("instruments", "firmwareVersion");
        final boolean hasFirmwareType = doesTableHaveColumn("deployments", "firmwareType") || doesTableHaveColumn("instruments", "firmwareType");
        final boolean hasLoggerStatus = doesTableHaveColumn("deployments", "loggerStatus") || doesTableHaveColumn("instruments", "loggerStatus");
        final boolean hasLoggerTimeDrift = doesTableHaveColumn("deployments", "loggerTimeDrift") || doesTableHaveColumn("instruments", "loggerTimeDrift");
        final boolean hasPartNumber = doesTableHaveColumn("instruments", "partNumber");

        final RowMapper<Deployment> converter = rs -> {
            Deployment dep = new Deployment();
            if (hasComment) dep.setComment(rs.getString("comment"));
            // The firmware version is stored as a number and turned into text with three decimals,
            // so a stored 1.1 becomes "1.100" before it is parsed.
            if (hasFirmwareVersion) dep.setInstrumentFirmwareVersion(FirmwareVersion.of(String.format("%1.3f", rs.getDouble("firmwareVersion"))));
            if (hasTimeOfDownload) dep.setTimeOfDownload(rs.getLong("timeOfDownload"));
            if (hasSerialID) dep.setInstrumentSerial(rs.getInt("serialID"));
            if (hasModel) dep.setInstrumentModel(rs.getString("model"));
            if (hasFirmwareType) dep.setInstrumentFirmwareType(rs.getInt("firmwareType"));
            if (hasLoggerStatus) dep.setInstrumentStatus(rs.getString("loggerStatus"));
            if (hasLoggerTimeDrift) dep.setInstrumentTimeDrift(rs.getLong("loggerTimeDrift"));
            if (hasPartNumber) dep.setPartNumber(rs.getString("partNumber"));
            dep.setId(rs.getInt("deploymentID"));

            return dep;
        };

        // Schemas with deployments.instrumentID join on that column, and the others fall back to
        // joining on serialID.
        final String sql = hasInstrumentID ?
                "SELECT deployments.*, instruments.* FROM instruments JOIN deployments ON deployments.instrumentID = instruments.instrumentID WHERE deployments.deploymentID = ?" :
                "SELECT deployments.*, instruments.* FROM instruments JOIN deployments ON deployments.serialID = instruments.serialID WHERE deployments.deploymentID = ?";

        // Only the first matching row is used, and the lookup is for the current deployment id.
        return getQueryRunner().fetchFirst(converter, sql, getDeploymentID());
    }


}
