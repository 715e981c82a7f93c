/*
 * Selects all the text in a field when it gains focus. Only this project's Text subclass is
 * handled; plain SWT Text widgets are ignored.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import com.jalrivio.ruskin.ui.swt.widgets.Text;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

public class HighlightTextOnFocusListener extends FocusAdapter
{
    @Override
    public void focusGained(FocusEvent e)
    {
        if (!(e.widget instanceof Text))
        {
            return;
        }
        Text widget = (Text) e.widget;
        widget.selectAll();
    }
}
