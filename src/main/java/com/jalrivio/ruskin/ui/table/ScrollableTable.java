/*
 * Builds a bordered, vertically scrolling table with full-row selection that can size itself to
 * show a fixed minimum number of rows.
 */
package com.jalrivio.ruskin.ui.table;

import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ScrollableTable extends RBRTable {

    private final int minNumItems;

    public ScrollableTable(Composite composite, int minNumItems, SelectionListener... listeners) {
        super(composite, SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

        this.minNumItems = minNumItems;

        for (var l : listeners) {
            // Null listeners are skipped rather than registered.
            Optional.ofNullable(l).ifPresent(this::addSelectionListener);
        }
    }

    public void adjustHeightToDPI() {
        GridData gd = new GridData();
        int tableHeight = getItemHeight();
        // Row height times the row count: 20-pixel rows with minNumItems 5 give a 100-pixel hint,
        // and the new GridData replaces any earlier layout data.
        gd.heightHint = tableHeight * minNumItems;
        this.setLayoutData(gd);
    }

}
