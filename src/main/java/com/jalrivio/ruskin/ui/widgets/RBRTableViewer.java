package com.jalrivio.ruskin.ui.widgets;

import java.util.Arrays;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * Helpers for table viewers
 */
public class RBRTableViewer extends TableViewer {

	/**
	 * @param tableToBind table to bind to the viewer
	 */
	public RBRTableViewer(
			final Table tableToBind) {

		super(tableToBind);

		// One empty property per column already on the table; columns added later get no entry.
		this.setColumnProperties(getEmptyProperties(
				tableToBind.getColumnCount()));

	}

	@Override
	public void refresh() {

		super.refresh();

		// Layout is requested after the refresh, so changed content can resize the table before it
		// is redrawn.
		this.getTable().requestLayout();
		this.getTable().redraw();

	}

	/**
	 * Create an array of a given length and fills it with empty strings.
	 * 
	 * Used for passing empty column properties and avoid NULL pointers.
	 * 
	 * @param colCount
	 *            the array length
	 * 
	 * @return the array of empty strings
	 */
	private String[] getEmptyProperties(
			final int colCount) {

		// A colCount of zero gives an empty array; a negative one throws
		// NegativeArraySizeException.
		final String[] props = new String[colCount];

		Arrays.fill(props, "");

		return props;

	}

}
