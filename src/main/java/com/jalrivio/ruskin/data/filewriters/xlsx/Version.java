package com.jalrivio.ruskin.data.filewriters.xlsx;

/**
 * Information on the versions of XLSX file writer used.
 * 
 */
public enum Version
{
	V_1_0_0("1.0.0"),

	/**
	 * An unknown XLSX file writer version.
	 */
	UNKNOWN;

	/**
	 * The current XLSX file writer version.
	 */
	public static final Version CURRENTVERSION = V_1_0_0;

	/**
	 * Gets the XLSX file writer version for the given version string.
	 * 
	 * @param version
	 *            the given version string
	 * @return the version
	 * @exception NumberFormatException
	 *                if the version string is invalid
	 */
	public static Version getDBVersion(final String version)
	{
		final String[] parts = version.split("\\.");

		if (parts.length != 3)
		{
			throw new NumberFormatException("Version is not of the correct format(M.m.r)");
		}

		final Integer major = Integer.parseInt(parts[0]);
		final Integer minor = Integer.parseInt(parts[1]);
		final Integer rev = Integer.parseInt(parts[2]);

		// UNKNOWN is also scanned; it only matches if its current numbers, from the last unmatched
		// lookup, equal the request.
		for (final Version db : Version.values())
		{
			if (db.getMajor().equals(major) && db.getMinor().equals(minor) && db.getRevision().equals(rev))
			{
				return db;
			}
		}

		// UNKNOWN is a single shared constant, so this overwrites the numbers seen by every
		// earlier caller holding UNKNOWN.
		Version.UNKNOWN.major = major;
		Version.UNKNOWN.minor = minor;
		Version.UNKNOWN.rev = rev;

		return Version.UNKNOWN;
	}

	/**
	 * Major version number.
	 */
	private Integer major = 0;

	/**
	 * Minor version number.
	 */
	private Integer minor = 0;

	/**
	 * Revision number.
	 */
	private Integer rev = 0;

	/**
	 * Creates a version numbered 0.0.0.
	 */
	Version()
	{

	}

	/**
	 * Creates a version with the given version string.
	 * 
	 * @param version
	 *            the given version string
	 * @exception NumberFormatException
	 *                if the version string is invalid
	 */
	Version(final String version)
	{
		final String[] parts = version.split("\\.");

		if (parts.length != 3)
		{
			throw new NumberFormatException("Version is not of the correct format(M.m.r)");
		}

		major = Integer.parseInt(parts[0]);
		minor = Integer.parseInt(parts[1]);
		rev = Integer.parseInt(parts[2]);
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections and equals(Object) still
	 * use enum identity.
	 */
	public Boolean equals(final Version version)
	{
		if (major.equals(version.getMajor()) && minor.equals(version.getMinor()) && rev.equals(version.getRevision()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Gets the current XLSX file writer Version.
	 * 
	 * @return the current XLSX file writer Version
	 */
	public Version getCurrentVersion()
	{
		return CURRENTVERSION;
	}

	/**
	 * Returns the major version number.
	 * 
	 * @return the major version number
	 */
	public Integer getMajor()
	{
		return major;
	}

	/**
	 * Returns the minor version number.
	 * 
	 * @return the minor version number
	 */
	public Integer getMinor()
	{
		return minor;
	}

	/**
	 * Returns the revision number.
	 * 
	 * @return the revision number
	 */
	public Integer getRevision()
	{
		return rev;
	}

	/**
	 * Returns whether this version is earlier than the given version.
	 * 
	 * @param version
	 *            the version for which to check
	 * @return whether this version is earlier than the given version
	 */
	public Boolean isEarlierVersion(final Version version)
	{
		// Compares major, then minor, then revision; for example 1.2.9 is earlier than 1.3.0
		// because the minor numbers decide first.
		if (major < version.getMajor())
		{
			return true;
		}
		else if (major.equals(version.getMajor()) && minor < version.getMinor())
		{
			return true;
		}
		else if (major.equals(version.getMajor()) && minor.equals(version.getMinor()) && rev < version.getRevision())
		{
			return true;
		}

		// Equal versions return false, so this is a strict "earlier than".
		return false;
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + rev;
	}
}
