/*
 * Holds an internal battery's type, cell count, cell format and "used" amount as read from JSON,
 * ignoring unknown keys.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalPower
{
    @JsonProperty("batteryType")
    private String batteryType;

    /**
     * An int primitive, so a missing "cellCount" reads as 0 rather than null.
     */
    @JsonProperty("cellCount")
    private int cellCount;

    /**
     * Free text, not checked against any set of formats here.
     */
    @JsonProperty("cellFormat")
    private String cellFormat;

    /**
     * A double primitive, so a missing "used" key reads as 0.0.
     */
    @JsonProperty("used")
    private double used;


    public String getBatteryType()
    {
        return batteryType;
    }


    public int getCellCount()
    {
        return cellCount;
    }


    public String getCellFormat()
    {
        return cellFormat;
    }


    public double getUsed()
    {
        return used;
    }


    public void setBatteryType(String batteryType)
    {
        this.batteryType = batteryType;
    }


    public void setCellCount(int cellCount)
    {
        this.cellCount = cellCount;
    }


    public void setCellFormat(String cellFormat)
    {
        this.cellFormat = cellFormat;
    }


    public void setUsed(double used)
    {
        this.used = used;
    }
}
