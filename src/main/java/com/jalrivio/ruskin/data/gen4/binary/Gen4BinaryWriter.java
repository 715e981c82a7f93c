/*
 * Static helpers shared by the export writers: one makes a fresh output folder, the others dump
 * chunk bytes from an RSK file into a single file.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

public class Gen4BinaryWriter {

    /**
     * Returns the path of a newly made folder whose name comes from FilenameUtils' unique-name
     * lookup inside path.
     */
    protected static String createWorkingDirectory(final String path, final String folderName) throws ExportException {
        final var newDirectoryPath = FilenameUtils.getFirstUniqueFilename(path, folderName);
        final var newDirectory = new File(newDirectoryPath.toString());
        // mkdirs returns false both when creation fails and when the directory already exists, so
        // both cases throw.
        final var created = newDirectory.mkdirs();

        if (!created) {
            throw new ExportException(String.format("Error creating new directory at: %s, with name: %s", path, folderName));
        }

        return newDirectory.getPath();
    }

    /**
     * Loads each chunk by id one at a time and writes its bytes in list order, so the file is
     * their plain concatenation. FileOutputStream truncates any existing file, and an empty list
     * leaves a zero-length file.
     */
    protected static void write(final List<Integer> chunkIds, final Path filePath, final RskFileManager rsk) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(filePath.toString())) {
            for (Integer chunkId : chunkIds) {
                final ChunkData chunk = rsk.selectChunk(chunkId);
                final byte[] data = chunk.getData();
                outputStream.write(data);
            }
        }
    }

    /**
     * Writes the bytes of one chunk already in memory to the file, replacing any earlier contents.
     */
    protected static void writeChunk(final ChunkData chunk, final Path filePath, final RskFileManager rsk) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(filePath.toString())) {
            final byte[] data = chunk.getData();
            outputStream.write(data);
        }
    }
}
