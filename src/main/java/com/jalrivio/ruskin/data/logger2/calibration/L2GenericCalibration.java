package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.factory.generation3.EquationCoefficients;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.complex.Complex;

/**
 * A generic calibration entity for Ruskin to use. Subclasses may have other methods
 * to be accessed directly.
 *
 */
public class L2GenericCalibration implements IL2Calibration {
	/**
	 * Maintains the message prefix for the core coefficients.
	 */
	public static final String CORE_COEFFICIENT_PREFIX = "C";

	/**
	 * Maintains the message prefix for the correction coefficients.
	 */
	public static final String CORRECTION_COEFFICIENT_PREFIX = "X";

	/**
	 * Maintains the message prefix for the dependent channel coefficients.
	 */
	public static final String DEPENDENT_CHANNEL_COEFFICIENT_PREFIX = "N";

	/**
	 * maintains the message prefix for the KFactor
	 */
	public static final String KFACTOR_COEFFICIENT_PREFIX = "K";

	/**
	 * Separates keys and values in data logger files.
	 */
	private static final String KEY_VALUE_SEPERATOR = "\t";

	/**
	 * Holds the regex that is used to parse files and split keys from values.
	 */
	private static final String KEY_VALUE_REGEX = "[=:\t]";

	/**
	 * Holds the line terminator to use for calibration objects
	 */
	protected static final String LINE_TERMINATOR = "\n";

	/**
	 * Coefficients whose magnitude is below this are stored as exactly 0.0 by clampCoefficient,
	 * e.g. 5e-19 becomes 0.0 while 1e-18 is kept.
	 */
	private static final double FIRMWARE_MIN_MAGNITUDE = 1e-18;

	/**
	 * Maintains the core coefficients of the calibration.
	 */
	protected double[] c = new double[0];

	/**
	 * Maintains the correction coefficients of the calibration.
	 */
	private double[] x = new double[0];

	/**
	 * Maintains the correction channel indices of the calibration.
	 */
	private int[] n = new int[0];

	/**
	 * Maintains the time the calibration was read from the RSK or created.
	 */
	private long time;

	/**
	 * Maintains the time the Ruskin user created or modified the calibration.
	 */
	private long measurementDate;

	/**
	 * Maintains the type of calibration.
	 */
	private IChannelType type;

	/**
	 * Maintains the channel index number to which the calibration corresponds.
	 */
	private final int channelIndex;

	/**
	 * Maintains the selected equation that is common to all calibrations on the
	 * logger.
	 */
	private String equation;

	/**
	 * Maintains whether the calibration is to be configured on the logger for use
	 * during measurements for the calibration.
	 */
	private boolean isCalibrated = false;

	/**
	 * Maintains the list if known/recognised KFactors for comparing this
	 * calibration against.
	 */
	private List<KFactor> kFactorList = new ArrayList<KFactor>();

	/**
	 * Maintains the selected KFactor.
	 */
	private KFactor kFactor = KFactor.getDefault();

	/**
	 * Constructor using only core coefficients.
	 * 
	 * @param coefficients The coefficients to assign to the calibration. May be
	 *                     null.
	 */
	public L2GenericCalibration(double[] coefficients) {
		// A time of now, no correction terms, an empty equation and channel index -1 are used.
		this(System.currentTimeMillis(), coefficients, new double[0], new int[0], "", -1);
	}

	/**
	 * Constructor setting all the internal fields except the type.
	 * 
	 * @param time         The UTC time the calibration was created/retrieved. Set
	 *                     to the default value to indicate it is brand new and read
	 *                     from a file.
	 * @param c            The list of core calibration coefficients. Must be 0-Indexed.
	 * @param x            The list of non-linear calibration coefficients.
	 * @param n            The list of the channels that the non-linear calibration
	 *                     coefficients depend on. Null indicates no channels are required.
	 * @param equation     The name of the equation type the calibration will have.
	 * @param channelIndex The logger channel index to act as the calibrated index.
	 */
	public L2GenericCalibration(long time, double[] c, double[] x, int[] n, String equation, int channelIndex) {
		this(time, c, x, n, (IChannelType) null, equation, channelIndex);
	}

