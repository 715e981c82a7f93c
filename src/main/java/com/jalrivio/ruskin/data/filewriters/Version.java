package com.jalrivio.ruskin.data.filewriters;

/**
 * Known file-format versions parsed from "M.m.r" strings; UNKNOWN stands for any other triple.
 */
public enum Version {
	// @formatter:off
	V_2_0_0("2.0.0"), V_1_0_0("1.0.0"), UNKNOWN;
	// @formatter:on

	/* NOTE this field needs to be changed when the version changes. */
	public static final Version CURRENTVERSION = V_2_0_0;

	private Integer major;
	private Integer minor;
	private Integer rev;

	/**
	 * Gets the {@link Version} matching a string in the format M.m.r, or
	 * UNKNOWN carrying the parsed numbers if none matches.
	 * 
	 * @param sDBVersion
	 * @return Version
	 */
	public static Version getDBVersion(String sDBVersion) {
		String regex = "\\.";
		// Input must have exactly three dot-separated integer parts. Other part counts, or
		// non-numeric parts, throw NumberFormatException.
		String[] output = sDBVersion.split(regex);
		if (output.length != 3) {
			throw new NumberFormatException("Version is not of the correct format(M.m.r)");
		} else {
			Integer major = Integer.parseInt(output[0]);
			Integer minor = Integer.parseInt(output[1]);
			Integer rev = Integer.parseInt(output[2]);
			// UNKNOWN also takes part in this loop, holding whatever numbers were stored on the
			// last miss, or 0.0.0 before any miss.
			for (Version db : Version.values()) {
				if (db.getMajor().equals(major) && db.getMinor().equals(minor) && db.getRevision().equals(rev)) {
					return db;
				}
			}
			// UNKNOWN is a single shared constant. These writes overwrite its numbers for every
			// caller and are unsynchronized.
			UNKNOWN.major = major;
			UNKNOWN.minor = minor;
			UNKNOWN.rev = rev;
			return UNKNOWN;
		}
	}

	private Version() {
		major = 0;
		minor = 0;
		rev = 0;
	}

	/**
	 * Constructor that take a string in the format of M.m.r, with M being the
	 * major version, m being the minor version, and r being the revision.
	 * 
	 * @param sVersion
	 */
	private Version(String sVersion) {
		String regex = "\\.";
		String[] output = sVersion.split(regex);
		if (output.length != 3) {
			throw new NumberFormatException("Version is not of the correct format(M.m.r)");
		} else {
			this.major = Integer.parseInt(output[0]);
			this.minor = Integer.parseInt(output[1]);
			this.rev = Integer.parseInt(output[2]);
		}
	}

	/**
	 * Checks the equality of two versions
	 * 
	 * @param version
	 * @return Boolean - true if the two {@link Version} are equal
	 */
	public Boolean equals(Version version) {
		// This overloads rather than overrides Object.equals, so only calls typed as Version reach
		// it, and it compares numbers, not identity.
		if (this.major.equals(version.getMajor()) && this.minor.equals(version.getMinor())
				&& this.rev.equals(version.getRevision())) {
			return true;
		}
		return false;
	}

	public Version getCurrentVersion() {
		return CURRENTVERSION;
	}

	public Integer getMajor() {
		return this.major;
	}

	public Integer getMinor() {
		return this.minor;
	}

	public Integer getRevision() {
		return this.rev;
	}

	/**
	 * Checks if a {@link Version} is earlier than its "parameter"
	 * 
	 * @param version
	 *            - version to test
	 * @return Boolean - true if the "parent" version is earlier.
	 */
	public Boolean isEarlierVersion(Version version) {
		// The comparison is lexicographic on major, then minor, then revision, e.g. 1.9.9 is
		// earlier than 2.0.0.
		if (this.major < version.getMajor()) {
			return true;
		} else if (this.major.equals(version.getMajor()) && this.minor < version.getMinor()) {
			return true;
		} else if (this.major.equals(version.getMajor()) && this.minor.equals(version.getMinor())
				&& this.rev < version.getRevision()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a string of the format M.m.r, M = major version, m = minor
	 * version, r = revision.
	 */
	@Override
	public String toString() {
		return this.major + "." + this.minor + "." + this.rev;
	}
}
