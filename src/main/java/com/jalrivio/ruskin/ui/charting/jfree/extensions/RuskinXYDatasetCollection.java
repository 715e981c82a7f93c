package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.ScheduleSampleData;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * XYSeriesCollection implementation for Ruskin samples in datalogs.
 */
public class RuskinXYDatasetCollection extends XYSeriesCollection {
    /**
     * Serialization id for this collection.
     */
    private static final long serialVersionUID = -1739476962320171990L;

    /**
     * Keyed by schedule id; holds the per-schedule sample lists copied from the current sample
     * data and read by getUpperIndex.
     */
    private final Map<Integer, List<Sample>> data;
    /**
     * A LinkedHashMap keeps the insertion order, which the constructor makes ascending channel id.
     */
    private final Map<Channel, RuskinXYDataset> datasets;
    private final DatasetChartingModel model;

    // Flag to indicate if the series is being used for a domain/x-axis instead of a range/y-axis
    private final boolean ignoreDomain;

    /**
     * Replaced only by setData, and never with null.
     */
    private ScheduleSampleData sampleData;

    /**
     * Creates a new series.
     */
    public RuskinXYDatasetCollection(DatasetChartingModel model) {
        this(model, false);
    }

    /**
     * Creates a new series.
     *
     * @param ignoreDomain if this collection is being used as a domain instead of a range series
     */
    public RuskinXYDatasetCollection(DatasetChartingModel model, boolean ignoreDomain) {
        this.data = new ConcurrentHashMap<>();
        this.datasets = new LinkedHashMap<>();

        sampleData = new ScheduleSampleData();

        this.model = model;
        this.ignoreDomain = ignoreDomain;

        // Populate the datasets map and order properly.
        model.getChannels().stream()
            .sorted((a, b) -> Integer.compare(a.getId(), b.getId()))
            .forEach(channel -> {
                // Built once here, so the series count is fixed at the number of channels in the
                // model.
                datasets.put(channel, new RuskinXYDataset(this, channel));
            });
    }

