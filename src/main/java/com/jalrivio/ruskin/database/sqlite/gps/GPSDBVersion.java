/*
 * Gives the GPS database's version through the IDBVersion interface by wrapping a Version built
 * from three numbers or from a string. The number getters and both comparisons delegate to that
 * wrapped Version. V_1_0_0 is the only version defined here, and CURRENTVERSION is that same
 * instance.
 */
package com.jalrivio.ruskin.database.sqlite.gps;

import com.jalrivio.ruskin.database.sqlite.Version;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;

public class GPSDBVersion implements IDBVersion{
	public static final GPSDBVersion V_1_0_0 = new GPSDBVersion("1.0.0"); //Initial version
	public static final GPSDBVersion CURRENTVERSION = V_1_0_0;
	
	private Version version;
	
	public GPSDBVersion(int major, int minor, int revision) {
		this.version = new Version(major, minor, revision);
	}
	
	public GPSDBVersion(String version) {
		this.version = new Version(version);
	}
	
	@Override
	public int getMajor() {
		return this.version.getMajor();
	}

	@Override
	public int getMinor() {
		return this.version.getMinor();
	}

	@Override
	public int getRevision() {
		return this.version.getRevision();
	}
	
	@Override
	public boolean isEarlierThan(IDBVersion other) {
		// The two comparisons use different calls: this one uses isEarlierVersion, and isLaterThan
		// uses compareTo. Both pass the other IDBVersion straight to the wrapped Version.
		return this.version.isEarlierVersion(other);
	}
	@Override
	public boolean isLaterThan( IDBVersion other ) {
	    return version.compareTo( other ) > 0;
	}
	
	@Override
	public String toString() {
		return version.toString();
	}

	
	/**
	 * Returns the shared constant whatever this instance's own version is.
	 */
	public IDBVersion getCurrentVersion() {
		return CURRENTVERSION;
	}

}
