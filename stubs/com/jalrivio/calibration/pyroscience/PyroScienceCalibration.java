/*
 * Stand-in for the PyroScience optical pH sensor library (com.jalrivio.calibration.pyroscience),
 * which can't be had: only the members Ruskin calls.
 */
package com.jalrivio.calibration.pyroscience;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import com.jalrivio.transport.Transport;

/**
 * Calibrates an optical pH sensor over a line connection, with the sensor's ASCII commands, each
 * ended by a carriage return and answered by the command echoed with its values:
 *
 * <pre>
 * MEA 1 8                      measure; answers MEA 1 8 status R(counts) temperature(m°C)
 * RMR 1 type first count       read registers; answers the command and the values
 * WTM 1 type first count v...  write registers; answers the command
 * SVS 1                        save the registers to the sensor's flash; answers SVS 1
 * </pre>
 *
 * Register type 0 holds the {@link SettingsRegisters}, type 1 the {@link CalibrationRegisters} in
 * their order. An answer starting with "#ERR" is the sensor's refusal.
 */
public class PyroScienceCalibration {

	static final int SETTINGS = 0;
	static final int CALIBRATION = 1;
	private static final int CHANNEL = 1;
	private static final int PH_MEASUREMENT = 8;
	private static final long TIMEOUT = 3000;

	/** Calibration register indexes. */
	private static final int PKA = 5;
	private static final int LOW = 8;
	private static final int HIGH = 11;
	private static final int OFFSET = 14;

	private final Transport transport;

	public PyroScienceCalibration(Transport transport) {
		this.transport = transport;
	}

	// -- commands --------------------------------------------------------------------------

	private int[] command(String command, int expectedValues) throws IOException {
		transport.flush();
		transport.transmit(command + "\r");
		String answer = transport.receiveLine(TIMEOUT).trim();
		if (answer.startsWith("#ERR")) {
			throw new IOException("The sensor refused \"" + command + "\": " + answer);
		}
		if (!answer.startsWith(command)) {
			throw new IOException("Unexpected answer to \"" + command + "\": " + answer);
		}
		String rest = answer.substring(command.length()).trim();
		String[] tokens = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		if (tokens.length < expectedValues) {
			throw new IOException("The sensor answered " + tokens.length + " values to \"" + command + "\", not "
					+ expectedValues);
		}
		int[] values = new int[expectedValues];
		try {
			for (int i = 0; i < expectedValues; i++) {
				values[i] = Integer.parseInt(tokens[i]);
			}
		} catch (NumberFormatException e) {
			throw new IOException("Malformed answer to \"" + command + "\": " + answer, e);
		}
		return values;
	}

	int[] readRegisters(int type, int first, int count) throws IOException {
		return command(String.format(Locale.ROOT, "RMR %d %d %d %d", CHANNEL, type, first, count), count);
	}

	void writeRegisters(int type, int first, int... values) throws IOException {
		StringBuilder command = new StringBuilder(
				String.format(Locale.ROOT, "WTM %d %d %d %d", CHANNEL, type, first, values.length));
		for (int value : values) {
			command.append(' ').append(value);
		}
		command(command.toString(), 0);
	}

	void save() throws IOException {
		command("SVS " + CHANNEL, 0);
	}

	/**
	 * One optical reading, in counts.
	 */
	int measure() throws IOException {
		int[] values = command(String.format(Locale.ROOT, "MEA %d %d", CHANNEL, PH_MEASUREMENT), 3);
		if (values[0] != 0) {
			throw new IOException("The sensor reports status " + values[0] + " for its reading");
		}
		return values[1];
	}

	// -- registers ---------------------------------------------------------------------------

	public CalibrationRegisters readCalibrationRegisters() throws IOException {
		return CalibrationRegisters.of(readRegisters(CALIBRATION, 0, CalibrationRegisters.COUNT));
	}

