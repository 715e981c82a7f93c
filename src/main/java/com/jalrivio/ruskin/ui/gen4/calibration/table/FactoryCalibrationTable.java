/*
 * Builds the SWT table that lists factory calibrations in two columns, ID and Time. The
 * constructor styles it, sets its layout size, adds the columns and then attaches the caller's
 * selection listener, so selecting a row reaches that listener.
 */
package com.jalrivio.ruskin.ui.gen4.calibration.table;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class FactoryCalibrationTable extends RBRTable
{

    /**
     * Table height should be 250
     */
    public static final int TABLE_HEIGHT = 250;

    /**
     * FactoryCalibrationTable constructor
     *
     * @param parent                      parent Composite
     * @param updateCalibrationListener   The {@link SelectionListener} callback for calibrations
     */
    public FactoryCalibrationTable(final Composite parent, final SelectionListener updateCalibrationListener)
    {
        // Full-row selection, a vertical scroll bar and a border; no horizontal scroll bar is
        // requested.
        super(parent, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);

        setup();
        format();
        addColumns();
        addSelectionListener(updateCalibrationListener);
    }

    private void addColumns()
    {
        addColumn("ID", 160);
        // These two columns line up with indexes 0 and 1 in the calibration label provider.
        addColumn("Time", 150);
    }

    private void format()
    {
        // Fills its cell but does not grab extra space, so the height hints below set its size.
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        // The visible height is 50 less than the constant: 250 - 50 = 200 pixels, used as both the
        // minimum and the preferred height.
        gd.minimumHeight = TABLE_HEIGHT - 50;
        gd.heightHint = TABLE_HEIGHT - 50;

        setLayoutData(gd);
    }

    private void setup()
    {
        setFont(FontConstants.getDefaultUnicodeFont());
        setHeaderVisible(true);
        setLinesVisible(true);
    }
}
