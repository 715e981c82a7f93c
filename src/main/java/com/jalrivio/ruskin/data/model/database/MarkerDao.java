package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class MarkerDao extends Dao implements IMarkerDao
{
  public static final String
    CREATE_ERRORS_TABLE_SQL =
      "CREATE TABLE IF NOT EXISTS errors (" +
        "deploymentID INTEGER NOT NULL, " +
        "tstamp long NOT NULL, " +
        "type INTEGER NOT NULL, " +
        "sampleIndex INTEGER NOT NULL, " +
        "channelOrder INTEGER NOT NULL" +
        ")";

  public MarkerDao(ConnectionProvider connectionProvider)
  {
    super(connectionProvider);

    if (!isTableExists("errors"))
      createErrorsTable();
  }


  /**
   * Get the count of a filtered set of markers.
   *
   * @param datasetId    The id of the dataset.
   * @param severity     A filter for the markers to retrieve based on their severity.
   * @param markerGroups A filter for the markers to retrieve based on their group.
   * @return The number of markers in this dataset.
   */
  @Override
  public int getMarkerCount(int datasetId, final MarkerSeverity severity, Set<MarkerGroup> markerGroups)
  {
    // An empty group set always yields 0. Otherwise neither datasetId nor the groups narrow the
    // counts below; only severity does.
    if (markerGroups.isEmpty())
      return 0;

    int errors = 0;
    // Rows in the errors table count only toward the ERROR severity, and all of them are counted
    // regardless of type.
    if (severity.equals(MarkerSeverity.ERROR))
      errors = getQueryRunner().fetchScalar("SELECT COUNT(*) FROM errors");

    // If the severity has no event codes, the query becomes "type IN ()".
    String eventTypesString = severity.getEventCodes().stream()
            .map(String::valueOf)
            .collect(Collectors.joining(", "));
    int events = getQueryRunner().fetchScalar(
      String.format("SELECT COUNT(*) FROM events WHERE type IN (%s)",
         eventTypesString));

    return errors + events;
  }

  /**
   * Insert a list of markers into a particular dataset.
   *
   * @param datasetId The id of the dataset to insert the events into.
   * @param markers   The list of marker instances to insert.
   */
  @Override
  public void insertMarkers(int datasetId, List<Marker> markers)
  {
    // A null or empty list is a no-op, so no INSERT with an empty VALUES list is ever run.
    if (markers == null || markers.isEmpty())
      return;

    StringBuilder errors = new StringBuilder("INSERT INTO errors(deploymentID, sampleIndex, tstamp, channelOrder, type) VALUES ");
    StringBuilder events = new StringBuilder("INSERT INTO events(deploymentID, sampleIndex, tstamp, channelIndex, type) VALUES ");

    boolean firstError = true;
    boolean firstEvent = true;

    for (Marker marker : markers)
    {
      // Each marker goes to the errors or the events statement, so a whole batch becomes at most
      // two multi-row INSERTs.
      StringBuilder builder = marker.isErrorSource() ? errors : events;
      boolean isFirst = marker.isErrorSource() ? firstError : firstEvent;

      if (!isFirst)
        builder.append(",");

      // The deploymentID column is always written as 1; the datasetId argument is not used. The
      // timestamp is stored in logger form via epochToLogger and read back with loggerToEpoch.
      builder.append(String.format(Locale.ENGLISH, "(1,%d,%d,%d,%d)",
        marker.getSampleIndex(),
        epochToLogger(marker.getTimestamp()),
        marker.getChannelIndex(),
        marker.getCode()));

      if (marker.isErrorSource())
        firstError = false;
      else
        firstEvent = false;
    }

    // A statement is executed only if at least one row was appended to it.
    if (!firstError)
      getQueryRunner().execute(errors.toString());

    if (!firstEvent)
      getQueryRunner().execute(events.toString());
  }

  /**
   * Determine whether this dataset is valid or not.
   *
   * @return true if this dataset is valid, false otherwise.
   */
  @Override
  public boolean isValid()
  {
    return validate();
  }

  /**
   * Select a subset of errors
   *
   * @param lowerBound    The lower bound of errors to include in the selection (inclusive).
   * @param upperBound    The upper bound of errors to include in the selection (inclusive).
   * @param severities    The marker severities to include in the selection.
   * @param markerGroups  The marker groups to include in the selection.
   * @return The list of marker instances which were selected from the dataset.
   */
  private List<Marker> selectErrorMarkers(long lowerBound, long upperBound, long limit,
                                          final Set<MarkerSeverity> severities, final Set<MarkerGroup> markerGroups)
  {
    if (!isTableExists("errors") || !severities.contains(MarkerSeverity.ERROR) || markerGroups.isEmpty())
      return new ArrayList<>();

    final boolean hasChannelIndex = isFieldExists("errors", "channelOrder");

    // The mapper returns null for rows whose severity is filtered out. Group filtering is not
    // applied to errors, beyond the empty-set check above.
    final RowMapper<Marker> mapper = rs ->
    {
      final Marker marker = new Marker();
      marker.setTimestamp(loggerToEpoch(rs.getLong("tstamp")));
      marker.setErrorType(rs.getInt("type"));
      marker.setSampleIndex(rs.getInt("sampleIndex"));
      marker.setNotes("");

      // A stored channel of 0 is read back as -1; without the column the marker keeps Marker's
      // default.
      if (hasChannelIndex)
        marker.setChannelIndex(rs.getInt("channelOrder") == 0 ? -1 : rs.getInt("channelOrder"));

      if (!severities.contains(marker.getMarkerSeverity()))
        return null;

      return marker;
    };

    // Downsampling is decided per table, so errors and events can be thinned at different rates
    // for the same request.
    String downsample = getMarkerDownSample(limit, "errors", lowerBound, upperBound);

    return new QueryRunner(getDataSource()).fetch(mapper,
      String.format(Locale.ENGLISH, "SELECT * FROM\n" +
          "        (SELECT\n" +
          "            ROW_NUMBER () OVER (\n" +
          "                ORDER BY tstamp, type\n" +
          "            ) rowNumber, *\n" +
          "            FROM errors\n" +
          "            WHERE tstamp BETWEEN %d AND %d\n" +
          "        ) t\n" +
          "%s\n",
        epochToLogger(lowerBound),
        epochToLogger(upperBound),
        downsample));
  }


  /**
   * Shared logic to handle marker downsampling
   */
  private String getMarkerDownSample(long limit, String table, long lower, long upper )
  {
    // The count converts the bounds with epochToLogger, as the caller's select query does, so the
    // count and the filtered rows cover the same range.
    String query = String.format(Locale.ENGLISH,
            "SELECT COUNT (*)" +
                    " FROM %s" +
                    " WHERE tstamp BETWEEN %d AND %d",
            table, epochToLogger(lower), epochToLogger(upper));

    int totalMarkers = new QueryRunner(getDataSource()).fetchScalar(query);

    int downSampleRate = getDownSampleRate(totalMarkers, limit);

    // The returned clause keeps every downSampleRate-th row of the inner ROW_NUMBER ordering,
    // starting with the first; %% is a literal percent sign in the format string, so the SQL reads
    // "(rowNumber - 1) % rate = 0".
    return String.format(Locale.ENGLISH, "WHERE (rowNumber - 1) %% %d = 0", downSampleRate);
  }


  /**
   * Used by getMarkerDownSample
   */
  private int getDownSampleRate(int total, long limit)
  {
    // A total below the limit, or a zero limit, keeps every row. Otherwise the rate snaps up to a
    // power of ten, so the result usually returns fewer rows than the limit.
    if (total < limit || limit == 0)
      return 1;

    // Integer division, e.g. 25000 markers with limit 10000 gives 2, which maps to rate 10 and
    // keeps 2500 rows. A ratio of 1000 or more is capped at rate 10000, which can leave more rows
    // than the limit.
    long modulo = total / limit;

    if (modulo < 10)
      return 10;
    else if (modulo < 100)
      return 100;
    else if (modulo < 1000)
      return 1000;
    else
      return 10000;
  }

  /**
   * Select a subset of events
   *
   * @param lowerBound    The lower bound of events to include in the selection (inclusive).
   * @param upperBound    The upper bound of events to include in the selection (inclusive).
   * @param severities    The marker severities to include in the selection.
   * @param markerGroups  The marker groups to include in the selection.
   * @return The list of marker instances which were selected from the dataset.
   */
  private List<Marker> selectEventMarkers(long lowerBound, long upperBound, long limit,
                                          final Set<MarkerSeverity> severities, final Set<MarkerGroup> markerGroups)
  {
    if (!isTableExists("events"))
      return new ArrayList<>();

    final boolean hasChannelIndex = isFieldExists("events", "channelIndex");
    final boolean hasNotes = isFieldExists("events", "notes");

    final RowMapper<Marker> mapper = rs ->
    {
      final Marker marker = new Marker();
      marker.setTimestamp(loggerToEpoch(rs.getLong("tstamp")));
      marker.setEventType(rs.getInt("type"));
      marker.setSampleIndex(rs.getInt("sampleIndex"));

      if (hasChannelIndex)
        marker.setChannelIndex(rs.getInt("channelIndex") == 0 ? -1 : rs.getInt("channelIndex"));

      if (hasNotes)
        marker.setNotes(rs.getString("notes"));

      if (!severities.contains(marker.getMarkerSeverity()))
        return null;

      if (!markerGroups.contains(marker.getMarkerGroup()))
        return null;

      return marker;
    };

    // Event codes are pre-filtered in SQL when a code list exists. The mapper also re-checks
    // severity and group for every row.
    String codeList = Marker.getEventCodesString(severities, markerGroups);

    String downsample = getMarkerDownSample(limit, "events", lowerBound, upperBound);

    // ROW_NUMBER is assigned after the type/time filter, so the downsample step counts only
    // matching rows. The COUNT used to choose the rate ignores the type filter.
    return new QueryRunner(getDataSource()).fetch(mapper,
      String.format(Locale.ENGLISH, "SELECT * FROM\n" +
          "        (SELECT\n" +
          "            ROW_NUMBER () OVER (\n" +
          "                ORDER BY tstamp, type\n" +
          "            ) rowNumber, *\n" +
          "            FROM events\n" +
          "            WHERE %s tstamp BETWEEN %d AND %d\n" +
          "        ) t\n" +
          "%s\n",
        codeList.isEmpty() ? "" : String.format(" type IN (%s) AND ", codeList.toString()),
        epochToLogger(lowerBound),
        epochToLogger(upperBound),
        downsample));
  }

  /**
   * Select all markers at a particular timestamp.
   *
   * @param datasetId The id of the dataset to select the events from.
   * @param tstamp    The epoch timestamp at which to select markers, or a negative
   *                  value to select markers over the whole range.
   * @return The list of marker instances which were selected from the dataset.
   */
  @Override
  public final NavigableSet<Marker> selectMarkers(int datasetId, long tstamp)
  {
    return selectMarkers(datasetId, tstamp, EnumSet.allOf(MarkerSeverity.class), EnumSet.allOf(MarkerGroup.class));
  }



  @Override
  public NavigableSet<Marker> selectMarkers(int datasetId, long lowerBound, long upperBound, long suggestLimit, Set<MarkerSeverity> severities, Set<MarkerGroup> markerGroups)
  {
    // Returns empty without touching the database when either filter set is empty.
    if (severities.isEmpty() || markerGroups.isEmpty())
      return new TreeSet<>();

    // The caller's limit is capped at 100000 rows before it drives downsampling.
    long limit = Math.min(suggestLimit, 100000);

    // Both bounds are widened by 1000 epoch units on each side, so markers just outside the
    // requested window are also returned.
    final List<Marker> errorMarkers = selectErrorMarkers(lowerBound - 1000, upperBound + 1000, limit, severities, markerGroups);
    final List<Marker> eventMarkers = selectEventMarkers(lowerBound - 1000, upperBound + 1000, limit, severities, markerGroups);

    // Results are merged into a TreeSet, so ordering and de-duplication follow Marker's natural
    // ordering. Markers that compare equal collapse to one entry.
    final NavigableSet<Marker> markers = new TreeSet<>();
    markers.addAll(errorMarkers);
    markers.addAll(eventMarkers);

    return markers;
  }

  /**
   * Select all markers in a particular range.
   *
   * @param datasetId    The id of the dataset to select the events from.
   * @param lowerBound   The lower bound of errors to include in the selection (inclusive).
   * @param upperBound   The upper bound of errors to include in the selection (inclusive).
   * @param scheduleIds  Ignored.
   * @param severities    The marker severities to include in the selection.
   * @param markerGroups  The marker groups to include in the selection.
   * @return The list of marker instances which were selected from the dataset.
   */
  @Override
  public NavigableSet<Marker> selectMarkers(int datasetId, long lowerBound, long upperBound, long limit,
               Set<MarkerSeverity> severities, Set<MarkerGroup> markerGroups, List<Integer> scheduleIds)
  {
    return selectMarkers(datasetId, lowerBound, upperBound, limit, severities, markerGroups);
  }

  @Override
  public NavigableSet<Marker> selectMarkers(int datasetId, long lowerBound, long upperBound, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> markerGroups, boolean downsample)
  {
    // Only the non-downsampled path uses the contiguous queries, which take the first limit rows
    // in the range instead of thinning them.
    if (downsample) {
      return selectMarkers(datasetId, lowerBound, upperBound, limit, severities, markerGroups);
    }

    limit = Math.min(limit, 100000);

    // A null type adds no type filter to the query.
    final List<Marker> errorMarkers = selectContiguousErrorMarkers(lowerBound - 1000, upperBound + 1000, limit, severities, markerGroups, null);
    final List<Marker> eventMarkers = selectContiguousEventMarkers(lowerBound - 1000, upperBound + 1000, limit, severities, markerGroups, null);

    final NavigableSet<Marker> markers = new TreeSet<>();
    markers.addAll(errorMarkers);
    markers.addAll(eventMarkers);

    return markers;
  }

  @Override
  public List<Marker> selectMarkers(int datasetId, long lowerBound, long upperBound, long limit, MarkerSeverity severity, Set<MarkerGroup> markerGroups, int type)
  {
    // These bounds are not widened and no 100000 cap applies here, unlike the other overloads. The
    // two lists are concatenated and then sorted by timestamp only.
    final List<Marker> errorMarkers = selectContiguousErrorMarkers(lowerBound, upperBound, limit, Collections.singleton(severity), markerGroups, type);
    final List<Marker> eventMarkers = selectContiguousEventMarkers(lowerBound, upperBound, limit, Collections.singleton(severity), markerGroups, type);

    final List<Marker> markers = new ArrayList<>();
    markers.addAll(errorMarkers);
    markers.addAll(eventMarkers);

    // The sort is stable, so markers with equal timestamps keep their relative order, errors
    // before events.
    return markers.stream().sorted(Comparator.comparingLong(Marker::getTimestamp)).collect(Collectors.toList());
  }

  /**
   * Select all markers at a particular timestamp, of a particular severity, and from a particular group.
   *
   * @param datasetId    The id of the dataset to select the events from.
   * @param tstamp       The epoch timestamp at which to select markers, or a negative
   *                     value to select markers over the whole range.
   * @param markerGroups A filter for the markers to retrieve based on their group.
   * @return The list of marker instances which were selected from the dataset.
   */
  @Override
  public final NavigableSet<Marker> selectMarkers(int datasetId, long tstamp,
                                                         Set<MarkerSeverity> severities, Set<MarkerGroup> markerGroups)
  {
    // A negative tstamp selects the whole range between TimeUtils.MINIMUM_RANGE and MAXIMUM_RANGE.
    // Otherwise the window is the single instant, which the range overload then widens by 1000 on
    // each side.
    long begin = tstamp < 0 ? TimeUtils.MINIMUM_RANGE : tstamp;
    long end = tstamp < 0 ? TimeUtils.MAXIMUM_RANGE : tstamp;

    // Whole-range and single-instant selections are limited to 10000, with downsampling.
    return selectMarkers(datasetId, begin, end, 10000, severities, markerGroups);
  }

  /**
   * Select all markers of a particular severity, and from a particular group.
   *
   * @param datasetId    The id of the dataset to select the events from.
   * @param markerGroups A filter for the markers to retrieve based on their group.
   * @param severities A filter for the markers to retrieve based on their severity.
   * @return The list of marker instances which were selected from the dataset.
   */
  @Override
  public final NavigableSet<Marker> selectMarkers(int datasetId,
                                                         Set<MarkerSeverity> severities, Set<MarkerGroup> markerGroups)
  {
    return selectMarkers(datasetId, -1, severities, markerGroups);
  }

  @Override
  public final NavigableSet<Marker> selectMarkersByCode(int datasetId, int code, MarkerSeverity severity, Set<MarkerGroup> markerGroups)
  {
    NavigableSet<Marker> markers = new TreeSet<Marker>();
    
    // The errors branch here filters by deploymentId and type through bound parameters, unlike the
    // range queries.
    if (isTableExists("errors") && severity.isError() && !markerGroups.isEmpty())
    {
      boolean hasChannelIndex = isFieldExists("errors", "channelOrder");
      RowMapper<Marker> errorMapper = new ErrorMapper(hasChannelIndex, Collections.singleton(severity), getOffsetFromUTC());
      
      List<Marker> errorMarkers = getQueryRunner().fetch(errorMapper,
          String.format("SELECT * FROM %s WHERE deploymentId = ? AND type = ?", "errors"),
          datasetId, code);
      
      markers.addAll(errorMarkers);
    }

    if (isTableExists("events"))
    {
      // This checks for an events column named channelIndex, as the other event queries do.
      boolean hasChannelIndex = isFieldExists("events", "channelIndex");
      boolean hasNotes = isFieldExists("events", "notes");
      RowMapper<Marker> eventMapper = new EventMapper(hasChannelIndex, hasNotes, getOffsetFromUTC(), Collections.singleton(severity), markerGroups);

      List<Marker> eventMarkers = getQueryRunner().fetch(eventMapper,
          String.format("SELECT * FROM %s WHERE deploymentId = ? AND type = ?", "events"),
          datasetId, code);
      
      markers.addAll(eventMarkers);
    }      
    
    return markers;
  }

  /**
   * Determine whether the schema and data for this dataset are valid or not.
   *
   * @return true if the data and schema for this dataset are valid, false otherwise.
   */
  @Override
  public final boolean validate()
  {
    // validate always ensures the errors table exists before adding indices, so the errors block
    // below runs.
    createErrorsTable();

    return validate(false);
  }

  /**
   * Validate the events and errors tables, creating their indices if missing.
   *
   * @param rebuild Unused.
   * @return TRUE if the data and schema for this dataset are valid, FALSE otherwise.
   */
  @Override
  public final boolean validate(boolean rebuild)
  {
    // CREATE INDEX IF NOT EXISTS makes repeated validation harmless. The result is always true.
    if (isTableExists("errors"))
    {
      getQueryRunner().execute(
              "CREATE INDEX IF NOT EXISTS idx_errors_type ON errors(type ASC)");
      getQueryRunner().execute(
              "CREATE INDEX IF NOT EXISTS idx_errors_tstamp ON errors(tstamp ASC)");
    }

    if (isTableExists("events"))
    {
      getQueryRunner().execute(
              "CREATE INDEX IF NOT EXISTS idx_events_type ON events(type ASC)");

      getQueryRunner().execute(
              "CREATE INDEX IF NOT EXISTS idx_events_tstamp ON events(tstamp ASC)");
    }

    return true;
  }


  /**
   * Create the error table if it doesn't already exist.
   */
  private void createErrorsTable()
  {
    getQueryRunner().execute(CREATE_ERRORS_TABLE_SQL);
  }

  /**
   * Retrieve a list of marker codes in the dataset and a count for the number of occurrences
   * of that marker code in the dataset.
   *
   * @param datasetId The id of the dataset.
   * @param severity  A filter for the marker codes to retrieve based on their severity.
   * @return a mapping between a marker code and a count of how many times that marker has appeared.
   */
  @Override
  public List<java.util.Map.Entry<Marker, Integer>> getMarkerCodesWithCount(int datasetId, MarkerSeverity severity, EnumSet<MarkerGroup> markerGroups)
  {
    //
    // If the user wants a list of just the events, we just need to go
    // find the unique events in the dataset, along with their frequency.
    //
    String types = Marker.getEventCodesString(Collections.singleton(severity), markerGroups);
    // Counts for event types are grouped in SQL. The datasetId argument is not used.
    String eventsSql = String.format("SELECT type, count(*) as count FROM events WHERE type IN (%s) GROUP BY type", types);

    RowMapper<java.util.Map.Entry<Marker, Integer>> mapper = rs ->
    {
      final Marker marker = new Marker();
      // The marker carries only its source type; no timestamp, sample or channel is set.
      marker.setSource(L2EventType.getForType(rs.getInt("type")));

      java.util.Map.Entry<Marker, Integer> entry = new AbstractMap.SimpleEntry<>(marker, rs.getInt("count"));

      return entry;
    };

    List<java.util.Map.Entry<Marker, Integer>> events =
            new QueryRunner(getDataSource()).fetch(mapper, eventsSql);

    //
    // If the severity is warning or information, we are done here, finally bundling up
    // the information gathered into a list of Markers, mapped back to their counts.
    //
    // However, if the severity is error... we need to check out the errors table
    // as well and get all of those, too.
    //
    if (severity == MarkerSeverity.ERROR)
    {
      String errorsSql = "SELECT type, count(*) as count FROM errors GROUP BY type";
      RowMapper<java.util.Map.Entry<Marker, Integer>> errorMapper = rs ->
      {
        final Marker marker = new Marker();
        marker.setSource(L2Error.getForInt(rs.getInt("type")));
        java.util.Map.Entry<Marker, Integer> entry = new AbstractMap.SimpleEntry<>(marker, rs.getInt("count"));

        return entry;
      };

      List<java.util.Map.Entry<Marker, Integer>> errors =
              new QueryRunner(getDataSource()).fetch(errorMapper, errorsSql);

      // For ERROR severity, counts from the errors table are appended after the event counts,
      // covering all error types.
      events.addAll(errors);
    }

    return events;
  }

  private List<Marker> selectContiguousErrorMarkers(long lowerBound, long upperBound, long limit,
                                          final Set<MarkerSeverity> severities, final Set<MarkerGroup> markerGroups, Integer type)
  {
    if (!isTableExists("errors") || !severities.contains(MarkerSeverity.ERROR) || markerGroups.isEmpty())
      return new ArrayList<>();

    final boolean hasChannelIndex = isFieldExists("errors", "channelOrder");

    final RowMapper<Marker> mapper = rs ->
    {
      final Marker marker = new Marker();
      marker.setTimestamp(loggerToEpoch(rs.getLong("tstamp")));
      marker.setErrorType(rs.getInt("type"));
      marker.setSampleIndex(rs.getInt("sampleIndex"));
      marker.setNotes("");

      if (hasChannelIndex)
        marker.setChannelIndex(rs.getInt("channelOrder") == 0 ? -1 : rs.getInt("channelOrder"));

      if (!severities.contains(marker.getMarkerSeverity()))
        return null;

      return marker;
    };

    // The optional type is appended as "AND type = n" after the tstamp range.
    String typeClause = type == null ? "" : String.format("AND type = %s", type);

    return new QueryRunner(getDataSource()).fetch(mapper,
            String.format(Locale.ENGLISH, "SELECT * FROM errors WHERE tstamp BETWEEN %d AND %d %s ORDER BY tstamp, type LIMIT %d\n",
                    epochToLogger(lowerBound),
                    epochToLogger(upperBound),
                    typeClause, limit));
  }

  /**
   * Like the error variant, this method checks that the events table exists before
   * querying it.
   */
  private List<Marker> selectContiguousEventMarkers(long lowerBound, long upperBound, long limit,
                                          final Set<MarkerSeverity> severities, final Set<MarkerGroup> markerGroups, Integer type)
  {
    if (!isTableExists("events"))
      return new ArrayList<>();

    final boolean hasChannelIndex = isFieldExists("events", "channelIndex");
    final boolean hasNotes = isFieldExists("events", "notes");

    final RowMapper<Marker> mapper = rs ->
    {
      final Marker marker = new Marker();
      marker.setTimestamp(loggerToEpoch(rs.getLong("tstamp")));
      marker.setEventType(rs.getInt("type"));
      marker.setSampleIndex(rs.getInt("sampleIndex"));

      if (hasChannelIndex)
        marker.setChannelIndex(rs.getInt("channelIndex") == 0 ? -1 : rs.getInt("channelIndex"));

      if (hasNotes)
        marker.setNotes(rs.getString("notes"));

      if (!severities.contains(marker.getMarkerSeverity()))
        return null;

      if (!markerGroups.contains(marker.getMarkerGroup()))
        return null;

      return marker;
    };

    String codeList = Marker.getEventCodesString(severities, markerGroups);

    String typeClause = type == null ? "" : String.format("AND type = %s", type);

    // Rows are ordered by tstamp and type, so the LIMIT keeps the first rows in the range.
    return new QueryRunner(getDataSource()).fetch(mapper,
            String.format(Locale.ENGLISH, "SELECT * FROM events WHERE %s tstamp BETWEEN %d AND %d %s ORDER BY tstamp, type LIMIT %d\n",
                    codeList.isEmpty() ? "" : String.format(" type IN (%s) AND ", codeList.toString()),
                    epochToLogger(lowerBound),
                    epochToLogger(upperBound),
                    typeClause, limit));
  }
}
