package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.deployment.BatteryUpdatedEvent;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.deployment.GatingConditionSelectionListener;
import com.jalrivio.ruskin.ui.instrument.clock.SynchroniseClockListener;
import com.jalrivio.ruskin.ui.instrument.deployment.EndDeploymentEstimatePaintListener;
import com.jalrivio.ruskin.ui.instrument.deployment.StartLoggingNowListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateClockListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateEndTimeListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateStartTimeListener;
import com.jalrivio.ruskin.ui.instrument.status.listener.StatusPaintListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCanvas;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.Time;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Composite providing scheduling controls for setting the instrument's clock and
 * start/end of logging.
 */
public class ScheduleComposite {
    /**
     * Refreshes this composite when the instrument's schedule is changed.
     */
    private class ScheduleUpdateListener implements InstrumentUpdateListener {
        @Override
        public void update() {
            ScheduleComposite.this.update();
        }
    };

    /** Listener that refreshes this composite. */
    private final ScheduleUpdateListener updateListener = new ScheduleUpdateListener();

    /** Parent widget of the composite. */
    private final Composite parent;

    /** Instrument to be managed. */
    private final Gen4ClientModel instrument;

    /** Composite for setting the date/time components of the start of logging. */
    private Composite startTimeDetailsComposite;

    /** Canvas containing the tool graphic representing the instruments state. */
    private Canvas statusCanvas;

    /** Button component used to start the instrument. */
    private Button startLoggingNowButton;

    /** Logging start date selection component. */
    private DateTime startLoggingDate;

    /** Logging start time selection component. */
    private DateTime startLoggingTime;

    /** Gate condition selection. */
    private Combo gateCombo;

    /** Listener to notify when time on the instrument is updated internally. */
    private InstrumentUpdateClockListener updateClockListener;

    /** UTC synchronise button. */
    private Button utcSyncButton;

    /** Local synchronise button. */
    private Button localSyncButton;

    private InstrumentUpdateStartTimeListener startTimeListener;

    private InstrumentUpdateEndTimeListener endTimeListener;

    /** Internal bus for communication */
    private final EventManager eventManager = new EventManager(this);

    /**
     * Default constructor.
     * 
     * @param parent
     *            parent of this composite
     * @param instrument
     *            model of the instrument that we are controlling
     */
    public ScheduleComposite(Composite parent, Gen4ClientModel instrument) {
        this.parent = parent;
        this.instrument = instrument;
        create(parent);
    }

    /**
     * Create the parts of this composite.
     * 
     * @param parent
     *            Parent container for the composite
     */
    public void create(Composite parent) {
        createStatusDetails(parent);
        createClockDetails(parent);
        createStartDetails(parent);
        createEndDetails(parent);
        createMemoryDetails(parent);
    }

    /**
     * Cleanup.
     */
    public void dispose() {
        eventManager.dispose();
    }

    @Subscribe
    public void handle(BatteryUpdatedEvent event) {

        /*
         * Test if this model is being asked to update the GUI
         */
        if (!instrument.getSerialID().equals(event.getSource())) {
            // Events from other instruments are ignored, so several composites can share the event
            // bus without refreshing one another.
            return;
        }

        // Runs whenever a battery update names this instrument's serial ID; endTimeListener is
        // assigned unconditionally in createEndDetails during construction, so it is set by the
        // time this is reached.
        endTimeListener.update();
    }

    /**
     * Update the display and controls.
     */
    public void update() {
        // After the parent is disposed the widgets can no longer be touched, so every refresh step
        // is skipped rather than guarded one by one.
        if ((parent == null) || parent.isDisposed()) {
            return;
        }

        // The sub-updates are independent; each one checks its own widgets, because which widgets
        // exist depends on twist activation and on the factory role.
        updateStatusWidgets();
        updateClockWidgets();
        updateLoggingStartDateTime();
        updateEndWidgets();
        updateGateWidgets();
    }

    /**
     * Initialise and create the parts of the clock section.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createClockDetails(Composite parent) {
        final Composite clockComposite =
                RBRComposite.getLabelledGenericComposite(parent, Messages.ConfigurationPage_CLOCK_LABEL);

        /*
         * Clock Area
         */
        Composite clockArea = RBRComposite.getColumned(clockComposite, 3);

        Label clockLabel =
                RBRLabel.getFilling(clockArea, true, null, getInstrumentTime());

        /* On Mac, widen the clock label */
        if (RuntimeOptions.isMac()) {
            GridData gridData = (GridData) clockLabel.getLayoutData();
            gridData.widthHint = 170;
        }

        // Use a nested listener to perform clock update after sync
        updateClockListener =
                new InstrumentUpdateClockListener(clockLabel, instrument);

        utcSyncButton =
                RBRButton.getPush(
                        clockArea,
                        false,
                        Messages.ConfigurationPage_UTC_SYNC_LABEL,
                        Messages.L2ScheduleTab_TIME_SYNC_UTC_LABEL,
                        new EventListener[] {
                                new SynchroniseClockListener(instrument,
                                        ClockSync.UTC, updateClockListener)
                        });

