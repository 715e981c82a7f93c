/*
 * Wraps a foil configuration's three parts with a schema version so they serialize as one JSON
 * record; of and toConfiguration convert in each direction.
 */
package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.calibration.pyroscience.SettingsRegisters;

/**
 * Versioned JSON wrapper for optical pH foil configurations.
 */
public record FoilConfigurationDocument(String schemaVersion, Foil foil, CalibrationRegisters calibrationRegisters, SettingsRegisters settingsRegisters) {
    /**
     * Every document built by of carries this version.
     */
    public static final String CURRENT_SCHEMA_VERSION = "1";

    public static FoilConfigurationDocument of(FoilConfiguration configuration) {
        return new FoilConfigurationDocument(CURRENT_SCHEMA_VERSION, configuration.foil(), configuration.calibrationRegisters(), configuration.settingsRegisters());
    }

    public FoilConfiguration toConfiguration() {
        // The schemaVersion is discarded here, so a document of any version converts the same way.
        return new FoilConfiguration(foil, calibrationRegisters, settingsRegisters);
    }
}
