/*
 * Extends the download page with a bath drop-down and an "Upload to database" check box, and
 * tracks an upload running on the instrument. isDownloadable passes the check box state and the
 * chosen bath to the instrument and decides whether a download may start. Selecting download in
 * application mode starts UploadThread, which polls the instrument's upload progress once a second
 * and sends progress-bar and remaining-time updates to the UI thread. It stops when progress
 * reaches 100 or returns 0, then turns downloading back on.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.editors.pages.DownloadPage;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;

public class TCalDownloadPage extends DownloadPage {
	private Combo bath;
	private Button uploadToDatabaseButton;

	protected class UploadThread extends Thread {
		private final Logger LOG = Logger.getLogger(UploadThread.class);
		/**
		 * Starts true and is never cleared; the loop ends only through the break, return or
		 * exception paths in run.
		 */
		boolean isUploadInProgress = true;

		public UploadThread() {
			super("Upload Thread");
		}

		@Override
		public void run() {
			try {
				while (isUploadInProgress) {
					// Stops polling once the page is disposed; this early return skips the final
					// re-enable below.
					if (parent.isDisposed()) {
						LOG.error("Parent is disposed");
						return;
					}
				
					Double uploadProgress = instrument.getUploadProgress();
					Display display = PlatformUI.getWorkbench().getDisplay();
					// Widget updates must run on the UI thread, and each lambda checks disposal
					// again because the page may close before it runs.
					display.asyncExec(() -> {
						if (parent.isDisposed()) return;
						progressBar.setSelection(uploadProgress.intValue());
					});

					// 0 < progress < 100 shows the time left; 100 or more marks the upload
					// finished; exactly 0 is taken as cancelled. A negative value matches none of
					// these, so polling goes on. For example, 42.7 sets the bar to 42.
					if (uploadProgress > 0 && uploadProgress < 100) {
						final int timeRemaining = instrument.getUploadTimeRemaining();
						display.asyncExec(() -> {
							if (parent.isDisposed()) return;
							downloadTimeRemainingLabel.setText("Upload time remaining");
							setRemainingTime(timeRemaining);
						});
					} else if (uploadProgress >= 100) {
						isUploadFinished = true;
						LOG.info("Upload finished.");
						break;
					} else if (uploadProgress == 0) {
						LOG.info("Upload cancelled.");
						break;
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				LOG.error(e.getMessage());
			}
			// Runs after any loop exit except the disposed return, so downloading is turned back
			// on and the remaining time reset even after an exception.
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(() -> {
				if (parent.isDisposed()) return;
				downloadEnable(true);
				setRemainingTime(0);
			});
		}
	}

	public TCalDownloadPage(FormEditor editor, String id, String title, ClientLoggerModel instrument, Integer index) {
		super(editor, id, title, instrument, index);
	}

	@Override
	protected void applicationModeDownloadSelected() throws RBRInstrumentException {
		// Cleared before the thread starts so that it reflects only the upload now being tracked.
		isUploadFinished = false;
		Thread upThread = new UploadThread();
		upThread.start();
	}

	@Override
	protected void createApplicationModeSection(Composite parent) {
		Label bathLabel = new Label(parent, SWT.NONE);
		bathLabel.setText("Bath: ");
		bathLabel.setBackground(WHITE);

		Composite bathComp = new Composite(parent, SWT.NONE);
		GridData bathCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout bathCompGL = new GridLayout();
		bathCompGL.numColumns = 2;
		bathCompGL.makeColumnsEqualWidth = false;
		bathComp.setLayout(bathCompGL);
		bathComp.setLayoutData(bathCompGD);
		bathComp.setBackground(WHITE);

		bath = new Combo(bathComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		bath.setItems(DatabaseWriter.getBathNames().toArray(String[]::new));
		// The first bath name is selected by default.
		bath.setText(bath.getItem(0));
		bath.setEnabled(true);
		bath.addModifyListener(e -> update());
		bath.setEnabled(true);

		uploadToDatabaseButton = new Button(bathComp, SWT.CHECK);
		uploadToDatabaseButton.setText("Upload to database");
		uploadToDatabaseButton.setEnabled(true);
		uploadToDatabaseButton.setSelection(true);
		uploadToDatabaseButton.setBackground(WHITE);
		// The bath choice only matters when uploading, so the combo is enabled only while the box
		// is checked.
		uploadToDatabaseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				bath.setEnabled(uploadToDatabaseButton.getSelection());
			}
		});
	}

	@Override
	protected boolean isDownloadable(final Integer memoryUsed) {
		instrument.setUploadEnabled(uploadToDatabaseButton.getSelection());
		if (uploadToDatabaseButton.getSelection() == false) {
			if (memoryUsed > 0) {
				return true;
			} else {
				return false;
			}
		}

		final String selectedBath = bath.getText();
		boolean isBathSelected = !selectedBath.equals("n/a");
		if (isBathSelected) {
			instrument.setBathName(selectedBath);
		}
		if (memoryUsed > 0 && isBathSelected) {
			return true;
		} else {
			return false;
		}
	}
}
