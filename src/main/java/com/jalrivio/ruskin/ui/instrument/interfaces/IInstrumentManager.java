/*
 * Declares an instrument manager whose one member returns an instrument registry.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

public interface IInstrumentManager
{
    IInstrumentRegistry getRegistry();
}
