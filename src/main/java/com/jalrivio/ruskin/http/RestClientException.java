package com.jalrivio.ruskin.http;

/**
 * Thrown when the remote endpoint returns an HTTP status code that indicates failure.
 * Only status codes outside of the 2xx range are reported through this exception.
 */
public class RestClientException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;
	/**
	 * The message is kept here and returned by getMessage instead of passed to the super
	 * constructor, so getCause stays null and the message is not the one stored by Throwable.
	 */
	private final String message;
	private final String responseBody;

	/**
	 * Creates a new exception instance without a response body.
	 *
	 * @param statusCode HTTP status code returned by the remote service
	 * @param message    summary message for the error
	 */
	public RestClientException(int statusCode, String message) {
		// A null body here means the response body was not kept; it does not mean the server sent
		// an empty body.
		this(statusCode, message, null);
	}

	/**
	 * Creates a new exception instance with an optional response body payload.
	 *
	 * @param statusCode   HTTP status code returned by the remote service
	 * @param message      summary message for the error
	 * @param responseBody raw response body, may be {@code null}
	 */
	public RestClientException(int statusCode, String message, String responseBody) {
		this.statusCode = statusCode;
		this.message = message;
		this.responseBody = responseBody;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * @return HTTP status code that triggered the exception
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return raw response body if provided by the remote service, otherwise {@code null}
	 */
	public String getResponseBody() {
		return responseBody;
	}
}
