package com.jalrivio.ruskin.math;

import java.math.BigDecimal;
import java.util.Random;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.complex.Complex;

/**
 * A library of math utilities.
 */
public class MathUtils {

  public static final double MICRO = 1e-06;
  public static final double MILLI = 1e-03;

  private static final Random RANDOM_NUMBER = new Random(System.currentTimeMillis());

  /**
   * Solves {@code c0 + c1*y + c2*y^2 + c3*y^3 = conductivity} for {@code y}, where
   * {@code c0..c3} are the given cubic polynomial coefficients.
   * <p>
   * Of the real roots, the one with the smallest magnitude is returned.
   *
   * @param conductivity value the polynomial has to take
   * @param cubicPolynomialCoefficients cubic polynomial coefficients in ascending power order
   * @return the real root of smallest magnitude, or 0 if no real root was found
   */
  public static double calculateCubicRoots(
      double conductivity,
      double[] cubicPolynomialCoefficients) {
    double resultInFrequency = 0.0;

    // Coefficients are read by fixed index, so the array needs at least four entries; a is the
    // cubic term and must be non-zero, since every root below divides by 3a or 6a.
    double a = cubicPolynomialCoefficients[3];
    double b = cubicPolynomialCoefficients[2];
    double c = cubicPolynomialCoefficients[1];
    double d = cubicPolynomialCoefficients[0] - conductivity;

    // L, M and N are the discriminant pieces of the closed-form cubic solution: M^2 - 4L^3 decides
    // whether the square root below is real or imaginary.
    double L = Math.pow(b, 2) - 3 * a * c;
    double M = (2 * Math.pow(b, 3)) - (9 * a * b * c) + (27 * Math.pow(a, 2) * d);
    double N = (4 * (Math.pow(L, 3)));

    double argument1 = Math.pow(M, 2) - N;
    double term1 = -(b / (3 * a));
    boolean real;
    Complex posArgument;
    Complex negArgument;

    // A negative argument gives a purely imaginary square root, so the cube roots below are taken
    // as complex principal roots instead of the sign-preserving real path.
    if (argument1 < 0) {
      real = false;
      posArgument = new Complex(0, +Math.sqrt(Math.abs(argument1)));
      negArgument = new Complex(0, -Math.sqrt(Math.abs(argument1)));
    } else {
      real = true;
      posArgument = new Complex(Math.sqrt(argument1));
      negArgument = new Complex(-Math.sqrt(argument1));
    }

    //  C^1/3 arguments
    Complex arg2 = posArgument.add(M);
    Complex arg3 = negArgument.add(M);
    arg2 = arg2.multiply(1.0 / 2.0);
    arg3 = arg3.multiply(1.0 / 2.0);

    if (real) {

      // Complex.pow returns the principal root, which for a negative real base is not real;
      // flipping the sign first keeps the real cube root, e.g. -8 gives -2 rather than 1+1.732i.
      if (arg2.getReal() < 0) {
        arg2 = arg2.multiply(-1);
        arg2 = arg2.pow(1.0 / 3.0);
        arg2 = arg2.multiply(-1);
      } else {
        arg2 = arg2.pow(1.0 / 3.0);
      }

      if (arg3.getReal() < 0) {
        arg3 = arg3.multiply(-1);
        arg3 = arg3.pow(1.0 / 3.0);
        arg3 = arg3.multiply(-1);
      } else {
        arg3 = arg3.pow(1.0 / 3.0);
      }

    } else {
      arg2 = arg2.pow(1.0 / 3.0);
      arg3 = arg3.pow(1.0 / 3.0);
    }

    // 3 roots
    Complex x1 = new Complex(term1);
    // Each root is -b/3a minus the two cube-root terms scaled by the complex cube roots of unity;
    // x1 uses the real unit.
    x1 = x1.add(arg2.multiply(-(1 / (3 * a))));
    x1 = x1.add(arg3.multiply(-(1 / (3 * a))));

    Complex term2 = new Complex(+1, +Math.sqrt(3));
    term2 = term2.divide(6 * a);
    term2 = term2.multiply(arg2);

    Complex term3 = new Complex(+1, -Math.sqrt(3));
    term3 = term3.divide(6 * a);
    term3 = term3.multiply(arg3);

    Complex x2 = new Complex(term1);
    x2 = x2.add(term2);
    x2 = x2.add(term3);

    term2 = new Complex(+1, -Math.sqrt(3));
    term2 = term2.divide(6 * a);
    term2 = term2.multiply(arg2);

    term3 = new Complex(+1, +Math.sqrt(3));
    term3 = term3.divide(6 * a);
    term3 = term3.multiply(arg3);

    Complex x3 = new Complex(term1);
    x3 = x3.add(term2);
    x3 = x3.add(term3);

    // Realness is an exact zero test on the imaginary part, so a root whose imaginary part is left
    // as rounding noise is treated as complex and skipped.
    boolean isX1real = x1.getImaginary() == 0;
    boolean isX2real = x2.getImaginary() == 0;
    boolean isX3real = x3.getImaginary() == 0;

    // First pass: the first real root found, in x1, x2, x3 order, becomes the starting candidate.
    if (isX1real) {
      resultInFrequency = x1.getReal();
    } else if (isX2real) {
      resultInFrequency = x2.getReal();
    } else if (isX3real) {
      resultInFrequency = x3.getReal();
    }

    // Second pass: a real root within [-1, 1] replaces it, again in x1, x2, x3 order.
    if (Math.abs(x1.getReal()) <= 1 && isX1real) {
      resultInFrequency = x1.getReal();
    } else if (Math.abs(x2.getReal()) <= 1 && isX2real) {
      resultInFrequency = x2.getReal();
    } else if (Math.abs(x3.getReal()) <= 1 && isX3real) {
      resultInFrequency = x3.getReal();
    }

    // Final pass keeps the real root of smallest magnitude; if none of the three is real the
    // result stays 0.
    if (Math.abs(x1.getReal()) < Math.abs(resultInFrequency) && isX1real) {
      resultInFrequency = x1.getReal();
    }
    if (Math.abs(x2.getReal()) < Math.abs(resultInFrequency) && isX2real) {
      resultInFrequency = x2.getReal();
    }
    if (Math.abs(x3.getReal()) < Math.abs(resultInFrequency) && isX3real) {
      resultInFrequency = x3.getReal();
    }

    return resultInFrequency;
  }

