/*
 * Adapts the generic sensor model to the optode logger. It marks both battery carriages external,
 * starts a module interrogation thread with the optode search list, and reads or writes the
 * bleaching setting under the quality command. Memory usage comes from meminfo. Failed reads of
 * bleaching and memory values are logged and turned into false or 0. A failed serial speed write
 * re-enables streamed data and then rethrows.
 */
package com.jalrivio.ruskin.server.sensors.odo;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.sensors.GenericSensorModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class OptodeModel extends GenericSensorModel {

	private static final Logger LOG = Logger.getLogger(OptodeModel.class);

	public OptodeModel(ITransport _transport, Map<String, String> id) {
		super(_transport, id);
		// ODO logger carriage type is EXTERNAL by default.
		description.setInternalBatteryCarriage(Carriage.EXTERNAL);
		description.setExternalBatteryCarriage(Carriage.EXTERNAL);
	}

	protected void startFEInterrogation() {
		// A new thread is created only when none exists or the last one no longer reports
		// interrogating, so repeated calls during a running interrogation do nothing.
		if(moduleInterrogationThread == null || !moduleInterrogationThread.isInterrogatingFEModules()) {
			moduleInterrogationThread = new ModuleInterrogationThread(this, getPort(), getCommandHandler(), serverLoggerModel.getFSM());
			moduleInterrogationThread.start();
		}
	}

	@Override
	protected boolean writeSerialConnectionSpeed(Map<String, String> pairs) throws InstrCommException {
		try {
			return writeMapToLogger("serial", pairs);
		} catch (InstrCommException e) {
			// Only the failure path touches the ignore flag, so the streamer accepts data again
			// before the exception propagates.
			streamer.setIgnoreStreamedData(false);
			throw e;
		}
	}

	/**
	 * Reads bleaching status (on/off).
	 * 
	 * @return true if bleaching is ON, false otherwise
	 */
	public boolean readOptodeModelBleachingStatus() {
		try {
			String response = readKeyFromLogger("quality", "bleaching", "(.*)\r\n", false, true);
			// Any response containing "on" in any letter case counts as enabled, e.g. "ON" gives
			// true. A communication failure also yields false, which callers cannot tell apart
			// from off.
			return response.toLowerCase().contains("on");
		} catch (InstrCommException e) {
			LOG.error("Couldn't read the bleaching value of the Instrument.", e);
			return false;
		}
	}

	/**
	 * Sets bleaching status.
	 * 
	 * @param isEnabled
	 *            boolean if true, then the bleaching is on, otherwise
	 *            false.
	 * @return true if setting bleaching was successful, false otherwise.
	 */
	public boolean setOptodeModelBleachingStatus(boolean isEnabled) {
		String value = isEnabled ? "on" : "off";
		try {
			return writeKeyToLogger("quality", "bleaching", value, expectResponseFromSetCommands, false, true);
		} catch (InstrCommException e) {
			LOG.error("Failed to write the bleaching value on the instrument.", e);
			return false;
		}
	}

	/**
	 * Firmware updates are always allowed for the ODO.
	 */
	@Override
	protected void checkFirmwareUpgradability() {
		description.setIsFirmwareUpdateAllowed(true);
	}

	@Override
	protected IL2Sensor getDefaultSensor(int index, L2ChannelKeyEnum channelKey, String channelValue) {
		// Only the poly uncompensated concentration key gets a default sensor, carrying an empty
		// foilbatch entry; every other key yields null.
		IL2Sensor ret = null;
		switch (channelKey) {
			case DO2_RBR_ODO_UNCOMP_CONC_POLY:
				Map<String, String> infoMap = new HashMap<String, String>();
				infoMap.put("foilbatch", "");
				ret = new GenericSensor(infoMap, index, channelValue);
				break;
		}
		return ret;
	}

	@Override
	public long getMemoryUsed(DownloadDatasetType datasetType) throws InstrCommException {
		// With a single supported data format the overall memory usage applies
		long space = 0;
		// With exactly one supported data format the per-dataset query is skipped and the overall
		// figure is returned.
		if (description.getSupportedDataFormats().length == 1) {
			return getMemoryUsed();
		}
		Map<String, String> infoMap = readMapFromLogger("meminfo", "dataset", datasetType.getDataset(), "(.*)\r\n", false, true);
		if (infoMap.containsKey("used")) {
			// The used entry, e.g. "2048 bytes", is parsed as 2048. A missing entry leaves 0, and
			// a negative result is clamped to 0 below.
			space = Long.parseLong(infoMap.get("used").replace(" bytes", ""));
		}
		if(space < 0) {
			space = 0;
		}
		return space;
	}

	@Override
	protected int getMemoryValue(String value) throws InstrCommException {
		try {
			int space = 0;
			Map<String, String> infoMap = readMapFromLogger("meminfo", value, "(.*)\r\n", false, true);
			// If infoMap has no value, then return 0, instead of a
			// NullPointerException.
			if(infoMap.get(value) == null)
				return 0;
			// Unlike the per-dataset read, no " bytes" suffix is stripped here, so the entry must
			// be a bare integer.
			space = Integer.parseInt(infoMap.get(value));
			if(space < 0) {
				space = 0;
			}
			return space;
		} catch (InstrCommException e) {
			// A failed meminfo read is reported as 0, the same result as a missing or negative
			// value.
			LOG.error("No response to meminfo " + value);
			return 0;
		}
	}

}
