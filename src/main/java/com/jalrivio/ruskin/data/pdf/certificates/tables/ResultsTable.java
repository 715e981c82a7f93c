/*
 * Acts as a two-column outer layout table, full width with a 3:1 column ratio, into which
 * certificate parts are placed as cells. These parts are temperature text, nested coefficient and
 * data tables, and full-row spacer cells. Methods that add nested content return it so the caller
 * can keep filling or styling it after it has been placed.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

public class ResultsTable extends PdfTable {

    private static final float[] COLUMN_WIDTHS = new float[]{3.0f, 1.0f};

    public ResultsTable() {
        super(COLUMN_WIDTHS);
        this.configure();
    }

    public void addBreak() {
        // An empty cell spanning both columns with a top padding of 10 leaves a vertical gap
        // between the surrounding content.
        final PdfTableCell cell = new PdfTableCell();
        cell.setPaddingTop(10f);
        cell.setColspan(COLUMN_WIDTHS.length);
        this.addCell(cell);
    }

    public PdfParagraph addCalibrationTemperature(double temperature) {
        // Example: 21.46 is shown as "Temperature: 21.5 °C".
        final String temperatureString = String.format("Temperature: %.1f °C", temperature);
        final PdfParagraph temperatureParagraph = new PdfParagraph(temperatureString, PdfDocument.TABLE_VALUE_SMALL_TEXT_8);
        temperatureParagraph.setAlignment(2);
        this.addCell(temperatureParagraph);
        return temperatureParagraph;
    }

    public PdfTable addCoefficientsTable(double[] coefficients) {
        // Passes null for the correction coefficients.
        return this.addCoefficientsTable(coefficients, null);
    }

    public PdfTable addCoefficientsTable(double[] coefficients, double[] correctionCoefficients) {
        PdfTable coefficientsTable = new CoefficientsTable(coefficients, correctionCoefficients);
        PdfTableCell coefficientsTableCell = new PdfTableCell(coefficientsTable);
        this.addCell(coefficientsTableCell);
        return coefficientsTable;
    }

    public PdfTable addDataTable(String title, String[] columns, int numColumns) {
        PdfTable table = new DataTable(title, columns, numColumns);
        PdfTableCell tableCell = new PdfTableCell(table);
        this.addCell(tableCell);
        return table;
    }

    private void configure() {
        this.setWidthPercentage(100);
        this.setHorizontalAlignment(1);
    }

}
