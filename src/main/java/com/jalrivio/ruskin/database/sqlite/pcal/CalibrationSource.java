package com.jalrivio.ruskin.database.sqlite.pcal;

/**
 * The reference sources whose readings a calibration file keeps. The lower-case constant name is
 * the name stored in the calsource table of the file.
 */
public enum CalibrationSource {
    /**
     * Renaming a constant changes the stored name, so files already written no longer match it.
     */
    MENSOR,
    MENSOR_BAROMETER,
    PAROS,
    KW_PAROS,
    KW_PAROS_1,
    KW_PAROS_2,
    KW_PAROS_3,
    KW_PAROS_4,
    KW_PAROS_5,
    DR1050,
    TCAL_TEMP,
    TCAL_PATM,
    DUT_TCOMP_PRES,
    DUT_TCOMP_COND,
    DUT_TCOMP_RAD,
    CONDUCTIVITY,
    RADIOMETER
}
