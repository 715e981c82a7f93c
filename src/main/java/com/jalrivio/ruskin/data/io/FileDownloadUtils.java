package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.dialogs.OpenExistingFileDialog;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Utility class for handling file naming, checking, and naming for the file
 * downloads.
 */
public class FileDownloadUtils {
	private static final Logger LOG = Logger.getLogger(FileDownloadUtils.class);
	
	/**
	 * Decides whether the download goes ahead: returns false when the user cancels, opens the
	 * existing file instead, or dismisses a save dialog. Assumes at least one dataset and a
	 * non-null append target.
	 */
	public static boolean appendToFileOrDownloadNew(DownloadProperties properties,
	                                              boolean hasMultipleDatasets) {
		
		boolean chooseToDownload = true;
		// Equal byte counts mean the existing file already holds everything the instrument has, so
		// there is nothing to append.
		if (properties.getDatasets().get(0).getByteCount() == properties.getAppendToFile()
		                .getFileDataSize()) {
			if (hasMultipleDatasets) {
				// With several datasets no dialog is shown; the append target is dropped and the
				// download proceeds into a new file.
				properties.setAppendToFile(null);
			} else {
				chooseToDownload = getUserResponseToDownloadNew(properties);
			}
		} else {
			chooseToDownload = getUserResponseToAppendToFile(properties);
		}
		return chooseToDownload;
	}
	
	/**
	 * Builds a suggested filename for a dataset, using the label,
	 * the suggested filename suffix from download properties, and the .rsk extension.
	 *
	 * @param dataset the dataset to generate a filename for
	 * @param properties the download properties containing the suffix
	 * @return the suggested filename for the dataset
	 */
	public static String buildSuggestedFilename(Dataset dataset, DownloadProperties properties) {
		// A file name already set on the properties wins over the generated label-plus-suffix
		// name.
		var existingFileName = properties.getFileName();
		if (existingFileName != null && !existingFileName.isEmpty()) {
			return existingFileName;
		}
		// Example: label "ABC" with suffix "_x" gives "ABC_x.rsk".
		return String.format("%s%s.rsk", dataset.getLabel(), properties.getSuggestedFilenameSuffix());
	}
	
