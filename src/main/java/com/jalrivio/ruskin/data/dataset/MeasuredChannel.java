package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * The Class MeasuredChannel.
 */

public class MeasuredChannel extends RuskinChannel {

	/** The Constant LOG. */
	private static final Logger	LOG					= Logger.getLogger(MeasuredChannel.class);

	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= -9204504967418652242L;

	/** The calibration. */
	private ICalibration		calibration;

	/**
	 * Instantiates a new measured channel.
	 */
	public MeasuredChannel() {
		// A no-argument channel starts as the UNKNOWN type.
		super(ChannelKeyEnum.UNKNOWN.getKey());
	}

	/**
	 * Instantiates a new measured channel.
	 *
	 * @param channelType the channel type
	 */
	public MeasuredChannel(final String channelType) {
		super(channelType);
	}

	/**
	 * Appends all given items to the channel data.
	 *
	 * @param tempData the items to add
	 */
	public void addAll(final List<XYDataItem> tempData) {
		// Appends directly to the underlying list, skipping the series' own add path.
		data.addAll(tempData);
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinChannel#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof MeasuredChannel)) {
			return false;
		}
		// Equality includes the calibration.
		return Objects.equals(calibration, ((MeasuredChannel) obj).calibration);

	}

	/**
	 * Gets the calibration, logging an error if none is set.
	 *
	 * @return the calibration, or null
	 */
	public ICalibration getCalibration() {
		// A null calibration is logged but still returned, so callers must handle null.
		if (calibration == null) {
			LOG.error("Channel calibration is NULL!");
		}
		return calibration;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinChannel#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), calibration);
	}

	/**
	 * Sets the calibration and assigns this channel's type to it.
	 *
	 * @param calibration the calibration
	 */
	public void setCalibration(final ICalibration calibration) {
		// The calibration is handed this channel's current type before being stored; a null
		// argument throws before the field changes.
		calibration.setType(type);
		this.calibration = calibration;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.RuskinChannel#toString(java.lang.String)
	 */
	@Override
	public String toString(String indent) {
		String s = "";
		s += indent + "Measured Ruskin Channel\n";
		s += getType().toString(indent + "\t") + "\n";
		// The calibration line is skipped when no calibration is set.
		if (calibration != null) {
			s += calibration.toString(indent + "\t") + "\n";
		}
		return s;
	}

}
