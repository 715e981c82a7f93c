/*
 * Lays out and redraws a fixed parent composite after an expandable section finishes changing
 * state, so the parent's children fit the new size. Nothing happens while the change is still in
 * progress.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

public class ExpansionListener implements IExpansionListener
{
    private final Composite parent;

    public ExpansionListener(Composite parent)
    {
        this.parent = parent;
    }

    @Override
    public void expansionStateChanging(ExpansionEvent e)
    {
    }

    @Override
    public void expansionStateChanged(ExpansionEvent e)
    {
        parent.layout();
        parent.redraw();
    }
}
