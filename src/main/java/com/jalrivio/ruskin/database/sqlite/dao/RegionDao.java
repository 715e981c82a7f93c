/*
 * Stores time-bounded regions of a dataset in an SQLite file and exposes them both as typed Region
 * objects and as Annotation objects for the user interface. Each region is one row in the base
 * region table, keyed by its generated id and its datasetId, plus at most one row in a per-type
 * child table that a child DAO built in the constructor owns. Inserts write the base row first,
 * put its new id on the object and then write the child row under that id; deletes remove child
 * rows before the base row. Annotation reads share one joined query and one row mapper, and
 * selectAnnotations then nests children under their parents. Annotation, GPS and legacy queries
 * turn epoch times into stored logger time with epochToLogger and back with loggerToEpoch.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationInfoRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CellGpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jfree.data.Range;

/**
 * Serves two callers on the same tables: the Region methods, which hand typed work to the child
 * DAOs, and the IAnnotationDao methods, which build most of their SQL here and track dirty,
 * deleted and parent state on each Annotation.
 */
public final class RegionDao extends RskDao implements IAnnotationDao
{
    /**
     * The trailing %s takes a whole WHERE clause, such as the one getTimeFilter builds. Every
     * child table is left-joined, so a region with no child row still comes back, with the child
     * columns NULL. The aliases are the names ANNOTATION_MAPPER reads. Ordering by tstamp1 then
     * tstamp2 puts the latest-starting region last, which getMostRecentGPSAnnotation relies on.
     */
    private static final String ANNOTATION_SELECT_QUERY =
        "SELECT r.id as id, r.tstamp1 as start, r.tstamp2 as end, r.label as title, r.description as description,\n" +
        "    r.type as annotationType, r.collapsed as collapsed, rg.latitude as latitude, rg.longitude as longitude, rg.source as source,\n" +
        "    rcast.type as subtype, rcast.regionProfileId as profileId, rplat.regionCalId as calibrationId,\n" +
        "    rplat.refValue as referenceValue, rplat.refUnit as referenceUnit, rcal.plateauSize as plateauSize,\n" +
        "    rcal.channelId as channel, rcal.sourceId as referenceId, cals.name as referenceName\n" +
        "FROM region r\n" +
        "LEFT OUTER JOIN regionCast rcast ON r.id = rcast.regionId\n" +
        "LEFT OUTER JOIN regionGeoData rg ON r.id = rg.regionId\n" +
        "LEFT OUTER JOIN regionComment rcomm ON r.id = rcomm.regionId\n" +
        "LEFT OUTER JOIN regionCal rcal ON r.id = rcal.regionId\n" +
        "LEFT OUTER JOIN regionPlateau rplat ON r.id = rplat.regionId\n" +
        "LEFT OUTER JOIN calibrationReference cals ON rcal.sourceId = cals.id\n" +
        "%s ORDER BY tstamp1, tstamp2\n";

    /**
     * One start event and one end event for each of the two casts that make up a profile.
     */
    private static final int REQUIRED_NUMBER_OF_EVENTS_FOR_PROFILE = 4;

    /**
     * Looks up a calibration reference id by name for getCalibrationSourceId.
     */
    private CalibrationReferenceDao calibrationSourceDao;
    private DataCalibrationReferenceDao dataCalibrationReferenceDao;

    /**
     * Every child DAO shares this provider and is created here, so all of them exist before
     * createTable or any insert, update or read.
     */
    public RegionDao(final ConnectionProvider provider)
    {
        super(provider);

        atmosphereDao = new RegionAtmosphereDao(provider);
        calibrationDao = new RegionCalibrationDao(provider);
        dataCalibrationReferenceDao = new DataCalibrationReferenceDao(provider);
        // Built after the data calibration reference DAO because it takes that DAO as an argument.
        calibrationSourceDao = new CalibrationReferenceDao(provider, dataCalibrationReferenceDao);
        castDao = new RegionCastDao(provider);
        commentDao = new RegionCommentDao(provider);
        excludeDao = new RegionExcludeDao(provider);
        geoDataDao = new RegionGeoDataDao(provider);
        plateauDao = new RegionPlateauDao(provider);
        profileDao = new RegionProfileDao(provider);
    }

    /**
     * Turns one row of ANNOTATION_SELECT_QUERY into an Annotation. It is an instance field, so it
     * can call the inherited loggerToEpoch when it runs.
     */
    private final RowMapper<Annotation> ANNOTATION_MAPPER = rs ->
    {
        String subType = rs.getString("subtype");
        String annotationTypeString = rs.getString("annotationType");
        // Casts are stored with type CAST and a subtype of UP or DOWN, and the match ignores case.
        // A row with type cast and subtype down becomes DOWNCAST before the lookup. Any other
        // subtype leaves the text unchanged.
        if (subType != null && annotationTypeString.equalsIgnoreCase("CAST"))
        {
            if (subType.equalsIgnoreCase("UP"))
            {
                annotationTypeString = "UPCAST";
            }
            else if (subType.equalsIgnoreCase("DOWN"))
            {
                annotationTypeString = "DOWNCAST";
            }
        }

        AnnotationType type = AnnotationType.lookup(annotationTypeString);
        int id = rs.getInt("id");
        long start = loggerToEpoch(rs.getLong("start"));
        long end = loggerToEpoch(rs.getLong("end"));
        // JDBC getInt returns 0 for SQL NULL. A cast row carries only a profileId and a plateau
        // row only a calibrationId, so the missing one reads as 0.
        int profileId = rs.getInt("profileId");
        int calibrationId = rs.getInt("calibrationId");
        boolean isCollapsed = rs.getBoolean("collapsed");
        String title = rs.getString("title");
        String description = rs.getString("description");

        // Supplies display text for instrument-made profiles and casts, which are saved with an
        // empty label. A PROFILE with id 7 and no label becomes title Profile 7 with description
        // Instrument-generated profile. The description is replaced only when it is null, and the
        // title when it is null or empty.
        if (type == AnnotationType.PROFILE || type == AnnotationType.DOWNCAST || type == AnnotationType.UPCAST)
        {
            String profileString = type == AnnotationType.PROFILE ? "Profile" : "Cast";

            if (description == null)
            {
                description = "Instrument-generated " + profileString.toLowerCase(Locale.ENGLISH);
            }

            if (title == null || title.isEmpty())
            {
                title = profileString + " " + id;
            }
        }

        // The parent id is the larger of the two link ids. A cast with profileId 12 and
        // calibrationId 0 gets parent 12. A region with neither gets 0, which selectAnnotations
        // treats as having no parent.
        Annotation result = new Annotation
        (
            id,
            start,
            end,
            title,
            description,
            type,
            (profileId > calibrationId) ? profileId : calibrationId,
            isCollapsed
        );

        // These columns come from the joined child tables. getDouble and getInt return 0 for NULL,
        // so an annotation without a geo-data row reads latitude and longitude 0.0. A missing
        // referenceUnit becomes an empty string. If reading one of these columns throws
        // SQLException, the setters after it are skipped and the annotation is still returned.
        try 
        {
            result.setSource(rs.getString("source"));
            result.setLatitude(rs.getDouble("latitude"));
            result.setLongitude(rs.getDouble("longitude"));
            result.setCalibrationChannelIndex(rs.getInt("channel"));
            result.setCalibrationPlateauSize(rs.getInt("plateauSize"));
            result.setCalibrationReferenceValue(rs.getDouble("referenceValue"));
            result.setCalibrationReferenceSource(rs.getInt("referenceId"));
            result.setCalibrationReferenceSourceName(rs.getString("referenceName"));
            result.setCalibrationReferenceUnit(rs.getString("referenceUnit") == null ? "" : rs.getString("referenceUnit"));
        }
        catch (SQLException ex)
        {

        }

        return result;
    };

