/*
 * Raw counterpart of a measured channel. Its type is a new ChannelType built from the channel
 * map's RAW entry and the measured type, and it keeps its own calibration, which counts in equals
 * and hashCode. Data can be appended in bulk straight into the series list.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

/**
 * The Class RawChannel.
 */

public class RawChannel extends RuskinChannel {

	/** The Constant LOG. */
	private static final Logger	LOG					= Logger.getLogger(RawChannel.class);

	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= 3148279621401046160L;

	/** The calibration. */
	private ICalibration		calibration;

	public RawChannel(final IChannelType type) {
        // The cast requires the map's RAW entry to be a ChannelType; otherwise a
        // ClassCastException is thrown.
        ChannelType rawType = (ChannelType) channelMap.get(ChannelKeyEnum.RAW.getKey());
        // The new key joins the RAW key with the measured key, and the calibration name becomes
        // "Raw " plus the measured name. Units, short name, polarity and sensor model come from
        // RAW, and the series key stays the one set by the superclass no-argument constructor.
        this.setType(new ChannelType(rawType.getKey() + type.getKey(), rawType.getUnitPlaintext(), rawType.getShortName(),
                "Raw " + type.getCalibrationName(), rawType.getUnit(), rawType.getPolarity(), false, rawType.getSensorModel()));
	}

	/**
	 * Items go straight into XYSeries' internal list, so no change event fires and the maximum
	 * item count is not applied. They must already be in time order for the searches in
	 * IRuskinChannel.
	 */
	public void addAll(final List<XYDataItem> tempData) {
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
		if (!(obj instanceof RawChannel)) {
			return false;
		}
		// As in MeasuredChannel, equality includes the calibration.
		return Objects.equals(calibration, ((RawChannel) obj).calibration);

	}

	public ICalibration getCalibration() {
		if (calibration == null) {
			LOG.error("Channel calibration is NULL!");
		}
		return calibration;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), calibration);
	}

	/**
	 * Unlike MeasuredChannel, the calibration is stored as given without setting its type, and
	 * null is accepted.
	 */
	public void setCalibration(final ICalibration calibration) {
		this.calibration = calibration;
	}

    @Override
	public String toString(String indent) {
        // Unlike MeasuredChannel's version, the result ends without a newline and omits the
        // calibration.
        return indent + "Raw Ruskin Channel\n" +
                indent + "\tShort name: " + getType().getShortName() + "\n" +
                indent + "\tCalibration name: " + getType().getCalibrationName() + "\n" + indent + "\tUnit: " + getType().getUnit();
	}

}
