/*
 * Holds the "file" header of a template document: its type and version strings, the nested part, a
 * creation date/time and a released flag. Unknown keys are ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileTemplate
{
    @JsonProperty("type")
    private String type;

    /**
     * Kept as text and not parsed or compared here, so any format the JSON carries is accepted.
     */
    @JsonProperty("version")
    private String version;

    @JsonProperty("part")
    private PartTemplate part;

    /**
     * Stored as text, unlike a parsed date, so its format is left for callers to interpret.
     */
    @JsonProperty("dateTime")
    private String dateTime;

    /**
     * Starts false, so a header with no "released" key counts as unreleased.
     */
    @JsonProperty("released")
    private boolean released = false;


    public String getDateTime()
    {
        return dateTime;
    }


    public PartTemplate getPart()
    {
        return part;
    }


    /**
     * @return Returns the type of file; Normally "configuration" but could be "template" instead.
     */
    public String getType()
    {
        return type;
    }


    public String getVersion()
    {
        return version;
    }


    /**
     * @return Returns true, if the file is released.
     */
    public boolean isReleased()
    {
        return released;
    }


    public void setDateTime(String dateTime)
    {
        this.dateTime = dateTime;
    }


    public void setPart(PartTemplate part)
    {
        this.part = part;
    }


    public void setReleased(boolean released)
    {
        this.released = released;
    }


    public void setType(String type)
    {
        this.type = type;
    }


    public void setVersion(String version)
    {
        this.version = version;
    }
}
