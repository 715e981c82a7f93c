/*
 * Shows a read-only form page for an instrument that cannot be used normally. A message says
 * whether it has no channels configured or could not be interrogated, followed by the instrument
 * name and firmware version. When the firmware service recommends an update, an outdated-firmware
 * notice and a button that opens the firmware update dialog are added. The page is built once in
 * createFormContent; populate and update do nothing, so the shown values stay as they were when
 * the form was created. The firmware version is read once in the constructor and reused by both
 * the version field and the update message.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.text.DecimalFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class L2UnconfiguredInstrumentPage extends L2FormPage {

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
	
	private static final String LOGGER_NAME = Messages.InstrumentInformationPage_LOGGER_NAME;
	private static final String FIRMWARE_LABEL = Messages.InstrumentInformationPage_FIRMWARE_VERSION;
	
	DecimalFormat threeDec = new DecimalFormat("0.000");
	private FormToolkit ftk;
	private Section infoSection;
	private Composite parent;
	
	private Label message;
	private Composite updateSectionComposite;
	private Button updateButton;
	
	private final ClientL2Model instrument;
	/**
	 * Captured at construction, so a later change in the model's firmware version does not reach
	 * this page.
	 */
	private final FirmwareVersion firmwareVersion;

	public L2UnconfiguredInstrumentPage(final FormEditor editor, final String id, final String title, final ClientL2Model instrument) {
		super(editor, id, title, instrument);
		
		this.instrument = instrument;
		firmwareVersion = instrument.getFirmwareVersion();
	}

	/**
	 * Populate Instrument Information Page
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		ftk = managedForm.getToolkit();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		infoSection = ftk.createSection(form.getBody(), Section.NO_TITLE);
		infoSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The section becomes the scrolled form's content, and parent, its client composite, holds
		// every widget below.
		form.setContent(infoSection);

		parent = ftk.createComposite(infoSection);
		infoSection.setClient(parent);

		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		final Label unconfiguredLabel = new Label(parent, SWT.NONE);
		// No channels gives the configuration message; otherwise channels exist but the instrument
		// could not be interrogated.
		if (instrument.getInstrumentChannels().length == 0) {
			unconfiguredLabel.setText("There are no channels configured on this logger.");
		} else {
			unconfiguredLabel.setText("We have failed to successfully interrogate your instrument. Please disconnect and reconnect to try again.");
		}
		unconfiguredLabel.setBackground(Colours.WHITE);
		
		final Composite loggerSectionComposite = new Composite(parent, SWT.NONE);

		// Four columns: each label takes one and its text field spans the other three.
		loggerSectionComposite.setLayout(new GridLayout(4, false));
		loggerSectionComposite.setBackground(Colours.WHITE);
		
		final Label loggerName = new Label(loggerSectionComposite, SWT.NONE);
		loggerName.setText(LOGGER_NAME + ":");
		loggerName.setBackground(Colours.WHITE);
						
		final Text loggerText = new Text(loggerSectionComposite, SWT.BORDER | SWT.READ_ONLY);
		final String loggerNameString = instrument.getInstrumentName();
		loggerText.setText(loggerNameString);
		loggerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		final Label firmwareLabel = new Label(loggerSectionComposite, SWT.NONE);
		firmwareLabel.setText(FIRMWARE_LABEL + ":");
		firmwareLabel.setBackground(Colours.WHITE);
				
		final Text firmwareVersionText = new Text(loggerSectionComposite, SWT.BORDER | SWT.READ_ONLY);
		firmwareVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		firmwareVersionText.setText(firmwareVersion.toString());
		
		// The update section is added only when the firmware service recommends an update for this
		// serial, firmware type, PCB version and firmware version; otherwise
		// updateSectionComposite, message and updateButton stay null.
		if (FirmwareService.isUpdateRecommended(instrument.getSerialID(), instrument.getFirmwareType().getTypeInteger(), instrument.getPCBVersion(), instrument.getFirmwareVersion())) {
			createUpdateSection(parent);
		}
	}
	
	/**
	 * Builds a one-column white panel below the details, holding an orange outdated-firmware
	 * message and a button that opens the update dialog.
	 */
	private void createUpdateSection(final Composite parent) {
		updateSectionComposite = new Composite(parent, SWT.NONE);
		updateSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		updateSectionComposite.setLayout(new GridLayout(1, false));
		updateSectionComposite.setBackground(Colours.WHITE);
		
		message = new Label(updateSectionComposite, SWT.NONE);
		message.setBackground(Colours.WHITE);
		// The captured firmware version text is inserted into the localized outdated-firmware
		// template.
		message.setText(String.format(Locale.ENGLISH, Messages.L2InformationPage_OUTDATED_FW, firmwareVersion.toString()));
		
		updateButton = new Button(updateSectionComposite, SWT.PUSH);
		updateButton.setText("Update firmware");
		updateButton.addSelectionListener(new UpdateListener());
		updateButton.setBackground(Colours.WHITE);
		updateButton.setToolTipText(Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP);
		
		message.setForeground(Colours.ORANGE);
	}
	
	/**
	 * Nothing is refreshed here; the page content is fixed when the form is created.
	 */
	@Override
	protected void populate() {

	}
	
	/**
	 * Also empty, so update requests leave the page unchanged.
	 */
	@Override
	protected void update() {
	}
}
