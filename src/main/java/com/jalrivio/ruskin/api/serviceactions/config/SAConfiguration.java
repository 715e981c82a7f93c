/*
 * Shared interface for service action configurations. Jackson picks the concrete class from the
 * type name.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

/**
 * The type name is read from the "configurationType" property that getConfigurationType already
 * writes, so no extra field is added. For example, "FIRMWARE_UPDATE" parses as
 * FirmwareUpdateConfiguration. NONE has no subtype.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "configurationType")
@JsonSubTypes({ @JsonSubTypes.Type(value = CalibrationCoefficientUpdateConfiguration.class,
        name = "CALIBRATION_COEFFICIENT_UPDATE"),
        @JsonSubTypes.Type(value = FactoryConfigurationConfiguration.class, name = "FACTORY_CONFIGURATION"),
        @JsonSubTypes.Type(value = FirmwareUpdateConfiguration.class, name = "FIRMWARE_UPDATE"),
        @JsonSubTypes.Type(value = MessageDisplayConfiguration.class, name = "MESSAGE_DISPLAY"),
        @JsonSubTypes.Type(value = CalibrationChangeConfiguration.class, name = "LEGATO_COND_COEFFICIENTS") })
public interface SAConfiguration
{
    ServiceActionType getConfigurationType();

    // Every configuration class shown defaults this flag to false.
    boolean isShowProgress();
}
