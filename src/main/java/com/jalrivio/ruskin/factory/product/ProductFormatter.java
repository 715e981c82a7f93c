package com.jalrivio.ruskin.factory.product;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProductFormatter {

    // Fixed order in the final output
    private static final String[] EXPECTED_ORDER = {
            "family", "material", "feature", "msi", "sec",
            "housing", "bec", "cec", "interface", "option",
            "cage", "wiper", "guard", "sensorPacks"
    };

    // Mapping of prefix to componentName
    private static final Map<String, String> PREFIX_TO_COMPONENT = new HashMap<>();
    static {
        PREFIX_TO_COMPONENT.put("M", "material");
        PREFIX_TO_COMPONENT.put("F", "feature");
        PREFIX_TO_COMPONENT.put("MS", "msi");
        PREFIX_TO_COMPONENT.put("SEC", "sec");
        PREFIX_TO_COMPONENT.put("H", "housing");
        PREFIX_TO_COMPONENT.put("BEC", "bec");
        PREFIX_TO_COMPONENT.put("CEC", "cec");
        PREFIX_TO_COMPONENT.put("INT", "interface");
        PREFIX_TO_COMPONENT.put("OP", "option");
        PREFIX_TO_COMPONENT.put("CAG", "cage");
        PREFIX_TO_COMPONENT.put("WPR", "wiper");
        PREFIX_TO_COMPONENT.put("G", "guard");
        PREFIX_TO_COMPONENT.put("S", "sensorPacks");
    }

    // These components allow multiple values
    private static final Set<String> MULTI_VALUED = Set.of("sensorPacks", "option");

    private ProductFormatter() {
        // Prevent instantiation
    }

    /**
     * Parses the input product code and returns a formatted product code.
     * @param productCode The raw product code string.
     * @return The structured product code string.
     */
    public static String format(final String productCode) {
        final Map<String, String> components = extractComponents(productCode);
        return assembleProductCode(components);
    }

    /**
     * Appends a value to an existing key if it already exists, otherwise sets the key with the given value.
     * @param components The map of component keys to values.
     * @param key The component key.
     * @param part The value to append or set.
     */
    private static void appendValue(Map<String, String> components, String key, String part) {
        // The first value is stored as is. Later ones are appended, so "S1" then "S2" gives
        // "S1-S2".
        components.compute(key, (k, v) -> {
            if (v == null) {
                return part;
            }

            return v.concat("-" + part);
        });
    }

    /**
     * Assembles the structured list from the map of components.
     * @param components The map of component keys to values.
     * @return The assembled product code string.
     */
    private static String assembleProductCode(Map<String, String> components) {
        return Arrays.stream(EXPECTED_ORDER)
                .filter(components::containsKey)        // Keep only the keys present in the map
                .map(components::get)                   // Get the value for each key
                .collect(Collectors.joining("-"));
    }

    /**
     * Extracts components from the input product code string.
     * @param input The raw product code string.
     * @return A map of component keys to their values.
     */
    private static Map<String, String> extractComponents(String input) {
        Map<String, String> components = new HashMap<>();
        // The first dash-separated part is always taken as the family, even if it looks like a
        // prefixed component. An empty input yields family "".
        String[] parts = input.split("-");

        // Set the first component as "family"
        components.put("family", parts[0]);

        // Process the remaining components
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            processComponent(components, part);
        }

        return components;
    }

    /**
     * Processes an individual component from the product code.
     * @param components The map of component keys to values.
     * @param part The individual component string.
     */
    private static void processComponent(Map<String, String> components, String part) {
        // A part is tested against every prefix, but only the longest prefix that matches is
        // applied, so the map's iteration order does not matter.
        PREFIX_TO_COMPONENT.forEach((prefix, key) -> {
            if (!part.startsWith(prefix))
                return;
            if (PREFIX_TO_COMPONENT.keySet().stream()
                    .anyMatch(p -> p.length() > prefix.length() && part.startsWith(p)))
                return;

            if (MULTI_VALUED.contains(key)) {
                appendValue(components, key, part);
            } else {
                components.put(key, part);
            }
        });
    }
}
