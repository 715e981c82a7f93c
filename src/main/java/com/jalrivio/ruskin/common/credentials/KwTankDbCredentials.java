package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the PostgreSQL KW tank PCAL database (credentials entry "kwtank").
 */
public class KwTankDbCredentials extends DatabaseCredentials {

	public KwTankDbCredentials(String db, String server) {
		// The caller supplies the database and server; the entry supplies only the user name and
		// password.
		super("kwtank", db, server);
	}
}
