package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.P2Dialog;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.dialogs.RestartRuskinDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.PlatformUI;

public class UpdateCheckRunnable {
	private static final Logger LOG = Logger.getLogger(UpdateCheckRunnable.class);
	private static final String UPDATER_PLUGIN_ID = "com.jalrivio.ruskin.rcp"; //$NON-NLS-1$
	private static final String RELEASE_NOTES_FILE_NAME = "notes.html"; //$NON-NLS-1$
	private static final String ERROR_DURING_UPDATE_TITLE = Messages.UpdateCheckRunnable_ERROR_DURING_UPDATE_TITLE;
	private static final String ERROR_GET_PROVISION_ISSUE = Messages.UpdateCheckRunnable_ERROR_GET_PROVISION_ISSUE;

	public static final IStatus NOTHING_TO_UPDATE = new Status(IStatus.OK, UPDATER_PLUGIN_ID, 10000, "", null); //$NON-NLS-1$
	public static final IStatus UPDATE_AVAILABLE = new Status(IStatus.OK, UPDATER_PLUGIN_ID, 10001, "", null); //$NON-NLS-1$
	public static final IStatus UPDATE_CHECK_ALREADY_IN_PROGRESS = new Status(
			IStatus.INFO,
			UPDATER_PLUGIN_ID,
			10002,
			"Update check is already in progress.",
			null); //$NON-NLS-1$

	private static final Object UPDATE_FLOW_MONITOR = new Object();
	private static boolean updateFlowActive = false;

	/**
	 * Adds all default repositories (based on user preferences)
	 * @param metadataManager instance to modify
	 * @param artifactManager instance to modify
	 */
	private static void addDefaultRepositories(
			IMetadataRepositoryManager metadataManager,
			IArtifactRepositoryManager artifactManager) {
		// Existing repositories are removed first, so only the currently selected streams are
		// queried, including after a preference change.
		clearRepositories(metadataManager, artifactManager);

		Set<URI> repositories = new HashSet<>();
		try {
			boolean useDeveloper = RBRPreferences.isUseDeveloperUpdateStream();
			boolean useQualityAssurance = RBRPreferences.isUseQualityAssuranceUpdateStream();
			boolean useRBRInternal = RBRPreferences.isUseInternalUpdateStream();
			// With no stream selected, the customer stream is used as a fallback. Because the set
			// is a HashSet, a URL shared by two streams is added only once, and the order of the
			// added repositories is not defined.
			boolean useCustomer = !useDeveloper && !useQualityAssurance && !useRBRInternal || // if no update stream selected, change to the customer one
					RBRPreferences.isUseCustomerUpdateStream();

			if (useDeveloper)
				repositories.add(new URI(RBRPreferences.getUpdateSiteDeveloper()));
			if (useQualityAssurance)
				repositories.add(new URI(RBRPreferences.getUpdateSiteQualityAssurance()));
			if (useRBRInternal) {
				if (RuntimeOptions.isDebug())
					repositories.add(new URI(RBRPreferences.getUpdateSiteInternalTest()));
				repositories.add(new URI(RBRPreferences.getUpdateSiteInternal()));
			}
			if (useCustomer) {
				if (RuntimeOptions.isDebug())
					repositories.add(new URI(RBRPreferences.getUpdateSiteCustomerTest()));
				repositories.add(new URI(RBRPreferences.getUpdateSiteCustomer()));
			}

			// In debug mode a configured developer test site replaces all other repositories
			if (useDeveloper && RuntimeOptions.isDebug() && !RBRPreferences.getUpdateSiteDeveloperTest().isEmpty()) {
				repositories.clear();
				repositories.add(new URI(RBRPreferences.getUpdateSiteDeveloperTest()));
			}
		} catch (URISyntaxException e) {
			LOG.error(e.getMessage(), e);
		}

		// Add repositories to managers
		repositories.forEach(repository -> {
			LOG.info("Using repository at " + repository); //$NON-NLS-1$
			metadataManager.addRepository(repository);
			artifactManager.addRepository(repository);
		});
	}

