/*
 * Disables whichever control fired a selection event through one shared ControlTask, and
 * re-enables it when completeTask is called. The task keeps only one control, so if a second
 * control is selected before completion, only that second one is re-enabled.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import com.jalrivio.ruskin.ui.swt.ControlTask;
import com.jalrivio.ruskin.ui.swt.WidgetTask;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ControlSelectionListener extends SelectionAdapter
{
    private final ControlTask task = new ControlTask();
    
    public void completeTask()
    {
        task.complete();
    }
    
    public WidgetTask getTask()
    {
        return task;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if (!(event.widget instanceof Control))
        {
            return;
        }
        task.setControl((Control) event.widget);
        task.initiate();
    }
}
