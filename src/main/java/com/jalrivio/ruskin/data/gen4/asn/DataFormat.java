/*
 * Lists the two ASN sample data formats and parses their names without regard to case.
 */
package com.jalrivio.ruskin.data.gen4.asn;

public enum DataFormat {

    ASN00, CALASN00;

    /**
     * Compares against the constant names, so "calasn00" gives CALASN00. Unknown text yields
     * ASN00, and null throws NullPointerException.
     */
    public static DataFormat stringToDataFormat(String string) {
        for (DataFormat format : DataFormat.values()) {
            if (string.equalsIgnoreCase(format.toString())) {
                return format;
            }
        }
        return ASN00;
    }

    public boolean isBinary() {
        return this.equals(ASN00);
    }

    public boolean isCalBinary() {
        return this.equals(CALASN00);
    }
}
