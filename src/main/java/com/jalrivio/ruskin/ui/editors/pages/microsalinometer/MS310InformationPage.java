/*
 * Shows a microsalinometer on an Eclipse form page, either as an initialization progress bar or as
 * a live salinity, deviation, temperature and ratio readout with sample-file controls, plus pump
 * controls when the instrument is on a network. createFormContent builds the first section and
 * starts InformationUpdateThread, which polls the instrument each second and posts label updates
 * to the UI thread. update posts updateUI, which swaps sections as initialization progress crosses
 * 100 and keeps the labels and pump controls in step with the instrument and RBRPreferences. Pump
 * settings are saved per serial ID in RBRPreferences and copied into fields. Text listeners are
 * detached whenever code itself rewrites the timer fields.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

@SuppressWarnings("restriction")
public class MS310InformationPage extends RBRInstrumentFormPage implements IPropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(MS310InformationPage.class);

    /**
     * Placeholder written to a value label whenever its reading is null or NaN, and also the
     * initial text of each value label before the first poll arrives.
     */
    private static final String DASH = "-              "; //$NON-NLS-1$
    /**
     * Five decimals for standard deviation and ratio, four for salinity and temperature; e.g.
     * 35.12345678 with the four-place format gives "35.1235", always with a dot because the calls
     * pass Locale.ENGLISH.
     */
    private static final String valueFormat5 = "%.5f"; //$NON-NLS-1$
    private static final String valueFormat4 = "%.4f"; //$NON-NLS-1$

    /**
     * Display pattern for the repeat-interval date-time widget of the automatic pump group.
     */
    static final String simpletimeformat = "hh:mm:ss"; //$NON-NLS-1$
    private static final String MANUAL_DISCONNECT = Messages.InstrumentInformationPage_MANUAL_DISCONNECT;
    private static final String MANUAL_DISCONNECT_TOOLTIP = Messages.InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;

    private static final String PRACTICAL_SALINITY_LABEL = Messages.MS310InformationPage_PRACTICAL_SALINITY_LABEL;
    private static final String REFERECE_SALINITY_LABEL = Messages.MS310InformationPage_REFERENCE_SALINITY_LABEL;
    private static final String ABSOLUTE_SALINITY_LABEL = Messages.MS310InformationPage_ABSOLUTE_SALINITY_LABEL;
    private static final String STD_DEVIATION = Messages.MS310InformationPage_STD_DEVIATION;
    private static final String RATIO_LABEL = Messages.MS310InformationPage_RATIO_LABEL;
    private static final String SAVE_FILE_STOP_LABEL = Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL;
    private static final String SAVE_FILE_START_LABEL = Messages.MS310InformationPage_SAVE_FILE_START_LABEL;
    private static final String COMMENT_LABEL = Messages.MS310InformationPage_COMMENT_LABEL;

    private static final String TEMP_LABEL = Messages.MS310InformationPage_TEMP_LABEL;
    private static final String SAVE_NOW = Messages.MS310InformationPage_SAVE_NOW;
    private static final String MANUAL_STORE_BUTTON_LABEL = Messages.MS310InformationPage_MANUAL_STORE_BUTTON_LABEL;

    private static final String SOFTWARE_CONTROL_CHECK_BOX = Messages.MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;

    private static final String AUTOMATIC_PUMP_CONTROL_GROUP_LABEL = Messages.MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
    private static final String CYCLE_BUTTON_START = Messages.MS310InformationPage_CYCLE_BUTTON_START;
    private static final String CYCLE_BUTTON_STOP = Messages.MS310InformationPage_CYCLE_BUTTON_STOP;

    private static final String TIMED_GROUP_LABEL = Messages.MS310InformationPage_TIMED_GROUP_LABEL;
    private static final String FILL_BUTTON_LABEL = Messages.MS310InformationPage_FILL_BUTTON_LABEL;
    private static final String FLUSH_BUTTON_LABEL = Messages.MS310InformationPage_FLUSH_BUTTON_LABEL;
    private static final String STOP_BUTTON_LABEL = Messages.MS310InformationPage_STOP_BUTTON_LABEL;

    private static final String MANUAL_GROUP_LABEL = Messages.MS310InformationPage_MANUAL_GROUP_LABEL;

    private static final String MANUAL_SOFTWARE_BUTTON_TOOLTIP = Messages.MS310InformationPage_MANUAL_SOFTWARE_BUTTON_TOOLTIP;
    private static final String CYCLE_INTERVAL_BUTTON_TOOLTIP = Messages.MS310InformationPage_CYCLE_INTERVAL_BUTTON_TOOLTIP;
    private static final String INTERVAL_SELECTION_WIDGET_TOOLTIP = Messages.MS310InformationPage_INTERVAL_SELECTION_WIDGET_TOOLTIP;
    private static final String NUMBER_OF_CYCLES_SPINNER_TOOLTIP = Messages.MS310InformationPage_NUMBER_OF_CYCLES_SPINNER_TOOLTIP;
    private static final String CYCLE_START_STOP_TOOLTIP = Messages.MS310InformationPage_CYCLE_START_STOP_TOOLTIP;
    private static final String AUTO_FILL_BUTTON_TOOLTIP = Messages.MS310InformationPage_AUTO_FILL_BUTTON_TOOLTIP;
    private static final String AUTO_FILL_TIME_SELECTION_TOOLTIP = Messages.MS310InformationPage_AUTO_FILL_TIME_SELECTION_TOOLTIP;
    private static final String AUTO_FLUSH_BUTTON_TOOLTIP = Messages.MS310InformationPage_AUTO_FLUSH_BUTTON_TOOLTIP;
    private static final String MANUAL_FILL_BUTTON_TOOLTIP = Messages.MS310InformationPage_MANUAL_FILL_BUTTON_TOOLTIP;
    private static final String MANUAL_FLUSH_BUTTON_TOOLTIP = Messages.MS310InformationPage_MANUAL_FLUSH_BUTTON_TOOLTIP;
    private static final String AUTO_FLUSH_TIME_SELECTION_TOOLTIP = Messages.MS310InformationPage_AUTO_FLUSH_TIME_SELECTION_TOOLTIP;

    /**
     * Fetched once when the class loads and shared by every readout label of every page instance.
     */
    private static final Font largeFont = FontConstants.getDefaultLargeFont();

    private Composite main;
    private Composite readOut;
    private Composite progressComp;
    private Composite pumpGroup;
    private Label salinityLabel;
    private Label salinity;
    private Label stdLabel;
    private Label std;
    private Label temperatureLabel;
    private Label temperature;
    private Label ratioLabel;
    private Label ratio;

    private Label initializeLabel;
    private Label pumpStateLabel;

    private Button fillButton;
    private Button flushButton;
    private Button manualFillButton;
    private Button manualFlushButton;
    private Button cycleButton;
    private Button pumpControlSwitchToManualButton;

    Button flushSameLengthAsFillButton;

    Button fillBeforeFlushButton;

    Text fillTimerLengthText;
    Text flushTimerLengthText;

    Button intervalButton;
    CDateTime repeatIntervalDateTime;
    Label flushTimeLabel;
    Label fillFlushCyclesLabel;
    Label fillTimeLabel;
    Spinner numOfFillFlushCyclesSpinner;

    /**
     * Listener instances are kept in fields so the very same object can be removed and re-added
     * around programmatic text changes.
     */
    FlushSameLengthAsFillButtonListener flushSameLengthAsFillButtonListener = new FlushSameLengthAsFillButtonListener();

    MS310FillFlushTextListener ms310FillFlushTextListener = new MS310FillFlushTextListener();

    PumpSoftwareControlListener pumpSoftwareControlListener = new PumpSoftwareControlListener();

    private Button saveFileButton;
    private Text filePathText;
    private Label commentLabel;
    private Text commentText;
    private Button saveButton;
    private Button manualStoreButton;
    /**
     * Single instance so the start/stop toggle keeps one listener on the save-file button.
     */
    private final SaveFileListener saveFileListener = new SaveFileListener();

    private Composite fileComposite;
    /**
     * Set in createReadOutSection; decides whether the pump section is built and whether updateUI
     * touches any pump widget.
     */
    private boolean connectedViaNetwork = false;

    /**
     * Created lazily by createFormContent and reused, so rebuilding the form content does not
     * start a second poller.
     */
    private InformationUpdateThread informationUpdateThread;

    /**
     * Initialization percentage reported by the instrument; 100 or more selects the readout,
     * anything lower the progress bar.
     */
    private int progress = 0;
    private ProgressBar initializeprogressbar;
    /**
     * Pump settings loaded by getPumpDefaultsFromPreferences and then kept in step with the
     * widgets; all four are unboxed by the widget setup, so they must be loaded before the pump
     * section is built.
     */
    private Integer sampleFlushTime;
    private Integer sampleFillTime;
    private Integer cycles;
    /**
     * Interval in the units stored in preferences; the widget holds it multiplied by 1000, e.g. 90
     * becomes a selection of 90000.
     */
    private Integer interval;
    private boolean isIntervalEnabled = false;

    /**
     * Mirror of the software-control preference; updateUI compares it with the stored preference
     * to notice a change made elsewhere.
     */
    private boolean isPumpSoftwareControlled = false;
    /**
     * Mirror of the fill/flush-same preference, read in getPumpDefaultsFromPreferences to pick the
     * fallback flush time.
     */
    private boolean isFillAndFlushLengthsTheSame = true;

    /**
     * Used by updateUI as a one-shot latch: true once the idle control state has been applied,
     * false once the running state has been applied, so setStateOfPumpControls runs on the
     * transition and not on every tick.
     */
    private boolean lastSateWasRunning = false;

    /**
     * Obtained in the constructor, which waits until it is non-null, so every later method can use
     * it without a null check.
     */
    private ClientMSModel salInstrument;

    /**
     * Reacts to the flush-same-as-fill checkbox: disables the flush field and its label when
     * checked, saves the choice, and when checked copies the fill length into the flush field and
     * preferences.
     */
    public class FlushSameLengthAsFillButtonListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Detach the text listener while the flush length is changed from here
            flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
            // A programmatic setText would otherwise reach verifyText, whose key filter does not
            // accept a typed character here, and modifyText, which would save the value a second
            // time.
            flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

            flushTimerLengthText.setEnabled(!flushSameLengthAsFillButton.getSelection());
            flushTimeLabel.setEnabled(!flushSameLengthAsFillButton.getSelection());
            // Saved before the copy so the preference reflects the checkbox even if nothing else
            // changes.
            isFillAndFlushLengthsTheSame = flushSameLengthAsFillButton.getSelection();
            RBRPreferences.setMS310PumpFlushAndFillTheSame(instrument.getSerialID(), isFillAndFlushLengthsTheSame);
            if (isFillAndFlushLengthsTheSame)
            {
                // Copies the text, e.g. a fill of "20" makes the flush field "20" and stores 20 as
                // the flush time for this serial.
                flushTimerLengthText.setText(fillTimerLengthText.getText());
                sampleFlushTime = Integer.parseInt(flushTimerLengthText.getText());
                RBRPreferences.setMS310PumpFlushTime(instrument.getSerialID(), sampleFlushTime);
            }

            // Re-attached in the same order as removed so user typing in the flush field is
            // filtered and saved again.
            flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
            flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
        }
    }

    /**
     * One listener serves both timer fields: verifyText filters keystrokes to digits and erase
     * keys, and modifyText parses the result and stores it as the fill or flush time for this
     * serial.
     */
    protected class MS310FillFlushTextListener implements ModifyListener, VerifyListener
    {
        /**
         * Only the fill field is matched by identity; a modify event from any other widget is
         * treated as coming from the flush field.
         */
        @Override
        public void modifyText(ModifyEvent event)
        {
            if (((Text) event.widget).equals(fillTimerLengthText))
            {
                String text = fillTimerLengthText.getText();
                // An emptied field, e.g. after deleting every digit, returns before parsing, so
                // the previously saved time stays in the field variable and in preferences.
                if (text == null || text.length() == 0)
                {
                    return;
                }
                // Typing "1" then "5" saves 1 and then 15, since each keystroke raises a modify
                // event.
                sampleFillTime = Integer.parseInt(text);
                RBRPreferences.setMS310PumpFillTime(instrument.getSerialID(), sampleFillTime);
            }
            else
            {
                String text = flushTimerLengthText.getText();
                if (text == null || text.length() == 0)
                {
                    return;
                }
                sampleFlushTime = Integer.parseInt(text);
                RBRPreferences.setMS310PumpFlushTime(instrument.getSerialID(), sampleFlushTime);
            }
        }

        /**
         * Decides from event.character alone whether an edit is allowed; doit starts false and is
         * set true only for a digit, backspace or delete. Typing '7' is accepted, 'a' or '.' is
         * refused, so the field can only hold unsigned whole numbers.
         */
        @Override
        public void verifyText(VerifyEvent event)
        {
            ((Text) event.widget).removeModifyListener(this);

            // Only digits, backspace and delete are accepted
            event.doit = false;
            char newchar = event.character;
            if (Character.isDigit(newchar))
            {
                event.doit = true;
            }
            if (newchar == '\b')
            {
                event.doit = true;
            }
            if (newchar == '\b' || newchar == '\u007f')
            {
                event.doit = true;
            }
            if (newchar == '.')
            {
                event.doit = false;
            }

            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Applies the software-control checkbox: saves the choice, refreshes every pump widget, then
     * stops the pump and switches the instrument's control mode.
     */
    public class PumpSoftwareControlListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            isPumpSoftwareControlled = pumpControlSwitchToManualButton.getSelection();
            // Must be saved before setStateOfPumpControls, because that method re-reads this
            // preference and resets the checkbox from it rather than from the field.
            RBRPreferences.setMS310PumpSoftwareControlEnabled(instrument.getSerialID(), isPumpSoftwareControlled);
            setStateOfPumpControls(false);
            // Instrument errors are only logged; the widgets already show the new mode even if the
            // instrument call fails.
            try
            {
                salInstrument.stopPump(false);
                salInstrument.enableSoftwarePumpControl(isPumpSoftwareControlled);
            }
            catch (RBRInstrumentException e1)
            {
                LOG.error(e1.getMessage());
            }
        }
    }

    /**
     * Toggles sample storing: when a store is active it is stopped and the file widgets reset;
     * otherwise the user is asked for a .SAL file name and storing starts in that file.
     */
    private class SaveFileListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The model, not the button label, decides which way the toggle goes, so the button
            // stays correct after updateUI relabels it.
            if (salInstrument.isFileStoreStarted())
            {
                salInstrument.stopSampleStore();
                filePathText.setText("");
                saveFileButton.setText(Messages.MS310InformationPage_SAVE_FILE_START_LABEL);
                saveButton.setEnabled(false);
                manualStoreButton.setEnabled(false);
                commentText.setTextLimit(1000);
            }
            else
            {
                // Suggested name is built from the serial ID and offered in the last data
                // directory the user chose.
                String fileName = FilenameUtils.getSuggestedFilename(instrument.getSerialID());
                String path = RBRPreferences.getLastDataDirectory();
                fileName = FileUtilities.getFileNameFromUser(RBRFileTypeID.SAL, fileName, path);
                // A null name means the user cancelled the dialog; nothing is started and the
                // widgets are left unchanged.
                if (fileName != null)
                {
                    File file = new File(fileName);
                    // Only the file name is shown, not its directory.
                    filePathText.setText(file.getName());
                    // Repaints the path field and its composite immediately, before
                    // startSampleStore runs.
                    filePathText.update();
                    fileComposite.update();
                    salInstrument.startSampleStore(fileName);
                    saveFileButton.setText(Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL);
                    // Save-now and manual-store only act on an open file, so they are enabled only
                    // while storing.
                    saveButton.setEnabled(true);
                    manualStoreButton.setEnabled(true);
                    commentText.setTextLimit(1000);
                }
            }
        }
    }

    /**
     * Poller that runs off the UI thread: each second it copies six readings from the instrument
     * into fields, then posts a runnable to the UI thread to format them into the readout labels.
     * It stops once runthreads is cleared or the default display is disposed.
     */
    class InformationUpdateThread extends Thread
    {
        /**
         * Boxed so that null can mean no reading; each null or NaN reading is shown as the dash
         * placeholder.
         */
        private Double practicalSalinityValue = null;
        private Double referenceSalinityValue = null;
        private Double absoluteSalinityValue = null;
        private Double standardDeviation = null;
        private Double temperatureValue = null;
        private Double ratioValue = null;

        @Override
        public void run()
        {
            while (runthreads && !Display.getDefault().isDisposed())
            {
                practicalSalinityValue = salInstrument.getPracticalSalinityValue();
                referenceSalinityValue = salInstrument.getReferenceSalinityValue();
                absoluteSalinityValue = salInstrument.getAbsoluteSalinityValue();
                standardDeviation = salInstrument.getStandardDeviationOfSalinity();
                temperatureValue = salInstrument.getTemperatureValue();
                // Values are read here, off the UI thread; the posted runnable reads these fields
                // later, so it always shows the most recent poll.
                ratioValue = salInstrument.computeCondRatio();

                // Runs on the UI thread; the salinity shown follows the preferences in the order
                // practical, then reference, and absolute when neither is selected, matching the
                // label chosen in createReadOutSection.
                Display.getDefault().asyncExec(() -> {
                    // While the progress bar is shown the readout labels are disposed or not yet
                    // created, and after the page closes main is disposed, so the update is
                    // skipped in both cases.
                    if (main == null || main.isDisposed())
                    {
                        return;
                    }
                    if (readOut == null || readOut.isDisposed())
                    {
                        return;
                    }
                    // Display salinity value
                    if (RBRPreferences.isMicrosalinometerPracticalSalinityDisplay())
                    {
                        if (practicalSalinityValue != null)
                        {
                            salinity.setText(String.format(Locale.ENGLISH, valueFormat4, practicalSalinityValue));
                        }
                        else
                        {
                            salinity.setText(DASH);
                        }
                    }
                    else if (RBRPreferences.isMicrosalinometerReferenceSalinityDisplay())
                    {
                        if (referenceSalinityValue != null)
                        {
                            salinity.setText(String.format(Locale.ENGLISH, valueFormat4, referenceSalinityValue));
                        }
                        else
                        {
                            salinity.setText(DASH);
                        }
                    }
                    else
                    {
                        if (absoluteSalinityValue != null)
                        {
                            salinity.setText(String.format(Locale.ENGLISH, valueFormat4, absoluteSalinityValue));
                        }
                        else
                        {
                            salinity.setText(DASH);
                        }
                    }

                    // Display std value
                    if (standardDeviation != null && !standardDeviation.isNaN())
                    {
                        // Colour grading: red when the deviation is at or beyond the valid-data
                        // threshold, otherwise orange while the NStat value divided by 6 is still
                        // below the averaging time and green once it reaches it. E.g. with
                        // averaging time 10, an NStat of 30 gives 5 and orange; an NStat of 60
                        // gives 10 and green.
                        if (Math.abs(standardDeviation) < RBRPreferences.getMS310ValidDataThreshold())
                        {
                            if ((instrument.getNStat() / 6) < salInstrument.getAveragingTime())
                            {
                                std.setForeground(Colours.ORANGE);
                            }
                            else
                            {
                                std.setForeground(Colours.GREEN);
                            }
                        }
                        else
                        {
                            std.setForeground(Colours.RED);
                        }
                        // The value text is set for every non-null, non-NaN deviation; only its
                        // colour depends on the checks above.
                        std.setText(String.format(Locale.ENGLISH, valueFormat5, standardDeviation));
                    }
                    else
                    {
                        std.setText(DASH);
                    }

                    // Display temperature value
                    if (temperatureValue != null && !temperatureValue.isNaN())
                    {
                        temperature.setText(String.format(Locale.ENGLISH, valueFormat4, temperatureValue));
                    }
                    else
                    {
                        temperature.setText(DASH);
                    }

                    if (ratioValue != null && !ratioValue.isNaN())
                    {
                        ratio.setText(String.format(Locale.ENGLISH, valueFormat5, ratioValue));
                    }
                    else
                    {
                        ratio.setText(DASH);
                    }
                }
                        );
                try
                {
                    // Sets the one-second polling period; an interruption is logged and the loop
                    // simply continues.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    LOG.error("Interrupted InformationUpdateThread"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Waits in 10 ms steps, with no timeout, until the logger model supplies its microsalinometer,
     * so salInstrument is non-null once the constructor returns; the constructing thread is
     * blocked meanwhile.
     */
    public MS310InformationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument)
    {
        super(editor, id, title, instrument);

        while ((salInstrument = instrument.getMicroSalinometer()) == null)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Builds the network-only pump controls in a four-column grid: the software-control checkbox,
     * the automatic cycle group, the timed fill/flush group, the manual fill/flush group, a
     * pump-state label and a disconnect button. Preferences are loaded first because the widgets
     * are seeded from the loaded fields.
     */
    private void createEthernetPumpControlSection(Composite parent)
    {
        getPumpDefaultsFromPreferences();

        pumpGroup = new Composite(parent, SWT.NONE);
        GridData pumpGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        pumpGroup.setLayoutData(pumpGroupGD);

        final GridLayout controlsCompositeGL = new GridLayout();
        controlsCompositeGL.numColumns = 4;
        pumpGroup.setLayout(controlsCompositeGL);

        pumpGroup.setBackground(Colours.WHITE);

        pumpControlSwitchToManualButton = new Button(pumpGroup, SWT.CHECK);
        pumpControlSwitchToManualButton.setText(SOFTWARE_CONTROL_CHECK_BOX);
        // Seeded from the preference just loaded, so the checkbox starts in the mode last chosen
        // for this serial.
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);
        pumpControlSwitchToManualButton.addSelectionListener(pumpSoftwareControlListener);
        pumpControlSwitchToManualButton.setBackground(Colours.WHITE);
        pumpControlSwitchToManualButton.setToolTipText(MANUAL_SOFTWARE_BUTTON_TOOLTIP);

        /*******************
         * Add the Auto group
         ******************/
        final Group autoGroup = new Group(pumpGroup, SWT.NONE);
        GridData autoGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
        autoGroup.setLayoutData(autoGroupGD);
        final GridLayout autoGroupGL = new GridLayout();
        autoGroupGL.numColumns = 2;
        autoGroup.setLayout(autoGroupGL);
        autoGroup.setText(AUTOMATIC_PUMP_CONTROL_GROUP_LABEL);
        autoGroup.setBackground(Colours.WHITE);

        intervalButton = new Button(autoGroup, SWT.CHECK);
        intervalButton.setText("Interval");
        GridData intervalButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        intervalButton.setLayoutData(intervalButtonGD);
        intervalButton.setBackground(Colours.WHITE);
        // Saves the interval flag at once and enables the interval picker only while the checkbox
        // is ticked.
        intervalButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                RBRPreferences.setMS310PumpCycleIntervalEnabled(instrument.getSerialID(), intervalButton.getSelection());
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
            }
        });
        intervalButton.setSelection(isIntervalEnabled);

        intervalButton.setToolTipText(CYCLE_INTERVAL_BUTTON_TOOLTIP);

        numOfFillFlushCyclesSpinner = new Spinner(autoGroup, SWT.BORDER);
        // At least one cycle; the starting value comes from the saved auto-cycle count.
        numOfFillFlushCyclesSpinner.setMinimum(1);
        numOfFillFlushCyclesSpinner.setSelection(cycles);
        numOfFillFlushCyclesSpinner.setBackground(Colours.WHITE);
        numOfFillFlushCyclesSpinner.setToolTipText("Number of flush/fill cycles to perform in a row");
        numOfFillFlushCyclesSpinner.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Each change is kept in the field used by the cycle button and saved for this
                // serial.
                cycles = numOfFillFlushCyclesSpinner.getSelection();
                RBRPreferences.setMS310PumpAutoCycleCount(instrument.getSerialID(), cycles);
            }
        });
        numOfFillFlushCyclesSpinner.setToolTipText(NUMBER_OF_CYCLES_SPINNER_TOOLTIP);

        repeatIntervalDateTime = new CDateTime(autoGroup, 67108865);
        GridData repeatIntervalDateTimeGD = new GridData(SWT.FILL, SWT.CENTER, true, true);
        repeatIntervalDateTime.setLayoutData(repeatIntervalDateTimeGD);
        repeatIntervalDateTime.setPattern(simpletimeformat);
        repeatIntervalDateTime.setBackground(Colours.WHITE);
        // Converts stored interval to widget units, e.g. 300 becomes 300000.
        repeatIntervalDateTime.setSelection((interval.intValue() * 1000));
        repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
        repeatIntervalDateTime.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Divides the widget value by 1000 before saving, the reverse of the conversion
                // used when seeding it.
                RBRPreferences
                        .setMS310PumpCycleInterval(instrument.getSerialID(), repeatIntervalDateTime.getSelection() / 1000L);
            }
        });
        repeatIntervalDateTime.setToolTipText(INTERVAL_SELECTION_WIDGET_TOOLTIP);

        cycleButton = new Button(autoGroup, SWT.PUSH);
        cycleButton.setText(CYCLE_BUTTON_START);
        GridData cycleButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        cycleButton.setLayoutData(cycleButtonGD);
        cycleButton.setBackground(Colours.WHITE);
        // Start/stop toggle for an automatic cycle run; the instrument's running state decides the
        // direction, and the button text becomes the stop label while a run is going.
        cycleButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    if (salInstrument.isPumpRunning())
                    {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(Boolean.FALSE);
                        cycleButton.setText(CYCLE_BUTTON_START);
                    }
                    else
                    {
                        // This local shadows the interval field and carries the widget's raw
                        // selection, not the divided value saved to preferences.
                        final Long interval = repeatIntervalDateTime.getSelection();
                        salInstrument.startPumpCycle(false, sampleFillTime, sampleFlushTime, cycles,
                                intervalButton.getSelection(),
                                interval);
                        // Passing true disables the settings straight away, before the instrument
                        // reports that the pump is running.
                        setStateOfPumpControls(Boolean.TRUE);
                        cycleButton.setText(CYCLE_BUTTON_STOP);
                    }
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                }
            }
        });

        cycleButton.setToolTipText(CYCLE_START_STOP_TOOLTIP);

        /*******************
         * Add the Timed group
         ******************/
        final Group timedGroup = new Group(pumpGroup, SWT.NONE);
        GridData timedGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
        timedGroup.setLayoutData(timedGroupGD);
        GridLayout timedGroupGL = new GridLayout();
        timedGroupGL.numColumns = 2;
        timedGroupGL.makeColumnsEqualWidth = false;
        timedGroup.setLayout(timedGroupGL);
        timedGroup.setText(TIMED_GROUP_LABEL);
        timedGroup.setBackground(Colours.WHITE);

        GridData timerButtonGD;

        fillButton = new Button(timedGroup, SWT.PUSH);
        fillButton.setText(FILL_BUTTON_LABEL);
        timerButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        fillButton.setLayoutData(timerButtonGD);
        fillButton.setBackground(Colours.WHITE);
        // Timed fill toggle: starts the pump for the current fill time, with the second argument
        // true, or stops any running pump.
        fillButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    if (salInstrument.isPumpRunning())
                    {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(Boolean.FALSE);
                        fillButton.setText(FILL_BUTTON_LABEL);
                    }
                    else
                    {
                        salInstrument.startPump(false, true, sampleFillTime);
                        setStateOfPumpControls(Boolean.TRUE);
                        fillButton.setText(STOP_BUTTON_LABEL);
                    }
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                }
            }
        });

        fillButton.setToolTipText(AUTO_FILL_BUTTON_TOOLTIP);

        fillTimerLengthText = new Text(timedGroup, SWT.BORDER);
        final GridData timerLengthTextGD = new GridData();
        // A narrow fixed width suits the short whole-number lengths the verify filter allows.
        timerLengthTextGD.widthHint = 25;
        fillTimerLengthText.setLayoutData(timerLengthTextGD);
        fillTimerLengthText.setBackground(Colours.WHITE);
        fillTimerLengthText.setToolTipText(AUTO_FILL_TIME_SELECTION_TOOLTIP);

        flushButton = new Button(timedGroup, SWT.PUSH);
        flushButton.setText(FLUSH_BUTTON_LABEL);
        timerButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        flushButton.setLayoutData(timerButtonGD);
        flushButton.setBackground(Colours.WHITE);
        // Timed flush toggle: same as fill but with the second argument false and the flush time.
        flushButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    if (salInstrument.isPumpRunning())
                    {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(Boolean.FALSE);
                        flushButton.setText(FLUSH_BUTTON_LABEL);
                    }
                    else
                    {
                        salInstrument.startPump(false, false, sampleFlushTime);
                        setStateOfPumpControls(Boolean.TRUE);
                        flushButton.setText(STOP_BUTTON_LABEL);
                    }
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                }
            }
        });

        flushButton.setToolTipText(AUTO_FLUSH_BUTTON_TOOLTIP);

        flushTimerLengthText = new Text(timedGroup, SWT.BORDER);
        final GridData timerFillLengthTextGD = new GridData();
        timerFillLengthTextGD.widthHint = 25;
        flushTimerLengthText.setLayoutData(timerFillLengthTextGD);
        flushTimerLengthText.setBackground(Colours.WHITE);
        flushTimerLengthText.setToolTipText(AUTO_FLUSH_TIME_SELECTION_TOOLTIP);
        /*******************
         * Add the Manual group
         ******************/
        final Group manualGroup = new Group(pumpGroup, SWT.NONE);
        GridData manualGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
        manualGroup.setLayoutData(manualGroupGD);
        final GridLayout manualGroupGL = new GridLayout();
        manualGroupGL.numColumns = 1;
        manualGroup.setLayout(manualGroupGL);
        manualGroup.setText(MANUAL_GROUP_LABEL);
        manualGroup.setBackground(Colours.WHITE);

        manualFillButton = new Button(manualGroup, SWT.PUSH);
        manualFillButton.setText(FILL_BUTTON_LABEL);
        GridData manualFillButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        manualFillButton.setLayoutData(manualFillButtonGD);
        manualFillButton.setBackground(Colours.WHITE);
        // Manual fill runs with no duration; while it runs the manual flush button is disabled,
        // and stopping it re-enables that button.
        manualFillButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    if (salInstrument.isPumpRunning())
                    {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(Boolean.FALSE);
                        manualFlushButton.setEnabled(true);
                        manualFillButton.setText(FILL_BUTTON_LABEL);
                    }
                    else
                    {
                        salInstrument.startFillingChamber(false);
                        setStateOfPumpControls(Boolean.TRUE);
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setText(STOP_BUTTON_LABEL);
                    }
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                }
            }
        });

        manualFillButton.setToolTipText(MANUAL_FILL_BUTTON_TOOLTIP);

        manualFlushButton = new Button(manualGroup, SWT.PUSH);
        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
        GridData manualFlushButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        manualFlushButton.setLayoutData(manualFlushButtonGD);
        manualFlushButton.setBackground(Colours.WHITE);
        // Mirror of manual fill: disables manual fill while flushing and re-enables it when the
        // pump is stopped here.
        manualFlushButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    if (salInstrument.isPumpRunning())
                    {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(Boolean.FALSE);
                        manualFillButton.setEnabled(true);
                        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
                    }
                    else
                    {
                        salInstrument.startFlushingChamber(false);
                        setStateOfPumpControls(Boolean.TRUE);
                        manualFillButton.setEnabled(false);
                        manualFlushButton.setText(STOP_BUTTON_LABEL);
                    }
                }
                catch (RBRInstrumentException e1)
                {
                    LOG.error(e1.getMessage());
                }
            }
        });

        manualFlushButton.setToolTipText(MANUAL_FLUSH_BUTTON_TOOLTIP);

        // Filled by updateUI with the instrument's pump-state text while pumping and cleared
        // otherwise.
        pumpStateLabel = new Label(pumpGroup, SWT.NONE);
        GridData pumpsLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
        pumpsLabelGD.widthHint = 50;
        pumpStateLabel.setLayoutData(pumpsLabelGD);
        pumpStateLabel.setBackground(Colours.WHITE);

        Button manualDisconnectButton = new Button(pumpGroup, SWT.PUSH);
        manualDisconnectButton.setText(MANUAL_DISCONNECT);
        manualDisconnectButton.setToolTipText(MANUAL_DISCONNECT_TOOLTIP);
        // Disconnect failures are logged at info level and otherwise ignored.
        manualDisconnectButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                LOG.info("Manual disconnect button pressed."); //$NON-NLS-1$

                try
                {
                    instrument.manualDisconnect();
                }
                catch (RBRInstrumentException e2)
                {
                    LOG.info(e2.getMessage());
                }

            }
        });

        // Text fields are filled and the enabled state set before the text listeners are attached,
        // so these initial values raise no save or key filtering.
        updatePumpControlWidgets();
        setStateOfPumpControls(false);

        flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);

        fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
    }

    /**
     * Builds the page body as a two-column composite, shows the progress bar or the readout
     * depending on the current initialization progress, and starts the poller if it is not already
     * running.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm)
    {
        ScrolledForm form = managedForm.getForm();
        FormToolkit formToolkit = managedForm.getToolkit();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
        main = formToolkit.createComposite(form.getBody());
        GridData mainGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        main.setLayoutData(mainGD);
        // Default gridlayout
        GridLayout overallGridLayout = new GridLayout();
        overallGridLayout.makeColumnsEqualWidth = false;
        overallGridLayout.numColumns = 2;
        overallGridLayout.marginHeight = 0;
        main.setLayout(overallGridLayout);

        // Must be set before the thread starts, otherwise its loop condition fails at once and the
        // thread ends.
        runthreads = true;

        progress = salInstrument.getInitializationProgress();

        if (progress < 100)
        {
            // display initialization progressbar
            createProgressSection();
        }
        else
        {
            // display MS readout
            createReadOutSection();
        }

        // One thread object per page; start is called only when it is not alive, so a second call
        // to this method does not start a second poller.
        if (informationUpdateThread == null)
        {
            informationUpdateThread = new InformationUpdateThread();
        }

        if (!informationUpdateThread.isAlive())
        {
            informationUpdateThread.start();
        }
    }

    /**
     * Builds a one-column section with a caption and a 0 to 100 progress bar seeded with the
     * current progress, then relayouts and reflows the form so it resizes to the new content.
     */
    private void createProgressSection()
    {
        progressComp = new Composite(main, SWT.NONE);
        GridLayout progressGridLayout = new GridLayout();
        progressGridLayout.makeColumnsEqualWidth = false;
        progressGridLayout.numColumns = 1;
        progressGridLayout.verticalSpacing = 5;
        progressComp.setLayout(progressGridLayout);
        GridData gd_progress = new GridData(SWT.FILL, SWT.FILL, true, false);
        progressComp.setLayoutData(gd_progress);
        progressComp.setBackground(Colours.WHITE);

        initializeLabel = new Label(progressComp, SWT.NONE);
        initializeLabel.setBackground(Colours.WHITE);
        initializeLabel.setText(Messages.MS310InformationPage_INITIALIZE_LABEL);

        initializeprogressbar = new ProgressBar(progressComp, SWT.SMOOTH);
        initializeprogressbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        initializeprogressbar.setMaximum(100);
        initializeprogressbar.setBackground(Colours.WHITE);
        initializeprogressbar.setSelection(salInstrument.getInitializationProgress());

        // define layout to force resizing in the main page
        main.layout(true);
        // resize the form
        main.redraw();
        // Needs the managed form, so this runs only once the page content exists.
        getManagedForm().getForm().reflow(true);
    }

    /**
     * Builds the readout: four label/value pairs in a two-column grid, then the file row with the
     * start/stop button, read-only file name, comment field, save-now and manual-store buttons,
     * and the pump section when on a network. Called from createFormContent and from updateUI when
     * initialization finishes.
     */
    @SuppressWarnings("restriction")
    private void createReadOutSection()
    {
        // Default gridlayout
        GridLayout overallGridLayout = new GridLayout();
        overallGridLayout.makeColumnsEqualWidth = false;
        overallGridLayout.numColumns = 2;
        overallGridLayout.marginHeight = 0;
        main.setLayout(overallGridLayout);
        // repaint composite
        main.layout(true);

        // MicroSalinometer ReadOuts
        readOut = new Composite(main, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 0;
        readOut.setLayout(gridLayout);
        GridData gd_settingsComposite = new GridData(SWT.FILL, SWT.CENTER, false, false);
        readOut.setLayoutData(gd_settingsComposite);
        readOut.setBackground(Colours.WHITE);

        // Salinity value
        salinityLabel = new Label(readOut, SWT.NONE);
        salinityLabel.setBackground(Colours.WHITE);
        salinityLabel.setFont(largeFont);
        // The label text follows the same preference order the poller uses for the value, so
        // caption and number always describe the same salinity.
        if (RBRPreferences.isMicrosalinometerPracticalSalinityDisplay())
        {
            salinityLabel.setText(PRACTICAL_SALINITY_LABEL);
        }
        else if (RBRPreferences.isMicrosalinometerReferenceSalinityDisplay())
        {
            salinityLabel.setText(REFERECE_SALINITY_LABEL);
        }
        else
        {
            salinityLabel.setText(ABSOLUTE_SALINITY_LABEL);
        }

        salinity = new Label(readOut, SWT.NONE);
        GridData salinityGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Size the value cell for the widest expected reading
        salinity.setText("-99.999999"); //$NON-NLS-1$
        Point widestCell = salinity.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The 10-pixel margin and minimumWidth keep the value column from shrinking once the label
        // switches to the dash or a shorter reading.
        salinityGD.minimumWidth = widestCell.x + 10;
        salinity.setLayoutData(salinityGD);
        salinity.setText(DASH);
        salinity.setBackground(Colours.WHITE);
        salinity.setFont(largeFont);

        // Estimated std value
        stdLabel = new Label(readOut, SWT.NONE);
        stdLabel.setText(STD_DEVIATION);
        stdLabel.setBackground(Colours.WHITE);
        stdLabel.setFont(largeFont);

        std = new Label(readOut, SWT.NONE);
        GridData std_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        std.setLayoutData(std_gd);
        std.setText(DASH);
        std.setBackground(Colours.WHITE);
        std.setFont(largeFont);

        // Temperature value
        temperatureLabel = new Label(readOut, SWT.NONE);
        temperatureLabel.setText(TEMP_LABEL);
        temperatureLabel.setBackground(Colours.WHITE);
        temperatureLabel.setFont(largeFont);

        temperature = new Label(readOut, SWT.NONE);
        GridData temperature_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        temperature.setLayoutData(temperature_gd);
        temperature.setText(DASH);
        temperature.setBackground(Colours.WHITE);
        temperature.setFont(largeFont);

        ratioLabel = new Label(readOut, SWT.NONE);
        ratioLabel.setText(RATIO_LABEL);
        ratioLabel.setBackground(Colours.WHITE);
        ratioLabel.setFont(largeFont);

        ratio = new Label(readOut, SWT.NONE);
        GridData ratio_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        ratio.setLayoutData(ratio_gd);
        ratio.setText(DASH);
        ratio.setBackground(Colours.WHITE);
        ratio.setFont(largeFont);

        // Create composite for file management
        fileComposite = new Composite(main, SWT.NONE);
        GridLayout fileCompositeGL = new GridLayout();
        fileCompositeGL.numColumns = 3;
        fileCompositeGL.makeColumnsEqualWidth = false;
        fileCompositeGL.marginHeight = 0;

        fileComposite.setLayout(fileCompositeGL);
        GridData gd_fileComposite = new GridData(SWT.FILL, SWT.LEFT, false, false);
        fileComposite.setLayoutData(gd_fileComposite);
        fileComposite.setBackground(Colours.WHITE);

        // Save file button
        saveFileButton = new Button(fileComposite, SWT.PUSH);
        // The page can be rebuilt while storing is already active, so the label is taken from the
        // model rather than assumed.
        if (salInstrument.isFileStoreStarted())
        {
            saveFileButton.setText(SAVE_FILE_STOP_LABEL);
        }
        else
        {
            saveFileButton.setText(SAVE_FILE_START_LABEL);
        }
        saveFileButton.addSelectionListener(saveFileListener);
        // Save file
        filePathText = new Text(fileComposite, SWT.BORDER);
        GridData filePathGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        filePathText.setLayoutData(filePathGD);
        filePathText.setEditable(false);

        // A non-null path means a store was opened earlier; only its file name is shown.
        if (salInstrument.getFilePath() != null)
        {
            File file = new File(salInstrument.getFilePath());
            filePathText.setText(file.getName());
        }

        // Comment
        commentLabel = new Label(fileComposite, SWT.NONE);
        commentLabel.setText(COMMENT_LABEL);
        commentLabel.setBackground(Colours.WHITE);

        commentText = new Text(fileComposite, SWT.BORDER);
        GridData commentGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        commentGD.widthHint = 150;
        commentText.setLayoutData(commentGD);

        commentText.setEnabled(true);
        commentText.setEditable(true);
        // The listener is attached before setText, so the initial text is pushed straight back to
        // the model with underscores turned into spaces; e.g. "deck_1" is shown as "deck 1" and
        // saved as "deck 1".
        commentText.addModifyListener(e -> salInstrument.setComment(commentText.getText()));
        commentText.setText(salInstrument.getComment().replace("_", " "));
        commentText.setTextLimit(1000);

        saveButton = new Button(fileComposite, SWT.PUSH);
        saveButton.setText(SAVE_NOW);
        saveButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Writes the current comment into the open file on demand.
                salInstrument.storeCommentNow();
            }
        });

        manualStoreButton = new Button(fileComposite, SWT.PUSH);
        manualStoreButton.setText(MANUAL_STORE_BUTTON_LABEL);
        manualStoreButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Stores the current sample on demand.
                salInstrument.storeSampleNow();
            }
        });
        // A null file path means no store is open, so both on-demand buttons start disabled.
        if (salInstrument.getFilePath() == null)
        {
            saveButton.setEnabled(false);
            manualStoreButton.setEnabled(false);
        }
        else
        {
            saveButton.setEnabled(true);
            manualStoreButton.setEnabled(true);
        }

        // Recorded here so updateUI knows whether pump widgets exist and need refreshing.
        connectedViaNetwork = instrument.isConnectedViaNetwork();
        if (connectedViaNetwork)
        {
            createEthernetPumpControlSection(main);
        }

        // define layout to force resizing in the main page
        main.layout(true);
        // resize the form
        main.redraw();
        getManagedForm().getForm().reflow(true);
    }

    /**
     * Clearing runthreads ends the poller on its next loop check, so it may still run for up to
     * about one sleep period after the page is disposed; its posted runnables return early once
     * main is disposed.
     */
    @Override
    public final void dispose()
    {
        super.dispose();
        this.runthreads = false;
    }

    /**
     * Loads fill time, fill/flush-same flag, flush time, cycle count, software-control flag,
     * interval and interval flag for this serial into the fields. A zero flush time is replaced by
     * the fill time when the flag is set, or by the standard flush time otherwise, and the
     * replacement is saved; e.g. fill 20, flush 0, flag set gives flush 20.
     */
    private void getPumpDefaultsFromPreferences()
    {
        String serial = instrument.getSerialID();

        sampleFillTime = RBRPreferences.getMS310PumpFillTime(serial);
        if (sampleFillTime.intValue() == 0)
            // a zero fill time is not usable, read the preference again
        {
            sampleFillTime = RBRPreferences.getMS310PumpFillTime(serial);
        }

        // Read before the flush time because it selects the flush fallback.
        isFillAndFlushLengthsTheSame = RBRPreferences.isMS310PumpFlushAndFillTheSame(serial);
        sampleFlushTime = RBRPreferences.getMS310PumpFlushTime(serial);
        if (sampleFlushTime.intValue() == 0)
        {
            if (isFillAndFlushLengthsTheSame)
            {
                sampleFlushTime = sampleFillTime;
            }
            else
            {
                sampleFlushTime = RBRPreferences.getMS310PumpStandardFlushTime(serial);
            }
            RBRPreferences.setMS310PumpFlushTime(serial, sampleFlushTime);
        }

        cycles = RBRPreferences.getMS310PumpAutoCycleCount(serial);
        isPumpSoftwareControlled = RBRPreferences.isMS310PumpSoftwareControlEnabled(serial);
        interval = RBRPreferences.getMS310PumpCycleInterval(serial);
        isIntervalEnabled = RBRPreferences.isMS310PumpCycleEnabled(serial);
    }

    /**
     * Refreshes the timer fields from preferences; returns until the pump section exists, which is
     * never when the instrument is not on a network.
     */
    @Override
    protected void populate()
    {
        if ((flushTimerLengthText == null) || (fillTimerLengthText == null))
        {
            return;
        }

        // Both listeners are removed so the programmatic setText in updatePumpControlWidgets is
        // neither filtered by the key check nor written back to preferences.
        flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

        fillTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
        fillTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

        getPumpDefaultsFromPreferences();
        updatePumpControlWidgets();

        flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);

        fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
    }

    /**
     * Registered as a property listener but takes no action; display preference changes are
     * instead picked up by updateUI polling RBRPreferences.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
    }

    /**
     * Sets enabled state and labels of every pump widget; requires the pump section to exist. All
     * controls are disabled when software control is off or calibration owns the pumps; while
     * starting or running, only the button of the active mode stays enabled and shows the stop
     * label; when idle, everything is enabled and labels reset.
     */
    private void setStateOfPumpControls(Boolean startingPumps)
    {
        // Re-reads the stored preference rather than trusting the field, so a change saved
        // elsewhere is reflected in both the field and the checkbox.
        isPumpSoftwareControlled = RBRPreferences.isMS310PumpSoftwareControlEnabled(instrument.getSerialID());
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);

        if (!isPumpSoftwareControlled)
        {
            fillTimerLengthText.setEnabled(false);
            flushTimerLengthText.setEnabled(false);
            fillButton.setEnabled(false);
            flushButton.setEnabled(false);
            cycleButton.setEnabled(false);

            numOfFillFlushCyclesSpinner.setEnabled(false);
            intervalButton.setEnabled(false);
            repeatIntervalDateTime.setEnabled(false);

            manualFlushButton.setEnabled(false);
            manualFillButton.setEnabled(false);
        }
        else if (salInstrument.isCalibrationControllingPumps())
        {
            fillTimerLengthText.setEnabled(false);
            flushTimerLengthText.setEnabled(false);
            fillButton.setEnabled(false);
            flushButton.setEnabled(false);
            cycleButton.setEnabled(false);

            numOfFillFlushCyclesSpinner.setEnabled(false);
            intervalButton.setEnabled(false);
            repeatIntervalDateTime.setEnabled(false);

            manualFlushButton.setEnabled(false);
            manualFillButton.setEnabled(false);
        }
        else
        {
            // startingPumps lets a caller that has just started the pump disable the settings
            // before the instrument reports it as running.
            if (startingPumps || salInstrument.isPumpRunning())
            {
                fillTimerLengthText.setEnabled(false);
                flushTimerLengthText.setEnabled(false);
                numOfFillFlushCyclesSpinner.setEnabled(false);
                intervalButton.setEnabled(false);
                repeatIntervalDateTime.setEnabled(false);

                // Modes are tested in the order manual fill, manual flush, timed fill, timed
                // flush; a running pump in none of these is treated as an automatic cycle.
                if (salInstrument.isManualFillRunning())
                {
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    manualFlushButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    manualFillButton.setEnabled(true);
                    manualFillButton.setText(STOP_BUTTON_LABEL);
                }
                else if (salInstrument.isManualFlushRunning())
                {
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    manualFlushButton.setEnabled(true);
                    manualFlushButton.setText(STOP_BUTTON_LABEL);
                }
                else if (salInstrument.isTimedFillRunning())
                {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(true);
                    fillButton.setText(STOP_BUTTON_LABEL);
                }
                else if (salInstrument.isTimedFlushRunning())
                {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    flushButton.setEnabled(true);
                    flushButton.setText(STOP_BUTTON_LABEL);
                }
                else
                {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    cycleButton.setEnabled(true);
                    cycleButton.setText(CYCLE_BUTTON_STOP);
                }
            }
            else
            {
                fillTimerLengthText.setEnabled(true);
                flushTimerLengthText.setEnabled(true);
                fillButton.setEnabled(true);
                flushButton.setEnabled(true);
                cycleButton.setEnabled(true);
                numOfFillFlushCyclesSpinner.setEnabled(true);
                intervalButton.setEnabled(true);
                // The interval picker follows its checkbox rather than being enabled
                // unconditionally.
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
                manualFlushButton.setEnabled(true);
                manualFillButton.setEnabled(true);

                cycleButton.setText(CYCLE_BUTTON_START);
                fillButton.setText(FILL_BUTTON_LABEL);
                flushButton.setText(FLUSH_BUTTON_LABEL);
                manualFillButton.setText(FILL_BUTTON_LABEL);
                manualFlushButton.setText(FLUSH_BUTTON_LABEL);
            }
        }
    }

    /**
     * Called off the UI thread; hands the work to the UI thread and returns at once, and does
     * nothing when the display is gone.
     */
    @Override
    protected void update()
    {
        Display display = Display.getDefault();
        if (display == null || display.isDisposed())
        {
            return;
        }
        Display.getDefault().asyncExec(() -> updateUI());
    }

    /**
     * Writes the fill and flush fields into the text widgets; callers either attach the text
     * listeners afterwards or detach them around this call.
     */
    private void updatePumpControlWidgets()
    {
        fillTimerLengthText.setText(sampleFillTime.toString());
        flushTimerLengthText.setText(sampleFlushTime.toString());
    }

    /**
     * Runs on the UI thread: swaps between progress and readout sections as initialization
     * progress crosses 100, keeps the salinity caption in step with preferences, relabels the
     * save-file button, and on a network refreshes pump state. Returns early when the page is
     * inactive or its body disposed.
     */
    protected void updateUI()
    {
        if (!isActive() || main.isDisposed())
        {
            return;
        }
        try
        {
            // Check if instrument is initialized (all readings are available)
            progress = salInstrument.getInitializationProgress();
            // Switches only when the progress section exists, so the readout is built once, the
            // first time progress reaches 100.
            if (progress >= 100)
            {
                // switch to read out
                if (progressComp != null && !progressComp.isDisposed())
                {
                    progressComp.dispose();
                    // display MS readout
                    createReadOutSection();
                }

                // The caption is changed and the layout redone only when the preferred salinity
                // differs from the shown one, because a different caption can change the column
                // width.
                if (RBRPreferences.isMicrosalinometerPracticalSalinityDisplay()
                        && !salinityLabel.getText().equals(PRACTICAL_SALINITY_LABEL))
                {
                    salinityLabel.setText(PRACTICAL_SALINITY_LABEL);
                    readOut.layout();
                    main.layout();
                }
                else if (RBRPreferences.isMicrosalinometerReferenceSalinityDisplay()
                        && !salinityLabel.getText().equals(REFERECE_SALINITY_LABEL))
                {
                    salinityLabel.setText(REFERECE_SALINITY_LABEL);
                    readOut.layout();
                    main.layout();
                }
                else if (RBRPreferences.isMicrosalinometerAbsoluteSalinityDisplay()
                        && !salinityLabel.getText().equals(ABSOLUTE_SALINITY_LABEL))
                {
                    salinityLabel.setText(ABSOLUTE_SALINITY_LABEL);
                    readOut.layout();
                    main.layout();
                }
            }
            else
            {
                // Progress fell back below 100 while the readout was shown, e.g. after
                // re-initialization, so the readout, file and pump sections are disposed and the
                // progress bar rebuilt.
                if (progressComp == null || progressComp.isDisposed())
                {
                    // switch to progression bar
                    readOut.dispose();
                    fileComposite.dispose();
                    if (pumpGroup != null)
                    {
                        pumpGroup.dispose();
                    }
                    createProgressSection();
                }
                if (progress < 100)
                {
                    initializeprogressbar.setSelection(progress);
                }
            }

            // update state of the save file button
            if (salInstrument.isFileStoreStarted())
            {
                // Only the text follows the model here; the enabled state of the file buttons is
                // handled by SaveFileListener and createReadOutSection.
                if (saveFileButton != null && !saveFileButton.isDisposed())
                {
                    saveFileButton.setText(Messages.MS310InformationPage_SAVE_FILE_STOP_LABEL);
                }
            }
            else
            {
                if (saveFileButton != null && !saveFileButton.isDisposed())
                {
                    saveFileButton.setText(Messages.MS310InformationPage_SAVE_FILE_START_LABEL);
                }
            }
            if (connectedViaNetwork)
            {
                Boolean isPumpSoftwareControlledtemp = RBRPreferences
                        .isMS310PumpSoftwareControlEnabled(instrument.getSerialID());
                // A mismatch means the preference was changed outside this page, so the field is
                // updated and the controls refreshed.
                if (isPumpSoftwareControlled != isPumpSoftwareControlledtemp.booleanValue())
                {
                    // Some one changed this on the logger so let's update that here
                    isPumpSoftwareControlled = isPumpSoftwareControlledtemp.booleanValue();
                    setStateOfPumpControls(false);
                }

                // Idle case: controls are refreshed once on entering idle, when the latch is
                // false, and the latch is then set true; the state label is cleared on every tick.
                if (!salInstrument.isPumpRunning())
                {
                    if (!lastSateWasRunning)
                    {
                        setStateOfPumpControls(false);
                        lastSateWasRunning = true;
                    }
                    if (pumpStateLabel != null && !pumpStateLabel.isDisposed())
                    {
                        pumpStateLabel.setText("");
                    }
                }
                else
                {
                    // Running case: the state text is refreshed each tick, and controls are
                    // refreshed on the tick the pump starts, when the latch is still true, or on
                    // every tick while calibration controls the pumps.
                    pumpStateLabel.setText(salInstrument.getPumpStateString());
                    pumpStateLabel.redraw();

                    if (salInstrument.isCalibrationControllingPumps() || lastSateWasRunning)
                    {
                        setStateOfPumpControls(false);
                    }
                    lastSateWasRunning = false;
                }
            }
        }
        catch (SWTException ex)
        {
            // This means that the info page is disposed
        }
    }
}
