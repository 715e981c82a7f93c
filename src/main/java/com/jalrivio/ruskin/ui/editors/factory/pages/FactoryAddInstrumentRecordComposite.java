package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class FactoryAddInstrumentRecordComposite extends Group {

    // Constants in the Instrument2 GUI:
    private static String NEWINSTRUMENT = "New instrument";
    private static final String SETTINGS_GROUP_HEADING_LABEL = "Instrument2";
    /**
     * Shared listener instances; each widget that uses them is wired once during construction.
     */
    private final CreateInstrument2RecordListener updateInstrument2RecordListener = new CreateInstrument2RecordListener();
    private final RecordTypeComboListener recordTypeComboListener = new RecordTypeComboListener();

    // GUI variables:
    private SFInstrument instrument;
    private Button addRecordButton;
    private Label partNumber;
    private Label modelName;
    private Group settingsComp;
    private Combo recordTypeCombo;
    private String statusMessage;

    private final FactoryInstrument2RecordPage page;

    /**
     * The serial is fixed for the life of this composite and shown as a read-only label; the
     * record type is the only field chosen here.
     */
    public FactoryAddInstrumentRecordComposite(FactoryInstrument2RecordPage page, String serial, Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(2, false));

        // setup composite
        GridData displayCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        this.setLayoutData(displayCompositeGD);

        // title
        this.setText(NEWINSTRUMENT);

        this.page = page;

        instrument = new SFInstrument();
        instrument.setSerialNumber(serial);

        // create widgets
        createLoggerDetailsDisplay(this);
        createButtonGroup(this);
    }

    @Override
    protected void checkSubclass() {
        // Make this class subclassable
    }

    private void createButtonGroup(Composite parent) {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(6, false);
        layout.marginWidth = 0;
        buttonComposite.setLayout(layout);
        GridData buttonCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        buttonComposite.setLayoutData(buttonCompositeGD);

        // Add record button:
        addRecordButton = new Button(buttonComposite, SWT.PUSH);
        addRecordButton.setText("Add record");
        addRecordButton.addSelectionListener(updateInstrument2RecordListener);

        // set status of buttons
        updateButtonStatus();
    }

    private void createLoggerDetailsDisplay(Composite parent) {
        settingsComp = new Group(parent, SWT.NONE);
        GridLayout modelGroupGL = new GridLayout();
        modelGroupGL.makeColumnsEqualWidth = false;
        modelGroupGL.numColumns = 2;
        modelGroupGL.verticalSpacing = 1;
        modelGroupGL.marginHeight = 2;
        modelGroupGL.marginWidth = 0;
        settingsComp.setLayout(modelGroupGL);
        GridData modelGroupGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        settingsComp.setLayoutData(modelGroupGD);
        settingsComp.setText(SETTINGS_GROUP_HEADING_LABEL);

        // Serial number:
        Label serialNumberLabel = new Label(settingsComp, SWT.NONE);
        serialNumberLabel.setText("Serial:");
        Label serialNumberTextBox  = new Label(settingsComp, SWT.NONE);
        serialNumberTextBox.setText(instrument.getSerialNumber());

        // Record Type Combo:
        Label recordTypeLabel = new Label(settingsComp, SWT.NONE);
        recordTypeLabel.setText("Record type:");
        recordTypeCombo = new Combo (settingsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
        populateRecordTypeCombo();
        recordTypeCombo.addSelectionListener(recordTypeComboListener);

        // Model:
        Label modelLabel = new Label(settingsComp, SWT.NONE);
        modelLabel.setText("Model:");
        modelName = new Label(settingsComp, SWT.NONE);

        // Part number:
        Label partNumberLabel = new Label(settingsComp, SWT.NONE);
        partNumberLabel.setText("Part #:");
        partNumber = new Label(settingsComp, SWT.NONE);
    }

    /*
     * Populates the combo box of valid Recordtypes for a new Instrument2 part creation
     */
    private void populateRecordTypeCombo() {
        // Add the items to the dropdown box:
        for (String key : SalesforceManager.getInstrument2RecordTypeIds().keySet()) {
            recordTypeCombo.add(key);
        }
        // Preselects the last key in the map's iteration order, so the default record type depends
        // on that map's ordering.
        recordTypeCombo.select(recordTypeCombo.getItemCount()-1);

        // The selection index is the last item, so an empty record-type map gives -1 and getItem
        // throws; the map must hold at least one entry before this composite is built.
        instrument.setRecordTypeID(SalesforceManager.getInstrument2RecordTypeIds().get(recordTypeCombo.getItem(recordTypeCombo.getSelectionIndex())));
    }

    /**
     * Starts creating the record in Salesforce when the add record button is pressed
     */
    private class CreateInstrument2RecordListener extends SelectionAdapter {
        @Override
        public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
            page.updateStatusMessage("Updating record...");
            // The button is disabled while the create call runs, so repeated clicks cannot
            // issue more than one create call for the same serial.
            addRecordButton.setEnabled(false);
            new SFCreateInstrument2RecordThread().start();
        }
    }

    private class RecordTypeComboListener extends SelectionAdapter {
        @Override
        public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
            // Keeps the instrument's record type ID in step with the combo; the combo is
            // read-only, so the selected text is always one of the map keys.
            instrument.setRecordTypeID(SalesforceManager.getInstrument2RecordTypeIds().get(recordTypeCombo.getItem(recordTypeCombo.getSelectionIndex())));
        }
    }

    /**
     * Creates the instrument record in Salesforce and retrieves its description
     */
    private class SFCreateInstrument2RecordThread extends Thread {
        private final Logger LOG = Logger.getLogger(SFCreateInstrument2RecordThread.class);

        @Override
        public void run() {
            // Runs off the UI thread so the Salesforce calls do not block the display; no widget
            // may be touched here.
            boolean created = false;
            try {
                SalesforceManager.createInstrument(instrument);
                created = true;
                // The field is replaced with the record read back by serial number, so the page
                // receives the stored description rather than the locally built object.
                instrument = SalesforceManager.getSFDescription(instrument.getSerialNumber());
                statusMessage = "Updated part #";
            } catch (SalesforceException e) {
                LOG.error(e.getMessage());
                statusMessage = e.getMessage();
                final String message = statusMessage;
                // Once the record is created a second click would duplicate it, so the button stays off.
                final boolean retry = !created;
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                    page.updateStatusMessage(message);
                    if (retry && !addRecordButton.isDisposed()) {
                        addRecordButton.setEnabled(true);
                    }
                });
                return;
            }
            // Runs after success only, so the page is refreshed and the edit group is created
            // for the stored record; on failure only the status message is shown.
            updateUI();
        }

        /**
         * Updates the UI after the thread has done its work
         */
        private void updateUI() {
            // Widget and page updates must run on the display thread, hence asyncExec instead of
            // calling the page directly from this worker thread.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                page.updateStatusMessage(statusMessage);
                page.updateInstrument(instrument);
                page.createEditGroup();
            });
        }
    }

    /**
     * Enables the add record button
     */
    private void updateButtonStatus() {
        addRecordButton.setEnabled(true);
    }
}
