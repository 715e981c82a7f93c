package com.jalrivio.ruskin.data.logger2.fileio.internal.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class LittleEndianDataInputStreamTest {

    @Test
    void readsWhatALittleEndianBufferWrote() throws Exception {
        // 27 bytes is 2 + 4 + 8 + 4 + 8 + 1 for the six values written.
        ByteBuffer buffer = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) -2).putInt(0xCAFEBABE).putLong(-123456789012345L).putFloat(1.5f).putDouble(-2.25).put((byte) 0xF0);
        LittleEndianDataInputStream in = new LittleEndianDataInputStream(new ByteArrayInputStream(buffer.array()));
        // The short −2 reads back unsigned as 0xFFFE.
        assertEquals(0xFFFE, in.readUnsignedShort());
        assertEquals(0xCAFEBABE, in.readInt());
        assertEquals(-123456789012345L, in.readLong());
        assertEquals(1.5f, in.readFloat());
        assertEquals(-2.25, in.readDouble());
        assertEquals(0xF0, in.readUnsignedByte());
        // With all 27 bytes consumed, a further read throws EOFException.
        assertThrows(EOFException.class, in::readInt);
    }
}
