package com.jalrivio.ruskin.data.logger3.configurationtable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FEGainTest {

    @Test
    void wholeNumberThresholdsAreRead() {
        FEGain gain = new FEGain(0);
        // The thresholds are Integer values in the map, yet the getters must give them back as
        // doubles.
        gain.set(Map.of("gain", List.of(Map.of("thresholddown", 90, "thresholdup", 10))));
        assertEquals(90.0, gain.getThresholdDown());
        assertEquals(10.0, gain.getThresholdUp());
    }
}
