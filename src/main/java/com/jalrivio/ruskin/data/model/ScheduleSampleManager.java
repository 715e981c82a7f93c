package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.charting.Direction;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSampleSelectedEvent;
import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.dao.SailfishSampleDao;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.data.Range;

public class ScheduleSampleManager implements SampleManager {
	
	/** The default schedule ID. */
	private final static int DEFAULT_SCHEDULE_ID = 1;
	
	/* The cache keys. */
	private static final long[] CACHE_KEYS = { 10000L, 1000L, 100L, 10L, 1L };

	/** The upper and lower time bounds for the chart view. */
	private ComparableDateRange timeRange = null;
	/** The channel used by the domain axis. */
	private volatile int domainChannel = 0;
	/** The index of the currently selected sample. */
	private volatile int selectedIndex = -1;
	/** The timestamp of the currently selected sample. */
	private volatile long selectedTime = -1L;

	/** The sample period. */
	private final long samplePeriod;
	/** The collection of channel names to use for each sample cache. */
	private Map<Long, String> caches;
	/** The set of disabled regions within the dataset. */
	private NavigableSet<ComparableDateRange> exclusions;
	
	/** The sample dao. */
	private final ISampleDao sampleDao;
	/** The main table for this instance. */
	private final String dataTable;	
	/** The dataset ID to which this instance contains samples. */
	private final int datasetId;
	/** The dataset schedule ID to which this instance contains samples. */
	private final int scheduleId;
	
	/** The charting model to which this instance contains samples. */
	private final DatasetChartingModel model;
	/** The RSK dataset to which this instance contains samples. */
	private final RSKDataset dataset;	
	/** The RSK file to which this instance contains samples. */
	private final RskFile rskFile;
	
	/** The SampleCalculator used to calculate samples. */
	private final SampleCalculator calculator;
	/** The chart view service holding the domain channel and cursor position. */
	private final ChartViewService chartViewService;
	/**
	 * Creates a new ScheduleSampleManager that contains samples for the specified model and sets up the relevant
	 * caches.
	 * @param model
	 * 		The {@link DatasetChartingModel} containing the samples
	 * @param dataset
	 * 		The {@link RSKDataset} from which the samples have been taken
	 * @param sampleDao
	 * 		The {@link ISampleDao} used to access the samples
	 * @param cv
	 * 		the chart view service
	 */
	public ScheduleSampleManager(DatasetChartingModel model, RSKDataset dataset, ISampleDao sampleDao, ChartViewService cv) {
		// Schedule 1 is the default when no schedule is given.
		this(model, dataset, ScheduleSampleManager.DEFAULT_SCHEDULE_ID, sampleDao, cv);
	}
	
	/**
	 * Creates a new ScheduleSampleManager that contains samples for the specified model and sets up the relevant
	 * caches.
	 * @param model
	 * 		The {@link DatasetChartingModel} containing the samples
	 * @param dataset
	 * 		The {@link RSKDataset} from which the samples have been taken
	 * @param scheduleId
	 * 		The {@code int} ID of the containing schedule
	 * @param sampleDao
	 * 		The {@link ISampleDao} used to access the samples
	 * @param cv
	 * 		the chart view service
	 */
	public ScheduleSampleManager(DatasetChartingModel model, RSKDataset dataset, int scheduleId, ISampleDao sampleDao, ChartViewService cv) {
		this.model = model;
		this.chartViewService = cv;
		this.dataset = dataset;
		this.dataTable = dataset.getDataTable();
		this.datasetId = dataset.getId();
		this.scheduleId = scheduleId;
		this.rskFile = model.getRskFile();
		this.sampleDao = sampleDao;
		this.samplePeriod = sampleDao.getSamplePeriod(scheduleId);
		
		// Calculate and store extra information for this dataset.
		this.recalculateExclusions();
		// Maps a sampling factor, as in CACHE_KEYS, or -1 for burst, to a cache table name.
		// insertSamples refreshes it because inserts can add cache tables.
		this.caches = LruCache.getCacheNames(sampleDao, this.dataTable);
		this.domainChannel = cv.getDomainChannel();
		// The service's cursor position means a sample index for index-based models and a
		// timestamp otherwise. Only the matching field is set, and the other keeps -1.
		if (model.isIndexedBased()) {
			this.selectedIndex = (int) cv.getCursorPosition();
		} else {
			this.selectedTime = cv.getCursorPosition();
		}
		
		// Create a calculator for samples.
		this.calculator = new SampleCalculator(this, model, dataset);
	}
	
