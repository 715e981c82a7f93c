/*
 * Resolves product component codes into configured component objects by delegating to per-type
 * registries. Key-based getters turn a missing entry into an IllegalArgumentException that names
 * the key. The getDefault methods instead build a key from a prefix, the family code and a
 * trailing zero, and return the registry result unchecked. Everything is static and the class
 * holds no state of its own.
 */
package com.jalrivio.ruskin.factory.product.component;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ProductComponent {
    /**
     * Turns the registry's null for an unknown key into an exception, so callers get either a BEC
     * or an error naming the bad key; the other single-key getters follow the same pattern.
     */
    public static BEC getBatteryEndCap(final String key) {
        final BEC bec = BECs.get(key);

        if (bec != null) {
            return bec;
        } else {
            throw new IllegalArgumentException("Undefined Battery End Cap (BEC) type: " + key);
        }
    }

    public static CEC getConectorEndCap(final String key) {
        final CEC cec = CECs.get(key);

        if (cec != null) {
            return cec;
        } else {
            throw new IllegalArgumentException("Undefined Connector End Cap (CEC) type: " + key);
        }
    }

    /**
     * The default key is prefix + family code + "0", so a family code of 2 looks up "BEC20";
     * nothing checks the result, so an unconfigured default passes through as whatever BECs.get
     * returns.
     */
    public static BEC getDefaultBatteryEndCap(final Family family) {
        return BECs.get("BEC" + family.getCode() + "0");
    }

    public static CEC getDefaultConectorEndCap(final Family family) {
        return CECs.get("CEC" + family.getCode() + "0");
    }

    public static Interface getDefaultExternalInterface(final Family family) {
        return Interfaces.get("INT" + family.getCode() + "0");
    }

    public static Feature getDefaultFeature(final Family family) {
        return Features.get("F" + family.getCode() + "0");
    }

    public static Feature getDefaultFeatureTurbidity(final Family family) {
        // Unlike getDefaultFeature, the code is formatted with %d and a two-digit suffix: a family
        // code of 3 gives "F301" here, "F302" for the radiometer PAR default and "F300" for
        // getDefaultFeatureTodo, while getDefaultFeature asks for "F30".
        return Features.get(String.format("%s%d01", "F", family.getCode()));
    }

    public static Feature getDefaultFeatureRadiometerPar(final Family family) {
        return Features.get(String.format("%s%d02", "F", family.getCode()));
    }

    public static Feature getDefaultFeatureTodo(final Family family) {
        return Features.get(String.format("%s%d00", "F", family.getCode()));
    }

    public static Guard getDefaultGuard(final Family family) {
        return Guards.get("G" + family.getCode() + "0");
    }

    public static Housing getDefaultHousing(final Family family) {
        return Housings.get("H" + family.getCode() + "0");
    }

    /**
     * MSIs.get returns null for a missing key, so this yields null when no such entry is
     * configured; the Option and SEC defaults below behave the same way.
     */
    public static MSI getDefaultMSI(final Family family) {
        return MSIs.get("MS" + family.getCode() + "0");
    }

    public static Option getDefaultOption(final Family family) {
        // With Option.PREFIX "OP" and family code 1 the key is "OP10".
        return Options.get(Option.PREFIX + family.getCode() + "0");
    }

    public static SEC getDefaultSensorEndCap(final Family family) {
        return SECs.get(SEC.PREFIX + family.getCode() + "0");
    }

    public static Interface getExternalInterface(final String key) {
        final Interface externalInterface = Interfaces.get(key);

        if (externalInterface != null) {
            return externalInterface;
        } else {
            throw new IllegalArgumentException("Undefined external interface type: " + key);
        }
    }

    public static Family getFamily(final String key) {
        final Family family = Families.get(key);

        if (family != null) {
            return family;
        } else {
            throw new IllegalArgumentException("Undefined family type: " + key);
        }
    }

    public static Feature getFeature(final String key) {
        final Feature feature = Features.get(key);

        if (feature != null) {
            return feature;
        } else {
            throw new IllegalArgumentException("Undefined feature type: " + key);
        }
    }

    public static Guard getGuard(final String key) {
        final Guard guard = Guards.get(key);

        if (guard != null) {
            return guard;
        } else {
            throw new IllegalArgumentException("Undefined guard type: " + key);
        }
    }

    public static Housing getHousing(final String key) {
        final Housing housing = Housings.get(key);

        if (housing != null) {
            return housing;
        } else {
            throw new IllegalArgumentException("Undefined housing type: " + key);
        }
    }

    public static Material getMaterial(final String key) {
        final Material material = Materials.get(key);

        if (material != null) {
            return material;
        } else {
            throw new IllegalArgumentException("Undefined material type: " + key);
        }
    }

    public static MSI getMSI(final String key) {
        final MSI msi = MSIs.get(key);

        if (msi != null) {
            return msi;
        } else {
            throw new IllegalArgumentException("Undefined Multiple Sensor Integration (MSI) type: " + key);
        }
    }

    /**
     * Each code goes through Options.get and null results are dropped, so unknown codes vanish
     * silently instead of throwing as the single-key overload does; ["OP10", "bad"] yields a
     * one-element list, an empty list yields an empty list, and input order is kept.
     */
    public static List<Option> getOption(final List<String> key) {
        return key.stream()
                .map(Options::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static Option getOption(final String key) {
        final Option option = Options.get(key);

        if (option != null) {
            return option;
        } else {
            throw new IllegalArgumentException("Undefined option type: " + key);
        }
    }

    public static SEC getSensorEndCap(final String key) {
        final SEC sec = SECs.get(key);

        if (sec != null) {
            return sec;
        } else {
            throw new IllegalArgumentException("Undefined Sensor End Cap (SEC) type: " + key);
        }
    }

    private ProductComponent() {

    }
}
