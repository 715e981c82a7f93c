/*
 * Writes the dataset metadata as one text entry in the export zip. The text is built by
 * JsonExportCreator from the dataset and the writer's data start and end times.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.log4j.Logger;

/**
 * Class for instantiating an entry in the zipped txt file containing the dataset metadata.
 *
 */
public class MetaDataTextFile extends CreateZipFile implements IExportEntity {

	private final static Logger LOG = Logger.getLogger(MetaDataTextFile.class);
	private static final String FILE_NAME = "metadata";
	private RTextZipFileDataWriter dataWriter;

	public MetaDataTextFile(RTextZipFileDataWriter dataWriter) {
		// Writes through the writer's single ZipOutputStream, so this entry goes into the same
		// archive as the other export entities.
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
	}

	@Override
	public void create(int datasetId) {
		try {
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_HEADER);
			// The cast relies on the writer, which runs its entities only after it has checked
			// that the dataset is an RSKDataset.
			JsonExportCreator metadata = new JsonExportCreator((RSKDataset)dataWriter.getDataset(), dataWriter.getDataStart(), dataWriter.getDataEnd());

			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);

			/** Write out the data into the zipped file. */
			write(metadata.getString());

			closeZipEntry();
		} catch (IOException e) {
			LOG.error("ERROR in creating MetaDataFile : " + e.getMessage());
			// The failure is logged, then rethrown unchecked because this create declares no
			// checked exceptions.
			throw new UncheckedIOException(e);
		}
	}
}
