package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Edit page for an RSK file.
 */
public class RSKRequiresDataProcessingPage extends FormPage {

	/**
	 * Thread to monitor update progress for the RSK dataset.
	 */
	private class UpdateMonitorThread extends Thread {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Polls once a second; each UI update goes through asyncExec because SWT widgets can
			// only be touched on the display thread.
			while (dataset.isReprocessingData()) {
				Display.getDefault().asyncExec(() -> {
					// The page may be closed while processing runs, so a disposed bar is skipped
					// rather than touched.
					if (progressBar != null && !progressBar.isDisposed()) {
						progressBar.setVisible(true);
						progressBar.setSelection(dataset.getDataReprocessingProgress());
					}
				});
				try {
					// An interrupt is only logged and polling goes on, so the thread cannot be
					// stopped this way.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
			Display.getDefault().asyncExec(() -> {
				if (progressBar != null && !progressBar.isDisposed()) {
					progressBar.setVisible(false);
					progressBar.setSelection(0);
				}
				// Open the post-processed RSK-file
				LoadFileAction openFileAction = new LoadFileAction();
				// The processed file is reopened from the same path, and the stale dataset is then
				// unregistered so that the reopened copy is the one in use.
				openFileAction.openFileAsync(dataset.getFileFullPath(), true);
				// remove this dataset from this application to make the post-processed data available
				DatasetRegistry.remove(dataset);
			});
		}
	}

	/**
	 * The page title.
	 */
	private static final String TITLE = "RSK data processing required";

	// ********************************
	// Data members
	// ********************************
	/**
	 * Logger instance.
	 */
	private static final Logger LOG = Logger.getLogger(RSKRequiresDataProcessingPage.class);

	/**
	 * Instance constants.
	 */
	private static final String ID = "RSKRequiresDataProcessingPageID";

	/**
	 * The message.
	 */
	private static final String message = Messages.RSKRequiresDataProcessingPage_Message;

	/**
	 * White colour for parts of the screen.
	 */
	private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	/**
	 * Instance fields.
	 */
	private final RSKDataset dataset;

	/**
	 * The composite for this page.
	 */
	private Composite parentComposite;

	/**
	 * The progress bar showing update progress.
	 */
	private ProgressBar progressBar;

	/**
	 * Constructor.
	 * 
	 * @param editor
	 *            Form editor
	 * @param id
	 *            Form identifier
	 * @param title
	 *            Form title
	 * @param model
	 *            The RSK dataset associated with this editor.
	 */
	public RSKRequiresDataProcessingPage(FormEditor editor, String id, String title, IDataset model) {
		// The id and title arguments are ignored; the fixed ID and TITLE constants are always
		// used.
		super(editor, ID, TITLE);
		dataset = (RSKDataset) model;
	}

	/**
	 * Creates the sections of this page. The page has one single section.
	 * 
	 * @param managedForm
	 *            The managed UI form.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		createMainSection(managedForm);
	}

	/**
	 * Creates the main section of this page.
	 * 
	 * @param managedForm
	 *            The managed UI form.
	 */
	private void createMainSection(final IManagedForm managedForm) {

		ScrolledForm form = managedForm.getForm();
		// Set a nice layout for the form
		GridLayout formGL = new GridLayout();
		formGL.marginHeight = 2;
		formGL.marginWidth = 2;
		form.getBody().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the composite with some simple layout and set the active composite on the form.
		parentComposite = new Composite(form.getBody(), SWT.NONE);
		parentComposite.setLayout(new GridLayout());
		GridData forParent = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parentComposite.setLayoutData(forParent);
		parentComposite.setBackground(WHITE);
		form.setContent(parentComposite);

		// Create the message label
		Label label = new Label(parentComposite, SWT.NONE);
		label.setText(message);
		label.setBackground(WHITE);
		// Create the progress bar
		progressBar = new ProgressBar(parentComposite, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setVisible(false);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		progressBar.setLayoutData(data);
		// If reprocessing is already running, no monitor thread is started here, so this page's
		// bar shows only a one-time progress value.
		progressBar.setVisible(dataset.isReprocessingData());
		if (dataset.isReprocessingData()) {
			progressBar.setSelection(dataset.getDataReprocessingProgress());
		} else {
			progressBar.setSelection(0);
			// Reprocessing starts before the monitor thread, so the first check of
			// isReprocessingData sees the job running, assuming start sets that state at once.
			dataset.startReprocessData();
			new UpdateMonitorThread().start();
		}

	}
}
