/*
 * Toggles calibration on an instrument. If the inherited enable state is on, it stops the
 * instrument. Otherwise it switches to the RAWBIN00 data format, marks itself enabled, configures
 * for calibration, writes the settings to the logger and starts calibration, in that order.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.sensors.Sen3EnableListener;

import org.eclipse.swt.events.SelectionEvent;

public class CalibrationEnableListener extends Sen3EnableListener {

	public CalibrationEnableListener(ClientL2Model instrument) {
		super(instrument, true);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		if (isEnabled()) {
			stopInstrument();
		} else {
			instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
			enable = true;
			instrument.configureForCalibration();
			writeSettingsToLogger();		
			runCalibration();			
		}
	}
}
