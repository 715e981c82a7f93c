/*
 * Keeps a logger description as a string-keyed map limited to the names of the
 * LoggerDescriptionKey constants, exposing the serial number required by Description through the
 * SERIALNUMBER entry. Validation, reading and the completeness check follow the same pattern as
 * the map constructor uses. It also builds synthetic calibration histories. Each episode holds a
 * timestamp followed by one coefficient array per channel, and the first episode is seeded from
 * the per-channel-type default arrays held in its fields. toMap hands out the live backing map, so
 * edits through it are not checked against the key set.
 */
package com.jalrivio.ruskin.data.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoggerDescription implements Description {
	static Set<String> requiredkeys = new HashSet<String>();
	/**
	 * Per-channel-type default coefficient sets, copied into the first episode of generated
	 * histories; each has four entries except rinkoDisolvedOxygenCalibrationDefualt, which has
	 * eight.
	 */
	private final  Double[] temperatureChannelCalibrationDefualt = new Double[]{0.003500, -0.000250, 0.0000027, -0.00000007};
	private final  Double[] conductivityChannelCalibrationDefualt = new Double[]{0.04, 155.0, 0.0, 0.0};
	private final  Double[] pressureChannelCalibrationDefualt = new Double[]{9.100000, 53.0, 2.0, 0.0};
	private final  Double[] disolvedOxygenChannelCalibrationDefualt = new Double[]{100.100000, 100.0, 0.0, 0.0};
	private final  Double[] turbidityChannelCalibrationDefualt = new Double[]{0.000300, 1000.0, 0.0, 0.0};
	private final  Double[] fluorometryChannelCalibrationDefualt = new Double[]{0.0, 150.0, 0.0, 0.0};
	private final  Double[] parChannelCalibrationDefualt = new Double[]{0.0, 10000.0, 0.0, 0.0};
	private final  Double[] pHChannelCalibrationDefualt = new Double[]{20.0, -40.0, 0.0, 0.0};
	private final  Double[] transmittanceChannelCalibrationDefualt = new Double[]{0.0, 5.0, 0.0, 0.0};
	private final  Double[] rinkoDisolvedOxygenCalibrationDefualt = new Double[]{-43.1757, 148.537, -0.3778, 0.0075, 0.0024, 0.0, 0.0, 1.0};
	private final  Double[] rinkoTemperatureCalibrationDefualt = new Double[]{-4.94836, 16.04944, -1.91329, 0.4019635};
	static {
		for (LoggerDescriptionKey k : LoggerDescriptionKey.values())
			requiredkeys.add(k.toString());
	}

	/**
	 * Untyped values; getSerialID casts the SERIALNUMBER entry to String, so storing another type
	 * there makes that call throw ClassCastException.
	 */
	HashMap<String, Object> map = new HashMap<String, Object>();

	public LoggerDescription() {
		super();
	}

	public LoggerDescription(Map<String, Object> map) throws InvalidDescriptionException {
		super();
		// Each entry passes through the validating store, so the first name outside requiredkeys
		// aborts construction with InvalidDescriptionException.
		for (Map.Entry<String, Object> entry : map.entrySet())
			try {
				store(entry.getKey(), entry.getValue());
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
	}

	/**
	 * Returns numEpisodes events, each an Object[] of length channels.length + 1. Slot 0 holds the
	 * current time in milliseconds as a boxed Long, and slot m holds the Double[] for
	 * channels[m-1]. Zero episodes give an empty array, and a negative count throws
	 * NegativeArraySizeException.
	 */
	protected Object[] generateGeneralCalibrationHistory(String[] channels, int numEpisodes) {

		int numChannels = channels.length;

		Object[] history = new Object[numEpisodes];

		for (int n = 0; n < history.length; n++) {
			Object[] calibrationEvent = new Object[numChannels + 1];

			// Time is read once per episode, so episodes built within the same millisecond share a
			// timestamp.
			long now = System.currentTimeMillis();
			calibrationEvent[0] = now;

			for (int m = 1; m <= numChannels; m++) {
				// Channel names are matched case-insensitively against ChannelKeyEnum keys, and
				// some branches cover several keys, such as PRESSURE and PAROSCIENTIFIC sharing
				// one default set.
				Double[] channelCalibration;
				// The first episode uses the default coefficients of known channel types
				if (n == 0 && channels[m-1].equalsIgnoreCase(ChannelKeyEnum.TEMPERATURE.getKey())) {
					// Defaults are copied element by element so the returned arrays can be changed
					// without touching the fields.
					channelCalibration = new Double[temperatureChannelCalibrationDefualt.length];
					for (int q = 0; q < temperatureChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = temperatureChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && channels[m-1].equalsIgnoreCase(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
					channelCalibration = new Double[conductivityChannelCalibrationDefualt.length];
					for (int q = 0; q < conductivityChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = conductivityChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.PRESSURE.getKey()) || channels[m-1].equalsIgnoreCase(ChannelKeyEnum.PAROSCIENTIFIC.getKey()))) {
					channelCalibration = new Double[pressureChannelCalibrationDefualt.length];
					for (int q = 0; q < pressureChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = pressureChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()) || channels[m-1].equalsIgnoreCase(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()))) {
					channelCalibration = new Double[disolvedOxygenChannelCalibrationDefualt.length];
					for (int q = 0; q < disolvedOxygenChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = disolvedOxygenChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) || channels[m-1].equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey())
						|| channels[m-1].equalsIgnoreCase(ChannelKeyEnum.FLUOROMETRY_UV.getKey()))) {
					channelCalibration = new Double[fluorometryChannelCalibrationDefualt.length];
					for (int q = 0; q < fluorometryChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = fluorometryChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.PAR.getKey()))) {
					channelCalibration = new Double[parChannelCalibrationDefualt.length];
					for (int q = 0; q < parChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = parChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && channels[m-1].equalsIgnoreCase(ChannelKeyEnum.PH.getKey())) {
					channelCalibration = new Double[pHChannelCalibrationDefualt.length];
					for (int q = 0; q < pHChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = pHChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.TRANSMITTANCE.getKey()))) {
					channelCalibration = new Double[transmittanceChannelCalibrationDefualt.length];
					for (int q = 0; q < transmittanceChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = transmittanceChannelCalibrationDefualt[q];
					}
				}else if (n == 0 && (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.TURBIDITY.getKey()))) {
					channelCalibration = new Double[turbidityChannelCalibrationDefualt.length];
					for (int q = 0; q < turbidityChannelCalibrationDefualt.length; q++) {
						channelCalibration[q] = turbidityChannelCalibrationDefualt[q];
					}
				} else if (n == 0 && channels[m-1].equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					channelCalibration = new Double[rinkoDisolvedOxygenCalibrationDefualt.length];
					for (int q = 0; q < rinkoDisolvedOxygenCalibrationDefualt.length; q++) {
						channelCalibration[q] = rinkoDisolvedOxygenCalibrationDefualt[q];
					}
				} else if (n == 0 && channels[m-1].equalsIgnoreCase(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) {
					channelCalibration = new Double[rinkoTemperatureCalibrationDefualt.length];
					for (int q = 0; q < rinkoTemperatureCalibrationDefualt.length; q++) {
						channelCalibration[q] = rinkoTemperatureCalibrationDefualt[q];
					}
				}else if (channels[m-1].equalsIgnoreCase(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					// After the first episode a RINKO_DISOLVED_O2 channel keeps its eight-slot
					// shape, filled with the same synthetic pattern as the fallback below.
					channelCalibration = new Double[rinkoDisolvedOxygenCalibrationDefualt.length];
					for (int q = 0; q < rinkoDisolvedOxygenCalibrationDefualt.length; q++) {
						channelCalibration[q] = (double) (q + 10 * m + 100 * n);
					}
				} else {
					// Fallback for unknown channel types and for every other channel after the
					// first episode: four values q + 10*m + 100*n, so episode n = 1, channel m = 2
					// gives 120.0, 121.0, 122.0, 123.0.
					channelCalibration = new Double[4];

					for (int q = 0; q < channelCalibration.length; q++) {
						channelCalibration[q] = (double) (q + 10 * m + 100 * n);
					}
				}
				// Slot m is one-based because slot 0 already holds the timestamp.
				calibrationEvent[m] = channelCalibration;
			}
			history[n] = calibrationEvent;
		}
		return history;
	}

	@Override
	public String getSerialID() {
		return ((String) read(LoggerDescriptionKey.SERIALNUMBER));
	}

	public Boolean isComplete() {
		// Passes only when every key name is present; a key stored with null still counts, because
		// only containsKey is tested.
		for (Object k : requiredkeys)
			if (!map.containsKey((String) k))
				return (false);
		return true;
	}

	public Object read(LoggerDescriptionKey key) {
		return (map.get(key.toString()));
	}

	public Object read(String key) {
		// Any name not in the map, including names store(String, Object) would reject, yields null
		// rather than an exception.
		if (map.containsKey(key))
			return (map.get(key));
		return (null);
	}

	@Override
	public void setSerialID(String serialId) {
		store(LoggerDescriptionKey.SERIALNUMBER, serialId);
	}

	public void store(LoggerDescriptionKey key, Object value) {
		// Skips the whitelist check, since every LoggerDescriptionKey name is in requiredkeys by
		// construction of the static block.
		map.put(key.toString(), value);
	}

	public void store(String key, Object value) throws InvalidKeyException {
		// The match is exact and case-sensitive; any other name raises InvalidKeyException and
		// leaves the map unchanged.
		if (requiredkeys.contains(key))
			map.put(key, value);
		else
			throw new InvalidKeyException();
	}

	public Map<String, Object> toMap() {
		// Unlike L1MSDescription.toMap, this returns the backing map itself, so callers' edits
		// change the description directly.
		return (map);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Output order follows HashMap iteration and is unspecified; arrays print via
		// Object.toString, not element by element.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
		}
		return sb.toString();
	}
}
