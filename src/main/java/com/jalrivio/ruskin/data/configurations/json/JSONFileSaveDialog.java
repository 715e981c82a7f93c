/*
 * Collects a customer, a description and an optional BOM number, then asks for a save location and
 * writes the factory configuration as a template through JSONCreator. The proposed file name is
 * built from the logger's serial ID and the entered text. A TEMPLATE FileDescription carries the
 * entered metadata into the written file. BOMListener checks the BOM text as it is typed and shows
 * an error message, but OK is never disabled by it.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2Description;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JSONFileSaveDialog extends TitleAreaDialog {

	private final static Logger LOG = Logger.getLogger(JSONFileSaveDialog.class);

	private final static	String TITLE = "Configuration file";
	private final static	String INFORMATION_FACTORY = "Stores a factory configuration to disk";
	private final static	String INFORMATION_DEPLOYMENT = "Stores a deployment configuration to disk";

	private final static	String ERROR_INVALID_BOM = "BOM number is not valid";
	
	/**
	 * Starts with no entries, so the customer combo only holds what the user types.
	 */
	private final String[] customers = new String[] {};
		
	/**
	 * Maps a customer name to the descriptions offered for it; a lookup that finds nothing leaves
	 * the description combo's items unchanged.
	 */
	private final HashMap<String,ArrayList<String>> descriptions = new HashMap<String,ArrayList<String>>();
			
	private final L2Description factoryDescription;
	private final L2Description loggerDescription;
	private final SFInstrument sfInstrument;

	private Combo customerCombo;
	private Combo descriptionCombo;
	private Text bomNumber;
	private final CustomerComboListener customerComboListener = new CustomerComboListener();
	private final BOMListener bomListener = new BOMListener();


	public JSONFileSaveDialog(Shell parentShell,
			L2Description loggerDescription,
			L2Description factoryDescription,
			SFInstrument sfInstrument) {
		super(parentShell);
		this.setShellStyle(SWT.DIALOG_TRIM);
	    this.factoryDescription = factoryDescription;
	    this.loggerDescription = loggerDescription;
	    this.sfInstrument = sfInstrument;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
			IDialogConstants.PROCEED_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
			IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected Control createContents(Composite parent) {
	    Control control = super.createContents(parent);
	    getShell().setText(TITLE);
		getShell().setSize(300, 250);
		setTitle(TITLE);
		// A null factory description selects the deployment wording; the factory description is
		// still passed as is to JSONCreator on save.
		if (factoryDescription != null) {
			setMessage(INFORMATION_FACTORY);
		} else {
			setMessage(INFORMATION_DEPLOYMENT);
		}
	    return control;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		area.setLayout(gridLayout);
		createWidgets(area);

		return area;
	}

	private void createWidgets(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NULL);
		GridLayout mainCompositeGL = new GridLayout(2, false);
		mainComposite.setLayout(mainCompositeGL);

		GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		mainComposite.setLayoutData(mainCompositeGD);

		Label customerLabel = new Label(mainComposite, SWT.NULL);
		customerLabel.setText("Customer");

		customerCombo = new Combo(mainComposite, SWT.DROP_DOWN);
		
		customerCombo.setItems(customers);
		GridData customerComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		customerComboGD.minimumWidth = 100;
		customerComboGD.widthHint = 100;
		customerCombo.setLayoutData(customerComboGD);
		customerCombo.select(0);
		customerCombo.addSelectionListener(customerComboListener);

		Label descriptionLabel = new Label(mainComposite, SWT.NULL);
		descriptionLabel.setText("Description");

		descriptionCombo = new Combo(mainComposite, SWT.DROP_DOWN);
		
		// The initial description list is keyed by whatever the customer combo shows after setup;
		// CustomerComboListener repeats this lookup on later selections.
		ArrayList<String> list = descriptions.get(customerCombo.getText());
		if (list != null) {
			descriptionCombo.setItems(list.toArray(new String[list.size()]));
		}
		descriptionCombo.select(0);
		
		GridData descriptionComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		descriptionComboGD.minimumWidth = 100;
		descriptionComboGD.widthHint = 100;
		descriptionCombo.setLayoutData(descriptionComboGD);

		Label bomLabel = new Label(mainComposite, SWT.NULL);
		bomLabel.setText("BOM #");

		bomNumber = new Text(mainComposite, SWT.NULL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.minimumWidth = 100;
		gd.widthHint = 100;
		bomNumber.setLayoutData(gd);
		// Validation runs on every edit of the BOM field.
		bomNumber.addModifyListener(bomListener);
	}

	@Override
	public void okPressed() {
		// Empty customer or description fields are skipped together with their underscore, e.g.
		// serial 123456, no customer and description "CTD" propose "123456_CTD_template".
		StringBuilder sb = new StringBuilder(loggerDescription.getSerialID());
		sb.append("_");

		if (!customerCombo.getText().isEmpty()) {
			sb.append(customerCombo.getText());
			sb.append("_");
		}
		if (!descriptionCombo.getText().isEmpty()) {
			sb.append(descriptionCombo.getText());
			sb.append("_");
		}
		
		sb.append(FileDescription.FileType.TEMPLATE.getTypeString());
		
		// A null or empty result means the save dialog was cancelled, and this dialog then stays
		// open.
		String filename = FileUtilities.saveAsDialog(RBRFileTypeID.JSON, sb.toString(), RBRPreferences.getFactoryConfigurationFileDirectory());
		if (filename != null && !filename.isEmpty()) {
			FileDescription jsonFileDescription = new FileDescription(FileDescription.FileType.TEMPLATE);
			jsonFileDescription.setCustomer(customerCombo.getText());
			jsonFileDescription.setDescription(descriptionCombo.getText());
			if (!bomNumber.getText().isEmpty()) {
				// The BOM text is split on "rev", so "12345revB" gives part number 12345 and
				// revision B; text without "rev" becomes the whole part number and the revision
				// stays "". An entry flagged invalid by BOMListener is still saved this way.
				String[] bom = bomNumber.getText().split("rev");
				jsonFileDescription.setTopLevelPartNumber(bom[0]);
				if (bom.length > 1) {
					jsonFileDescription.setTopLevelPartNumberRevision(bom[1]);
				}
			}
			try {
				// On an IOException the dialog stays open with the message shown; it only closes
				// after a successful write.
				JSONCreator.write(filename, factoryDescription, sfInstrument, jsonFileDescription);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				setErrorMessage("Could not save the configuration file: " + e.getMessage());
				return;
			}
			close();
		}
	}
	
	public class CustomerComboListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			ArrayList<String> list = descriptions.get(customerCombo.getText());
			if (list != null) {
				descriptionCombo.setItems(list.toArray(new String[list.size()]));
			}
			descriptionCombo.select(0);
		}
	}

	/**
	 * Accepts an empty field or text of the form digits, "rev", one character.
	 */
	class BOMListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// The listener detaches itself while checking, and every exit path re-adds it through
			// setError or clearError; a new return path must do the same or checking stops for
			// good.
			bomNumber.removeModifyListener(this);

			if (bomNumber.getText().length() == 0) {
				clearError();
				return;
			} 
			// Examples: "12345revA" passes; "12345revAB" fails on the revision length; "12345" and
			// "12345rev" give one part, because split drops trailing empty strings, and fail;
			// "abcrevA" fails in parseInt.
			String[] bomValues = bomNumber.getText().split("rev");
			if (bomValues.length != 2) {
				setError();
				return;
			}
			try {
				// The value itself is discarded; parseInt only checks that the part number is an
				// int-range integer.
				Integer.parseInt(bomValues[0]);
				if (bomValues[1].length() > 1) {
					setError();
					return;
				}
			} catch (NumberFormatException nfe) {
				setError();
				return;
			}
			clearError();
		}

		private void setError() {
			setErrorMessage(ERROR_INVALID_BOM);
			bomNumber.addModifyListener(this);
		}

		private void clearError() {
			setErrorMessage(null);
			bomNumber.addModifyListener(this);
		}
	}
}
