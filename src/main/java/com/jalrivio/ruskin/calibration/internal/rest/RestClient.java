/*
 * Performs one HTTP GET and returns the response body as a UTF-8 string. get builds its own client
 * with 2-second timeouts and sends the request. handleError turns any non-2xx status into a
 * RestClientException carrying the code and reason phrase. Otherwise the body is read through
 * getEntityContent, readResponse and convertToString. The client is closed in the finally block
 * however the call ends. I/O failures while executing the request come out as
 * UncheckedIOException, while a missing body or a failure while reading it gives null.
 */
package com.jalrivio.ruskin.calibration.internal.rest;

import com.jalrivio.ruskin.http.RestClientException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Utility class for basic REST operations
 */
public class RestClient {

	/**
	 * Get the content of the URI
	 * 
	 * @param url
	 * @return the response content
	 * @throws RestClientException 
	 */
	public static String get(final String url) throws RestClientException {
		// All three limits are 2000 ms: opening the connection, leasing a connection from the
		// pool, and waiting for data on the socket.
		RequestConfig requestConfig = RequestConfig.custom()
				  .setConnectTimeout(2000)
				  .setConnectionRequestTimeout(2000)
				  .setSocketTimeout(2000)
				  .build();
		// A new client is built on each call and closed in the finally block, so no connection
		// state carries over between calls.
		final CloseableHttpClient httpClient =
				HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		try {
			final HttpGet request = new HttpGet(url);
			request.setHeader("Content-Type", "application/json");

			// The status is checked before the entity is touched, so a non-2xx reply throws and
			// its body is never read.
			final HttpResponse response = httpClient.execute(request);
			handleError(response);

			final HttpEntity entity = response.getEntity();
			// A reply without a body returns null, the same value callers get when reading the
			// body fails.
			if (entity == null) {
				return null;
			}
			return getEntityContent(request, entity);
		} catch (IOException e) {
			// Checked failures from execute, such as timeouts or refused connections, are rethrown
			// unchecked, so get declares only RestClientException.
			throw new UncheckedIOException(e);
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	/**
	 * Read failures are printed to stderr and become null rather than an exception; on a runtime
	 * failure the request is aborted first to drop its connection.
	 */
	private static String getEntityContent(final HttpGet request,  final HttpEntity entity) {
		try (InputStream instream = entity.getContent()) {
			return readResponse(instream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (final RuntimeException e) {
			request.abort();
			e.printStackTrace();
		}
		return null;
	}

	private static void handleError(final HttpResponse response)
			throws RestClientException {
		int code = response.getStatusLine().getStatusCode();
		// Only codes 200 to 299 count as success; for example 404 throws with code 404 and the
		// status line's reason phrase.
		if (code >= 200 && code < 300) {
			return;
		}
		throw new RestClientException(code, response.getStatusLine()
				.getReasonPhrase());
	}

	private static String readResponse(final InputStream instream)
			throws IOException {
		return convertToString(instream);
	}
    
    private RestClient() {}

	private static String convertToString(
			InputStream inputStream) throws IOException {
		// Reads in 2048-byte chunks until end of stream; a body with no bytes yields an empty
		// string.
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		BufferedInputStream bi = new BufferedInputStream(inputStream);
		while ((n = bi.read(buffer)) != -1) {
			// All bytes are collected first and decoded once, so multi-byte UTF-8 characters
			// split across reads stay intact.
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

}
