package com.jalrivio.ruskin.data.logger2.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.util.Map;

import org.junit.jupiter.api.Test;

class L2ParametersTest {

    @Test
    void storedRecordWithSettingsKeepsItsAltitude() {
        // The settings map has no altitude entry, so the separately given 12.5 must not be
        // overwritten.
        L2Parameters parameters = new L2Parameters(new Parameters(Map.of("temperature", "15")), 12.5);
        assertEquals(12.5, parameters.getAltitude());
    }
}
