/*
 * Builds an RBRTableViewer on a given Table and attaches a cell modifier, content provider and
 * label provider, each forwarding to this builder's overridable methods. Subclasses must supply
 * column text; by default no cell is editable, getValue returns null, modify does nothing, and the
 * input must be an Object array. dispose clears the viewer's cell editors, so build must run
 * first.
 */
package com.jalrivio.ruskin.ui.jface.builders;

import com.jalrivio.ruskin.ui.table.provider.BaseLabelProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.widgets.Table;

public abstract class TableViewerBuilder {

	/**
	 * Assigned only in build; a second build call replaces it, so dispose acts on the most recent
	 * viewer.
	 */
	private RBRTableViewer viewer;
	
	public RBRTableViewer build(Table table) {
		
		this.viewer = new RBRTableViewer(table);
		this.viewer.setCellModifier(new CellModifier());
		this.viewer.setContentProvider(new ContentProvider());
		this.viewer.setLabelProvider(new TableLabelProvider());
		return this.viewer;
	
	}
	
	public void dispose() {
		this.viewer.setCellEditors(null);
	}
	
	protected boolean canModify(Object element,
			String property) {
		return false;
	}

	protected abstract String getColumnText(Object element, int columnIndex);

	/**
	 * Any input that is not an Object array throws ClassCastException here, so subclasses using
	 * lists or other inputs must override this.
	 */
	protected Object[] getElements(Object inputElement) {
		return (Object[])inputElement;
	}

	protected Object getValue(Object element, String property) {
		return null;
	}

	protected void modify(Object element, String property, Object value) {
		// NOP
	}

	/**
	 * These inner classes are non-static so they call the enclosing builder's methods, including
	 * any subclass overrides.
	 */
	private class ContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			return TableViewerBuilder.this.getElements(inputElement);
		}
	}
	
	private class TableLabelProvider extends BaseLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return TableViewerBuilder.this.getColumnText(element, columnIndex);
		}
	}
	
	private class CellModifier implements ICellModifier {

		@Override
		public boolean canModify(Object element, String property) {
			return TableViewerBuilder.this.canModify(element, property);
		}

		@Override
		public Object getValue(Object element, String property) {
			return TableViewerBuilder.this.getValue(element, property);
		}

		@Override
		public void modify(Object element, String property, Object value) {
			TableViewerBuilder.this.modify(element, property, value);
		}
	}
}
