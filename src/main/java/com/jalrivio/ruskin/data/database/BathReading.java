/*
 * Holds one bath reading as an immutable value: a time, bath and sprt identifiers, a set point and
 * two temperatures.
 */
package com.jalrivio.ruskin.data.database;

import java.sql.Timestamp;

public class BathReading
{
    private final Timestamp time;
    private final Integer bathID;
    private final Integer sprtID;
    private final Double setPoint;
    private final Double bathTemp;
    private final Double sprtTemp;

    public BathReading( Timestamp time, Integer bathID, Integer sprtID, Double setPoint, Double bathTemp, Double sprtTemp )
    {
        // Timestamp is mutable, so it is cloned on the way in and on the way out, and callers
        // cannot change the stored time.
        this.time = (time == null) ? null : (Timestamp)time.clone();
        this.bathID = bathID;
        this.sprtID = sprtID;
        this.setPoint = setPoint;
        this.bathTemp = bathTemp;
        this.sprtTemp = sprtTemp;
    }

    public Integer getBathID()
    {
        return this.bathID;
    }

    public Double getBathTemp()
    {
        return this.bathTemp;
    }

    public Double getSetPoint()
    {
        return this.setPoint;
    }

    public Integer getSprtID()
    {
        return this.sprtID;
    }

    public Double getSprtTemp()
    {
        return this.sprtTemp;
    }

    public Timestamp getTimeStamp()
    {
        // Each call returns a fresh copy, or null when the reading was built without a time.
        return (this.time == null) ? null : (Timestamp)this.time.clone();
    }
}
