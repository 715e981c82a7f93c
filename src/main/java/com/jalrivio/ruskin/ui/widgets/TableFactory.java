/*
 * Creates RBRTable instances, including a bordered two-column table with a monospaced font.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.utils.FontConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class TableFactory {

	public static RBRTable getTable(final Composite composite, final int style) {
		return new RBRTable(composite, style);
	}

	public static RBRTable getCoefficentsTable(final Composite composite, String tableColumLabel,
			String tableColumValue) {
		final var table = new RBRTable(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.RESIZE);
		// The table fills its cell in both directions but grabs only spare vertical space, so its
		// width comes from the columns.
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		table.setLayoutData(tableGD);
		table.setFont(FontConstants.MONO_SPACED_FONT);

		// The first column is 70 pixels wide and the second 160.
		table.addColumn(tableColumLabel, 70);
		table.addColumn(tableColumValue, 160);

		// Configure RBRTable UI properties
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		return table;
	}
}
