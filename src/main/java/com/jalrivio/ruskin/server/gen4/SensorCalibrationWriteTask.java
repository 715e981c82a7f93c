/*
 * Writes a session's changed calibrations to one sensor that is reached through passthrough,
 * pausing serial streaming around the write when the sensor was streaming. The base class execute
 * calls getSensor to enter passthrough and then onConnection, which stores the outcome in
 * successful. When the write fails, the sensor's calibrations are read back and a fresh session
 * replaces the one in the instrument description under the sensor's label. Each re-read
 * calibration carries the host channel's user offset and slope.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.CalibrationCommand;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Task for writing new calibrations for a single sensor
 */
public class SensorCalibrationWriteTask extends SensorPassthroughTask {

	private static final Logger LOG = Logger.getLogger(SensorCalibrationWriteTask.class);

	/**
	 * Holds the target sensor and the calibrations. Only getChangedCalibrations is passed to the
	 * write.
	 */
	private final SensorCalibrationSession session;
	/**
	 * Stays false when onConnection never runs, because detection failed, or when it returns
	 * early.
	 */
	private boolean successful;

	public SensorCalibrationWriteTask(PhysicalGen4 instrument, SensorCalibrationSession session) {
		super(instrument);
		this.session = session;
	}

	public boolean isSuccessful() {
		return successful;
	}

	@Override
	protected Sensor getSensor() {
		return session.getSensor();
	}

	@Override
	protected void onConnection(IProtocol sensor) {
		// Other protocol types return at once, leaving successful false and the description
		// untouched.
		if (!(sensor instanceof PhysicalL2)) {
			return;
		}
		final PhysicalL2 physicalSensor = (PhysicalL2) sensor;
		successful = writeWithStreamingPaused(physicalSensor);

		if (!successful) {
			LOG.warn("Failed to write all calibrations for sensor %s; re-reading to restore consistent state"
					.formatted(session.getSensor().getLabel()));
			// The sensor may already hold some of the new values, so the host session is rebuilt
			// from what the sensor reports rather than kept as edited.
			rebuildSession(physicalSensor);
		}
	}

	private boolean writeWithStreamingPaused(PhysicalL2 physicalSensor) {
		// If the streaming state cannot be read, nothing is written and the task counts as failed.
		boolean wasStreaming;
		try {
			wasStreaming = physicalSensor.readSerialStreamingEnabled();
		} catch (InstrCommException e) {
			LOG.error("Failed to read the streaming state of sensor " + session.getSensor().getLabel() + ": "
					+ e.getMessage(), e);
			return false;
		}
		// A sensor that was not streaming is written directly, and its streaming state is never
		// touched.
		if (!wasStreaming) {
			return CalibrationCommand.write(physicalSensor, session.getChangedCalibrations(),
					session.getSensor().getChannelLabels());
		}
		// From here the finally block tries to turn streaming back on at every exit, including a
		// refused pause or a thrown write error, because the sensor was streaming before.
		try {
			if (!physicalSensor.setSerialStreamingEnabled(false)) {
				LOG.error("The sensor refused to stop streaming; not writing calibrations to %s"
						.formatted(session.getSensor().getLabel()));
				return false;
			}
			return CalibrationCommand.write(physicalSensor, session.getChangedCalibrations(),
					session.getSensor().getChannelLabels());
		} catch (InstrCommException e) {
			LOG.error("Failed to pause streaming on sensor " + session.getSensor().getLabel() + ": "
					+ e.getMessage(), e);
			return false;
		} finally {
			try {
				if (!physicalSensor.setSerialStreamingEnabled(true)) {
					LOG.error("The sensor refused to resume streaming after the calibration write");
				}
			} catch (InstrCommException e) {
				LOG.error("Failed to resume streaming on sensor " + session.getSensor().getLabel() + ": "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Re-reads sensor calibrations and updates the instrument description with
	 * the sensor's current state, so that the host description matches what
	 * the sensor holds after a failed write.
	 */
	private void rebuildSession(PhysicalL2 sensorProtocol) {
		// An empty result is treated as a failed read; the description then keeps the session it
		// already had.
		final Map<String, IL2Calibration> sensorCalibrations = CalibrationCommand.read(sensorProtocol,
				session.getSensor().getChannelLabels());
		if (sensorCalibrations.isEmpty()) {
			LOG.error("Failed to re-read sensor calibrations after write failure");
			return;
		}

		// Where several host channels share a label, the first one is kept.
		Map<String, L2RuskinChannel> hostChannels = buildHostChannelMap();

		// Calibrations for labels that have no host channel are dropped. For example, sensor
		// labels {temp, cond} with only a host temp channel yield a one-entry session.
		Map<String, IL2Calibration> calibrationMap = sensorCalibrations.entrySet().stream()
				.filter(entry -> hostChannels.containsKey(entry.getKey()))
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> toGen4Calibration(entry.getValue(), hostChannels.get(entry.getKey()))));

		instrument.getDescription().setSensorCalibrationSession(session.getSensor().getLabel(),
				new SensorCalibrationSession(session.getSensor(), calibrationMap));
	}

	private Map<String, L2RuskinChannel> buildHostChannelMap() {
		return instrument.getChannelsAsList().stream()
				.collect(Collectors.toMap(L2RuskinChannel::getLabel, c -> c, (a, b) -> a));
	}

	private IL2Calibration toGen4Calibration(IL2Calibration calibration, L2RuskinChannel hostChannel) {
		// The cast assumes every re-read calibration is an L2GenericCalibration.
		return new Gen4Calibration((L2GenericCalibration) calibration, hostChannel.getUserOffset(),
				hostChannel.getUserSlope());
	}

}
