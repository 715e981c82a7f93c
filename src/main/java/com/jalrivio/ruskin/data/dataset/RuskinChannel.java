package com.jalrivio.ruskin.data.dataset;

import org.jfree.data.xy.XYSeries;

/**
 * A JFreeChart XYSeries with a channel type attached; the false passed to super turns off
 * auto-sorting, so data is kept in insertion order.
 */
public abstract class RuskinChannel extends XYSeries implements IRuskinChannel {

	/** The Constant serialVersionUID. */
	private static final long	serialVersionUID	= 1L;

	/** The channel map. */
	public static final IChannelMap channelMap = ChannelMap.getInstance();
	
	/** This channel's data type. */
	protected transient IChannelType	type;
	
	/**
	 * Creates the derived or measured channel based on type.
	 *
	 * @param type the type
	 * @return the ruskin channel
	 */
	public static RuskinChannel createChannel(final String type) {
		// Throws if the key is not in the channel map.
		if (channelMap.get(type).isDerived()) {
			return new DerivedChannel(type);
		} else {
			return new MeasuredChannel(type);
		}
	}
	
	public RuskinChannel() {
		this(ChannelKeyEnum.UNKNOWN.getKey());
	}
	
	/**
	 * Instantiates a new Ruskin channel.
	 *
	 * @param channelType the channel type
	 */
	public RuskinChannel(final String channelType) {
		// The series key is the type's calibration name; an unknown key throws here.
		super(channelMap.get(channelType).getCalibrationName(), false);
		setType(channelMap.get(channelType));
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.IRuskinChannel#getDeprecatedChartLabel()
	 */
	@Override
	@Deprecated
	public String getDeprecatedChartLabel() {
		return getType().getCalibrationName() + " (" + getType().getUnit() + ")";
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.IRuskinChannel#getType()
	 */
	@Override
	public IChannelType getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.IRuskinChannel#setType(com.jalrivio.ruskin.data.dataset.IChannelType)
	 */
	@Override
	public void setType(final IChannelType type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.IRuskinChannel#setType(java.lang.String)
	 */
	@Override
	public void setType(String type) {
		// Unknown keys are ignored and the current type is kept.
		if (channelMap.get(type) != null) {
			this.type = channelMap.get(type);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.data.dataset.IRuskinChannel#setUnits(java.lang.String)
	 */
	@Override
	public void setUnits(final String unit) {
		// Changes the shared type object, which affects every channel using that type.
		type.setUnit(unit);
	}

	@Override
	public String toString() {
		return toString("");
	}
}