    /**
     * Sets collapsed to true on every listed annotation in one UPDATE, limited to this dataset.
     */
    @Override
    public void collapse(int instrumentId, List<Annotation> annotations)
    {
        updateCollapsedStatus(instrumentId, annotations, true);
    }

    /**
     * Builds one atmosphere region from two events and widens it by the entry and exit margins
     * from preferences. With events at 10000 and 70000, an entry margin of 5000 and an exit margin
     * of 2000, the region runs from 5000 to 72000. Id -1 marks a region that has not been saved
     * yet.
     */
    public void createAtmPressureAnnotation(int instrumentId, List<Event> events)
    {
        if (events.size() != 2)
        {
            LOG.error("Pressure region does not contain the correct number of events");
        }

        // With a wrong count, the call above only logs, and the first two events are still used
        // here.
        Event event1 = events.get(0);
        Event event2 = events.get(1);

        long startTime = event1.getTimestamp() - RBRPreferences.getAtmosphereRegionTransitionEntry();
        long endTime = event2.getTimestamp() + RBRPreferences.getAtmosphereRegionTransitionExit();

        AtmosphereRegion region = new AtmosphereRegion(-1, startTime, endTime, "", "Instrument-generated atmospheric region.");

        // Writes the base row and the regionAtmosphere row.
        insertAtmosphereRegion(instrumentId, region);
    }

    /**
     * Expects four events in time order: event1 and event2 bound the first cast, event3 and event4
     * bound the second, and the profile spans event1 to event4.
     */
    public void createProfileAnotations(int instrumentId, List<Event> events)
    {
        int downCastType = L2EventType.PROFILES_DOWNCAST.getType();

        // Any count other than four stops here, before anything is written.
        if (events.size() != REQUIRED_NUMBER_OF_EVENTS_FOR_PROFILE) 
        {
            throw new RskFileException("Profile does not contain the correct number of events");
        }

        Event event1 = events.get(0);
        Event event2 = events.get(1);
        Event event3 = events.get(2);
        Event event4 = events.get(3);

        ProfileRegion profileRegion = new ProfileRegion
        (
            -1, 
            event1.getTimestamp(),
            event4.getTimestamp(),
            "",
            "Instrument-generated profile."
        );

        CastRegion firstCast = new CastRegion
        (
            -1, 
            event1.getTimestamp(),
            event2.getTimestamp(),
            "",
            "Instrument-generated cast."
        );

        // A cast is DOWN when its start event has the downcast event type and UP otherwise.
        firstCast.setCastType(event1.getType() == downCastType ? "DOWN" : "UP");

        CastRegion secondCast = new CastRegion
        (
            -1, 
            event3.getTimestamp(),
            event4.getTimestamp(),
            "",
            "Instrument-generated cast."
        );

        secondCast.setCastType(event3.getType() == downCastType ? "DOWN" : "UP");

        // The first cast fills the down slot if it is down, otherwise the second cast does, and
        // the up slot is filled the same way. If the first cast is UP and the second is DOWN, the
        // second becomes the down cast and the first the up cast.
        profileRegion.setDownCast(firstCast.isDownCast() ? firstCast : secondCast);
        profileRegion.setUpCast(firstCast.isUpCast() ? firstCast : secondCast);

        // Each cast points back to its profile so that either side of the link can be followed.
        firstCast.setProfile(profileRegion);
        secondCast.setProfile(profileRegion);

        // Inserts the profile together with its two casts
        insertRegion(instrumentId, profileRegion);
    }

    /**
     * Creates the base table first, then each child DAO's table. The collapsed column defaults to
     * false, so rows inserted without it start expanded.
     */
    @Override
    public void createTable()
    {
        executeSql
        (
            "CREATE TABLE region (" +
                " id INTEGER PRIMARY KEY,\n" +
                "    datasetId INTEGER NOT NULL REFERENCES dataset(id),\n" +
                "    type VARCHAR(50),\n" +
                "    tstamp1 LONG,\n" +
                "    tstamp2 LONG,\n" +
                "    label VARCHAR(512),\n" +
                "    description TEXT,\n" +
                "    collapsed BOOLEAN DEFAULT false )\n"
        );

        atmosphereDao.createTable();
        calibrationDao.createTable();
        castDao.createTable();
        commentDao.createTable();
        excludeDao.createTable();
        geoDataDao.createTable();
        plateauDao.createTable();
        profileDao.createTable();
    }

    /**
     * Deletes each region's row from the base table only. The private delete does not touch child
     * tables.
     */
    public void delete(final List<Region> regions)
    {
        regions.forEach(r -> delete(r));
    }

    /**
     * Sets collapsed to false on every listed annotation, the opposite of collapse.
     */
    @Override
    public void expand(int instrumentId, List<Annotation> annotations)
    {
        updateCollapsedStatus(instrumentId, annotations, false);
    }

    /**
     * Copies every region of the dataset that lies wholly inside start to end into the attached
     * schema targetDb. The base row is copied first, then the child DAO for that type copies its
     * row. start and end go to the query as given, with no epochToLogger step, so they must
     * already be in the stored time base. The method returns 1 whenever the loop completes.
     */
    public int exportToAttachedDb(int instrumentId, long start, long end)
    {
        List<Region> baseRegions = retrieveBaseRegions(instrumentId, start, end);

        for (Region baseRegion : baseRegions)
        {
            exportBaseRegionToAttachedDb(baseRegion);

            // PLATEAU and CALINFO share the plateau DAO, and GPS and CELL_GPS share the geo-data
            // DAO. Any other type throws, which ends the export after the base row of that region
            // and all earlier regions have already been copied.
            switch (baseRegion.getRegionType())
            {
                case ATMOSPHERE:
                    atmosphereDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case CAL:
                    calibrationDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case CAST:
                    castDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case COMMENT:
                    commentDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case EXCLUDE:
                    excludeDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case GPS:
                    geoDataDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case PLATEAU:
                case CALINFO:
                    plateauDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case CELL_GPS:
                    geoDataDao.exportToAttachedDb(baseRegion.getId());
                    break;

                case PROFILE:
                    profileDao.exportToAttachedDb(baseRegion.getId());
                    break;

                default:
                    throw new RuntimeException("Unable to export region with type: " + baseRegion.getRegionType().toString());
            }
        }

        return 1;
    }

