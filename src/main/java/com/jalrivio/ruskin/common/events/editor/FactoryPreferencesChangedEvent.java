/*
 * Carries nothing but its source, so a receiver learns only that factory preferences changed, not
 * which values changed or what they became.
 */
package com.jalrivio.ruskin.common.events.editor;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Event triggered when Factory preferences changed.
 */

@Topic(topic = "com/jalrivio/ruskin/events/factory/preferences/CHANGED")
public final class FactoryPreferencesChangedEvent extends EventObject
{
    public FactoryPreferencesChangedEvent(Object source)
    {
        super(source);
    }
}
