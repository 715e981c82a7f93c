package com.jalrivio.ruskin.common;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Encryption of the program's own files (credential files, can-act-as files, service action
 * files, encrypted exports).
 * </p>
 * <p>
 * AES-128 in CBC mode with PKCS#5 padding. Every encryption draws a fresh random initialisation
 * vector; the text form is Base64 of the vector followed by the cipher text. The key is derived
 * (SHA-256, first 16 bytes) from the program's file passphrase.
 * </p>
 */
public final class Security {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String ALGORITHM = "AES";
	/**
	 * 16 bytes: AES-128.
	 */
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 16;

	/** Passphrase the file key is derived from. */
	private static final String PASSPHRASE = "com.jalrivio.ruskin.secure.files";

	private static final SecureRandom RANDOM = new SecureRandom();

	private Security() {
	}

	/**
	 * Encrypts a text (as ISO-8859-1, as the program writes its encrypted files).
	 *
	 * @return Base64 of initialisation vector and cipher text
	 */
	public static String encrypt(String plainText) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// ISO-8859-1 turns characters outside that set into '?', so only text within it
		// round-trips.
		return encrypt(plainText.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Encrypts bytes.
	 *
	 * @return Base64 of initialisation vector and cipher text
	 */
	public static String encrypt(byte[] plain) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final byte[] iv = new byte[IV_LENGTH];
		// A fresh vector each time, so the same text encrypts differently on every call.
		RANDOM.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		final byte[] cipherText = cipher.doFinal(plain);
		// The layout is the 16-byte vector, then the cipher text. Example: 5 plain bytes pad to
		// one 16-byte block, 32 bytes in all, 44 Base64 characters.
		final byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts the text form made by {@link #encrypt(String)}; line breaks and surrounding blanks
	 * are ignored.
	 *
	 * @return the plain text (ISO-8859-1)
	 * @throws IllegalBlockSizeException when the text is too short or not of whole blocks
	 * @throws BadPaddingException when the text was not encrypted with this key or was changed
	 */
	public static String decrypt(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		final byte[] data;
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			data = Base64.getMimeDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			// Malformed Base64 surfaces as IllegalBlockSizeException, the same as a bad length.
			throw new IllegalBlockSizeException("Not an encrypted text: " + e.getMessage());
		}
		// At least the vector plus one cipher block is needed: 16 + 16 = 32 bytes.
		if (data.length < IV_LENGTH + IV_LENGTH) {
			throw new IllegalBlockSizeException("Encrypted text too short");
		}
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.ISO_8859_1);
	}

	private static SecretKeySpec key() throws NoSuchAlgorithmException {
		// The key is rebuilt on every call from the first 16 of the 32 digest bytes.
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, KEY_LENGTH), ALGORITHM);
	}
}
