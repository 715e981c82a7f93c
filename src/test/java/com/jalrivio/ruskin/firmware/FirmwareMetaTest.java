package com.jalrivio.ruskin.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.version.FirmwareVersion;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Firmware release metadata and supported-version bounds, as the firmware update checks use them.
 */
public class FirmwareMetaTest {

    /**
     * Critical 1.400, recommended 1.450, released 1.460, fwtype 103, and only PCB "L". The serial
     * number list is empty.
     */
    private static final String DESCRIPTION = "{\"content\":{\"criticalversion\":\"1.400\",\"recommendedversion\":\"1.450\","
            + "\"releasedate\":\"04/07/2025\",\"fwtype\":103,\"version\":\"1.460\"},"
            + "\"targets\":[{\"pcbs\":[\"L\"],\"fwtypes\":[103],\"fefwtypes\":[],\"fehw\":[],\"serialnumbers\":[]}],"
            + "\"firmwareranges\":[]}";

    private static FirmwareMeta meta() throws FirmwareException {
        return FirmwareMeta.from("L2.5-1-460-5041.rbrfw", FirmwareDescriptionParser.parse(DESCRIPTION), "# Version 1.460");
    }

    @Test
    public void releaseIsReadFromItsDescription() throws FirmwareException {
        FirmwareMeta meta = meta();
        // The test expects fwtype 103 to come out as L2_REVG.
        assertEquals(FirmwareType.L2_REVG, meta.getFwType());
        // "1.460" and "1.46" compare equal, so trailing zeros do not count.
        assertEquals(FirmwareVersion.of("1.46"), meta.getVersion());
        // releasedate is read month first, then day.
        assertEquals(LocalDate.of(2025, 4, 7), meta.getReleaseDate());
        // Both the fwtype and the PCB must be listed. The empty serial number list lets any serial
        // through.
        assertTrue(meta.isCompatible(12345, 103, "L"));
        assertFalse(meta.isCompatible(12345, 103, "G"));
        assertFalse(meta.isCompatible(12345, 100, "L"));
        assertFalse(meta.isFeFw());
    }

    @Test
    public void updatePriorityFollowsTheInstalledVersion() throws FirmwareException {
        FirmwareMeta meta = meta();
        // 1.300 is below the critical 1.400, so the update counts as critical and not also as
        // recommended.
        assertTrue(meta.isCriticalUpdate(FirmwareVersion.of("1.300")));
        assertFalse(meta.isRecommendedUpdate(FirmwareVersion.of("1.300")));
        assertTrue(meta.isRecommendedUpdate(FirmwareVersion.of("1.440")));
        // 1.455 is above both thresholds but below 1.460, so the update is neither critical nor
        // recommended.
        assertFalse(meta.isCriticalUpdate(FirmwareVersion.of("1.455")));
        assertFalse(meta.isRecommendedUpdate(FirmwareVersion.of("1.455")));
        // The installed version equals the release, so no update is required.
        assertFalse(FirmwareService.isUpdateRequired(meta, FirmwareVersion.of("1.46")));
        assertTrue(FirmwareService.isUpdateRequired(meta, FirmwareVersion.of("1.3")));
    }

    @Test
    public void onlyLegacyBoundsReadAsNumbers() {
        // Only legacy types give their bounds as doubles. SL4 throws instead.
        assertEquals(1.46, FirmwareType.L2_REVG.getMaximumSupportedVersionAsDouble(), 1e-9);
        assertEquals(10.12, FirmwareType.L2.getMinimumSupportedVersionAsDouble(), 1e-9);
        assertTrue(FirmwareType.L2.getMaximumSupportedVersion().isNewerThan(FirmwareVersion.of("11.610")));
        assertThrows(UnsupportedOperationException.class, FirmwareType.SL4::getMaximumSupportedVersionAsDouble);
    }
}
