package com.jalrivio.ruskin.common.credentials;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

/**
 * Access to the Arena PLM service at the endpoint of the settings (credentials entry "arena").
 */
public class ArenaCredentials extends DatabaseCredentials {

	public ArenaCredentials() {
		// Empty database name; the endpoint is read from the settings when constructed.
		super("arena", "", RBRPreferences.getArenaEndpoint());
	}
}
