package com.jalrivio.ruskin.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multipart/form-data body: parts in order, file contents and the closing boundary.
 */
class MultipartBuilderTest {

	@Test
	void buildsFieldsAndFilesBetweenBoundaries(@TempDir File directory) throws Exception {
		final File file = new File(directory, "ruskin.log");
		Files.writeString(file.toPath(), "log line");

		final MultipartBuilder builder = new MultipartBuilder();
		// The non-ASCII character checks that the body is encoded as UTF-8.
		builder.addTextField("summary", "Crash \u00E9");
		// A null value still writes its part, with an empty body rather than skipping it or
		// writing "null".
		builder.addTextField("email", null);
		builder.addFilePart("attachments", file);
		final String body = new String(builder.build(), StandardCharsets.UTF_8);
		final String boundary = builder.getBoundary();

		assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"summary\"\r\n"));
		assertTrue(body.contains("\r\n\r\nCrash \u00E9\r\n--" + boundary + "\r\n"));
		assertTrue(body.contains("name=\"email\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n\r\n"));
		assertTrue(body.contains("name=\"attachments\"; filename=\"ruskin.log\"\r\n"));
		// File content ends with CRLF. The closing boundary has a trailing "--" and its own CRLF.
		assertTrue(body.endsWith("\r\n\r\nlog line\r\n--" + boundary + "--\r\n"));
	}
}
