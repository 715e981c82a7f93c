/*
 * Names the inputs a sample value may depend on; the constants hold no data or behaviour, only
 * their names and declaration order.
 */
package com.jalrivio.ruskin.data.model.sample;

public enum SampleDependency {
    ALTIMETER_ECHO,
    ATMOSPHERIC_PRESSURE,
    AVERAGE_SOUND_SPEED,
    BAROMETER,
    CONDUCTIVITY,
    DISSOVLVED_OXYGEN,
    DYNACORR_TEMPERATURE,
    FOIL_AMPLITUDE,
    FOIL_PHASE,
    HYDROSTATIC_PRESSURE,
    MEASURED,
    MEASURED_VOLTAGE,
    OFFSET,
    PH,
    PRESSURE,
    PRESSURE_FREQUENCY,
    REFERENCE_PHASE,
    SALINITY,
    TEMPERATURE,
    TEMPERATURE_FREQUENCY,
    KELLER_PRESSURE_SIGNAL,
    REFERENCE_VOLTAGE,
    /**
     * Adding constants after this one leaves earlier ordinal() values unchanged.
     */
    CORRECTED_RB;
}
