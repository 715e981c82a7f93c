package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Responsible of writing the binary export files for Gen4 calibrations.
 */
public class Gen4BinaryCalibrationWriter extends Gen4BinaryWriter {

	private static final Logger LOG = Logger.getLogger(Gen4BinaryCalibrationWriter.class);
	private static final String FILENAME = "calibration";

	/**
	 * Write the first calibration chunk to an export file.
	 *
	 * @param rsk        The {@link RskFileManager} containing the dataset to be exported.
	 * @param targetPath The target where the file needs to be written.
	 * @param datasetId  The dataset ID that needs to be exported.
	 * @throws ExportException if there is an error exporting the data.
	 */
	public static void write(RskFileManager rsk, String targetPath, int datasetId) throws ExportException {
		// Only the first calibration chunk is written, so any later chunks for the dataset are
		// never exported.
		final List<ChunkData> calibrationData = rsk.selectCalibrationChunks(datasetId);

		// An empty chunk list is not an error: no "calibration" file is created and the export
		// goes on with the other writers.
		if (calibrationData.isEmpty()) {
			LOG.info("No calibration chunks found for dataset id: " + datasetId);
			return;
		}
		try {
			final ChunkData chunkData = calibrationData.get(0);
			writeChunk(chunkData, Path.of(targetPath, FILENAME), rsk);
		} catch (IOException e) {
			// The IOException is not chained, so its cause is lost. Only the dataset id reaches
			// the caller.
			throw new ExportException("Error exporting calibration for dataset id: " + datasetId);
		}
	}
}
