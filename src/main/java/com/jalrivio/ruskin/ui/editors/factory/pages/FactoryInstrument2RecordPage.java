package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class FactoryInstrument2RecordPage extends FormPage {

    private static Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    private static String SERIAL = "Serial";
    private static String SEARCH = "Search";
    private static String SEARCHGROUP = "Search for instrument record";
    private static String MESSAGE = "Enter a serial number...";

    private Display display;
    private Composite parent;
    private Composite main;
    private final Instrument2RecordSearchListener instrument2RecordSearchListener = new Instrument2RecordSearchListener();
    private SFInstrument instrument;
    private SFCalibration[] calibrations;
    private Text serialNumberTextBox;
    private Label statusMessageLabel;
    private Button searchRecordButton;
    private String statusMessage = MESSAGE;
    private String searchedSerialNumber = "";



    public FactoryInstrument2RecordPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    /**
     * disposeControls
     * @param control A control to dispose
     *
     * Disposes a control, composite, or iterates over composite children and disposes those
     */
    private void disposeControls(Control control) {
        // Children are disposed before their parent; a null or already disposed control is
        // skipped, so calling this twice does nothing.
        if ((control != null) && !control.isDisposed()) {
            if (control instanceof Composite) {
                for (Control child : ((Composite) control).getChildren()) {
                    disposeControls(child);
                }
            }
            control.dispose();
        }
    }

    /**
     * createDisplayComposite
     *
     * Creates a new composite to hold all other content in the editor which is added to the scroll form
     * Also disposes of the previous composite
     */
    private void createDisplayComposite() {
        // On the first search main is null, so there is nothing to dispose yet.
        if (main != null) {
            disposeControls(main);
        }
        // main is always created under parent, so createFormContent must have run first.
        main = new Composite(parent, SWT.NONE);
        main.setLayout(new GridLayout(1, false));
        GridData mainGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        main.setLayoutData(mainGD);
        main.setVisible(true);
        main.setBackground(WHITE);
    }

    /**
     * layout
     *
     * Executes the reflow to have added content appear directly
     */
    public void layout() {
        // Passing true flushes cached sizes, so the newly created composite gets laid out and
        // appears at once.
        parent.layout(true);
    }

    /**
     * createEditGroup
     *
     * Displays widgets for an instrument that exists and was retrieved from Salesforce. Allows users to update
     * the record.
     */
    public void createEditGroup() {
        createDisplayComposite();
        new FactoryUpdateInstrumentRecordComposite(this, instrument, calibrations, main, SWT.NONE);
        layout();
    }

    /**
     * createNewGroup
     *
     * Displays widgets for an instrument that does not exist and offers users the ability to create it in Salesforce.
     */
    public void createNewGroup() {
        createDisplayComposite();
        new FactoryAddInstrumentRecordComposite(this, searchedSerialNumber, main, SWT.NONE);
        layout();
    }

    /**
     * createFormContent
     *
     * Sets up the form body and parent composite, then creates the widget group that allows users to
     * search for a serial number in Salesforce.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        // The display is kept so the search thread can post UI updates back to it.
        display = PlatformUI.getWorkbench().getDisplay();

        // Intialize layout for the form
        form.getBody().setLayout(new GridLayout(1, true));
        form.getBody().setLayoutData(new GridData());

        // Initialize a parent composite
        parent = new Composite(form.getBody(), SWT.NONE);
        parent.setLayout(new GridLayout(1, true));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(data);
        parent.setBackground(WHITE);

        // Create and render the widget search group
        createSearchGroup();
    }

    // Creates a composite with a textbox, search button, and status label
    private void createSearchGroup() {
        Group searchGroup = new Group(parent, SWT.NONE);
        searchGroup.setLayout(new GridLayout(3, false));
        GridData searchGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        searchGroup.setLayoutData(searchGroupGD);
        searchGroup.setText(SEARCHGROUP);

        Label serialNumberLabel = new Label(searchGroup, SWT.NONE);
        serialNumberLabel.setText(SERIAL);

        serialNumberTextBox = new Text(searchGroup, SWT.BORDER);
        GridData serialNumberTextBoxGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        serialNumberTextBoxGD.widthHint = 80; // Text needs to be wider than default size
        serialNumberTextBox.setLayoutData(serialNumberTextBoxGD);
        // Return in the text box runs the same steps as the Search button listener below; keep the
        // two in step.
        serialNumberTextBox.addListener(SWT.Traverse, (SafeSwtEventListener) event -> {
            if (event.detail == SWT.TRAVERSE_RETURN && searchRecordButton.isEnabled()) {
                searchedSerialNumber = serialNumberTextBox.getText();
                // Disabling the button blocks a second search, by click or by Return, until
                // updateUI re-enables it.
                searchRecordButton.setEnabled(false);
                statusMessageLabel.setText("Searching for instrument record...");
                new SearchSFThread().start();
            }
        });

        searchRecordButton = new Button(searchGroup, SWT.PUSH);
        searchRecordButton.setText(SEARCH);
        searchRecordButton.addSelectionListener(instrument2RecordSearchListener);

        statusMessageLabel = new Label(searchGroup, SWT.NONE);
        GridData statusMessageGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        statusMessageLabel.setLayoutData(statusMessageGD);
        // statusMessage starts as the prompt text, so the label opens with that hint before any
        // search.
        statusMessageLabel.setText(statusMessage);
    }

    /*
        Stores search textbox value and searches SF in a new thread.  UI updated once search
        is complete.
    */
    private class Instrument2RecordSearchListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            searchedSerialNumber = serialNumberTextBox.getText();
            searchRecordButton.setEnabled(false);
            statusMessageLabel.setText("Searching for instrument record...");
            new SearchSFThread().start();
        }
    }

    /*
        Updates values of instrument and Calibrations through a call to SalesForce
     */
    private class SearchSFThread extends Thread {
        /**
         * One logger per thread instance, since each search creates a new SearchSFThread.
         */
        private final Logger LOG = Logger.getLogger(SearchSFThread.class);

        @Override
        public void run() {
            boolean instrumentExists = false;
            boolean readFailed = false;

            // Query SalesForce for a serial number
            try {
                // searchedSerialNumber is read here off the UI thread; it was set on the UI thread
                // just before start(), so this search sees that value.
                instrumentExists = SalesforceManager.instrumentExists(searchedSerialNumber);
                if (instrumentExists) {
                    // statusMessage is written here and read later in the asyncExec lambda, so the
                    // label shows the outcome of this search.
                    statusMessage = "Found instrument record";
                    instrument = SalesforceManager.getSFDescription(searchedSerialNumber);
                    List<SFCalibration> calibrationList = SalesforceManager.retrieveApprovedCalibrations(searchedSerialNumber);
                    // The array is sized from the list, so an empty list of approved calibrations
                    // gives a zero-length array rather than null.
                    calibrations = calibrationList.toArray(new SFCalibration[calibrationList.size()]);
                } else {
                    statusMessage = "Instrument does not exist in Salesforce...fill the widgets to create it";
                    // A blank SFInstrument replaces any record from an earlier search, so the add
                    // view does not inherit old values.
                    instrument = new SFInstrument();
                    // A record made from the add view has no approved calibrations yet.
                    calibrations = new SFCalibration[0];
                }
            } catch (SalesforceException e1) {
                // A record that exists but could not be read gets neither the edit nor the add view.
                readFailed = instrumentExists;
                LOG.error(e1.getMessage());
                statusMessage = e1.getMessage();
            }
            // Always reached, even after a SalesforceException, so the search button is re-enabled
            // and the error text shown; exists stays false on failure, so the add-record view is
            // built.
            updateUI(instrumentExists, readFailed);
        }
        private void updateUI(boolean exists, boolean readFailed) {
            // This runs on a worker thread, so widget access has to be posted to the UI thread;
            // asyncExec returns at once and the lambda runs later on the display thread.
            display.asyncExec(() -> {
                searchRecordButton.setEnabled(true);
                statusMessageLabel.setText(statusMessage); // Show results
                if (readFailed) {
                    createDisplayComposite();
                    layout();
                } else if (exists) {
                    // Both branches replace main with a fresh composite, so a second search
                    // discards the previous edit or add view.
                    createEditGroup();
                } else {
                    createNewGroup();
                }
            });
        }
    }

    // Setter for instrument used by other editors
    public void updateInstrument(SFInstrument instrument) { this.instrument = instrument; }

   // Updates status bar message fields from other editors
    public void updateStatusMessage(String message) {
        // Must be called on the UI thread, after createFormContent has created the label.
        statusMessageLabel.setText(message);
    }

}
