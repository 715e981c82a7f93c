/*
 * Exports one dataset of an RSK file as binary files. run opens the source and picks a path by
 * whether the dataset is a Gen4 instrument dataset: if not, it writes a single file through
 * L3BinaryWriter; if so, it creates a working directory named after the target, a folder inside
 * named after the dataset label, writes meta, system events, calibration and each schedule into
 * it, then zips the working directory. Failures surface as a warning to the user.
 * run(IProgressMonitor) wraps run for a progress dialog and turns a cancel into
 * InterruptedException.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.exceptions.ExportException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Responsible of writing the binary export files for Gen4 types of instruments.
 */
public class Gen4BinaryExporter extends Gen4BinaryWriter implements IRBRRunnableWithProgress {

	private static final Logger LOG = Logger.getLogger(Gen4BinaryExporter.class);
	/**
	 * Gives the extension of the TXT file type.
	 */
	public static String getExtension() {
		return RBRFileTypeID.TXT.getExtension();
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	protected final transient List<IOProgressListener> listeners = new ArrayList<>(1);
	private final String source;
	private final String target;
	private final int datasetId;


	public Gen4BinaryExporter(String sourcePath, String targetPath, int datasetId) throws IOException {
		this.source = sourcePath;
		this.target = targetPath;
		this.datasetId = datasetId;
	}

	@Override
	public void addIOProgressListener(IOProgressListener l) {
		listeners.add(l);
	}

	/**
	 * Send an event to all the listeners.
	 *
	 * @param type The type of IO Progress change that we are announcing.
	 */
	@Override
	public void fireIOProgress(IOProgressEventType type) {
		notifyIOProgressListeners(new IOProgressEvent(this, type));
	}

	/**
	 * Notify all the listener that there has been a change in the IO process.
	 *
	 * @param e the event to be communicate.
	 */
	public void notifyIOProgressListeners(IOProgressEvent e) {
		listeners.forEach(l -> l.handleIOProgress(e));
	}

	@Override
	public void removeIOProgressListener(IOProgressListener l) {
		listeners.remove(l);
	}

	@Override
	public void run() {
		final RskFileManager rsk = RskFileManager.open(source);
		final Path targetPath = Path.of(target);
		try {
			// Datasets with no explicit header bytes take the single-file path below.
			if (!rsk.isGen4InstrumentDataset(datasetId)) {
				LOG.info("L3 dataset with v3.0.0 detected (no explicit header bytes found). Exporting to single bin file.");
				final Path filename = Path.of(source).getFileName();
				// Path.getFileName gives null only for a path with no name elements, such as a
				// root.
				if (filename == null) {
					UserNotification.warnWithConfirmation(Messages.Gen4BinaryExporter_BINARY_EXPORT_FAILED,
							String.format(Messages.Gen4BinaryExporter_NO_ELEMENTS_ON_SOURCE_PATH,
									source,
									Path.of(source)));
					return;
				}
				// The single file goes to the target's parent directory, named by the target's
				// file name without its extension.
				L3BinaryWriter.write(rsk, Path.of(target).getParent().toString(),
						FileUtilities.stripExtension(
								targetPath.getFileName().toString()), datasetId);
				return;
			}
			final String datasetName = rsk.getDatasetDao().getDataset(datasetId).getLabel();
			// For example, a target of out/run.zip gives a working directory named run inside out,
			// and the dataset folder is created inside that.
			final String targetFolder = createWorkingDirectory(targetPath.getParent().toString(),
							FileUtilities.stripExtension(targetPath.getFileName().toString()));
			final String newTarget = createTopLevelFolder(targetFolder,datasetName );
			Gen4BinaryMetaWriter.write(rsk, newTarget, datasetId);
			Gen4BinarySystemEventWriter.write(rsk, newTarget, datasetId);
			Gen4BinaryCalibrationWriter.write(rsk, newTarget, datasetId);
			// Each schedule is written with its own id and label, in the order selectSchedules
			// returns them.
			final List<Schedule> selectedSchedules = rsk.selectSchedules(datasetId);
			for(Schedule schedule: selectedSchedules) {
				Gen4BinaryScheduleWriter.write(rsk, newTarget, datasetId, schedule.getId(), schedule.getLabel());
			}
			// Runs only after every writer above has succeeded, since an exception jumps past it.
			FileUtilities.zipAndCleanUp(Path.of(targetFolder));
		} catch (IOException e) {
			LOG.error("Binary export stopped: "+e.getMessage());
			UserNotification.warnWithConfirmation(Messages.Gen4BinaryExporter_BINARY_EXPORT_FAILED,
					String.valueOf(e.getMessage()));
		}
	}

	private String createTopLevelFolder(String targetFolder, String datasetName) throws ExportException {
		// mkdir creates only the last directory and returns false if it already exists or its
		// parent is missing, so an existing dataset folder stops the export.
		final File topLevelFolder = new File(targetFolder + "/" + datasetName);
		final boolean dirCreated = topLevelFolder.mkdir();
		if(!dirCreated) {
			throw new ExportException("Unable to create top level folder: " + targetFolder);
		}
		return topLevelFolder.getAbsolutePath();
	}

	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// The monitor is given 1000 units of work.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 1000);
			subMonitor.setTaskName("Exporting binary data.");

			// The listener only turns a cancel into an exception when progress is fired.
			addIOProgressListener(e -> {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
			});
			// The export runs here, under the progress dialog.
			run();

		} catch (OperationCanceledException ex) {
			LOG.warn("Load file action cancelled by the user");
			throw new InterruptedException("cancel");
		}
	}
}
