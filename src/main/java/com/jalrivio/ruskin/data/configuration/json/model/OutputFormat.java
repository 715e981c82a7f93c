package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Output record format. The boxed Booleans keep null apart from false, so a missing key stays
 * null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputFormat
{
    @JsonProperty("serialNumber")
    private Boolean serialNumber;

    @JsonProperty("schedule")
    private Boolean schedule;

    @JsonProperty("time")
    private Boolean time;

    @JsonProperty("crc")
    private Boolean crc;

    @JsonProperty("dataType")
    private String dataType;

    @JsonProperty("encoding")
    private String encoding;

    @JsonProperty("dateTimeFormat")
    private String dateTimeFormat;


    public String getDataType()
    {
        return dataType;
    }


    public String getDateTimeFormat()
    {
        return dateTimeFormat;
    }


    public String getEncoding()
    {
        return encoding;
    }


    /**
     * @return Returns true, if CRC column is included in measurement records.
     */
    @JsonIgnore
    public Boolean isCrcEnabled()
    {
        return crc;
    }


    /**
     * @return Returns true, if schedule column is included in measurement records.
     */
    @JsonIgnore
    public Boolean isScheduleEnabled()
    {
        return schedule;
    }


    /**
     * @return Returns true, if serial number column is included in measurement records.
     */
    @JsonIgnore
    public Boolean isSerialNumberEnabled()
    {
        return serialNumber;
    }


    /**
     * @return Returns true, if date/time column is included in measurement records.
     */
    @JsonIgnore
    public Boolean isTimeEnabled()
    {
        return time;
    }


    public void setCrcEnabled(Boolean crc)
    {
        this.crc = crc;
    }


    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }


    public void setDateTimeFormat(String dateTimeFormat)
    {
        this.dateTimeFormat = dateTimeFormat;
    }


    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }


    public void setScheduleEnabled(Boolean schedule)
    {
        this.schedule = schedule;
    }


    public void setSerialNumberEnabled(Boolean serialNumber)
    {
        this.serialNumber = serialNumber;
    }


    public void setTimeEnabled(Boolean time)
    {
        this.time = time;
    }
}
