/*
 * Builds the two-column table that coefficients are edited in: no header, grid lines, a monospaced
 * font, and a label column 70 wide beside a value column 160 wide. The columns are added in the
 * constructor, so they exist before a viewer sizes its cell editors from the column count.
 */
package com.jalrivio.ruskin.ui.instrument.table.calibration;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The calibration coefficent table.
 */
public class CalibrationCoefficientTable extends RBRTable {

	public CalibrationCoefficientTable(Composite parent) {
		super(parent, 67600);
		setup();
		format();
		addColumns();
	}

	private void addColumns() {
		addColumn(Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL, 70);
		addColumn(Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE, 160);
	}

	private void format() {
		// The table fills its cell and grows vertically but not horizontally. The viewer later
		// toggles this GridData's exclude flag.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		setLayoutData(gd);
	}

	private void setup() {
        setFont(FontConstants.MONO_SPACED_FONT);
		setHeaderVisible(false);
		setLinesVisible(true);
	}
}
