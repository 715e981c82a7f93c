/*
 * Sends the duration chosen in a CDateTime widget to a ClientL2Model as its averaging duration
 * whenever that widget is selected.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.lang.ref.WeakReference;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class AveragingDurationListener extends SelectionAdapter
{
    /**
     * Held weakly so this listener does not keep the model alive. Once the model is collected, get
     * returns null and later selections are ignored.
     */
    WeakReference<ClientL2Model> model;
    
    public AveragingDurationListener(ClientL2Model model)
    {
        this.model = new WeakReference<>(model);
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        ClientL2Model model = this.model.get();
        if (model == null)
        {
            return;
        }
        if (e.widget.isDisposed())
        {
            return;
        }
        if (!(e.widget instanceof CDateTime))
        {
            return;
        }
        CDateTime cdt = (CDateTime) e.widget;
        long duration = cdt.getSelection();
        model.setAveragingDuration(duration);
    }
}