  /**
   * Computes the quadratic roots of a quadratic polynomial
   *
   * @param conductivity value the polynomial has to take
   * @param quadraticCoefficients quadratic polynomial coefficients in ascending power order
   * @return the smaller real root, or 0 if there is no real root.
   */
  public static double calculateQuadraticRoots(double conductivity, double[] quadraticCoefficients) {

    double root1 = 0.0;
    double root2 = 0.0;

    // Coefficients are read by fixed index, so at least three entries are needed; coefficient 2
    // must be non-zero or the roots divide by zero.
    double determinant = quadraticCoefficients[1] * quadraticCoefficients[1] -
        4 * quadraticCoefficients[2] * (quadraticCoefficients[0] - conductivity);

    // A negative discriminant leaves both roots at 0, so the method returns 0 for no real root.
    if (determinant > 0) {
      //Two real roots
      root1 = (-1 * quadraticCoefficients[1] + Math.sqrt(determinant)) / (2 * quadraticCoefficients[2]);
      root2 = (-1 * quadraticCoefficients[1] - Math.sqrt(determinant)) / (2 * quadraticCoefficients[2]);

    } else if (determinant == 0) {
      //One root
      root1 = root2 = -1 * quadraticCoefficients[1] / (2 * quadraticCoefficients[2]);
    }

    // Returns the smaller root by value, not by magnitude: roots -3 and 2 give -3.
    return (root1 < root2) ? root1 : root2;
  }