    /**
     * SELECT * copies the row with its id, so targetDb.region needs the same column layout and
     * must not already hold that id.
     */
    private void exportBaseRegionToAttachedDb(Region baseRegion)
    {
        executeSql
        (
            String.format
            (
                Locale.ENGLISH,
                "INSERT INTO targetDb.region SELECT * FROM region WHERE id = %d",
                baseRegion.getId()
            )
        );
    }

    /**
     * Collects the start and end of every collapsed region in the dataset as epoch ranges, sorted
     * by the natural order of ComparableDateRange. Ranges that compare equal are stored once.
     */
    @Override
    public NavigableSet<ComparableDateRange> getExclusions(int instrumentId)
    {
        TreeSet<ComparableDateRange> exclusions = new TreeSet<>();

        String sql = "SELECT tstamp1, tstamp2 FROM region WHERE collapsed = 1 AND datasetId = ?";
        try ( Connection conn = getConnection() )
        {
            try ( PreparedStatement ps = conn.prepareStatement(sql) )
            {
                ps.setInt(1, instrumentId);
                // The ResultSet is closed when the statement that produced it closes at the end of
                // the inner try.
                ResultSet rs = ps.executeQuery();

                while(rs.next())
                {
                    exclusions.add(new ComparableDateRange(loggerToEpoch(rs.getLong(1)), loggerToEpoch(rs.getLong(2))));
                }
            }
        }
        catch (SQLException e)
        {
            throw new RskFileException(e);
        }

        return exclusions;
    }

    /**
     * Loads every collapsed range and keeps those that overlap the given epoch window. The
     * filtering is done in memory, not in SQL.
     */
    public List<ComparableDateRange> getExclusions(int instrumentId, long startEpoch, long endEpoch)
    {
        return getExclusions(instrumentId)
                .stream()
                .filter(r -> r.overlaps(new ComparableDateRange(startEpoch, endEpoch)))
                .collect(Collectors.toList());
    }

    @Override
    public Annotation getMostRecentGPSAnnotation()
    {
        // The type filter is the only condition, so GPS annotations of every dataset compete.
        // Because of the query's ORDER BY, the last element is the one with the latest start, and
        // ties go to the latest end. The method returns null when there is no GPS row.
        String sqlQuery = String.format(ANNOTATION_SELECT_QUERY, String.format(" WHERE r.type='%s' ", AnnotationType.GPS));
        List<Annotation> result = getQueryRunner().fetch(ANNOTATION_MAPPER, sqlQuery);
        return result.isEmpty() ? null : result.get(result.size() - 1);
    }

    @Override
    public Range getTimeRange(int instrumentId)
    {
        // The first query gives the earliest start and the second the latest end, both converted
        // to epoch.
        long minTime = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT tstamp1 FROM region WHERE datasetId = %d ORDER BY tstamp1 ASC LIMIT 1", instrumentId)));
        long maxTime = loggerToEpoch(getScalar(String.format(Locale.ENGLISH, "SELECT tstamp2 FROM region WHERE datasetId = %d ORDER BY tstamp2 DESC LIMIT 1", instrumentId)));

        // Keep the range non-empty when the end precedes the start
        if (maxTime < minTime)
        {
            // For example, a min of 50000 and a max of 40000 give the range 50000 to 51000.
            maxTime = minTime + 1000;
        }

        // Fall back to a unit range when the start lies before the minimum range
        return minTime < TimeUtils.MINIMUM_RANGE ?
            new ComparableDateRange(0.0, 1.0) :
            new ComparableDateRange(minTime, maxTime);
    }

