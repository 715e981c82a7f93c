/*
 * Supplies default styling values for certificate tables: borders, fonts, alignments, margins,
 * spacing and padding. Implementers override only the getters they want to change. Header, title
 * and cell fonts come from PdfDocument constants.
 */
package com.jalrivio.ruskin.data.pdf.certificates.format;

import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;

public interface PdfTableFormat {
    /**
     * All four border getters default to Border.NONE, so no borders are drawn unless an
     * implementer overrides one.
     */
    default Border getTableBorder(){
        return Border.NONE;
    }

    default Border getTableCellBorder(){
        return Border.NONE;
    }

    default Border getTableHeaderBorder(){
        return Border.NONE;
    }

    default Border getTableTitleBorder(){
        return Border.NONE;
    }

    default PdfFont getTableHeaderFont(){
        return PdfDocument.HELVETICA_10_BOLD_UNDERLINE;
    }

    default PdfFont getTableTitleFont(){
        return PdfDocument.HELVETICA_12_BOLD_UNDERLINE;
    }

    default PdfFont getTableCellFont(){
        return PdfDocument.TABLE_VALUE_SMALL_TEXT;
    }

    default int getTableCellVerticalAlignment(){
        return 0;
    }

    default int getTableCellHorizontalAlignment(){
        return 0;
    }

    default int getTableBorderMargin(){
        return 1;
    }

    default int getTableSpacing(){
        return 10;
    }

    /**
     * This is the only padding value returned as a float, so it can hold fractional amounts such
     * as 2.5.
     */
    default float getTableCellBottomPadding(){
        return 2.5f;
    }

    default int getTableTitleBottomPadding(){
        return 10;
    }

    default int getTableHorizontalAlignment(){
        return 1;
    }

    default int getTableTitleAlignment(){
        return 1;
    }
}
