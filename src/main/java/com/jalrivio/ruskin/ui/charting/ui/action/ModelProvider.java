/*
 * Supplies the current charting model whenever a caller asks for it.
 */
package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.data.model.DatasetChartingModel;

@FunctionalInterface
public interface ModelProvider {
	public DatasetChartingModel getModel();
}
