/*
 * Holds string constants that name calibration equation types, plus two static checks that compare
 * such names. The class has no state and cannot be instantiated, so callers use the constants and
 * static methods directly. areInterchangeable treats two names as matching when both are null,
 * when they are equal, or when one set in INTERCHANGEABLE contains both. isBPRPressure tests a
 * single name against DERIVED_BPR_PRESSURE. Every comparison is exact and case-sensitive, because
 * it relies on String.equals and Set.contains.
 */
package com.jalrivio.ruskin.data.logger2.calibration;

import java.util.List;
import java.util.Set;

public class EquationType {

    /**
     * These values are whole lowercase words such as "temperature" and "depth", separate from the
     * shorter codes below. areInterchangeable does not pair them, so GEN4_TEMPERATURE
     * ("temperature") and TEMPERATURE ("tmp") are reported as different equations.
     */
    public static final String GEN4_TEMPERATURE = "temperature";
    public static final String GEN4_CONDUCTIVITY = "conductivity";
    public static final String GEN4_LINEAR = "linear";
    public static final String GEN4_SEA_PRESSURE = "deri_sea_pressure";
    public static final String GEN4_SPEED_OF_SOUND = "deri_speed_of_sound";
    public static final String GEN4_SPECIFIC_CONDUCTIVITY = "deri_specific_conductivity";
    public static final String GEN4_SALINITY = "salinity";
    public static final String GEN4_DEPTH = "depth";

    /**
     * Numbered variants such as CORRECTED_COND0 through CORRECTED_COND4 are distinct strings. No
     * INTERCHANGEABLE group contains any of them, so areInterchangeable matches each one only with
     * itself.
     */
    public static final String CORRECTED_COND = "corr_cond";
    public static final String CORRECTED_COND0 = "corr_cond0";
    public static final String CORRECTED_COND1 = "corr_cond1";
    public static final String CORRECTED_COND2 = "corr_cond2";
    public static final String CORRECTED_COND3 = "corr_cond3";
    public static final String CORRECTED_COND4 = "corr_cond4";
    public static final String CORRECTED_IRRADIANCE = "corr_irr";
    public static final String CORRECTED_IRRADIANCE_2 = "corr_irr2";
    public static final String CORRECTED_METS = "corr_metsmeth";
    public static final String CORRECTED_ODO_CONCENTRATION = "corr_o2conc_garcia";
    public static final String CORRECTED_PD = "corr_pd";
    public static final String CORRECTED_GAIN_PULSE = "corr_gain_pulse";
    public static final String CORRRECTED_PULSE = "corr_pulse";
    public static final String CORRECTED_OPH = "corr_oph";
    public static final String CORRECTED_OPH4 = "corr_oph4";
    public static final String CORRECTED_PH = "corr_ph";
    public static final String CORRECTED_PH3 = "corr_ph3";
    public static final String CORRECTED_PH4 = "corr_ph4";
    public static final String CORRECTED_PRES = "corr_pres";
    public static final String CORRECTED_PRES0 = "corr_pres0";
    public static final String CORRECTED_PRES2 = "corr_pres2";
    public static final String CORRECTED_PRES3 = "corr_pres3";
    public static final String CORRECTED_PRES4 = "corr_pres4";
    public static final String CORRECTED_PRES5 = "corr_pres5";
    public static final String CORRECTED_RINKO_A = "corr_rinko";
    public static final String CORRECTED_RINKO_A_RBRT = "corr_rinkoT";
    public static final String CORRECTED_RINKO_B = "corr_rinkoB";
    public static final String CORRECTED_RINKO_B2 = "corr_rinkoB2";
    public static final String CORRECTED_RINKO_B_RBRT = "corr_rinkoBT";
    public static final String CUBIC = "cub";
    public static final String CUBIC4 = "cub4";
    public static final String DERIVED_ALTIMETER_ALTITUDE = "distancefromechotiming";
    public static final String DERIVED_BPRZERO_DRIFT = "deri_bprzero_drift";
    public static final String DERIVED_BPRZERO_PRESSURE_DRIFT = "deri_bprzero_pres_corr";
    public static final String DERIVED_BPR_PRESSURE = "deri_bprpres";
    public static final String DERIVED_BPR_PRESSURE_SA = "deri_bprpressa";
    public static final String DERIVED_BPR_TEMPERATURE = "deri_bprtemp";
    public static final String DERIVED_BPR_TEMPERATURE_SA = "deri_bprtempsa";
    public static final String DERIVED_DENSITY_ANOMALY = "deri_denanom";
    public static final String DERIVED_DEPTH = "deri_depth";
    public static final String DERIVED_DISOLVED_OXYGEN_CONC = "deri_doxyconc";
    public static final String DERIVED_DISOLVED_OXYGEN_SAT = "deri_doxysat";
    public static final String DERIVED_NONE = "none";
    public static final String DERIVED_NONE4 = "none4";
    public static final String DERIVED_ODO_O2CONC_GARCIA = "deri_o2conc_garcia";
    public static final String DERIVED_ODO_O2SALCOMP_GARCIA = "deri_o2salcomp_garcia";
    public static final String DERIVED_ODO_O2SAT_GARCIA = "deri_o2sat_garcia";
    public static final String DERIVED_ODO_PHASEDIFF = "deri_phasecorrection";
    public static final String DERIVED_ODO_POLY = "deri_o2_poly";
    public static final String DERIVED_ODO_UCHIDA = "deri_uchida";
    public static final String DERIVED_PULSE = "deri_pulse";
    public static final String DERIVED_PULSE2 = "deri_pulse2";
    public static final String DERIVED_PULSE3 = "deri_pulse3";
    public static final String DERIVED_KELLER_TEMPERATURE_3 = "deri_keller_3";
    public static final String DERIVED_KELLER_TEMPERATURE_1 = "deri_keller_1";
    public static final String DERIVED_KELLER_PRESSURE_SIGNAL = "deri_mvolt_pres";
    public static final String DERIVED_SALINITY_PSS78 = "deri_salinity";
    public static final String DERIVED_SEA_PRESSURE = "deri_seapres";
    public static final String DERIVED_SOS = "deri_sos";
    public static final String DERIVED_SPECIFIC_CONDUCTIVITY = "deri_speccond";
    public static final String DERIVED_TIDAL_SLOPE = "deri_tideslope";
    public static final String LINEAR = "lin";
    public static final String LINEAR_DOUBLES = "lind";
    public static final String METS_TEMPERATURE = "corr_metstemp";
    public static final String NOTAVAILABLE = "n/a";
    public static final String OPH4 = "oph4";
    public static final String OPTIC2 = "optic2";
    public static final String PH = "ph";
    public static final String PH4 = "ph4";
    public static final String QUADRATIC = "qad";
    public static final String RINKO_TEMPERATURE = "corr_rinkotemp";
    public static final String TEMPERATURE = "tmp";
    public static final String TEMPERATURE4 = "tmp4";
    public static final String TEMPERATURE_KELLER_3 = "temp_keller";
    public static final String COMPENSATED_REFERENCE = "compensated_reference";
    public static final String UNKNOWN = "";
    public static final String DERI_DYNCOR_SAL = "deri_dyncorrS";
    public static final String DERI_DYNCOR_TEMP = "deri_dyncorrT";

