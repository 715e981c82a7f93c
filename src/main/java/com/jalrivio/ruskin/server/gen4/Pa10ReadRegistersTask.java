/*
 * Picks the first PA10 from the instrument's sensor list for the inherited passthrough task. Once
 * connected, it reads the PA10's pressure values, stores them as its register status, and then
 * marks the PA10 lost.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.gen4.pa10.PhysicalPA10;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Passthrough task to read PA10 register mapping
 */
public class Pa10ReadRegistersTask extends SensorPassthroughTask {
    private static final Logger LOG = Logger.getLogger(Pa10ReadRegistersTask.class);

    public Pa10ReadRegistersTask(PhysicalGen4 instrument) {
        super(instrument);
    }

    /**
     * Builds one bracketed entry per sensor and joins the entries with commas for the search log;
     * an empty list gives an empty string.
     */
    private static String describeSensors(List<Sensor> sensors) {
        return sensors.stream()
                .map(sensor -> "[label=%s, name=%s, productNumber=%s, channels=%s, isPa10=%s]".formatted(
                        sensor.getLabel(),
                        sensor.getName(),
                        sensor.getProductNumber(),
                        sensor.getChannelLabels(),
                        sensor.isPa10()
                ))
                .collect(Collectors.joining(", "));
    }

    @Override
    protected Sensor getSensor() {
        List<Sensor> sensors = instrument.getSensors();
        LOG.info("Searching %d sensor(s) for a PA10: %s".formatted(sensors.size(), describeSensors(sensors)));

        // The first PA10 in list order wins; if there is none, this throws instead of returning
        // null.
        return sensors.stream()
                .filter(Sensor::isPa10)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No PA10 device found"));
    }

    @Override
    protected void onConnection(IProtocol sensor) {
        // Any other protocol type is ignored, so nothing is read or stored.
        if (!(sensor instanceof PhysicalPA10 pa10)) {
            return;
        }

        pa10.storeConfiguredRegisterStatus(
                pa10.readPressureValues(), false
        );

        // Runs only after the values have been stored.
        pa10.instrumentLost();
    }
}
