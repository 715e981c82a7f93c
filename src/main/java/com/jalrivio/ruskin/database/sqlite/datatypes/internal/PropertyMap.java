package com.jalrivio.ruskin.database.sqlite.datatypes.internal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A map providing typesafe property getters and setters.
 */
public class PropertyMap extends HashMap<String, String> {

    /**
     * Keys are normalised with Locale.ROOT so that lower-casing does not change with the default
     * locale.
     */
    private static final long serialVersionUID = -646916028990595976L;

    /**
     * Convert and normalize the given <var>key</var>.
     *
     * @param key key object to normalize.
     * @return the normalized key as a String.
     */
    private static String normalize(final Object key) {
        // A null key throws NullPointerException here instead of being stored as HashMap's null
        // key.
        return normalize(key.toString());
    }

    /**
     * Convert and normalize the given <var>key</var>.
     *
     * @param key string to convert.
     * @return the normalized key as a String.
     */
    private static String normalize(final String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    @Override
    public String compute(final String key, final BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        return super.compute(normalize(key), remappingFunction);
    }

    @Override
    public String computeIfAbsent(final String key, final Function<? super String, ? extends String> mappingFunction) {
        return super.computeIfAbsent(normalize(key), mappingFunction);
    }

    @Override
    public String computeIfPresent(final String key, final BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        return super.computeIfPresent(normalize(key), remappingFunction);
    }

    @Override
    public boolean containsKey(final Object key) {
        return super.containsKey(normalize(key));
    }

    @Override
    public String get(final Object key) {
        return super.get(normalize(key));
    }

    /**
     * Typesafe getter for BigDecimal.
     *
     * @param key property name.
     * @return property interpreted as a BigDecimal.
     */
    public BigDecimal getAsBigDecimal(final String key) {
        // A missing key becomes "", which BigDecimal rejects with NumberFormatException; only
        // getAsDouble and getAsBoolean have a fallback.
        final String v = this.getOrDefault(key, "");
        return new BigDecimal(v);
    }

    /**
     * Typesafe getter for boolean.
     *
     * @param key property name.
     * @return property interpreted as a boolean.
     */
    public boolean getAsBoolean(final String key) {
        final String v = this.getOrDefault(key, "0");
        // Only "1", "true" or "yes" (any case) count as true; a missing key and any other text
        // read as false.
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    /**
     * Typesafe getter for double.
     *
     * @param key property name.
     * @return property interpreted as a double.
     */
    public double getAsDouble(final String key) {
        // A missing key reads as NaN rather than throwing, which matches the double setter storing
        // null for non-finite values.
        if (this.get(key) == null) {
            return Double.NaN;
        }
        return this.getAsBigDecimal(key).doubleValue();
    }

    /**
     * Typesafe getter for float.
     *
     * @param key property name.
     * @return property interpreted as a float.
     */
    public float getAsFloat(final String key) {
        return (float) this.getAsDouble(key);
    }

    /**
     * Typesafe getter for integer.
     *
     * @param key property name.
     * @return property interpreted as an integer.
     */
    public int getAsInteger(final String key) {
        // Exact conversion: "3.0" gives 3, but "3.5" or a value beyond the int range throws
        // ArithmeticException.
        return this.getAsBigDecimal(key).intValueExact();
    }

    /**
     * Typesafe getter for long.
     *
     * @param key property name.
     * @return property interpreted as a long.
     */
    public long getAsLong(final String key) {
        // Exact conversion: "9600.0" gives 9600, while "9600.5" throws ArithmeticException.
        return this.getAsBigDecimal(key).longValueExact();
    }

    @Override
    public String getOrDefault(final Object key, final String defaultValue) {
        return super.getOrDefault(normalize(key), defaultValue);
    }

    @Override
    public String merge(final String key, final String value, final BiFunction<? super String, ? super String, ? extends String> remappingFunction) {
        return super.merge(normalize(key), value, remappingFunction);
    }

    /**
     * Typesafe setter for boolean.
     *
     * @param key   property name.
     * @param value boolean to store.
     * @return previous value.
     */
    public boolean put(final String key, final boolean value) {
        // The old value is read before writing, so a missing key reports false as the previous
        // value.
        final boolean old = this.getAsBoolean(key);
        this.put(key, value ? "1" : "0");
        return old;
    }

    /**
     * Typesafe setter for double.
     *
     * @param key   property name.
     * @param value double to store.
     * @return previous value.
     */
    public double put(final String key, final double value) {
        // The old value is read first; a missing key reports NaN as the previous value.
        final double old = this.getAsDouble(key);
        // NaN and the infinities are stored as a null value, and getAsDouble then reads that back
        // as NaN.
        final String v = Double.isFinite(value) ? Double.toString(value) : null;
        this.put(key, v);
        return old;
    }

    @Override
    public String put(final String key, final String value) {
        return super.put(normalize(key), value);
    }

    @Override
    public void putAll(final Map<? extends String, ? extends String> m) {
        // The map goes entry by entry through super.put so that each key is normalised; HashMap's
        // bulk copy would keep the keys as given.
        m.forEach((k, v) -> super.put(normalize(k), v));
    }

    @Override
    public String putIfAbsent(final String key, final String value) {
        return super.putIfAbsent(normalize(key), value);
    }

    @Override
    public String remove(final Object key) {
        return super.remove(normalize(key));
    }

    @Override
    public boolean remove(final Object key, final Object value) {
        return super.remove(normalize(key), value);
    }

    @Override
    public String replace(final String key, final String value) {
        return super.replace(normalize(key), value);
    }

    @Override
    public boolean replace(final String key, final String oldValue, final String newValue) {
        return super.replace(normalize(key), oldValue, newValue);
    }
}
