/*
 * Lists memory size choices by nominal size and usable byte count, and picks the nominal sizes up
 * to a limit. Entries are declared in ascending size, which getSizeOptions relies on.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import java.util.ArrayList;
import java.util.List;

public enum L2MemorySizeOptions
{
    /**
     * Shares nominal size 1 with option_1Gb but has a larger usable size; getSizeOptions never
     * offers it.
     */
    option_1Gb_ZAC(1, 1024 * 1024 * 128),
    option_1Gb(1, 1024 * 1024 * 126),
    option_2Gb(2, 1024 * 1024 * 252),
    option_4Gb(4, 1024 * 1024 * 504),
    option_8Gb(8, 1024 * 1024 * 1008);

    private long size;
    private long usableSize;

    /**
     * Skips option_1Gb_ZAC and stops at the first size above maxSize; for example, maxSize 4 gives
     * {1, 2, 4} and maxSize 0 gives an empty array.
     */
    public static long[] getSizeOptions(long maxSize)
    {
        List<Long> availableOptions = new ArrayList<Long>();

        for (L2MemorySizeOptions option : values())
        {
            if (option == L2MemorySizeOptions.option_1Gb_ZAC)
            {
                continue;
            }

            if (option.getSize() <= maxSize)
            {
                availableOptions.add(option.getSize());
            }
            else
            {
                // Assuming that the list is sorted
                break;
            }
        }

        return availableOptions.stream().mapToLong(value -> value).toArray();
    }

    L2MemorySizeOptions(long size, long usableSize)
    {
        this.size = size;
        this.usableSize = usableSize;
    }

    public long getSize()
    {
        return this.size;
    }

    /**
     * Returns the stored usable count, for example 1024 * 1024 * 126 = 132,120,576 bytes for
     * option_1Gb, not a conversion of the nominal size.
     */
    public long getSizeInBytes()
    {
        return this.usableSize;
    }
}