        localSyncButton =
                RBRButton.getPush(
                        clockArea,
                        false,
                        Messages.ConfigurationPage_LOCAL_SYNC_LABEL,
                        Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP,
                        new EventListener[] {
                                new SynchroniseClockListener(instrument,
                                        ClockSync.LOCAL, updateClockListener)
                        });
    }

    /**
     * Create the end of logging section.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createEndDetails(Composite parent) {

        // Create the labelled composite for End
        final Composite endComposite =
                RBRComposite.getLabelledGenericComposite(parent, Messages.ConfigurationPage_END_LABEL);

        // Get a reference to the created widgets label to update it's text
        Label endLabel = null;
        // The labelled composite builds its own title label, so the one whose text contains the
        // end label is located by searching; if none matches, endLabel stays null and is handed on
        // as null.
        for (Control child : endComposite.getChildren()) {
            if ((child instanceof Label)) {
                String labelTextString = ((Label) child).getText();
                if ((labelTextString != null)
                        && labelTextString.contains(Messages.ConfigurationPage_END_LABEL)) {
                    endLabel = (Label) child;
                    break;
                }
            }
        }

        // Create the time details
        final Composite endDetails = RBRComposite.getColumned(endComposite, 3);

        final Label endLoggingTime =
                RBRLabel.getDescription(
                        endDetails,
                        TimeUtils.formatInstantDateOnlyWithOffset(
                                instrument.getLoggingEndTime(),
                                instrument.getOffsetFromUtc()));
        // The label's width is set from the date pattern string, so the column stays the same
        // width whatever date is shown.
        WidgetUtilities.setWidthToString(endLoggingTime, "yyyy-MM-dd"); //$NON-NLS-1$

        // Create the estimated duration
        final Canvas endTimeCanvas =
                RBRCanvas.get(endDetails,
                        new EndDeploymentEstimatePaintListener(instrument));

        // This listener owns the end time label, the title label and the estimate canvas; update()
        // and battery events both refresh the end section through it.
        endTimeListener =
                new InstrumentUpdateEndTimeListener(instrument, endLoggingTime,
                        endLabel, endTimeCanvas);

    }

    /**
     * Create memory details.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createMemoryDetails(Composite parent) {
        /*
         * Will not display if it is simulated (model)
         */
        if (instrument.isSimulated() || !RuntimeOptions.hasFactoryRole()) {
            return;
        }

        final Label memoryLabel =
                RBRLabel.get(parent, "Memory", String.format("%.2fGB", instrument.getNominalMemoryCapacityInGigaBytes())); //$NON-NLS-1$//$NON-NLS-2$

        memoryLabel.setForeground(instrument.isMemorySizeConsistent() ? Colours.GREEN_MESSAGE
                : Colours.ORANGE_MESSAGE);
    }

    /**
     * Create the data and time selection part for the start of logging.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createStartDateTimeWidgets(Composite parent) {
        startLoggingDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        startLoggingTime = new DateTime(parent, SWT.TIME
                | getStartTimeStyle() | SWT.BORDER);

        startLoggingNowButton =
                RBRButton.getCheck(
                        parent,
                        false,
                        Messages.ConfigurationPage_START_NOW_LABEL,
                        Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP,
                        new EventListener[] { new StartLoggingNowListener(
                                instrument, updateListener) });
        // The check box starts selected only when the instrument is not gated, so it reflects the
        // model's current start mode.
        startLoggingNowButton.setSelection(!instrument.isGated());

        /* Initialise state */
        initializeStartDateTimeWidgets();

        // Set up listeners
        startTimeListener =
                new InstrumentUpdateStartTimeListener(instrument,
                        startLoggingDate, startLoggingTime, startLoggingNowButton);
        // The listener is registered only after initializeStartDateTimeWidgets has set the values,
        // so the initial values are not written back to the instrument as if the user had chosen
        // them.
        startLoggingDate.addSelectionListener(startTimeListener);
        startLoggingTime.addSelectionListener(startTimeListener);
    }

    /**
     * Create the gate selection controls, and also date/time controls (depending on the gate
     * selection).
     * 
     * @param parent
     *            Parent container for the gate composite
     */
    private void createStartGateWidgets(Composite parent) {
        // Without twist activation the start section uses createStartDateTimeWidgets instead, and
        // gateCombo stays null; updateGateWidgets relies on its accessibility check for that case.
        if (!instrument.hasTwistActivation()) {
            return;
        }

        final Composite gateDetails = RBRComposite.getColumned(parent, 1);

        gateCombo =
                RBRCombo.get(
                        gateDetails,
                        false,
                        "", //$NON-NLS-1$
                        instrument.getGatingOptions().toArray(
                                i -> new String[i]),
                        new EventListener[] { new GatingConditionSelectionListener(
                                this.instrument) });

        // This has to run after the combo exists; the model's gate condition is selected by its
        // display string, which must match one of the gating options used to fill the combo.
        initializeGateWidget();

        startLoggingDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
        startLoggingTime =
                new DateTime(parent, SWT.TIME
                        | getStartTimeStyle() | SWT.BORDER);

        initializeStartDateTimeWidgets();

        // Unlike the non-gated layout, this listener gets no start-now button, because the gate
        // combo takes that button's place.
        startTimeListener =
                new InstrumentUpdateStartTimeListener(instrument,
                        startLoggingDate, startLoggingTime);
        startLoggingDate.addSelectionListener(startTimeListener);
        startLoggingTime.addSelectionListener(startTimeListener);
    }

    /**
     * Create the start of logging section.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createStartDetails(Composite parent) {

        final Composite startComposite =
                RBRComposite.getLabelledGenericComposite(parent,
                        Messages.ConfigurationPage_START_LABEL);
        startTimeDetailsComposite = RBRComposite.getColumned(startComposite, 3);

        // Exactly one of the two start layouts is built, and both assign startLoggingDate,
        // startLoggingTime and startTimeListener.
        if (instrument.hasTwistActivation()) {
            createStartGateWidgets(startTimeDetailsComposite);
        }

        else {
            createStartDateTimeWidgets(startTimeDetailsComposite);
        }
    }

    /**
     * Display the status of the instrument.
     * 
     * @param parent
     *            Parent container for the composite
     */
    private void createStatusDetails(Composite parent) {
        final Composite statusComposite =
                RBRComposite.getLabelledGenericComposite(parent,
                        Messages.ConfigurationPage_STATUS_LABEL);
        Composite statusArea = RBRComposite.get(statusComposite);

        statusCanvas =
                RBRCanvas.get(
                        statusArea,
                        new StatusPaintListener(
                                this.instrument));

        // Layout is requested here because the canvas is added to a composite that already exists.
        statusComposite.requestLayout();
    }

    /**
     * Determine current instrument time as a string.
     * 
     * @return current time as a string
     */
    private String getInstrumentTime() {
        // return a text string from the model with the full clock formatted for the GUI
        return TimeUtils.formatInstantForRskOverview(
                instrument.getTimeOrCurrent(), instrument.getOffsetFromUtc());
    }

    /**
     * Factory users get the time with seconds, others the short form.
     */
    private int getStartTimeStyle() {
        // SWT.MEDIUM shows seconds and SWT.SHORT shows hours and minutes only.
        return RuntimeOptions.hasFactoryRole() ? SWT.MEDIUM : SWT.SHORT;
    }

    /**
     * Initialise the logging start gate state.
     *
     */
    private void initializeGateWidget() {
        gateCombo.select(instrument.getDeploymentGateCondition().toDisplayString());
    }

    /**
     * Set up the date and time selection components for logging start.
     */
    private void initializeStartDateTimeWidgets() {
        long startDateTime = instrument.getLoggingStartTime();
        final double offset = instrument.getOffsetFromUtc();

        // If no date is set use the instrument time
        if (startDateTime == 0) {
            // A start time of 0 means no start has been set, so the pickers show the instrument
            // clock, or the current time, instead of 1970.
            startDateTime = instrument.getTimeOrCurrent();
        }

        // Both pickers use the instrument's UTC offset, so the values shown match the instrument's
        // local time and not the host's.
        Time.setSwtDate(startLoggingDate, startDateTime, offset);
        Time.setSwtTime(startLoggingTime, startDateTime, offset);
    }

    /**
     * Update the clock components.
     */
    private void updateClockWidgets() {
        if (!WidgetUtilities.isAccessible(localSyncButton, utcSyncButton)) {
            return;
        }

        final boolean enable = instrument.isInstrumentIdle();
        localSyncButton.setEnabled(enable);
        utcSyncButton.setEnabled(enable);

        // The clock label is refreshed even while the sync buttons are disabled during logging.
        updateClockListener.update();
    }

    /**
     * Update the end of logging components.
     */
    private void updateEndWidgets() {
        endTimeListener.update();
    }

    /**
     * Update the gate selection component.
     */
    private void updateGateWidgets() {
        if (!WidgetUtilities.isAccessible(gateCombo)) {
            return;
        }

        gateCombo.setEnabled(instrument.isInstrumentIdle());
    }

    /**
     * Update the logging startTime components.
     */
    private void updateLoggingStartDateTime() {
        if (!WidgetUtilities.isAccessible(startTimeDetailsComposite)) {
            return;
        }

        // startTimeListener is assigned in both start layouts, so once the details composite is
        // accessible the listener exists.
        startTimeListener.update();
    }

    /**
     * Update the status graphic.
     */
    private void updateStatusWidgets() {
        /*
         * Skip the redraw when the model reports no state change
         */

        if (!instrument.hasStateChanged()) {
            // When the model reports no state change, this redraw is skipped.
            return;
        }

        /*
         * Scheduled to run on UI thread
         */
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(statusCanvas)) {
                return;
            }

            statusCanvas.redraw();

        });
    }
}
