/*
 * Exception carrying the HTTP status code and the parsed error body of a failed Arena API call.
 */
package com.jalrivio.ruskin.data.arena;

import com.jalrivio.ruskin.data.arena.json.JSONObject;

public class ArenaAPIException extends Exception {
	private static final long serialVersionUID = 1L;
	public final int statusCode;
	public final transient JSONObject errors;

	public ArenaAPIException(int statusCode, JSONObject errors) {
		this.statusCode = statusCode;
		this.errors = errors;
	}
}
