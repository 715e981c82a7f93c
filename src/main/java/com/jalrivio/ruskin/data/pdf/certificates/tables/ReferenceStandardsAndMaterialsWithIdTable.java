/*
 * Adds a serial number column to the reference standards table by overriding both the headings and
 * the column mapping, and sets its own widths and layout.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;

public class ReferenceStandardsAndMaterialsWithIdTable extends ReferenceStandardsAndMaterialsTable {

    private static final String[] COLUMN_HEADINGS = new String[]{
            "Manufacturer", "Model/Part No.", "Description", "Serial No."
    };

    public ReferenceStandardsAndMaterialsWithIdTable() {
        // Calling the width-array constructor skips the parent's no-arg layout settings, so
        // spacing, full width and alignment are set here instead; the four widths match the four
        // headings.
        super(new float[]{1.2f, 1.5f, 1.7f, 1.0f});
        this.setSpacingAfter(60);
        this.setSpacingBefore(30);
        this.setWidthPercentage(100);
        this.setAlignment(1);
    }

    @Override
    protected String[] getColumnHeadings() {
        return COLUMN_HEADINGS;
    }

    @Override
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
            case 3:
                string = reference.getSerialId();
                break;
            default:
                throw new IllegalArgumentException("No defined reference standard field defined for column " + columnIndex);
        }
        return string;
    }

}
