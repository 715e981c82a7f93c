/*
 * Mutable firmware settings (type, version and an optional lock). getMap turns them into an
 * ordered string map keyed fwtype, fwversion and, only when a lock is set, fwlock.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstrumentFlash {

    private int fwType;
    private String fwVersion;
    private String fwLock;

    public InstrumentFlash(final int fwType, final String fwVersion) {
        this.fwType = fwType;
        this.fwVersion = fwVersion;
    }

    /**
     * Delegates to the two-argument constructor, which leaves the lock null, and then sets the
     * lock.
     */
    public InstrumentFlash(final int fwType, final String fwVersion, final String fwLock) {
        this(fwType, fwVersion);
        this.fwLock = fwLock;
    }

    public String getFwLock() {
        return fwLock;
    }

    public int getFwType() {
        return fwType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    /**
     * Produce a Map of this class.
     *
     * @return Map containing the fields of this class as keys, and their values
     *         accordingly
     */
    public Map<String, String> getMap() {
        // LinkedHashMap keeps the entries in insertion order: fwtype, fwversion, then fwlock.
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("fwtype", Integer.toString(getFwType()));
        map.put("fwversion", getFwVersion());
        // A null or empty lock is left out, so type 3 with version "1.0.0" and lock "" yields just
        // two entries.
        if (!StringUtils.isNullOrEmpty(getFwLock())) {
            map.put("fwlock", getFwLock());
        }
        return map;
    }

    public void setFwLock(final String fwLock) {
        this.fwLock = fwLock;
    }

    public void setFwType(final int fwType) {
        this.fwType = fwType;
    }

    public void setFwVersion(final String fwVersion) {
        this.fwVersion = fwVersion;
    }

}
