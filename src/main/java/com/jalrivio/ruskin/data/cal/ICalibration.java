package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.dataset.IChannelType;

public interface ICalibration {

	double[] computeValueFromInt(int[] integer);

	String formatToHexFile(int n);

	/**
	 * @param index
	 *            of the coefficient
	 * @return coefficient at the given index
	 */
	double getCoef(int index);

	double[] getCoefficients();

	String getName();

	IChannelType getType();

	void setName(String n);

	void setType(IChannelType type);

	@Override
	String toString();

	String toString(String string);
}
