package com.jalrivio.ruskin.rcp;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Chooses the Eclipse workspace directory for an installation.
 *
 * <p>Each installation gets its own workspace {@code workspace-<name>} under the shared
 * {@code ~/Ruskin} directory. The name is taken from the installation directory, or from the
 * enclosing {@code .app} bundle if there is one.
 *
 * <p>Each workspace also records the full installation path that owns it, so two installations
 * that share a name get separate workspaces instead of colliding into the same one.
 *
 * <p>A workspace given explicitly on the command line is respected, except for the shared legacy
 * {@code workspace}, which leads to a relaunch on the per-installation one.
 */
final class InstallationWorkspace {

	static final String DATABASE_FILE_NAME = "Ruskin.db";

	static final String NO_DEFAULT_WORKSPACE = "@noDefault";

	static final String OWNER_FILE_NAME = ".ruskin-installation";

	static final String RELAUNCHED_ARGUMENT = "-ruskinWorkspaceRelaunched";

	private static final String APP_BUNDLE_SUFFIX = ".app";

	private static final String DATA_ARGUMENT = "-data";

	private static final String DEFAULT_INSTALLATION_NAME = "Ruskin";

	private static final String NEW_LINE = "\n";

	private static final String VM_ARGUMENT = "-vm";

	private static final String VMARGS_ARGUMENT = "-vmargs";

	/** The shared workspace that a first run copies Eclipse preferences from. */
	private static final String LEGACY_WORKSPACE_NAME = "workspace";

	private static final String RUSKIN_FOLDER_NAME = "Ruskin";

	/**
	 * @param workspace
	 *            the chosen workspace directory
	 * @param messages
	 *            human-readable notes about the choice, in order
	 * @param relaunchCommandLine
	 *            when present, the command line to relaunch with
	 */
	record Selection(Path workspace, List<String> messages, Optional<String> relaunchCommandLine) {
	}

	/** Eclipse's preference files, relative to a workspace. */
	private static final Path PREFERENCES_FOLDER = Paths.get(".metadata", ".plugins",
			"org.eclipse.core.runtime", ".settings");

	private static final String WORKSPACE_PREFIX = "workspace-";

	private InstallationWorkspace() {
	}

	/**
	 * Builds the {@code eclipse.commands} text for a relaunch: the workspace set to
	 * {@code @noDefault} and a marker that stops a relaunch recursing.
	 *
	 * <p>{@code -vm} and {@code -vmargs} originate outside {@code eclipse.commands}; they are
	 * carried over so that the relaunch uses the same VM and VM arguments.
	 */
	static String buildRelaunchCommandLine(String vm, String vmargs, String commands) {
		StringBuilder builder = new StringBuilder();

		builder.append(VM_ARGUMENT);
		builder.append(NEW_LINE);
		builder.append(vm);
		builder.append(NEW_LINE);

		if (vmargs != null) {
			builder.append(vmargs);
		}

		String rest = commands == null ? "" : commands;
		String data = DATA_ARGUMENT + NEW_LINE;
		// The last -data in the commands is replaced, so an earlier duplicate is left as it is.
		int position = rest.lastIndexOf(data);

		// No -data present: the workspace and marker are placed before the other commands.
		if (position == -1) {
			builder.append(data);
			builder.append(NO_DEFAULT_WORKSPACE);
			builder.append(NEW_LINE);
			builder.append(RELAUNCHED_ARGUMENT);
			builder.append(NEW_LINE);
			builder.append(rest);
		} else {
			int valueStart = position + data.length();
			int valueEnd = rest.indexOf(NEW_LINE, valueStart);

			// Keeps everything up to and including "-data\n", then replaces its value; for
			// "-a\n-data\n/ws\n-b" this gives
			// "-a\n-data\n@noDefault\n-ruskinWorkspaceRelaunched\n-b".
			builder.append(rest, 0, valueStart);
			builder.append(NO_DEFAULT_WORKSPACE);
			builder.append(NEW_LINE);
			builder.append(RELAUNCHED_ARGUMENT);
			// When -data is last with no trailing newline, a newline still ends the marker.
			builder.append(valueEnd == -1 ? NEW_LINE : rest.substring(valueEnd));
		}

		// -vmargs goes last because everything after it is passed to the VM.
		if (vmargs != null) {
			builder.append(VMARGS_ARGUMENT);
			builder.append(NEW_LINE);
			builder.append(vmargs);
		}

		return builder.toString();
	}

	static String getDatabaseFile(Selection selection) {
		return selection.workspace().resolve(DATABASE_FILE_NAME).toString();
	}

	/**
	 * Names the installation after the enclosing {@code .app} bundle if there is one, otherwise
	 * after the installation directory, with characters other than letters, digits, dots and dashes
	 * replaced by dashes.
	 */
	static String getInstallationName(Path installLocation) {
		Path name = installLocation.getFileName();

		// Walks up from the install directory, so a path inside Foo.app/Contents/Eclipse is named
		// Foo.
		for (Path path = installLocation; path != null; path = path.getParent()) {
			Path segment = path.getFileName();

			if (segment != null && segment.toString().endsWith(APP_BUNDLE_SUFFIX)) {
				name = segment;
				break;
			}
		}

		// A root path has no file name; the default name is used then.
		String installation = name == null ? DEFAULT_INSTALLATION_NAME : name.toString();

		if (installation.endsWith(APP_BUNDLE_SUFFIX)) {
			installation = installation.substring(0, installation.length()
					- APP_BUNDLE_SUFFIX.length());
		}
		// Runs of other characters collapse to one dash, so "My Ruskin (2)" becomes
		// "My-Ruskin-2-".
		return installation.replaceAll("[^A-Za-z0-9.-]+", "-");
	}

