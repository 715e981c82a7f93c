/*
 * Reads back an OpH sensor's calibration registers without writing anything.
 * PhysicalOpH.verifyCalibration runs it and treats null registers after execution as failure.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.CalibrationRegisters;
import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;

import java.io.IOException;

public class OpHVerifyTask extends OpHPassthroughTask {

    private CalibrationRegisters registers;

    public OpHVerifyTask(PhysicalOpH instrument) {
        super(instrument);
    }

    public CalibrationRegisters getRegisters() {
        return registers;
    }

    @Override
    protected void onCalibration(PyroScienceCalibration calibration) throws IOException {
        registers = calibration.readCalibrationRegisters();
    }
}
