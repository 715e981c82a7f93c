/*
 * Holds a mutable pair of counters, a byte count and an event count, with value semantics. equals
 * and hashCode both depend only on these two longs. The constructors or setters fill the values,
 * the getters read them back, and toString renders one labelled line per counter.
 */
package com.jalrivio.ruskin.data.gen4.dataset;

import java.util.Objects;

public class EventMemoryInformation
{
    /*************************************************************************************************/
    /*** Instance variables                                                                        ***/
    /*************************************************************************************************/

    private long byteCount;
    /**
     * Both counters start at 0 unless set through the two-value constructor or the setters. Any
     * long, including a negative one, is accepted unchanged.
     */
    private long eventCount;

    /*************************************************************************************************/
    /*** Constructors                                                                              ***/
    /*************************************************************************************************/

    public EventMemoryInformation()
    {
        super();
    }

    /**
     * Copies the two primitive values, so the new instance is independent of the source
     * afterwards. The source is dereferenced, so passing null throws NullPointerException.
     */
    public EventMemoryInformation(final EventMemoryInformation source)
    {
        this(source.byteCount, source.eventCount);
    }

    public EventMemoryInformation(final long byteCount, final long eventCount)
    {
        super();

        this.byteCount = byteCount;
        this.eventCount = eventCount;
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
        // instanceof returns false for null, so no separate null check is needed before the cast.
        if (!(object instanceof EventMemoryInformation))
        {
            return false;
        }
        final EventMemoryInformation that = (EventMemoryInformation) object;

        return this.byteCount == that.byteCount && this.eventCount == that.eventCount;
    }

    @Override
    public String toString()
    {
        final StringBuilder strbldr = new StringBuilder();

        // "%n" stays literal until String.format converts it to the line separator. For example,
        // byteCount 96 and eventCount 3 print as two lines.
        strbldr.append("Byte count:     ").append(this.byteCount).append("%n");
        strbldr.append("Event count:   ").append(this.eventCount).append("%n");

        return String.format(strbldr.toString());
    }

    /*************************************************************************************************/
    /*** Getters, setters, and hashCode                                                            ***/
    /*************************************************************************************************/

    public long getByteCount()
    {
        return this.byteCount;
    }

    public long getEventCount()
    {
        return this.eventCount;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal instances hash equally. The result changes when
        // either setter is called.
        return Objects.hash(this.byteCount, this.eventCount);
    }

    public void setByteCount(final long byteCount)
    {
        this.byteCount = byteCount;
    }

    public void setEventCount(final long eventCount)
    {
        this.eventCount = eventCount;
    }
}
