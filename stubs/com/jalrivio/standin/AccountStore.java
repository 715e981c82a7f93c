/*
 * Part of the stand-in servers for the outside services Ruskin talks to, which can't be had (see
 * StandInServices): the accounts that may sign in to the Arena and service desk stand-ins.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

/**
 * A stand-in's own accounts, in a properties file of the data folder: "password.USER" is
 * SALT:SHA-256(SALT + password) in hex, "name.USER" the name shown, "rights.USER" a comma list of
 * rights (e.g. "employee"). There are none until {@link #add} writes one; the file is read again on
 * every sign-in, so accounts can be edited while the stand-in runs.
 */
final class AccountStore {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Path file;

	AccountStore(Path file) {
		this.file = file;
	}

	/**
	 * @return true only for an account of the store whose password matches
	 */
	synchronized boolean verify(String user, String password) throws IOException {
		if (user == null || password == null) {
			return false;
		}
		String stored = load().getProperty("password." + user);
		if (stored == null || stored.indexOf(':') < 0) {
			return false;
		}
		String salt = stored.substring(0, stored.indexOf(':'));
		return MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII), hash(salt, password).getBytes(StandardCharsets.US_ASCII));
	}

	synchronized boolean hasRight(String user, String right) throws IOException {
		String rights = load().getProperty("rights." + user, "");
		return Arrays.stream(rights.split(",")).map(String::trim).anyMatch(right::equalsIgnoreCase);
	}

	synchronized String displayName(String user) throws IOException {
		return load().getProperty("name." + user, user);
	}

	/**
	 * Adds or replaces an account.
	 */
	synchronized void add(String user, String password, String name, String rights) throws IOException {
		Properties accounts = load();
		byte[] saltBytes = new byte[8];
		RANDOM.nextBytes(saltBytes);
		accounts.setProperty("password." + user, hash(HexFormat.of().formatHex(saltBytes), password));
		accounts.setProperty("name." + user, name == null || name.isEmpty() ? user : name);
		accounts.setProperty("rights." + user, rights == null ? "" : rights);
		Files.createDirectories(file.getParent());
		try (Writer writer = Files.newBufferedWriter(file)) {
			accounts.store(writer, "Stand-in accounts: password.USER = SALT:SHA-256(SALT + password)");
		}
	}

	private Properties load() throws IOException {
		Properties accounts = new Properties();
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				accounts.load(reader);
			}
		}
		return accounts;
	}

	private static String hash(String salt, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			return salt + ":" + HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every Java runtime has SHA-256", e);
		}
	}
}
