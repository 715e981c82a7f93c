package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Programs ODO (MSP432, part msp432p401r) firmware by driving TI's DSLite debug command line,
 * which talks to an attached JTAG probe.
 *
 * <p>The firmware image is written out as a TI-TXT ("@&lt;hex addr&gt;" records) file. That
 * file is handed to DSLite together with a device config (ccxml) and a flash settings
 * (ufsettings) file; DSLite erases, programs, verifies and resets the board.</p>
 *
 * <p>The DSLite executable is taken from preferences or found on the system PATH. When a config
 * file override is not present on disk, the copy bundled on the classpath is used. Either
 * config can be overridden independently via preferences.</p>
 */
public class DSLiteFirmwareFlashUtility extends FirmwareUpdateUtility {
  private static final Logger LOG = Logger.getLogger(DSLiteFirmwareFlashUtility.class);

  /** Bytes per TI-TXT data line (without the leading '@' address record). */
  private static final int TITXT_BYTES_PER_LINE = 16;

  /** DSLite output must contain this token for the flash to count as successful. */
  private static final String SUCCESS_TOKEN = "Success";

  /** Classpath folder holding the bundled DSLite config files. */
  private static final String RESOURCE_DIR = "/resources/dslite/";
  private static final String CCXML_NAME = "msp432p401r.ccxml";
  private static final String UFSETTINGS_NAME = "generated.ufsettings";

  /**
   * The debug probe is a single shared USB device. Two DSLite runs at once would fight
   * over it, so only one ODO flash may run anywhere in the JVM.
   */
  private static final AtomicBoolean FLASH_IN_FLIGHT = new AtomicBoolean(false);

  /**
   * A flash that hasn't finished in three minutes is treated as hung.
   */
  private static final long DSLITE_TIMEOUT_SECONDS = 180L;

  /**
   * DSLite emits a percentage per phase ("Programming: 45%", "Verifying Program: 80%"), which
   * is why the progress mapping below isn't just this percentage.
   */
  private static final Pattern PROGRESS_PERCENT = Pattern.compile("(\\d{1,3})%\\s*$");

  /** Set when the verify phase starts so its percentage is reported as the second half of the bar. */
  private volatile boolean verifyPhase;

  /**
   * @param firmwareImage The firmware to flash.
   */
  protected DSLiteFirmwareFlashUtility(FirmwareImage firmwareImage) {
    super(firmwareImage);
  }

  @Override
  public void flash() throws InterruptedException, IOException {
    // Only the caller that moves the flag from false to true may flash. A losing caller throws
    // before the try block, so it never clears a flag that another caller holds.
    if (!FLASH_IN_FLIGHT.compareAndSet(false, true)) {
      updateStatus(UpdateState.FAILED);
      error = "Another ODO board flash is already in progress; wait for it to finish and try again.";
      throw new IOException(error);
    }
    try {
      doFlash();
    } finally {
      // The flag is cleared on every exit, whether success, exception or interrupt, so a failed
      // flash never blocks later ones.
      FLASH_IN_FLIGHT.set(false);
    }
  }

