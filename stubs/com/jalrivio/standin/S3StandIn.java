/*
 * Stand-in for Amazon S3 (the "ruskin-assets" bucket of documents and images, at
 * RBRPreferences.getS3Endpoint, default http://127.0.0.1:8098), which can't be had: it serves the
 * files of a folder with S3's path-style REST calls.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each folder under s3/ of the data folder is a bucket, each file below it an object keyed by its
 * path ("docs/guide.pdf"). As S3SyncService calls them:
 * <ul>
 * <li>GET /BUCKET?list-type=2&amp;prefix=P[&amp;continuation-token=T][&amp;max-keys=N]: a
 * ListBucketResult (ListObjectsV2) of the objects whose key starts with P, in key order, at most N
 * (1000) a page; a truncated page names the key to continue after.</li>
 * <li>GET (or HEAD) /BUCKET/KEY: the object.</li>
 * </ul>
 * A bucket or key that does not exist is answered 404 with S3's XML error.
 */
final class S3StandIn {

	private static final int MAX_KEYS = 1000;

	private final Path folder;

	S3StandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("s3");
	}

	void install(HttpServer server, String path) {
		server.createContext(path.isEmpty() ? "/" : path, Http.logged("s3", this::handle));
	}

	/**
	 * No request signature is checked here, unlike S3, which refuses unsigned requests to a
	 * private bucket.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			s3Error(exchange, 405, "MethodNotAllowed", "Only GET and HEAD are served");
			return;
		}
		String path = Http.subPath(exchange);
		int slash = path.indexOf('/');
		String bucketName = slash < 0 ? path : path.substring(0, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		Path bucket = bucketName.isEmpty() ? null : Http.inside(folder, bucketName);
		if (bucket == null || !Files.isDirectory(bucket) || !bucket.getParent().equals(folder)) {
			s3Error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
			return;
		}
		if (key.isEmpty()) {
			list(exchange, bucketName, bucket, Http.query(exchange));
			return;
		}
		Path object = Http.inside(bucket, key);
		if (object == null || !Files.isRegularFile(object)) {
			s3Error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
			return;
		}
		exchange.getResponseHeaders().set("ETag", etag(object));
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(object).toInstant().atZone(ZoneOffset.UTC)));
		Http.file(exchange, object);
	}

	private void list(HttpExchange exchange, String bucketName, Path bucket, Map<String, String> query) throws IOException {
		// A delimiter is ignored, so no CommonPrefixes come back, unlike S3.
		String prefix = query.getOrDefault("prefix", "");
		// The token is the last key of the previous page, unlike S3's opaque tokens; start-after
		// counts only without a token.
		String after = query.get("continuation-token");
		if (after == null) {
			after = query.get("start-after");
		}
		int maxKeys = MAX_KEYS;
		if (query.containsKey("max-keys")) {
			maxKeys = Math.max(0, Math.min(MAX_KEYS, Integer.parseInt(query.get("max-keys").trim())));
		}
		List<Path> files;
		try (Stream<Path> stream = Files.walk(bucket)) {
			files = stream.filter(Files::isRegularFile).toList();
		}
		final String start = after;
		List<Path> matching = files.stream()
				.filter(p -> key(bucket, p).startsWith(prefix))
				.filter(p -> start == null || key(bucket, p).compareTo(start) > 0)
				.sorted((a, b) -> key(bucket, a).compareTo(key(bucket, b)))
				.toList();
		boolean truncated = matching.size() > maxKeys;
		List<Path> page = matching.subList(0, Math.min(maxKeys, matching.size()));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
				.append("<Name>").append(Http.escapeHtml(bucketName)).append("</Name>")
				.append("<Prefix>").append(Http.escapeHtml(prefix)).append("</Prefix>")
				.append("<KeyCount>").append(page.size()).append("</KeyCount>")
				.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>")
				.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
		if (after != null) {
			xml.append("<ContinuationToken>").append(Http.escapeHtml(after)).append("</ContinuationToken>");
		}
		if (truncated) {
			xml.append("<NextContinuationToken>").append(Http.escapeHtml(key(bucket, page.get(page.size() - 1))))
					.append("</NextContinuationToken>");
		}
		for (Path file : page) {
			Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.MILLIS);
			xml.append("<Contents><Key>").append(Http.escapeHtml(key(bucket, file))).append("</Key>")
					.append("<LastModified>").append(modified).append("</LastModified>")
					.append("<ETag>").append(Http.escapeHtml(etag(file))).append("</ETag>")
					.append("<Size>").append(Files.size(file)).append("</Size>")
					.append("<StorageClass>STANDARD</StorageClass></Contents>");
		}
		xml.append("</ListBucketResult>");
		Http.text(exchange, 200, "application/xml", xml.toString());
	}

	private static String key(Path bucket, Path file) {
		return bucket.relativize(file).toString().replace('\\', '/');
	}

	private static String etag(Path file) throws IOException {
		try {
			return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) + "\"";
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void s3Error(HttpExchange exchange, int status, String code, String message) throws IOException {
		Http.text(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
				+ "</Code><Message>" + Http.escapeHtml(message) + "</Message></Error>");
	}
}
