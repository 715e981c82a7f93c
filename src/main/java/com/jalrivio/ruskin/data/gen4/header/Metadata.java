/*
 * Records where a block sits, as an offset and size fixed at construction, plus a header size that
 * stays 0 until set.
 */
package com.jalrivio.ruskin.data.gen4.header;

public class Metadata {

    private int headerSize = 0;
    private final int offset;
    private final int size;

    public Metadata(int offset, int size) {
        this.offset = offset;
        this.size = size;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

}
