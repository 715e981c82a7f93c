package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the PostgreSQL DoCal (optode calibration) database (credentials entry "docal").
 */
public class OdoPgDbCredentials extends DatabaseCredentials {

	public OdoPgDbCredentials(String db, String server) {
		// The caller supplies the database and server; the entry supplies only the user name and
		// password.
		super("docal", db, server);
	}
}