    /**
     * Each set lists names that areInterchangeable accepts as the same equation; the one group
     * pairs CUBIC with CUBIC4. List.of and Set.of build immutable collections, so new pairings
     * must be added here as another Set.of. Set.of also throws at class initialisation if a set
     * repeats an element.
     */
    private static final List<Set<String>> INTERCHANGEABLE = List.of(Set.of(CUBIC, CUBIC4));

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private EquationType() {
    }

    /**
     * Determine whether two equations are considered interchangeable.
     *
     * @param equation the first equation type
     * @param other the second equation type
     *
     * @return true if both are null or, if both are non-null, they are equal or belong to
     *         the same interchangeable group
     */
    public static boolean areInterchangeable(String equation, String other) {

        // When either argument is null, the reference comparison returns true only if both are
        // null. A null paired with any string gives false.
        if (equation == null || other == null) {
            return equation == other;
        }

        // Equal names return true without consulting the groups, so a name that belongs to no
        // group is still interchangeable with itself.
        if (equation.equals(other)) {
            return true;
        }

        // A group counts only if it holds both names. For example, ("cub", "cub4") finds the
        // CUBIC/CUBIC4 set and returns true, while ("cub", "qad") finds no set holding both and
        // returns false.
        return INTERCHANGEABLE.stream().anyMatch(g -> g.contains(equation) && g.contains(other));
    }

    /**
     * This is an exact match against DERIVED_BPR_PRESSURE, so related names such as
     * DERIVED_BPR_PRESSURE_SA return false. Because equals is called on the argument, a null
     * equation throws NullPointerException instead of returning false.
     */
    public static boolean isBPRPressure(String equation) {
        return equation.equals(EquationType.DERIVED_BPR_PRESSURE);
    }
}
