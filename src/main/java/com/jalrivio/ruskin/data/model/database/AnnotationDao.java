/*
 * Stores and reads time-ranged annotations in a SQLite schema. A base region table holds each
 * annotation's type, two logger-clock timestamps, label, description and collapsed flag, and side
 * tables keyed by regionID hold the profile, cast, comment, GPS, calibration and plateau details.
 * validate creates any missing tables and must run before the other calls rely on them.
 * saveAnnotation sends each dirty annotation to insert, update or delete according to its id and
 * deleted flag. Reads share one joined SELECT whose rows ANNOTATION_MAPPER turns into Annotation
 * objects, converting timestamps with loggerToEpoch where writes used epochToLogger.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jfree.data.Range;

public class AnnotationDao extends Dao implements IAnnotationDao {
    
    /**
     * The LEFT OUTER JOINs keep a region in the result even when it has no side-table row, in
     * which case those columns come back as SQL NULL. The %s slot takes either an empty string or
     * a WHERE clause and sits before ORDER BY, so every caller gets rows sorted by start and then
     * end. The column aliases (start, end, subtype, profileID and so on) are the names
     * ANNOTATION_MAPPER reads.
     */
    private static final String ANNOTATION_SELECT_QUERY =
        "SELECT r.regionID as id, r.tstamp1 as start, r.tstamp2 as end, r.label as title, r.description as description, " +
        " r.type as annotationType, r.collapsed as collapsed, rg.latitude as latitude, rg.longitude as longitude, " +
        " rcast.type as subtype, rcast.regionProfileID as profileID, rplat.regionCalID as calibrationId, " +
        " rplat.refValue as referenceValue, rplat.refUnit as referenceUnit, rcal.plateauSize as plateauSize, " +
        " rcal.channelID as channel, rcal.sourceID as referenceID, cals.name as referenceName FROM region r " +
        " LEFT OUTER JOIN regionCast rcast ON r.regionID = rcast.regionID " +
        " LEFT OUTER JOIN regionGeoData rg ON r.regionID = rg.regionID " +
        " LEFT OUTER JOIN regionComment rcomm ON r.regionID = rcomm.regionID " +
        " LEFT OUTER JOIN regionCal rcal ON r.regionID = rcal.regionID " +
        " LEFT OUTER JOIN regionPlateau rplat ON r.regionID = rplat.regionID " +
        " LEFT OUTER JOIN calsource cals ON rcal.sourceID = cals.sourceID " +
        " %s ORDER BY tstamp1, tstamp2 ";

    public AnnotationDao(ConnectionProvider connectionProvider) {
        super(connectionProvider);
    }

    private void createTableCalibrationData() {
        if (!isTableExists("caldata")) {
            // The composite primary key allows one value per calibration source per timestamp.
            executeSql("CREATE TABLE IF NOT EXISTS caldata (sourceID INTEGER, tstamp long, value DOUBLE, PRIMARY KEY(`sourceID`,`tstamp`))");
        }
    }

    private void createTableCalibrationSource() {
        if (!isTableExists("calsource")) {
            executeSql("CREATE TABLE IF NOT EXISTS calsource(sourceID INTEGER PRIMARY KEY, name TEXT, channelId INTEGER)");
        }
    }

    private void createTableRegion() {
        if (!isTableExists("region")) {
            executeSql("CREATE TABLE IF NOT EXISTS region(regionID INTEGER PRIMARY KEY, `type` TEXT NOT NULL, tstamp1 BIGINT NOT NULL, tstamp2 BIGINT NOT NULL, label TEXT, description TEXT, collapsed BOOLEAN DEFAULT false)");
        }

        // The indexes are created outside the existence check, so a region table that already
        // exists without them gains them too. IF NOT EXISTS makes repeated calls harmless. They
        // serve the tstamp1/tstamp2 filters and the ORDER BY in the shared query.
        executeSql("CREATE INDEX IF NOT EXISTS idx_region_tstamp1 ON region ( tstamp1 ASC )");
        executeSql("CREATE INDEX IF NOT EXISTS idx_region_tstamp2 ON region ( tstamp2 ASC )");
    }

    private void createTableRegionCal() {
        if (!isTableExists("regionCal")) {
            // Each foreign key cascades deletes and updates from region, channels and calsource,
            // so removing a region or its calibration source also removes this row.
            executeSql("CREATE TABLE regionCal(regionID INTEGER NOT NULL, plateauSize INTEGER, channelID INTEGER, sourceID INTEGER,  FOREIGN KEY(regionID) REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE  FOREIGN KEY(channelID) REFERENCES channels(channelID) ON DELETE CASCADE ON UPDATE CASCADE  FOREIGN KEY(sourceID) REFERENCES calsource(sourceID) ON DELETE CASCADE ON UPDATE CASCADE  )");
        }
    }

    private void createTableRegionCast() {
        if (!isTableExists("regionCast")) {
            // regionCast references both region and regionProfile, so it can only be built after
            // both exist. validate calls createTableRegionProfile just before this for that
            // reason.
            if (isTableExists("regionProfile") && isTableExists("region")) { // Otherwise, don't bother
                executeSql("CREATE TABLE IF NOT EXISTS regionCast(regionID INTEGER NOT NULL, regionProfileID INTEGER NOT NULL, type TEXT,  FOREIGN KEY (regionID) REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE  FOREIGN KEY (regionProfileID) REFERENCES regionProfile(regionID) ON DELETE CASCADE ON UPDATE CASCADE  )");
            }
        }
    }

    private void createTableRegionComment() {
        if (!isTableExists("regionComment")) {
            if (isTableExists("region")) { // Otherwise, don't bother
                executeSql("CREATE TABLE IF NOT EXISTS regionComment(\n    regionID INTEGER NOT NULL,\n    content VARCHAR(1024),\n    FOREIGN KEY (regionID)\n        REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE)\n");
            }
        }
    }

    private void createTableRegionGeoData() {
        if (!isTableExists("regionGeoData")) {
            if (isTableExists("region")) { // Otherwise, don't bother
                executeSql("CREATE TABLE IF NOT EXISTS regionGeoData(regionID INTEGER NOT NULL,latitude DOUBLE,longitude DOUBLE, FOREIGN KEY (regionID) REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE )");
            }
        }
    }

    private void createTableRegionPlateau() {
        if (!isTableExists("regionPlateau")) {
            executeSql("CREATE TABLE IF NOT EXISTS regionPlateau( regionID INTEGER NOT NULL, regionCalID INTEGER NOT NULL, refValue DOUBLE, refUnit VARCHAR(512), FOREIGN KEY (regionID) REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE  FOREIGN KEY (regionCalID) REFERENCES regionCal(regionID) ON DELETE CASCADE ON UPDATE CASCADE  )");
        } else if (!isFieldExists("regionPlateau", "refUnit")) {
            executeSql("ALTER TABLE regionPlateau ADD refUnit VARCHAR(512)");
        }
    }

    private void createTableRegionProfile() {
        if (!isTableExists("regionProfile")) {
            if (isTableExists("region")) {
                executeSql("CREATE TABLE IF NOT EXISTS regionProfile(regionID INTEGER NOT NULL, FOREIGN KEY (regionID) REFERENCES region(regionID) ON DELETE CASCADE ON UPDATE CASCADE )");
            }
        }
    }

    // Doubles single quotes so that text can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // For example, it's becomes it''s. Null input returns null, which the callers'
        // String.format then writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Deletes the children first, then the type-specific side row, then the region row that the
     * side rows reference. Types not listed in the switch only lose their region row.
     */
    private void deleteAnnotation(final int datasetId, Annotation annotation) {
        
        // Each child goes back through saveAnnotation. That skips a child whose isDirty is false
        // and does nothing for one whose id is still -1. Otherwise it recurses into
        // deleteAnnotation for grandchildren.
        annotation.getChildren().forEach(child -> {          
           child.setDeleted(true);
           saveAnnotation(datasetId, child);
        });

        String table = null;
        
        switch (annotation.getAnnotationType()) {
            case PROFILE:
                table = "regionProfile";
                break;
            case DOWNCAST:
            case UPCAST:
                table = "regionCast";
                break;
            case ATMOSPHERE:
                table = "regionAtmosphere";
                break;
            case GPS:
                table = "regionGeoData";
                break;
            case CALIBRATION:
                table = "regionCal";
                break;
            case CALIBRATION_PLATEAU:
                table = "regionPlateau";
                break;
            case COMMENT:
                table = "regionComment";
                break;
            default:
                break;
        }

        if (table != null) {
            // The id is written unquoted as a number, matching the INTEGER regionID column.
            String deleteSql = String.format("DELETE FROM %s WHERE regionID = %s", table, annotation.getId());
            executeSql(deleteSql);
        }
        
        // The region row goes last, after the side-table rows that point at it.
        String deleteSqlParent = String.format("DELETE FROM region WHERE regionID = %s", annotation.getId());
        executeSql(deleteSqlParent);      
    }

    private void insertAnnotation(final int datasetId, Annotation annotation) {
        
        // The parent is saved first so that a new parent gets its generated id. The cast and
        // plateau rows below store that id as regionProfileID or regionCalID.
        if (annotation.getParent() != null) {
	        saveAnnotation(datasetId, annotation.getParent());
	    }

        String insertSql;
        // When the region table has a datasetID column, the row is written with datasetID 1.
        // Otherwise the column is left out of the INSERT.
        if (isFieldExists("region", "datasetID")) {
            insertSql = String.format("INSERT INTO region(datasetID, type, tstamp1, tstamp2, label, description) VALUES(1, '%s', %s, %s, '%s', '%s')", annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        } else {
            insertSql = String.format("INSERT INTO region(type, tstamp1, tstamp2, label, description) VALUES('%s', %s, %s, '%s', '%s')", annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        }

        // The second argument asks executeSql for the generated key. A key of zero or less leaves
        // the annotation's id unchanged and writes no side-table row.
        int key = executeSql(insertSql, true);

        if (key > 0) {
            annotation.setId(key);

            switch (annotation.getAnnotationType()) {
                case PROFILE:
                    executeSql(String.format("INSERT INTO regionProfile(regionID) VALUES (%s)", annotation.getId()));
                    break;
                case DOWNCAST:
                case UPCAST:
                    // DOWNCAST and UPCAST need a non-null parent here. The stored UP or DOWN text
                    // is the subtype ANNOTATION_MAPPER checks to restore the cast direction.
                    executeSql(String.format("INSERT INTO regionCast(regionID, regionProfileID, type) VALUES(%s, '%s', '%s')", annotation.getId(), annotation.getParent().getId(), annotation.getAnnotationType() == AnnotationType.UPCAST ? "UP" : "DOWN"));                    
                    break;
                case GPS:
                    executeSql(String.format("INSERT INTO regionGeoData(regionID, latitude, longitude) VALUES (%s, %s, %s)", annotation.getId(), annotation.getLatitude(), annotation.getLongitude()));
                    break;
                case CALIBRATION:
                    executeSql(String.format("INSERT INTO regionCal(regionID, plateauSize, channelID, sourceID) VALUES (%s, %s, %s, %s)", annotation.getId(), annotation.getPlateauSize(), annotation.getChannelIndex(), annotation.getCalibrationReferenceSourceID()));
                    break;
                case CALIBRATION_PLATEAU:
                    // The plateau row links to its parent calibration region through regionCalID,
                    // and the reference unit is quote-escaped like the other text fields.
                    executeSql(String.format("INSERT INTO regionPlateau(regionID, regionCalID, refValue, refUnit) VALUES (%s, %s, %s, '%s')", annotation.getId(), annotation.getParent().getId(), annotation.getCalibrationReferenceValue(), escapeQuotes(annotation.getCalibrationReferenceUnit())));
                    break;
                case COMMENT:
                    // Only the regionID is stored, so content stays NULL. The comment's text lives
                    // in the region row's label and description.
                    executeSql(String.format("INSERT INTO regionComment(regionID) VALUES (%s)", annotation.getId()));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Same flow as insertAnnotation, but always writes a regionGeoData row. The start and end are
     * converted with epochToLogger, as the reads convert them back.
     */
    private void insertGpsAnnotation(final int datasetId, Annotation annotation) {
        
        if (annotation.getParent() != null) {
	        saveAnnotation(datasetId, annotation.getParent());
	    }

        String insertSql;
        if (isFieldExists("region", "datasetID")) {
            insertSql = String.format("INSERT INTO region(datasetID, type, tstamp1, tstamp2, label, description) VALUES(1, '%s', %s, %s, '%s', '%s')", annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        } else {
            insertSql = String.format("INSERT INTO region(type, tstamp1, tstamp2, label, description) VALUES('%s', %s, %s, '%s', '%s')", annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        }

        int key = executeSql(insertSql, true);

        if (key > 0) {
            annotation.setId(key);
            // saveGPSAnnotation calls this directly, with no dirty or deleted check, so each call
            // adds a new region row and geo row.
            executeSql(String.format("INSERT INTO regionGeoData(regionID, latitude, longitude) VALUES (%s, %s, %s)", annotation.getId(), annotation.getLatitude(), annotation.getLongitude()));
        }
    }

    @Override
    public boolean isValid() {
        // Delegates to validate, which creates missing tables and then returns true.
        return validate();
    }

    @Override
    public final void saveAnnotation(final int datasetId, Annotation annotation) {
        // Clean annotations cost no SQL.
        if (!annotation.isDirty()) {
            return;
        }

        // An id of -1 marks an annotation that has never been stored. A new annotation that is
        // already deleted has nothing to remove.
        if (annotation.getId() == -1) {
            if (annotation.isDeleted()) {
                // New record, nothing to do here
                return;
            }

            insertAnnotation(datasetId, annotation);
        } else if (annotation.isDeleted()) {
            deleteAnnotation(datasetId, annotation);
        } else {
            updateAnnotation(annotation);
        }

        // The dirty flag is cleared after whichever path ran, so a second save of the same object
        // is skipped.
        annotation.setDirty(false);
    }
    
    @Override
    public void saveGPSAnnotation(final int datasetId, Annotation annotation) {
        // Bypasses the dirty-flag routing and always inserts.
        insertGpsAnnotation(datasetId, annotation);
    }

    @Override
    public final NavigableSet<? extends Annotation> selectAnnotations(final int datasetId, long from, long to) {

        // A from or to of -1 leaves that side of the time window open.
        String filter = getTimeFilter(from, to);

        String selectSql = String.format(ANNOTATION_SELECT_QUERY, filter);
             
        List<Annotation> annotations = Collections.emptyList();

        try {
            // A fetch failure yields an empty set rather than an exception.
            annotations = getQueryRunner().fetch(ANNOTATION_MAPPER, selectSql);
        } catch (RskFileException e) {
            return new TreeSet<>();
        }

        // The id index lets children find parents that were fetched in the same query. A child
        // whose parent lies outside the time window is neither attached nor added to the result.
        Map<Integer, Annotation> map = new HashMap<>();
        for (Annotation annotation : annotations) {
            map.put(annotation.getId(), annotation);
        }

        NavigableSet<Annotation> set = new TreeSet<>();

        for (Annotation annotation : annotations) {
            // A stored parent link (from regionCast or regionPlateau) takes precedence over the
            // time-overlap matching below, whatever the type.
            if (annotation.getParentId() > 0) {
                Annotation parent = map.get(annotation.getParentId());
                
                if (parent != null) {
                    parent.addChild(annotation);
                }
            } else if (annotation.getAnnotationType().equals(AnnotationType.MENSOR_STABLE)) {
                // See if there is a Mensor control within time range
	            Annotation parent = annotations.stream()
	            		.filter(a -> a.getAnnotationType().equals(AnnotationType.MENSOR_CONTROL))
	            		.filter(a -> a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
	            		.findFirst()
	            		.orElse(null);
	            
	            if (parent != null) {
	            	parent.addChild(annotation);
	            } else {
	            	// An unmatched stable stays top-level.
	            	set.add(annotation);
	            }
	            
            } else if (annotation.getAnnotationType().equals(AnnotationType.MENSOR_CONTROL)) {
                
                 // See if there is a Mensor program within time range
                 Annotation parent = annotations.stream()
                                 .filter(a -> a.getAnnotationType().equals(AnnotationType.MENSOR_PROGRAM))
                                 .filter(a -> a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
                                 .findFirst()
                                 .orElse(null);
                 
                 if (parent != null) {
                        parent.addChild(annotation);
                 } else {
                        set.add(annotation);
                 }
            } else if (annotation.getAnnotationType().equals(AnnotationType.KWSTABLE)) {
                
                // See if there is a kw control within time range
                Annotation parent = annotations.stream()
                                .filter(a -> a.getAnnotationType().equals(AnnotationType.KWCONTROL))
                                .filter(a -> a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
                                .findFirst()
                                .orElse(null);
                
                if (parent != null) {
                       parent.addChild(annotation);
                } else {
                       set.add(annotation);
                }
           } else if (annotation.getAnnotationType().equals(AnnotationType.KWCONTROL)) {
               
               // See if there is a pcal deep cold within time range
               Annotation parent = annotations.stream()
                               .filter(a -> a.getAnnotationType().equals(AnnotationType.PCAL_DEEP_COLD))
                               .filter(a -> a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
                               .findFirst()
                               .orElse(null);
               
               if (parent != null) {
                      parent.addChild(annotation);
               } else {
                      set.add(annotation);
               }
          } else {
       		// All other unlinked annotations are top-level. The TreeSet orders them by
       		// Annotation's natural ordering and keeps only the first of any that compare equal.
       		set.add(annotation);
       	   }
        }

        return set;
    }

	/**
	 * Builds an overlap filter in logger time: a region is kept when it starts before to and ends
	 * after from, both strictly. If both bounds are -1 the result is an empty string, so the whole
	 * table is read.
	 */
	private String getTimeFilter(long from, long to) {

		String timeFilter = "";
        if (from != -1 || to != -1) {
        	if (from == -1) {
        		// Locale.ENGLISH keeps %d output as plain ASCII digits, which SQL can parse.
        		timeFilter = String.format(Locale.ENGLISH, " WHERE tstamp1 < %d ", epochToLogger(to));
        	} else if (to == -1) {
        		timeFilter = String.format(Locale.ENGLISH, " WHERE tstamp2 > %d ", epochToLogger(from));
        	} else {
        		// For example, with from 1000 and to 2000 a region spanning 500 to 1500 passes,
        		// while one that ends exactly at 1000 does not.
        		timeFilter = String.format(Locale.ENGLISH, " WHERE tstamp1 < %d AND tstamp2 > %d ", epochToLogger(to), epochToLogger(from));
        	}
        }
		return timeFilter;
	}

    private void updateAnnotation(Annotation annotation) {
        // Rewrites every region column, including collapsed, which %s renders as true or false.
        executeSql(String.format("UPDATE region SET type = '%s', tstamp1 = %s, tstamp2 = %s, label = '%s', description = '%s', collapsed = %s WHERE regionID = %s", annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()), annotation.isCollapsed(), annotation.getId()));

        // Only GPS, calibration and plateau details are updated. For other types, including casts,
        // only the region row changes, so a cast's parent link is not touched here.
        switch (annotation.getAnnotationType()) {
            case GPS:
                executeSql(String.format("UPDATE regionGeoData SET latitude = %s, longitude = %s WHERE regionID = %s", annotation.getLatitude(), annotation.getLongitude(), annotation.getId()));
                break;
            case CALIBRATION:
                executeSql(String.format("UPDATE regionCal SET plateauSize = '%s', channelID = %s, sourceID = %s WHERE regionID = %s", annotation.getPlateauSize(), annotation.getChannelIndex(), annotation.getCalibrationReferenceSourceID(), annotation.getId()));
                break;
            case CALIBRATION_PLATEAU:
                executeSql(String.format("UPDATE regionPlateau SET refValue = '%s', refUnit = '%s' WHERE regionID = %s", annotation.getCalibrationReferenceValue(), escapeQuotes(annotation.getCalibrationReferenceUnit()), annotation.getId()));
                break;
            default:
                break;
        }
    }

    private void updateCollapsedStatus(List<Annotation> annotations, boolean collapse) {
        // Ids are joined into the IN list, so [4, 7, 9] becomes IN (4, 7, 9). The collapsed flag
        // is bound as the single parameter.
        List<String> ids = annotations.stream().map(Annotation::getId).map(id -> id.toString()).collect(Collectors.toList());
        String sql = String.format("UPDATE region SET collapsed = ? WHERE regionID IN (%s)", ids.stream().collect(Collectors.joining(", ")));

        getQueryRunner().execute(sql, collapse);
    }

    @Override
    public final boolean validate() {
        return validate(false);
    }

    @Override
    public final boolean validate(boolean replaceIfDifferent) {
        // The order matters. region comes first because the later helpers check that it exists,
        // profile precedes cast, calsource precedes regionCal, and regionCal precedes
        // regionPlateau, which references it.
        createTableRegion();
        createTableRegionProfile();
        createTableRegionCast();
        createTableRegionComment();
        createTableRegionGeoData();
        createTableCalibrationSource();
        createTableCalibrationData();
        createTableRegionCal();
        createTableRegionPlateau();

        return true;
    }

    @Override
    public void collapse(int datasetId, List<Annotation> annotations) {
        updateCollapsedStatus(annotations, true);
    }

    @Override
    public void expand(int datasetId, List<Annotation> annotations) {
        updateCollapsedStatus(annotations, false);
    }

    @Override
    public boolean hasAnnotationType(final int datasetId, AnnotationType annotationType) {
        // Passes -1 for both bounds, so the whole time range is searched.
        return !retrieveAnnotations(datasetId, annotationType, -1, -1).isEmpty();
    }

    @Override
    public boolean hasGpsTrack() {
        // EXISTS yields 0 or 1. The inner join counts any region that has a geo row, whatever its
        // type.
        String selectSql = String.format("SELECT EXISTS(SELECT r.regionID as id FROM region r "
                                           + " INNER JOIN regionGeoData rg ON r.regionID = rg.regionID)");
        
        int exists = getQueryRunner().<Integer> fetchScalar(selectSql);
        if (exists != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public NavigableSet<ComparableDateRange> getExclusions(int datasetId) {
        // Each collapsed region becomes one exclusion range in epoch time. Ranges that compare
        // equal collapse into one entry of the sorted set.
        String sql = "SELECT tstamp1, tstamp2 FROM region WHERE collapsed = 1";
        NavigableSet<ComparableDateRange> dates = new TreeSet<>();

        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // The ResultSet closes with its statement when try-with-resources ends. A SQLException
            // is rethrown wrapped in RskFileException.
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                dates.add(new ComparableDateRange(loggerToEpoch(rs.getLong(1)), loggerToEpoch(rs.getLong(2))));
            }
        } catch (SQLException e) {
            throw new RskFileException(e);
        }

        return dates;
    }
    
    @Override
    public Range getTimeRange(final int datasetId) {
        // The range runs from the earliest start to the latest end over all regions.
        long tstamp1 = loggerToEpoch(getScalar("SELECT tstamp1 FROM region ORDER BY tstamp1 ASC LIMIT 1"));
        long tstamp2 = loggerToEpoch(getScalar("SELECT tstamp2 FROM region ORDER BY tstamp2 DESC LIMIT 1"));

        if (tstamp2 < tstamp1) {
            // If the latest end is before the earliest start, the end becomes start + 1000. A
            // start of 5000 with an end of 4000 gives 6000.
            tstamp2 = tstamp1 + 1000;
        }

        // A start below TimeUtils.MINIMUM_RANGE returns null instead of a range.
        if (tstamp1 < TimeUtils.MINIMUM_RANGE) {
            return null;
        }

        return new ComparableDateRange(tstamp1, tstamp2);
    }

    @Override
    public Annotation getMostRecentGPSAnnotation() {
    
        // This query filters on the enum constant's name rather than getDatabaseType.
        // Collections.max then picks the annotation with the greatest start.
        String selectSql = String.format(ANNOTATION_SELECT_QUERY, String.format("WHERE r.type='%s'", AnnotationType.GPS.name()));
        
        List<Annotation> annotations = getQueryRunner().fetch(ANNOTATION_MAPPER, selectSql);
        return annotations.isEmpty() ? null : Collections.max(annotations, Comparator.comparing(Annotation::getStart));
        
    }
    
    /**
     * Maps one joined row to an Annotation. The side-table details are applied to every annotation
     * regardless of type.
     */
    private final RowMapper<Annotation> ANNOTATION_MAPPER = rs -> {

        String subtype = rs.getString("subtype");
        String type = rs.getString("annotationType");
        // A CAST region is split by its regionCast subtype into UPCAST or DOWNCAST before lookup.
        // Any other subtype leaves CAST unchanged.
        if (subtype != null && type.equalsIgnoreCase("CAST")) {
            if (subtype.equalsIgnoreCase("UP")) {
                type = "UPCAST";
            } else if (subtype.equalsIgnoreCase("DOWN")) {
                type = "DOWNCAST";
            }
        }

        AnnotationType t = AnnotationType.lookup(type);
        int id = rs.getInt("id");
        long start = loggerToEpoch(rs.getLong("start"));
        long end = loggerToEpoch(rs.getLong("end"));
        // getInt returns 0 for SQL NULL, so a region with neither a profile nor a calibration
        // parent gets 0. That value fails the getParentId() > 0 test in selectAnnotations.
        int profileId = rs.getInt("profileId");
        int calibrationId = rs.getInt("calibrationID");
        boolean collapsed = rs.getBoolean("collapsed");

        String title = rs.getString("title");
        String description = rs.getString("description");

        if (t == AnnotationType.PROFILE || t == AnnotationType.DOWNCAST || t == AnnotationType.UPCAST) {
            String prefix = t == AnnotationType.PROFILE ? "Profile" : "Cast";
            // Missing text gets defaults: cast 12 with no title or description becomes Cast 12 and
            // Instrument-generated cast.
            if (description == null) {
                description = "Instrument-generated " + prefix.toLowerCase(Locale.ENGLISH);
            }

            if (title == null) {
                title = prefix + " " + id;
            }
        }

        // The larger of the two link ids becomes the parent id. A row normally has at most one of
        // them non-zero.
        Annotation annotation = new Annotation(id, start, end, title, description, t, profileId > calibrationId ? profileId : calibrationId, collapsed);

        try {
            // NULL side columns read as 0, so, for example, a non-GPS annotation gets latitude and
            // longitude 0. A SQLException stops the remaining setters, and the annotation is still
            // returned.
            annotation.setLatitude(rs.getDouble("latitude"));
            annotation.setLongitude(rs.getDouble("longitude"));
            annotation.setCalibrationChannelIndex(rs.getInt("channel"));
            annotation.setCalibrationPlateauSize(rs.getInt("plateauSize"));
            annotation.setCalibrationReferenceValue(rs.getDouble("referenceValue"));
            annotation.setCalibrationReferenceSource(rs.getInt("referenceID"));
            annotation.setCalibrationReferenceSourceName(rs.getString("referenceName"));
            // A missing unit becomes an empty string rather than null.
            annotation.setCalibrationReferenceUnit((rs.getString("referenceUnit") == null) ? "" : rs.getString("referenceUnit"));
        } catch (SQLException e) { }

        return annotation;
    };

	@Override
	public Set<Annotation> retrieveAnnotations(int datasetId, AnnotationType annotationType, long from, long to) {
		
		String timeFilter = getTimeFilter(from, to);
		// The type condition joins the time filter with AND, or opens a WHERE clause when the time
		// filter is empty.
		String filter = timeFilter + String.format(timeFilter.isEmpty() ? " WHERE  annotationType = '%s'" : " AND  annotationType = '%s'", annotationType.getDatabaseType());
		
		String selectSql = String.format(ANNOTATION_SELECT_QUERY, filter);
        List<Annotation> annotations = getQueryRunner().fetch(ANNOTATION_MAPPER, selectSql);
        // The in-memory filter is needed because the mapper can turn a CAST row into UPCAST or
        // DOWNCAST, so the SQL match alone may return other types. Unlike selectAnnotations, the
        // result is an unordered set with no parent-child linking.
        return annotations.stream().filter(annotation -> annotation.getAnnotationType() == annotationType).collect(Collectors.toSet());
	}
}
