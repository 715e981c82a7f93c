/*
 * Wraps a single mutable byte count for metadata, with value semantics. equals and hashCode
 * compare only that one long, and toString prints it as one labelled line.
 */
package com.jalrivio.ruskin.data.gen4.dataset;

import java.util.Objects;

public class MetadataMemoryInformation
{
    /*************************************************************************************************/
    /*** Instance variables                                                                        ***/
    /*************************************************************************************************/

    private long byteCount;

    /*************************************************************************************************/
    /*** Constructors                                                                              ***/
    /*************************************************************************************************/

    public MetadataMemoryInformation()
    {
        super();
    }

    /**
     * Copies the primitive count, so the copy is independent of the source. A null source throws
     * NullPointerException.
     */
    public MetadataMemoryInformation(final MetadataMemoryInformation source)
    {
        this(source.byteCount);
    }

    public MetadataMemoryInformation(final long byteCount)
    {
        super();

        this.byteCount = byteCount;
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
        // Rejects null and any unrelated type before the cast.
        if (!(object instanceof MetadataMemoryInformation))
        {
            return false;
        }
        final MetadataMemoryInformation that = (MetadataMemoryInformation) object;

        return this.byteCount == that.byteCount;
    }

    @Override
    public String toString()
    {
        final StringBuilder strbldr = new StringBuilder();

        // String.format turns the literal "%n" into the platform line separator. For example, a
        // count of 128 prints as one labelled line.
        strbldr.append("Byte count:     ").append(this.byteCount).append("%n");

        return String.format(strbldr.toString());
    }

    /*************************************************************************************************/
    /*** Getters, setters, and hashCode                                                            ***/
    /*************************************************************************************************/

    public long getByteCount()
    {
        return this.byteCount;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash with one argument still wraps the value in an array, so the result is not
        // the same as Long.hashCode. It is, however, consistent with equals.
        return Objects.hash(this.byteCount);
    }


    public void setByteCount(final long byteCount)
    {
        this.byteCount = byteCount;
    }
}
