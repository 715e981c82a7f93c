package com.jalrivio.ruskin.data.feedback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.Test;

/**
 * Upload progress of a feedback ticket: every byte written is counted against the entity size.
 */
public class CountingMultipartRequestEntityTest {

	@Test
	public void reportsProgressUpToTheWholeEntity() throws IOException {
		HttpEntity multipart = MultipartEntityBuilder.create()
				.addTextBody("summary", "Logger will not wake")
				.addBinaryBody("attachment", new byte[10_000], ContentType.APPLICATION_OCTET_STREAM, "log.zip")
				.build();
		// The same built entity is written twice, so its multipart boundary is fixed and the plain
		// write serves as the byte-for-byte reference.
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		multipart.writeTo(plain);

		List<long[]> reports = new ArrayList<>();
		CountingMultipartRequestEntity counting = new CountingMultipartRequestEntity(multipart, (num, size) -> reports.add(new long[] { num, size }));
		ByteArrayOutputStream counted = new ByteArrayOutputStream();
		counting.writeTo(counted);

		assertArrayEquals(plain.toByteArray(), counted.toByteArray(), "counting does not change what is sent");
		// The final report must count every byte written and pass the wrapped entity's content
		// length as the size.
		long[] last = reports.get(reports.size() - 1);
		assertEquals(plain.size(), last[0]);
		assertEquals(multipart.getContentLength(), last[1]);
		// Counts must rise strictly, so a listener called twice with the same count fails here.
		for (int i = 1; i < reports.size(); i++) {
			assertTrue(reports.get(i)[0] > reports.get(i - 1)[0], "progress only grows");
		}
	}

	@Test
	public void withoutListenerTheEntityIsWrittenAsIs() throws IOException {
		HttpEntity multipart = MultipartEntityBuilder.create().addTextBody("a", "b").build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null listener must not throw; the entity is still written in full.
		new CountingMultipartRequestEntity(multipart, null).writeTo(out);
		assertTrue(out.size() > 0);
	}
}
