/*
 * Holds one feature record: a numeric id, a code, a description, and two independent enable flags,
 * one set by the feature service (rbr) and one by the user, each paired with a timestamp string.
 * The full constructor builds a record from a database row, and the no-arg constructor is the one
 * the JSON mapper uses when it parses service responses.
 */
package com.jalrivio.ruskin.feature;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.TimeUtils;

public class Feature
{
    private final int id;

    /**
     * Binds the JSON property "code"; the client's mapper matches property names without regard to
     * case.
     */
    @JsonProperty("code")
    private String code;

    private final String userTimestamp;
    private boolean     rbrEnabled;
    private final String rbrTimestamp;
    private String       description;
    private boolean      userEnabled;

    public Feature(int id, String code, String userTimestamp, boolean rbrEnabled, String rbrTimestamp, String description, boolean userEnabled)
    {
        this.id = id;
        this.code = code;
        this.userTimestamp = userTimestamp;
        this.rbrEnabled = rbrEnabled;
        this.rbrTimestamp = rbrTimestamp;
        this.description = description;
        this.userEnabled = userEnabled;
    }

    /**
     * Defaults for a parsed record: id is -1, rbrEnabled starts true, and rbrTimestamp is the
     * current time formatted as yyyy-MM-dd HH:mm:ss, while code and description stay null unless
     * the parser fills them.
     */
    public Feature()
    {
        id = -1;
        userTimestamp = null;
        rbrEnabled = true;
        rbrTimestamp = TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    public int getId()
    {
        return id;
    }

    public String getCode()
    {
        return code;
    }

    public String getUserTimestamp()
    {
        return userTimestamp;
    }

    public boolean isRbrEnabled()
    {
        return rbrEnabled;
    }

    public String getRbrTimestamp()
    {
        return rbrTimestamp;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isUserEnabled()
    {
        return userEnabled;
    }

    public void setUserEnabled(boolean userEnabled)
    {
        this.userEnabled = userEnabled;
    }
}