	/**
	 * Removes all repositories from manager instances.
	 */
	private static void clearRepositories(IMetadataRepositoryManager metadataManager, IArtifactRepositoryManager artifactManager) {
		LOG.info("Clearing repositories"); //$NON-NLS-1$
		Stream.of(metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).forEach(metadataManager::removeRepository);
		Stream.of(artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).forEach(artifactManager::removeRepository);
	}

	/**
	 * On macOS, resets the permissions of the launcher executable inside the .app bundle
	 * so that it stays executable and is not writable by group or others.
	 */
	public static void performMacOSExecutableFixup() throws IOException {
		Location location = Platform.getInstallLocation();
		LOG.info("Platform install location: " + location.getURL().toString()); //$NON-NLS-1$
		// If we need to perform the OS X fixup
		if ("macosx".equalsIgnoreCase(Platform.getOS())) { //$NON-NLS-1$
			LOG.info("OS X fixup being applied"); //$NON-NLS-1$
			// Get the path relative to the platform root
			Path path = Paths.get(location.getURL().getPath(), "..", "MacOS", "Ruskin").normalize().toAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.info("Attempting to fix up " + path.toString()); //$NON-NLS-1$
			// If the launcher executable exists
			if (path.toFile().exists()) {
				// Get all of the file permissions
				Set<PosixFilePermission> permissions = EnumSet.allOf(PosixFilePermission.class);
				// Remove the writing permissions for everyone but user
				permissions.remove(PosixFilePermission.GROUP_WRITE);
				permissions.remove(PosixFilePermission.OTHERS_WRITE);
				// Apply the permissions
				Files.setPosixFilePermissions(path, permissions);
				LOG.info("File has been touched. " + path.toString()); //$NON-NLS-1$
			} else {
				LOG.error("Could not find " + path.toString()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Refreshes all enabled repositories.
	 */
	private static void refreshUsedRepositories(
			IMetadataRepositoryManager metadataManager,
			IArtifactRepositoryManager artifactManager,
			IProgressMonitor monitor) {
		int count = metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL).length +
			artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL).length;
		// Twenty units per repository, ten for load and ten for refresh. For example, two metadata
		// and two artifact repositories give 80 units.
		int work = count * 20;
		SubMonitor sub = SubMonitor.convert(monitor, work);

		LOG.info("Refreshing metadata repositories : "); //$NON-NLS-1$
		Stream.of(metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).forEach(repository -> {
			LOG.info("  - " + repository.toString()); //$NON-NLS-1$
			try {
				metadataManager.loadRepository(repository, sub.split(10));
				metadataManager.refreshRepository(repository, sub.split(10));
			} catch (Exception e) {
				LOG.warn("Could not refresh metadata repository " + repository + " (offline?): " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});

		LOG.info("Refreshing artifact repositories : "); //$NON-NLS-1$
		Stream.of(artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)).forEach(repository -> {
			LOG.info("  - " + repository.toString()); //$NON-NLS-1$
			try {
				artifactManager.loadRepository(repository, sub.split(10));
				artifactManager.refreshRepository(repository, sub.split(10));
			} catch (Exception e) {
				LOG.warn("Could not refresh artifact repository " + repository + " (offline?): " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
	}

	/**
	 * Shows an error to the user.
	 * @param message
	 */
	private static void showError(String message) {
		// Scheduled asynchronously on the UI thread because this method is called from background
		// jobs.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() ->
		MessageDialog.openError(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				ERROR_DURING_UPDATE_TITLE,
				message));
	}

	/**
	 * Displays a list of all enabled repositories to the log output.
	 * @param metadataManager
	 * @param artifactManager
	 */
	private static void traceUsedRepositories(
			IMetadataRepositoryManager metadataManager,
			IArtifactRepositoryManager artifactManager) {
		LOG.info("Checking updates from the following metadata repositories :"); //$NON-NLS-1$
		traceUsedRepositories(metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL));

		LOG.info("Checking updates from the following artifact repositories : "); //$NON-NLS-1$
		traceUsedRepositories(artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL));
	}

	/**
	 * Writes each repository's path to the log.
	 */
	private static void traceUsedRepositories(URI... uris) {
		Stream.of(uris).forEach(repository -> LOG.info("  - " + repository.toString())); //$NON-NLS-1$
	}

	private UpdateOperation operation = null;
	private boolean cancelled = false;
	private boolean ownsUpdateFlow = false;
	private volatile String releaseNotesLocation = null;

	/**
	 * Test and set happen under one static monitor, so of two concurrent callers only one gets
	 * true. ownsUpdateFlow records that this instance holds the lock, so only the holder can clear
	 * the static flag.
	 */
	private boolean claimUpdateFlow(String source) {
		synchronized (UPDATE_FLOW_MONITOR) {
			if (updateFlowActive) {
				LOG.info("Skipping update check from " + source + " because another update flow is active."); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}

			updateFlowActive = true;
			ownsUpdateFlow = true;
			LOG.info("Acquired update flow lock for " + source); //$NON-NLS-1$
			return true;
		}
	}

	/**
	 * Does nothing unless this instance holds the lock. That makes repeated releases harmless, for
	 * example from both the prompt and the finally in performUpdate, and stops another instance
	 * from clearing a lock it does not own.
	 */
	private void releaseUpdateFlow(String source) {
		synchronized (UPDATE_FLOW_MONITOR) {
			if (!ownsUpdateFlow) {
				return;
			}

			ownsUpdateFlow = false;
			updateFlowActive = false;
			LOG.info("Released update flow lock for " + source); //$NON-NLS-1$
		}
	}

	/**
	 * Checks for update for specified provisioning agent and given monitor.
	 * @param agent the agent to check for update
	 * @param monitor the monitor to check for update
	 * @return UPDATE_AVAILABLE, NOTHING_TO_UPDATE, a cancel status, UPDATE_CHECK_ALREADY_IN_PROGRESS or an error status
	 */
	public IStatus checkForUpdate(IProvisioningAgent agent, IProgressMonitor monitor){
		return checkForUpdate(agent, monitor, Thread.currentThread().getName());
	}

	/**
	 * Takes the process-wide update-flow lock and keeps it past this method when an update is
	 * found. Every other outcome releases it before returning, so UPDATE_AVAILABLE means the
	 * caller must later run performUpdate or the prompt from getPerformUpdateJob to free it.
	 */
	public IStatus checkForUpdate(IProvisioningAgent agent, IProgressMonitor monitor, String source){
		if (!claimUpdateFlow(source)) {
			return UPDATE_CHECK_ALREADY_IN_PROGRESS;
		}

		try {
			SubMonitor sub = SubMonitor.convert(new P2UpdateMonitorWrapper(Messages.P2Util_3, monitor), 1000);

			// Create our providers
			IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager)
					agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
			IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)
					agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

			// Setup our repositories
			addDefaultRepositories(metadataManager, artifactManager);
			refreshUsedRepositories(metadataManager, artifactManager, sub.split(500));

			traceUsedRepositories(metadataManager, artifactManager);

			ProvisioningSession session = new ProvisioningSession(agent);
			operation = new UpdateOperation(session);


			// Called while the operation has not been resolved yet. Any exception there is caught
			// inside, so it can only log a location or null and does not affect the check.
			String s = getReleaseNotesLocation();
			releaseNotesLocation = s;
			LOG.info("Final release notes location: "+(s)); //$NON-NLS-1$
			IStatus status = operation.resolveModal(sub.split(500));
			IStatus finalStatus = UPDATE_AVAILABLE;

			// An empty possible-updates list counts as nothing to update even when the resolve
			// status code differs.
			if ((status.getCode()) == 10000 || (operation.getPossibleUpdates().length == 0)) {
				LOG.info("Nothing to update."); //$NON-NLS-1$
				finalStatus = NOTHING_TO_UPDATE;
			}

			// cancelled can already be true if this instance is being reused after an earlier
			// performUpdate. In that case the result is CANCEL_STATUS.
			if (cancelled)
				finalStatus = Status.CANCEL_STATUS;

			// Only UPDATE_AVAILABLE leaves the lock held. NOTHING_TO_UPDATE and CANCEL_STATUS end
			// the flow here, so a later check can start.
			if (!UPDATE_AVAILABLE.equals(finalStatus)) {
				releaseUpdateFlow("checkForUpdate completed");
			}

			return finalStatus;

		} catch(OperationCanceledException | IllegalStateException e) {
			LOG.info("Cancelled update: "+(e.getMessage())); //$NON-NLS-1$
			releaseUpdateFlow("checkForUpdate cancelled");
			return Status.CANCEL_STATUS;

		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
			releaseUpdateFlow("checkForUpdate failed");
			return new Status(
					IStatus.ERROR,
					UPDATER_PLUGIN_ID,
					-10000,
					e.getLocalizedMessage(),
					e);
		}
	}


	public Runnable getPerformUpdateJob(){
		return () -> {
			try {
				P2Dialog dialog = new P2Dialog(
						PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						releaseNotesLocation);
				int result = dialog.open();
    			boolean delay = dialog.isUpdateDelayed();
    			boolean disable = dialog.isUpdateMessageDiabled();

    			// Remember the users preference
    			RBRPreferences.setDisableUpdateMessagesIndefinitely(disable);
    			// A delay stores the current time, and 0 clears any earlier delay.
    			RBRPreferences.setDisableUpdateMessageForTwoWeeksDate(delay ? System.currentTimeMillis() : 0);

    			// Dialog exited successfully
    			if(result == Window.OK) {
    				Job applyUpdateJob = new Job(Messages.P2Util_2) {
    					@Override
    					protected IStatus run(final IProgressMonitor monitor) {
    						return performUpdate(monitor);
    					}
    				};
    				applyUpdateJob.setUser(true);
    				applyUpdateJob.schedule();
    			} else {
    				// Any result other than OK, such as closing the prompt, ends the flow here
    				// because no update job will run to release the lock.
    				releaseUpdateFlow("update prompt dismissed");
    			}
			} catch(RuntimeException e) {
				releaseUpdateFlow("update prompt failed");
				throw e;
			}
		};
	}

	/**
	 * A null job also sets cancelled, which makes later results on this instance report
	 * cancellation.
	 */
	protected ProvisioningJob getProvisioningJob(IProgressMonitor monitor) {
		ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
		if (provisioningJob == null){
			LOG.error(operation.getResolutionDetails());
			showError(ERROR_GET_PROVISION_ISSUE + operation.getResolutionDetails());
			cancelled = true;
		}

		return provisioningJob;
	}

	/**
	 * Uses the ProvisioningContext of the current update operation to collect all artifact
	 * repositories involved and picks the one whose release notes were modified most recently.
	 * @return the URL of the release notes, or null if none could be determined
	 */
	public String getReleaseNotesLocation() {
		try {
			// Create a list of artifact repositories involved
			List<String> locations = new ArrayList<>();

			if (operation != null) {
				ProvisioningContext provisioningContext = operation.getProvisioningContext();
				if(Objects.isNull(provisioningContext)){
					LOG.info("No provisioningContext for getReleaseNotes operation"); //$NON-NLS-1$
					return null;
				}
				IQueryable<IArtifactRepository> repoQueryable = provisioningContext.getArtifactRepositories(null);

				IQuery<IArtifactRepository> all =
						new ExpressionMatchQuery<>(IArtifactRepository.class, ExpressionUtil.TRUE_EXPRESSION);
				IArtifactRepository[] repositories = repoQueryable.query(all, null).toArray(IArtifactRepository.class);
				for (IArtifactRepository repo : repositories) {
					locations.add(repo.getLocation().toString());
				}
			}

			// Instead of checking for the last modification we could parse the
			// newer xml in the body of the update to use the older version number to key into this ...
			long lastModified = 0;
			String url  = null;
			for (String location : locations) {
				final long lm = getTimestampForReleaseNotesAtLocation(location);
				// A location replaces the current pick only when its timestamp is strictly newer.
				// Ties keep the earlier location. Notes that are missing have timestamp 0 but are
				// still picked if they come first, so the URL is null only when there are no
				// locations.
				if (lm <= lastModified && url != null)
					continue;

				// Take the first location, or any later one with newer release notes.
				LOG.info("Release notes indicate they are the latest."); //$NON-NLS-1$
				lastModified = lm;
				url = createReleaseNotesURL(location).toString();
			}
			return url;
		} catch (Exception e) {
			// Offline or unreachable repositories must not break the update flow
			LOG.warn("Could not determine release notes location (update repositories unreachable): " + e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}

	private URL createReleaseNotesURL(String location) throws MalformedURLException, URISyntaxException {
		return new URI(location).resolve(RELEASE_NOTES_FILE_NAME).toURL();
	}

	/**
	 * Returns 0 when the file is absent, unreachable or has an unsupported scheme. Errors are
	 * logged, not thrown.
	 */
	private long getTimestampForReleaseNotesAtLocation(String location) throws URISyntaxException {
		long lm = 0;

		try {
			final URL url = createReleaseNotesURL(location);
			LOG.info("Checking for release notes at " + url.toString()); //$NON-NLS-1$

			final URLConnection conn = url.openConnection();
			if(conn instanceof HttpURLConnection huc) {
				// Request headers only to see how the server is going to handle us
				huc.setRequestMethod("HEAD");
				huc.connect();

				// Log the message
				LOG.info(String.format("Release notes check resulted in [%s] %s", huc.getResponseCode(), huc.getResponseMessage())); //$NON-NLS-1$

				// Only OK and redirect responses count as found
				switch(huc.getResponseCode()){
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
						LOG.info("Found release notes."); //$NON-NLS-1$
						// A 301 or 302 counts as found here, using the last-modified header of the
						// redirect response itself.
						lm = huc.getLastModified();
						break;
					default:
						// nothing
						break;
				}
				huc.disconnect();
			} else if("file".equalsIgnoreCase(url.getProtocol())) {
				Path path = Paths.get(url.toURI());
				if(Files.exists(path)) {
					LOG.info("Found release notes at local path " + path); //$NON-NLS-1$
					lm = Files.getLastModifiedTime(path).toMillis();
				} else {
					LOG.info("No release notes at local path " + path); //$NON-NLS-1$
				}
			} else {
				LOG.info("Skipping unsupported release notes location: " + url); //$NON-NLS-1$
			}
		} catch(IOException | URISyntaxException e) {
			LOG.error(e.getMessage(), e);
		}

		return lm;
	}

	public IStatus performUpdate(IProgressMonitor monitor){
		try {
			ProvisioningJob provisioningJob = getProvisioningJob(monitor);
			if (provisioningJob == null)
				return Status.CANCEL_STATUS;

			IStatus status = provisioningJob.runModal(new P2UpdateMonitorWrapper(Messages.P2Util_2, monitor));
			if (status.isOK()){
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
					RestartRuskinDialog dialog = new RestartRuskinDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.UpdateCheckRunnable_UPDATE_MESSAGE_TITLE,
							null,
							Messages.UpdateCheckRunnable_UPDATE_MESSAGE,
							MessageDialog.INFORMATION,
							new String[] { Messages.UpdateCheckRunnable_UPDATE_BUTTON_LABEL },
							0);
					int response = dialog.open();
					if (response == IDialogConstants.OK_ID)
						PlatformUI.getWorkbench().restart();
				});
			} else {
				if (status.getSeverity() != IStatus.CANCEL){
					LOG.info("Provisioning job resulted in: "+(status.getMessage())); //$NON-NLS-1$
					showError(status.getMessage());
				} else {
					// A user cancel is not shown as an error, but it marks this instance as
					// cancelled.
					cancelled = true;
				}
			}

			// Runs whatever the provisioning result was, including after a failure or a cancel.
			try {
				performMacOSExecutableFixup();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}

			return status;
		} finally {
			// Runs on every exit, including the early cancel when no provisioning job exists, so
			// the lock taken in checkForUpdate is always dropped once the update attempt ends.
			releaseUpdateFlow("performUpdate finished");
		}
	}
}
