/*
 * Lets the user browse for a JSON file, parses it into a ConfigurationFile with case-insensitive
 * property names, runs its consistency check and shows its customer and description. The protected
 * configuration field is shared state: the browse listener sets it on success and clears it on any
 * failure, and OK stays disabled while it is null. The base OK action renders the configuration to
 * PDF bytes through JSONCreator, writes them to the factory configuration directory and opens the
 * result. Subclasses such as JSONFileLoadDialog reuse the browse flow and replace the OK action.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

public class OEMProductConfigurationDialog extends TitleAreaDialog {

	
	/**
	 * Drives the whole load sequence: pick a file, remember its folder, parse and check it, then
	 * refresh the labels and the OK button from the result.
	 */
	private class FileBrowseListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent event) {
			RSKFileDialog dialog = setupDialog();
	
			String fileName = dialog.open();
			if (fileName != null) {
				// The chosen folder becomes the factory configuration directory preference, so it
				// is both the next browse start point and the folder okPressed writes the PDF to.
				RBRPreferences.setFactoryConfigurationFileDirectory(dialog.getFilterPath());
				filePath.setText(fileName);
				
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Case-insensitive properties let keys such as "BomNumber" or "bomnumber" bind
					// to the same property.
					mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
					byte[] data = Files.readAllBytes(Paths.get(fileName));
					configuration = mapper.readValue(data, ConfigurationFile.class);
					// A parse or consistency failure shows the message and clears configuration,
					// which decides whether OK stays enabled.
					configuration.checkConsistancy();
					setErrorMessage(null);
				} catch (Exception e) {
					configuration = null;
					setErrorMessage(e.getMessage());
				}
				
				// Both refresh steps read configuration, so they must follow the try block that
				// sets or clears it.
				updateDetails();
				updateOKButton();
			}
		}

		private void clearDiagnosticInfo() {
			customer.setText("");
			description.setText("");
		}

		private RSKFileDialog setupDialog() {
			// SWT.MULTI allows several selections, but only the single name returned by open() is
			// loaded.
			RSKFileDialog dialog = new RSKFileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			dialog.setText("Load JSON file");
			
			String path = RBRPreferences.getFactoryConfigurationFileDirectory();
			dialog.setFilterPath(path);
			dialog.setFilterNames(new String[] {"json"});
			dialog.setFilterExtensions(new String[] {"*.json"});
			dialog.setFilterIndex(0);
			return dialog;
		}

		private void updateDetails() {
			if (configuration == null) {
				clearDiagnosticInfo();
				return;
			}
			customer.setText(configuration.getPart().getCustomer());
			description.setText(configuration.getPart().getDescription());
		}

		private void updateOKButton() {
			// okButton exists once the button bar is built, which happens before the user can
			// press Browse.
			okButton.setEnabled(configuration != null);
			
		}
	};

	private final static Logger LOG = Logger.getLogger(OEMProductConfigurationDialog.class);

	private final static	String TITLE = "OEM Product Configuraiton file";
	
	protected final static	String INFORMATION_FACTORY = "Generate a pdf from a json file";
	
	/**
	 * Shown from the moment the dialog area is built until a file loads without error.
	 */
	protected final static	String ERROR_INVALID_BOM = "No file selected";
	protected final static	String ERROR_FILE_DOES_NOT_EXIST = "There is no file with the specified BOM number";
	protected final static	String ERROR_NO_FILES_FOUND = "No configruation files have been found";
	
	protected Text bomNumber;
	protected Label customer;
	protected Label description;
	protected Button okButton;
	protected Text filePath;
	protected Button fileSelectionButton;

	/**
	 * Null until a file parses and passes its consistency check; reset to null by any later failed
	 * load.
	 */
	protected ConfigurationFile configuration;
	
	private final FileBrowseListener fileBrowseListener = new FileBrowseListener();
	

	public OEMProductConfigurationDialog(Shell parentShell) {
		super(parentShell);
		this.setShellStyle(SWT.DIALOG_TRIM);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
			IDialogConstants.PROCEED_LABEL, true);
		// Disabled until the browse listener loads a valid configuration.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
			IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected Control createContents(Composite parent) {
	    Control control = super.createContents(parent);
	    getShell().setText(TITLE);
		getShell().setSize(400, 300);
		setTitle(TITLE);
	    setMessage(INFORMATION_FACTORY);
	    return control;
	}

	protected void createDiagnosticWidgets(Composite parent) {
		Composite diagnosticComposite = new Composite(parent, SWT.NULL);
		GridLayout diagnosticCompositeGL = new GridLayout(2, false);
		diagnosticComposite.setLayout(diagnosticCompositeGL);

		GridData diagnosticCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		diagnosticComposite.setLayoutData(diagnosticCompositeGD);

		Label customerLabel = new Label(diagnosticComposite, SWT.NULL);
		customerLabel.setText("Customer:");
	
		customer = new Label(diagnosticComposite, SWT.NULL);
		customer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
		Label descriptionLabel = new Label(diagnosticComposite, SWT.NULL);
		descriptionLabel.setText("Description:");

		description = new Label(diagnosticComposite, SWT.NULL);
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);
		createFileSelectionOptions(area);
		createDiagnosticWidgets(area);

		// Set after the widgets exist so the dialog opens prompting for a file.
		setErrorMessage(ERROR_INVALID_BOM);
		
		return area;
	}

	protected void createFileSelectionOptions(Composite parent) {
		Composite radComposite = new Composite(parent, SWT.NULL);
		// Three columns hold the label, the path field and the Browse button in one row.
		GridLayout radCompositeGL = new GridLayout(3, false);
		radComposite.setLayout(radCompositeGL);
	
		GridData radCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		radComposite.setLayoutData(radCompositeGD);
	
		Label filePathLabel = new Label(radComposite, SWT.NULL);
		filePathLabel.setText("JSON file");
	
		// Read-only, so the path only changes through Browse, which keeps it in step with
		// configuration.
		filePath = new Text(radComposite, SWT.BORDER | SWT.READ_ONLY);
		filePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		fileSelectionButton = new Button(radComposite, SWT.PUSH);
		fileSelectionButton.setText("Browse");
		fileSelectionButton.setSelection(false);
		fileSelectionButton.addSelectionListener(fileBrowseListener);
	}

	@Override
	public void okPressed() {
		// The dialog is not closed here, so the user can produce the PDF again or load another
		// file.
		if (configuration != null) {
			String path = RBRPreferences.getFactoryConfigurationFileDirectory();
			byte[] bytes = JSONCreator.getOEMProductConfigurationBytes(configuration);

			// String.valueOf turns a null directory into the text "null". Example: folder /out,
			// BOM 100234, revision C, not released gives /out/100234revC_draft.pdf; a released
			// file drops "_draft".
			StringBuilder sb = new StringBuilder(String.valueOf(path));
			sb.append(File.separator);
			sb.append(configuration.getFile().getBomNumber());
			sb.append("rev");
			sb.append(configuration.getFile().getBomRevision());
			sb.append(configuration.getFile().isReleased() ? "" : "_draft");
			sb.append(".pdf");
			String fullFilename = sb.toString();

			// A write failure is shown in the title area by writeFile.
			writeFile(fullFilename, bytes);
			openFile(fullFilename);
		}
	}
	
	/**
	 * Failures to open the PDF are only logged; the user sees no message.
	 */
	private void openFile(String fileName) {
		try {
			FileUtilities.openPDF(fileName);
		} catch (PartInitException | MalformedURLException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	private void writeFile(String fileName, byte[] bytes) {
		// FileOutputStream replaces any existing file of that name, and try-with-resources closes
		// the stream even when the write throws.
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			fos.write(bytes);
		} catch (IOException e1) {
			LOG.error(e1.getMessage());
			setErrorMessage(e1.getMessage());
		}
	}


}
