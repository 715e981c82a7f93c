/*
 * A table column that keeps a minimum width and an auto-sizing flag, and whose optional resize
 * handler keeps the columns of its RBRTable fitted to the table's client area. On each resize the
 * column is first raised to its minimum. The gap between the summed column widths and the client
 * width is then shared equally among the auto-sizing columns, none going below its own minimum.
 */
package com.jalrivio.ruskin.ui.widgets.builders.tables;

import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.TableColumn;

public class RBRTableColumn extends TableColumn {

	private int minWidth;
	private RBRTable table;
	private boolean autoSize;
	
	public class ColumnAutoResizer extends ControlAdapter {
        @Override
        public void controlResized(ControlEvent e) {
        	if (isLessThanMinWidth()) {
        		setWidth(getMinWidth());
        	}
        	
        	int tableWidth = table.getClientArea().width;
        	int columnsWidth = getAllColumnsWidth();
        	List<RBRTableColumn> columnsToBeResized = getResizableColumns();
        	autoSize(tableWidth, columnsWidth, columnsToBeResized);
        }

		private void autoSize(int tableWidth, int columnsWidth, List<RBRTableColumn> columnsToBeResized) {
			if (columnsToBeResized.isEmpty()) {
        		return;
        	}
        	
        	for (RBRTableColumn tableColumn : columnsToBeResized) {
        		// Integer share of the overflow: with client width 500, columns summing to 561 and
        		// two auto-sizing columns, each loses 61 / 2 = 30, so a 200 column becomes 170; a
        		// negative overflow widens the columns instead.
        		int newSize = tableColumn.getWidth() - ((columnsWidth - tableWidth) / columnsToBeResized.size());
        		if (newSize >= tableColumn.minWidth) {
        	        tableColumn.setWidth(ScreenUtils.getColumnWidth(newSize));
        		} else {
        	        tableColumn.setWidth(ScreenUtils.getColumnWidth(tableColumn.minWidth));
        		}
        	}
		}

		private int getAllColumnsWidth() {
			return Arrays.stream(table.getColumns()).collect(Collectors.summingInt(TableColumn::getWidth));
		}

		private ArrayList<RBRTableColumn> getResizableColumns() {
			return new ArrayList<RBRTableColumn>(Arrays.stream(table.getRBRTableColumn()).filter(RBRTableColumn::isAutoSizeEnabled).collect(Collectors.toList()));
		}
    }

	/**
	 * Registers itself with the owning table, which is where getResizableColumns reads the columns
	 * back from.
	 */
	protected RBRTableColumn(RBRTable parent, int style) {
		super(parent, style);
		
		this.table = parent;
		this.table.addRBRTableColumn(this);
	}
	
	/**
	 * Left empty so SWT allows TableColumn to be subclassed; the default check throws for
	 * subclasses outside SWT.
	 */
	@Override
	protected void checkSubclass() {
	}

	public int getMinWidth() {
		return minWidth;
	}
	
	private boolean isAutoSizeEnabled() {
		return autoSize;
	}
	
	private boolean isLessThanMinWidth() {
		if (getWidth() < getMinWidth()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setAutoSizing(boolean autoSizing) {
		this.autoSize = autoSizing;
	}
	
	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}
}