	/**
	 * Constructor setting all the internal fields.
	 * 
	 * @param time         The UTC time the calibration was created/retrieved. Set
	 *                     to the default value to indicate it is brand new and read
	 *                     from a file.
	 * @param c            The list of core calibration coefficients. Must be 0-Indexed.
	 * @param x            The list of non-linear calibration coefficients.
	 * @param n            The list of the channels that the non-linear calibration
	 *                     coefficients depend on. Null indicates no channels are required.
	 * @param type         The type of calibration this is.
	 * @param equation     The name of the equation type the calibration will have.
	 * @param channelIndex The logger channel index to act as the calibrated index.
	 */
	public L2GenericCalibration(long time, double[] c, double[] x, int[] n, IChannelType type, String equation,
			int channelIndex) {
		this.time = time;
		this.c = clampCoefficients(c);
		this.x = clampCoefficients(x);
		// The array is cloned so the caller keeps no handle into this calibration's state; null
		// becomes empty, matching the never-null contract of the getters.
		this.n = n == null ? new int[0] : n.clone();
		this.type = type;
		this.equation = equation;
		this.channelIndex = channelIndex;
		// The default K-Factor is always present in the list built by this constructor, so
		// getDefaultKFactor can find it.
		this.kFactorList.add(KFactor.getDefault());
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param calibration The Calibration to copy.
	 */
	public L2GenericCalibration(L2GenericCalibration calibration) {
		this.time = calibration.getCalibrationTime();
		this.measurementDate = calibration.getMeasurementDate();
		this.c = clampCoefficients(calibration.getCoreCoefficients());
		this.x = clampCoefficients(calibration.getCorrectionCoefficients());
		// The getter already returns a clone, so no extra copy is needed to keep the two
		// calibrations independent.
		this.n = calibration.getCorrectionChannelIndices();
		this.type = calibration.getType();
		this.equation = calibration.getEquation();
		this.channelIndex = calibration.getChannelIndex();
		// K-Factor state is copied only when supported; otherwise the copy keeps the field
		// defaults, an empty list and KFactor.getDefault().
		if (this.supportsKFactor()) {
			// The list is copied, but the KFactor elements themselves are shared with the source
			// calibration.
			this.kFactorList = new ArrayList<KFactor>(calibration.getKFactors());
			this.kFactor = calibration.getKFactor();
		}
	}

	/**
	 * Constructor setting all the internal fields with EquationCoefficients object.
	 * 
	 * @param time         The UTC time the calibration was created/retrieved. Set
	 *                     to the default value to indicate it is brand new and read
	 *                     from a file.
	 * @param coeffcients  The equation coefficients containing the coreCoefficients,
	 *                     correctionCoefficients, and correctionChannelIndices
	 *                     configuration.
	 * @param type         The type of calibration this is.
	 * @param equation     The name of the equation type the calibration will have.
	 * @param channelIndex The logger channel index to act as the calibrated index.
	 */
	public L2GenericCalibration(long time, EquationCoefficients coeffcients, IChannelType type, String equation,
			int channelIndex) {
		this(time, coeffcients.getCArray(), coeffcients.getXArray(), coeffcients.getNArray(), type, equation,
				channelIndex);
	}

	/**
	 * Creates a copy of this object.
	 */
	@Override
	public L2GenericCalibration copy() {
		return new L2GenericCalibration(this);
	}

	/**
	 * Computes the voltage ratio from a measured value in the logger's units. This
	 * will vary depending on the equation used. This operation is typically done
	 * for measurements from real time data. Note this does not handle:
	 * <ul>
	 * <li>higher order polynomial equations
	 * </ul>
	 * 
	 * @param calibratedValue The value in RSK units.
	 * @return The computed ratio that was produced.
	 */
	public double computeVoltageRatioFromMeasured(double calibratedValue) {
		// if complex value is not as expected, return NaN
		if (c == null) {
			return Double.NaN;
		}

		// Check if is linear, positional vs named equation will change this
		if ((c.length == 2) || ((c.length == 4) && ((c[2] == 0) && (c[3] == 0)))) {
			return ((calibratedValue - c[0]) / c[1]);
		} else {
			// Check for cubic equation solver
			if ((c.length == 4)) {
				return computeComplexVoltageRatio(calibratedValue);
			}
		}

		// calibration type not recognized, return NaN
		return Double.NaN;
	}

	/**
	 * Computes the voltage ratio from a measured value in the logger's units for
	 * complex cubic function. This operation is typically done for measurements
	 * from real time data. See also https://en.wikipedia.org/wiki/Cubic_equation
	 * to understand some of the rationale behind the code.
	 * 
	 * @param calibratedValue The value to compute the voltage ratio for.
	 * @return A double represented the computed voltage ratio.
	 */
	private double computeComplexVoltageRatio(double calibratedValue) {
		if (c.length != 4) {
			return Double.NaN;
		}

		// With no cubic term, solve the quadratic bx**2 + cx + d = 0 instead
		if (c[3] == 0) {
			double disc = c[1] * c[1] - 4.0 * c[2] * (c[0] - calibratedValue);
			Complex root1 = new Complex(-c[1]).add(new Complex(disc).sqrt()).divide(2.0 * c[2]);
			Complex root2 = new Complex(-c[1]).subtract(new Complex(disc).sqrt()).divide(2.0 * c[2]);
			return getVoltageRatioFromComplex(root1, disc >= 0, root2, disc >= 0, root2, disc >= 0);
		}

		// Assume we have a cubic function with the following format
		// Note: c is based off zero indexed array
		// Coefficients
		// ax**3 + bx**2 + cx + d = EV - V(t) = 0
		double cubic = c[3]; // a
		double quadratic = c[2]; // b
		double linear = c[1]; // c
		double constant = (c[0] - calibratedValue); // d

		// d0 = b^2 - 3ac
		// d1 = 2b^3 - 9abc + 27a^2d
		// C = cbrt((d1 + sqrt(d1**2-4*d0**3))/2)
		double D0 = Math.pow(quadratic, 2.0) - 3.0 * cubic * linear;
		// D1 follows the standard cubic discriminant terms; with a=c3, b=c2, c=c1 and d=c0 minus
		// the measured value, the roots of the cubic are the voltage ratios that map to the
		// measured value.
		double D1 = 2.0 * Math.pow(quadratic, 3.0) - 9.0 * cubic * quadratic * linear
				+ 27.0 * Math.pow(cubic, 2.0) * constant;
		double ALPHA = 4.0 * Math.pow(D0, 3.0);

		double D = Math.pow(D1, 2.0) - ALPHA;
		// X0 is -b/3a and divides by the cubic coefficient, so this path is only meaningful when
		// c[3] is nonzero; a zero cubic term with a nonzero quadratic term yields infinities or
		// NaN here.
		double X0 = -(quadratic / (3.0 * cubic));
		boolean ALPHA2 = false;

		// a negative discriminant gives an imaginary square root
		Complex D2;
		Complex D3;
		// When D is negative the square root is purely imaginary, so the two cube-root arguments
		// are complex conjugates and their principal cube roots combine into real roots; when D is
		// non-negative both arguments are real.
		if (D < 0.0) {
			D2 = new Complex(0.0, Math.sqrt(Math.abs(D)));
			D3 = new Complex(0.0, -Math.sqrt(Math.abs(D)));
		} else {
			ALPHA2 = true;
			D2 = new Complex(Math.sqrt(D));
			D3 = new Complex(-Math.sqrt(D));
		}

		Complex D4 = D2.add(D1);
		Complex D5 = D3.add(D1);

		// divide by 2
		D4 = D4.multiply(0.5);
		D5 = D5.multiply(0.5);

		// take the real cube root of negative real values
		if (ALPHA2 && !(D4.getReal() >= 0.0)) {
			D4 = D4.multiply(-1);
			D4 = D4.pow(1.0 / 3.0);
			D4 = D4.multiply(-1);
		} else {
			D4 = D4.pow(1.0 / 3.0);
		}
		if (ALPHA2 && !(D5.getReal() >= 0.0)) {
			D5 = D5.multiply(-1);
			D5 = D5.pow(1.0 / 3.0);
			D5 = D5.multiply(-1);
		} else {
			D5 = D5.pow(1.0 / 3.0);
		}

		// Calculate the three roots
		Complex X1 = new Complex(X0);
		// First root: x1 = X0 - (C + D0/C)/(3a), written here as the sum of the two cube roots D4
		// and D5 scaled by -1/(3a).
		X1 = X1.add(D4.multiply(-(1.0 / (3.0 * cubic))));
		X1 = X1.add(D5.multiply(-(1.0 / (3.0 * cubic))));

		// The other two roots rotate the cube roots by the complex cube roots of unity; (1 ±
		// i√3)/(6a) equals -ξ/(3a) with ξ = (-1 ± i√3)/2, with conjugate factors applied to D4 and
		// D5.
		Complex X2 = new Complex(1.0, Math.sqrt(3.0));
		X2 = X2.divide(6.0 * cubic);
		X2 = X2.multiply(D4);
		Complex X3 = new Complex(1.0, -Math.sqrt(3.0));
		X3 = X3.divide(6.0 * cubic);
		X3 = X3.multiply(D5);
		Complex X4 = new Complex(X0);
		X4 = X4.add(X2);
		X4 = X4.add(X3);

		Complex X5 = new Complex(1.0, -Math.sqrt(3.0));
		X5 = X5.divide(6.0 * cubic);
		X5 = X5.multiply(D4);
		Complex X6 = new Complex(1.0, Math.sqrt(3.0));
		X6 = X6.divide(6.0 * cubic);
		X6 = X6.multiply(D5);
		Complex X7 = new Complex(X0);
		X7 = X7.add(X5);
		X7 = X7.add(X6);

		// Realness is tested with exact zero, so a root that is real in theory but carries a
		// rounding residue in its imaginary part is treated as complex; if none is exactly zero
		// the result stays 0.
		boolean isX1real = X1.getImaginary() == 0;
		boolean isX4real = X4.getImaginary() == 0;
		boolean isX7real = X7.getImaginary() == 0;
		double voltageRatio = getVoltageRatioFromComplex(X1, isX1real, X4, isX4real, X7, isX7real);

		return voltageRatio;
	}

	/**
	 * Picks one real root from the three candidates by three successive passes, each able to
	 * override the last; a root of magnitude zero wins over every other choice, and if no root is
	 * real the result is 0.
	 */
	private static double getVoltageRatioFromComplex(Complex X1, boolean isX1real, Complex X4, boolean isX4real,
			Complex X7, boolean isX7real) {
		// Get real value if any
		double voltageRatio = 0;
		// First pass: take the first real root in X1, X4, X7 order as the starting value.
		if (isX1real) {
			voltageRatio = X1.getReal();
		} else {
			if (isX4real) {
				voltageRatio = X4.getReal();
			} else {
				if (isX7real) {
					voltageRatio = X7.getReal();
				}
			}
		}

		// Prefer a real root between -1 and 1
		if (isX1real && (Math.abs(X1.getReal()) <= 1)) {
			voltageRatio = X1.getReal();
		} else {
			if (isX4real && (Math.abs(X4.getReal()) <= 1)) {
				voltageRatio = X4.getReal();
			} else {
				if (isX7real && (Math.abs(X7.getReal()) <= 1)) {
					voltageRatio = X7.getReal();
				}
			}
		}

		// Prefer the real root of smallest magnitude
		if (isX1real && (Math.abs(X1.getReal()) < Math.abs(voltageRatio))) {
			voltageRatio = X1.getReal();
		}
		if (isX4real && (Math.abs(X4.getReal()) < Math.abs(voltageRatio))) {
			voltageRatio = X4.getReal();
		}
		if (isX7real && (Math.abs(X7.getReal()) < Math.abs(voltageRatio))) {
			voltageRatio = X7.getReal();
		}

		return voltageRatio;
	}

	/**
	 * Determines if the specified calibrations are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof L2GenericCalibration)) {
			return false;
		}

		L2GenericCalibration other = (L2GenericCalibration) obj;
		// compare coefficients, indices and channel
		if (Arrays.equals(c, other.getCoreCoefficients()) && Arrays.equals(x, other.getCorrectionCoefficients())
				&& Arrays.equals(n, other.getCorrectionChannelIndices()) && channelIndex == other.getChannelIndex()) {
			// compare type and equation
			if (Objects.equals(type, other.getType()) && Objects.equals(equation, other.getEquation())) {
				// everything is equal
				return true;
			}
		}

		// anything else is not equal
		return false;
	}

	@Override
	public String formatToHexFile(int channelIndx) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setDecimalSeparator('.');
		// The decimal separator is forced to '.' so output does not depend on locale; fifteen
		// decimal places are always written.
		NumberFormat formatter = new DecimalFormat("0.000000000000000", symbols);

		StringBuilder s = new StringBuilder(String.format(Locale.ENGLISH, "Calibration %2d: ", channelIndx));

		// loop through all coeffs
		for (int i = 0; i < this.c.length; i++) {
			// skip first line padding
			if (i != 0) {
				// add padding
				s.append("                ");
			}
			s.append(formatter.format(this.c[i]));
			// skip new line for last
			if (i + 1 < this.c.length) {
				// Lines are joined with CRLF and padded so each value lines up under the first one
				// after the label; no terminator follows the last value.
				s.append("\r\n");
			}
		}

		return s.toString();
	}

	/**
	 * Gets a new instance of a calibration using a map of a protocol command's
	 * parameters. Assumes that all the fields will have the same index. Can be used
	 * with both SET and GET.
	 * 
	 * @param map   The mapping of parameters to determine the calibration from. All
	 *              values must be UTF-8 encoded.
	 * @param index The index to make the fields from.
	 * @return The calibration that exists in the map of parameters.
	 */
	public static L2GenericCalibration fromProtocolMap(Map<String, String> map, int index) {
		// Only the datetime and the c, x and n keys are read; the equation is left empty and the
		// index argument becomes the channel index.
		return new L2GenericCalibration(TimeUtils.parseInstantFromLogger2(map.get("datetime"), 0.0),
				parseCoefficients("c", map), parseCoefficients("x", map),
				parseCorrectionChannelIndices("n", map), "", index);
	}

	/**
	 * Tries to create a calibration from a string. The string should first contain
	 * any information, then each coefficient of each type with its index. Coeffs
	 * may be out of order. This will not add equations to a calibration.
	 * 
	 * @param text The text containing the calibration.
	 * @return Creates a new calibration from the text provided.
	 */
	public static L2GenericCalibration fromText(String text) {
		Map<String, String> keyValueMap = textToKeyValueMap(text);

		try {
			long time = getTime(keyValueMap);
			int channel = getChannel(keyValueMap);
			String equationType = getType(keyValueMap);
			// The declared equation fixes how many C, X and N keys are read, so extra keys in the
			// text are ignored and a missing one ends in an exception.
			Equation equationPredicate = Equation.get(equationType);
			List<Number> cCoefficients = getCoefficients(keyValueMap, CORE_COEFFICIENT_PREFIX,
					equationPredicate.getC().length);
			List<Number> xCoefficients = getCoefficients(keyValueMap, CORRECTION_COEFFICIENT_PREFIX,
					equationPredicate.getX().length);
			List<Number> nCoefficients = getCoefficients(keyValueMap, DEPENDENT_CHANNEL_COEFFICIENT_PREFIX,
					equationPredicate.getN().length);
			@SuppressWarnings("unused")
			double[] dc = cCoefficients.stream().mapToDouble(d -> d.doubleValue()).toArray();
			return new L2GenericCalibration(time, cCoefficients.stream().mapToDouble(d -> d.doubleValue()).toArray(),
					xCoefficients.stream().mapToDouble(d -> d.doubleValue()).toArray(),
					nCoefficients.stream().mapToInt(d -> d.intValue()).toArray(), equationType, channel);
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Required key(s) are missing");
		}
	}

	/**
	 * Parses the text as key-value pairs and adds them to the returned map. Text
	 * must be data table header.
	 * 
	 * @param text The text containing the header.
	 * @return The key-value pair map of the header text.
	 */
	private static Map<String, String> textToKeyValueMap(String text) {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Missing all keys for calibration object");
		}

		Map<String, String> map = new TreeMap<>();
		// Both CRLF and LF line endings are accepted; every line, including a blank one, must be a
		// valid key-value pair or parsing fails.
		String[] keyValuePairs = text.split("\r\n|\n");
		for (String keyValuePair : keyValuePairs) {
			addKeyValuePairToMap(map, keyValuePair);
		}

		return map;
	}

