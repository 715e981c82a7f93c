/*
 * Shared handler for spinners that carry their SchedulePlateau as widget data, writing the spinner
 * value into the plateau's set point.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.SchedulePlateau;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

public class SetPointListener extends SelectionAdapter {

    public void widgetSelected(SelectionEvent event) {
        Spinner spinner = (Spinner) event.widget;
        SchedulePlateau plateau = (SchedulePlateau) spinner.getData();
        // The spinner counts hundredths, so 2550 becomes 25.5.
        plateau.setSetPoint(spinner.getSelection() / 100.0);
    }
}
