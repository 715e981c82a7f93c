package com.jalrivio.ruskin.common.events.calibration;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.EventTopics;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * A calibration could not be completed; the message says why.
 */
@Topic(topic = EventTopics.TOPIC_CALIBRATION_ERROR_NOTIFICATION_RECEIVED)
public final class CalibrationErrorNotificationEvent extends EventObject
{
    private final String message;

    public CalibrationErrorNotificationEvent(Object source, String message)
    {
        super(source);
        // Stored as given; null is accepted here and handed back unchanged by getMessage, so
        // receivers must allow for it.
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
