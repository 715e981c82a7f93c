package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.data.cervello.CervelloRSKDBReader;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.DatFileDataReader;
import com.jalrivio.ruskin.data.filereaders.EasyParseBinaryZipReader;
import com.jalrivio.ruskin.data.filereaders.HexFileDataReader;
import com.jalrivio.ruskin.data.filereaders.IRBRFileDataReader;
import com.jalrivio.ruskin.data.filereaders.JSONFileDataReader;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.filereaders.SkinnyRSKDBReader;
import com.jalrivio.ruskin.data.gen4.binary.Gen4BinaryZipReader;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2BinaryDataReader;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseRSKDBReader;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Thread to open RBR files in the background
 */
public class OpenFileJob implements IRunnableWithProgress {
	
	private static final Logger LOG = Logger.getLogger(OpenFileJob.class);	
	private ProgressMonitorDialog progressMonitor;
	private String path;
	private boolean storeName;
	private final DownloadProperties properties;
	
	
	/**
	 * Constructs a task to open an RBR file
	 * @param progressMonitor the dialog closed once opening is done
	 * @param path is the path to the file to be opened
	 * @param storeInRecentFiles indicates if the file should be saved to the recent files list
	 * @param properties external properties passed into the reader
	 */
	public OpenFileJob(ProgressMonitorDialog progressMonitor, String path, boolean storeInRecentFiles, DownloadProperties properties) {
		this.progressMonitor = progressMonitor;		
		this.path = path;
		this.storeName = storeInRecentFiles;
		this.properties = properties;
	}