	/* ***************************************************************
	 * * * * * * * * * *   P U B L I C   M E T H O D S   * * * * * * * * *
	 * *************************************************************** */
	
	@Override
	public void calculate(Collection<Sample> data) {
		this.calculator.calculate(data, false);
	}
	
	@Override
	public Sample calculate(Sample sample) {
		return this.calculate(sample, false);
	}
	
	/**
	 * Calculate calibrated channel values for a given sample.
	 * @param sample
	 * 		The sample to calculate data for.
	 * @param forceRaw
	 * 		forces the method to forcibly calculate the raw (uncalibrated) data
	 * @return
	 * 		The calibrated sample.
	 */
	public Sample calculate (Sample sample, boolean forceRaw) {
		// Arrays.asList gives a fixed-size list that still permits set. The result is read back
		// from slot 0 in case the calculator replaced the element.
		List<Sample> list = Arrays.asList(sample);
		this.calculator.calculate(list, forceRaw);
		return list.get(0);
	}

	@Override
	public void calculateRaw(Collection<Sample> data) {
		this.calculator.calculate(data, true);		
	}

	@Override
	public Sample calculateRaw(Sample sample) {
		return this.calculate(sample, true);		
	}
	
	/**
	 * Expands the time range to include the specified timestamp.
	 * @param timestamp
	 * 		The timestamp to expand to
	 */
	public void expandTimeRange(long timestamp) {
		// With a null range, JFreeChart's expandToInclude yields a zero-width range at the
		// timestamp, so the first expansion starts a new range.
		timeRange = new ComparableDateRange(Range.expandToInclude(timeRange, timestamp));
	}
	
	/**
	 * Expands the time range to include the specified timestamps.
	 * @param timestamp1
	 * 		The first timestamp to expand to
	 * @param timestamp2
	 * 		The second timestamp to expand to
	 */
	public void expandTimeRange(long timestamp1, long timestamp2) {
		timeRange = new ComparableDateRange(Range.expandToInclude(Range.expandToInclude(timeRange, timestamp1), timestamp2));
	}
	
	@Override
	public final long getBreakLength() {
		return this.sampleDao.getBreakLength(datasetId, scheduleId);
	}
	
	@Override
	public LruCache getCacheForTime(double low, double high, double threshold, boolean burst, String table, int datasetId) {
		// Burst data
		if (burst && this.caches.containsKey(-1L)) {
			return LruCache.getInstance(this.getRskFile(), "burstData", datasetId);
		}
		// The bounds are truncated to long before counting, so fractional chart coordinates are
		// dropped.
		double sampleCount = getSampleCount(table, scheduleId, (long) low, (long) high);
		// Use the coarsest cache that still leaves more than 4096 samples
		for (long cacheSampling : CACHE_KEYS) {
			// CACHE_KEYS runs from coarsest to finest, so this picks the coarsest cache that still
			// leaves more than 4096 points in view. For example, 5,000,000 samples gives 500 at
			// key 10000, which fails, then 5000 at key 1000, which passes and uses the 1000 cache.
			// A key is skipped if no cache table for it exists.
			if ((sampleCount / cacheSampling) > 1024 * 4 && this.caches.containsKey(cacheSampling)) {
				return LruCache.getInstance(this.getRskFile(), caches.get(cacheSampling), datasetId, scheduleId);
			}
		}
		// When no cache qualifies, for example with 4096 or fewer samples in range, the
		// full-resolution table is read directly.
		return LruCache.getInstance(this.getRskFile(), table, datasetId, scheduleId);
	}
	
