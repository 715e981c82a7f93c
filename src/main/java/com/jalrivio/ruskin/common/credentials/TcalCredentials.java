package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the MySQL TCal database at the given JDBC server prefix (credentials entry "tcal").
 */
public class TcalCredentials extends DatabaseCredentials {

	public TcalCredentials(String server) {
		// Entry and database are both fixed to "tcal"; only the server prefix comes from the
		// caller.
		super("tcal", "tcal", server);
	}
}
