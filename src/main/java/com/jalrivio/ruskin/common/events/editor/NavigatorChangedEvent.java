package com.jalrivio.ruskin.common.events.editor;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.EventTopics;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * The element selected in the navigator changed.
 */
@Topic(topic = EventTopics.TOPIC_NAVIGATOR_CHANGED)
public final class NavigatorChangedEvent extends EventObject
{
    private final Object element;

    public NavigatorChangedEvent(Object source, Object element)
    {
        super(source);
        // Typed Object and not checked, so receivers must test the element's type; null is not
        // rejected here.
        this.element = element;
    }

    public Object getElement()
    {
        return element;
    }
}
