package com.jalrivio.ruskin.common.events.glissando;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * The Glissando feature was enabled or disabled.
 */
@Topic(topic = "com/jalrivio/ruskin/events/glissando/feature/CHANGED")
public final class GlissandoFeatureChangedEvent extends EventObject
{
    private final boolean enabled;

    public GlissandoFeatureChangedEvent(Object source, boolean enabled)
    {
        super(source);
        // The new state itself rather than a toggle; read it with isEnabled instead of flipping a
        // local flag.
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
