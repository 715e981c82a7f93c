/*
 * Package-private base for the TCal added and removed events, holding the affected ITCalInstrument
 * so listeners of either topic read it through getInstrument.
 */
package com.jalrivio.ruskin.common.events.tcal;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.ui.calibration.ITCalInstrument;

/**
 * Abstract representation of a TCal instrument-related event.
 */
abstract class TCalInstrumentEvent extends EventObject {

    private final ITCalInstrument instrument;

    public TCalInstrumentEvent(final Object pSource, final ITCalInstrument pInstrument) {
        super(pSource);
        instrument = pInstrument;
    }

    public ITCalInstrument getInstrument() {
        return instrument;
    }

}
