/*
 * Builds the table viewer for rows held as lists of strings, mapping column index n to list
 * element n − 1 and leaving column 0 blank.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Table;

public class ScheduleSelectionTableViewer {

    /**
     * Each element is cast unchecked to List<String>, so every row put into the input must be such
     * a list.
     */
    public static RBRTableViewer get(Table table) {
        return new TableViewerBuilder() {

            @SuppressWarnings("unchecked")
            @Override
            protected String getColumnText(Object element, int columnIndex) {
                var mapping = (List<String>) element;
                return ScheduleSelectionTableViewer.toText(mapping, columnIndex);
            }
        }.build(table);
    }

    /**
     * For a five-value row, column 3 shows row.get(2) and column 5 shows the last value. Column 6
     * or an empty row throws IllegalArgumentException, and a null row throws NullPointerException.
     */
    protected static String toText(List<String> row, int columnIndex) {
        Objects.requireNonNull(row, "Element cannot be null");
        if (columnIndex > row.size() || row.isEmpty()) {
            throw new IllegalArgumentException(String.format("Invalid index: %d for row size: %d", columnIndex, row.size()));
        }
        if (columnIndex == 0) {
            return "";
        }
        return row.get(columnIndex - 1);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private ScheduleSelectionTableViewer() {
    }
}
