/*
 * Holds an external battery's type and its "used" amount as read from JSON, ignoring unknown keys.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalPower
{
    @JsonProperty("batteryType")
    private String batteryType;

    /**
     * A double primitive, so a missing "used" key leaves 0.0 rather than null.
     */
    @JsonProperty("used")
    private double used;

    public String getBatteryType()
    {
        return batteryType;
    }


    public double getUsed()
    {
        return used;
    }


    public void setBatteryType(String batteryType)
    {
        this.batteryType = batteryType;
    }


    public void setUsed(double used)
    {
        this.used = used;
    }
}
