package com.jalrivio.ruskin.data.jira;

import com.jalrivio.ruskin.data.arena.json.JSONObject;

/**
 * Exception thrown to establish an error calling one of the Jira REST API methods.
 */
public class JiraAPIException extends Exception
{
	/**
	 * The serial version unique identifier.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The HTTP status code of the REST API call.
	 */
	public final int statusCode;

	/**
	 * The JSON object containing the Jira errors.
	 */
	public final transient JSONObject errors;

	/**
	 * Creates a Jira API exception with the given properties.
	 * 
	 * @param statusCode
	 *            the HTTP status code of the REST API call
	 * @param errors
	 *            the JSON object containing the Jira errors
	 */
	public JiraAPIException(final int statusCode, final JSONObject errors)
	{
		// The status code and error body are kept so callers can tell failures apart.
		this.statusCode = statusCode;
		// Marked transient, so the errors object is not serialized and is null after
		// deserialization.
		this.errors = errors;
	}
}