	/**
	 * Splits the key-value pair and adds it to the map.
	 * 
	 * @param map          The map to add the key-value pair to.
	 * @param keyValuePair The key-value pair.
	 */
	private static void addKeyValuePairToMap(Map<String, String> map, String keyValuePair) {
		String[] keyValue = splitTextIntoKeyValuePair(keyValuePair, KEY_VALUE_REGEX);
		// Keys are stored trimmed in a TreeMap, so a repeated key keeps the last value.
		map.put(keyValue[0].trim(), keyValue[1].trim());
	}

	/**
	 * Splits the text into a key value pair.
	 * 
	 * @param text           The text that may be a key and value separated by a
	 *                       delimiter. Cannot be null.
	 * @param keyValueRegex  The delimiter to split the key and value on.
	 * @return A 2 element array with key on index 0 and value at index 1.
	 */
	private static String[] splitTextIntoKeyValuePair(String text, String keyValueRegex) {
		// Any of '=', ':' or tab separates key and value, so a value containing one of these gives
		// more than two parts and is rejected.
		String [] keyValuePair = Arrays.stream(text.split(keyValueRegex))
					.map(x -> x.trim())
					.toArray(String[]::new);

		// Exactly two non-empty parts are required; e.g. "C0=1.5" passes, while "C0=" or "a=b=c"
		// throws.
		if ((keyValuePair == null) ||
			(keyValuePair.length != 2) ||
			(keyValuePair[0].isEmpty()) ||
			(keyValuePair[1].isEmpty())) {
			throw new IllegalArgumentException(
					String.format("Could not correctly parse key value pair from '%s'", text));
		}

		return keyValuePair;
	}

