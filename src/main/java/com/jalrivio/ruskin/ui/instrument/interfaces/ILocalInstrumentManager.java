/*
 * An instrument manager that also exposes a readable and settable auto-search flag.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

public interface ILocalInstrumentManager extends IInstrumentManager
{
    boolean isAutoSearch();

    void setAutoSearch(boolean autoSearch);
}
