/*
 * Base SWT selection listener for dataset actions: it keeps the selection table and the instrument
 * model, and turns the table's selected rows into dataset file names for subclasses to act on.
 * Subclasses reach the table through the protected getter and the model through the protected
 * field.
 */
package com.jalrivio.ruskin.ui.gen4.dataset.manager.listener;

import com.jalrivio.ruskin.ui.gen4.dataset.manager.DatasetTableItem;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.table.SelectionTable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Widget;

public abstract class DatasetSelectionListener extends SelectionAdapter
{
	private final SelectionTable table;
    protected final Gen4ClientModel instrument;

    protected DatasetSelectionListener(final SelectionTable table, final Gen4ClientModel instrument)
    {
        this.table = Objects.requireNonNull(table);
        this.instrument = Objects.requireNonNull(instrument);
    }

    /**
     * Rows whose widget data is not a DatasetTableItem are dropped, so the list can be shorter
     * than the selection. An empty selection gives an empty list.
     */
    public List<String> getSelectedDatasetLabels()
    {
        return table.getSelectedTableItems().stream()
                .map(Widget::getData)
                .filter(DatasetTableItem.class::isInstance)
                .map(DatasetTableItem.class::cast)
                .map(DatasetTableItem::getFileName)
                .collect(Collectors.toList());
    }

	protected SelectionTable getTable()
	{
		return table;
	}
}
