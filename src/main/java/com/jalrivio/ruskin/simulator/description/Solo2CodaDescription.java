/*
 * Turns the Solo 2 description into a realtime coda sensor: the model is set to RBRCODA, there is
 * no data format, and it uses RS-232 streaming at 9600 baud with external power.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Simulated description of a coda with a solo2 head
 */
public class Solo2CodaDescription extends Solo2Description {

    private static final Logger LOG = Logger.getLogger(Solo2CodaDescription.class);

    public Solo2CodaDescription(List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
        // Replaces the RBRSOLO model set by the parent's initialize().
        setModel(Model.RBRCODA);
        setFlavour(L2Flavour.REALTIME);
        setDataFormat(L2DataFormat.NONE);
        setHasRS232Streaming(true);
        setIsRS232StreamingEnabled(true);
        setSerialMode(L2SerialMode.RS232);
        setSerialConnectionSpeed(9600);
        setHasSerial(true);
        setHasExternalPower(true);
        setExternalBatteryCarriage(Carriage.EXTERNAL);
        try {
            // If connecting fails, the exception is only logged, so construction still completes.
            // The external-power flag and carriage set above stay in place either way.
            connectExternalPowerSource(Battery.NONE_EXTERNAL);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