  private void doFlash() throws InterruptedException, IOException {
    updateStatus(UpdateState.INITIALISING);

    String dslitePath = RBRPreferences.getDslitePath();
    try {
      requireExecutable(dslitePath);
    } catch (IOException configEx) {
      updateStatus(UpdateState.FAILED);
      error = configEx.getMessage();
      throw configEx;
    }

    FirmwareImage image = getFirmwareImage();
    // A null image, a null segment list or an empty segment list fails before a temp directory is
    // created, so there is nothing to clean up.
    if (image == null || image.getFirmware() == null || image.getFirmware().isEmpty()) {
      updateStatus(UpdateState.FAILED);
      throw new IOException("No firmware data to flash.");
    }

    // Config copies and the TI-TXT file go in a per-run directory, and the finally block deletes
    // it whatever the outcome.
    Path workDir = Files.createTempDirectory("rbr-odo-");
    try {
      File ccxml = resolveConfig(RBRPreferences.getDsliteCcxmlPath(), CCXML_NAME, workDir);
      File ufsettings = resolveConfig(RBRPreferences.getDsliteConfigPath(),
          UFSETTINGS_NAME, workDir);
      File titxt = writeTiTxt(image, workDir);

      List<String> cmd = new ArrayList<>();
      cmd.add(dslitePath);
      cmd.add("flash");
      cmd.add("-c");
      cmd.add(ccxml.getAbsolutePath());
      cmd.add("-l");
      cmd.add(ufsettings.getAbsolutePath());
      cmd.add("-e");  // erase
      cmd.add("-f");  // program
      cmd.add("-v");  // verify
      cmd.add("-r");  // reset the target
      cmd.add("1");
      cmd.add("-u");
      cmd.add(titxt.getAbsolutePath());

      updateStatus(UpdateState.WRITING);
      // This is reset on each run because the flag is per instance and trackProgress only ever
      // sets it to true.
      verifyPhase = false;
      updateProgress(0);
      LOG.info("ODO programmer: running DSLite: " + String.join(" ", cmd));

      Process process;
      try {
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      } catch (IOException launchEx) {
        error = "Could not launch DSLite (\"" + dslitePath + "\"). Make sure TI Code Composer "
            + "Studio is installed and use \"Locate DSLite\u2026\" to point Ruskin at it. "
            + "Cause: " + launchEx.getMessage();
        throw new IOException(error, launchEx);
      }
      // This returns only once the process has exited, so exitValue below cannot throw
      // IllegalThreadStateException.
      String combined = runToCompletion(process);

      int exitValue = process.exitValue();
      LOG.info("ODO programmer: DSLite exit=" + exitValue + ", output:"
          + System.lineSeparator() + combined);

      // Success requires both a zero exit code and the success token in the output.
      if (exitValue != 0 || !combined.contains(SUCCESS_TOKEN)) {
        error = "DSLite failed (exit " + exitValue + "). " + firstMeaningfulLine(combined);
        throw new IOException(error);
      }
      updateProgress(100);
    } catch (IOException ex) {
      updateStatus(UpdateState.FAILED);
      // A message already set by the launch, timeout or DSLite failure path is kept; only other
      // IOExceptions, such as config or file write errors, use their own message.
      if (error == null) {
        error = ex.getMessage();
      }
      throw ex;
    } finally {
      deleteRecursively(workDir);
    }

    // This is reached only when no exception escaped, so FINISHED is never set after FAILED.
    updateStatus(UpdateState.FINISHED);
  }