	/**
	 * Gets the calibration time.
	 */
	@Override
	public long getCalibrationTime() {
		return this.time;
	}

	/**
	 * Gets the channel index this calibration is associated with.
	 */
	@Override
	public int getChannelIndex() {
		return this.channelIndex;
	}

	/**
	 * Gets the core calibration coefficients.
	 * 
	 * @return The core calibration coefficients of the calibration. Never null.
	 */
	@Override
	public double[] getCoreCoefficients() {
		return this.c.clone();
	}

	/**
	 * Takes a position in n and turns its stored one-based channel number into a zero-based index;
	 * values below 1 give -1. An index at or beyond the length of n throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int getCorrectionChannelIndex(int index) {
		if (index < 0) {
			return -1;
		}
		int value = getCorrectionChannelIndices()[index];
		return (value < 1) ? -1 : value - 1;
	}

	/**
	 * Gets the values required to correct the provide coefficients.
	 * 
	 * @return Creates a new array of the values that this calibration uses to
	 *         correct the values. Never null. Values less than 1 designate no
	 *         correction channel.
	 */
	@Override
	public int[] getCorrectionChannelIndices() {
		return this.n.clone();
	}

	/**
	 * Gets the non-linear calibration coefficients.
	 * 
	 * @return The non-linear calibration coefficients. Never null.
	 */
	@Override
	public double[] getCorrectionCoefficients() {
		return this.x.clone();
	}

