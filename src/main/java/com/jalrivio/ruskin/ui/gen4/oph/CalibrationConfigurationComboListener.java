/*
 * Reacts to a calibration-mode combo selection in four steps: sync the instrument clock to local
 * time, set the mode parsed from the combo text, configure the instrument for calibration, then
 * run the caller's callback. The clock sync comes first, and if it fails the error is only logged,
 * so configuration still goes ahead with the clock unsynced.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class CalibrationConfigurationComboListener extends SelectionAdapter {

	private static final Logger LOG = Logger.getLogger(CalibrationConfigurationComboListener.class);
	
	private final ClientL2Model instrument;
	private final Runnable onConfigured;
	
	public CalibrationConfigurationComboListener(ClientL2Model instrument, Runnable onConfigured) {
		super();
		this.instrument = instrument;
		this.onConfigured = onConfigured;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		Combo calibrationMode = (Combo) e.widget;
		syncClock();
		// The combo text must exactly match a CalibrationMode constant name; otherwise valueOf
		// throws, and neither configuration nor the callback runs.
		instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationMode.getText()));
		instrument.configureForCalibration();
		onConfigured.run();
	}

	private void syncClock() {
		try {
			instrument.syncTime(ClockSync.LOCAL);
		} catch (RBRInstrumentException e) {
			LOG.error(String.format("Failed to set the OpH clock: %s", e.getMessage()), e);
		}
	}
}
