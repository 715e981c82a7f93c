package com.jalrivio.ruskin.ui.instrument.information;

/**
 * Enumeration containing the channel parameters to determine the visibility of.
 * 
 * @see Gen4ParametersComposite
 */
public enum ChannelParameter
{
    /**
     * The temperature parameter.
     */
    TEMPERATURE,

    /**
     * The pressure parameter.
     */
    PRESSURE,

    /**
     * The atmospheric pressure parameter.
     */
    ATMOSPHERIC_PRESSURE,

    /**
     * The density parameter.
     */
    DENSITY,

    /**
     * The specific conductivity parameter.
     */
    SPECIFIC_CONDUCTIVITY,

    /**
     * The average sound of speed parameter.
     */
    AVERAGE_SOUND_OF_SPEED,

    /**
     * The salinity parameter.
     */
    SALINITY,

    /**
     * The altitude parameter.
     */
    ALTITUDE,
}
