/*
 * Lists reference standards in a formatted table of three columns, manufacturer, model and
 * description, with one row per non-null reference. Each cell's text goes through
 * StringUtilities.wrap with a limit of 35 unless a positive limit has been set. mapReference and
 * getColumnHeadings are the two hooks a subclass overrides together to add columns.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;

public class ReferenceStandardsAndMaterialsTable extends FormattedPdfTable {

    /**
     * Zero by default, which means WRAP_CHAR_LIMIT is used; set through setWrapLimit.
     */
    private int wrapLimit;
    private static final int WRAP_CHAR_LIMIT = 35;
    private static final String[] COLUMN_HEADINGS = new String[]{
            "Manufacturer", "Model/Part No.", "Description"
    };

    /**
     * Only this constructor sets spacing, 80% width and alignment; the other two leave those to
     * the caller or a subclass.
     */
    public ReferenceStandardsAndMaterialsTable() {
        this(new float[]{1.0f, 1.0f, 1.0f});
        this.setSpacingAfter(30);
        this.setSpacingBefore(30);
        this.setWidthPercentage(80);
        this.setAlignment(1);
    }

    public ReferenceStandardsAndMaterialsTable(int columns) {
        super(columns);
    }

    public ReferenceStandardsAndMaterialsTable(float[] columnSizes) {
        super(columnSizes);
    }

    /**
     * Add one or more reference standards or materials to the table. Each reference will have its properties
     * wrapped to fit inside the column width restraints to look neat.
     *
     * @param references The array of reference standards/materials to add to the table.
     */
    public void add(final ReferenceStandardEquipment... references) {
        for (ReferenceStandardEquipment reference : references) {
            if (reference == null) {
                continue;
            }
            // Build one row in the table for each reference standard / material
            for (int i = 0; i < getNumberOfColumns(); i++) {
                // The column count comes from the widths, so a subclass with more columns must
                // also map those indexes in mapReference.
                String string = this.mapReference(i, reference);
                // A wrap limit of zero or below falls back to 35 characters.
                addCell(StringUtilities.wrap(string, wrapLimit > 0 ? wrapLimit : WRAP_CHAR_LIMIT));
            }
        }
    }

    @Override
    protected String[] getColumnHeadings() {
        return COLUMN_HEADINGS;
    }

    @Override
    public PdfFont getTableCellFont() {
        return PdfDocument.TABLE_VALUE_SMALL_TEXT_8;
    }

    @Override
    public PdfFont getTableHeaderFont() {
        return PdfDocument.HELVETICA_8_BOLD;
    }

    @Override
    public String getTableTitle() {
        return "Reference Standards and Materials";
    }

    @Override
    public PdfFont getTableTitleFont() {
        return PdfDocument.HELVETICA_10_BOLD;
    }

    /**
     * Called once per column by add; throws for any index past the third.
     */
    protected String mapReference(int columnIndex, final ReferenceStandardEquipment reference) {
        final String string;
        switch (columnIndex) {
            case 0:
                string = reference.getManufacturer();
                break;
            case 1:
                string = reference.getModelNo();
                break;
            case 2:
                string = reference.getDescription();
                break;
            default:
                throw new IllegalArgumentException("No defined reference standard field defined for column " + columnIndex);
        }
        return string;
    }

    /**
     * Values of zero or below restore the default limit of 35.
     */
    public void setWrapLimit(int wrapLimit) {
        this.wrapLimit = wrapLimit;
    }
}
