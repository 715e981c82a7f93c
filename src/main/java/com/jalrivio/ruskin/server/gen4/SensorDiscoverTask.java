/*
 * Asks the instrument to rediscover its sensors and brings the host description in line with the
 * result. discover reads the sensor list, triggers discovery and reads the list again. Only when
 * the two lists differ does it refresh channels and calibration information, remove vanished
 * sensors with their schedules and channel groups, and add new sensors with a channel group, a
 * schedule and a configuration update. It then pushes the schedules returned by
 * slowSchedulesToAllowedRate to the instrument. The returned text names the added sensors or
 * reports that none was detected.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.command.ConfigCommand;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Task to detect sensors
 */
public class SensorDiscoverTask extends AbstractSensorDiscoverTask {

	private final PhysicalGen4 instrument;

	public SensorDiscoverTask(PhysicalGen4 instrument) {
		super(instrument.getDescription());
		this.instrument = instrument;
	}

	/**
	 * Discovers sensors connected to the instrument
	 *
	 * @return a string that describes the outcome
	 * @throws InstrCommException when communication with the instrument fails
	 */
	@Override
	public String discover() throws InstrCommException {

		final List<Sensor> existingSensors = readSensors();

		SensorCommand.discover(instrument);

		final List<Sensor> discoveredSensors = readSensors();
		// List equality depends on order as well as on Sensor.equals, so the same sensors reported
		// in a different order count as a change.
		if (existingSensors.equals(discoveredSensors)) {
			return Messages.SensorDiscoverTask_NO_CHANGES;
		}

		// Channels are refreshed before sensors are added, so that updateType and the new channel
		// groups work from the post-discovery channel list.
		instrument.readChannels();
		instrument.readCalibrationInformation();

		// For example, existing [A, B] and discovered [A, C] give removed [B] and added [C], and
		// the result is FOUND followed by C's formatted model name.
		final List<Sensor> removedSensors = new ArrayList<>(existingSensors);
		removedSensors.removeAll(discoveredSensors);

		if (!removedSensors.isEmpty()) {
			removeSensors(removedSensors);
		}

		final List<Sensor> addedSensors = new ArrayList<>(discoveredSensors);
		addedSensors.removeAll(existingSensors);

		if (!addedSensors.isEmpty()) {
			addSensors(addedSensors);
		}

		// Each schedule returned here is written to the instrument with the update flag set to
		// true.
		for (SamplingSchedule schedule : slowSchedulesToAllowedRate()) {
			ScheduleCommand.update(instrument, schedule, true);
		}

		return getDiscoveredString(addedSensors, removedSensors);
	}

	private void addSensors(List<Sensor> sensors) throws InstrCommException {
		final Configuration configuration = instrument.getSelectedConfiguration();

		final List<L2RuskinChannel> channels = instrument.getChannelsAsList();

		for (Sensor sensor : sensors) {
			// The type is set again here because readSensors ran before readChannels and used the
			// older channel list.
			sensor.updateType(channels);

			instrument.addSensor(sensor);

			final ChannelGroup channelGroup = createChannelGroup(sensor, description.getChannelsAsList());
			instrument.createChannelGroup(channelGroup);

			final SamplingSchedule schedule = createSamplingSchedule(sensor, channelGroup);
			instrument.createSchedule(schedule);
			// Each schedule is created on the instrument and also added to the selected
			// configuration.
			configuration.addSamplingSchedule(schedule);

			// change schedule of active configuration so that it directly picks up the new schedule
			ConfigCommand.update(instrument, configuration, true);
		}
	}

	private String getDiscoveredString(List<Sensor> addedSensors, List<Sensor> removedSensors) {
		final StringBuilder builder = new StringBuilder();
		// When both lists are empty, which can happen when only the order changed, the result is
		// an empty string.
		if (!removedSensors.isEmpty() && addedSensors.isEmpty()) {
			builder.append(Messages.SensorDiscoverTask_NO_SENSOR_DETECTED);
		} else if (!addedSensors.isEmpty()) {
			builder.append(Messages.SensorDiscoverTask_FOUND);
			builder.append(" ");
			builder.append(joinSensors(addedSensors));
		}
		return builder.toString();
	}

	private String joinSensors(List<Sensor> sensors) {
		return sensors.stream()
				.map(Sensor::getFormattedModelName)
				.collect(Collectors.joining(", "));
	}

	private List<Sensor> readSensors() throws InstrCommException {
		final List<L2RuskinChannel> channels = instrument.getChannelsAsList();
		// Types are set from the channel list the instrument holds at the time of the call.
		final List<Sensor> sensors = SensorCommand.read(instrument);
		sensors.forEach(sensor -> sensor.updateType(channels));
		return sensors;
	}

	private void removeSensors(List<Sensor> sensors) throws InstrCommException{
		for (Sensor sensor : sensors) {
			// The sensor is removed first. A schedule or channel group that getSchedule or
			// getChannelGroup cannot find is skipped.
			instrument.removeSensor(sensor);

			// remove sampling schedule and channel group as well
			final Optional<SamplingSchedule> schedule = getSchedule(sensor);
			if (schedule.isPresent()) {
				instrument.deleteSchedule(schedule.get());
			}

			final Optional<ChannelGroup> channelGroup = getChannelGroup(sensor);
			if (channelGroup.isPresent()) {
				instrument.deleteChannelGroup(channelGroup.get());
			}
		}
	}

}
