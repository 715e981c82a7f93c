package com.jalrivio.ruskin.database.sqlite;

/**
 * A class representing helper methods for naming the columns of
 * the data table. To change how the recorded data columns are named,
 * look to this method.
 */
public final class DataColumns
{
    private DataColumns() {}

    public static String name(int channelOrder)
    {
        // Pads to at least two digits: order 3 gives "channel03" and order 12 gives "channel12".
        // Changing the format renames every recorded data column.
        return String.format("channel%02d", channelOrder);
    }
}
