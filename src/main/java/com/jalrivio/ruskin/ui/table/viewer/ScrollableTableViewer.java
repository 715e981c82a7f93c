package com.jalrivio.ruskin.ui.table.viewer;

import com.jalrivio.ruskin.ui.table.ScrollableTable;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * TableViewer for a {@link ScrollableTable} that adjusts the table height to
 * the DPI whenever the input changes.
 */
public class ScrollableTableViewer extends RBRTableViewer {

	/**
	 * The content provider requires Object array input.
	 */
	public ScrollableTableViewer(ScrollableTable table) {
		super(table);
		this.setLabelProvider(new LabelProvider());
		this.setContentProvider(new TableContentProvider());

		// The height is adjusted at construction and again whenever the input changes.
		table.adjustHeightToDPI();
	}

	@Override
	public ScrollableTable getTable() {
		return (ScrollableTable) super.getTable();
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		// The new input is passed for both arguments, so the previous input is not forwarded.
		super.inputChanged(input, input);
		this.getTable().adjustHeightToDPI();
	}

}
