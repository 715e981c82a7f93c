package com.jalrivio.ruskin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

/**
 * The file cipher: round trips, fresh vectors, refusal of foreign or damaged text.
 */
class SecurityTest {

	@Test
	void roundTrip() throws Exception {
		// The non-ASCII character checks that text survives the round trip as UTF-8.
		final String json = "{\"salesforce\":{\"username\":\"tech\",\"password\":\"p\u00e4ss\",\"token\":\"t\"}}";
		assertEquals(json, Security.decrypt(Security.encrypt(json)));
		assertEquals("bytes", Security.decrypt(Security.encrypt("bytes".getBytes(StandardCharsets.UTF_8))));
		// Empty text also round-trips.
		assertEquals("", Security.decrypt(Security.encrypt("")));
	}

	@Test
	void everyEncryptionDiffers() throws Exception {
		// The same plain text must give a different cipher text each time.
		assertNotEquals(Security.encrypt("same"), Security.encrypt("same"));
	}

	@Test
	void wrappedTextDecrypts() throws Exception {
		final String encrypted = Security.encrypt("a longer text that spans several cipher blocks");
		// Line breaks inside and after the text, as wrapped files carry them, are ignored when
		// decrypting.
		final String wrapped = encrypted.substring(0, 20) + "\r\n" + encrypted.substring(20) + "\n";
		assertEquals("a longer text that spans several cipher blocks", Security.decrypt(wrapped));
	}

	@Test
	void refusesPlainOrDamagedText() throws Exception {
		assertThrows(GeneralSecurityException.class, () -> Security.decrypt("{\"plain\": true}"));
		final char[] damaged = Security.encrypt("secret").toCharArray();
		// Swaps one character for a different one, so the text always changes; decrypting must
		// then throw rather than return altered text.
		damaged[damaged.length - 3] = damaged[damaged.length - 3] == 'A' ? 'B' : 'A';
		assertThrows(GeneralSecurityException.class, () -> Security.decrypt(new String(damaged)));
	}
}
