package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the PostgreSQL TCal database (credentials entry "tcalpg").
 */
public class TcalPgDbCredentials extends DatabaseCredentials {

	public TcalPgDbCredentials(String db, String server) {
		// Unlike the MySQL variants, the database name comes from the caller rather than a
		// constant.
		super("tcalpg", db, server);
	}
}
