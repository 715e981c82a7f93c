/*
 * Optical client model for the Quadrante logger that changes only the defaults applied when a
 * logger connection is configured: continuous sampling over a 115200-baud serial link with
 * streaming on.
 */
package com.jalrivio.ruskin.ui.model;

import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;

import java.util.Map;

public class QuadranteClientModel extends OpticalClientModel {

    public QuadranteClientModel(IL2ServerModel serverModel, Map<String, Object> swtInstrument) {
        super(serverModel, swtInstrument);
    }

    /**
     * Applies configuration characteristics specific to the Quadrante logger.
     */
    @Override
    public void configureForLoggerConnection() {
        setSamplingMode(SamplingMode.CONTINUOUS);
        setSerialConnectionSpeed(115200);
        // The logging period is the fastest one the inherited model reports as supported.
        setLoggingSamplingPeriod(getFastestSupportedSamplingPeriod());
        setIsSerialStreamingEnabled(true);
        // Both the pending and the current data format are set to NONE, so they start out equal.
        setNewDataFormat(L2DataFormat.NONE);
        setDataFormat(L2DataFormat.NONE); // initialize data format to none
    }

}
