/*
 * Reads and writes rows of the SQLite firmware table. Each row is looked up by name and holds a
 * numeric type, an optional FE type string, a version, a release date, notes, JSON metadata, the
 * raw image text, and withdrawn and bundled flags. Each query opens its own connection through
 * getSession(), runs one prepared statement and closes everything with try-with-resources, so no
 * call order is needed and only constants are shared. Lookups log failures and return an empty
 * list, null, "" or a sentinel. Writes commit, and on database errors they log and rethrow as
 * FirmwareException. Every insert, and the image-based update, stores FE_FWTYPE as the numeric
 * type whenever an FE type string is present.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.firmware.FirmwareMeta;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.firmware.FirmwareTypeClassifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Static-only access layer. Every method takes its connection from getSession() in RuskinDao and
 * keeps no per-instance state.
 */
public class FirmwareDao extends RuskinDao{
	
	private static final Logger LOG = Logger.getLogger(FirmwareDao.class);
	
	/**
	 * Returned by getLatestVersion(int) when no non-withdrawn row of the type exists, so callers
	 * always get a comparable version instead of null.
	 */
	private static final FirmwareVersion MINIMUM_VERSION = FirmwareVersion.of("0.0");
	
	/**
	 * Numeric type stored for FE firmware. The insert and the image-based update replace the
	 * classifier's type with -1 whenever the FE type string is non-empty, and the FE name queries
	 * select rows with fwtype IS -1.
	 */
	public static final int FE_FWTYPE = -1;
	
	/**
	 * Sentinel for a type that could not be determined. It is stored when an image has no
	 * description, and getFirmwareType returns it when no row matches or the query fails.
	 */
	public static final int UNKNOWN_FW_TYPE = -100;
		
