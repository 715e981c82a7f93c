/*
 * Discards unsaved calibration edits. It first copies each hardware channel's calibration and
 * sensor back onto the matching UI channel, then reverts any Gen4 sensor calibration sessions, and
 * finally asks each update listener to refresh.
 */
package com.jalrivio.ruskin.ui.instrument.calibration.listener;

import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Optional;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class RevertCalibrationListener extends SelectionAdapter {

	private final ClientL2Model instrument;
	private final InstrumentUpdateListener[] listeners;

	public RevertCalibrationListener(final ClientL2Model instrument, final InstrumentUpdateListener... listeners) {
		this.instrument = instrument;
		this.listeners = listeners;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		updateCalibrationAndSensors();
		revertSensorCalibrations();
		// Listeners run only after both revert steps, so they see the restored state. Null entries
		// in the varargs array are skipped.
		for (InstrumentUpdateListener listener : listeners) {
			Optional.ofNullable(listener).ifPresent(InstrumentUpdateListener::update);
		}

	}

	private void updateCalibrationAndSensors() {
		L2RuskinChannel[] hwChannels = instrument.getHWInstrumentChannels();
		L2RuskinChannel[] uiChannels = instrument.getChannels();
		// Channels are paired by index, so the UI array must have at least as many entries as the
		// hardware array. A hardware channel with a null sensor leaves the UI channel's sensor as
		// it was.
		for (int i = 0; i < hwChannels.length; i++) {
			uiChannels[i].setCalibration(hwChannels[i].getCalibration().copy());
			if (hwChannels[i].getSensor() != null) {
				uiChannels[i].setSensor((IL2Sensor) hwChannels[i].getSensor().clone());
			}
		}
	}

	private void revertSensorCalibrations() {
		// Only Gen4 client models have sensor calibration sessions, so other models skip this
		// step.
		if (!(instrument instanceof Gen4ClientModel)) {
			return;
		}
		((Gen4ClientModel)instrument).getDescription().getSensorCalibrationSessions().values().forEach(SensorCalibrationSession::revertAll);
	}
}
