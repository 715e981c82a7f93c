package com.jalrivio.ruskin.rcp.sync;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.program.Program;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Lookup and launch of documentation PDFs.
 *
 * <p>Documentation is referenced by its <em>human display path</em> &mdash; a list of
 * folder names from the docs root and the document's display name &mdash; not by a literal
 * filesystem path, so call sites do not depend on the numeric order prefixes of files
 * and folders.
 *
 * <p>Every path element is resolved only against what actually exists under the docs
 * tree, compared case-insensitively after stripping the order prefix. If any element
 * fails to match a real file, the lookup returns empty.
 *
 * <h3>Source selection</h3>
 * <ol>
 *   <li><b>S3 cache</b> ({@code ~/.ruskin/docs/})</li>
 *   <li><b>Bundled fallback</b> &mdash; PDFs packaged in the manuals bundle</li>
 * </ol>
 */
public final class DocumentationLauncher {

  private static final Logger LOG = Logger.getLogger(DocumentationLauncher.class);
  /** Filename/dir-name prefix like {@code "301-"}. */
  private static final String SORT_PREFIX_PATTERN = "^\\d+-";
  private static final String MANUALS_BUNDLE = "com.jalrivio.ruskin.manuals";

  /** Display path of the Sensors user guide. */
  public static final List<String> SENSORS_USER_GUIDE_DOC =
      List.of("Sensors", "Ruskin User Guide - Sensors");

  private DocumentationLauncher() {}

  /**
   * Display name for a path element: the element with the leading order prefix removed
   * and, for a PDF, its extension dropped.
   */
  public static String displayName(Path element) {
    // Only one leading run of digits and a hyphen is removed: "301-Sensors" becomes "Sensors",
    // while "301-12-Guide" becomes "12-Guide".
    String name = element.getFileName().toString().replaceFirst(SORT_PREFIX_PATTERN, "");
    if (isPdf(element)) {
      int dot = name.lastIndexOf('.');
      // A dot at index 0 is left alone, so a file named ".pdf" keeps its whole name as its display
      // name.
      if (dot > 0) {
        name = name.substring(0, dot);
      }
    }
    return name;
  }

  /**
   * Returns the documentation root to search, preferring the S3 cache over the
   * bundled PDFs.
   *
   * @return path to the docs root, or null if neither source is available
   */
  public static Path getDocumentRoot() {
    // The cache wins whenever it holds any entry at all, even if the wanted document is only in
    // the bundle; the lookup does not fall back per document.
    Path cachePath = DocumentSyncService.getCacheDocsPath();
    if (cachePath != null) {
      LOG.debug("Using cached docs from " + cachePath);
      return cachePath;
    }

    Path bundledPath = getBundledDocsRoot();
    if (bundledPath != null) {
      LOG.debug("Using bundled docs from " + bundledPath);
      return bundledPath;
    }

    LOG.warn("No document source available (no cache, no bundle)");
    return null;
  }

  /**
   * Locates the {@code docs/} root directory inside the bundled manuals plugin.
   *
   * @return path to bundled docs root, or null if not found
   */
  public static Path getBundledDocsRoot() {
    try {
      Bundle manualsBundle = findManualsBundle();
      if (manualsBundle == null) {
        return null;
      }

      URL docsUrl = manualsBundle.getEntry("docs");
      if (docsUrl == null) {
        return null;
      }

      // toFileURL may extract the bundle entry to a file so it has a real filesystem path; bundle
      // entries otherwise use a URL scheme that Paths cannot resolve.
      Path bundledPath = Paths.get(FileLocator.toFileURL(docsUrl).toURI());
      if (Files.exists(bundledPath)) {
        return bundledPath;
      }
    } catch (IOException | URISyntaxException e) {
      LOG.warn("Failed to locate bundled docs: " + e.getMessage(), e);
    }
    return null;
  }

