/*
 * Auto-deploy completion event that adds a message and an error flag to the base instrument and
 * type.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/autodeploy/FINISHED")
public final class InstrumentAutoDeployFinishedEvent extends
        InstrumentAutoDeployEvent {
    private final String message;
    /**
     * Boxed, so the full constructor may store null. Unboxing isError() into a boolean would then
     * throw.
     */
    private final Boolean error;

    /**
     * Shortcut for a successful finish: an empty message and error false.
     */
    public InstrumentAutoDeployFinishedEvent(final Object source,
            final IInstrument instrument, final AutoDeployEventType type) {
        this(source, instrument, "", false, type);
    }

    public InstrumentAutoDeployFinishedEvent(final Object source,
            final IInstrument instrument, final String message,
            final Boolean error, final AutoDeployEventType type) {
        super(source, instrument, type);
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public Boolean isError() {
        return error;
    }

}
