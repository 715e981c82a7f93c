/*
 * Holds a mutable pair of counters, a byte count and a sample count, with value semantics. equals
 * and hashCode both use exactly these two fields, so instances with the same counts compare and
 * hash alike. Values enter through the constructors or setters and leave through the getters, and
 * toString prints one labelled line per counter.
 */
package com.jalrivio.ruskin.data.gen4.dataset;

import java.util.Objects;

public class DataMemoryInformation
{
    /*************************************************************************************************/
    /*** Instance variables                                                                        ***/
    /*************************************************************************************************/

    private long byteCount;
    /**
     * Both counters default to 0 when the no-argument constructor is used. No range check is
     * applied anywhere, so negative values are stored as given.
     */
    private long sampleCount;

    /*************************************************************************************************/
    /*** Constructors                                                                              ***/
    /*************************************************************************************************/

    public DataMemoryInformation()
    {
        super();
    }

    /**
     * Copies the two primitive values, so later setter calls on either instance do not affect the
     * other. The source is dereferenced, so a null source throws NullPointerException.
     */
    public DataMemoryInformation(final DataMemoryInformation source)
    {
        this(source.byteCount, source.sampleCount);
    }

    public DataMemoryInformation(final long byteCount, final long sampleCount)
    {
        super();

        this.byteCount = byteCount;
        this.sampleCount = sampleCount;
    }

    /*************************************************************************************************/
    /*** Overridden methods                                                                        ***/
    /*************************************************************************************************/

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        // The instanceof test also rejects null, and it accepts subclasses as candidates for
        // equality.
        if (!(object instanceof DataMemoryInformation))
        {
            return false;
        }
        final DataMemoryInformation that = (DataMemoryInformation) object;

        return this.byteCount == that.byteCount && this.sampleCount == that.sampleCount;
    }

    @Override
    public String toString()
    {
        final StringBuilder strbldr = new StringBuilder();

        // The "%n" tokens are literal text here, and String.format below turns them into the
        // platform line separator. For example, byteCount 2048 and sampleCount 512 produce two
        // lines, each ending in that separator.
        strbldr.append("Byte count:     ").append(this.byteCount).append("%n");
        strbldr.append("Sample count:   ").append(this.sampleCount).append("%n");

        return String.format(strbldr.toString());
    }

    /*************************************************************************************************/
    /*** Getters, setters, and hashCode                                                            ***/
    /*************************************************************************************************/

    public long getByteCount()
    {
        return this.byteCount;
    }

    public long getSampleCount()
    {
        return this.sampleCount;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, which keeps equal objects giving equal
        // hashes. Because the setters change the hash, avoid mutating an instance while it sits in
        // a hash-based collection.
        return Objects.hash(this.byteCount, this.sampleCount);
    }

    public void setByteCount(final long byteCount)
    {
        this.byteCount = byteCount;
    }

    public void setSampleCount(final long sampleCount)
    {
        this.sampleCount = sampleCount;
    }
}
