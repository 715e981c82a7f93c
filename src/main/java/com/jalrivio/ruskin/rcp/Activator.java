package com.jalrivio.ruskin.rcp;

import com.jalrivio.ruskin.rcp.sync.DocumentSyncService;
import com.jalrivio.ruskin.rcp.sync.ImageSyncService;
import com.jalrivio.ruskin.rcp.sync.S3SyncService;
import com.jalrivio.ruskin.ui.charting.map.server.JettyServer;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator that holds the static instance and the Jetty server. Both are set during start
 * and released in stop.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.jalrivio.ruskin.rcp";

	private static Activator instance;
	private static JettyServer jettyServer;

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Sets the singleton instance - This is intended to be used only by OSGi.
	 *
	 * @param activator
	 */
	private static final void setInstance(Activator activator) {
		instance = activator;
	}

	private static void setJettyServer(JettyServer jetty) {
		jettyServer = jetty;
	}

	/**
	 * Returns quietly if the start job has not yet set the server, or if the server is not
	 * running.
	 */
	private static void stopJettyServer() throws Exception {
		if (jettyServer == null || !jettyServer.isStarted()) {
			return;
		}
		jettyServer.stop();
	}

	public BundleContext getBundleContext() {
		return getBundle().getBundleContext();
	}

	/**
	 * jettyServer is assigned by a background job, so it stays null until that job finishes.
	 * Calling this earlier throws NullPointerException.
	 */
	public URI getJettyServerURI() throws URISyntaxException {
		return jettyServer.getServerURI();
	}

	/**
	 * Calls the bundle to retrieve the version number of the application
	 *
	 * @return the version number of the instance
	 */
	public String getVersion() {
		return getBundle().getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION);
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		super.initializeImageRegistry(reg);
		ImageDescriptor imgDesc = PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);
		reg.put(ISharedImages.IMG_OBJS_INFO_TSK, imgDesc);
		// The path is resolved relative to this plug-in's root.
		ImageDescriptor splashImgDesc = getImageDescriptor("splash.png");
		reg.put("splash.png", splashImgDesc);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// super.start runs before the instance is published, so getInstance never returns a
		// plug-in that has not started.
		super.start(context);

		// Initialise the singleton instance
		setInstance(this);

		// Start the jetty server
		startJettyServer();

		// Initialise the document and image sync services
		startS3Sync();
	}

	private void startS3Sync() {
		// Both sync services share the .ruskin folder under the user's home directory.
		Path sharedFolder = Paths.get(System.getProperty("user.home"), ".ruskin");
		S3SyncService s3 = new S3SyncService("ruskin-assets", "us-east-1", sharedFolder);

		new DocumentSyncService(s3).syncInBackground();
		new ImageSyncService(s3).syncInBackground();
	}

	private void startJettyServer() {
		// The server starts in a system job, so start returns without waiting for Jetty.
		Job startJettyJob = Job.createSystem("Start Jetty Server", monitor -> {
			setJettyServer(JettyServer.startServer());
			return Status.OK_STATUS;
		});
		startJettyJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The server is stopped before the instance is cleared and before super.stop, while the
		// plug-in is still active.
		stopJettyServer();
		// Set singleton to null
		setInstance(null);
		super.stop(context);
	}

}