	/**
	 * Scans a directory for .rsk files whose deployment hash matches the given hash.
	 * Returns the first matching file's path and sample count, or null if none found.
	 *
	 * @param instrumentSerialNumber the serial number (as formatted string) to filter files by
	 * @param deploymentHash the deployment thumbprint to match against
	 * @return an ExistingDownload record with path and sampleCount, or null
	 */
	public static ExistingDownload findExistingDownloadByHash(String instrumentSerialNumber, int deploymentHash) {
		// A zero hash or a missing serial is treated as "no match", so no directory scan happens.
		if (instrumentSerialNumber == null || instrumentSerialNumber.isEmpty() || deploymentHash == 0) {
			return null;
		}
		
		var prefix = instrumentSerialNumber + "_";
		var dir = new File(RBRPreferences.getDataStoreDirectory());
		// listFiles returns null when the directory is missing or unreadable; that case is handled
		// below.
		var rskFiles = dir.listFiles((d, name) -> 
			name.startsWith(prefix) && name.endsWith(".rsk"));
		
		if (rskFiles == null) {
			return null;
		}
		
		// The first file whose hash matches wins; the listing order comes from the file system and
		// is not sorted.
		for (var file : rskFiles) {
			var absolutePath = file.getAbsolutePath();
			var result = readIfDeploymentHashMatches(absolutePath, deploymentHash,
					rskFile -> new ExistingDownload(absolutePath, rskFile.getSampleCount(1)));
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Get the download properties for a Gen2/Gen3 dataset.
	 *
	 * @param serial        The serial number
	 * @param defaultDLProp Default download properties
	 * @param dataset       Dataset to download
	 * @return Download properties
	 */
	public static DownloadProperties getDownloadProperties(String serial,
	                                                       DownloadProperties defaultDLProp,
	                                                       Dataset dataset) {
		// Works on a copy so the default properties passed in are never modified.
		var properties = defaultDLProp.copyOf();
		
		properties.getDatasets().add(dataset);
		// Picks a name not already in the data store directory, so an existing file is not
		// overwritten.
		resolveAndApplyFilePath(properties, dataset, RBRPreferences.getDataStoreDirectory());
		properties.setNumberOfBytesToDownload(dataset.getByteCount());
		
		return properties;
	}
	
	/**
	 * Creates a Gen4DownloadProperties object.  Depending on the RBR role, and if auto-append download
	 * is set, and if a file save dialog is needed to get the file name, sets up the download properties
	 * for that preferred case.
	 *
	 * @param serial             Serial number
	 * @param downloadProperties The default download properties
	 * @param datasets           List of datasets
	 * @return The download properties
	 */
	public static Gen4DownloadProperties getGen4DownloadProperties(String serial,
	                                                               Gen4DownloadProperties downloadProperties,
	                                                               List<Dataset> datasets) {
		var properties = downloadProperties.copyOf();
		properties.setFilePath(RBRPreferences.getDataStoreDirectory());
		
		// scan directories only if the auto-append option is set
		if (RBRPreferences.isAutoAppendDownload()) {
			// Clears earlier results so matches from a previous scan do not carry over.
			properties.getAppendableDatasetsMap().clear();
			datasets.forEach(d -> scanForAppendableFile(properties, d));
		}
		
		// Only the factory role may get a save dialog; other roles always keep the data store
		// directory.
		if (RuntimeOptions.hasFactoryRole()) {
			if (requiresFileSaveDialog(properties, datasets)) {
				if (datasets.size() == 1) {
					var suggestedFilePath =
							FilenameUtils.getFirstUniqueFilename(RBRPreferences.getDataStoreDirectory(),
									buildSuggestedFilename(datasets.get(0), properties));
					
					var selectedFilePath =
							FileUtilities.savePathAsDialogNoOverwrite(RBRFileTypeID.RSK, suggestedFilePath);
					// A cancelled dialog leaves a null file path on the properties.
					properties.setFilePath(selectedFilePath);
					if (selectedFilePath != null && selectedFilePath.getParent() != null) {
						updateDirectoryPreference(selectedFilePath.getParent().toString());
					}
				} else {
					// select directory only
					var folderPath = FileUtilities.getFolderNameDialogPrompt(RBRPreferences.getDataStoreDirectory());
					properties.setFilePath(folderPath);
					updateDirectoryPreference(folderPath);
				}
				
				// The chosen directory may differ from the one scanned above, so the scan is
				// repeated against the new path.
				if (RBRPreferences.isAutoAppendDownload()) {
					properties.getAppendableDatasetsMap().clear();
					datasets.forEach(d -> scanForAppendableFile(properties, d));
				}
			}
		}
		
		// Datasets are added last, after the file path and appendable files are settled.
		datasets.forEach(properties::addDataset);
		return properties;
	}
	
	public static void resolveAndApplyFilePath(DownloadProperties properties,
			Dataset dataset, String directory) {
		Path resolved = FilenameUtils.getFirstUniqueFilename(directory,
				buildSuggestedFilename(dataset, properties));
		properties.setFilePath(resolved.toString());
		properties.setFileName(resolved.getFileName().toString());
	}
	
	/**
	 * Scan the given directory for file to append to. If one is found, keep track of this matching file
	 * for this dataset. This helps in determining whether we need to ask for a directory name from the
	 * user.
	 *
	 * @param downloadProperties The Gen4 dataset download properties
	 * @param dataset            Dataset to look for a matching files with
	 */
	public static void scanForAppendableFile(Gen4DownloadProperties downloadProperties, Dataset dataset) {
		// avoid scanning again if we have already done this step
		String namePrefix = buildSuggestedFilename(dataset, downloadProperties);
		// The generated name is the map key, so a dataset that was already matched is not
		// reopened.
		if (downloadProperties.containsAppendableFile(namePrefix)) {
			return;
		}
		
		String path = downloadProperties.getFilePath() != null
				? downloadProperties.getFilePath()
				: RBRPreferences.getDataStoreDirectory();
		
		// Adds the extension only if missing, so a name taken from the properties that already
		// ends in .rsk is not doubled.
		var namePrefix2 = namePrefix.endsWith(".rsk") ? namePrefix : namePrefix + ".rsk";
		var dataFile = Paths.get(path, namePrefix2).toString();
		AppendToFile data = readIfDeploymentHashMatches(dataFile,
				dataset.getDeploymentThumbprint(),
				rskFile -> FileUtilities.createAppendToFile(dataFile, rskFile, false));
		if (data != null) {
			downloadProperties.putAppendableFile(namePrefix, data);
		}
	}
	
	/**
	 * Unless auto-append is on, an incremental download asks whether to append or start a new
	 * file; a non-incremental one always keeps the current append target.
	 */
	private static boolean getUserResponseToAppendToFile(DownloadProperties properties) {
		boolean chooseToDownload = true;
		if (properties.isIncremental()) {
			if (!RBRPreferences.isAutoAppendDownload()) {
				AppendDownloadDialog adboxDlg = new AppendDownloadDialog(properties.getAppendToFile()
						.getFile());
				int returnCode = adboxDlg.open();
				if (isDownloadToNewFile(returnCode)) {
					chooseToDownload = true;
					properties.setAppendToFile(null);
					String fullfilename = FileUtilities.saveAsDialogNoOverwrite(RBRFileTypeID.RSK,
							properties.getFileName(),
							RBRPreferences.getDataStoreDirectory());
					if (fullfilename == null) {
						chooseToDownload = false;
						properties.setFilePath((String) null);
					} else {
						properties.setFilePath(fullfilename);
					}
				} else if (isDownloadCancelled(returnCode)) {
					chooseToDownload = false;
					properties.setFilePath((String) null);
				}
			}
		}
		// Whatever append target remains (null after choosing a new file) becomes the incremental
		// file.
		properties.setIncrementalFile(properties.getAppendToFile());
		return chooseToDownload;
	}
	
	private static boolean getUserResponseToDownloadNew(DownloadProperties properties) {
		boolean chooseToDownload;
		OpenExistingFileDialog adboxDlg = new OpenExistingFileDialog(properties);
		int returnCode = adboxDlg.open();
		
		if (isOpenExisting(returnCode)) {
			LoadFileAction lfa = new LoadFileAction();
			chooseToDownload = false;
			// The existing file is opened instead of downloading, so false is returned.
			lfa.openFileAsync(properties.getAppendToFile().getPath(), true);
		} else if (isDownloadToNewFile(returnCode)) {
			chooseToDownload = true;
			properties.setAppendToFile(null);
			String fullfilename =
					FileUtilities.saveAsDialog(RBRFileTypeID.RSK, properties.getFileName(),
							RBRPreferences.getDataStoreDirectory());
			if (fullfilename == null) {
				chooseToDownload = false;
				properties.setFilePath((String) null);
			} else {
				properties.setFilePath(fullfilename);
			}
		} else {
			chooseToDownload = false;
			properties.setFilePath((String) null);
		}
		return chooseToDownload;
	}
	
	/**
	 * Any code other than 0, 1, -1 or 2 falls through both checks in the append dialog and keeps
	 * appending.
	 */
	private static boolean isDownloadCancelled(int returnCode) {
		// dialog return codes: 1 and -1 mean the download was cancelled
		if (returnCode == 1 || returnCode == -1) {
			return true;
		}
		return false;
	}
	
	private static boolean isDownloadToNewFile(int returnCode) {
		if (returnCode == 2) {
			return true;
		}
		return false;
	}
	
	private static boolean isOpenExisting(int returnCode) {
		if (returnCode == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens an RSK file, reads its deployment hash, and if it matches the given hash,
	 * applies the onMatch function and returns the result. Handles connection lifecycle:
	 * if the connection was already open before, it is left open; otherwise it is closed.
	 *
	 * @param path the file path to read
	 * @param expectedDeploymentHash the hash to match against
	 * @param onMatch function to apply when the hash matches
	 * @return the result of onMatch, or null if the hash doesn't match or an exception occurs
	 */
	@SuppressWarnings("resource")
	private static <T> T readIfDeploymentHashMatches(String path, int expectedDeploymentHash,
			Function<RskFile, T> onMatch) {
		// A connection that was open before this call belongs to someone else and must stay open.
		var hadConnection = ConnectionManager.hasConnection(path);
		try {
			var rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(path);
			try {
				// Dataset 1 is the only one whose hash is compared.
				if (rskFile.getDeploymentHash(1) == expectedDeploymentHash) {
					return onMatch.apply(rskFile);
				}
			} finally {
				if (!hadConnection) {
					rskFile.close();
				}
			}
		} catch (Exception e) {
			// Unreadable files are skipped quietly at debug level and count as no match.
			LOG.debug("Could not read RSK at " + path + ": " + e.getMessage());
		}
		return null;
	}
	
	private static boolean requiresFileSaveDialog(Gen4DownloadProperties properties,
				List<Dataset> datasets) {
		// check if we are in auto-append download mode and if we have a matching file for every dataset
		if (!RBRPreferences.isAutoAppendDownload()) {
			// Without auto-append there is never a file to append to, so a name must always be
			// asked for.
			return true;
		}
		
		for (var d : datasets) {
			var name = buildSuggestedFilename(d, properties);
			if (properties.getAppendableFile(name) == null) {
				return true;
			}
		}
		return false;
	}
	
	private static void updateDirectoryPreference(String newDirectory) {
		// The preference is written only when the directory actually changes; null is ignored.
		if (newDirectory != null && !newDirectory.equals(RBRPreferences.getDataStoreDirectory())) {
			RBRPreferences.setDataStoreDirectory(newDirectory);
		}
	}
}