    /**
     * Adds a change listener.  This implementation explicitly restricts adding
     * of duplicate listeners.
     *
     * @param listener the listener.
     */
    @Override
    public void addChangeListener(DatasetChangeListener listener) {
        // Without this check, registering the same listener twice would notify it twice for every
        // change.
        if (!hasListener(listener)) {
            super.addChangeListener(listener);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RuskinXYDatasetCollection)) {
            return false;
        }
        RuskinXYDatasetCollection other = (RuskinXYDatasetCollection) obj;
        // Equality covers the copied sample map, the per-channel datasets, the domain flag and the
        // model.
        return Objects.equals(data, other.data) && Objects.equals(datasets, other.datasets)
                && ignoreDomain == other.ignoreDomain && Objects.equals(model, other.model);
    }

    /**
     * Returns the dataset for a channel.
     */
    public RuskinXYDataset getDataset(Channel channel) {
        return datasets.get(channel);
    }

    /**
     * Returns the datasets contained in this collection, ordered by channel id.
     */
    public List<RuskinXYDataset> getDatasets() {
        // Sorted by channel id again, so the order does not depend on the map's iteration order.
        return datasets.keySet().stream()
            .sorted((a, b) -> Integer.compare(a.getId(), b.getId()))
            .map(datasets::get)
            .collect(Collectors.toList());
    }

    /**
     * Returns the order in which the data points are sorted.
     *
     * @return The sort order (<code>ASCENDING</code> or <code>NONE</code>).
     */
    @Override
    public final DomainOrder getDomainOrder() {
        // Timestamps are reported as ascending. Readings from a sensor domain channel carry no
        // ordering guarantee, so NONE is returned.
        return getDomainSeries() == 0 ? DomainOrder.ASCENDING : DomainOrder.NONE;
    }

    /**
     * Returns the channel used for the domain, or 0 when the domain is time based
     * or ignored.
     *
     * @return The domain channel.
     */
    public final int getDomainSeries() {
        // When ignoreDomain is set, 0 forces timestamps as the x-value whatever the model's domain
        // channel is.
        return ignoreDomain ? 0 : model.getDomainChannel();
    }

    /**
     * Returns the index for the given x value.  Performs a binary search
     * on the data.
     *
     * @param value the x value.
     *
     * @return The index.
     */
    public int getIndexForXValue(int series, final long value) {
        // Both the bound and the x-values are read from series + 1, not from series.
        boolean notFound = true;
        int upper = getUpperIndex(series + 1);
        int lower = 0;
        // Binary search over indices 0 to upper. It returns an exact match, or the lower bracket
        // once the interval stops shrinking. For x-values 0, 10, 20, 30, 40 and a value of 25, it
        // probes 2 and then 3, and returns 2.
        int k = upper / 2;
        int idx = -1;

        while (notFound) {
            // The long value is widened to double for the comparison.
            int compare = Double.compare(getXValue(series + 1, k), value);
            if (compare == 0) {
                idx = k;
                notFound = false;
            } else if (compare > 0) {
                upper = k;
            } else {
                lower = k;
            }
            k = (upper + lower) / 2;

            // Stops when the midpoint can no longer move, so the loop always ends even with no
            // exact match.
            if (k >= upper || k <= lower) {
                idx = k;
                notFound = false;
            }
        }

        return idx;
    }

    /**
     * Returns the number of items in the series.
     *
     * @return The item count (always a non-negative value).
     */
    @Override
    public final int getItemCount(int series) {
        // Item counts come from the schedule sample data, not from the per-channel datasets.
        return sampleData.size(series);
    }

    /**
     * Returns the number of series in the collection.
     *
     * @return The series count (always a non-negative value).
     */
    @Override
    public final int getSeriesCount() {
        return datasets.size();
    }

    @Override
    public final Comparable<String> getSeriesKey(int series) {
        // Keys are synthetic and positional, for example "Series0" for index 0.
        return "Series" + series;
    }

    @Override
    public final Number getX(final int series, final int item) {
        return getXValue(series, item);
    }

    /**
     * Returns the x-value for an item within a series.  If the dataset domain is
     * set to be sensor based then it will use the channel specified from the model.
     * Otherwise it will just return the epoch time.  Subclasses must override the
     * {@link #getSeriesCount()} and {@link #getItemCount(int)} methods to ensure that
     * the live/snapshot data is not out of sync.
     *
     * @param series  the index of the series of interest (0-based).
     * @param item  the index of the item of interest (in the range <code>0</code> to
     *     <code>getItemCount</code>).
     *
     * @return the x-value for an item within a series.
     */
    @Override
    public final double getXValue(final int series, final int item) {
        int domain = getDomainSeries();
        // A non-zero domain plots the item's reading on the domain channel against the y-value,
        // instead of time.
        return domain == 0 ? sampleData.getTimestamp(series, item) : sampleData.getReading(series, item, domain);
    }

    @Override
    public final Number getY(final int series, final int item) {
        return getYValue(series, item);
    }

    /**
     * Returns the y-value for an item within a series.
     *
     * @param series  the index of the series of interest (0-based).
     * @param item  the index of the item of interest (in the range <code>0</code> to
     *     <code>getItemCount</code>).
     *
     * @return the y-value for an item within a series.
     */
    @Override
    public double getYValue(final int series, final int item) {
        // The series index is also passed as the channel argument.
        return sampleData.getReading(series, item, series);
    }

    /**
     * Returns a hash code for this object.
     * @return A hash code.
     */
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(super.hashCode(), data, datasets, ignoreDomain, model);
    }

    /**
     * Notifies all registered listeners that the dataset has changed.
     *
     * @param event  information about the change (<code>null</code> not allowed).
     */
    @Override
    public void notifyListeners(final DatasetChangeEvent event) {
        super.notifyListeners(event);
    }

    /**
     * Replaces the sample data and notifies listeners.  A <code>null</code> value
     * is ignored.
     *
     * @param sample the new sample data.
     */
    public final synchronized void setData(ScheduleSampleData sample) {
        // A null value leaves the current data in place and fires no event.
        if (sample != null) {
            sampleData = sample;
            // The copy is refreshed before listeners are told, so getUpperIndex sees the new
            // schedules during redraw.
            data.clear();
            data.putAll(sampleData.getData());
            fireDatasetChanged();
        }
    }

    /**
     * Returns the size of the largest sample list among this series' schedules, minus one. For
     * schedules of 120 and 80 samples this gives 119. It gives 0 when there are no schedules, no
     * matching lists, or a null along the way.
     */
    private int getUpperIndex(int series) {
        try {
            // Find the largest sample list among the schedules of this series
            List<Integer> scheduleIds = sampleData.getScheduleIds(series);
            if (scheduleIds == null || scheduleIds.isEmpty()) {
                return 0;
            }
            return data.entrySet().stream()
                    .filter(k -> scheduleIds.contains(k.getKey()))
                    .map(Map.Entry::getValue)
                    .map(List::size)
                    .max(Comparator.naturalOrder())
                    .orElse(1) - 1;
        } catch (NullPointerException npe) {
            return 0;
        }
    }
}
