/*
 * Identifies the ASN configuration type, BPR or BPRzero, and maps free text onto it.
 */
package com.jalrivio.ruskin.data.gen4.asn;

public enum ConfigType {

    ASN_BPR("ASN BPR"), ASN_BPR_ZERO("ASN BPRzero");

    /**
     * Spaces are removed and case is ignored, so "asnbprzero" and "ASN BPRzero" both give
     * ASN_BPR_ZERO. Text matching neither name falls back to ASN_BPR, and null input throws
     * NullPointerException.
     */
    public static ConfigType stringToConfigType(String string) {
        for (ConfigType type : ConfigType.values()) {
            if (string.replace(" ", "")
                    .equalsIgnoreCase(type.getName().replace(" ", ""))) {
                return type;
            }
        }
        return ASN_BPR;
    }

    private final String name;

    ConfigType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isBpr() {
        return this.equals(ASN_BPR);
    }

    public boolean isBprZero() {
        return this.equals(ASN_BPR_ZERO);
    }
}
