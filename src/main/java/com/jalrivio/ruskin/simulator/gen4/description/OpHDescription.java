/*
 * Describes a simulated CODA OpH instrument on top of the SL4 description, replacing its model,
 * firmware type, version 1.0.0 and instrument name. It then adds one mock CODA OpH sensor pack and
 * applies the CODA setup: serial link and stream on external power.
 */
package com.jalrivio.ruskin.simulator.gen4.description;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.gen4.SensorType;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

public class OpHDescription extends Sl4Description{
    private static final String FIRMWARE_VERSION = "1.0.0";

    public OpHDescription()
    {
        setModel(Model.CODAOPH);
        setFirmwareType(FirmwareType.CODA_OPH);
        setFirmwareString(FIRMWARE_VERSION);
        setInstrumentName(SensorType.CODA_OPH.getModelName());

        addSensorPacks(List.of(SensorPack.getMockCodaOpHPack()), -1);
        configureGen4Coda(SamplingFeature.NONE2);
    }
}
