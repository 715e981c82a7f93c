package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.EngineeredSample;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A collection of data samples from a Ruskin data set that can be queried by channel index,
 * sample index (or position), or timestamp.
 */
public class CalibrationSampleStore {

    /** Logging object. */
    private static final Logger LOG = Logger.getLogger(CalibrationSampleStore.class);

    /**
     * Number of samples to load from an RSK file in a single query.
     */
    protected static final int PAGE_SIZE = 4096;

    /**
     * Maximum number of sample pages to keep in memory
     */
    protected static final int MAXIMUM_PAGES = 4;

    /**
     * Simple LRU cache implementation that automatically evicts the least recently used page
     * once the cache holds more than the maximum number of pages.
     */
    private static final class PageCache extends LinkedHashMap<Integer, EngineeredSample[]> {
        private static final long serialVersionUID = 1L;

        private PageCache() {
            // The third argument turns on access order, so get() as well as put() moves a page to
            // the newest end; with insertion order the cache would evict by load age instead.
            super(MAXIMUM_PAGES, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, EngineeredSample[]> eldest) {
            // Runs after each put, so the map briefly holds MAXIMUM_PAGES + 1 entries before the
            // eldest is dropped, leaving at most 4 pages (16384 samples).
            if (size() > MAXIMUM_PAGES) {
                return true;
            }
            return false;
        }
    }

    /**
     * Data set from which the samples are being retrieved
     */
    private final RSKDataset dataset;

    /**
     * Pages of engineered samples. The actual data is loaded from the data set being
     * processed by loadPage(int) and maintained via LRU cache
     */
    private final Map<Integer, EngineeredSample[]> pages = new PageCache();

    /**
     * Channel ordinal numbers
     */
    private int[] channelIndices;

    /**
     * Timestamps of sample points. The total number of samples in the data set is equal
     * to the number of timestamps in this array.
     *
     * @see #loadTimestamps()
     */
    private long[] timestamps;

    /**
     * Nothing is read from the data set here; timestamps and channel indices load on first use.
     */
    public CalibrationSampleStore(RSKDataset dataset) {
        super();

        this.dataset = dataset;
     }

    /**
     * Construct an engineered sample from the raw one
     * @param sample raw sample
     * @return engineered sample
     */
    protected EngineeredSample engineer(Sample sample) {
        return dataset.engineerSample(sample);
    }

