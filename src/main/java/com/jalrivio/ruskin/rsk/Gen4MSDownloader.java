package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

/**
 * Used to copy files from the Gen4 to the Mass Storage drive on your system.
 *
 */
public class Gen4MSDownloader {
    private static final Logger LOG = Logger.getLogger(Gen4MSDownloader.class);

    // Path to mounted Gen4 Mass Storage on macOS.
    private static final String MAC_VOLUMES_DIRECTORY = "/Volumes";

    // Default buffer size used for file transfer.
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    // Interval at which the UI is updated
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 100;


    private final String volumeName;
    private final String datasetName;
    private final String serialId;
    private final String target;
    private final AppendToFile appendableFile;

    private long totalByteSize = 0;  // Total number of bytes to download (remaining if appending)
    private long totalBytesCopied = 0; // Total bytes copied so far

    private long lastUiUpdate = TimeUtils.getCurrentTimeInMilli();

    private long lastSpeedUpdate = TimeUtils.getCurrentTimeInMilli();
    private long lastSpeedByteUpdate = 0;
    private double speedMb = 1.0;
    private double timeLeft = 0.0;


    /**
     * C'tor
     * @param volumeName the name of the mass storage mount point
     * @param datasetName file system name of dataset
     * @param serialId -- serial ID
     * @param target -- target destination directory
     * @param file -- file to append to.
     */
    public Gen4MSDownloader(String volumeName, String datasetName,
                            String serialId,
                            String target,
                            AppendToFile file) {

        this.volumeName = volumeName;
        this.datasetName = datasetName;
        this.serialId = serialId;
        this.target = target;
        this.appendableFile = file;
    }


    /**
     *
     * @return The directory to which the dataset was copied to.
     */
    public String download() {
        String volumeIdentifier = getVolumePath(volumeName);

        if (volumeIdentifier == null) {
            LOG.error("Could not detect volume: " + volumeName);
            return null;
        }

        File sourceDirectory = new File(Paths.get(volumeIdentifier, datasetName).toString());
        if (!fileSystemReady(sourceDirectory)) {
            LOG.error("Could not get the directory structure to initialize");
            return null;
        }

        File targetDirectory = new File(target);

        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }

