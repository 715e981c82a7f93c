/*
 * Maps dissolved-oxygen unit labels to constants; lookup ignores case and falls back to MOL when
 * no label matches.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public enum DOWeissUnits {
    MOL("\u00b5mol/L"), GRAM("mg/L"), LITRE("mL/L");

    private final String name;

    public static DOWeissUnits getType(final String name) {
        for(final DOWeissUnits unit: DOWeissUnits.values()) {
            if(unit.name.compareToIgnoreCase(name) == 0) {
                return unit;
            }
        }

        return MOL;
    }

    private DOWeissUnits(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