    @Override
    public boolean hasAnnotationType(int instrumentId, AnnotationType type)
    {
        // Counts rows stored under the type's database name. Any count above zero means true.
        String retrieveSQL = String.format(Locale.ENGLISH, "SELECT COUNT (*) FROM region WHERE datasetId = %d AND type = '%s' ", instrumentId, type.getDatabaseType());
        if (getQueryRunner().fetchScalar(retrieveSQL) > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasGpsTrack()
    {
        // EXISTS yields 1 or 0. The join has no dataset condition, so a geo-data row in any
        // dataset makes this true.
        String retrieveSQL = String.format("SELECT EXISTS(SELECT r.id FROM region r INNER JOIN regionGeoData rg ON r.id = rg.regionId)");
        if (getQueryRunner().fetchScalar(retrieveSQL) > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Picks the insert path from the runtime class of the region, in the order of the instanceof
     * tests. A CellGpsRegion is a GpsRegion, so it takes the GPS path. A null region writes
     * nothing, and a class matching none of the tests gets a base row only.
     */
    public void insertRegion(int instrumentId, final Region region)
    {
        if (region == null)
        {
            return;
        }

        if (region instanceof CommentRegion)
        {
            insertCommentRegion(instrumentId, (CommentRegion) region);
        }
        else if (region instanceof ExcludeRegion)
        {
            insertExcludeRegion(instrumentId, (ExcludeRegion) region);
        }
        else if (region instanceof CalibrationRegion)
        {
            insertCalibrationRegion(instrumentId, (CalibrationRegion) region);
        }
        else if (region instanceof CalibrationInfoRegion)
        {
            insertCalibrationInfoRegion(instrumentId, (CalibrationInfoRegion) region);
        }
        else if (region instanceof ProfileRegion)
        {
            // The profile goes in first so that its id exists before the casts store it as their
            // profile id.
            int profileId = insertProfileRegion(instrumentId, (ProfileRegion) region);

            CastRegion downCast = ((ProfileRegion) region).getDownCast();
            downCast.setProfileId(profileId);

            CastRegion upCast = ((ProfileRegion) region).getUpCast();
            upCast.setProfileId(profileId);

            // The casts are inserted in start order, so the earlier cast gets the lower id. A down
            // cast starting at 100 and an up cast starting at 200 go in down then up. When the
            // starts are equal, the up cast goes first.
            insertRegion(instrumentId, downCast.getStart() < upCast.getStart() ? downCast : upCast);
            insertRegion(instrumentId, downCast.getStart() < upCast.getStart() ? upCast : downCast);
        }
        else if (region instanceof CastRegion)
        {
            insertCastRegion(instrumentId, (CastRegion) region);
        }
        else if (region instanceof GpsRegion)
        {
            insertGpsRegion(instrumentId, (GpsRegion) region);
        }
        else if (region instanceof AtmosphereRegion)
        {
            insertAtmosphereRegion(instrumentId, (AtmosphereRegion) region);
        }
        else
        {
            insertLegacyRegion(instrumentId, region);
        }
    }

    /**
     * Always reports valid. The no-argument validate below returns this result.
     */
    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public Set<Annotation> retrieveAnnotations(int instrumentId, AnnotationType annotationType, long start, long end)
    {
        // The SQL keeps rows whose stored type matches the type's database name, using the query's
        // annotationType alias.
        final String timeClause = getTimeFilter(instrumentId, start, end) +
            String.format(" AND  annotationType = '%s'", annotationType.getDatabaseType());

        String sql = String.format(ANNOTATION_SELECT_QUERY, timeClause);
        List<Annotation> result = getQueryRunner().fetch(ANNOTATION_MAPPER, sql);

        // The mapped type can differ from the stored one, because a CAST row becomes UPCAST or
        // DOWNCAST. This filter keeps only annotations whose mapped type equals the requested
        // type. The set then drops annotations that are equal to each other.
        return result
            .stream()
            .filter(a -> a.getAnnotationType() == annotationType)
            .collect(Collectors.toSet());
    }

    /**
     * Reads raw base rows for export. Times stay as stored, and only regions wholly inside start
     * to end match.
     */
    private List<Region> retrieveBaseRegions(int instrumentId, long start, long end)
    {
        RowMapper<Region> converter = rs ->
        {
            return new Region
            (
                rs.getInt("id"),
                rs.getLong("tstamp1"),
                rs.getLong("tstamp2"),
                rs.getString("label"),
                rs.getString("description"),
                RegionType.valueOf(rs.getString("type"))
            );
        };

        return getQueryRunner().fetch(converter, "SELECT * FROM region WHERE datasetId = ? AND tstamp1 >=  ?  AND tstamp2 <= ?", instrumentId, start, end);
    }

    @Override
    public void saveAnnotation(int instrumentId, Annotation annotation)
    {
        // Acts as a small state machine. A clean annotation does nothing. A new one, with id -1,
        // is inserted unless it is already deleted, in which case nothing is ever written. A saved
        // one is deleted together with its children or updated.
        if (!annotation.isDirty())
            return;

        if (annotation.getId() == -1)
        {
            if (annotation.isDeleted())
                return;

            insertAnnotation(instrumentId, annotation);
        }
        else
        {
            if (annotation.isDeleted())
                deleteAnnotation(instrumentId, annotation);
            else
                updateAnnotation(annotation);
        }

        // The dirty flag is cleared only after the write succeeds, so an exception leaves it dirty
        // and a later save tries again.
        annotation.setDirty(false);
    }

    @Override
    public void saveGPSAnnotation(int instrumentId, Annotation annotation)
    {
        // Skips the dirty and id checks and always inserts a new region with a geo-data row.
        insertGpsAnnotation(instrumentId, annotation);
    }

    @Override
    public NavigableSet<? extends Annotation> selectAnnotations(int instrumentId, long start, long end)
    {
        // Loads all annotations of the dataset that overlap the window, then arranges them into a
        // tree and returns only the top-level ones.
        final String timeClause = getTimeFilter(instrumentId, start, end);

        String sql = String.format(ANNOTATION_SELECT_QUERY, timeClause);
        List<Annotation> selected = getQueryRunner().fetch(ANNOTATION_MAPPER, sql);
        // The first pass indexes every annotation by id, so a parent is found whatever its
        // position in the list.
        Map<Integer, Annotation> mapped = new HashMap<>();

        for (Annotation annotation : selected)
        {
            mapped.put(annotation.getId(), annotation);
        }

        NavigableSet<Annotation> annotations = new TreeSet<Annotation>();

        for (Annotation annotation : selected)
        {
            // An annotation with a parent id goes under that parent when the parent is in this
            // result. If the parent lies outside the window, the child is neither attached nor
            // returned.
            if (annotation.getParentId() > 0)
            {
                Annotation parent = mapped.get(annotation.getParentId());
                if (parent != null)
                {
                    parent.addChild(annotation);
                }
            }
            // A stable region is nested under the overlapping control region
            else if (annotation.getAnnotationType().equals(AnnotationType.MENSOR_STABLE))
            {
                // The first overlapping MENSOR_CONTROL in start order is chosen. Touching ends
                // count as overlap: a control from 100 to 200 and a stable region from 200 to 300
                // overlap because 100 <= 300 and 200 >= 200. A stable region with no overlapping
                // control stays at top level.
                Annotation parent = selected
                    .stream()
                    .filter(a -> a.getAnnotationType().equals(AnnotationType.MENSOR_CONTROL) && a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
                    .findFirst()
                    .orElse(null);
                if (parent != null)
                {
                    parent.addChild(annotation);
                }
                else
                {
                    annotations.add(annotation);
                }
            }
            else if (annotation.getAnnotationType().equals(AnnotationType.MENSOR_CONTROL))
            {
                // Control regions nest under the first overlapping MENSOR_PROGRAM in the same way,
                // so one tree can run program, then control, then stable.
                Annotation parent = selected                                                                                                            
                    .stream()
                    .filter(a -> a.getAnnotationType().equals(AnnotationType.MENSOR_PROGRAM) && a.getStart() <= annotation.getEnd() && a.getEnd() >= annotation.getStart())
                    .findFirst()
                    .orElse(null);
                if (parent != null)
                {
                    parent.addChild(annotation);
                }
                else
                {
                    annotations.add(annotation);
                }
            }
            else
            {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    @Override
    public boolean validate()
    {
        return isValid();
    }

    @Override
    public boolean validate(boolean updateToEpoch)
    {
        return true;
    }

    /**
     * Removes only the base row, by id.
     */
    private void delete(final Region region)
    {
        String sql = "DELETE FROM region WHERE id = ?";
        try ( Connection conn = getConnection() )
        {
            try ( PreparedStatement ps = conn.prepareStatement(sql) )
            {
                ps.setInt(1, region.getId());
                ps.execute();
            }
        }
        catch (SQLException e)
        {
            throw new RskFileException(e);
        }
    }

    /**
     * Passes the name to the calibration reference DAO and returns the id it gives back.
     */
    public int getCalibrationSourceId(String calSourceName) 
    {
        return calibrationSourceDao.getId(calSourceName);
    }

    /**
     * Builds the WHERE clause for ANNOTATION_SELECT_QUERY. A value of -1 for start or end leaves
     * that side open. The bounds are strict, so a region that only touches the window is left out:
     * with a window of 1000 to 2000 in logger time, a region from 2000 to 2500 fails tstamp1 <
     * 2000. The clause starts with WHERE, so callers may append AND terms.
     */
    private String getTimeFilter(int instrumentId, long start, long end)
    {
        String timeClause = "";

        if (start == -1 && end == -1)
        {
            timeClause = String.format(Locale.ENGLISH, " WHERE datasetId = %d ", instrumentId);
        }
        else if (start == -1)
        {
            timeClause = String.format(Locale.ENGLISH, " WHERE datasetId = %d AND tstamp1 < %d ", instrumentId, epochToLogger(end));
        }
        else if (end == -1)
        {
            timeClause = String.format(Locale.ENGLISH, " WHERE datasetId = %d AND tstamp2 > %d ", instrumentId, epochToLogger(start));
        }
        else
        {
            timeClause = String.format(Locale.ENGLISH, " WHERE datasetId = %d AND tstamp1 < %d AND tstamp2 > %d ", instrumentId, epochToLogger(end), epochToLogger(start));
        }

        return timeClause;
    }

    /**
     * Returns what insertIntoTable gives for the regionAtmosphere row. Unlike the other insert
     * helpers, it does not set the new region id on the region.
     */
    private int insertAtmosphereRegion(int instrumentId, AtmosphereRegion region)
    {
        int regionId = insertBaseRegion(instrumentId, region);

        final String[] columns = { "regionId", "pressure", "unit" };
        final Object[] values = { regionId, region.getPressure(), region.getUnit() };
        return insertIntoTable("regionAtmosphere", columns, values);
    }

    /**
     * Stores the type as its enum name and the times in logger time. Callers use the value
     * insertIntoTable returns as the new region id.
     */
    private int insertBaseRegion(int instrumentId, Region region)
    {
        final String[] columns = { "datasetId", "type", "tstamp1", "tstamp2", "label", "description", "collapsed" };
        final Object[] values = { instrumentId, region.getRegionType().name(), epochToLogger(region.getStart()), epochToLogger(region.getEnd()), region.getName(), region.getDescription(), region.isCollapsed() };
        return insertIntoTable("region", columns, values);
    }

    /**
     * Each typed insert below follows the same two steps: the base row gives the id, which is set
     * on the region before the child DAO writes its row, because that row is keyed by it.
     */
    private void insertCalibrationInfoRegion(int instrumentId, CalibrationInfoRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        plateauDao.insert(region);
    }

    private void insertCalibrationRegion(int instrumentId, CalibrationRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        calibrationDao.insert(region);
    }

    private void insertCastRegion(int instrumentId, CastRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        castDao.insert(instrumentId, region);
    }

    private void insertCommentRegion(int instrumentId, CommentRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        commentDao.insert(region);
    }

    private void insertExcludeRegion(int instrumentId, ExcludeRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        excludeDao.insert(region);
    }

    private void insertGpsRegion(int instrumentId, GpsRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));
        geoDataDao.insert(region);
    }

    private void insertLegacyRegion(int instrumentId, Region region)
    {
        // Legacy regions have no child table, so the base row is all that is stored.
        region.setId(insertBaseRegion(instrumentId, region));
    }

    /**
     * Returns the region ID, not the regionProfile row ID. Casts store this ID as their profile
     * ID.
     */
    private int insertProfileRegion(int instrumentId, ProfileRegion region)
    {
        region.setId(insertBaseRegion(instrumentId, region));

        final String [] columns = {"regionId"};
        final Object[] values = {region.getId()};
        // The regionProfile row holds only the region id.
        insertIntoTable("regionProfile", columns, values);
        return region.getId();
    }

    /**
     * The next three methods pass straight through to the profile and cast DAOs.
     */
    public List<ProfileRegion> retrieveProfileRegions(int instrumentId, long start, long end)
    {
        return profileDao.retrieveProfileRegions(instrumentId, start, end);
    }

    public List<CastRegion> retrieveCastRegions(final int instrumentId, long start, long end)
    {
        return castDao.retrieveCastRegions(instrumentId, start, end);
    }

    public List<CastRegion> retrieveCastRegions(final int regionProfileId)
    {
        return castDao.retrieveCastRegions(regionProfileId);
    }

    /**
     * Rewrites the times, label, description and collapsed flag by id. Type and datasetId are
     * never changed here.
     */
    private void updateBaseRegion(final Region region)
    {
        final String sql = 
            "UPDATE REGION set " +
            "tstamp1 = ?, " +
            "tstamp2 = ?, " +
            "label = ?, " +
            "description = ?, " +
            "collapsed = ? " +
            "where id = ? ";

        try ( Connection conn = getConnection() )
        {
            try ( PreparedStatement ps = conn.prepareStatement(sql) )
            {
                ps.setLong(1, epochToLogger(region.getStart()));
                ps.setLong(2, epochToLogger(region.getEnd()));
                ps.setString(3, region.getName());
                ps.setString(4, region.getDescription());
                ps.setBoolean(5, region.isCollapsed());
                ps.setInt(6, region.getId());
                ps.execute();
            }
        }
        catch (SQLException e)
        {
            throw new RskFileException(e);
        }
    }

    /**
     * Updates the base row, then the child row for the region's type. Each type helper also calls
     * updateBaseRegion, so the base row is written twice with the same values. A class matching no
     * test gets only the base update.
     */
    public void updateRegion(Region region)
    {
        updateBaseRegion(region);

        if (region instanceof CommentRegion)
        {
            updateCommentRegion((CommentRegion)region);
        }
        else if (region instanceof ExcludeRegion)
        {
            updateExcludeRegion((ExcludeRegion)region);
        }
        else if (region instanceof CalibrationRegion)
        {
            updateCalibrationRegion((CalibrationRegion)region);
        }
        else if (region instanceof CalibrationInfoRegion)
        {
            updateCalibrationInfoRegion((CalibrationInfoRegion)region);
        }
        else if (region instanceof ProfileRegion)
        {
            updateProfileRegion((ProfileRegion)region);
        }
        else if (region instanceof CastRegion)
        {
            updateCastRegion((CastRegion)region);
        }
        else if (region instanceof GpsRegion)
        {
            updateGpsRegion((GpsRegion)region);
        }
        else if (region instanceof AtmosphereRegion)
        {
            updateAtmospherePressureRegion((AtmosphereRegion)region);
        }
    }

    public void removeRegions(int instrumentId, final Set<RegionType> regionTypes)
    {
        // Each type is handled on its own, so each one opens its own connection.
        regionTypes.forEach(t -> removeRegions(instrumentId, t));
    }

    private void removeRegions(final int instrumentId, final RegionType type)
    {
        // Only these four types are removed, and every other type is ignored.
        if (type != RegionType.PROFILE &&
            type != RegionType.CAST &&
            type != RegionType.CORRECTED &&
            type != RegionType.UNCORRECTED)
        {
            return;
        }

        String sql = "DELETE FROM region WHERE type= ? AND datasetId = ?";
        // As deleteAnnotation does, the profile and cast rows go first: region ids are reused, so
        // rows left behind would join the next regions given those ids
        String child = type == RegionType.PROFILE ? "regionProfile" : type == RegionType.CAST ? "regionCast" : null;
        // PROFILE gives two statements: regionProfile rows, then region rows. CORRECTED gives just
        // the region delete. Both statements take the type and the dataset id in the same order,
        // so one binding loop serves either.
        List<String> statements = child == null ? List.of(sql)
            : List.of("DELETE FROM " + child + " WHERE regionId IN (SELECT id FROM region WHERE type = ? AND datasetId = ?)", sql);
        
        try ( Connection conn = getConnection() )
        {
            for (String statement : statements)
            {
                try ( PreparedStatement ps = conn.prepareStatement(statement) )
                {
                    ps.setString(1, type.name());
                    ps.setInt(2, instrumentId);
                    ps.executeUpdate();
                }
            }
        }
        catch (SQLException e)
        {
            throw new RskFileException(e);
        }
    }

    /**
     * Sends each region type to the DAO that can rebuild it with its child data.
     */
    public List<Region> retrieveRegions(final int instrumentId, RegionType regionType, long start, long end)
    {
        List<? extends Region> retrievedRegions;
        final List<Region> regions = new ArrayList<>();
        switch (regionType)
        {
            case COMMENT:
                retrievedRegions = commentDao.retrieveRegions(instrumentId, start, end);
                break;

            case GPS:
                // GPS and CELL_GPS share the geo-data table, so each case keeps only rows of its
                // own type.
                retrievedRegions = geoDataDao.retrieveRegions(instrumentId, start, end)
                    .stream()
                    .filter(r -> r.getRegionType() == RegionType.GPS)
                    .collect(Collectors.toList());
                break;

            case ATMOSPHERE:
                retrievedRegions = atmosphereDao.retrieveRegions(instrumentId, start, end);
                break;

            case CAL:
                retrievedRegions = calibrationDao.retrieveRegions(instrumentId, start, end);
                break;

            case PLATEAU:
            case CALINFO:
                retrievedRegions = plateauDao.retrieveRegions(instrumentId, start, end);
                break;
            // These calibration-lab types have no child table and are read from the base table as
            // CalibrationRegion objects.
            case PAROS_PLATEAU:
            case MENSORSTABLE:
            case MENSORVENT:
            case MENSORCONTROL:
            case MENSORPATM:
            case MENSORPIPEOFF:
            case MENSORPROGRAM:
            case DEADWEIGHTSTABLE:
            case DEADWEIGHTPROGRAM:
            case PCALDEEPWARM:
            case PCALDEEPCOLD:
            case KWSTABLE:
            case KWCONTROL:
            case TCALSTABLE:
                retrievedRegions = retrieveLegacyRegions(instrumentId, regionType, start, end);
                break;

            case EXCLUDE:
                retrievedRegions = excludeDao.retrieveRegions(instrumentId, start, end);
                break;

            // REGION, ERROR, EVENT and TIMESTAMP are not stored as regions here, so they give an
            // empty list.
            case REGION:
                retrievedRegions = new ArrayList<Region>();
                break;

            case CAST:
            	retrievedRegions = retrieveCastRegions(instrumentId, start, end);
                break;

            case PROFILE:
            	retrievedRegions = retrieveProfileRegions(instrumentId, start, end);
                break;

            case CELL_GPS:
                retrievedRegions = geoDataDao.retrieveRegions(instrumentId, start, end)
                    .stream()
                    .filter(r -> r.getRegionType() == RegionType.CELL_GPS)
                    .collect(Collectors.toList());
                break;

            case ERROR:
                retrievedRegions = new ArrayList<Region>();
                break;

            case EVENT:
                retrievedRegions = new ArrayList<Region>();
                break;

            case TIMESTAMP:
                retrievedRegions = new ArrayList<Region>();
                break;

            default:
                throw new RskFileException("Unsupported region type: " + regionType.name());
        }

        // The copy turns the wildcard list into a List<Region> that can be returned.
        regions.addAll(retrievedRegions);
        return regions;
    }

    /**
     * Reads base rows of one type as CalibrationRegion objects with an empty description and the
     * requested type.
     */
    private List<Region> retrieveLegacyRegions(int instrument, RegionType regionType, long start, long end)
    {
        RowMapper<Region> converter = rs ->
        {
            Region region = new CalibrationRegion                                                                       
            (
                rs.getInt("id"),
                loggerToEpoch(rs.getLong("tstamp1")),
                loggerToEpoch(rs.getLong("tstamp2")),
                rs.getString("label"),
                ""
            );
            region.setRegionType(regionType);
            return region;
        };

        // An end of 0 removes the time condition. Otherwise a region matches when either endpoint
        // falls inside the window, inclusive. With a window of 100 to 200, a region from 150 to
        // 300 matches, while one from 50 to 300 does not, because neither endpoint is inside.
        String timeClause =
            end == 0 ? 
                "" : 
                String.format
                (
                    Locale.ENGLISH,
                    " AND (tstamp1 BETWEEN %d AND %d OR tstamp2 BETWEEN %d AND %s) ", 
                    epochToLogger(start), 
                    epochToLogger(end), 
                    epochToLogger(start), 
                    epochToLogger(end)
                );

        // The type clause may accept two spellings of the type, and only datasetId is bound as a
        // parameter.
        String sql = String.format("SELECT * FROM region WHERE datasetId = ? AND %s %s ORDER BY tstamp1", getTypeClause(regionType), timeClause);
        
        return getQueryRunner().fetch(converter, sql, instrument);
    }

    private void updateCollapsedStatus(int instrumentId, List<Annotation> annotations, boolean collapsed)
    {
        // The ids are joined into the IN list as text, and the collapsed value and dataset id are
        // bound as parameters.
        List<String> ids = annotations.stream().map(r -> r.getId())
            .map(i -> i.toString())
            .collect(Collectors.toList());

        getQueryRunner().execute(String.format("UPDATE region SET collapsed = ? WHERE id IN (%s) AND datasetId = ?", ids.stream().collect(Collectors.joining(", "))), collapsed, instrumentId);
    }

    /**
     * Deletes the subtree bottom-up. Each child is marked deleted and passed to saveAnnotation,
     * which removes its own children before it.
     */
    private void deleteAnnotation(int instrumentId, Annotation annotation)
    {
        annotation.getChildren().forEach(c ->
        {
            c.setDeleted(true);
            saveAnnotation(instrumentId, c);
        });

        String childRegionTable = null;

        // Types with no case here, such as the Mensor types, have no child row, so only the base
        // row is deleted.
        switch (annotation.getAnnotationType())
        {
            case ATMOSPHERE:
                childRegionTable = "regionAtmosphere";
                break;

            case UPCAST:
            case DOWNCAST:
                childRegionTable = "regionCast";
                break;

            case COMMENT:
                childRegionTable = "regionComment";
                break;

            case CALIBRATION:
                childRegionTable = "regionCal";
                break;

            case CALIBRATION_PLATEAU:
                childRegionTable = "regionPlateau";
                break;

            case GPS:
                childRegionTable = "regionGeoData";
                break;

            case PROFILE:
                childRegionTable = "regionProfile";
                break;
        }

        // The child row is deleted before the base row it refers to.
        if (childRegionTable != null)
        {
            executeSql(String.format("DELETE FROM %s WHERE regionId = %s", childRegionTable, annotation.getId()));
        }

        executeSql(String.format("DELETE FROM region WHERE id = %s", annotation.getId()));
    }

    private void insertAnnotation(int instrumentId, Annotation annotation)
    {
        // The parent is saved first so it has an id, which plateau and cast child rows store as
        // regionCalId and regionProfileId.
        if (annotation.getParent() != null)
        {
            saveAnnotation(instrumentId, annotation.getParent());
        }

        final String regionSQL;
        // This checks the live schema, so files whose region table lacks datasetId get the shorter
        // insert.
        if (isFieldExists("region", "datasetId")) {
            // The dataset ID is written from instrumentId. Only this branch
            // converts the times to logger time.
            regionSQL = String.format(Locale.ENGLISH, "INSERT INTO region(datasetId, type, tstamp1, tstamp2, label, description) VALUES(%d, '%s', %s, %s, '%s', '%s')",
                    instrumentId, annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        } else {
            regionSQL = String.format("INSERT INTO region(type, tstamp1, tstamp2, label, description) VALUES('%s', %s, %s, '%s', '%s')",
                    annotation.getAnnotationType().getDatabaseType(), annotation.getStart(), annotation.getEnd(), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));

        }
        // The true argument makes executeSql return the generated id. If that id is not positive,
        // no child row is written and the annotation keeps its old id.
        int regionId = executeSql(regionSQL, true);
        if (regionId > 0)
        {
            annotation.setId(regionId);

            switch (annotation.getAnnotationType())
            {
                // Atmosphere annotations get no child row on this path.
                case ATMOSPHERE:
                    break;

                case CALIBRATION:
                    executeSql(String.format("INSERT INTO regionCal(regionId, plateauSize, channelID, sourceID) VALUES (%s, %s, %s, %s)", annotation.getId(), annotation.getPlateauSize(), annotation.getChannelIndex(), annotation.getCalibrationReferenceSourceID()));
                    break;

                case CALIBRATION_PLATEAU:
                    executeSql(String.format("INSERT INTO regionPlateau(regionId, regionCalId, refValue, refUnit) VALUES (%s, %s, %s, '%s')",
                        annotation.getId(),
                        annotation.getParent().getId(),
                        annotation.getCalibrationReferenceValue(),
                        escapeQuotes(annotation.getCalibrationReferenceUnit())));
                    break;


                case COMMENT:
                    executeSql(String.format("INSERT INTO regionComment(regionId) VALUES (%s)", annotation.getId()));
                    break;

                case GPS:
                    executeSql(String.format("INSERT INTO regionGeoData(regionId, source, latitude, longitude) VALUES (%s, '%s', %s, %s)", annotation.getId(), escapeQuotes(annotation.getSource()), annotation.getLatitude(), annotation.getLongitude()));
                    break;

                case DOWNCAST:
                case UPCAST:
                    // A cast's direction is saved as its subtype, which is the form
                    // ANNOTATION_MAPPER folds back into UPCAST or DOWNCAST.
                    executeSql(String.format("INSERT INTO regionCast(regionId, regionProfileId, type) VALUES(%s, '%s', '%s')", annotation.getId(), annotation.getParent().getId(), annotation.getAnnotationType() == AnnotationType.UPCAST ? "UP" : "DOWN"));
                    break;

                case PROFILE:
                    executeSql(String.format("INSERT INTO regionProfile(regionId) VALUES (%s)", annotation.getId()));
                    break;
            }
        }
    }

    /**
     * Same as insertAnnotation, but it always writes a geo-data row. Only the datasetId branch
     * converts the times to logger time.
     */
    private void insertGpsAnnotation(int instrumentId, Annotation annotation)
    {
        if (annotation.getParent() != null)
        {
            saveAnnotation(instrumentId, annotation.getParent());
        }

        final String regionSQL;
        if (isFieldExists("region", "datasetId")) {
            // This branch stores the fixed dataset id 1, not instrumentId.
            regionSQL = String.format("INSERT INTO region(datasetId, type, tstamp1, tstamp2, label, description) VALUES(1, '%s', %s, %s, '%s', '%s')",
                    annotation.getAnnotationType().getDatabaseType(), epochToLogger(annotation.getStart()), epochToLogger(annotation.getEnd()), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));
        } else {
            regionSQL = String.format("INSERT INTO region(type, tstamp1, tstamp2, label, description) VALUES('%s', %s, %s, '%s', '%s')",
                    annotation.getAnnotationType().getDatabaseType(), annotation.getStart(),annotation.getEnd(), escapeQuotes(annotation.getTitle()), escapeQuotes(annotation.getDescription()));

        }

        // The geo-data row is written only when the base insert returns a positive id.
        int regionId = executeSql(regionSQL, true);
        if (regionId > 0)
        {
            annotation.setId(regionId);

            executeSql(String.format("INSERT INTO regionGeoData(regionId, source, latitude, longitude) VALUES (%s, '%s', %s, %s)", annotation.getId(), escapeQuotes(annotation.getSource()), annotation.getLatitude(), annotation.getLongitude()));
        }
    }


    private void updateAnnotation(Annotation a)
    {
        // Rewrites every base column, type included, from the annotation.
        executeSql(String.format("UPDATE region SET type = '%s', tstamp1 = %s, tstamp2 = %s, label = '%s', description = '%s', collapsed = %s WHERE id = %s",
            a.getAnnotationType().getDatabaseType(),
            epochToLogger(a.getStart()),
            epochToLogger(a.getEnd()),
            escapeQuotes(a.getTitle()),
            escapeQuotes(a.getDescription()),
            a.isCollapsed(),
            a.getId()));


        // Only calibration, plateau and GPS annotations have child columns that change. Cast and
        // profile links and a plateau's regionCalId stay as they were inserted.
        switch (a.getAnnotationType())
        {
            case ATMOSPHERE:
                break;

            case CALIBRATION:
                executeSql(String.format("UPDATE regionCal SET plateauSize = '%s', channelId = %s, sourceId = %s WHERE regionId = %s",
                    a.getPlateauSize(),
                    a.getChannelIndex(),
                    a.getCalibrationReferenceSourceID(),
                    a.getId()));
                break;

            case CALIBRATION_PLATEAU:
                executeSql(String.format("UPDATE regionPlateau SET refValue = '%s', refUnit = '%s' WHERE regionId = %s",
                    a.getCalibrationReferenceValue(),
                    escapeQuotes(a.getCalibrationReferenceUnit()),
                    a.getId()));
                break;


            case COMMENT:
                break;

            case GPS:
                executeSql(String.format("UPDATE regionGeoData SET source = '%s', latitude = %s, longitude = %s WHERE regionId = %s", escapeQuotes(a.getSource()), a.getLatitude(), a.getLongitude(), a.getId()));
                break;

            case PROFILE:
                break;
                
            case DOWNCAST:
            case UPCAST:
                break;
        }

    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeQuotes(String value)
    {
        // A null value stays null, and a caller's String.format then prints it as the text null
        // inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds an array of JavaScript object literals, with unquoted keys and single-quoted strings,
     * for a map. First comes one point for every GPS region across the full range, then one marker
     * for each profile. A profile with no GPS region inside it reuses the one found for an earlier
     * profile, and profiles before the first GPS fix are skipped.
     */
    public String getGeoLocationJsonData(int instrumentId)
    {
        StringBuilder json = new StringBuilder();
        List<String> coords = new ArrayList<>();

        TreeSet<GpsRegion> gpsRegions = new TreeSet<>(retrieveGpsRegions(instrumentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
        for (GpsRegion region : gpsRegions)
        {
            coords.add(String.format("{lat:%.7f, lng:%.7f}", region.getLatitude(), region.getLongitude()));
        }

        TreeSet<ProfileRegion> profileRegions = new TreeSet<>(retrieveProfileRegions(instrumentId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
        // The index counts every profile, skipped ones included. With profiles A (no GPS), B (GPS
        // g1) and C (no GPS), A is skipped as 1, B gets g1 as 2, and C reuses g1 as 3.
        int index = 1;
        GpsRegion mostRecentGps = null;
        for (ProfileRegion profileRegion : profileRegions)
        {
            TreeSet<GpsRegion> gpsRegionsForProfile = new TreeSet<>(retrieveGpsRegions(instrumentId, profileRegion.getStart(), profileRegion.getEnd()));
            if (!gpsRegionsForProfile.isEmpty())
            {
               // first() is the lowest GpsRegion in the set's natural order among those wholly
               // inside the profile.
               mostRecentGps = gpsRegionsForProfile.first();
            }

            if (mostRecentGps != null)
            {
                GpsRegion region = mostRecentGps;
                coords.add(String.format
                (
                    "{lat:%.7f, lng:%.7f, id:%d, name:'%s', description:'%s', start:%d, end:%d}",
                    region.getLatitude(),
                    region.getLongitude(),
                    index,
                    profileRegion.getName().replace("\\", "\\\\").replace("'", "\\'"),
                    profileRegion.getDescription().replace("\\", "\\\\").replace("'", "\\'"),
                    profileRegion.getStart(),
                    profileRegion.getEnd()
                ));
            }

            index++;
        }

        // Joins the entries with commas and no trailing separator. With no entries the result is
        // [].
        boolean first = true;
        json.append("[");
        for (String s : coords)
        {
            if (!first)
            {
                json.append(",");
            }

            json.append(s);

            first = false;
        }
        json.append("]");

        return json.toString();
    }

    /**
     * Joins geo-data rows to their regions and keeps those wholly inside the epoch window, in
     * start order. Rows of any type other than GPS or CELL_GPS map to null.
     */
    private List<GpsRegion> retrieveGpsRegions(int instrumentId, long start, long end)
    {
        RowMapper<GpsRegion> converter = rs ->
        {
            GpsRegion region;
            String description = rs.getString("description");
            RegionType type = RegionType.getRegionType(rs.getString("type"));
            switch (type)
            {
                case CELL_GPS:
                    region = new CellGpsRegion
                    (
                        rs.getInt("ID"), 
                        loggerToEpoch(rs.getLong("tstamp1")),
                        loggerToEpoch(rs.getLong("tstamp2")),
                        rs.getString("label"),
                        description
                    );
                    break;

                case GPS:
                    region = new GpsRegion
                    (
                        rs.getInt("ID"),
                        loggerToEpoch(rs.getLong("tstamp1")),
                        loggerToEpoch(rs.getLong("tstamp2")),
                        rs.getString("label"),
                        description
                    );
                    break;

                default:
                    region = null;
            }

            if (region != null)
            {
                region.setLatitude(rs.getDouble("latitude"));
                region.setLongitude(rs.getDouble("longitude"));
                region.setSource(rs.getString("source"));
                region.setRegionType(RegionType.valueOf(rs.getString("type")));
            }

            return region;
        };

        String sqlQuery =
            "SELECT region.id, tstamp1, tstamp2, label, description, source, latitude, longitude, type\n" +
                "FROM regionGeoData JOIN region ON region.id = regionGeoData.regionID\n" +
                "WHERE tstamp1 >=  ?  AND tstamp2 <= ? AND region.datasetId = ?" +
                "ORDER BY tstamp1\n";

        return getQueryRunner().fetch(converter, sqlQuery, epochToLogger(start), epochToLogger(end), instrumentId);
    }

    public void cleanupRegions()
    {

    }

    /**
     * When AnnotationType.lookup accepts the region type's name, rows stored under either the
     * region name or the annotation name match. When lookup throws IllegalArgumentException, only
     * the region name matches.
     */
    private String getTypeClause(RegionType regionType)
    {
        try
        {
            AnnotationType type = AnnotationType.lookup(regionType.name());
            return String.format("(type = '%s' or type = '%s')", regionType.name(), type.name());
        }
        catch (IllegalArgumentException ex)
        {
            return String.format("type = '%s'", regionType.name());
        }
    }

    /**
     * Each update helper below writes the base row, then passes the region to its child DAO. A
     * profile has only the base row to update.
     */
    private void updateAtmospherePressureRegion(AtmosphereRegion region)
    {
        updateBaseRegion(region);

        atmosphereDao.update(region);
    }

    private void updateCalibrationInfoRegion(CalibrationInfoRegion region)
    {
        updateBaseRegion(region);

        plateauDao.updateCalibrationInfoRegion(region);
    }

    private void updateCalibrationRegion(CalibrationRegion region)
    {
        updateBaseRegion(region);

        calibrationDao.update(region);
    }

    private void updateCastRegion(CastRegion region)
    {
        updateBaseRegion(region);

        castDao.update(region);
    }

    private void updateCommentRegion(CommentRegion region)
    {
        updateBaseRegion(region);

        commentDao.update(region);
    }

    private void updateExcludeRegion(ExcludeRegion region)
    {
        updateBaseRegion(region);

        excludeDao.update(region);
    }

    private void updateGpsRegion(GpsRegion region)
    {
        updateBaseRegion(region);

        geoDataDao.update(region);
    }

    private void updateProfileRegion(ProfileRegion region)
    {
        updateBaseRegion(region);
    }

    /**
     * The child DAOs are assigned once in the constructor and then used by the create, export,
     * insert, update and retrieve methods.
     */
    private RegionAtmosphereDao atmosphereDao;

    private RegionCalibrationDao calibrationDao;

    private RegionCastDao castDao;

    private RegionCommentDao commentDao;

    private RegionExcludeDao excludeDao;

    private RegionGeoDataDao geoDataDao;

    private RegionPlateauDao plateauDao;

    private RegionProfileDao profileDao;
}
