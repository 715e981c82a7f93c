package com.jalrivio.ruskin.data.logger2.calibration;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Recognized calibration equation coefficient naming conventions.
 * <p>
 * Both conventions are accepted interchangeably.
 */
public enum CoefficientNaming {

    /** Legacy Ruskin convention: c/x/n. **/
    LEGACY("c", "x", "n"),

    /** Modern calibration convention: a/b/m. **/
    MODERN("a", "b", "m");

    private final String core;
    private final String correction;
    private final String dependentChannel;

    /**
     * The three prefixes map one-to-one onto CoefficientGroup; prefix() returns the one matching
     * the requested group.
     */
    CoefficientNaming(String core, String correction, String dependentChannel) {
        this.core = core;
        this.correction = correction;
        this.dependentChannel = dependentChannel;
    }

    /**
     * Returns the single-character prefix a coefficient key under the given group carries
     * in this convention, without the trailing index (e.g. {@code MODERN.prefix(CORE) -> "a"}).
     */
    public String prefix(CoefficientGroup group) {
        return switch (group) {
            case CORE -> core;
            case CORRECTION -> correction;
            case DEPENDENT_CHANNEL -> dependentChannel;
        };
    }

    /**
     * Determines the convention a coefficient map is expressed in, by looking for an
     * index-0 key of any group under the modern convention. If none is found, or the map
     * is null, defaults to {@link #LEGACY}.
     */
    public static CoefficientNaming detect(Map<String, String> coefficientMap) {
        if (coefficientMap == null) {
            return LEGACY;
        }
        for (CoefficientGroup group : CoefficientGroup.values()) {
            // Only index 0 is probed; a map holding only "a1" or "b3" without the matching "a0" or
            // "b0" is treated as legacy.
            if (coefficientMap.containsKey(MODERN.prefix(group) + "0")) {
                return MODERN;
            }
        }
        return LEGACY;
    }

    /**
     * Resolves which {@link CoefficientGroup} a coefficient key's leading character denotes
     * under either convention.
     *
     * @param prefix the full coefficient key (e.g. "a0", "cb2")
     */
    public static Optional<CoefficientGroup> groupForPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return Optional.empty();
        }
        // Only the first character is checked, so "cb2" resolves by its leading "c" and any
        // trailing letters or digits are ignored.
        String head = prefix.substring(0, 1).toLowerCase(Locale.ROOT);
        // Prefixes must stay distinct across both conventions, or a key would resolve to whichever
        // group is met first.
        for (CoefficientNaming naming : values()) {
            for (CoefficientGroup group : CoefficientGroup.values()) {
                if (naming.prefix(group).equals(head)) {
                    return Optional.of(group);
                }
            }
        }
        return Optional.empty();
    }
}
