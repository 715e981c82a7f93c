package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;

/**
 * Converts foil-defining registers into the nine calibration cells used for optical pH
 * processing.
 */
class FoilConfigurationCalibrationMapper {
    /**
     * Returns nine cells. Cells 1, 3 and 8 are always 0. pKa is scaled by 1e-3 and the other
     * register values by 1e-6. For example, a pKa register of 7500 gives 7.5.
     */
    public static double[] map(FoilConfiguration configuration) {
        double[] c = new double[9];
        CalibrationRegisters registers = configuration.calibrationRegisters();
        c[0] = registers.topT() * 1e-6;
        c[1] = 0.0;
        c[2] = registers.bottomT() * 1e-6;
        c[3] = 0.0;
        c[4] = registers.slopeT() * 1e-6;
        c[5] = registers.slope() * 1e-6;
        c[6] = registers.pKaT() * 1e-6;
        c[7] = registers.pKa() * 1e-3;
        c[8] = 0.0;
        return c;
    }

    /**
     * Coefficients for the corrected pH channel, built from the foil's pKa registers.
     */
    public static double[] mapCorrected(FoilConfiguration configuration) {
        CalibrationRegisters registers = configuration.calibrationRegisters();
        // The pKa registers are scaled by 1e-3. The third cell is a fixed constant.
        return new double[] {
            registers.pKaIs1() * 1e-3,
            registers.pKaIs2() * 1e-3,
            2.337e-5
        };
    }

    private FoilConfigurationCalibrationMapper() {}
}
