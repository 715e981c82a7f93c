/*
 * Holds content items drawn one under another inside a table cell, with top and bottom padding, a
 * border and a column span. Its height is measured in a copy of the render context whose bounds
 * are narrowed to the cell's share of the width, relativeWidth, which PdfTable.addCell sets.
 * render moves the cursor down by the top padding, draws the border without moving the cursor, and
 * renders each item with the cell's horizontal alignment. It then moves the cursor down by the
 * bottom padding. The static factories build single-paragraph cells with fixed alignment codes and
 * padding.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class PdfTableCell implements PdfContent {

    /**
     * Wraps the paragraph with horizontal code 0 and vertical code 1; the sibling factories differ
     * only in the paragraph they build and the padding they set.
     */
    public static PdfTableCell getLeftMiddleCell(PdfParagraph paragraph, float bottomPadding) {
        PdfTableCell cell = new PdfTableCell(paragraph, 0, 1);
        cell.setPaddingBottom(bottomPadding);
        return cell;
    }

    public static PdfTableCell getLeftMiddleSectionCell(String title, float bottomPadding) {
        PdfParagraph paragraph = PdfParagraph.addSectionHeader(title);
        PdfTableCell cell = new PdfTableCell(paragraph, 0, 1);
        cell.setPaddingBottom(bottomPadding);
        return cell;
    }

    public static PdfTableCell getLeftMiddleSubSectionCell(String title, float paddingBottom, float paddingTop) {
        PdfParagraph paragraph = PdfParagraph.addSubSectionHeader(title);
        PdfTableCell cell = new PdfTableCell(paragraph, 0, 1);
        cell.setPaddingBottom(paddingBottom);
        cell.setPaddingTop(paddingTop);
        return cell;
    }

    public static PdfTableCell getLeftMiddleColumnCell(String title, float bottomPadding) {
        PdfParagraph paragraph = PdfParagraph.addColumnHeader(title);
        PdfTableCell cell = new PdfTableCell(paragraph, 0, 1);
        cell.setPaddingBottom(bottomPadding);
        return cell;
    }

    private Border border = Border.NONE;
    /**
     * Items in drawing order; addElement drops nulls, so an empty cell measures only its padding.
     */
    private List<PdfContent> cellContent = new ArrayList<>();
    private float paddingBottom;
    private float paddingTop;
    private int horizontalAlignment;
    private int verticalAlignment;
    /**
     * Number of table columns the cell covers; PdfTable uses it both for the width share and to
     * advance the column index.
     */
    private int colspan = 1;
    /**
     * Fraction of the table's summed column widths that this cell covers, for example 0.25 for one
     * column of four equal ones.
     */
    private float relativeWidth;

    public PdfTableCell() {
    }

    public PdfTableCell(Border border) {
        this.border = border;
    }

    public PdfTableCell(PdfContent content) {
        this(content, Border.NONE);
    }

    public PdfTableCell(PdfContent content, Border border) {
        this.border = border;
        addElement(content);
    }

    public PdfTableCell(PdfContent content, int alignHorizontal, int alignVertical) {
        addElement(content);
        horizontalAlignment = alignHorizontal;
        verticalAlignment = alignVertical;
    }

    public PdfTableCell(PdfContent content,
                        int horizontalAlignment,
                        int verticalAlignment,
                        int paddingBottom) {
        addElement(content);
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.paddingBottom = paddingBottom;
    }

    public void addElement(PdfContent content) {
        if (content != null) cellContent.add(content);
    }

    @Override
    public Border getBorder() {
        return border;
    }

    public int getColspan() {
        return colspan;
    }

    @Override
    public int getAlignment() {
        return horizontalAlignment;
    }

    @Override
    public double getHeight(PdfRenderContext context) {
        // Works on a copy, so the caller's bounds are left as they were.
        PdfRenderContext cellContext = context.copy();
        cellContext.setHorizontalBounds(calculateHorizontalBounds(context));
        return getContentHeight(cellContext);
    }

    /**
     * The padded height of the content in the context's bounds, taken as this cell's own.
     */
    private double getContentHeight(PdfRenderContext context) {
        return paddingTop +
                cellContent.stream()
                        .mapToDouble(c -> c.getHeight(context))
                        .sum()
                + paddingBottom;
    }

    public static PdfTableCell getRightMiddleCell(PdfParagraph paragraph, float bottomPadding) {
        // Same as getLeftMiddleCell but with horizontal code 2.
        PdfTableCell cell = new PdfTableCell(paragraph, 2, 1);
        cell.setPaddingBottom(bottomPadding);
        return cell;
    }

    // bounds are held as (start x, end x); the cell gets its share of the available width
    private Point2D calculateHorizontalBounds(PdfRenderContext context) {
        // Without bounds, a fixed width of 800 is used.
        if (context.getHorizontalBounds() == null) return new Point2D.Double(0, 800);
        // Only the width matters for measuring, so the bounds start at 0: bounds (50, 450) and a
        // relative width of 0.25 give (0, 100).
        double total = context.getHorizontalBounds().getY() - context.getHorizontalBounds().getX();
        return new Point2D.Double(0, total * relativeWidth);
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    @Override
    public double getWidth() {
        return cellContent.stream()
                .mapToDouble(c -> c.getWidth())
                .sum();
    }

    @Override
    public double getWidth(PdfRenderContext context) {
        // A nested table's width is its percentage of the page width, for example 50 of 600 gives
        // 300; other content reports the sum of its items' widths.
        if (cellContent.size() == 1 && cellContent.get(0) instanceof PdfTable)
            return ((PdfTable) cellContent.get(0)).getWidthPercentage() * context.getPageWidth() / 100.0;
        return getWidth();
    }

    @Override
    public void render(PdfRenderContext context) throws IOException {
        // Top padding is applied first, so the border is drawn at the padded position.
        applyTopPadding(context.getCursor());
        drawBorder(context);
        for (PdfContent content : cellContent) {
            // Each item's alignment is overwritten with the cell's, so any alignment set on the
            // content beforehand is replaced.
            content.setAlignment(horizontalAlignment);
            content.render(context);
        }
        applyBottomPadding(context.getCursor());
    }

    @Override
    public void drawBorder(PdfRenderContext context) throws IOException {

        if (border.isNone()) return;
        // The cursor is copied so it can be put back after drawing, leaving the content's start
        // where the padding put it.
        Point2D cursor = new Point2D.Double(context.getCursor().getX(), context.getCursor().getY());
        float width = (float) getWidth(context);
        // The context already holds this cell's bounds, so the content is measured in them rather
        // than narrowed by the relative width a second time, as getHeight would.
        float height = (float) getContentHeight(context);
        PDPageContentStream content = context.getContentStream();

        // The branches are exclusive and checked in the order top, bottom, full, so at most one
        // line or rectangle is drawn.
        if (border.isTop()) {
            content.moveTo((float) cursor.getX(), (float) cursor.getY());
            content.lineTo((float) cursor.getX() + width, (float) cursor.getY());
            content.stroke();
        } else if (border.isBottom()) {
            content.moveTo((float) cursor.getX(), (float) cursor.getY() - height);
            content.lineTo((float) cursor.getX() + context.getPageWidth(), (float) cursor.getY() - height);
            content.stroke();
        } else if (border.isFull()) {
            // The rectangle is added to the path and stroked here.
            content.addRect((float) cursor.getX(), (float) cursor.getY() - height,
                    Math.min(width, context.getPageWidth() - 60 / 2) , height + 15);
            content.stroke();
        }

        context.getCursor().setLocation(cursor);
    }

    @Override
    public void setAlignment(int alignment) {
        this.horizontalAlignment = alignment;
    }

    @Override
    public void setAbsolutePosition(int x, int y) {

    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public void setHorizontalAlignment(int alignment) {
        this.horizontalAlignment = alignment;
    }

    public void setIndent(int indent) {
    }

    public void setPadding(int padding) {
        // One value sets both the top and the bottom padding.
        this.paddingBottom = padding;
        this.paddingTop = padding;
    }

    public void setPaddingBottom(float padding) {
        paddingBottom = padding;
    }

    public void setPaddingTop(float padding) {
        paddingTop = padding;
    }

    public void setVerticalAlignment(int alignment) {
        this.verticalAlignment = alignment;
    }

    public void setRelativeWidth(float width) {
        this.relativeWidth = width;
    }

    @Override
    public String toString() {
        return "CELL:" + cellContent.stream()
                .map(c -> c.toString())
                .collect(Collectors.joining("-", "<", ">")) + "]";
    }

    private void applyBottomPadding(Point2D cursor) {
        cursor.setLocation(cursor.getX(), cursor.getY() - paddingBottom);
    }

    private void applyTopPadding(Point2D cursor) {
        cursor.setLocation(cursor.getX(), cursor.getY() - paddingTop);
    }
}
