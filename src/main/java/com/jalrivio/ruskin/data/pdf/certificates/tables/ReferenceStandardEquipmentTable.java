/*
 * Builds a standalone PDF table listing reference standards, one row per equipment item with
 * manufacturer, model, description and serial number. The constructor adds the title cell and the
 * four heading cells first, so data rows added later follow them. Cell text longer than 20
 * characters is split onto several lines at spaces by a recursive helper. Each value is then
 * placed in a small-font paragraph cell.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.util.Arrays;
import java.util.Objects;

public class ReferenceStandardEquipmentTable extends PdfTable {

    private static final String TITLE = "Reference Standards and Materials";
    private static final String[] COLUMN_HEADINGS = new String[]{"Manufacturer", "Model/Part No.", "Description", "Serial No."};
    private static final PdfFont TITLE_FONT = PdfDocument.HELVETICA_10_BOLD;
    private static final PdfFont HEADER_FONT = PdfDocument.HELVETICA_8_BOLD;
    private static final PdfFont COLUMN_FONT = PdfDocument.TABLE_VALUE_SMALL_TEXT_8;

    /**
     * The widths array sets the column count read by add; a fifth column makes add throw, and the
     * title spans four columns.
     */
    public ReferenceStandardEquipmentTable(float[] widths) {
        super(widths);
        this.configure();
    }

    public void add(final ReferenceStandardEquipment... equipment) {
        // Null entries are skipped, and duplicates, as judged by equals, produce only one row.
        Arrays.stream(equipment)
              .filter(Objects::nonNull)
              .distinct()
              .forEach(reference -> {
                  // Build one row in the table per reference standards / materials
                  for (int i = 0; i < getNumberOfColumns(); i++) {
                      String string;
                      switch (i) {
                          case 0:
                              string = reference.getManufacturer();
                              break;
                          case 1:
                              string = reference.getModelNo();
                              break;
                          case 2:
                              string = reference.getDescription();
                              break;
                          case 3:
                              string = reference.getSerialId();
                              break;
                          default:
                              throw new IllegalArgumentException("No defined reference standard field defined for column " + i);
                      }
                      // If the text is too long for the column, break it onto new lines at spaces
                      if (hasColumnOverflow(string)) {
                          string = indentOverflow(string);
                      }

                      final PdfTableCell cell = new PdfTableCell(new PdfParagraph(string, COLUMN_FONT));

                      cell.setHorizontalAlignment(0);
                      cell.setVerticalAlignment(1);
                      addCell(cell);
                  }
              });
    }

    /**
     * Order matters: the title must be the first cell and the headings the next four, ahead of any
     * rows from add.
     */
    private void configure() {
        setSpacingBefore(10);
        setSpacingAfter(10);
        setWidthPercentage(100);
        setHorizontalAlignment(1);
        createTableTitle(TITLE);
        createTableColumnHeaders(COLUMN_HEADINGS);
    }

    private void createTableColumnHeaders(String[] columnHeadings) {
        for (final String text : columnHeadings) {
            final PdfTableCell cell = new PdfTableCell(new PdfParagraph(text, HEADER_FONT));
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(2);
            cell.setPaddingBottom(5);
            this.addCell(cell);
        }
    }

    private void createTableTitle(String title) {
        final PdfTableCell cell = new PdfTableCell(new PdfParagraph(title, TITLE_FONT));
        cell.setHorizontalAlignment(1);
        cell.setVerticalAlignment(1);
        cell.setPaddingBottom(5);
        // Spans as many columns as there are headings, giving the title a full row of its own.
        cell.setColspan(COLUMN_HEADINGS.length);
        this.addCell(cell);
    }

    /**
     * The 20-character limit matches the 21-character window searched in indentOverflow.
     */
    private boolean hasColumnOverflow(final String input) {
        return input.length() > 20;
    }

    private String indentOverflow(final String input) {
        String result = "";
        // Searches the first 21 characters for the last space, so a space at position 20 still
        // breaks off a 20-character line. Example: "Digital Pressure Calibrator Unit" breaks at
        // index 16 into "Digital Pressure" and "Calibrator Unit", which is short enough to end the
        // recursion.
        final int index = input.substring(0, 21).lastIndexOf(' ');
        // A remainder with no space in its first 21 characters is kept whole, even when it is
        // longer than 20.
        if (index == -1) {
            return input; // cannot wrap string
        }
        result += input.substring(0, index) + "\n";
        final String string = input.substring(index + 1, input.length());
        if (hasColumnOverflow(string)) {
            result += indentOverflow(string);
        } else {
            result += string;
        }
        return result;
    }

}
