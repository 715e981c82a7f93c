package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.log4j.Logger;

/**
 * Responsible of writing the binary export files for Gen4 meta fields.
 */
public class Gen4BinaryMetaWriter extends Gen4BinaryWriter {

	private static final Logger LOG = Logger.getLogger(Gen4BinaryMetaWriter.class);
	private static final String FILENAME = "meta";

	/**
	 * Write the meta data to an export file.
	 *
	 * @param rsk        The {@link RskFileManager} containing the dataset to be exported.
	 * @param targetPath The target where the file needs to be written.
	 * @param datasetId  The dataset ID that needs to be exported.
	 * @throws ExportException if there is an error exporting the data.
	 */
	public static void write(RskFileManager rsk, String targetPath, int datasetId) throws ExportException {
		final ChunkData chunkData = rsk.selectDownloadHeader(datasetId);

		// An empty or missing header is only logged. Unlike the calibration writer, execution goes
		// on to writeChunk anyway.
		if(chunkData == null || chunkData.getData().length <= 0) {
			LOG.info("No header chunks found for dataset id: " + datasetId);
		}
		try {
			writeChunk(chunkData, Path.of(targetPath, FILENAME), rsk);
		} catch (IOException e) {
			// The cause is dropped and only the dataset id is reported.
			throw new ExportException("Error exporting meta for dataset id: " + datasetId);
		}
	}
}
