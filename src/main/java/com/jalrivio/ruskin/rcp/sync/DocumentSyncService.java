package com.jalrivio.ruskin.rcp.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Synchronizes the local document cache with S3.
 *
 * <p>Syncs all objects under the {@code docs/} prefix into
 * {@code ~/.ruskin/docs/}.</p>
 *
 * <p>Background sync failures are logged and otherwise ignored, so previously
 * cached documents remain usable.</p>
 */
public class DocumentSyncService {

  private static final Logger LOG = Logger.getLogger(DocumentSyncService.class);
  private static final String S3_PREFIX = "docs/";
  /**
   * Resolved once at class load from the user's home directory, so a later change to user.home has
   * no effect here.
   */
  private static final Path CACHE_ROOT = Paths.get(System.getProperty("user.home"), ".ruskin");

  private final S3SyncService s3Sync;

  public DocumentSyncService(S3SyncService s3Sync) {
    this.s3Sync = s3Sync;
  }

  /**
   * Runs document sync as a background Eclipse Job.
   * {@link #syncDocuments(S3SyncService.SyncProgressCallback)} remains available
   * for synchronous callers.
   */
  public void syncInBackground() {
    Job job = new Job("Sync documentation") {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          int downloaded = syncDocuments(null);
          LOG.info("Background document sync complete: " + downloaded + " files downloaded");
        } catch (IOException e) {
          // Only the message is logged, not the stack trace, and the job still reports OK so a
          // failed sync never surfaces as a job error.
          LOG.warn("Background document sync failed (will retry next launch): " + e.getMessage());
        }
        return Status.OK_STATUS;
      }
    };
    // A system job is hidden from the progress UI, so the user sees nothing while documents
    // download.
    job.setSystem(true);
    job.schedule();
  }

  /**
   * Syncs documents from S3 to ~/.ruskin/docs/.
   *
   * @param callback optional progress callback
   * @return number of files downloaded
   * @throws IOException if sync fails entirely
   */
  public int syncDocuments(S3SyncService.SyncProgressCallback callback) throws IOException {
    LOG.info("Starting document sync for prefix '" + S3_PREFIX + "'");
    // The prefix ends with a slash, so only keys under the docs folder are matched and not keys
    // that merely start with "docs".
    return s3Sync.sync(S3_PREFIX, callback);
  }

  /**
   * Returns the local cache path for documents, or null if no cached docs exist.
   * The returned path points to the {@code docs/} subdirectory under {@code ~/.ruskin/}.
   *
   * @return path to cached docs directory, or null
   */
  public static Path getCacheDocsPath() {
    Path docsPath = CACHE_ROOT.resolve(S3_PREFIX);
    try {
      // An existing but empty folder counts as no cache, so the bundled PDFs are used until at
      // least one entry has synced.
      if (Files.exists(docsPath)) {
        // The stream holds an open directory handle and must be closed; try-with-resources does
        // that even when returning early.
        try (Stream<Path> entries = Files.list(docsPath)) {
          if (entries.findFirst().isPresent()) {
            return docsPath;
          }
        }
      }
    } catch (IOException e) {
      LOG.warn("Error checking docs cache: " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * Returns the cache root path where S3-synced files are stored.
   *
   * @return {@code ~/.ruskin/}
   */
  public static Path getCacheRoot() {
    return CACHE_ROOT;
  }
}
