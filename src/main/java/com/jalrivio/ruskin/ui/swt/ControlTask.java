/*
 * Implements WidgetTask by disabling a control in initiate and enabling it again in complete.
 * setControl must be called first, and both steps do nothing when WidgetUtilities.isAccessible
 * rejects the control.
 */
package com.jalrivio.ruskin.ui.swt;

import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.widgets.Control;

public class ControlTask implements WidgetTask
{
    private Control control;
    
    @Override
    public void complete()
    {
        if (!WidgetUtilities.isAccessible(control))
        {
            return;
        }
        control.setEnabled(true);
    }
    
    @Override
    public void initiate()
    {
        if (!WidgetUtilities.isAccessible(control))
        {
            return;
        }
        control.setEnabled(false);
    }
    
    public void setControl(Control control)
    {
        this.control = control;
    }
}