	/**
	 * Gets a list of coefficients that start with the provided prefix with indices
	 * accessed from 0 to size. Throws an IllegalArgumentException if a coefficient
	 * cannot be parsed.
	 * 
	 * @param map    The mapping of key-value pair parameters to a value.
	 * @param prefix The prefix to append the index after.
	 * @param size   The number of coefficients to access. Starts at 0nd ends at
	 *               size -1.
	 * @return A new list containing all the parameters fields for the prefix
	 *         provided.
	 */
	private static List<Number> getCoefficients(Map<String, String> map, String prefix, int size) {
		List<Number> list = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			list.add(getCoefficient(map, prefix + i));
		}
		return list;
	}

	/**
	 * Gets the coefficient specified by the key from the map. If it cannot be
	 * parsed throws an IllegalArgumentException.
	 * 
	 * @param map The mapping of key-value pair parameters to a value.
	 * @param key The parameter to obtain the value for.
	 * @return The parsed value.
	 */
	private static Number getCoefficient(Map<String, String> map, String key) {
		Number number = null;

		// Locale.ROOT keeps '.' as the decimal point whatever the default locale is.
		// NumberFormat.parse stops at the first unparsable character, so "1.5abc" reads as 1.5,
		// and the result may be a Long or a Double.
		NumberFormat nf = NumberFormat.getInstance(Locale.ROOT);
		String coefficient = map.get(key);
		try {
			number = nf.parse(coefficient);
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.format("Coefficient %s (%s) is invalid", key, coefficient));
		}

		return number;
	}

	/**
	 * Gets the channel index that was specified in the map. Throws an
	 * IllegalArgumentException if it cannot be parsed for various reasons.
	 * 
	 * @param map The mapping of strings to parse for the field.
	 * @return The field identifying the channel index of the calibration.
	 */
	private static int getChannel(Map<String, String> map) {
		String channelId = map.get("channel");
		try {
			return Integer.parseInt(channelId);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("Channel field %s must be an integer", channelId));
		}
	}

	/**
	 * Gets the time for the calibration from the field. Throws an
	 * IllegalArgumentException if it cannot be parsed for various reasons.
	 * 
	 * @param map The mapping of strings to parse for the field.
	 * @return The calibration time.
	 */
	private static long getTime(Map<String, String> map) {
		String time = map.get("time");
		try {
			// The value is whole milliseconds; it must lie within the logger's minimum and maximum
			// times, and an out-of-range value gets its own message.
			long newCalTime = Long.parseLong(time);
			// you can't calibrate before the minimum or beyond the maximum logger time
			if (newCalTime < TimeUtils.getMinimumLoggerTime() || newCalTime > TimeUtils.getMaximumLoggerTime()) {
				throw new IllegalArgumentException(
						String.format("Calibration time %s is outside of valid instrument range", time));
			}
			return newCalTime;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("Time %s is not of expected format", time));
		}
	}

	/**
	 * Gets the type defined in the map.
	 * 
	 * @param map The mapping of strings to parse for the field.
	 * @return The type value.
	 */
	private static String getType(Map<String, String> map) {
		return map.get("type");
	}

	/**
	 * Gets the equation that the calibration is associated with.
	 */
	@Override
	public String getEquation() {
		return this.equation;
	}

	/**
	 * Gets the expiration interval for the calibration.
	 */
	private int getExpirationInterval() {
		if (this.type == null) {
			// With no type set, the expiration comes from the equation alone; with a type, a
			// per-channel override takes precedence when present.
			return Equation.get(this.equation).getExpiration();
		}

		Channel channel = Channel.get(this.type.getKey());
		Integer expirationOverride = channel.getExpirationOverride();

		return expirationOverride == null ? Equation.get(this.equation).getExpiration() : expirationOverride;
	}

	@Override
	public IChannelType getType() {
		return this.type;
	}

	@Override
	public boolean hasCorrectionChannelIndex(int index) {
		// This compares the raw one-based values stored in n, not zero-based channel indices.
		return (Arrays.stream(n).boxed().anyMatch(n -> n == index));
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal calibrations hash equally; time,
		// measurement date and K-Factor state play no part in either.
		return Objects.hash(Arrays.hashCode(c), Arrays.hashCode(x), Arrays.hashCode(n), type, equation, channelIndex);
	}

	@Override
	public boolean isCalibrated() {
		return this.isCalibrated;
	}

	@Override
	public boolean isCompatible(IL2Calibration calibration) {
		if (this == calibration) {
			return true;
		}
		if (!(calibration instanceof L2GenericCalibration)) {
			return false;
		}

		L2GenericCalibration other = (L2GenericCalibration) calibration;
		// compare lengths and channel
		if (this.c.length == other.getCoreCoefficients().length
				&& this.x.length == other.getCorrectionCoefficients().length
				&& this.n.length == other.getCorrectionChannelIndices().length
				&& this.channelIndex == other.getChannelIndex()) {
			// compare equation
			if (this.equation.equals(other.getEquation())) {
				// everything is compatible
				return true;
			}
		}

		// anything else is not compatible
		return false;
	}

	/**
	 * Returns true if the correction channel is associated with the correction
	 * channel order has a value. If a channel index is -1, then it is flagged as
	 * not required as it doesn't have a special channel with that index.
	 * 
	 * @param correctionChannelOrder The index in correctionChannelValues to
	 *                               attempt to get a value from.
	 * @param data                   This is the channel data, not single channel
	 *                               data
	 * @return True if the specified channel index has valid correction data to be
	 *         applied, false otherwise.
	 */
	protected boolean isCorrectionDataValid(int correctionChannelOrder, double[] data) {
		boolean isValid = true;

		// The length check comes first so getCorrectionChannelIndex is never called with an
		// out-of-range position; data must be long enough to hold the zero-based channel index.
		if (this.n.length <= correctionChannelOrder || // Note: it's the size of the array, not the index
				getCorrectionChannelIndex(correctionChannelOrder) < 0 ||
				data.length <= getCorrectionChannelIndex(correctionChannelOrder)) {
			isValid = false;
		}

		return isValid;
	}

	@Override
	public boolean isCorrectionRequired() {
		// if we have correction coefficients or correction channel indices
		return !(this.x.length <= 0 && this.n.length <= 0);
	}

	@Override
	public boolean isCorrectionChannelsRequired() {
		// if we have correction channel indices and an equation
		return !(this.n.length <= 0 || this.equation.equals("none"));
	}

	@Override
	public boolean isDefault() {
		if (this.time == TimeUtils.getDefaultCalibrationExpirationTime()) {
			return true; // it in fact is default
		} else {
			return false; // it isn't default
		}
	}

	@Override
	public boolean isExpired() {
		return TimeUtils.isCalibrationExpired(this.getCalibrationTime(), this.getExpirationInterval());
	}

	@Override
	public boolean isNotConfigured() {
		if (this.time == TimeUtils.getMinimumLoggerTime()) {
			return true; // it in fact is not configured
		} else {
			return false; // it isn't not configured
		}
	}

	/**
	 * Determines if an override to an approved stage is required.
	 * 
	 * @return True if an override to an approved stage is required, false
	 *         otherwise. The override does not preserve the original enum so the
	 *         enum will always be Approved when this is true.
	 */
	private boolean requiresApprovedStageOverride() {
		// not for the default calibration time, and only if the type needs no approval
		if ((getCalibrationTime() != TimeUtils.DEFAULT_CALIBRATION_TIME_UTC) && (!this.type.requiresCalibrationApproval())) {
			return true;
		}

		return false;
	}

	@Override
	public void setCalibrationTime(long time) {
		this.time = time;
	}

	/**
	 * Sets the core coefficients for the calibration.
	 */
	@Override
	public void setCoreCoefficients(double[] coefficients) {
		this.c = clampCoefficients(coefficients);
		// These can change, thus affecting the K-Factor.
		if (this.supportsKFactor()) {
			updateKFactorFromCoefficient();
		}
	}

	/**
	 * Sets the correction channel index values that the calibration depends on.
	 */
	@Override
	public void setCorrectionChannelIndices(int[] correctionChannelIndices) {
		this.n = correctionChannelIndices == null ? new int[0] : correctionChannelIndices.clone();
	}

	/**
	 * Sets the correction coefficients for the calibration.
	 */
	@Override
	public void setCorrectionCoefficients(double[] coefficients) {
		this.x = clampCoefficients(coefficients);
	}

	/**
	 * Sets the equation that the calibration is associated with. This will no be
	 * able to be validated so set it properly in the first place.
	 */
	@Override
	public void setEquation(String equation) {
		this.equation = equation;
	}

	/**
	 * Sets if the logger instrument is configured to use the calibration for
	 * measurements for that calibration.
	 * 
	 * @param isCalibrated If true, uses the calibration for the calibration right
	 *                     on the instrument.
	 */
	@Override
	public void setIsCalibrated(boolean isCalibrated) {
		this.isCalibrated = isCalibrated;
	}

	@Override
	public void setType(IChannelType type) {
		this.type = type;
	}

	/**
	 * Gets a Salesforce representation composite object of this calibration
	 * certificate.
	 * 
	 * @return A new calibration certificate entity object for submission to
	 *         Salesforce for this entity.
	 */
	@Override
	public SFCalibration toSFCalibration() {
		SFCalibration sfCalibration = new SFCalibration();

		// A measurement date of 0 means unset, and the calibration time is used instead; the
		// default UTC calibration time is mapped to its local form.
		long date = measurementDate == 0 ? this.getCalibrationTime() : measurementDate;
		sfCalibration.setCalibrationDate(date == TimeUtils.DEFAULT_CALIBRATION_TIME_UTC
				? SFCalibration.DEFAULT_CALIBRATION_TIME_LOCAL
				: date);
		sfCalibration.setChannelIndex(channelIndex);
		sfCalibration.setChannelKey(this.type.getKey());
		sfCalibration.setCoreCoefficients(this.getCoreCoefficients());
		if (this.equation != null) {
			sfCalibration.setEquationType(this.equation);
		}

		// Set the correction coefficients and indices if required
		if (this.isCorrectionRequired()) {
			sfCalibration.setCorrectionCoefficients(this.getCorrectionCoefficients());

			if (this.getCorrectionChannelIndices().length != 0) {
				sfCalibration.setCorrectionChannels(this.getCorrectionChannelIndices());
			}
		}

		if (this.requiresApprovedStageOverride()) {
			sfCalibration.setStage(SFCalibrationStage.APPROVED);
		}

		return sfCalibration;
	}

	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public String toString(String indent) {
		StringBuilder s = new StringBuilder(indent + "Calibration: ");
		s.append(TimeUtils.formatInstantForUTC(this.time)).append(LINE_TERMINATOR);
		for (int i = 0; i < this.c.length; i++) {
			s.append(indent + "\t");
			s.append(CORE_COEFFICIENT_PREFIX);
			s.append(i);
			s.append(": ");
			s.append(this.c[i]);
			s.append(LINE_TERMINATOR);
		}
		for (int i = 0; i < this.x.length; i++) {
			s.append(indent + "\t");
			s.append(CORRECTION_COEFFICIENT_PREFIX);
			s.append(i);
			s.append(": ");
			s.append(this.x[i]);
			s.append(LINE_TERMINATOR);
		}
		for (int i = 0; i < this.n.length; i++) {
			s.append(indent + "\t");
			s.append(DEPENDENT_CHANNEL_COEFFICIENT_PREFIX);
			s.append(i);
			s.append(": ");
			s.append(this.n[i]);
			s.append(LINE_TERMINATOR);
		}
		return s.toString();
	}

	@Override
	public String toText() {
		// use a string builder to keep it as dynamic as possible
		StringBuilder builder = new StringBuilder();

		// Writes the form that fromText reads back, with the equation written under the "type"
		// key; all values are tab separated.
		builder.append("type").append(KEY_VALUE_SEPERATOR).append(this.getEquation()).append(LINE_TERMINATOR);
		builder.append("time").append(KEY_VALUE_SEPERATOR).append(this.getCalibrationTime()).append(LINE_TERMINATOR);
		builder.append("channel").append(KEY_VALUE_SEPERATOR).append(this.getChannelIndex()).append(LINE_TERMINATOR);

		for (int i = 0; i < this.c.length; i++) {
			builder.append(CORE_COEFFICIENT_PREFIX).append(i).append(KEY_VALUE_SEPERATOR).append(this.c[i])
					.append(LINE_TERMINATOR);
		}
		for (int i = 0; i < this.x.length; i++) {
			builder.append(CORRECTION_COEFFICIENT_PREFIX).append(i).append(KEY_VALUE_SEPERATOR).append(this.x[i])
					.append(LINE_TERMINATOR);
		}
		for (int i = 0; i < this.n.length; i++) {
			builder.append(DEPENDENT_CHANNEL_COEFFICIENT_PREFIX).append(i).append(KEY_VALUE_SEPERATOR).append(this.n[i])
					.append(LINE_TERMINATOR);
		}

		return builder.toString();
	}

	public void addKFactor(KFactor value) {
		// Duplicates are skipped according to KFactor.equals.
		if (!kFactorList.contains(value)) {
			kFactorList.add(value);
		}
	}

	@Override
	public List<KFactor> getKFactors() {
		// This is the live list, so changes made by callers affect this calibration.
		return this.kFactorList;
	}

	@Override
	public List<KFactor> getAvailableKFactors() {
		return this.kFactorList.stream().filter(k -> k.isAvailable()).collect(Collectors.toList());
	}

	@Override
	public KFactor getDefaultKFactor() {
		return this.kFactorList.stream().filter(k -> k.isDefaultValue()).findFirst().orElse(new KFactor());
	}

	@Override
	public long getMeasurementDate() {
		return this.measurementDate;
	}

	@Override
	public KFactor getSelectedKFactor() {
		return this.kFactor;
	}

	@Override
	public void setKFactor(KFactor kFactor) {
		this.kFactor = kFactor;
		// Writes the K-Factor value into the coefficient it maps to, so the coefficients change
		// along with the selection.
		updateCoefficientsWithKFactor();
	}

	private void updateKFactorFromCoefficient() {
		this.kFactor = getKFactor();
	}

	private void updateCoefficientsWithKFactor() {
		if (CORE_COEFFICIENT_PREFIX.equalsIgnoreCase(this.getKFactorPrefix())) {
			// The value is clamped like every other coefficient; an index beyond the array throws
			// ArrayIndexOutOfBoundsException.
			this.c[this.getKFactorIndex()] = clampCoefficient(this.kFactor.getValue());
		} else if (CORRECTION_COEFFICIENT_PREFIX.equalsIgnoreCase(this.getKFactorPrefix())) {
			this.x[this.getKFactorIndex()] = clampCoefficient(this.kFactor.getValue());
		} else {
			// be sure we update this class if the prefix is ever adjusted
			String message = String.format("Coefficient prefix '%s' does not exist", this.getKFactorPrefix());
			throw new IllegalArgumentException(message);
		}
	}

	@Override
	public void setKFactors(List<KFactor> kFactors) {
		// The given list is adopted without a copy and the default is appended to it, so the
		// caller's list is changed; the selected K-Factor is then taken again from the
		// coefficients.
		this.kFactorList = kFactors;
		this.kFactorList.add(KFactor.getDefault());
		this.kFactor = getKFactor();
	}

	@Override
	public void setMeasurementDate(long measurementDate) {
		this.measurementDate = measurementDate;
	}

	/**
	 * Gets the K-Factor value from the logger calibration.
	 * 
	 * Note: Does not make any attempt at validating type. If not handled properly,
	 * you may receive and invalid value.
	 * 
	 * @return The coefficient value, or 1 if the K-Factor prefix is not
	 *         recognised.
	 */
	private double getKFactorValueFromCoefficients() {
		if (CORE_COEFFICIENT_PREFIX.equalsIgnoreCase(this.getKFactorPrefix())) {
			return c[this.getKFactorIndex()];
		}
		if (CORRECTION_COEFFICIENT_PREFIX.equalsIgnoreCase(this.getKFactorPrefix())) {
			return x[this.getKFactorIndex()];
		}
		// default to unity, something has caused the calibration's definition to
		// change.
		return 1;
	}

	/**
	 * Gets the static KFactor instance for the associated K-Factor coefficient.
	 * 
	 * Note: The returned value may not be recognised and user warnings should be
	 * provided where necessary.
	 * 
	 * @return The known KFactor instance for the coefficient value, or a new
	 *         unrecognised KFactor if none matches.
	 */
	private KFactor getKFactor() {
		double value = this.getKFactorValueFromCoefficients();
		// Exact double equality is used, so a value differing only in the last bits counts as
		// unrecognised. The orElse argument is always built, stamped with the current time, even
		// when a match is found.
		return getAvailableKFactors().stream().filter(k -> k.getValue() == value).findFirst()
				.orElse(createCustomKFactor(value));
	}

	/**
	 * Creates an unrecognized custom KFactor for values we didn't have a record of
	 * previously.
	 * 
	 * @param value The value of the unrecognized KFactor generated. Can be any
	 *              value defined in the calibration.
	 * @return A new instance of the KFactor with the provided value and
	 *         unrecognized.
	 */
	private static KFactor createCustomKFactor(double value) {
		KFactor k = new KFactor();
		k.setValue(value);
		k.setComment("Unrecognised");
		k.setTime(System.currentTimeMillis());
		k.setIsUnrecognized(true);
		return k;
	}

	@Override
	public void setUnityKFactor() {
		// A newly built KFactor, whose value is assumed to be unity, is written straight into the
		// coefficients.
		this.kFactor = new KFactor();
		updateCoefficientsWithKFactor();
	}

	@Override
	public boolean isDependentOnChannel(int dependentChannelIndex) {
		return Arrays.stream(this.n).anyMatch(i -> i == dependentChannelIndex);
	}

	@Override
	public boolean hasC() {
		if (this.c.length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasN() {
		if (this.n.length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasX() {
		if (this.x.length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void updateCoreCoefficient(int index, double value) {
		// Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
		// Every successful update stamps the calibration time with now, which changes its
		// expiration state.
		if (index >= c.length) {
			throw new IllegalArgumentException(String.format("Index (%d) cannot be greater than the coefficients length (%d)", index, this.c.length));
		}
		this.c[index] = clampCoefficient(value);
		this.time = System.currentTimeMillis();
	}

	@Override
	public void updateCorrectionChannelIndex(int index, int value) {
		if (index >= n.length) {
			throw new IllegalArgumentException(String.format("Index (%d) cannot be greater than the coefficients length (%d)", index, this.n.length));
		}
		this.n[index] = value;
		this.time = System.currentTimeMillis();
	}

	@Override
	public void updateCorrectionCoefficient(int index, double value) {
		if (index >= x.length) {
			throw new IllegalArgumentException(String.format("Index (%d) cannot be greater than the coefficients length (%d)", index, this.x.length));
		}
		this.x[index] = clampCoefficient(value);
		this.time = System.currentTimeMillis();
	}

	/**
	 * Values that are NaN are kept, since the comparison is false for NaN; infinities are kept as
	 * well.
	 */
	private static double clampCoefficient(double value) {
		return Math.abs(value) < FIRMWARE_MIN_MAGNITUDE ? 0.0 : value;
	}

	/**
	 * A null input becomes an empty array, so c and x are never null; the result is always a fresh
	 * array, so later writes such as the K-Factor update never touch the caller's array.
	 */
	private static double[] clampCoefficients(double[] coefficients) {
		if (coefficients == null) {
			return new double[0];
		}
		double[] clamped = new double[coefficients.length];
		for (int i = 0; i < clamped.length; ++i) {
			clamped[i] = clampCoefficient(coefficients[i]);
		}
		return clamped;
	}

	/**
	 * Parses the map for coefficients with the specified prefix and index. Expects
	 * coefficients to be defined in sequential order for the prefix. If any
	 * coefficient is invalid it is set to zero.
	 * 
	 * @param prefix The prefix to append the index after.
	 * @param map    The mapping of key-value pair parameters to a value.
	 * @return A new array of the parsed coefficients. Ordered in the same manner
	 *         read from the map as expected and separated by the prefixes.
	 */
	private static double[] parseCoefficients(String prefix, Map<String, String> map) {
		List<Double> coefficients = new ArrayList<>();
		// Reading stops at the first missing index, so a gap such as c0, c2 yields only c0;
		// unparsable values become 0.0 and are not clamped here, but the constructor clamps them.
		for (int i = 0; map.containsKey(prefix + i); i++) {
			try {
				coefficients.add(Double.parseDouble(map.get(prefix + i)));
			} catch (NumberFormatException e) {
				// Bad or invalid coefficient encountered
				coefficients.add(0.0);
			}
		}
		return coefficients.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Parses the map for correction channel indices with the specified prefix and
	 * index. Expects indices to be defined in sequential order for the prefix. If
	 * any index is invalid or less than 1 it is set to -1.
	 * 
	 * @param prefix The prefix to append the index after.
	 * @param map    The mapping of key-value pair parameters to a value.
	 * @return A new array of the parsed indices. Ordered in the same manner
	 *         read from the map as expected and separated by the prefixes.
	 */
	private static int[] parseCorrectionChannelIndices(String prefix, Map<String, String> map) {
		List<Integer> indices = new ArrayList<>();
		int i = 0;
		while (map.containsKey(prefix + i)) {
			String coeff = map.get(prefix + i);
			try {
				int parsed = Integer.parseInt(coeff);
				// Values below 1 and unparsable values both become -1, matching the rule that
				// indices below 1 mean no correction channel.
				indices.add((parsed < 1) ? -1 : parsed);
			} catch (NumberFormatException e) {
				// Bad or invalid index encountered (assume unused)
				indices.add(-1);
			}
			i++;
		}
		return indices.stream().mapToInt(Integer::intValue).toArray();
	}
}
