/*
 * Shows a form page with a product configuration panel above a message line and Store, Reset and
 * Load configuration buttons, and runs instrument work in background jobs whose completion is
 * handled back on the display thread. Entering a serial reconfigures the product. Store asks for
 * erase consent, writes the configuration to the logger, may update the Salesforce record, then
 * reboots if required and forces a reconnect. A confirmed factory reset ends with the same final
 * step. Each refresh re-enables widgets, repopulates the panel, gates Store on dirtiness and
 * validation status, and locks a non-virgin instrument down to Reset only.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.Gen4PartIdentityException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.ProductConfigurationFailure;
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
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ProductConfigurationPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(ProductConfigurationPage.class);

    private static final String CONFIGURE_FAILED_TITLE = "Configuration error";

    protected static final String STORE_SETTINGS_BUTTON_LABEL = "Store";

    /**
     * Model of the connected instrument; every job, dialog and refresh on this page reads or
     * changes it.
     */
    private final Gen4ClientModel instrument;

    /**
     * Form body that holds both sections; all enabling and disabling of widgets on this page
     * starts from here.
     */
    public Composite parent;

    protected ProductConfigurationTab instrumentTab;

    protected Composite buttonComp;

    /**
     * Status line for progress, validation and failure text; setWidgetStatus skips it, so it stays
     * readable while everything else is disabled.
     */
    public Label messageLabel;

    protected Button storeButton;

    private Button resetButton;

    private Button loadButton;

    /**
     * Each listener is created once with the page and attached to its button in
     * createButtonDisplay.
     */
    protected final ProductConfigurationPage.StoreListener storeListener = new ProductConfigurationPage.StoreListener();

    private final ProductConfigurationPage.ResetListener resetListener = new ProductConfigurationPage.ResetListener();

    private final ProductConfigurationPage.LoadConfigurationListener loadConfigurationListener = new ProductConfigurationPage.LoadConfigurationListener();

    /**
     * Set true once resetStateOfWidets has repopulated the tab.
     */
    public boolean populated = false;

    /**
     * Records whether logging was on at the last update.
     */
    private boolean wasLogging = false;

    /**
     * The error and warning flags and texts are set by checkForErrors from the instrument's
     * validation status and read by updateStoreButton; a null message is stored as empty text.
     */
    private boolean inErrorState = false;

    private boolean inWarningState = false;

    private String errorMessage = "";

    private String warningMessage = "";

    public ProductConfigurationPage(FormEditor editor, String id, String title, Gen4ClientModel instrument) {
        super(editor, id, title);
        this.instrument = instrument;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        // Zero margins and spacing on both the body and its parent let the sections sit flush; the
        // body fills its cell but grabs only horizontal space.
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        parent = form.getBody();
        // The tab and the button row are built before update(), whose queued refresh fills the tab
        // and sets the buttons and the message.
        createLoggerSection(parent);
        createButtonDisplay(parent);
        update();
    }

    /**
     * Create the product configuration tab, including the ability to re-populate with a serial number.
     */
    protected void createLoggerSection(Composite parent) {
        instrumentTab = new ProductConfigurationTab(instrument, this::serialEntered, parent, SWT.NONE);
    }

    /**
     * Called with a newly entered serial; the model calls run in a background job so the display
     * thread is not blocked, in a fixed order: set serial, reload Salesforce details, then
     * configure.
     */
    private void serialEntered(String serial) {
        messageLabel.setText("Configuring product for serial " + serial + "...");
        Job job = new Job("Configure product for serial") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    instrument.setSerialID(serial);
                    instrument.reloadSFDetails();
                    instrument.configureProduct();
                } catch (RuntimeException e) {
                    LOG.error(e.getMessage(), e);
                    return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                // Job listeners fire off the display thread, so widget updates are posted with
                // asyncExec and skipped if the label was disposed while the job ran.
                Display.getDefault().asyncExec(() -> {
                    if (messageLabel != null && !messageLabel.isDisposed()) {
                        if (!event.getResult()
                                .isOK()) {
                            Throwable ex = event.getResult()
                                    .getException();
                            // On failure the widgets are re-enabled so the serial can be
                            // corrected. A part identity error shows its introduction and a full
                            // error notification; any other error shows its message, or fixed
                            // fallback text when the status has no exception.
                            enableAllWidgets(parent);
                            messageLabel.setForeground(Colours.RED);
                            if (ex instanceof Gen4PartIdentityException partIdentity) {
                                messageLabel.setText(partIdentity.getIntroduction());
                                UserNotification.error(CONFIGURE_FAILED_TITLE, partIdentity);
                            } else {
                                messageLabel.setText(ex != null ? ex.getMessage() : "Failed to configure product");
                            }
                        } else {
                            // On success the whole page is refreshed, including the dirty check
                            // and virgin gating.
                            resetStateOfWidets(parent, true);
                        }
                    }
                });
            }
        });
        // System jobs are hidden from the progress views, so the message label is the only visible
        // progress.
        job.setSystem(true);
        job.schedule();
    }

    protected void createButtonDisplay(Composite parent) {
        // The message label spans all three columns and takes the first row, leaving Store, Reset
        // and Load side by side on the row below.
        buttonComp = CompositeBuilder.getBuilder(parent)
                .withNumColumns(3)
                .withMarginHeight(0)
                .withColumnsEqualWidth(false)
                .withVerticalSpacing(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withBackground(Colours.WHITE)
                .build();
        messageLabel = LabelBuilder.getBuilder(buttonComp)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1))
                .withWidthHint(400)
                .withText("                                      ")
                .withBackground(Colours.WHITE)
                .build();
        // Store starts disabled; updateStoreButton enables it once the configuration is dirty and
        // not in error.
        storeButton = ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
                .withGrabExcessHorizontalSpace(false)
                .withBackground(ButtonBuilder.OSCOLOUR)
                .withText(STORE_SETTINGS_BUTTON_LABEL)
                .withEnabled(false)
                .withSelectionListener(storeListener).build();
        resetButton = ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
                .withGrabExcessHorizontalSpace(false)
                .withBackground(ButtonBuilder.OSCOLOUR)
                .withText("Reset")
                .withToolTip("Factory reset - reset the instrument to its factory state")
                .withEnabled(true).withSelectionListener(resetListener).build();   
        loadButton = ButtonBuilder.getBuilder(buttonComp, SWT.PUSH)
                .withGrabExcessHorizontalSpace(false)
                .withBackground(ButtonBuilder.OSCOLOUR)
                .withText("Load configuration")
                .withToolTip("Load a product configuration from a local JSON file")
                .withEnabled(true).withSelectionListener(loadConfigurationListener).build();
    }

    @Override
    public void setActive(boolean active) {
        // The page refreshes each time it is brought to the front, so a logger started elsewhere
        // locks the page.
        super.setActive(active);
        if (active) {
            update();
        }
    }

    @Override
    public void dispose() {
        // The tab is not an SWT widget, so its own dispose hook is called explicitly before the
        // page's.
        if (instrumentTab != null) {
            instrumentTab.dispose();
        }
        super.dispose();
    }

    /**
     * Both branches post their widget work with asyncExec, so it runs on the display thread after
     * the current event, and the label check skips it if the page is gone by then. While logging
     * is on, every control except the message label is disabled and an orange warning is shown;
     * otherwise the message is cleared and the full refresh runs.
     */
    protected void update() {
        if (instrument.isLoggingEnabled()) {
            wasLogging = true;
            Display.getDefault().asyncExec(() -> {
                if (messageLabel != null && !messageLabel.isDisposed()) {
                    disableAllWidgets(parent);
                    messageLabel.setForeground(Colours.ORANGE);
                    messageLabel.setText("Logger must be stopped before using factory setup");
                }
            });
        } else {
            wasLogging = false;
            Display.getDefault().asyncExec(() -> {
                if (messageLabel != null && !messageLabel.isDisposed()) {
                    messageLabel.setText("");
                    resetStateOfWidets(parent, true);
                }
            });
        }
    }

    /**
     * The order matters. Widgets are enabled first, then the tab is repopulated, then the dirty
     * check sets Store, and virgin gating runs last so it can override the enabling done earlier.
     * Passing false skips the dirty check and keeps the message and Store state a caller has just
     * set.
     */
    public void resetStateOfWidets(Control control, boolean checkDirty) {
        enableAllWidgets(control);
        if (instrumentTab != null) {
            instrumentTab.populate();
        }
        populated = true;
        if (checkDirty) {
            checkDirtyStatus();
        }
        applyVirginGating();
    }

    // A virgin instrument stays fully editable. Any other instrument has its
    // serial input, Store and Load disabled; only Reset remains available.
    private void applyVirginGating() {
        if (instrument.isVirgin()) {
            return;
        }
        if (instrumentTab != null) {
            instrumentTab.setInputEnabled(false);
        }
        if (storeButton != null && !storeButton.isDisposed()) {
            storeButton.setEnabled(false);
        }
        if (loadButton != null && !loadButton.isDisposed()) {
            loadButton.setEnabled(false);
        }
        if (resetButton != null && !resetButton.isDisposed()) {
            resetButton.setEnabled(true);
        }
    }

    /**
     * Reads dirtiness from the model and passes it to updateStoreButton, which also re-runs
     * validation.
     */
    public void checkDirtyStatus() {
        boolean isDirty = instrument.isFactoryConfigurationDirty();
        updateStoreButton(isDirty);
    }

    public void disableAllWidgets(Control control) {
        setWidgetStatus(control, false);
    }

    public void enableAllWidgets(Control control) {
        setWidgetStatus(control, true);
    }

    /**
     * Walks the control tree depth first, setting each control before its children. A control that
     * is null or disposed, has no parent or a disposed parent, or is the message label, is skipped
     * along with its whole subtree.
     */
    private void setWidgetStatus(Control control, boolean enable) {
        if (control == null || control.isDisposed() || control.getParent() == null
                || control.getParent()
                        .isDisposed()
                || control.equals(messageLabel) /* so that we never disable the error message */) {
            return;
        }
        control.setEnabled(enable);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setWidgetStatus(child, enable);
            }
        }
    }

    protected void setErrorMessage(String message) {
        errorMessage = message == null ? "" : message;
    }

    protected void setIsInErrorState(boolean error) {
        inErrorState = error;
    }

    protected void setIsInWarningState(boolean warning) {
        inWarningState = warning;
    }

    protected void setWarningMessage(String message) {
        warningMessage = message == null ? "" : message;
    }

    private boolean isInErrorState() {
        return inErrorState;
    }

    private boolean isInWarningState() {
        return inWarningState;
    }

    /**
     * A critical status wins over a warning, so the two flags are never both true afterwards. When
     * the status is neither, only the flags are cleared; the old message texts stay in place but
     * are not shown until a flag is set again.
     */
    private void checkForErrors() {
        com.jalrivio.ruskin.common.validation.Status status = instrument.getFactoryConfigurationStatus();
        if (status.isCritical()) {
            setIsInErrorState(true);
            setIsInWarningState(false);
            setErrorMessage(status.getMessage());
        } else if (status.isWarning()) {
            setIsInErrorState(false);
            setIsInWarningState(true);
            setWarningMessage(status.getMessage());
        } else {
            setIsInErrorState(false);
            setIsInWarningState(false);
        }
    }

    /**
     * Validation is re-run first, so the state shown reflects the model's current status. For
     * example, a warning with isDirty false shows the orange warning and leaves Store disabled. An
     * error disables Store even when dirty. With no issues and isDirty true, the label says the
     * values are valid and Store is enabled.
     */
    public void updateStoreButton(boolean isDirty) {
        checkForErrors();
        if (messageLabel != null && !messageLabel.isDisposed()) {
            if (isInErrorState()) {
                messageLabel.setForeground(Colours.RED);
                messageLabel.setText(errorMessage);
                storeButton.setEnabled(false);
            } else if (isInWarningState()) {
                messageLabel.setForeground(Colours.ORANGE);
                messageLabel.setText(warningMessage);
                storeButton.setEnabled(isDirty);
            } else {
                messageLabel.setForeground(Colours.BLACK);
                messageLabel.setText(isDirty ? "Configuration values are valid" : "No configuration changes have been made");
                storeButton.setEnabled(isDirty);
            }
        }
    }

    /**
     * Returns true only when the first button, Erase, is chosen; any other result, such as Cancel,
     * returns false.
     */
    private boolean canEraseMemory() {
        String[] labels = { "Erase", "Cancel" };
        MessageDialog dialog = new MessageDialog(parent.getShell(), "Erase memory contents", null,
            "The contents of memory will be erased to ensure there is no confusion between the configuration of the logger in the retrieved data and the current configuration of the logger.",
            MessageDialog.NONE, labels, 0);
        if (dialog.open() == 0) {
            return true;
        }
        return false;
    }

    public class StoreListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Nothing is written unless the erase is accepted. On success the widgets are not
            // re-enabled here, because the chain ends in finalizeStorage, which forces a
            // reconnect.
            if (!canEraseMemory()) {
                return;
            }
            disableAllWidgets(parent);
            writeConfigurationToInstrument();
        }
    }

    public class ResetListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            factoryResetInstrument();
        }
    }

    public class LoadConfigurationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // The dialog loads the file into the model; only an OK close triggers a full refresh,
            // so a cancelled load leaves the page unchanged.
            Gen4JSONFileLoadDialog dialog = new Gen4JSONFileLoadDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument);
            if (dialog.open() == Window.OK)  {
                // load config complete
                resetStateOfWidets(parent, true);
            }
        }        
    }
    
    /**
     * Asks for confirmation, then disables the page and runs the reset in a background job; only
     * instrument communication failures are caught and turned into an ERROR status.
     */
    private void factoryResetInstrument() {
        boolean confirmed = MessageDialog.openConfirm(
            parent.getShell(), "Factory reset instrument",
            "WARNING: this resets the instrument to its factory state and erases the current configuration. Continue?"
        );
        if (!confirmed) {
            return;
        }
        disableAllWidgets(parent);
        messageLabel.setText("Resetting instrument to factory state...");
        Job job = new Job("Factory reset instrument") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    instrument.factoryResetInstrument();
                } catch (InstrCommException e) {
                    LOG.error(e.getMessage(), e);
                    return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                Display.getDefault().asyncExec(() -> {
                    // A result that is OK, or not OK but without an exception, counts as success
                    // and goes to finalizeStorage. On failure the error is recorded, the label and
                    // Store button are refreshed, and widgets are re-enabled without the dirty
                    // check.
                    if (event.getResult().isOK() || event.getResult().getException() == null) {
                        finalizeStorage();
                    } else {
                        setIsInErrorState(true);
                        setErrorMessage(event.getResult().getException().getMessage());
                        updateStoreButton(true);
                        resetStateOfWidets(parent, false);
                    }
                });
            }
        });
        job.setSystem(true);
        job.schedule();
    }

    /**
     * First step of the store chain: writes to the logger in a background job, catching only
     * instrument exceptions, and on success continues to writeToSalesforce on the display thread.
     */
    private void writeConfigurationToInstrument() {
        messageLabel.setText("Writing description to logger...");
        Job job = new Job("Write configuration to instrument") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    instrument.writeFactoryConfigurationToLogger();
                } catch (RBRInstrumentException e) {
                    LOG.error(e.getMessage(), e);
                    return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui", e.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };

        job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(IJobChangeEvent event) {
                Display.getDefault().asyncExec(() -> {
                    // Uses the same success test as the reset. On failure the page is updated only
                    // if it still exists, but ProductConfigurationFailure is shown in either case
                    // with the configured serial and the status message.
                    if (event.getResult().isOK() || event.getResult().getException() == null) {
                        writeToSalesforce();
                    } else {
                        if (!parent.isDisposed()) {
                            setIsInErrorState(true);
                            setErrorMessage(event.getResult().getException().getMessage());
                            updateStoreButton(true);
                            resetStateOfWidets(parent, false);
                        }
                        ProductConfigurationFailure.show(instrument.getProductConfigurationDescription().getSerialID(), event.getResult().getMessage());
                    }
                });
            }
        });
        job.setSystem(true);
        job.schedule();
    }
    
    private void writeToSalesforce() {
        // Skips Salesforce and goes straight to finalizeStorage when the serial is not valid for
        // Salesforce or developer mode is on. Otherwise the write runs in a job with no exception
        // handling, and finalizeStorage is posted once the job is done, whatever its result.
        boolean validSerial = SalesforceManager.isValidSerial(instrument.getSerialID());
        if (!validSerial || RuntimeOptions.isDeveloper()) {
            finalizeStorage();
            return;
        }

        if (!messageLabel.isDisposed()) {
            messageLabel.setText("Updating instrument record in Salesforce...");
        }
        Job job = new Job("Write configuration to Salesforce") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                instrument.writeDescriptionToSalesforce();
                return Status.OK_STATUS;
            }
        };

        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                Display.getDefault().asyncExec(() -> finalizeStorage());
            }
        });
        job.setSystem(true);
        job.schedule();
    }

    /**
     * Final step shared by store and reset: any needed reboot is requested before the model is
     * marked lost.
     */
    private void finalizeStorage() {
        if (instrument.requiresReboot()) {
            reboot();
        }
        instrument.instrumentLost();  // Something has changed, so force a reconnect.
    }

    private void reboot() {
        // The notice is queued with asyncExec, so when this runs on the display thread,
        // instrument.reboot() is issued before the dialog opens.
        Display.getDefault().asyncExec(() ->
            MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                "Instrument reboot required",
                "If the instrument does not re-appear, please disconnect and reconnect your USB connection to the instrument."));
        instrument.reboot();
    }
}
