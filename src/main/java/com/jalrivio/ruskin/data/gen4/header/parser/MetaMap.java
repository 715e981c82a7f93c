package com.jalrivio.ruskin.data.gen4.header.parser;

/**
 * One entry of a Gen4 header map section: the internal index of a details section and its
 * offset; the label the header gives it is not kept. The size is not stored in the header; the map parser sets
 * it from the next entry's offset.
 */
public class MetaMap {

    private final int internalIndex;
    private final int offset;
    /**
     * Stays 0 until setSize is called, so a read before that sees a size of 0.
     */
    private int size;

    public MetaMap(int internalIndex, String label, int offset) {
        this.internalIndex = internalIndex;
        this.offset = offset;
    }

    public int getInternalIndex() {
        return internalIndex;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
