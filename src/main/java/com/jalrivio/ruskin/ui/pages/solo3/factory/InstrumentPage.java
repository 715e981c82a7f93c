/*
 * Factory-setup form page for a logger instrument. It builds an instrument tab and a row of action
 * buttons, and checks the factory model's channel setup to colour a status label and enable the
 * Store button. Store writes the description to the instrument on a background thread, then
 * creates or updates its Salesforce record and may reboot it. update() disables every widget while
 * logging or module interrogation is under way and re-enables them once afterwards. Worker threads
 * touch widgets only through Display.asyncExec, and createFormContent must run before
 * checkDirtyStatus or updateStoreButton, which use the buttons it creates.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configurations.json.JSONFileLoadDialog;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class InstrumentPage extends SL3InstrumentPage {
	/**
	 * Seeds the JSON load dialog with the model's description and Salesforce description, then has
	 * the instrument tab finish populating once open() returns.
	 */
	private class LoadJsonConfigurationFileListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			final JSONFileLoadDialog dialog = new JSONFileLoadDialog(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					factoryInstrument.getDescription(), factoryInstrument.getSFDescription());
			dialog.open();
			instrumentTab.finishPopulate();

		}
	}

	/** LOGGER */
	private static final Logger LOG = Logger.getLogger(InstrumentPage.class);
	private static final String LOAD_CONFIGURATION_FILE_BUTTON_LABEL = "Load configuration";
	private static final String LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP = "Load a configuration from a local "
			+ "json file in order to setup this logger as another was set";
	private static final String STORE_SETTINGS_BUTTON_LABEL = "Store";
	private static final String REVERT_SETTINGS_BUTTON_LABEL = "Revert settings";
	/**
	 * Body of the managed form, set in createFormContent; it is the root that disableAllWidgets
	 * and resetStateOfWidets walk.
	 */
	public Composite parent;
	protected InstrumentTab instrumentTab;
	protected boolean isWindows = false;
	private Composite buttonComp;
	public Label messageLabel;
	private Button storeButton;
	private Button updateSFButton;
	protected Button revertSettingsButton;
	private Button createCertificateButton;
	private Button removeAllChannelsButton;
	private Button loadConfigurationFileButton;
	/**
	 * Copied from the instrument in createFormContent and cleared by FactoryWriteThread after a
	 * successful write; while true, the revert button stays disabled.
	 */
	private boolean isVirgin = false;

	private final L2FactoryModel factoryInstrument;
	/**
	 * Together with populating, lets update() re-enable the widgets exactly once: after the first
	 * population, or after logging stops.
	 */
	private boolean wasLogging = false;
	public boolean populating = true;
	private final StoreListener storeListener = new StoreListener();
	private final UpdateSFListener updateSFListener = new UpdateSFListener();
	private final RevertButtonListener revertButtonListener = new RevertButtonListener();
	private final CreateCertificateListener createCertificateListener = new CreateCertificateListener();
	private final RemoveChannelListener removeChannelListener = new RemoveChannelListener();
	private final LoadJsonConfigurationFileListener loadJsonConfigurationFileListener = new LoadJsonConfigurationFileListener();
	private boolean inErrorState = false;
	private boolean inWarningState = false;
	private String errorMessage;
	private String warningMessage;
	private FactoryWriteThread factoryWriteThread;
	private SalesforceThread salesforceThread;
	/**
	 * Both reboot flags are set by StoreListener on the UI thread before FactoryWriteThread
	 * starts, and read by that thread after the Salesforce step.
	 */
	private boolean requireReboot = false;
	private boolean isRTRebootRequired = false;
	/**
	 * Remembered so that resetStateOfWidets can restore the developer-only remove button to this
	 * value instead of enabling it outright.
	 */
	private boolean enableRemoveAllChannelsButton = false;

	public InstrumentPage(FormEditor editor, String id, String title, final ClientL2Model instrument) {
		super(editor, id, title, instrument);
		this.factoryInstrument = instrument.getFactoryModel();

		isWindows = RuntimeOptions.isWindows();
	}

	/**
	 * Revert needs unsaved edits and a non-virgin instrument. Store and Update SF are then settled
	 * by a fresh validation in updateStoreButton.
	 */
	public void checkDirtyStatus() {
		final boolean isDirty = factoryInstrument.isDirty();
		revertSettingsButton.setEnabled(isDirty && !isVirgin);
		updateStoreButton(isDirty);
	}

	/**
	 * Both flags are cleared first, so the result reflects only this pass. The two detailed checks
	 * run only when a channel is enabled. Neither check clears the error flag, so if both fail,
	 * the ordering message replaces the sensor message.
	 */
	private void checkForErrors() {
		setIsInWarningState(false);
		setIsInErrorState(false);
		if (isAtLeastOneChannelEnabled()) {
			checkSensorSelections();
			checkValidConfiguration();
		}

	}

	/**
	 * Skipped in developer mode or for a serial that Salesforce rejects. The first failing
	 * enabled, non-derived temperature or pressure channel sets the error and stops the scan. The
	 * part name comes from the rating's first word with commas removed. For example, "2,000 dbar"
	 * gives 2000, which is over 1000, so "PA8"; "750 dbar" gives "PA9".
	 */
	protected void checkSensorSelections() {
		final String serialNumber = instrument.getSerialID();
		if (RuntimeOptions.isDeveloper() || !SalesforceManager.isValidSerial(serialNumber)) {
			return;
		}

		for (final AbstractFEModule module : factoryInstrument.getConfiguredModules()) {

			final L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
			if (module.getChannel().isEnabled() && !type.isDerived()) {
				if (type.isTemperatureChannel() || type.isPressureChannel()) {

					if (module.getChannel().getSensorProperty().getOption()
							.equals(SalesforceManager.getDefaultOption())) {
						setIsInErrorState(true);
						errorMessage = "Must select a sensor type for channel " + module.getChannel().getIndex();
						return;
					} else if (type.isPressureChannel() && (module.getSensor() == null) && module.hasSensorSerial()) {
						final String rating = module.getChannel().getSensorProperty().getOption();
						final String part = Integer.parseInt(rating.split(" ")[0].replace(",", "")) > 1000 ? "PA8"
								: "PA9";
						setIsInErrorState(true);
						errorMessage = "Must enter a sensor serial number for the " + part + " on channel "
								+ module.getChannel().getIndex();
						return;
					}
				}
			}
		}

	}

	/**
	 * Only enabled modules count, in configured order. Once a concealed one has been seen, any
	 * later visible one is an error. For example, visible, concealed, visible fails at the third.
	 * Disabled modules are ignored wherever they sit.
	 */
	private void checkValidConfiguration() {
		boolean foundHiddenChannel = false;
		for (final AbstractFEModule module : factoryInstrument.getConfiguredModules()) {
			if (module.getChannel().isEnabled()) {
				if (module.getChannel().isStatusConcealed()) {
					foundHiddenChannel = true;
				}
				if (foundHiddenChannel && module.getChannel().isStatusVisible()) {
					setIsInErrorState(true);
					errorMessage = "Hidden channels must be placed at the end of the channel list";
					return;
				}
			}
		}
	}

	/**
	 * Five columns: the message label spans the first row alone. The buttons fill the second row:
	 * five in developer mode, five for a real instrument, and four for a simulated instrument
	 * outside developer mode.
	 */
	protected void createButtonDisplay(final Composite parent) {
		buttonComp = new Composite(parent, SWT.None);
		final GridLayout buttonCompGL = new GridLayout();
		buttonCompGL.numColumns = 5;
		buttonCompGL.marginHeight = 0;
		buttonCompGL.makeColumnsEqualWidth = false;
		buttonCompGL.verticalSpacing = 0;
		buttonComp.setLayout(buttonCompGL);
		final GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonComp.setLayoutData(buttonCompGD);
		buttonComp.setBackground(Colours.WHITE);

		messageLabel = new Label(buttonComp, SWT.None);
		final GridData detailsGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		detailsGD.widthHint = 400;
		messageLabel.setLayoutData(detailsGD);
		messageLabel.setText("                                      ");
		messageLabel.setBackground(Colours.WHITE);

		storeButton = new Button(buttonComp, SWT.PUSH);
		final GridData storeButtonGD = new GridData();
		storeButtonGD.horizontalAlignment = SWT.BEGINNING;
		storeButton.setLayoutData(storeButtonGD);
		storeButton.setBackground(Colours.WHITE);
		storeButton.setText(STORE_SETTINGS_BUTTON_LABEL);
		storeButton.setEnabled(false);
		storeButton.addSelectionListener(storeListener);

		// The field stays null in developer mode or for a simulated instrument. Every use must
		// repeat this condition, as updateStoreButton does.
		if (!RuntimeOptions.isDeveloper() && !instrument.isSimulated()) {
			updateSFButton = new Button(buttonComp, SWT.PUSH);
			updateSFButton.setText("Update SF");
			updateSFButton.addSelectionListener(updateSFListener);
			updateSFButton.setEnabled(false);
			updateSFButton.setBackground(Colours.WHITE);
		}

		revertSettingsButton = new Button(buttonComp, SWT.PUSH);
		revertSettingsButton.setText(REVERT_SETTINGS_BUTTON_LABEL);
		revertSettingsButton.addSelectionListener(revertButtonListener);
		revertSettingsButton.setEnabled(false);
		revertSettingsButton.setBackground(Colours.WHITE);

		createCertificateButton = new Button(buttonComp, SWT.PUSH);
		createCertificateButton.setText("Create certificate");
		createCertificateButton.addSelectionListener(createCertificateListener);
		createCertificateButton.setToolTipText(
				"Creates a personality record which reflects the current state of the logger not the UI");
		createCertificateButton.setBackground(Colours.WHITE);

		// The enabled state is computed once here from the current channel count and only changes
		// when the page is rebuilt.
		if (RuntimeOptions.isDeveloper()) {

			enableRemoveAllChannelsButton = instrument.getChannels().length > 0;
			removeAllChannelsButton = new Button(buttonComp, SWT.PUSH);
			removeAllChannelsButton.setText("Remove all channels");
			removeAllChannelsButton.addSelectionListener(removeChannelListener);
			removeAllChannelsButton.setEnabled(enableRemoveAllChannelsButton);
			removeAllChannelsButton.setBackground(Colours.WHITE);
		}

		loadConfigurationFileButton = new Button(buttonComp, SWT.PUSH);
		loadConfigurationFileButton.setText(LOAD_CONFIGURATION_FILE_BUTTON_LABEL);
		loadConfigurationFileButton.addSelectionListener(loadJsonConfigurationFileListener);
		loadConfigurationFileButton.setToolTipText(LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP);
		loadConfigurationFileButton.setBackground(Colours.WHITE);
	}

	/**
	 * The logger section is created before the button row, so it sits above it in the body's
	 * single-column grid. isVirgin is read before either is built.
	 */
	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		super.createFormContent(managedForm);
		final ScrolledForm form = managedForm.getForm();
		final GridLayout formGL = new GridLayout();
		formGL.marginWidth = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		parent = form.getBody();
		isVirgin = instrument.isVirgin();
		createLoggerSection(parent);
		createButtonDisplay(parent);
	}

	protected void createLoggerSection(final Composite parent) {
		instrumentTab = new InstrumentTab(this, factoryInstrument, instrument, parent, isWindows ? SWT.None : 262144);
	}

	/**
	 * Composites are disabled and walked recursively. Among leaves, only messageLabel stays
	 * enabled so status text remains readable. The walk stops when the control's parent is already
	 * disposed.
	 */
	public void disableAllWidgets(final Control control) {
		if (control.getParent().isDisposed()) {
			return;
		}

		if (control instanceof Composite) {
			control.setEnabled(false);
			for (final Control child : ((Composite) control).getChildren()) {
				disableAllWidgets(child);
			}
		} else {
			if (control.equals(messageLabel)) {
				control.setEnabled(true);
			} else {
				control.setEnabled(false);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (instrumentTab != null) {
			instrumentTab.dispose();
		}
	}

	/**
	 * Has a side effect: it sets or clears the error flag and, on failure, the error message that
	 * updateStoreButton displays.
	 */
	private boolean isAtLeastOneChannelEnabled() {
		if (factoryInstrument.isAtLeastOneChannelEnabled()) {
			setIsInErrorState(false);
			return true;
		}
		setIsInErrorState(true);
		errorMessage = "At least one channel must be enabled and visible";
		return false;
	}

	private boolean isInErrorState() {
		return inErrorState;
	}

	private boolean isInWarningState() {
		return inWarningState;
	}

	public boolean isLoggingEnabled() {
		return instrument.isLoggingEnabled();
	}

	public boolean isVirgin() {
		return isVirgin;
	}

	/**
	 * StoreListener calls this before starting the write, so the description sent to the logger
	 * carries the ordered modules and recomputed timings.
	 */
	protected void orderChannels() {
		factoryInstrument.orderConfiguredModules();
		factoryInstrument.updateLatencyAndReadTimes();
	}

	/**
	 * Left empty; the page is filled by the instrument tab and by update().
	 */
	@Override
	protected void populate() {
	}

	/**
	 * The information dialog is queued to the UI thread, while the reboot runs on the calling
	 * thread, which is FactoryWriteThread. The dialog therefore appears whether or not the reboot
	 * succeeds; a communication failure is only logged.
	 */
	public void reboot() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(),
							"Instrument reboot required",
							"If the instrument does not re-apprear please disconnect and reconnect your USB connection to the instrument");

				}
			});

			factoryInstrument.reboot();

		} catch (final InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Same pattern as reboot(), but asks the model for its RT reboot.
	 */
	private void rebootRT() {
		try {

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(),
							"Instrument reboot required",
							"If the instrument does not re-apprear please disconnect and reconnect your USB connection to the instrument");

				}
			});

			factoryInstrument.rebootRT();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Mirror of disableAllWidgets, skipping disposed controls. Every other leaf, Store and Revert
	 * included, comes back enabled. The public overload's dirty check is what narrows those
	 * buttons again.
	 */
	private void resetStateOfWidets(final Control control) {
		if (control.isDisposed()) {
			return;
		}

		if (control instanceof Composite) {
			control.setEnabled(true);
			for (final Control child : ((Composite) control).getChildren()) {
				resetStateOfWidets(child);
			}
		} else {
			if (control.equals(removeAllChannelsButton)) {
				control.setEnabled(enableRemoveAllChannelsButton);
			} else {
				control.setEnabled(true);
			}

		}
	}

	/**
	 * After re-enabling, the tab repopulates and refreshes its table controls, and the optional
	 * dirty check re-applies validation to the buttons. The final update() stops the page looping:
	 * the asyncExec path that called this has already cleared populating and wasLogging, so a
	 * second update() while idle does nothing. If logging has started meanwhile, it disables
	 * everything again.
	 */
	public void resetStateOfWidets(final Control control, boolean checkDirtyStatus) {
		resetStateOfWidets(control);
		instrumentTab.finishPopulate();
		instrumentTab.updateTableControls();
		if (checkDirtyStatus) {
			checkDirtyStatus();
		}

		update();
	}

	protected void setErrorMessage(final String message) {
		errorMessage = message;
	}

	protected void setIsInErrorState(final boolean error) {
		inErrorState = error;
	}

	protected void setIsInWarningState(final boolean warning) {
		inWarningState = warning;
	}

	protected void setWarningMessage(final String message) {
		warningMessage = message;
	}

	/**
	 * All widget work is queued with asyncExec, so this may be called from any thread. During
	 * module interrogation the flags are left alone, so a later call still re-enables the widgets.
	 */
	@Override
	protected void update() {
		final boolean logging = isLoggingEnabled();

		if (logging) {
			populating = false;
			wasLogging = true;

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					disableAllWidgets(parent);
					messageLabel.setForeground(Colours.ORANGE);
					messageLabel.setText("Logger must be stopped before using factory setup");
				}
			});
		} else {
			if (factoryInstrument.isInterrogatingFEModules()) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						disableAllWidgets(parent);
					}
				});

			} else {
				if (!logging && (populating || wasLogging)) {
					populating = false;
					wasLogging = false;
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							messageLabel.setText("");
							resetStateOfWidets(parent, true);
						}
					});

				}
			}
		}
	}

	/**
	 * Update SF is offered only when nothing is unsaved. An error blocks Store. A warning still
	 * allows it even without edits. A valid configuration enables Store only when dirty.
	 */
	public void updateStoreButton(final boolean isDirty) {
		checkForErrors();
		if (!RuntimeOptions.isDeveloper() && !instrument.isSimulated()) {
			updateSFButton.setEnabled(!isDirty);
		}
		if (isInErrorState()) {
			messageLabel.setForeground(Colours.RED);
			messageLabel.setText(errorMessage);
			storeButton.setEnabled(false);
		} else if (isInWarningState()) {
			messageLabel.setForeground(Colours.ORANGE);
			messageLabel.setText(warningMessage);
			storeButton.setEnabled(true);
		} else {
			messageLabel.setForeground(Colours.BLACK);
			messageLabel.setText("Configuration values are valid");
			storeButton.setEnabled(isDirty);
		}
	}

	/**
	 * Goes straight to the instrument model, with no validation and no widget disabling.
	 */
	public class CreateCertificateListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			instrument.storePersonalityRecordOnDisk();
		}
	}

	/**
	 * Runs off the UI thread after StoreListener has disabled the widgets. The success path does
	 * not re-enable them here. The two failure paths re-enable them without a dirty check and show
	 * the failure text.
	 */
	public class FactoryWriteThread extends Thread {
		String message;

		@Override
		public void run() {
			boolean success = false;
			try {
				success = factoryInstrument.writeDescriptionToLogger();
				if (success) {
					message = "Successfully wrote description to logger";
					LOG.info(message);
					isVirgin = false;
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							messageLabel.setText(message);
						}
					});

					salesforceThread = new SalesforceThread();
					salesforceThread.start();
					// Polls every 50 ms so that the reboot and instrumentLost come only after
					// Salesforce work finishes. An interrupt is logged and the loop keeps waiting.
					while (salesforceThread.isAlive()) {
						try {
							sleep(50);
						} catch (final InterruptedException e) {
							LOG.error(e.getMessage());
						}
					}
					// An RT reboot takes precedence: when both flags are set, only rebootRT runs.
					if (isRTRebootRequired) {
						rebootRT();
					} else if (requireReboot) {
						reboot();
					}
					// Reached after either reboot, or after none.
					factoryInstrument.instrumentLost();

				} else {

					message = "Failed to write description to logger!";
					LOG.error(message);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The page may have been disposed by the time the queued runnable
							// runs.
							if (messageLabel == null || messageLabel.isDisposed()) {
								return;
							}
							resetStateOfWidets(parent, false);
							messageLabel.setText(message);
						}
					});
				}
			} catch (final RBRInstrumentException e) {
				message = "Failed to write description to logger!";
				LOG.error(message);
				success = false;

				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (messageLabel == null || messageLabel.isDisposed()) {
							return;
						}
						resetStateOfWidets(parent, false);
						messageLabel.setText(message);
					}
				});
			}

		}
	}

	/**
	 * Developer-only action with no confirmation. On failure only the label changes.
	 */
	public class RemoveChannelListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {

				factoryInstrument.deleteAllChannels();
				factoryInstrument.instrumentLost();
			} catch (final RBRErrorException exception) {
				messageLabel.setText("Failed to delete channels");
			}

		}
	}

	/**
	 * The model and the tab are reverted first, so checkDirtyStatus sees the reverted state when
	 * it recomputes the buttons.
	 */
	public class RevertButtonListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			factoryInstrument.revertSettings();
			instrumentTab.revert();
			checkDirtyStatus();

		}

	}

	/**
	 * Returns without touching the UI for a rejected serial, developer mode or a simulated
	 * instrument; waiting callers then simply continue. A failed existence check is treated as
	 * absent, so a create is attempted.
	 */
	public class SalesforceThread extends Thread {
		String message;
		boolean instrumentExists = false;

		@Override
		public void run() {
			try {
				if (!SalesforceManager.isValidSerial(factoryInstrument.getSerialID())
						|| RuntimeOptions.isDeveloper() || instrument.isSimulated()) {
					LOG.info("Not going to update SF.");
					return;
				}
				try {
					final String serial = factoryInstrument.getSerialID();
					instrumentExists = SalesforceManager.instrumentExists(serial);
				} catch (final SalesforceException e) {
					instrumentExists = false;
				}

				final SFInstrument sfInstrument = new SFInstrument(factoryInstrument.getDescription(),
						factoryInstrument.getSFDescription());

				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (messageLabel == null || messageLabel.isDisposed()) {
							return;
						}
						// Captures the current label text into message, so the Salesforce status
						// is appended to it. The error path below reuses this captured text as its
						// prefix.
						message = messageLabel.getText();
						if (instrumentExists) {
							messageLabel.setText(message + " - Updating instrument record in salesforce");
						} else {
							messageLabel.setText(message + " - Adding instrument to salesforce");
						}

					}
				});

				// The choice follows the existence check above; it is not re-queried.
				if (instrumentExists) {
					SalesforceManager.updateInstrument(sfInstrument);
				} else {
					SalesforceManager.createInstrument(sfInstrument);
				}

				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (messageLabel == null || messageLabel.isDisposed()) {
							return;
						}
						message = messageLabel.getText();
						messageLabel.setText("Finished salesforce modifications");

					}
				});

			} catch (final SalesforceException e) {
				LOG.error(e.getMessage());
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						if (messageLabel == null || messageLabel.isDisposed()) {
							return;
						}
						resetStateOfWidets(parent, false);
						checkDirtyStatus();
						messageLabel.setText(message + " - " + e.getMessage());
					}
				});
			}
		}
	}

	public class StoreListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			boolean continueStore = true;
			// Stop accidental overwriting

			if (!factoryInstrument.getSerialID().equals(factoryInstrument.getHWDescription().getSerialID())
					&& !RuntimeOptions.isDeveloper()) {
				try {
					final String serial = factoryInstrument.getSerialID();
					if (SalesforceManager.instrumentExists(serial)) {
						if (factoryInstrument.getSFDescription().getManufactureDate() != 0) {
							final SFInstrument sfInstrument = SalesforceManager.getSFDescription(serial);

							final String[] dialogButtonLabels = { "Yes", "No" };

							final String message = "This instrument already exists in Salesforce:\n\n" + serial
									+ " " + sfInstrument.getMarketingName() + "\n"
									+ (sfInstrument.getOwner() == null ? ""
											: sfInstrument.getOwner() + "\n")
									+ "Manufactured: " + TimeUtils
											.formatInstantForUTC(sfInstrument.getManufactureDate())
									+ "\n" + "\nWould you like to overwrite this record?";

							final MessageDialog msgDialog = new MessageDialog(parent.getShell(),
									"Overwrite existing record", null, message,
									4, dialogButtonLabels, 0);
							final int val = msgDialog.open();
							// Anything other than index 0, "Yes", cancels. A Salesforce lookup
							// failure skips the prompt and the store carries on.
							if (val != 0) {
								LOG.info("cancelled");
								continueStore = false;
								return;
							}
						}
					}
				} catch (final SalesforceException e1) {
				}
			}
			if (continueStore) {
				final String[] dialogButtonLabels = { "Erase", "Cancel" };

				final MessageDialog msgDialog = new MessageDialog(
						parent.getShell(), "Erase memory contents",
						null, "The contents of memory will be erased to ensure that there is no confusion "
								+ "between the configuration of the logger in the retrieved data and the current configuration of the logger",
						0, dialogButtonLabels, 0);
				final int val = msgDialog.open();
				// Anything other than index 0, "Erase", cancels. Nothing has been disabled yet, so
				// returning here leaves the page as it was.
				if (val != 0) {
					LOG.info("cancelled");
					return;
				}

				// Widgets are disabled only after the erase confirmation. A change in physical
				// memory size marks a full reboot; serial streaming being allowed marks an RT
				// reboot.
				disableAllWidgets(parent);
				if (factoryInstrument.getDescription()
						.getMemoryPhysicalSize() != factoryInstrument.getHWDescription().getMemoryPhysicalSize()) {
					requireReboot = true;
				}

				isRTRebootRequired = factoryInstrument.getDescription().isSerialStreamingAllowed();

				orderChannels();
				factoryWriteThread = new FactoryWriteThread();
				factoryWriteThread.start();
				// This text is set before any of the thread's queued label updates, because those
				// runnables cannot run until this UI-thread handler returns.
				messageLabel.setText("Writing description to logger...");
			}

		}
	}

	public class UpdateSFListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			// Recomputes channel order and system timings on the page itself, then starts
			// UpdateSFWriteThread, which re-enables the widgets.
			disableAllWidgets(parent);
			final AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
			int latency = 0;
			int readTime = 0;
			// set correct order of channels
			for (int i = 0; i < modules.length; i++) {
				if (modules[i].getChannel().isEnabled()) {
					latency = Math.max(latency, modules[i].getChannel().getLatency());
					readTime = Math.max(readTime, modules[i].getChannel().getReadTime());
					if ((i + 1) != modules[i].getChannel().getIndex()) {
						final AbstractFEModule placeHolder = modules[i];
						modules[i] = modules[modules[i].getChannel().getIndex() - 1];
						modules[placeHolder.getChannel().getIndex() - 1] = placeHolder;
					}
				}
			}

			// order channels into visible and hidden channels
			for (int i = 0; i < modules.length; i++) {
				for (int j = 0; j < (modules.length - 1); j++) {
					if (modules[j].getChannel().isEnabled() && modules[j + 1].getChannel().isEnabled()) {
						if (modules[j].getChannel().isStatusConcealed()) {
							final AbstractFEModule placeHolder = modules[j];
							modules[j] = modules[j + 1];
							modules[j + 1] = placeHolder;
						}
					}
				}
			}

			factoryInstrument.setConfiguredModules(modules);
			factoryInstrument.setSystemLatency(latency);
			factoryInstrument.setSystemReadTime(readTime);
			new UpdateSFWriteThread().start();
			messageLabel.setText("");

		}

	}

	/**
	 * Waits for the Salesforce thread by polling, then re-enables the widgets with a dirty check.
	 * On a Salesforce error the reset therefore also runs from the error handler.
	 */
	public class UpdateSFWriteThread extends Thread {

		@Override
		public void run() {

			salesforceThread = new SalesforceThread();
			salesforceThread.start();
			while (salesforceThread.isAlive()) {
				try {
					sleep(50);
				} catch (final InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}

			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					resetStateOfWidets(parent, true);
				}
			});

		}

	}

}
