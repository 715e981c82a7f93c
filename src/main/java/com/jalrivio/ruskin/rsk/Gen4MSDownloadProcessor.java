package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadDeleteEvent;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.common.os.OsUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.binary.Gen4BinaryDirReader;
import com.jalrivio.ruskin.data.io.FileDownloadUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorCalibrationCapture;
import com.jalrivio.ruskin.server.gen4.PhysicalGen4;
import com.jalrivio.ruskin.server.gen4.command.StorageCommand;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Exposes the instrument's storage to the host as a volume, copies each selected dataset, and then
 * converts each copy on its own thread while the volume is handed back to the instrument.
 */
public class Gen4MSDownloadProcessor implements Runnable {
	private static final Logger LOG = Logger.getLogger(Gen4MSDownloadProcessor.class);
	private static final String MAC_VOLUMES_DIRECTORY = "/Volumes";
	private final String volumeName;
	private final String target;
	private final List<String> datasetLabels;
	private boolean isDownloading = true;

	private final PhysicalGen4 instrument;
	private final Gen4DownloadProperties properties;
	private final Map<Gen4MSDownloader, AppendToFile> downloads = new HashMap<>();

	public Gen4MSDownloadProcessor(PhysicalGen4 instrument, String volumeName, Gen4DownloadProperties downloadProperties) {
		this.volumeName = volumeName;
		this.properties = downloadProperties;
		this.target = downloadProperties.getFilePath();
		this.datasetLabels = downloadProperties.getDatasetLabels();
		this.instrument = instrument;
	}

	/**
	 * @return the average progress of all downloads
	 */
	public double getProgress() {
		// Returns 0.0 when no downloads were queued, for example when every dataset was already up
		// to date.
		return downloads.keySet().stream().
			mapToDouble(Gen4MSDownloader::getDownloadProgress).
			average().
			orElse(0.0);
	}

