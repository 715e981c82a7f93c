package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

/**
 * Interface representing a data access object for storing and retrieving data about markers.
 */
public interface IMarkerDao {

	/**
	 * Counts markers of a single severity within the given groups.
	 */
	int getMarkerCount(int run, MarkerSeverity severity, Set<MarkerGroup> groups);

	/**
	 * Default row cap for the ranged selectMarkers queries that take a limit.
	 */
	long DEFAULT_LIMIT = 10000;
	boolean validate();
	boolean validate(boolean fullValidation);

	void insertMarkers(int run, List<Marker> markers);

    NavigableSet<Marker> selectMarkers(int run, Set<MarkerSeverity> severities, Set<MarkerGroup> groups);

	NavigableSet<Marker> selectMarkersByCode(int run, int code, MarkerSeverity severity, Set<MarkerGroup> groups);
	List<Map.Entry<Marker,Integer>> getMarkerCodesWithCount(int run, MarkerSeverity severity, EnumSet<MarkerGroup> userGroups);

	/**
	 * This overload returns a List of the markers of one type, read without downsampling.
	 */
	List<Marker> selectMarkers(int run, long startTimestamp, long endTimestamp, long limit, MarkerSeverity severity, Set<MarkerGroup> userGroups, int type);
    NavigableSet<Marker> selectMarkers(int run, long timestamp, Set<MarkerSeverity> severities, Set<MarkerGroup> groups);
    NavigableSet<Marker> selectMarkers(int run, long startTimestamp, long endTimestamp, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> groups);
    NavigableSet<Marker> selectMarkers(int run, long startTimestamp, long endTimestamp, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> groups, List<Integer> scheduleIds);
    /**
     * With downsample false, the first limit rows in the range are read rather than a thinned set.
     */
    NavigableSet<Marker> selectMarkers(int run, long startTimestamp, long endTimestamp, long limit, Set<MarkerSeverity> severities, Set<MarkerGroup> groups, boolean downsample);

    NavigableSet<Marker> selectMarkers(int runId, long timestamp);


}
