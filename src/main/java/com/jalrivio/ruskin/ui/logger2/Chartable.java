/*
 * Exposes a dataset with its filename, serial ID and instrument model, lets the dataset and
 * sampling mode be set, and reports whether the dataset is initialized.
 */
package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

public interface Chartable {
	RSKDataset getDataset();
	void setDataset(RSKDataset dataset);
	String getFilename();
	void setSamplingMode(SamplingMode samplingMode);
	String getSerialID();
	ClientL2Model getInstrument();
	boolean isDatasetInitialized();
}
