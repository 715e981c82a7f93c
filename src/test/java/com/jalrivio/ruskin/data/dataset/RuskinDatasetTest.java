package com.jalrivio.ruskin.data.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Channels derived when an older (hex) dataset is opened: RuskinDataset.deriveChannels.
 */
class RuskinDatasetTest {

	/**
	 * A channel with one reading, at index 0.
	 */
	private static MeasuredChannel channel(ChannelKeyEnum key, double value) {
		MeasuredChannel channel = new MeasuredChannel(key.getKey());
		channel.add(0, value);
		return channel;
	}

	@Test
	void salinityUsesTheTemperatureChannelWhenTwoPressureChannelsComeFirst() {
		RuskinDataset dataset = new RuskinDataset();
		dataset.setLoggerModel("XR-620");
		// Two pressure channels come before the temperature, so temperature must be found by its
		// type, not by its position.
		dataset.addChannel(channel(ChannelKeyEnum.PRESSURE, 20));
		dataset.addChannel(channel(ChannelKeyEnum.PRESSURE, 30));
		dataset.addChannel(channel(ChannelKeyEnum.TEMPERATURE, 15));
		dataset.addChannel(channel(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE, 40));

		dataset.deriveChannels();

		IRuskinChannel salinity = dataset.getDerivedChannels().stream()
				.filter(c -> c.getTypeKey().equals(ChannelKeyEnum.SALINITY.getKey())).findFirst().get();
		// Salinity comes from conductivity 40 and temperature 15. The sea pressure is the first
		// pressure channel (20) minus atmospheric pressure.
		assertEquals(dataset.computeSalinity(40, 15, 20 - dataset.getAtmPressure(), false), salinity.getY(0).doubleValue(), 1e-9);
	}
}
