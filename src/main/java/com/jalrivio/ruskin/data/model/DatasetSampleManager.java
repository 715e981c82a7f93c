/*
 * Presents a set of per-schedule sample managers, keyed by schedule id, as one dataset-wide sample
 * manager. Reads either ask every manager and merge the per-schedule samples into one, or look
 * only at enabled schedules and take the first, largest or smallest value. Changes such as breaks,
 * exclusions, cache rebuilds and time-range resets go to every manager, enabled or not. The shared
 * sample DAO answers counts, time ranges and closest-sample lookups for the whole dataset.
 * Selection is kept as an index or as a timestamp, depending on the model mode, and each setter
 * that changes it moves the chart cursor and posts a sample-selected event.
 */
package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.charting.Direction;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelSampleSelectedEvent;
import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.MultiScheduleCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jfree.data.Range;

public class DatasetSampleManager implements SampleManager {
	/**
	 * Keyed by schedule id. Results that use findFirst, such as the domain channel and the sample
	 * period, depend on the iteration order of the map passed in.
	 */
	private final Map<Integer, ScheduleSampleManager> managers;
	private final ISampleDao sampleDao;
	private final ChartViewService chartViewService;

	private final int datasetId;
	private final DatasetChartingModel model;
	private final SampleCalculator calculator;

	/**
	 * The currently selected sample index.
	 */
	private int selectedItemIndex = 1;

	/**
	 * The currently selected sample time.
	 */
	private long selectedTime = 1;

	/**
	 * Cached sample count for improved performance
	 */
	private int cachedSampleSize = -1;

	public DatasetSampleManager(DatasetChartingModel model, int datasetId, Map<Integer, ScheduleSampleManager> map, final ChartViewService chartViewService) {
		this.model = model;
		this.datasetId = datasetId;
		this.managers = map;
		// An empty map throws IllegalStateException, so at least one schedule manager is required;
		// the DAO comes from whichever manager the map yields first.
		this.sampleDao = map.values().stream().findFirst().orElseThrow(IllegalStateException::new).getSampleDao();
		this.chartViewService = chartViewService;

		// In Sailfish mode the cursor position is a timestamp; otherwise it is narrowed to an int
		// sample index, and the other selection field keeps its default of 1.
		if (model.useSailfish()) {
			this.selectedTime = chartViewService.getCursorPosition();
		} else {
			this.selectedItemIndex = (int)chartViewService.getCursorPosition();
		}

		// The calculator is handed this manager, so it is built after every other field has been
		// assigned.
		this.calculator = new SampleCalculator(this, model, model.getDataset());
	}

	@Override
	public void calculate(Collection<Sample> data) {
		// The given samples are replaced by merged dataset-wide samples, one for each distinct
		// sample index, before calculation; the false flag marks non-raw processing, unlike
		// calculateRaw.
		calculator.calculate(merge(data), false);
	}

	@Override
	public Sample calculate(Sample sample) {
		// A single sample is calculated by its own schedule's manager; an unknown schedule id
		// throws IllegalArgumentException.
		return getScheduleSampleManagerForId(sample.getScheduleId()).calculate(sample);
	}

	@Override
	public void calculateRaw(Collection<Sample> data) {
		calculator.calculate(merge(data), true);
	}

	@Override
	public Sample calculateRaw(Sample sample) {
		// Unlike the collection overload, the sample is not merged across schedules, and the same
		// instance is returned from the immutable list.
		List<Sample> data = List.of(sample);
		calculator.calculate(data, true);
		return data.get(0);
	}

	@Override
	public long getBreakLength() {
		// Returns the longest break among enabled schedules; for example, breaks of 500 and 2000
		// give 2000. With no enabled schedule it returns 0.
		return managers.values().stream()
			.filter(ScheduleSampleManager::isScheduleEnabled)
			.mapToLong(ScheduleSampleManager::getBreakLength)
			.max()
			.orElse(0);
	}