	static boolean isRelaunched(String[] commandLineArgs) {
		return commandLineArgs != null && Arrays.asList(commandLineArgs).contains(RELAUNCHED_ARGUMENT);
	}

	/**
	 * Resolves the workspace for an installation. When another installation with the same name
	 * already owns the name-based workspace, a hash of the installation path is appended so the two
	 * do not share a workspace.
	 *
	 * @param ruskinHome
	 *            the shared {@code ~/Ruskin} directory
	 * @param installLocation
	 *            this installation's directory
	 * @param existingOwner
	 *            the installation directory already owning the name-based workspace, if any
	 * @return this installation's workspace
	 */
	static Path resolveWorkspace(Path ruskinHome, Path installLocation, Optional<String> existingOwner) {
		String installation = installLocation.toString();
		Path workspace = ruskinHome.resolve(WORKSPACE_PREFIX + getInstallationName(installLocation));

		// A workspace with no owner file, or owned by this very path, is reused as is.
		if (existingOwner.isEmpty() || existingOwner.get().equals(installation)) {
			return workspace;
		}

		// String.hashCode is stable across runs, so the same path always gets the same suffix; two
		// different paths can still collide.
		String digest = Integer.toHexString(installation.hashCode());
		return Paths.get(workspace + "-" + digest);
	}

	static Selection select() throws IOException {
		List<String> messages = new ArrayList<>();
		Path ruskinHome = Paths.get(System.getProperty("user.home"), RUSKIN_FOLDER_NAME);
		Location instanceLocation = Platform.getInstanceLocation();

		// A workspace set by -data or the configuration wins over the per-installation choice.
		if (instanceLocation.isSet()) {
			Path workspace = toPath(instanceLocation.getURL());
			String vm = System.getProperty("eclipse.vm");

			/*
			 * Started on the shared legacy workspace: relaunch so that the per-installation
			 * workspace is chosen instead.
			 */
			if (workspace.equals(ruskinHome.resolve(LEGACY_WORKSPACE_NAME)) && vm != null
					&& !isRelaunched(Platform.getCommandLineArgs())) {
				String relaunch = buildRelaunchCommandLine(vm,
						System.getProperty("eclipse.vmargs"),
						System.getProperty("eclipse.commands"));
				return new Selection(workspace, messages, Optional.of(relaunch));
			}
			messages.add("Workspace given on the command line: " + workspace);
			return new Selection(workspace, messages, Optional.empty());
		}

		if (isRelaunched(Platform.getCommandLineArgs())) {
			messages.add("Relaunched from the shared workspace "
					+ ruskinHome.resolve(LEGACY_WORKSPACE_NAME));
		}

		Path installLocation = toPath(Platform.getInstallLocation().getURL());
		Path nameBasedWorkspace = ruskinHome
				.resolve(WORKSPACE_PREFIX + getInstallationName(installLocation));
		// The owner is read from the name-based workspace, not the one chosen, to detect a name
		// clash.
		Path workspace = resolveWorkspace(ruskinHome, installLocation, readOwner(nameBasedWorkspace));
		Path owner = workspace.resolve(OWNER_FILE_NAME);

		// The owner file marks a workspace as set up; preferences are copied only once, before it
		// is written, so a failed copy leaves the workspace to be set up again next run.
		if (!Files.exists(owner)) {
			Files.createDirectories(workspace);
			copyLegacyPreferences(ruskinHome.resolve(LEGACY_WORKSPACE_NAME), workspace, messages);
			Files.writeString(owner, installLocation.toString(), StandardCharsets.UTF_8);
		}

		// False means the location is not locked here.
		instanceLocation.set(workspace.toUri().toURL(), false);
		messages.add("Workspace for " + installLocation + ": " + workspace);
		return new Selection(workspace, messages, Optional.empty());
	}

	/**
	 * Copies the {@code .prefs} files of the legacy workspace's preference folder into the new
	 * workspace, if that folder exists.
	 */
	private static void copyLegacyPreferences(Path legacyWorkspace, Path workspace,
			List<String> messages) throws IOException {
		Path source = legacyWorkspace.resolve(PREFERENCES_FOLDER);

		if (!Files.isDirectory(source)) {
			return;
		}

		Path destination = Files.createDirectories(workspace.resolve(PREFERENCES_FOLDER));

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(source, "*.prefs")) {
			for (Path preferenceFile : stream) {
				// Existing files are overwritten, but this runs only while the owner file is
				// absent.
				Files.copy(preferenceFile, destination.resolve(preferenceFile.getFileName()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}

		messages.add("Copied preferences from " + source);
	}

	private static Optional<String> readOwner(Path workspace) throws IOException {
		Path owner = workspace.resolve(OWNER_FILE_NAME);

		if (!Files.exists(owner)) {
			return Optional.empty();
		}
		return Optional.of(Files.readString(owner, StandardCharsets.UTF_8).trim());
	}

	private static Path toPath(URL url) {
		try {
			return Paths.get(URIUtil.toURI(url));
		} catch (URISyntaxException e) {
			// Fallback for URLs with characters a URI rejects, such as unescaped spaces.
			return Paths.get(url.getFile());
		}
	}
}
