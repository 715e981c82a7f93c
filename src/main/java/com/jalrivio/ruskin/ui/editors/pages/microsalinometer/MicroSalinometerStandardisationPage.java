/*
 * Builds a form page that shows a live conductivity ratio and walks the operator through a
 * one-point or two-point standardisation checklist, keeping progress in the shared ClientMSModel.
 * createFormContent lays out the read-out, the radio-button group with its instruction rows and a
 * restart button, then starts a background thread that polls the model's ratio each second and
 * posts the text to the UI thread. Each instruction row is a composite holding a check box, and
 * the parallel arrays instructionObjects and checkBoxs map a row index to its widgets. Ticking a
 * box runs a step listener that may capture a reading or store the k15 value, disables that row,
 * enables the next, and writes the started flag, step index and mode back to the model. populate()
 * rebuilds the enabled and ticked state from those model values, so the page can be rebuilt
 * mid-run and resume at the same step.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * 
 * Shows a ratio, a one / two point standardisation radio button, a 
 * standard instructions list, and a restart button.
 *
 */
public class MicroSalinometerStandardisationPage extends RBRInstrumentFormPage implements IPropertyChangeListener {
   
    private static final Logger LOG = Logger.getLogger( MicroSalinometerStandardisationPage.class );
    /**
     * System colours belong to the display and are not disposed by the caller; this one is fetched
     * when the class loads, so a default Display must already exist at that point.
     */
    private static Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    /**
     * Five decimal places; with Locale.ENGLISH in the update thread a ratio of 1.234567 is shown
     * as 1.23457, with a point as the decimal separator.
     */
    private static final String valueFormat5 = "%.5f";  //$NON-NLS-1$
    
    private final Font largeFont = FontConstants.getDefaultLargeFont();
    private final String RATIO_LABEL = Messages.MS310InformationPage_RATIO_LABEL; 
    private final String INSTRUCTION1 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION1; 
    private final String INSTRUCTION2 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION2; 
    private final String INSTRUCTION3 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION3; 
    private final String INSTRUCTION4 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION4; 
    private final String INSTRUCTION5 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION5; 
    private final String INSTRUCTION6 = Messages.MicroSalinometerStandardisationPage_INSTRUCTION6;
    
    
    private final String RESTART_BUTTON_LABEL = Messages.MicroSalinometerStandardisationPage_RESTART_BUTTON_LABEL;
    private final String ONE_POINT_STANDARDISATION_LABEL = Messages.MicroSalinometerStandardisationPage_ONE_POINT_STANDARDISATION_LABEL;
    private final String TWO_POINT_STANDARDISATION_LABEL = Messages.MicroSalinometerStandardisationPage_TWO_POINT_STANDARDISATION_LABEL;
    
    private Composite parent;
    private Label ratio;
    
    /**
     * Gates the white backgrounds on the checklist rows, labels and group: on Windows they are set
     * to white, elsewhere null keeps the platform default colour.
     */
    private boolean isWindows = RuntimeOptions.isWindows();
    
    private DisplayUpdateThread informationUpdateThread;
    private Composite readOut;
    
    /**
     * The one-point list skips INSTRUCTION2 and INSTRUCTION3, so the same step sits at different
     * indices in the two lists: the k15 step is index 2 here and index 4 in the two-point list,
     * and the listener wiring in the two create methods depends on these positions.
     */
    private final String[] onePointInstructions = 
        new String[] { INSTRUCTION1, INSTRUCTION4, INSTRUCTION5, INSTRUCTION6 };
    private final String[] twoPointInstructions = 
        new String[] { INSTRUCTION1, INSTRUCTION2, INSTRUCTION3, INSTRUCTION4, INSTRUCTION5, INSTRUCTION6 };
    /**
     * Parallel to checkBoxs: entry i is the composite for row i and holds checkBoxs[i]; both
     * arrays are replaced whenever the list is rebuilt, and their length is the current list's
     * step count.
     */
    private Composite [] instructionObjects;
    
    private Button [] checkBoxs;
    private Group standardisationSizeGroup;
    
    private Button onePoint;
    private Button twoPoint;
    
    /**
     * The container for the current instruction rows; RadioListener disposes it and a create
     * method replaces it, so after a switch it refers to the list for the selected radio button.
     */
    private Composite listComposite;
    
