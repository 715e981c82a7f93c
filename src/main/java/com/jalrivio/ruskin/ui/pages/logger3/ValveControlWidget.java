/*
 * Builds an SWT panel for one valve with a read-only status line, two manual position radio
 * buttons, and a schedule checkbox whose group holds either uniform or segmented schedule
 * controls. The ValveParameters passed to the constructor is the shared model. Nearly every
 * schedule control listener writes the edited value straight into it and then fires a
 * ParameterChangeEvent, while choosing a manual position only records the radio text and fires a
 * MoveEvent. Switching schedule type disposes the schedule controls and rebuilds them from the
 * model. In segmented mode, up to four segment groups are added or disposed as the segment count
 * spinner changes. Callers push device state back in through setStatus, setCurrentPosition,
 * setTimeToEpisode and the enable setters, which update controls without notifying listeners
 * themselves.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Extends Composite, which SWT allows only because checkSubclass is overridden below.
 */
public class ValveControlWidget extends Composite {

    /**
     * Handles the start-position checkbox in uniform mode. The checkbox is inverted relative to
     * the value written: a checked box stores false as the atmospheric start position, and a
     * cleared box stores true.
     */
    private class InitialPositionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            valve.setAtmosphericStartPosition(startScheduleWithInternalAtmosphericReading());
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    /**
     * Writes the duration picker's value to the model on each selection; the picker's own minimum
     * and maximum bound the value, and no further clamping happens here.
     */
    private class DurationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // set schedule duration
            valve.setDuration(getDurationMillis());
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    /**
     * Handles selection on the uniform interval's hours-and-minutes picker. In segmented mode it
     * writes to the segment last touched (segmentIndex, which defaults to 1) and skips the write
     * if that segment's group has been disposed. Otherwise it stores days plus hours-minutes as
     * the uniform interval. A change event fires in every case, even when nothing was written.
     */
    private class IntervalListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (isScheduleSegmented()) {
                // set the corresponding segmented interval for the segment
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(getCurentSegementIndex()));
                if (segment.isPresent()) {
                    valve.setSegmentedInterval(getCurentSegementIndex(),
                            getIntervalMillis(segment.get()));
                }
            } else {
                // set Uniform Schedule interval
                valve.setInterval(getIntervalMillis());
            }
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    /**
     * Runs the same logic as IntervalListener but listens for modify events on the interval day
     * spinner. setIntervalMillis detaches it while setting values programmatically, so loading
     * from the model does not echo back into the model.
     */
    private class IntervalSpinnerListener implements ModifyListener {
        @Override
        public void modifyText(final ModifyEvent event) {
            if (isScheduleSegmented()) {
                // set the corresponding segmented interval for the segment
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(getCurentSegementIndex()));
                if (segment.isPresent()) {
                    valve.setSegmentedInterval(getCurentSegementIndex(),
                            getIntervalMillis(segment.get()));
                }
            } else {
                // set Uniform Schedule interval
                valve.setInterval(getIntervalMillis());
            }
            notifyListeners(new ParameterChangeEvent(widget));
        }
    }

    /**
     * Stores the spinner's new count in the model, then brings segmentList in step with it.
     */
    private class SegmentCountSpinnerListener implements ModifyListener {

        @Override
        public void modifyText(final ModifyEvent event) {
            int maxSegments = segmentCountSpinner.getSelection();
            valve.setScheduleSegmentCount(maxSegments);

            // Shrinking removes groups from the tail. With four groups and a new count of 2, index
            // 2 (segment 3) is disposed and removed, then index 2 again (now segment 4), leaving
            // two. The segmentGroupN fields still point at the disposed groups, so
            // getValveSegmentGroup checks isDisposed.
            if (maxSegments < segmentList.size()) {
                while (maxSegments < segmentList.size()) {
                    segmentList.get(maxSegments).dispose();
                    segmentList.remove(maxSegments);
                }
                // A shrink sends one change event no matter how many groups were removed.
                notifyListeners(new ParameterChangeEvent(widget));
            } else if (maxSegments > segmentList.size()) {
                for (int i = segmentList.size() + 1; i <= maxSegments; i++) {
                    createSegmentWidget(segmentList.get(0).getParent(), i);
                    // widget stays null while the constructor is building controls, and
                    // EventObject rejects a null source with IllegalArgumentException. This check
                    // therefore suppresses events when segments are created during construction.
                    if (widget != null) {
                        notifyListeners(new ParameterChangeEvent(widget));
                    }
                }
            }
        }
    }

    /**
     * Radio buttons raise a selection event for the button being cleared as well as the one being
     * set, so only the newly selected button is handled.
     */
    private class ManualPositionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (!((Button) e.widget).getSelection()) {
                return;
            }

            // The button text, "atmospheric" or "marine", becomes the requested position, which
            // MoveListeners read through getSelectedPosition; the model is not touched here.
            valvePosition = ((Button) e.widget).getText();
            notifyListeners(new MoveEvent(widget));
        }
    }

    /**
     * Reacts to the schedule checkbox. It refreshes the countdown label, enables or disables every
     * control inside the schedule group to match, then stores the flag in the model and notifies
     * listeners.
     */
    private class ScheduleEnableListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateScheduleButonLabel();
            enableControls(scheduleComposite, scheduleButton.getSelection());
            valve.setScheduled(scheduleButton.getSelection());
            notifyListeners(new ParameterChangeEvent(widget));

            // re-layout the status text
            valvePositionStatus.requestLayout();
        }
    }

    /**
     * Switches the schedule between uniform and segmented.
     */
    private class ScheduleTypeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {

            // Ignores the deselect event from the radio being cleared.
            if (!((Button) event.widget).getSelection()) {
                return;
            }
            // Selecting the type the model already has returns before any model write, event or
            // rebuild.
            if ((event.widget.equals(scheduleUniformButton) && valve.isUniformSchedule())
                || (event.widget.equals(scheduleSegmentedButton)
                        && valve.isSegmentedSchedule())) {
                return;
            }
            // The model's type must be set before the rebuild, because createScheduleControls
            // picks which controls to build from valve.isSegmentedSchedule().
            if (event.widget.equals(scheduleUniformButton)) {
                valve.setScheduleTypeUniform();
                notifyListeners(new ParameterChangeEvent(widget));
            } else if (event.widget.equals(scheduleSegmentedButton)) {
                valve.setScheduleTypeSegmented();
                notifyListeners(new ParameterChangeEvent(widget));
            }
            // Disposes the old controls and creates a fresh scheduleControlsComposite. Fields such
            // as duration, intervalDays and segmentCountSpinner are reassigned by whichever
            // builder runs. Fields that only the other mode builds keep references to disposed
            // controls.
            WidgetUtilities.disposeControls(scheduleControlsComposite);
            createScheduleControls(scheduleComposite);

        }
    }

    /**
     * Both listener lists are plain ArrayLists. The same listener can be added twice and is then
     * called twice, and removal drops only one occurrence. Notification runs synchronously on the
     * caller's thread, in registration order.
     */
    private final List<MoveListener> moveListeners = new ArrayList<MoveListener>();
    private final List<ParameterChangeListener> parameterChangeListeners =
            new ArrayList<ParameterChangeListener>();

    public void addMoveListener(MoveListener listener) {
        moveListeners.add(listener);
    }

    public void addParameterChangeListener(ParameterChangeListener listener) {
        parameterChangeListeners.add(listener);
    }

    /**
     * The two notifyListeners overloads share a name; the event type picks which list is notified.
     */
    private void notifyListeners(final ParameterChangeEvent event) {
        parameterChangeListeners.stream().forEach(l -> l.parametersChanged(event));
    }

    private void notifyListeners(final MoveEvent event) {
        moveListeners.stream().forEach(l -> l.move(event));
    }

    public void removeMoveListener(MoveListener listener) {
        moveListeners.remove(listener);
    }

    public void removeParameterChangeListener(ParameterChangeListener listener) {
        parameterChangeListeners.remove(listener);
    }

    /**
     * Localized texts are read once, when the class is initialized.
     */
    private static final String MANUAL_CONTROL_GROUP_LABEL =
            Messages.ValveControlWidget_MANUAL_CONTROL_GROUP_LABEL;
    private static final String SCHEDULE_CONTROL_GROUP_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_GROUP_LABEL;
    private static final String SCHEDULE_CONTROL_INITIAL_POSITION_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_INITIAL_POSITION_LABEL;
    private static final String SCHEDULE_CONTROL_DURATION_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_DURATION_LABEL;
    private static final String SCHEDULE_CONTROL_DURATION_TOOLTIP =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_DURATION_TOOLTIP;
    private static final String SCHEDULE_CONTROL_INTERVAL_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_INTERVAL_LABEL;
    private static final String SCHEDULE_CONTROL_INTERVAL_TOOLTIP =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_INTERVAL_TOOLTIP;
    private static final String SCHEDULE_CONTROL_DELAY_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_DELAY_LABEL;
    private static final String SCHEDULE_CONTROL_DELAY_TOOLTIP =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_DELAY_TOOLTIP;
    private static final String SCHEDULE_CONTROL_SEGMENT_COUNT_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_COUNT_LABEL;
    private static final String SCHEDULE_CONTROL_SEGMENT_COUNT_TOOLTIP =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_COUNT_TOOLTIP;
    private static final String SCHEDULE_CONTROL_UNIFORM_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_UNIFORM_LABEL;
    private static final String SCHEDULE_CONTROL_SEGMENTED_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_SEGMENTED_LABEL;
    private static final String SCHEDULE_CONTROL_TYPE_LABEL =
            Messages.ValveControlWidget_SCHEDULE_CONTROL_TYPE_LABEL;
    private static final String STATUS_LABEL = Messages.ValveControlWidget_STATUS_LABEL;
    /**
     * White on Windows and null elsewhere. It is passed to the builders for the schedule
     * sub-composites and the start checkbox.
     */
    private static final Color BACKGROUND_COLOR =
            RuntimeOptions.isWindows() ? Colours.WHITE : null;

    /**
     * The model is edited in place by the control listeners, and getValveParameters returns this
     * same instance.
     */
    private ValveParameters valve;

    private Button scheduleButton;
    private CDateTime duration;
    private Spinner intervalDays;
    private CDateTime intervalHoursMinutes;
    private Button startScheduleWithAtmosphericMeasurementButton;

    /**
     * Holds the segment groups currently shown, in segment order: index i holds segment i + 1. It
     * is cleared and refilled from segment 1 each time the segmented controls are built.
     */
    private List<ValveSegmentGroup> segmentList = new ArrayList<ValveSegmentGroup>();

    private Button scheduleUniformButton;
    private Button scheduleSegmentedButton;

    private Spinner segmentCountSpinner;

    private Text valvePositionStatus;
    private Button atmosphericPositionButton;
    private Button marinePositionButton;
    private Composite scheduleComposite;
    private Composite scheduleControlsComposite;

    /**
     * Self-reference used as the event source. It is assigned only after all child controls exist;
     * see SegmentCountSpinnerListener.
     */
    private ValveControlWidget widget;
    /**
     * Set by setManualPositionAllowed; the manual radios are enabled only when both this flag and
     * isEnabled are true.
     */
    private boolean enableManualWidget = true;
    /**
     * Takes the place of SWT's own enabled state for this widget; see setEnabled.
     */
    private boolean isEnabled = true;

    /**
     * Applies isEnabled in three places. The schedule checkbox follows it directly, and the manual
     * radios follow it through populateValvePositionSelection. The schedule group is enabled only
     * when the widget is enabled and scheduling is checked.
     */
    private void setWidgetEnableState() {
        scheduleButton.setEnabled(isEnabled);
        populateValvePositionSelection();
        enableControls(scheduleComposite, isEnabled && scheduleButton.getSelection());
    }

    /**
     * The countdown shown in the schedule checkbox label; only updateScheduleButonLabel reads it.
     */
    private long timeUntilNextMovement;
    // by default there is no reading
    private boolean isInUnknownCountdownState = true;

    /**
     * The requested manual position. "unknown" matches neither radio text, so both radios start
     * cleared.
     */
    private String valvePosition = "unknown";

    /**
     * Listener instances are kept in fields so setIntervalMillis can detach and reattach the same
     * objects, and rebuilt controls reuse them.
     */
    private ScheduleEnableListener scheduleEnableListener = new ScheduleEnableListener();
    private InitialPositionListener initialPositionListener = new InitialPositionListener();
    private ManualPositionListener manualPositionListener = new ManualPositionListener();
    private ScheduleTypeListener scheduleTypeListener = new ScheduleTypeListener();
    private SegmentCountSpinnerListener segmentCountSpinnerListener =
            new SegmentCountSpinnerListener();
    private IntervalListener intervalListener = new IntervalListener();
    private DurationListener durationListener = new DurationListener();
    private IntervalSpinnerListener intervalSpinnerListener = new IntervalSpinnerListener();

    /**
     * Direct references to each segment group by number, used by getValveSegmentGroup. They are
     * overwritten when a segment is rebuilt and are not cleared when it is disposed.
     */
    private ValveSegmentGroup segmentGroup1;
    private ValveSegmentGroup segmentGroup2;
    private ValveSegmentGroup segmentGroup3;
    private ValveSegmentGroup segmentGroup4;
    /**
     * The segment most recently edited through a segment control; IntervalListener and
     * IntervalSpinnerListener write to this segment in segmented mode.
     */
    private int segmentIndex = 1;

    /**
     * valve is read throughout addWidgets, so it must be assigned first. widget is assigned only
     * after every control exists, and the enabled state is applied last, once all controls it
     * touches have been built.
     */
    public ValveControlWidget(Composite parent, int style, ValveParameters valve) {
        super(parent, style);
        this.valve = valve;
        setupLayout();
        addWidgets();
        widget = this;
        setWidgetEnableState();
    }

    /**
     * Lets the widget fill its grid cell and stacks its sections in a single column with no
     * horizontal margin.
     */
    private void setupLayout() {
        // Grid layout with one column
        setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, false, false));
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
    }

    /**
     * Adds the sections top to bottom: status, manual controls, schedule.
     */
    private void addWidgets() {
        Composite group = CompositeBuilder.getBuilder(this)
                .withGL(new GridLayout(1, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withGD(new GridData(
                        SWT.FILL,
                        SWT.FILL, true, false))
                .build();
        createStatusWidgets(group);
        createManualControlWidgets(group);
        createScheduleWidgets(group);
    }

    /**
     * Builds a two-column row with a label and the non-editable text that setStatus fills.
     */
    private void createStatusWidgets(Composite parent) {
        Composite composite = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(
                        SWT.FILL,
                        SWT.FILL, true, false))
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();
        LabelBuilder.getBuilder(composite)
                .withText(String.format("%s:", STATUS_LABEL)) //$NON-NLS-1$
                .build();
        valvePositionStatus = TextBuilder.getBuilder(composite)
                .withEditable(false)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .build();
    }

    /**
     * Lays out the uniform controls: the start-position checkbox, then a two-column grid of
     * duration and interval, where the interval is a day spinner plus an hours-minutes picker.
     * Every control is seeded from the model.
     */
    private void createUniformScheduleWidgets(Composite parent) {

        startScheduleWithAtmosphericMeasurementButton = CheckButtonBuilder.getBuilder(parent)
                .withText(SCHEDULE_CONTROL_INITIAL_POSITION_LABEL)
                .withSelectionListener(initialPositionListener)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .withBackground(BACKGROUND_COLOR)
                .build();
        // The box is checked when the model does not start immediately; InitialPositionListener
        // writes the inverse back.
        startScheduleWithAtmosphericMeasurementButton.setSelection(!valve.isStartImmediately());

        Composite main = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .withGL(new GridLayout(2, false))
                .withMarginWidth(0)
                .withMarginHeight(0)
                .withBackground(BACKGROUND_COLOR)
                .build();
        LabelBuilder.getBuilder(main)
                .withText(String.format("%s (%s):", SCHEDULE_CONTROL_DURATION_LABEL, //$NON-NLS-1$
                        "HH:mm"))
                .withToolTip(SCHEDULE_CONTROL_DURATION_TOOLTIP)
                .build();
        // Bounds the duration picker to 60,000–86,400,000, the same range setDurationMillis clamps
        // to; getDurationMillis reads its selection back as milliseconds.
        duration = new CDateTime(main, 67108865);
        duration.setMinimum(60000L);
        duration.setMaximum(86400000L);
        duration.setSelection(valve.getDuration());
        duration.setPattern("HH:mm");
        duration.setToolTipText(SCHEDULE_CONTROL_DURATION_TOOLTIP);
        duration.addSelectionListener(durationListener);

        LabelBuilder.getBuilder(main)
                .withText(String.format("%s (%s):", SCHEDULE_CONTROL_INTERVAL_LABEL, //$NON-NLS-1$
                        "DD HH:mm"))
                .withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
                .build();
        Composite c = CompositeBuilder.getBuilder(main)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .withGL(new GridLayout(3, false))
                .withMarginWidth(0)
                .withMarginHeight(0)
                .withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
                .withBackground(BACKGROUND_COLOR)
                .build();
        // The day spinner runs from 0 to 45. Combined with the HH:mm picker, the interval is days
        // * ONE_DAY plus the picker's value.
        intervalDays = SpinnerBuilder.getBuilder(c)
                .withMinimum(0)
                .withIncrement(1)
                .withMaximum(45)
                .withSelection(0)
                .withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
                .withModifyListener(intervalSpinnerListener)
                .build();
        intervalHoursMinutes = new CDateTime(c, 67108865);
        intervalHoursMinutes.setPattern("HH:mm");
        intervalHoursMinutes.setToolTipText(SCHEDULE_CONTROL_INTERVAL_TOOLTIP);
        intervalHoursMinutes.addSelectionListener(intervalListener);

        // Seeds the interval through setIntervalMillis, so both interval listeners are detached
        // during the initial fill and no model write or event results.
        setIntervalMillis(valve.getInterval());
    }

    /**
     * Repeats the uniform duration setup inside the segmented header grid and reassigns the shared
     * duration field, so DurationListener and getDurationMillis work in either mode.
     */
    private void createSegmentDurationWidgets(Composite parent) {
        LabelBuilder.getBuilder(parent)
                .withText(String.format("%s (%s):", SCHEDULE_CONTROL_DURATION_LABEL, //$NON-NLS-1$
                        "HH:mm"))
                .withToolTip(SCHEDULE_CONTROL_DURATION_TOOLTIP)
                .build();
        duration = new CDateTime(parent, 67108865);
        duration.setMinimum(60000L);
        duration.setMaximum(86400000L);
        duration.setSelection(valve.getDuration());
        duration.setPattern("HH:mm");
        duration.setToolTipText(SCHEDULE_CONTROL_DURATION_TOOLTIP);
        duration.addSelectionListener(durationListener);
    }

    /**
     * The segment count spinner runs from 1 to 4, matching the four segment group fields. Its
     * modify listener is attached at build time, so later value changes add or remove segment
     * groups.
     */
    private void createSegmentCountWidgets(Composite main) {
        LabelBuilder.getBuilder(main)
                .withText(String.format("%s:", SCHEDULE_CONTROL_SEGMENT_COUNT_LABEL)) //$NON-NLS-1$
                .withToolTip(SCHEDULE_CONTROL_SEGMENT_COUNT_TOOLTIP)
                .build();

        segmentCountSpinner = SpinnerBuilder.getBuilder(main)
                .withMinimum(1)
                .withIncrement(1)
                .withMaximum(4)
                .withSelection(0)
                .withModifyListener(segmentCountSpinnerListener)
                .withToolTip(SCHEDULE_CONTROL_SEGMENT_COUNT_TOOLTIP)
                .build();
    }

    /**
     * Builds the segmented layout: a header grid with segment count and duration, then a
     * five-column row with a label column and the segment groups.
     */
    private void createSegmentedScheduleWidgets(Composite parent) {
        // create composite to store number of segments and duration
        Composite main = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .withGL(new GridLayout(2, false))
                .withMarginWidth(0)
                .withMarginHeight(0)
                .withBackground(BACKGROUND_COLOR)
                .build();

        createSegmentCountWidgets(main);
        createSegmentDurationWidgets(main);

        Composite segmentComposite = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL,
                SWT.FILL, false, false))
                .withGL(new GridLayout(5, false))
                .withMarginWidth(0)
                .withMarginHeight(0)
                .withBackground(BACKGROUND_COLOR)
                .build();


        createDelayAndIntervalLabels(segmentComposite);

        // Re-applies the model's duration through setDurationMillis, which clamps it to
        // 60,000–86,400,000.
        setDurationMillis(valve.getDuration());
        // The previous groups were disposed along with the old controls, so the list is emptied
        // before rebuilding.
        segmentList.clear();

        // Only segment 1 is built directly. Applying the stored count to the spinner afterwards
        // lets SegmentCountSpinnerListener build segments 2 and up, which requires segment 1 to
        // already be in segmentList, since its parent is reused.
        createSegmentWidget(segmentComposite, 1);
        segmentCountSpinner.setSelection(valve.getValveScheduleSegmentCount());
    }

    /**
     * Fills the first of the segment composite's five columns with a blank spacer above the delay
     * and interval labels, so each segment group added later takes one of the remaining cells.
     */
    private void createDelayAndIntervalLabels(Composite parent) {
        Composite segmentComposite = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL,
                SWT.FILL, false, false))
                .withGL(new GridLayout(1, false))
                .withMarginWidth(0)
                .withMarginHeight(0)
                .withVerticalSpacing(8)
                .withBackground(BACKGROUND_COLOR)
                .build();

        int height = RuntimeOptions.isWindows() ? 15 : 22;
        LabelBuilder.getBuilder(segmentComposite)
                .withText("")
                .withHeightHint(height)
                .build();

        LabelBuilder.getBuilder(segmentComposite)
                .withText(String.format("%s (%s):", SCHEDULE_CONTROL_DELAY_LABEL, //$NON-NLS-1$
                        "DD HH:mm"))
                .withToolTip(SCHEDULE_CONTROL_DELAY_TOOLTIP)
                .withHeightHint(RuntimeOptions.isWindows() ? 20 : 25)
                .build();

        LabelBuilder.getBuilder(segmentComposite)
                .withText(String.format("%s (%s):", SCHEDULE_CONTROL_INTERVAL_LABEL, //$NON-NLS-1$
                        "DD HH:mm"))
                .withToolTip(SCHEDULE_CONTROL_INTERVAL_TOOLTIP)
                .withHeightHint(height)
                .build();
    }

    /**
     * Splits this segment's stored delay and interval into whole days and a remainder below one
     * day. With ONE_DAY at 86,400,000, a delay of 95,400,000 gives 1 day and 9,000,000. Segment
     * numbers outside 1–4 build nothing.
     */
    private void createSegmentWidget(Composite parent, int segmentNo) {
        long delayMillis = valve.getSegmentedDelay(segmentNo);
        int delayDays = getDelayDays(delayMillis);
        long delayHoursMinutes = getDelayHoursMinutes(delayMillis, segmentNo);

        long intervalMillies = valve.getSegmentedInterval(segmentNo);
        int intervalDays = getIntervalDays(intervalMillies);
        long intervalHoursMinutes = getIntervalHoursMinutes(intervalMillies);

        // Each case stores the group in its numbered field for getValveSegmentGroup, attaches
        // listeners, and appends it to segmentList. Appending in number order keeps index i on
        // segment i + 1.
        switch (segmentNo) {
            case 1:
                segmentGroup1 = new ValveSegmentGroup(parent, 1);
                segmentGroup1.initializeWidgets(delayDays, delayHoursMinutes,
                        intervalDays, intervalHoursMinutes);
                addListeners(1, segmentGroup1.delayDays, segmentGroup1.delayHoursMinutes,
                        segmentGroup1.intervalDays, segmentGroup1.intervalHoursMinutes);
                segmentList.add(segmentGroup1);

                break;
            case 2:
                segmentGroup2 = new ValveSegmentGroup(parent, 2);
                segmentGroup2.initializeWidgets(delayDays, delayHoursMinutes,
                        intervalDays, intervalHoursMinutes);
                addListeners(2, segmentGroup2.delayDays, segmentGroup2.delayHoursMinutes,
                        segmentGroup2.intervalDays, segmentGroup2.intervalHoursMinutes);
                segmentList.add(segmentGroup2);
                break;
            case 3:
                segmentGroup3 = new ValveSegmentGroup(parent, 3);
                segmentGroup3.initializeWidgets(delayDays, delayHoursMinutes,
                        intervalDays, intervalHoursMinutes);
                addListeners(3, segmentGroup3.delayDays, segmentGroup3.delayHoursMinutes,
                        segmentGroup3.intervalDays, segmentGroup3.intervalHoursMinutes);
                segmentList.add(segmentGroup3);
                break;
            case 4:
                segmentGroup4 = new ValveSegmentGroup(parent, 4);
                segmentGroup4.initializeWidgets(delayDays, delayHoursMinutes,
                        intervalDays, intervalHoursMinutes);
                addListeners(4, segmentGroup4.delayDays, segmentGroup4.delayHoursMinutes,
                        segmentGroup4.intervalDays, segmentGroup4.intervalHoursMinutes);
                segmentList.add(segmentGroup4);
                break;
        }
    }

    /**
     * Hooks up one segment's four controls. Each handler first records segmentNo as the current
     * segment. It then writes days * ONE_DAY plus hours-minutes for that segment into the model if
     * the group is not disposed, and fires a change event either way. The interval handlers pass
     * getCurentSegementIndex(), which equals segmentNo because it was just set.
     */
    private void addListeners(final int segmentNo, final Spinner delayDays,
            final CDateTime delayHoursMinutes, final Spinner intervalDays,
            final CDateTime intervalHoursMinutes) {
        delayDays.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                setCurrentSegmentIndex(segmentNo);
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(segmentNo));
                if (segment.isPresent()) {
                    valve.setSegmentedDelay(segmentNo, getDelayMillis(segment.get()));
                }
                notifyListeners(new ParameterChangeEvent(widget));
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        delayHoursMinutes.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                setCurrentSegmentIndex(segmentNo);
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(segmentNo));
                if (segment.isPresent()) {
                    valve.setSegmentedDelay(segmentNo, getDelayMillis(segment.get()));
                }
                notifyListeners(new ParameterChangeEvent(widget));
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        intervalDays.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                setCurrentSegmentIndex(segmentNo);
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(segmentNo));
                if (segment.isPresent()) {
                    valve.setSegmentedInterval(getCurentSegementIndex(), getIntervalMillis(segment.get()));
                }
                notifyListeners(new ParameterChangeEvent(widget));
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        intervalHoursMinutes.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                setCurrentSegmentIndex(segmentNo);
                Optional<ValveSegmentGroup> segment =
                        Optional.ofNullable(getValveSegmentGroup(segmentNo));
                if (segment.isPresent()) {
                    valve.setSegmentedInterval(getCurentSegementIndex(), getIntervalMillis(segment.get()));
                }
                notifyListeners(new ParameterChangeEvent(widget));
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Builds the schedule checkbox, then the group it controls: a row with the two schedule-type
     * radios, followed by the mode-specific controls. The radios are created before
     * createScheduleControls because it selects one of them.
     */
    private void createScheduleWidgets(Composite parent) {
        scheduleButton = CheckButtonBuilder.getBuilder(parent)
                .withText(SCHEDULE_CONTROL_GROUP_LABEL)
                .withSelectionListener(scheduleEnableListener)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, false, false))
                .build();
        // scheduleComposite is what enableControls toggles; the type radios are inside it and are
        // disabled along with the rest.
        scheduleComposite = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(1, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();

        Composite scheduleTypeComposite = CompositeBuilder.getBuilder(scheduleComposite)
                .withGL(new GridLayout(3, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();
        LabelBuilder.getBuilder(scheduleTypeComposite)
                .withText(String.format("%s:", SCHEDULE_CONTROL_TYPE_LABEL)) //$NON-NLS-1$
                .build();
        scheduleUniformButton = new Button(scheduleTypeComposite, SWT.RADIO);
        scheduleUniformButton.setText(SCHEDULE_CONTROL_UNIFORM_LABEL);
        scheduleUniformButton.addSelectionListener(scheduleTypeListener);

        scheduleSegmentedButton = new Button(scheduleTypeComposite, SWT.RADIO);
        scheduleSegmentedButton.setText(SCHEDULE_CONTROL_SEGMENTED_LABEL);
        scheduleSegmentedButton.addSelectionListener(scheduleTypeListener);
        createScheduleControls(scheduleComposite);
    }

    /**
     * Creates a fresh container on each call so ScheduleTypeListener can dispose it as a unit. The
     * radio matching the model is selected programmatically, which in SWT raises no selection
     * event, so ScheduleTypeListener is not triggered.
     */
    private void createScheduleControls(Composite parent) {
        scheduleControlsComposite = CompositeBuilder.getBuilder(parent)
                .withGL(new GridLayout(1, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withBackground(BACKGROUND_COLOR)
                .build();

        if (valve.isSegmentedSchedule()) {
            scheduleSegmentedButton.setSelection(true);
            createSegmentedScheduleWidgets(scheduleControlsComposite);
        } else {
            scheduleUniformButton.setSelection(true);
            createUniformScheduleWidgets(scheduleControlsComposite);
        }
    }

    /**
     * Builds a three-column row: a label, then the "atmospheric" and "marine" radios. At
     * construction valvePosition is still "unknown", so neither radio starts selected.
     */
    private void createManualControlWidgets(Composite parent) {
        Composite group = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL,
                        SWT.FILL, true, false))
                .withGL(new GridLayout(3, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .build();
        LabelBuilder.getBuilder(group)
                .withText(String.format("%s:", MANUAL_CONTROL_GROUP_LABEL)) //$NON-NLS-1$
                .build();
        // The literal button texts double as position values: getText() is compared with
        // valvePosition and copied into it.
        atmosphericPositionButton = ButtonBuilder.getBuilder(group, SWT.RADIO)
                .withText("atmospheric")
                .withSelectionListener(manualPositionListener)
                .build();
        atmosphericPositionButton.setSelection(atmosphericPositionButton.getText().equals(
                valvePosition));
        marinePositionButton = ButtonBuilder.getBuilder(group, SWT.RADIO)
                .withText("marine")
                .withSelectionListener(manualPositionListener)
                .build();
        marinePositionButton.setSelection(marinePositionButton.getText().equals(valvePosition));
    }

    public long getDurationMillis() {
        return duration.getSelection();
    }

    /**
     * Adds a segment's delay day spinner to its hours-minutes picker. For example, 2 days and a
     * picker value of 3,600,000 give 2 * ONE_DAY + 3,600,000.
     */
    public long getDelayMillis(ValveSegmentGroup segment) {
        int delayDays = segment.delayDays.getSelection();
        long hoursMinutesInMillis = segment.delayHoursMinutes.getSelection();
        long dayMillis = delayDays * TimeUtils.ONE_DAY;
        return dayMillis + hoursMinutesInMillis;
    }

    /**
     * Computes the uniform interval as the day spinner times ONE_DAY plus the hours-minutes
     * picker, reversing the split in setIntervalMillis. It reads the uniform controls, so it
     * applies only while they are built.
     */
    public long getIntervalMillis() {
        long dayMillis = intervalDays.getSelection() * TimeUtils.ONE_DAY;
        long hoursMinutesInMillis = intervalHoursMinutes.getSelection();

        return dayMillis + hoursMinutesInMillis;
    }

    /**
     * Resolves a segment number to its live group. Returns null when that group has been disposed
     * or the number is outside 1–4; callers wrap the result in Optional and skip the write on
     * null.
     */
    public ValveSegmentGroup getValveSegmentGroup(int segmentNo) {
        switch (segmentNo) {
            case 1:
                return (segmentGroup1.isDisposed() == false) ? segmentGroup1 : null;
            case 2:
                return (segmentGroup2.isDisposed() == false) ? segmentGroup2 : null;
            case 3:
                return (segmentGroup3.isDisposed() == false) ? segmentGroup3 : null;
            case 4:
                return (segmentGroup4.isDisposed() == false) ? segmentGroup4 : null;
        }

        return null;
    }

    /**
     * Segment version of getIntervalMillis, reading the given group's own interval controls.
     */
    public long getIntervalMillis(ValveSegmentGroup segment) {
        int intervalDays = segment.intervalDays.getSelection();
        long hoursMinutesInMillis = segment.intervalHoursMinutes.getSelection();

        long dayMillis = intervalDays * TimeUtils.ONE_DAY;
        return dayMillis + hoursMinutesInMillis;
    }


    /**
     * SWT throws when a widget class is subclassed unless checkSubclass is overridden; the empty
     * body permits extending Composite.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing.
    }

    /**
     * Does not call super.setEnabled. The flag is stored and applied control by control instead,
     * so the schedule group also follows the checkbox and the manual radios also follow
     * setManualPositionAllowed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        setWidgetEnableState();
    }

    /**
     * Disables or enables descendants before the control itself, and returns quietly on null or
     * disposed controls.
     */
    private void enableControls(Control control, boolean enabled) {
        if (control == null || control.isDisposed()) {
            return;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                enableControls(child, enabled);
            }
        }
        control.setEnabled(enabled);
    }

    /**
     * Clamps before setting: 30,000 becomes 60,000, and 90,000,000 becomes 86,400,000, matching
     * the picker's bounds.
     */
    public void setDurationMillis(long millis) {
        duration.setSelection(Math.min(86400000L,
                Math.max(60000L, millis)));
    }

    /**
     * Splits millis into whole days and a remainder. With ONE_DAY at 86,400,000, 95,400,000
     * becomes 1 day and 9,000,000.
     */
    public void setIntervalMillis(long millis) {
        long days = millis / TimeUtils.ONE_DAY;

        // Detaches both listeners so these programmatic updates neither write back into the model
        // nor fire change events; they are reattached afterwards.
        intervalDays.removeModifyListener(intervalSpinnerListener);
        intervalHoursMinutes.removeSelectionListener(intervalListener);

        // SWT's Spinner moves an out-of-range selection into its 0–45 range, so intervals of more
        // than 45 days show as 45.
        intervalDays.setSelection((int) days);
        intervalHoursMinutes.setSelection(millis % TimeUtils.ONE_DAY);

        intervalDays.addModifyListener(intervalSpinnerListener);
        intervalHoursMinutes.addSelectionListener(intervalListener);
    }

    /**
     * Truncates to whole days. Together with getIntervalHoursMinutes, days * ONE_DAY plus the
     * remainder restores a non-negative input.
     */
    public int getIntervalDays(long millis) {
        long days = millis / TimeUtils.ONE_DAY;

        return (int) days;
    }

    public long getIntervalHoursMinutes(long millis) {
        long intervalHoursMinutes = millis % TimeUtils.ONE_DAY;

        return intervalHoursMinutes;
    }

    /**
     * Uses the same day/remainder split as the interval helpers, applied to delays.
     */
    public int getDelayDays(long millis) {
        long days = millis / TimeUtils.ONE_DAY;

        return (int) days;
    }

    public long getDelayHoursMinutes(long millis, int segmentNo) {
        long hoursMinutes = millis % TimeUtils.ONE_DAY;

        return hoursMinutes;
    }

    /**
     * Returns the negation of the checkbox, matching what InitialPositionListener writes; it reads
     * the uniform checkbox.
     */
    public boolean startScheduleWithInternalAtmosphericReading() {
        return !startScheduleWithAtmosphericMeasurementButton.getSelection();
    }

    /**
     * Returns quietly while the start checkbox field is still unset. The argument is written to
     * the checkbox inverted, with no model write and no event.
     */
    public void setStartScheduleWithInternalAtmosphericReading(boolean startScheduleInAPosition) {
        if (startScheduleWithAtmosphericMeasurementButton == null) {
            return;
        }

        startScheduleWithAtmosphericMeasurementButton.setSelection(!startScheduleInAPosition);
    }

    /**
     * Programmatic counterpart of ScheduleEnableListener. It updates the checkbox, label and
     * enablement, but neither writes the model nor notifies listeners; enablement also respects
     * isEnabled.
     */
    public void setScheduled(boolean isScheduled) {
        scheduleButton.setSelection(isScheduled);
        updateScheduleButonLabel();
        enableControls(scheduleComposite, isEnabled && isScheduled);
    }

    public boolean isScheduled() {
        return scheduleButton.getSelection();
    }

    public boolean isScheduleUniform() {
        return scheduleUniformButton.getSelection();
    }

    /**
     * IntervalListener and IntervalSpinnerListener use this to choose between a segment write and
     * a uniform write.
     */
    public boolean isScheduleSegmented() {
        return scheduleSegmentedButton.getSelection();
    }

    /**
     * A null status is shown as "unknown". The text is laid out again because its size depends on
     * its content, and the radios are refreshed from valvePosition and the enable flags.
     */
    public void setStatus(String status) {
        valvePositionStatus.setText(status == null ? "unknown" : status);
        valvePositionStatus.requestLayout();
        populateValvePositionSelection();
    }

    public String getPositionStatus() {
        return valvePositionStatus.getText();
    }

    /**
     * Sets the position the radios show; a value that matches neither radio text clears both.
     */
    public void setCurrentPosition(String position) {
        this.valvePosition = position;
        populateValvePositionSelection();
    }

    /**
     * Programmatic setSelection raises no selection event, so ManualPositionListener does not fire
     * a MoveEvent from here.
     */
    private void populateValvePositionSelection() {
        atmosphericPositionButton.setSelection(atmosphericPositionButton.getText().equals(
                valvePosition));
        atmosphericPositionButton.setEnabled(isEnabled && enableManualWidget);
        marinePositionButton.setSelection(marinePositionButton.getText().equals(valvePosition));
        marinePositionButton.setEnabled(isEnabled && enableManualWidget);
    }

    /**
     * Returns the last position chosen through a radio or set by setCurrentPosition.
     */
    public String getSelectedPosition() {
        return valvePosition;
    }

    public void setManualPositionAllowed(boolean allowed) {
        enableManualWidget = allowed;
        populateValvePositionSelection();
    }

    /**
     * Stores the countdown and refreshes the checkbox label, which shows it only while scheduling
     * is checked.
     */
    public void setTimeToEpisode(long timeUntilNextMovement) {
        this.timeUntilNextMovement = timeUntilNextMovement;
        updateScheduleButonLabel();
    }

    /**
     * When checked and in the unknown state, the label is the group label followed by " (?", the
     * formatted time and "?)"; when unchecked, it is the group label alone.
     */
    private void updateScheduleButonLabel() {
        String label = scheduleButton.getSelection() ?
                String.format("%s %s", //$NON-NLS-1$
                        SCHEDULE_CONTROL_GROUP_LABEL,
                        getTimeInPrintableFormat(timeUntilNextMovement)) : SCHEDULE_CONTROL_GROUP_LABEL;
        scheduleButton.setText(label);
    }

    private String getTimeInPrintableFormat(long time) {
        StringBuilder sb = new StringBuilder();
        sb.append("("); //$NON-NLS-1$
        if (isInUnknownCountdownState) {
            sb.append("?"); //$NON-NLS-1$
        }
        sb.append(TimeUtils.formatTimeForValveDuration(time));
        if (isInUnknownCountdownState) {
            sb.append("?"); //$NON-NLS-1$
        }
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Only stores the flag. The question marks appear or disappear at the next label refresh,
     * through setTimeToEpisode, setScheduled or toggling the checkbox.
     */
    public void setIsInUnknownCountdownState(boolean isInUnknownCountdownState) {
        this.isInUnknownCountdownState = isInUnknownCountdownState;
    }

    public ValveParameters getValveParameters() {
        return valve;
    }

    /**
     * Set by the segment control handlers and defaults to 1.
     */
    public int getCurentSegementIndex() {
        return segmentIndex;
    }

    public void setCurrentSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    /**
     * Reads the spinner rather than the model, so it reflects the spinner built by the most recent
     * segmented layout.
     */
    public int getSegmentCount() {
        return segmentCountSpinner.getSelection();
    }

    /**
     * Carries only its source, this widget; listeners read the requested position through
     * getSelectedPosition.
     */
    public static class MoveEvent extends EventObject {
        private static final long serialVersionUID = -6742927291531892351L;

        public MoveEvent(Object source) {
            super(source);
        }
    }

    /**
     * Carries only its source; listeners read the new values through getValveParameters or the
     * getters.
     */
    public static class ParameterChangeEvent extends EventObject {
        private static final long serialVersionUID = -3716081622512131811L;

        public ParameterChangeEvent(Object source) {
            super(source);
        }
    }

    /**
     * Called synchronously after schedule edits, including some where no model write happened
     * because the segment group was disposed.
     */
    public interface ParameterChangeListener extends EventListener {
        public void parametersChanged(ParameterChangeEvent event);
    }

    /**
     * Called synchronously when a manual position radio becomes selected.
     */
    public interface MoveListener extends EventListener {
        public void move(MoveEvent event);
    }
}
