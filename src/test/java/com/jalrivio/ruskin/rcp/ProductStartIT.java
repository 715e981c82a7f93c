package com.jalrivio.ruskin.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalrivio.standin.StandInServices;

/**
 * Starts the assembled product (target/product, or the "product.dir" system property) on the
 * current X display with a fresh workspace (its settings from stubs/loopback.prefs), and checks
 * that the Ruskin window opens, the usage database is created in the workspace and the log holds
 * no error entries or exceptions from Ruskin's code. It then leaves through File &gt; Exit, so the
 * workbench saves its model, and checks from that model that the window showed the Instrument
 * perspective with the navigator. Needs xdotool; skipped when there is no DISPLAY.
 */
class ProductStartIT {

	/**
	 * All waits are in wall-clock milliseconds and are polled, not blocking.
	 */
	private static final long START_TIMEOUT_MS = 90_000;
	private static final long SETTLE_MS = 10_000;
	private static final long EXIT_TIMEOUT_MS = 60_000;

	private static final String PERSPECTIVE_ID = "com.jalrivio.ruskin.perspectives.Instrument";
	private static final String NAVIGATOR_ID = "com.jalrivio.ruskin.rcp.ui.views.navigator";

	@TempDir
	Path temp;

	@Test
	void productOpensTheInstrumentPerspectiveWithACleanLog() throws Exception {
		final String display = System.getenv("DISPLAY");
		// With no display the test is skipped, not failed.
		assumeTrue(display != null && !display.isEmpty(), "no DISPLAY");

		final Path product = Paths.get(System.getProperty("product.dir", "target/product")).toAbsolutePath();
		// The launcher jar shows that the product was assembled at this path.
		assertTrue(Files.isRegularFile(product.resolve("plugins/org.eclipse.equinox.launcher.jar")), "no product in " + product);
		assertEquals(0, run("xdotool", "version").exitCode, "xdotool is needed");

		final Path workspace = temp.resolve("workspace");
		final Path log = temp.resolve("console.log");
		// Started before the try, so the finally block always has a process to kill.
		final Process process = start(product, workspace, log);
		try {
			// The window and the usage database
			final long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
			String window = null;
			final Path database = workspace.resolve("Ruskin.db");
			// Polls until both the window and the database exist. A dead process fails at once
			// with its log.
			while (System.currentTimeMillis() < deadline && (window == null || !Files.exists(database))) {
				assertTrue(process.isAlive(), "Ruskin ended during start:\n" + read(log));
				final List<String> found = search("^Ruskin v");
				window = found.isEmpty() ? null : found.get(0);
				Thread.sleep(1000);
			}
			assertNotNull(window, "no Ruskin window within " + START_TIMEOUT_MS / 1000 + " s:\n" + read(log));
			assertTrue(Files.exists(database), "no usage database " + database);

			// Let the start-up jobs (update checks, database initialisation) run, then read the log
			Thread.sleep(SETTLE_MS);
			assertCleanLog(read(log));

			// File > Exit: the File menu is the first in the menu bar, Exit its last entry
			final Matcher geometry = Pattern.compile("X=(\\d+)\\s+Y=(\\d+)")
					.matcher(run("xdotool", "getwindowgeometry", "--shell", window).output);
			assertTrue(geometry.find(), "no geometry of the Ruskin window");
			// Snapshot of the windows before the click, so the newly opened menu is found by
			// difference.
			final List<String> before = search("^Ruskin$");
			// 15,12 from the window's top-left corner lands on the first menu of the menu bar.
			run("xdotool", "mousemove", String.valueOf(Integer.parseInt(geometry.group(1)) + 15),
					String.valueOf(Integer.parseInt(geometry.group(2)) + 12), "click", "1");
			Thread.sleep(1500);
			final List<String> menus = search("^Ruskin$");
			menus.removeAll(before);
			assertFalse(menus.isEmpty(), "the File menu did not open");
			final String menuGeometry = run("xdotool", "getwindowgeometry", "--shell", menus.get(0)).output;
			// 30 px in and 12 px above the bottom edge of the menu lands on its last entry.
			run("xdotool", "mousemove", String.valueOf(value(menuGeometry, "X") + 30),
					String.valueOf(value(menuGeometry, "Y") + value(menuGeometry, "HEIGHT") - 12), "click", "1");
			final long exitDeadline = System.currentTimeMillis() + EXIT_TIMEOUT_MS;
			while (process.isAlive() && System.currentTimeMillis() < exitDeadline) {
				Thread.sleep(500);
			}
			assertFalse(process.isAlive(), "Ruskin did not exit through File > Exit");
			final String console = read(log);
			assertTrue(console.contains("Normal Exit"), console);
			assertCleanLog(console);

			// The saved workbench model: the perspective stack shows the Instrument perspective,
			// which holds the navigator view titled "Navigator"
			final Path model = workspace.resolve(".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
			assertTrue(Files.exists(model), "no saved workbench model " + model);
			final String xmi = Files.readString(model, StandardCharsets.UTF_8);
			final Matcher stack = Pattern.compile("xsi:type=\"advanced:PerspectiveStack\"[^>]*selectedElement=\"([^\"]+)\"").matcher(xmi);
			assertTrue(stack.find(), "no perspective stack in the workbench model");
			final Matcher perspective = Pattern.compile("xmi:id=\"" + Pattern.quote(stack.group(1)) + "\"[^>]*elementId=\"([^\"]+)\"").matcher(xmi);
			assertTrue(perspective.find(), "the shown perspective is not in the model");
			assertEquals(PERSPECTIVE_ID, perspective.group(1));
			// Cuts the model text from the shown perspective up to the next perspective. A
			// navigator in another perspective then does not count.
			final int next = xmi.indexOf("xsi:type=\"advanced:Perspective\"", perspective.end());
			final String shown = xmi.substring(perspective.start(), next < 0 ? xmi.length() : next);
			assertTrue(shown.contains("elementId=\"" + NAVIGATOR_ID + "\""), "no navigator in the Instrument perspective");
			assertTrue(Pattern.compile("elementId=\"" + Pattern.quote(NAVIGATOR_ID) + "\"[^>]*label=\"Navigator\"").matcher(xmi).find(),
					"no view titled Navigator");
		}
		finally {
			// Descendants are killed first because killing the launcher alone can leave its child
			// running. waitFor ensures it has ended before the temporary directory is removed.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			process.waitFor();
		}
	}

	/**
	 * Ruskin finds a newer version of itself in the customer stream of the update-site stand-in, shows
	 * its release notes, installs it and, started again, is that version. The newer version is the
	 * build's repository with the product published once more, one micro version up, by the build's
	 * own p2 publisher; Ruskin runs from a copy of target/product.
	 */
	@Test
	void updateCheckInstallsANewerVersionFromTheUpdateSite() throws Exception {
		final String display = System.getenv("DISPLAY");
		assumeTrue(display != null && !display.isEmpty(), "no DISPLAY");
		final Path target = Paths.get(System.getProperty("product.dir", "target/product")).toAbsolutePath().getParent();
		final Path stream = temp.resolve("standin/updates/customer");
		copy(target.resolve("repository"), stream);
		// Groups are the opening text, "major.minor." and the micro number. Any qualifier is
		// dropped, so 1.24.7.qualifier becomes 1.24.8.
		final Matcher version = Pattern.compile("(<product [^>]*version=\")(\\d+\\.\\d+\\.)(\\d+)[^\"]*")
				.matcher(Files.readString(target.resolve("p2tool/ruskin.product")));
		assertTrue(version.find(), "no product version");
		final String newer = version.group(2) + (Integer.parseInt(version.group(3)) + 1);
		final Path productFile = temp.resolve("newer.product");
		// newer holds only digits and dots, so nothing in it is read as a group reference.
		Files.writeString(productFile, version.replaceFirst("$1" + newer));
		final String repository = stream.toUri().toString();
		// -append keeps the current version in the repository beside the newer one. Any
		// architecture but aarch64 is published as x86_64.
		assertEquals(0, run(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				target.resolve("bundles/plugins/org.eclipse.equinox.launcher.jar").toString(), "-nosplash", "-configuration",
				target.resolve("p2tool/configuration").toString(), "-application", "org.eclipse.equinox.p2.publisher.ProductPublisher",
				"-append", "-compress", "-flavor", "tooling", "-configs", "gtk.linux." + ("aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x86_64"),
				"-productFile", productFile.toString(), "-metadataRepository", repository, "-artifactRepository", repository).exitCode);
		Files.writeString(temp.resolve("standin/updates/notes.html"), "<html><body>Ruskin " + newer + "</body></html>");
		final Path product = temp.resolve("product");
		// Runs from a copy, so installing the update leaves target/product unchanged.
		copy(target.resolve("product"), product);

		StandInServices.start(temp.resolve("standin"));
		final Path log = temp.resolve("console.log");
		Process process = start(product, temp.resolve("workspace"), log);
		try {
			// The check at start offers the newer version with the release notes one level above the stream
			final String notice = waitFor("^Update Ruskin", process, log);
			assertTrue(read(log).contains("Release notes check resulted in [200]"), read(log));
			// The pause after focusing lets the Return key reach the dialog.
			run("xdotool", "windowfocus", notice, "sleep", "0.5", "key", "Return");
			// Installed: the restart notice; its button restarts Ruskin (exit code 23), which starts again
			final String restart = waitFor("^Update message title", process, log);
			run("xdotool", "windowfocus", restart, "sleep", "0.5", "key", "Return");
			assertTrue(process.waitFor(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS), "Ruskin did not restart");
			assertEquals(23, process.exitValue());
			// The same workspace, so start() keeps the settings already there.
			process = start(product, temp.resolve("workspace"), log);
			// The version's dots are escaped because the name is a regular expression.
			waitFor("^Ruskin v" + newer.replace(".", "\\."), process, log);
		}
		finally {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			process.waitFor();
			StandInServices.stop();
		}
	}

	private static Process start(Path product, Path workspace, Path log) throws IOException {
		// The README's start command: a new workspace's settings point the program at this machine
		final Path settings = workspace.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.jalrivio.ruskin.rcp.prefs");
		// Copies only into a new workspace, so a restart keeps the settings Ruskin saved.
		if (!Files.exists(settings)) {
			Files.createDirectories(settings.getParent());
			Files.copy(Paths.get("stubs/loopback.prefs"), settings);
		}
		// The launcher path is relative, so the working directory must be the product.
		final ProcessBuilder builder = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", "plugins/org.eclipse.equinox.launcher.jar", "-consoleLog", "-nosplash", "-data", workspace.toString())
				.directory(product.toFile())
				.redirectErrorStream(true)
				.redirectOutput(log.toFile());
		final Map<String, String> env = builder.environment();
		// GTK is forced onto X11, so its windows are X windows that xdotool can find. NO_AT_BRIDGE
		// keeps GTK off the accessibility bus.
		env.put("GDK_BACKEND", "x11");
		env.put("NO_AT_BRIDGE", "1");
		return builder.start();
	}

	/**
	 * The first visible window whose name matches, within the start time-out.
	 */
	private static String waitFor(String name, Process process, Path log) throws Exception {
		final long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			assertTrue(process.isAlive(), "Ruskin ended:\n" + read(log));
			final List<String> found = search(name);
			if (!found.isEmpty()) {
				return found.get(0);
			}
			Thread.sleep(1000);
		}
		// fail always throws. The return only satisfies the compiler.
		return fail("no window " + name + " within " + START_TIMEOUT_MS / 1000 + " s:\n" + read(log));
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives each directory before its contents, so the root becomes the target
			// and parents exist before their files. COPY_ATTRIBUTES keeps permissions such as the
			// executable bit.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * No error entry in the platform log and no stack trace through Ruskin's code.
	 */
	private static void assertCleanLog(String console) {
		final List<String> errors = console.lines()
				.filter(l -> l.matches("^!ENTRY \\S+ 4 .*") || l.matches("^\\s+at com\\.jalrivio\\..*"))
				.collect(Collectors.toList());
		if (!errors.isEmpty()) {
			fail("errors in the log: " + errors + "\n" + console);
		}
	}

	private static int value(String shellGeometry, String name) {
		// Multiline, so ^ matches at each line of xdotool's --shell output.
		final Matcher m = Pattern.compile("(?m)^" + name + "=(\\d+)").matcher(shellGeometry);
		assertTrue(m.find(), name + " missing in " + shellGeometry);
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Visible X windows whose name matches the pattern, as xdotool ids.
	 */
	private static List<String> search(String name) throws IOException, InterruptedException {
		// A mutable list, because the caller removes windows from it.
		return new ArrayList<>(run("xdotool", "search", "--onlyvisible", "--name", name).output.lines()
				.map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
	}

	private static String read(Path log) throws IOException {
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	private static Result run(String... command) throws IOException, InterruptedException {
		// Input comes from /dev/null, so a command never waits on stdin. Output is read to the end
		// before waitFor, so a full pipe cannot block the child.
		final Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(p.waitFor(), output);
	}

	private record Result(int exitCode, String output) {
	}
}
