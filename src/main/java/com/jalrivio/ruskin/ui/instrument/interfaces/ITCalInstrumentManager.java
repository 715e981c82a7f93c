/*
 * Declares a manager whose one member returns an ITCalRegistry.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

import com.jalrivio.ruskin.ui.calibration.ITCalRegistry;

public interface ITCalInstrumentManager
{
    ITCalRegistry getRegistry();
}
