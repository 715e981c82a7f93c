package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

/**
 * One downloaded block of raw instrument memory: its index (the part number), its offset and its
 * bytes. Chunks read back from a file carry the row values of the downloads tables (part, offset,
 * data); a chunk that is not stored yet has offset -1 unless one is given.
 */
public class ChunkData {

    private final int index;
    /**
     * Only the offset can change after construction. The index and the byte array stay fixed.
     */
    private int offset;
    private final byte[] data;

    public ChunkData(final int index, final int offset, final byte[] data) {
        this.index = index;
        this.offset = offset;
        this.data = data;
    }

    public ChunkData(final int index, final byte[] data) {
        // -1 marks a chunk that has no place in a file yet.
        this(index, -1, data);
    }

    /**
     * Copies the other chunk; the bytes are shared, not copied.
     */
    public ChunkData(final ChunkData other) {
        // Since the array is shared, a change to its bytes shows in both chunks.
        this(other.index, other.offset, other.data);
    }

    /**
     * Reads a row of a downloads, downloadsheader or downloadsevents table (columns part, offset
     * and data, the layout every version with these tables writes).
     *
     * @param version the version of the file the rows come from
     */
    public static RowMapper<ChunkData> getConverter(final IDBVersion version) {
        // The part column becomes the index.
        return rs -> new ChunkData(rs.getInt("part"), rs.getInt("offset"), rs.getBytes("data"));
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Places the chunk at another offset, as when chunks are renumbered into a new file.
     */
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Number of bytes the chunk holds, 0 when it holds none.
     */
    public int getDataLength() {
        // getData may return null. Use this method when a length is needed.
        return data == null ? 0 : data.length;
    }
}
