/*
 * Kinds of service action; NONE means there is no configuration.
 */
package com.jalrivio.ruskin.api.serviceactions;

public enum ServiceActionType
{
    CALIBRATION_COEFFICIENT_UPDATE,
    FACTORY_CONFIGURATION,
    FIRMWARE_UPDATE,
    LEGATO_COND_COEFFICIENTS,
    MESSAGE_DISPLAY,
    NONE
}
