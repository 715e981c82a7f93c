/*
 * Writes pending channel edits to the instrument when the widget is selected. It writes changed
 * sensors, then changed calibration coefficients, then any Gen4 exchangeable sensor calibration
 * sessions that have changes, and finally asks each update listener to refresh. Changes are found
 * by comparing each channel's stored sensor and calibration with its temporary counterpart.
 */
package com.jalrivio.ruskin.ui.instrument.calibration.listener;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class StoreCalibrationListener extends SelectionAdapter {

	private static final Logger LOG = Logger.getLogger(StoreCalibrationListener.class);
	private final ClientL2Model instrument;
	private final InstrumentUpdateListener[] listeners;

	public StoreCalibrationListener(final ClientL2Model instrument, final InstrumentUpdateListener... listeners) {
		this.instrument = Objects.requireNonNull(instrument, "StoreCalibrationListener.instrument cannot be null");
		this.listeners = listeners;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Sensors are stored before calibrations; each step runs even if an earlier one failed,
		// since failures do not stop the later steps.
		IL2Sensor[] sensorChanges = getSensorChanges();
		// Sensor write failures are only logged here, with no user notification, and the
		// calibration step still runs.
		storeSensorChanges(sensorChanges);

		IL2Calibration[] calChanges = getCalibrationChanges();
		storeCalibrationChanges(calChanges);

		storeExchangableSensorCalibrationChanges();

		// Listeners are called after all three write steps, whatever their outcome. Null entries
		// are skipped.
		for (InstrumentUpdateListener listener : this.listeners) {
			Optional.ofNullable(listener).ifPresent(InstrumentUpdateListener::update);
		}
	}

	private IL2Calibration[] getCalibrationChanges() {
		// Only channels that report a calibration change contribute, and their temporary
		// calibrations are the ones written. When nothing changed, an empty array is still passed
		// to setCalibrationCoefficients.
		return instrument.getChannelList().stream()
				.filter(L2RuskinChannel::hasCalibrationChanged)
				.map(L2RuskinChannel::getTemporaryCalibration)
				.toArray(i -> new IL2Calibration[i]);
	}

	private IL2Sensor[] getSensorChanges() {
		// Channels without a sensor are skipped, and a temporary sensor is collected only when
		// equals says it differs from the stored one. For example, three channels where only the
		// second has an edited sensor give a one-element array.
		return instrument.getChannelList().stream()
				.filter(c -> Objects.nonNull(c.getSensor()))
				.filter(c -> !c.getSensor().equals(c.getTemporarySensor()))
				.map(L2RuskinChannel::getTemporarySensor)
				.toArray(i -> new IL2Sensor[i]);
	}

	private void storeCalibrationChanges(final IL2Calibration[] calChanges) {
		try {
			instrument.setCalibrationCoefficients(calChanges);
		} catch (RBRInstrumentException rbrInstrEx) {
			// The message is logged and the user is told that the calibration write failed.
			LOG.error(rbrInstrEx.getMessage());
			UserNotification.error(Messages.StoreCalibrationListener_SENSOR_WRITE_ERROR_TITLE, rbrInstrEx.getMessage());
		}
	}

	private void storeExchangableSensorCalibrationChanges() {
		// Exchangeable sensor calibration sessions exist only on Gen4 client models.
		if (!(instrument instanceof Gen4ClientModel)) {
			return;
		}

		Gen4ClientModel gen4Model = (Gen4ClientModel)instrument;
		gen4Model.getDescription().getSensorCalibrationSessions().values().stream().filter(SensorCalibrationSession::hasAnyChanges).forEach(session -> {
			// A session's changes are committed only after a successful write. On failure they
			// stay pending, and the user is shown the sensor's label in the error.
			if (gen4Model.writeSensorCalibrations(session)) {
				session.commitAll();
				return;
			}

			UserNotification.error(Messages.StoreCalibrationListener_SENSOR_WRITE_ERROR_TITLE, Messages.StoreCalibrationListener_SENSOR_WRITE_ERROR_MESSAGE.formatted(session.getSensor().getLabel()));
		});
	}

	private void storeSensorChanges(final IL2Sensor[] sensorChanges) {
		try {
			instrument.updateSensors(sensorChanges);
		} catch (RBRInstrumentException rbrInstrEx) {
			LOG.error(rbrInstrEx.getMessage());
		}
	}

}
