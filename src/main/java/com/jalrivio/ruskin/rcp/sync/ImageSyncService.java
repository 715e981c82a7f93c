package com.jalrivio.ruskin.rcp.sync;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Synchronizes marketing images, the splash screen image, and other remote visual
 * content from S3 into the local cache at {@code ~/.ruskin/images/}.
 *
 * <p>Follows the same pattern as {@link DocumentSyncService}.</p>
 */
public class ImageSyncService {

  private static final Logger LOG = Logger.getLogger(ImageSyncService.class);
  private static final String S3_PREFIX = "images/";
  /**
   * Same root as DocumentSyncService; both services share ~/.ruskin and keep apart only through
   * their S3 prefixes.
   */
  private static final Path CACHE_ROOT = Paths.get(System.getProperty("user.home"), ".ruskin");

  private final S3SyncService s3Sync;

  public ImageSyncService(S3SyncService s3Sync) {
    this.s3Sync = s3Sync;
  }

  /**
   * Runs image sync as a background Eclipse Job.
   * {@link #syncImages(S3SyncService.SyncProgressCallback)} remains available
   * for synchronous callers.
   */
  public void syncInBackground() {
    Job job = new Job("Sync marketing images") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          int downloaded = syncImages(null);
          LOG.info("Background image sync complete: " + downloaded + " files downloaded");
        } catch (IOException e) {
          // Failures are swallowed so images that were cached earlier remain in use.
          LOG.warn("Background image sync failed (will retry next launch): " + e.getMessage());
        }
        return Status.OK_STATUS;
      }
    };
    // A system job is hidden from the progress UI.
    job.setSystem(true);
    job.schedule();
  }

  /**
   * Syncs images from S3 to {@code ~/.ruskin/images/}.
   *
   * @param callback optional progress callback
   * @return number of files downloaded
   * @throws IOException if sync fails entirely
   */
  public int syncImages(S3SyncService.SyncProgressCallback callback) throws IOException {
    LOG.info("Starting image sync for prefix '" + S3_PREFIX + "'");
    return s3Sync.sync(S3_PREFIX, callback);
  }

  /**
   * Returns the local cache path for marketing images, or null if no cached
   * images exist.
   *
   * @return path to cached marketing images directory, or null
   */
  public static Path getCacheMarketingPath() {
    // Resolves to ~/.ruskin/images/marketing/; an existing but empty folder is reported as not
    // cached.
    Path marketingPath = CACHE_ROOT.resolve(S3_PREFIX + "marketing/");
    try {
      if (Files.exists(marketingPath)) {
        try (Stream<Path> entries = Files.list(marketingPath)) {
          if (entries.findFirst().isPresent()) {
            return marketingPath;
          }
        }
      }
    } catch (IOException e) {
      LOG.warn("Error checking marketing image cache: " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * Returns all cached marketing images as byte arrays.
   *
   * @return list of JPEG/PNG/BMP/GIF image byte arrays, or empty list if none cached
   */
  public static List<byte[]> getCachedMarketingImages() {
    List<byte[]> images = new ArrayList<>();
    Path marketingPath = getCacheMarketingPath();
    if (marketingPath == null) {
      return images;
    }

    try (DirectoryStream<Path> stream =
            Files.newDirectoryStream(marketingPath, "*.{jpg,jpeg,png,bmp,gif}")) {
      for (Path imagePath : stream) {
        try {
          // Each file is read whole into memory; a file that fails to read is skipped and the rest
          // are still returned.
          images.add(Files.readAllBytes(imagePath));
        } catch (IOException e) {
          LOG.warn("Failed to read cached image: " + imagePath, e);
        }
      }
    } catch (IOException e) {
      // A listing error can come partway through, so the images read before it are still returned.
      LOG.warn("Error listing cached marketing images: " + e.getMessage(), e);
    }

    return images;
  }

  /**
   * Returns the path to the cached splash screen image, or null if not cached.
   *
   * @return path to splash.png in cache, or null
   */
  public static Path getCachedSplashPath() {
    Path splash = CACHE_ROOT.resolve(S3_PREFIX + "splash.png");
    // Only existence is checked, so a partly written or unreadable file is still returned.
    return Files.exists(splash) ? splash : null;
  }
}
