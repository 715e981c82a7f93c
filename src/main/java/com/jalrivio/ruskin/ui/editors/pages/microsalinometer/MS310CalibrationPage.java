/*
 * Builds a form-editor page that calibrates a microsalinometer and, when the instrument is reached
 * over a network, drives its fill and flush pumps. Text boxes hold the standard and sample
 * readings, K value, reference temperature, drift coefficients and temperature coefficients.
 * Listener objects filter each keystroke, push edited values into the shared ClientMSModel and
 * enable Accept from the model's dirty flag. Capture buttons copy live readings into the new-value
 * boxes, and Accept writes the values to the model, starts logging, stores the calibration and
 * switches the editor to its Information page. Pump settings are kept per instrument serial ID in
 * RBRPreferences. Widgets are created in createFormContent, and populate, update and the listeners
 * assume that has already run, moving their widget work to the UI thread through asyncExec.
 */
package com.jalrivio.ruskin.ui.editors.pages.microsalinometer;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.microsalinometer.ClientMSModel;
import com.jalrivio.ruskin.ui.editors.CalibrationUtil;
import com.jalrivio.ruskin.ui.editors.PropertiesEditor;
import com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class MS310CalibrationPage extends RBRInstrumentFormPage implements IPropertyChangeListener {
    private static final Logger LOG = Logger.getLogger(MS310CalibrationPage.class);

    /**
     * System color taken from the default Display when the class loads; system colors belong to
     * the display, so this page never disposes it.
     */
    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    public static final String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;

    /**
     * Seven-decimal pattern, used here only with Locale.ENGLISH, so the decimal point is always
     * '.' and Double.parseDouble can read the text back. For example 1.2345 is shown as 1.2345000.
     */
    private static final String FORMAT_7 = "%.7f"; //$NON-NLS-1$

    // Width that the MS stard, sample and bottle text boxes to show 7 decimal places.
    private static final int TEXT_BOX_WIDTH_HINT = Platform.getOS().toLowerCase(java.util.Locale.ROOT).contains("mac") ? 80 : 60;

    /**
     * Localized labels and tooltips, resolved once from Messages when the class loads.
     */
    private static final String SOFTWARE_CONTROL_CHECK_BOX = Messages.MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;
    private static final String AUTOMATIC_PUMP_CONTROL_GROUP_LABEL = Messages.MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
    private static final String CYCLE_BUTTON_START = Messages.MS310InformationPage_CYCLE_BUTTON_START;
    private static final String CYCLE_BUTTON_STOP = Messages.MS310InformationPage_CYCLE_BUTTON_STOP;
    private static final String TIMED_GROUP_LABEL = Messages.MS310InformationPage_TIMED_GROUP_LABEL;
    private static final String FILL_BUTTON_LABEL = Messages.MS310InformationPage_FILL_BUTTON_LABEL;
    private static final String FLUSH_BUTTON_LABEL = Messages.MS310InformationPage_FLUSH_BUTTON_LABEL;
    private static final String STOP_BUTTON_LABEL = Messages.MS310InformationPage_STOP_BUTTON_LABEL;
    private static final String MANUAL_GROUP_LABEL = Messages.MS310InformationPage_MANUAL_GROUP_LABEL;
    private static final String SAMPLE_CELL_BUTTON = Messages.MS310CalibrationPage_SAMPLE_CELL_BUTTON;
    private static final String STANDARD_CELL_BUTTON = Messages.MS310CalibrationPage_STANDARD_CELL_BUTTON;
    private static final String CELL_GROUP_LABEL = Messages.MS310CalibrationPage_CELL_GROUP_LABEL;
    private static final String INTERVAL_LABEL = Messages.MS310CalibrationPage_INTERVAL_LABEL;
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
    private static final String TEMPERATURE_CALIBRATION_TITLE = Messages.MS310CalibrationPage_TEMPERATURE_CALIBRATION_TITLE;

    /**
     * Set from the instrument in createFormContent. When it is false the pump section is never
     * built and every pump widget field stays null, which is why populate and updateUI test this
     * flag before they touch those widgets.
     */
    private boolean connectedViaNetwork = false;

    /**
     * Pump-control widgets, created only by createEthernetPumpControlSection.
     */
    private Label pumpStateLabel;
    private Button standardButton;
    private Button sampleButton;
    private Button fillButton;
    private Button flushButton;
    private Button manualFillButton;
    private Button manualFlushButton;
    private Button cycleButton;
    private Button pumpControlSwitchToManualButton;
    private Text fillTimerLengthText;
    private Text flushTimerLengthText;
    private Button intervalButton;
    private CDateTime repeatIntervalDateTime;

    /**
     * Cached pump settings for each cell, loaded by getPumpDefaultsFromPreferences. They are null
     * until that call, and the widgets and handlers unbox them, so it must run before the pump
     * section is built. The interval is held in the widget multiplied by 1000.
     */
    private Integer sampleFlushTime;
    private Integer sampleFillTime;
    private Integer standardFlushTime;
    private Integer standardFillTime;
    private Integer cycles;
    private Integer interval;

    /**
     * isPumpSoftwareControlled caches a preference that setStateOfPumpControls and updateUI read
     * again. lastSateWasRunning is the flag that updateUI uses to avoid repeating the same control
     * refresh on every tick.
     */
    private boolean isIntervalEnabled = false;
    private boolean isPumpSoftwareControlled = false;
    private boolean lastSateWasRunning = false;

    /**
     * A single instance is shared by both timer boxes, so the same reference can be removed and
     * added again around programmatic setText calls.
     */
    private MS310FillFlushTextListener ms310FillFlushTextListener = new MS310FillFlushTextListener();

    private PumpSoftwareControlListener pumpSoftwareControlListener = new PumpSoftwareControlListener();

    private Spinner numOfFillFlushCyclesSpinner;

    /**
     * Root composite of the page. Its disposal is the signal that populate, updateUI and the
     * polling thread check before they touch any widget.
     */
    private Composite parent;
    /**
     * Labels for live readings, written by InformationUpdateThread on the UI thread.
     */
    private Label salinity;
    private Label std;
    private Label temperature;
    private Label ratio;
    private Text bottle;
    private Text kvalue;
    private Text slopeDriftConstant;
    private Text zeroDriftConstant;
    /**
     * Each reading has a disabled box showing the value now in use and an editable box for the
     * proposed value. Only the new-value boxes carry textChangeListener; the current-value boxes
     * are filled by populate alone.
     */
    private Text currentstandard0;
    private Text newstandard0;
    private Text currentsample0;
    private Text newsample0;
    private Text currentstandard1;
    private Text newstandard1;
    private Text currentsample1;
    private Text newsample1;
    private Text currentAlpha;
    private Text newAlpha;
    private Text tempAtCalibration;
    /**
     * One box for each temperature coefficient, in coefficient order. TextChangeListener rebuilds
     * the calibration from them by index.
     */
    private Text[] temperatureTextBox;
    private Button standard0button;
    private Button sample0button;
    private Button standardSample1button;
    private Button acceptButton;
    /**
     * Stays true until createFormContent reads the os.name property. It decides whether labels and
     * radio buttons get a white background or the platform default.
     */
    private boolean isWindows = true;

    /**
     * Set once in the constructor. Every listener and the polling thread read and write this same
     * model.
     */
    private final ClientMSModel salInstrument;
    /**
     * Each listener is a single instance so that it can be detached and reattached by reference
     * wherever text is set from code.
     */
    private AcceptConfigurationListener acceptConfigurationListener = new AcceptConfigurationListener();
    private TextChangeListener textChangeListener = new TextChangeListener();
    private BottleChangeListener bottleChangeListener = new BottleChangeListener();
    private CaptureListener captureListener = new CaptureListener();

    /**
     * Builds the five-column pump row: the software-control check box, the cell choice, the
     * automatic cycle group, the timed group, the manual group and a state label. Preferences are
     * loaded first because the spinner, interval widget and timer boxes read the cached values.
     * Each start handler follows one pattern: if any pump is running the button acts as stop;
     * otherwise it claims the pumps through setCalibrationControllingPumps, starts the pump and
     * then calls setStateOfPumpControls to lock the other controls. An instrument error is logged,
     * and the labels and enabled states stay as they were.
     */
    private void createEthernetPumpControlSection(Composite parent) {
        // Loads the cached timings before any widget below unboxes them.
        getPumpDefaultsFromPreferences();

        // Create pump controls group
        Composite pumpGroup = new Composite(parent, SWT.NONE);
        pumpGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        GridLayout controlsCompositeGL = new GridLayout();
        controlsCompositeGL.numColumns = 5;
        pumpGroup.setLayout(controlsCompositeGL);
        pumpGroup.setBackground(WHITE);

        // Add manual software control button
        pumpControlSwitchToManualButton = new Button(pumpGroup, SWT.CHECK);
        pumpControlSwitchToManualButton.setText(SOFTWARE_CONTROL_CHECK_BOX);
        // Shows the stored software-control preference. setStateOfPumpControls reads it again and
        // overwrites this selection.
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);
        pumpControlSwitchToManualButton.addSelectionListener(pumpSoftwareControlListener);
        pumpControlSwitchToManualButton.setBackground(WHITE);
        pumpControlSwitchToManualButton.setToolTipText(MANUAL_SOFTWARE_BUTTON_TOOLTIP);

        // Create sample/standard cell group
        Group cellGroup = new Group(pumpGroup, SWT.NONE);
        cellGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        GridLayout cellGroupGL = new GridLayout();
        cellGroupGL.numColumns = 1;
        cellGroup.setLayout(cellGroupGL);
        cellGroup.setText(CELL_GROUP_LABEL);
        cellGroup.setBackground(WHITE);

        // Add standard cell button
        standardButton = new Button(cellGroup, SWT.RADIO);
        standardButton.setText(STANDARD_CELL_BUTTON);
        GridData standardButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        standardButton.setLayoutData(standardButtonGD);

        // On Windows the radio button gets a white background; on other platforms null restores
        // the platform default.
        if (isWindows) {
            standardButton.setBackground(WHITE);
        } else {
            standardButton.setBackground(null);
        }

        standardButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends a selection event to the radio button being deselected as well as to
                // the one being selected, so only the newly selected button acts.
                if (standardButton.getSelection()) {
                    // Stop listeners from updating the property
                    fillTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

                    // The listeners are detached above because verifyText accepts only typed
                    // digits, backspace and delete, so it would refuse this programmatic text.
                    // Detaching also stops modifyText from writing these values back to
                    // preferences.
                    fillTimerLengthText.setText(standardFillTime.toString());
                    flushTimerLengthText.setText(standardFlushTime.toString());

                    // Re-set listeners
                    fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);

                    try {
                        // The standard handler passes true here and the sample handler passes
                        // false. A failure is only logged, and the timer boxes keep the timings
                        // they were just given.
                        salInstrument.enableMS310StandardSampleValve(true);
                    } catch (RBRInstrumentException e1) {
                        LOG.error(e1.getMessage());
                    }
                }
            }
        });

        // Add sample cell button
        sampleButton = new Button(cellGroup, SWT.RADIO);
        sampleButton.setText(SAMPLE_CELL_BUTTON);
        // Sample is the initial cell, so updatePumpControlWidgets at the end of this method shows
        // the sample timings first.
        sampleButton.setSelection(true);
        GridData sampleButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        sampleButton.setLayoutData(sampleButtonGD);

        if (isWindows) {
            sampleButton.setBackground(WHITE);
        } else {
            sampleButton.setBackground(null);
        }

        sampleButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (sampleButton.getSelection()) {
                    // Stop listeners from updating the property
                    fillTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);

                    fillTimerLengthText.setText(sampleFillTime.toString());
                    flushTimerLengthText.setText(sampleFlushTime.toString());

                    // Re-set listeners
                    fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                    fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                    flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);

                    try {
                        salInstrument.enableMS310StandardSampleValve(false);
                    } catch (RBRInstrumentException e1) {
                        LOG.error(e1.getMessage());
                    }
                }
            }
        });

        // Create automatic pump control group
        Group autoGroup = new Group(pumpGroup, SWT.NONE);
        autoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        GridLayout autoGroupGL = new GridLayout();
        autoGroupGL.numColumns = 2;
        autoGroup.setLayout(autoGroupGL);
        autoGroup.setText(AUTOMATIC_PUMP_CONTROL_GROUP_LABEL);
        autoGroup.setBackground(WHITE);

        intervalButton = new Button(autoGroup, SWT.CHECK);
        intervalButton.setText(INTERVAL_LABEL);
        GridData intervalButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        intervalButton.setLayoutData(intervalButtonGD);
        if (isWindows) {
            intervalButton.setBackground(WHITE);
        } else {
            intervalButton.setBackground(null);
        }

        intervalButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The check box state is saved for this serial ID and decides whether the interval
                // widget can be edited.
                RBRPreferences.setMS310PumpCycleIntervalEnabled(instrument.getSerialID(), intervalButton.getSelection());
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
            }
        });

        // Get the prefs and set the values here
        intervalButton.setSelection(isIntervalEnabled);
        intervalButton.setToolTipText(CYCLE_INTERVAL_BUTTON_TOOLTIP);

        // Spinner For Number of Cycles
        numOfFillFlushCyclesSpinner = new Spinner(autoGroup, SWT.BORDER);
        // The spinner never goes below one cycle. Each change is cached in cycles and saved for
        // this serial ID, and the cycle button reads that field.
        numOfFillFlushCyclesSpinner.setMinimum(1);
        numOfFillFlushCyclesSpinner.setSelection(cycles);
        numOfFillFlushCyclesSpinner.setBackground(WHITE);
        numOfFillFlushCyclesSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                cycles = numOfFillFlushCyclesSpinner.getSelection();
                RBRPreferences.setMS310PumpAutoCycleCount(instrument.getSerialID(), cycles);
            }
        });
        numOfFillFlushCyclesSpinner.setToolTipText(NUMBER_OF_CYCLES_SPINNER_TOOLTIP);

        // Repeat Interval DateTime
        repeatIntervalDateTime = new CDateTime(autoGroup, 67108865);
        GridData repeatIntervalDateTimeGD = new GridData(SWT.FILL, SWT.CENTER, true, true);
        repeatIntervalDateTime.setLayoutData(repeatIntervalDateTimeGD);
        repeatIntervalDateTime.setPattern("HH:mm:ss");
        repeatIntervalDateTime.setBackground(WHITE);
        // The widget holds the stored interval multiplied by 1000, and its listener divides by
        // 1000 when saving. For example a stored 300 becomes selection 300000 and is saved back as
        // 300.
        repeatIntervalDateTime.setSelection(interval * 1000);
        repeatIntervalDateTime.setEnabled(intervalButton.getSelection());

        repeatIntervalDateTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                RBRPreferences.setMS310PumpCycleInterval(instrument.getSerialID(), repeatIntervalDateTime.getSelection() / 1000L);
            }
        });
        repeatIntervalDateTime.setToolTipText(INTERVAL_SELECTION_WIDGET_TOOLTIP);

        // Cycle Button
        cycleButton = new Button(autoGroup, SWT.PUSH);
        cycleButton.setText(CYCLE_BUTTON_START);
        GridData cycleButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        cycleButtonGD.widthHint = 80;
        cycleButton.setLayoutData(cycleButtonGD);
        cycleButton.setBackground(WHITE);
        cycleButton.setToolTipText(CYCLE_START_STOP_TOOLTIP);
        cycleButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Toggle: a running pump of any mode is stopped and the controls return to
                    // idle; otherwise a cycle starts on the selected cell.
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        cycleButton.setText(CYCLE_BUTTON_START);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        // Passes the raw widget selection, that is the interval multiplied by 1000
                        // and not the stored preference value, together with the cached timings of
                        // the chosen cell.
                        long interval = repeatIntervalDateTime.getSelection();
                        if (sampleButton.getSelection()) {
                            // The first argument is false for the sample cell and true for the
                            // standard cell. The interval argument takes effect only when its
                            // check box is selected.
                            salInstrument.startPumpCycle(false, sampleFillTime, sampleFlushTime, cycles, intervalButton.getSelection(), interval);
                        } else {
                            salInstrument.startPumpCycle(true, standardFillTime, standardFlushTime, cycles, intervalButton.getSelection(), interval);
                        }
                        // Passing true makes setStateOfPumpControls skip its idle branch, even if
                        // the model does not yet report the pump as running.
                        setStateOfPumpControls(true);
                        cycleButton.setText(CYCLE_BUTTON_STOP);
                    }
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        });

        // Create timed pump control group
        Group timedGroup = new Group(pumpGroup, SWT.NONE);
        timedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        GridLayout timedGroupGL = new GridLayout();
        timedGroupGL.numColumns = 2;
        timedGroupGL.makeColumnsEqualWidth = false;
        timedGroup.setLayout(timedGroupGL);
        timedGroup.setText(TIMED_GROUP_LABEL);
        timedGroup.setBackground(WHITE);

        // Fill button
        fillButton = new Button(timedGroup, SWT.PUSH);
        fillButton.setText(FILL_BUTTON_LABEL);
        GridData fillButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        fillButton.setLayoutData(fillButtonGD);
        fillButton.setBackground(WHITE);
        fillButton.setToolTipText(AUTO_FILL_BUTTON_TOOLTIP);
        fillButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Fill and flush share one shape: a running pump is stopped, or else a timed
                    // run starts using the cached time of the selected cell.
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        fillButton.setText(FILL_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        if (sampleButton.getSelection()) {
                            // startPump receives whether the standard cell is selected, true for a
                            // fill, and that cell's fill time. The flush handler below passes
                            // false and the flush time.
                            salInstrument.startPump(standardButton.getSelection(), true, sampleFillTime);
                        } else {
                            salInstrument.startPump(standardButton.getSelection(), true, standardFillTime);
                        }

                        setStateOfPumpControls(true);
                        fillButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        });

        // Fill timer length text box
        fillTimerLengthText = new Text(timedGroup, SWT.BORDER);
        GridData fillTimerLengthTextGD = new GridData();
        // Narrow box for a short whole number; MS310FillFlushTextListener accepts only digits in
        // it.
        fillTimerLengthTextGD.widthHint = 25;
        fillTimerLengthText.setLayoutData(fillTimerLengthTextGD);
        fillTimerLengthText.setBackground(WHITE);
        fillTimerLengthText.setToolTipText(AUTO_FILL_TIME_SELECTION_TOOLTIP);

        // Flush button
        flushButton = new Button(timedGroup, SWT.PUSH);
        flushButton.setText(FLUSH_BUTTON_LABEL);
        GridData flushButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        flushButton.setLayoutData(flushButtonGD);
        flushButton.setBackground(WHITE);
        flushButton.setToolTipText(AUTO_FLUSH_BUTTON_TOOLTIP);
        flushButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        flushButton.setText(FLUSH_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        if (sampleButton.getSelection()) {
                            salInstrument.startPump(standardButton.getSelection(), false, sampleFlushTime);
                        } else {
                            salInstrument.startPump(standardButton.getSelection(), false, standardFlushTime);
                        }
                        setStateOfPumpControls(true);
                        flushButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        });

        // Flush timer length text box
        flushTimerLengthText = new Text(timedGroup, SWT.BORDER);
        GridData flushTimerLengthTextGD = new GridData();
        flushTimerLengthTextGD.widthHint = 25;
        flushTimerLengthText.setLayoutData(flushTimerLengthTextGD);
        flushTimerLengthText.setBackground(WHITE);
        flushTimerLengthText.setToolTipText(AUTO_FLUSH_TIME_SELECTION_TOOLTIP);

        // Create manual pump control group
        Group manualGroup = new Group(pumpGroup, SWT.NONE);
        manualGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3));
        GridLayout manualGroupGL = new GridLayout();
        manualGroupGL.numColumns = 1;
        manualGroup.setLayout(manualGroupGL);
        manualGroup.setText(MANUAL_GROUP_LABEL);
        manualGroup.setBackground(WHITE);

        // Manual fill button
        manualFillButton = new Button(manualGroup, SWT.PUSH);
        manualFillButton.setText(FILL_BUTTON_LABEL);
        GridData manualFillButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        manualFillButton.setLayoutData(manualFillButtonGD);
        manualFillButton.setBackground(WHITE);
        manualFillButton.setToolTipText(MANUAL_FILL_BUTTON_TOOLTIP);
        manualFillButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Manual fill and manual flush exclude each other. Starting one disables the
                    // other, and stopping re-enables it after setStateOfPumpControls has set the
                    // rest.
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        manualFlushButton.setEnabled(true);
                        manualFillButton.setText(FILL_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        // Runs without a time limit until the same button is pressed again, and
                        // fills whichever cell the radio buttons select.
                        salInstrument.startFillingChamber(standardButton.getSelection());
                        setStateOfPumpControls(true);
                        manualFlushButton.setEnabled(false);
                        manualFillButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        });

        // Manual flush button
        manualFlushButton = new Button(manualGroup, SWT.PUSH);
        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
        GridData manualFlushButtonGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        manualFlushButton.setLayoutData(manualFlushButtonGD);
        manualFlushButton.setBackground(WHITE);
        manualFlushButton.setToolTipText(MANUAL_FLUSH_BUTTON_TOOLTIP);
        manualFlushButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    if (salInstrument.isPumpRunning()) {
                        salInstrument.stopPump(false);
                        setStateOfPumpControls(false);
                        manualFillButton.setEnabled(true);
                        manualFlushButton.setText(FLUSH_BUTTON_LABEL);
                    } else {
                        salInstrument.setCalibrationControllingPumps();
                        // Flushes whichever cell the radio buttons select, until the same button
                        // is pressed again.
                        salInstrument.startFlushingChamber(standardButton.getSelection());
                        setStateOfPumpControls(true);
                        manualFillButton.setEnabled(false);
                        manualFlushButton.setText(STOP_BUTTON_LABEL);
                    }
                } catch (RBRInstrumentException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        });

        // Pump running label
        pumpStateLabel = new Label(pumpGroup, SWT.NONE);
        // Spans three rows and shows the model's pump state string while a pump runs.
        GridData pumpStateLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 3);
        pumpStateLabelGD.widthHint = 50;
        pumpStateLabel.setLayoutData(pumpStateLabelGD);
        pumpStateLabel.setBackground(WHITE);

        // Setup initial view state
        updatePumpControlWidgets();
        // Shows the selected cell's timings, then applies the idle control state. The timer
        // listeners are attached only after this, so the first setText is neither refused nor
        // written back to preferences.
        setStateOfPumpControls(false);

        fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
        flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
    }

    public MS310CalibrationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument) {
        // The micro-salinometer model is taken once from the logger model, and the whole page then
        // uses that same instance.
        super(editor, id, title, instrument);
        this.salInstrument = instrument.getMicroSalinometer();
    }

    /**
     * Handles the bottle-number box. Empty text disables Accept; any other text is pushed to the
     * model, and Accept then follows the model's dirty flag. The listener detaches itself while it
     * runs and reattaches on both exit paths.
     */
    private class BottleChangeListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            ((Text) event.widget).removeVerifyListener(this);
            ((Text) event.widget).removeModifyListener(this);
            // An empty box only disables Accept; the model keeps the bottle number it last
            // received.
            if (((Text) event.widget).getText().length() == 0) {
                acceptButton.setEnabled(false);

                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);

                return;
            }

            // The box itself is read rather than the event text, so the model always gets the
            // whole current number.
            salInstrument.setNewBottleNumber(bottle.getText());

            acceptButton.setEnabled(salInstrument.isDirty());

            ((Text) event.widget).addVerifyListener(this);
            ((Text) event.widget).addModifyListener(this);
        }

        // Verify new character going into textbox
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            // Refuses the edit by default and allows it again in two cases. An edit passes while
            // the text left after removing the current selection is under five characters. For
            // example, with 'ABCDE' and nothing selected a typed character is refused, but with
            // 'C' selected it is accepted as a replacement. Backspace and delete (0x7F) always
            // pass, so the box can always be shortened.
            event.doit = false;

            char newchar = event.character;
            // Limit to just five characters
            String string = ((Text) event.widget).getText();
            String selected = ((Text) event.widget).getSelectionText();
            if ((string.length() - selected.length()) < 5) {
                event.doit = true;
            }
            // Allow backspaces and delete
            if ((newchar == '\b') || (newchar == 0x7F)) {
                event.doit = true;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Copies every box into the model with Double.parseDouble, so each box must hold a parseable
     * number when Accept is pressed. It then resets the live readings, starts logging, stores the
     * calibration and switches the editor to its Information page. The page switch casts the
     * active workbench part to PropertiesEditor, so it relies on that editor being the active
     * part.
     */
    private class AcceptConfigurationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            salInstrument.setNewBottleNumber(bottle.getText());
            salInstrument.setNewVStandard1(Double.parseDouble(newstandard1.getText()));
            salInstrument.setNewVSample1(Double.parseDouble(newsample1.getText()));
            salInstrument.setNewVSample0(Double.parseDouble(newsample0.getText()));
            salInstrument.setNewVStandard0(Double.parseDouble(newstandard0.getText()));
            // The K value goes to setK15Value here, while TextChangeListener calls setNewKvalue
            // during editing.
            salInstrument.setK15Value(Double.parseDouble(kvalue.getText()));
            salInstrument.setAlpha(Double.parseDouble(newAlpha.getText()));
            salInstrument.setNewReferenceTemperature(Double.parseDouble(tempAtCalibration.getText()));
            salInstrument.setNewTemperatureSlopeDriftCoefficient(Double.parseDouble(slopeDriftConstant.getText()));
            // The zero drift box exists only for the MS315, so it is read only when the model
            // reports one.
            if (salInstrument.isMS315()) {
                salInstrument.setNewTemperatureZeroDriftCoefficient(Double.parseDouble(zeroDriftConstant.getText()));
            }

            // The live readings are reset to fixed values before logging starts: salinity 35.0,
            // temperature 15.0, and 0.0 for both conductivities and the salinity standard
            // deviation.
            salInstrument.setSalinityValue(35.0);
            salInstrument.setTemperatureValue(15.0);
            salInstrument.setSampleConductivity(0.0);
            salInstrument.setStandardConductivity(0.0);
            salInstrument.setStandardDeviationOfSalinity(0.0);

            // Start the logging.
            salInstrument.startMS310Logging();

            // The calibration is stored only when the model has a file path. Either way the page
            // then switches to the Information page.
            if (salInstrument.getFilePath() != null) {
                salInstrument.storeNewMS310Calibration();
            }

            // Set the client UI to the information page
            IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getService(IPartService.class).getActivePart();
            ((PropertiesEditor) part).setActivePage("Information");
        }
    }

    /**
     * Shared validator for every numeric box on the calibration side. verifyText filters
     * keystrokes. modifyText runs on any change: it reparses every calibration box, pushes the
     * values to the model, reads back the recomputed alpha and sets Accept. An empty or
     * unparseable value disables Accept. The listener detaches itself from the edited box while it
     * works and reattaches on every exit path, so its own "0." rewrite does not start a nested
     * pass.
     */
    private class TextChangeListener implements ModifyListener, VerifyListener {
        @Override
        public void modifyText(ModifyEvent event) {
            ((Text) event.widget).removeVerifyListener(this);
            ((Text) event.widget).removeModifyListener(this);

            // Replace entire text with "0." if "." by itself
            if (((Text) event.widget).getText().equals(".")) {
                ((Text) event.widget).setText("0.");
            }

            // An empty box disables Accept and leaves the model untouched on this pass.
            if (((Text) event.widget).getText().length() == 0) {
                acceptButton.setEnabled(false);

                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);

                return;
            }
            // The edited box is checked first. For example, a lone '-' typed at the start fails to
            // parse and keeps Accept disabled until a digit follows.
            try {
                Double.parseDouble(((Text) event.widget).getText());
            } catch (NumberFormatException e) {
                acceptButton.setEnabled(false);

                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);

                return;
            }

            // Every box is parsed again, not only the edited one, so a bad value left in another
            // box also disables Accept. Setters that ran before the failing parse have already
            // updated the model.
            try {
                salInstrument.setNewKvalue(Double.parseDouble(kvalue.getText()));
                salInstrument.setNewVSample0(Double.parseDouble(newsample0.getText()));
                salInstrument.setNewVSample1(Double.parseDouble(newsample1.getText()));
                salInstrument.setNewVStandard0(Double.parseDouble(newstandard0.getText()));
                salInstrument.setNewVStandard1(Double.parseDouble(newstandard1.getText()));
                salInstrument.setNewTemperatureSlopeDriftCoefficient(Double.parseDouble(slopeDriftConstant.getText()));
                if (salInstrument.isMS315()) {
                    salInstrument.setNewTemperatureZeroDriftCoefficient(Double.parseDouble(zeroDriftConstant.getText()));
                }

                // The reference temperature is floored to one decimal before it reaches the model,
                // so 21.37 becomes 21.3. The box keeps what was typed until populate or a capture
                // rewrites it.
                Double temp = Double.parseDouble(tempAtCalibration.getText());
                Double truncated = truncate(temp, 1);
                salInstrument.setNewReferenceTemperature(truncated);

                // Alpha is never typed. The model recomputes it from the new values, and it is
                // written into the disabled box, which has no listeners.
                newAlpha.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewAlpha()));

                // Rebuilds the temperature calibration from the coefficient boxes in index order,
                // so box i becomes coefficient i.
                double[] tempCoeffs = new double[temperatureTextBox.length];
                for (int i = 0; i < temperatureTextBox.length; ++i) {
                    tempCoeffs[i] = Double.parseDouble(temperatureTextBox[i].getText());
                }

                ICalibration temperatureCalibration = new TemperatureCalibration(tempCoeffs);
                salInstrument.setTemperatureCoefficients(temperatureCalibration);
            } catch (NumberFormatException e) {
                acceptButton.setEnabled(false);

                ((Text) event.widget).addVerifyListener(this);
                ((Text) event.widget).addModifyListener(this);

                return;
            }

            // Accept is enabled only when every value parsed and the model reports a change.
            acceptButton.setEnabled(salInstrument.isDirty());

            ((Text) event.widget).addVerifyListener(this);
            ((Text) event.widget).addModifyListener(this);
        }

        // Verify new character going into textbox is digit or '.' or '-'
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            // Refuses by default and allows digits, backspace, delete, one '.' and a leading '-'.
            // A '.' is accepted when the text has none or the whole text is selected, so in '12.5'
            // a second '.' is refused. A '-' is accepted only at insertion index 0, under the same
            // no-duplicate rule, so '5' accepts '-' before it to give '-5' but not after it.
            event.doit = false;

            char newchar = event.character;
            // Insertion index of the edit, used to keep '-' at the very start.
            Integer start = event.start;

            String string = ((Text) event.widget).getText();
            String selected = ((Text) event.widget).getSelectionText();

            if (Character.isDigit(newchar)) {
                event.doit = true;
            }
            if (newchar == '\b') {
                event.doit = true;
            }
            // Allow backspaces and delete
            if ((newchar == '\b') || (newchar == 0x7F)) {
                event.doit = true;
            }

            // Allow one '.'
            if (!string.contains(".") || string.equals(selected)) {
                if (newchar == '.') {
                    event.doit = true;
                }
            }

            // Allow negative values at start of textbox
            if (!string.contains("-") || string.equals(selected)) {
                if (newchar == '-' && start == 0) {
                    event.doit = true;
                }
            }

            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * All capture buttons share this listener and are told apart by the event widget. The value
     * boxes lose textChangeListener during the update, so the formatted text is neither refused by
     * verifyText nor reparsed by modifyText, and the model is set directly. Alpha and Accept are
     * refreshed for every button before the listeners are reattached.
     */
    private class CaptureListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            newstandard0.removeModifyListener(textChangeListener);
            newstandard0.removeVerifyListener(textChangeListener);
            newsample0.removeModifyListener(textChangeListener);
            newsample0.removeVerifyListener(textChangeListener);
            newstandard1.removeModifyListener(textChangeListener);
            newstandard1.removeVerifyListener(textChangeListener);
            newsample1.removeModifyListener(textChangeListener);
            newsample1.removeVerifyListener(textChangeListener);
            tempAtCalibration.removeModifyListener(textChangeListener);
            tempAtCalibration.removeVerifyListener(textChangeListener);

            if (e.widget.equals(sample0button)) {
                // The zero-point sample value comes from the model's raw sample conductivity; the
                // standard button below uses the raw standard conductivity in the same way.
                Double temp = salInstrument.getRawSampleConductivity();
                newsample0.setText(String.format(Locale.ENGLISH, FORMAT_7, temp));
                salInstrument.setNewVSample0(temp);
            } else if (e.widget.equals(standard0button)) {
                Double temp = salInstrument.getRawStandardConductivity();
                newstandard0.setText(String.format(Locale.ENGLISH, FORMAT_7, temp));
                salInstrument.setNewVStandard0(temp);
            } else if (e.widget.equals(standardSample1button)) {
                // The pair-1 button captures the sample and standard readings and the current
                // temperature together. The temperature is floored to one decimal, so a reading of
                // 20.99 gives a reference temperature of 20.9.
                Double temp = salInstrument.getRawSampleConductivity();
                newsample1.setText(String.format(Locale.ENGLISH, FORMAT_7, temp));
                salInstrument.setNewVSample1(temp);

                temp = salInstrument.getRawStandardConductivity();
                newstandard1.setText(String.format(Locale.ENGLISH, FORMAT_7, temp));
                salInstrument.setNewVStandard1(temp);

                temp = salInstrument.getTemperatureValue();
                temp = truncate(temp, 1);
                salInstrument.setNewReferenceTemperature(temp);

                // The box shows the value the model stored, through Double.toString, so the
                // floored 20.9 appears as '20.9'.
                tempAtCalibration.setText(Double.toString(salInstrument.getNewReferenceTemperature()));
            }

            // The model recomputes alpha from whatever new values it now holds.
            newAlpha.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewAlpha()));

            acceptButton.setEnabled(salInstrument.isDirty());

            newstandard0.addModifyListener(textChangeListener);
            newstandard0.addVerifyListener(textChangeListener);
            newsample0.addModifyListener(textChangeListener);
            newsample0.addVerifyListener(textChangeListener);
            newstandard1.addModifyListener(textChangeListener);
            newstandard1.addVerifyListener(textChangeListener);
            newsample1.addModifyListener(textChangeListener);
            newsample1.addVerifyListener(textChangeListener);
            tempAtCalibration.addModifyListener(textChangeListener);
            tempAtCalibration.addVerifyListener(textChangeListener);
        }
    }

    /**
     * Sets the reference temperature from the current reading, floored to one decimal, and shows
     * it. The box's listener is detached so the text is neither refused nor reparsed.
     */
    class RefTempButtonListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            tempAtCalibration.removeModifyListener(textChangeListener);
            tempAtCalibration.removeVerifyListener(textChangeListener);

            Double temp = salInstrument.getTemperatureValue();
            salInstrument.setNewReferenceTemperature(truncate(temp, 1));
            tempAtCalibration.setText(Double.toString(salInstrument.getNewReferenceTemperature()));

            tempAtCalibration.addModifyListener(textChangeListener);
            tempAtCalibration.addVerifyListener(textChangeListener);
        }
    }

    /**
     * Polls the model roughly once a second and posts the readings to the UI thread. The readings
     * are stored in these fields on the polling thread, and the posted task reads the fields
     * whenever it runs, so it shows whatever the latest poll stored. A null reading is shown as
     * '-'.
     */
    class InformationUpdateThread extends Thread {

        private Double practicalSalinityValue = null;
        private Double standardDeviation = null;
        private Double temperatureValue = null;
        private Double ratioValue = null;

        @Override
        public void run() {
            // The loop ends when dispose clears runthreads, or when the display or the page
            // composite is disposed. The check runs once per pass, so the thread can outlive
            // dispose by up to one sleep.
            while (runthreads && !Display.getDefault().isDisposed() && !parent.isDisposed()) {
                practicalSalinityValue = salInstrument.getPracticalSalinityValue();
                standardDeviation = salInstrument.getStandardDeviationOfSalinity();
                temperatureValue = salInstrument.getTemperatureValue();
                ratioValue = salInstrument.computeCondRatio();
                Display.getDefault().asyncExec(() -> {
                    // Check widgets have not been disposed by closing instrument
                    if (parent.isDisposed()) {
                        return;
                    }

                    if (practicalSalinityValue != null) {
                        salinity.setText(String.format(Locale.ENGLISH, FORMAT_7, practicalSalinityValue));
                    } else {
                        salinity.setText("-");
                    }

                    if (standardDeviation != null) {
                        std.setText(String.format(Locale.ENGLISH, FORMAT_7, standardDeviation));
                    } else {
                        std.setText("-");
                    }

                    if (temperatureValue != null) {
                        temperature.setText(String.format(Locale.ENGLISH, FORMAT_7, temperatureValue));
                    } else {
                        temperature.setText("-");
                    }

                    if (ratioValue != null) {
                        ratio.setText(String.format(Locale.ENGLISH, FORMAT_7, ratioValue));
                    } else {
                        ratio.setText("-");
                    }
                });
                // An interrupt is only logged and the loop goes on, so only the loop condition
                // ends the thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted InformationUpdateThread");
                }
            }
        }
    }

    /**
     * Lays out a two-column root composite in creation order. The temperature coefficient group
     * spans both columns at the top, the seawater composite and the standardisation grid sit side
     * by side below it, and the pump row spans both columns last, built only for a network
     * connection.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();
        FormToolkit formToolkit = managedForm.getToolkit();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        parent = formToolkit.createComposite(form.getBody());
        GridLayout overallGridLayout = new GridLayout();
        overallGridLayout.makeColumnsEqualWidth = false;
        overallGridLayout.numColumns = 2;
        overallGridLayout.verticalSpacing = 5;
        overallGridLayout.marginHeight = 0;

        parent.setLayout(overallGridLayout);

        // Read before any section is built, because every section chooses label backgrounds from
        // it.
        isWindows = System.getProperty("os.name").contains("Windows");

        // GridLayout places children in creation order, so this call order fixes the vertical
        // arrangement of the sections.
        createTemperatureCalibrationSection();
        createStandardisationSection();

        // Decided once per page. populate and updateUI use the same flag, so they touch pump
        // widgets only when they exist.
        connectedViaNetwork = instrument.isConnectedViaNetwork();
        if (connectedViaNetwork) {
            createEthernetPumpControlSection(parent);
        }
    }

    /**
     * Builds the left-hand seawater composite, with the bottle number, K value and temperature
     * drift group, and the right-hand grid of current, new and capture cells for the standard and
     * sample readings, alpha and Accept. Outside developer and factory runs, the drift group is
     * made read-only and its drift constants are hidden.
     */
    private void createStandardisationSection() {
        // Composite for seawater and conductivity cell standardisation
        Composite seawater = new Composite(parent, SWT.NONE);
        GridLayout seawaterGL = new GridLayout();
        seawaterGL.numColumns = 1;
        seawaterGL.makeColumnsEqualWidth = false;
        seawaterGL.verticalSpacing = 10;
        seawater.setLayout(seawaterGL);
        GridData gd_seawater = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2);
        seawater.setLayoutData(gd_seawater);
        seawater.setBackground(WHITE);

        Group standardSeawater = new Group(seawater, SWT.NONE);
        GridLayout standardSeawatergridLayout = new GridLayout();
        standardSeawatergridLayout.numColumns = 2;
        standardSeawatergridLayout.makeColumnsEqualWidth = false;
        standardSeawater.setLayout(standardSeawatergridLayout);
        GridData gd_standardSeawater = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1);
        standardSeawater.setLayoutData(gd_standardSeawater);
        standardSeawater.setBackground(WHITE);
        standardSeawater.setText(Messages.MS310CalibrationPage_SEAWATER);

        // Standard seawater bottle number box
        Label bottleLabel = new Label(standardSeawater, SWT.NONE);
        bottleLabel.setText(Messages.MS310CalibrationPage_BOTTLE_LABEL);

        if (isWindows) {
            bottleLabel.setBackground(WHITE);
        } else {
            bottleLabel.setBackground(null);
        }

        // Bottle text is limited to five characters by BottleChangeListener, and any character is
        // accepted.
        bottle = new Text(standardSeawater, SWT.BORDER);
        GridData bottleTextgd = new GridData();
        bottleTextgd.widthHint = TEXT_BOX_WIDTH_HINT;
        bottle.setLayoutData(bottleTextgd);
        bottle.addModifyListener(bottleChangeListener);
        bottle.addVerifyListener(bottleChangeListener);

        // K value of standard seawater
        Label kvalueLabel = new Label(standardSeawater, SWT.NONE);
        kvalueLabel.setText(Messages.MS310CalibrationPage_KVALUE_LABEL);

        if (isWindows) {
            kvalueLabel.setBackground(WHITE);
        } else {
            kvalueLabel.setBackground(null);
        }

        kvalue = new Text(standardSeawater, SWT.BORDER);
        GridData kvalueTextgd = new GridData();
        kvalueTextgd.widthHint = TEXT_BOX_WIDTH_HINT;
        kvalue.setLayoutData(kvalueTextgd);
        kvalue.addModifyListener(textChangeListener);
        kvalue.addVerifyListener(textChangeListener);

        // Standardisation of MicroSalinometer
        // Seawater conductivity cell standardisation composite
        Composite standardisation = new Composite(parent, SWT.NONE);
        // Four columns: label, current value, new value and capture button. Blank labels pad cells
        // so that each row lines up.
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.verticalSpacing = 10;
        standardisation.setLayout(gridLayout);
        standardisation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
        standardisation.setBackground(WHITE);

        // Empty corner cell above the label column; the one after the headings fills the capture
        // column.
        new Label(standardisation, SWT.NONE);

        Label currentValuesLabel = new Label(standardisation, SWT.NONE);
        currentValuesLabel.setText(Messages.MS310CalibrationPage_CURRENTVALUES_LABEL);
        currentValuesLabel.setBackground(WHITE);

        Label newValuesLabel = new Label(standardisation, SWT.NONE);
        newValuesLabel.setText(Messages.MS310CalibrationPage_NEWVALUES_LABEL);
        newValuesLabel.setBackground(WHITE);

        new Label(standardisation, SWT.NONE);

        // Standard seawater 0 value
        Label vstandard0 = new Label(standardisation, SWT.NONE);
        vstandard0.setText(Messages.MS310CalibrationPage_VSTANDARD);
        vstandard0.setBackground(WHITE);

        currentstandard0 = new Text(standardisation, SWT.BORDER);
        GridData currentstandard0_gd = new GridData();
        currentstandard0_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        currentstandard0.setLayoutData(currentstandard0_gd);
        // Current values can only be shown; populate fills them from the model's values in use.
        currentstandard0.setEnabled(false);

        newstandard0 = new Text(standardisation, SWT.BORDER);
        GridData newstandard0_gd = new GridData();
        newstandard0_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        newstandard0.setLayoutData(newstandard0_gd);
        newstandard0.setEnabled(true);
        newstandard0.setEditable(true);
        newstandard0.addModifyListener(textChangeListener);
        newstandard0.addVerifyListener(textChangeListener);

        // Capture buttons share captureListener, which chooses the reading by which button fired.
        standard0button = new Button(standardisation, SWT.PUSH);
        GridData standard0button_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        standard0button.setLayoutData(standard0button_gd);

        standard0button.setText(Messages.MS310CalibrationPage_CAPTURE_LABEL);
        standard0button.addSelectionListener(captureListener);

        // Sample water 0 value
        Label vsample0 = new Label(standardisation, SWT.NONE);
        vsample0.setText(Messages.MS310CalibrationPage_VSAMPLE0);
        vsample0.setBackground(WHITE);

        currentsample0 = new Text(standardisation, SWT.BORDER);
        GridData currentsample0_gd = new GridData();
        currentsample0_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        currentsample0.setLayoutData(currentsample0_gd);
        currentsample0.setEnabled(false);

        newsample0 = new Text(standardisation, SWT.BORDER);
        GridData newsample0_gd = new GridData();
        newsample0_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        newsample0.setLayoutData(newsample0_gd);
        newsample0.setEnabled(true);
        newsample0.setEditable(true);
        newsample0.addModifyListener(textChangeListener);
        newsample0.addVerifyListener(textChangeListener);

        sample0button = new Button(standardisation, SWT.PUSH);
        GridData sample0button_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        sample0button.setLayoutData(sample0button_gd);

        sample0button.setText(Messages.MS310CalibrationPage_CAPTURE_LABEL);
        sample0button.addSelectionListener(captureListener);

        // Standard seawater 1 value
        Label vstandard1 = new Label(standardisation, SWT.NONE);
        vstandard1.setText(Messages.MS310CalibrationPage_VSTANDARD1);
        vstandard1.setBackground(WHITE);

        currentstandard1 = new Text(standardisation, SWT.BORDER);
        GridData currentstandard1_gd = new GridData();
        currentstandard1_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        currentstandard1.setLayoutData(currentstandard1_gd);
        currentstandard1.setEnabled(false);

        newstandard1 = new Text(standardisation, SWT.BORDER);
        GridData newstandard1_gd = new GridData();
        newstandard1_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        newstandard1.setLayoutData(newstandard1_gd);
        newstandard1.setEnabled(true);
        newstandard1.setEditable(true);
        newstandard1.addModifyListener(textChangeListener);
        newstandard1.addVerifyListener(textChangeListener);

        standardSample1button = new Button(standardisation, SWT.PUSH);
        // The pair-1 button spans two rows, covering the standard-1 and sample-1 rows, because one
        // press fills both.
        GridData standardSample1button_gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2);
        standardSample1button.setLayoutData(standardSample1button_gd);

        standardSample1button.setText(Messages.MS310CalibrationPage_CAPTURE_LABEL);
        standardSample1button.addSelectionListener(captureListener);

        // Sample water 1 value
        Label vsample1 = new Label(standardisation, SWT.NONE);
        vsample1.setText(Messages.MS310CalibrationPage_VSAMPLE1);
        vsample1.setBackground(WHITE);

        currentsample1 = new Text(standardisation, SWT.BORDER);
        GridData currentsample1_gd = new GridData();
        currentsample1_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        currentsample1.setLayoutData(currentsample1_gd);
        currentsample1.setEnabled(false);

        newsample1 = new Text(standardisation, SWT.BORDER);
        GridData newsample1_gd = new GridData();
        newsample1_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        newsample1.setLayoutData(newsample1_gd);
        newsample1.setEnabled(true);
        newsample1.setEditable(true);
        newsample1.addModifyListener(textChangeListener);
        newsample1.addVerifyListener(textChangeListener);

        // Alpha
        Label alpha = new Label(standardisation, SWT.NONE);
        alpha.setText(Messages.MS310CalibrationPage_ALPHA);
        alpha.setBackground(WHITE);

        currentAlpha = new Text(standardisation, SWT.BORDER);
        GridData currentAlpha_gd = new GridData();
        currentAlpha_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        currentAlpha.setLayoutData(currentAlpha_gd);
        currentAlpha.setEnabled(false);

        newAlpha = new Text(standardisation, SWT.BORDER);
        GridData newAlpha_gd = new GridData();
        newAlpha_gd.widthHint = TEXT_BOX_WIDTH_HINT;
        newAlpha.setLayoutData(newAlpha_gd);
        // New alpha is disabled because the model computes it; TextChangeListener and
        // CaptureListener write it.
        newAlpha.setEnabled(false);

        // One blank cell completes the alpha row and two more pad the next row, so Accept spans
        // the new-value and capture columns.
        new Label(standardisation, SWT.NONE);
        new Label(standardisation, SWT.NONE);
        new Label(standardisation, SWT.NONE);

        acceptButton = new Button(standardisation, SWT.PUSH);
        GridData acceptButton_gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        acceptButton.setLayoutData(acceptButton_gd);
        acceptButton.setText(Messages.MS310CalibrationPage_ACCEPT_LABEL);
        acceptButton.addSelectionListener(acceptConfigurationListener);

        // The temperature drift correction section should be readonly in customer mode
        boolean readOnly = RuntimeOptions.isDeveloper() == false && RuntimeOptions.isFactory() == false;

        // Customer mode is any run that is neither developer nor factory. In that mode the
        // reference temperature box is disabled and read-only, and both drift constant boxes and
        // their labels are hidden as well as read-only.
        Group tempDriftCorrectionGroup = new Group(seawater, SWT.NONE);
        GridLayout tempDriftCorrectionGroupGL = new GridLayout();
        tempDriftCorrectionGroupGL.numColumns = 2;
        tempDriftCorrectionGroupGL.makeColumnsEqualWidth = false;
        tempDriftCorrectionGroup.setLayout(tempDriftCorrectionGroupGL);
        GridData tempDriftCorrectionGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1);
        tempDriftCorrectionGroup.setLayoutData(tempDriftCorrectionGroupGD);
        tempDriftCorrectionGroup.setBackground(WHITE);
        tempDriftCorrectionGroup.setText(Messages.MS310CalibrationPage_TEMP_DRIFT_GROUP);

        // Reference temperature
        Label tempAtCalibrationLabel = new Label(tempDriftCorrectionGroup, SWT.NONE);
        tempAtCalibrationLabel.setText(Messages.MS310CalibrationPage_CALIBRATION_TEMPERATURE);
        if (isWindows) {
            tempAtCalibrationLabel.setBackground(WHITE);
        } else {
            tempAtCalibrationLabel.setBackground(null);
        }

        // Reuses the K value box's GridData, so these boxes share its width hint.
        tempAtCalibration = new Text(tempDriftCorrectionGroup, (readOnly ? SWT.READ_ONLY : 0) | SWT.BORDER);
        tempAtCalibration.setLayoutData(kvalueTextgd);
        tempAtCalibration.setEnabled(readOnly == false);
        tempAtCalibration.addModifyListener(textChangeListener);
        tempAtCalibration.addVerifyListener(textChangeListener);

        // Slope drift constant
        Label slopedriftConstantLabel = new Label(tempDriftCorrectionGroup, SWT.NONE);
        slopedriftConstantLabel.setText(Messages.MS310CalibrationPage_SLOPE_DRIFT_CONSTANT);
        if (isWindows) {
            slopedriftConstantLabel.setBackground(WHITE);
        } else {
            slopedriftConstantLabel.setBackground(null);
        }
        slopedriftConstantLabel.setVisible(!readOnly);

        slopeDriftConstant = new Text(tempDriftCorrectionGroup, (readOnly ? SWT.READ_ONLY : 0) | SWT.BORDER);
        slopeDriftConstant.setLayoutData(kvalueTextgd);
        slopeDriftConstant.setVisible(!readOnly);
        slopeDriftConstant.addModifyListener(textChangeListener);
        slopeDriftConstant.addVerifyListener(textChangeListener);

        // Zero drift constant
        if (salInstrument.isMS315()) {
            // The zero drift box exists only for the MS315; every other use of zeroDriftConstant
            // on this page sits behind the same isMS315 check.
            Label zerodriftConstantLabel = new Label(tempDriftCorrectionGroup, SWT.NONE);
            zerodriftConstantLabel.setText(Messages.MS310CalibrationPage_ZERO_DRIFT_CONSTANT);
            if (isWindows) {
                zerodriftConstantLabel.setBackground(WHITE);
            } else {
                zerodriftConstantLabel.setBackground(null);
            }
            zerodriftConstantLabel.setVisible(!readOnly);

            zeroDriftConstant = new Text(tempDriftCorrectionGroup, (readOnly ? SWT.READ_ONLY : 0) | SWT.BORDER);
            zeroDriftConstant.setLayoutData(kvalueTextgd);
            zeroDriftConstant.setVisible(!readOnly);
            zeroDriftConstant.addModifyListener(textChangeListener);
            zeroDriftConstant.addVerifyListener(textChangeListener);
        }

        // Packs the drift group to its preferred size after all its children are in place.
        tempDriftCorrectionGroup.pack();
    }

    /**
     * Creates one editable box for each coefficient of the second calibration returned by the
     * model, shown in engineering format, five boxes to a row. The array length equals the
     * coefficient count, which TextChangeListener relies on when it rebuilds the calibration by
     * index.
     */
    private void createTemperatureCalibrationSection() {
        Group temperatureGroup = new Group(parent, SWT.NONE);
        GridLayout temperatureGroupGL = new GridLayout();
        temperatureGroupGL.numColumns = 5;
        temperatureGroupGL.makeColumnsEqualWidth = false;
        temperatureGroup.setLayout(temperatureGroupGL);
        GridData temperatureGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        temperatureGroup.setLayoutData(temperatureGroupGD);
        temperatureGroup.setBackground(WHITE);
        temperatureGroup.setText(TEMPERATURE_CALIBRATION_TITLE);

        // Create temperature coefficient widgets here
        ICalibration temperatureCalibration = salInstrument.getCalibrationCoefficients()[1];
        temperatureTextBox = new Text[temperatureCalibration.getCoefficients().length];

        for (int i = 0; i < temperatureCalibration.getCoefficients().length; ++i) {
            Text coefficientText = new Text(temperatureGroup, SWT.BORDER);
            // The text is set before the listeners are attached, so verifyText does not refuse it
            // and modifyText does not push it to the model.
            coefficientText.setText(CalibrationUtil.getCalibrationCoefficentEngineeringFormat(temperatureCalibration.getCoef(i)));
            temperatureTextBox[i] = coefficientText;
            coefficientText.addModifyListener(textChangeListener);
            coefficientText.addVerifyListener(textChangeListener);
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Clearing the flag stops InformationUpdateThread at its next loop check.
        runthreads = false;
    }

    /**
     * Reloads every pump setting for this instrument's serial ID into the cached fields. Widgets
     * are not touched, so callers refresh them afterwards, as populate does with
     * updatePumpControlWidgets.
     */
    private void getPumpDefaultsFromPreferences() {
        String serial = instrument.getSerialID();
        isPumpSoftwareControlled = RBRPreferences.isMS310PumpSoftwareControlEnabled(serial);
        sampleFillTime = RBRPreferences.getMS310PumpFillTime(serial);
        sampleFlushTime = RBRPreferences.getMS310PumpFlushTime(serial);
        standardFillTime = RBRPreferences.getMS310PumpStandardFillTime(serial);
        standardFlushTime = RBRPreferences.getMS310PumpStandardFlushTime(serial);
        cycles = RBRPreferences.getMS310PumpAutoCycleCount(serial);
        interval = RBRPreferences.getMS310PumpCycleInterval(serial);
        isIntervalEnabled = RBRPreferences.isMS310PumpCycleEnabled(serial);
    }

    @Override
    protected void populate() {
        // Queues a refresh of every box from the model on the UI thread. Listeners are detached
        // before any setText and reattached after, so the verify filters do not refuse the
        // formatted values, modifyText does not push them straight back into the model and the
        // bottle listener does not run. Accept is then set from the model's dirty flag.
        Display.getDefault().asyncExec(() -> {
            // Check widgets have not been disposed by closing instrument
            if (parent.isDisposed()) {
                return;
            }

            kvalue.removeModifyListener(textChangeListener);
            kvalue.removeVerifyListener(textChangeListener);
            slopeDriftConstant.removeModifyListener(textChangeListener);
            slopeDriftConstant.removeVerifyListener(textChangeListener);
            if (salInstrument.isMS315()) {
                zeroDriftConstant.removeModifyListener(textChangeListener);
                zeroDriftConstant.removeVerifyListener(textChangeListener);
            }
            tempAtCalibration.removeModifyListener(textChangeListener);
            tempAtCalibration.removeVerifyListener(textChangeListener);
            bottle.removeModifyListener(bottleChangeListener);
            bottle.removeVerifyListener(bottleChangeListener);
            newstandard0.removeModifyListener(textChangeListener);
            newstandard0.removeVerifyListener(textChangeListener);
            newsample0.removeModifyListener(textChangeListener);
            newsample0.removeVerifyListener(textChangeListener);
            newstandard1.removeModifyListener(textChangeListener);
            newstandard1.removeVerifyListener(textChangeListener);
            newsample1.removeModifyListener(textChangeListener);
            newsample1.removeVerifyListener(textChangeListener);

            // Populate cal page.
            bottle.setText(salInstrument.getNewBottleNumber());

            kvalue.setText(Double.toString(salInstrument.getNewKValue()));
            // Shown with one decimal, matching the flooring applied whenever this page sets the
            // reference temperature.
            tempAtCalibration.setText(String.format(Locale.ENGLISH, "%.1f", salInstrument.getNewReferenceTemperature()));
            slopeDriftConstant.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewTemperatureSlopeDriftCoefficient()));

            if (salInstrument.isMS315()) {
                zeroDriftConstant.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewTemperatureZeroDriftCoefficient()));
            }

            currentstandard0.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getCurrentVStandard0()));
            newstandard0.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewVStandard0()));
            currentsample0.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getCurrentVSample0()));
            newsample0.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewVSample0()));
            currentstandard1.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getCurrentVStandard1()));
            newstandard1.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewVStandard1()));
            currentsample1.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getCurrentVSample1()));
            newsample1.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewVSample1()));
            // Current alpha shows the value in use and new alpha shows the model's recomputed
            // value, both with seven decimals.
            currentAlpha.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getAlpha()));
            newAlpha.setText(String.format(Locale.ENGLISH, FORMAT_7, salInstrument.getNewAlpha()));

            acceptButton.setEnabled(salInstrument.isDirty());

            newstandard0.addModifyListener(textChangeListener);
            newstandard0.addVerifyListener(textChangeListener);
            newsample0.addModifyListener(textChangeListener);
            newsample0.addVerifyListener(textChangeListener);
            newstandard1.addModifyListener(textChangeListener);
            newstandard1.addVerifyListener(textChangeListener);
            newsample1.addModifyListener(textChangeListener);
            newsample1.addVerifyListener(textChangeListener);
            bottle.addModifyListener(bottleChangeListener);
            bottle.addVerifyListener(bottleChangeListener);
            kvalue.addModifyListener(textChangeListener);
            kvalue.addVerifyListener(textChangeListener);
            slopeDriftConstant.addModifyListener(textChangeListener);
            slopeDriftConstant.addVerifyListener(textChangeListener);
            if (salInstrument.isMS315()) {
                zeroDriftConstant.addModifyListener(textChangeListener);
                zeroDriftConstant.addVerifyListener(textChangeListener);
            }
            tempAtCalibration.addModifyListener(textChangeListener);
            tempAtCalibration.addVerifyListener(textChangeListener);

            if (connectedViaNetwork) {
                // We are working with values set in the preferences here, so make sure the listeners
                // don't try to write the values back to the preferences.
                fillTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                fillTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);
                flushTimerLengthText.removeModifyListener(ms310FillFlushTextListener);
                flushTimerLengthText.removeVerifyListener(ms310FillFlushTextListener);
                // Preferences are read again so that changes saved elsewhere for this serial ID
                // appear in the timer boxes.
                getPumpDefaultsFromPreferences();
                updatePumpControlWidgets();
                fillTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                fillTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
                flushTimerLengthText.addModifyListener(ms310FillFlushTextListener);
                flushTimerLengthText.addVerifyListener(ms310FillFlushTextListener);
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    /**
     * Sets the enabled state and labels of every pump widget from the stored software-control
     * preference and the model's pump state. With software control off, everything is disabled.
     * With it on there are three cases. Idle (not starting and no pump running) enables everything
     * and restores the start labels. A run not owned by calibration disables everything. A run
     * owned by calibration disables the settings and leaves only the stop control of the running
     * mode enabled. Passing true for startingPumps skips the idle case even before the model
     * reports a running pump.
     */
    private void setStateOfPumpControls(boolean startingPumps) {
        // The user might have disabled/enabled PC pump control in preferences so check
        isPumpSoftwareControlled = RBRPreferences.isMS310PumpSoftwareControlEnabled(instrument.getSerialID());
        // The preference wins over the cached field, so a change saved elsewhere is picked up on
        // every call.
        pumpControlSwitchToManualButton.setSelection(isPumpSoftwareControlled);

        if (isPumpSoftwareControlled) {

            // We might be stopping the pumps and back to standby state.
            if ((startingPumps == false) && (salInstrument.isPumpRunning() == false)) {
                fillTimerLengthText.setEnabled(true);
                flushTimerLengthText.setEnabled(true);
                fillButton.setEnabled(true);
                flushButton.setEnabled(true);
                cycleButton.setEnabled(true);
                numOfFillFlushCyclesSpinner.setEnabled(true);
                intervalButton.setEnabled(true);
                // The interval widget follows its check box instead of turning on with the other
                // controls.
                repeatIntervalDateTime.setEnabled(intervalButton.getSelection());
                manualFlushButton.setEnabled(true);
                manualFillButton.setEnabled(true);
                standardButton.setEnabled(true);
                sampleButton.setEnabled(true);
                cycleButton.setText(CYCLE_BUTTON_START);
                fillButton.setText(FILL_BUTTON_LABEL);
                flushButton.setText(FLUSH_BUTTON_LABEL);
                manualFillButton.setText(FILL_BUTTON_LABEL);
                manualFlushButton.setText(FLUSH_BUTTON_LABEL);
            } else if (salInstrument.isCalibrationControllingPumps() == false) {
                // A pump run that calibration does not own leaves every control disabled, so this
                // page offers no stop button for it.
                fillTimerLengthText.setEnabled(false);
                flushTimerLengthText.setEnabled(false);
                fillButton.setEnabled(false);
                flushButton.setEnabled(false);
                cycleButton.setEnabled(false);
                numOfFillFlushCyclesSpinner.setEnabled(false);
                manualFlushButton.setEnabled(false);
                manualFillButton.setEnabled(false);
                standardButton.setEnabled(false);
                sampleButton.setEnabled(false);
                intervalButton.setEnabled(false);
                repeatIntervalDateTime.setEnabled(false);
            } else {
                // Settings are locked while calibration owns a run. The branches below leave only
                // the running mode's stop button enabled, and a run that reports no manual or
                // timed mode is treated as a cycle.
                fillTimerLengthText.setEnabled(false);
                flushTimerLengthText.setEnabled(false);
                numOfFillFlushCyclesSpinner.setEnabled(false);
                standardButton.setEnabled(false);
                sampleButton.setEnabled(false);
                intervalButton.setEnabled(false);
                repeatIntervalDateTime.setEnabled(false);
                if (salInstrument.isManualFillRunning()) {
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    manualFlushButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    manualFillButton.setEnabled(true);
                    manualFillButton.setText(STOP_BUTTON_LABEL);
                } else if (salInstrument.isManualFlushRunning()) {
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    manualFlushButton.setEnabled(true);
                    manualFlushButton.setText(STOP_BUTTON_LABEL);
                } else if (salInstrument.isTimedFillRunning()) {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(true);
                    fillButton.setText(STOP_BUTTON_LABEL);
                } else if (salInstrument.isTimedFlushRunning()) {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    cycleButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    flushButton.setEnabled(true);
                    flushButton.setText(STOP_BUTTON_LABEL);
                } else {
                    manualFlushButton.setEnabled(false);
                    manualFillButton.setEnabled(false);
                    flushButton.setEnabled(false);
                    fillButton.setEnabled(false);
                    cycleButton.setEnabled(true);
                    cycleButton.setText(CYCLE_BUTTON_STOP);
                }
            }
        } else {
            fillTimerLengthText.setEnabled(false);
            flushTimerLengthText.setEnabled(false);
            fillButton.setEnabled(false);
            flushButton.setEnabled(false);
            cycleButton.setEnabled(false);
            numOfFillFlushCyclesSpinner.setEnabled(false);
            manualFlushButton.setEnabled(false);
            manualFillButton.setEnabled(false);
            standardButton.setEnabled(false);
            sampleButton.setEnabled(false);
            intervalButton.setEnabled(false);
            repeatIntervalDateTime.setEnabled(false);
        }
    }

    /**
     * Saves the check box state before setStateOfPumpControls runs, because that method reads the
     * preference again; saving after it would restore the old selection. Any running pump is then
     * stopped, and the instrument is told the new control mode. If stopPump fails, the mode change
     * is not sent and only a log entry records it.
     */
    public class PumpSoftwareControlListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                isPumpSoftwareControlled = pumpControlSwitchToManualButton.getSelection();
                RBRPreferences.setMS310PumpSoftwareControlEnabled(instrument.getSerialID(), isPumpSoftwareControlled);
                setStateOfPumpControls(false);
                salInstrument.stopPump(false);
                salInstrument.enableSoftwarePumpControl(isPumpSoftwareControlled);
            } catch (RBRInstrumentException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    /**
     * Keeps the timer boxes and preferences in step. Each change to a non-empty box is parsed,
     * saved under the sample or standard key according to the selected cell and copied into the
     * matching cached field, which the start handlers read. Empty text is ignored, so the previous
     * value stays in effect until a digit is typed.
     */
    protected class MS310FillFlushTextListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            // Only the two timer boxes carry this listener, so any widget other than the fill box
            // is taken to be the flush box.
            if (event.widget.equals(fillTimerLengthText)) {
                String text = fillTimerLengthText.getText();
                if (text == null || text.length() == 0) {
                    return;
                }
                // verifyText admits only digits, so typed text parses as a whole number; for
                // example '45' saves 45 under the selected cell's key.
                int fillTime = Integer.parseInt(text);
                if (sampleButton.getSelection()) {
                    RBRPreferences.setMS310PumpFillTime(instrument.getSerialID(), fillTime);
                    sampleFillTime = fillTime;
                } else {
                    RBRPreferences.setMS310PumpStandardFillTime(instrument.getSerialID(), fillTime);
                    standardFillTime = fillTime;
                }
            } else {
                String text = flushTimerLengthText.getText();
                if (text == null || text.length() == 0) {
                    return;
                }
                int flushTime = Integer.parseInt(text);
                if (sampleButton.getSelection()) {
                    RBRPreferences.setMS310PumpFlushTime(instrument.getSerialID(), flushTime);
                    sampleFlushTime = flushTime;
                } else {
                    RBRPreferences.setMS310PumpStandardFlushTime(instrument.getSerialID(), flushTime);
                    standardFlushTime = flushTime;
                }
            }
        }

        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            // Refuses by default and allows only digits, backspace and delete. '.' is refused and
            // '-' is never allowed, so the times stay non-negative whole numbers.
            event.doit = false;

            char newchar = event.character;
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }
            if ((newchar == '\b')) {
                event.doit = true;
            }
            // Allow backspaces and delete
            if ((newchar == '\b') || (newchar == 0x7F)) {
                event.doit = true;
            }
            if (newchar == '.') {
                event.doit = false;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * Floors to the given number of decimals by scaling up, flooring and scaling back. With one
     * place, 21.37 becomes floor(213.7) = 213 and then 21.3. A negative value moves away from
     * zero: -1.23 becomes floor(-12.3) = -13 and then -1.3.
     */
    private Double truncate(double value, int places) {
        double pw = Math.pow(10d, places);
        return Math.floor(pw * value) / pw;
    }

    @Override
    protected void update() {
        // Returns quietly when no usable display exists; otherwise updateUI runs later on the UI
        // thread.
        if (Display.getDefault() == null || Display.getDefault().isDisposed()) {
            return;
        }

        Display.getDefault().asyncExec(() -> updateUI());
    }

    /**
     * Writes the selected cell's cached timings into the timer boxes. Its callers either run it
     * before MS310FillFlushTextListener is attached or detach the listener first, so the text is
     * not refused or saved again.
     */
    private void updatePumpControlWidgets() {
        if (standardButton.getSelection()) {
            fillTimerLengthText.setText(standardFillTime.toString());
            flushTimerLengthText.setText(standardFlushTime.toString());
        } else {
            fillTimerLengthText.setText(sampleFillTime.toString());
            flushTimerLengthText.setText(sampleFlushTime.toString());
        }
    }

    protected void updateUI() {
        if (parent.isDisposed()) {
            return;
        }

        // Only the network pump section needs refreshing, and on other connections its widgets do
        // not exist.
        if (connectedViaNetwork) {
            boolean isPumpSoftwareControlledtemp = RBRPreferences.isMS310PumpSoftwareControlEnabled(instrument.getSerialID());
            // Applies a software-control change made elsewhere as soon as the stored preference
            // differs from the cache.
            if (isPumpSoftwareControlled != isPumpSoftwareControlledtemp) {
                isPumpSoftwareControlled = isPumpSoftwareControlledtemp;

                // The user changed the state of pump software control so set pump controls
                setStateOfPumpControls(false);
            }

            // The flag makes the idle refresh run once. After an idle tick applies the stopped
            // state it becomes true, and later idle ticks skip the refresh. The first running tick
            // clears it. For example: stopped, stopped, running, stopped refreshes on the first,
            // third and fourth ticks.
            if (salInstrument.isPumpRunning() == false) {
                // Set pump buttons and other pump controls to the correct state
                if (!lastSateWasRunning) {
                    setStateOfPumpControls(false);
                    lastSateWasRunning = true;
                }

                if (pumpStateLabel != null) {
                    pumpStateLabel.setText("");
                }
            } else {
                // The pumps are running so set the values of the UI pump widgets to the value actually running
                pumpStateLabel.setText(salInstrument.getPumpStateString());
                pumpStateLabel.redraw();
                // While a pump runs, the controls are refreshed on every tick when calibration
                // does not own the pumps, and once on the first running tick after an idle
                // refresh.
                if (salInstrument.isCalibrationControllingPumps() == false || lastSateWasRunning) {
                    setStateOfPumpControls(false);
                }
                lastSateWasRunning = false;
            }
        }
    }
}