	public static boolean firmwareExists(String aFirmwareName) {
		final String sql = "SELECT COUNT(*) FROM firmware WHERE name=?";
		boolean exists = false;
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setString(1, aFirmwareName);
			    ResultSet resultSet = statement.executeQuery();
			    // COUNT(*) always yields exactly one row, so the unchecked next() is sufficient; a
			    // database failure leaves exists false.
			    resultSet.next();
			    exists = resultSet.getInt(1) > 0;
			}
		}catch (SQLException| DatabaseException ex) {
			LOG.error(ex.getMessage(), ex);
		}
		return exists;
	}

	public static List<String> getAllFirmwareNames(){
		// Excludes withdrawn rows and sorts by name text; the shared helper reads the "name"
		// column.
		final String sql = "SELECT name FROM firmware WHERE NOT withdrawn ORDER BY NAME";
		return getFirmwareNames(sql);
	}
	
	public static FirmwareDescription getDescription(String aFirmwareName) {
		final String sql = "SELECT metadata FROM firmware WHERE name = ?";
        FirmwareDescription description = null;
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // A missing row or a NULL metadata column leaves the result null. A parse
                    // failure is caught below and also yields null.
                    if (resultSet.next()) {
                    	String sqlMetadata = resultSet.getString(1);
                    	if(sqlMetadata != null)
                    		description = FirmwareDescriptionParser.parse(sqlMetadata);
                    }
                }
            }
        } catch (SQLException | DatabaseException | FirmwareException ex) {
        	LOG.error("Failed to lookup FirmwareDescription for firmware=" + aFirmwareName + " : " + ex.getMessage());
        }	
		return description;
	}
	
	public static List<String> getDownloadableFirmwareNames() {
		// "Downloadable" here means the raw image column is still NULL, so the image has not been
		// stored locally yet.
		final String sql = "SELECT name FROM firmware WHERE raw IS null AND NOT withdrawn ORDER BY NAME";
		return getFirmwareNames(sql);
	}
	
	public static List<String> getDownloadableFirmwareNames(int aFwType) {
		// Only non-FE rows (fefwtype NULL) of the given numeric type with no stored image, newest
		// version first by the column's stored order.
		final String sql = "SELECT name FROM firmware WHERE fwtype = ? AND fefwtype IS null AND raw is null AND NOT withdrawn ORDER BY version DESC";
		return getFirmwareNames(aFwType, sql);
	}

	/**
	 * Returns all firmware with type {@code aFeFwType}, ordered in descending version order.
	 */
	public static List<String> getFeFirmwareNames(String aFeFwType){
		// The FE type is bound as text. The SQLite IS operator compares fwtype to -1, the
		// FE_FWTYPE marker written on insert.
		final String sql = "SELECT name FROM firmware WHERE fefwtype = ? AND fwtype IS -1 AND NOT withdrawn ORDER BY version DESC";
		List<String> firmware = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFeFwType);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                    	firmware.add(resultSet.getString(1));
                    }
                }
            }
        } catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to retrieve FE firmware names: " + ex.getMessage());
        }
        return firmware;
	}

	/**
	 * Returns all firmware with type {@code aFeFwType}, ordered in descending version order.
	 * If {@code aIsAtOrAbove} is true, only firmware at or above {@code aVersionCutoff} will be
	 * returned. Otherwise, only firmware below {@code aVersionCutoff} will be returned.
	 */
	public static List<String> getFeFirmwareNames(
	        String aFeFwType,
            FirmwareVersion aVersionCutoff,
            boolean aIsAtOrAbove
            ) {
		final String sql = "SELECT name, version FROM firmware WHERE fefwtype = ? AND fwtype IS -1 AND NOT withdrawn ORDER BY version DESC";
		List<String> firmware = new ArrayList<>();
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFeFwType);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        FirmwareVersion version = FirmwareVersion.of(resultSet.getString(2));
                        // Keeps a row when the flag and the "at or above" test agree. With cutoff
                        // 2.0, version 2.0 gives true, so it is kept only when aIsAtOrAbove is
                        // true. Version 1.5 gives false, so it is kept only when aIsAtOrAbove is
                        // false.
                        if (!(aIsAtOrAbove ^ (version.isNewerThan(aVersionCutoff) || version.equals(aVersionCutoff)))) {
                            firmware.add(resultSet.getString(1));
                        }
                    }
                }
            }
            } catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to retrieve FE firmware names: " + ex.getMessage());
        }
        return firmware;
	}

	public static FirmwareMeta getFirmwareMeta(FirmwareType aType, FirmwareVersion aVersion) {
		// The type integer and the version text are formatted straight into the WHERE clause.
		// Locale.ENGLISH keeps %d as plain ASCII digits, and %s uses the version's toString.
		return getFirmwareMeta(String.format(Locale.ENGLISH, "WHERE fwtype = %d AND version = '%s'",
				aType.getTypeInteger(), aVersion));	
	}
	
	public static FirmwareMeta getFirmwareMeta(String aFeFwType, FirmwareVersion aVersion) {
		// Both values are bound as strings in placeholder order, so the version is compared by its
		// text form.
		return getFirmwareMeta("WHERE fefwtype = ? AND version = ?",
				aFeFwType, String.valueOf(aVersion));
	}
	
	public static FirmwareMeta getFirmwareMetaByName(String aFirmwareName) {
		return getFirmwareMeta("WHERE name = ?",
				aFirmwareName);
	}
	
	private static FirmwareMeta getFirmwareMeta(String aWhere, String... aParams) {
		FirmwareMeta meta = null;
		// aWhere is appended verbatim after the shared column list, so FirmwareMeta.fromResult
		// sees the same columns whichever lookup is used. Only the first matching row is read.
		final String sql = "SELECT name, fwtype, fefwtype, version, release_date, release_notes, metadata FROM firmware " + aWhere;
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                // bind the values for the placeholders in the WHERE clause
                for (int i = 0; i < aParams.length; i++) {
                    statement.setString(i + 1, aParams[i]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        meta = FirmwareMeta.fromResult(resultSet);
                    }
                }
            }
        } catch (SQLException | DatabaseException | FirmwareException ex) {
        	// A missing row, a database error or a FirmwareException from FirmwareMeta.fromResult
        	// all return null; only the errors are logged.
        	LOG.error(String.format("Failed to retrieve firmware %s: %s", aWhere, ex.getMessage()));
        }
		
		return meta;
	}
	
	public static String getFirmwareImageString(String aFirmwareName) {
		final String sql = "SELECT raw FROM firmware WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                    	// Returning inside the try still closes the result set, statement and
                    	// connection. A NULL raw column also returns null.
                    	return resultSet.getString(1);
                    }
                }
            }
        }catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to retrieve firmware " +  aFirmwareName + " : " + ex.getMessage());
        }
		return null;
	}
	
	public static FirmwareImage getFirmwareImage(String aFirmwareName){
		// Null comes back for an unknown name, a NULL raw column, a database failure or text that
		// FirmwareImage cannot parse. Only the last of these is logged here.
		String fwString = getFirmwareImageString(aFirmwareName);
		if(fwString != null){
			try {
				return FirmwareImage.fromString(fwString);
			} catch (FirmwareException ex) {
				LOG.error("Failed to parse firmware " +  aFirmwareName + " : " + ex.getMessage());
	        	return null;
			}
        } else {
        	return null;
        }
	}
	
	
	public static List<FirmwareMeta> getFirmwareByType(final int aFwType) {
		List<FirmwareMeta> firmware = new ArrayList<>();
		// Unlike the name lists, this keeps only rows that already hold a raw image. The full
		// metadata columns are selected so each row becomes a FirmwareMeta.
		final String sql = "SELECT name, fwtype, fefwtype, version, release_date, release_notes, metadata FROM firmware WHERE fwtype = ? AND raw IS NOT null AND NOT withdrawn ORDER BY version DESC";
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setInt(1, aFwType);
			    try (ResultSet resultSet = statement.executeQuery()) {
			        while (resultSet.next())  {
			        	// A row that fails to convert is logged and skipped, so one bad row does
			        	// not drop the rest of the list.
			        	try {
			        		firmware.add(FirmwareMeta.fromResult(resultSet));
			        	} catch (FirmwareException ex)
			        	{
			        		LOG.error("Failed to retrieve firmware " +  aFwType + " : " + ex.getMessage());
			        	}
			        }
			    }
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to retrieve firmware for fwType: " + aFwType + " : " + ex.getMessage());
		}
		return firmware;
	}
    /**
     * Returns a list of all firmware with type {@code aFwType}, ordered in descending version order.
     *
     * @param aFwType fw type to retrieve firmware names for
     * @return list of firmware names ordered from highest version to lowest version
     */
    public static List<String> getFirmwareNames(int aFwType) {
        // The LEFT JOIN lets a firmware match either through its own fwtype or through any
        // firmwarePcba row mapping it to the type. DISTINCT removes duplicate names when several
        // mapping rows match. FE rows are excluded.
        final String sql = """
                SELECT DISTINCT f.name
                FROM firmware f
                LEFT JOIN firmwarePcba p ON f.id = p.firmwareId
                WHERE (f.fwtype = ? OR p.firmwareType = ?)
                  AND f.fefwtype IS NULL
                  AND NOT withdrawn
                ORDER BY f.version DESC;
                """;
		List<String> firmwareNames = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				statement.setInt(1, aFwType);
				// The same type fills both placeholders, the firmware column and the PCBA mapping
				// column.
				statement.setInt(2, aFwType);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						firmwareNames.add(resultSet.getString("name"));
					}
				}
			}
		} catch (DatabaseException | SQLException e) {
			LOG.error(String.format("Error getting firmware names for fwType[%d]: %s", aFwType, e.getMessage()));
		}
		return firmwareNames;
    }

    public static int getFirmwareType(String aFirmwareName) {
		int fwType = UNKNOWN_FW_TYPE;
		final String sql = "SELECT fwtype FROM firmware WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                    	// A row whose fwtype is SQL NULL reads as 0 through getInt, not as
                    	// UNKNOWN_FW_TYPE.
                    	fwType = resultSet.getInt(1);
                    }
                }
            }
        } catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to lookup version for : " + aFirmwareName + " : " + ex.getMessage());
        }	
		return fwType;
	}
	
	public static List<FirmwareVersion> getFeFirmwareVersions(String aFeFwType) {
		// Unlike the numeric-type query, this includes withdrawn rows. The helper sorts the result
		// highest first by FirmwareVersion order.
		final String sql = "SELECT version FROM firmware WHERE fefwtype = ?";
		return getFirmwareVersions(sql, aFeFwType);
	}

	public static FirmwareVersion getFirmwareVersion(String aFirmwareName) {
		final String sql = "SELECT version FROM firmware WHERE name = ?";
		return getFirmwareVersion(sql, aFirmwareName);
	}

	public static List<FirmwareVersion> getFirmwareVersions(int aFwType) {
		// Withdrawn rows are skipped. The list is left unsorted here, and getLatestVersion(int)
		// picks the maximum itself.
		final String sql = "SELECT version FROM firmware WHERE fwtype = ? AND NOT withdrawn";
		List<FirmwareVersion> versions = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				statement.setInt(1, aFwType);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						versions.add(FirmwareVersion.of(resultSet.getString(1)));
					}
				} catch (IllegalArgumentException ex) {
					LOG.error("Failed to create FirmwareVersion from result lookup of latest version for fwType: " + aFwType + " : " + ex.getMessage());
				}
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to lookup latest version for fwType: " + aFwType + " : " + ex.getMessage());
		}
		return versions;
	}

	public static FirmwareVersion getHighestPriorityFeFirmwareVersion(String aFeFwType) {
		// Returns the highest version among all firmware with the given FE type.
		final String sql = "SELECT version FROM firmware WHERE fefwtype = ? ORDER BY version DESC LIMIT 1";
		return getFirmwareVersion(sql, aFeFwType);
	}
	
	public static int getId(String aFirmwareName) {
		// -1 is returned when no row matches or the query fails, so callers must treat a negative
		// id as "not found".
		int id = FE_FWTYPE;
		final String sql = "SELECT id FROM firmware WHERE name = ?";
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				statement.setString(1, aFirmwareName);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						id = resultSet.getInt("id");
					}
				}
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to retrieve ID for firmware=" + aFirmwareName + " : " + ex.getMessage(), ex);
		}
		return id;
	}

	public static List<String> getInstalledFeFirmwareNames() {
		// Both NULL and empty-string FE types are excluded, so only rows with a real FE type are
		// listed.
		final String sql = "SELECT name FROM firmware WHERE fefwtype IS NOT null AND fefwtype != '' AND NOT withdrawn ORDER BY NAME";
		return getFirmwareNames(sql);
	}
	
	public static List<String> getInstalledFirmwareNames() {
		// Lists non-FE firmware whether or not a raw image is stored.
		final String sql = "SELECT name FROM firmware WHERE fefwtype IS null AND NOT withdrawn ORDER BY NAME";
		return getFirmwareNames(sql);
	}
	
	public static List<String> getInstalledSL3FirmwareNames() {
		// The IN list is built from the enum integers of the five SL3 variants. This query has no
		// withdrawn filter and no ORDER BY, so rows come back in the database's own order.
		final String sql = "SELECT name FROM firmware WHERE fwtype IN (" + 
		FirmwareType.SL3.getTypeInteger() 					  + "," +
		FirmwareType.SL3_SERIAL.getTypeInteger() 		      + "," +
		FirmwareType.SL3_WINBONDMEMORY.getTypeInteger() 	  + "," +
		FirmwareType.SL3_WINBONDMEMORY_SERIAL.getTypeInteger()+ "," +
		FirmwareType.SL3_WB_RADIOMETER.getTypeInteger() 	  + ")";
		return getFirmwareNames(sql);
	}
	
	public static String getLatestFirmwareNameForType(final int aFwType) {
		// Only the first row of the descending order is used. The result is null when the type has
		// no non-withdrawn rows or the query fails.
		final String sql = "SELECT name FROM firmware WHERE fwtype = ? AND NOT withdrawn ORDER BY version DESC";
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setInt(1, aFwType);
			    try (ResultSet resultSet = statement.executeQuery()) {
				    if (resultSet.next()) {
				    	return resultSet.getString(1);
				    }
			    }
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to lookup latest version for fwType: " + aFwType + " : " + ex.getMessage());
		}
		return null;
	}
	
	public static FirmwareVersion getLatestVersion(String aFwTypeStr) {
        // A numeric string such as "12" is treated as a numeric firmware type. Any other string,
        // such as an FE type name, goes to the FE lookup, which returns null when nothing matches.
        if(StringUtilities.isIntegerValue(aFwTypeStr))
        {
                return getLatestVersion(Integer.parseInt(aFwTypeStr));
        }
        else
        { //support a revision for FE firmware too.
                return getHighestPriorityFeFirmwareVersion(aFwTypeStr);
        }
	}
	
	public static FirmwareVersion getLatestVersion(int aFwType) {
		List<FirmwareVersion> versions = getFirmwareVersions(aFwType);
		// Sorting in reverse natural order and taking the first element picks the highest version
		// by FirmwareVersion's Comparable order. An empty list falls back to MINIMUM_VERSION
		// ("0.0").
		Optional<FirmwareVersion> version = versions.stream().sorted(Comparator.reverseOrder()).findFirst();
		return version.isPresent() ? version.get() : MINIMUM_VERSION;
	}

	public static String getMetadata(String aFirmwareName) {
		final String sql = "SELECT metadata FROM firmware WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                    	// An existing row with NULL metadata returns null. Only a missing row or a
                    	// failure returns "".
                    	return resultSet.getString(1);
                    }
                }
            }
        } catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to lookup Metadata for firmware=" + aFirmwareName + " : " + ex.getMessage());
        }	
		return "";
	}

	public static String getReleaseNotes(String aFirmwareName) {
		final String sql = "SELECT release_notes FROM firmware WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                    	// As with metadata, NULL notes on an existing row come back as null, and a
                    	// missing row or a failure gives "".
                    	return resultSet.getString(1);
                    }
                }
            }
        } catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to lookup Release notes for firmware=" + aFirmwareName + " : " + ex.getMessage());
        }	
		return "";
	}
	
	public static void removeFirmware(String aFirmwareName) throws FirmwareException {
		LOG.info("Removing firmware [" + aFirmwareName + "]");
		
		final String sql = "DELETE FROM firmware WHERE name=?";
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setString(1, aFirmwareName);
			    // Deleting a name that does not exist affects 0 rows and raises no error; only a
			    // one-row delete is logged.
			    int rowCount = statement.executeUpdate();
			    con.commit();
			    if (rowCount == 1) {
			    	LOG.info(" Removed = "  + aFirmwareName);
			    }	
			}
		}catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to remove firmware " +  aFirmwareName + " : " + ex.getMessage());
        	throw new FirmwareException("Failed to remove firmware " +  aFirmwareName, ex);
        }
	}
	
	public static void saveBundledFirmware(String aFirmwareName, FirmwareImage aImage) throws FirmwareException {
		// Marks the row as bundled; the public saveFirmware(String, FirmwareImage) stores the flag
		// as false.
		saveFirmware(aFirmwareName, aImage, true);
	}

	public static void saveFirmware(String aFirmwareName, FirmwareImage aImage) throws FirmwareException {
		saveFirmware(aFirmwareName, aImage, false);
	}

	public static void saveFirmware(FirmwareMeta aMeta, String aRawFirmware) throws FirmwareException {
		// Goes through the private insert, so a non-empty FE type in the meta still forces fwtype
		// to FE_FWTYPE. The bundled flag is false.
		saveFirmware(
				aMeta.getName(),
				aMeta.getFwTypeInteger(),
				aMeta.getFeFwType(),
				aMeta.getFirmwareVersionString(),
				aMeta.getReleaseDate(),
				aMeta.getNotes(),
				aMeta.getDescriptionJson(),
				aRawFirmware);
	}
	
	public static void saveFirmware(
			String aFirmwareName,
			int aFwType,
			String aFeFwType,
			String aVersion,
			LocalDate aReleaseDate,
			String aReleaseNotes,
			String aMetaData,
			String aRawFirmware) throws FirmwareException {
		saveFirmware(aFirmwareName, aFwType, aFeFwType, aVersion, aReleaseDate, aReleaseNotes, aMetaData, aRawFirmware, false);
	}
	
	public static void saveRaw(String aFirmwareName, String aRaw) throws FirmwareException {
		// SQLite's datetime('now','localtime') records the update time in local time. Only raw and
		// timestamp change; an unknown name updates 0 rows without an error.
		final String sql = "UPDATE firmware set raw = ?, timestamp = (datetime('now','localtime')) WHERE name = ?";
		
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aRaw);
                statement.setString(2, aFirmwareName);
                int rowCount = statement.executeUpdate();
                con.commit();
                if (rowCount == 1) {
                	LOG.info(" Inserted = "  + aFirmwareName);
                }
            }
        }catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to save firmware " +  aFirmwareName + " : " + ex.getMessage());
        	throw new FirmwareException("Failed to save firmware", ex);
        }
	}
	
	public static void updateFirmware(String aFirmwareName, FirmwareImage aImage) throws FirmwareException {
		String fwNotes = aImage.getNotes();
		FirmwareDescription metaData = aImage.getDescription();
		String raw = aImage.toString();
		int fwType = UNKNOWN_FW_TYPE;
		String feFwType = null;
		LocalDate releaseDate = null;
		String version = null;
		// Without a description, fwtype stays UNKNOWN_FW_TYPE and the FE type, version and date
		// stay null, but raw and notes are still written.
		if (metaData != null) {
			feFwType = FirmwareTypeClassifier.getFeFirmwareType(aImage);
			fwType = FirmwareTypeClassifier.getFirmwareType(aImage);
			releaseDate = aImage.getReleaseDate();
			version = versionAsString(aImage.getFirmwareVersion());
		}
		// Same rule as the insert. An image whose FE type is, for example, "abc" is stored with
		// fwtype -1, whatever the classifier returned.
		if (!StringUtils.isNullOrEmpty(feFwType)) {
			fwType = FE_FWTYPE;
		}
		final String sql = "UPDATE firmware" +
				" set raw = ?," +
				" fwtype = ?," +
				" fefwtype = ?," +
				" version = ?," +
				" release_date = ?," +
				" release_notes = ?," +
				" metadata = ?," +
				" bundled = ?," +
				" timestamp = (datetime('now','localtime'))" +
				" WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, raw);
                statement.setInt(2, fwType);
                statement.setString(3, feFwType);
                statement.setString(4, version);
                statement.setString(5, releaseDate == null ? null : releaseDate.toString());
                statement.setString(6, fwNotes);
                statement.setString(7, metaData == null ? null : metaData.toJson());
                // An update always clears the bundled flag, even if the row was saved through
                // saveBundledFirmware.
                statement.setBoolean(8, false);
                statement.setString(9, aFirmwareName);
                int rowCount = statement.executeUpdate();
                con.commit();
                if (rowCount == 1) {
                	LOG.info(" Updated = "  + aFirmwareName);
                }
            }
        }catch (SQLException | DatabaseException | JsonProcessingException ex) {
        	LOG.error("Failed to update firmware " +  aFirmwareName + " : " + ex.getMessage());
        	throw new FirmwareException("Failed to save firmware", ex);
        }
	}
	
	public static void updateFirmware(FirmwareMeta aMeta, String aRaw) throws FirmwareException {
		// Every metadata column is overwritten from the meta as given. This update does not apply
		// the FE_FWTYPE override, so the meta's own type integer is stored. Bundled is cleared.
		final String sql = "UPDATE firmware SET timestamp = datetime('now','localtime'), " +
				"fwtype = ?, fefwtype = ?, version = ?, release_date = ?, release_notes = ?, metadata = ?, raw = ?, bundled = ?" +
				" WHERE name = ?";
        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setInt(1, aMeta.getFwTypeInteger());
                statement.setString(2, aMeta.getFeFwType());
                statement.setString(3, aMeta.getFirmwareVersionString());
                statement.setString(4, aMeta.getReleaseDateString());
                statement.setString(5, aMeta.getNotes());
                statement.setString(6, aMeta.getDescriptionJson());
                statement.setString(7, aRaw);
                statement.setBoolean(8, false);
                statement.setString(9, aMeta.getName());
                int rowCount = statement.executeUpdate();
                con.commit();
                if (rowCount == 1) {
                	LOG.info(" Updated = "  + aMeta.getName());
                }
            }
        }catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to update firmware " +  aMeta.getName() + " : " + ex.getMessage());
        	throw new FirmwareException("Failed to save firmware", ex);
        }
	}
	
	/**
	 * Binds the integer to the first and only placeholder, so the SQL passed in must have exactly
	 * one parameter and select a "name" column.
	 */
	private static List<String> getFirmwareNames(int aFwType, String sql) {
		List<String> firmware = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setInt(1, aFwType);
			    try (ResultSet resultSet = statement.executeQuery()) {
			        while (resultSet.next()) {
			        	firmware.add(resultSet.getString("name"));
			        }
			    }
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to retrieve firmware names: " + ex.getMessage());
		}
		return firmware;
	}
	
	/**
	 * For SQL with no placeholders. Any failure yields the names read so far, or an empty list.
	 */
	private static List<String> getFirmwareNames(String sql) {
		List<String> firmware = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    try (ResultSet resultSet = statement.executeQuery()) {
			        while (resultSet.next()) {
			        	firmware.add(resultSet.getString("name"));
			        }
			    }
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to retrieve firmware names: " + ex.getMessage());
		}
		return firmware;
	}

	private static FirmwareVersion getFirmwareVersion(String sql, String aFirmwareName) {
		FirmwareVersion version = null;
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setString(1, aFirmwareName);
			    try (ResultSet resultSet = statement.executeQuery()) {
			    	if (resultSet.next()) {
						// The version is read as a string and keeps the stored text, as in the
						// list methods. A null version gives a version without text.
						version = FirmwareVersion.of(resultSet.getString("version"));
			    	}
			    }
			}
		} catch (SQLException | DatabaseException | IllegalArgumentException ex) {
			LOG.error("Failed to retrieve firmware version for: " + aFirmwareName + " : " + ex.getMessage());
		}
		return version;
	}

	/**
	 * The parameter is bound as the single placeholder, usually an FE type, despite its name.
	 * Results are sorted highest first by FirmwareVersion's Comparable order, not by the SQL's
	 * text order.
	 */
	private static List<FirmwareVersion> getFirmwareVersions(String sql, String aFirmwareName) {
		List<FirmwareVersion> versions = new ArrayList<>();
		try (Connection con = getSession().getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
			    statement.setString(1, aFirmwareName);
			    try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						versions.add(FirmwareVersion.of(resultSet.getString("version")));
					}
					Collections.sort(versions, Collections.reverseOrder());
			    }
			}
		} catch (SQLException | DatabaseException ex) {
			LOG.error("Failed to retrieve firmware version for: " + aFirmwareName + " : " + ex.getMessage());
		}
		return versions;
	}

	private static void saveFirmware(String aFirmwareName, FirmwareImage aImage, boolean aIsBundled) throws FirmwareException {
		String fwNotes = aImage.getNotes();
		FirmwareDescription metaData = aImage.getDescription();
		String raw = aImage.toString();	
		// With no description, only notes and raw are meaningful, and the row is stored with
		// UNKNOWN_FW_TYPE.
		if(metaData == null)
		{
			saveFirmware(aFirmwareName, UNKNOWN_FW_TYPE, null, null, null, fwNotes, null, raw, aIsBundled);
		}
		else
		{
			try {
				saveFirmware(aFirmwareName,
						FirmwareTypeClassifier.getFirmwareType(aImage),
						FirmwareTypeClassifier.getFeFirmwareType(aImage),
						versionAsString(aImage.getFirmwareVersion()),
						aImage.getReleaseDate(),
						fwNotes,
						metaData.toJson(),
						raw,
						aIsBundled);
			} catch (JsonProcessingException ex) {
				LOG.error("Failed save firmware: Failed to convert metadata to JSON format: " + ex.getMessage());
			}
		}
	}

	private static void saveFirmware(String aFirmwareName, int aFwType, String aFeFwType, String aVersion, LocalDate aReleaseDate, String aReleaseNotes, String aMetaData, String aRawFirmware, boolean aIsBundled) throws FirmwareException {
		LOG.debug("Saving firmware [" + aFirmwareName + ":" + aVersion + "]");
		int fwType = aFwType;
		// A non-empty FE type overrides whatever numeric type was passed, so an FE row is always
		// stored with fwtype -1. A null or empty FE type keeps aFwType.
		if (!StringUtils.isNullOrEmpty(aFeFwType)) {
			fwType = FE_FWTYPE;
		}
		// A plain INSERT, so saving a name that the table already holds depends on the schema's
		// constraints. Any resulting SQLException is rethrown as FirmwareException.
		final String sql = "INSERT INTO firmware (name, fwtype, fefwtype, version, release_date, release_notes, metadata, raw, bundled) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection con = getSession().getConnection()) {
            try (PreparedStatement statement = con.prepareStatement(sql)) {
                statement.setString(1, aFirmwareName);
                statement.setInt(2, fwType);
                statement.setString(3, aFeFwType);
                statement.setString(4, aVersion);
                // LocalDate.toString gives ISO text such as 2020-05-01, which getReleaseDate-style
                // readers can parse back.
                statement.setString(5, aReleaseDate == null ? null : aReleaseDate.toString());
                statement.setString(6, aReleaseNotes);
                statement.setString(7, aMetaData);
                statement.setString(8, aRawFirmware);
                statement.setBoolean(9, aIsBundled);
                int rowCount = statement.executeUpdate();
                con.commit();
                if (rowCount == 1) {
                	LOG.info(" Inserted = "  + aFirmwareName);
                }
            }
        }catch (SQLException | DatabaseException ex) {
        	LOG.error("Failed to save firmware " +  aFirmwareName + " : " + ex.getMessage());
        	throw new FirmwareException("Failed to save firmware " +  aFirmwareName, ex);
        }		
	}
	
	private static String versionAsString(FirmwareVersion aVersion)
	{
		// A missing version becomes "" rather than null, so rows saved from an image with a
		// description always have non-null version text.
		return aVersion == null ? ""  : aVersion.toString();
	}
}
