/*
 * Collects the settings for one RBRTableColumn and applies them to a new column on build,
 * attaching the ColumnAutoResizer only when the column is resizable.
 */
package com.jalrivio.ruskin.ui.widgets.builders.tables;

import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;

/**
 * A builder for creating a table column. 
 */
public class RBRTableColumnBuilder {

    /**
     * Marks the column as one whose width the resize handler may change; it does not by itself
     * attach a handler.
     */
    private boolean autoResizable = false;
    private int minWidth = 0;
    private int preferredWidth;
	private boolean resizable = false;
	private String text = "";

	private List<SelectionListener> listeners = new ArrayList<>();

	private final int style;
	private final RBRTable table;

	public static RBRTableColumnBuilder getTableColumn(RBRTable table, int style) {
		return new RBRTableColumnBuilder(table, style);
	}
	
	private RBRTableColumnBuilder(RBRTable table, int style) { 
		this.table = table;
		this.style = style;
	}

	public RBRTableColumn build() {
		RBRTableColumn column = new RBRTableColumn(table, style);
		
		column.setAutoSizing(autoResizable);
		column.setResizable(resizable);
		column.setText(text);
		column.setWidth(preferredWidth);
		column.setMinWidth(minWidth);
		
		for (SelectionListener listener : listeners) {
			column.addSelectionListener(listener);
		}
		
		// Only resizable columns react to their own resizes; a column with only auto-resizing set
		// is still resized when another column's handler runs.
		if (resizable) {
			column.addControlListener(column.new ColumnAutoResizer());
		}

		return column;
	}
	
	public RBRTableColumnBuilder isResizable(boolean resizable) {
		this.resizable = resizable;
		
		return this;
	}

    public RBRTableColumnBuilder withAutoResizing() {
		this.autoResizable = true;
		
		return this;
	}

	public RBRTableColumnBuilder withMinimumColumnWidth(int minWidth) {
		this.minWidth = minWidth;
		// Raises the width to the minimum only against the preferred width set so far: preferred
		// 80 then minimum 100 gives width 100, while minimum 100 then preferred 80 gives 80.
		this.preferredWidth = Math.max(minWidth, preferredWidth);
		
		return this;
	}
	
	public RBRTableColumnBuilder withPreferredColumnWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
		
		return this;
	}

	public RBRTableColumnBuilder withSelectionListener(SelectionListener listener) {
		listeners.add(listener);
		
		return this;
	}

	public RBRTableColumnBuilder withText(String text) {
		this.text = text;
		
		return this;
	}
}
