/*
 * Shows a form page for an instrument whose firmware the application cannot use: a details group
 * with model, serial and firmware fields, and an update panel whose orange message explains why
 * interrogation failed. createFormContent builds the details group and the update panel, then
 * calls populate, which fills the fields and composes the message. The update panel must exist
 * first because populate writes to it. The firmware-update button starts hidden, and populate
 * shows it only when the firmware is older than its type's minimum supported version.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class UnsupportedL2PropertyPage extends FormPage {

	public static boolean isWindows() { return RuntimeOptions.isWindows(); }
	
	/**
	 * SelectionAdapter that opens the firmware update dialog.
	 */
	private class UpdateListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			// Opens the update dialog for this page's instrument, parented to the workbench's
			// modal dialog shell.
			new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument).open();
		}
	}
	
	DecimalFormat threeDec = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);

	private final ClientL2Model instrument;

	private FormToolkit ftk;
	private Composite parent;
	
	private Text nameText;
	private Text serialText;
	private Text firmwareVersionText;
	
	private Composite updateSectionComposite;
	private Group detailsGroup;
	private Label message;
	private Button updateButton;


	/**
	 * Creates an instance of the UnsupportedL2PropertyPage class
	 * @param editor the form editor
	 * @param id		String ID
	 * @param title	String Title
	 * @param instrument  the instrument
	 */
	public UnsupportedL2PropertyPage(final FormEditor editor, final String id, final String title, final ClientL2Model instrument){
		super(editor, id, title);

		this.instrument = instrument;
	}

	/*
	 * Create the Unsupported Page
	 */
	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		// The base FormPage content is created first, then the body is laid out in two columns
		// with no margins or vertical spacing.
		super.createFormContent(managedForm);
		final ScrolledForm form = managedForm.getForm();
		ftk = managedForm.getToolkit();
		final GridLayout formGL = new GridLayout(2, false);
		formGL.marginWidth = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		form.getBody().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		parent = ftk.createComposite(form.getBody());
		parent.setLayout(new GridLayout(1 , false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// English number format avoids decimal-separator problems (with ".")
		threeDec.applyLocalizedPattern("0.000"); 

		// Order matters: both sections must exist before populate, which writes into their text
		// fields, message and button.
		createLoggerPopertySection(parent);
		
		createUpdateSection(parent);

		populate();
		
		L2Description description = new L2Description();
		description.setSerialID(instrument.getSerialID());
		description.setIsFirmwareUpdateAllowed(true);
		description.setFirmwareType(instrument.getFirmwareType());
		description.setFirmwareString(instrument.getFirmwareString());
		description.setModel(instrument.getModelType());
	}

	/**
	 * Builds the two-column details group: each label on the left and an empty read-only text on
	 * the right, filled later by populate.
	 */
	private void createLoggerPopertySection(final Composite parent) {
		detailsGroup = new Group(parent, SWT.NONE);
		detailsGroup.setText(Messages.L2InformationPage_DETAILS_GROUP);
		detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		detailsGroup.setLayout(new GridLayout(2, false));
		
		detailsGroup.setBackground(Colours.WHITE);
		
		final Label name = new Label(detailsGroup, SWT.NONE);
		name.setText(Messages.L2InformationPage_MODEL + ":");
	
		nameText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		final Label serial = new Label(detailsGroup, SWT.NONE);
		serial.setText(Messages.L2InformationPage_SERIAL + ":");
		
		serialText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		serialText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	
		final Label firmware = new Label(detailsGroup, SWT.NONE);
		firmware.setText(Messages.L2InformationPage_FIRMWARE + ": ");
		
		firmwareVersionText = ftk.createText(detailsGroup, "", SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		
		// On Windows the labels also get white backgrounds; the group itself is made white on
		// every platform.
		if (isWindows()) {
			detailsGroup.setBackground(Colours.WHITE);
			name.setBackground(Colours.WHITE);
			serial.setBackground(Colours.WHITE);
			firmware.setBackground(Colours.WHITE);
		}
		
	}
	
	/**
	 * The message spans two rows above the update button; the button is created hidden and only
	 * populate can reveal it.
	 */
	private void createUpdateSection(final Composite parent) {
		updateSectionComposite = new Composite(parent, SWT.NONE);
		updateSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		updateSectionComposite.setLayout(new GridLayout(1, false));
		updateSectionComposite.setBackground(Colours.WHITE);
		
		message = new Label(updateSectionComposite, SWT.NONE);
		message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		message.setBackground(Colours.WHITE);
		message.setForeground(Colours.ORANGE);
		
		updateButton = new Button(updateSectionComposite, SWT.PUSH);
		updateButton.setText("Update firmware");
		updateButton.addSelectionListener(new UpdateListener());
		updateButton.setBackground(Colours.WHITE);
		updateButton.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
		
		updateButton.setVisible(false);
	}

	/**
	 * Populate the instrument tab content
	 */
	public void populate() {
		// Runs only while the page's widgets are not disposed and the page is active; otherwise it
		// changes nothing, so it can be called again later to fill the page.
		if (!parent.isDisposed() && this.isActive()) {
			String loggerName = instrument.getModel();
			nameText.setText(loggerName);
			serialText.setText(instrument.getSerialID());
			firmwareVersionText.setText(instrument.getFirmwareVersion().toString());
			
			// The message always starts with the failure text and the model's error message; at
			// most one of the three reasons below is appended.
			message.setText("Failed to interrogate logger.\r\n\r\n" + instrument.getErrorMessage() + "\r\n");
			// An unknown firmware type is checked first, so its version is never compared with a
			// supported range.
			if (instrument.getFirmwareType().equals(FirmwareType.UNKNOWN)) {
				message.setText(message.getText() + String.format(Locale.ENGLISH, Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW_TYPE_UPDATE_RUSKIN));
			} else if (instrument.getFirmwareVersion().isNewerThan(instrument.getFirmwareType().getMaximumSupportedVersion())) {
				message.setText(message.getText() + String.format(Locale.ENGLISH, Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW_UPDATE_RUSKIN, instrument.getFirmwareVersion().toString()));
			} else if (instrument.getFirmwareVersion().isOlderThan(instrument.getFirmwareType().getMinimumSupportedVersion())) {
				message.setText(message.getText() + String.format(Locale.ENGLISH, Messages.UnsupportedL2PropertyPage_UNSUPPORTED_FW, instrument.getFirmwareVersion().toString()));
				updateButton.setVisible(true);
			}
		}
	}
}
