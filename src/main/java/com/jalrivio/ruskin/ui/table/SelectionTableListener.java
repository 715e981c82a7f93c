/*
 * Handles a select-all button. Each press checks or unchecks every row of the given
 * SelectionTable, then relabels the button to offer the opposite action.
 */
package com.jalrivio.ruskin.ui.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listener for the select all button
 */
public class SelectionTableListener extends SelectionAdapter {

    final private SelectionTable table;

    public SelectionTableListener(SelectionTable table) {
        super();
        this.table = table;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Button button = (Button) event.widget;

        // If all rows are checked this unchecks them, otherwise it checks them. setAllChecked also
        // sets the state that is read on the next line.
        table.setAllChecked(!table.isAllItemsSelected());

        button.setText(table.isAllItemsSelected() ? Messages.SelectionTableListener_SELECT_NONE
                : Messages.SelectionTableListener_SELECT_ALL);
        button.requestLayout();
    }

}