  /**
   * Finds a bundled document by display path.
   *
   * @param displayPath folder names from the docs root, ending with the document's display name
   * @return the bundled PDF, or empty
   */
  public static Optional<Path> findInBundledDocs(List<String> displayPath) {
    Path root = getBundledDocsRoot();
    return root == null ? Optional.empty() : findByDisplayPath(root, displayPath);
  }

  /**
   * Returns true if {@code element} is a PDF file, matched by its file name.
   */
  public static boolean isPdf(Path element) {
    return element.getFileName().toString().toLowerCase().endsWith(".pdf");
  }

  /**
   * Finds a PDF by display path, preferring the S3 cache over bundled docs, and launches
   * it in the OS default viewer from a background thread.
   *
   * @param displayPath folder names from the docs root, ending with the document's display name
   */
  public static void open(List<String> displayPath) {
    // Runs off the calling thread because directory walks and the OS launch may block; as a daemon
    // thread it will not keep the application alive at exit.
    Thread worker = new Thread(() -> launch(displayPath), "DocumentationLauncher");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Resolves a display path against a docs tree, requiring every element to match a real
   * entry. All but the last element must be directories; the last must be a PDF.
   *
   * @param root        docs root to walk (cache or bundled)
   * @param displayPath folder names from the root, ending with the document's display name
   * @return the matching PDF, or empty if any element is missing
   */
  static Optional<Path> findByDisplayPath(Path root, List<String> displayPath) {
    Path current = root;
    for (int i = 0; i < displayPath.size(); i++) {
      // Only the last element is matched against PDFs, and all earlier ones only against
      // directories, so a folder and a PDF with the same display name never clash.
      boolean wantPdf = i == displayPath.size() - 1;
      Optional<Path> match = childMatching(current, displayPath.get(i), wantPdf);
      // An empty display path never enters the loop and returns the root itself rather than a PDF.
      if (match.isEmpty()) {
        return Optional.empty();
      }
      current = match.get();
    }
    return Optional.of(current);
  }

  /** Finds a child of {@code directory} whose display name matches, restricted to PDFs or to directories. */
  private static Optional<Path> childMatching(Path directory, String wantedDisplayName, boolean wantPdf) {
    try (Stream<Path> children = Files.list(directory)) {
      return children
          .filter(child -> wantPdf ? isPdf(child) : Files.isDirectory(child))
          .filter(child -> displayName(child).equalsIgnoreCase(wantedDisplayName))
          .findFirst();
    } catch (IOException e) {
      LOG.error("Error reading documentation directory " + directory + ": " + e.getMessage(), e);
      // A read error is treated the same as no match, so the caller only sees an empty result.
      return Optional.empty();
    }
  }

  /** Returns the manuals bundle, or null if it is not among the installed bundles. */
  private static Bundle findManualsBundle() {
    Bundle thisBundle = FrameworkUtil.getBundle(DocumentationLauncher.class);
    if (thisBundle == null) {
      // Outside OSGi there is no bundle context, so no bundled docs can be found.
      return null; // Not running inside an Eclipse/OSGi environment
    }
    for (Bundle bundle : thisBundle.getBundleContext().getBundles()) {
      if (MANUALS_BUNDLE.equals(bundle.getSymbolicName())) {
        return bundle;
      }
    }
    return null;
  }

  private static void launch(List<String> displayPath) {
    Path root = getDocumentRoot();
    if (root == null) {
      LOG.warn("No documentation source available; cannot open " + displayPath);
      return;
    }

    Optional<Path> pdf = findByDisplayPath(root, displayPath);
    if (pdf.isEmpty()) {
      LOG.warn("Documentation not found for display path " + displayPath + " under " + root);
      return;
    }

    // Program.launch returns false when the OS has no viewer registered for the file or the launch
    // fails.
    if (!Program.launch(pdf.get().toString())) {
      LOG.error("Failed to open documentation PDF: " + pdf.get());
    }
  }
}
