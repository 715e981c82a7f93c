/*
 * Creates the ten-column table that Pa10DataTableViewer and Pa10LabelProvider fill. It turns on
 * headers and grid lines, sets grid data that fills its cell and grabs vertical space, then adds
 * the columns in order.
 */
package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.ui.widgets.RBRTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class Pa10DataTable extends RBRTable
{
    public Pa10DataTable(final Composite parent)
    {
        super(parent, 67600);

        setup();
        format();
        addColumns();
    }

    /**
     * The order must match the indices in Pa10LabelProvider's switch, from 0 for SL4 ATM through 9
     * for Full-scale error; each column is 120 wide.
     */
    private void addColumns()
    {
        addColumn("SL4 ATM"         , 120);
        addColumn("SL4 Pipe off"    , 120);
        addColumn("SL4 Full-scale"  , 120);
        addColumn("Baro ATM"        , 120);
        addColumn("Mensor Full-scale", 120);
        addColumn("ATM offset"      , 120);
        addColumn("Head"            , 120);
        addColumn("Mensor FS + head", 120);
        addColumn("SL4 FS + ATM offset", 120);
        addColumn("Full-scale error", 120);
    }

    private void format()
    {
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
        setLayoutData(gd);
    }

    private void setup()
    {
        setHeaderVisible(true);
        setLinesVisible(true);
    }
}
