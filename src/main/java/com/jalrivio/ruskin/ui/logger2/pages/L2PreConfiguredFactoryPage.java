/*
 * Builds the factory setup page for a logger and drives writing its configuration back to the
 * instrument. A tab folder holds an instrument tab and, for non-simulated instruments, a
 * salesforce tab. Below it sit a status label and Store, Revert, Create certificate and Reset
 * battery counters buttons. Store asks the user to confirm an erase, disables every widget and
 * starts FactoryWriteThread. On success, outside developer mode and simulation, that thread starts
 * SalesforceThread to create or update the instrument record. Both threads post widget changes
 * back through Display.asyncExec, while update() and checkDirtyStatus() decide which controls are
 * enabled from the logging state and the model's dirty flag.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import org.apache.log4j.Logger;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class L2PreConfiguredFactoryPage extends L2FormPage
{
    /**
     * Saves the personality record for the current logger state, not the values being edited in
     * the UI, as the button tooltip says.
     */
    public class CreateCertificateListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            instrument.storePersonalityRecordOnDisk();
        }
    }

    /**
     * Runs the logger write off the UI thread so the page stays responsive. The outcome text goes
     * into message so the posted UI runnables can read it later.
     */
    public class FactoryWriteThread extends Thread
    {
        String message;

        @Override
        public void run()
        {
            // Stays false when writeDescriptionToLogger throws, so an exception and a false return
            // both take the failure branch below.
            boolean success = false;
            try
            {
                success = factoryInstrument.writeDescriptionToLogger();
                if (success)
                {
                    message = "Successfully wrote description to logger";
                    LOG.info(message);
                    // After a successful write the page is no longer virgin, which lets
                    // checkDirtyStatus enable Revert for later edits.
                    isVirgin = false;
                } else
                {
                    message = "Failed to write description to logger!";
                    LOG.fatal(message);
                }
            } catch (RBRInstrumentException e)
            {
                message = "Failed to write description to logger!";
                LOG.fatal(message);
            }

            if (success)
            {
                // SWT widgets may only be touched on the display thread, so this thread hands
                // every label change to asyncExec.
                Display.getDefault().asyncExec(() -> messageLabel.setText(message));

                // Developer runs and simulated instruments skip salesforce entirely and go
                // straight to instrumentLost on the factory model.
                if (RuntimeOptions.isDeveloper() || instrument.isSimulated())
                {
                    factoryInstrument.instrumentLost();
                } else
                {
                    salesforceThread = new SalesforceThread();
                    salesforceThread.start();
                }
            } else
            {
                Display.getDefault().asyncExec(() -> {
                    // The page may have been closed before this runnable executes, so a disposed
                    // label means there is nothing left to update.
                    if (messageLabel == null || messageLabel.isDisposed())
                    {
                        return;
                    }

                    // Re-enables the widgets that StoreListener disabled, without rechecking the
                    // dirty state, so the user can try Store again.
                    resetStateOfWidets(parent, false);

                    if (!RuntimeOptions.isDeveloper())
                    {
                        messageLabel.setText(message + " - Not adding instrument to salesforce");
                    } else
                    {
                        messageLabel.setText(message);
                    }
                });
            }
        }

    }

    /**
     * Runs on the UI thread and blocks it while the instrument is contacted. A false result and an
     * InstrCommException both show the same failure text.
     */
    public class ResetBatteryCounterListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            try
            {
                if (factoryInstrument.resetBatteryCounter())
                {
                    messageLabel.setText("Battery remaining counters have been reset");
                } else
                {
                    messageLabel.setText("Failed to reset battery remaining counters");
                }
            } catch (InstrCommException e1)
            {
                LOG.error(e1.getMessage());
                messageLabel.setText("Failed to reset battery remaining counters");
            }
        }

    }

    /**
     * Restores the model's settings, refills the instrument tab from them, then recomputes the
     * Store and Revert enablement from the restored dirty flag.
     */
    public class RevertButtonListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            factoryInstrument.revertSettings();
            loadGenericCapabilites = false;
            instrumentTab.populate();
            checkDirtyStatus();
        }
    }

    /**
     * Decides whether to update, create or skip the salesforce record. Each path that finishes
     * without a SalesforceException ends with instrumentLost.
     */
    public class SalesforceThread extends Thread
    {
        String message;

        @Override
        public void run()
        {
            try
            {
                boolean instrumentExists = false;
                try
                {
                    String serial = factoryInstrument.getSerialID();
                    instrumentExists = SalesforceManager.instrumentExists(serial);
                } catch (SalesforceException e)
                {
                    // A failed existence lookup is treated as not found, so the thread falls
                    // through to creating the record unless the serial is 999999.
                    instrumentExists = false;
                }

                // Built once before branching, so update and create send the same data taken from
                // both descriptions.
                SFInstrument sfInstrument = new SFInstrument(factoryInstrument.getDescription(), factoryInstrument.getSFDescription());
                if (instrumentExists)
                {
                    Display.getDefault().asyncExec(() -> {
                        if (messageLabel == null || messageLabel.isDisposed())
                        {
                            return;
                        }

                        // Captures the success text already on the label, so the appended status
                        // and any later error text build on it.
                        message = messageLabel.getText();
                        messageLabel.setText(message + " - Updating instrument record in salesforce");
                    });

                    SalesforceManager.updateInstrument(sfInstrument);
                    factoryInstrument.instrumentLost();
                } else if (!sfInstrument.getSerialNumber().equals("999999"))
                {
                    Display.getDefault().asyncExec(() -> {
                        if (messageLabel == null || messageLabel.isDisposed())
                        {
                            return;
                        }

                        message = messageLabel.getText();
                        messageLabel.setText(message + " - Adding instrument to salesforce");
                    });

                    SalesforceManager.createInstrument(sfInstrument);
                    factoryInstrument.instrumentLost();

                } else
                {
                    factoryInstrument.instrumentLost();
                }
            } catch (SalesforceException e1)
            {
                LOG.error(e1.getMessage());

                Display.getDefault().asyncExec(() -> {
                    if (messageLabel == null || messageLabel.isDisposed())
                    {
                        return;
                    }

                    resetStateOfWidets(parent, false);
                    checkDirtyStatus();
                    messageLabel.setText(message + " - " + e1.getMessage());
                });
            }

        }

    }

    /**
     * The serial number is pushed from the tab into the model before the dialog opens. The default
     * button, index 0 ("Erase"), returns Window.OK, which is 0; any other choice returns without
     * writing.
     */
    public class StoreListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            instrumentTab.updateSerialNumber();
            String[] dialogButtonLabels = { "Erase", "Cancel" };
            MessageDialog msgDialog = new MessageDialog(
                parent.getShell(),
                "Erase memory contents",
                null,
                "The contents of memory will be erased to ensure that there is no confusion between the configuration of the logger in the "
                    + "retrieved data and the current configuration of the logger",
                MessageDialog.NONE,
                dialogButtonLabels,
                0);

            int returnCode = msgDialog.open();

            if (returnCode != Window.OK)
            {
                LOG.info("cancelled");
                return;
            }

            // Everything except messageLabel is locked while the write runs, so settings cannot
            // change under the thread. resetStateOfWidets undoes this on failure.
            disableAllWidgets(parent);

            factoryWriteThread = new FactoryWriteThread();
            factoryWriteThread.start();
            messageLabel.setText("Writing description to logger...");
        }
    }

    public class UpdateModelListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            factoryInstrument.instrumentLost();
        }
    }

    private static final Logger LOG = Logger.getLogger(L2PreConfiguredFactoryPage.class);

    private static final String STORE_SETTINGS_BUTTON_LABEL = "Store";

    private static final String REVERT_SETTINGS_BUTTON_LABEL = "Revert settings";

    /**
     * Form body set in createFormContent. It is the root of every enable and disable walk and
     * provides the dialog shell.
     */
    private Composite parent;

    // Folder
    protected TabFolder folder;

    protected L2FactoryInstrumentTab instrumentTab;

    protected L2FactorySalesforceTab salesforceTab;

    // OS
    protected boolean isWindows = false;

    // GUI elements
    private Composite buttonComp;

    private Label messageLabel;

    private Button storeButton;

    protected Button revertSettingsButton;

    private Button createCertificateButton;

    private Button resetBatteryTrackingCounters;

    /**
     * Read from the instrument when the form is built and cleared after a successful write. Revert
     * stays disabled while it is true.
     */
    private boolean isVirgin = false;

    private final L2FactoryModel factoryInstrument;

    protected boolean loadGenericCapabilites = false;

    /**
     * Holds the logging state from the previous update() call, so widgets are only changed when
     * logging starts or stops.
     */
    private boolean wasLogging = false;

    /**
     * True until the first update() call, which forces that call to apply whichever logging state
     * it finds.
     */
    protected boolean populating = true;

    private final StoreListener storeListener = new StoreListener();

    private final RevertButtonListener revertButtonListener = new RevertButtonListener();

    private final CreateCertificateListener createCertificateListener = new CreateCertificateListener();

    private final ResetBatteryCounterListener resetBatteryCounterListener = new ResetBatteryCounterListener();

    // Error / warning message booleans
    private boolean inErrorState = false;

    private boolean inWarningState = false;

    // Error / warning message strings
    private String errorMessage;

    private String warningMessage;

    private FactoryWriteThread factoryWriteThread;

    private SalesforceThread salesforceThread;

    /**
     * The factory model comes from the instrument. isWindows is read from the os.name property and
     * picks the tab style in createTabs.
     */
    public L2PreConfiguredFactoryPage(FormEditor editor, String id, String title, ClientL2Model instrument)
    {
        super(editor, id, title, instrument);
        factoryInstrument = instrument.getFactoryModel();
        isWindows = System.getProperty("os.name").contains("Windows");
    }

    /**
     * Needs createButtonDisplay to have run, since it sets the enablement of both buttons. Revert
     * is enabled only when the model is dirty and the page is not virgin.
     */
    public void checkDirtyStatus()
    {
        boolean isDirty = factoryInstrument.isDirty();

        revertSettingsButton.setEnabled(isDirty && !isVirgin);

        updateStoreButton(isDirty);
    }

    /**
     * Four columns: messageLabel spans all four on its own row and the four buttons fill the next
     * row. The composite spans three columns of the form body.
     */
    private void createButtonDisplay(Composite parent)
    {
        // Button composite
        buttonComp = new Composite(parent, SWT.NONE);
        GridLayout buttonCompGL = new GridLayout();
        buttonCompGL.numColumns = 4;
        buttonCompGL.makeColumnsEqualWidth = false;
        buttonComp.setLayout(buttonCompGL);
        GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
        buttonComp.setLayoutData(buttonCompGD);
        buttonComp.setBackground(Colours.WHITE);

        messageLabel = new Label(buttonComp, SWT.NONE);
        GridData detailsGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
        detailsGD.widthHint = 400;
        messageLabel.setLayoutData(detailsGD);
        messageLabel.setText("                                      ");
        messageLabel.setBackground(Colours.WHITE);

        // store button
        storeButton = new Button(buttonComp, SWT.PUSH);
        GridData storeButtonGD = new GridData();
        storeButtonGD.horizontalAlignment = SWT.LEFT;
        storeButton.setLayoutData(storeButtonGD);
        storeButton.setBackground(Colours.WHITE);
        storeButton.setText(STORE_SETTINGS_BUTTON_LABEL);
        // Store starts disabled until checkDirtyStatus finds the model dirty.
        storeButton.setEnabled(false);
        storeButton.addSelectionListener(storeListener);

        // revert button
        revertSettingsButton = new Button(buttonComp, SWT.PUSH);
        revertSettingsButton.setText(REVERT_SETTINGS_BUTTON_LABEL);
        revertSettingsButton.addSelectionListener(revertButtonListener);
        revertSettingsButton.setEnabled(false);
        revertSettingsButton.setBackground(Colours.WHITE);

        // create certificate button
        createCertificateButton = new Button(buttonComp, SWT.PUSH);
        createCertificateButton.setText("Create certificate");
        createCertificateButton.addSelectionListener(createCertificateListener);
        createCertificateButton.setToolTipText("Creates a personality record which reflects the current state of the logger not the UI");
        createCertificateButton.setBackground(Colours.WHITE);

        // reset the battery tracking counters
        resetBatteryTrackingCounters = new Button(buttonComp, SWT.PUSH);
        resetBatteryTrackingCounters.setText("Reset battery counters");
        resetBatteryTrackingCounters.setBackground(Colours.WHITE);
        resetBatteryTrackingCounters.addSelectionListener(resetBatteryCounterListener);
        resetBatteryTrackingCounters.setEnabled(instrument.hasRemainingBatteryCapacityCapability());
    }

    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        // Tabs are built before the button row. update() runs last because its runnables reach
        // messageLabel, the tabs and the battery button.
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.marginTop = 5;
        formGL.verticalSpacing = 0;
        formGL.marginHeight = 0;
        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        parent = form.getBody();

        isVirgin = instrument.isVirgin();

        folder = new TabFolder(parent, SWT.NONE);
        GridData folderGD = new GridData(GridData.FILL, 4, true, false);
        folder.setBackground(null);
        folder.setLayoutData(folderGD);

        createTabs();

        folder.pack();
        folder.setSelection(0);

        createButtonDisplay(parent);

        update();
    }

    protected void createTabs()
    {
        instrumentTab =
            new L2FactoryInstrumentTab(this, factoryInstrument, instrument, folder, isWindows ? SWT.NONE : 262144);

        instrumentTab.fillTab();

        // Simulated instruments get no salesforce tab, which matches FactoryWriteThread never
        // calling salesforce for them.
        if (!instrument.isSimulated())
        {
            salesforceTab = new L2FactorySalesforceTab(factoryInstrument, folder, isWindows ? SWT.NONE : 262144);
            salesforceTab.fillTab();
        }
    }

    /**
     * Walks the tree depth first, disabling each composite and leaf. The one exception is
     * messageLabel, which keeps its enabled state set to true so status text can still change.
     */
    private void disableAllWidgets(Control control)
    {
        if (control instanceof Composite)
        {
            control.setEnabled(false);
            for (Control child : ((Composite)control).getChildren())
            {
                disableAllWidgets(child);
            }
        } else
        {
            if (control.equals(messageLabel))
            {
                control.setEnabled(true);
            } else
            {
                control.setEnabled(false);
            }
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    private boolean isInErrorState()
    {
        return inErrorState;
    }

    private boolean isInWarningState()
    {
        return inWarningState;
    }

    public boolean isVirgin()
    {
        return isVirgin;
    }

    @Override
    protected void populate()
    {

    }

    // Re-enable all the widgets. Will just populate to show the initial state
    private void resetStateOfWidets(Control control, boolean checkDirtyStatus)
    {
        if (control.isDisposed())
        {
            return;
        }

        if (control instanceof Composite)
        {
            control.setEnabled(true);
            for (Control child : ((Composite)control).getChildren())
            {
                resetStateOfWidets(child, checkDirtyStatus);
            }
        } else
        {
            control.setEnabled(true);
        }

        instrumentTab.finishPopulate();
        loadGenericCapabilites = false;
        resetBatteryTrackingCounters.setEnabled(instrument.hasRemainingBatteryCapacityCapability());

        if (checkDirtyStatus)
        {
            checkDirtyStatus();
        }
        update();
    }

    // Sets the error text to display
    protected void setErrorMessage(String message)
    {
        errorMessage = message;
    }

    // Marks the page as having something in an error state
    protected void setIsInErrorState(boolean error)
    {
        inErrorState = error;
    }

    // Marks the page as having something in a warning state
    protected void setIsInWarningState(boolean warning)
    {
        inWarningState = warning;
    }

    // Sets the warning text to display
    protected void setWarningMessage(String message)
    {
        warningMessage = message;
    }

    /**
     * Example: on the first call with logging on, populating is true, so widgets are disabled and
     * wasLogging becomes true. Later calls with logging still on do nothing. Once logging is off,
     * wasLogging is true, so a reset with a dirty check is posted.
     */
    @Override
    protected void update()
    {
        boolean logging = instrument.isLoggingEnabled();

        if (logging && (populating || !wasLogging))
        {
            populating = false;
            wasLogging = true;

            Display.getDefault().asyncExec(() -> {
                disableAllWidgets(parent);
                messageLabel.setForeground(Colours.ORANGE);
                messageLabel.setText("Logger must be stopped before using factory setup");
            });

        } else if (!logging && (populating || wasLogging))
        {
            populating = false;
            wasLogging = false;

            Display.getDefault().asyncExec(() -> resetStateOfWidets(parent, true));
        }

    }

    // Updates the store button and the status message
    public void updateStoreButton(boolean isDirty)
    {
        setIsInErrorState(false);
        setIsInWarningState(false);

        if (isInErrorState())
        {
            messageLabel.setForeground(Colours.RED);
            messageLabel.setText(errorMessage);
            storeButton.setEnabled(false);
        } else if (isInWarningState())
        {
            messageLabel.setForeground(Colours.ORANGE);
            messageLabel.setText(warningMessage);
            storeButton.setEnabled(true);
        } else
        {
            messageLabel.setForeground(Colours.BLACK);
            messageLabel.setText("Configuration values are valid");
            storeButton.setEnabled(isDirty);
        }
    }

}
