/*
 * Lists the live database schema versions, from 1.0.0 to 2.10.0, each holding a parsed Version,
 * with UNKNOWN as the fallback at 0.0.0. A version string maps to a constant by equality, and
 * comparisons go through the stored Version.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

public enum LiveDBVersion implements IDBVersion {
	V_1_0_0( "1.0.0" ),
	V_1_12_0("1.12.0"),
	V_1_12_2("1.12.2"),
	V_1_13_0("1.13.0"),
	V_1_13_4("1.13.4"),
	V_1_13_8("1.13.8"),
	V_2_0_0("2.0.0"),
	V_2_10_0("2.10.0"),
	UNKNOWN;
	
	/**
	 * Points at the newest listed constant, which getCurrentVersion returns from any constant.
	 */
	public static final LiveDBVersion CURRENTVERSION = V_2_10_0;
	
	private Version version;
	
    /**
     * Returns the first constant whose Version equals the parsed string, so "2.0.0" gives V_2_0_0
     * and an unlisted "1.5.0" gives UNKNOWN.
     */
    public static LiveDBVersion getDBVersion( String version ) {
        Version v = new Version( version );
        for( LiveDBVersion db : LiveDBVersion.values() ) {
            if( v.equals( db.version ) ) {
                return db;
            }
        }
        return LiveDBVersion.UNKNOWN;
    }
    /**
     * UNKNOWN is the only constant without a string, so it carries version 0.0.0.
     */
    private LiveDBVersion( ) {
        version = new Version(0,0,0);
    }
	private LiveDBVersion( String version ) {
		this.version = new Version( version );
	}
	
    
    public IDBVersion getCurrentVersion() {
        return LiveDBVersion.CURRENTVERSION;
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
        // A negative compareTo against the other IDBVersion means this version is older.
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
