package com.jalrivio.ruskin.rcp.sync;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Keeps a local copy of the files under a prefix of an S3 bucket (the program's documents and
 * images) in a cache folder: the bucket is listed (ListObjectsV2, path-style addressing at the S3
 * endpoint of the settings) and each object that is missing locally or differs in size is
 * downloaded.
 * </p>
 * <p>
 * Files are written under the cache root at their object key, e.g. docs/guide.pdf.
 * </p>
 */
public class S3SyncService {

	private static final Logger LOG = Logger.getLogger(S3SyncService.class);

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Told about each file of a sync, and about each file that failed.
	 */
	public interface SyncProgressCallback {

		void onProgress(String message, int current, int total);

		void onError(String message);
	}

	private final String bucket;

	private final String region;

	private final Path cacheRoot;

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	public S3SyncService(String bucket, String region, Path cacheRoot) {
		this.bucket = bucket;
		this.region = region;
		this.cacheRoot = cacheRoot;
	}

	/**
	 * Brings the cache up to date with the objects under a prefix.
	 *
	 * @param callback told about progress and failed files; may be null
	 * @return the number of files downloaded
	 * @throws IOException when the bucket can't be listed
	 */
	public int sync(String prefix, SyncProgressCallback callback) throws IOException {
		final List<S3Object> objects = list(prefix);
		int downloaded = 0;
		for (int i = 0; i < objects.size(); i++) {
			final S3Object object = objects.get(i);
			if (callback != null) {
				callback.onProgress(object.key, i + 1, objects.size());
			}
			// Keys ending in "/" are folder markers: they are counted in the progress, but no file
			// is written for them.
			if (object.key.endsWith("/")) {
				continue;
			}
			// normalize resolves ".." segments, so a key such as "../x" lands outside the cache
			// root and is skipped.
			final Path target = cacheRoot.resolve(object.key).normalize();
			if (!target.startsWith(cacheRoot.normalize())) {
				LOG.warn("Skipping object outside the cache folder: " + object.key);
				continue;
			}
			try {
				// Files are compared by size only, so a changed file of the same size is not
				// downloaded again. A listed size of -1 never matches, so that file is always
				// fetched.
				if (Files.exists(target) && Files.size(target) == object.size) {
					continue;
				}
				download(object.key, target);
				downloaded++;
			} catch (IOException e) {
				LOG.warn("Could not download " + object.key + " from bucket " + bucket + ": " + e.getMessage());
				if (callback != null) {
					callback.onError(object.key + ": " + e.getMessage());
				}
			}
		}
		return downloaded;
	}

	private List<S3Object> list(String prefix) throws IOException {
		final List<S3Object> objects = new ArrayList<>();
		String continuation = null;
		do {
			String query = "?list-type=2&prefix=" + encode(prefix);
			if (continuation != null) {
				query += "&continuation-token=" + encode(continuation);
			}
			final byte[] body = get(bucketUri() + query);
			final Document document;
			try {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// A listing that contains a DOCTYPE fails to parse and becomes an IOException.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			} catch (Exception e) {
				throw new IOException("Unreadable bucket listing: " + e.getMessage(), e);
			}
			final NodeList contents = document.getElementsByTagName("Contents");
			for (int i = 0; i < contents.getLength(); i++) {
				final Element element = (Element) contents.item(i);
				final String key = text(element, "Key");
				final String size = text(element, "Size");
				if (key != null) {
					objects.add(new S3Object(key, size == null ? -1L : Long.parseLong(size.trim())));
				}
			}
			// Pages are requested while IsTruncated is "true" and a continuation token is given;
			// without a token the loop ends.
			continuation = "true".equals(text(document.getDocumentElement(), "IsTruncated"))
					? text(document.getDocumentElement(), "NextContinuationToken")
					: null;
		} while (continuation != null);
		return objects;
	}

	private void download(String key, Path target) throws IOException {
		Files.createDirectories(target.getParent());
		// The temporary file is in the target's directory, so the download replaces the target
		// only once it is complete. The finally block removes the temporary file if the move did
		// not happen.
		final Path temporary = Files.createTempFile(target.getParent(), ".s3sync", ".part");
		try (InputStream in = new ByteArrayInputStream(get(bucketUri() + "/" + encodeKey(key)))) {
			Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	private byte[] get(String uri) throws IOException {
		final HttpRequest request = HttpRequest.newBuilder(URI.create(uri)).timeout(TIMEOUT).header("x-amz-bucket-region", region)
				.GET().build();
		try {
			final HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
			// Any status outside 200–299, e.g. 403 or 404, fails that request.
			if (response.statusCode() / 100 != 2) {
				throw new IOException("HTTP " + response.statusCode() + " for " + uri);
			}
			return response.body();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
	}

	private String bucketUri() {
		final String endpoint = RBRPreferences.getS3Endpoint();
		// An endpoint given with or without a trailing slash gives one slash before the bucket,
		// e.g. "E" or "E/" both give "E/bucket".
		return (endpoint.endsWith("/") ? endpoint : endpoint + "/") + bucket;
	}

	private static String text(Element element, String tag) {
		final NodeList nodes = element.getElementsByTagName(tag);
		// Takes the first matching descendant at any depth, or null when the tag is absent.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String encodeKey(String key) {
		// URLEncoder does form encoding, so a space becomes "+", which is turned into %20; slashes
		// are kept. E.g. "docs/my guide.pdf" becomes "docs/my%20guide.pdf".
		return encode(key).replace("+", "%20").replace("%2F", "/");
	}

	private static final class S3Object {
		final String key;
		/**
		 * -1 when the listing gave no Size.
		 */
		final long size;

		S3Object(String key, long size) {
			this.key = key;
			this.size = size;
		}
	}
}
