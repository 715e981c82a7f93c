/*
 * Reuses the parent coefficients table with 0.0 passed up and a head-row step that adds nothing.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

public class Paa10AsLeftCoefficientsTable extends AsLeftCoefficientsTable {

    public Paa10AsLeftCoefficientsTable() {
        super(0.0);
    }

    @Override
    protected void addHeadRow() {
    }

}
