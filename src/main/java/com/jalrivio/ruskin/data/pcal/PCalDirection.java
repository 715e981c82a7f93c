package com.jalrivio.ruskin.data.pcal;

/**
 * Direction of the calibration points.
 * 
 */
public enum PCalDirection
{
    /**
     * The strings are the display names returned by getName.
     */
    UP("Increasing"), DOWN("Decreasing"), COMPLETE("Complete");

    private String name;

    /**
     * Constructor.
     */
    PCalDirection( String name )
    {
        this.name = name;
    }

    /**
     * @return the display name
     */
    public String getName()
    {
        return name;
    }
}
