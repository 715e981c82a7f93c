package com.jalrivio.ruskin.common.credentials;

import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;

/**
 * Access to one of the program's databases or services: the server address (a JDBC URL prefix or
 * a service URL), the database name, and the user name and password of the matching entry of the
 * loaded credentials file. Without such an entry user name and password are empty, and the server
 * refuses the connection.
 */
public abstract class DatabaseCredentials {

	private final String server;
	private final String db;
	private final String user;
	private final String pass;

	protected DatabaseCredentials(String credentialKey, String db, String server) {
		this.server = server;
		this.db = db;
		final Credential credential = new CredentialFile().get(credentialKey);
		this.user = credential == null || credential.getUsername() == null ? "" : credential.getUsername();
		this.pass = credential == null || credential.getPassword() == null ? "" : credential.getPassword();
	}

	public String getServer() {
		return server;
	}

	public String getDb() {
		return db;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}
}
