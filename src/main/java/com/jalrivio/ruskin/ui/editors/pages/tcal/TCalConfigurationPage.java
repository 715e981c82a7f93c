/*
 * Builds an editor page for a bath temperature-calibration schedule. The user can edit the
 * schedule's plateaus, start or stop it, set the bath set point by hand, and watch live readings.
 * createFormContent builds three areas in order: the plateau grid, the start/stop button with its
 * feedback label, and the diagnostics groups. It then calls populate and starts a background
 * thread. That thread, every two seconds, queues a refresh onto the SWT UI thread with asyncExec.
 * The page keeps the model's Schedule and its latest ReferenceSample in fields that both the
 * listeners and that refresh read. Editing controls are turned off while the schedule runs and
 * back on when it stops. dispose clears runThreads and interrupts the thread.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.Schedule;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.SchedulePlateau;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;
import com.jalrivio.ruskin.ui.calibration.ClientTCalModel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Objects;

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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class TCalConfigurationPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(TCalConfigurationPage.class);
    private static final String PERCENT = "%";
    private static final String SCHEDULE_START_BUTTON_LABEL = "Start";
    private static final String SCHEDULE_STOP_BUTTON_LABEL = "Stop";
    private static final String LABEL_NA = "--"; // "Not available"

    /**
     * Height of each plateau column: createSchduleWidgets opens a new column composite after every
     * 5 plateaus, so 12 plateaus fill columns of 5, 5 and 2.
     */
    private static final int NUMBER_OF_PLATEAUS_PER_COLUM = 5;
    private static final String LABEL_PLATEAU_STATUS_DEFAULT = "Plateau status: ";
    /**
     * Filled with the active plateau's set point through String.format, so a set point of 4.0
     * gives "Plateau status (4.00): ". The default text is used when no plateau is active.
     */
    private static final String LABEL_PLATEAU_STATUS = "Plateau status (%2.2f): ";

    // All coloring of GUI elements should be done via this block of constants.
    private static final Color WHITE = Colours.WHITE;
    private static final Color RED = Colours.RED;
    private static final Color AMBER = Colours.ORANGE_MESSAGE;
    /**
     * Degrees passed to isReferenceDivergent. MSG_SPRT_BATH_DIVERGENCE spells out the same 2°C in
     * its text, so the two must be changed together.
     */
    private static final double SPRT_BATH_DIFFERENCE_THRESHOLD_C = 2.0;
    /**
     * Shown in amber when model.getHoldStatus reports NO_DATABASE. It outranks every other
     * feedback message.
     */
    private static final String MSG_PAUSED_NO_DATABASE =
            "Paused: no database connection. Not advancing to protect calibration data.";
    private static final String MSG_PAUSED_INSTRUMENT_DISCONNECTED =
            "Paused: instrument disconnected. Not advancing to protect calibration data.";
    private static final String MSG_SPRT_BATH_DIVERGENCE =
            "Warning: SPRT and bath temperatures differ by more than 2°C.";

    /**
     * Supplies the sample, schedule, hold status and set-point limits. It also receives the
     * setSetPoint, startSchedule and stopSchedule calls made from the buttons.
     */
    private ClientTCalModel model;

    /**
     * Never touches widgets from its own thread. Each pass queues one task with Display.asyncExec,
     * because SWT widgets may only be used on the UI thread. It runs until runThreads is false,
     * the display is disposed, or it is interrupted while sleeping.
     */
    protected class BathStatusMonitorThread extends Thread {
        public BathStatusMonitorThread() {
            super("BathStatusMonitorThread");
        }

        @Override
        public void run() {
            while (runThreads) {
                // Once the default display is disposed, asyncExec can no longer run work on it, so
                // the loop ends here.
                if (Display.getDefault().isDisposed()) {
                    break;
                }
                // The task runs later on the UI thread, and by then the page may already be
                // disposed. Checking parent first keeps the task from touching disposed widgets.
                Display.getDefault().asyncExec(() -> {
                    if (parent.isDisposed()) {
                        return;
                    }
                    // Catches a schedule that ended without going through the Stop handler, which
                    // already sets the label to Start. The button still reads Stop, so the manual
                    // group and the labels are reset here.
                    if (!schedule.isRunning()
                            && !scheduleEnableButton.getText().equals(
                                    SCHEDULE_START_BUTTON_LABEL)) {
                        // Sample thread says schedule is no longer running - update button(s)
                        manualGroupEnable(true);
                        scheduleEnableButton.setText(SCHEDULE_START_BUTTON_LABEL);
                        currentIteration.setText(LABEL_NA);
                    }
                    // While stopped, populate re-reads the rest temperature and loop state on each
                    // tick. populate itself calls updateDisplayForCurrentSample, so in that case
                    // the readouts are written twice per tick.
                    if (!schedule.isRunning()) {
                        // Schedule is not running - also checking for external updates
                        populate();
                    }
                    updateDisplayForCurrentSample();
                });
                try {
                    // Poll period in milliseconds. The readouts lag the model by at most about
                    // this long, plus UI-thread queue time.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }

        }

    }

    /**
     * Takes a fresh sample from the model and stores it in the sample field, then rewrites every
     * readout from that sample and the schedule. It must run on the UI thread. populate and the
     * monitor thread's queued task both call it.
     */
    private void updateDisplayForCurrentSample() {
        this.sample = this.model.getSample();
        heater.setText(sample.isHeaterOnHigh() ? "High" : "Low");
        cooler.setText(sample.isCoolerEnabled() ? "On" : "Off");
        expansionValve.setText(sample.isExpansionValveOpen() ? "Open" : "Closed");
        backPressure.setText(sample.isBackPressureEnabled() ? "On" : "Off");
        // Plain string concatenation, so the duty cycle's default text form is shown followed by a
        // percent sign.
        dutyCycleDisplayLabel.setText(sample.getDutyCycle() + PERCENT);
        currentSampleTimeStamp.setText(TimeUtils.formatInstantForUTC(sample.getTime()));
        scheduleStatus.setText(schedule.getStatusString());

        // getActivePlateau is only called under isActive, so the plateau readouts fall back to
        // "--" and the default label whenever no plateau is active.
        if (schedule.isActive()) {
            currentPlateauStatus.setText(schedule.getActivePlateau().getCurrentStatusString()
                    .toString());
            plateauStatusLabel.setText(String.format(LABEL_PLATEAU_STATUS, schedule
                    .getActivePlateau().getSetPoint()));
        } else {
            currentPlateauStatus.setText(LABEL_NA);
            plateauStatusLabel.setText(LABEL_PLATEAU_STATUS_DEFAULT);
        }
        // Each temperature goes through formatTemperature, so a NaN or infinite reading shows as
        // "--" rather than as text like "NaN °C".
        currentTemp.setText(formatTemperature(sample.getBathTemperature()));
        currentSPRTTemp.setText(formatTemperature(sample.getThermometerTemperature()));
        currentSetPoint.setText(formatTemperature(sample.getBathSetpoint()));
        // The manual group shows the same bath set point as the diagnostics column.
        manualCurrentSetPoint.setText(formatTemperature(sample.getBathSetpoint()));
        // This branch calls getActivePlateau without an isActive check. It relies on a running
        // schedule having an active plateau.
        if (schedule.isRunning()) {
            currentSetPointTimeRemaining.setText(schedule.getActivePlateau()
                    .getDwellTimeRemainingString());
            // An iteration of 0 is shown as "--"; any other count is shown as its number.
            if (schedule.getIteration() == 0) {
                currentIteration.setText(LABEL_NA);
            } else {
                currentIteration.setText(Integer.toString(schedule.getIteration()));
            }
        } else {
            currentSetPointTimeRemaining.setText(LABEL_NA);
            currentIteration.setText(LABEL_NA);
        }
        // Runs last, after every readout has been written from the same sample.
        updateFeedbackLabel(sample);
    }

    /**
     * Updates the feedback label with the most relevant status message, ranked by severity:
     * paused/disconnected (highest), hardware error, SPRT/bath divergence, clear. Amber is used
     * for advisory/paused conditions, red for hardware errors.
     *
     * @param sample the latest reference sample for the currently selected bath
     */
    private void updateFeedbackLabel(ReferenceSample sample) {
        // The checks run in order and only the first match is shown. So while a hold is active, a
        // hardware error or divergence in the sample does not appear.
        final TCalModel.HoldStatus holdStatus = this.model.getHoldStatus();
        if (holdStatus == TCalModel.HoldStatus.NO_DATABASE) {
            setFeedback(MSG_PAUSED_NO_DATABASE, AMBER);
        } else if (holdStatus == TCalModel.HoldStatus.INSTRUMENT_DISCONNECTED) {
            setFeedback(MSG_PAUSED_INSTRUMENT_DISCONNECTED, AMBER);
        } else if (sample.hasError()) {
            setFeedback(sample.getErrorMessage(), RED);
        } else if (sample.isReferenceDivergent(SPRT_BATH_DIFFERENCE_THRESHOLD_C)) {
            setFeedback(MSG_SPRT_BATH_DIVERGENCE, AMBER);
        } else {
            // Passing the label's own colour leaves its colour unchanged. Only the text and
            // tooltip are cleared.
            setFeedback("", feedbackLabel.getForeground());
        }
    }

    /**
     * Sets colour, tooltip and text together, so all three always describe the same message.
     */
    private void setFeedback(String text, Color colour) {
        this.feedbackLabel.setForeground(colour);
        // Makes hidden/wrapped status text readable on hover.
        this.feedbackLabel.setToolTipText(text.isEmpty() ? null : text);
        this.feedbackLabel.setText(text);
    }

    /**
     * Kept so dispose can interrupt the thread. It is null before createFormContent and after
     * dispose.
     */
    private BathStatusMonitorThread bathStatusMonitor;
    /**
     * Holds every plateau row plus the rest and loop controls. setControlsEnabled turns this whole
     * tree on or off in one call.
     */
    private Composite scheduleWidgetsComposite;
    /**
     * Spinner step in hundredths, used by the plateau and resting-temperature spinners. The manual
     * set-point spinner sets its own step of 100.
     */
    private int increment = 100; // That is 1.00
    private Label restingTempLabel;
    private Spinner restingTempSpinner;
    private Button repeatScheduleButton;

    private Label currentTemp;
    private Label currentSPRTTemp;
    private Label currentSetPoint;
    private Label currentPlateauStatus;
    private Label scheduleStatus;
    private Label currentSampleTimeStamp;
    private Label plateauStatusLabel;
    private Label currentSetPointTimeRemaining;
    private Label currentOffset;
    private Label currentIteration;

    private Label heater;
    private Label cooler;
    private Label expansionValve;
    private Label backPressure;

    private Label dutyCycleDisplayLabel;

    private Group manualGroup;
    private Label manualCurrentSetPointLabel;
    private Label bathSetPointLabel;
    private Spinner bathSetPointSpinner;
    private Button saveSetPoint;
    private Label manualCurrentSetPoint;

    private Button scheduleEnableButton;

    private Label feedbackLabel;

    /**
     * The monitor thread's queued task checks this for disposal before touching any widget.
     */
    private Composite parent;
    private Section mainSection;

    /**
     * Whether the background thread that manages reading the bath status should keep running.
     * 
     * SWT items creation/de-creation is not thread safe; stopping any updates via the sample or
     * monitoring thread(s) just prior to disposal avoids invalid thread access exceptions.
     */
    private boolean runThreads = false;

    /**
     * Replaced by the model's latest sample on each refresh. Until then it holds the one read in
     * the constructor.
     */
    private ReferenceSample sample;
    /**
     * Read once in the constructor and never reassigned. The resting-temperature and loop
     * listeners write straight into this object.
     */
    private Schedule schedule;

    /**
     * One shared instance per kind of control across all plateau rows. Each row's widgets carry
     * their SchedulePlateau through setData, so a shared listener can tell which row fired.
     */
    private PlateauEnableListener plateauEnableListener = new PlateauEnableListener();
    private SetPointListener setPointListener = new SetPointListener();
    private IntervalListener intervalListener = new IntervalListener();

    /**
     * Create the form page
     * 
     * @param editor
     * @param id
     * @param title
     */
    public TCalConfigurationPage(FormEditor editor, String id, String title, ClientTCalModel model) {
        super(editor, id, title);
        this.model = model;
        // Sample and schedule are captured before any widget is built, because
        // createSchduleWidgets sizes the grid from schedule.getAllPlateaus.
        this.sample = model.getSample();
        this.schedule = model.getSchedule();
    }

    /**
     * Builds three groups side by side in a three-column grid: live readings, heater and valve
     * states, and the manual set-point controls. It then wires the Store button to the model.
     */
    private void createDiagnosticsSection(Composite mainComposite) {

        Composite configComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 3;
        gl.makeColumnsEqualWidth = false;
        gl.marginHeight = 0;
        configComposite.setLayout(gl);
        configComposite.setBackground(WHITE);

        // Group: current readings
        Composite intervalGroup = new Group(configComposite, SWT.NONE);
        GridLayout bottomLayout = new GridLayout();
        bottomLayout.numColumns = 2;
        bottomLayout.makeColumnsEqualWidth = false;
        intervalGroup.setLayout(bottomLayout);

        // Current time
        currentSampleTimeStamp = new Label(intervalGroup, SWT.NONE);
        // The timestamp spans both columns, so it sits on its own row above the caption and value
        // pairs.
        GridData currentSampleTimeStampGD = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
        currentSampleTimeStamp.setLayoutData(currentSampleTimeStampGD);
        currentSampleTimeStamp.setText(schedule.getStatusString());

        // Schedule status
        new Label(intervalGroup, SWT.NONE).setText("Schedule status: ");
        scheduleStatus = new Label(intervalGroup, SWT.NONE);
        GridData scheduleStatusGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        // Reserves 80 pixels for a value that is only filled in later by
        // updateDisplayForCurrentSample.
        scheduleStatusGD.widthHint = 80;
        scheduleStatus.setLayoutData(scheduleStatusGD);
        scheduleStatus.setText(schedule.getStatusString());

        // Plateau status
        plateauStatusLabel = new Label(intervalGroup, SWT.NONE);
        GridData plateauStatusLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        plateauStatusLabel.setLayoutData(plateauStatusLabelGD);
        plateauStatusLabel.setText(LABEL_PLATEAU_STATUS);

        currentPlateauStatus = new Label(intervalGroup, SWT.NONE);
        GridData currentPlateauStatusGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentPlateauStatusGD.widthHint = 80;
        currentPlateauStatus.setLayoutData(currentPlateauStatusGD);
        currentPlateauStatus.setText(LABEL_NA);

        // Current bath temperature reporting
        Label currentTempLabel = new Label(intervalGroup, SWT.NONE);
        currentTempLabel.setText("Current Bath Temperature: ");
        GridData currentTempLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentTempLabel.setLayoutData(currentTempLabelGridData);
        currentTemp = new Label(intervalGroup, SWT.NONE);
        GridData currentTempGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentTempGridData.widthHint = 80;
        currentTemp.setLayoutData(currentTempGridData);
        currentTemp.setText(LABEL_NA); // default text
        // Disabled labels appear greyed. This affects only how they look, not whether they can be
        // updated.
        currentTemp.setEnabled(false);

        // Current SPRT temperature reporting
        Label currentsprtTempLabel = new Label(intervalGroup, SWT.NONE);
        currentsprtTempLabel.setText("Current SPRT Temperature: ");
        GridData currentsprtTempLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentsprtTempLabel.setLayoutData(currentsprtTempLabelGridData);
        currentSPRTTemp = new Label(intervalGroup, SWT.NONE);
        GridData currentsprtTempGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentsprtTempGridData.widthHint = 80;
        currentSPRTTemp.setLayoutData(currentsprtTempGridData);
        currentSPRTTemp.setText(LABEL_NA); // default text
        currentSPRTTemp.setEnabled(false);

        // Current temperature setpoint
        Label currentSetPointLabel = new Label(intervalGroup, SWT.NONE);
        currentSetPointLabel.setText("Current Set Point: ");
        GridData currentSetPointLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentSetPointLabel.setLayoutData(currentSetPointLabelGridData);
        currentSetPoint = new Label(intervalGroup, SWT.NONE);
        GridData currentSetPointGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentSetPointGridData.widthHint = 80;
        currentSetPoint.setLayoutData(currentSetPointGridData);
        currentSetPoint.setText(LABEL_NA);
        currentSetPoint.setEnabled(true);

        // Time remaining at the current setpoint
        Label currentSetPointTimeRemainingLabel = new Label(intervalGroup, SWT.NONE);
        currentSetPointTimeRemainingLabel.setText("Time remaining @ setpoint: ");
        GridData currentSetPointTimeRemainingLabelGridData =
                new GridData(SWT.FILL, SWT.FILL, false, false);
        currentSetPointTimeRemainingLabel.setLayoutData(currentSetPointTimeRemainingLabelGridData);
        currentSetPointTimeRemaining = new Label(intervalGroup, SWT.NONE);
        GridData currentSetPointTimeRemainingGridData =
                new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentSetPointTimeRemainingGridData.widthHint = 80;
        currentSetPointTimeRemaining.setLayoutData(currentSetPointTimeRemainingGridData);
        currentSetPointTimeRemaining.setText(LABEL_NA);
        currentSetPointTimeRemaining.setEnabled(true);

        // Current offset
        Label offsetLabel = new Label(intervalGroup, SWT.NONE);
        offsetLabel.setText("Current offset:");
        GridData offsetLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        offsetLabel.setLayoutData(offsetLabelGridData);
        currentOffset = new Label(intervalGroup, SWT.NONE);
        GridData currentOffsetGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentOffsetGridData.widthHint = 80;
        currentOffset.setLayoutData(currentOffsetGridData);
        currentOffset.setText(LABEL_NA);

        // Iteration
        Label iterationLabel = new Label(intervalGroup, SWT.NONE);
        iterationLabel.setText("Iteration:");
        GridData iterationLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        iterationLabel.setLayoutData(iterationLabelGridData);
        currentIteration = new Label(intervalGroup, SWT.NONE);
        GridData iterationGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        iterationGridData.widthHint = 80;
        currentIteration.setLayoutData(iterationGridData);
        currentIteration.setText(LABEL_NA);

        // Group: System information
        Composite middleGroup = new Group(configComposite, SWT.NONE);
        GridLayout bottomRightLayout = new GridLayout();
        bottomRightLayout.numColumns = 2;
        bottomRightLayout.makeColumnsEqualWidth = false;
        GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        middleGroup.setLayoutData(gd);
        middleGroup.setLayout(bottomRightLayout);

        // Heater high or low
        Label heaterLabel = new Label(middleGroup, SWT.NONE);
        heaterLabel.setText("Heater: ");
        GridData heaterLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        heaterLabel.setLayoutData(heaterLabelGridData);
        heater = new Label(middleGroup, SWT.NONE);
        // Placeholder until the first refresh replaces it with High or Low.
        heater.setText("??");
        GridData heaterGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        heater.setLayoutData(heaterGridData);

        // Duty cycle of heater
        Label dutyCycleLabel = new Label(middleGroup, SWT.NONE);
        dutyCycleLabel.setText("Duty cycle: ");
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        dutyCycleLabel.setLayoutData(gd);
        dutyCycleDisplayLabel = new Label(middleGroup, SWT.NONE);
        dutyCycleDisplayLabel.setText(LABEL_NA);
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        dutyCycleDisplayLabel.setLayoutData(gd);

        // Cooler on or off
        Label coolerLabel = new Label(middleGroup, SWT.NONE);
        coolerLabel.setText("Cooler: ");
        GridData coolerLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        coolerLabel.setLayoutData(coolerLabelGridData);
        cooler = new Label(middleGroup, SWT.NONE);
        cooler.setText("??");
        GridData coolerGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        cooler.setLayoutData(coolerGridData);

        // Expansion valve open or closed
        Label expansionValveLabel = new Label(middleGroup, SWT.NONE);
        expansionValveLabel.setText("Expansion valve: ");
        GridData expansionValveLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        expansionValveLabel.setLayoutData(expansionValveLabelGridData);
        expansionValve = new Label(middleGroup, SWT.NONE);
        expansionValve.setText("??");
        GridData expansionValveGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        expansionValve.setLayoutData(expansionValveGridData);

        // Back pressure on or off
        Label backPressureLabel = new Label(middleGroup, SWT.NONE);
        backPressureLabel.setText("Back pressure: ");
        GridData backPressureLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        backPressureLabel.setLayoutData(backPressureLabelGridData);
        backPressure = new Label(middleGroup, SWT.NONE);
        backPressure.setText("??");
        GridData backPressureGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        backPressure.setLayoutData(backPressureGridData);

        /*
         * Group: Manual settings
         */
        manualGroup = new Group(configComposite, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 3;
        gl.makeColumnsEqualWidth = false;
        manualGroup.setLayout(gl);
        gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        manualGroup.setLayoutData(gd);
        manualGroup.setText("Bath Manual Setup");

        // Current setpoint
        manualCurrentSetPointLabel = new Label(manualGroup, SWT.NONE);
        manualCurrentSetPointLabel.setText("Current Set Point: ");
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.horizontalSpan = 2;
        manualCurrentSetPointLabel.setLayoutData(gd);
        manualCurrentSetPoint = new Label(manualGroup, SWT.NONE);
        gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
        gd.widthHint = 80;
        manualCurrentSetPoint.setLayoutData(gd);
        manualCurrentSetPoint.setText(LABEL_NA);
        manualCurrentSetPoint.setEnabled(true);

        // Set point
        bathSetPointLabel = new Label(manualGroup, SWT.NONE);
        bathSetPointLabel.setText("Set Point:");
        bathSetPointSpinner = new Spinner(manualGroup, SWT.BORDER);
        // With two digits the spinner's integer selection is in hundredths of a degree. The
        // model's limits are scaled by 100 and truncated by the int cast, so a limit of 40.0
        // becomes 4000.
        bathSetPointSpinner.setDigits(2);
        bathSetPointSpinner.setIncrement(100);
        bathSetPointSpinner.setMinimum((int) (model.getMinSetPoint() * 100));
        bathSetPointSpinner.setMaximum((int) (model.getMaxSetPoint() * 100));
        // Starts at 400, shown as 4.00. It is not read from the model, so it need not match the
        // bath's current set point.
        bathSetPointSpinner.setSelection(400);
        bathSetPointSpinner.setEnabled(true);

        // Save button
        saveSetPoint = new Button(manualGroup, SWT.PUSH);
        saveSetPoint.setText("Store");
        saveSetPoint.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        this.saveSetPoint.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Converts the spinner's hundredths back to degrees, for example 400 becomes
                // 4.0.
                model.setSetPoint(bathSetPointSpinner.getSelection() / 100.0);
            }
        });
        // Only on Windows is the white background pushed down into every child. Elsewhere only
        // configComposite itself is set white.
        if (RuntimeOptions.isWindows()) {
            setBackground(configComposite, WHITE);
        }
    }

    /**
     * Walks the tree depth first and colours the children before the container. A null control
     * throws NullPointerException with the given message.
     */
    private void setBackground(Control control, Color color) {
        final String message = "Control must not be null";
        Objects.requireNonNull(control, message);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setBackground(child, color);
            }
        }
        control.setBackground(color);
    }

    /**
     * Create contents of the form.
     * 
     * @param managedForm
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        // A section with no title becomes the scrolled form's content. parent, created below, is
        // its client and holds all three areas.
        mainSection =
                managedForm.getToolkit().createSection(form.getBody(), Section.NO_TITLE);
        mainSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        form.setContent(mainSection);

        // My area to add stuff.
        parent = new Composite(mainSection, SWT.NONE);
        mainSection.setClient(parent);
        GridLayout simLayout = new GridLayout();
        simLayout.numColumns = 1;
        parent.setLayout(simLayout);
        parent.setBackground(WHITE);

        // The order matters. populate uses the schedule widgets, the start button, the
        // resting-temperature spinner and the manual group, and through
        // updateDisplayForCurrentSample it also uses the diagnostics and feedback labels. All of
        // these must exist before it runs.
        createSchduleWidgets(parent);
        createScheduleActivationButton(parent);
        createDiagnosticsSection(parent);
        populate();

        // The flag is set and the thread started only after every widget exists, so the first
        // queued refresh finds them all.
        runThreads = true;
        bathStatusMonitor = new BathStatusMonitorThread();
        bathStatusMonitor.start();
    }

    /**
     * Helper method to create a temperature spinner, initially disabled. Temperature values are
     * integers in hundredths of a degree (ie 400 represents 4°C).
     * 
     * @param composite the parent composite
     * @return a new temperature spinner widget
     */
    private Spinner createTemperatureSpinner(Composite composite) {
        // Returned disabled. populate later enables it through setControlsEnabled on the schedule
        // composite when the schedule is not running.
        Spinner spinner = new Spinner(composite, SWT.BORDER);
        GridData spinnerGD = new GridData();
        spinner.setLayoutData(spinnerGD);
        spinner.setDigits(2);
        spinner.setIncrement(increment);
        spinner.setMinimum((int) (model.getMinSetPoint() * 100));
        spinner.setMaximum((int) (model.getMaxSetPoint() * 100));
        spinner.setSelection(400);
        spinner.setEnabled(false);
        return spinner;
    }

    /**
     * Helper method to create a composite for a column of plateau widgets.
     * 
     * @param composite the parent composite
     * @return a new composite
     */
    private Composite createPlateauColumnComposite(Composite composite) {
        // Five columns (checkbox, spinner, unit, interval caption, interval picker), so each
        // plateau takes exactly one row.
        final Composite c = new Composite(composite, SWT.NONE | SWT.BORDER);
        final GridLayout cGl = new GridLayout();
        cGl.numColumns = 5;
        cGl.makeColumnsEqualWidth = false;
        cGl.verticalSpacing = 0;
        cGl.marginHeight = 2;
        c.setLayout(cGl);
        return c;
    }

    private void createSchduleWidgets(Composite mainComposite) {
        // Ceiling division. 12 plateaus give 12 / 5 = 2 plus 1 for the remainder of 2, so 3
        // columns; 10 give exactly 2. With no plateaus the layout gets 0 columns, but one empty
        // column composite is still created below.
        int numberOfPlateaus = schedule.getAllPlateaus().size();
        int numberOfColumns = numberOfPlateaus / NUMBER_OF_PLATEAUS_PER_COLUM;
        numberOfColumns += (numberOfPlateaus % NUMBER_OF_PLATEAUS_PER_COLUM) != 0 ? 1 : 0; // Adds
                                                                                           // 1 for
                                                                                           // partial
                                                                                           // column

        // Main container
        scheduleWidgetsComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = numberOfColumns;
        gl.makeColumnsEqualWidth = false;
        scheduleWidgetsComposite.setLayout(gl);

        // Create columns for the plateau data (5 plateaus per column)
        int plateauCount = 0;
        Composite composite = createPlateauColumnComposite(scheduleWidgetsComposite);
        for (SchedulePlateau plateau : schedule.getAllPlateaus()) {
            // Move to new composite for new column for subsequent 5 rows
            // Skip 0 as this belongs in the first composite
            if ((plateauCount > 0) && (plateauCount % NUMBER_OF_PLATEAUS_PER_COLUM == 0)) {
                composite = createPlateauColumnComposite(scheduleWidgetsComposite);
            }
            // Controls for on/off enabling of plateau in schedule
            Button checkButton = new Button(composite, SWT.CHECK);
            checkButton.setLayoutData(new GridData());
            checkButton.addSelectionListener(plateauEnableListener);
            // Ties the checkbox to its plateau. The spinner and interval picker below get the same
            // plateau.
            checkButton.setData(plateau);
            checkButton.setSelection(plateau.isEnabled());

            // Controls for set point of plateau
            Spinner spinner = createTemperatureSpinner(composite);
            spinner.setData(plateau);
            // The set point is scaled to hundredths and truncated, so 12.5 becomes 1250 and shows
            // as 12.50.
            spinner.setSelection((int) (plateau.getSetPoint() * 100));
            spinner.addSelectionListener(setPointListener);

            Label unitLabel = new Label(composite, SWT.NONE);
            unitLabel.setText("°C");
            unitLabel.setEnabled(false);

            Label intervalLabel = new Label(composite, SWT.NONE);
            intervalLabel.setText("Interval:");

            CDateTime interval = new CDateTime(composite, 67108865);
            interval.setLayoutData(new GridData());
            interval.setPattern("hh:mm:ss");
            interval.setMinimum(1000L); // minimum = 1 second
            interval.setMaximum(86400000L); // max = 1 day
            interval.setSelection(plateau.getDwellTime());
            // Starts disabled like the spinner. populate's setControlsEnabled call enables it with
            // the rest of the tree.
            interval.setEnabled(false);
            interval.setData(plateau);
            interval.addSelectionListener(intervalListener);
            plateauCount++;
        }

        // Resting temperature and loop controls
        Composite loopRestComposite = new Composite(scheduleWidgetsComposite, SWT.NONE);
        GridData loopRestGridData = new GridData(GridData.FILL_HORIZONTAL);
        loopRestGridData.horizontalSpan = 2;

        GridLayout loopRestLayout = new GridLayout();
        loopRestLayout.numColumns = 3;
        loopRestLayout.makeColumnsEqualWidth = false;
        loopRestLayout.marginHeight = 2;
        loopRestComposite.setLayout(loopRestLayout);
        loopRestComposite.setLayoutData(loopRestGridData);

        this.restingTempLabel = new Label(loopRestComposite, SWT.NONE);
        restingTempLabel.setText("Resting Temp:");

        this.restingTempSpinner = new Spinner(loopRestComposite, SWT.BORDER);
        restingTempSpinner.setDigits(2);
        restingTempSpinner.setIncrement(increment);
        restingTempSpinner.setMinimum((int) (model.getMinSetPoint() * 100));
        restingTempSpinner.setMaximum((int) (model.getMaxSetPoint() * 100));
        // The rest temperature is converted to hundredths, so 15.5 becomes 1550.
        restingTempSpinner.setSelection((int) (schedule.getRestTemperature() * 100));
        restingTempSpinner.setEnabled(true);
        restingTempSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Written to the schedule on every spinner change. A selection of 1550 stores
                // 15.5.
                schedule.setRestTemperature(restingTempSpinner.getSelection() / 100.0);
            }
        });

        this.repeatScheduleButton = new Button(loopRestComposite, SWT.CHECK);
        GridData checkLoopGridData = new GridData();
        repeatScheduleButton.setLayoutData(checkLoopGridData);
        repeatScheduleButton.setText("Loop this configuration");
        repeatScheduleButton.setSelection(schedule.isLoopEnabled());
        repeatScheduleButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Turning the loop on disables the resting-temperature spinner. populate applies
                // the same rule from schedule.isLoopEnabled.
                schedule.setScheduleRepeat(repeatScheduleButton.getSelection());
                restingTempSpinner.setEnabled(!repeatScheduleButton.getSelection());

            }
        });

        // Applied on every platform, unlike the Windows-only recolouring in the diagnostics
        // section.
        setBackground(scheduleWidgetsComposite, WHITE);
    }

    /**
     * Creates the schedule start/stop button and the feedback label.
     * 
     * @param composite
     */
    private void createScheduleActivationButton(Composite composite) {
        // Two columns: the start/stop button, then the feedback label, which takes the remaining
        // width.
        Composite startButtonComposite = new Composite(composite, SWT.NONE);
        GridData startButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
        startButtonGridData.horizontalSpan = 2;
        GridLayout startButtonLayout = new GridLayout();
        startButtonLayout.numColumns = 2;
        startButtonLayout.makeColumnsEqualWidth = false;
        startButtonLayout.marginHeight = 2;
        startButtonComposite.setLayout(startButtonLayout);
        startButtonComposite.setLayoutData(startButtonGridData);
        startButtonComposite.setBackground(WHITE);

        scheduleEnableButton = new Button(startButtonComposite, SWT.PUSH);
        scheduleEnableButton.setText(SCHEDULE_START_BUTTON_LABEL);
        scheduleEnableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        scheduleEnableButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The branch is chosen from the schedule's running state, not from the button's
                // label, so a stale label cannot send the wrong command.
                if (schedule.isRunning()) {
                    model.stopSchedule();
                    setControlsEnabled(scheduleWidgetsComposite, true);
                    manualGroupEnable(true); // manual setup
                    scheduleEnableButton.setText(SCHEDULE_START_BUTTON_LABEL);
                    scheduleEnableButton.setEnabled(true);
                } else {
                    // The editing controls are disabled before model.startSchedule, so nothing can
                    // be edited while the start is under way.
                    manualGroupEnable(false);
                    setControlsEnabled(scheduleWidgetsComposite, false);
                    scheduleEnableButton.setText(SCHEDULE_STOP_BUTTON_LABEL);
                    scheduleEnableButton.setEnabled(true);
                    model.startSchedule();
                }
            }
        });

        // Red is only the starting colour. updateFeedbackLabel sets the colour again with each
        // message.
        feedbackLabel = LabelFactory.getLabel(startButtonComposite, "", WHITE);
        feedbackLabel.setForeground(RED);
        feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Helper method to recursively enable (or not) a control and any children.
     * 
     * @param control
     * @param enabled
     */
    private void setControlsEnabled(Control control, boolean enabled) {
        final String message = "Control must not be null";
        Objects.requireNonNull(control, message);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setControlsEnabled(child, enabled);
            }
        }
        control.setEnabled(enabled);
    }

    @Override
    public final void dispose() {
        super.dispose();
        this.runThreads = false;
        if (bathStatusMonitor != null) {
            bathStatusMonitor.interrupt();
            bathStatusMonitor = null;
        }
    }

    /**
     * Enables or disables the manual setup group.
     */
    private void manualGroupEnable(boolean enable) {
        manualCurrentSetPointLabel.setEnabled(enable);
        manualCurrentSetPoint.setEnabled(enable);
        bathSetPointLabel.setEnabled(enable);
        bathSetPointSpinner.setEnabled(enable);
        saveSetPoint.setEnabled(enable);
    }

    /**
     * Updates the enabled state of the widgets and the resting temperature from the schedule,
     * then refreshes the current sample display.
     */
    protected synchronized void populate() {
        if (!schedule.isRunning()) {

            // set all the widgets that comprise a schedule to enabled
            setControlsEnabled(scheduleWidgetsComposite, true);
            scheduleEnableButton.setEnabled(true);
            scheduleEnableButton.setText(SCHEDULE_START_BUTTON_LABEL);

            manualGroupEnable(true);

            // Runs after setControlsEnabled, so the loop rule decides the spinner's final state:
            // enabled only while looping is off.
            restingTempSpinner.setSelection((int) (schedule.getRestTemperature() * 100));
            restingTempSpinner.setEnabled(!schedule.isLoopEnabled());

        } else {

            setControlsEnabled(scheduleWidgetsComposite, false);
            scheduleEnableButton.setEnabled(true);
            scheduleEnableButton.setText(SCHEDULE_STOP_BUTTON_LABEL);

            manualGroupEnable(false);

            restingTempSpinner.setSelection((int) (schedule.getRestTemperature() * 100));
            restingTempSpinner.setEnabled(!schedule.isLoopEnabled());
        }
        updateDisplayForCurrentSample();
    }

    /**
     * Formats the temperature in °C with four decimal places.
     * 
     * @param temperature the temperature value to format
     * @return the formatted temperature value, or "--" if it is not finite
     */
    private String formatTemperature(double temperature) {
        // NaN and infinities map to "--". A finite value gets four decimals, so 4.5 becomes
        // "4.5000 °C".
        if (Double.isFinite(temperature)) {
            return String.format("%2.4f °C", temperature);
        }
        return LABEL_NA;
    }
}
