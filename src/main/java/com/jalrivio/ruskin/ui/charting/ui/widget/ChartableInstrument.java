/*
 * Pairs an RSK dataset with the client instrument model so both can be charted as one Chartable,
 * passing filename, serial ID and sampling-mode calls on to whichever of the two holds them.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class ChartableInstrument implements Chartable {
	private ClientL2Model instrument;
	private RSKDataset dataset;

	public ChartableInstrument(RSKDataset dataset, ClientL2Model instrument) {
		this.dataset = dataset;
		this.instrument = instrument;
	}

	@Override
	public RSKDataset getDataset() {
		return dataset;
	}

	@Override
	public String getFilename() {
		return dataset.getFilename();
	}

	@Override
	public ClientL2Model getInstrument() {
		return instrument;
	}

	@Override
	public String getSerialID() {
		return instrument.getSerialID();
	}

	/**
	 * Only a non-empty filename counts as initialized. A null dataset throws NullPointerException
	 * here instead of returning false.
	 */
	@Override
	public boolean isDatasetInitialized() {
		return getFilename() != null && !getFilename().isEmpty();
	}

	@Override
	public void setDataset(RSKDataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public void setSamplingMode(SamplingMode mode) {
		dataset.setSamplingMode(mode);
	}
}
