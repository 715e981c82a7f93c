package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.fileio.internal.DownloadInputStream;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderMetadataParser;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;
import com.jalrivio.ruskin.ui.factory.FactoryDownloadDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * The handler to combine two similar datasets into one.
 */
public class DatasetCombineHandler extends AbstractHandler {
	private static final Logger LOG = Logger.getLogger(DatasetCombineHandler.class);
	/**
	 * Set when either prompt in configureDownloadProperties is dismissed; reset at the start of
	 * every execute so an earlier cancel does not stop the next run.
	 */
	private boolean cancel = false;

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {
			String ext = ".bin";
			// The handler object is reused across executions, so a cancel left over from the last
			// run must be cleared here.
			cancel = false;

			// Retrieve the datasets selected in the dataset explorer and sort then in the order of first sample time.
			final List<RSKDataset> datasets = HandlerUtils.getDatasetsSelectedInNavigator().stream().map(d -> (RSKDataset) d)
				.sorted((a, b) -> Long.compare(a.getMeasuredChannel(0).getX(0).longValue(), b.getMeasuredChannel(0).getX(0).longValue()))
				.collect(Collectors.toList());
			// Only the first two selected datasets, ordered by first sample time, are combined;
			// any further ones are ignored, and fewer than two makes get(1) throw, which ends up
			// as an ExecutionException.
			final RSKDataset d1 = datasets.get(0);
			final RSKDataset d2 = datasets.get(1);

			// From the first dataset you need to prompt for a file.
			DownloadProperties properties = configureDownloadProperties(d1.getLoggerSerial(), d1.getLoggerTimeDrift());
			// properties is null here whenever cancel is set, so this return has to come before
			// properties is used.
			if (cancel) {
				return null;
			}

			// Both schema versions must be either earlier than 3.0.0 or not.
			if (d1.getDBVersion().isEarlierThan(DBVersion.V_3_0_0) && !d2.getDBVersion().isEarlierThan(DBVersion.V_3_0_0)
				|| !d1.getDBVersion().isEarlierThan(DBVersion.V_3_0_0) && d2.getDBVersion().isEarlierThan(DBVersion.V_3_0_0)) {
				// Mixed schema versions cannot be combined, because datasets before and after
				// 3.0.0 are checked and written by different rules.
				String errorMessage = String.format("Unable to combine datasets because schema versions are different [%s, %s]",
					d1.getDBVersion(), d2.getDBVersion());
				notifyUserOfError(errorMessage);
				return null;
			}

			// Sampling modes must match if previous to v3.0.0 (DB).
			if (d1.getDBVersion().isEarlierThan(DBVersion.V_3_0_0) &&
				!d1.getSamplingMode().equals(d2.getSamplingMode())) {
				String errorMessage = String.format("Unable to combine datasets because sampling modes are different [%s, %s]", d1.getSamplingMode().toPrettyName(), d2.getSamplingMode().toPrettyName());
				notifyUserOfError(errorMessage);
				return null;
			}
			// Sampling speeds must match if previous to v3.0.0 (DB).
			if (d1.getDBVersion().isEarlierThan(DBVersion.V_3_0_0) &&
				d1.getSamplePeriod() != d2.getSamplePeriod()) {
				String errorMessage = String.format("Unable to combine datasets because sampling speeds are different [%d, %d]", d1.getSamplePeriod(), d2.getSamplePeriod());
				notifyUserOfError(errorMessage);
				return null;
			}

			// Gen3.5 and gen4 datasets are RSK files and are combined differently.
			if (d1.getFirmwareType().isGeneration3_5() || d1.getFirmwareType().isGeneration4()) {
				ext = ".rsk";
			}
			// A final copy is needed because the job lambda cannot capture ext, which is
			// reassigned above.
			final String fileExt = ext;

			// The file writing runs in a background job so the UI thread is not blocked; failures
			// inside the job are only logged, not shown to the user.
			Job job = Job.createSystem("Concatenate files", (IProgressMonitor monitor) -> {
				try {
					// The path chosen in the save dialog keeps its name but gets the extension
					// that fits the firmware generation.
					String newFile = FileUtilities.stripExtension(properties.getFilePath()) + fileExt;
					if (d1.getFirmwareType().isGeneration3_5() || d1.getFirmwareType().isGeneration4()) {
						generateGen4CombinedFile(d1, d2, newFile, properties);
					} else {
						// Save the concatenated datasets to file.
						// Write the file header, but only for the first file. Use an
						// InputStream to read a maximum of 1MB of data from the RSK file.
						try (FileOutputStream output = new FileOutputStream(newFile)) {
							writeDataToStream(output, d1, true);
							writeDataToStream(output, d2, false);
						}
					}
					// Opening the result touches the UI, so it is sent back to the display thread,
					// and only after the file has been fully written.
					Display.getDefault().asyncExec( () -> {
						LoadFileAction action = new LoadFileAction( properties );
						action.openFileAsync( newFile, true );
					});
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			});
			job.schedule();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns null and sets cancel when either the download dialog or the save dialog is
	 * dismissed.
	 */
	private DownloadProperties configureDownloadProperties(final int serialNumber, final long loggerTimeDrift) {
		FactoryDownloadDialog dialog = new FactoryDownloadDialog();
		int result = dialog.open();
		if (result != Window.OK) {
			cancel = true;
			return null;
		}

		DownloadProperties properties = dialog.getDownloadProperties();
		properties.setIsCombinedFile(true);

		// Ask the user where to store the file, suggest a filename.
		String suggestedFileName = FilenameUtils.getSuggestedFilename(String.format("%06d", serialNumber), properties);
		final String fullfilename = FileUtilities.saveAsDialog(RBRFileTypeID.RSK, suggestedFileName, RBRPreferences.getDataStoreDirectory());
		if (fullfilename == null) {
			cancel = true;
			return null;
		}
		properties.setFilePath(fullfilename);
		// The folder of the chosen file is remembered as the next default data store directory;
		// the path is taken as containing the platform file separator.
		String dir = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
		RBRPreferences.setDataStoreDirectory(dir);
		properties.setFileName(fullfilename.replace(dir + System.getProperty("file.separator"), ""));
		properties.setTimeOfDownload(System.currentTimeMillis());
		properties.setLoggerTimeDrift(loggerTimeDrift);
		return properties;
	}

	/*
	 * Generate a combined RSK file from 2 gen4 RSK datasets.
	 */
	private void generateGen4CombinedFile(final RSKDataset d1, final RSKDataset d2, final String newFile, final DownloadProperties properties) throws IOException {

		// First we make a copy of the file represented by whichever dataset has the earlier sample time, then copy the second dataset onto it. 
		Path original = Paths.get(d1.getFirstSampleTime() > d2.getFirstSampleTime() ? d2.getFileFullPath() : d1.getFileFullPath());
		Path copied = Paths.get(newFile);
		// The copy keeps the earlier dataset's metadata and schedules, and its data tables are
		// emptied below.
		Files.copy(original, copied, StandardCopyOption.REPLACE_EXISTING);

		// Then open it, clear existing data.
		DownloadFileManager rsk = RskFileManager.open(newFile);
		setSpecializedDBType(rsk, properties);
		// Dataset id 1 is cleared so the data from both sources can be written again in order,
		// starting with the earlier dataset.
		rsk.clearDataTables(1);
		rsk.dropCalibrationTables(1);
		// The dataset row is renamed to the new file's name, which also tags every chunk saved
		// below.
		rsk.updateDataset(1, copied.getFileName().toString());

		// Prepare a map to keep track of the number of bytes in the resulting file.
		Map<Integer, Integer> scheduleData = rsk.getNumberOfDataBytes(1);

		// Now repackage the second dataset into it - if the first one was the one with the earlier first timestamp, then repackage d2, otherwise repackage d1.
		RSKDataset secondDataset = d1.getFirstSampleTime() > d2.getFirstSampleTime() ? d1 : d2;
		List<Schedule> schedules = secondDataset.getSchedules();
		schedules.stream().forEach(s -> {
			// Chunks are taken from the second dataset's own file; null means the schedule has no
			// data and is skipped.
			List<byte[]> chunkData = secondDataset.getRskFile().getChunkDataForSchedule(1, s.getId());
			Optional.ofNullable(chunkData).ifPresent(data -> data.stream().forEach(d -> {
				// The offset where a chunk starts is the running byte count for its schedule; for
				// example, 4096 existing bytes and a 512-byte chunk give an offset of 4096, and
				// 4608 is stored for the next chunk.
				int dataLength = scheduleData.get(s.getId());
				TypedDataChunk chunk = new TypedDataChunk(copied.getFileName().toString(),
						s.getLabel(),
						0,
						dataLength,
						d,
						DownloadDatasetType.DATA);
				rsk.saveChunk(chunk);
				scheduleData.put(s.getId(), dataLength + d.length);
			}));
		});
	}

	/*
	 * Notify the user of an error.
	 */
	private void notifyUserOfError(final String errorMessage) {
		LOG.error(errorMessage);
		ErrorDialog dialog = new ErrorDialog("Dataset concatenation error", errorMessage);
		dialog.open();
	}

	/*
	 * Set the specialized DBType table.
	 */
	private void setSpecializedDBType(final DownloadFileManager rskFile, final DownloadProperties properties) {
		// The table is purged first so only the one specialised type plus PROCESSING remains,
		// whatever the copied file held.
		rskFile.purgeDbInfoTable();
		// The first matching calibration flag wins, so the order of these checks decides the type.
		if (properties.isPcal()) {
			rskFile.insertDBInfo(DBType.PCAL.getName());
		} else if (properties.isPcalDW()) {
			rskFile.insertDBInfo(DBType.PCALDEADWEIGHT.getName());
		} else if (properties.isPcalDeep()) {
			rskFile.insertDBInfo(DBType.PCALDEEP.getName());
		} else if (properties.isPcalKw()) {
			rskFile.insertDBInfo(DBType.PCAL_KW.getName());
		} else if (properties.isCcalLinearity()) {
			rskFile.insertDBInfo(DBType.CCALLINEARITY.getName());
		} else if (properties.isCcal()) {
			rskFile.insertDBInfo(DBType.CCAL.getName());
		} else if (properties.isRadiometerCalibration()) {
			rskFile.insertDBInfo(DBType.RADIOMETER_CALIBRATION.getName());
		} else {
			rskFile.insertDBInfo(DBType.FULL.getName());
		}
		rskFile.insertDBInfo(DBType.PROCESSING.getName());
	}

	/*
	 * Write the dataset to the stream, including header data if asked to.
	 */
	private void writeDataToStream(final FileOutputStream output, final RSKDataset dataset, final boolean includeHeader) throws IOException {
		try (DownloadInputStream input = new DownloadInputStream(dataset.getFileFullPath(), false)) {
			final byte[] buffer = new byte[1048576];
			int count;
			boolean firstChunk = true;
			// read returns -1 at end of stream, and 0 also stops the loop.
			while ((count = input.read(buffer)) > 0) {
				byte[] data = buffer;
				int start = 0;
				// The second file's header is skipped so the output carries a single header; this
				// assumes the whole header fits inside the first 1 MB chunk.
				if (!includeHeader && firstChunk) {
					start = new L2HeaderMetadataParser(data).getHeaderLength();
					firstChunk = false;
				}
				// Only the bytes actually read are written, since the last read may fill just part
				// of the buffer.
				data = Arrays.copyOfRange(data, start, count);
				output.write(data);
			}

		}
	}

}
