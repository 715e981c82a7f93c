/*
 * Maps fixed warning codes to message text, filled once in a static block; a code not in the map
 * returns a generic unknown-code message.
 */
package com.jalrivio.ruskin.data.logger3;

import java.util.HashMap;
import java.util.Map;

public class Warning {
    private static final Map<String, String> warnings = new HashMap<>();
    static {
        warnings.put("W0401", "Estimated memory usage exceeds capacity ");
        warnings.put("W0408", "Logging already active");
    }

    public static String getMessage(String code) {
        return warnings.getOrDefault(code, "Unknown warning code");
    }
}
