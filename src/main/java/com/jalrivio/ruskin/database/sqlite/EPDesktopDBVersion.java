/*
 * Lists the desktop database schema versions this code knows, each holding a parsed Version, with
 * UNKNOWN as the fallback at 0.0.0. getDBVersion turns a version string into a constant. The
 * major, minor and revision getters, the comparisons and toString all go through that stored
 * Version.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

public enum EPDesktopDBVersion implements IDBVersion {
    V_1_8_4("1.8.4"), 
    V_1_8_11("1.8.11"), 
    V_1_8_12("1.8.12"), 
    V_1_12_0("1.12.0"), 
    V_1_12_2("1.12.2"), 
    V_1_13_0("1.13.0"), 
    V_1_13_4("1.13.4"),
    V_1_13_8("1.13.8"),
	V_2_0_0("2.0.0"), 
	V_2_10_0("2.10.0"), 
	UNKNOWN;

    /**
     * Set to the newest listed constant, and getCurrentVersion returns it from any constant,
     * UNKNOWN included.
     */
    public static final EPDesktopDBVersion CURRENTVERSION = V_2_10_0;
    
    private Version version;
    
    /**
     * Scans the constants in declaration order and returns the first whose Version equals the
     * parsed one, so "1.13.4" gives V_1_13_4 and "1.9.0" gives UNKNOWN.
     */
    public static EPDesktopDBVersion getDBVersion( String version ) {
        Version v = new Version( version );
        for( EPDesktopDBVersion db : EPDesktopDBVersion.values() ) {
            if( v.equals( db.version ) ) {
                return db;                    
            }
        }
        return EPDesktopDBVersion.UNKNOWN;
    }
    /**
     * Only UNKNOWN is declared without a string, so it alone gets 0.0.0.
     */
    private EPDesktopDBVersion( ) {
        version = new Version(0,0,0);
    }
    private EPDesktopDBVersion( String version ) {
		this.version = new Version( version );
	}
	
    
    public IDBVersion getCurrentVersion() {
        return EPDesktopDBVersion.CURRENTVERSION;
    }
    @Override
    public int getMajor() {
        return version.getMajor();
    }
    @Override
    public int getMinor() {
        return version.getMinor();
    }
    @Override
    public int getRevision() {
        return version.getRevision();
    }
    @Override
    public boolean isEarlierThan( IDBVersion other ) {
        // Passes the other IDBVersion straight to Version.compareTo and treats a negative result
        // as earlier.
        if( version.compareTo( other ) < 0 ) {
            return true;
        }
        return false;
    }
    @Override
    public boolean isLaterThan( IDBVersion other ) {
        return version.compareTo( other ) > 0;
    }
    @Override
    public String toString() {
    	return version.toString();
    }
}
