package com.jalrivio.ruskin.ui.calibration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalrivio.ruskin.data.tcal.BathRecord;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bath file with a malformed data line ends the upload with an error message instead of leaving
 * it running forever.
 */
public class TCalCalibrationModelTest {

    @Test
    void malformedLineEndsUploadWithError(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("bath.txt");
        // The second line holds no temperature, so parsing it must fail.
        Files.writeString(file, "SPRT bath log\nno temperature here\n", StandardCharsets.UTF_8);

        TCalCalibrationModel model = new TCalCalibrationModel();
        model.startBathFileUpload(file.toString(), BathRecord.getEmptyRecord());

        // Polls every 20 ms for at most 5 s. If the failure never ends the upload, the flag stays
        // set and the assertion below fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (model.isUploadingFile() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(model.isUploadingFile());
        // Ending is not enough: an error message must be left for display.
        assertNotNull(model.getUploadErrorMessage());
    }
}
