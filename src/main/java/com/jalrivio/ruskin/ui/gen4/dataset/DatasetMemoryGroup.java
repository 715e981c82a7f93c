/*
 * Builds a group box showing memory use: a right-aligned usage label, a bar canvas drawn by the
 * memory paint listener, and a legend canvas below it. Both canvases are created first and then
 * redrawn once at the end of construction.
 */
package com.jalrivio.ruskin.ui.gen4.dataset;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRCanvas;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DatasetMemoryGroup
{
    private final Composite parent;
    private final Gen4ClientModel instrument;

    private Canvas memoryCanvas;
    private Canvas legendCanvas;

    public DatasetMemoryGroup(Composite parent, Gen4ClientModel instrument)
    {
        // Both arguments are required, and the constructor builds the widgets immediately.
        this.parent = Objects.requireNonNull(parent);
        this.instrument = Objects.requireNonNull(instrument);

        create();
    }

    private void create()
    {
        Group memoryGroup = RBRGroup.get(parent, "---DEMO MEMORY---");
        createMemoryUsedLabel(memoryGroup);
        createMemorySection(memoryGroup);

        // Requests a first paint of both canvases now that they exist.
        memoryCanvas.redraw();
        legendCanvas.redraw();
    }

    private void createMemoryUsedLabel(Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setForeground(Colours.CHARCOAL_GRAY);
        // On macOS the background is null; elsewhere the label copies the group's background so it
        // blends in.
        label.setBackground(RuntimeOptions.isMac() ? null : parent.getBackground());
        label.setText("3.5GB of 4GB Used");

        GridData data = new GridData();
        // GridData.END pushes the label to the right edge of its cell.
        data.horizontalAlignment = GridData.END;
        label.setLayoutData(data);
    }

    /**
     * The parameter is the group and shadows the field of the same name, so the width hint and the
     * re-layout below apply to the group.
     */
    private void createMemorySection(Composite parent)
    {
        memoryCanvas = RBRCanvas.get(parent, new MemoryPaintListener());
        legendCanvas = RBRCanvas.get(parent, new LegendPaintListener());

        // These casts rely on the canvas and the group already carrying GridData layout data.
        GridData gd = (GridData) legendCanvas.getLayoutData();
        gd.grabExcessVerticalSpace = true;
        // 35 pixels fits the legend's two rows, which are drawn at y = 5 and y = 20 with 10-pixel
        // markers.
        gd.heightHint = 35;

        ((GridData) parent.getLayoutData()).widthHint = 250;

        // Asks for a re-layout so the new size hints take effect.
        parent.requestLayout();
    }

}
