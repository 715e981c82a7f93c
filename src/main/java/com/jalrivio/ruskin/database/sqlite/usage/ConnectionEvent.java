package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Recorded each time an instrument connects: its firmware, battery voltages, link, clock, memory
 * and logging state at that moment.
 */
public class ConnectionEvent extends InstrumentEvent
{
    private String firmware;
    private double batteryVoltageInternal;
    private double batteryVoltageExternal;
    private String linkType;
    private long loggerClock;
    private double memoryUsage;
    private String loggingStatus;

    public ConnectionEvent()
    {
        // Sets only the event type. Every other field keeps its default, null or 0.
        eventType = DiagnosticsTableEnum.CONNECTION;
    }

    /**
     * The time stamp is the host time of the connection; loggerClock is the instrument's own time.
     */
    public ConnectionEvent(String serial, long timeStamp, String firmware, Double batteryVoltageInternal,
            Double batteryVoltageExternal, String linkType, long loggerClock, long memoryUsage, String loggingStatus)
    {
        eventType = DiagnosticsTableEnum.CONNECTION;
        this.serial = serial;
        this.timeStamp = timeStamp;
        this.firmware = firmware;
        // Both voltages must be non-null, because they are unboxed into primitive fields here.
        this.batteryVoltageInternal = batteryVoltageInternal;
        this.batteryVoltageExternal = batteryVoltageExternal;
        this.linkType = linkType;
        this.loggerClock = loggerClock;
        // The memory usage arrives as a long and is stored widened to a double.
        this.memoryUsage = memoryUsage;
        this.loggingStatus = loggingStatus;
    }

    public String getFirmware()
    {
        return firmware;
    }

    public double getBatteryVoltageInternal()
    {
        return batteryVoltageInternal;
    }

    public double getBatteryVoltageExternal()
    {
        return batteryVoltageExternal;
    }

    public String getLinkType()
    {
        return linkType;
    }

    public long getLoggerClock()
    {
        return loggerClock;
    }

    public double getMemoryUsage()
    {
        return memoryUsage;
    }

    public String getLoggingStatus()
    {
        return loggingStatus;
    }
}
