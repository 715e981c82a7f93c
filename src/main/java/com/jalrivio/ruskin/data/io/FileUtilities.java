package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.ZipUtils;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DatasetHash;
import com.jalrivio.ruskin.data.filewriters.EasyParseBinaryZipWriter;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.gen4.binary.Gen4BinaryExporter;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2BinaryDataWriter;
import com.jalrivio.ruskin.data.logger2.L2RadPowerExport;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.osgi.framework.Bundle;

/**
 * A variety of utility methods for interacting with the file system.
 */
public final class FileUtilities
{
	private static final Logger LOG = Logger
	        .getLogger(FileUtilities.class);

	// Private constructor to prevent instantiation.
	private FileUtilities()
	{
		// Nothing to do here
	}

    private static final Pattern DEPLOYMENT_LOG_PATTERN = Pattern.compile("(\\d{6})_(\\d{14})\\.json");
	/**
	 * Calculates total size in bytes of all the files in the directory (recursively)
	 * @param directory
	 * @return total size in bytes
	 */
	public static long calculateTotalSize(File directory)
	{
		long totalSize = 0;
		if (directory != null && directory.isDirectory())
		{
			final File[] files = directory.listFiles();
			// listFiles returns null on an I/O error; that directory then counts as 0 bytes.
			if (files == null)
			{
				return totalSize;
			}

			for (final File file : files)
			{
				if (file.isDirectory())
				{
					totalSize += calculateTotalSize(file);
				}
				else
				{
					totalSize += file.length();
				}
			}
		}
		return totalSize;
	}

	/**
	 * Deletes the given file.
	 * @param f The file to be deleted.
	 * @return True if the delete was successful, otherwise false.
	 */
	public static boolean deleteIfExists(File f)
	{
		try
		{
			// The registry entry is removed even when the file is missing or the delete fails.
			DatasetRegistry.removeIfExists(f.getAbsolutePath());
			return Files.deleteIfExists(f.toPath());
		}
		catch (final IOException e)
		{
			LOG.error(String.format("Failed to delete file %s. Error: %s", f.getAbsolutePath(), e.getMessage()));
			return false;
		}
	}

	/**
	 * Deletes a directory and all files inside it.
	 * @param directory The directory to be deleted.
	 * @return True if the delete was successful, otherwise false.
	 */
	public static boolean deleteDirectory(File directory)
	{
		if(directory.exists()){
            final File[] files = directory.listFiles();
            if(files!=null) { //listFiles returns null on an I/O error
                for(final File file: files) {
                    if(file.isDirectory()) {
                    	// Failures of nested deletes are ignored; a directory that is not empty
                    	// stays behind and makes the final delete return false.
                    	deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

		return(directory.delete());
	 }

	/**
	 * Read content from an InputStream and extract the bytes
	 * @param inputStream
	 * @return bytes
	 * @throws IOException
	 */
	public static byte[] extractBytes(InputStream inputStream) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			byte[] byteArray = new byte[4 * 1024];

			int bytesRead;
			while((bytesRead = inputStream.read(byteArray)) != -1)
			{
				baos.write(byteArray, 0, bytesRead);
			}

			return baos.toByteArray();
		}
	}

	/**
	 * Checks that a file does not exist before saving it to the disk
	 * @param path of file
	 * @return true if file exists, false otherwise
	 * @throws IOException
	 */
	private static boolean doesFileExist(String path, boolean overwrite) throws IOException
	{
		// With overwrite the user may choose to replace the file; without it any existing file is
		// rejected.
		return overwrite ?
				doesFileExist(path) :
				doesFileExistNoOverwrite(path);
	}

	/**
	 * Checks that a file does not exist before saving it to the disk
	 * @param uri of file
	 * @return true if file exists, false otherwise
	 * @throws IOException
	 */
	private static boolean doesFileExist(String uri) throws IOException
	{
		final File file = Paths.get(uri).toFile();

		if(file.exists())
		{
			// Renaming a file onto its own path fails on Windows when another program holds it
			// open, which is used here to detect a locked file. The check is skipped on macOS.
			if (!RuntimeOptions.isMac() && !file.renameTo(Paths.get(uri).toFile())){
				showFileExistsAndOpenedDialog("&Ok");
				return true;
			}

			//show overwrite existing file dialog or not
			if ((!RuntimeOptions.isMac() && showFileExistsDialog("&Yes", "&No") != 0))
			{
				return true;
			}
			else
			{
				LOG.info("The user has decided to save the file anyways");

				// Returns true, meaning blocked, only when the existing file could not be deleted.
				return !deleteIfExists(file);
			}
		}

		return false;
	}

		/**
	 * Checks that a file does not exist before saving it to the disk
	 * @param file Path of file
	 * @return true if file exists, false otherwise
	 */
	private static boolean doesFileExistNoOverwrite(final String file)
	{
		final File file2 = Paths.get(file).toFile();
		//show no overwrite dialog
		if(file2.exists())
		{
			showFileExistsNoOverrideDialog("&Ok"); 
			return true;
		}
		return false;
	}

	/**
	 * Shows a dialog requesting if the process should continue
	 * even if the file exists
	 */
	private static int showFileExistsDialog(String... buttons)
	{
		LOG.info("A file with specified name already exist in the specified location ");

		return new MessageDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				Messages.FileUtilities_DIALOG_FILE_EXISTS_TITLE,
				null,
				Messages.FileUtilities_DIALOG_FILE_EXISTS_MSG,
				MessageDialog.WARNING,
				buttons,
				0).open();
	}

	/**
	 * Shows a dialog saying the file is already in use
	 */
	private static int showFileExistsAndOpenedDialog(String... buttons)
	{
		LOG.info("A file with specified name is already opened by another application ");

		return new MessageDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				Messages.FileUtilities_DIALOG_FILE_IN_USE_TITLE,
				null,
				Messages.FileUtilities_DIALOG_FILE_IN_USE_MSG,
				MessageDialog.WARNING,
				buttons,
				0).open();
	}