	/**
	 * Sets the compensation values the sensor assumes, and reads them back.
	 */
	public SettingsRegisters configureSettings(Foil foil, int temperatureMilliC, int pressureMicrobar,
			int salinityMilligramsPerLitre) throws IOException {
		writeRegisters(SETTINGS, 0, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
		save();
		int[] r = readRegisters(SETTINGS, 0, SettingsRegisters.COUNT);
		SettingsRegisters written = new SettingsRegisters(r[0], r[1], r[2]);
		if (r[0] != temperatureMilliC || r[1] != pressureMicrobar || r[2] != salinityMilligramsPerLitre) {
			throw new IOException("The sensor's settings read back as " + written);
		}
		return written;
	}

	/**
	 * Writes the foil's pKa (in thousandths), and reads back the calibration registers.
	 */
	public CalibrationRegisters configureCalibration(Foil foil) throws IOException {
		int pKa = (int) Math.round(foil.pKa() * 1000.0);
		writeRegisters(CALIBRATION, PKA, pKa);
		save();
		CalibrationRegisters registers = readCalibrationRegisters();
		if (registers.pKa() != pKa) {
			throw new IOException("The sensor's pKa reads back as " + registers.pKa() + ", not " + pKa);
		}
		return registers;
	}

	public void writeLowCalibration(int r, int temperatureMilliC, int salinityMilligramsPerLitre) throws IOException {
		writeRegisters(CALIBRATION, LOW, r, temperatureMilliC, salinityMilligramsPerLitre);
		save();
	}

	public void writeHighCalibration(int r, int temperatureMilliC, int salinityMilligramsPerLitre) throws IOException {
		writeRegisters(CALIBRATION, HIGH, r, temperatureMilliC, salinityMilligramsPerLitre);
		save();
	}

	/**
	 * @param offsetMilliPh the pH offset in thousandths; null leaves the offset as it is
	 */
	public void writeOffsetCalibration(Integer offsetMilliPh) throws IOException {
		if (offsetMilliPh == null) {
			return;
		}
		writeRegisters(CALIBRATION, OFFSET, offsetMilliPh);
		save();
	}

	// -- calibrations -----------------------------------------------------------------------

	/**
	 * Waits for stable readings in the acid buffer (the foil's bottom) and writes them as the low
	 * point. Nothing is written when the readings do not settle.
	 */
	public StabilityResult calibrateLowWithStability(int temperatureMilliC, int salinityMilligramsPerLitre,
			StabilityCriteria criteria, StabilityListener listener) throws IOException {
		StabilityResult result = awaitStability(criteria, listener);
		if (result.stable()) {
			writeLowCalibration((int) Math.round(result.meanCounts()), temperatureMilliC, salinityMilligramsPerLitre);
		}
		return result;
	}

	/**
	 * Waits for stable readings in the alkaline buffer (the foil's top) and writes them as the high
	 * point. Nothing is written when the readings do not settle.
	 */
	public StabilityResult calibrateHighWithStability(int temperatureMilliC, int salinityMilligramsPerLitre,
			StabilityCriteria criteria, StabilityListener listener) throws IOException {
		StabilityResult result = awaitStability(criteria, listener);
		if (result.stable()) {
			writeHighCalibration((int) Math.round(result.meanCounts()), temperatureMilliC, salinityMilligramsPerLitre);
		}
		return result;
	}

	/**
	 * Waits for stable readings in a buffer of known pH and writes the offset that makes the
	 * sensor's calibration read that pH: the reference less the pH {@link OpticalPH} gives for the
	 * reading with the low and high points stored in the sensor.
	 *
	 * @throws IOException also when the sensor holds no usable low and high points
	 */
	public StabilityResult calibrateOffsetWithStability(int referenceMilliPH, int temperatureMilliC,
			int salinityMilligramsPerLitre, StabilityCriteria criteria, StabilityListener listener)
			throws IOException {
		CalibrationRegisters registers = readCalibrationRegisters();
		OpHSpotCoefficients spot = registers.spot();
		OpHCalibrationResult range = range(registers, spot);
		StabilityResult result = awaitStability(criteria, listener);
		if (result.stable()) {
			double pH = OpticalPH.pH(spot, range, result.meanCounts() * 1e-6, temperatureMilliC / 1000.0,
					salinityMilligramsPerLitre / 1000.0, 0.0);
			if (!Double.isFinite(pH)) {
				throw new IOException("The reading lies outside the foil's calibrated range");
			}
			writeOffsetCalibration((int) Math.round(referenceMilliPH - pH * 1000.0));
		}
		return result;
	}

	/**
	 * Top and bottom at the reference temperature from the stored high and low points.
	 */
	static OpHCalibrationResult range(CalibrationRegisters registers, OpHSpotCoefficients spot) throws IOException {
		if (registers.highR() <= registers.lowR()) {
			throw new IOException("The sensor has no low and high calibration points");
		}
		double top = registers.highR() * 1e-6
				- spot.topT() * (registers.highTemperature() / 1000.0 - OpticalPH.REFERENCE_TEMPERATURE);
		double bottom = registers.lowR() * 1e-6
				- spot.bottomT() * (registers.lowTemperature() / 1000.0 - OpticalPH.REFERENCE_TEMPERATURE);
		return new OpHCalibrationResult(top, bottom);
	}

	/**
	 * Reads until the last window of readings meets the criteria, or the time runs out.
	 */
	StabilityResult awaitStability(StabilityCriteria criteria, StabilityListener listener) throws IOException {
		StabilityCriteria c = criteria == null ? StabilityCriteria.defaults() : criteria;
		long start = System.currentTimeMillis();
		Deque<Integer> window = new ArrayDeque<>();
		int readings = 0;
		while (true) {
			int reading = measure();
			readings++;
			window.addLast(reading);
			if (window.size() > c.windowSize()) {
				window.removeFirst();
			}
			long elapsed = System.currentTimeMillis() - start;
			StabilityResult result = assess(window, c, readings, elapsed);
			if (listener != null) {
				listener.onReading(reading, result);
			}
			if (result.stable() || elapsed >= c.timeoutMillis()) {
				return result;
			}
			try {
				Thread.sleep(c.intervalMillis());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Calibration interrupted", e);
			}
		}
	}

	/**
	 * The stability of a window of readings: stable when it is full, its standard deviation is at
	 * most the noise limit and its first and last readings differ by at most the drift limit.
	 */
	static StabilityResult assess(Deque<Integer> window, StabilityCriteria criteria, int readings, long elapsed) {
		int n = window.size();
		double mean = 0;
		for (int value : window) {
			mean += value;
		}
		mean /= n;
		double squares = 0;
		for (int value : window) {
			squares += (value - mean) * (value - mean);
		}
		double noise = n > 1 ? Math.sqrt(squares / (n - 1)) : Double.NaN;
		double drift = Math.abs(window.peekLast() - window.peekFirst());
		boolean stable = n >= criteria.windowSize() && noise <= criteria.noiseMaxCounts()
				&& drift <= criteria.driftMaxCounts();
		return new StabilityResult(stable, mean, noise, drift, readings, elapsed);
	}
}
