/*
 * Binds a calibration table to a viewer that uses the calibration label provider for cell text and
 * a table content provider for its rows.
 */
package com.jalrivio.ruskin.ui.gen4.calibration.table;

import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.eclipse.swt.widgets.Table;

public class FactoryCalibrationTableViewer extends RBRTableViewer
{

    public FactoryCalibrationTableViewer(final Table table)
    {
        super(table);

        setLabelProvider(new FactoryCalibrationLabelProvider());
        setContentProvider(new TableContentProvider());
    }
}
