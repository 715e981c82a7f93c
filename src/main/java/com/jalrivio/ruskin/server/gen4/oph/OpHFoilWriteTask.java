/*
 * Writes a foil's settings and calibration to an OpH sensor and records what was written.
 * configureSettings runs first with the foil and conditions, then configureCalibration with the
 * foil alone. The two register sets are bundled into a FoilConfiguration that PhysicalOpH returns
 * to its caller.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.calibration.pyroscience.FoilConfiguration;
import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;
import com.jalrivio.calibration.pyroscience.SettingsRegisters;

import java.io.IOException;

public class OpHFoilWriteTask extends OpHPassthroughTask {

    private final Foil foil;
    private final int temperatureMilliC;
    private final int pressureMicrobar;
    private final int salinityMilligramsPerLitre;
    /**
     * Null until both configure steps return, and PhysicalOpH treats null as a failed foil write.
     */
    private FoilConfiguration configuration;

    public OpHFoilWriteTask(PhysicalOpH instrument, Foil foil, int temperatureMilliC,
                            int pressureMicrobar, int salinityMilligramsPerLitre) {
        super(instrument);
        this.foil = foil;
        this.temperatureMilliC = temperatureMilliC;
        this.pressureMicrobar = pressureMicrobar;
        this.salinityMilligramsPerLitre = salinityMilligramsPerLitre;
    }

    protected FoilConfiguration getWrittenConfiguration() {
        return configuration;
    }

    @Override
    protected void onCalibration(PyroScienceCalibration calibration) throws IOException {
        SettingsRegisters settingsRegisters = calibration.configureSettings(
                foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
        // Reached only if the settings step returned normally. A failure here still leaves
        // configuration null, although the settings step has already completed.
        CalibrationRegisters calibrationRegisters = calibration.configureCalibration(foil);
        configuration = new FoilConfiguration(foil, calibrationRegisters, settingsRegisters);
    }
}
