/*
 * Shows the instrument's PCBA list as a four-column SWT table: PCB serial, part number, address
 * and firmware version. The constructor builds the table and its columns, then attaches a JFace
 * viewer with an array content provider and a label provider. It finally calls refresh, which
 * replaces the viewer input with the list from the instrument's product configuration description
 * and can be called again to reload it.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

@SuppressWarnings("restriction")
public class Gen4PCBATable {

    /**
     * COLUMNS and COLUMN_WIDTHS are walked by the same index and must keep the same length and
     * order; the label provider's column indices follow this order too.
     */
    private static final String[] COLUMNS       = { "PCB",  "Part",  "Address", "Firmware"   };
    private static final int[]    COLUMN_WIDTHS = {    90,      150,        70,        90   };

    private final Gen4ClientModel instrument;
    private final TableViewer tableViewer;

    public Gen4PCBATable(Composite parent, Gen4ClientModel instrument) {
        super();
        this.instrument = instrument;

        final Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of 100 pixels; the fill flags still let the table stretch with its
        // cell.
        gd.heightHint = 100;
        table.setLayoutData(gd);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        for (int i = 0; i < COLUMNS.length; i++) {
            final TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(COLUMNS[i]);
            column.setWidth(COLUMN_WIDTHS[i]);
        }

        tableViewer = new TableViewer(table);
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        tableViewer.setLabelProvider(new PcbaLabelProvider());

        refresh();
    }

    public void refresh() {
        // Guards against reloading after the widget is disposed.
        if (tableViewer.getTable().isDisposed()) {
            return;
        }
        tableViewer.setInput(instrument.getProductConfigurationDescription().getPcbaList());
    }

    /**
     * Maps null or empty text to "NA", so a missing value shows a placeholder rather than a blank
     * cell.
     */
    private static String na(String value) {
        return value == null || value.isEmpty() ? "NA" : value;
    }

    private static class PcbaLabelProvider implements ITableLabelProvider {

        @Override
        public String getColumnText(Object element, int columnIndex) {
            PCBA gp = (PCBA) element;
            switch (columnIndex) {
            case 0: return na(gp.getSerialNumber());
            case 1: return na(gp.getProductNumber());
            // The address goes straight to Integer.toString without the NA fallback, so a zero
            // address shows as 0.
            case 2: return Integer.toString(gp.getAddress());
            // Only a null firmware version becomes NA; a version object whose text is empty shows
            // as blank.
            case 3: return gp.getFirmwareVersion() == null ? "NA" : gp.getFirmwareVersion().toString();
            default: break;
            }
            return "";
        }
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
        }

        @Override
        public void dispose() {
        }
    }
}
