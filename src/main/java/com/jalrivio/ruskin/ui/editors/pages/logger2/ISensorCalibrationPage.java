/*
 * Calibration page contract: refresh for a given channel index, and dispose.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

public interface ISensorCalibrationPage
{
	void dispose();


	void update(Integer channelIndex);
}
