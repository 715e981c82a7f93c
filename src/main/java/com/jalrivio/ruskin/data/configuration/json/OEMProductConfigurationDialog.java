/*
 * A dialog that lets the user pick a JSON file, parses it into a BomConfiguration, shows the
 * customer and description from it, and on Proceed turns it into a PDF that is written to disk and
 * opened. The Browse listener and okPressed share the configuration field: the listener sets it on
 * a good parse or clears it on failure, and okPressed only acts when it is set. The listener also
 * writes to okButton, customer, description and filePath, so createButtonsForButtonBar and
 * createDialogArea must have built those widgets before any file is chosen.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;

public class OEMProductConfigurationDialog extends RBRTitleAreaDialog {

	private static final Logger LOG = Logger.getLogger(OEMProductConfigurationDialog.class);

	private static final String TITLE = "OEM Product Configuration file";
	protected static final String INFORMATION_FACTORY = "Generate a pdf from a json file";
	protected static final String ERROR_INVALID_BOM = "No file selected";
	protected static final String ERROR_FILE_DOES_NOT_EXIST = "There is no file with the specified BOM number";
	protected static final String ERROR_NO_FILES_FOUND = "No configruation files have been found";

	protected Text bomNumber;
	protected Label customer;
	protected Label description;
	protected Button okButton;
	protected Text filePath;
	protected Button fileSelectionButton;

	/**
	 * Null until a selected file parses; it is reset to null when a later selection fails, and a
	 * non-null value is what enables Proceed.
	 */
	protected BomConfiguration configuration;

	/**
	 * One listener instance, attached to the Browse button in createFileSelectionOptions.
	 */
	private final FileBrowseListener fileBrowseListener = new FileBrowseListener();

	public OEMProductConfigurationDialog(Shell parentShell) {
		this(parentShell, TITLE, INFORMATION_FACTORY);
	}

	public OEMProductConfigurationDialog(Shell parentShell, String title, String message) {
		super(parentShell, title, message, 410, 250);
	}

	/**
	 * Handles Browse: opens the file dialog, reads and parses the chosen file, then refreshes the
	 * labels, error message and OK button from the result.
	 */
	private class FileBrowseListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {

			// Show an open dialog box
			RSKFileDialog dialog = setupDialog();
			String fileName = dialog.open();

			// A null name means the user cancelled, so the previous file, configuration and
			// widgets stay as they were.
			if (fileName != null) {
				// Storing the directory makes the next Browse start there, and okPressed writes
				// the PDF into this same directory.
				RBRPreferences.setFactoryConfigurationFileDirectory(dialog.getFilterPath());
				filePath.setText(fileName);

				// Any read or parse failure shows its message as the dialog error and clears
				// configuration, so an earlier selection is not used.
				try {
					byte[] data = Files.readAllBytes(Paths.get(fileName));
					configuration = BomConfigurationSelector.get(data);
					setErrorMessage(null);
				} catch (Exception e) {
					configuration = null;
					setErrorMessage(e.getMessage());
				}
				// Runs after both success and failure, so the labels and OK state always match the
				// current configuration.
				updateDetails();
				updateOKButton();
			}
		}

		private void clearDiagnosticInfo() {
			customer.setText("");
			description.setText("");
		}

		private RSKFileDialog setupDialog() {
			RSKFileDialog dialog = new RSKFileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			dialog.setText("Load JSON file");

			String path = RBRPreferences.getFactoryConfigurationFileDirectory();

			dialog.setFilterPath(path);
			dialog.setFilterNames(new String[] { "json" });
			dialog.setFilterExtensions(new String[] { "*.json" });
			dialog.setFilterIndex(0);

			return dialog;
		}

		/**
		 * With no configuration both labels are blanked; with a configuration, a null part,
		 * customer or description leaves that label's earlier text in place.
		 */
		private void updateDetails() {
			if (configuration == null) {
				clearDiagnosticInfo();
				return;
			}
			if (configuration.getPart() != null) {
				if (configuration.getPart().getCustomer() != null) {
					customer.setText(configuration.getPart().getCustomer());
				}
				if (configuration.getPart().getDescription() != null) {
					description.setText(configuration.getPart().getDescription());
				}
			}
		}

		private void updateOKButton() {
			okButton.setEnabled(configuration != null);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
		// Stays disabled until updateOKButton sees a parsed configuration.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	protected void createDiagnosticWidgets(Composite parent) {
		Composite diagnosticComposite = new Composite(parent, SWT.NONE);
		GridLayout diagnosticCompositeGL = new GridLayout(2, false);
		diagnosticComposite.setLayout(diagnosticCompositeGL);
		GridData diagnosticCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		diagnosticComposite.setLayoutData(diagnosticCompositeGD);

		Label customerLabel = new Label(diagnosticComposite, SWT.NONE);
		customerLabel.setText("Customer:");

		customer = new Label(diagnosticComposite, SWT.NONE);
		customer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label descriptionLabel = new Label(diagnosticComposite, SWT.NONE);
		descriptionLabel.setText("Description:");

		description = new Label(diagnosticComposite, SWT.NONE);
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = CompositeFactory.getComposite(parent, 3,
				CompositeFactory.SYSTEM_DEFAULT,
				400);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;

		container.setLayout(gridLayout);

		createFileSelectionOptions(container);

		createDiagnosticWidgets(container);

		// Shown until a file parses, when the listener clears it with setErrorMessage(null).
		setErrorMessage("No file selected");

		return container;
	}

	protected void createFileSelectionOptions(Composite parent) {

		Composite radComposite = new Composite(parent, SWT.NONE);
		GridLayout radCompositeGL = new GridLayout(3, false);
		radComposite.setLayout(radCompositeGL);
		GridData radCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		radComposite.setLayoutData(radCompositeGD);

		Label label = new Label(radComposite, SWT.NONE);
		label.setText("JSON file");

		// Read-only, so the path only changes through Browse.
		filePath = new Text(radComposite, SWT.READ_ONLY | SWT.BORDER);
		filePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fileSelectionButton = new Button(radComposite, SWT.PUSH);
		fileSelectionButton.setText("Browse");
		fileSelectionButton.setSelection(false);
		fileSelectionButton.addSelectionListener(fileBrowseListener);
	}

	@Override
	public void okPressed() {
		// Nothing parsed: return without closing the dialog.
		if (configuration == null) {
			return;
		}

		try {
			byte[] bytes = JsonCreator.getOEMProductConfigurationBytes(configuration);
			// With BOM number "1234" and revision "B" the name is "1234revB"; a null or empty
			// revision gives just "1234".
			String fileName = StringUtilities.isNullOrEmpty(configuration.getFile().getBomRevision())
					? configuration.getFile().getBomNumber()
					: String.join("rev",
							List.of(configuration.getFile().getBomNumber(), configuration.getFile().getBomRevision()));
			// An unreleased file gets a suffix, so the example becomes "1234revB_draft" and then
			// "1234revB_draft.pdf".
			if (!configuration.getFile().isReleased()) {
				fileName = fileName.concat("_draft");
			}
			// Uses the directory saved by the last Browse.
			String fullFilename = Paths.get(RBRPreferences.getFactoryConfigurationFileDirectory(), fileName + ".pdf")
					.toString();
			writeFile(fullFilename, bytes);

			// openFile only logs its own failures, so a PDF that was written but could not be
			// opened still lets the dialog close.
			openFile(fullFilename);
		} catch (Exception e) {
			LOG.error("Failed to create OEM product configuration PDF", e);
			UserNotification.error("PDF Creation Error", "Failed to create PDF document: " + e.getMessage());
			return;
		}
		super.okPressed();
	}

	/**
	 * PartInitException and MalformedURLException are logged and not rethrown.
	 */
	private void openFile(String fileName) {
		try {
			FileUtilities.openPDF(fileName);
		} catch (PartInitException | MalformedURLException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * FileOutputStream replaces any existing file of that name; try-with-resources closes the
	 * stream even when write throws.
	 */
	private void writeFile(String fileName, byte[] bytes) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			fos.write(bytes);
		}
	}
}
