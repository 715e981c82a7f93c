/*
 * Appends calculated channels (sea pressure, depth, salinity, oxygen conversions, corrected pH,
 * altimeter distance, drift-corrected pressure) to a copy of a logger's channel list.
 * addDerivedChannels is the entry point. Each add step looks up its source channels in the live
 * list and skips when the required source is missing or a channel of the target type already
 * depends on it. Otherwise it builds a new channel through generateChannel and appends it.
 * generateChannel gives that channel the next 1-based index, the current status bits, the next
 * derived address and a generic calibration whose dependency array holds the 1-based indices of
 * its inputs, with -1 for an input not found; getChannels returns the grown list.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class DerivedChannelFactory {

	/**
	 * Derived channel addresses start here when no derived channel at or above it exists yet; see
	 * getNextDerivedChannelAddress.
	 */
	private static final int BASE_ADDRESS = ModuleType.LOGGER_DERIVED.getBaseAddress();

	/**
	 * Working list: starts as a copy of the constructor's array and grows as derived channels are
	 * appended; every lookup and index below is computed against its current contents.
	 */
	private final ArrayList<L2RuskinChannel> channels;
	private final L2Parameters parameters;
	private boolean isInstrument = false;
	private boolean has32HzSampling = false;
	private boolean isBPRzero = false;

	/**
	 * Written into each generated channel; holds 12 until addDerivedChannels replaces it with its
	 * argument.
	 */
	private int statusBits = 12;

	public DerivedChannelFactory(L2RuskinChannel[] channels, L2Parameters parameters, boolean isInstrument, boolean has32HzSampling, boolean isBPRzero) {
		// Copies the array into a resizable list, so channels can be appended without touching the
		// caller's array.
		this.channels = new ArrayList<L2RuskinChannel>(Arrays.asList(channels));
		this.parameters = parameters;
		this.isInstrument = isInstrument;
		this.has32HzSampling = has32HzSampling;
		this.isBPRzero = isBPRzero;
	}

	/**
	 * Converts an AADI optode saturation channel into a concentration using temperature and
	 * salinity; the new channel's unit name is taken from the parameters.
	 */
	private void addAADIOptodeConcentration() {
		final L2RuskinChannel dissolvedO2Channel = this.getAADIOptodeSaturationChannel(0);
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		// Skips when no non-derived saturation source exists, or when a concentration channel of
		// this type already lists that source among its dependencies, so repeated runs add it
		// once.
		if (dissolvedO2Channel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED), dissolvedO2Channel))
			return;

		// Dependency order is positional (temperature, salinity, saturation); a missing
		// temperature or salinity channel enters as -1.
		final L2RuskinChannel channel = this.generateChannel(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(salinityChannel), // Salinity
						this.getChannelIndex(dissolvedO2Channel) }); // Dissolved Oxygen saturation

		channel.setUnits(this.parameters.getOptodeOxygenConcentrationUnit().getName());

		this.addChannel(channel);
	}

	/**
	 * Reverse of addAADIOptodeConcentration; its source lookup ignores channels that report
	 * isDerived, so a concentration produced by the previous step is not converted back, as long
	 * as it reports itself derived.
	 */
	private void addAADIOptodeSaturation() {
		final L2RuskinChannel dissolvedO2Channel = this.getAADIOptodeConcentrationChannel(0);
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (dissolvedO2Channel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED), dissolvedO2Channel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_DERIVED,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(salinityChannel), // Salinity
						this.getChannelIndex(dissolvedO2Channel) }));
	}

	/**
	 * Derives altitude from the first altimeter echo channel; the second dependency slot is always
	 * -1.
	 */
	private void addAltimeterDistance() {
		final L2RuskinChannel echoChannel = this.getAltimeterEchoChannel(0);

		if (echoChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.ALTIMETER_ALTITUDE), echoChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.ALTIMETER_ALTITUDE, new int[] { this.getChannelIndex(echoChannel), -1 }));
	}

	private void addChannel(L2RuskinChannel channel) {
		this.channels.add(channel);
	}

	private void addCorrectedOpticalPh() {
		this.addCorrectedOpticalPh(L2ChannelKeyEnum.PH_CODA_OPH_L3, L2ChannelKeyEnum.PH_CORRECTED_CODA_OPH_L3);
		this.addCorrectedOpticalPh(L2ChannelKeyEnum.PH_CODA_OPH_L35, L2ChannelKeyEnum.PH_CORRECTED_CODA_OPH_L35);
	}

	/**
	 * Unlike the other steps, both lookups use the exact type key, and any existing corrected
	 * channel of this type stops the step whatever its inputs.
	 */
	private void addCorrectedOpticalPh(L2ChannelKeyEnum phType, L2ChannelKeyEnum correctedType) {
		final L2RuskinChannel phChannel = this.getChannel(phType);
		final L2RuskinChannel correctedChannel = this.getChannel(correctedType);

		if (phChannel == null || correctedChannel != null)
			return;

		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel pressureChannel = this.getPressureChannel(0);

		// Only the pH channel is required; salinity and pressure enter as -1 when not found.
		this.addChannel(this.generateChannel(correctedType, new int[] { this.getChannelIndex(phChannel), // pH
				this.getChannelIndex(salinityChannel), // Salinity
				this.getChannelIndex(pressureChannel) })); // Pressure
	}

	/**
	 * Requires only a salinity channel, which may be the one addSalinity appended earlier in the
	 * same run if it answers isSalinityChannel; temperature and sea pressure enter as -1 when not
	 * found.
	 */
	private void addDensityAnomaly() {
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel seaPressureChannel = this.getSeaPressureChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (salinityChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DENSITY_ANOMALY), salinityChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.DENSITY_ANOMALY,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(seaPressureChannel), // Sea pressure
						this.getChannelIndex(salinityChannel) }));
	}

	/**
	 * The atmospheric slot is -1, because getAtmosphericPressureChannel returns null and indexOf
	 * finds no match for null as long as the list holds no null element.
	 */
	private void addDepth() {
		final L2RuskinChannel pressureChannel = this.getPressureChannel(0);
		final L2RuskinChannel atmPressureChannel = this.getAtmosphericPressureChannel(0);

		if (pressureChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DEPTH), pressureChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.DEPTH,
				new int[] { this.getChannelIndex(pressureChannel), // Pressure
						this.getChannelIndex(atmPressureChannel) })); // Atmospheric Pressure
	}

	/**
	 * Runs the steps in a fixed order, and each lookup reads the list as earlier steps left it. A
	 * channel appended here can therefore be an input to a later step, and reordering changes
	 * which inputs are found. A BPR-zero logger gets only drift-corrected pressure.
	 */
	public void addDerivedChannels(int statusBits) {
		this.statusBits = statusBits;

		if (this.isBPRzero) {
			this.addDriftCorrection();
		} else {
			this.addSeaPressure();
			this.addDepth();
			this.addSalinity();
			// Only an instrument that also has 32 Hz sampling skips specific conductivity and
			// speed of sound; every other combination gets both.
			if (!this.isInstrument || !this.has32HzSampling) {
				this.addSpecificConductivity();
				this.addSpeedOfSound();
			}
			// Density anomaly is added only when isInstrument is false.
			if (!this.isInstrument)
				this.addDensityAnomaly();
			this.addOxyguardConcentration();
			this.addAADIOptodeConcentration();
			this.addAADIOptodeSaturation();
			this.addRinkoConcentration();
			this.addRBROptodeSaturation();
			this.addCorrectedOpticalPh();
			this.addAltimeterDistance();
		}
	}

	/**
	 * For each drift channel, pairs the pressure channel its calibration names with the drift
	 * channel itself; the guard makes a direct call on a non-BPR-zero factory add nothing.
	 */
	private void addDriftCorrection() {
		if (!this.isBPRzero) {
			return;
		}
		// Drift channels are collected into a separate list first, so the channels appended in the
		// loop are neither visited nor disturb the iteration.
		final List<L2RuskinChannel> driftChannels = this.channels.stream().filter(ch -> ch.isDriftChannel()).collect(Collectors.toList());

		for (L2RuskinChannel driftChannel : driftChannels) {
			IL2Calibration cal = driftChannel.getCalibration();
			int depIndices[] = cal.getCorrectionChannelIndices();
			// getPressureOrder selects which of the calibration's correction indices is the
			// pressure channel; that stored value is used as is, without going through
			// getChannelIndex.
			L2RuskinChannel channel = generateChannel(L2ChannelKeyEnum.BPRZERO_PRESSURE_DRIFT_CORRECTED, new int[] { depIndices[cal.getPressureOrder()], /* Pressure channel */
					driftChannel.getIndex() });
			this.addChannel(channel);
		}
	}

	/**
	 * Same pattern as the AADI concentration step, but the saturation source is not required to be
	 * non-derived.
	 */
	private void addOxyguardConcentration() {
		final L2RuskinChannel dissolvedO2Channel = this.getOxyguardSaturationChannel(0);
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (dissolvedO2Channel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_CON_DERIVED), dissolvedO2Channel))
			return;

		final L2RuskinChannel channel = this.generateChannel(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_CON_DERIVED,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(salinityChannel), // Salinity
						this.getChannelIndex(dissolvedO2Channel) }); // Dissolved Oxygen saturation

		channel.setUnits(this.parameters.getOxyguardOxygenConcentrationUnit().getName());

		this.addChannel(channel);
	}

	/**
	 * Inputs go in the order oxygen, temperature, salinity, atmospheric pressure, unlike the other
	 * oxygen steps; the atmospheric slot is -1 as in addDepth.
	 */
	private void addRBROptodeSaturation() {
		final L2RuskinChannel dissolvedO2Channel = this.getRBROptodeConcentrationChannel(0);
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);
		final L2RuskinChannel atmPressureChannel = this.getAtmosphericPressureChannel(0);

		if (dissolvedO2Channel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION), dissolvedO2Channel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION,
				new int[] { this.getChannelIndex(dissolvedO2Channel), // DO2
						this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(salinityChannel), // Salinity
						this.getChannelIndex(atmPressureChannel) })); // Atm Pressure
	}

	/**
	 * Like the Oxyguard step, the saturation source is not filtered by isDerived; the unit name
	 * comes from getRinkoOxygenConcentrationUnit.
	 */
	private void addRinkoConcentration() {
		final L2RuskinChannel dissolvedO2Channel = this.getRinkoSaturationChannel(0);
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (dissolvedO2Channel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_CON_DERIVED), dissolvedO2Channel))
			return;

		final L2RuskinChannel channel = this.generateChannel(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_CON_DERIVED,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(salinityChannel), // Salinity
						this.getChannelIndex(dissolvedO2Channel) }); // Dissolved Oxygen saturation

		channel.setUnits(this.parameters.getRinkoOxygenConcentrationUnit().getName());

		this.addChannel(channel);
	}

	/**
	 * Requires conductivity; the slots are temperature, absolute pressure, conductivity and
	 * atmospheric pressure, each -1 if not found.
	 */
	private void addSalinity() {
		final L2RuskinChannel conductivityChannel = this.getConductivityChannel(0);
		final L2RuskinChannel pressureChannel = this.getPressureChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);
		final L2RuskinChannel atmPressureChannel = this.getAtmosphericPressureChannel(0);

		if (conductivityChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.SALINITY), conductivityChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.SALINITY,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(pressureChannel), // Pressure
						this.getChannelIndex(conductivityChannel),
						this.getChannelIndex(atmPressureChannel) }));
	}

	private void addSeaPressure() {
		final L2RuskinChannel pressureChannel = this.getPressureChannel(0);
		final L2RuskinChannel atmPressureChannel = this.getAtmosphericPressureChannel(0);

		// A stored sea pressure (a barometric correction's) is not derived again
		if (pressureChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.HYDROSTATIC_PRESSURE), pressureChannel)
				|| this.getSeaPressureChannel(0) != null)
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.HYDROSTATIC_PRESSURE,
				new int[] { this.getChannelIndex(pressureChannel), // Pressure
						this.getChannelIndex(atmPressureChannel) }));
	}

	/**
	 * Needs conductivity; temperature is -1 only if neither a marine nor any other temperature
	 * channel exists.
	 */
	private void addSpecificConductivity() {
		final L2RuskinChannel conductivityChannel = this.getConductivityChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (conductivityChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY), conductivityChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY,
				new int[] { this.getChannelIndex(conductivityChannel), this.getChannelIndex(temperatureChannel) }));
	}

	private void addSpeedOfSound() {
		final L2RuskinChannel salinityChannel = this.getSalinityChannel(0);
		final L2RuskinChannel seaPressureChannel = this.getSeaPressureChannel(0);
		final L2RuskinChannel temperatureChannel = this.getMarineTemperatureChannel(0);

		if (salinityChannel == null || this.hasChannel(new L2ChannelType(L2ChannelKeyEnum.SPEED_OF_SOUND), salinityChannel))
			return;

		this.addChannel(this.generateChannel(L2ChannelKeyEnum.SPEED_OF_SOUND,
				new int[] { this.getChannelIndex(temperatureChannel), // Temperature
						this.getChannelIndex(seaPressureChannel), // Sea pressure
						this.getChannelIndex(salinityChannel) }));
	}

	/**
	 * Builds a generic calibration stamped with the current time, taking its C and X values from
	 * the equation registered under that name; index ties it to the channel it belongs to.
	 */
	private IL2Calibration generateCalibration(String equation, int index, int[] dependantChannels) {
		final IL2Calibration calibration = new L2GenericCalibration(System.currentTimeMillis(), Equation.get(equation).getC(), Equation.get(equation).getX(), dependantChannels, equation, index);

		return calibration;
	}

	/**
	 * Builds but does not append the channel. The caller must add it before generating another,
	 * because index and address come from the current list, and two unappended channels would get
	 * the same ones. Example: with 6 channels the new one gets index 7 and key "7: " plus its
	 * name.
	 */
	private L2RuskinChannel generateChannel(L2ChannelKeyEnum type, int[] dependantChannels) {
		final int index = this.getChannelCount() + 1;
		final L2RuskinChannel channel = new L2RuskinChannel(type.getKey());

		channel.setKey(index + ": " + channel.getName());
		channel.setIndex(index);
		channel.setStatusBits(this.statusBits);
		channel.setCalibration(this.generateCalibration(type.getCalibrationEquation(), index, dependantChannels));
		channel.setAddress(this.getNextDerivedChannelAddress());

		return channel;
	}

	/**
	 * Each lookup scans from the given start position and returns the first match or null; every
	 * caller passes 0.
	 */
	private L2RuskinChannel getAADIOptodeConcentrationChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isOptodeOxygenConcentrationChannel() && !channel.isDerived()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getAADIOptodeSaturationChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isOptodeOxygenSaturationChannel() && !channel.isDerived()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getAltimeterEchoChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isAltimeterEchoChannel()) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Atmospheric pressure channels are not looked up; always returns null.
	 */
	private L2RuskinChannel getAtmosphericPressureChannel(int index) {
		return null;
	}

	/**
	 * Matches by exact type key and returns the first such channel, or null.
	 */
	private L2RuskinChannel getChannel(L2ChannelKeyEnum type) {
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.getTypeKey().equals(type.getKey())) {
				return channel;
			}
		}

		return null;
	}

	private int getChannelCount() {
		return this.getChannels().length;
	}

	/**
	 * Converts a list position to the 1-based index used in dependency arrays: position 0 gives 1,
	 * while a null or unknown channel keeps indexOf's -1.
	 */
	private int getChannelIndex(L2RuskinChannel channel) {
		int index = Arrays.asList(this.getChannels()).indexOf(channel);

		return (index < 0) ? index : index + 1;
	}

	public L2RuskinChannel[] getChannels() {
		// Returns a new array on each call, so changes to the array do not reach the list, and
		// each lookup sees the list's current contents.
		return this.channels.toArray(new L2RuskinChannel[this.channels.size()]);
	}

	private L2RuskinChannel getConductivityChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isConductivityChannel()) {
				return channel;
			}
		}

		return null;
	}

	private L2RuskinChannel getFirstTemperatureChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isTemperatureChannel()) {
				return channel;
			}
		}

		return null;
	}

	/**
	 * Prefers a marine temperature channel; if none follows the start position, falls back to the
	 * first temperature channel of any kind, else null.
	 */
	private L2RuskinChannel getMarineTemperatureChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isMarineTemperatureChannel()) {
				return channel;
			}
		}

		return this.getFirstTemperatureChannel(index);
	}

	/**
	 * Takes the highest address among channels that report isDerived and returns one more; it
	 * returns BASE_ADDRESS when none exists (address stays -1) or the highest is below it.
	 * Example: derived addresses BASE_ADDRESS and BASE_ADDRESS+1 give BASE_ADDRESS+2.
	 */
	private int getNextDerivedChannelAddress() {
		int address = -1;

		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.isDerived()) {
				address = Math.max(address, channel.getAddress());
			}
		}

		return (address < DerivedChannelFactory.BASE_ADDRESS) ? DerivedChannelFactory.BASE_ADDRESS : address + 1;
	}

	private L2RuskinChannel getOxyguardSaturationChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isOxyguardOxygenSaturationChannel()) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Absolute pressure only: a channel that is also a sea pressure channel is passed over.
	 */
	private L2RuskinChannel getPressureChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isPressureChannel() && !channel.isSeapressureChannel()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getRBROptodeConcentrationChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isRBROptodeOxygenConcentrationChannel()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getRinkoSaturationChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isRinkoOxygenSaturationChannel()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getSalinityChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isSalinityChannel()) {
				return channel;
			}
		}
		return null;
	}

	private L2RuskinChannel getSeaPressureChannel(int index) {
		for (int i = index; i < this.getChannelCount(); i++) {
			final L2RuskinChannel channel = this.getChannels()[i];
			if (channel.isSeapressureChannel()) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * True when a channel of the given type exists and either has no calibration or lists
	 * dependantChannel among its dependency indices. Those indices are 1-based as generateChannel
	 * writes them, so index - 1 maps back to a list position; -1 and 0 are skipped.
	 */
	private boolean hasChannel(L2ChannelType type, L2RuskinChannel dependantChannel) {
		for (final L2RuskinChannel channel : this.getChannels()) {
			if (channel.getTypeKey().equals(type.getKey())) {
				if (channel.getCalibration() == null)
					return true;

				final int[] dependantChannels = channel.getCalibration().getCorrectionChannelIndices();

				for (final Integer index : dependantChannels) {
					if (index != null && index > 0) {
						final L2RuskinChannel chnl = this.getChannels()[index - 1];
						if (chnl != null && chnl.equals(dependantChannel))
							return true;
					}
				}
			}
		}
		return false;
	}
}
