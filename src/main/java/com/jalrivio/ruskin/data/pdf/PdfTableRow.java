/*
 * Holds the cells of one table row in insertion order. Its height is that of its tallest cell, or
 * 0 when it has no cells, which is how PdfTable.render advances the cursor between rows.
 */
package com.jalrivio.ruskin.data.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PdfTableRow {

    private List<PdfTableCell> cells = new ArrayList<>();

    public List<PdfTableCell> getCells() {
        return cells;
    }

    public void addCell(PdfTableCell cell) {
        cells.add(cell);
    }

    public double getHeight(PdfRenderContext context) {
        return cells.stream()
                .mapToDouble(c -> c.getHeight(context))
                .max()
                .orElse(0.0d);
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    @Override
    public String toString() {
        return "R[" + cells.stream()
                .map(c -> c.toString())
                .collect(Collectors.joining("|", "{", "}")) + "]";
    }
}
