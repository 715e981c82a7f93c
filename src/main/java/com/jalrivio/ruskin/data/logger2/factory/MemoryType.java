package com.jalrivio.ruskin.data.logger2.factory;

/**
 * List of known memory types for R2 loggers and the quantity contained on the board.
 */
public enum MemoryType
{
    /**
     * The lookup matches the name column, and the first match wins, so names must stay unique.
     */
    MT29F1G01ZAC   (1,  "MT29F1G01ZAC"),
    MT29F1G01AAADD (1,  "MT29F1G01AAADD"),
    MT29F4G01AAA   (4,  "MT29F4G01AAA"),
    MT29F1G01AAA   (1,  "MT29F1G01AAA"),
    MT29F4G01AAA_X1(4,  "MT29F4G01AAAx2"),
    /**
     * The size column is the total on the board: two 4-gigabit chips give 8.
     */
    MT29F4G01AAA_X2(8,  "2xMT29F4G01AAA"),
    W25M02GV_X2    (4,  "2xW25M02GV"),
    W25M02GV_X4    (8,  "4xW25M02GV"),
    UNKNOWN        (1,  "Unknown"),;

    /**
     * The match is exact and case-sensitive against the chip name, not the constant name, so
     * "MT29F4G01AAA_X1" returns UNKNOWN. A null argument throws NullPointerException.
     */
    public static MemoryType stringToMemoryType(String _type)
    {
        for (MemoryType type : MemoryType.values())
        {
            if (_type.equals(type.getMemoryName()))
            {
                return type;
            } // end if
        } // end for

        // Unrecognised names fall back to UNKNOWN, which reports a 1 gigabit size.
        return UNKNOWN;
    }

    /**
     * Assigned only by the constructor.
     */
    private int size;
    private String name;

    private MemoryType(int _size, String _name)
    {
        size = _size;
        name = _name;
    }

    /**
     * Gets the name of the R2 Memory (Matches part number on the chip directly)
     * @return Name
     */
    public String getMemoryName()
    {
        return name;
    }

    /**
     * Gets the size of the memory in Gigabits.
     * @return Size
     */
    public int getSize()
    {
        return size;
    }
}
