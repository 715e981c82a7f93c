/*
 * Shows one calibration validation result as a single table row, with the content provider
 * supplying the row and Pa10LabelProvider supplying the cell texts.
 */
package com.jalrivio.ruskin.ui.gen4.pa10;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.ui.table.provider.TableContentProvider;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Table;

public class Pa10DataTableViewer extends RBRTableViewer
{

    public Pa10DataTableViewer(Table table)
    {
        super(table);
        setContentProvider(new TableContentProvider());
        setLabelProvider(new Pa10LabelProvider());
    }

    /**
     * A null result is ignored and the previous row stays. Otherwise the input becomes a
     * one-element array, so exactly one row is shown.
     */
    public void update(final Pa10PressureCalibrationValidationData data)
    {
        if (data == null) return;

        final List<Pa10PressureCalibrationValidationData> regionData = new ArrayList<>();
        regionData.add(data);
        setInput(regionData.toArray(Pa10PressureCalibrationValidationData[]::new));
        refresh();
    }
}
