package com.jalrivio.ruskin.database.sqlite;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CellGpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
    private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

    /**
     * DOWNLOAD_LOGS and DOWNLOAD_CHANNELS both map to the "downloads" table. DOWNLOAD_CALIBRATION
     * and any unlisted type fall through to the throw, so callers must not pass them.
     */
    private String getTableForType(DownloadDatasetType type) {
        switch (type) {
            case DOWNLOAD_EVENTS: return "downloadsevents";
            case DOWNLOAD_LOGS: return "downloads";
            case DOWNLOAD_HEADERS: return "downloadsheader";
            case DOWNLOAD_CHANNELS: return "downloads";
            case DOWNLOAD_CALIBRATION:
            default:
                throw new IllegalArgumentException(String.format("%s is not a valid DownloadDatasetType", type));
        }
    }

    /**
     * Matches rows stored under either the region type name or the matching annotation type name,
     * so both spellings are read back. When AnnotationType.lookup throws IllegalArgumentException
     * for a name, only the region type name is matched.
     */
    private String getTypeClause(RegionType type) {
        try {
            AnnotationType annotationType = AnnotationType.lookup(type.name());
            return String.format("(type = '%s' or type = '%s')", type.name(), annotationType.name());
        } catch(IllegalArgumentException ex) {
            return String.format("type = '%s'", type.name());
        }
    }

    /**
     * True only when dataset 1 has MENSORPROGRAM regions and the plateau data is not yet in its
     * newer form, either because the regionCal table is absent or because no plateau regions exist
     * over the full time range.
     */
    private boolean hasOldCalibrationData() {
        return !retrieveRegions(1,
                RegionType.MENSORPROGRAM,
                TimeUtils.MINIMUM_RANGE,
                TimeUtils.MAXIMUM_RANGE).isEmpty() &&
                (!doesTableExist("regionCal") || retrievePlateauRegions(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE).isEmpty());
    }

    /**
     * The deployment is always read for id 1, whatever datasetId is passed. Returns true if any
     * channel of the instrument has one of the two Rinko oxygen keys as its short name.
     */
    private boolean hasRinkoChannelsRequiredForTemperatureFix(int datasetId, int instrumentId) {
        Deployment deployment = selectDeploymentAndInstrument(1);
        List<Channel> channels = selectInstrumentChannels(datasetId, instrumentId, deployment.getInstrumentSerial());
        return channels.stream().anyMatch(c ->
                c.getShortName().equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_B_RBRT.getKey()) ||
                        c.getShortName().equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP.getKey()));
    }

    /**
     * Writes the shared REGION row and stores the generated id back on the region. Subtype inserts
     * depend on this id for their regionID column, so this must run first.
     */
    private void insertBaseRegion(Region region) {
        checkAndCreateRegionTable();
        String[] columns = {
                "datasetID",
                "type",
                "tstamp1",
                "tstamp2",
                "label",
                "description",
                "collapsed"
        };
        Object[] values = {
                getDatasetID(),
                region.getRegionType().name(),
                epochToLogger(region.getStart()),
                epochToLogger(region.getEnd()),
                region.getName(),
                region.getDescription(),
                region.isCollapsed()
        };
        // Start and end are converted from epoch to logger time before storage. The read paths
        // convert back with loggerToEpoch.
        int id = insertIntoTable("REGION", columns, values);
        region.setId(id);
    }

    /**
     * Inserts the base region first so that region.getId() holds the new REGION id. A
     * PlateauRegion also stores its reference value, so it gets the longer column set.
     */
    private int insertCalibrationInfoRegion(CalibrationInfoRegion region) {
        insertBaseRegion(region);
        checkAndCreatePlateauRegionTable();
        String[] columns = {
                "regionID",
                "regionCalID"
        };
        Object[] values = {
                region.getId(),
                region.getCalibrationId()
        };

        if(region instanceof PlateauRegion) {
            columns = new String[]{
                    "regionID",
                    "regionCalID",
                    "refValue"
            };
            values = new Object[]{
                    region.getId(),
                    region.getCalibrationId(),
                    ((PlateauRegion) region).getReferenceValue()
            };
        }
        // The id returned is that of the regionPlateau row, not the REGION row.
        return insertIntoTable("regionPlateau", columns, values);
    }

    /**
     * The cast type is stored with the "CAST" text removed. For example, "DOWNCAST" is stored as
     * "DOWN".
     */
    private int insertCastRegion(CastRegion region){
        insertBaseRegion(region);
        checkAndCreateRegionTable();
        String[] columns = {
                "regionID",
                "regionProfileID",
                "type"
        };
        Object[] values = {
                region.getId(),
                region.getProfile().getId(),
                region.getCastType().replace("CAST", "")
        };
        return insertIntoTable("regionCast", columns, values);
    }

    private int insertGpsRegion(GpsRegion region) {
        insertBaseRegion(region);
        checkAndCreateGeoDataTable();
        String[] columns = {
                "regionID",
                "latitude",
                "longitude"
        };
        Object[] values = {
                region.getId(),
                region.getLatitude(),
                region.getLongitude()
        };
        return insertIntoTable("regionGeoData", columns, values);
    }

    private boolean isCorrectDatasetTypeFroRinkoTemperatureFix() {
        return isProcessingRequired() || selectDBInfo().getType().isFull();
    }

    private boolean isProcessingRequired() {
        // True only when exactly one dbInfo row has type 'processing'. A count of zero or two or
        // more gives false.
        if(getQueryRunner().fetchScalar("Select count (*) from dbInfo where type like 'processing' ") == 1)
            return true;
        return false;
    }

    /**
     * Returns an empty list when neither spelling of the geodata table exists. The optional origin
     * and accuracy columns are probed once, before the query runs.
     */
    private List<CellGpsRegion> loadGeoData(double offset) {
        if(!tableExists("geoData") && !tableExists("geodata"))
            return new ArrayList<>();

        boolean hasOrigin = doesTableHaveColumn("geodata", "origin");
        boolean hasAccuracy = doesTableHaveColumn("geodata", "accuracy");

        RowMapper<CellGpsRegion> converter = rs -> {
            // The offset is turned into milliseconds and added to every timestamp. For example, an
            // offset giving a zone offset of 3600 seconds adds 3,600,000 ms.
            long utcOffsetInMillis = TimeUtils.offsetToZoneOffset(offset).getTotalSeconds() * 1000;
            long t = rs.getLong("tstamp") + utcOffsetInMillis;
            double lat = rs.getDouble("latitude");
            double lon = rs.getDouble("longitude");
            // The id is -1 because these regions come straight from geodata rather than from
            // REGION. Start and end are the same instant. Accuracy is rounded to whole metres, so
            // "12.6" becomes "Accuracy 13 m".
            CellGpsRegion region =  new CellGpsRegion(-1, t, t,
                    "GPS location",
                    hasAccuracy ? String.format("Accuracy %d m", (int)Math.round(Double.parseDouble(rs.getString("accuracy")))) : ""
                    );
            region.setLatitude(lat);
            region.setLongitude(lon);
            return region;
        };

        String sql =
                (hasAccuracy ? "SELECT tstamp, latitude, longitude, accuracy FROM geodata" : "SELECT tstamp, latitude, longitude FROM geodata") +
                (hasOrigin ? " WHERE origin <> 'gpx'" : "");
        return getQueryRunner().fetch(converter, sql);
    }

    /**
     * Runs only when old-style calibration data is present. In that case it makes sure the
     * calSource, regionCal and regionPlateau tables exist.
     */
    private void migrateOldPlateauData() {
        if(!hasOldCalibrationData())
            return;

        checkAndCreateCalSourceTable();
        checkAndCreateRegionCalTable();
        checkAndCreatePlateauRegionTable();
    }

    private DBInfo readProcessingDBInfo() {
        RowMapper<DBInfo> converter = rs -> {
            DBInfo info = new DBInfo();
            try {
                info.setType(DBType.toTypeFromString(rs.getString("type")));
                info.setVersion(DBVersion.getDBVersion(rs.getString("version")));
            } catch (SQLException ex) {
            }
            return info;
        };

        return getQueryRunner().fetchFirst(converter, "SELECT version, type from dbInfo where type like 'processing' LIMIT 1 ");
    }

    private List<AtmosphereRegion> retrieveAtmRegions(long start, long end) {
        RowMapper<AtmosphereRegion> converter = rs -> {
            AtmosphereRegion region = new AtmosphereRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setPressure(rs.getDouble("pressure"));
            region.setUnit(rs.getString("unit"));
            return region;
        };

        // The atmosphere table is created if missing, so the join below cannot fail on an absent
        // table.
        checkAndCreateAtmTable();

        // A region is returned only when it lies wholly inside [start, end], because both
        // endpoints are checked. Results are sorted by start time.
        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, pressure, unit from REGION, regionAtmosphere where REGION.regionID = regionAtmosphere.regionID AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1",
                RegionType.ATMOSPHERE.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<CalibrationRegion> retrieveCalibrationRegions(long start, long end) {
        if(!tableExists("regionCal"))
            return new ArrayList<>();

        RowMapper<CalibrationRegion> converter = rs -> {
            CalibrationRegion region = new CalibrationRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setPlateauSize(rs.getInt("plateauSize"));
            region.setChannel(rs.getInt("channelID"));
            region.setSource((getCalibrationSourceName(rs.getInt("sourceID"))));
            return region;
        };

        checkAndCreateRegionCalTable();

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, plateauSize, channelID, sourceID from REGION, regionCal where REGION.regionID = regionCal.regionID AND type = ? " +
                "AND tstamp1 >= ? " +
                "AND tstamp2 <= ? " +
                "ORDER BY tstamp1",
                RegionType.CAL.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<CommentRegion> retrieveCommentRegions(long start, long end) {
        // The comment table is created before the existence check, so the empty-list return below
        // only happens if creation did not take effect.
        checkAndCreateRegionCommentTable();

        if(!tableExists("regionComment"))
            return new ArrayList<>();

        RowMapper<CommentRegion> converter = rs -> (new CommentRegion(
                rs.getInt("ID"),
                loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")),
                rs.getString("label"),
                rs.getString("description")
        ));

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description from REGION, regionComment " +
                "WHERE REGION.regionID = regionComment.regionID " +
                "AND type = ? " +
                "AND tstamp1 >= ? " +
                "AND tstamp2 <= ? " +
                "ORDER BY tstamp1",
                RegionType.COMMENT.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private Collection<? extends Region> retrieveErrorRegions(long start, long end) {
        return new ArrayList<>();
    }

    private Collection<? extends Region> retrieveEventRegions(long start, long end) {
        return new ArrayList<>();
    }

    private List<ExcludeRegion> retrieveExcludeRegions(long start, long end) {
        // The start and end arguments are not used. Every exclude region of the current dataset is
        // returned, whatever its time. The early exit happens only when both tables are missing.
        if(!tableExists("region") && !tableExists("regionExclude"))
            return new ArrayList<>();

        RowMapper<ExcludeRegion> converter = rs -> {
            ExcludeRegion region = new ExcludeRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    rs.getString("label"),
                    rs.getString("description")
            );
            region.setEnabled(rs.getBoolean("enable"));
            region.setExcludeType((rs.getString("type")));
            return region;
        };

        checkAndCreateRegionExcludeTable();

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, tstamp1, tstamp2, label, description, enable, regionExclude.type as type from REGION, regionExclude where REGION.regionID = regionExclude.regionID " +
                        "AND datasetID = ?  " +
                        "ORDER BY tstamp1",
                getDatasetID()
        );
    }

    private List<GpsRegion> retrieveGpsRegions(long start, long end) {
        if(!tableExists("regionGeoData"))
            return new ArrayList<>();

        // Older files may lack region.description. In that case the query leaves the column out
        // and the mapper uses an empty string.
        boolean hasDescriptionColumn = tableHasColumn("region", "description");
        RowMapper<GpsRegion> converter = rs -> {
            String description = hasDescriptionColumn ? rs.getString("description") : "";
            GpsRegion region;
            RegionType type = RegionType.getRegionType(rs.getString("type"));
            switch (type)  {
                case GPS:
                    region =  new GpsRegion(
                            rs.getInt("ID"),
                            loggerToEpoch(rs.getLong("tstamp1")),
                            loggerToEpoch(rs.getLong("tstamp2")),
                            rs.getString("label"), description
                    );
                    break;
                case CELL_GPS:
                    region = new CellGpsRegion(
                            rs.getInt("ID"),
                            loggerToEpoch(rs.getLong("tstamp1")),
                            loggerToEpoch(rs.getLong("tstamp2")),
                            rs.getString("label"),
                            description);
                    break;
                default:
                    // Types other than GPS and CELL_GPS give a null element in the result list.
                    // Callers that filter on getRegionType would then hit a null.
                    region = null;
            }
            if (region != null) {
                region.setLatitude(rs.getDouble("latitude"));
                region.setLongitude(rs.getDouble("longitude"));
                region.setRegionType(RegionType.valueOf(rs.getString("type")));
            }
            return region;
        };

        String sql = hasDescriptionColumn ?
                "select region.regionID as ID, tstamp1, tstamp2, label, description, latitude, longitude, type from regionGeoData " +
                        "JOIN region ON region.regionID = regionGeoData.regionID " +
                        "WHERE tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1" :
                "select region.regionID as ID, tstamp1, tstamp2, label, latitude, longitude, type from regionGeoData " +
                        "JOIN region ON region.regionID = regionGeoData.regionID " +
                        "WHERE tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1";

        return getQueryRunner().fetch(
                converter,
                sql,
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private List<PlateauRegion> retrievePlateauRegions(long start, long end) {
        // The plateau table is created before reading. The label and description are not mapped,
        // so both are empty strings.
        checkAndCreatePlateauRegionTable();

        if(!tableExists("regionPlateau"))
            return new ArrayList<>();

        RowMapper<PlateauRegion> converter = rs -> {
            PlateauRegion region = new PlateauRegion(
                    rs.getInt("ID"),
                    loggerToEpoch(rs.getLong("tstamp1")),
                    loggerToEpoch(rs.getLong("tstamp2")),
                    "",
                    ""
            );
            region.setReferenceValue(rs.getDouble("refValue"));
            region.setCalibrationId(rs.getInt("regionCalID"));
            return region;
        };

        return getQueryRunner().fetch(
                converter,
                "select REGION.regionID as ID, type, tstamp1, tstamp2, label, regionCalID, refValue  from region, regionPlateau where region.regionID = regionPlateau.regionID AND type = ? " +
                        "AND tstamp1 >=  ?  " +
                        "AND tstamp2 <= ?  " +
                        "ORDER BY tstamp1",
                RegionType.PLATEAU.name(),
                epochToLogger(start),
                epochToLogger(end)
        );
    }

    private Collection<? extends Region> retrieveRegions(int datasetId, long start, long end) {
        return new ArrayList<>();
    }

    /**
     * Results are appended in the iteration order of the given set. Each type's own query orders
     * only its own results by tstamp1. GPS and CELL_GPS share one query and are then filtered by
     * type.
     */
    private List<Region> retrieveRegions(int datasetId, Set<RegionType> types, long start, long end) {
        List<Region> regions = new ArrayList<>();

        for(RegionType regionType : types) {
            switch (regionType) {
                case COMMENT:
                    regions.addAll(retrieveCommentRegions(start, end));
                    break;
                case GPS:
                    regions.addAll(retrieveGpsRegions(start, end).stream().filter(r -> r.getRegionType() == RegionType.GPS).collect(Collectors.toList()));
                    break;
                case ATMOSPHERE:
                    regions.addAll(retrieveAtmRegions(start, end));
                    break;
                case CAL:
                    // Calibration reads are preceded by migration, so the tables they join on
                    // exist.
                    migrateOldPlateauData();
                    regions.addAll(retrieveCalibrationRegions(start, end));
                    break;
                case PLATEAU:
                    regions.addAll(retrievePlateauRegions(start, end));
                    break;
                case EXCLUDE:
                    regions.addAll(retrieveExcludeRegions(start, end));
                    break;
                case SPECIALCHANNELS:
                    // Special channels are always read for dataset 1, and that overload returns an
                    // empty list.
                    regions.addAll(retrieveRegions(1, start, end));
                    break;
                case DOWNCAST:
                case UPCAST:
                    regions.addAll(retrieveCastRegions(datasetId, start, end));
                    break;
                case DOWNPROFILE:
                case UPPROFILE:
                    regions.addAll(retrieveProfileRegions(datasetId, start, end));
                    break;
                case CELL_GPS:
                    // Geo data is converted for the dataset before CELL_GPS regions are read, so
                    // the read picks up the converted rows.
                    convertGeoData(datasetId);
                    regions.addAll(retrieveGpsRegions(start, end).stream().filter(r -> r.getRegionType() == RegionType.CELL_GPS).collect(Collectors.toList()));
                    break;
                case MENSORPROGRAM:
                case MENSORSTART:
                case MENSORTEMPERATURE:
                case MENSORPRESSURE:
                case MENSORSTATUS:
                case MENSORREFERENCE:
                case MENSORREADING:
                case MENSORNEXTVALUE:
                case MENSOREND:
                case MENSORFIXEDPRESSURE:
                case MENSORFIXEDVOLTAGE:
                    regions.addAll(retrieveLegacyRegions(regionType, start, end));
                    break;
                case ERROR:
                    regions.addAll(retrieveErrorRegions(start, end));
                    break;
                case EVENT:
                    regions.addAll(retrieveEventRegions(start,end));
                    break;
                case TIMESTAMP:
                    regions.addAll(retrieveTimestampRegions(start, end));
                    break;
                default:
                    LOG.error("Unsupported region type: " + regionType.name());
            }
        }

        return regions;
    }

    private Collection<? extends Region> retrieveTimestampRegions(long start, long end) {
        return new ArrayList<>();
    }

    /**
     * Returns null when the table does not exist. Otherwise it returns the first row for the
     * current deployment and part number, or whatever fetchFirst returns when nothing matches. The
     * table name is put straight into the SQL text, so it must come from fixed names.
     */
    private ChunkData selectChunk(String table, int partNumber) {
        if(!tableExists(table)) {
            return null;
        }
        String sql = String.format("SELECT * FROM %s WHERE deploymentID = ? AND part = ?", table);
        RowMapper<ChunkData> converter = ChunkData.getConverter(selectDBInfo().getVersion());
        return getQueryRunner().fetchFirst(converter, sql, getDeploymentID(), partNumber);
    }

    private void updateBaseRegion(Region region) {
        // The update is limited to the current dataset. A region id from another dataset matches
        // no row.
        String sql = "UPDATE REGION set tstamp1 = ?, tstamp2 = ?, label = ?, description = ?, collapsed = ? where datasetID = ? AND  regionID = ? ";
        try {
            try (Connection connection = getConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, epochToLogger(region.getStart()));
                    statement.setLong(2, epochToLogger(region.getEnd()));
                    statement.setString(3, region.getName());
                    statement.setString(4, region.getDescription());
                    statement.setBoolean(5, region.isCollapsed());
                    statement.setInt(6, getDatasetID());
                    statement.setInt(7, region.getId());
                    statement.execute();
                }
            }
        } catch (SQLException e) {
            // SQL failures are logged and not rethrown, so callers cannot tell whether the update
            // happened.
            LOG.error(e.getMessage(), e);
        }
    }

    private void updateExistingRuskinVersion(int datasetId, String ruskinVersion) {
        // The given datasetId is matched against the deploymentID column.
        getQueryRunner().insert("UPDATE appSettings set ruskinVersion = ? WHERE deploymentID = ?", ruskinVersion, datasetId);
    }

    protected String addDataTableColumnString(Integer channelIndex) {
        // The channel index is zero-padded to two digits. For example, 3 gives channel03 and 12
        // gives channel12.
        return String.format("ALTER TABLE data ADD channel%02d DOUBLE", channelIndex);
    }

    protected String alterRegionTableAddCollapsedString() {
        return "ALTER TABLE region ADD `collapsed` BOOLEAN DEFAULT false";
    }

    protected String alterRegionTableAddDatasetIdString() {
        // Existing rows get datasetID 1 through the default.
        return "ALTER TABLE region ADD `datasetID` INTEGER NOT NULL DEFAULT 1";
    }

    protected String alterRegionTableAddDescriptionString() {
        return "ALTER TABLE region ADD `description` TEXT";
    }

    protected void augmentParametersWithUTCDelta(Parameters parameters) {
        if(parameters != null && parameters.getOffsetFromUTC() != null) {
            parameters.getOffsetFromUTC().doubleValue();
        }
    }

    /**
     * Builds a condition that leaves out every enabled exclude region, joined with AND. For
     * example, two regions give " (tstamp NOT BETWEEN a AND b)  AND  (tstamp NOT BETWEEN c AND d)
     * ". With no enabled regions it returns an empty string, so callers must not add a bare WHERE
     * in that case.
     */
    protected String buildExcludeStatment(long start, long end) {
        StringBuilder statement = new StringBuilder();
        List<ExcludeRegion> excludeRegions = retrieveExcludeRegions(start, end).stream().
                filter(r -> r.isEnabled()).collect(Collectors.toList());

        for(ExcludeRegion r : excludeRegions) {
            if(statement.length() != 0) {
                statement.append(" AND ");
            }
            statement.append(" (tstamp NOT BETWEEN ");
            statement.append(epochToLogger(r.getStart()));
            statement.append(" AND ");
            statement.append(epochToLogger(r.getEnd()));
            statement.append(") ");
        }
        return statement.toString();
    }
}
