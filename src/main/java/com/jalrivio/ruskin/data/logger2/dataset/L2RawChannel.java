/*
 * Turns a channel type into its raw counterpart, using the RAW template from CHANNEL_MAP.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.IChannelType;

public class L2RawChannel extends L2RuskinChannel {
	private static final long serialVersionUID = 3148279621401046160L;

	public L2RawChannel(IChannelType type) {
		super();
		IChannelType rawType = CHANNEL_MAP.get(L2ChannelKeyEnum.RAW.getKey());
		// The key is the raw key followed by the source key, and both names get a "Raw " prefix;
		// unit and sensor model come from the raw template, not from the source type.
		setType(new L2ChannelType(rawType.getKey() + type.getKey(),
				rawType.getUnitPlaintext(),
				"Raw " + type.getCalibrationNamePlainText(),
				"Raw " + type.getCalibrationName(),
				rawType.getUnit(),
				false,
				rawType.getSensorModel()));
	}
	
	/**
	 * Builds the raw type from the source channel's type first, then copies the source's key,
	 * status bits and index.
	 */
	public L2RawChannel(L2RuskinChannel rawChannel) {
		this(rawChannel.getType());
		setKey(rawChannel.getKey());
		setStatusBits(rawChannel.getStatusBits());
		setIndex(rawChannel.getIndex());
	}

	@Override
	public String toString(String tabs) {

		return tabs + "Raw Ruskin Channel\n"
				+ tabs + "\tShort name: " + this.getShortName() + "\n"
				+ tabs + "\tCalibration name: " + this.getName() + "\n"
				+ tabs + "\tUnit: " + this.getUnits();
	}

}
