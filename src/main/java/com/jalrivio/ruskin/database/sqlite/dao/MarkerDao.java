/*
 * Adapts the event store behind EventDao to Marker objects: writes split a marker list into plain
 * events and errors, and reads merge both kinds back into markers. Range reads either go through
 * EventDao's error and event selects, or, when contiguous data is asked for, query the event table
 * directly, converting epoch bounds to logger time and row timestamps back to epoch. Most read
 * overloads funnel into a few private selects and collect the results in a TreeSet ordered by
 * Marker's own ordering, so markers that order as equal are kept once. The severity and group sets
 * narrow which codes are asked for, and mapped markers are checked against them again.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerBuilder;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.database.sqlite.datatypes.Error;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.builder.ErrorBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.builder.EventBuilder;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class MarkerDao extends RskDao implements IMarkerDao
{
	/**
	 * Backs every read and write here except the direct SQL in the contiguous selects and the
	 * code-count query, which use the query runner.
	 */
	private final EventDao eventDao;

	public MarkerDao(final ConnectionProvider connectionProvider, final EventDao eventDao, final RegionDao regionDao) {
		super( connectionProvider );

		this.eventDao = eventDao;
	}

	@Override
	public int getMarkerCount( final int datasetId, final MarkerSeverity severity, final Set<MarkerGroup> groups )
	{
		// early out?
		if( groups.isEmpty() )
		{
			return 0;
		}

		// Groups only decide the early return for an empty set; otherwise the count covers every
		// event whose code belongs to the severity, whatever its group.
		int errorCount = 0;

		if( severity == MarkerSeverity.ERROR )
		{
			// For ERROR severity the dataset's error rows are added on top, e.g. 3 errors plus 5
			// events with error codes gives 8.
			errorCount = ( int )eventDao.selectNumberOfErrors( datasetId );
		}

		// The long sum is cast to int after adding, so a total above Integer.MAX_VALUE wraps.
		return( int )( errorCount + eventDao.selectNumberOfEvents( datasetId, severity.getEventCodes( ) ) );
	}

	@Override
	public void insertMarkers( final int datasetId, final List<Marker> markers )
	{
		// A null list fails fast here; an empty list returns before any EventDao call.
		Objects.requireNonNull( markers, "List of markers must not be null." );

		if( markers.isEmpty( ) )
		{
			return;
		}

		// Marker.isErrorSource splits the list into two disjoint lists; events are written first,
		// then errors, in separate calls.
		eventDao.insert( datasetId, markersToEvents( markers ) );
		eventDao.insertErrors( datasetId, markersToErrors( markers ) );
	}

	@Override
	public boolean isValid( )
	{
		return true;
	}

	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final long tstamp )
	{
		// The tstamp argument is a long, so this resolves to the public timestamp overload, which
		// reads a negative value as the whole range.
		return selectMarkers( datasetId, tstamp, EnumSet.allOf( MarkerSeverity.class ), EnumSet.allOf( MarkerGroup.class ) );
	}

	/**
	 * Get many markers between an interval. Downsampling by default.
	 * <p>
	 * The suggested limit is capped at 100000 and the interval is widened by 1000 on each side.
	 */
	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final long lowerBound, final long upperBound, final long suggestLimit, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups )
	{
		// early out?
		if( severities.isEmpty( ) || groups.isEmpty( ) )
		{
			return new TreeSet<>( );
		}

		// limit
		final long limit = Math.min( suggestLimit, 100_000 );

		// append errors and events
		final NavigableSet<Marker> markers = new TreeSet<>( );
		// The capped limit goes to each of the two selects separately, so up to twice that many
		// markers can be fetched before the set merges them; both use the widened interval, e.g.
		// 5000..6000 becomes 4000..7000.
		markers.addAll( selectErrorMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, Collections.emptyList( ) ) );
		markers.addAll( selectEventMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, Collections.emptyList( ) ) );

		return markers;
	}

	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final long lowerBound, final long upperBound, final long suggestLimit, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups, final List<Integer> scheduleIds )
	{
		// early out?
		if( severities.isEmpty( ) || groups.isEmpty( ) )
		{
			return new TreeSet<>( );
		}

		// limit
		final long limit = Math.min( suggestLimit, 100_000 );

		// append errors and events
		final NavigableSet<Marker> markers = new TreeSet<>( );
		// Same steps as the overload above, except that the schedule ids are passed on to both
		// selects instead of an empty list.
		markers.addAll( selectErrorMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, scheduleIds ) );
		markers.addAll( selectEventMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, scheduleIds ) );

		return markers;
	}

	/**
	 * Get many markers between an interval. It may return downsampled or contiguous data.
	 */
	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final long lowerBound, final long upperBound, final long suggestLimit, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups, final boolean downsample )
	{
		if( downsample )
		{
			// Downsampled reads delegate to the six-argument overload, so the same cap and
			// widening apply.
			return selectMarkers( datasetId, lowerBound, upperBound, suggestLimit, severities, groups );
		}
		else
		{
			final long limit = Math.min( suggestLimit, 100_000 );

			// append errors and events
			final NavigableSet<Marker> markers = new TreeSet<>( );
			// Contiguous reads query the event table directly; null means no single-type clause,
			// and errors and events each get the full limit.
			markers.addAll( selectContiguousErrorMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, null ) );
			markers.addAll( selectContiguousEventMarkers( datasetId, lowerBound - 1000, upperBound + 1000, limit, severities, groups, null ) );

			return markers;
		}
	}

	/**
	 * Convenience method to select markers by type without downsampling.
	 */
	@Override
	public List<Marker> selectMarkers( final int datasetId, final long lowerBound, final long upperBound, final long limit, final MarkerSeverity severity, final Set<MarkerGroup> groups, final int type )
	{
		// Unlike the other overloads, the bounds are not widened and results go into a list, so
		// markers that would compare equal in a TreeSet are all kept.
		final List<Marker> markers = selectContiguousEventMarkers( datasetId, lowerBound, upperBound, limit, Collections.singleton( severity ), groups, type );
		markers.addAll( selectContiguousErrorMarkers( datasetId, lowerBound, upperBound, limit, Collections.singleton( severity ), groups, type ) );

		// Events are added before errors and the sort is stable, so at equal timestamps event
		// markers come first.
		return markers.stream( ).sorted( Comparator.comparingLong( Marker::getTimestamp ) ).collect( Collectors.toList( ) );
	}

	/**
	 * Get markers at a timestamp, or over the full range when the timestamp is negative, limited to 10000.
	 */
	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final long tstamp, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups )
	{
		// A negative tstamp selects the full TimeUtils range; otherwise the range is the single
		// instant, e.g. 5000 gives 5000..5000, which the six-argument overload then widens to
		// 4000..6000.
		final long min = tstamp < 0 ? TimeUtils.MINIMUM_RANGE : tstamp;
		final long max = tstamp < 0 ? TimeUtils.MAXIMUM_RANGE : tstamp;
		final long limit = 10_000;
		return selectMarkers( datasetId, min, max, limit, severities, groups );
	}

	@Override
	public NavigableSet<Marker> selectMarkers( final int datasetId, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups )
	{
		return selectMarkers( datasetId, -1, severities, groups );
	}

	@Override
	public final NavigableSet<Marker> selectMarkersByCode( final int datasetId, final int code, final MarkerSeverity severity, final Set<MarkerGroup> groups )
	{
		// The int code makes Java pick the private int-code overload over the public
		// long-timestamp one, so this matches rows by code, not by time.
		return selectMarkers( datasetId, code, Collections.singleton( severity ), groups );
	}

	@Override
	public boolean validate( ) {
		return true;
	}

	@Override
	public boolean validate( boolean rebuild ) {
		return true;
	}

	/**
	 * No table of its own: markers are read from and written to the event table.
	 */
	@Override
	public void createTable( ) { }

	@Override
	public List<Map.Entry<Marker, Integer>> getMarkerCodesWithCount( final int datasetId, final MarkerSeverity severity, final EnumSet<MarkerGroup> markerGroups ) {
		// Builds the comma-separated code list for the one severity and the given groups, placed
		// into the IN clause below.
		final String types = Marker.getEventCodesString( Collections.singleton( severity ), markerGroups );
		// Non-error rows are grouped by type, so each entry pairs a marker for one event type with
		// its row count; only the marker's source and scheduleId are set.
		final String eventsSql = String.format( "SELECT scheduleId, type, count(*) as count FROM event WHERE datasetId = ? AND isError = false AND type IN (%s) GROUP BY type", types );
		final RowMapper<Map.Entry<Marker, Integer>> mapper = rs -> {
			final Marker marker = new Marker( );
			marker.setScheduleId( rs.getInt( "scheduleId" ) );
			marker.setSource( L2EventType.getForType( rs.getInt( "type" ) ) );

			return new AbstractMap.SimpleEntry<>( marker, rs.getInt( "count" ) );
		};
		final List<Map.Entry<Marker, Integer>> markerCounts = getQueryRunner().fetch( mapper, eventsSql, datasetId );
		// For ERROR severity every error row is counted as well, grouped by type with no code
		// filter, and keyed by L2Error instead of L2EventType.
		if( severity == MarkerSeverity.ERROR ) {
			final String sql = "SELECT scheduleId, type, count(*) as count FROM event WHERE datasetId = ? AND isError = ? GROUP BY type";
			final RowMapper<Map.Entry<Marker, Integer>> errorMapper = rs -> {
				final Marker marker = new Marker( );
				marker.setScheduleId( rs.getInt( "scheduleId" ) );
				marker.setSource( L2Error.getForInt( rs.getInt( "type" ) ) );

				return new AbstractMap.SimpleEntry<>( marker, rs.getInt( "count" ) );
			};
			markerCounts.addAll( getQueryRunner().fetch( errorMapper, sql, datasetId, true ) );
		}
		return markerCounts;
	}

	public void removeEvent( final Event event )
	{
		eventDao.remove( event );
	}

	public void removeEvents( final int datasetId, final int[] eventTypes )
	{
		eventDao.remove( datasetId, eventTypes );
	}

	/**
	 * Error markers carry no notes; the timestamp is copied unchanged from the Error.
	 */
	private Marker errorToMarker( final Error error )
	{
		return MarkerBuilder.create( )
			.withChannelIndex( error.getChannelIndex( ) )
			.withSampleIndex( error.getSampleIndex( ) )
			.withScheduleId( error.getScheduleId( ) )
			.withSource( L2Error.getForInt( error.getType( ) ) )
			.withTimestamp( error.getTimestamp( ) )
			.build( );
	}

	private Marker eventToMarker( final Event event )
	{
		return MarkerBuilder.create( )
			.withChannelIndex( event.getChannelIndex( ) )
			.withNotes( event.getNotes( ) )
			.withSampleIndex( event.getSampleIndex( ) )
			.withScheduleId( event.getScheduleId( ) )
			.withSource( L2EventType.getForType( event.getType( ) ) )
			.withTimestamp( event.getTimestamp( ) )
			.build( );
	}

	private List<Marker> selectErrorMarkers( int datasetId, long lowerBound, long upperBound, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> groups, final List<Integer> scheduleIds )
	{
		// Epoch bounds are passed as they are; selectErrors converts them to logger time.
		final List<Error> errors = eventDao.selectErrors( datasetId, lowerBound, upperBound, limit, scheduleIds );
		// Only severity is checked for error markers; the groups argument is not used in this
		// select.
		return errors
			.stream( )
			.map( this::errorToMarker )
			.filter( m -> severities.contains( m.getMarkerSeverity( ) ) )
			.collect( Collectors.toList( ) )
			;
	}

	private List<Marker> selectErrorMarkers( final int datasetId, final int code, final Set<MarkerSeverity> severities, final List<Integer> scheduleIds )
	{
		// Errors are fetched by code only when ERROR is among the severities; groups are not
		// checked here.
		if( !severities.contains( MarkerSeverity.ERROR ) )
		{
			return Collections.emptyList( );
		}

		final List<Error> errors = eventDao.selectErrorsByCode( datasetId, code, scheduleIds );
		return errors
			.stream( )
			.map( this::errorToMarker )
			.collect( Collectors.toList( ) );
	}

	private List<Marker> selectEventMarkers( int datasetId, long lowerBound, long upperBound, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> groups, final List<Integer> scheduleIds )
	{
		// As in the error select, the bounds are passed here without epochToLogger. The codes are
		// narrowed by Marker.getEventCodes, and the results are filtered again by severity and
		// group after mapping.
		final List<Event> events = eventDao.selectEvents( datasetId, lowerBound, upperBound, Marker.getEventCodes( severities, groups ), limit, false, scheduleIds );
		return events
			.stream( )
			.map( this::eventToMarker )
			.filter( m -> severities.contains( m.getMarkerSeverity( ) ) )
			.filter( m -> groups.contains( m.getMarkerGroup( ) ) )
			.collect( Collectors.toList( ) )
			;
	}

	private List<Marker> selectEventMarkers( int datasetId, int code, Set<MarkerSeverity> severities, Set<MarkerGroup> groups, final List<Integer> scheduleIds )
	{
		// Unlike the range select, all events with the code are fetched first and only then
		// filtered by severity and group.
		final List<Event> events = eventDao.selectEvents( datasetId, code, scheduleIds );
		return events
			.stream( )
			.map( this::eventToMarker )
			.filter( m -> severities.contains( m.getMarkerSeverity( ) ) )
			.filter( m -> groups.contains( m.getMarkerGroup( ) ) )
			.collect( Collectors.toList( ) )
			;
	}

	private List<Marker> selectContiguousErrorMarkers( final int datasetId, final long lowerBound, final long upperBound, final long limit, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups, final Integer type )
	{
		// An empty group set, or severities without ERROR, returns a new empty list without
		// querying.
		if( !severities.contains( MarkerSeverity.ERROR ) || groups.isEmpty( ) ) {
			return new ArrayList<>( );
		}
		// Channel id 0 maps to -1, logger timestamps convert back to epoch, and the mapper yields
		// null for a marker whose severity was not requested.
		final RowMapper<Marker> mapper = rs -> {
			final Marker marker = MarkerBuilder.create( )
				.withChannelIndex( rs.getInt( "instrumentChannelId" ) == 0 ? -1 : rs.getInt( "instrumentChannelId" ) )
				.withSampleIndex( rs.getInt( "sampleIndex" ) )
				.withScheduleId( rs.getInt( "scheduleId" ) )
				.withSource( L2Error.getForInt( rs.getInt( "type" ) ) )
				.withTimestamp( loggerToEpoch( rs.getLong( "timestamp" ) ) )
				.build( );

			return severities.contains( marker.getMarkerSeverity( ) ) ? marker : null;
		};
		// A null type adds no clause; otherwise, e.g., type 12 gives AND type = 12.
		final String typeClause = type == null ? "" : String.format( "AND type = %s", type );
		// Error rows are those with isInstrumentError = 1, ordered by timestamp then type; LIMIT
		// applies in SQL before the mapper's severity check, so rows the mapper rejects still
		// count toward the limit.
		return getQueryRunner().fetch(
			mapper,
			String.format( Locale.ENGLISH, "SELECT * FROM event WHERE datasetId = %d AND isInstrumentError = 1 AND timestamp BETWEEN %d AND %d %s ORDER BY timestamp, type LIMIT %d\n"
				, datasetId , epochToLogger( lowerBound ) , epochToLogger( upperBound ) , typeClause , limit
			)
		);
	}

	private List<Marker> selectContiguousEventMarkers( final int datasetId, final long lowerBound, final long upperBound, final long limit, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups, final Integer type )
	{
		final RowMapper<Marker> mapper = rs -> {
			// The labelled block lets either failed check fall through to return null; a marker is
			// returned only when both its severity and its group were requested.
			accepted : {
				final Marker marker = MarkerBuilder.create( )
					.withChannelIndex( rs.getInt( "instrumentChannelId" ) == 0 ? -1 : rs.getInt( "instrumentChannelId" ) )
					.withNotes( rs.getString( "note" ) )
					.withSampleIndex( rs.getInt( "sampleIndex" ) )
					.withScheduleId( rs.getInt( "scheduleId" ) )
					.withSource( L2EventType.getForType( rs.getInt( "type" ) ) )
					.withTimestamp( loggerToEpoch( rs.getLong( "timestamp" ) ) )
					.build( );

				if( !severities.contains( marker.getMarkerSeverity( ) ) ) {
					break accepted;
				}
				if( !groups.contains( marker.getMarkerGroup( ) ) ) {
					break accepted;
				}

				return marker;
			}
			return null;
		};
		// When the code list is empty the type IN clause is dropped, so every non-error row in
		// range is read and filtered only by the mapper.
		final String codeList = Marker.getEventCodesString( severities, groups );
		final String typeClause = type == null ? "" : String.format( "AND type = %s", type );
		// Reads rows with isInstrumentError = 0, with the same ordering and limit rules as the
		// error query.
		return getQueryRunner().fetch(
			mapper,
			String.format( Locale.ENGLISH, "SELECT * FROM event WHERE datasetId = %d AND isInstrumentError = 0 AND %s timestamp BETWEEN %d AND %d %s ORDER BY timestamp, type LIMIT %d\n"
				, datasetId , ( codeList.isEmpty( ) ? "" : String.format( " type IN (%s) AND ", codeList ) ) , epochToLogger( lowerBound ) , epochToLogger( upperBound ) , typeClause , limit
			)
		);
	}

	/**
	 * Reached through selectMarkersByCode; empty severities or groups return an empty set, and the
	 * schedule filter passed on is always an empty list.
	 */
	private NavigableSet<Marker> selectMarkers( final int datasetId, final int code, final Set<MarkerSeverity> severities, final Set<MarkerGroup> groups ) {
		// early out?
		if( severities.isEmpty( ) || groups.isEmpty( ) )
		{
			return new TreeSet<>( );
		}

		// append errors and events
		final NavigableSet<Marker> markers = new TreeSet<>( );
		markers.addAll( selectErrorMarkers( datasetId, code, severities, Collections.emptyList( ) ) );
		markers.addAll( selectEventMarkers( datasetId, code, severities, groups, Collections.emptyList( ) ) );

		return markers;
	}

	private Event markerToEvent( Marker marker )
	{
		// The sample index is cast to int, the epoch timestamp is converted to logger time, and
		// the marker code becomes the event type.
		return EventBuilder.create( ).withChannelIndex( marker.getChannelIndex( ) ).withNotes( marker.getNotes( ) ).withSampleIndex( ( int )marker.getSampleIndex( ) ).withScheduleId( marker.getScheduleId( ) ).withType( marker.getCode( ) ).withTimestamp( epochToLogger( marker.getTimestamp( ) ) ).build( );
	}

	private List<Event> markersToEvents( final List<Marker> markers )
	{
		// Keeps markers that are not error sources; markersToErrors keeps the rest, so each marker
		// lands in exactly one of the two lists.
		return markers.stream( ).filter( Predicate.not( Marker::isErrorSource ) ).map( this::markerToEvent ).collect( Collectors.toList( ) );
	}

	private Error markerToError( final Marker marker )
	{
		// Same mapping as markerToEvent but without notes.
		return ErrorBuilder.create( )
			.withChannelIndex( marker.getChannelIndex( ) )
			.withSampleIndex( ( int )marker.getSampleIndex( ) )
			.withScheduleId( marker.getScheduleId( ) )
			.withType( marker.getCode( ) )
			.withTimestamp( epochToLogger( marker.getTimestamp( ) ) )
			.build( );
	}

	private List<Error> markersToErrors( final List<Marker> markers )
	{
		return markers.stream( ).filter( Marker::isErrorSource ).map( this::markerToError ).collect( Collectors.toList( ) );
	}
}
