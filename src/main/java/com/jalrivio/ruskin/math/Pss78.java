package com.jalrivio.ruskin.math;

/**
 * Calculate Salinity from Conductivity, Temperature and Pressure. PSS-78 appendix, eqs. A1
 * through A4.
 */
public class Pss78 {

  /**
   * Calculate Salinity from Conductivity, Temperature and Pressure. PSS-78 appendix, eqs. A.1
   * through A.4.
   *
   * @param conductivity  conductivity in mS/cm
   * @param temperature   temperature in degrees Celsius
   * @param pressure      pressure in dbars
   * @return Salinity in PSU or NaN
   */
  public static double getSalinity(double conductivity, double temperature, double pressure) {
    // Only NaN is rejected; infinite inputs go through and yield infinite or NaN salinity.
    if (!(Double.isNaN(conductivity) ||
        Double.isNaN(temperature) ||
        Double.isNaN(pressure))) {
      // DBARS to BARS.
      pressure *= 0.1;

      // Inputs are converted in place: pressure to bar, temperature to IPTS-68, and conductivity
      // to a ratio against the reference value.
      temperature *= 1.00024 ;  //Convert temperature to IPTS-68 scale.
      conductivity /= PSS78_C_REF;

      //Eqn 4
      double rT = PSS78_C4;
      // Horner form of c0 + c1 T + c2 T^2 + c3 T^3 + c4 T^4, evaluated from c4 down.
      rT *= temperature;
      rT += PSS78_C3;
      rT *= temperature;
      rT += PSS78_C2;
      rT *= temperature;
      rT += PSS78_C1;
      rT *= temperature;
      rT += PSS78_C0;

      //Eqn 3
      double Rp_num = PSS78_E3;
      // Numerator has no constant term, so at zero pressure rP is exactly 1.
      Rp_num *= pressure;
      Rp_num += PSS78_E2;
      Rp_num *= pressure;
      Rp_num += PSS78_E1;
      Rp_num *= pressure;

      //Eqn 3
      double Rp_den = 1.0;
      Rp_den += PSS78_D1 * temperature;
      Rp_den += PSS78_D2 * (temperature * temperature);
      Rp_den += PSS78_D3 * conductivity;
      Rp_den += PSS78_D4 * (temperature * conductivity);
      double rP = 1.0 + (Rp_num / Rp_den);

      // Eqn 1
      double rt = conductivity / (rT * rP);

      rt = Math.sqrt(rt);

      double salinity = calculateS1(rt);
      double salinityAdjustment = calculateS2(rt);

      //Eqn 2
      salinityAdjustment *= ((temperature - PSS78_T_REF) / (1.0 + (PSS78_K * (temperature - PSS78_T_REF))));
      salinity += salinityAdjustment;

      return salinity;
    } else {
      return Double.NaN;
    }
  }

  // Eqn 1.1
  private static double calculateS1(double sqrtRT) {
    // Polynomial in the square root of the conductivity ratio, evaluated from a5 down to a0.
    double s1 = PSS78_A5;
    s1 *= sqrtRT;
    s1 += PSS78_A4;
    s1 *= sqrtRT;
    s1 += PSS78_A3;
    s1 *= sqrtRT;
    s1 += PSS78_A2;
    s1 *= sqrtRT;
    s1 += PSS78_A1;
    s1 *= sqrtRT;
    s1 += PSS78_A0;
    return s1;
  }

  // Eqn 1.2
  private static double calculateS2(double sqrtRT) {
    // Same Horner order as calculateS1, using b5 down to b0.
    double s2 = PSS78_B5;
    s2 *= sqrtRT;
    s2 += PSS78_B4;
    s2 *= sqrtRT;
    s2 += PSS78_B3;
    s2 *= sqrtRT;
    s2 += PSS78_B2;
    s2 *= sqrtRT;
    s2 += PSS78_B1;
    s2 *= sqrtRT;
    s2 += PSS78_B0;

    return s2;
  }

  // PSS-78 coefficients: a0-a5, b0-b5, k
  private static final double PSS78_A0 =  0.0080;
  private static final double PSS78_A1 = -0.1692;
  private static final double PSS78_A2 = 25.3851;
  private static final double PSS78_A3 = 14.0941;
  private static final double PSS78_A4 = -7.0261;
  private static final double PSS78_A5 =  2.7081;

  private static final double PSS78_B0 =  0.0005;
  private static final double PSS78_B1 = -0.0056;
  private static final double PSS78_B2 = -0.0066;
  private static final double PSS78_B3 = -0.0375;
  private static final double PSS78_B4 =  0.0636;
  private static final double PSS78_B5 = -0.0144;

  private static final double PSS78_K  =  0.0162;

  // PSS-78 coefficients: c0-c4, d1-d4, e1-e3
  private static final double PSS78_C0 = 0.6766097;
  private static final double PSS78_C1 = 0.0200564;
  private static final double PSS78_C2 = 0.0001104259;
  private static final double PSS78_C3 = -6.9698e-07;
  private static final double PSS78_C4 = 0.0000000010031;

  private static final double PSS78_D1 =  0.03426;
  private static final double PSS78_D2 =  0.0004464;
  private static final double PSS78_D3 =  0.4215;
  private static final double PSS78_D4 = -0.00310700;
  private static final double PSS78_E1 =  0.0002070;
  private static final double PSS78_E2 = -0.00000006370;
  private static final double PSS78_E3 =  0.000000000003989;

  private static final double PSS78_C_REF = 42.914;
  private static final double PSS78_T_REF = 15.0;
}