	@Override
	public int getDomainChannel() {
		return this.domainChannel;
	}

	@Override
	public NavigableSet<ComparableDateRange> getExclusions() {
		return this.exclusions;
	}	
	
	@Override
	public int getNumberOfSamples() {
		return getNumberOfSamples(false);
	}
	
	@Override
	public Sample getFirstSample() {
		return this.sampleDao.getFirstSample();
	}
	
	@Override
	public Sample getSample(int index) {
		return this.sampleDao.getSampleByIndex(this.datasetId, this.scheduleId, index);
	}
	
	@Override
	public Sample getSample(long timestamp) {
		return this.sampleDao.getSampleByTimestamp(this.datasetId, this.scheduleId, timestamp);
	}
	
	/**
	 * Returns the {@link ISampleDao} instance in use.
	 * @return
	 * 		The {@link ISampleDao} instance in use.
	 */
	public ISampleDao getSampleDao() {
		return this.sampleDao;
	}	
	
	@Override
	public long getSamplePeriod() {
		return this.samplePeriod;
	}
	
	@Override
	public Sample getSelectedSample() {
		return this.model.isIndexedBased() ? this.getSample(this.getSelectedSampleIndex()) : this.getSample(this.getSelectedTime());		
	}
	
	@Override
	public int getSelectedSampleIndex() {
		return this.selectedIndex;
	}
	
	@Override
	public long getSelectedSampleIndexAsTime() {
		// This assumes the selected index resolves to a stored sample. A missing sample makes
		// getTimestamp fail.
		return this.getSample(this.getSelectedSampleIndex()).getTimestamp();
	}
	
	@Override
	public long getSelectedTime() {
		return this.selectedTime;
	}
	
	@Override
	public ComparableDateRange getTimeRange() {
		// The range is loaded lazily and cached. resetTimeRange() clears it, so the next call
		// reloads it from the dao.
		this.timeRange = this.timeRange == null ? this.sampleDao.getTimeRange(this.datasetId, this.scheduleId) : this.timeRange;
		return this.timeRange;
	}
	
	@Override
	public long indexToTime(int index) {
		// The index is clamped into 1..sample count. With no samples the bound becomes 1, and a
		// missing sample yields timestamp 0.
		Sample s = this.sampleDao.getSampleById(this.datasetId, this.scheduleId, Math.max(1, Math.min(getNumberOfSamples(model.useBurst()), index)));
		return s != null ? s.getTimestamp() : 0L;
	}
	
	@Override
	public void insertBreak(long start, long end) {
		this.sampleDao.insertBreak(this.datasetId, this.scheduleId, start, end);
		// This reloads only the schedule's own exclusions from the dao. Regional exclusions and
		// merging are applied only by recalculateExclusions.
		this.exclusions = this.sampleDao.getExclusions(this.datasetId, this.scheduleId);
	}
	
	@Override
	public void insertBreaks(List<? extends Range> breaks) {
		this.sampleDao.insertBreaks(this.datasetId, this.scheduleId, breaks);
		this.exclusions = this.sampleDao.getExclusions(this.datasetId, this.scheduleId);		
	}
	
	@Override
	public void insertCalibrationReferenceSamples(int calId, CalibrationReferenceCSVFile file) {
		this.dataset.getRskFile().getDaoManager().getCalibrationSourceDao().insertSamples(calId, file);
	}
	
	@Override
	public void insertSample(Sample sample) {
		this.sampleDao.insertSample(this.datasetId, this.scheduleId, sample);
	}
	
	@Override
	public void insertSamples(List<Sample> samples, boolean useBurst) {
		this.sampleDao.insertSamples(this.datasetId, this.scheduleId, samples, useBurst);
		this.caches = LruCache.getCacheNames(this.sampleDao, this.dataTable);
	}
	
