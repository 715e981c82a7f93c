package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class for downloading a file in the "binary_zip" format.
 * This format exports the legacy chunk data from the rsk file,
 * in the same binary format, into a folder named after the rsk file,
 * with files:
 * 
 * * data
 * * meta
 * * events
 * 
 * The folder is then zipped and the working directory removed.
 */
public class EasyParseBinaryZipWriter implements IRBRRunnableWithProgress {

	private static final Logger LOG = Logger.getLogger(EasyParseBinaryZipWriter.class);
	
	private final String source;
	private final String target;
	
	/**
	 * Constructor
	 * @param fromDBName RSK file to be exported
	 * @param toFilePath zip file to export to, 
	 *    (well, in this case, we remove the extension), and use that name
	 *    for the temp folder, that then gets compressed
	 */
	public EasyParseBinaryZipWriter(String fromDBName, String toFilePath) {
		this.source = fromDBName;
		this.target = toFilePath;
	}
	
	@Override
	public void run() {
		
		// open export database
		try {
			RskFileManager rskManager = RskFileManager.open(source);
			
			// Make temp directory for export content
			String subject = target;
			// The working folder sits beside the target and is named after it without extension; a
			// unique name is chosen so an existing folder is not reused.
			String tmpDirPath = createWorkingDirectory(Paths.get(subject).getParent().toString(),
					FileUtilities.stripExtension(Paths.get(subject).getFileName().toString()));
			// Inside it a folder named after the full rsk file name, so the zip unpacks into that
			// folder.
			String topLevel = createTopLevelFolder(tmpDirPath, Paths.get(source).getFileName().toString());
		
			// Create each of the file entries
			export(Paths.get(topLevel, "meta").toString(), 
					rskManager, DownloadDatasetType.META);
			export(Paths.get(topLevel, "data").toString(), 
					rskManager, DownloadDatasetType.DATA);
			export(Paths.get(topLevel, "events").toString(), 
					rskManager, DownloadDatasetType.EVENTS);
			
			// Zip up file and delete temp directory
			FileUtilities.zipAndCleanUp(Path.of(tmpDirPath));
		} catch (IOException e) {
			// Failures, including ExportException from folder creation, are logged and shown to the
			// user, and the working directory may be left behind.
			LOG.error("Issue when exporting EP file: " + e.getMessage());
			UserNotification.warnWithConfirmation(Messages.Gen4BinaryExporter_BINARY_EXPORT_FAILED,
					String.valueOf(e.getMessage()));
		}
	}
	
	private String createTopLevelFolder(String tempDirectory, String dataFileName) throws ExportException {
		File tempFolder = new File(tempDirectory + "/" + dataFileName);
		// mkdir fails if the folder exists or its parent is missing; the message names only the
		// parent directory.
		if (tempFolder.mkdir() == false)
		{
			throw new ExportException("Unable to create top level folder: " + tempDirectory);
		}
		
		return tempFolder.getAbsolutePath();
	}
	
	private void export(
			String toFile, 
			RskFileManager rskManager,
			DownloadDatasetType entry) throws IOException {
		ChunkData cd;
		switch (entry) {
		case DATA:
			cd = rskManager.selectLegacyDownloadChunkData();
			break;
		case EVENTS:
			cd = rskManager.selectLegacyEventChunkData();
			break;
		case META:
			cd = rskManager.selectLegacyMetaChunkData();
			break;
		default:
			cd = null;
			break;
		}
		
		// A missing or empty chunk writes no file, so the zip may lack meta, data or events
		// entries.
		if (cd != null) {
			if (cd.getData().length > 0) {
				write(cd, Paths.get(toFile));
			}
		}
	}
	
	protected static void write(ChunkData cd, Path filePath) throws IOException {
		try (OutputStream os = new FileOutputStream(filePath.toString())) {
			os.write(cd.getData());
		}
	}

	@Override
	public void run(IProgressMonitor arg0) throws InvocationTargetException, InterruptedException {
		// The export runs here, under the progress dialog.
		run();
	}

	@Override
	public void addIOProgressListener(IOProgressListener listener) {
		// do nothing for now
	}

	@Override
	public void fireIOProgress(IOProgressEventType event) {
		// do nothing for now
	}

	@Override
	public void removeIOProgressListener(IOProgressListener listener) {
		// do nothing for now
	}
	
	/**
	 * Create a directory used to contain files we are going to export
	 * inside of our final zip
	 * @param baseDirPath
	 * @param dirName
	 * @return the path of the created directory
	 * @throws ExportException
	 */
	private static String createWorkingDirectory(String baseDirPath, String dirName) throws ExportException {
		// mkdirs creates missing parents as well; false means nothing new was created.
		File baseDir = new File(FilenameUtils.getFirstUniqueFilename(baseDirPath, dirName).toString());
		if (baseDir.mkdirs() == false)
		{
			throw new ExportException(String.format("Error creating new directory at: %s, with name: %s", baseDirPath, dirName));
		}
		
		return baseDir.getPath();
	}

}
