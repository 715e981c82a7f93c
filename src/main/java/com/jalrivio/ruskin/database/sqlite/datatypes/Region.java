/*
 * Represents a time span or single instant with an id, name, description and RegionType.
 * createRegion picks the subclass for a type, and the of… factories build base regions tagged with
 * types it does not cover. A region of zero length is a point annotation, otherwise a region
 * annotation, and edge adjustments and the time-range text treat the two differently. Every
 * setter, including those the constructors call, ORs a change into dirty, so edits accumulate
 * until setDirty clears them. Ordering, containment and overlap tests all work only on start and
 * end.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.AtmosphereRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CellGpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ExcludeRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.PlateauRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

public class Region implements Comparable<Region> {

    private boolean isCollapsed = false;
    /**
     * Sticky change flag: setters can set it but never clear it; only setDirty(false) resets it.
     */
    private boolean dirty = false;
    private int id = -1;
    private long start = 0;
    private long end = 0;
    private String name = "";
    private String description = "";
    private RegionType regionType = RegionType.REGION;



    /**
     * Any type without a case here, such as KWCONTROL, falls to default and yields null, so
     * callers must handle null; a null regionType makes the switch throw NullPointerException.
     */
    public static Region createRegion(RegionType regionType, int id, long start, long end, String name, String description) {

       switch (regionType) {
       case COMMENT:
          return new CommentRegion(id, start, end, name, description);
       case GPS:
          return new GpsRegion(id, start, end, name, description);
       case ATMOSPHERE:
          return new AtmosphereRegion(id, start, end, name, description);
       case CAL:
          return new CalibrationRegion(id, start, end, name, description);
       case PLATEAU:
          return new PlateauRegion(id, start, end, name, description);
       case EXCLUDE:
          return new ExcludeRegion(id, start, end, name, description);
       case REGION:
          return new Region(id, start, end, name, description);
       case CAST:
          return new CastRegion(id, start, end, name, description);
       case PROFILE:
          return new ProfileRegion(id, start, end, name, description);
       case CELL_GPS:
          return new CellGpsRegion(id, start, end, name, description);
       default:
          return null;
       }
    }


    /**
     * Id -1 and a fixed name; the type is set after construction, which also marks the region
     * dirty.
     */
    public static Region ofKWControl(long time1, long time2) {
        Region r = new Region(-1, time1, time2, "kW Control");
        r.setRegionType(RegionType.KWCONTROL);
        return r;
    }

    public static Region ofKWStable(long time1, long time2) {
        Region r = new Region(-1, time1, time2, "kW Stable");
        r.setRegionType(RegionType.KWSTABLE);
        return r;
    }

    public static Region ofMensorPatmRegion(long time1, long time2) {
        Region r = new Region(-1, time1, time2, "Mensor PAtm");
        r.setRegionType(RegionType.MENSORPATM);
        return r;
    }

    public static Region ofMensorPipeOffRegion(long time1, long time2) {
        Region r = new Region(-1, time1, time2, "Mensor Pipeoff");
        r.setRegionType(RegionType.MENSORPIPEOFF);
        return r;
    }

    /**
     * These arguments equal the field defaults, so a region built this way starts with dirty
     * false.
     */
    protected Region() {
        this(-1, 0, 0, "", "");
    }

    public Region(int id, long start, long end) {
        this(id, start, end, "", "");
    }

    public Region(int id, long start, long end, String name) {
        this(id, start, end, name, "");
    }

    public Region(int id, long start, long end, String name, RegionType type) {
        this(id, start, end, name);
        setRegionType(type);
    }

    /**
     * Going through the setters means any value differing from a default marks the new region
     * dirty, e.g. start 1000 instead of 0.
     */
    public Region(int id, long start, long end, String name, String description) {
        setId(id);
        setStart(start);
        setEnd(end);
        setName(name);
        setDescription(description);
    }


   public Region(int id, long start, long end, String name, String description, RegionType type) {
      this(id, start, end, name, description);
      setRegionType(type);
   }

    /**
     * Only region annotations move; start is clamped to end - 1 so length stays at least 1.
     * Example: start 100, end 200, delta 150 gives 250, clamped to 199.
     */
    public void adjustLeft(long delta) {
        if (isRegionAnnotation()) {
            long e = getStart() + delta;
            if (e > getEnd() - 1) {
                e = getEnd() - 1;
            }
            setStart(e);
        }
    }

    /**
     * Mirror of adjustLeft: end is kept at least start + 1. Example: start 100, end 200, delta
     * -150 gives 50, raised to 101.
     */
    public void adjustRight(long delta) {
        if (isRegionAnnotation()) {
            long e = getEnd() + delta;
            if (e < getStart() + 1) {
                e = getStart() + 1;
            }
            setEnd(e);
        }
    }

    /**
     * Shifts both ends with no clamping, so it also moves point annotations and keeps the length
     * unchanged.
     */
    public void adjustTime(long delta) {
        setStart(getStart() + delta);
        setEnd(getEnd() + delta);
    }

    @Override
    public int compareTo(Region o) {
        // Orders by start, breaking ties on end. Example: both start at 100 with ends 300 and 200
        // gives 1.
        long d = getStart() - o.getStart();
        return Long.signum(d == 0 ? getEnd() - o.getEnd() : d);
    }

    /**
     * Both bounds are inclusive, so a region contains its own span.
     */
    public final boolean contains(long x1, long x2) {
        if (getStart() <= x1 && getEnd() >= x2) {
            return true;
        }
        return false;
    }

    public final boolean contains(Region o) {
        return contains(o.getStart(), o.getEnd());
    }

    /**
     * Inclusive at both ends: 100–200 contains 100 and 200.
     */
    public boolean contains(long time) {
        if (getStart() <= time && getEnd() >= time) {
            return true;
        }
        return false;
    }

    public final String getDescription() {
        return description == null ? "" : description;
    }

    public final long getEnd() {
        return end;
    }

    public final int getId() {
        return id;
    }

    public final long getLength() {
        return end - start;
    }

    public final String getName() {
        return name == null ? "" : name;
    }

    public final RegionType getRegionType() {
        return regionType;
    }

    public final long getStart() {
        return start;
    }

    /**
     * shortFormat is inverted before it goes to getDateTimeFormat. Region annotations append a
     * tab, the end time and two spaces. Any formatting exception yields an empty string.
     */
    public String getTimeRangeString(boolean shortFormat) {

        try {
            String time = TimeUtils.formatInstant(TimeUtils.getDateTimeFormat(!shortFormat), getStart());
            if (isRegionAnnotation()) {
                time += "\t" + TimeUtils.formatInstant(TimeUtils.getDateTimeFormat(!shortFormat), getEnd()) + "  ";
            }
            return time;
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isAfter(long x) {
        if (getStart() > x) {
            return true;
        }
        return false;
    }

    /**
     * Strict comparison: a region starting exactly where o ends is not after it.
     */
    public final boolean isAfter(Region o) {
        if (getStart() > o.getEnd()) {
            return true;
        }
        return false;
    }

    public final boolean isBefore(long x) {
        if (getEnd() < x) {
            return true;
        }
        return false;
    }

    /**
     * Strict as well: ending exactly at o's start is not before it.
     */
    public final boolean isBefore(Region o) {
        if (getEnd() < o.getStart()) {
            return true;
        }
        return false;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    /**
     * Inclusive bounds, the converse of contains(long, long).
     */
    public final boolean isContainedBy(long x1, long x2) {
        if (x1 <= getStart() && getEnd() <= x2) {
            return true;
        }
        return false;
    }

    public final boolean isContainedBy(Region o) {
        return isContainedBy(o.getStart(), o.getEnd());
    }

    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Always true in this class; the method is not final, so subclasses can override it.
     */
    public boolean isParental() {
        return true;
    }

    public final boolean isPointAnnotation() {
        if (getLength() == 0) {
            return true;
        }
        return false;
    }

    public final boolean isRegionAnnotation() {
        return !isPointAnnotation();
    }

    /**
     * Overlap means a positive shared length, so regions that only touch, such as 100–200 and
     * 200–300, do not overlap. A point annotation inside a region is contained by it but does not
     * overlap it.
     */
    public final boolean overlaps(long x1, long x2) {
        if (overlapSize(x1, x2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean overlaps(Region o) {
        return overlaps(o.getStart(), o.getEnd());
    }

    /**
     * Shared length is the smaller end minus the larger start, floored at 0. Example: 100–200
     * against 150–300 gives 200 - 150 = 50.
     */
    private long overlapSize(long x1, long x2) {
        return Math.max(0, Math.min(getEnd(), x2) - Math.max(getStart(), x1));
    }

    public long overlapSize(Region other) {
        return overlapSize(other.getStart(), other.getEnd());
    }

    public final void setCollapsed(boolean value) {
        dirty = dirty || isCollapsed != value;
        isCollapsed = value;
    }

    public final void setDescription(String value) {
        // Null is stored as "", and the comparison goes through getDescription, so replacing null
        // with "" is not counted as a change.
        String s = value == null ? "" : value;
        dirty = dirty || !getDescription().equals(s);
        description = s;
    }

    public final void setDirty(boolean value) {
        dirty = value;
    }

    public final void setEnd(long value) {
        dirty = dirty || end != value;
        end = value;
    }

    public final void setId(int value) {
        dirty = dirty || id != value;
        id = value;
    }

    public final void setName(String value) {
        // Same null-to-empty rule as setDescription.
        String s = value == null ? "" : value;
        dirty = dirty || !getName().equals(s);
        name = s;
    }

    public final void setRegionType(RegionType value) {
        dirty = dirty || regionType != value;
        regionType = value;
    }

    public final void setStart(long value) {
        dirty = dirty || start != value;
        start = value;
    }

   /**
    * Returns the atmosphere exit-transition preference for atmosphere regions and 0 for every
    * other type.
    */
   public long getEndTransition() {
      return isAtmosphereRegion() ? RBRPreferences.getAtmosphereRegionTransitionExit() : 0;
   }


   public boolean isAtmosphereRegion() {
      return regionType.equals(RegionType.ATMOSPHERE);
   }
}
