/*
 * Records one instrument deployment as a DEPLOYMENT diagnostics event, holding the instrument
 * serial and timestamp in inherited fields and the deployment settings as plain strings. Three
 * on/off settings are stored as 0 or 1 integers, and their getters turn them back into booleans.
 * The no-argument constructor sets only the event type, so its getters return empty strings and
 * false.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public class DeploymentEvent extends InstrumentEvent
{
    /**
     * Every setting starts as an empty string, so a bare instance never returns null from these
     * getters. Values are stored exactly as passed in, with no parsing or checking.
     */
    private String  model = "", firmware = "", startTime = "", endTime = "", samplePeriod = "", sampleMode = "", burstCount = "",
            burstInterval = "", thresholdInterval = "", thresholdValue = "", thresholdOperator = "", gateSource = "",
            thresholdChannelIndex = "";
    /**
     * The flags are kept as 0 or 1, and the getters treat only 1 as true.
     */
    private int     isSerialStreaming = 0, isThresholdingEnabled = 0,isUSBStreaming=0;

    /**
     * Sets only the event type, so every other field keeps its default: empty strings and flags of
     * 0.
     */
    public DeploymentEvent()
    {
        eventType = DiagnosticsTableEnum.DEPLOYMENT;
    }
    
    /**
     * Each boolean is stored as 1 or 0, so thresholdingEnabled true gives isThresholdingEnabled 1.
     * A null string argument replaces the empty-string default with null. The argument order
     * differs from the field order: thresholdChannelIndex comes after the operator, and gateSource
     * comes last.
     */
    public DeploymentEvent(String serial, long timeStamp, String model, String firmware, String starttime, String endtime,
            String sampling, String samplemode, String burstcount, String burstinterval, 
            String thresholdinterval, String thresholdvalue, String thresholdoperator,String thresholdChannelIndex,
            boolean thresholdingEnabled, boolean serialisStreaming, boolean usbIsStreaming, String gateSource)
    {
        eventType = DiagnosticsTableEnum.DEPLOYMENT;
        this.setTimeStamp(timeStamp);
        this.serial = serial;
        this.model = model;
        this.firmware=firmware;
        startTime = starttime;
        endTime = endtime;
        samplePeriod = sampling;
        sampleMode = samplemode;
        burstCount = burstcount;
        burstInterval = burstinterval;
        this.thresholdInterval = thresholdinterval;
        this.thresholdValue = thresholdvalue;
        this.thresholdOperator = thresholdoperator;
        this.thresholdChannelIndex = thresholdChannelIndex;
        isThresholdingEnabled = thresholdingEnabled ? 1 :0;
        isSerialStreaming = serialisStreaming ? 1 : 0;
        isUSBStreaming=usbIsStreaming ? 1 :0;
        this.gateSource = gateSource;
        this.timeStamp=timeStamp;
    }

    public String getBurstCount()
    {
        return burstCount;
    }

    public String getBurstInterval()
    {
        return burstInterval;
    }

    public String getEndTime()
    {
        return endTime;
    }
    
    public String getFirmware()
    {
        return firmware;
    }

    public String getGateSource()
    {
        return gateSource;
    }

    /**
     * Returns true only for a stored 1; 0 or any other value gives false.
     */
    public boolean getIsSerialStreaming()
    {
        if (isSerialStreaming == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same 1-means-true rule as the serial streaming flag.
     */
    public boolean getIsThresholdingEnabled()
    {
        if (isThresholdingEnabled == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Same 1-means-true rule, applied to the USB streaming flag.
     */
    public boolean getIsUSBStreaming()
    {
        if (isUSBStreaming == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getModel()
    {
        return model;
    }

    public String getSampleMode()
    {
        return sampleMode;
    }

    public String getSamplePeriod()
    {
        return samplePeriod;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getThresholdChannelIndex()
    {
        return thresholdChannelIndex;
    }

    public String getThresholdInterval()
    {
        return thresholdInterval;
    }

    public String getThresholdOperator()
    {
        return thresholdOperator;
    }

    public String getThresholdValue()
    {
        return thresholdValue;
    }

}