	@Override
	public void run() {
		EventManager.async(new DownloadProgressUpdateEvent(this, instrument.getSerialID(), 0));

		try {
			// A calibration read failure is logged but does not stop the download.
			new IntegratedSensorCalibrationCapture().readSensorChannelCalibrations(instrument);
		} catch (RuntimeException e) {
			LOG.error("Failed to read integrated sensor calibrations: " + e.getMessage(), e);
		}

		try {
			StorageCommand.setStorageAccessToUsbHost(instrument);
			if (!detectVolume()) {
				// Error reporting is handled in detectVolume(). So...
				// we can just cleanup.
				cleanupDownloaditems();
				return;
			}

		} catch (InstrCommException e) {
			LOG.error("Issue exposing file system: " + e.getMessage());
			EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));
			cleanupDownloaditems();
			return;
		}
				
		// Synchronized because the processing threads add paths concurrently; a LinkedHashSet
		// keeps insertion order and drops duplicate paths.
		final var pathsToOpen = Collections.synchronizedSet(new LinkedHashSet<String>());
		for (String datasetLabel : this.datasetLabels) {
			String fileName = Path.of(target, datasetLabel.concat(properties.getSuggestedFilenameSuffix())).toString();
			AppendToFile appendableFile = null;
			
			if (RBRPreferences.isAutoAppendDownload()) {
				Dataset dataset = properties.getDatasets().stream()
					.filter(ds -> ds.getLabel().equals(datasetLabel)).findFirst()
					.orElse(null);
				
				if (dataset != null) {
					appendableFile = findAppendableFile(properties, dataset);
					// A matching byte count means the existing file already holds the whole
					// dataset, so it is only reopened, not downloaded again.
					if (appendableFile != null && dataset.getByteCount() == appendableFile.getFileDataSize()) {
						LOG.info("Dataset is already up to date. Nothing new to download: " + datasetLabel);
						pathsToOpen.add(appendableFile.getPath());
						continue;
					}
				}
			}
			
			var downloader = new Gen4MSDownloader(volumeName, datasetLabel, instrument.getSerialID(), fileName, appendableFile);
			downloads.put(downloader, appendableFile);
		}

		final var downloadThreads = new ArrayList<Thread>();
		// Copies run one after another on this thread; only the conversion of each copy runs in
		// parallel.
		downloads.forEach((downloader, appendableFile) -> {
			var datasetPath = downloader.download();
			if (datasetPath == null) {
				LOG.error(String.format("Unable to download dataset %s", downloader.getDatasetLabel()));
				return;
			}

			downloadThreads.add(processDownload(datasetPath, appendableFile, pathsToOpen));
		});

		// Storage is handed back to the instrument before waiting on the processing threads, which
		// work from the copied data on the host.
		releaseStorageDevice();

		// wait for threads to finish
		for (var d : downloadThreads) {
			try {
				d.join();
			} catch (InterruptedException e) {
				LOG.error("Download processing thread interrupted: " + e.getMessage());
				// Restores the interrupt flag; the remaining threads are still joined.
				Thread.currentThread().interrupt();
			}
		}
				
		// Files are not opened after a cancel, because processing threads delete partial output in
		// that case.
		if (!instrument.wasDownloadCanceled()) {
			pathsToOpen.forEach(path -> new LoadFileAction().openFileAsync(path, true));
		}
		
		finishDownload();
	}

	private void cleanupDownloaditems() {
		releaseStorageDevice();
		finishDownload();
	}

	private void finishDownload() {
		isDownloading = false;
		instrument.stopDownload();
	}

	private void releaseStorageDevice() {
		unmountDrive();

		try {
			StorageCommand.setStorageAccessToInstrument(instrument);
		} catch (InstrCommException e) {
			LOG.error("Issue hiding file system: " + e.getMessage());
		}
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	/**
	 * Starts a download processor thread
	 *
	 * @param datasetPath
	 *            Path to the downloaded dataset
	 * @param appendableFile
	 *            existing file to append to, or null
	 * @param pathsToOpen
	 *            Set of paths to open after download completes
	 *
	 * @return the download processor thread
	 */
	private Thread processDownload(String datasetPath, AppendToFile appendableFile, Set<String> pathsToOpen) {
		var asyncProcessor = new Thread(new Runnable() {
			@Override
			public void run() {
				var rawDataset = new File(datasetPath);

				Gen4BinaryDirReader outputData = null;
				try {
					// Works on a copy so the reader cannot open the file itself; opening is left
					// to the caller once all threads finish.
					DownloadProperties readerProperties = properties.copyOf();
					readerProperties.setOpenFileWhenFinished(false);

					outputData = new Gen4BinaryDirReader(instrument, rawDataset, appendableFile, readerProperties);
					outputData.readData();

					if (outputData.isDataDownloadCompleted()) {
						// Retrieve the actual path written
						var pathToOpen = appendableFile != null ? appendableFile.getPath() : outputData.getRskLocation();
						if(pathToOpen != null) { pathsToOpen.add(pathToOpen); }
					}
				} catch (IOException | RBRFileException e) {
					EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));

					// if it was cancelled by the user,
					// additional errors are just noise and confusing
					if (instrument.wasDownloadCanceled()) {
						// The cancelled event has already been sent above, so only the error
						// dialog is skipped.
						return;
					}

					// The dialog has to be created on the SWT UI thread.
					Display.getDefault().asyncExec(() -> {
						ErrorDialog d = new ErrorDialog("Unable to read dataset: " + datasetPath, e.getMessage());
						d.open();
					});

				} finally {
					// Captured before close so the partial file can still be located for deletion
					// afterwards.
					String rskLocation = outputData != null ? outputData.getRskLocation() : null;

					// close the reader if it was opened
					if (outputData != null) {
						try {
							outputData.close();
						} catch (Exception e) {
							LOG.error("Error closing reader: " + e.getMessage());
						}
					}

					// delete the temporary dataset directory
					FileUtilities.deleteDirectory(rawDataset);

					// Finally, if the download was cancelled, delete any remaining files
					if (instrument.wasDownloadCanceled()) {
						LOG.info("Download cancelled ...");
						EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));

						// if the file was partially created, then delete it
						String pathToDelete = rskLocation != null ? FileUtilities.stripExtension(rskLocation) : datasetPath;
						EventManager.async(new DownloadDeleteEvent(this, instrument.getSerialID(), pathToDelete));
					}
				}
			}
		});

		asyncProcessor.start();

		return asyncProcessor;
	}

	/**
	 * Iterates through the connected volumes and selects the one with the given name.
	 *
	 * @param volumeName
	 *            name of the volume to find
	 *
	 * @return the system-specific identifier of the volume with the particular
	 *         name. null, if not found.
	 */
	private String getVolumeIdentifierWithName(String volumeName) {
		var fsv = FileSystemView.getFileSystemView();
		for (File root : File.listRoots()) {
			String name = fsv.getSystemDisplayName(root);
			// Matched by substring because display names can carry extra text beside the volume
			// label.
			if (name != null && name.contains(volumeName)) {
				return root.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Waits 5 seconds for the connected flash-storage device to be recognized by the computer.
	 *
	 * @return true, if detected; false, if not.
	 */
	private boolean detectVolume() {
		// 5 seconds, peek every 0.1s
		int max = 50;

		for (int i = 0; i < max; i++) {
			// On non-Windows systems getVolumePath never returns null, so the path is also
			// checked for existence.
			String volumePath = getVolumePath();
			if (volumePath != null && new File(volumePath).exists()) {
				return true;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag and stops waiting; this counts as the volume not being
				// found.
				Thread.currentThread().interrupt();
				break;
			}
		}

		LOG.error("Issue exposing file system: unable to find volume " + this.volumeName);
		EventManager.async(new DownloadCancelledEvent(this, instrument.getSerialID()));
		return false;
	}
	
	private AppendToFile findAppendableFile(Gen4DownloadProperties props, Dataset dataset) {
		var filename = FileDownloadUtils.buildSuggestedFilename(dataset, props);
		// Falls back to the data store directory when no target path was set.
		var dir = Optional.ofNullable(props.getFilePath()).orElse(RBRPreferences.getDataStoreDirectory());

		var probe = new Gen4DownloadProperties();
		probe.setFilePath(dir);
		probe.setFileName(filename);
		FileDownloadUtils.scanForAppendableFile(probe, dataset);
		return probe.getAppendableFile(filename);
	}

	/**
	 * @return the system-specific identifier that represents the flash-storage
	 *         volume path
	 */
	private String getVolumePath() {
		if (RuntimeOptions.isWindows()) {
			return getVolumeIdentifierWithName(volumeName);
		}

		return Paths.get(MAC_VOLUMES_DIRECTORY, volumeName).toString();
	}

	/**
	 * Unmounts the drive, if running on mac.
	 */
	private void unmountDrive() {
		if (OsUtils.isMac()) {
			// The eject timer is set in seconds and converted here to milliseconds, so 5 becomes
			// 5000.
			OsUtils.unmountStorageDevice(this.volumeName, RBRPreferences.getEjectTimerSeconds()*1000);
		}
	}
}
