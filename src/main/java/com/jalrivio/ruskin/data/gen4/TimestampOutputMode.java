/*
 * Names the two timestamp output modes, real and synthetic, each carrying a lowercase label
 * returned by getName.
 */
package com.jalrivio.ruskin.data.gen4;

public enum TimestampOutputMode {

    REAL("real"), SYNTHETIC("synthetic");

    private final String name;

    TimestampOutputMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares against the constant itself, so this matches identity.
     */
    public boolean isReal() {
        return this.equals(REAL);
    }

    public boolean isSynthetic() {
        return this.equals(SYNTHETIC);
    }

}
