package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.CalibrationCommand;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Task for reading calibrations of a single sensor
 */
public class SensorCalibrationReadTask extends SensorPassthroughTask {

	private static final Logger LOG = Logger.getLogger(SensorCalibrationReadTask.class);

	private final Sensor sensor;
	private boolean serialNumberAdopted;

	public SensorCalibrationReadTask(PhysicalGen4 instrument, Sensor sensor) {
		super(instrument);
		this.sensor = sensor;
	}

	/**
	 * Takes the serial number the connected sensor reports and applies it to
	 * the host {@link Sensor} entity when the host has none (or "na"). The host
	 * remains authoritative when both sides report a serial number; a conflict
	 * is logged and not applied.
	 *
	 * @param sensorProtocol the successfully detected sensor protocol
	 */
	void adoptDetectedSerialNumber(PhysicalL2 sensorProtocol) {
		String detected = sensorProtocol.getSerialID();
		if (StringUtils.isNullOrEmpty(detected)) {
			return;
		}
		String current = sensor.getSerialNumber();
		// "na" is treated like an empty serial number, so the detected value fills it in.
		if (StringUtils.isNullOrEmpty(current) || "na".equals(current)) {
			LOG.info(String.format("Adopting serial number %s reported by sensor %s",
					detected, sensor.getLabel()));
			sensor.setSerialNumber(detected);
			serialNumberAdopted = true;
		} else if (!current.equals(detected)) {
			LOG.warn(String.format("Sensor %s reports serial number %s but the host has %s; leaving the host unchanged",
					sensor.getLabel(), detected, current));
		}
	}

	@Override
	protected Sensor getSensor() {
		return sensor;
	}

	/**
	 * @return true when {@link #adoptDetectedSerialNumber} applied a serial
	 *         number during {@link #onConnection}
	 */
	public boolean isSerialNumberAdopted() {
		return serialNumberAdopted;
	}

	@Override
	protected void onConnection(IProtocol sensorProtocol) {
		if (!(sensorProtocol instanceof PhysicalL2)) {
			return;
		}
		adoptDetectedSerialNumber((PhysicalL2) sensorProtocol);
		// Reads only the channels this sensor owns. Must run after the serial number is adopted so
		// the new session wraps the already updated sensor entity.
		final Map<String, IL2Calibration> sensorCalibrations = CalibrationCommand.read((PhysicalL2) sensorProtocol,
				sensor.getChannelLabels());

		// Keyed by label. On duplicate labels the first channel wins, so toMap never throws on a
		// collision.
		Map<String, L2RuskinChannel> hostChannels = instrument.getChannelsAsList().stream()
				.collect(Collectors.toMap(L2RuskinChannel::getLabel, c -> c, (a, b) -> a));

		// Calibrations for channels the host does not know are dropped, because toGen4Calibration
		// needs the host channel's user offset and slope.
		Map<String, IL2Calibration> calibrationMap = sensorCalibrations.entrySet().stream()
				.filter(entry -> hostChannels.containsKey(entry.getKey()))
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> toGen4Calibration(entry.getValue(), hostChannels.get(entry.getKey()))));

		// Replaces any earlier session stored under this sensor label.
		instrument.getDescription().setSensorCalibrationSession(sensor.getLabel(),
				new SensorCalibrationSession(sensor, calibrationMap));
	}

	private IL2Calibration toGen4Calibration(IL2Calibration calibration, L2RuskinChannel hostChannel) {
		// The cast assumes every calibration read here is an L2GenericCalibration. Any other type
		// throws ClassCastException, which execute() catches and routes to onError.
		return new Gen4Calibration((L2GenericCalibration) calibration, hostChannel.getUserOffset(),
				hostChannel.getUserSlope());
	}

}
