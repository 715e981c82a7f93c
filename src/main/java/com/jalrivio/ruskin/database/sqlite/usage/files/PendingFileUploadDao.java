/*
 * Queues files for later upload in the pendingFileUploads table and tracks which ones have been
 * sent. createPendingFileUpload inserts a row with synced left at its default 0. getUnsynched
 * reads back every unsent row as PendingFileUpload records, and setPendingFileUploadsSynched flags
 * the ids of the records passed in, so a caller reads, uploads, then marks. This class never
 * deletes rows, so file bodies stay stored after syncing. Errors are logged and swallowed, and
 * commits happen only when the connection is not in auto-commit mode.
 */
package com.jalrivio.ruskin.database.sqlite.usage.files;

import com.jalrivio.ruskin.data.database.TargetType;
import com.jalrivio.ruskin.data.database.UploadTarget;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PendingFileUploadDao extends RuskinDao {

    /**
     * targetQualifier is the only nullable text column. synced defaults to 0, so every inserted
     * row starts out unsent.
     */
    public static final String SCHEMA_1_7_0_UPDATE =
            """
            CREATE TABLE IF NOT EXISTS pendingFileUploads (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                targetType TEXT NOT NULL,
                targetKey TEXT NOT NULL,
                targetQualifier TEXT,
                fileName TEXT NOT NULL,
                fileBody BLOB NOT NULL,
                synced BOOLEAN DEFAULT 0
            );
            """;

    private static final Logger LOG = Logger.getLogger(PendingFileUploadDao.class);

    // Prevent instantiation
    private PendingFileUploadDao() {}

    /**
     * Returns silently if the target, name or bytes are null. The target's qualifier may still be
     * null, which the nullable column allows.
     */
    public static void createPendingFileUpload(UploadTarget target, String fileName, byte[] bytes) {
        if (target == null || fileName == null || bytes == null) {
            return;
        }

        String sql = "INSERT INTO pendingFileUploads(targetType, targetKey, targetQualifier, fileName, fileBody) VALUES (?, ?, ?, ?, ?)";
        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // Stores the enum constant's name so that getUnsynched can rebuild the value with
            // TargetType.valueOf.
            statement.setString(1, target.type().name());
            statement.setString(2, target.key());
            statement.setString(3, target.qualifier());
            statement.setString(4, fileName);
            statement.setBytes(5, bytes);

            statement.executeUpdate();
            // JDBC commit throws when auto-commit is on, so it is called only when the connection
            // batches changes itself.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (DatabaseException | SQLException e) {
            LOG.error(String.format("Failed to queue file upload [%s -> %s]: %s", fileName, target, e.getMessage()), e);
        }

    }

    /**
     * Builds one record per unsent row. A failure partway through is logged, and the rows already
     * read are still returned.
     */
    public static List<PendingFileUpload> getUnsynched() {
        List<PendingFileUpload> unsynced = new ArrayList<>();

        // Matches rows whose synced flag still holds the default 0 written on insert.
        String sql = "SELECT id, targetType, targetKey, targetQualifier, fileName, fileBody FROM pendingFileUploads WHERE synced=false";
        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                try {
                    UploadTarget target = new UploadTarget(
                            TargetType.valueOf(rs.getString("targetType")),
                            rs.getString("targetKey"),
                            rs.getString("targetQualifier")
                    );
                    unsynced.add(new PendingFileUpload(
                            rs.getInt("id"),
                            target,
                            rs.getString("fileName"),
                            rs.getBytes("fileBody")
                    ));
                } catch (IllegalArgumentException e) {
                    LOG.error("Skipping pending file upload with unknown target type: " + e.getMessage());
                }
            }
        } catch (DatabaseException | SQLException e) {
            LOG.error("Failed to retrieve unsynced file uploads: " + e.getMessage(), e);
        }

        return unsynced;
    }

    public static void setPendingFileUploadsSynched(List<PendingFileUpload> uploads) {
        // A null or empty list is a no-op, which also avoids building an invalid empty IN ()
        // clause.
        if (Objects.isNull(uploads) || uploads.isEmpty()) {
            return;
        }

        // For example, uploads with ids 3, 8 and 12 join to "3,8,12". Because ids are ints, the
        // string holds only digits, minus signs and commas.
        String ids = uploads.stream()
                .map(PendingFileUpload::id)
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        // Marks the whole batch in one statement; ids that are no longer in the table simply match
        // nothing.
        String sql = String.format("UPDATE pendingFileUploads SET synced = true WHERE id IN (%s)", ids);
        try (Connection connection = getSession().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException | DatabaseException e) {
            LOG.error(String.format("Failed to mark file uploads synced: %s", e.getMessage()), e);
        }
    }
}
