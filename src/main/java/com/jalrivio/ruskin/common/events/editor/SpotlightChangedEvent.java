package com.jalrivio.ruskin.common.events.editor;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.EventTopics;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * The element in the spotlight (the active editor's model, or null) changed.
 */
@Topic(topic = EventTopics.TOPIC_SPOTLIGHT_CHANGED)
public final class SpotlightChangedEvent extends EventObject
{
    private final Object element;

    public SpotlightChangedEvent(Object source, Object element)
    {
        super(source);
        // Null is a valid element and means no editor model is in the spotlight; it is stored
        // unchecked.
        this.element = element;
    }

    public Object getElement()
    {
        return element;
    }
}
