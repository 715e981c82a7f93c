package com.jalrivio.ruskin.database.sqlite;

import java.io.File;

/**
 * Tracks one file's upgrade state; the version and schema start at "1.0.0" and "unknown" until
 * set.
 */
public class FileUpgradeItem {
	
	private File file;
	private boolean isFixRequired = false;
	private boolean isFixed = false;
	private boolean isProcessing = false;
	private String ruskinVersion = "1.0.0";
	private String schemaFormat = "unknown"; 

	public FileUpgradeItem(File file) {
		this.file = file;
	}
	
	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return the ruskinVersion
	 */
	public String getRuskinVersion() {
		return ruskinVersion;
	}

	/**
	 * @return the schemaFormat
	 */
	public String getSchemaFormat() {
		return schemaFormat;
	}

	/**
	 * @return the isFixed
	 */
	public boolean isFixed() {
		return isFixed;
	}

	/**
	 * @return the isFixRequired
	 */
	public boolean isFixRequired() {
		return isFixRequired;
	}

	/**
	 * @return the isProcessing
	 */
	public boolean isProcessing() {
		return isProcessing;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @param isFixed the isFixed to set
	 */
	public void setFixed(boolean isFixed) {
		// Marking a file fixed also clears the fix-required and processing flags; clearing isFixed
		// leaves both flags as they were.
		this.isFixed = isFixed;
		
		if (isFixed) {
			isFixRequired = false;
			isProcessing = false;
		}
	}

	/**
	 * @param isProcessing the isProcessing to set
	 */
	public void setProcessing(boolean isProcessing) {
		this.isProcessing = isProcessing;
	}

	/**
	 * @param requiresFix whether the file requires a fix
	 */
	public void setRequiresFix(boolean requiresFix) {
		// Only this flag changes, so a file marked as needing a fix can still read as fixed until
		// setFixed(false) is called.
		this.isFixRequired = requiresFix;
	}

	/**
	 * @param ruskinVersion the ruskinVersion to set
	 */
	public void setRuskinVersion(String ruskinVersion) {
		this.ruskinVersion = ruskinVersion;
	}

	/**
	 * @param schemaFormat the schemaFormat to set
	 */
	public void setSchemaFormat(String schemaFormat) {
		this.schemaFormat = schemaFormat;
	}

}
