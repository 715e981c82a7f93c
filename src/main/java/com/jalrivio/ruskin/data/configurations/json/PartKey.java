/*
 * Holds the JSON key strings that Part's @JsonProperty annotations use to bind its fields.
 */
package com.jalrivio.ruskin.data.configurations.json;

public class PartKey
{
    public static final String PART = "part";
    public static final String CUSTOMER = "customer";
    public static final String DESCRIPTION = "description";
    public static final String BOMNUMBER = "bomnumber";
    public static final String BOMREVISION = "bomrevision";
    public static final String CUSTOMERPART = "customerpart";
}
