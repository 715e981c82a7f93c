package com.jalrivio.ruskin.ui.serviceaction;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;
import com.jalrivio.ruskin.api.serviceactions.config.CalibrationChangeConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.CalibrationCoefficientUpdateConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.FactoryConfigurationConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.FirmwareUpdateConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.MessageDisplayConfiguration;
import com.jalrivio.ruskin.api.serviceactions.config.SAConfiguration;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SFServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.salesforce.ServiceActionState;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.TextFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog which allows editing of Service Actions.
 */
public class ServiceActionDetailsDialog extends RBRTitleAreaDialog {

	/** Service Action being edited. */
	private ServiceAction action;

	/** Salesforce data for the Service Action being edited. */
	private SFServiceAction sfAction;

	/** Dialog panel to edit configuration details. */
	private Composite configurationPanel;

	/** Selector for the action type. */
	private Combo configTypeCombo;

	/** Success message text entry field. */
	private Text successMessage;

	/** Failure message text entry field. */
	private Text failureMessage;

	/** Channel text entry field. */
	private Text channelType;

	/** Quiet state selector. */
	private Button isQuiet;

	/** JSON text entry field. */
	private Text json;

	/** Listener for service action type selection. */
	private SelectionListener updateConfigTypeSelectionListener = new UpdateConfigTypeSelectionListener();

	/** Listener for service action data download events. */
	private SelectionListener downloadSelectionListener = new DownloadSelectionListener();

	/** Listener for updating the 'Is Quiet' state of a service action. */
	private SelectionListener isQuietSelectionListener = new IsQuietSelectionListener();

	/** Listener for messages in various text boxes. */
	private ModifyListener modifyTextListener = new ModifiedTextListener();

	/**
	 * Create a service action editing dialog.
	 * @param serviceAction Service action to edit.
	 */
	public ServiceActionDetailsDialog(ServiceAction serviceAction) {
		super(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), //
				String.format("%s : %s", serviceAction.getSfServiceAction().getName(), //$NON-NLS-1$
						serviceAction.getSfServiceAction().getServiceDetail()),
				"Instrument: " +serviceAction.getInstrumentSerialNumber(), //$NON-NLS-1$
				500, 300);
		this.action = serviceAction;
		// The Salesforce record is cached so the save and the details labels work on the same
		// object that the action wraps.
		this.sfAction = action.getSfServiceAction();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		composite.setLayout( //
				GridLayoutFactory.getBuilder() //
						.withLeftMargin(10) //
						.withRightMargin(5) //
						.build()); //

		addDetailsPanel(composite);
		addConfigurationPanel(composite);
		addJsonPanel(composite);

