/*
 * Presents a dataset's downloaded bytes as one InputStream. The source is either a plain file or,
 * when the path is a database, the download rows of the highest-numbered dataset or deployment.
 * The public wrapper picks the source once in its constructor, and each override forwards to it.
 * The database reader sums the row lengths up front and caches each row's starting offset. It then
 * keeps one row's bytes in memory, fetching another row by number whenever the position moves
 * outside it.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal;

import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DownloadInputStream extends InputStream {
    /**
     * Set once by the constructor to the database reader or a FileInputStream, so mark support and
     * end-of-stream behaviour are whatever that stream provides.
     */
    private final InputStream underlyingStream;

    // reads the downloaded bytes stored in the download table of a database file
    private static class RskDownloadInputStream extends InputStream {
        /**
         * parts and offsets are parallel lists filled in result-set order: entry k holds a row's
         * part number and the summed length of all earlier rows, e.g. two rows of 65536 bytes give
         * offsets 0 and 65536.
         */
        private final List<Integer> parts = new ArrayList<Integer>();
        private final List<Integer> offsets = new ArrayList<Integer>();
        private final String datasource;
        /**
         * Position saved by mark(); readlimit is not needed, because reset only moves the position
         * and the row is fetched again from the database.
         */
        private long mark = -1;
        /**
         * Absolute byte position across the concatenated rows; read, skip and reset move it, and
         * the buffer is reloaded lazily to cover it.
         */
        private long totalDataIndex = 0;
        /**
         * Starts at Integer.MAX_VALUE with an empty buffer, so the first loadDataInRange sees
         * position 0 as outside the buffer and fetches the first row.
         */
        private long bufferStartOffset = Integer.MAX_VALUE;
        private long totalDataLength = 0;
        /**
         * Holds the bytes of a single row, covering positions bufferStartOffset up to
         * bufferStartOffset + buffer.length - 1.
         */
        private byte[] buffer = new byte[0];
        private final IDBVersion dbVersion;

        public RskDownloadInputStream(String filename) throws IOException {
            // The normalized absolute path is the key passed to ConnectionManager for every query.
            datasource = Paths.get(filename).normalize().toAbsolutePath().toString();

            // Existence is checked on the path as given, without following a symbolic link.
            if (!Files.exists(Paths.get(filename), LinkOption.NOFOLLOW_LINKS))
                throw new FileNotFoundException("Could not open " + filename + " for input.");

            // The schema version picks between the two table layouts in each SQL builder, so it
            // must be read before any query runs.
            dbVersion = SQLiteDatasetManager.getDbInfo(filename).getVersion();
            totalDataLength = getLength();

            // Must run before loadDataInRange, which locates rows by searching offsets.
            buildOffsetCache();

            // load in the first segment.
            loadDataInRange();
        }

        @Override
        public int available() throws IOException {
            // Counts the bytes remaining across all rows, not just in the buffer, narrowed to int.
            return (int) (totalDataLength - totalDataIndex);
        }

        private void buildOffsetCache() throws IOException {
            int offset = 0;
            
            String sql = getSelectPartsSql(dbVersion);

            // Each query opens its own connection, and try-with-resources closes it.
            try (Connection connection = ConnectionManager.getConnection(datasource);
                 PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet rs = statement.executeQuery()) {

                while (rs.next()) {
                    parts.add(rs.getInt("part"));
                    offsets.add(offset);
                    offset += rs.getInt("length");
                }

            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }

        private String getSelectPartsSql(IDBVersion dbVersion) {
            String sql = null;

            if (dbVersion.isEarlierThan(DBVersion.V_3_0_0)) {
                // LENGTH(HEX(data)) / 2 gives the blob's byte count, as the hex text has two
                // characters per byte; rows come ordered by part.
                sql = "SELECT `part`, LENGTH(HEX(`data`)) / 2 as `length` FROM `downloads` WHERE deploymentID = (SELECT MAX(deploymentID) FROM deployments) ORDER BY `part`";
            } else {
                // Here the row id serves as the part number, and rows are taken in the order the
                // query returns them.
                sql = "SELECT id as part, LENGTH(data) as length FROM download WHERE datasetId = (SELECT MAX(id) FROM dataset)";
            }
            return sql;
        }

        private long getLength() throws IOException {
            String sql = getLengthSql(dbVersion);

            try (Connection connection = ConnectionManager.getConnection(datasource);
                 PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet rs = statement.executeQuery()) {

                if (rs.next()) {
                    // getLong returns 0 for the SQL NULL that SUM gives when no rows match, so an
                    // empty dataset has length 0 and reads return -1 at once.
                    return rs.getLong(1);
                }
                return 0;
            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }

        private String getLengthSql(IDBVersion dbVersion) {
            String sql;
            if (dbVersion.isEarlierThan(DBVersion.V_3_0_0)) {
                sql = "SELECT SUM(LENGTH(HEX(`data`))/2) as total FROM `downloads` WHERE deploymentID = (SELECT MAX(deploymentID) FROM deployments)";
            } else {
                sql = "SELECT SUM(LENGTH(data)) as total FROM download WHERE datasetId = (SELECT MAX(id) FROM dataset)";
            }
            return sql;
        }

        private int getNumberOfBytesLeftInBuffer() {
            // Valid only after loadDataInRange has made the buffer cover the current position.
            return (int) (buffer.length - (totalDataIndex - bufferStartOffset));
        }

        private void loadDataInRange() throws IOException {
            // Refetches only when the position lies outside the buffered row, so sequential
            // reading queries the database once per row.
            if (totalDataIndex < bufferStartOffset || (totalDataIndex - bufferStartOffset) >= buffer.length) {
                String sql = getLoadDataSql(dbVersion);

                // With no rows, i starts above offsets.size(), so the check below returns and the
                // buffer stays empty.
                int i = 1;
                while (i <= offsets.size()) {
                    // Stops at the first offset past the position; the row before it holds the
                    // position. With offsets 0, 65536 and 131072 and position 70000, i stops at 2,
                    // loading row 1 from offset 65536.
                    if (i == offsets.size() || offsets.get(i) > totalDataIndex) {
                        break;
                    }
                    ++i;
                }

                // no parts to load
                if (i > offsets.size())
                    return;

                bufferStartOffset = offsets.get(i - 1);
                final int part = parts.get(i - 1);

                try (Connection connection = ConnectionManager.getConnection(datasource);
                     PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, part);
                    try (ResultSet rs = statement.executeQuery()) {
                        if (rs.next()) {
                            buffer = rs.getBytes("data");
                        }
                    }
                } catch (SQLException ex) {
                    throw new IOException(ex.getMessage(), ex);
                }
            }
        }

        private String getLoadDataSql(IDBVersion dbVersion) {
            String sql;
            if (dbVersion.isEarlierThan(DBVersion.V_3_0_0)) {
                sql = "SELECT `data` FROM `downloads` WHERE `part` = ? AND deploymentID = (SELECT MAX(deploymentID) FROM deployments)";
            } else {
                sql = "SELECT data FROM download WHERE id = ? AND datasetId = (SELECT MAX(id) FROM dataset)";
            }
            return sql;
        }

        @Override
        public synchronized void mark(int readlimit) {
            mark = totalDataIndex;
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public int read() throws IOException {
            // A position equal to the length is normal end of data; only a position beyond it
            // raises EOFException.
            if (totalDataIndex == totalDataLength)
                return -1;

            if (totalDataIndex > totalDataLength)
                throw new EOFException("Attempted to read past the end of the file.");

            loadDataInRange();
            int idx = (int) (totalDataIndex - bufferStartOffset);
            ++totalDataIndex;
            // Masks to 0..255, so a byte 0xFF reads as 255 rather than -1, which would signal end
            // of stream.
            return buffer[idx] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Returns -1 only at end of data; before the end, len 0 skips the loop and returns 0.
            if (totalDataIndex >= totalDataLength)
                return -1;

            int read = 0;
            // Each pass copies from one row, then loads the next: 100 bytes from position 65500
            // with 65536-byte rows takes 36 bytes, then 64 from the following row.
            while (read < len && totalDataIndex < totalDataLength) {
                loadDataInRange();
                int bytesLeftInBuffer = getNumberOfBytesLeftInBuffer();
                int n = Math.min(len - read, bytesLeftInBuffer); // limit the amount to what was requested.

                // buffer.length - bytesLeftInBuffer equals the position's offset inside the
                // current row.
                System.arraycopy(buffer, buffer.length - bytesLeftInBuffer, b, off + read, n);
                read += n;
                totalDataIndex += n;
            }
            return read;
        }

        @Override
        public synchronized void reset() throws IOException {
            // Only moves the position; the matching row is fetched by the next read.
            totalDataIndex = mark;
        }

        @Override
        public long skip(long n) throws IOException {
            if (n <= 0)
                return 0;

            // Clamped to the bytes remaining, so skipping too far stops exactly at totalDataLength
            // and later reads return -1.
            long total = Math.min(n, totalDataLength - totalDataIndex);
            totalDataIndex += total;
            return total;
        }
    }

    public DownloadInputStream(Path path) throws IOException {
        this(path.normalize().toAbsolutePath().toString());
    }

    public DownloadInputStream(String filename) throws IOException {
        this(filename, false);
    }

    /* Also makes it possible to read the bytes from an arbitrary file path instead of looking in database for
     * .rsk or in the downloads table.
     */
    public DownloadInputStream(String filename, boolean forceFile) throws IOException {
        // Unless forceFile is set, a path that ConnectionManager recognises as a database is read
        // through its download rows; anything else is read as a plain file.
        if (!forceFile && ConnectionManager.isDatabase(filename)) {
            this.underlyingStream = new RskDownloadInputStream(filename);
        } else {
            this.underlyingStream = new FileInputStream(filename);
        }
    }

    @Override
    public int available() throws IOException {
        return underlyingStream.available();
    }

    @Override
    public void close() throws IOException {
        underlyingStream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        underlyingStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return underlyingStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return underlyingStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return underlyingStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return underlyingStream.read(b, off, len);
    }

    @Override
    public synchronized void reset() throws IOException {
        underlyingStream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return underlyingStream.skip(n);
    }
}
