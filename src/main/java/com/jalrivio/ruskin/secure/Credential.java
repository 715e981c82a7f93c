package com.jalrivio.ruskin.secure;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named entry of a credentials file: user name, password and an optional token.
 */
public class Credential {

	/**
	 * Jackson reads and writes these fields directly through the annotations, so no setters are
	 * needed.
	 */
	@JsonProperty("username")
	private String username;

	@JsonProperty("password")
	private String password;

	@JsonProperty("token")
	private String token;

	/**
	 * Needed by Jackson to create an empty instance before filling the fields.
	 */
	public Credential() {
	}

	public Credential(String username, String password, String token) {
		this.username = username;
		this.password = password;
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}
}