		return composite;

	}

	/**
	 * Create a button bar with necessary actions.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Save", true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, "Dismiss", false); //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		// The JSON text is saved as typed, so hand edits in the text box win over the form fields;
		// any form change since then has already been written into it by updateJson.
		sfAction.setJson(json.getText());
		// The quiet flag is copied from the checkbox separately from the JSON, so the stored flag
		// follows the checkbox even if the JSON text was edited by hand.
		sfAction.setIsQuiet(isQuiet.getSelection());
		try {
			// This does not call super.okPressed, so the dialog stays open after both a successful
			// save and a failed one; only Dismiss closes it.
			SalesforceManager.updateServiceAction(sfAction);
			UserNotification.info("Service Action", "Service action saved."); //$NON-NLS-1$
		} catch (SalesforceException e) {
			UserNotification.error("Service Action Save Error", "Failed to save service action: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Add the service action details panel for basic service action information.
	 * @param composite Composite to add the details panel into.
	 */
	private void addDetailsPanel(Composite composite) {
		Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
		Composite attributesPanel = CompositeFactory.getDefaultComposite(panel, 2);

		LabelFactory.getDefaultLabel(attributesPanel, "Type: "); //$NON-NLS-1$
		LabelFactory.getDefaultLabel(attributesPanel, sfAction.getType());

		LabelFactory.getDefaultLabel(attributesPanel, "State: "); //$NON-NLS-1$
		LabelFactory.getDefaultLabel(attributesPanel, getState());

		LabelFactory.getDefaultLabel(attributesPanel, "Resolution: "); //$NON-NLS-1$
		LabelFactory.getDefaultLabel(attributesPanel, sfAction.getResolution());

		LabelFactory.getDefaultLabel(attributesPanel, "Comments: "); //$NON-NLS-1$
		LabelFactory.getDefaultLabel(attributesPanel, sfAction.getComments());

		LabelFactory.getDefaultLabel(attributesPanel, "Is quiet: "); //$NON-NLS-1$
		isQuiet = ButtonFactory.getCheckButton(attributesPanel, "", sfAction.isQuietAction()); //$NON-NLS-1$
		isQuiet.addSelectionListener(isQuietSelectionListener);

		// Messages
		Group successMessageGroup = GroupFactory.getDefaultGroup(panel, 1, "Success message", true, false); //$NON-NLS-1$
		successMessage = TextFactory.getDescriptionText(successMessageGroup, action.getSuccessMessage(), 30);
		successMessage.addModifyListener(modifyTextListener);

		Group failureMessageGroup = GroupFactory.getDefaultGroup(panel, 1, "Failure message", true, false); //$NON-NLS-1$
		failureMessage = TextFactory.getDescriptionText(failureMessageGroup, action.getFailureMessage(), 30);
		failureMessage.addModifyListener(modifyTextListener);

	}

	/**
	 * Add the service action configuration panel.
	 * @param composite Composite to add this panel into.
	 */
	private void addConfigurationPanel(Composite composite) {
		Group group = GroupFactory.getDefaultGroup(composite, 2, "Configuration", true, false); //$NON-NLS-1$

		LabelFactory.getDefaultLabel(group, "Ruskin Service Action type: "); //$NON-NLS-1$

		configTypeCombo = new Combo(group, SWT.READ_ONLY);
		String[] supportedTypes = ServiceAction.getTypes();
		configTypeCombo.setItems(supportedTypes);
		// If the current config type's name is not among the supported types, indexOf gives -1,
		// which leaves the combo with no selection.
		configTypeCombo.select(Arrays.asList(supportedTypes).indexOf(action.getConfigType().name()));
		configTypeCombo.addSelectionListener(updateConfigTypeSelectionListener);

		configurationPanel = CompositeFactory.getDefaultComposite(group, 1);
	}

	/**
	 * Add the panel which shows the service action JSON object.
	 * @param composite Panel to create JSON panel into.
	 */
	private void addJsonPanel(Composite composite) {
		Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
		Group group = GroupFactory.getDefaultGroup(panel, 1, "json", true, false); //$NON-NLS-1$

		// The text is created from the action's JSON and then refreshed at once; this panel must
		// be built after the details panel because the listeners added there call updateJson,
		// which needs this field.
		json = TextFactory.getEditableMultilineWrapableText(group, action.getJson(), 200);
		updateJson();

		ButtonFactory.getPushButton(group, "Download Service Action", downloadSelectionListener); //$NON-NLS-1$
	}

	/**
	 * Update the service action configuration section. This will take the currently selected type from {@link #configTypeCombo} and
	 * update the UI to reflect it.
	 */
	private void updateConfigurationSection() {
		// The combo items come from ServiceAction.getTypes(), so this lookup assumes that array
		// lists names in the same order as ServiceActionType.values(); reordering either one
		// selects the wrong type. With no selection the index is -1 and this throws.
		ServiceActionType configType = ServiceActionType.values()[configTypeCombo.getSelectionIndex()];

		// Changing the type replaces the whole configuration with a fresh default, so any fields
		// set for the previous type are lost rather than carried over.
		action.setConfiguration(getDefaultConfiguration(configType));
		// Every child of the configuration panel is disposed here and nothing is added back, so
		// the panel stays empty after a type change.
		cleanConfigurationPanel();
		updateJson();
	}

	/**
	 * Update the service action JSON text.
	 */
	private void updateJson() {
		json.setText(action.getJson());
	}
	
	/**
	 * Provides a blank slate for the configuration panel.
	 */
	private void cleanConfigurationPanel() {
		for (Control control : configurationPanel.getChildren()) {
			control.dispose();
		}
	}

	/**
	 * Get the default configuration for a specific service action type.
	 * @param type Service action config type.
	 * @return Configuration with default fields.
	 */
	private SAConfiguration getDefaultConfiguration(ServiceActionType type) {
		SAConfiguration configuration = null;
		// Every ServiceActionType without a case here throws, so a new type also needs a branch
		// added here.
		switch (type) {

			case CALIBRATION_COEFFICIENT_UPDATE:
				configuration = new CalibrationCoefficientUpdateConfiguration();
				break;
			case FACTORY_CONFIGURATION:
				configuration = new FactoryConfigurationConfiguration();
				break;
			case FIRMWARE_UPDATE:
				configuration = new FirmwareUpdateConfiguration();
				break;

			case LEGATO_COND_COEFFICIENTS:
				configuration = new CalibrationChangeConfiguration();
				break;

			case MESSAGE_DISPLAY:
				configuration = new MessageDisplayConfiguration();
				break;

			default:
				throw new IllegalArgumentException("Unexpected value: " + type); //$NON-NLS-1$

		}
		return configuration;
	}

	/**
	 * Get the state of the service action.
	 * @return State name.
	 */
	private String getState() {
		// The raw state is mapped through ServiceActionState so the label shows that type's name
		// rather than the stored value.
		return ServiceActionState.of(sfAction.getState()).toString();
	}

	public class UpdateConfigTypeSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			updateConfigurationSection();
		}

	}

	public class ModifiyConfigTextListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			((CalibrationChangeConfiguration) action.getConfiguration()).setType(channelType.getText());
			updateJson();
		}

	}

	public class ModifiedTextListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			// Both messages are copied on any edit to either box, so one listener serves both
			// fields.
			action.setSuccessMessage(successMessage.getText());
			action.setFailureMessage(failureMessage.getText());
			updateJson();
		}
	}

	public class IsQuietSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			action.setIsQuiet(isQuiet.getSelection());
			updateJson();
		}
	}

	/**
	 * Listening for events on 'Download Service Action' to initiate a service action data file save. The title and data download
	 * will be handled.
	 */
	public class DownloadSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			FileDialog dialog = new FileDialog(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					SWT.SAVE);
			dialog.setFilterNames(new String[] { "Service Action Files" }); //$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { "*.rbrsa" }); //$NON-NLS-1$
			// The last chart directory is reused as the starting folder for the save.
			dialog.setFilterPath(RBRPreferences.getLastChartDirectory());

			dialog.setFileName(String.format("%s-%s.rbrsa", action.getInstrumentSerialNumber(), //$NON-NLS-1$
					action.getSfServiceAction().getName()));

			String name = dialog.open();
			// A null name means the file dialog was cancelled, and nothing is written then.
			if (name == null || json == null || json.getText() == null) {
				return;
			}

			// The file is written with the text as shown in the box, including any unsaved hand
			// edits.
			writeEncryptedJsonToFile(name);
		}

		/**
		 * Write the service action JSON to file.
		 */
		private void writeEncryptedJsonToFile(String name) {
			try {
				FileUtilities.writeEncryptedStringToFile(new File(name), json.getText());
			} catch (IOException e) {
				UserNotification.error("JSON Service Action Error", "Failed to save Service Action JSON: " //$NON-NLS-1$
						+ e.getMessage());
			}

		}
	}

}
