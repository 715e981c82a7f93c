package com.jalrivio.ruskin.common.salesforce;

import com.jalrivio.ruskin.common.credentials.SFCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.apache.log4j.Logger;

import com.sforce.ws.ConnectorConfig;

/**
 * Keeps the Salesforce session the program signed in with (session id and the service endpoint
 * Salesforce answered with), so later connections reuse it instead of signing in again.
 * {@link #invalidate()} drops it, e.g. when the profile endpoint changes.
 */
public final class SFJwtAuthenticator {

	private static final Logger LOG = Logger.getLogger(SFJwtAuthenticator.class);

	private static String sessionId;

	private static String serviceEndpoint;

	private SFJwtAuthenticator() {
	}

	/**
	 * A connector configuration for the profile endpoint: the cached session when there is one,
	 * else the given credentials (password followed by the security token).
	 *
	 * @return the configuration, or null when there is neither a session nor credentials
	 */
	static synchronized ConnectorConfig getConfig(SFCredentials credentials) {
		final ConnectorConfig config = new ConnectorConfig();
		config.setAuthEndpoint(RBRPreferences.getSalesforceProfileEndpoint());
		// When a session is cached, this is replaced by the endpoint that session was opened at.
		config.setServiceEndpoint(RBRPreferences.getSalesforceProfileEndpoint());
		// A cached session wins over any credentials passed in, so new credentials take effect
		// only after invalidate().
		if (sessionId != null) {
			config.setSessionId(sessionId);
			config.setServiceEndpoint(serviceEndpoint);
			return config;
		}
		if (credentials == null) {
			return null;
		}
		config.setUsername(credentials.getUserName());
		// The security token is appended to the password, e.g. "pw" and "TOK" give "pwTOK". A null
		// token adds nothing.
		config.setPassword(credentials.getPassword() + (credentials.getToken() == null ? "" : credentials.getToken()));
		return config;
	}

	/**
	 * Keeps the session of a configuration that has signed in.
	 */
	static synchronized void remember(ConnectorConfig config) {
		// A configuration without a session id leaves the cached session as it is.
		if (config.getSessionId() != null) {
			sessionId = config.getSessionId();
			// Kept together with the session id, because a session is only valid at the endpoint
			// that issued it.
			serviceEndpoint = config.getServiceEndpoint();
		}
	}

	/**
	 * Drops the cached session; the next connection signs in again.
	 */
	public static synchronized void invalidate() {
		if (sessionId != null) {
			LOG.debug("Salesforce session dropped");
		}
		sessionId = null;
		serviceEndpoint = null;
	}
}