  // Inverts a linear, quadratic or cubic polynomial; 0 for any other coefficient set.
  public static double computeComplexRoot(double conductivity, double[] coeff) {

    final double result;

    // Order matters: a linear set also fails the quadratic and cubic checks only through its
    // trailing zeros, and each check accepts arrays whose extra higher entries are all zero, e.g.
    // {1, 2, 0, 0} is taken as linear.
    if (isLinear(coeff)) {
      // Division by coeff[1] gives an infinite or NaN result when that coefficient is 0.
      result = ((conductivity - coeff[0]) / coeff[1]);
    } else if (isQuadratic(coeff)) {
      result = calculateQuadraticRoots(conductivity, coeff);
    } else if (isCubic(coeff)) {
      result = calculateCubicRoots(conductivity, coeff);
    } else {
      result = 0.0;
    }
    return result;
  }

  /**
   * Compute the exponentially weighted moving average, where greater alpha means more weight is put
   * on the current value.
   */
  public static double[] exponentialMovingAverage(double[] inputData, double alpha) {
    double[] result = new double[inputData.length];
    // An empty input array throws here; a single element is returned unchanged.
    result[0] = inputData[0];
    for (int i = 1; i < inputData.length; i++) {
      result[i] = alpha * inputData[i] + (1 - alpha) * result[i - 1];
    }
    return result;
  }

  /**
   * Get the number of decimal places in the given {@code double} {@code value}.
   */
  public static int getDecimalPlaces(double value) {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 counts as one place rather than the
    // long binary expansion; stripping zeros makes 2.50 count as one.
    String s = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    int idx = s.indexOf('.');
    return idx < 0 ? 0 : s.length() - idx - 1;
  }

  /**
   * Get a random number from 900000 to 909999 to be used as development serial number.
   */
  public static String getRandomDeveloperSerialNumber() {
    // nextInt(10000) yields 0..9999, so the result spans 900000 to 909999 inclusive.
    return String.valueOf(900000 + RANDOM_NUMBER.nextInt(10000));
  }

  /**
   * Get the number of significant figures (significant digits)
   *
   * @return Number of significant figures
   */
  public static int getSignificantFigures(double n) {
    // The string constructor keeps the shortest decimal form of the double, e.g. 1.2300 gives
    // precision 3.
    BigDecimal bd = new BigDecimal(Double.toString(n));
    bd = bd.stripTrailingZeros();
    return bd.precision();
  }

  /**
   * Horner (Ascending Power) Polynomial Solver
   * <p>
   * Evaluates {@code c0 + c1 x + c2 x^2 + ... + cN x^N}.
   * The coefficients are taken from an array ordered by ascending power.
   */
  public static double hornerPolynomialSolverAscendingPower(double x, double[] arrCoefficient) {

    // An empty coefficient array evaluates to 0.
    if (arrCoefficient.length < 1) {
      return 0;
    }

    // Starts from the highest power and folds down: for {1, 2, 3} at x=2 this gives 3, then
    // 2+2*3=8, then 1+2*8=17.
    double result = arrCoefficient[arrCoefficient.length - 1];
    for (int i = arrCoefficient.length - 2; i >= 0; i--) {
      result = arrCoefficient[i] + x * result;
    }
    return result;
  }

  private static boolean isCubic(double[] coeff) {
    return isValidCoefficients(coeff, 4);
  }

  private static boolean isLinear(double[] coeff) {
    return isValidCoefficients(coeff, 2);
  }

  private static boolean isQuadratic(double[] coeff) {
    return isValidCoefficients(coeff, 3);
  }

  /**
   * Accepts arrays with at least order entries whose entries from index order onward are all zero;
   * a null array is rejected.
   */
  private static boolean isValidCoefficients(double[] coeff, int order) {
    if (coeff == null || coeff.length < order) {
      return false;
    }
    for (int index = order; index < coeff.length; index++) {
      if (coeff[index] != 0) {
        return false;
      }
    }
    return true;
  }

