/*
 * Keeps the select-all button's label in step with the table's checked rows. The button is always
 * enabled and its tooltips are cleared, and requestLayout runs because the new text may need a
 * different width.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetManagerPage;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;

/**
 * Listener for select/unselect all button.
 *
 */
public class SelectItemsButtonListener extends DisableDatasetButtonListener
{
    
    public SelectItemsButtonListener(final Button button, final DatasetManagerPage page)
    {
        super(button, page);
    }


    @Override
    public void widgetSelected(final SelectionEvent event)
    {
        final Table widget = (Table) event.widget;
        button.setEnabled(true);
        button.setText(hasSelectedAll(widget) ? Messages.SelectionTableListener_SELECT_NONE : Messages.SelectionTableListener_SELECT_ALL);
        button.setToolTipText("");
        button.getParent().setToolTipText("");
        button.requestLayout();
    }
    
    
    private boolean hasSelectedAll(final Table table)
    {
        // For example, with 5 rows, 5 checked gives true and 4 gives false. An empty table
        // compares 0 with 0, so the label reads select none.
        if (getSelectedTableItems(table).size() == table.getItemCount()) {
            return true;
        }
        return false;
    }
}