	/**
	 * Handles an exception being thrown when opening a file
	 * @param path the file that failed to open
	 * @param e the exception thrown
	 */
	public void handleFileOpenError(String path, Exception e) {
		LOG.error(String.format("Failed to open file %s : ", path), e);
		MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), Messages.LoadFileAction_DIALOG_ERROR_TITLE, 
				Messages.LoadFileAction_DIALOG_ERROR_MSG + " " + e.getMessage());
	}
	
	@Override
	public void run(IProgressMonitor monitor) {
		// The total is unknown because the reader reports progress through a SubMonitor of 100
		// units created in openFile.
		monitor.beginTask(Messages.LoadFileAction_OPENING_FILE + path, IProgressMonitor.UNKNOWN);
		try {
			this.openFile(monitor, path, storeName, properties);
		} catch (RBRFileException e) {
			handleFileOpenError(path, e);
		}		
		// The dialog is closed even when opening failed, since only RBRFileException is caught
		// here and openFile reports its own errors.
		progressMonitor.close();
	}

	private String findDelimiter(String filename) {
		// The backslash is doubled twice because split takes a regular expression; forward slash
		// is preferred whenever the name contains one.
		return filename.contains("/") ? "/" : "\\\\";
	}
	
	private IRBRFileDataReader getBinaryZipReader(File f) throws IOException, RBRFileException {
		return isEasyParseZipFile(f) 
				? new EasyParseBinaryZipReader(f) 
				: new Gen4BinaryZipReader(f);
	}
	
	
	private IRBRFileDataReader getFileDataReader(File file, DownloadProperties properties)
			throws RBRFileException, ClassNotFoundException, IOException {
		
		IRBRFileDataReader fdr;
		// The extension is lower-cased with the root locale so matching does not depend on the
		// user's language settings.
		String suffix = FileUtilities.getFileExtension(file.getPath().toString()).toLowerCase(Locale.ROOT);
		
		switch (RBRFileTypeID.get(suffix))
		{
			case HEX:
				fdr = new HexFileDataReader(file);
				break;
				
			case DAT:
				fdr = new DatFileDataReader(file);
				break;
				
			case MLHEX:
				fdr = new JSONFileDataReader(file);				
				break;
								
			case RTEXT:				
				// Zip archives are routed here and split further by their contents into EasyParse
				// or Gen4 readers.
				fdr = getBinaryZipReader(file);								
				break;
				
			case RSK:
				fdr = getRSKFileDataReader(file, properties);
				break;
				
			case BIN:
				fdr = new L2BinaryDataReader(file, properties);
				break;

			default:
				// Any extension that RBRFileTypeID does not map to one of the cases above ends
				// here.
				throw new RBRFileException("File must end with .bin, .dat, .hex, .rsk, .zip, or .mlhex!");
		}
		return fdr;
	}

	private IRBRFileDataReader getRSKFileDataReader(File f, DownloadProperties properties) 
			throws FileNotFoundException, RBRFileException {
		
		// Delegate to appropriate implementation.
		if(!Files.exists(f.toPath())) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		
		// A null result is treated like a missing file so the caller shows the file-not-found
		// message.
		RskFile rskFile = RSKDBReader.openSupportedRskFile(f.getAbsolutePath());
		if(rskFile == null) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		
		DBInfo info = rskFile.selectDBInfo();
		RSKDBReader reader;
		
		switch (info.getType()) {
			case SKINNY:   reader = new SkinnyRSKDBReader(f);				break;
			case CERVELLO: reader = new CervelloRSKDBReader(f); 			break;
			case EASYPARSE: reader = new EasyParseRSKDBReader(f); 			break;
			// Both EasyParse database types share the same reader.
			case EPDESKTOP:reader = new EasyParseRSKDBReader(f); 			break;
			case LIVE:     reader = new LiveRSKDBReader(f); 				break;
			// Only the generic reader receives the download properties.
			default:       reader = new RSKDBReader(f, properties);			break;
		}
		return reader;
	}
	
	/**
	 * Determines if the file supplied is an EasyParse dataset. It does this 
	 * by iterating through the entries until it finds a data file.
	 * 
	 * @param file the zip file to inspect
	 * @return true if an EasyParse data entry was found
	 * @throws RBRFileException if the zip file could not be read
	 */
	private boolean isEasyParseZipFile(File file) throws RBRFileException {
		try {
			try (ZipFile zipFile = new ZipFile(file)) {
				Enumeration<?> e = zipFile.entries();
				while(e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					String name = entry.getName();
					
					String delimeter = findDelimiter(name);
					
					String[] parts = name.split(delimeter);										
					// Only entries exactly one folder deep count, e.g. "set/data.txt" splits into
					// two parts and matches, while "data.txt" or "a/b/data.txt" do not.
					if(parts.length == 2 && parts[1].contains("data")) {
						LOG.info("EasyParse dataset detected, processing zip...");
						zipFile.close();
						return true;
					}
				}
				zipFile.close();
				return false;
			} 
		} catch (Exception e) {
			// Any failure while reading the zip, including a file that is not a zip, is reported
			// as an RBRFileException with the cause's message only.
			throw new RBRFileException("Issue parsing zip file: " + e.getMessage());
		}
	}
	
	/**
	 * Opens the RBR file in the progress monitor specified at construction time
	 * @param monitor the monitor reporting progress
	 * @param path the file to open
	 * @param storeName indicates if the file should be saved to the recent files list
	 * @param properties external properties passed in to the reader
	 * @throws RBRFileException 
	 */
	private void openFile(IProgressMonitor monitor, String path, boolean storeName, DownloadProperties properties) throws RBRFileException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// A file held by a live fetch or stream is refused before any reader is built, and the
		// notice is shown asynchronously because this runs off the UI thread.
		if(DatasetRegistry.isLiveDatasetAlreadyOpen(path)) {
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(
						PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						"File in Use", String.format(
								"The file '%s' is currently being used for fetched/streamed data and may not be opened until the fetch/stream operation is stopped.", 
								path));
			});
			return;
		}
		
		File file = new File(path);
		try {
			IRBRFileDataReader fdr = getFileDataReader(file, properties);
			// Usage is recorded and the recent-files list updated only after the reader finished
			// without throwing.
			fdr.run(progress);
			trackFileUsage(fdr, file);			
			if(storeName) {
				RecentFileUtility.updateRecentFiles(path);
			}
		} catch (FileNotFoundException ex){		
			// The registry entry is released on failure so the same path can be opened again.
			DatasetRegistry.releaseFileIfNotOpen(file.getAbsolutePath());
			Display.getDefault().asyncExec(() -> {
				FileUtilities.showFileNotFoundErrorMessage(file.getAbsolutePath());
    		});
			return;
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			DatasetRegistry.releaseFileIfNotOpen(file.getAbsolutePath());
			Display.getDefault().asyncExec(() -> {
				Dialog dialog = new FileOpenErrorDialog(
						PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
						path,
						e.getMessage());
				dialog.open();
	    	});
		}
	}

	private void trackFileUsage(IRBRFileDataReader fdr, File file) {
		RuskinInstrumentUsageManager.createDatasetUsageEvent(fdr, file);
	}
}
