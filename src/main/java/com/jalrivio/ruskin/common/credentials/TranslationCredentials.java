package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the MySQL translation database at the given JDBC server prefix (credentials entry "translation").
 */
public class TranslationCredentials extends DatabaseCredentials {

	public TranslationCredentials(String server) {
		// Entry "translation" but database "translations"; the two names differ by the final s.
		super("translation", "translations", server);
	}
}
