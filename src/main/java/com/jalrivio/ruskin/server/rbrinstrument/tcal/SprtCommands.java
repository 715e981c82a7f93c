/*
 * Declares two command constants, TEM and FETCH, with no attached behavior.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

public enum SprtCommands {
	TEM,	
	FETCH		
}