	@Override
	public void recalculateExclusions() {
		// Obtains the schedule's exclusions
		NavigableSet<ComparableDateRange> _exclusions = new TreeSet<>();
		_exclusions.addAll(sampleDao.getExclusions(this.datasetId, this.scheduleId));

		// And appends the regional exclusions to them
		_exclusions.addAll(dataset.getRskFile().getDaoManager().getRegionDao().getExclusions(dataset.getId()));
		// Consolidates overlapping and adjacent ranges
		NavigableSet<ComparableDateRange> finalizedExclusions = new TreeSet<>();
		// The merge relies on ranges arriving in ascending order. Ranges that compare equal have
		// already collapsed into one in the TreeSet.
		Iterator<ComparableDateRange> i = _exclusions.stream().sorted().iterator();
		ComparableDateRange previous = null;
		
		while (i.hasNext()) {
			ComparableDateRange current = i.next();
			// If the first element, store and skip loop
			if (previous == null) {
				previous = current;
				continue;
			}			
			// Skip ranges that end within the previous one
			if (previous.getUpperBound() >= current.getUpperBound()) {
				continue;
			}			
			// If the two intervals overlap or are adjacent, extend the range.
			if (previous.getUpperBound() >= current.getLowerBound()) {
				previous = new ComparableDateRange(previous.getLowerBound(), current.getUpperBound());
				
			} else {
				// Otherwise, store in TreeSet
				finalizedExclusions.add(previous);
				previous = current;
			}
		}
		// Store final element if not null
		if (previous != null) {
			finalizedExclusions.add(previous);
		}
		// Callers get a read-only view. Changes must go through setExclusions or a recalculation.
		this.exclusions = Collections.unmodifiableNavigableSet(finalizedExclusions);		
	}
	
	@Override
	public void recreateCaches() {
		recreateCaches(new NullProgressMonitor());
	}
	
