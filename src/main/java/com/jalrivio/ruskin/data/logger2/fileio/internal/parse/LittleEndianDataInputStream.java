package com.jalrivio.ruskin.data.logger2.fileio.internal.parse;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link DataInput} over a stream whose multi-byte values are stored little-endian, as in the
 * logger memory images. Single bytes, byte arrays and UTF strings read as in
 * {@link DataInputStream}.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput {

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // A read may return fewer bytes than asked for, so this loops until len bytes arrive.
            // End of stream before then throws EOFException, and the bytes already read stay in b.
            int count = in.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    @Override
    public int skipBytes(int n) throws IOException {
        int total = 0;
        while (total < n) {
            int skipped = (int) in.skip(n - total);
            // A skip of zero ends the loop, so fewer than n bytes may be skipped. The short count
            // is returned and nothing is thrown.
            if (skipped <= 0) {
                break;
            }
            total += skipped;
        }
        return total;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    @Override
    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        // For example, the bytes 0x34 0x12 give 0x1234.
        return (b1 << 8) | b0;
    }

    @Override
    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() throws IOException {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        // For example, the bytes 0x78 0x56 0x34 0x12 give 0x12345678.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    @Override
    public long readLong() throws IOException {
        // The low word comes first. The masks keep a set sign bit in either word from filling the
        // upper bits.
        long low = readInt() & 0xFFFFFFFFL;
        long high = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Not supported: the memory images hold no text lines.
     */
    @Override
    public String readLine() {
        throw new UnsupportedOperationException("readLine is not supported");
    }

    @Override
    public String readUTF() throws IOException {
        // The length prefix is read big-endian, as DataInputStream does, not little-endian like
        // the other values.
        return DataInputStream.readUTF(new DataInputStream(in));
    }
}
