/*
 * Event announcing a new parameter set for an instrument.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

@Topic(topic = "com/jalrivio/ruskin/events/instrument/parameters/CHANGED")
public class InstrumentParametersChangedEvent extends InstrumentEvent {

    private final L2Parameters parameters;

    public InstrumentParametersChangedEvent(final IInstrument instrument,
            final L2Parameters parameters) {
        // The single-argument super constructor uses the instrument as the event source as well.
        super(instrument);
        this.parameters = parameters;
    }

    public L2Parameters getParameters() {
        return parameters;
    }
}
