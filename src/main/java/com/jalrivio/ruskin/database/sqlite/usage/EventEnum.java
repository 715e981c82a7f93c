package com.jalrivio.ruskin.database.sqlite.usage;

/***
 * Event types, each mapped to the table name of its DiagnosticsTableEnum:
 * DEPLOYMENT, CONNECTION, DOWNLOAD, CALIBRATION, EXPORT, FIRMWAREUPDATE
 */
public enum EventEnum
{
    DEPLOYMENTEVENT(DiagnosticsTableEnum.DEPLOYMENT.getTableName()),
    CONNECTIONEVENT(DiagnosticsTableEnum.CONNECTION.getTableName()),
    DOWNLOADEVENT(DiagnosticsTableEnum.DOWNLOAD.getTableName()),
    CALIBRATIONEVENT(DiagnosticsTableEnum.CALIBRATION.getTableName()),
    EXPORTEVENT(DiagnosticsTableEnum.EXPORT.getTableName()),
    FIRMWAREUPDATEEVENT(DiagnosticsTableEnum.FIRMWAREUPDATE.getTableName());

    private String eventType;
    /**
     * Takes a string object and converts it to a EventEnum
     * @param text
     * @return EventEnum object equivalent of text
     */
    public static EventEnum fromString(String text)
    {
        if (text != null)
        {
            for (EventEnum b : EventEnum.values())
            {
                if (text.equalsIgnoreCase(b.toString()))
                {
                    return b;
                }
            }
        }
        throw new IllegalArgumentException("Failed to convert string: " + text
                + " to EventEnum (No EventEnum found)");
    }
    

    /**
     * Enum constructor, sets the event type
     * @param text
     */
    EventEnum(String text)
    {
        eventType = text;
    }

    public String getEventType()
    {
        return eventType;
    }

}
