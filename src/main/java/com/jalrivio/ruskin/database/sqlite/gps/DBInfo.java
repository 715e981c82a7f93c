/*
 * Holds the GPS database version. The no-argument constructor builds a new GPSDBVersion from the
 * 1.0.0 string rather than sharing the V_1_0_0 instance.
 */
package com.jalrivio.ruskin.database.sqlite.gps;

public class DBInfo{	
	
	private GPSDBVersion version;
	
	public DBInfo(){
		version = new GPSDBVersion(GPSDBVersion.V_1_0_0.toString());
	}
	
	public DBInfo(GPSDBVersion version){
		this.version = version;
	}
	
	public GPSDBVersion getVersion(){
		return version;
	}
	
	public void setVersion(GPSDBVersion version){
		this.version = version;
	}

}
