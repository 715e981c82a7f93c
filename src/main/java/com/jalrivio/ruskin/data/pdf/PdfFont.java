/*
 * Describes a font by family, size and style bit flags, maps it to one of PDFBox's standard Type 1
 * fonts, and reports its height in points.
 */
package com.jalrivio.ruskin.data.pdf;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PdfFont {

    public static final int HELVETICA = 0;
    public static final int COURIER = 1;

    public static final int NORMAL = 0;
    public static final int BOLD = 1;
    public static final int UNDERLINE = 2;

    private int family;
    private int size;
    private int style;

    public PdfFont(int family, int size, int style) {
        this.family = family;
        this.size = size;
        this.style = style;
    }

    public PDFont getPDFont() {
        // Unknown families fall back to Helvetica, and underline has no effect on which font is
        // picked.
        switch (family) {
        case HELVETICA:
            if (isBold()) {
                return PDType1Font.HELVETICA_BOLD;
            }
            else {
                return PDType1Font.HELVETICA;
            }

        case COURIER:
            if (isBold()) {
                return PDType1Font.COURIER_BOLD;
            }
            else {
                return PDType1Font.COURIER;
            }

        default:
            return PDType1Font.HELVETICA;
        }
    }

    public float getFontHeightInPoints() {
        // Bounding box height is in thousandths of the size: a box 1000 units high at size 12
        // gives 12 points.
        return getPDFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * size;
    }

    public int getSize() {
        return size;
    }

    public boolean isBold() {
        // Style is a bit set in which 3 means bold plus underline, so each flag is tested
        // independently.
        if ((style & BOLD) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isUnderline() {
        if ((style & UNDERLINE) != 0) {
            return true;
        }
        else {
            return false;
        }
    }
}
