package com.jalrivio.ruskin.ui.editors.factory.listeners;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider of the channel table on the instrument factory page.
 * The input is the page's table data: one Object[] row per channel holding the channel number,
 * its address, its key, then the channel name and ranging columns, which the page covers with
 * editors of their own.
 */
public class FactoryChannelTableContentProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {

	// this is an unused function in this class but needs to be implemented for the interface
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// No column shows an image.
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Rows that are not arrays, and cells past the end of a row or not yet filled, stay blank.
		if(!(element instanceof Object[])){
			return "";
		}
		Object[] row = (Object[]) element;
		if(columnIndex < 0 || columnIndex >= row.length || row[columnIndex] == null){
			return "";
		}
		// Every cell is shown by toString, so numbers and chars appear in their usual text form.
		return row[columnIndex].toString();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be the page's Object[][] table data; each row becomes one table item.
		if(inputElement instanceof Object[]){
			// The array itself is returned, not a copy, so table items are the page's own row
			// objects.
			return (Object[]) inputElement;
		}
		// Any other input, including null, gives an empty table instead of an error.
		return new Object[0];
	}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// don't care about this method
	}
}
