/*
 * Selection handler that shuts down the PA-10 instrument it was built with, through
 * PA10ClientModel.shutdown, which shuts down that instrument's server.
 */
package com.jalrivio.ruskin.ui.core.pa10;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class ReloadRegistersListener extends SelectionAdapter {

    private final PA10ClientModel instrument;

    public ReloadRegistersListener(PA10ClientModel instrument) {
        super();
        this.instrument = instrument;
    }

    /*
     * Shut down the instrument's server
     */
    @Override
    public void widgetSelected(SelectionEvent event) {
        instrument.shutdown();
    }

}
