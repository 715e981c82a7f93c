/*
 * Shared handler for check buttons that carry their SchedulePlateau as widget data, copying the
 * checked state into the plateau's enabled flag.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.SchedulePlateau;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class PlateauEnableListener extends SelectionAdapter {

    public void widgetSelected(SelectionEvent event) {
        Button button = (Button) event.widget;
        SchedulePlateau plateau = (SchedulePlateau) button.getData();
        plateau.setEnabled(button.getSelection());
    }
}
