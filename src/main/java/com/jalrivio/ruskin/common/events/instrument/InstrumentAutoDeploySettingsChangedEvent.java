/*
 * Event with no payload besides its source, announcing that auto-deploy settings changed.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/autodeploy/settings/CHANGED")
public final class InstrumentAutoDeploySettingsChangedEvent extends EventObject {

    public InstrumentAutoDeploySettingsChangedEvent(final Object source) {
        super(source);
    }
}
