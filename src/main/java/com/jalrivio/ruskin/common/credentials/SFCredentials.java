package com.jalrivio.ruskin.common.credentials;

/**
 * Salesforce API credentials: user name, password and the account's security token.
 */
public class SFCredentials {

	private final String userName;
	private final String password;
	private final String token;

	/**
	 * Values are kept exactly as given; nothing here checks for null or empty user name, password
	 * or token.
	 */
	public SFCredentials(String userName, String password, String token) {
		this.userName = userName;
		this.password = password;
		this.token = token;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}
}
