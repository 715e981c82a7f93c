package com.jalrivio.ruskin.common.events;

/**
 * Base class for all events. Every event class must carry a 'Topic' annotation.
 */
public abstract class EventObject {
    private final Object source;
    private final String topic;

    /**
     * The topic is read from the concrete subclass's Topic annotation, so a subclass without one
     * cannot be constructed.
     */
    protected EventObject(Object source) {
        this.source = source;
        Topic topicAnnotation = getClass().getAnnotation(Topic.class);

        if (topicAnnotation == null) {
            throw new IllegalArgumentException(String.format("No topic annotation defined for this event class [%s]",
                                                             getClass().getSimpleName()));
        }

        this.topic = topicAnnotation.topic();
    }

    /**
     * Gets the object that initiated the event.
     *
     * @return the object that initiated the event.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Returns the topic associated with this event.
     *
     * @return the topic associated with this event.
     */
    public String getTopic() {
        return topic;
    }
}
