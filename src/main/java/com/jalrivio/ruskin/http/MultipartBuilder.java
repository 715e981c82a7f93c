package com.jalrivio.ruskin.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.UUID;

/**
 * Builds a {@code multipart/form-data} body in memory, for {@link RestClient#postMultipart}. Parts
 * are written in the order they are added; {@link #getBoundary()} gives the boundary for the
 * Content-Type header.
 */
public class MultipartBuilder {

	private static final String CRLF = "\r\n";

	/**
	 * A random hex boundary, so it is unlikely to appear inside a field or a file. It is fixed for
	 * the builder's lifetime, and the Content-Type header must carry the same value from
	 * getBoundary.
	 */
	private final String boundary = "----RuskinBoundary" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

	/**
	 * Adds a text field; a null value is sent as an empty string.
	 */
	public MultipartBuilder addTextField(String name, String value) {
		writeAscii("--" + boundary + CRLF);
		// UTF-8 so that non-ASCII field and file names go out as written. The fixed header text is
		// plain ASCII.
		writeUtf8("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
		writeAscii("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
		writeUtf8(Objects.toString(value, ""));
		writeAscii(CRLF);
		return this;
	}

	/**
	 * Adds the contents of a file, sent under its own name.
	 *
	 * @throws IOException if the file cannot be read
	 */
	public MultipartBuilder addFilePart(String name, File file) throws IOException {
		// The whole file is read into memory before anything is written, so a read failure leaves
		// the parts already added unchanged.
		final byte[] content = Files.readAllBytes(file.toPath());
		final String contentType = Objects.toString(URLConnection.guessContentTypeFromName(file.getName()),
				"application/octet-stream");
		writeAscii("--" + boundary + CRLF);
		writeUtf8("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		writeAscii("Content-Type: " + contentType + CRLF + CRLF);
		parts.write(content);
		writeAscii(CRLF);
		return this;
	}

	/**
	 * @return the serialised body: every part added so far followed by the closing boundary
	 */
	public byte[] build() {
		// The capacity is only a hint: the closing line is the boundary plus 6 bytes ("--", "--"
		// and CRLF).
		final ByteArrayOutputStream body = new ByteArrayOutputStream(parts.size() + boundary.length() + 8);
		body.writeBytes(parts.toByteArray());
		// The closing delimiter ends with "--". Parts added after build() still come before it in
		// a later build.
		body.writeBytes(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.US_ASCII));
		return body.toByteArray();
	}

	public String getBoundary() {
		return boundary;
	}

	private void writeAscii(String text) {
		parts.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
	}

	private void writeUtf8(String text) {
		parts.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}
}
