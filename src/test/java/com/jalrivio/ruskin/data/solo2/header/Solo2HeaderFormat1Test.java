package com.jalrivio.ruskin.data.solo2.header;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class Solo2HeaderFormat1Test {

    @Test
    void skipSectionOfZeroLengthEndsParsingAsInvalid() {
        byte[] memory = new byte[16];
        // Metadata section: type 1, length 9, version 1.008, header length 16.
        memory[0] = 1;
        memory[1] = 9;
        memory[3] = (byte) 0xF0;
        memory[4] = 0x03;
        memory[7] = 16;
        // Skip section of length 0, as in a damaged file.
        memory[9] = (byte) 0xFF;

        Solo2HeaderFormat1 header =
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new Solo2HeaderFormat1(memory));
        assertFalse(header.isValid());
    }
}