	@Override
	public void recreateCaches(IProgressMonitor pm) {
		try {
			this.sampleDao.validateData(true, pm);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers higher up can see the cancellation. The
			// method itself returns normally.
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void reloadChannelIndices() {
		this.sampleDao.reloadChannelIndices();		
	}
	
	@Override
	public void resetTimeRange() {
		this.timeRange = null;
	}
	
	@Override
	public void resetTimeRange(ComparableDateRange range) {
		this.timeRange = range;
	}
		
	@Override
	public void selectNextSample(Direction dir, int jump) {
		if (model.isIndexedBased()) {
			// The resulting index is clamped by setSelectedSampleIndex, so jumping past either end
			// lands on a boundary sample.
			setSelectedSampleIndex(this.getSelectedSampleIndex() + dir.get() * jump);			
		} else {
			// In time mode, stepping moves by a number of samples as resolved by the dao, not by a
			// fixed time offset. dir.get() gives the sign.
			setSelectedTime(sampleDao.getTimestampOffsetBySamples(this.scheduleId, selectedTime, dir.get() * jump));
		}
	}
	
	@Override
	public void setDomainChannel(int id) {
		this.domainChannel = id;
		// The local copy and the chart view service are kept in step so a later instance starts
		// from the same domain channel.
		chartViewService.setDomainChannel(id);
	}
	
	@Override
	public void setExclusions (NavigableSet<ComparableDateRange> exclusions) {
		// The given set is stored as is, without merging with regional exclusions and without
		// wrapping it as read-only.
		this.exclusions = exclusions;
	}
	
	@Override
	public void setSelectedSampleIndex(int value) {
		
		// Re-selecting the current index returns early and fires no selection event.
		if (value == this.selectedIndex) {
			return ;
		}
		// A negative request selects index 1 and fires the event, but leaves the chart cursor
		// where it was.
		if (value < 0) {
			this.selectedIndex = 1;
			EventManager.sync(new DatasetChartingModelSampleSelectedEvent(this.model));
			return ;
		}
		// The value is clamped to the stored sample count, then raised to at least 1, so the
		// selection stays within 1..count. For example, 800 with 500 samples gives 500, and 0
		// gives 1.
		value = (int) Math.max(-1L, Math.min(sampleDao.getSampleCount(datasetId,  scheduleId), value));
		this.selectedIndex = Math.max(1, value);
		chartViewService.setCursorPosition(this.selectedIndex);
		EventManager.sync(new DatasetChartingModelSampleSelectedEvent(this.model));
	}
	
	@Override
	public void setSelectedTime(long time) {
		if (time == this.selectedTime) {
			return ;
		}
		if (sampleDao instanceof SailfishSampleDao){
			// For this dao the requested time snaps to the timestamp of the nearest stored sample.
			// Other daos keep the raw time, only floored at 1.
			selectedTime = ((SailfishSampleDao)sampleDao).getClosestSample(List.of(scheduleId), time).getTimestamp();
		} else {		
			// Times below 1 are raised to 1, keeping the selection above the unset marker -1.
			this.selectedTime = Math.max(1, time);
		}
		// The cursor is updated before the event, so listeners read the new position from the
		// service.
		chartViewService.setCursorPosition(this.selectedTime);
		EventManager.sync(new DatasetChartingModelSampleSelectedEvent(this.model));
	}
	
	/**
	 * Sets the selected sample index using the provided timestamp, looking it up in the non-burst table.
	 * @param time
	 *      The timestamp to use
	 */
	public void setSelectedSampleIndexFromTime(long time) {
		this.setSelectedSampleIndexFromTime(time, false);
	}
	
	@Override
	public void setSelectedSampleIndexFromTime(long time, boolean useBurst) {
		if (model.isIndexedBased()) {
			setSelectedSampleIndex(this.dataset.getRskFile().getDaoManager().getSampleDao(useBurst, this.dataTable)
					.getClosestSampleIdForTime(this.datasetId, this.scheduleId, time));
		} else {
			setSelectedTime(time);		
		}
	}
	
	/* ***************************************************************
	 * * * * * * * * *  P R O T E C T E D   M E T H O D S  * * * * * * *
	 * *************************************************************** */

	/**
	 * Gets the ID of the schedule to which these samples are associated.
	 * @return
	 * 		The {@code int} schedule identifier.
	 */
	protected int getScheduleId() {
		return this.scheduleId;
	}
	
	/**
	 * Returns whether the schedule is enabled or not.
	 * @return
	 * 		{@code true} if the associated schedule is enabled, {@code false} if not (or it cannot be found).
	 */
	protected boolean isScheduleEnabled() {
		return this.model.isScheduleEnabled(this.scheduleId);
	}	
	
	/* ***************************************************************
	 * * * * * * * * * * * *  P R I V A T E   M E T H O D S  * * * * * * * * * 
	 * *************************************************************** */
	
	/**
	 * Gets the number of samples in this dataset schedule.
	 * @param useBurst
	 * 		Not used; the count is always taken from the sample dao in use.
	 * @return
	 * 		The number of samples in this dataset schedule.
	 */
	private int getNumberOfSamples(boolean useBurst) {
		return (int) this.sampleDao.getSampleCount(this.datasetId, this.scheduleId);
	}
	/**
	 * Returns the RSK file associated with this instance.
	 * @return
	 * 		The RSK file associated with this instance.
	 */
	private RskFile getRskFile() {
		return this.rskFile;
	}
	
	/**
	 * Returns the number of samples between the given start and end points.
	 * @param channelTable
	 * 		The channel table (not used)
	 * @param handle
	 * 		The schedule ID
	 * @param indexStart
	 * 		The start point
	 * @param indexEnd
	 * 		The end point
	 * @return
	 * 		The number of samples between the given start and end points.
	 */
	private double getSampleCount(String channelTable, int handle, long indexStart, long indexEnd) {
		if (rskFile.isIndexedBased()) {
			int start = sampleDao.getSmallestSampleIdForTime(datasetId, handle, indexStart);
			int end = sampleDao.getLargestSampleIdForTime(datasetId, handle, indexEnd);
			return end - start;
		}
		return sampleDao.getSampleCount(datasetId, handle, indexStart, indexEnd);
	}
}
