package com.jalrivio.ruskin.ui.editors.logger3;

/** Interface implemented by all UI pages for calibrations for use in Calibration Page
 */
public interface ICalibrationPage {

	/** Cleans up any resources or references
	 */
	void dispose();

	/** Enables or disables all controls in this page (based on whether logging is active)
	 * 
	 * @param enable True to enable
	 */
	void setEditable(boolean enable);

	/** Refresh/paint/redraw/whatever.
	 */
	void update();

}
