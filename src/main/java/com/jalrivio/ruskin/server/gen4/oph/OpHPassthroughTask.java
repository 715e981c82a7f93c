/*
 * Base for OpH sensor jobs that reach the calibration library through the instrument's own port.
 * It selects the OpH sensor and, on connection, wraps the port in a PortIOTransport. It then
 * passes a fresh PyroScienceCalibration to the subclass hook. Exceptions delivered to onError are
 * kept for getFailure.
 */
package com.jalrivio.ruskin.server.gen4.oph;

import com.jalrivio.calibration.pyroscience.PyroScienceCalibration;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.gen4.SensorPassthroughTask;
import com.jalrivio.transport.Transport;

import java.io.IOException;

public abstract class OpHPassthroughTask extends SensorPassthroughTask {

    /**
     * The last exception given to onError, or null when none was reported.
     */
    private Exception error;

    protected OpHPassthroughTask(PhysicalOpH instrument) {
        super(instrument);
    }

    public Exception getFailure() {
        return error;
    }

    @Override
    protected Sensor getSensor() {
        // Picks the first sensor flagged as pico, and throws IllegalStateException when none
        // exists.
        return instrument.getSensors().stream()
            .filter(Sensor::isPicoSensor)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No OpH device found"));
    }

    @Override
    protected final void onConnection(IProtocol sensor) throws IOException {
        // The transport is named from the serial ID, e.g. serial 123456 gives
        // oph-passthrough-123456. The method is final, so subclasses supply only onCalibration.
        Transport transport = new PortIOTransport(
            instrument.getTransport().getPortIO(),
            "oph-passthrough-" + instrument.getSerialID());
        onCalibration(new PyroScienceCalibration(transport));
    }

    @Override
    protected void onError(Exception e) {
        error = e;
    }

    protected abstract void onCalibration(PyroScienceCalibration calibration) throws IOException;
}
