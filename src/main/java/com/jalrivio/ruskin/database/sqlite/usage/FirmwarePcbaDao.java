/*
 * Stores and finds per-board firmware images in the firmwarePcba table, where each row links one
 * image to a PCBA part number and revision and to a parent firmware row. The get methods take a
 * connection from getSession(), run a parameterised SELECT and map each row through
 * mapResultSetToFirmwarePcba. On error they report the problem and return whatever rows were
 * already collected instead of throwing. The description-based save and update walk the Gen4 image
 * metadata through forEachPcbaEntry and call the single-row save or update once per PCBA entry,
 * each with its own connection and commit.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.Gen4FirmwareDescription;
import com.jalrivio.firmware.gen4.Gen4ImageMetadata;
import com.jalrivio.firmware.gen4.PcbaEntry;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.firmware.FirmwarePcba;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FirmwarePcbaDao extends RuskinDao
{
    /**
     * Rows depend on a firmware row through ON DELETE CASCADE. No unique key covers firmwareId,
     * name, part, revision and type, so saving the same entry twice stores two rows, and update
     * then changes both.
     */
    public static final String   CREATE_SQL_STRING = "CREATE TABLE \"firmwarePcba\" (\n" +
            "  \"id\"              INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  \"firmwareId\"      INTEGER NOT NULL,\n" +
            "  \"firmwareName\"    TEXT NOT NULL,\n" +
            "  \"firmwareType\"    TEXT NOT NULL,\n" +
            "  \"firmwareVersion\" TEXT NOT NULL,\n" +
            "  \"pcbaPartNumber\"  TEXT NOT NULL,\n" +
            "  \"pcbaRevision\"    TEXT NOT NULL,\n" +
            "  \"firmwareImage\"   BLOB NOT NULL,\n" +
            "  FOREIGN KEY(\"firmwareId\") REFERENCES \"firmware\"(\"id\") ON DELETE CASCADE\n" +
            ");\n";

    
    private static final Logger LOG = Logger.getLogger(FirmwarePcbaDao.class);

    
    /**
     * Matches on type, part number and revision across all firmware rows. On an error it only
     * logs, so the caller gets an empty or partial list and never null.
     */
    public static List<FirmwarePcba> get(String firmwareType, String pcbaPartNumber, String pcbaRevision)
    {
        String sql =
                " SELECT * FROM firmwarePcba WHERE firmwareType = ? AND pcbaPartNumber = ? AND pcbaRevision = ?";
        List<FirmwarePcba> results = new ArrayList<FirmwarePcba>();

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql); )
        {
            statement.setString(1, firmwareType);
            statement.setString(2, pcbaPartNumber);
            statement.setString(3, pcbaRevision);
            
            // The nested try-with-resources closes the result set before the statement and the
            // connection.
            try(ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    results.add(mapResultSetToFirmwarePcba(rs));
                }
            }
        }
        catch (DatabaseException | SQLException ex)
        {
            LOG.error(String.format("Error gettting firmware PCBA: pcbaPartNumber[%s] pcbaRevision[%s]: %s", pcbaPartNumber, pcbaRevision, ex.getMessage()));
        }

        return results;
    }

    /**
     * Joins the firmware table so rows can be filtered by the parent firmware's name. Errors are
     * shown to the user instead of logged, and an empty or partial list is still returned.
     */
    public static List<FirmwarePcba> get(String firmwareType, String firmwareName)
    {
        String sql = "SELECT *\n" +
                "FROM firmwarePcba p\n" +
                "JOIN firmware f ON f.id = p.firmwareId\n" +
                "WHERE p.firmwareType = ?\n" +
                "    AND f.name = ?\n";
        List<FirmwarePcba> results = new ArrayList<>();

        try (Connection connection = getSession().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql);)
        {
            statement.setString(1, firmwareType);
            statement.setString(2, firmwareName);
            
            try(ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    results.add(mapResultSetToFirmwarePcba(rs));
                }
            }
        }
        catch (DatabaseException | SQLException ex)
        {
            UserNotification.error("Ruskin.db error",
                    String.format("Error retrieving firmware PCBA for firmwareType[%s]: %s", firmwareType, ex.getMessage()));
        }

        return results;
    }

    /**
     * Does nothing when the description is null, has no PCBA targets or is not Gen4. The first
     * failing row stops the loop, but rows already saved stay, because each one commits
     * separately.
     */
    public static void save(int firmwareId, FirmwareDescription description, Map<String, byte[]> images) throws FirmwareException
    {
        FirmwarePcbaDao.forEachPcbaEntry(description, images, save(firmwareId));
    }

    /**
     * A DatabaseException from getting the session is rethrown as SQLException, so callers deal
     * with a single exception type.
     */
    public static void save(int firmwareId, String firmwareName, String pcbaPartNumber, String pcbaRevision, String firmwareType, String firmwareVersion, byte[] data) throws SQLException
    {
        String sql =
            "INSERT INTO firmwarePcba (firmwareId, firmwareName, firmwareType, firmwareVersion, pcbaPartNumber, pcbaRevision, firmwareImage) VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);)
        {
            statement.setInt(1, firmwareId);
            statement.setString(2, firmwareName);
            statement.setString(3, firmwareType);
            statement.setString(4, firmwareVersion);
            statement.setString(5, pcbaPartNumber);
            statement.setString(6, pcbaRevision);
            statement.setBytes(7, data);

            // An insert that reports zero rows counts as a failure, which skips both the log line
            // and the commit.
            if (statement.executeUpdate() == 0)
            {
                throw new SQLException("Failed to create firmware, no rows affected.");
            }

            LOG.info(String.format("Inserted firmwarePcba: firmwareId=%d, firmwareName=%s, firmwareType=%s, firmwareVersion=%s, pcbaPartNumber=%s, pcbaRevision=%s, ",
                    firmwareId, firmwareName, firmwareType, firmwareVersion, pcbaPartNumber, pcbaRevision));
            
            // Any exception thrown earlier skips this commit.
            connection.commit();
        }
        catch (DatabaseException ex)
        {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public static void update(int firmwareId, FirmwareDescription description, Map<String, byte[]> images) throws FirmwareException
    {
        FirmwarePcbaDao.forEachPcbaEntry(description, images, update(firmwareId));
    }

    /**
     * Changes only the version and image of rows that match all five keys. Zero matches throws, so
     * this method cannot add a PCBA entry that was never saved.
     */
    public static void update(int firmwareId, String firmwareName, String pcbaPartNumber, String pcbaRevision, String firmwareType, String firmwareVersion, byte[] data) throws SQLException
    {
        String sql =
            "    UPDATE firmwarePcba\n" +
            "    SET firmwareVersion = ?, firmwareImage = ?\n" +
            "    WHERE firmwareId = ? AND firmwareName = ? AND pcbaPartNumber = ? AND pcbaRevision = ? AND firmwareType = ?\n";

        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);)
        {
            statement.setString(1, firmwareVersion);
            statement.setBytes(2, data);
            statement.setInt(3, firmwareId);
            statement.setString(4, firmwareName);
            statement.setString(5, pcbaPartNumber);
            statement.setString(6, pcbaRevision);
            statement.setString(7, firmwareType);

            int rowsAffected = statement.executeUpdate();

            if (rowsAffected == 0)
            {
                throw new SQLException("No firmwarePcba record found to update for the given keys.");
            }

            LOG.info(String.format("Updated firmwarePcba: firmwareId=%d, firmwareType=%s, firmwareVersion=%s, pcbaPartNumber=%s, pcbaRevision=%s", firmwareId, firmwareType, firmwareVersion, pcbaPartNumber, pcbaRevision));
            
            connection.commit();
        }
        catch (DatabaseException ex)
        {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * For each Gen4 image, looks up its bytes in images by file name and hands them to the
     * consumer once per PCBA entry. A file name missing from the map gives null data, which the
     * NOT NULL firmwareImage column then rejects.
     */
    private static void forEachPcbaEntry(FirmwareDescription description, Map<String, byte[]> images, PcbaEntryConsumer consumer) throws FirmwareException
    {
        if (description == null || !description.hasPcbaTargets())
        {
            return;
        }

        // A non-Gen4 description that has PCBA targets is skipped without any error.
        if (description instanceof  Gen4FirmwareDescription)
        {
            Gen4FirmwareDescription gen4 = (Gen4FirmwareDescription)description;
    
                for (Gen4ImageMetadata metadata : gen4.getImages())
                {
                    FirmwareVersion version = metadata.getVersion();
                    byte[] data = images.get(metadata.getFile());
                    for (PcbaEntry entry : metadata.getPcbas())
                    {
                        try
                        {
                            // The image file name is passed as firmwareName, so that column holds
                            // the image file rather than a firmware display name.
                            consumer.accept(entry, metadata.getFile(), metadata.getFwType(), version.toString(), data);
                        }
                        catch (SQLException e)
                        {
                            // Wraps the SQLException so the loop stops at the first failing entry.
                            throw new FirmwareException(e.getMessage(), e);
                        }
                    }
                }
   
        }
    }
    
    /**
     * Reads each column by name and parses the stored version text back through
     * FirmwareVersion.of.
     */
    private static FirmwarePcba mapResultSetToFirmwarePcba(ResultSet rs) throws SQLException
    {
        FirmwarePcba pcba = new FirmwarePcba();
    
        pcba.setId(rs.getLong("id"));
        pcba.setFirmwareId(rs.getInt("firmwareId"));
        pcba.setFirmwareName(rs.getString("firmwareName"));
        pcba.setFirmwareType(rs.getString("firmwareType"));
        pcba.setFirmwareVersion(FirmwareVersion.of(rs.getString("firmwareVersion")));
        pcba.setPcbaPartNumber(rs.getString("pcbaPartNumber"));
        pcba.setPcbaRevision(rs.getString("pcbaRevision"));
        pcba.setData(rs.getBytes("firmwareImage"));
    
        return pcba;
    }

    /**
     * Binds firmwareId and pulls the part number and revision from the entry, reordering the
     * arguments to fit the single-row save signature.
     */
    private static PcbaEntryConsumer save(int firmwareId)
    {
        return (PcbaEntry entry, String firmwareName, String fwType, String fwVersion, byte[]data) -> FirmwarePcbaDao.save(firmwareId, firmwareName, entry.getPartNumber(), entry.getRevision(), fwType, fwVersion, data);
    }

    private static PcbaEntryConsumer update(int firmwareId)
    {
        return (PcbaEntry entry, String firmwareName, String fwType, String fwVersion, byte[]data) -> FirmwarePcbaDao.update(firmwareId, firmwareName, entry.getPartNumber(), entry.getRevision(), fwType, fwVersion, data);
    }

    /**
     * A custom interface is needed because the java.util.function types cannot throw the checked
     * SQLException.
     */
    @FunctionalInterface
    private interface PcbaEntryConsumer
    {
        void accept(PcbaEntry entry, String firmwareName, String fwType, String fwVersion, byte[]data) throws SQLException;
    }
}
