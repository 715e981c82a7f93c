/*
 * Supplies the viewer's rows by casting the input to an Object array, so the input must already be
 * an array.
 */
package com.jalrivio.ruskin.ui.table.provider;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public final class TableContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return (Object[]) inputElement;
	}

}
