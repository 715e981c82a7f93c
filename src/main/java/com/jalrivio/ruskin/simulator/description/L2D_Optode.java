/*
 * Describes a simulated optode sensor whose default layout is one module of nine fixed channel
 * keys. The constructor applies sensor firmware, a 1000 user limit, gen-3 sensor baud rates and an
 * external carriage after the coda base has run. createChannels adds one channel per key, and
 * populateSensor attaches a sensor only to the uncompensated polynomial concentration channel.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class L2D_Optode extends Solo2CodaDescription {

	private static List<String> instrumentSettings = Arrays.asList("fetchpoweroffdelay", "salinity", "atmosphere", "pressure");
	private static final L2ChannelKeyEnum[] keys = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_OPTICAL_DO, L2ChannelKeyEnum.DO2_RBR_ODO_COMP_CONC, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION, L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY, L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR, L2ChannelKeyEnum.ODO_FOIL_AMPLITUDE, L2ChannelKeyEnum.ODO_FOIL_PHASE_UNCOR, L2ChannelKeyEnum.ODO_REFERENCE_AMPLITUDE,
			L2ChannelKeyEnum.ODO_REFERENCE_PHASE };

	/**
	 * The no-argument constructor passes this same static list to every optode it builds, so all
	 * of them share one list.
	 */
	private static final List<List<L2ChannelKeyEnum>> modules;
	static {
		modules = new ArrayList<List<L2ChannelKeyEnum>>();
		modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(keys)));
	}

	public L2D_Optode() {
		this(modules);
	}

	public L2D_Optode(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
		setFirmwareType(FirmwareType.SENSOR_ODO);
		setHasFastContinuous(false);
		setUserPeriodLimit(1000);
		setSerialSupportedConnectionSpeeds(BaudUtility.DEFAULT_SENSOR_GEN3_BAUDS);

		setInternalPower(12.0);
		setInternalBatteryCarriage(Carriage.EXTERNAL);
	}

	@Override
	protected List<L2RuskinChannel> createChannels(List<L2RuskinChannel> channels, List<L2ChannelKeyEnum> moduleKeys, int moduleAddress) {
		List<L2RuskinChannel> compensationChannels = new ArrayList<>();

		for (L2ChannelKeyEnum key : moduleKeys) {
			channels.add(createChannel(channels.size() + 1, moduleAddress, key));
		}
		return compensationChannels;
	}

	@Override
	protected List<String> getDefaultInstrumentSettings() {
		return instrumentSettings;
	}

	@Override
	protected int getStatusInformation(String channelType) {
		// The status value depends only on whether the Channel entry for this type is visible, not
		// on the channel instance.
		if (!Channel.get(channelType).isVisible()){
			return 9;
		}
		return 0;
	}

	@Override
	protected void populateSensor(L2RuskinChannel channel) {
		// Only the uncompensated polynomial concentration key gets a GenericSensor, which carries
		// a single foilbatch property and the channel's index; every other channel has its sensor
		// cleared to null.
		if(channel.getTypeKey().equals(L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY.getKey())){
			HashMap<String, String> map = new HashMap<String, String>();
			String propKey = "foilbatch";
			String value = "";
			map.put(propKey, value);
			channel.setSensor(new GenericSensor(map, channel.getIndex()));
		} else {
			channel.setSensor(null);
		}
	}
}
