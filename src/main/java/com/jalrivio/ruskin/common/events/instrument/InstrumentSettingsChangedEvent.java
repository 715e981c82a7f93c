/*
 * Event published under the settings CHANGED topic when an instrument's settings are updated
 * locally. The instrument itself is passed as the event source.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

/**
 * Notification that some instrument settings were updated locally.
 *
 */
@Topic(topic = "com/jalrivio/ruskin/events/instrument/settings/CHANGED")
public class InstrumentSettingsChangedEvent extends InstrumentEvent {

    public InstrumentSettingsChangedEvent(IInstrument source) {
        super(source);
    }

}
