/*
 * Shared handler for CDateTime widgets that each carry their SchedulePlateau as widget data. On
 * selection it copies the chosen value into that plateau's dwell time and resets the widget
 * background to white.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.SchedulePlateau;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class IntervalListener extends SelectionAdapter {

    public void widgetSelected(SelectionEvent event) {
        CDateTime interval = (CDateTime) event.widget;
        SchedulePlateau plateau = (SchedulePlateau) interval.getData();
        plateau.setDwellTime((interval.getSelection()));
        interval.setBackground(Colours.WHITE);
    }
}
