/*
 * Builds a grid of cells from relative column widths and draws it row by row into a render
 * context. Cells are appended left to right through addCell, which wraps to a new row once the
 * column count is reached and stamps each cell with its share of the summed widths. At render time
 * the table width is a percentage of the page width, split across the columns in proportion to
 * colsWidth. Each cell gets its column span as horizontal bounds, and each row moves the cursor
 * down by its tallest cell. The spacing before and after is added both to the measured height and
 * to the cursor movement.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PdfTable implements PdfContent {

    private float[] colsWidth; // relative col widths in proportions
    /**
     * Sum of colsWidth, set once by the constructors; addCell divides each cell's spanned widths
     * by it.
     */
    private float totalColsWidth;
    private float spacingAfter;
    private float spacingBefore;
    /**
     * Percent of the page width the table takes, used by render and getWidth(context); 80 on a
     * page 500 wide gives 400.
     */
    private int widthPercentage = 100;

    private int alignment = 1;
    private PdfTableCell defaultCell = new PdfTableCell();
    private int numberOfColumns;
    /**
     * Next column to fill in the row at currentRowIdx; once it reaches numberOfColumns, the next
     * addCell starts a new row.
     */
    private int currentColumnIdx;
    private int currentRowIdx;
    /**
     * Starts with one empty row so addCell can write to index 0 before any wrap.
     */
    private List<PdfTableRow> rows = new ArrayList<>();
    /**
     * When set, render draws the table here and then puts the cursor back where it was.
     */
    private Point2D absolutePosition;
    private boolean showTableCells;

    public PdfTable(float[] colsWidth) {
        this(colsWidth, Border.NONE);
    }

    public PdfTable(float[] colsWidth, int widthPercentage, int alignment) {
        this(colsWidth, Border.NONE);
        this.widthPercentage = widthPercentage;
        this.alignment = alignment;
    }

    public PdfTable(float[] colsWidth, Border border) {
        this.colsWidth = colsWidth.clone();
        defaultCell.setBorder(border);
        numberOfColumns = colsWidth.length;
        rows.add(new PdfTableRow());
        totalColsWidth = sumColWidths();
    }

    public PdfTable() {
        this(1);
    }

    public PdfTable(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
        colsWidth = new float[numberOfColumns];
        for (int i = 0; i < numberOfColumns; i++) {
            colsWidth[i] = 1.0f;
        }
        rows.add(new PdfTableRow());
        totalColsWidth = sumColWidths();
    }

    public PdfTable(int numberOfColumns, int alignment) {
        this(numberOfColumns);
        this.alignment = alignment;
    }

    public void addCell(String text) {
        addCell(PdfDocument.addRecord(text));
    }

    public void addCell(PdfParagraph paragraph) {
        PdfTableCell cell = new PdfTableCell(paragraph, paragraph.getAlignment(), 1);
        addCell(cell);
    }

    public void addCell(PdfTable table) {
        addCell(new PdfTableCell(table));
    }

    public void addCell(PdfTableCell cell) {
        // A new row is opened only when a cell arrives after the row is full, so a full last row
        // leaves no trailing empty row.
        if (currentColumnIdx >= numberOfColumns) {
            currentColumnIdx = 0;
            rows.add(new PdfTableRow());
            currentRowIdx++;
        }
        float relativeWidth = 0;
        // The span must fit in the columns left in the row. With widths {1, 2, 1} (total 4), a
        // colspan-2 cell at column 0 sums 1 + 2, gets 0.75 and leaves the index at 2.
        for (int i = 0; i < cell.getColspan(); i++) {
            relativeWidth += colsWidth[currentColumnIdx++];
        }
        cell.setRelativeWidth(relativeWidth / totalColsWidth);
        rows.get(currentRowIdx).addCell(cell);
        // This replaces whatever border the cell was given before it was added.
        if (showTableCells) cell.setBorder(Border.TOP);
    }

    public void addCells(String... cells) {
        for (String text : cells) addCell(text);
    }

    @Override
    public int getAlignment() {
        return alignment;
    }

    public void addRow(List<String> row) {
        // Strings go through the same wrapping as addCell, so they continue the current row rather
        // than starting a fresh one.
        if (row == null || row.isEmpty()) return;
        row.forEach(this::addCell);
    }

    public void completeRow() {
        // Pads the current row with empty cells up to the column count; when the row is already
        // full, the index equals the count and nothing is added.
        for (int idx = currentColumnIdx; idx < getNumberOfColumns(); idx++) addCell(new PdfTableCell());
    }

    @Override
    public double getBorderHeight(PdfRenderContext context) {
        // The height of the rows alone, without the spacing before and after.
        return getHeight(context) - spacingBefore - spacingAfter;
    }

    public float[] getAbsoluteWidths() {
        return colsWidth.clone();
    }

    @Override
    public double getHeight(PdfRenderContext context) {
        return spacingBefore + rows.stream()
                .mapToDouble(r -> r.getHeight(context))
                .sum() + spacingAfter;
    }

    public int getNumberOfColumns() {
        return colsWidth.length;
    }

    public List<PdfTableRow> getRows() {
        return rows;
    }

    @Override
    public double getWidth() {
        return 0;
    }

    @Override
    public double getWidth(PdfRenderContext context) {
        return context.getPageWidth() * widthPercentage / 100f;
    }

    @Override
    public void render(PdfRenderContext context) throws IOException {

        Point2D cursor = context.getCursor();
        Point2D originalCursor = null;

        // The starting cursor is copied before moving to the absolute position, so it can be
        // restored at the end.
        if (absolutePosition != null) {
            originalCursor = new Point2D.Double(context.getCursor().getX(), context.getCursor().getY());
            cursor.setLocation(absolutePosition);
        }

        drawBorder(context);

        double tableStartX = cursor.getX();
        // Rows start below the spacing before.
        cursor.setLocation(tableStartX, cursor.getY() - spacingBefore);
        double tableWidth = context.getPageWidth() * widthPercentage / 100f;

        // Column widths in page units, from which each cell's bounds are derived.
        List<Double> colWidths = getAbsolutColumWidths(colsWidth, tableWidth);
        // Saved so each cell's narrowed bounds can be undone before the next cell is measured.
        Point2D tableBounds = context.getHorizontalBounds();

        for (PdfTableRow row : rows) {

            double rowStartY = cursor.getY();
            int cellIdx = 0;
            // The row is as tall as its tallest cell, measured against the table's bounds.
            double rowHeight = row.getCells().stream().mapToDouble(c -> c.getHeight(context)).max().orElse(0d);

            for (PdfTableCell cell : row.getCells()) {

                // Measured in the table's bounds, as rowHeight is: the cell scales them by its
                // own relative width.
                double cellHeight = cell.getHeight(context);
                // Cells are placed by column index, which advances by each cell's colspan. If the
                // span overflows, the bounds are null.
                context.setHorizontalBounds(getHorizontalBoundsForCell(colWidths, cellIdx, tableStartX, cell.getColspan()));
                cursor.setLocation(context.getHorizontalBounds().getX(), rowStartY);

                // A cell with vertical alignment 2 that is shorter than the row is pushed down by
                // the difference, so its bottom lines up with the row's bottom.
                if (cell.getVerticalAlignment() == 2
                        && cellHeight < rowHeight) {
                    cursor.setLocation(cursor.getX(), cursor.getY() - (rowHeight - cellHeight));
                }

                cell.render(context);
                // Restoring the table's bounds keeps the next cell's height measured in the same
                // bounds as rowHeight.
                context.setHorizontalBounds(tableBounds);

                cellIdx += cell.getColspan();
            }

            // Each row moves the cursor to its own start minus its height, wherever rendering the
            // cells left it.
            cursor.setLocation(tableStartX, rowStartY - rowHeight);
        }

        // Leaves the cursor below the table and the spacing after, where following content begins.
        context.getCursor().setLocation(cursor.getX(), cursor.getY() - spacingAfter);

        if (absolutePosition != null && originalCursor != null) context.getCursor().setLocation(originalCursor);

        context.setAbsolutePosition(null);
    }

    /**
     * Gives each cell added afterwards a top border.
     */
    public void showTableCells(boolean show) {
        this.showTableCells = show;
    }

    Point2D getHorizontalBoundsForCell(List<Double> colWidths, int cellIdx, double tableStartX, int colspan) {
        // For widths {100, 200, 100}, a start of 50, index 1 and colspan 2, the start is 150 and
        // the width 300, giving (150, 450).
        if (cellIdx + colspan > colWidths.size()) return null;
        double start = getStartX(colWidths, cellIdx, tableStartX);
        double width = colWidths.get(cellIdx);
        for (int i = cellIdx + 1; i < cellIdx + colspan; i++) width += colWidths.get(i);
        return new Point2D.Double(start, start + width);
    }

    double getStartX(List<Double> colWidths, int cellIdx, double start) {
        // An index past the last column falls back to the table's start.
        if (cellIdx >= colWidths.size()) return start;
        double x = start;
        for (int i = 0; i < cellIdx; i++) x += colWidths.get(i);
        return x;
    }

    List<Double> getAbsolutColumWidths(float[] colsWidth, double fullWidth) {
        List<Double> parts = new ArrayList<>();
        for (float width : colsWidth) {
            parts.add((double) width);
        }
        // Scales the proportions to the given width: {1, 2, 1} over 400 gives 100 per part and
        // widths {100, 200, 100}.
        double partSize = fullWidth / parts.stream().mapToDouble(Double::doubleValue).sum();

        List<Double> widths = new ArrayList<Double>();
        parts.forEach(p -> widths.add(p * partSize));
        return widths;
    }

    public void setSpacingAfter(int spacingAfter) {
        this.spacingAfter = spacingAfter;
    }

    public void setWidthPercentage(int widthPercentage) {
        this.widthPercentage = widthPercentage;
    }

    public void setHorizontalAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setSpacingBefore(float spacingBefore) {
        this.spacingBefore = spacingBefore;
    }

    public boolean isEmpty() {
        // A new table holds one row with no cells, so it counts as empty until a cell is added.
        if (rows.isEmpty()) return true;
        if (rows.stream().allMatch(row -> row.isEmpty())) return true;
        return false;
    }

    public Point2D getAbsolutePosition() {
        return absolutePosition;
    }

    @Override
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    @Override
    public void setAbsolutePosition(int x, int y) {
        absolutePosition = new Point2D.Double(x, y);
    }

    @Override
    public String toString() {
        return "{TABLE:" + rows.stream().map(r -> r.toString()).collect(Collectors.joining("\n", "{", "}")) + "]";
    }

    public float getTotalColsWidth() {
        return totalColsWidth;
    }

    private float sumColWidths() {
        float sum = 0;
        for (int i = 0; i < colsWidth.length; i++) sum += colsWidth[i];
        return sum;
    }

    public PdfTableCell getDefaultCell() {
        return defaultCell;
    }

    public int getWidthPercentage() {
        return widthPercentage;
    }
}