	/**
	 * Shows a dialog saying to choose a different filename
	 */
	private static int showFileExistsNoOverrideDialog(String... buttons)
	{
		LOG.info("A file with specified name already exist in the specified location ");

		return new MessageDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				Messages.FileUtilities_DIALOG_FILE_EXISTS_TITLE,
				null,
				Messages.FileUtilities_DIALOG_FILE_EXISTS_NO_OVERRIDE_MSG,
				MessageDialog.WARNING,
				buttons,
				0).open();
	}

	/**
	 * Retrieves the absolute filesystem path of a file source bundled into
	 * the RusKin client binary.
	 *
	 * @param path The bundle-relative path to the file.
	 * @return The absolute filesystem path to the resource.
	 */
	public static String getAbsolutePath (Path path)
	{
		final Bundle bundle = Activator.getInstance().getBundle();

		final URL url = FileLocator.find(bundle, path, Collections.emptyMap());

		String absolutePath = null;
		try
		{
			absolutePath = FileLocator.toFileURL(url).getPath();
			// File URLs on Windows come back as "/C:/...", so the leading slash is dropped to give
			// a usable path.
			if (RuntimeOptions.isWindows() && absolutePath.substring(0, 1).equals("/"))
			{
				absolutePath = absolutePath.substring(1);
			}
		}
		catch (final IOException e)
		{
			// absolutePath will be null
		}

		return absolutePath;
	}

	/**
	 * Retrieves the URL of a file source bundled into
	 * the RusKin client binary.
	 *
	 * @param path The bundle-relative path to the file.
	 * @return The URL to the resource.
	 * @throws IOException
	 */
	public static URL getURL (Path path) throws IOException
	{
		final Bundle bundle = Activator.getInstance().getBundle();

		final URL url = FileLocator.find(bundle, path, Collections.emptyMap());

		URL formattedUrl;
		try
		{
			formattedUrl = FileLocator.toFileURL(url);
		}
		catch (final IOException e)
		{
			throw e;
		}

		return formattedUrl;
	}

	/**
	 * Shows a standard dialog for choosing a folder path.
	 */
	public static String getFolderNameDialogPrompt(String path)
	{
		Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();

		DirectoryDialog dirDialog = new DirectoryDialog(shell);

        dirDialog.setMessage(Messages.FileUtilities_DIRECTORY_DIALOG_MSG);
        dirDialog.setFilterPath(path);

        return dirDialog.open();
	}

	/**
	 * Retrieved the appropriate icon for the specified RBRFileType
	 */
	public static ImageDescriptor getImageDescription(RBRFileTypeID type)
	{
		switch (type)
		{
			case MAT:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/ml_icon.gif");
			case XLS:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/excel_icon.jpg");
			case XLSX:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/xlsx_icon.png");
			case PNG:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/png_icon.jpg");
			case PDF:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/pdf_icon.gif");
			case RTEXT_RAW:
			case RTEXT_EU:
			case RTEXT_PBURST:
			case RTEXT_PBURST_ENG:
			case RTEXT:
			case WAVE:
			case TIDE:
			case TXT:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/rtext_icon.png");
			case ODV:
				return com.jalrivio.ruskin.images.Activator.getImageDescriptor("icons/export/odv.jpg");
			default:
				return null;
		}
	}

	/**
	 * Returns the total uncompressed size of the zipped file in bytes
	 * @param file
	 * @return total uncompressed of the zipped file in bytes
	 * @throws IOException
	 */
	public static long getTotalUncompressedSize(ZipFile file) throws IOException
	{
		// ZipEntry.getSize returns -1 when the size is unknown, which lowers the sum.
		return file.stream().mapToLong(ZipEntry::getSize).sum();
	}

	/**
	 * Returns the total uncompressed size of the zipped file in bytes
	 * @param zipPath
	 * @return total uncompressed of the zipped file in bytes
	 * @throws IOException
	 */
	public static long getTotalUncompressedSize(java.nio.file.Path zipPath) throws IOException
	{
		try (ZipFile zipFile = new ZipFile(zipPath.toFile()))
		{
			return FileUtilities.getTotalUncompressedSize(zipFile);
		}
	}

	private static final String[] validDatasetFileExtensions = { RBRFileTypeID.HEX.getExtension(), RBRFileTypeID.DAT.getExtension(), RBRFileTypeID.RSK.getExtension() };

	/**
	 * Gets the valid dataset file extensions.
	 *
	 * @return string array of extensions (no wildcards or "." -- just extension)
	 */
	public static String[] getValidDatasetFileExtensions()
	{
		return validDatasetFileExtensions;
	}

	/**
	 * Ensures directory is valid, and returns an alternative if not valid.
	 * @param directoryPath The directory to resolve
	 * @return Valid directory path
	 */
	public static String getValidDirectory(String directoryPath)
	{
		File dir = new File(directoryPath);
		// Check if directory exists and is directory
		if (!dir.exists() || !dir.isDirectory()) {
			// Default to user home directory
			return System.getProperty("user.home");
		}

		return directoryPath;
	}

	/**
	 * Checks if specified file name contains a correct file extension
	 * @param filename the file to be checked
	 * @param filetype the file type
	 * @return
	 */
	private static boolean isFileNameValid(final String filename, final RBRFileTypeID filetype)
	{
		// A name with no dot gets no warning at all.
		final int indexDot = filename.lastIndexOf('.');
		if (indexDot != -1)
		{
			String extensionSpecified = filename.substring(indexDot + 1);

			if (!filetype.getExtension().equalsIgnoreCase(extensionSpecified))
			{
				final MessageBox mb = new MessageBox(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.ICON_WARNING);
				mb.setText("Wrong file extension");
				mb.setMessage("The filename entered does not have the correct extension.\n"
						+ "It will be saved using the name\n\n" + filename + "." + filetype.getExtension());
				mb.open();
			}
		}
		// Always returns true; a wrong extension only triggers a warning, it does not reject the
		// name.
		return true;
	}

	/**
	 * Reads a file, trims each line and returns the joined result as a string.
	 * @param path The file path to read.
	 * @return File contents
	 * @throws IOException
	 */
	public static String readFileAsString(String path) throws IOException
	{
		// Lines are joined with no separator, so "a \n b" becomes "ab". The stream is not closed,
		// so the file handle stays open until garbage collection.
		return Files.lines(Paths.get(path))
				.map(String::trim)
				.collect(Collectors.joining());
	}
	
	/**
	 * Creates a copy of the file at the requested path, with the `calibration` suffix appended to the filename.
	 * e.g. Original file - `C:\some\folder\file.mat`, Suffix - `.cal`, Result - `C:\some\folder\file.cal.mat`
	 * @param path
	 * @param suffix
	 * @return The result of Files.copy()
	 * @throws IOException
	 */
	public static String copyFileWithCalibrationSuffix(final String path, final String suffix) throws IOException
	{
		return Files.copy(java.nio.file.Path.of(path),java.nio.file.Path.of(calibrationFilePath(path, suffix))).toString();
	}
	
	/**
	 * Clones and manipulates the provided path to insert the calibration suffix
	 */
	public static String calibrationFilePath(final String path, final String suffix)
	{
		// A path with no dot, or null, gives an empty string, so the copy that follows targets an
		// empty path.
		final int offset = path == null ? -1 : path.lastIndexOf('.');
		if (offset < 0)
		{
			return "";
		}

		// Inserts the suffix before the last dot, e.g. "file.mat" with ".cal" gives
		// "file.cal.mat". A dot in a directory name is used if the file name has none.
		return path.substring(0, offset) + suffix + path.substring(offset);
	}

	/**
	 * Gets a file path from the user for the requested file type
	 * @param type
	 * @param defaultFile
	 * @param defaultPath
	 * @return The file name chosen by the user
	 */
	public static String getFileNameFromUser(RBRFileTypeID type, String defaultFile, String defaultPath)
	{
		return FileUtilities.getFileNameFromUser(type, defaultFile, defaultPath, true);
	}

	/**
	 * Gets a file path from the user for the requested file type
	 * @param type
	 * @param defaultFile
	 * @param defaultPath
	 * @return The file name chosen by the user
	 */
	public static String getFileNameFromUser(RBRFileTypeID type, String defaultFile, String defaultPath, boolean prompt)
	{
		// Filename may not succeed based off default file, so attempt path operations before dialog appears
		final String path = getSaveDirectory(defaultPath);
		final FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
		String file = getSuggestedFilenameForType(defaultFile, type);
		dialog.setFilterNames(new String[] { type.getFilterLabel() });
		dialog.setFilterExtensions(new String[] { "*." + type.getExtension() });
		dialog.setFilterPath(path);

		while (true) {

			java.nio.file.Path filePath = Paths.get(file);
			if (filePath.getParent() != null) dialog.setFilterPath(filePath.getParent().toString());
			dialog.setFileName(stripExtension(filePath.getFileName()));
			file = dialog.open();
			if(file == null) {
				return null;
			}
			try
			{
				isFileNameValid(file, type);
				// When auto-append is enabled, existing files are allowed so new downloads can be
				// appended to them.
				if (!RBRPreferences.isAutoAppendDownload() && doesFileExist(file, prompt))
				{
					// After a refusal the dialog reopens with the first unused variant of the
					// chosen name as its suggestion.
					file = FilenameUtils.getFirstUniqueFilename(file).toString();
					continue;
				}
			}
			catch (IOException e)
			{
				LOG.error(e.getMessage(), e);
				// An I/O error reopens the dialog with the same name rather than aborting.
				continue;
			}
			java.nio.file.Path selectedFile = Paths.get(file).normalize();
			java.nio.file.Path directory = selectedFile.getParent();

			if (directory != null) {
				RBRPreferences.setLastDataDirectory(directory.toString());
			} else {
				LOG.warn("Failed to set last data directory: selected file does not have a root component and all name elements are redundant");
			}
			return file;
		}
	}

	/**
	 * Get the filename without extension
	 * e.g. File - `C:\some\folder\MyFileName.mat`, Result - `MyFileName`
	 * @param path
	 * @return The filename without extension, or empty
	 */
	public static String getFileNameWithoutExtension(java.nio.file.Path path) {
		return stripExtension(path.getFileName());
	}

	/**
	 * Gets a file path from the user for the requested file type
	 * @param type
	 * @param defaultFile
	 * @param defaultPath
	 * @return The file name chosen by the user
	 */
	public static java.nio.file.Path getFilePathFromUser(RBRFileTypeID type, String defaultFile, String defaultPath, boolean prompt)
	{
		// Filename may not succeed based off default file, so attempt path operations before dialog appears
		final java.nio.file.Path path = getSaveDirectoryPath(defaultPath);
		final FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
		String filename = getSuggestedFilenameForType(defaultFile, type);
		dialog.setFilterNames(new String[] { type.getFilterLabel() });
		dialog.setFilterExtensions(new String[] { "*." + type.getExtension() });
		dialog.setFilterPath(path.toString());

		while(true) {

			dialog.setFileName(filename);
			filename = dialog.open();
			if(filename == null) {
				return null;
			}
			try
			{
				// Leaves the loop only when the name is accepted; otherwise it suggests a unique
				// name and asks again.
				if (isFileNameValid(filename, type) && !(!RBRPreferences.isAutoAppendDownload() && doesFileExist(filename, prompt))) {
					break;
				}

				filename = FilenameUtils.getFirstUniqueFilename(filename).toString();
			}
			catch (IOException e)
			{
				LOG.error(e.getMessage(), e);
			}
		}

		java.nio.file.Path selectedFile = Paths.get(filename).normalize();
		java.nio.file.Path directory = selectedFile.getParent();

		if (directory != null) {
			// This variant records the data directory, while getFileNameFromUser records the last
			// data directory.
			RBRPreferences.setDataDirectory(directory.toString());
		} else {
			LOG.warn("Failed to set last data directory: selected file does not have a root component and all name elements are redundant");
		}
		return selectedFile;
	}

	public static List<PathAndBasicAttributes> getFilesFromDirectoryLocation(String directoryLocation) throws IOException {
		List<PathAndBasicAttributes> rskFiles = new ArrayList<>();
		java.nio.file.Path path = FileSystems.getDefault().getPath(directoryLocation);
		try (DirectoryStream<java.nio.file.Path> directoryStream = Files.newDirectoryStream(path)){
			for(java.nio.file.Path file : directoryStream){
				// Attributes are read once here so later filters and sorts do not touch the file
				// system again.
				rskFiles.add(new PathAndBasicAttributes(file, Files.readAttributes(file, BasicFileAttributes.class)));
			}
		}
		return rskFiles;
	}

	/**
	 * Iterate the download data store to parse out the most recent deployment log file
	 * @param directoryLocation
	 * @return The most recent deployment log file
	 */
	public static String getMostRecentDeploymentLogFile(String directoryLocation) {
		List<PathAndBasicAttributes> rskFiles;
		try {
			rskFiles = getFilesFromDirectoryLocation(directoryLocation);
		} catch (IOException e) {
			LOG.error("Error in getMostRecentDeploymentLogFile  : " + e.getMessage());
			return null;
		}

		Optional<PathAndBasicAttributes> lastModified = rskFiles.stream()
				.filter(f -> !f.getAttributes().isDirectory())
				.filter(f -> DEPLOYMENT_LOG_PATTERN.matcher(f.getPath().getFileName().toString()).matches())
				.max(Comparator.comparing(PathAndBasicAttributes::getLastModified));

		final String fileName = lastModified.isEmpty() ? null : lastModified.get().getPath().toString();

		LOG.info(String.format("getMostRecentDeploymentLogFile  : %s", fileName));

		return fileName;
	}

	/**
	 * Iterate the download data store to parse out the most recent RSK file
	 * @param directoryLocation
	 * @return The most recent v3 RSK file
	 */
	public static String getMostRecentRskFile(String directoryLocation, List<PathAndBasicAttributes> rskFiles) {

		long t0 = System.currentTimeMillis();

		Optional<PathAndBasicAttributes> lastModified = rskFiles.stream()
				.filter(f -> !f.getAttributes().isDirectory())
				.filter(file -> file.getPath().getFileName().toString().endsWith("rsk"))
				.filter(file -> !file.getPath().toString().contains("realtime"))
				.filter(file -> !file.getPath().getFileName().toString().startsWith("winch"))
				.max(Comparator.comparing(PathAndBasicAttributes::getLastModified));

		final String fileName = lastModified.isEmpty() ? null : lastModified.get().getPath().toString();

		LOG.info(String.format("getMostRecentRskFile  : Most Recent file took %d ms", System.currentTimeMillis() - t0));

		return fileName;
	}

	/**
	 * Converts the dataset file name (with any extension) to the name for for the provided type
	 * @param dataset
	 * @param type of the save
	 * @return The suggested filename
	 */
	public static String getSuggestedFilenameForType(IDataset dataset, RBRFileTypeID type) {
		return getSuggestedFilenameForType(dataset.getFilenamePlain(), type);
	}

	/**
	 * Converts the file name (with any extension) to the name for for the provided type
	 * @param filename
	 * @param type of the save
	 * @return The suggested filename
	 */
	public static String getSuggestedFilenameForType(String filename, RBRFileTypeID type) {
			String normalizedFilename = Paths.get(filename).normalize().toString();
			// Removes the final extension only when it has no dot or slash after it, e.g.
			// "dir/a.b.rsk" gives "dir/a.b".
			String filenameBase = normalizedFilename.replaceFirst("[.][^./]+$", "");
			String filenameExt = normalizedFilename.substring(filenameBase.length(), normalizedFilename.length());
			boolean isKnownExt = false;

			for (RBRFileTypeID t : RBRFileTypeID.values()) {
				if (("." + t.getExtension()).equalsIgnoreCase(filenameExt)) {
					isKnownExt = true;
					break;
				}
			}

			// Only extensions of known file types are dropped, so "log.2024" keeps its ".2024" and
			// gets the new extension appended after it.
			String filename2 = isKnownExt ? normalizedFilename.substring(0, normalizedFilename.length() - filenameExt.length()) : normalizedFilename;

			switch(type) {
				// Raw and engineering text exports of the same dataset get different suffixes so
				// they do not overwrite each other, e.g. "x.rsk" gives "x_raw" plus the text
				// extension.
				case RTEXT_RAW  		: filename2 = filename2 + "_raw"; break;
				case RTEXT_EU          	: filename2 = filename2 + "_eng"; break;
				case RTEXT_PBURST       : filename2 = filename2 + "_burst_raw"; break;
				case RTEXT_PBURST_ENG   : filename2 = filename2 + "_burst_eng"; break;
				default      : // don't modify the filename
			}

			return filename2 + "." + type.getExtension();
	}

	/**
	 * Iterate the download data store, returning a list of RSK files with the instrument serial in the filename
	 * @param directoryLocation
	 * @param instrumentSerial
	 * @param rskFiles
	 * @return The absolute path of the v3 RSK files that match the serial
	 */
	public static List<String> getRskFilesForSerial(String directoryLocation, String instrumentSerial, String deploymentDirectoryLabel, List<PathAndBasicAttributes> rskFiles) {

		long t0 = System.currentTimeMillis();

		List<String> files = rskFiles.stream()
				.filter(fileMatchesSerial(instrumentSerial, deploymentDirectoryLabel))
				.map(PathAndBasicAttributes::getPath)
				.map(java.nio.file.Path::toString)
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.toList());

		LOG.info(String.format("By Serial file took %d ms", System.currentTimeMillis() - t0));

		return files;

	}

	/**
	 * Return the filter for the specified instrument serial number, matched with the file name
	 *
	 * Matches file names starting with the serial (optionally prefixed with "AUTO_"),
	 * or paths containing the deployment directory label.
	 */
	private static Predicate<PathAndBasicAttributes> fileMatchesSerial(String instrumentSerial, String deploymentDirectoryLabel) {
		// Path.contains on the full path also matches files inside a directory named with the
		// label. An empty label matches every file.
		return file -> file.getPath().getFileName().toString().startsWith(instrumentSerial)
				|| file.getPath().getFileName().toString().startsWith("AUTO_" + instrumentSerial)
				|| file.getPath().toString().contains(deploymentDirectoryLabel);
	}

	/**
	 * Save a dataset file with a user-specified filename
	 * @param datasets
	 * @param fileType
	 * @throws ExecutionException
	 */
	public static void saveDatasetsAs(List<IDataset> datasets, RBRFileTypeID fileType) throws ExecutionException {
		if (datasets.size() == 1) {
			final IDataset dataset = datasets.get(0);

			String filename = null;
			// Exports that produce several files are saved as one ZIP, so the user is asked for a
			// .zip name.
			if (exportContainsMultipleFiles(dataset, fileType)) {
				filename = getFileNameFromUser(RBRFileTypeID.ZIP, dataset.getFilename(), dataset.getFilePath(), true);
			} else {
				filename = getFileNameFromUser(fileType, dataset.getFilename(), dataset.getFilePath(), true);
			}

			// If user clicked cancel, do not export
			if(filename == null) {
				return;
			}

			saveDatasetAs(filename, dataset, fileType);

		} else { // multiple

			String directory = getFolderNameDialogPrompt(RBRPreferences.getLastDataDirectory());

			// If user clicked cancel, do not export
			if(directory == null || directory.length() == 0) {
				return;
			}

			// Store folder path in preferences for next time dialog is shown
			RBRPreferences.setLastDataDirectory(directory);

			for (final IDataset dataset : datasets) {

				final String filename = getSuggestedFilenameForType(dataset, fileType);
				// In a multi-dataset save every file goes into the chosen folder under its
				// suggested name, without an exists check, so existing files may be overwritten.
				final String fullpathFilename = Paths.get(directory, filename).normalize().toString();

				saveDatasetAs(fullpathFilename, dataset, fileType);
			}
		}
	}

	/**
	 * Saves a dataset to the user-specified file path
	 */
	public static void saveDatasetAs(String filename, IDataset dataset, RBRFileTypeID fileType) throws ExecutionException {

		LOG.info(String.format("Exporting dataset [%s] with %d measured to channels to type of %s at location %s", dataset.getFileFullPath(), dataset.getMeasuredChannelCount(), fileType.toString(), filename));

		try
		{
			if (fileType.equals(RBRFileTypeID.POWER))
			{
				doPowerExport(filename);
			}
			else if (fileType.equals(RBRFileTypeID.BIN) && dataset instanceof RSKDataset)
			{
				doBinExport(filename, (RSKDataset) dataset, fileType);
			}
			else if (fileType.equals(RBRFileTypeID.RSK) && dataset instanceof RSKDataset)
			{
				doRskExport(filename, (RSKDataset) dataset, fileType);
			}
			else
			{
				doRegularExport(filename, dataset, fileType);
			}
		}
		catch (Exception e)
		{
			// Any failure from the export paths is rethrown as one checked type, keeping its
			// cause.
			throw new ExecutionException(e.getMessage(), e);
		}

		LOG.info(String.format("Finished exporting dataset [%s]", dataset.getFileFullPath()));
	}

	/**
	 * Shows an error message if a dataset is moved but already open in RusKin.
	 */
	public static void showFileNotFoundErrorMessage(String fileFullPath)
	{
		Display.getDefault().asyncExec(() ->
		{
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Error",
					"Dataset not found: " + fileFullPath + "\nPlease ensure that the file is not renamed or removed!");
		});

	}

	private static void doPowerExport(String filePath) throws IOException
	{
		try ( L2RadPowerExport exporter = new L2RadPowerExport(filePath))
		{
			exporter.writeData();
		}
	}

	private static void doBinExport(String filename, RSKDataset dataset, RBRFileTypeID fileType)
	        throws IOException, InvocationTargetException, InterruptedException
	{
		// Open the database for the dataset before exporting
		SQLiteDatasetManager.openExistingDatabaseForDataset(dataset.getFileFullPath());
		IRBRRunnableWithProgress writer = null;

		// Pre-3.0.0 databases use the legacy binary writer, EasyParse desktop databases the zip
		// writer, and all others the Gen4 exporter.
		if (dataset.getDBVersion().isEarlierThan(DBVersion.V_3_0_0) && !dataset.getDbType().isEPDesktop())
		{
			writer = new L2BinaryDataWriter(dataset.getFileFullPath(), filename);
		}
		else if (dataset.getDbType().isEPDesktop())
		{
			writer = new EasyParseBinaryZipWriter(dataset.getFileFullPath(), filename);
		}
		else
		{
			writer = new Gen4BinaryExporter(dataset.getFileFullPath(), filename, 1);
		}

		ProgressMonitorDialog readProgressMonitor = new ProgressMonitorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		// The writer runs once under the progress dialog; a failure is passed on with its own message.
		try
		{
			readProgressMonitor.run(true, true, writer);
		}
		catch (InvocationTargetException e)
		{
			throw new IOException(e.getCause().getMessage(), e.getCause());
		}
	}

	private static void doRskExport(String filename, RSKDataset dataset, RBRFileTypeID fileType)
	{
		// The RSK export only starts an update on the dataset; it may still be running when this
		// method returns.
		dataset.startUpdate(filename);
	}

	private static void doRegularExport(String filename, IDataset dataset, RBRFileTypeID fileType)
	        throws IOException, InvocationTargetException, InterruptedException
	{
		try (final IRBRFileDataWriter writer = new ExportWriterCreator().getWriterForExportType(fileType, filename, dataset))
		{
			Preferences.userRoot().put("last save", filename);

			final ProgressMonitorDialog writProgressMonitor = new ProgressMonitorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());

			writProgressMonitor.run(true, true, writer);
		}
		catch (final Exception e)
		{
			// Export failures are logged here and passed on to saveDatasetAs.
			LOG.error(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Prompts the user for a save location, allowing an existing file to be overwritten
	 * @param fileType
	 * @param file
	 * @param path
	 * @return the file path
	 */
	public static String saveAsDialog(RBRFileTypeID fileType, String file, String path)
	{
		return saveAs(fileType, file, path, true);
	}

	/**
	 * Prompts the user for a save location, allowing an existing file to be overwritten
	 * @param fileType
	 * @param file
	 * @param path
	 * @return the File (if the file path was not null)
	 */
	public static java.nio.file.Path saveAsPathDialog(RBRFileTypeID fileType, String file, String path)
	{
		try
        {
			return getFilePathFromUser(fileType, file, path, true);
        }
        catch (Exception e)
        {
        	UserNotification.error(Messages.SaveChartDatasetAction_ERRORDIALOG_MESSAGE, e.getMessage());
        	return null;
        }
	}

	/**
	 * Prompts the user for a save location, without overwriting an existing file
	 * @param fileType
	 * @param file
	 * @param path
	 * @return the file path
	 */
	public static String saveAsDialogNoOverwrite(RBRFileTypeID fileType, String file, String path)
	{
		return saveAs(fileType, file, path, false);
	}

	/**
	 * get save location by making save dialog window appear
	 * @param fileType
	 * @param path
	 * @return save location
	 */
	public static java.nio.file.Path savePathAsDialogNoOverwrite(RBRFileTypeID fileType, java.nio.file.Path path)
	{
		// Throws NullPointerException when the path has no parent.
		String savePath = saveAsDialogNoOverwrite(fileType, path.getFileName().toString(), path.getParent().toString());

		return (savePath == null) ? null : Paths.get(savePath);
	}

	/**
	 * Prompts the user for a save location
	 * @param fileType
	 * @param file
	 * @param path
	 * @return the file path
	 */
	private static String saveAs(RBRFileTypeID fileType, String file, String path, boolean prompt)
	{
		try {
			return getFileNameFromUser(fileType, file, path, prompt);
		}
		catch (final Exception e)
		{
			LOG.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Saves Folder represented at the new destination
	 */
	public static String saveAsFolderDialog (String path, String instrumentID)
	{
		FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);

		//Pick default directory
		String filePath = getSaveDirectory(path);
		dialog.setFilterPath(filePath);

		//Generate default naming convention
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String defaultFileName = String.format("%s_%s", instrumentID, dateFormat.format(new Date()));

		dialog.setFileName(defaultFileName);

		//Restrict selector to directory modification only
		dialog.setFilterExtensions(new String[] { "*.*" });
		dialog.setFilterNames(new String[] { "Folder Selection"});

		//User selection
		String userSelectedFolder = dialog.open();

		//Create the folder location
		if (userSelectedFolder != null)
		{
			File folder = new File(userSelectedFolder);
			// Only one directory level is created, and a failure goes unreported; the path is
			// returned either way.
			folder.mkdir();
		}

		return userSelectedFolder;
 	}

	/**
	 * Strip off a file extension from a filename, if it exists
	 * @param filename
	 * @return The filename without extension, and if none was provided, returns the filename
	 */
	public static String stripExtension(String filename) {
		return stripExtension(Paths.get(filename).normalize());
	}

	/**
	 * Strip off a file extension from a file path, if it exists
	 * @param filePath
	 * @return The file path without extension, and if none was provided, returns the file path
	 */
	public static String stripExtension(java.nio.file.Path filePath) {
		// Only the last extension goes, e.g. "a/b.tar.gz" gives "a/b.tar"; a dot followed by a
		// slash is never taken as an extension.
		return filePath.toString().replaceFirst("[.][^./]+$", "");
	}

	/**
	 * Converts a file size in bytes to the corresponding display file size.
	 * e.g. 1024 bytes to 1 KB
	 * @param sizeBytes
	 * @return
	 */
	public static String toDisplayFileSize(long sizeBytes)
	{
		final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

		if (sizeBytes < 1024) {
			return String.format("%s bytes", sizeBytes);
		} else if (sizeBytes < 1048576) { // (1024*1024)
			// 1536 bytes gives "1.5 KB"; the English locale keeps the decimal point a dot.
			return String.format("%s KB", decimalFormat.format(sizeBytes / 1024.0));
		} else if (sizeBytes < 1073741824) { // (1024*1024*1024)
			return String.format("%s MB", decimalFormat.format(sizeBytes / 1048576.0));
		} else {
			return String.format("%s GB", decimalFormat.format(sizeBytes / 1073741824.0));
		}
	}

	public static String getFileExtension(String path)
	{
		// Removes the stripped prefix and then every dot, e.g. "x.tar.gz" gives "gz", and a name
		// with no extension gives an empty string.
		return Paths.get(path).normalize().toString().replace(stripExtension(path), "").replace(".", "");
	}

	/**
	 * Opens a file in an external program
	 * @param file
	 */
	public static void openFile(final File file)
	{

		if(!Program.launch(file.getAbsolutePath()))
		{
			LOG.error(String.format("Unable to open the file %s on this platform", file));

			return;
		}

		LOG.info(String.format("File %s opened successfully.", file));
	}

	/**
	 * Load a PDF as a URL in an external browser
	 *
	 * @param filename
	 * @throws PartInitException
	 * @throws MalformedURLException
	 */
	public static void openPDF(String filename) throws PartInitException, MalformedURLException {
		openPDF(new File(filename));
	}

	public static void openPDF(File file) throws PartInitException, MalformedURLException {
		IWebBrowser webBrowser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
		webBrowser.openURL(file.toURI().toURL());
	}

	/**
	 * Copy a source to a destination file
	 * @param source
	 * @param dest
	 * @throws IOException
	 */
	public static void copy(File source, File dest) throws IOException {
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Create a temporary file of the given name and bytes
	 * @param prefix The prefix string to be used in generating the file's name
	 * @param suffix The suffix string to be used in generating the file's name
	 * @param bytes The file contents
	 * @return The temporary file created
	 * @throws IOException
	 */
	public static File createTemporaryFile(String prefix, String suffix, byte[] bytes) throws IOException {

		File file = File.createTempFile(prefix,suffix);
		// Deleted when the JVM exits normally, not when the file is closed.
		file.deleteOnExit();

		try (FileOutputStream fos = new FileOutputStream(file)) {

			fos.write(bytes);

			return file;
		}
	}

	/**
	 * Create a temporary file with the given filename and bytes
	 * and adds a "tmp_" prefix to the file.
	 * @param filename The filename of file including the file extension
	 * @param bytes The file contents
	 * @return The temporary file created with a "tmp_" prefix
	 * @throws IOException
	 */
	public static File createTemporaryFile(String filename, byte[] bytes) throws IOException {

		// The given name goes after the random part, e.g. "tmp_123_data.csv", so the extension is
		// kept.
		File file = File.createTempFile("tmp_", "_" + filename);
		file.deleteOnExit();

		try (FileOutputStream fos = new FileOutputStream(file)) {

			fos.write(bytes);

			return file;
		}
	}

	/**
	 * Create a temporary file with the given filename
	 * and adds a "tmp_" prefix to the file.
	 * @param fileToInputStream The filename and data
	 * @param filename The filename including the file extension
	 * @return The temporary file created with a "tmp_" prefix
	 * @throws Exception
	 */
	public static File createTemporaryFile(InputStream fileToInputStream, String filename) throws Exception {

		File tempFile = File.createTempFile("tmp_", "_" + filename);
		tempFile.deleteOnExit();
		Files.copy(fileToInputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return tempFile;
	}

	/**
	 * Create a file of the given name and bytes
	 * @param fileName The filename of file including the file extension
	 * @param bytes The file contents
	 * @return The file
	 * @throws IOException
	 */
	public static File createFile(String fileName, byte[] bytes) throws IOException {

		File file = new File(fileName);

		try (FileOutputStream fos = new FileOutputStream(file)) {

			fos.write(bytes);

			return file;

		}
	}

	public static void createAndOpenFile(String fileName, byte[] bytes) throws IOException{
		File file = FileUtilities.createFile(fileName, bytes);
		openFile(file);
	}

	/**
	 *  Returns the AppendToFile object initialized with the serial of the dataset we want to
	 *  append data to, the file in the download directory and the total number of chunks that were downloaded.
	 *  @return AppendToFile
	 */
	public static AppendToFile getAppendToFile(String instrumentSerial, long deploymentHash) {
		return getAppendFileOrTimeout(instrumentSerial, "DEFAULT_DATASET", false, deploymentHash);
	}

    /**
     * A wrapper for the existing method to retrieve a download request for an ongoing deployment download of the
     * specified instrument.
     * Returns null if the search takes longer than 100ms to complete.
     * @param instrumentSerial Instrument serial number.
     * @param deploymentHash Deployment hash for the current deployment.
     * @return AppendToFile request object.
     */
	public static AppendToFile getAppendFileOrTimeout(String instrumentSerial, String deploymentDirectoryLabel, boolean isBip, long deploymentHash) {
		try {
			// The directory scan and database checks run on a pooled thread so the caller waits at
			// most 100 ms; on timeout the task keeps running in the background and its result is
			// discarded.
			var downloadFiles = CompletableFuture.supplyAsync(() -> getAppendToFile(instrumentSerial, deploymentDirectoryLabel, isBip, deploymentHash));
			return downloadFiles.get(100L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
		} catch (ExecutionException | TimeoutException e) {
			LOG.warn("Check for previously downloaded files timed out: " + e.getMessage());
		}
		return null;
	}

	private static AppendToFile getAppendToFile(String instrumentSerial, String deploymentDirectoryLabel, boolean isBip, long deploymentHash) {
		try {
			String directoryLocation = RBRPreferences.getDataStoreDirectory();

			long t0 = System.currentTimeMillis();
			List<PathAndBasicAttributes> rskFiles = null;
			try {
				rskFiles = getFilesFromDirectoryLocation(directoryLocation);
			} catch (IOException e) {
				LOG.error("Error in getAppendToFile.getFilesFromDirectoryLocation  : " + e.getMessage());
				return null;
			}

			LOG.info(String.format("File filter retrieve took %d ms", System.currentTimeMillis() - t0));

			// The newest RSK file in the data store is tried first, whatever its serial, because
			// it is the most likely target of an ongoing download.
			String mostRecentRsk = getMostRecentRskFile(directoryLocation, rskFiles);

			if(mostRecentRsk == null) {
				return null;
			}

			RskFile rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(mostRecentRsk);
			// For multi-dataset files the dataset is looked up by the deployment directory label;
			// otherwise the first dataset, id 1, is used.
			int datasetId = isBip ? rskFile.getDatasetIdByName(deploymentDirectoryLabel) : 1;

			if (canAppend(rskFile, instrumentSerial, datasetId, isBip, deploymentHash)) {
				AppendToFile appendToFile = createAppendToFile(datasetId, mostRecentRsk, rskFile, true);
				LOG.info(String.format("Found existing RSK for instrument %s : %s", instrumentSerial, mostRecentRsk));
				return appendToFile;
			}

			List<String> rskFiles2 = getRskFilesForSerial(directoryLocation, instrumentSerial, deploymentDirectoryLabel, rskFiles);

			if (rskFiles2.isEmpty()) {
				LOG.info(String.format("No RSK files for instrument %s in download dir", instrumentSerial));
				return null;
			}

			// The list is sorted newest name first; if its head is the file already checked above,
			// there is no other candidate worth opening.
			if (mostRecentRsk.equals(rskFiles2.get(0))) {
				LOG.info(String.format("Most recent RSK for %s already checked : %s", instrumentSerial, rskFiles2.get(0)));
				return null;
			}

			rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(rskFiles2.get(0));
			// This lookup uses getDatasetId, while the first candidate uses getDatasetIdByName.
			datasetId = isBip ? rskFile.getDatasetId(deploymentDirectoryLabel) : 1;

			if (canAppend(rskFile, instrumentSerial, datasetId, isBip, deploymentHash)) {
				LOG.info(String.format("Appending instrument %s download to %s", instrumentSerial, rskFile));
				return createAppendToFile(datasetId, rskFiles2.get(0), rskFile, true);
			}

			LOG.info(String.format("Most recent RSK for instrument %s did not match deployment hash.", instrumentSerial));

		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		// Every failure path, including exceptions, ends with null, meaning no file to append to.
		return null;
	}

	/**
	 * Returns the AppendToFile object initialized with the serial of the dataset we want to
	 * append data to, the file in the download directory and the total number of chunks that were downloaded.
	 *
	 * If the file was opened to check if we can append to it, we should close it.
	 *
	 *  @return AppendToFile
	 */
	public static AppendToFile createAppendToFile(String filePath, RskFile rskFile) {
		return createAppendToFile(1, filePath, rskFile, true);
	}

	/**
	 * Returns the AppendToFile object initialized with the serial of the dataset we want to
	 * append data to, the file in the download directory and the total number of chunks that were downloaded.
	 *
	 * If the file was opened to check if we can append to it, we should close it.
	 *
	 *  @return AppendToFile
	 */
	public static AppendToFile createAppendToFile(String filePath, RskFile rskFile, boolean closeFile) {
		return createAppendToFile(1, filePath, rskFile, closeFile);
	}

	/**
	 * Returns the AppendToFile object initialized with the Schedule Label of the schedule in the supplied datasetId,
	 * the file in the download directory and the total number of chunks that were downloaded.
	 *
	 *  @return AppendToFile
	 */
	private static AppendToFile createAppendToFile(int datasetId, String filePath, RskFile rskFile, boolean closeFile) {
		// Multi-schedule files keep chunk progress per schedule label, so data and event progress
		// are gathered per label into one AppendToFile.
		if (rskFile.isMultiSchedule()) {
			Map<String, Integer> lastDataChunks = getLastChunkOffsetPerSchedule(rskFile, datasetId, DownloadDatasetType.DATA);
			Map<String, Integer> lastEventChunks = getLastChunkOffsetPerSchedule(rskFile, datasetId, DownloadDatasetType.EVENTS);

			// Passing null creates the AppendToFile from the first data entry; the events pass
			// then adds to that same object. If both maps are empty the result is null.
			AppendToFile appendToFile = getAppendToGen4File(null, rskFile, filePath, datasetId, lastDataChunks, DownloadDatasetType.DATA);
			appendToFile = getAppendToGen4File(appendToFile, rskFile, filePath, datasetId, lastEventChunks, DownloadDatasetType.EVENTS);

			if (closeFile)
			{
				// The file is closed only on the multi-schedule branch; the single-schedule branch
				// leaves it open whatever closeFile says.
				rskFile.close();
			}
			return appendToFile;
		} else {
			// The cast assumes every non-multi-schedule RskFile is a SQLiteDatasetManager; any
			// other implementation throws ClassCastException here.
			return getAppendToL3File((SQLiteDatasetManager) rskFile, filePath, datasetId, rskFile.isEasyParse() ? DownloadDatasetType.CALBIN00_DATA : DownloadDatasetType.RAWBIN00_DATA);
		}
	}

	private static boolean exportContainsMultipleFiles(IDataset dataset, RBRFileTypeID fileType)
	{
		if(dataset.getRskFile() == null)
		{
			return false;
		}

		RskFile rskFile = dataset.getRskFile();
		boolean multiSchedule;
		switch (fileType)
		{
			case NETCDF:
			case ODV:
				multiSchedule = dataset.hasMultipleSchedules();
			    break;

			case BIN:
				multiSchedule = dataset.hasMultiScheduleSchema() || rskFile.isEasyParse();
				break;

			default:
				multiSchedule = false;
				break;
		}

		return multiSchedule;
	}

	private static int getNumberDownloadedBytes(SQLiteDatasetManager rskFile, DownloadDatasetType datasetType) {
		Deployment deployment = rskFile.selectDeploymentAndInstrument();
		// An empty schedule label asks for the whole deployment, not for one schedule.
		return rskFile.getNumberOfDownloadBytes(deployment.getId(), "", datasetType);
	}

	private static int getLastPartNumberForDeployment(SQLiteDatasetManager rskFile, DownloadDatasetType fileType) {
		Deployment deployment = rskFile.selectDeploymentAndInstrument();
		return rskFile.getLastChunkNumber(deployment.getId(), fileType);
	}

	private static boolean canAppend(RskFile rskFile, String instrumentSerial, int datasetId, boolean isGen4, long deploymentHash){
		// A dataset id of 0 means no dataset was found for the label, so appending is refused
		// before any database access.
		if(datasetId == 0 || rskFile == null)
		{
			return false;
		}

		try {
			Deployment deployment = rskFile.selectDeploymentAndInstrument(datasetId);
			if (deployment == null)
			{
				return false;
			} else if (isGen4 && rskFile.getSchemaVersion().isEarlierThan(DBVersion.V_3_0_0)) {
				return false;
			} else
			{
				long rskFileHash = 0;
				if (isGen4)
				{
					rskFileHash = rskFile.getDeploymentHash(datasetId);
				}
				else
				{
					// Non-Gen4 datasets have no stored deployment hash, so one is computed from
					// the first 256 bytes of the first data chunk and compared against the
					// caller's hash.
					byte[] bytes = rskFile.getFirstChunkBytes(256, datasetId, rskFile.isEasyParse());
					rskFileHash = DatasetHash.from(bytes);
				}

				// Compares the parsed serial by reference, not by value: the Integer object is
				// unboxed against an int only if getInstrumentSerial returns a primitive, so a
				// change to its return type changes this test.
				if (deployment.getInstrumentSerial() != Integer.valueOf(instrumentSerial)) {
					return false;
				}

				LOG.info(String.format("Comparing deployment hash for instrument %s - hash = %d - rskFile = %d", instrumentSerial, deploymentHash, rskFileHash));
				if (deploymentHash == rskFileHash) { return true; }
 			}

		} catch (SQLException | IOException e){
			LOG.error(String.format("Failure getting deployment header for %s : %s", rskFile, e.getMessage()));
		}
		return false;
	}

	private static AppendToFile getAppendToGen4File(AppendToFile appendToFile, RskFile rskFile, String filePath, int datasetId, Map<String, Integer> lastChunks, DownloadDatasetType datasetType ) {
		for (Map.Entry<String, Integer> laChunk : lastChunks.entrySet()){
			// The total download size is fetched again for every schedule label, though it depends
			// only on the dataset.
			int numberOfBytesDownloaded = getNumberOfDownloadedBytes(rskFile, datasetId, laChunk.getKey() , datasetType);
			int fileDataSize = rskFile.getTotalDownloadBytes(datasetId);
			if(Objects.isNull(appendToFile)){
				appendToFile = new AppendToFile(Paths.get(filePath).getFileName().toString(), filePath, fileDataSize, laChunk.getValue(), numberOfBytesDownloaded, datasetType, laChunk.getKey());
			}
			else {
				appendToFile.setDownloaded(laChunk.getValue(), numberOfBytesDownloaded, datasetType, laChunk.getKey());
			}
		}
		return appendToFile;
	}

	private static AppendToFile getAppendToL3File(SQLiteDatasetManager rskFile, String filePath,
			int datasetId, DownloadDatasetType downloadDatasetType) {

		AppendToFile appendToFile = new AppendToFile(Paths.get(filePath),
				getLastPartNumberForDeployment(rskFile, downloadDatasetType),
				getNumberDownloadedBytes(rskFile, downloadDatasetType), downloadDatasetType);

		// For EasyParse files also record the download progress of the CalBin00 events.
		if (rskFile.isEasyParse()) {
			appendToFile.setDownloaded(
					getLastPartNumberForDeployment(rskFile, DownloadDatasetType.CALBIN00_EVENT),
					getNumberDownloadedBytes(rskFile, DownloadDatasetType.CALBIN00_EVENT), DownloadDatasetType.CALBIN00_EVENT);
		}

		return appendToFile;
	}

	/**
	 * Returns the normalized path to use as the initial location of a save dialog.
	 * Falls back to the last data directory if the path is empty or has no parent.
	 * @param filename a name
	 * @return file path
	 */
	private static String getSaveDirectory(String filename) {
		// A bare name with no parent directory falls back to the last data directory.
		if(filename == null || filename.isEmpty() || Paths.get(filename).normalize().getParent() == null) {
			return RBRPreferences.getLastDataDirectory();
		}
		return Paths.get(filename).normalize().toString();
	}

	private static java.nio.file.Path getSaveDirectoryPath(String filename) {
		if(filename == null || filename.isEmpty() || Paths.get(filename).normalize().getParent() == null) {
			filename = RBRPreferences.getLastDataDirectory();
		}
		return Paths.get(filename).normalize();
	}

	/**
	 * Get the number of downloaded bytes for a Schedule Label
	 */
	private static int getNumberOfDownloadedBytes(RskFile rskFile, int datasetId, String scheduleLabel,
			DownloadDatasetType downloadDatasetType) {
		return rskFile.getNumberOfDownloadBytes(datasetId, scheduleLabel, downloadDatasetType);
	}

	/**
	 * Get the Last Chunk Number and File Offset per Schedule Label
	 *
	 * @param rskFile
	 * @param datasetId
	 * @return HashMap<ScheduleLabel, LastDownloadChunkNumber>
	 */
	private static Map<String, Integer> getLastChunkOffsetPerSchedule(RskFile rskFile, int datasetId, DownloadDatasetType chunkType) {
		return rskFile.getLastChunkOffsetPerSchedule(datasetId, chunkType);
	}

	/**
	 * Stores the string in the file and encrypts it so the data can be read later.
	 * @param file The file to write the data to.
	 * @param data The string data to write to a file.
	 * @throws IOException
	 */
	@Deprecated
	public static void writeEncryptedStringToFile(File file, String data) throws IOException {
		// ISO-8859-1 maps each char of 0 to 255 to one byte; any other character turns into '?'.
		writeEncryptedStringToFile(file, data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Stores the data in the filepath and encrypts it so the data can be read later.
	 * @param file The file to write the data to.
	 * @param data The file data.
	 * @throws IOException
	 */
	public static void writeEncryptedStringToFile(File file, byte[] data) throws IOException
	{
		try
		{
			// The encrypted text is stored as UTF-8 bytes; every crypto failure becomes an
			// IOException.
			writeToFile(file, Security.encrypt(data).getBytes(StandardCharsets.UTF_8));
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException e)
		{
			throw new IOException("Encryption failure writing file", e);
		}
	}

	/**
	 * Stores the data in the filepath
	 * @param file The file to write the data to.
	 * @param data The file data.
	 * @throws IOException
	 */
	public static void writeToFile(File file, byte[] data) throws IOException
	{
		try (final FileOutputStream stream = new FileOutputStream(file))
		{
			stream.write(data);
		}
	}

	 /** Adds a file to a zip
	  * @param out
	 * @param filename
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void zipFile(ZipOutputStream out, String filename) throws FileNotFoundException, IOException {

		byte[] buf = new byte[1024];
		try (FileInputStream in = new FileInputStream(filename))
		{
			// The entry uses only the file name, so two files with the same name in different
			// folders clash inside one zip.
			out.putNextEntry(new ZipEntry(Paths.get(filename).getFileName().toString()));
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
		}
	}

	/**
	 * Compresses the file or directory <code>targetFilePath</code> into a uniquely named
	 * .zip file next to it, then deletes the original.
	 * @param targetFilePath
	 * @throws IOException
	 */
	public static void zipAndCleanUp(java.nio.file.Path targetFilePath) throws IOException
	{
		// A unique name keeps an existing zip from being overwritten, e.g. "data" becomes
		// "data.zip" or a numbered variant.
		java.nio.file.Path newZipFile = FilenameUtils.getFirstUniqueFilename(targetFilePath.getParent().toString(), targetFilePath.getFileName() + ".zip");

		ZipUtils.zip(targetFilePath, newZipFile);

		// The original is deleted only after zip returns without throwing.
		FileUtils.deleteAll(new File(targetFilePath.toString()));
	}

	/**
	 * Wrapper class around a java.nio.file.Path to use in a list with Pattern and Stream
	 */
	public static class PathAndBasicAttributes {
		private final BasicFileAttributes attributes;
		private final java.nio.file.Path path;

		public PathAndBasicAttributes(java.nio.file.Path path, BasicFileAttributes attributes) {
			this.attributes = attributes;
			this.path = path;
		}

		public BasicFileAttributes getAttributes() {
			return attributes;
		}

		public java.nio.file.Path getPath() {
			return path;
		}

		public FileTime getLastModified() {
			return attributes.lastModifiedTime();
		}
	}
}
