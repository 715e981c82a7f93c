package com.jalrivio.ruskin.common.salesforce;

import com.jalrivio.ruskin.common.credentials.SFCredentials;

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
		SalesforceConnection.close();
		SFJwtAuthenticator.invalidate();
	}

	/**
	 * @return the loaded credentials, or null when none were loaded
	 */
	public static synchronized SFCredentials getCredentials() {
		return credentials;
	}
}
