package com.jalrivio.ruskin.math;

/**
 * Conversion methods for sea water conductivity versus salinity.
 */
public final class Salinity {

  public static final double PRACTICAL_TO_ABSOLUTE_SALINITY_RATIO = 1.0047154285714286;
  public static final double DEFAULT_SEAWATER_DENSITY_KG_M3 = 1025.0;
  private static final double LITRES_PER_CUBIC_METRE = 1e3;

  /**
   * Convert salinity from psu (<i>Practical Salinity Units</i>, which are unitless on the Practical
   * Scale) to g/l (grams per litre), using a default seawater density of 1025 kg/m^3.
   *
   * @param psu  salinity in psu (Practical Salinity Units)
   * @return salinity in g/l (grams per litre)
   * @see #gramsPerLitreToPsu(double)
   */
  public static double psuToGramsPerLitre(double psu) {
    return psuToGramsPerLitre(psu, DEFAULT_SEAWATER_DENSITY_KG_M3);
  }

  /**
   * Convert salinity from psu (<i>Practical Salinity Units</i>, which are unitless on the Practical
   * Scale) to g/l (grams per litre), using the supplied value of seawater density.
   *
   * @param psu                    salinity in psu (Practical Salinity Units)
   * @param seawaterDensityKgPerM3 the density of seawater in kg/m^3
   * @return salinity in g/l (grams per litre)
   * @see #gramsPerLitreToPsu(double, double)
   */
  public static double psuToGramsPerLitre(double psu, double seawaterDensityKgPerM3) {
    if (Double.isNaN(psu) || Double.isNaN(seawaterDensityKgPerM3)) {
      return Double.NaN;
    }

    // Multiplies by the density in kg/m^3 and divides by litres per cubic metre, giving kg per
    // litre times the salinity; e.g. 35 psu gives about 35 * 1.0047 * 1.025 = 36.04 g/l.
    return psu * PRACTICAL_TO_ABSOLUTE_SALINITY_RATIO * seawaterDensityKgPerM3 / LITRES_PER_CUBIC_METRE;
  }

  /**
   * Convert salinity from g/l (grams per litre) to psu (<i>Practical Salinity Units</i>, which are
   * unitless on the Practical Scale), using a default seawater density of 1025 kg/m^3.
   *
   * @param gramsPerLitre  salinity in g/l (grams per litre)
   * @return salinity in psu (Practical Salinity Units)
   * @see #psuToGramsPerLitre(double)
   */
  public static double gramsPerLitreToPsu(double gramsPerLitre) {
    // Default density 1025 kg/m^3 matches psuToGramsPerLitre, so the two one-argument methods are
    // inverses.
    return gramsPerLitreToPsu(gramsPerLitre, DEFAULT_SEAWATER_DENSITY_KG_M3);
  }

  /**
   * Convert salinity from g/l (grams per litre) to psu (<i>Practical Salinity Units</i>, which are
   * unitless on the Practical Scale). Use the input value of the seawater density.
   *
   * @param gramsPerLitre          salinity in g/l (grams per litre)
   * @param seawaterDensityKgPerM3 the density of seawater in kg/m^3
   * @return salinity in psu (Practical Salinity Units)
   * @see #psuToGramsPerLitre(double, double)
   */
  public static double gramsPerLitreToPsu(double gramsPerLitre, double seawaterDensityKgPerM3) {
    if (Double.isNaN(gramsPerLitre) || Double.isNaN(seawaterDensityKgPerM3)) {
      return Double.NaN;
    }

    // Exact inverse of psuToGramsPerLitre for the same density; a zero density gives an infinite
    // or NaN result.
    return gramsPerLitre * LITRES_PER_CUBIC_METRE / seawaterDensityKgPerM3 / PRACTICAL_TO_ABSOLUTE_SALINITY_RATIO;
  }

  private Salinity() { }
}
