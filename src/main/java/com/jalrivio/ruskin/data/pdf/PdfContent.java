/*
 * Defines the contract every renderable PDF element follows (alignment, size, and rendering
 * against a shared PdfRenderContext cursor). It also supplies default helpers for borders, text
 * measurement, text cleanup, horizontal placement and cursor moves. Elements read and move the
 * context's cursor, so the order in which they render decides the layout.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public interface PdfContent {

    Logger LOG = Logger.getLogger(PdfContent.class);

    int ALIGN_LEFT = 0;
    int ALIGN_CENTER = 1;
    int ALIGN_RIGHT = 2;

    /**
     * Vertical alignment reuses the values 0 to 2 of the horizontal constants, so which set
     * applies depends on the setter that receives the value.
     */
    int ALIGN_TOP = 0;
    int ALIGN_MIDDLE = 1;
    int ALIGN_BOTTOM = 2;

    int BORDER_PADDING = 5;

    int getAlignment();

    default Border getBorder() {
        return Border.NONE;
    }

    default double getBorderHeight(PdfRenderContext context) {
        return getHeight(context);
    }

    /**
     * Draws the border from a copy of the cursor and restores the cursor afterwards, so drawing a
     * border never moves later content.
     */
    default void drawBorder(PdfRenderContext context) throws IOException {
        Point2D cursor = new Point2D.Double(context.getCursor().getX(), context.getCursor().getY());
        float width = (float) getWidth(context);
        float height = (float) getBorderHeight(context);
        float borderPadding = BORDER_PADDING;
        PDPageContentStream content = context.getContentStream();
        switch (getBorder()) {
            case TOP:
                content.moveTo((float) cursor.getX(), (float) cursor.getY());
                content.lineTo((float) cursor.getX() + width, (float) cursor.getY());
                content.stroke();
                break;
            case BOTTOM:
                // Both ends sit 10 points above the element's bottom (10 is twice the padding),
                // and the line runs the full page width from the cursor x rather than the
                // element's width.
                content.moveTo((float) cursor.getX(), (float) (cursor.getY() - height + 10));
                content.lineTo((float) (cursor.getX() + context.getPageWidth()), (float) (cursor.getY() - height + borderPadding * 2));
                content.stroke();
                break;
            // The rectangle grows by the 5-point padding on every side: a 100 by 20 element at
            // (50, 300) gets a box from (45, 275) that is 110 wide and 30 high.
            case FULL:
                // The rectangle is added to the path and stroked here.
                content.addRect((float) (cursor.getX() - borderPadding)
                        , (float) (cursor.getY() - height - borderPadding)
                        , width + borderPadding * 2
                        , height + borderPadding * 2);
                content.stroke();
                break;
            case NONE:
            default:
                break;
        }
        context.getCursor().setLocation(cursor);
    }

    double getHeight(PdfRenderContext context);

    double getWidth();

    default double getWidth(PdfRenderContext context) {
        return getWidth();
    }

    void setAbsolutePosition(int x, int y);

    void setAlignment(int alignment);

    default float getTextWidth(float stringWidth, int fontSize) {
        // Font widths are in thousandths of the font size: a string width of 2500 at size 10 gives
        // 25 points.
        return stringWidth / 1000 * fontSize;
    }

    default float getTextWidth(PDFont font, int fontSize, String text) {

        try {
            // Text is cleaned before it is measured; if encoding still fails, the error is logged
            // and the width is 0.
            return getTextWidth(font.getStringWidth(getSafeText(text)), fontSize);
        } catch (IllegalArgumentException | IOException e) {
            LOG.error(String.format("Encoding error for %s : %s", text, e.getMessage()));
        }
        return 0;
    }

    default String getSafeText(String text) {
        // Drops newlines and tabs, turns subscript 2 and 4 into plain digits, then removes any
        // remaining Unicode "other" characters (control, format, private-use and unassigned).
        return text.replaceAll("\n", "")
                   .replaceAll("₂", "2")
                   .replaceAll("₄", "4")
                   .replaceAll("\t", "")
                   .replaceAll("\\p{C}", "");
    }

    default float getX(PdfRenderContext context, float xCoord) {
        float x = 0f;
        // Left alignment offsets from the cursor. Centre and right ignore both the cursor and
        // xCoord and place the element against the full page width: with a page 600 wide and an
        // element 200 wide, x is 200 centred and 400 right.
        if (getAlignment() == ALIGN_LEFT) {
            x = (float) context.getCursor().getX() + xCoord;
        }
        else if (getAlignment() == ALIGN_CENTER) {
            x = (float) ((context.getPageWidth() - this.getWidth()) / 2);
        }
        else {
            x = (float) (context.getPageWidth() - this.getWidth());
        }
        return x;
    }

    void render(PdfRenderContext context) throws IOException;

    default void shiftCursorX(PdfRenderContext context, float shift) {
        Point2D cursor = context.getCursor();
        cursor.setLocation(cursor.getX() + shift, cursor.getY());
    }

    default void shiftCursorY(PdfRenderContext context, float shift) {
        Point2D cursor = context.getCursor();
        // PDF y grows upward, so a positive shift moves the cursor down the page.
        cursor.setLocation(cursor.getX(), cursor.getY() - shift);
    }

}
