package com.jalrivio.ruskin.database.sqlite.usage;

/***
 * Diagnostics tables/ collections types, each with its table name and maximum number of rows.
 */

public enum DiagnosticsTableEnum
{
    DEPLOYMENT("Deployment",100),
    CONNECTION("Connection", 100),
    DOWNLOAD("Download", 100),
    EXPORT("Export", 100),
    CALIBRATION("Calibration",100),
    FIRMWAREUPDATE("FirmwareUpdate",100),
    /**
     * These table names come from RuskinUsageEnum, so renaming a constant there renames the table
     * here.
     */
    HARDWARE(RuskinUsageEnum.HARDWARE.toString(),100),
    SESSION(RuskinUsageEnum.SESSION.toString(),100),
    SIMULATION(RuskinUsageEnum.SIMULATION.toString(),100),
    DATASET(RuskinUsageEnum.DATASET.toString(),100),
    LOCATION(RuskinUsageEnum.LOCATION.toString(),100);

    
    /**
     * Every table is capped at 100 rows.
     */
    private String tableName;
    private int maxRow;
    /**
     * Takes a string object and converts it to a DiagnosticsTableEnum
     * @param text
     * @return DiagnosticsTableEnum object equivalent of text
     */
    public static DiagnosticsTableEnum fromString(String text)
    {
        // Matching is against the table name that toString returns, not the constant name, and
        // ignores case; for example "firmwareupdate" gives FIRMWAREUPDATE.
        if (text != null)
        {
            for (DiagnosticsTableEnum b : DiagnosticsTableEnum.values())
            {
                if (text.equalsIgnoreCase(b.toString()))
                {
                    return b;
                }
            }
        }
        // Null or unknown text always throws rather than returning null.
        throw new IllegalArgumentException("Failed to convert string: " + text
                + " to DiagnosticsTableEnum (No DiagnosticsTableEnum found)");
    }
    

    /**
     * Enum constructor, sets the table name and the maximum number of rows
     * @param text
     * @param maxN
     */
    DiagnosticsTableEnum(String text, int maxN)
    {
        tableName = text;
        maxRow = maxN;
    }
    
    
    
    public int getMaxRow()
    {
        return maxRow;
    }

    public String getTableName()
    {
        return tableName;
    }



    /**
     * Returns the table name of the enum
     */
    @Override
    public String toString()
    {
        return tableName;
    }
}
