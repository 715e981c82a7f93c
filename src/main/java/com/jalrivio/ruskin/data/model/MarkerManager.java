package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelMarkerSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelMarkersChangedEvent;
import com.jalrivio.ruskin.data.gen4.oph.OpHErrorSuppressionPolicy;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Manages marker-specific aspects of the data model.
 *
 */
public class MarkerManager  {

	/**
	 * Keeps the dataset's markers, filtered by severity, by marker group (which depends on the
	 * runtime role) and by channel and schedule visibility.
	 */
	private static final Logger LOG = Logger.getLogger(MarkerManager.class);

	private final NavigableSet<Marker> markers = new TreeSet<>();
	private final EnumSet<MarkerSeverity> severities = EnumSet.allOf(MarkerSeverity.class);
	/**
	 * User markers are always included; other groups are added in the constructor based on the
	 * runtime role.
	 */
	private final EnumSet<MarkerGroup> groups = EnumSet.of(MarkerGroup.USER);

	private final DatasetChartingModel datasetChartingModel;
	private final int datasetId;
	private final IMarkerDao markerDao;

	/**
	 * The currently selected <code>Marker</code>.
	 */
	private Marker selected = null;

	private Boolean isOpHDataset;

	public MarkerManager(final DatasetChartingModel datasetChartingModel, final IMarkerDao markerDao, final ChartViewService chartViewPersistenceService) {
		this.datasetChartingModel = datasetChartingModel;
		this.datasetId = datasetChartingModel.getDataset().getId();
		this.markerDao = markerDao;

		try {
			// Factory and developer roles get calibration + factory markers, developers also development markers
			final boolean isFactory = RuntimeOptions.isFactory();
			final boolean isDeveloper = RuntimeOptions.isDeveloper();
			if (isFactory || isDeveloper) {
				// Only this instance field gets CALIBRATION. The DAO queries use
				// getAppropriateMarkerGroups, which never includes it.
				this.groups.add(MarkerGroup.CALIBRATION);
				this.groups.add(MarkerGroup.FACTORY);
			}
			if (isDeveloper) {
				this.groups.add(MarkerGroup.DEVELOPMENT);
			}

			// keep only the severities the chart view shows
			this.severities.removeIf(s -> !chartViewPersistenceService.getMarkerVisible(s));

			this.setMarkers(this.getFilteredMarkers());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			this.markers.clear();
		}
	}

	public void addMarkerFilter(final MarkerSeverity filter) {
		this.severities.add(filter);
		this.setMarkers(this.getFilteredMarkers());
	}

	private List<Integer> getActiveScheduleIds() {
		return datasetChartingModel.getActiveScheduleIds();
	}

