/*
 * Abstract base for readers that fill a RuskinDataset from raw integer samples, holding event and
 * error lists for subclasses.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class DatasetReader {

	protected List<RuskinEvent>	timestamps	= new ArrayList<>();
	protected List<RuskinError>	errors		= new ArrayList<>();

	public DatasetReader()
	{

	}

	public abstract void readDataset(int[] rawdata, RuskinDataset dataset);

	public Double toVoltageRatio(final int intvalue)
	{
		// Float division: 16777215 gives 1.0, 0 gives 0.0.
		return (double) (intvalue / 16777215F);
	}

}
