package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

/**
 * Added to the scroll bars around a combo: scrolling closes the combo's open drop-down list, so
 * the list does not stay where the combo was.
 */
public class ComboCloseOnScrollListener extends SelectionAdapter {

    private final Combo combo;

    public ComboCloseOnScrollListener(Combo combo) {
        this.combo = combo;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The widget check comes first: the listener may still fire after the combo is disposed,
        // and SWT throws on a disposed combo.
        if (WidgetUtilities.isAccessible(combo) && combo.getListVisible()) {
            combo.setListVisible(false);
        }
    }
}
