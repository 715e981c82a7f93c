/*
 * A Table subclass that adds fixed-width columns sized in characters through ScreenUtils, keeps a
 * separate list of RBRTableColumn objects handed in by callers, and finds an item's row by
 * scanning. Columns built by the addColumn and addImageColumn methods go straight into the SWT
 * table. RBRTableColumn objects only go into the list and are read back as a new array.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class RBRTable extends Table {

	/**
	 * Holds only columns passed to addRBRTableColumn; the TableColumn objects created by the add
	 * methods are not recorded here.
	 */
	List<RBRTableColumn> tableColumns = new ArrayList<>();

	public RBRTable(Composite parent, int style) {
		super(parent, style);
	}

	public void addColumn(String columnHeader, int widthChars) {	
		addColumn(columnHeader, widthChars, SWT.LEFT);
	}

	public void addColumn(String columnHeader, int widthChars, int alignment) {
		TableColumn column = new TableColumn(this,  alignment);
		column.setText(columnHeader);
		column.setResizable(false);
		column.setWidth(ScreenUtils.getColumnWidth(widthChars));
	}

	/**
	 * Unlike the other addColumn overloads, this column is resizable and gets the listener, which
	 * SWT fires when its header is clicked.
	 */
	public void addColumn(String columnHeader, int widthChars, int alignment, final SelectionListener selectionListener) {	
		TableColumn column = new TableColumn(this,  alignment);
		column.setText(columnHeader);
		column.setResizable(true);
		column.setWidth(ScreenUtils.getColumnWidth(widthChars));
		column.addSelectionListener(selectionListener);
	}

	public void addEmptyColumn(int widthChars) {	
		addColumn("", widthChars);
	}

	public void addImageColumn(Image image, int widthChars) {	
		addImageColumn(image, "", widthChars);
	}

	public void addImageColumn(Image image, String tooltip, int widthChars) {	
		// Created left-aligned, then realigned to centre, so the image sits in the middle of the
		// column.
		TableColumn column = new TableColumn(this,  SWT.LEFT);
		column.setImage(image);
		column.setAlignment(SWT.CENTER);
		column.setResizable(false);
		column.setToolTipText(tooltip);
		column.setWidth(ScreenUtils.getColumnWidth(widthChars));
	}

	public void addRBRTableColumn(RBRTableColumn column) {	
		tableColumns.add(column);
	}

	/**
	 * Without this empty override, SWT rejects construction of a Table subclass declared outside
	 * its own package.
	 */
	@Override
	protected void checkSubclass () {
		/* 
		 * Do not perform this check. This method call is part of SWT Widget initialisation and
		 * compulsory call is based on subclass name and executing in "framework code". 
		 */
	}

	/**
	 * Linear scan using equals; null or an item not in this table gives -1, and the third row
	 * gives 2.
	 */
	public int getTableItemIndex(final TableItem tableItem) {
		if (Objects.isNull(tableItem)) {
			return -1;
		}
		int index = 0;
		for (final TableItem item : getItems()){
			if (item.equals(tableItem)) {
				return index;
			}
			index+=1;
		}
		return -1;
	}

	public RBRTableColumn[] getRBRTableColumn() {
		return tableColumns.toArray(RBRTableColumn[]::new);
	}
}
