/*
 * Writes downloaded bytes either to a plain file or into the `downloads` table of a database file.
 * The constructor makes that choice once, and each override forwards to the chosen stream. The
 * database writer replaces the table when opened and gathers bytes in a 64 KiB buffer. Each
 * buffer-full is inserted as a numbered row with its starting byte offset. Close stores the
 * remainder and closes the connection.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal;

import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class DownloadOutputStream extends OutputStream {
    private OutputStream underlyingStream;

    // writes the downloaded bytes into the `downloads` table of a database file
    private static class RskDownloadOutputStream extends OutputStream {
        /**
         * idx is how full the buffer is; part and bytesWritten are the number and starting offset
         * of the next row to insert.
         */
        private int idx = 0;
        private int part = 1;
        private long bytesWritten = 0;
        private final byte[] buffer = new byte[64 * 1024];
        /**
         * One connection is held for the stream's whole life and closed only in close().
         */
        private final Connection connection;

        public RskDownloadOutputStream(final String filename) throws IOException {
            String datasource = Paths.get(filename).normalize().toAbsolutePath().toString();

            try {
                connection = ConnectionManager.getConnection(datasource);
            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
            // Dropping the table first discards any download rows already in the file before
            // writing begins.
            createRskFile();
        }

        @Override
        public void close() throws IOException {
            // Stores the bytes still buffered before the connection closes; without it the last
            // partial row would be lost.
            flush();
            try {
                connection.close();
            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }

        private void createRskFile() throws IOException {
            try (Statement nonParameterizableStatement = connection.createStatement()) {
                nonParameterizableStatement.executeUpdate("DROP TABLE IF EXISTS `downloads`");
                nonParameterizableStatement.executeUpdate("CREATE TABLE IF NOT EXISTS `downloads`" +
                        "(`deploymentID` INTEGER NOT NULL, `part` INTEGER NOT NULL," +
                        "`offset` INTEGER NOT NULL, `data` BLOB NOT NULL)");
            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }

        @Override
        public void flush() throws IOException {
            // Each call inserts one row even when idx is 0; for example, closing straight after a
            // buffer-full flush adds an empty row.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO `downloads`(`deploymentID`, `part`, `offset`, `data`) " +
                            "VALUES(1, ?, ?, ?)")) {
                statement.setInt(1, part);
                statement.setLong(2, bytesWritten);
                // Every row gets deploymentID 1, and only the first idx bytes are copied, so a
                // partial buffer stores no leftover bytes.
                statement.setBytes(3, Arrays.copyOf(buffer, idx));

                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new IOException(ex.getMessage(), ex);
            }

            // If the insert throws, idx, part and bytesWritten stay unchanged and the bytes remain
            // buffered.
            ++part;
            bytesWritten += idx;
            idx = 0; // clear the buffer.
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int written = 0;
            while (written < len) {
                // Copies as much as fits: with idx 60000 and len 10000, 5536 bytes fill the
                // buffer, which is flushed, and the other 4464 start the next row.
                int n = Math.min(len - written, buffer.length - idx);
                System.arraycopy(b, off + written, buffer, idx, n);
                written += n;
                idx += n;

                if (idx >= buffer.length)
                    flush();
            }
        }

        @Override
        public void write(int b) throws IOException {
            // A full buffer is flushed lazily, just before the next byte, so a buffer filled
            // exactly by this method waits for the next write or close.
            if (idx >= buffer.length)
                flush();

            buffer[idx++] = (byte) (b & 0xFF);
        }
    }

    public DownloadOutputStream(Path path) throws IOException {
        this(path.normalize().toAbsolutePath().toString());
    }

    public DownloadOutputStream(final String filename) throws IOException {
        this(filename, false);
    }

    /* Also makes it possible to write the bytes to an arbitrary file path instead of looking in database for
     * .rsk or in the downloads table.
     */
    public DownloadOutputStream(String filename, boolean forceFile) throws IOException {
        // Unless forceFile is set, a path that ConnectionManager recognises as a database gets
        // download rows; anything else is written as a plain file.
        if (!forceFile && ConnectionManager.isDatabase(filename)) {
            this.underlyingStream = new RskDownloadOutputStream(filename);
        } else {
            this.underlyingStream = new FileOutputStream(filename);
        }
    }

    @Override
    public void close() throws IOException {
        underlyingStream.close();
    }

    /**
     * Copies in 10240-byte reads until is returns -1; it neither flushes this stream nor closes
     * is.
     */
    public void copyFrom(InputStream is) throws IOException {
        byte[] buffer = new byte[10240]; // 10K at a time

        int count;
        while ((count = is.read(buffer)) != -1) {
            this.write(buffer, 0, count);
        }
    }

    @Override
    public void flush() throws IOException {
        underlyingStream.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        underlyingStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        underlyingStream.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        underlyingStream.write(b);
    }
}
