package com.jalrivio.ruskin.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Minimal REST client helpers backed by {@link java.net.http.HttpClient}.
 *
 * <p>All HTTP traffic uses the JDK HTTP client directly.
 *
 * <p>This class is not designed for inheritance, so the constructor is private
 * and only static helpers are exposed.
 *
 */
public class RestClient {
	private static final Logger LOG = Logger.getLogger(RestClient.class);

	/**
	 * Plain GET, byte downloads and the raw POST share this 2 s budget, used both as the client
	 * connect timeout and as the request timeout.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofMillis(2_000);
	/**
	 * Multipart uploads carry larger bodies, so they get a longer limit than the default.
	 */
	private static final Duration UPLOAD_TIMEOUT = Duration.ofSeconds(30);
	private static final Duration JSON_TIMEOUT = Duration.ofSeconds(15);

	/**
	 * Executes an HTTP GET request against the supplied URL and returns the body
	 * as a string.
	 *
	 * <p>Returns {@code null} if the host cannot be reached. Other I/O failures
	 * are rethrown to the caller.
	 *
	 * @param url fully-qualified request URL
	 * @return response body, or {@code null} when the host is unreachable
	 * @throws IOException            if the request could not be completed
	 * @throws RestClientException    if the response status is not in the 2xx range
	 */
	public static String get(String url) throws IOException, RestClientException {
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.timeout(DEFAULT_TIMEOUT)
					.header("Accept", "application/json")
					.GET()
					.build();

			// The same duration is passed twice: once as the request timeout and once as the
			// connect timeout of the new client.
			HttpResponse<String> response = execute(request, HttpResponse.BodyHandlers.ofString(), DEFAULT_TIMEOUT);
			handleError(response);
			return response.body();
		} catch (UnknownHostException | ConnectException e) {
			LOG.error("Could not connect to host: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Retrieves the payload at {@code url} and converts it to the requested
	 * {@link TypeReference}.
	 *
	 * @param url        target URL
	 * @param returnType expected response type
	 * @param <T>        type of the response payload
	 * @return deserialized response, or {@code null} when the host is unreachable
	 *         or the payload cannot be read
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static <T> T getRequest(URI url, TypeReference<T> returnType) throws RestClientException {
		try {
			String body = get(url.toString());
			if (body == null) {
				return null;
			}
			// A new mapper is made on each call with default settings, so unknown JSON properties
			// cause a failure, which is logged and returned as null.
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(body, returnType);
		} catch (IOException e) {
			// The "{}" is not a log4j placeholder here; it is printed literally.
			LOG.error("ERROR in getRequest{} : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends a POST request with an optional raw byte body.
	 *
	 * @param url  target URL
	 * @param body payload to upload; {@code null} results in an empty body
	 * @throws IOException         if the request fails
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static void postRequest(URI url, byte[] body) throws IOException, RestClientException {
		try {
			// The Content-Type is declared as JSON even though the body is raw bytes. With a null
			// body, an empty JSON POST is sent.
			HttpRequest.BodyPublisher bodyPublisher = body != null
					? HttpRequest.BodyPublishers.ofByteArray(body)
							: HttpRequest.BodyPublishers.noBody();

					HttpRequest request = HttpRequest.newBuilder()
							.uri(url)
							.timeout(DEFAULT_TIMEOUT)
							.header("Content-Type", "application/json")
							.POST(bodyPublisher)
							.build();

					HttpResponse<String> response = execute(request, HttpResponse.BodyHandlers.ofString(), DEFAULT_TIMEOUT);
					handleError(response);
		} catch (IOException e) {
			LOG.error("ERROR in postRequest{} : " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Uploads a {@code multipart/form-data} payload expressed as a byte array.
	 *
	 * @param url      target URL
	 * @param body     pre-serialized multipart body
	 * @param boundary multipart boundary used to construct the Content-Type header
	 * @return the response body as a string
	 * @throws IOException         if the request fails
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static String postMultipart(URI url, byte[] body, String boundary) throws IOException, RestClientException {
		return postMultipart(url, body, boundary, Map.of());
	}

	/**
	 * Uploads a {@code multipart/form-data} payload expressed as a byte array.
	 *
	 * @param url      target URL
	 * @param body     pre-serialized multipart body
	 * @param boundary multipart boundary used to construct the Content-Type header
	 * @param headers  additional headers to apply to the request
	 * @return the response body as a string
	 * @throws IOException         if the request fails
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static String postMultipart(URI url, byte[] body, String boundary, Map<String, String> headers) throws IOException, RestClientException {
		// A null body is not accepted here, unlike in postRequest, and headers must be non-null
		// because forEach is called on it.
		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(url)
				.timeout(UPLOAD_TIMEOUT)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));

		// Header values are added, not replaced, so passing "Content-Type" again adds a second
		// value instead of overriding the multipart one.
		headers.forEach(builder::header);
		return send(builder.build(), UPLOAD_TIMEOUT);
	}

	/**
	 * Posts a JSON payload with optional custom headers.
	 *
	 * @param url     target URL
	 * @param json    JSON document to transmit as the request body
	 * @param headers optional additional headers (e.g. Authorization)
	 * @return the response body as a string
	 * @throws IOException         if the request fails
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static String postJson(URI url, String json, Map<String, String> headers) throws IOException, RestClientException {
		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(url)
				.timeout(JSON_TIMEOUT)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));

		headers.forEach(builder::header);
		return send(builder.build(), JSON_TIMEOUT);
	}

	/**
	 * Executes {@code request} on a newly created client and returns the textual
	 * response body when the status code is in the 2xx range.
	 *
	 * @param request request to execute
	 * @param timeout connection timeout of the client
	 * @return the response body
	 * @throws IOException         if the request fails
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	private static String send(HttpRequest request, Duration timeout) throws IOException, RestClientException {
		// Unlike handleError, this keeps the response body in the exception so callers can inspect
		// the server's error payload.
		HttpResponse<String> response = execute(request, HttpResponse.BodyHandlers.ofString(), timeout);
		int statusCode = response.statusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new RestClientException(statusCode, "HTTP " + statusCode, response.body());
		}
		return response.body();
	}

	/**
	 * Retrieves raw bytes from the specified URL.
	 *
	 * @param url target URL
	 * @return the response body as a byte array, or {@code null} when the request fails with an I/O error
	 * @throws RestClientException if the response status is not in the 2xx range
	 */
	public static byte[] getBytes(String url) throws RestClientException {
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.timeout(DEFAULT_TIMEOUT)
					.header("Accept", "application/json")
					.GET()
					.build();

			// Every I/O error, including an unreachable host, returns null, so callers such as
			// MarketingClient receive null rather than an exception.
			HttpResponse<byte[]> response = execute(request, HttpResponse.BodyHandlers.ofByteArray(), DEFAULT_TIMEOUT);
			handleError(response);
			return response.body();
		} catch (IOException e) {
			LOG.error("ERROR in getBytes{} : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Constructs a URI from a base {@code url} and optional list of query
	 * parameters.
	 *
	 * <p>The method encodes both keys and values using UTF-8 so that non-ASCII
	 * characters or reserved symbols do not corrupt the query string.
	 *
	 * @param url        base URL
	 * @param parameters optional list of query parameters
	 * @return fully-qualified URI instance, or {@code null} if {@code url} is invalid
	 */
	public static URI buildUrl(String url, List<Map.Entry<String, String>> parameters) {
		try {
			// Pairs with a null key or value are dropped. If every pair is dropped, the url is
			// left unchanged and no dangling "?" is added.
			if (parameters != null && !parameters.isEmpty()) {
				String query = parameters.stream()
						.filter(entry -> entry.getKey() != null && entry.getValue() != null)
						.map(entry -> encodeQueryParam(entry.getKey()) + "=" + encodeQueryParam(entry.getValue()))
						.collect(Collectors.joining("&"));

				if (!query.isEmpty()) {
					String separator = url.contains("?") ? "&" : "?";
					url = url + separator + query;
				}
			}

			URI uri = new URI(url);
			LOG.info("URI : " + uri);
			return uri;
		} catch (URISyntaxException e) {
			LOG.error("ERROR in buildUrl{} : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Executes {@code request} on a newly created async client and waits for the
	 * response. The timeout is used as the client's connection timeout.
	 *
	 * @param request     request to execute
	 * @param bodyHandler body handler describing how to read the response
	 * @param timeout     connection timeout of the client
	 * @param <T>         response body type
	 * @return HTTP response
	 * @throws IOException if the request fails
	 */
	private static <T> HttpResponse<T> execute(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler,
			Duration timeout) throws IOException {
		try {
			// Create a dedicated client so callers can specify the timeout per request.
			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(timeout)
					.build();
			// The join blocks the calling thread, so this behaves as a synchronous call while
			// sendAsync failures arrive wrapped in CompletionException.
			return client.sendAsync(request, bodyHandler).join();
		} catch (CompletionException e) {
			Throwable cause = e.getCause();
			// The wrapped IOException is unwrapped so callers can catch UnknownHostException or
			// ConnectException directly; other causes are wrapped in a new IOException.
			if (cause instanceof IOException ioException) {
				throw ioException;
			}
			throw new IOException(cause);
		}
	}

	/**
	 * Translates HTTP failure responses into {@link RestClientException}s.
	 *
	 * @param response HTTP response to inspect
	 * @throws RestClientException when the status code is outside of the 2xx range
	 */
	private static void handleError(HttpResponse<?> response) throws RestClientException {
		int statusCode = response.statusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new RestClientException(statusCode, "HTTP " + statusCode);
		}
	}

	/**
	 * Percent-encodes individual query parameter components so that reserved and
	 * non-ASCII characters survive transport unchanged.
	 *
	 * @param value query parameter segment (key or value)
	 * @return encoded representation
	 */
	private static String encodeQueryParam(String value) {
		// URLEncoder encodes spaces as '+'; normalize them to %20.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private RestClient() {
		// Ensure this class is only used as a holder for static helpers.
	}
}
