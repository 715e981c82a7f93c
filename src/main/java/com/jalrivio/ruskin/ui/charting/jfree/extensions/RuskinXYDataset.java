package com.jalrivio.ruskin.ui.charting.jfree.extensions;

import com.jalrivio.ruskin.data.model.channel.Channel;

import java.util.EventListener;
import java.util.Objects;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * Represents a view of the underlying dataset filtered to a single channel, with support to listen for changes to that channel's data.
 * @see org.jfree.data.xy.AbstractXYDataset
 * @see com.jalrivio.ruskin.ui.charting.jfree.extensions.RuskinXYDatasetCollection
 */
public class RuskinXYDataset extends AbstractXYDataset {
	private static final long serialVersionUID = 4362266129391575359L;
	
	/** The class containing information about each channel and the data from all channels. */
	private final RuskinXYDatasetCollection collection;
	
	/** The view of this dataset.<br>This should remain constant once the dataset has been created. */
	private final Channel channel;
	
	/** The key of the series corresponding to a channel. */
	private final String seriesKey;

	/**
	 * Initializes an instance of {@link RuskinXYDataset}.
	 * @param dataset an instance of {@link RuskinXYDatasetCollection}
	 * @param channel the channel <b>to be displayed</b>
	 */
	public RuskinXYDataset(RuskinXYDatasetCollection dataset, Channel channel) {
		Objects.requireNonNull(dataset);
		Objects.requireNonNull(channel);
		
		this.collection = dataset;
		this.channel = channel;
		// Series key example: a channel with index 3 and short name Temp gives "3 Temp". Key
		// equality drives indexOf.
		this.seriesKey = String.format("%s %s", channel.getIndex(), channel.getShortName());
	}

	/**
	 * Adds a listener to the dataset.
	 * @param listener an instance of {@link DatasetChangeListener}
	 * @see org.jfree.data.xy.XYDataset#addChangeListener(org.jfree.data.general.DatasetChangeListener)
	 */
	@Override
	public void addChangeListener(DatasetChangeListener listener) {
		// Listeners are registered on the shared collection, so one listener added through several
		// datasets is stored only once there.
		if (!this.hasListener(listener)) {
			this.collection.addChangeListener(listener);
		}
	}
	
	/**
	 * There is only 1 series per dataset.
	 * @param series the relative series index (starting at 0)
	 */
	private void checkSeriesParameter(int series) {
		// Only series 0 is valid; any other index throws IllegalArgumentException.
		if (series != 0) {
			throw new IllegalArgumentException("There is only 1 series per dataset.");
		}
	}

	/**
	 * @return the channel
	 */
	public Channel getChannel() {
		return channel;
	}

	/**
	 * @return the collection of data from which this dataset is a view.
	 */
	public RuskinXYDatasetCollection getCollection() {
		return collection;
	}

	/**
	 * Returns the order of the domain (x-) values in the dataset.
	 * @return Ascending, descending or unordered.
	 */
	@Override
	public DomainOrder getDomainOrder() {
		return this.collection.getDomainOrder();
	}
	
	/**
	 * @return the channel index.
	 */
	public int getIndex() {
		// This is one less than the channel's id and can differ from channel.getIndex(), which is
		// used for the data lookups.
		return this.channel.getId() - 1;
	}

	/**
	 * Returns the number of items in the specified series.
	 * @param series the relative series index (0 to getSeriesCount() - 1)
	 * @return The item count
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.XYDataset#getItemCount(int)
	 */
	@Override
	public int getItemCount(int series) {
		checkSeriesParameter(series);
		// The collection is indexed by the channel index, not by the series number passed in.
		return this.collection.getItemCount(this.channel.getIndex());
	}

	/**
	 * Returns the number of series in the dataset, which is always 1.
	 * @return the number of series in the dataset
	 * @see org.jfree.data.xy.XYDataset#getSeriesCount()
	 */
	@Override
	public int getSeriesCount() {
		return 1;
	}

	/**
	 * Returns the key for the specified series.
	 * @param series the series (0..getSeriesCount() - 1)
	 * @return the key for the specified series.
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.XYDataset#getSeriesKey(int)
	 */
	@Override
	public Comparable<?> getSeriesKey(int series) {
		this.checkSeriesParameter(series);
		return this.seriesKey;
	}
	
	/**
	 * Returns the x-value for an item within a series.
	 * @param series the series (zero-based index)
	 * @param item the item (zero-based index)
	 * @return the x value
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.AbstractXYDataset#getX(int, int)
	 */
	@Override
	public Number getX(int series, int item) {
		checkSeriesParameter(series);
		return this.collection.getX(this.channel.getIndex(), item);
	}
	
	/**
	 * Returns the x-value (as a double primitive) for an item within a series.
	 * @param series the series (zero-based index)
	 * @param item the item (zero-based index)
	 * @return the x value
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.XYDataset#getXValue(int, int)
	 */
	@Override
	public double getXValue(int series, int item) {
		checkSeriesParameter(series);
		return this.collection.getXValue(this.channel.getIndex(), item);
	}
	
	/**
	 * Returns the y-value for an item within a series.
	 * @param series  the series (zero-based index)
	 * @param item  the item (zero-based index)
	 * @return the y-value
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.AbstractXYDataset#getY(int, int)
	 */
	@Override
	public Number getY(int series, int item) {
		checkSeriesParameter(series);
		return this.collection.getY(this.channel.getIndex(), item);
	}

	/**
	 * Returns the y-value (as a double primitive) for an item within a series.
	 * @param series  the series (zero-based index)
	 * @param item  the item (zero-based index)
	 * @return the y-value
	 * @throws IllegalArgumentException if <code>series</code> out of range
	 * @see org.jfree.data.xy.XYDataset#getYValue(int, int)
	 */
	@Override
	public double getYValue(int series, int item) {
		checkSeriesParameter(series);
		return this.collection.getYValue(this.channel.getIndex(), item);
	}
	
	/**
	 * Checks whether the specified <code>listener</code> is registered with the underlying collection.
	 * @param listener the listener whose listening status is being queried
	 * @return true if the listener is registered
	 */
	public boolean hasListener(EventListener listener) {
		return this.collection.hasListener(listener);
	}

	/**
	 * Implementation of {@link org.jfree.data.xy.SeriesDataset#indexOf} that
     * returns 0, if <code>seriesKey</code> is equal to
     * this instance's series key, -1 otherwise.
	 * @param seriesKey the series key to query
	 * @return 0 if the given key equals this dataset's series key, -1 otherwise
	 */
	@Override
	public int indexOf(Comparable seriesKey) {
		return this.seriesKey.equals(seriesKey) ? 0 : -1;
	}
	
	/**
	 * @param event change information object.
	 * @see org.jfree.data.general.AbstractDataset#notifyListeners(org.jfree.data.general.DatasetChangeEvent)
	 */
	@Override
	protected void notifyListeners(DatasetChangeEvent event) {
		// Events go to the collection's listeners, which are the only listeners this dataset has.
		this.collection.notifyListeners(event);
	}
	
	/**
	 * Removes a listener from the dataset.
	 * @param listener an instance of {@link DatasetChangeListener}
	 * @see org.jfree.data.xy.XYDataset#removeChangeListener(org.jfree.data.general.DatasetChangeListener)
	 */
	@Override
	public void removeChangeListener(DatasetChangeListener listener) {
		// Removing a listener takes it off the shared collection, so any other dataset that
		// registered it also stops notifying it.
		this.collection.removeChangeListener(listener);
	}
	
}
