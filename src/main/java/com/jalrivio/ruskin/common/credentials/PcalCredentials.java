package com.jalrivio.ruskin.common.credentials;

/**
 * Access to the MySQL PCAL (Mensor) database at the given JDBC server prefix (credentials entry "pcal").
 */
public class PcalCredentials extends DatabaseCredentials {

	public PcalCredentials(String server) {
		// The database name is fixed to "pcal", the same as the entry name; only the server
		// varies.
		super("pcal", "pcal", server);
	}
}
