package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the MySQL data hosting database of reference readings (credentials entry "datahosting"), on the local host.
 */
public class DatahostingCredentials extends DatabaseCredentials {

	public DatahostingCredentials() {
		// Fixed local server and database name; only the user name and password come from the
		// credentials file.
		super("datahosting", "datahosting", "jdbc:mysql://127.0.0.1:3306/");
	}
}
