package com.jalrivio.ruskin.common.credentials;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Access to one of the program's databases or services: the server address (a JDBC URL prefix or
 * a service URL), the database name, and the user name and password of the matching entry of the
 * loaded credentials file. Without such an entry user name and password are empty, and the server
 * refuses the connection.
 * <p>
 * The credentials file of the settings ({@link RBRPreferences#getCredentialsFile()}) is loaded into
 * {@link CredentialFile} when an entry is first needed, and again when the file changes.
 * </p>
 */
public abstract class DatabaseCredentials {

	private static final Logger LOG = Logger.getLogger(DatabaseCredentials.class);

	/** Path and modification time of the credentials file loaded last. */
	private static String loadedFile;
	/**
	 * Guarded by the class lock of entry.
	 */
	private static long loadedTime;

	private final String server;
	private final String db;
	private final String user;
	private final String pass;

	protected DatabaseCredentials(String credentialKey, String db, String server) {
		this.server = server;
		this.db = db;
		final Credential credential = entry(credentialKey);
		// A missing entry or field becomes "", never null.
		this.user = credential == null || credential.getUsername() == null ? "" : credential.getUsername();
		this.pass = credential == null || credential.getPassword() == null ? "" : credential.getPassword();
	}

	/**
	 * The named entry of the credentials file, loading the file of the settings first if it is new or
	 * changed; null when there is no such entry.
	 */
	public static synchronized Credential entry(String credentialKey) {
		final File file = new File(RBRPreferences.getCredentialsFile());
		// Reloaded only when the path or modification time differs from the last load. A missing
		// file keeps whatever was loaded before.
		if (file.isFile() && !(file.getPath().equals(loadedFile) && file.lastModified() == loadedTime)) {
			loadedFile = file.getPath();
			// Recorded before reading, so a file that fails to read is not tried again until it
			// changes.
			loadedTime = file.lastModified();
			try {
				CredentialFile.readFile(file.getPath());
				LOG.info("Loaded the credentials file " + file);
			} catch (IOException e) {
				LOG.error("Cannot read the credentials file " + file + ": " + e.getMessage());
			}
		}
		return new CredentialFile().get(credentialKey);
	}

	public String getServer() {
		return server;
	}

	public String getDb() {
		return db;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}
}
