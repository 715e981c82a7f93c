/*
 * Describes a database file by its type, its version, a status string fixed at construction and a
 * version text that stays null until set. Equality and hashing use only type and version, so two
 * instances that differ only in status or version text are equal. The type queries delegate to
 * DBType.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.Objects;

public class DBInfo
{
	private DBType type;
	private IDBVersion version;

	private final String status;
	private String versionText;

	public DBInfo()
	{
		// The no-argument form gives version V_1_0_0, type FULL and an empty status.
		this(DBVersion.V_1_0_0, DBType.FULL);
	}

	public DBInfo(DBVersion version, DBType type)
	{
		this(version, type, "");
	}

	public DBInfo(DBVersion version, DBType type, String status)
	{
		this.version = version;
		this.type = type;
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}

	public DBType getType()
	{
		return type;
	}

	public IDBVersion getVersion()
	{
		return version;
	}

	public String getVersionText()
	{
		return versionText;
	}

	public void setType(DBType type)
	{
		this.type = type;
	}

	/**
	 * Accepts any IDBVersion, while the constructors take only DBVersion.
	 */
	public void setVersion(IDBVersion version)
	{
		this.version = version;
	}

	public void setVersionText(String versionText)
	{
		this.versionText = versionText;
	}

	public boolean isSkinny()
	{
		return type.isSkinny();
	}

	public boolean isEPDesktop()
	{
		return type.isEPDesktop();
	}

	public boolean isEasyParse()
	{
		return type.isEasyParse();
	}

	public boolean isCervello()
	{
		return type.isCervello();
	}

	@Override
	public String toString()
	{
		return String.format("DBInfo {%s:%s}", type, version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type, version);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DBInfo other = (DBInfo) obj;
		// Types are enum constants, so an identity comparison is enough.
		if ((type != other.type) || !Objects.equals(version, other.version))
		{
			return false;
		}
		return true;
	}

	public boolean isProcessesing()
	{
		// Only PROCESSING gives true.
		return type.equals(DBType.PROCESSING);
	}
}
