/*
 * Lets an operator store an edited product configuration to a connected logger, factory-reset it,
 * or, in developer runs, load a configuration from a JSON file. Instrument and Salesforce writes
 * run as background Eclipse Jobs; each job's done listener queues its follow-up on the UI thread
 * with Display.asyncExec, so a successful store chains to writeToSalesforce and then
 * finalizeStorage, while a failure stops the chain and shows red text on messageLabel. The error
 * and warning fields are shared state read by updateStoreButton to decide the message and whether
 * Store is enabled. createFormContent must run first, because the listeners, update and the job
 * callbacks all use parent and messageLabel.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.JSONFileLoadDialog;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.model.gen4.asn.AsnClientModel;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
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

public class ProductConfigurationPage extends L2FormPage {

	/**
	 * Nothing changes if the operator declines the erase prompt; otherwise every widget under
	 * parent is disabled before the write job starts, so Store and Reset cannot be pressed again
	 * while the job runs.
	 */
	public class StoreListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			if (!canEraseMemory())
				return;

			ProductConfigurationPage.this.disableAllWidgets(parent);

			writeConfigurationToInstrument();
		}
	}

	/**
	 * Same pattern as StoreListener: confirm, disable the page, then start the background reset
	 * job.
	 */
	public class FactoryResetListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (!factoryResetConfirmation())
				return;
			ProductConfigurationPage.this.disableAllWidgets(parent);
			factoryResetInstrument();
		}

		private boolean factoryResetConfirmation() {
			// openConfirm returns true only when the operator presses OK; the choice is logged
			// either way.
			final boolean confirmed = MessageDialog.openConfirm(
					ProductConfigurationPage.this.parent.getShell(),
					"Factory reset instrument",
					"WARNING!! The instrument will be reset back to factory configuration. If this is not what you intended cancel now.");
			if (confirmed)
				LOG.info("Factory reset confirmed");
			else
				LOG.info("Factory reset cancelled");
			return confirmed;
		}
	}

	/**
	 * Shown only in developer runs. The dialog is seeded with the factory model's two
	 * descriptions; on OK the tab is refilled, and checkDirtyStatus re-derives the error state and
	 * the Store button from the loaded values.
	 */
	public class LoadConfigurationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			final JSONFileLoadDialog dialog =
					new JSONFileLoadDialog(
							PlatformUI.getWorkbench()
							.getModalDialogShellProvider().getShell(),
							ProductConfigurationPage.this.factoryInstrument.getDescription(),
							ProductConfigurationPage.this.factoryInstrument.getSFDescription()
					);
			if (dialog.open() == Window.OK) {
				ProductConfigurationPage.this.instrumentTab.finishPopulate();
				ProductConfigurationPage.this.setIsInErrorState(false);
				ProductConfigurationPage.this.checkDirtyStatus();
			}
		}
	}

	private static final Logger LOG = Logger
			.getLogger(ProductConfigurationPage.class);

	protected static final String STORE_SETTINGS_BUTTON_LABEL = "Store";

	protected static final String LOAD_CONFIGURATION_FILE_BUTTON_LABEL =
			"Load configuration";

	protected static final String LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP =
			"Load a configuration from a local json file in order "
					+ "to setup this logger as another was set";

	/**
	 * The form body, assigned in createFormContent; null until then, so the listeners and update
	 * need that method to have run.
	 */
	public Composite parent;

	protected ProductConfigurationTab instrumentTab;

	protected Composite buttonComp;

	/**
	 * setWidgetStatus skips this label, so status text stays readable while the rest of the page
	 * is disabled.
	 */
	public Label messageLabel;

	protected Button storeButton;

	private Button factoryResetInstrumentButton;

	private final ClientL2Model instrument;

	private final L2FactoryModel factoryInstrument;

	/**
	 * Set when update sees the logger logging, so that once logging stops the next update
	 * re-enables the page.
	 */
	private boolean wasLogging = false;

	/**
	 * While false, update takes its re-enable branch whenever the logger is neither logging nor
	 * interrogating modules.
	 */
	public boolean populated = false;

	protected final StoreListener storeListener = new StoreListener();

	private final FactoryResetListener factoryResetListener =
			new FactoryResetListener();

	private final LoadConfigurationListener loadConfigurationListener =
			new LoadConfigurationListener();

	/**
	 * An error disables Store in updateStoreButton; a warning only turns the message orange and
	 * leaves Store enabled.
	 */
	private boolean inErrorState = false;

	private boolean inWarningState = false;

	private String errorMessage = "";

	private String warningMessage = "";

	public ProductConfigurationPage(
			final FormEditor editor,
			final String id,
			final String title,
			final ClientL2Model instrument
	) {
		super(editor, id, title, instrument);

		this.instrument = instrument;

		factoryInstrument = instrument.getFactoryModel();
	}

	/**
	 * The Erase button is at index 0, which equals Window.OK, so only Erase returns true; Cancel
	 * (index 1) or closing the dialog returns false.
	 */
	private boolean canEraseMemory() {
		final String[] dialogButtonLabels = { "Erase", "Cancel" };

		final MessageDialog msgDialog = new MessageDialog(parent.getShell(),
				"Erase memory contents", null,
				"The contents of memory will be erased to ensure" +
						" that there is no confusion between the " +
						"configuration of the logger in the " +
						"retrieved data and the current " +
						"configuration of the logger",
						MessageDialog.NONE, dialogButtonLabels, 0);

		if (msgDialog.open() != Window.OK) {
			LOG.info("cancelled");
			return false;
		}

		return true;
	}

	public void checkDirtyStatus() {
		final boolean isDirty = factoryInstrument.isDirty();
		updateStoreButton(isDirty);
	}

	/**
	 * Clears the error flag and message before rechecking so a fixed problem stops blocking Store;
	 * the warning state is not touched here.
	 */
	private void checkForErrors() {
		setIsInErrorState(false);
		setErrorMessage("");
		checkForMissingCorrectionChannels();
	}

	private void checkForMissingCorrectionChannels() {
		// Skipped in developer runs and for serials SalesforceManager rejects, leaving the error
		// state cleared.
		if (RuntimeOptions.isDeveloper() || !SalesforceManager.isValidSerial(
				factoryInstrument.getSerialID())) return;

		for (final AbstractFEModule module :
			factoryInstrument.getConfiguredModules()) {
			// Only enabled channels that list correction addresses and are not measurement-count
			// channels are checked.
			if (module.getChannel().isEnabled() &&
					module.getChannel().getCorrectionChannelAddress().length != 0 &&
					!module.getChannel().getChannel().isMeasurementCountChannel()) {
				// A channel fails when none of its addresses is positive, e.g. {0, 0} fails, while
				// {0, 3} passes at the 3.
				boolean error = true;

				for (final int n :
					module.getChannel().getCorrectionChannelAddress()) {
					if (n > 0) {
						error = false;
						break;
					}
				}

				// Only the first failing channel is reported. The error state is set here and
				// cleared by checkForErrors before each check.
				if (error) {
					setIsInErrorState(true);
					errorMessage =
							"Missing correction channels for channel " +
									module.getChannel().getIndex();
					break;
				}
			}
		}

	}

	/**
	 * Three-column row with the message label spanning all columns above the buttons. Store starts
	 * disabled until updateStoreButton enables it; the developer-only load button is not kept in a
	 * field.
	 */
	protected void createButtonDisplay(final Composite parent) {
		this.buttonComp = CompositeBuilder.getBuilder(parent)
				.withNumColumns(3)
				.withMarginHeight(0)
				.withColumnsEqualWidth(false)
				.withVerticalSpacing(0)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withBackground(Colours.WHITE)
				.build();
		this.messageLabel = LabelBuilder.getBuilder(buttonComp)
				.withGD(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1))
				.withWidthHint(400)
				.withText("                                      ")
				.withBackground(Colours.WHITE)
				.build();

		this.storeButton = ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
				.withGrabExcessHorizontalSpace(false)
				.withBackground(ButtonBuilder.OSCOLOUR)
				.withText("Store")
				.withEnabled(false)
				.withSelectionListener(storeListener)
				.build();

		factoryResetInstrumentButton =
				ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
				.withBackground(ButtonBuilder.OSCOLOUR)
				.withGrabExcessHorizontalSpace(false)
				.withText("Reset")
				.withEnabled(true)
				.withToolTip("Factory Reset - Rest instrument back to virgin state")
				.withSelectionListener(factoryResetListener)
				.build();

		if (RuntimeOptions.isDeveloper())
			ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
			.withBackground(ButtonBuilder.OSCOLOUR)
			.withGrabExcessHorizontalSpace(false)
			.withText(LOAD_CONFIGURATION_FILE_BUTTON_LABEL)
			.withEnabled(true)
			.withToolTip(LOAD_CONFIGURATION_FILE_BUTTON_TOOLTIP)
			.withSelectionListener(loadConfigurationListener)
			.build();
	}

	/**
	 * Order matters: parent must be assigned before the sections are built, and the buttons must
	 * exist before update, whose queued runnables write to messageLabel.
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
		this.parent = form.getBody();

		createLoggerSection(this.parent);
		createButtonDisplay(this.parent);

		update();
	}

	protected void createLoggerSection(final Composite parent) {
		// The tab's style is chosen by platform.
		this.instrumentTab = new ProductConfigurationTab(this,
				factoryInstrument,
				instrument,
				parent,
				RuntimeOptions.isWindows() ? SWT.NONE : 262144);
	}

	public void disableAllWidgets(final Control control) {
		setWidgetStatus(control, false);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (this.instrumentTab != null)
			this.instrumentTab.dispose();
	}

	public void enableAllWidgets(final Control control) {
		setWidgetStatus(control, true);
	}

	/**
	 * Reboots first when the factory model requires it, then calls instrumentLost in either case.
	 */
	private void finalizeStorage() {
		if (factoryInstrument.requiresReboot()) {
			reboot();
		}
		factoryInstrument.instrumentLost();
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

	/**
	 * Empty because the fields are filled by instrumentTab, which resetStateOfWidets repopulates.
	 */
	@Override
	protected void populate() {}

	/**
	 * When reached from a job callback this already runs on the UI thread, so the queued dialog
	 * opens only after factoryInstrument.reboot() returns. A communication failure is only logged.
	 */
	private void reboot() {
		try {
			Display.getDefault().asyncExec(() ->
							MessageDialog.openInformation(
									Display.getDefault().getActiveShell(),
									"Instrument reboot required",
									"If the instrument does not "
											+ "re-appear please disconnect and"
											+ " reconnect your USB connection "
											+ "to the instrument"));
			factoryInstrument.reboot();
		} catch (final InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Unlike setWidgetStatus, this enables every control, messageLabel included, and does not
	 * check whether a parent is disposed.
	 */
	private void resetStateOfWidets(final Control control) {
		if (control.isDisposed()) return;

		if (control instanceof Composite) {
			control.setEnabled(true);

			for (final Control control2 : ((Composite) control).getChildren()) {
				resetStateOfWidets(control2);
			}
		} else
			control.setEnabled(true);
	}

	/**
	 * The closing update() can disable the page again straight away if the logger is logging or
	 * interrogating modules.
	 */
	public void resetStateOfWidets(final Control control, final boolean checkDirtyStatus) {
		resetStateOfWidets(control);
		this.instrumentTab.populate();
		if (checkDirtyStatus)
			checkDirtyStatus();

		update();
	}

	/**
	 * Null is stored as an empty string, so the label is never given null text.
	 */
	protected void setErrorMessage(final String message) {
		if (message == null) {
			errorMessage = "";
			return;
		}
		errorMessage = message;
	}

	protected void setIsInErrorState(final boolean error) {
		inErrorState = error;
	}

	protected void setIsInWarningState(final boolean warning) { inWarningState = warning; }

	protected void setWarningMessage(final String message) {
		warningMessage = message;
	}

	/**
	 * Disposed controls, controls with a disposed parent and messageLabel are skipped, including
	 * their children.
	 */
	private void setWidgetStatus(final Control control, final boolean enable) {
		if (control.isDisposed() ||
				control.getParent().isDisposed() ||
				control.equals(messageLabel)) return;

		control.setEnabled(enable);
		if (control instanceof Composite) {
			for (final Control control2 : ((Composite) control).getChildren()) {
				setWidgetStatus(control2, enable);
			}
		}
	}

	/**
	 * Three exclusive cases, each queued on the UI thread. Logging on a non-ASN model disables the
	 * page with an orange warning; module interrogation just disables it; otherwise the page is
	 * cleared and re-enabled when it is not yet populated or logging has just stopped. E.g. one
	 * call while logging sets wasLogging; a later call with logging off takes the third case and
	 * resets wasLogging.
	 */
	@Override
	protected void update() {
		final boolean logging = isLoggingEnabled();
		if (logging && !(instrument instanceof AsnClientModel)) {
			wasLogging = true;
			Display.getDefault().asyncExec(() -> {
				disableAllWidgets(parent);
				messageLabel.setForeground(Colours.ORANGE);
				messageLabel
				.setText("Logger must be stopped before using factory setup");
			});
		}
		else if (factoryInstrument.isInterrogatingFEModules()) {
			Display.getDefault().asyncExec(() -> disableAllWidgets(parent));
		}
		else if (!populated || !logging && wasLogging) {
			wasLogging = false;
			Display.getDefault().asyncExec(() -> {
				if (messageLabel == null || messageLabel.isDisposed())
					return;
				messageLabel.setText("");
				resetStateOfWidets(parent, true);
			});
		}
	}

	/**
	 * The error check runs before the disposal test, so the state fields are refreshed even with
	 * no label. Error outranks warning; with neither, e.g. isDirty false gives "No configuration
	 * changes have been made" and a disabled Store.
	 */
	public void updateStoreButton(final boolean isDirty) {
		checkForErrors();

		if (messageLabel == null || messageLabel.isDisposed())
			return;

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
			if (!isDirty) {
				messageLabel.setText("No configuration changes have been made");
			} else {
				messageLabel.setText("Configuration values are valid");
			}
			storeButton.setEnabled(isDirty);
		}
	}

	/**
	 * The description is written first; for optical instruments the model is then configured for a
	 * logger connection and stored. An RBRInstrumentException becomes an ERROR status carrying
	 * that exception.
	 */
	private void writeConfigurationToInstrument() {
		messageLabel.setText("Writing description to logger...");

		final Job job = new Job("Write configuration to instrument") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					factoryInstrument.writeDescriptionToLogger();
					storeConfiguration();
				}

				catch (final RBRInstrumentException e) {
					LOG.error(e.getMessage(), e);
					return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
				}

				return Status.OK_STATUS;
			}

			private void storeConfiguration() {
				if (!(instrument instanceof OpticalClientModel))
					return;

				final OpticalClientModel opticalInstrument = (OpticalClientModel) instrument;
				opticalInstrument.configureForLoggerConnection();
				opticalInstrument.storeConfiguration();
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
						// Widgets are re-enabled and the red message shown only when an exception
						// is attached and the page still exists. The failure dialog is raised
						// unless the exception is an OperatorStoppedException, so a null exception
						// is reported too; returning skips the Salesforce step.
						if (!event.getResult().isOK()) {
							if (event.getResult().getException() != null
									&& !parent.isDisposed()) {
								resetStateOfWidets(parent, true);
								setErrorMessage(event.getResult().getException().getMessage());
								messageLabel.setForeground(Colours.RED);
								messageLabel.setText(errorMessage);
							}
							if (ProductConfigurationFailure
									.isReportable(event.getResult().getException())) {
								ProductConfigurationFailure.show(
										factoryInstrument.getSerialID(),
										event.getResult().getMessage());
							}
							return;
						}
						// Reached only after a successful instrument write, so the Salesforce
						// record never describes a configuration that failed to store.
						writeToSalesforce();
				});
			}
		});

		// A system job is kept out of the workbench progress views; the page's own message label
		// reports progress instead.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Same job pattern as the store, but failures raise no dialog and success goes straight to
	 * finalizeStorage without a Salesforce update.
	 */
	private void factoryResetInstrument() {
		messageLabel.setText("Erasing logger configuration...");

		final Job job = new Job("Erase logger configuration") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					factoryInstrument.factoryResetInstrument();
				}

				catch (final RBRInstrumentException e) {
					LOG.error(e.getMessage(), e);
					return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
				}

				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
						if (!event.getResult().isOK()) {
							if (event.getResult()
									.getException() != null) {
								resetStateOfWidets(parent, true);
								setErrorMessage(event.getResult().getException().getMessage());
								messageLabel.setForeground(Colours.RED);
								messageLabel.setText(errorMessage);
							}
							return;
						}
						finalizeStorage();
				});
			}
		});

		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Serials SalesforceManager rejects and developer runs skip the record update and finish at
	 * once.
	 */
	private void writeToSalesforce() {
		if (!SalesforceManager.isValidSerial(factoryInstrument.getSerialID())
				|| RuntimeOptions.isDeveloper()) {
			finalizeStorage();
			return;
		}
		// The page may have been closed while the instrument job ran.
		if (!messageLabel.isDisposed())
			messageLabel.setText(" Updating instrument record in salesforce");

		final Job job = new Job("Write configuration to Salesforce") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					factoryInstrument.writeDescriptionToSalesforce();
				} catch (final SalesforceException e) {
					LOG.error(e.getMessage(), e);
					return new Status(IStatus.ERROR,
							"com.jalrivio.ruskin.ui", e.getMessage(), e);
				}
				return Status.OK_STATUS;
			}
		};

		job.addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(final IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
						// The only non-OK result run returns carries the caught
						// SalesforceException, which this branch reads without a null check;
						// finalizeStorage is then skipped, so no reboot follows a failed record
						// update.
						if (!event.getResult().isOK()) {
							resetStateOfWidets(parent, true);
							setErrorMessage(event.getResult().getException().getMessage());
							messageLabel.setForeground(Colours.RED);
							messageLabel.setText(errorMessage);
							return;
						}
						finalizeStorage();
				});
			}
		});

		job.setSystem(true);
		job.schedule();
	}
}
