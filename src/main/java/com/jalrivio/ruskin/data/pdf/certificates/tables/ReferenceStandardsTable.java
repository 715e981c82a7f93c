/*
 * Builds a fully bordered four-column reference standards table whose rows come either from
 * ReferenceStandardEquipment objects or from four plain strings. Both add methods emit one cell
 * per column and cut each value to a character limit derived from that column's share of the table
 * width, rather than wrapping it.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.Border;

public class ReferenceStandardsTable extends FormattedPdfTable {

    /**
     * Character budget for the whole table width, shared out among the columns by
     * getRelativeCharLimit.
     */
    private static final int CHAR_LIMIT = 72;

    private static final String[] COLUMN_HEADINGS = new String[]{
            "Manufacturer", "Model/Part No.", "Description", "Serial No."
    };

    public ReferenceStandardsTable() {
        // The description column is twice as wide as the first two, so it gets the largest
        // character limit.
        super(new float[]{1.5f, 1.5f, 3.0f, 1.3f});
    }

    public void add(final ReferenceStandardEquipment... references) {
        for (final ReferenceStandardEquipment reference : references) {
            // Null references are skipped and add no row.
            if (reference == null) {
                continue;
            }

            // Build one row in the table for each reference standard / material
            for (int i = 0; i < getNumberOfColumns(); i++) {
                final String string;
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

                this.addCell(StringUtilities.truncate(string, this.getRelativeCharLimit(i)));
            }
        }
    }

    /**
     * Takes the four fields directly, in heading order, for rows that have no
     * ReferenceStandardEquipment object.
     */
    public void add(String manufacturer, String model, String description, String serialNo) {
        for (int i = 0; i < getNumberOfColumns(); i++) {
            String string;

            switch (i) {
                case 0:
                    string = manufacturer;
                    break;
                case 1:
                    string = model;
                    break;
                case 2:
                    string = description;
                    break;
                case 3:
                    string = serialNo;
                    break;
                default:
                    throw new IllegalArgumentException("No defined reference standard field defined for column " + i);
            }

            this.addCell(StringUtilities.truncate(string, this.getRelativeCharLimit(i)));
        }
    }

    @Override
    public Border getBorder() {
        return Border.FULL;
    }

    @Override
    protected String[] getColumnHeadings() {
        return COLUMN_HEADINGS;
    }

    @Override
    protected String getTableTitle() {
        return "Reference Standards";
    }

    private int getRelativeCharLimit(int column) {
        // 72 divided by the column count is integer division, 18 for four columns, then scaled by
        // the column's absolute width times the width percentage over 100 and truncated; e.g. an
        // absolute width of 3.0 at 100 percent gives 18 * 300 / 100 = 54 characters.
        return (int) (CHAR_LIMIT / this.getNumberOfColumns() * (this.getAbsoluteWidths()[column] * this.getWidthPercentage()) / 100.0);
    }

}
