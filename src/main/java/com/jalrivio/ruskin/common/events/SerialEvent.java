package com.jalrivio.ruskin.common.events;

import com.jalrivio.ruskin.common.instrument.SerialIdentifiable;

/**
 * Events that can be sent through the event bus that is specific to an instrument identified by a Serial ID
 */
public abstract class SerialEvent extends EventObject
{
    private final String serialId;

    /**
     * The serial ID is stored as given, with no null check; isFor compares it against the
     * instrument's ID.
     */
    protected SerialEvent(Object source, String serialId)
    {
        super(source);
        this.serialId = serialId;
    }

    /**
     * Checks if the instrument ID matches this event
     * @param instrument the instrument to check against
     * @return true if this event is for the given instrument
     */
    public boolean isFor(SerialIdentifiable instrument)
    {
        // A null instrument yields false instead of throwing. A null serialId yields false too,
        // but an instrument whose getSerialID() returns null throws.
        return (instrument != null && instrument.getSerialID().equals(this.serialId));
    }
}
