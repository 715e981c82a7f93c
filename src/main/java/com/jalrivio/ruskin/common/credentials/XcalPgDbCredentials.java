package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the PostgreSQL xCal database (credentials entry "xcal").
 */
public class XcalPgDbCredentials extends DatabaseCredentials {

	public XcalPgDbCredentials(String db, String server) {
		// Entry fixed to "xcal"; the database and the server both come from the caller.
		super("xcal", db, server);
	}
}
