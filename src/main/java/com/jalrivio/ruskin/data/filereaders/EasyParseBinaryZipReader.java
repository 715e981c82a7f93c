/*
 * Converts a zipped binary download into a new .rsk database. The meta, data and events entries
 * are read in that order, and each is split into chunks that are saved to the database as they are
 * read. Once all three are stored, the database is closed and then opened asynchronously by its
 * datasource, so the converted dataset is what gets loaded.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SkinnySQLiteDatasetManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EasyParseBinaryZipReader extends BinaryZipReader {

	/**
	 * Every chunk this reader saves is stored under this one deployment id.
	 */
	private static final int DEPLOYMENT_ID = 1;

	public EasyParseBinaryZipReader(File file) {
		super(file);
	}

	@Override
	public void readData() throws RBRFileException {
		RskFile rsk = getRskFile();
		try (ZipFile zipFile = getZipFile()) {
			String rootFolder = getRootFolder(zipFile);

			ZipEntry meta = getMetaZipEntry(zipFile, rootFolder);
			readChunks(zipFile, meta, DownloadDatasetType.META, rsk.getDatasource(), null, rsk);

			ZipEntry data = getDataZipEntry(zipFile, rootFolder);
			readChunks(zipFile, data, DownloadDatasetType.DATA, rsk.getDatasource(), null, rsk);

			ZipEntry events = getEventsZipEntry(zipFile, rootFolder);
			readChunks(zipFile, events, DownloadDatasetType.EVENTS, rsk.getDatasource(), null, rsk);
		} catch (IOException ex) {
			throw new RBRFileException("Issue reading zip data: " + ex.getMessage());
		}

		rsk.close();
		openFileAsync(rsk.getDatasource());
	}

	/**
	 * Removes ".zip" and appends ".rsk" to build the target name, so "cast.zip" becomes
	 * "cast.rsk". FilenameUtils then picks a unique name for it in the zip's folder before the
	 * database is created there.
	 */
	protected SkinnySQLiteDatasetManager getRskFile() {
		String filename = dataset.getFilename().replace(".zip", "") + ".rsk";
		Path suggestedFilename = FilenameUtils.getFirstUniqueFilename(dataset.getFilePath(), filename);
		return SkinnySQLiteDatasetManager.openNewDatabaseForDownload(suggestedFilename);
	}

	private List<TypedDataChunk> readChunks(ZipFile zipFile, ZipEntry zipEntry, DownloadDatasetType type, String dataset, String scheduleLabel, RskFile rsk) throws IOException {
		List<TypedDataChunk> chunks = new ArrayList<>();
		// A missing entry yields no chunks, and nothing is written to the database for it.
		if (zipEntry == null) {
			return chunks;
		}

		try (InputStream inputStream = zipFile.getInputStream(zipEntry); DataInputStream dataInputStream = new DataInputStream(inputStream)) {
			// Chunk numbers start at 1 and offsets at 0, and the offset grows by each chunk's
			// actual length; with full 68000-byte reads, the second chunk is number 2 at offset
			// 68000.
			int sessionMarker = 1;
			int offset = 0;
			while (inputStream.available() > 0) {
				byte[] bytes = readBytes(dataInputStream, 68000);
				TypedDataChunk chunk = new TypedDataChunk(dataset, scheduleLabel, sessionMarker, offset, bytes, type);
				chunks.add(chunk);
				rsk.saveChunk(chunk, DEPLOYMENT_ID);
				sessionMarker++;
				offset += bytes.length;

				IOProgressEventType readingProgress = IOProgressEventType.READING_PROGRESS;
				// Progress is reported per chunk in whole kibibytes, e.g. 68000 / 1024 = 66.
				readingProgress.setProgress(bytes.length / 1024);
				fireIOProgress(readingProgress);
			}
		}
		return chunks;
	}

}
