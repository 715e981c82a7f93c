package com.jalrivio.ruskin.data.logger2.fileio;

import com.jalrivio.ruskin.data.filereaders.rsk.internal.Dataset;
import com.jalrivio.ruskin.data.logger2.fileio.internal.DownloadInputStream;
import com.jalrivio.ruskin.data.logger2.fileio.internal.DownloadOutputStream;
import com.jalrivio.ruskin.data.logger2.fileio.internal.MemoryImageParser;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class FileLoader {

	private static final Logger LOG			 = Logger.getLogger(FileLoader.class);
	private static final Random RANDOM  = new Random();


	private void augmentResultsFromSalesforce(final Map<String, Object> results) {
	}


	private Path convertToDatabase(final Path path) throws IOException, FileNotFoundException, ParseException {
		// A file that is already a database is used as it stands; any other file gets a new .rsk
		// built beside it.
		return isDatabase(path) ? path : createDatabase(path);
	}


	private Path createDatabase(final Path path) throws IOException, FileNotFoundException, ParseException {
		// Determine the name of the database to be created based off the original file's path
		final Path rsk_path = getRskNameForRawFile(path);
		// First, we need to get the file imported into the database so we can modify it
		initializeDatabaseDownloadsTable(rsk_path, path);
		// The stream is closed by try-with-resources even when parsing or populating fails, but
		// the .rsk created by the copy above is left on disk.
		try (final DownloadInputStream inputDownload = new DownloadInputStream(rsk_path)) {
			// Parse the binary information from the downloads table into a map we can persist into the file
			final Map<String, Object> results = (new MemoryImageParser()).parse(inputDownload);
			// Attempt to find any additional information on this file's instrument and it's datasets on salesforce
			augmentResultsFromSalesforce(results);
			// Insert the parse and augmented information into the database
			populateRskFromParse(rsk_path, results);
		}
		return rsk_path;
	}


	private Path getRskNameForRawFile(final Path path) {
		if (path == null) {
			throw new IllegalArgumentException("Initial raw file name may not be null and must represent an existing file");
		}
		final Path parent = path.getParent();
		final Path fileName = path.getFileName();
		if (fileName == null) {
			throw new IllegalArgumentException("Initial raw file name may not be null and must represent an existing file");
		}
		String workingName = fileName.toString();
		Path rsk_path = null;
		// Strip the extension, if there is one
		final int extensionIndex = workingName.lastIndexOf('.');
		// A name with no dot keeps its whole name; "data.bin" gives "data", and "a.b.c" gives
		// "a.b".
		final String basename = extensionIndex < 0 ? workingName : workingName.substring(0, extensionIndex);
		// Tries "name.rsk" first, then "name(1).rsk", "name(2).rsk" and so on, returning the first
		// name that does not exist yet, so an existing database is never overwritten.
		for (int i = 0; i < 1000000000; ++i) {
			workingName =
					String.format(
							"%s%s.rsk",
							basename,
							i == 0 ? "" : ("("+i+")")
							);
			rsk_path =
					Paths.get(
							parent == null ? "" : parent.toAbsolutePath().toString(),
									workingName
							);
			// NOFOLLOW_LINKS makes a dangling symbolic link count as taken, so its name is skipped
			// rather than reused.
			if (!Files.exists(rsk_path, LinkOption.NOFOLLOW_LINKS)) {
				return rsk_path;
			}
		}
		// Every numbered name is taken; fall back to a random suffix
		return Paths.get(path.toString()+"."+Integer.toString(RANDOM.nextInt()));
	}


	private void initializeDatabaseDownloadsTable(final Path rsk_path, final Path path) throws IOException, FileNotFoundException {
		// The raw file is copied into the downloads table of the new database before anything is
		// parsed, because the parser reads from that table and not from the raw file.
		try (final DownloadInputStream inputRaw = new DownloadInputStream(path)) {
			try (final DownloadOutputStream outputDownload = new DownloadOutputStream(rsk_path)) {
				outputDownload.copyFrom(inputRaw);
			}
		}
	}


	private boolean isDatabase(final Path path) {
		final String path_string = path.toString();
		return ConnectionManager.isDatabase(path_string);
	}


	private Dataset loadDatabase(final Path rsk_path) {
		return null;
	}


	public void loadFiles(final List<String> rawFileNames) {
		for (final String originalFileName : rawFileNames) {
			try {
				// Normalizing before making the path absolute removes "." and ".." parts, so the
				// .rsk name is built next to the real file.
				final Path userFilePath = Paths.get(originalFileName).normalize().toAbsolutePath();
				if (!Files.exists(userFilePath, LinkOption.NOFOLLOW_LINKS)) {
					throw new FileNotFoundException("Could not find file: "+userFilePath.toString());
				}
				final Path rsk_path = convertToDatabase(userFilePath);
				loadDatabase(rsk_path);
			}
			catch (final Exception ex) {
				LOG.error(
						String.format(
								"Error opening '%s'.  %s",
								originalFileName,
								ex.getMessage()
								),
						ex
						);
			}
		}
	}


	private void populateRskFromParse(final Path rsk_path, final Map<String, Object> results) {
	}


}
