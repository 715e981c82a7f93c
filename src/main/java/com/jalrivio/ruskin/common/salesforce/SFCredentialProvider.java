package com.jalrivio.ruskin.common.salesforce;

import com.jalrivio.ruskin.common.credentials.DatabaseCredentials;
import com.jalrivio.ruskin.common.credentials.SFCredentials;
import com.jalrivio.ruskin.secure.Credential;

/**
 * Holds the Salesforce API credentials loaded from a credentials file. Setting new credentials
 * closes the current connection, so the next request signs in with them.
 */
public final class SFCredentialProvider {

	private static SFCredentials credentials;

	private SFCredentialProvider() {
	}

	public static synchronized void setCredentials(SFCredentials newCredentials) {
		credentials = newCredentials;
		// Both the connection and the cached session must go. Otherwise the next request reuses
		// the old sign-in and ignores the new credentials.
		SalesforceConnection.close();
		SFJwtAuthenticator.invalidate();
	}

	/**
	 * @return the loaded credentials, else the "salesforce" entry of the program's credentials file,
	 *         or null when there is neither
	 */
	public static synchronized SFCredentials getCredentials() {
		// The credentials file is read only when nothing has been set here, so credentials set
		// here always take precedence.
		final Credential entry = credentials == null ? DatabaseCredentials.entry("salesforce") : null;
		if (entry != null) {
			return new SFCredentials(entry.getUsername(), entry.getPassword(), entry.getToken());
		}
		return credentials;
	}
}
