/*
 * A mutable record of one immersion: which logger and channel were immersed, the bath and SPRT
 * used, and the start and end times of the window. Those times are later turned into Timestamps,
 * directly for bath queries and through epochToLogger for logger queries. The static getMostRecent
 * fetches every immersion for a serial and keeps the one with the highest ID on the requested
 * channel index. It returns null when the serial has none, or none on that channel.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import java.util.List;

public class TcalImmersion
{
    private int id;
    private int loggerID;
    private int loggerSerialNumber;
    private String loggerModel;
    private int channelIndex;
    private String channelType;
    private String bathName;
    private String sprtName;
    private int bathID;
    private int sprtID;
    /**
     * Both times end up as the millisecond argument of java.sql.Timestamp when TcalCalibration and
     * L2DatabaseManager query data for this window.
     */
    private long startTime;
    private long endTime;

    public int getBathID()
    {
        return this.bathID;
    }

    public String getBathName()
    {
        return this.bathName;
    }

    public int getChannelIndex()
    {
        return this.channelIndex;
    }

    public String getChannelType()
    {
        return this.channelType;
    }

    /**
     * Boxes the primitive field into a Long, so the result is never null. Callers such as
     * L2DatabaseManager unbox it with longValue.
     */
    public Long getEndTime()
    {
        return this.endTime;
    }

    public int getId()
    {
        return this.id;
    }

    public int getLoggerID()
    {
        return this.loggerID;
    }

    public String getLoggerModel()
    {
        return this.loggerModel;
    }

    public int getLoggerSerialNumber()
    {
        return this.loggerSerialNumber;
    }

    public int getSprtID()
    {
        return this.sprtID;
    }

    public String getSprtName()
    {
        return this.sprtName;
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    public void setBathID(final int bathId)
    {
        this.bathID = bathId;
    }

    public void setBathName(final String bathName)
    {
        this.bathName = bathName;
    }

    public void setChannelIndex(final int channelIndex)
    {
        this.channelIndex = channelIndex;
    }

    public void setChannelType(final String channelType)
    {
        this.channelType = channelType;
    }

    public void setEndTime(final long endTime)
    {
        this.endTime = endTime;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public void setLoggerID(final int loggerID)
    {
        this.loggerID = loggerID;
    }

    public void setLoggerModel(final String loggerModel)
    {
        this.loggerModel = loggerModel;
    }

    public void setLoggerSerialNumber(final int loggerSerialNumber)
    {
        this.loggerSerialNumber = loggerSerialNumber;
    }

    public void setSprtID(final int sprtID)
    {
        this.sprtID = sprtID;
    }

    public void setSprtName(final String sprtName)
    {
        this.sprtName = sprtName;
    }

    public void setStartTime(final long startTime)
    {
        this.startTime = startTime;
    }

    

    /**
     * Searches by serial number and channel index, and takes the highest immersion ID as the most
     * recent. Returns null if there are none.
     */
    public static TcalImmersion getMostRecent(final int instrumentSerial, final int channelIndex)
    {
        TcalImmersion mostRecentImmersion = null;
        final L2DatabaseManager manager = new L2DatabaseManager();
        // Only the serial is given as a filter. The other three arguments are null, and the
        // channel is filtered in the loop below.
        final List<TcalImmersion> immersions = manager //
                .getImmersionDetails(null, instrumentSerial, null, null);
        
        // Returns null both when nothing comes back and when the list is empty, so callers have a
        // single case to check.
        if (immersions == null || immersions.isEmpty())
        {
            return null;
        }
        
        for (final TcalImmersion immersion : immersions)
        {
            if (immersion.getChannelIndex() != channelIndex)
            {
                continue;
            }
            if (mostRecentImmersion == null)
            {
                mostRecentImmersion = immersion;
                continue;
            }
            
            // The highest ID is taken as most recent, and start and end times are not compared.
            // For example, IDs 3 and 8 on channel 1 give 8. On equal IDs the earlier entry in the
            // list is kept.
            if(immersion.getId() > mostRecentImmersion.getId()){
                mostRecentImmersion = immersion;
            }
        }
        
        return mostRecentImmersion;
    }

}