    /**
     * Only the k15 row creates this field, and each rebuild overwrites it with the new row's text
     * box, which K15StoreListener reads.
     */
    private Text k15TextBox;
    
    /**
     * Holds the state this page reads and writes: the started flag, the current step index, the
     * one-point flag, the captured readings and the k15 value.
     */
    private final ClientMSModel salInstrument;
    
    /**
     * One instance of each listener is shared by every row and every rebuild; each finds its row
     * by comparing the event widget, or its parent, with the current arrays.
     */
    private final SelectionListener checkBoxListener = new CheckBoxListener();
    private final SelectionListener radioListener = new RadioListener();
    private final SelectionListener zeroCaptureListener = new ZeroCaptureListener();
    private final SelectionListener k15StoreListener = new K15StoreListener();
    private final SelectionListener standardiseListener = new StandardiseListener();
    private final SelectionListener restartListener = new RestartListener();

    /**
     * Simple constructor for the standardisation page.
     * 
     * @param editor the form editor.
     * @param id the page id.
     * @param title the page title.
     * @param instrument the client instrument.
     */
    public MicroSalinometerStandardisationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
        super(editor, id, title, instrument);
        
        // Fetched once, so the listeners and the update thread all work on this same model object.
        salInstrument = instrument.getMicroSalinometer();
    }

    /**
     * Called by the framework to create the form content.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {

        // Get toolkits
        ScrolledForm form = managedForm.getForm();
        FormToolkit formToolkit = managedForm.getToolkit();
        
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Page widgets hang off this composite; the update thread checks it for disposal before
        // touching the ratio label.
        parent = formToolkit.createComposite(form.getBody());
        GridData parentGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(parentGD);
        GridLayout overallGridLayout = new GridLayout();
        overallGridLayout.makeColumnsEqualWidth = false;
        overallGridLayout.numColumns = 1;
        overallGridLayout.verticalSpacing = 5;
        overallGridLayout.marginHeight = 0;
        parent.setLayout(overallGridLayout);

        // The call order sets the on-screen order in the one-column layout: ratio read-out, then
        // the standardisation group, then the restart button. The group must be built before
        // anything calls populate(), since populate reads the radio buttons and row arrays it
        // creates.
        createReadOutSection();
        createStandardisationSizeSection();     

        createRestartSection();
        
        // The thread is created once per page object and started only when not already running, so
        // building the form content again while it runs does not start a second poller.
        if (this.informationUpdateThread == null) {
            this.informationUpdateThread = new DisplayUpdateThread();
        }
        if (!this.informationUpdateThread.isAlive()) {
            this.informationUpdateThread.start();
        }
    }
    
    /**
     * Creates the one point instruction list, including the text field for the k15.
     */
    private void createOnePointStandardisationListSection() {
        // Rows go into a two-column grid: column one holds the step number label, column two the
        // composite with the check box and, for the k15 step, a text box.
        this.listComposite = new Composite(this.standardisationSizeGroup, SWT.NONE);
        GridLayout listCompositeGL = new GridLayout();
        listCompositeGL.numColumns = 2;
        listCompositeGL.verticalSpacing = 2;
        this.listComposite.setLayout(listCompositeGL);
        // Spans both columns of the group so the list sits below the two radio buttons rather than
        // beside them.
        GridData listCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        this.listComposite.setLayoutData(listCompositeGD);  
        this.listComposite.setBackground(isWindows ? WHITE : null);
        
        this.instructionObjects = new Composite[onePointInstructions.length];
        this.checkBoxs = new Button[onePointInstructions.length];
        
        for (int i = 0; i < onePointInstructions.length; i++) {
            Label index = new Label(this.listComposite, SWT.NONE);
            // Numbers are one-based for display, so row index 0 is labelled 1.
            index.setText(Integer.toString(i + 1));
            index.setBackground(isWindows ? WHITE : null);
            Composite instruction = new Composite(this.listComposite, SWT.NONE);
            GridLayout instructionGL = new GridLayout();
            instructionGL.numColumns = 3;
            instructionGL.marginHeight = 0;
            instruction.setLayout(instructionGL);
            GridData instructionGD = new GridData(SWT.FILL, SWT.FILL, false, false);
            instruction.setLayoutData(instructionGD);
            instruction.setBackground(isWindows ? WHITE : null);
            Button checkBox = new Button(instruction, SWT.CHECK);
            checkBox.setText(onePointInstructions[i]);
            checkBox.setBackground(isWindows ? WHITE : null);
            // Only the first box starts enabled here; populate() then sets the enablement of every
            // row from the model.
            checkBox.setEnabled(i == 0);
            // Row 2 is the k15 step: its text box is pre-filled with the model's current new k
            // value, and ticking the box stores the parsed text.
            if (i == 2) { 
                this.k15TextBox = new Text(instruction, SWT.BORDER);
                this.k15TextBox.setText(Double.toString(this.salInstrument.getNewKValue()));
                checkBox.addSelectionListener(this.k15StoreListener);
            } else if (i == 3) {
                checkBox.addSelectionListener(this.standardiseListener);
            } else {
                checkBox.addSelectionListener(this.checkBoxListener);
            }
            this.instructionObjects[i] = instruction;
            this.checkBoxs[i] = checkBox;
        }
    }
    
    /**
     * Create the read out section
     */
    private void createReadOutSection() {
        // The read-out is white on every platform, unlike the checklist, which is only white on
        // Windows.
        this.readOut = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        
        this.readOut.setLayout(gridLayout);
        GridData gd_settingsComposite = new GridData(SWT.FILL, SWT.CENTER, false, false);
        this.readOut.setLayoutData(gd_settingsComposite);
        this.readOut.setBackground(WHITE);
    
        Label ratioLabel = new Label(this.readOut, SWT.NONE);
        ratioLabel.setText(RATIO_LABEL);
        ratioLabel.setBackground(WHITE);
        ratioLabel.setFont(this.largeFont);
        
        this.ratio = new Label(this.readOut, SWT.NONE);
        GridData ratio_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        this.ratio.setLayoutData(ratio_gd);
        // A dash is the placeholder until the update thread posts a number, and is shown again
        // whenever the computed ratio is null or NaN.
        this.ratio.setText("-"); //$NON-NLS-1$
        this.ratio.setBackground(WHITE);
        this.ratio.setFont(this.largeFont);
        
        // Reflow makes the scrolled form recompute its size after the new widgets are added.
        getManagedForm().getForm().reflow(true);
    }

    /**
     * Creates a restart button under the standardisation options.
     * Resets the standardisation progress on button press.
     */
    private void createRestartSection() {
        // Its listener only clears the started flag and calls populate(); the list type and any
        // entered k15 text are left as they are.
        Button restartButton = new Button(this.parent, SWT.PUSH);
        restartButton.setText(RESTART_BUTTON_LABEL);
        restartButton.addSelectionListener(this.restartListener);
    }

    /**
     * Creates the standardisation section with the two options on the left and
     * the instructions on the right.
     */
    private void createStandardisationSizeSection() {
        this.standardisationSizeGroup = new Group(this.parent, SWT.NONE);
        GridLayout standardisationSizeGroupGL = new GridLayout();
        standardisationSizeGroupGL.numColumns = 2;
        this.standardisationSizeGroup.setLayout(standardisationSizeGroupGL);
        GridData standardisationSizeGroupGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        this.standardisationSizeGroup.setLayoutData(standardisationSizeGroupGD);
        this.standardisationSizeGroup.setText("Standardisation"); //$NON-NLS-1$
        this.standardisationSizeGroup.setBackground(isWindows ? WHITE : null);
        
        // Both radios share radioListener, which rebuilds the checklist for whichever of them is
        // selected.
        this.onePoint = new Button(this.standardisationSizeGroup, SWT.RADIO);
        this.onePoint.setText(ONE_POINT_STANDARDISATION_LABEL);
        this.onePoint.addSelectionListener(radioListener);
        
        this.twoPoint = new Button(this.standardisationSizeGroup, SWT.RADIO);
        this.twoPoint.setText(TWO_POINT_STANDARDISATION_LABEL);
        this.twoPoint.addSelectionListener(radioListener);
        
        // A run already in progress in the model decides the list type and radio selection, so
        // reopening the page resumes in the same mode; with no run started, the one-point list is
        // the default.
        if (this.salInstrument.isStandarisationStarted()) {
            
            if (this.salInstrument.isSinglePointStandardisation()) {
                createOnePointStandardisationListSection();
                this.onePoint.setSelection(true);
                this.twoPoint.setSelection(false);
            } else {
                createTwoPointStandardisationListSection();
                this.onePoint.setSelection(false);
                this.twoPoint.setSelection(true);
            }
        } else {
            createOnePointStandardisationListSection();
            this.onePoint.setSelection(true);
            this.twoPoint.setSelection(false);
        }
        // Must follow list creation: populate() indexes instructionObjects and checkBoxs, which
        // only the create methods set.
        populate();
    }
    
    /**
     * Creates the two point instruction list, including the text field for the k15.
     */
    private void createTwoPointStandardisationListSection() {
        // Same layout as the one-point list, but with six rows and a zero-capture step.
        this.listComposite = new Composite(this.standardisationSizeGroup, SWT.NONE);
        GridLayout listCompositeGL = new GridLayout();
        listCompositeGL.numColumns = 2;
        listCompositeGL.verticalSpacing = 2;
        this.listComposite.setLayout(listCompositeGL);
        GridData listCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        this.listComposite.setLayoutData(listCompositeGD);  
        this.listComposite.setBackground(isWindows ? WHITE : null);
        
        this.instructionObjects = new Composite[twoPointInstructions.length];
        this.checkBoxs = new Button[twoPointInstructions.length];
        
        for (int i = 0; i < twoPointInstructions.length; i++) {
            Label index = new Label(this.listComposite, SWT.NONE);
            index.setText(Integer.toString(i + 1));
            index.setBackground(isWindows ? WHITE : null);
            Composite instruction = new Composite(this.listComposite, SWT.NONE);
            GridLayout instructionGL = new GridLayout();
            instructionGL.numColumns = 3;
            instructionGL.marginHeight = 0;
            instruction.setLayout(instructionGL);
            GridData instructionGD = new GridData(SWT.FILL, SWT.FILL, false, false);
            instruction.setLayoutData(instructionGD);
            instruction.setBackground(isWindows ? WHITE : null);
            // No box is disabled at creation here; populate() decides which row is enabled.
            Button checkBox = new Button(instruction, SWT.CHECK);
            checkBox.setText(twoPointInstructions[i]);
            checkBox.setBackground(isWindows ? WHITE : null);
            // Row 2 captures the zero sample reading, row 4 stores k15 from its text box, row 5
            // standardises; rows 0, 1 and 3 only advance the step.
            if (i == 2) {
                checkBox.addSelectionListener(this.zeroCaptureListener);
            } else if (i == 4) {
                this.k15TextBox = new Text(instruction, SWT.BORDER);
                this.k15TextBox.setText(Double.toString(this.salInstrument.getNewKValue()));
                checkBox.addSelectionListener(this.k15StoreListener);
            } else if (i == 5){
                checkBox.addSelectionListener(this.standardiseListener);
            } else {
                checkBox.addSelectionListener(this.checkBoxListener);
            }
            this.instructionObjects[i] = instruction;
            this.checkBoxs[i] = checkBox;
        }
    }

    
    /**
     * Dispose a control.
     * @param control the control to dispose of.
     */
    @SuppressWarnings( "nls" )
    private void disposeControl(Control control) {
        // Walks the tree depth-first, disposing each descendant before its container and the
        // container last.
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                disposeControl(child);
            }
            control.dispose();
        } else {
            control.dispose();
        }
    }

    /**
     * Restores the checklist and radio state from the model. Example: started with step index 2
     * gives rows 0 and 1 ticked, only row 2 enabled and only the radio for the model's mode
     * enabled; not started gives every box unticked, only row 0 enabled and both radios enabled.
     */
    @Override
    protected void populate() {
        if (this.salInstrument.isStandarisationStarted()) {
            this.onePoint.setEnabled(this.salInstrument.isSinglePointStandardisation());
            this.twoPoint.setEnabled(!this.salInstrument.isSinglePointStandardisation());
        } else {
            this.onePoint.setEnabled(true);
            this.twoPoint.setEnabled(true);
        }
        for (int i = 0; i < this.instructionObjects.length; i++) {
            if (this.salInstrument.isStandarisationStarted()) { 
                // Only the row at the model's step index is enabled, so the operator can act on
                // just the current step.
                setControlEnablement(this.instructionObjects[i], this.salInstrument.getInstructionIndex() == i);
                // Rows before the step index are ticked to mark completed steps.
                if (i < this.salInstrument.getInstructionIndex()) {
                    this.checkBoxs[i].setSelection(true);
                }
            } else {
                // With no run in progress only the first row is enabled and every box is cleared.
                setControlEnablement(this.instructionObjects[i], i <= 0);
                this.checkBoxs[i].setSelection(false);
            }
        }
    }
    
    /**
     * Not used on this page.
     * 
     * @param event the property change event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // NO OP
    }
        
    /**
     * To update the page, not used, all update done in the information update thread.
     */
    @Override
    protected void update() {
        //NO OP
    }
    
    /**
     * Simple thread for updating the ratio display once a second. 
     */
    class DisplayUpdateThread extends Thread 
    {
        /**
         * Written by this background thread and read inside the posted UI task when that task
         * runs, so the label shows the value current at that moment, which may be newer than the
         * one computed in the same loop pass.
         */
        private Double ratioValue = null;
        /**
         * Computes the conductivity ratio and shows it in the UI until the threads are stopped.
         */
        @Override
        public void run() {
            // Loops until runthreads is cleared or the default display is disposed, taking one
            // reading per pass.
            while (runthreads && !Display.getDefault().isDisposed()) {
                // The ratio is computed off the UI thread; only the label update is posted to the
                // display.
                this.ratioValue = salInstrument.computeCondRatio();
                
                // asyncExec queues the update on the UI thread without waiting, since SWT widgets
                // may only be touched from that thread.
                Display.getDefault().asyncExec(() -> {
                    // The page may be closed between the post and the run, so a missing or
                    // disposed composite makes the task do nothing.
                    if (parent == null || parent.isDisposed() 
                        || readOut == null || readOut.isDisposed()) {
                        return;
                    }
                    if (ratioValue != null && !ratioValue.isNaN()) {
                        ratio.setText(String.format(Locale.ENGLISH, valueFormat5, this.ratioValue));
                    } else {
                        ratio.setText("-"); //$NON-NLS-1$
                    } 
                });
                
                // One-second pause between readings; an interrupt is logged and the loop goes on
                // to the next pass.
                try {
                    final int MILLIS = 1000;
                    sleep(MILLIS);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted InformationUpdateThread"); //$NON-NLS-1$
                }
            }
        }
    }
    
    /**
     * Recursively applies the same state to each descendant, then to the control itself, so a
     * row's check box and text box follow the row.
     */
    private void setControlEnablement(final Control control, final Boolean enable) {
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setControlEnablement(child, enable);
            }
            control.setEnabled(enable);
        } else {
            control.setEnabled(enable);
        }
    }
    
    /**
     *  Truncates double value to # places of precision.
     *  
     *  @param value the double to be truncated.
     *  @param places the number of places required.
     *  @return the truncated value.
     */
    private Double truncate(double value, int places) {
        // Drops digits rather than rounding: with places 1, 21.37 becomes floor(213.7) / 10 = 213
        // / 10 = 21.3.
        double multiplier = Math.pow(10, places);
        return Math.floor(multiplier * value) / multiplier;
   }
    
    /**
     * Listener for each of the check boxes.
     * Disables the check box and enables the next instruction step.
     *
     */
    private class CheckBoxListener extends SelectionAdapter {

        /**
         * Finds the ticked box by identity in checkBoxs, then locks that row and opens the next.
         * Example: ticking row 0 stores step index 1 in the model, so a later populate() enables
         * row 1.
         */
        @Override
        public void widgetSelected(SelectionEvent ev) {
            for (int i = 0; i < MicroSalinometerStandardisationPage.this.checkBoxs.length; i++) {
                if (ev.widget.equals(MicroSalinometerStandardisationPage.this.checkBoxs[i])) {
                    MicroSalinometerStandardisationPage.this.checkBoxs[i].setEnabled(false);
                    setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i], false);
                    // The last row has no successor, so the bound check keeps i + 1 within the
                    // arrays.
                    if (i < MicroSalinometerStandardisationPage.this.checkBoxs.length - 1) {
                    
                        setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i + 1], true);
                    }
                    
                    // Each tick writes the mode from the radio selection to the model, then
                    // disables the radio not chosen, so the mode cannot change until a restart
                    // re-enables both.
                    MicroSalinometerStandardisationPage.this.salInstrument.setIsStandardisationStarted(true);
                    MicroSalinometerStandardisationPage.this.salInstrument.setInstructionIndex(i + 1);
                    MicroSalinometerStandardisationPage.this.salInstrument.setIsSinglePointStandardisation(
                        MicroSalinometerStandardisationPage.this.onePoint.getSelection());
                    MicroSalinometerStandardisationPage.this.onePoint.setEnabled(
                        MicroSalinometerStandardisationPage.this.salInstrument.isSinglePointStandardisation());
                    MicroSalinometerStandardisationPage.this.twoPoint.setEnabled(
                        !MicroSalinometerStandardisationPage.this.salInstrument.isSinglePointStandardisation());
  
                    break;
                }
            }
        }
    }
    
    /**
     * Listener for the two different types of standardisation.
     * Re-draws instruction list to accomadate for the new point selection.
     *
     */
    private class RadioListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            // The old rows are discarded and rebuilt from scratch because the two lists differ in
            // length and in which rows carry listeners and the text box.
            disposeControl(MicroSalinometerStandardisationPage.this.listComposite);
            if (MicroSalinometerStandardisationPage.this.onePoint.getSelection()) {
                createOnePointStandardisationListSection();
            } else {
                createTwoPointStandardisationListSection();
            }
            // populate() reapplies the model state to the new rows; when no run has started this
            // leaves only row 0 enabled.
            populate();
            // The group and parent must be laid out again for the new rows to get sizes and
            // positions; redraw then repaints the area.
            MicroSalinometerStandardisationPage.this.standardisationSizeGroup.layout();
            MicroSalinometerStandardisationPage.this.parent.layout();
            MicroSalinometerStandardisationPage.this.parent.redraw();
        }
    }
    
    /**
     * Listener for storing the physical sample conductivity value at zero.
     * 
     * Disables current field and moves to next step.
     */
    private class ZeroCaptureListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            // Takes the raw sample conductivity at the moment of the tick as the zero reading,
            // before the step advances.
            MicroSalinometerStandardisationPage.this.salInstrument.setNewVSample0(
                MicroSalinometerStandardisationPage.this.salInstrument.getRawSampleConductivity());
            for (int i = 0; i < MicroSalinometerStandardisationPage.this.instructionObjects.length; i++) {
                // The row is found through the check box's parent composite; the cast assumes the
                // event comes from a Button.
                if (((Button) ev.widget).getParent().equals(MicroSalinometerStandardisationPage.this.instructionObjects[i])) {
                    MicroSalinometerStandardisationPage.this.checkBoxs[i].setSelection(true);
                    MicroSalinometerStandardisationPage.this.checkBoxs[i].setEnabled(false);
                    setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i], false);
                    if (i < MicroSalinometerStandardisationPage.this.instructionObjects.length - 1) {
                        setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i + 1], true);
                    }

                    // Records the same model state as CheckBoxListener but leaves the radio
                    // buttons' enablement as it was.
                    MicroSalinometerStandardisationPage.this.salInstrument.setIsStandardisationStarted(true);
                    MicroSalinometerStandardisationPage.this.salInstrument.setInstructionIndex(i + 1);
                    MicroSalinometerStandardisationPage.this.salInstrument.setIsSinglePointStandardisation(
                        MicroSalinometerStandardisationPage.this.onePoint.getSelection());
                    break;
                }
            }
        }
    } 

    /**
     * Listener for storing the k15 value entered in the text field.
     * 
     * Disables current field and moves to the next check box step.
     */
    private class K15StoreListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            // The text is parsed before the step advances. Non-numeric or empty text leaves the
            // box unticked, and the step stays where it was.
            final double k15;
            try {
                k15 = Double.parseDouble(MicroSalinometerStandardisationPage.this.k15TextBox.getText());
            } catch (NumberFormatException e) {
                ((Button) ev.widget).setSelection(false);
                return;
            }
            // Stored in the model as the new k value only after a successful parse; the step then
            // advances the same way as in the other listeners.
            MicroSalinometerStandardisationPage.this.salInstrument.setNewKvalue(k15);
            for (int i = 0; i < MicroSalinometerStandardisationPage.this.instructionObjects.length; i++) {
                if (((Button) ev.widget).getParent().equals(MicroSalinometerStandardisationPage.this.instructionObjects[i])) {
                    MicroSalinometerStandardisationPage.this.checkBoxs[i].setSelection(true);
                    MicroSalinometerStandardisationPage.this.checkBoxs[i].setEnabled(false);
                    setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i], false);
                    if (i < MicroSalinometerStandardisationPage.this.instructionObjects.length - 1) {
                        setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i + 1], true);
                    }

                    MicroSalinometerStandardisationPage.this.salInstrument.setIsStandardisationStarted(true);
                    MicroSalinometerStandardisationPage.this.salInstrument.setInstructionIndex(i + 1);
                    MicroSalinometerStandardisationPage.this.salInstrument.setIsSinglePointStandardisation(
                        MicroSalinometerStandardisationPage.this.onePoint.getSelection());
                    break;
                }
            }
        }
    } 
    
    /**
     * Listener for standardising the sample.
     * Ran typically on last step of standardisation process.
     * 
     * Reset standardisation numbers, re-enable check boxes. Return to information page.
     */
    private class StandardiseListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {

            // Captures the second sample reading and the standard reading at the time of the final
            // tick, with the temperature cut to one decimal place, so 21.37 is stored as 21.3.
            MicroSalinometerStandardisationPage.this.salInstrument.setNewVSample1(
                MicroSalinometerStandardisationPage.this.salInstrument.getRawSampleConductivity());
            MicroSalinometerStandardisationPage.this.salInstrument.setNewVStandard1(
                MicroSalinometerStandardisationPage.this.salInstrument.getRawStandardConductivity());
            final int ONE_DP = 1;
            MicroSalinometerStandardisationPage.this.salInstrument.setNewReferenceTemperature(
                truncate(MicroSalinometerStandardisationPage.this.salInstrument.getTemperatureValue(), ONE_DP));
            
            // The displayed values are then reset: salinity to 35.0, temperature to 15.0, and both
            // conductivities and the salinity standard deviation to zero.
            final double STOP_AT = 35.0;
            MicroSalinometerStandardisationPage.this.salInstrument.setSalinityValue(STOP_AT);
            final double CONSTANT_READING_TEMP = 15.0;
            MicroSalinometerStandardisationPage.this.salInstrument.setTemperatureValue(CONSTANT_READING_TEMP);

            MicroSalinometerStandardisationPage.this.salInstrument.setSampleConductivity(0.0);
            MicroSalinometerStandardisationPage.this.salInstrument.setStandardConductivity(0.0);
            MicroSalinometerStandardisationPage.this.salInstrument.setStandardDeviationOfSalinity(0.0);

            // The new calibration is only stored when the model has a file path; with none, the
            // store call is skipped.
            if (MicroSalinometerStandardisationPage.this.salInstrument.getFilePath() != null) {
                MicroSalinometerStandardisationPage.this.salInstrument.storeNewMS310Calibration();
            }
            // Resets the checklist for the next run. Tracing a four-row list: row 0 is enabled and
            // unticked; the loop disables row 1 and enables row 2, then disables row 2 and enables
            // row 3, then disables row 3, so only row 0 ends enabled and every box is unticked.
            MicroSalinometerStandardisationPage.this.checkBoxs[0].setSelection(false);
            MicroSalinometerStandardisationPage.this.checkBoxs[0].setEnabled(true);
            setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[0], true);
            for (int i = 1; i < MicroSalinometerStandardisationPage.this.instructionObjects.length; i++) {
                MicroSalinometerStandardisationPage.this.checkBoxs[i].setSelection(false);
                setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i], false);
                if (i < MicroSalinometerStandardisationPage.this.instructionObjects.length - 1) {
                    setControlEnablement(MicroSalinometerStandardisationPage.this.instructionObjects[i + 1], true);
                }
            }

            // Clearing the started flag makes a later populate() treat the page as fresh, enabling
            // both radios and only row 0.
            MicroSalinometerStandardisationPage.this.salInstrument.setIsStandardisationStarted(false);;
                
            // The active workbench part is cast to PropertiesEditor to switch to the page with id
            // Information, so the editor hosting this page must be the active part and a
            // PropertiesEditor.
            IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(
                IPartService.class).getActivePart();
            ((PropertiesEditor) part).setActivePage("Information");
            // Logging starts only after the calibration has been stored and the page switched.
            MicroSalinometerStandardisationPage.this.salInstrument.startMS310Logging();
        }
    } 
    
    /**
     * Listener for resetting standardisation flags.
     *
     */
    private class RestartListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            // Only the started flag is cleared; the step index and captured values stay in the
            // model, and populate() ignores the index while no run is started.
            MicroSalinometerStandardisationPage.this.salInstrument.setIsStandardisationStarted(false);
            populate();
        }
    }
}
