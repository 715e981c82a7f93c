/*
 * Orders PCalDataPoint objects with disabled points first and enabled points by ascending index,
 * with two disabled points counted as equivalent.
 */
package com.jalrivio.ruskin.data.pcal;

import java.util.Comparator;

public class SortBySampleIndexComparator implements Comparator<PCalDataPoint> {
    public int compare(PCalDataPoint obj1, PCalDataPoint obj2) {
        if(obj1.equals(obj2)) {
            // equal points compare as equivalent
            return 0;
        }

        if(obj1.isEnabled() && obj2.isEnabled()) {
            // For example, enabled indices 7 and 3 give 1, so index 3 sorts first.
            return (obj1.getIndex() > obj2.getIndex() ? 1 : (obj1.getIndex() == obj2.getIndex() ? 0 : -1));
        }
        if(obj1.isEnabled() && !obj2.isEnabled()) {
            return 1;
        }
        if(!obj1.isEnabled() && obj2.isEnabled()) {
            return -1;
        }
        /* neither are enabled so they are equivalent */
        return 0;
    }
}
