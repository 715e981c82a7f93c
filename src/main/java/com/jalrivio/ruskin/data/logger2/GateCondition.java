/*
 * Lists how a logger's start is gated and converts each mode to and from its text forms:
 * toLoggerString gives the compact form sent to the logger, toDisplayString the label for users,
 * and stringToMode reads any of these back. NONE and NOW count as ungated.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.util.Locale;

public enum GateCondition {

    /** Don't wait for a gate condition */
    NONE("none"),
    /** Not gated, start now */
    NOW("now"),

    /** Gated by threshold */
    THRESHOLDING("thresholding"),
    /** Gated by twist activation */
    TWIST_ACTIVATION("twist activation"),
    /** Gated by marine wet switch */
    WET_SWITCH("wet switch"),
    /** Gated by time */
    TIME("time");

    /**
     * Matches case-insensitively against the constant name, the stored name, the logger string and
     * the display string, taking the first hit in declaration order: "wetswitch" gives WET_SWITCH,
     * "Scheduled" gives TIME, and "none" gives NONE because NONE is checked before NOW. Unmatched
     * text falls back to NONE, and a null qualifier throws NullPointerException.
     */
    public static GateCondition stringToMode(final String qualifier) {
        for (final GateCondition mode : GateCondition.values()) {
            if (qualifier.equalsIgnoreCase(mode.name().toLowerCase(Locale.ROOT))
                    || qualifier.equalsIgnoreCase(mode.getName().toLowerCase(Locale.ROOT))
                    || qualifier.equalsIgnoreCase(mode.toLoggerString())
                    || qualifier.equalsIgnoreCase(mode.toDisplayString())) {
                return mode;
            }
        }
        return NONE;
    }

    private final String name;

    GateCondition(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isGated() {
        return !(isNone() || isNow());
    }

    public boolean isNone() {
        return equals(NONE);
    }

    public boolean isNow() {
        return equals(NOW);
    }

    public boolean isThresholding() {
        return equals(THRESHOLDING);
    }

    public boolean isTime() {
        return equals(TIME);
    }

    public boolean isTwistActivated() {
        return equals(TWIST_ACTIVATION);
    }

    public boolean isWetSwitch() {
        return equals(WET_SWITCH);
    }

    public String toLoggerString() {
        if (isNow()) return "none"; // The logger is sent "none" for NOW
        // Spaces are dropped, so "twist activation" becomes "twistactivation".
        return getName().toLowerCase(Locale.ROOT).replace(" ", "");
    }

    public String toDisplayString() {
        if (isTime()) return "Scheduled";
        if (isWetSwitch()) return "Marine wet switch";
        return toString();
    }

    @Override
    public String toString() {
        return StringUtilities.capitalize(name);
    }

}
