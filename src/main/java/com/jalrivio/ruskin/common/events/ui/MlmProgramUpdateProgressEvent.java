package com.jalrivio.ruskin.common.events.ui;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Progress increment of MLM programming.
 */
@Topic(topic = "com/jalrivio/ruskin/events/mlmprogram/progress/UPDATED")
public final class MlmProgramUpdateProgressEvent extends EventObject
{
    private final int progress;

    public MlmProgramUpdateProgressEvent(Object source, int progress)
    {
        super(source);
        // An increment, so receivers add the values up; it is stored unchecked and may be zero or
        // negative.
        this.progress = progress;
    }

    public int getProgress()
    {
        return progress;
    }
}