    /**
     * Get an engineered value for a channel at a given position
     * @param position position in question
     * @param channelIndex index of the channel
     * @return engineered value
     */
    public double engineering(int position, int channelIndex) {
        EngineeredSample sample = sampleAt(position);
        double value = sample.getEngineering().getReading(channelIndex);
        // Infinite readings are folded into NaN, so callers only need one check for an unusable
        // value.
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Retrieve sample data from the database
     * @param firstTimestamp timestamp of the first sample
     * @param lastTimestamp timestamp of the last sample
     * @return retrieved raw samples
     */
    protected List<com.jalrivio.ruskin.data.model.sample.Sample> fetchSamples(long firstTimestamp, long lastTimestamp) {
        // The channel list is passed explicitly so every page is read with the same column set.
        return dataset.getRskFile().selectSampleData(-1, getChannelIndices(), firstTimestamp, lastTimestamp);
    }

    /**
     * Get the channel index array
     * @return the channel index array
     */
    private synchronized int[] getChannelIndices() {
        if (channelIndices == null) {
            channelIndices = dataset.getRskFile().determineChannelsInDataTable();
        }

        return channelIndices;
    }

    /**
     * Access timestamp array
     * @return timestamp array
     */
    private synchronized long[] getTimestamps() {
        if (timestamps == null) {
            timestamps = loadTimestamps();
        }

        return timestamps;
    }

    /**
     * Flush the cached data
     */
    public synchronized void invalidate() {
        // Channel indices are kept, since only the sample rows are assumed to change; pages must
        // go with the timestamps because page bounds come from them.
        timestamps = null;
        pages.clear();
    }

    /**
     * Create a page of engineered samples from the underlying data set
     * @param pageNumber the page number to load. The page number is zero based.
     * @return array of engineered samples
     */
    private EngineeredSample[] loadPage(int pageNumber) {
        // Assumes timestamps are sorted ascending; the merge below and both binary searches rely
        // on it.
        final long[] data = getTimestamps();

        final int startSample = pageNumber * PAGE_SIZE;
        // The last page may be short: with 10000 samples, page 2 covers 8192 to 9999, 1808
        // entries. A page number past the end makes startSample out of range and the array access
        // throws.
        final int lastSample = Math.min(startSample + PAGE_SIZE, data.length) - 1;
        final List<Sample> samples = fetchSamples(data[startSample], data[lastSample]);
        EngineeredSample[] page = new EngineeredSample[lastSample - startSample + 1];

        int nextTimestampPosition = startSample;
        for (Sample sample : samples) {
            // Walks the expected timestamps and the fetched rows together; rows whose time is not
            // in the array are skipped rather than placed in the wrong slot.
            while (nextTimestampPosition <= lastSample
                    && data[nextTimestampPosition] < sample.getTimestamp()) {
                ++nextTimestampPosition;
            }

            if (nextTimestampPosition > lastSample) {
                break;
            }

            // A duplicate row for a timestamp already filled finds the position advanced and is
            // ignored.
            if (sample.getTimestamp() == data[nextTimestampPosition]) {
                page[nextTimestampPosition - startSample] = engineer(sample);
                ++nextTimestampPosition;
            }
        }

        int missing = 0;
        for (int i = 0; i < page.length; ++i) {
            if (page[i] == null) {
                // Gaps are filled with an empty sample at the expected time so every slot is
                // non-null and position-to-time stays aligned.
                page[i] = engineer(new Sample(data[startSample + i]));
                ++missing;
            }
        }

        if (missing > 0 ) {
            LOG.warn(String.format("%d of %d samples missing from page %d of the data table",
                    missing,
                    page.length,
                    pageNumber));
        }

        return page;
    }

    /**
     * Load timestamps of sample points.
     * @return array of timestamps
     */
    protected long[] loadTimestamps() {
        return dataset.getRskFile().selectSampleTimestamps(dataset.getFirstSampleTime(),
                dataset.getLastSampleTime());
    }

    /**
     * Find the smallest index position that has a timestamp greater or equal to the target timestamp
     * in the underlying array of timestamps
     * @param targetTimestamp target timestamp
     * @return position
     */
    public int positionAtOrAfter(long targetTimestamp) {
        final long[] timstamps = getTimestamps();
        int low = 0;
        int high = timstamps.length;

        while (low < high) {
            // Unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            final int middle = (low + high) >>> 1;
            if (timstamps[middle] < targetTimestamp) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // Returns size() when every timestamp is below the target, and 0 on an empty array.
        return low;
    }

    /**
     * Find the largest index position that has a timestamp less or equal to the target timestamp
     * in the underlying array of timestamps
     * @param targetTimestamp target timestamp
     * @return position
     */
    public int positionAtOrBefore(long targetTimestamp) {
        final long[] data = getTimestamps();
        int low = 0;
        int high = data.length;

        while (low < high) {
            int middle = (low + high) >>> 1;
            if (data[middle] <= targetTimestamp) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // Returns -1 when every timestamp is after the target or the array is empty.
        return low - 1;
    }

    /**
     * Find the position at the target timestamp. If the position does not exist,
     * return -1.
     * @param targetTimestamp timestamp
     * @return position, or -1
     */
    public int positionOf(long targetTimestamp) {
        final int position = positionAtOrAfter(targetTimestamp);

        // The bound check guards timeAt against the size() result of positionAtOrAfter.
        return position < size() && timeAt(position) == targetTimestamp
                ? position
                : -1;
    }

    /**
     * Return the sensor reading at the given position for the given channel
     * @param position sample position
     * @param channel channel to retrieve the reading from
     * @return the sensor reading
     */
    public double reading(int position, final IRuskinChannel channel) {
        // The cast throws ClassCastException for any channel that is not an L2RuskinChannel.
        final int channelIndex = ((L2RuskinChannel)channel).getIndex();
        return channel instanceof L2RawChannel
                ? voltageRatio(position, channelIndex)
                : engineering(position, channelIndex);
    }

    /**
     * Return an engineered sample at the requested position
     * @param sampleIndex sample position
     * @return engineered sample
     */
    public synchronized EngineeredSample sampleAt(int sampleIndex) {
        // Page lookup and load run under the store lock, so two threads never load the same page
        // twice.
        final int pageNumber = sampleIndex / PAGE_SIZE;
        EngineeredSample[] page = pages.get(pageNumber);
        if (page == null) {
            page = loadPage(pageNumber);
            pages.put(pageNumber, page);
        }

        // A negative index gives page 0 with a negative offset and throws.
        return page[sampleIndex - pageNumber * PAGE_SIZE];
    }

    /**
     * Returns the number of samples in the collection
     * @return number of samples
     */
    public int size() {
        return getTimestamps().length;
    }

    /**
     * Return the timestamp of the sample at the given position
     * @param position sample position
     * @return timestamp of the corresponding sample
     */
    public long timeAt(int position) {
        return getTimestamps()[position];
    }

    /**
     * Return a voltage ratio value for a channel at a given position
     * @param position position in question
     * @param channelIndex index of the channel
     * @return voltage ratio value
     */
    public double voltageRatio(int position, int channelIndex) {
        final EngineeredSample sample = sampleAt(position);
        double value = sample.getVoltageRatio().getReading(channelIndex);
        return Double.isFinite(value) ? value : Double.NaN;
    }
}
