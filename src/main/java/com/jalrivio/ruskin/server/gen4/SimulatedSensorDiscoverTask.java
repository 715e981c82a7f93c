/*
 * Simulates sensor discovery on a simulated instrument: the user picks a sensor option in a
 * dialog, and the description is edited directly without instrument commands. At most one
 * exchangeable sensor, found by label prefix, is swapped. Cancelling changes nothing, and the none
 * option removes that sensor. A pick with the same product number keeps it. Any other pick
 * replaces it with a sensor generated from the chosen sensor pack, which gets its own channel
 * group and a schedule added to the selected configuration.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedGen4Instrument;
import com.jalrivio.ruskin.simulator.gen4.description.L4Description;
import com.jalrivio.ruskin.ui.simulator.SensorOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SimulatedSensorDiscoverTask extends AbstractSensorDiscoverTask {

	public SimulatedSensorDiscoverTask(SimulatedGen4Instrument instrument) {
		super(instrument.getDescription());
	}

	@Override
	public String discover() throws InstrCommException {
		final List<Sensor> existingSensors = new ArrayList<>(description.getSensors());
		// Only the first sensor whose label starts with RBRcoda or RBRquadrante is considered; any
		// further match stays in place.
		final Sensor oldExchangeableSensor = findExchangeableSensor(existingSensors);

		final String selection = UserNotification.getUserSelection(
				Messages.SimulatedSensorDiscoverTask_DIALOG_TITLE,
				Messages.SimulatedSensorDiscoverTask_DIALOG_MESSAGE,
				SensorOptions.getOptions()).orElse(null);

		// An empty Optional from the dialog becomes null here and leaves the description
		// unchanged.
		if (selection == null) {
			return Messages.SensorDiscoverTask_NO_CHANGES;
		}

		if (SensorOptions.isNone(selection)) {
			if (oldExchangeableSensor == null) {
				return Messages.SensorDiscoverTask_NO_CHANGES;
			} else {
				removeExchangeableSensor(oldExchangeableSensor);
				return Messages.SensorDiscoverTask_NO_SENSOR_DETECTED;
			}
		}

		final SensorPack sensorPack = SensorOptions.getSensorPacksForSelection(selection);

		// if exchangeable sensor is present and is of the same type do nothing
		if (oldExchangeableSensor != null
				&& oldExchangeableSensor.getProductNumber().equals(sensorPack.getSensorProductNumber())) {
			return Messages.SensorDiscoverTask_NO_CHANGES;
		}

		// remove old exchangeable sensor - if present
		if ( oldExchangeableSensor != null ) {
			removeExchangeableSensor(oldExchangeableSensor);
		}

		// add new sensor
		((L4Description) description).addSensorPack(sensorPack, -1);
		final Sensor newSensor = description.generateSensor(sensorPack);
		addNewSensor(newSensor);

		// if slow sensors can be sampled faster
		slowSchedulesToAllowedRate();

		return Messages.SensorDiscoverTask_FOUND + " " + newSensor.getFormattedModelName();
	}

	private void addNewSensor(Sensor newSensor) {
		description.addSensor(newSensor);

		// The channel group is built after the sensor is added, from the description's current
		// channels.
		final ChannelGroup channelGroup = createChannelGroup(newSensor, description.getChannelsAsList());
		description.addChannelGroup(channelGroup);

		final SamplingSchedule schedule = createSamplingSchedule(newSensor, channelGroup);
		description.addSamplingSchedule(schedule);

		final Configuration configuration = description.getSelectedConfiguration();
		configuration.addSamplingSchedule(schedule);
	}

	private Sensor findExchangeableSensor(List<Sensor> sensors) {
		return sensors.stream().filter(this::isExchangeableSensor).findFirst().orElse(null);
	}

	private boolean isExchangeableSensor(Sensor sensor) {
		final String label = sensor.getLabel();
		if ( !label.startsWith("RBRcoda") && !label.startsWith("RBRquadrante") ) {
			return false;
		}

		// only "RBRcoda" and "RBRquadrante" can be exchanged
		return true;
	}

	void removeExchangeableSensor(Sensor sensor) {
		// remove sampling schedule and channel group as well
		final Optional<SamplingSchedule> schedule = getSchedule(sensor);
		final Optional<ChannelGroup> channelGroup = getChannelGroup(sensor);
		final Configuration configuration = description.getSelectedConfiguration();

		schedule.ifPresent(s -> {
			configuration.removeSamplingSchedule(s);
			description.removeSamplingSchedule(s);
		});
		channelGroup.ifPresent(description::removeChannelGroup);
		sensor.getChannelLabels().forEach(label -> {
			final L2RuskinChannel channel = description.getChannel(label);
			if ( channel != null ) {
				description.removeChannel(channel);
			}
		});

		description.removeSensor(sensor);
	}

}
