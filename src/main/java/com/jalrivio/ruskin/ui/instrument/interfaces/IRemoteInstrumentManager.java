/*
 * An instrument manager subtype that adds no members of its own.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

public interface IRemoteInstrumentManager extends IInstrumentManager
{


}
