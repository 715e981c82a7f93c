/*
 * Wraps a winch client model so it can be charted as a Chartable, keeping one dataset that
 * setDataset stores here and also hands to the wrapped model.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

public class ChartableWinch implements Chartable {

	private WinchClientModel model;
	private RSKDataset dataset;
	private boolean isDatasetInitialized = false;

	public ChartableWinch(WinchClientModel winchClientModel) {
		this.model = winchClientModel;
	}

	@Override
	public RSKDataset getDataset() {
		return this.dataset;
	}

	/**
	 * Needs setDataset to have been called first, since the path comes from the stored dataset.
	 */
	@Override
	public String getFilename() {
		return this.dataset.getFileFullPath();
	}

	@Override
	public ClientL2Model getInstrument() {
		return this.model;
	}

	@Override
	public String getSerialID() {
		return model.getSerialID();
	}

	/**
	 * The first call returns false and sets the flag, so every later call returns true, whether or
	 * not a dataset exists.
	 */
	@Override
	public boolean isDatasetInitialized() {
		if (!isDatasetInitialized) {
			isDatasetInitialized = true;
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void setDataset(RSKDataset dataSet) {
		this.dataset = dataSet;
		this.model.setDataset(dataSet);
	}

	/**
	 * The sampling mode is ignored for winches.
	 */
	@Override
	public void setSamplingMode(SamplingMode fetching) {
		// No-op.
	}

}
