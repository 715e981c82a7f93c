/*
 * Builds the factory-setup form page for a sensor: an instrument tab above a message label and a
 * row of action buttons. It keeps the Store, Revert and Update SF buttons in step with the factory
 * model's dirty flag and a set of configuration checks. Storing asks for confirmation, reorders
 * the configured modules by channel index and pushes system latency and read time into the model.
 * It then writes the description on a background thread, which next runs a Salesforce thread to
 * create or update the instrument record and may reboot the instrument. Background threads reach
 * widgets only through Display.asyncExec.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.JSONFileLoadDialog;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;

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

/**
 * This Class displays the Factory page for the Sensor The Page contains: - A
 * button for storing the description: this is only enabled when there are no
 * errors in the channel setup and the description differs from that stored on
 * the sensor. - A button for reverting changes made to the local description
 * from that compiled using the settings in the sensor - A button for creating a
 * certificate for the state of the sensor as it currently stands.
 */
public class SensorFactoryPage extends L2FormPage {

	/**
	 * Saves a personality record through the client model, which the button's tooltip says
	 * reflects the logger's current state rather than unsaved UI edits.
	 */
	public class CreateCertificateListener extends SelectionAdapter {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			instrument.storePersonalityRecordOnDisk();
		}
	}

	// ===========================================================================================
	public class FactoryWriteThread extends Thread {

		/**
		 * Text shared between this thread and the UI callbacks it queues, so each callback shows
		 * the outcome of the step that queued it.
		 */
		String message;

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Runs off the UI thread because writing the description talks to the instrument;
			// every widget change goes through asyncExec, since SWT widgets may only be touched on
			// the display thread.
			boolean success = false;
			try {
				success = factoryInstrument.writeDescriptionToLogger();
				if (success == true) {
					message = "Successfully wrote description to logger";
					LOG.info(message);
					// Once a description has been written the page no longer counts as virgin, so
					// checkDirtyStatus can enable the Revert button from now on.
					isVirgin = false;
					Display.getDefault().asyncExec(() -> {
						messageLabel.setText(message);
					});
					// The Salesforce step runs only after a successful write, and this thread
					// polls it every 50 ms until it ends so that reboot and instrumentLost happen
					// after the record update, never during it.
					salesforceThread = new SalesforceThread();
					salesforceThread.start();
					while (salesforceThread.isAlive()) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException ex) {
							LOG.error(ex.getMessage());
						}
					}
					// requireReboot was set by StoreListener when the configured memory size
					// differs from the hardware's.
					if (requireReboot) {
						reboot();
					}
					// After a successful write the widgets are not reset here; the model is told
					// the instrument is lost.
					factoryInstrument.instrumentLost();
				}
				else {
					message = "Failed to write description to logger!";
					LOG.fatal(message);
					// On failure the widgets are re-enabled without recomputing the dirty state,
					// and the label is written only if it still exists, since the page may have
					// been disposed while the write ran.
					Display.getDefault().asyncExec(() -> {
						if (messageLabel != null && !messageLabel.isDisposed()) {
							resetStateOfWidets(parent, false);
							messageLabel.setText(message);
						}
					});
				}
			}
			catch (RBRInstrumentException e) {
				// A thrown instrument exception is reported the same way as a false return from
				// the write.
				message = "Failed to write description to logger!";
				LOG.fatal(message);
				success = false;
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						resetStateOfWidets(parent, false);
						messageLabel.setText(message);
					}
				});
			}
		}
	}

	// ===========================================================================================
	private class LoadJsonConfigurationFileListener extends SelectionAdapter {

		/**
		 * Opens the JSON load dialog with the model's live description and Salesforce description,
		 * then repopulates the instrument tab once the modal dialog returns so it shows whatever
		 * the dialog left in those objects.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			final JSONFileLoadDialog dialog = new JSONFileLoadDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), factoryInstrument.getDescription(), factoryInstrument.getSFDescription());
			dialog.open();
			instrumentTab.finishPopulate();
		}
	}

	// ===========================================================================================
	public class RemoveChannelListener extends SelectionAdapter {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				// Channels are deleted first, then the model is told the instrument is lost; if
				// deletion throws, instrumentLost is skipped and only the label reports the
				// failure.
				factoryInstrument.deleteAllChannels();
				factoryInstrument.instrumentLost();
			}
			catch (RBRErrorException e1) {
				messageLabel.setText("Failed to delete channels");
			}
		}
	}

	// ===========================================================================================
	public class RevertButtonListener extends SelectionAdapter {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The model is reverted before the tab so the tab redraws from the reverted settings,
			// then the buttons are recomputed from the new dirty state.
			factoryInstrument.revertSettings();
			instrumentTab.revert();
			checkDirtyStatus();
		}
	}

	// ===========================================================================================
	public class SalesforceThread extends Thread {

		/**
		 * Label text read on the UI thread before appending, so each step extends rather than
		 * replaces the message left by FactoryWriteThread.
		 */
		String message;
		/**
		 * Written by the lookup below and read by the queued label update; a failed lookup leaves
		 * it false, which leads to creating a record.
		 */
		boolean instrumentExists = false;

		/**
		 * Six digit serial numbers starting with 9 are outside of the
		 * Salesforce range; for those a note is appended to the message label.
		 * 
		 * @return <code>false</code> if the serial is outside of the Salesforce range
		 */
		private boolean isValidSerial() {
			// Both conditions must hold: "912345" is rejected, while "9123" or "812345" pass.
			if (factoryInstrument.getSerialID().startsWith("9") && factoryInstrument.getSerialID().length() == 6) {
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						message = messageLabel.getText();
						messageLabel.setText(message + " - Serial number is outside of SF range.");
					}
				});
				return false;
			}
			return true;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				// Out-of-range serials and developer or simulated sessions end the thread with no
				// Salesforce call, so a waiting thread sees it finish at once.
				if (!isValidSerial()) {
					return;
				}
				if (RuntimeOptions.isDeveloper() || instrument.isSimulated()) {
					return;
				} // no salesforce access
				try {
					String serial = factoryInstrument.getSerialID();
					instrumentExists = SalesforceManager.instrumentExists(serial);
				}
				catch (SalesforceException e) {
					// A lookup failure is treated as "not present", so the code falls through to
					// createInstrument.
					instrumentExists = false;
				}
				// The record is built from the current descriptions before any label change, so
				// what is sent matches the description that was just written.
				final SFInstrument sfInstrument = new SFInstrument(factoryInstrument.getDescription(), factoryInstrument.getSFDescription());
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						message = messageLabel.getText();
						if (instrumentExists) {
							messageLabel.setText(message + " - Updating instrument record in salesforce");
						}
						else {
							messageLabel.setText(message + " - Adding instrument to salesforce");
						}
					}
				});
				// Any SalesforceException from create or update skips the "Finished" message and
				// lands in the catch below.
				if (instrumentExists) {
					SalesforceManager.updateInstrument(sfInstrument);
				}
				else {
					SalesforceManager.createInstrument(sfInstrument);
				}
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						message = messageLabel.getText();
						messageLabel.setText("Finished salesforce modifications");
					}
				});
			}
			catch (SalesforceException e1) {
				// On failure the widgets are re-enabled and the dirty state recomputed, then the
				// error text is appended to the last label text captured in message.
				LOG.error(e1.getMessage());
				final String error = e1.getMessage();
				Display.getDefault().asyncExec(() -> {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						resetStateOfWidets(parent, false);
						checkDirtyStatus();
						messageLabel.setText(message + " - " + error);
					}
				});
			}
		}
	}

	// ===========================================================================================
	public class StoreListener extends SelectionAdapter {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The overwrite prompt appears only when the serial being written differs from the
			// hardware's serial and the session is not a developer one; a matching serial skips
			// straight to the erase prompt.
			if (!factoryInstrument.getSerialID().equals(factoryInstrument.getHWDescription().getSerialID()) && !RuntimeOptions.isDeveloper()) {
				try {
					String serial = factoryInstrument.getSerialID();
					if (SalesforceManager.instrumentExists(serial)) {
						// A record that exists remotely triggers the prompt only when the local
						// Salesforce description has a non-zero manufacture date.
						if (factoryInstrument.getSFDescription().getManufactureDate() != 0) {
							SFInstrument sfInstrument = SalesforceManager.getSFDescription(serial);
							final String[] dialogButtonLabels = { "Yes", "No" };
							String message = "This instrument already exists in Salesforce:\n\n";
							message += serial + " " + sfInstrument.getMarketingName() + "\n";
							message += (sfInstrument.getOwner() == null ? "" : sfInstrument.getOwner() + "\n");
							message += "Manufactured: " + TimeUtils.formatInstantForUTC(sfInstrument.getManufactureDate()) + "\n\n";
							message += "Would you like to overwrite this record?";
							MessageDialog msgDialog = new MessageDialog(parent.getShell(), "Overwrite existing record", null, message, MessageDialog.WARNING, dialogButtonLabels, 0);
							// Button index 0 is "Yes"; any other result, including closing the
							// dialog, cancels the store.
							if (msgDialog.open() != 0) {
								LOG.info("cancelled");
								return;
							}
						}
					}
				}
				catch (SalesforceException ex) {
				}
			}
			// A SalesforceException above is ignored and the store carries on to this erase
			// confirmation, where index 0 is "Erase".
			final String[] dialogButtonLabels = { "Erase", "Cancel" };
			String message = "The contents of memory will be erased to ensure that there is no ";
			message += "confusion between the configuration of the logger in the retrieved data ";
			message += "and the current configuration of the logger";
			MessageDialog msgDialog = new MessageDialog(parent.getShell(), "Erase memory contents", null, message, MessageDialog.NONE,
					dialogButtonLabels, 0);
			if (msgDialog.open() != 0) {
				LOG.info("cancelled");
				return;
			}
			// Widgets stay disabled, apart from the message label, until a failure path or a later
			// update re-enables them.
			disableAllWidgets(parent);
			// A change of physical memory size is the only case here that makes the write thread
			// reboot the instrument.
			if (factoryInstrument.getDescription().getMemoryPhysicalSize() != factoryInstrument.getHWDescription().getMemoryPhysicalSize()) {
				requireReboot = true;
			}
			// The array is reordered in place so that each enabled module sits at position channel
			// index minus one; disabled modules are never moved unless displaced by a swap.
			AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
			int latency = 0;
			int readTime = 0;
			boolean madeChanges = true;
			// Passes repeat until a full pass makes no swap, because one swap can bring another
			// misplaced module into slot i. Example: indices [2,1,3] swap slots 0 and 1 to give
			// [1,2,3], and the next pass changes nothing. Latency and read time become the maxima
			// over enabled channels; repeating passes does not change a maximum.
			while (madeChanges == true) {
				madeChanges = false;
				for (int i = 0; i < modules.length; i++) {
					if (modules[i].getChannel().isEnabled()) {
						latency = Math.max(latency, modules[i].getChannel().getLatency());
						readTime = Math.max(readTime, modules[i].getChannel().getReadTime());
						// Channel indices are 1-based, so slot i matches index i+1; an index
						// outside 1..length would fail on the array access.
						if (i + 1 != modules[i].getChannel().getIndex()) {
							AbstractFEModule placeHolder = modules[i];
							modules[i] = modules[modules[i].getChannel().getIndex() - 1];
							modules[placeHolder.getChannel().getIndex() - 1] = placeHolder;
							madeChanges = true;
						}
					}
				}
			}
			// The reordered modules, latency and read time are set on the model before the thread
			// starts, because the thread writes whatever the model holds.
			factoryInstrument.setConfiguredModules(modules);
			factoryInstrument.setSystemLatency(latency);
			factoryInstrument.setSystemReadTime(readTime);
			factoryWriteThread = new FactoryWriteThread();
			factoryWriteThread.start();
			// This runs on the UI thread, so the text shows first; messages queued by the write
			// thread with asyncExec run after this handler returns and replace it.
			messageLabel.setText("Writing description to logger...");
		}
	}

	// ===========================================================================================
	public class UpdateSFListener extends SelectionAdapter {

		/**
		 * synchronise the current settings with those stored in salesforce
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Same ordering and latency computation as StoreListener, but in one pass only,
			// followed by a second pass that moves modules with concealed status later.
			disableAllWidgets(parent);
			AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
			int latency = 0;
			int readTime = 0;
			for (int i = 0; i < modules.length; i++) {
				if (modules[i].getChannel().isEnabled()) {
					latency = Math.max(latency, modules[i].getChannel().getLatency());
					readTime = Math.max(readTime, modules[i].getChannel().getReadTime());
					// Single pass: a swap that brings another misplaced module into slot i is not
					// revisited here.
					if (i + 1 != modules[i].getChannel().getIndex()) {
						AbstractFEModule placeHolder = modules[i];
						modules[i] = modules[modules[i].getChannel().getIndex() - 1];
						modules[placeHolder.getChannel().getIndex() - 1] = placeHolder;
					}
				}
			}
			// Bubble-style pass repeated length times: each concealed enabled module swaps with an
			// enabled right neighbour, so it moves toward the end of a run of enabled modules.
			// Example: [A concealed, B, C] becomes [B, A, C] at j=0 and then [B, C, A] at j=1; a
			// disabled neighbour stops the movement.
			for (int i = 0; i < modules.length; i++) { // move any concealed
				// status to the end of
				// the channel ordering
				for (int j = 0; j < modules.length - 1; j++) {
					if (modules[j].getChannel().isEnabled() && modules[j + 1].getChannel().isEnabled())
						if (modules[j].getChannel().isStatusConcealed()) {
							AbstractFEModule placeHolder = modules[j];
							modules[j] = modules[j + 1];
							modules[j + 1] = placeHolder;
						}
				}
			}
			// Only the model is updated; nothing is written to the logger here, and the Salesforce
			// record is built from these descriptions.
			factoryInstrument.setConfiguredModules(modules);
			factoryInstrument.setSystemLatency(latency);
			factoryInstrument.setSystemReadTime(readTime);
			// The label is cleared so the Salesforce thread's appended messages start from empty
			// text.
			UpdateSFWriteThread writeThread = new UpdateSFWriteThread();
			writeThread.start();
			messageLabel.setText("");
		}
	}

	// ===========================================================================================
	public class UpdateSFWriteThread extends Thread {

		/*
		 * (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Polls the Salesforce thread every 50 ms, then always re-enables the widgets and
			// recomputes the dirty state on the UI thread, whether the update succeeded or not.
			salesforceThread = new SalesforceThread();
			salesforceThread.start();
			while (salesforceThread.isAlive()) {
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException ex) {
					LOG.error(ex.getMessage());
				}
			}
			Display.getDefault().asyncExec(() -> {
				resetStateOfWidets(parent, true);
			});
		}
	}

	// ===========================================================================================
    private static final Logger LOG = Logger.getLogger(SensorFactoryPage.class);
    private static final String LOAD_CONFIGURATION_FILE_BUTTON_LABEL = "Load configuration";
    private static final String LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP = "Load a configuration from a local json file in order to setup this logger as another was set";
    private static final String STORE_SETTINGS_BUTTON_LABEL = "Store";
    private static final String REVERT_SETTINGS_BUTTON_LABEL = "Revert settings";

    /**
     * The form body; parent of every widget and root for the recursive enable and disable passes.
     */
    public Composite parent;

    protected SensorFactoryInstrumentTab instrumentTab;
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
     * True until a description has been written; while true the Revert button stays disabled.
     */
    private boolean isVirgin = false;
    private final SensorClientModel instrument;
    private final L2FactoryModel factoryInstrument;
    private boolean wasLogging = false;
    /**
     * Starts true so the first non-logging update() re-enables the widgets once; cleared by
     * update().
     */
    public boolean populating = true;

    private final StoreListener storeListener = new StoreListener();
    private final UpdateSFListener updateSFListener = new UpdateSFListener();
    private final RevertButtonListener revertButtonListener = new RevertButtonListener();
    private final CreateCertificateListener createCertificateListener = new CreateCertificateListener();
    private final RemoveChannelListener removeChannelListener = new RemoveChannelListener();
    private final LoadJsonConfigurationFileListener loadJsonConfigurationFileListener = new LoadJsonConfigurationFileListener();

    /**
     * Error and warning flags are rebuilt by checkForErrors on each updateStoreButton call; an
     * error disables Store, a warning does not.
     */
    private boolean inErrorState = false;
    private boolean inWarningState = false;
    private String errorMessage;
    private String warningMessage;
    private FactoryWriteThread factoryWriteThread;
    private SalesforceThread salesforceThread;
    /**
     * Set by StoreListener and read by FactoryWriteThread after a successful write.
     */
    private boolean requireReboot = false;
    /**
     * Computed only in developer mode, from whether the instrument has channels, so that
     * resetStateOfWidets restores that button to this value instead of enabling it.
     */
    private boolean enableRemoveAllChannelsButton = false;

    /**
     * The factory page for a sensor.
     *
     * @param editor
     * @param id
     * @param title
     * @param instrument
     */
	public SensorFactoryPage(FormEditor editor, String id, String title, SensorClientModel instrument) {
		super(editor, id, title, instrument);
		this.instrument = instrument;
		// The factory model holds the editable description that the page checks, stores and
		// reverts.
		this.factoryInstrument = instrument.getFactoryModel();
		// Decides the background style passed to the instrument tab.
		isWindows = RuntimeOptions.isWindows();
	} // ==========================================================================================

    /**
     * Revert needs unsaved changes and a previously written description; Store and Update SF are
     * then decided from the same dirty flag.
     */
    public void checkDirtyStatus() {
		boolean isDirty = factoryInstrument.isDirty();
		revertSettingsButton.setEnabled(isDirty && !isVirgin);
		updateStoreButton(isDirty);
    }

    /**
     * Both flags are cleared first, then isAtLeastOneChannelEnabled may set the error itself; the
     * later checks run only when it returns true and can only set flags, so a later error message
     * replaces an earlier one.
     */
    private void checkForErrors() {
		setIsInWarningState(false);
		setIsInErrorState(false);
		if (isAtLeastOneChannelEnabled()) {
			checkSensorSelections();
			checkValidConfiguration();
		}
    }

    // ========================================================================================
    private void checkSensorSelections() {
		// enabled temperature and pressure channels need a sensor type selected
		if (!RuntimeOptions.isDeveloper()) {
			// Developer sessions skip these checks; the loop stops at the first enabled,
			// non-derived temperature or pressure channel with a problem.
			for (AbstractFEModule module : factoryInstrument.getConfiguredModules()) {
				L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
				if (module.getChannel().isEnabled()) {
					if (!type.isDerived()) {
						if (type.isTemperatureChannel() || type.isPressureChannel()) {
							// The default Salesforce option means no sensor type has been chosen
							// yet.
							if (module.getChannel().getSensorProperty().getOption().equals(SalesforceManager.getDefaultOption())) {
								setIsInErrorState(true);
								errorMessage = "Must select a sensor type for channel " + module.getChannel().getIndex();
								break;
							}
							if (type.isPressureChannel()) {
								if (module.getSensor() == null) {
									String rating = module.getChannel().getSensorProperty().getOption();
									// The option's first space-separated word with commas removed
									// is read as a number: "2,000 ..." gives 2000, which is over
									// 1000 and is an error, while "750 ..." gives only a warning.
									// A first word that is not an integer throws
									// NumberFormatException.
									if (Integer.parseInt(rating.split(" ")[0].replace(",", "")) > 1000) {
										setIsInErrorState(true);
										errorMessage = "Must enter a sensor serial number for the PA8 on channel " + module.getChannel().getIndex();
									}
									else {
										setIsInWarningState(true);
										warningMessage = "If a Keller serial number for the PA8/PA9 is available for channel " + module.getChannel().getIndex()
												+ " it should be entered";
									}
									// Breaks after the first pressure channel that has no sensor,
									// whether that case was an error or a warning.
									break;
								}
							}
						}
					}
				}
			}
		}
    }

    // ========================================================================================
    private void checkValidConfiguration() {
		// check configuration
		// cannot have only an RBRsolo T
		boolean foundTemp12Channel = false;
		// Counts enabled non-derived channels; the error applies when the only such channel is the
		// one with the named key.
		int numberOfVisibleChannelsEnabled = 0;
		if (!RuntimeOptions.isDeveloper()) {
			for (AbstractFEModule module : factoryInstrument.getConfiguredModules()) {
				L2ChannelType type = new L2ChannelType(module.getChannel().getChannel());
				if (module.getChannel().isEnabled() && !type.isDerived()) {
					++numberOfVisibleChannelsEnabled;
					if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260)) {
						foundTemp12Channel = true;
					}
				}
			}
			if (foundTemp12Channel && numberOfVisibleChannelsEnabled == 1) {
				setIsInErrorState(true);
				errorMessage = "Cannot create an RBRsolo T using the selected channel: " + L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260.getKey();
			}
		}
    }
    
    // ========================================================================================
    private void createButtonDisplay(Composite parent) {
		// Five columns; the message label spans all five so it takes its own row, and the buttons
		// that follow fill the row below.
		buttonComp = new Composite(parent, SWT.NONE);
		GridLayout buttonCompGL = new GridLayout();
		buttonCompGL.numColumns = (5);
		buttonCompGL.marginHeight = (0);
		buttonCompGL.makeColumnsEqualWidth = (false);
		buttonCompGL.verticalSpacing = (0);
		buttonComp.setLayout(buttonCompGL);
		GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonComp.setLayoutData(buttonCompGD);
		buttonComp.setBackground(Colours.WHITE);
	    // The message label is also what disableAllWidgets keeps enabled so status text stays
	    // readable.
	    messageLabel = new Label(buttonComp, SWT.NONE);
	    GridData detailsGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
	    detailsGD.widthHint = (400);
	    messageLabel.setLayoutData(detailsGD);
	    messageLabel.setText("                                      ");
	    messageLabel.setBackground(Colours.WHITE);
	    
		storeButton = new Button(buttonComp, SWT.PUSH);
		GridData storeButtonGD = new GridData();
		storeButtonGD.horizontalAlignment = (SWT.LEFT);
		storeButton.setLayoutData(storeButtonGD);
		storeButton.setBackground(Colours.WHITE);
		storeButton.setText(STORE_SETTINGS_BUTTON_LABEL);
		storeButton.setEnabled(false);
		storeButton.addSelectionListener(storeListener);
		// Update SF exists only outside developer and simulated sessions; updateStoreButton uses
		// the same test before touching it.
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
		createCertificateButton.setToolTipText("Creates a personality record which reflects the current state of the logger not the UI");
		createCertificateButton.setBackground(Colours.WHITE);
		// The remove-all-channels button exists only in developer sessions and is enabled only
		// when the instrument reports at least one channel.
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

    // ==========================================================================================
    @Override
    protected void createFormContent(IManagedForm managedForm) {

		super.createFormContent(managedForm);
		final ScrolledForm form = managedForm.getForm();
		GridLayout formGL = new GridLayout();
		formGL.marginWidth = (0);
		formGL.verticalSpacing = (0);
		formGL.marginHeight = (0);
		form.getBody().setLayout(formGL);
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // layout the form in full
		// parent must be set before the tab and buttons are built, since the listeners and threads
		// use it for dialogs and enable or disable passes.
		parent = form.getBody();
		// Read once here; afterwards only a successful write changes it.
		isVirgin = instrument.isVirgin();
		// The instrument tab is created before the button row so it sits above it in the form's
		// single-column grid.
		createLoggerSection(parent);
		createButtonDisplay(parent);
    }

    // ==========================================================================================
    // Creates the instrument tab for the factory and client models
    protected void createLoggerSection(Composite parent) {
		instrumentTab = new SensorFactoryInstrumentTab(this, factoryInstrument, instrument, parent, isWindows ? SWT.NONE : SWT.NO_BACKGROUND);
    }

    // ==========================================================================================
    public void disableAllWidgets(Control control) {
		// Returns when the control's parent is disposed, so a pass queued after the page closes
		// does nothing.
		if (control.getParent().isDisposed()) {
			return;
		}
		// Composites are disabled as well as their children; among leaf controls only messageLabel
		// is left enabled.
		if (control instanceof Composite) {
			control.setEnabled(false);
			for (Control child : ((Composite) control).getChildren()) {
				disableAllWidgets(child);
			}
		}
		else {
			if (control.equals(messageLabel)) {
				control.setEnabled(true);
			}
			else {
				control.setEnabled(false);
			}
		}

    }

    // ==========================================================================================
    @Override
    public void dispose() {

		super.dispose();
		// The tab is disposed after the page, and only if createFormContent built it.
		if (instrumentTab != null) {
			instrumentTab.dispose();
		}

    }

    // ========================================================================================
    public boolean isAtLeastOneChannelEnabled() {
		// Returns true at the first module that is both enabled and status-visible, clearing the
		// error flag; each module checked before it sets the error and message. An empty module
		// list returns false without touching the flag.
		for (AbstractFEModule module : factoryInstrument.getConfiguredModules()) {
			 if (module.getChannel().isEnabled() && module.getChannel().isStatusVisible()) {
				setIsInErrorState(false);
				return true;
			 }
			 else {
				setIsInErrorState(true);
				errorMessage = "At least one channel must be enabled and visible";
			 }
		}
		return false;
    }
    
	// ==========================================================================================
	private boolean isInErrorState() {
		return inErrorState;
	}
	
	// ==========================================================================================
	private boolean isInWarningState() {
		return inWarningState;
	}

	// ==========================================================================================
    public boolean isLoggingEnabled() {
		return instrument.isLoggingEnabled();
    }

    // ==========================================================================================
    public boolean isVirgin() {
		return isVirgin;
    }

    // ==========================================================================================
    @Override
    protected void populate() {
    }

    // ==========================================================================================
    private void reboot() {
		try {
		    // The information dialog is queued on the UI thread, while the reboot command runs on
		    // the calling thread; a communication failure is only logged.
		    Display.getDefault().asyncExec(() -> {
				MessageDialog.openInformation(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Instrument reboot required",
						"If the instrument does not re-appear please disconnect and reconnect your USB connection to the instrument");
			});
			factoryInstrument.reboot();
		}
		catch (InstrCommException e) {
			LOG.error(e.getMessage());
		}
    }

    // ==========================================================================================
    private void resetStateOfWidets(Control control) {
		// Mirrors disableAllWidgets but checks the control itself for disposal.
		if (control.isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			control.setEnabled(true);
			for (Control child : ((Composite) control).getChildren()) {
				resetStateOfWidets(child);
			}
		}
		else {
			// The remove-all-channels button returns to its computed state; every other control,
			// including composites, is enabled.
			if (control.equals(removeAllChannelsButton)) {
				control.setEnabled(enableRemoveAllChannelsButton);
			}
			else {
				control.setEnabled(true);
			}
		}
	}

    // ==========================================================================================
    /**
     * Restore the state of widgets to normal.
     */
    public void resetStateOfWidets(Control control, boolean checkDirtyStatus) {
		// After enabling, the tab repopulates and refreshes its table controls before the optional
		// dirty check, so the buttons reflect the refreshed model.
		resetStateOfWidets(control);
		instrumentTab.finishPopulate();

		instrumentTab.updateTableControls();

		if (checkDirtyStatus) {
			checkDirtyStatus();
		}

		// Ends with update(), which disables everything again if logging is enabled or modules are
		// being interrogated.
		update();
    }

    // ==========================================================================================
    protected void setErrorMessage(String message) {
		errorMessage = message;
    }
    
	// ==========================================================================================
	protected void setIsInErrorState(boolean error) {
		inErrorState = error;
	}
	
	// ==========================================================================================
	protected void setIsInWarningState(boolean warning) {
		inWarningState = warning;
	}

    // ==========================================================================================
    public void setMessage(String message) {
		messageLabel.setText(message);
    }

    // ==========================================================================================
    protected void setWarningMessage(String message) {
		warningMessage = message;
    }

    // ==========================================================================================
    /**
     * While logging, disables all the widgets and presents a 'Logger must be
     * stopped before using factory setup' message; otherwise restores them.
     */
    @Override
    protected void update() {
		// Logging disables the widgets and sets wasLogging; once logging stops, the first update
		// re-enables them and clears the label, as does the first update after page creation
		// through populating.
		final boolean logging = isLoggingEnabled();
		if (logging) {
			populating = false;
			wasLogging = true;
			Display.getDefault().asyncExec(() -> {
				disableAllWidgets(parent);
				messageLabel.setForeground(Colours.ORANGE);
				messageLabel.setText("Logger must be stopped before using factory setup");
			});
		}
		else if (factoryInstrument.isInterrogatingFEModules()) {
			// Module interrogation only disables the widgets; re-enabling is left to a later
			// reset.
			Display.getDefault().asyncExec(() -> {
				disableAllWidgets(parent);
			});
		}
		else if (!logging) {
			// Only the first call after logging stops or after creation resets the widgets; later
			// calls while idle do nothing.
			if (populating || wasLogging) {
				populating = false;
				wasLogging = false;
				Display.getDefault().asyncExec(() -> {
					messageLabel.setText("");
					resetStateOfWidets(parent, true);
				});
			}
		}
    }

    // ========================================================================================
    /**
     * Checks the configuration for errors and updates the message label and
     * the store button accordingly.
     *
     * @param isDirty
     */
    public void updateStoreButton(boolean isDirty) {
		// Errors take priority over warnings. Example: a warning-only state enables Store even
		// when the model is not dirty, while a clean state enables it only when dirty.
		checkForErrors();
		// Update SF is enabled only when there are no unsaved changes, so Salesforce is updated
		// from stored settings.
		if (!RuntimeOptions.isDeveloper() && !instrument.isSimulated()) {
		    updateSFButton.setEnabled(!isDirty);
		}
		if (isInErrorState()) {
			messageLabel.setForeground(Colours.RED);
			messageLabel.setText(errorMessage);
		    storeButton.setEnabled(false);
		}
		else if (isInWarningState()) {
			messageLabel.setForeground(Colours.ORANGE);
			messageLabel.setText(warningMessage);
		    storeButton.setEnabled(true);
		}
		else {
			// With no error or warning the label turns black and Store follows the dirty flag.
			messageLabel.setForeground(Colours.BLACK);
			messageLabel.setText("Configuration values are valid");
			storeButton.setEnabled(isDirty);
		}
    }
}
