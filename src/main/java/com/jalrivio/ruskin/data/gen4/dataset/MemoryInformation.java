/*
 * Groups three component records, for metadata, data and events, into one memory summary and
 * exposes their counters through delegating getters and setters. getTotalByteCount adds the three
 * byte counts together. Equality, hashing and toString all delegate to the components, so two
 * summaries are equal only when every component is equal. The setters mutate the component objects
 * in place rather than replacing them, which matters when components are shared between summaries.
 */
package com.jalrivio.ruskin.data.gen4.dataset;

import java.util.Objects;

public class MemoryInformation
{
    /*************************************************************************************************/
    /*** Instance variables                                                                        ***/
    /*************************************************************************************************/

    private DataMemoryInformation data = new DataMemoryInformation();
    /**
     * Each component starts as a fresh all-zero instance. Because field initializers run before
     * constructor bodies, any component a constructor does not assign keeps this default.
     */
    private EventMemoryInformation events = new EventMemoryInformation();
    private MetadataMemoryInformation meta = new MetadataMemoryInformation();

    /*************************************************************************************************/
    /*** Constructors                                                                              ***/
    /*************************************************************************************************/

    public MemoryInformation()
    {
        super();
    }

    /**
     * Passes the source's component references through unchanged. The copy and the source
     * therefore share the same three objects, and a setter called on either one is visible through
     * both.
     */
    public MemoryInformation(final MemoryInformation source)
    {
        this(source.data, source.events, source.meta);
    }

    /**
     * Stores the given references as they are, with no copy and no null check. A null component
     * still works in equals and hashCode through Objects, but the getters and setters that
     * delegate to it would throw.
     */
    public MemoryInformation(final DataMemoryInformation data, final EventMemoryInformation events,
            final MetadataMemoryInformation meta)
    {
        super();

        this.data = data;
        this.events = events;
        this.meta = meta;
    }

    /**
     * The data component is not assigned here, so it keeps its zero-valued default from the field
     * initializer.
     */
    public MemoryInformation(final EventMemoryInformation events,
            final MetadataMemoryInformation meta)
    {
        super();

        this.events = events;
        this.meta = meta;
    }

    /**
     * Only data and events are assigned; metadata keeps its zero-valued default.
     */
    public MemoryInformation(final DataMemoryInformation data, final EventMemoryInformation events)
    {
        super();

        this.data = data;
        this.events = events;
    }

    /**
     * Events and metadata keep their zero-valued defaults.
     */
    public MemoryInformation(final DataMemoryInformation data)
    {
        super();

        this.data = data;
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
        if (!(object instanceof MemoryInformation))
        {
            return false;
        }
        final MemoryInformation that = (MemoryInformation) object;

        // Objects.equals compares each component through its own equals, and it treats two null
        // components as equal.
        return Objects.equals(this.data, that.data) && Objects.equals(this.events, that.events)
                && Objects.equals(this.meta, that.meta);
    }

    @Override
    public String toString()
    {
        final StringBuilder strbldr = new StringBuilder();

        // The nested toString results have already been formatted, so they contain real line
        // separators and no "%n". Only the "%n" tokens added here are converted by String.format
        // below. The sections are printed in the order metadata, data, events.
        strbldr.append("Metadata:").append("%n\t").append(this.meta).append("%n");
        strbldr.append("Data:").append("%n\t").append(this.data).append("%n");
        strbldr.append("Events:").append("%n\t").append(this.events).append("%n");

        return String.format(strbldr.toString());
    }

    /*************************************************************************************************/
    /*** Getters, setters, and hashCode                                                            ***/
    /*************************************************************************************************/

    public long getDataByteCount()
    {
        return data.getByteCount();
    }

    public long getEventByteCount()
    {
        return events.getByteCount();
    }

    public long getEventCount()
    {
        return events.getEventCount();
    }

    public long getMetaByteCount()
    {
        return meta.getByteCount();
    }

    public long getSampleCount()
    {
        return data.getSampleCount();
    }

    public long getTotalByteCount()
    {
        // Sums the three byte counts in long arithmetic. For example, data 1000, events 200 and
        // metadata 64 give 1264. Sample and event counts are not included.
        return data.getByteCount() + events.getByteCount() + meta.getByteCount();
    }

    @Override
    public int hashCode()
    {
        // Combines the component hashes, which is consistent with the component-wise equals.
        return Objects.hash(data, events, meta);
    }

    public void setDataByteCount(final long byteCount)
    {
        // Mutates the data component in place, so any other summary sharing that component sees
        // the change too.
        this.data.setByteCount(byteCount);
    }

    public void setEventByteCount(final long byteCount)
    {
        this.events.setByteCount(byteCount);
    }

    public void setEventCount(final long eventCount)
    {
        this.events.setEventCount(eventCount);
    }

    public void setMetaByteCount(final long byteCount)
    {
        this.meta.setByteCount(byteCount);
    }

    public void setSampleCount(final long sampleCount)
    {
        this.data.setSampleCount(sampleCount);
    }
}
