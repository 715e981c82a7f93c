/*
 * On each expansion change of the power section, re-lays out and redraws the given parent so it
 * resizes to the shown or hidden content; the pre-change callback does nothing.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

public class PowerExpansionListener implements IExpansionListener {

    private final Composite parent;

    public PowerExpansionListener(final Composite parent) {
        this.parent = parent;
    }

    @Override
    public void expansionStateChanged(final ExpansionEvent e) {
        parent.layout(true);
        parent.redraw();
    }

    @Override
    public void expansionStateChanging(final ExpansionEvent e) {
        // NOP
    }

}
