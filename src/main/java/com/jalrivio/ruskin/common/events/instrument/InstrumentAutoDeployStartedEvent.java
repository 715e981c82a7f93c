/*
 * Auto-deploy start event carrying the instrument and type, with no extra data.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/autodeploy/STARTED")
public final class InstrumentAutoDeployStartedEvent extends
        InstrumentAutoDeployEvent {
    public InstrumentAutoDeployStartedEvent(final Object source,
            final IInstrument instrument, final AutoDeployEventType type) {
        super(source, instrument, type);
    }
}
