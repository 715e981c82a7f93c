package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Shared UI dialogs used by logger downloads.
 */
public class DownloadDialogs {

	private static final Logger LOG = Logger.getLogger(DownloadDialogs.class);

	private static final String DIALOG_TITLE_DOWNLOAD_CANCELED =
			Messages.L2ProcessDownload_DIAGLOG_TITLE_DOWNLOAD_CANCELED;
	private static final String DIALOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE =
			Messages.L2ProcessDownload_DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE;

	/**
	 * Shows a Yes/No dialog asking whether a partially-downloaded file
	 * should be kept after a download has been cancelled, and returns the user's
	 * choice. Blocks the calling thread until the dialog has been answered.
	 * If no shell is available, the partial file is not kept.
	 *
	 * @return true if the partial file should be kept, false if it should be deleted
	 */
	public static boolean keepPartialFile() {
		// Starts false, so the partial file is deleted if no shell can be found or the dialog
		// never sets a value.
		final AtomicBoolean userChoice = new AtomicBoolean(false);

		// syncExec runs the dialog on the UI thread and blocks the caller until it returns, so
		// userChoice has been set before it is read below.
		Display.getDefault().syncExec(() -> {
			Shell shell = Display.getDefault().getActiveShell();
			if (shell == null) {
				// A background download may run with no active shell; any open shell then serves
				// as the parent.
				Shell[] shells = Display.getDefault().getShells();
				if (shells.length > 0) {
					shell = shells[0];
				}
			}

			if (shell == null) {
				LOG.warn("No shell available to show keep-partial-file dialog, defaulting to delete"); //$NON-NLS-1$
				return;
			}

			MessageBox dialog = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			dialog.setText(DIALOG_TITLE_DOWNLOAD_CANCELED);
			dialog.setMessage(DIALOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE);
			boolean keepPartialFile = dialog.open() == SWT.YES;
			userChoice.set(keepPartialFile);

			if (!keepPartialFile) {
				LOG.info("User chose to delete partial file"); //$NON-NLS-1$
			}
		});

		return userChoice.get();
	}

	private DownloadDialogs() {
		// utility class
	}
}