  private static final boolean performCorrection(double[] x) {
    // True when any coefficient is non-zero; an all-zero array means no correction is applied.
    return DoubleStream.of(x).anyMatch(d -> d != 0.0);
  }

  /**
   * Compute the pressure from a raw reading and apply the pressure correction equation.
   *
   *   p = polynomial(raw);
   *   t = temperature - x_5;
   *   result = x_0 + (p - x_0 - x_1 * t - x_2 * t^2 - x_3 * t^3) / (1 + x_4 * t);
   *
   * @param raw the sensor raw pressure
   * @param temperature the sensor temperature at the time of the raw sample.
   * @param pressureCoefficients pressure polynomial coefficients array
   * @param xCoefficients -- x coefficients array; all zeros means no correction
   * @return the pressure corrected pressure value or NaN if the parameters are invalid.
   */
  public static double pressure2Equation(
      double raw, double temperature, double[] pressureCoefficients, double[] xCoefficients) {
        
    // A NaN temperature passes this check and yields NaN through tcomp.
    if (!Double.isFinite(raw) || Double.isInfinite(temperature) || xCoefficients == null || xCoefficients.length <= 0) {
        return Double.NaN;
    }

    double p = hornerPolynomialSolverAscendingPower(raw, pressureCoefficients);
    if (!performCorrection(xCoefficients)) {
      return p;
    }
    // Index 5 is read whenever correction applies, so a non-zero array shorter than six entries
    // throws.
    final double tcomp = temperature - xCoefficients[5];
    final double numerator = p - xCoefficients[0] - (xCoefficients[1]*tcomp) - (xCoefficients[2]*Math.pow(tcomp,2)) - (xCoefficients[3]*Math.pow(tcomp,3));
    final double denominator = 1.0 + (xCoefficients[4]*tcomp);
    // Adding x_0 back restores the offset subtracted in the numerator, so only the deviation from
    // x_0 is scaled by the denominator.
    return xCoefficients[0] + numerator/denominator;
  }

  /**
   * Inverse of {@link #pressure2Equation}: removes the pressure correction and inverts the
   * pressure polynomial to get the raw value.
   * @param pressure corrected pressure value
   * @param temperature temperature value associated with the pressure
   * @param pressureCoefficients pressure polynomial coefficients array
   * @param xCoefficients pressure correction coefficients array; all zeros means no correction
   * @return the raw value, or Double.NaN if the parameters are invalid.
   */
  public static double rawPressure2Equation(
      double pressure,
      double temperature,
      double[] pressureCoefficients,
      double[] xCoefficients) {

    if (!Double.isFinite(pressure) || Double.isInfinite(temperature) || xCoefficients == null || xCoefficients.length <= 0) {
        return Double.NaN;
    }

    // Undoes the correction first, then inverts the polynomial; the polynomial inversion returns 0
    // when no real root exists.
    final double p = removePressureCorrection(pressure, temperature, xCoefficients);
    return computeComplexRoot(p, pressureCoefficients);
  }

  /**
   * Round a DOUBLE number to a certain number of decimal places.
   *
   * @return Rounded number
   */
  public static double roundToDecimalPlaces(double n, int precision) {
    double power = Math.pow(10, precision);
    // Math.round returns a long, so very large n*power saturates; a negative precision rounds to
    // tens, hundreds and so on.
    return Math.round(n * power) / power;
  }

  /**
   * Returns the nearest power of 2 that is not less than the given positive value.
   *
   * @param value value of which to find nearest power of 2
   * @return nearest power of 2 that is not less than value; non-positive values are returned as is
   */
  public static double roundUpToNearestPowerOf2(double value) {
    if (value <= 0) {
      return value;
    }
    // Rounding error in the logarithm can push an exact power of two up by one step.
    double logValue = Math.log(value) / Math.log(2.0);
    logValue = Math.ceil(logValue);
    return Math.pow(2.0, logValue);
  }