        try {
            // Ensure the dataset is not already downloaded when we append:
            this.totalByteSize = (appendableFile != null) ?
                    calculateAppendedBytesMissing(sourceDirectory) :  // Number of missing bytes
                    FileUtilities.calculateTotalSize(sourceDirectory);// Full copy.

            // Zero means nothing is left to copy; the target path is still returned so the caller
            // treats this as success.
            if (this.totalByteSize == 0) {
                LOG.info("Dataset is already up to date. Nothing new to download: " + datasetName);
                return targetDirectory.getAbsolutePath();
            }

            downloadFiles(sourceDirectory, targetDirectory);
            return targetDirectory.getAbsolutePath();
        } catch (IOException e) {
            LOG.error("Error during file download: " + e.getMessage());
            return null;
        }
    }


    /**
     *
     * @return the dataset simplified name.
     */
    public String getDatasetLabel() {
        return datasetName;
    }


    /**
     * @return Download progress fraction (0.0 to 1.0)
     */
    public double getDownloadProgress() {
        if (totalByteSize == 0) {
            return 0.0;
        }

        return (double) totalBytesCopied / totalByteSize;
    }


    /**
     * Used to wait until the mass storage mount is ready
     * @return true if the file is a directory.
     */
    private boolean fileSystemReady(File dir) {
        // Polls up to 5 times, one second apart, giving the mount about five seconds to appear.
        int maxAttempts = 5;
        for (int i = 0; i < maxAttempts; i++) {
            if (dir.isDirectory()) {
                return true;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }


    /**
     * Given the source directory, compute the difference between its total size
     * and the number of bytes downloaded so far.
     * @param sourceDirectory  Directory that we are trying to download from.
     * @return The number of bytes still need to be downloaded to catch up.
     */
    private long calculateAppendedBytesMissing(File sourceDirectory) {
        long sourceDirectoryBytes = FileUtilities.calculateTotalSize(sourceDirectory);
        long alreadyDownloaded = this.appendableFile.getFileDataSize();
        // Can be negative if the appendable file reports more than the source holds; download only
        // short-circuits on exactly zero.
        return sourceDirectoryBytes - alreadyDownloaded;
    }


    /**
     * Obtains from the appendable file the number of bytes previously downloaded for the source file.
     * @param sourceFile file to query
     * @return  Size in bytes previously downloaded.
     */
    private long getNumBytesPreviouslyDownloaded(File sourceFile) {
        // scheduleLabels are the names of the parent directory
        String scheduleLabel = sourceFile.getParent() == null ? null : sourceFile.getParentFile().getName();
        String fileName = sourceFile.getName();

        DownloadDatasetType type = DownloadDatasetType.getType(fileName);
        return this.appendableFile.getNumBytesPreviouslyDownloaded(type, scheduleLabel);
    }

    /**
     * Download an individual file from the Gen4.
     */
    private void downloadFile(File source, File target) throws IOException {
        long bytesToDownload = source.length();

        LOG.debug("Downloading: " + source.getName() + " (" + bytesToDownload + " bytes)");

        try (InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target)) {


            if (this.appendableFile != null) {
                long bytesPreviouslyDownloaded = getNumBytesPreviouslyDownloaded(source);

                // InputStream.skip may skip fewer bytes than asked, so it is repeated until the
                // previously downloaded prefix is passed or skip returns zero or less.
                for (long remainingToSkip = bytesPreviouslyDownloaded;  remainingToSkip > 0;  ) {
                    long skipped = in.skip(remainingToSkip);
                    if (skipped <= 0) {
                        break; // EOF
                    }

                    // In case the skip method is not able to apply the full skip at once, skip in chunks.
                    remainingToSkip -= skipped;
                }

                // Only the tail beyond the earlier download is copied, so the bytes written and
                // counted toward progress match what calculateAppendedBytesMissing summed. This
                // goes negative if the earlier count exceeds the source length, and then the copy
                // loop does not run.
                bytesToDownload = source.length() - bytesPreviouslyDownloaded;
            }

            LOG.info(String.format("Bytes to download for file %s : %d", source, bytesToDownload));
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int bytesRead;
            // The read length is capped at the bytes still wanted, so the copy stops at the
            // computed size even if the source has grown meanwhile; it also stops at end of
            // stream.
            while (bytesToDownload > 0 && (bytesRead = in.read(buffer,0, (int)Math.min(buffer.length, bytesToDownload))) != -1) {
                out.write(buffer, 0, bytesRead);
                updateProgress(bytesRead, source.getPath());
                bytesToDownload -= bytesRead;
            }

            LOG.info("Downloaded: " + source.getPath());
        }
    }

    /**
     * Download all files within a given directory.
     */
    private void downloadFiles(File sourceDir, File targetDir) throws IOException {
        File[] files = sourceDir.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) {
            LOG.info("There are no files within this directory: " + sourceDir);
            return;
        }

        for (File file : files) {
            File newFile = new File(targetDir, file.getName());
            if (file.isDirectory()) {
                // We need to create the directory to avoid file not found exceptions.
                newFile.mkdirs();
                downloadFiles(file, newFile);
            } else {
                downloadFile(file, newFile);
            }
        }
    }

    /**
     * On windows, the files will be on a drive (ex: D,E,F) whose letter can vary.
     * This loops through all the drives and looks for one whose system display name contains the volume name.
     * @param volumeName the name of the mass storage mount
     * @return the directory where the mass storage mount is located on windows. Returns null if it is not found.
     */
    private String getVolumeIdentifierWithName(String volumeName) {
        FileSystemView fsv = FileSystemView.getFileSystemView();
        File[] fileRoots = File.listRoots();

        for (File root : fileRoots) {
            // Roots without a display name cannot be matched and are skipped.
            String disk = fsv.getSystemDisplayName(root);
            if (disk == null) {
                continue;
            }

            if (!disk.contains(volumeName)) {
                continue;
            }

            // The first root whose display name contains the volume name wins; root order decides
            // between several matches.
            return root.getAbsolutePath();
        }

        return null;
    }

    /**
     * The directory to where the SD card is mounted.
     */
    private String getVolumePath(String volumeName) {
        if (RuntimeOptions.isWindows()) {
            return getVolumeIdentifierWithName(volumeName);
        } else {
            // On non-Windows systems the mount is assumed to be under /Volumes, and the path is
            // returned without checking that it exists; fileSystemReady does that check.
            return Paths.get(MAC_VOLUMES_DIRECTORY, volumeName).toString();
        }
    }


    private void updateProgress(long bytesRead, String filename) {
        totalBytesCopied += bytesRead;

        // Integer percent of totalByteSize; the divisor falls back to 1 so a zero total cannot
        // divide by zero. Example: 52,428,800 of 104,857,600 bytes gives 50.
        var progress = (int) ((totalBytesCopied * 100) / (totalByteSize == 0 ? 1 : totalByteSize));

        // Prevent overwhelming the UI by at most updating every PROGRESS_UPDATE_INTERVAL_MS milliseconds or if we reached 100% downloaded.
        if (totalBytesCopied != 0 && TimeUtils.getCurrentTimeInMilli() - lastUiUpdate <= PROGRESS_UPDATE_INTERVAL_MS && totalBytesCopied != totalByteSize)
            return;

        updateSpeed();
        lastUiUpdate = TimeUtils.getCurrentTimeInMilli();

        double sizeLeft = totalByteSize - totalBytesCopied;
        if (this.speedMb > 0.0) {
            // If we know the speed, we can estimate the time remaining.
            this.timeLeft = (sizeLeft / (this.speedMb * 1024 * 1024)) * 1000.;
        }
        sizeLeft = sizeLeft / 1024 / 1024; // in Mbytes
        if (this.speedMb > 0.0|| timeLeft > 0.) {
            EventManager.async(new DownloadProgressUpdateEvent(this, serialId, Messages.DatasetManagerPage_DOWNLOADING, progress, (int) timeLeft, MathUtils.roundToDecimalPlaces(this.speedMb, 1), sizeLeft));
        }

        LOG.info(String.format("%s - Progress: %d%% | Speed: %.2f MB/s", filename, progress, speedMb));
    }


    /**
     * Update download speed.
     */
    private void updateSpeed() {
        long now = TimeUtils.getCurrentTimeInMilli();
        // Speed is recomputed at most about once per second, over the bytes copied since the last
        // sample; between samples the previous speedMb is kept, starting at 1.0.
        if (now > lastSpeedUpdate + 1000) {
            double elapsed = (double)(now - lastSpeedUpdate) / 1000.0;
            if (elapsed == 0) {
                return;
            }

            this.speedMb = (double) (this.totalBytesCopied - lastSpeedByteUpdate) / 1024 / 1024 / elapsed;
            lastSpeedUpdate = now;
            lastSpeedByteUpdate = this.totalBytesCopied;
        }
    }
}
