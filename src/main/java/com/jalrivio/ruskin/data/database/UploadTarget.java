package com.jalrivio.ruskin.data.database;

import java.util.Objects;

/**
 * Targets that upload data can be attached to.
 *
 * @param type the targeting method used to find the Salesforce record
 * @param key the value of the targeting object, such as a serial number or SF record ID
 * @param qualifier an optional qualifier for the target, or {@code null} if unused
 */
public record UploadTarget(TargetType type, String key, String qualifier)
{
    /**
     * Type and key are required; only the qualifier may be null.
     */
    public UploadTarget
    {
        Objects.requireNonNull(type, "Target type must not be null");
        Objects.requireNonNull(key, "Target key must not be null");
    }

    /**
     * Creates an upload target without a qualifier.
     */
    public UploadTarget(TargetType type, String key)
    {
        this(type, key, null);
    }

    @Override
    public String toString()
    {
        // Renders as TYPE[key] or TYPE[key:qualifier], e.g. SENSOR[1234:a].
        return String.format("%s[%s%s]", type, key, qualifier == null ? "" : ":" + qualifier);
    }
}