  /**
   * Removes the pressure correction from a pressure corrected value, using the sensor
   * temperature.
   * @param pressure
   *          Pressure reading
   * @param temperature
   *          Temperature reading (ºC)
   * @param xCoefficients
   *          x coefficients list
   * @return Pressure without the correction, else NaN
   */
  public static double removePressureCorrection(
        double pressure,
        double temperature,
        double[] xCoefficients) {

    if (!Double.isFinite(pressure) || Double.isInfinite(temperature) || xCoefficients == null || xCoefficients.length <= 0) {
        return Double.NaN;
    }

    if (!performCorrection(xCoefficients)) {
        return pressure;
    }

    // Algebraic inverse of pressure2Equation: (pressure - x_0) * (1 + x_4 t) + x_0 + x_1 t + x_2
    // t^2 + x_3 t^3 recovers p.
    final double t = temperature - xCoefficients[5];
    final double square = Math.pow(t, 2.0);
    final double cube = Math.pow(t, 3.0);
    final double numerator = xCoefficients[0] + xCoefficients[1] * t + xCoefficients[2] * square + xCoefficients[3] * cube;
    final double denominator = 1.0 + xCoefficients[4] * t;
    return (pressure - xCoefficients[0]) * denominator + numerator;
  }

  /**
   * Removes the pressure and temperature correction from a conductivity reading, using the
   * equation named by the eq indicator.
   *
   * @param conductivity
   *          conductivity reading
   * @param pressure
   *          pressure reading
   * @param temperature
   *          temperature reading (ºC)
   * @param xCoefficients
   *          x coefficients list
   * @param eq
   *          Conductivity correction equation name; "corr_cond1" or any other for equations 2 and 3
   * @return conductivity without the correction
   */
  public static double removeConductivityCorrection(
      double conductivity,
      double pressure,
      double temperature,
      double[] xCoefficients,
      final String eq) {

    // A null eq throws here; any string other than "corr_cond1" selects equations 2 and 3.
    switch (eq) {
      case "corr_cond1":
        return removeConductivityCorrectionEquation1(conductivity, pressure, temperature, xCoefficients);
      default:
        return removeConductivityCorrectionEquation2and3(conductivity, pressure, temperature, xCoefficients);
    }
  }

  private static double removeConductivityCorrectionEquation1(
      double conductivity,
      double pressure,
      double temperature,
      double[] xCoefficients) {

    if (!performCorrection(xCoefficients)) {
        return conductivity;
    }

    // Equation 1 needs at least nine coefficients, reading indices 7 and 8 for the temperature and
    // pressure references.
    final double tcomp = temperature - xCoefficients[7];
    final double pcomp = pressure - xCoefficients[8];
    final double tcorr = xCoefficients[1] * tcomp;

    final double pcorr =
        xCoefficients[2] * pcomp +
        xCoefficients[3] * Math.pow(pcomp, 2.0) +
        xCoefficients[4] * Math.pow(pcomp, 3.0) +
        xCoefficients[5] * (pcomp < 0.0 ? 0.0 : Math.pow(pcomp, xCoefficients[6]));

    final double denominator = 1.0 + tcorr + pcorr;
    return (conductivity * denominator) + (xCoefficients[0] * tcomp);
  }

  private static double removeConductivityCorrectionEquation2and3(
      double conductivity,
      double pressure,
      double temperature,
      double[] xCoefficients) {

    if (!performCorrection(xCoefficients)) {
        return conductivity;
    }

    // Equations 2 and 3 need at least seven coefficients, with indices 5 and 6 as references.
    final double tcomp = temperature - xCoefficients[5];
    final double pcomp = pressure - xCoefficients[6];
    final double tcorr = xCoefficients[1] * tcomp;

    final double pcorr =
        xCoefficients[2] * pcomp +
        xCoefficients[3] * Math.pow(pcomp, 2.0) +
        xCoefficients[4] * Math.pow(pcomp, 3.0);

    final double denominator = 1.0 + tcorr + pcorr;
    return(conductivity * denominator) + (xCoefficients[0] * tcomp);
  }

  private MathUtils() { }
}