  /**
   * Drains the process's combined output on a background thread (so a chatty process can never
   * block on a full pipe) while waiting with a hard timeout — a wedged JTAG probe must not hang
   * forever. On timeout the process is destroyed and an {@link IOException} is thrown.
   *
   * @throws InterruptedException if the waiting thread is interrupted.
   * @throws IOException if the process does not complete within
   *                     {@value #DSLITE_TIMEOUT_SECONDS} seconds.
   */
  private String runToCompletion(Process process) throws InterruptedException, IOException {
    StringBuilder outputBuffer = new StringBuilder();
    // Draining must start before waitFor. Otherwise a process that fills the pipe blocks, and the
    // run stalls until the timeout.
    Thread drainer = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          trackProgress(line);
          // The drainer appends while the calling thread later reads, so both sides lock the same
          // buffer.
          synchronized (outputBuffer) {
            outputBuffer.append(line).append(System.lineSeparator());
          }
        }
      } catch (IOException ex) {
        // Reaching EOF via a broken pipe (eg. we destroyed the process) is not interesting.
      }
    }, "odo-dslite-output");
    // This is a daemon thread, so a reader stuck on an orphaned pipe cannot keep the JVM alive.
    drainer.setDaemon(true);
    drainer.start();

    // DSLite needs no stdin, and an interactive prompt is exactly the kind of hang
    // the timeout below defends against -- close it outright.
    process.getOutputStream().close();

    boolean finished;
    try {
      finished = process.waitFor(DSLITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      // The interrupt is passed on, but the process is destroyed first so it does not keep holding
      // the probe after the caller gives up.
      process.destroy();
      throw interrupted;
    }

    if (!finished) {
      process.destroy();
      // A graceful stop gets 10 seconds, then a forced kill gets 5 more. After that the method
      // throws either way.
      if (!process.waitFor(10, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        process.waitFor(5, TimeUnit.SECONDS);
      }
      error = "DSLite did not respond within 3 minutes and was stopped. The JTAG probe is "
          + "likely in a bad state: unplug the XDS200's USB cable, plug it back in, and try "
          + "again.";
      throw new IOException(error);
    }

    // The process has exited, so the output's EOF should follow shortly.
    drainer.join(2000L);
    synchronized (outputBuffer) {
      return outputBuffer.toString();
    }
  }

  /**
   * Converts one DSLite percentage line into overall progress: programming is the first half of
   * the bar, verifying the second.
   */
  private void trackProgress(String line) {
    // The phase header only switches the mapping. Percentages that follow are mapped into the 50
    // to 100 range.
    if (line.startsWith("Verifying Program")) {
      verifyPhase = true;
      return;
    }
    Matcher matcher = PROGRESS_PERCENT.matcher(line);
    if (matcher.find()) {
      // The value is capped at 100 because the pattern allows up to three digits. For example, 80%
      // while verifying gives 50 + 40 = 90, and 45% while programming gives 22.
      int percent = Math.min(100, Integer.parseInt(matcher.group(1)));
      updateProgress(verifyPhase ? 50 + percent / 2 : percent / 2);
    }
  }

  @Override
  public String getFlashUtilityString() throws InterruptedException, IOException {
    return "DSLite (JTAG)";
  }

  /**
   * @return true if this machine can plausibly flash ODO boards: the DSLite executable exists
   *         and the device config files can be found (on disk or in the Ruskin bundle).
   */
  public static boolean isToolingConfigured() {
    // This checks only that the files exist; it does not run DSLite.
    return isExecutableResolvable(RBRPreferences.getDslitePath())
        && configAvailable(RBRPreferences.getDsliteCcxmlPath(), CCXML_NAME)
        && configAvailable(RBRPreferences.getDsliteConfigPath(), UFSETTINGS_NAME);
  }

  /** Verifies the DSLite executable is usable, throwing with a clear message if not. */
  private static void requireExecutable(String path) throws IOException {
    if (path == null || path.isBlank()) {
      throw new IOException("Path to the DSLite executable is not configured. Set it in the ODO "
          + "programmer preferences, or put DSLite on the system PATH.");
    }
    if (!isExecutableResolvable(path)) {
      throw new IOException("DSLite executable not found: \"" + path + "\". Install TI "
          + "UniFlash/DSLite and set the path in preferences, or put it on the system PATH.");
    }
  }

  /** True if the config can be found on disk or in the application bundle. */
  private static boolean configAvailable(String onDiskPath, String resourceName) {
    return fileExists(onDiskPath)
        || DSLiteFirmwareFlashUtility.class.getResource(RESOURCE_DIR + resourceName) != null;
  }

  /**
   * Locates the {@code DSLite} executable inside a TI tools folder chosen in the "Locate DSLite…"
   * dialog. Accepts any of: the top-level {@code TI} folder, a CCS install folder, or the DSLite
   * folder itself (and its {@code bin} subfolder). Tries the standard relative paths first, then
   * looks one level down preferring an install containing the MSP432 target database, and finally
   * does a bounded walk.
   *
   * @param dir The folder selected in the browse dialog; may be null.
   * @return The DSLite executable, or null if it cannot be located in the given folder.
   */
  public static File findDsliteIn(File dir) {
    // The probes run cheapest first: fixed relative paths, then one level of subfolders, then a
    // walk of up to 8 levels.
    if (dir == null || !dir.isDirectory()) {
      return null;
    }

    // Cheap direct probe for the standard hierarchies (TI/, TI/ccs/, ccs/...) — no walk needed.
    for (String rel : new String[]{
        "ccs/ccs_base/DebugServer/bin/DSLite",     // dir is the TI folder
        "ccs_base/DebugServer/bin/DSLite",         // dir is the CCS install folder
        "DebugServer/bin/DSLite",                  // dir is the ccs_base folder
        "bin/DSLite",                              // dir is the DebugServer folder
        "DSLite"}) {                               // dir is the bin folder itself
      File f = new File(dir, rel);
      if (f.isFile()) {
        return f;
      }
      File exe = new File(dir, rel + ".exe");
      if (exe.isFile()) {
        return exe;
      }
    }

    // Not found at a standard relative path: look one level down for a TI install containing
    // the MSP432 target database (this is what pins the build rather than taking the first hit).
    File[] kids = dir.listFiles(File::isDirectory);
    if (kids != null) {
      File fallback = null;
      for (File kid : kids) {
        File dslite = new File(kid, "ccs/ccs_base/DebugServer/bin/DSLite");
        if (!dslite.isFile()) {
          dslite = new File(kid, "ccs/ccs_base/DebugServer/bin/DSLite.exe");
        }
        if (dslite.isFile()) {
          // The first DSLite found is kept as a fallback in case no subfolder has the msp432p401r
          // target database. The order follows listFiles, which is not defined.
          if (fallback == null) {
            fallback = dslite;
          }
          if (new File(kid, "ccs/ccs_base/common/targetdb/devices/msp432p401r.xml").isFile()) {
            return dslite;
          }
        }
      }
      if (fallback != null) {
        return fallback;
      }
    }

    // Generic bounded walk for non-standard layouts.
    try (Stream<Path> walk = Files.walk(dir.toPath(), 8, new FileVisitOption[0])) {
      return walk
          .filter(p -> "DSLite".equals(p.getFileName().toString()))
          .filter(p -> p.getParent() != null && p.getParent().toString().endsWith("DebugServer/bin"))
          .filter(Files::isRegularFile)
          .map(Path::toFile)
          .findFirst()
          .orElse(null);
    } catch (IOException | UncheckedIOException e) {
      return null;
    }
  }

  private static boolean fileExists(String path) {
    return path != null && !path.isBlank() && new File(path).isFile();
  }

  /**
   * True if {@code command} refers to an existing file, either directly (it contains a path
   * separator) or by searching the system PATH. The common executable extensions are
   * also tried so a bare "DSLite" resolves to "DSLite.exe".
   */
  private static boolean isExecutableResolvable(String command) {
    if (command == null || command.isBlank()) {
      return false;
    }
    // Any separator means the command is a path and is checked directly, with no PATH search and
    // no extension added.
    if (command.contains("/") || command.contains(File.separator)) {
      return new File(command).isFile();
    }
    String pathEnv = System.getenv("PATH");
    if (pathEnv == null) {
      return false;
    }
    for (String dir : pathEnv.split(File.pathSeparator)) {
      // The bare name is tried before the extensions, in the order .exe, .bat, .cmd.
      if (new File(dir, command).isFile()) {
        return true;
      }
      for (String ext : EXECUTABLE_EXTENSIONS) {
        if (new File(dir, command + ext).isFile()) {
          return true;
        }
      }
    }
    return false;
  }

  private static final String[] EXECUTABLE_EXTENSIONS = {".exe", ".bat", ".cmd"};

  /**
   * Uses the override path if it resolves to a file, otherwise copies the bundled resource of
   * the same name into the working directory.
   */
  private static File resolveConfig(String override, String resourceName, Path workDir)
      throws IOException {
    // An override that is null, blank or not a regular file falls back silently to the bundled
    // copy.
    if (fileExists(override)) {
      return new File(override);
    }
    try (InputStream in =
             DSLiteFirmwareFlashUtility.class.getResourceAsStream(RESOURCE_DIR + resourceName)) {
      if (in == null) {
        throw new IOException("Bundled DSLite config not found on the classpath: "
            + RESOURCE_DIR + resourceName);
      }
      Path dest = workDir.resolve(resourceName);
      // The copy is written into the per-run directory so DSLite gets a real file path, which a
      // classpath resource may not have.
      Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
      return dest.toFile();
    }
  }

  /**
   * Renders the firmware segments as a TI-TXT image: an "@" line of uppercase hex address
   * before each segment, the data bytes in uppercase hex, and a final "q" terminator.
   */
  private static File writeTiTxt(FirmwareImage image, Path destDir) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (FirmwareData block : image.getFirmware()) {
      byte[] data = block.getData();
      if (data == null || data.length == 0) {
        continue;
      }
      // The address is printed in hex with no padding, for example 0x1000 gives "@1000". Segments
      // with null or empty data get no address record.
      sb.append('@').append(Integer.toHexString(block.getAddress()).toUpperCase());
      sb.append(System.lineSeparator());
      for (int i = 0; i < data.length; i++) {
        sb.append(String.format("%02X", data[i] & 0xFF));
        // Each row holds 16 bytes separated by spaces, and a segment's last row may be shorter.
        // For example, 20 bytes give one row of 16 and one of 4.
        boolean endOfRow = (i + 1) % TITXT_BYTES_PER_LINE == 0;
        sb.append(endOfRow || i == data.length - 1 ? System.lineSeparator() : ' ');
      }
    }
    sb.append('q').append(System.lineSeparator());

    Path file = destDir.resolve("firmware.txt");
    // US_ASCII is enough here because the content is only hex digits, '@', 'q', spaces and line
    // separators.
    Files.write(file, sb.toString().getBytes(StandardCharsets.US_ASCII));
    return file.toFile();
  }

  /**
   * Only one level is deleted, which is enough because this class writes only flat files into the
   * directory. Anything that cannot be deleted now is deleted at JVM exit.
   */
  private static void deleteRecursively(Path dir) {
    if (dir == null) {
      return;
    }
    File directory = dir.toFile();
    File[] files = directory.listFiles();
    if (files != null) {
      for (File f : files) {
        if (!f.delete()) {
          f.deleteOnExit();
        }
      }
    }
    if (!directory.delete()) {
      directory.deleteOnExit();
    }
  }

  /** First non-empty line of DSLite output, for a concise error message. */
  private static String firstMeaningfulLine(String output) {
    // \R splits on any line break, so CRLF output from DSLite is handled as well.
    for (String line : output.split("\\R")) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty()) {
        return trimmed;
      }
    }
    return "No output from DSLite.";
  }

}
