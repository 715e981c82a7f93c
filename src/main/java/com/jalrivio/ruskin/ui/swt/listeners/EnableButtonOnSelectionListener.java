/*
 * Keeps a second button's enabled state equal to the selection state of the button that fired the
 * event, so ticking a check box enables the second button and clearing it disables it.
 */
package com.jalrivio.ruskin.ui.swt.listeners;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class EnableButtonOnSelectionListener extends SelectionAdapter
{
    private Button associatedButton;

    public EnableButtonOnSelectionListener(Button associatedButton)
    {
        this.associatedButton = associatedButton;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        Button button = (Button) event.widget;
        associatedButton.setEnabled(button.getSelection());
    }
}
