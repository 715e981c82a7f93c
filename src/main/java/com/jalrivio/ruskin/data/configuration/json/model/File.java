package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * File header block; unknown JSON keys are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class File
{
    public final static String TYPE_TEMPLATE = "template";
    public final static String TYPE_CONFIGURATION = "configuration";

    public final static String VERSION_1_0_3 = "1.0.3";
    public final static String VERSION_1_0_2 = "1.0.2";
    public final static String VERSION_1_0_1 = "1.0.1";
    public final static String VERSION_1_0_0 = "1.0.0";
    public final static String VERSION_CURRENT = "2.0.0";

    public final static String VERSION_DEFAULT = VERSION_CURRENT;

    /**
     * Dates are fourteen-digit yyyyMMddHHmmss text, so plain string comparison orders them in
     * time.
     */
    public final static String VERSION_1_0_1_RELEASE_DATE = "20181101000000";
    public final static String VERSION_1_0_2_RELEASE_DATE = "20190401000000";
    public final static String VERSION_1_0_3_RELEASE_DATE = "20210310000000";

    @JsonProperty("bomrevision")
    private String bomRevision;

    @JsonProperty("bomnumber")
    private String bomNumber;

    @JsonProperty("date")
    private String date;

    /**
     * New objects get this type unless the JSON supplies one.
     */
    @JsonProperty("type")
    private String type = "canactas";

    /**
     * New objects get the current version unless the JSON supplies one.
     */
    @JsonProperty("version")
    private String version = VERSION_DEFAULT;

    @JsonProperty("released")
    private boolean released;


    /**
     * Checks version schema vs creation date.  The date/time of file creation has an associated version schema.
     * A certain schema version is required for dates from that time.
     * <p>
     * If the version isn't high enough, then that is a data consistency problem that calling methods will have
     * to deal with.
     *
     * @throws Exception if the schema version is lower than the one required for the creation date
     */
    public void checkConsistancy() throws Exception
    {
        // Throws NullPointerException if date was never set.
        final String minimumVersion = getMinimumVersionRequiredForCreationDate();

        // Versions are compared as plain text
        if (minimumVersion.compareTo(version) > 0)
            throw new Exception(
                String.format("Minimum schema version of %s is required for a creation date of %s", minimumVersion,
                    date));
    }


    /**
     * Checks the newest release date first, so the first match is the highest version required. A
     * date before every release date falls through to the first version, 1.0.0.
     */
    private String getMinimumVersionRequiredForCreationDate()
    {
        if (date.compareTo(VERSION_1_0_3_RELEASE_DATE) >= 0)
            return VERSION_1_0_3;

        if (date.compareTo(VERSION_1_0_2_RELEASE_DATE) >= 0)
            return VERSION_1_0_2;

        if (date.compareTo(VERSION_1_0_1_RELEASE_DATE) >= 0)
            return VERSION_1_0_1;

        return VERSION_1_0_0;
    }


    public String getBomNumber()
    {
        return bomNumber;
    }


    public String getBomRevision()
    {
        return bomRevision;
    }


    public String getDate()
    {
        return date;
    }


    public String getType()
    {
        return type;
    }


    public String getVersion()
    {
        return version;
    }


    public boolean isReleased()
    {
        return released;
    }


    public void setBomNumber(String bomNumber)
    {
        this.bomNumber = bomNumber;
    }


    public void setBomRevision(String bomRevision)
    {
        this.bomRevision = bomRevision;
    }


    public void setDate(String date)
    {
        this.date = date;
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
