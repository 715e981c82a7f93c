package com.jalrivio.ruskin.ui.editors.factory.model;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

/**
 * Logger models offered on the factory page, each with its model name, whether it is an XR series
 * logger (front end cards, channels found by interrogation), its fixed channels, and the default
 * selection of each advanced feature.
 */
public enum LoggerModels {
	//     name, XR series?, channel keys, averaging, profiling, thresholding, hysteresis, high rate sampling, waves, engineering units

	XR420 ("XR-420",		true,  new String[]{},																			true,  true,  true,  false, true,  false, true),
	XR620 ("XR-620",		true,  new String[]{},																			true,  true,  true,  false, true,  false, true),
	TR1050 ("TR-1050",		false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey()},										true,  false, true,  false, false, false, true),
	TR1060 ("TR-1060",		false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey()},										true,  false, true,  false, false, false, true),
	DR1050 ("DR-1050",		false, new String[]{ChannelKeyEnum.PRESSURE.getKey()},											true,  false, true,  false, false, false, true),
	DR1060 ("DR-1060",		false, new String[]{ChannelKeyEnum.PRESSURE.getKey()},											true,  false, true,  false, false, false, true),
	DO1050 ("DO-1050",		false, new String[]{ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()},							true,  false, true,  false, false, false, true),
	DO1060 ("DO-1060",		false, new String[]{ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()},							true,  false, true,  false, false, false, true),
	TGR1050 ("TGR-1050",	false, new String[]{ChannelKeyEnum.DEPTH.getKey()},												true,  false, false, false, false, false, true),
	TGR1050HT ("TGR-1050-HT",false, new String[]{ChannelKeyEnum.PRESSURE.getKey()},											true,  false, false, false, false, false, true),
	TGR1050P ("TGR-1050-P",	false, new String[]{ChannelKeyEnum.PRESSURE.getKey()},											true,  false, false, false, false, false, true),
	TDR2050 ("TDR-2050",	false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey()},		true,  false, true,  false, false, false, true),
	TDO2050 ("TDO-2050",	false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()},	true,  false, true,  false, false, false, true),
	TGR2050 ("TGR-2050",	false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey()},		true,  false, false, false, false, false, true),
	TWR2050 ("TWR-2050",	false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey()},		true,  false, false, false, true,  true,  true),
	TWR2050HT ("TWR-2050-HT",false, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DEPTH.getKey()},		true,  false, false, false, true,  true,  true),
	MS310 ("MS-310",		false, new String[]{ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey(), ChannelKeyEnum.TEMPERATURE.getKey()},	true,  false, false, false, false, false, true),
	MS315 ("MS-315",		false, new String[]{ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey(), ChannelKeyEnum.TEMPERATURE.getKey()},	true,  false, false, false, false, false, true);

	/**
	 * Model name as it appears in the logger ID string "RBR <name> %f <serial>".
	 */
	private final String name;
	private final boolean xrSeries;
	/**
	 * Keys of the model's fixed channels, in channel order. XR series loggers list none: their
	 * channels come from the front end cards.
	 */
	private final String[] channels;
	private final boolean defaultAveraging;
	private final boolean defaultProfiling;
	private final boolean defaultThresholding;
	private final boolean defaultHysteresis;
	private final boolean defaultHighSampling;
	private final boolean defaultWaves;
	private final boolean defaultEngUnits;

	/**
	 * Arguments are positional and must follow the column order of the header comment above;
	 * swapping two booleans still compiles.
	 */
	private LoggerModels(String _name, boolean _xrSeries, String[] _channels, boolean _averaging, boolean _profiling,
			boolean _thresholding, boolean _hysteresis, boolean _highSampling, boolean _waves, boolean _engUnits) {
		this.name = _name;
		this.xrSeries = _xrSeries;
		// Kept as given, not copied; getConfigurationTable only reads it.
		this.channels = _channels;
		this.defaultAveraging = _averaging;
		this.defaultProfiling = _profiling;
		this.defaultThresholding = _thresholding;
		this.defaultHysteresis = _hysteresis;
		this.defaultHighSampling = _highSampling;
		this.defaultWaves = _waves;
		this.defaultEngUnits = _engUnits;
	}

	/**
	 * @return String model name of this logger
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return true for XR series loggers, whose channels are found through front end comms
	 */
	public boolean isXRSeries() {
		return this.xrSeries;
	}

	/**
	 * Builds the basic configuration table of this model, in the layout the logger stores: element 0
	 * holds the channel count, elements 1 to 4 the latency and conversion time (left zero here, the
	 * factory page writes them separately), then two chars per channel from index 5 on, its key char
	 * and its address, and a last element for the checksum the logger write fills in. The fixed
	 * channels of these loggers sit on the main board, addressed by their position.
	 * @return a new table on each call, so callers may change it
	 */
	public char[] getConfigurationTable() {
		// Six elements are the count, four latency and conversion elements, and the checksum; e.g.
		// TDR-2050 with two channels gives 6 + 4 = 10 elements: [2, 0, 0, 0, 0, tKey, 0, pKey, 1,
		// 0], the key chars in place of tKey and pKey.
		char[] table = new char[6 + (2 * channels.length)];
		// XR series models list no fixed channels, so their table is the six elements with a count
		// of 0.
		table[0] = (char) channels.length;
		for(int i = 0; i < channels.length; i++){
			// Only the first char of each key is stored; an empty key throws
			// StringIndexOutOfBoundsException.
			table[5 + (2 * i)] = channels[i].charAt(0);
			// The address is the zero-based channel position, stored as a char.
			table[5 + (2 * i) + 1] = (char) i;
		}
		return table;
	}

	public boolean getDefaultAveragingSelection() {
		return this.defaultAveraging;
	}

	public boolean getDefaultProfilingSelection() {
		return this.defaultProfiling;
	}

	public boolean getDefaultThresholdingSelection() {
		return this.defaultThresholding;
	}

	public boolean getDefaultHysteresisSelection() {
		return this.defaultHysteresis;
	}

	public boolean getDefaultHighSamplingSelection() {
		return this.defaultHighSampling;
	}

	public boolean getDefaultWavesSelection() {
		return this.defaultWaves;
	}

	public boolean getDefaultEngUnitsSelection() {
		return this.defaultEngUnits;
	}
}
