/*
 * Abstract base for auto-deploy events. Each event carries an instrument and an optional
 * auto-deploy type, and the type's presence can be tested.
 */
package com.jalrivio.ruskin.common.events.instrument;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;

public abstract class InstrumentAutoDeployEvent extends EventObject {
    public static enum AutoDeployEventType {
        STOP, DOWNLOAD, DEPLOY
    }

    private final IInstrument instrument;
    private final AutoDeployEventType type;

    public InstrumentAutoDeployEvent(final Object source,
            final IInstrument instrument, final AutoDeployEventType type) {
        super(source);
        this.instrument = instrument;
        this.type = type;
    }

    public final IInstrument getInstrument() {
        return instrument;
    }

    /**
     * True only when a type was given. A null type is allowed by the constructor.
     */
    public boolean hasType() {
        if (type != null) {
            return true;
        }
        return false;
    }
    
    public AutoDeployEventType getType() {
        return type;
    }

    /**
     * Always uses the base-class label, even for subclasses.
     */
    @Override
    public String toString() {
        return String.format("InstrumentAutoDeployEvent[%s, %s, %s]",
                getSource(), instrument, type);
    }
}