	public Set<MarkerGroup> getAppropriateMarkerGroups() {
		// A new set is built on each call from the runtime options. It is separate from the groups
		// field.
		final Set<MarkerGroup> groups = EnumSet.of(MarkerGroup.USER);
		if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
			groups.add(MarkerGroup.FACTORY);
		}
		if (RuntimeOptions.isDeveloper()) {
			groups.add(MarkerGroup.DEVELOPMENT);
		}
		return groups;
	}

	private Set<Marker> getFilteredMarkers() {
		final Set<Marker> markers = getMarkersBySeverity(this.severities);
		if (markers == null) {
			return Collections.emptySet();
		}

		return getMarkersByChannelVisibility(markers);
	}

	private Set<Marker> getMarkersByChannelVisibility(Set<Marker> markers) {
		markers = suppressOpHDataErrors(markers);
		if (datasetChartingModel.getActiveChannelMap().isEmpty()) {
			return markers;
		}

		if (datasetChartingModel.isAllChannelsDeactive()) {
			// With every channel inactive, only markers not tied to a channel (index -1) remain.
			return markers.stream().filter(m -> m.getChannelIndex() == -1)
				.collect(Collectors.toSet());
		}

		if (datasetChartingModel.hasDeactiveChannels()) {
			return markers.stream().
				filter(m -> m.getChannelIndex() == -1 || (datasetChartingModel.isChannelActive(m.getChannelIndex())))
				.collect(Collectors.toSet());
		}

		return markers;
	}

	private Set<Marker> suppressOpHDataErrors(Set<Marker> markers) {
		if (!isOpHDataset()) {
			return markers;
		} else {
			return markers.stream()
				.filter(m -> !m.isErrorSource() || !OpHErrorSuppressionPolicy.isSuppressed(L2Error.getForInt(m.getCode())))
				.collect(Collectors.toSet());
		}
	}

	private boolean isOpHDataset() {
		// The result is computed once and then cached, because the channel set is taken as fixed
		// for the life of this manager.
		if (isOpHDataset == null) {
			isOpHDataset = datasetChartingModel.getDataset().getFirstChannel(L2RuskinChannel::isCodaOpHChannel) != null;
		}
		return isOpHDataset;
	}

	private Set<Marker> getMarkersBySeverity(EnumSet<MarkerSeverity> severityFilter) {
		return markerDao.selectMarkers(datasetId, severityFilter, getAppropriateMarkerGroups());
	}


	/**
	 *
	 * @param limit the max number of markers to return
	 * @return A {@code NavigableSet} of {@code Marker} objects which represent the filtered markers in the given time range
	 */
	public NavigableSet<Marker> getFilteredMarkers(long start, long end, long limit) {
		NavigableSet<Marker> markers = markerDao.selectMarkers(datasetId, start, end, limit, severities, getAppropriateMarkerGroups(), getActiveScheduleIds());
		if (markers == null) {
			return Collections.emptyNavigableSet();
		}

		return new TreeSet<>(getMarkersByChannelVisibility(markers));
	}

	public NavigableSet<Marker> getContiguousBlockFilteredMarkers(long start, long end, long limit) {
		// The trailing false argument, unlike getFilteredMarkers, does not restrict the query to
		// active schedule ids.
		NavigableSet<Marker> markers = markerDao.selectMarkers(datasetId, start, end, limit, severities, getAppropriateMarkerGroups(), false);
		if (markers == null) {
			return Collections.emptyNavigableSet();
		}

		return new TreeSet<>(getMarkersByChannelVisibility(markers));
	}

	/**
	 *
	 * @return A <code>long</code> which indicates count of markers that passed the filter of the given severity.
	 */
	public long getMarkerFilteredCount(final MarkerSeverity severity) {
		return this.markerDao.getMarkerCount(this.datasetId, severity, this.getAppropriateMarkerGroups());
	}

	/**
	 *
	 * @return An <b>unmodifiable</b> {@code NavigableSet} of the currently held {@code Marker} objects.
	 */
	public NavigableSet<Marker> getMarkers() {
		return Collections.unmodifiableNavigableSet((markers == null) ? new TreeSet<>() : markers);
	}

	public NavigableSet<Marker> getMarkers(final long time) {
		return this.markerDao.selectMarkers(this.datasetId, time);
	}

	public Marker getNext(Marker marker) {
		// Next searches at most 10000 markers; previous searches in blocks of 10000 markers. The start and end
		// bounds include the marker's own timestamp, so higher and lower still return a neighbour
		// even when timestamps are equal.
		NavigableSet<Marker> markers = getContiguousBlockFilteredMarkers(marker.getTimestamp(), TimeUtils.MAXIMUM_RANGE, 10000L);
		return markers.higher(marker);
	}

	public Marker getPrevious(Marker marker) {
		long start = TimeUtils.MINIMUM_RANGE;
		Marker previous = null;
		while (true) {
			NavigableSet<Marker> raw = markerDao.selectMarkers(datasetId, start, marker.getTimestamp(), 10000L, severities, getAppropriateMarkerGroups(), false);
			if (raw == null || raw.isEmpty()) {
				break;
			}
			Marker candidate = new TreeSet<>(getMarkersByChannelVisibility(raw)).lower(marker);
			if (candidate != null) {
				previous = candidate;
			}
			if (raw.size() < 10000L) {
				break;
			}
			// Errors and events are capped separately, so only up to the 10000th marker is the
			// block known to be complete.
			long next = raw.stream().skip(10000L - 1).findFirst().get().getTimestamp();
			if (next <= start) {
				break;
			}
			start = next;
		}
		return previous;
	}

	/**
	 * @return the selected
	 */
	public Marker getSelected() {
		return selected;
	}

	/**
	 *
	 * @return {@code true} if next exists {@code false} if next not exists.
	 */
	public boolean hasNext(final Marker marker) {
		if (getNext(marker) != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 *
	 * @return {@code true} if previous exists {@code false} if previous not exists.
	 */
	public boolean hasPrevious(Marker marker) {
		if (getPrevious(marker) != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public void insertMarkers(final List<Marker> toInsert) {
		this.markerDao.insertMarkers(this.datasetId, toInsert);
		// Inserted markers are added without any filtering and without a changed event, so they
		// may not match the current filters until the next setMarkers.
		this.markers.addAll(toInsert);
	}

	/**
	 * Returns a boolean which indicates whether the specified marker severity is filtered.
	 *
	 * @return <code>true</code> or <code>false</code> depending on the state of the <code>MarkerFilter</code> for the specified marker severity.
	 */
	public boolean isMarkerFilteredOn(final MarkerSeverity severity) {
		return this.severities.contains(severity);
	}

	public boolean isVisible(Marker marker) {
		boolean visible = isMarkerFilteredOn(marker.getMarkerSeverity());

		// For single-schedule datasets only the severity filter decides visibility.
		if (datasetChartingModel.getDataset().hasMultiScheduleSchema()) {
			// For multi-schedule datasets only display markers for enabled schedules
			// or markers with the default schedule id
			visible = visible && isActive(marker);
		}
		return visible;
	}

	public void removeMarkerFilter(final MarkerSeverity filter) {
		this.severities.remove(filter);
		this.setMarkers(this.getFilteredMarkers());
	}

	public void setMarkers(final Collection<Marker> newMarkers) {
		this.markers.clear();
		this.markers.addAll(newMarkers);
		EventManager.sync(new DatasetChartingModelMarkersChangedEvent(this.datasetChartingModel));
	}

	public void setSelected(final Marker selected) {
		this.selected = selected;
		if (selected == null) {
			return;
		}
		// The selected marker is forced into the held set even when the current filters would
		// exclude it.
		markers.add(selected);
		EventManager.sync(new DatasetChartingModelMarkerSelectedEvent(this.datasetChartingModel));
	}

	private boolean isActive(Marker marker) {
		if (marker.hasDefaultScheduleId() || datasetChartingModel.isScheduleEnabled(marker.getScheduleId())) {
			return true;
		}
		return false;
	}
}