	@Override
	public SampleCache getCacheForTime(final double low, final double high, final double threshold, final boolean useBurst, final String dataTable, final int datasetId) {
		// Each schedule manager builds its own LRU cache for the same window, and the
		// multi-schedule cache combines them by schedule id.
		Map<Integer, LruCache> caches = managers.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getCacheForTime(low, high, threshold, useBurst, dataTable, datasetId)));

		return new MultiScheduleCache(model.getRskFile(), dataTable, datasetId, caches);
	}

	@Override
	public int getDomainChannel() {
		return managers.values().stream().filter(ScheduleSampleManager::isScheduleEnabled)
			.map(ScheduleSampleManager::getDomainChannel)
			.findFirst()
			.orElse(0);
	}

	@Override
	public NavigableSet<ComparableDateRange> getExclusions() {
		// Collects the exclusions of enabled schedules into a TreeSet, so ranges that compare as
		// equal collapse into one entry.
		return managers.values().stream()
			.filter(ScheduleSampleManager::isScheduleEnabled)
			.map(SampleManager::getExclusions)
			.flatMap(Collection::stream)
			.collect(Collectors.toCollection(TreeSet::new));
	}

	@Override
	public int getNumberOfSamples() {
		// -1 means the count has not been loaded. Only insertChartSampleIndex resets it;
		// insertSample and insertSamples leave the cached count as it is.
		if (cachedSampleSize == -1) {
			cachedSampleSize = sampleDao.getFullSampleCount(datasetId);
		}
		return cachedSampleSize;
	}

	@Override
	public Sample getSample(final int sampleIndex) {
		// Every manager is asked, disabled ones included, and the per-schedule samples for this
		// index are merged into one.
		return Sample.merge(managers.values().stream()
			.map(m -> m.getSample(sampleIndex))
			.collect(Collectors.toList()));
	}

	@Override
	public Sample getSample(final long timeStamp) {
		return Sample.merge(managers.values().stream()
			.map(m -> m.getSample(timeStamp))
			.collect(Collectors.toList()));
	}

	@Override
	public long getSamplePeriod() {
		// Takes the first enabled schedule's period in map order, or 1000 when none is enabled;
		// stepping in time mode uses the minimum instead.
		return managers.values().stream()
			.filter(ScheduleSampleManager::isScheduleEnabled)
			.map(ScheduleSampleManager::getSamplePeriod)
			.findFirst()
			.orElse(1000L);
	}

	@Override
	public int getSelectedSampleIndex() {
		return this.selectedItemIndex;
	}

	@Override
	public long getSelectedSampleIndexAsTime() {
		// An index of 0 or below maps to time 0 without querying the DAO.
		return selectedItemIndex > 0 ? indexToTime(selectedItemIndex) : 0;
	}

	@Override
	public Sample getSelectedSample() {
		List<Integer> visibleScheduleIds = getVisibleScheduleIds();
		// need to convert the current TimeStamp to a real one
		Sample sample = this.sampleDao.getClosestSample(visibleScheduleIds, this.model.isIndexedBased() ? getSelectedSampleIndexAsTime() : getSelectedTime());

		// The closest-sample lookup returns null when the visible schedules have no sample;
		// otherwise channel data is read at that sample's exact timestamp.
		if (sample == null) {
			return null;
		} else {
			return this.sampleDao.getChannelDataForTimestamp(visibleScheduleIds, sample.getTimestamp());
		}
	}

	@Override
	public long getSelectedTime() {
		return this.selectedTime;
	}

	@Override
	public Range getTimeRange() {
		return this.sampleDao.getFullTimeRange(this.datasetId);
	}

	@Override
	public long indexToTime(int idx) {
		return sampleDao.getTimeForIndex(this.datasetId, idx);
	}

	@Override
	public void insertBreak(final long start, final long end) {
		managers.values()
			.forEach(manager -> manager.insertBreak(start, end));
	}

	@Override
	public void insertBreaks(List<? extends Range> breaks) {
		managers.values()
			.forEach(manager -> manager.insertBreaks(breaks));
	}

	@Override
	public void insertCalibrationReferenceSamples(int referenceId, CalibrationReferenceCSVFile csv) {
		model.getRskFile().getDaoManager().getCalibrationSourceDao().insertSamples(referenceId, csv);
	}

	@Override
	public int insertChartSampleIndex(Sample sample) {
		this.cachedSampleSize = -1; // invalidate cached sample size
		return this.sampleDao.insertChartSampleIndex(sample);
	}

	@Override
	public void insertSample(final Sample sample) {
		getScheduleSampleManagerForId(sample.getScheduleId()).insertSample(sample);
	}

	@Override
	public void insertSamples(List<Sample> samples, boolean isWave) {
		// For each manager only the samples of its own schedule are passed, which can be an empty
		// list; samples whose schedule id is not in the map are dropped.
		if (samples.isEmpty()) {
			return;
		}
		managers
			.forEach((scheduleId, manager) -> manager.insertSamples(getSamplesForSchedule(samples, scheduleId), isWave));
	}

	@Override
	public void recalculateExclusions() {
		managers.values()
			.forEach(ScheduleSampleManager::recalculateExclusions);
	}

	@Override
	public void recreateCaches() {
		managers.values()
			.forEach(SampleManager::recreateCaches);
	}

	@Override
	public void recreateCaches(IProgressMonitor monitor) {
		managers.values()
			.forEach(manager -> manager.recreateCaches(monitor));
	}

	@Override
	public void reloadChannelIndices() {
		managers.values()
			.forEach(SampleManager::reloadChannelIndices);
	}

	@Override
	public void resetTimeRange() {
		managers.values()
			.forEach(SampleManager::resetTimeRange);
	}

	@Override
	public void resetTimeRange(ComparableDateRange domainRange) {
		managers.values()
			.forEach(manager -> manager.resetTimeRange(domainRange));
	}

	/**
	 * calculates the next sample time (after time)
	 * then finds the closest sample starting from the next timestamp
	 */
	@Override
	public void selectNextSample(Direction direction, int sampleIndexMultiplier) {
		List<Integer> visibleScheduleIds = getVisibleScheduleIds();
		// In index mode the selected index is first turned into a time, so both modes search from
		// a timestamp.
		long currentTimestamp = this.model.isIndexedBased() ? getSelectedSampleIndexAsTime() : getSelectedTime();

		if (model.isIndexedBased()) {
			// The step in samples is the direction's value times the multiplier.
			int sampleIncrement = direction.get() * sampleIndexMultiplier;

			Optional<Long> nextTimestamp = getNextTimestampForVisibleSchedules(visibleScheduleIds, currentTimestamp, sampleIncrement)
				.stream()
				.filter(timestamp -> timestamp != 0)
				.min((a, b) -> Long.compare(Math.abs(a - currentTimestamp), Math.abs(b - currentTimestamp)));

			if (nextTimestamp.isEmpty()) {
				// If no schedule can step, the selection jumps to the dataset's first or last
				// sample time, depending on the direction.
				nextTimestamp = getBoundaryTimestamp(direction, visibleScheduleIds);
			}

			// If even the boundary lookup is empty, as with no visible schedules, the closest
			// index to the current time is used and the selection stays put.
			this.setSelectedSampleIndex(sampleDao.getClosestSampleIdForTime(datasetId, nextTimestamp.orElse(currentTimestamp)));
		} else {
			// Time mode guesses the target from the shortest enabled period, then snaps to a real
			// sample. For example, with a current time of 5000, a period of 250, a multiplier of 4
			// and a direction value of 1, the guess is 6000.
			long guesstimatedTimestamp = currentTimestamp + (direction.get() * sampleIndexMultiplier * getMinimumSamplePeriod());

			Sample sample = sampleDao.getClosestSample(visibleScheduleIds, guesstimatedTimestamp);

			if (Objects.nonNull(sample)) {
				setSelectedTime(sample.getTimestamp());
			} else {
				// Falling back to the current time hits the equality check in setSelectedTime, so
				// no event is posted.
				setSelectedTime(currentTimestamp);
			}
		}
	}

	@Override
	public void setDomainChannel(int domainChannel) {
		managers.values().forEach(manager -> manager.setDomainChannel(domainChannel));
	}

	@Override
	public void setExclusions(NavigableSet<ComparableDateRange> exclusions) {
		managers.values().forEach(manager -> manager.setExclusions(exclusions));
	}

	/**
	 * Updates the selected sample index.
	 */
	@Override
	public void setSelectedSampleIndex(final int sampleIndex) {
		// Reselecting the same index does nothing: the cursor is not moved and no event is posted.
		// Clamping example: with 100 samples, a request of 150 gives 100 and a request of 0 gives
		// 1.
		if (sampleIndex == this.selectedItemIndex) {
			return;
		}

		// ensure we stay in range by limiting our selected index to the full sample count
		this.selectedItemIndex = Math.max(1, Math.min(sampleDao.getFullSampleCount(datasetId), sampleIndex));
		// passing the selected index in as the cursor position
		this.chartViewService.setCursorPosition(selectedItemIndex);

		// The event is posted only after the index and the cursor are updated, so listeners that
		// read this manager see the new selection.
		EventManager.sync(new DatasetChartingModelSampleSelectedEvent(model));
	}

	@Override
	public void setSelectedSampleIndexFromTime(final long timeStamp, boolean useBurst) {
		// Unlike setSelectedSampleIndex, there is no equality check and no clamp here; the DAO's
		// closest id among visible schedules is stored directly, and useBurst is not read.
		this.selectedItemIndex = sampleDao.getClosestSampleIdForTime(datasetId, getVisibleScheduleIds(), timeStamp);

		// passing the selected index in as the cursor position
		this.chartViewService.setCursorPosition(this.selectedItemIndex);

		EventManager.sync(new DatasetChartingModelSampleSelectedEvent(this.model));
	}

	@Override
	public void setSelectedTime(final long selectedTime) {
		if (selectedTime == this.selectedTime) {
			return;
		}

		// The requested time is snapped to the nearest sample of the visible schedules, when one exists.
		Sample closest = this.sampleDao.getClosestSample(getVisibleScheduleIds(), selectedTime);
		this.selectedTime = closest != null ? closest.getTimestamp() : selectedTime;
		// passing the time in as the cursor position
		this.chartViewService.setCursorPosition(this.selectedTime);

		EventManager.sync(new DatasetChartingModelSampleSelectedEvent(this.model));
	}



	/**
	 * Enabled schedule ids in map order; every selection lookup against the DAO is limited to
	 * these.
	 */
	protected List<Integer> getVisibleScheduleIds() {
		return managers.values().stream()
			.filter(ScheduleSampleManager::isScheduleEnabled)
			.map(ScheduleSampleManager::getScheduleId)
			.collect(Collectors.toList());
	}


	/**
	 * Backwards gives the earliest time at index 1, the first sample of any visible schedule;
	 * forwards gives the latest time at each schedule's sample count, its last index. An empty
	 * list gives an empty Optional.
	 */
	private Optional<Long> getBoundaryTimestamp(Direction direction, List<Integer> visibleScheduleIds) {
		if (direction.isBackwards()) {
			return visibleScheduleIds.stream()
				.map(scheduleId -> sampleDao.getTimeForIndex(datasetId, scheduleId, 1))
				.min(Long::compareTo);
		} else {
			return visibleScheduleIds.stream()
				.map(scheduleId -> sampleDao.getTimeForIndex(datasetId, scheduleId, (int) sampleDao.getSampleCount(datasetId, scheduleId)))
				.max(Long::compareTo);
		}
	}

	/**
	 * The shortest period is used so that a step does not jump past samples of the fastest enabled
	 * schedule; it is 1000 when none is enabled.
	 */
	private long getMinimumSamplePeriod() {
		return managers.values().stream()
			.filter(ScheduleSampleManager::isScheduleEnabled)
			.map(ScheduleSampleManager::getSamplePeriod)
			.min(Comparator.naturalOrder())
			.orElse(1000L);
	}

	private List<Long> getNextTimestampForVisibleSchedules(List<Integer> visibleSchedules, long currentTimestamp, int sampleIncrement) {
		if (model.isIndexedBased()) {
			// For each schedule, the sample id closest to the current time is offset by the
			// increment and turned back into a time.
			return visibleSchedules.stream()
				.map(scheduleId -> sampleDao.getTimeForIndex(datasetId, scheduleId, sampleIncrement + sampleDao.getClosestSampleIdForTime(datasetId, scheduleId, currentTimestamp)))
				.collect(Collectors.toList());
		} else {
			return visibleSchedules.stream()
				.map(scheduleId -> sampleDao.getNextSampleForTime(scheduleId, sampleIncrement + currentTimestamp).getTimestamp())
				.collect(Collectors.toList());
		}
	}

	private List<Sample> getSamplesForSchedule(Collection<Sample> data, int scheduleId) {
		return data.stream()
			.filter(s -> s.getScheduleId() == scheduleId)
			.collect(Collectors.toList());
	}

	private ScheduleSampleManager getScheduleSampleManagerForId(int scheduleId) {
		// The explicit check makes an unknown id fail with IllegalArgumentException instead of
		// returning a null manager.
		if (!managers.containsKey(scheduleId)) {
			throw new IllegalArgumentException("scheduleId not found");
		}
		return managers.get(scheduleId);
	}

	/**
	 * Samples that share an index collapse into one merged sample, kept in encounter order; for
	 * example, samples from schedules 1 and 2 at index 7 lead to a single getSample(7) call.
	 */
	private List<Sample> merge(Collection<Sample> data) {
		return data.stream()
			.map(Sample::getSampleIndex)
			.distinct()
			.map(this::getSample)
			.collect(Collectors.toList());
	}
}
