/*
 * Base for listeners that update one button whenever the dataset table's selection changes. It
 * holds the button and the page, and reads the instrument through the page on each call. A row
 * counts as selected when its checkbox is checked.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.table;

import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetManagerPage;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Base SelectionListener for Dataset Manager page buttons whose state depends on the table selection.
 *
 */
abstract class DisableDatasetButtonListener extends SelectionAdapter
{
    protected final Button button;
    protected final DatasetManagerPage page;


    protected DisableDatasetButtonListener(final Button button, final DatasetManagerPage page)
    {
        // The button must be non-null. The page is not checked, so a null page fails only when
        // getInstrument is called.
        this.button = Objects.requireNonNull(button, "DisableDatasetButtonListener.button cannot be null");
        this.page = page;
    }

    
    protected Gen4ClientModel getInstrument()
    {
        return page.getInstrument();
    }
    

    /**
     * Selection here means checked rows, not highlighted ones, and all items are scanned on every
     * call.
     */
    protected List<TableItem> getSelectedTableItems(final Table table)
    {
        return Arrays.stream(table.getItems())
                .filter(TableItem::getChecked)
                .collect(Collectors.toList());
    }
    
    protected boolean hasSelectedDatasets(final Table table)
    {
        return !getSelectedTableItems(table).isEmpty();
    }
}
