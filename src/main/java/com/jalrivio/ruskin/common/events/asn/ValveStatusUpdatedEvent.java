/*
 * Carries a ValveStatus to subscribers on the valve-status UPDATED topic given by the @Topic
 * annotation. The status reference is stored as passed and read back unchanged through
 * getValveStatus.
 */
package com.jalrivio.ruskin.common.events.asn;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;

/**
 * Event posted when the valve status of an instrument has been updated.
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/valvestatus/UPDATED")
public class ValveStatusUpdatedEvent extends EventObject
{
    private final ValveStatus valveStatus;

    public ValveStatusUpdatedEvent(Object source, ValveStatus valveStatus)
    {
        super(source);
        this.valveStatus = valveStatus;
    }

    public ValveStatus getValveStatus()
    {
        return valveStatus;
    }
}
