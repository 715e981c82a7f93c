/*
 * Shows the instrument's sampling schedules in a checkable table and keeps the checks in step with
 * the instrument's selected configuration. Each row is built from one schedule as a list of label,
 * mode, rate, channel summary and power per sample. The checks come from the schedule ids held by
 * the selected configuration. Below the table, a three-column bar holds gating options, a
 * developer-only timestamp checkbox and a count label that turns red when more schedules are
 * checked than the instrument allows. A ConfigurationModifiedEvent for the same serial ID rebuilds
 * rows, checks and enabled state through update, and dispose releases the event registration.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.parser.SamplingRateParser;
import com.jalrivio.ruskin.common.parser.SensorCodeParser;
import com.jalrivio.ruskin.data.gen4.AutonomyEngine3_5;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.SamplingModeLabel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.calibration.listener.TimestampOutputSelectionListener;
import com.jalrivio.ruskin.ui.gen4.deployment.GatingOptions;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRWidget;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;

public class ScheduleSelectionGroup3_5 {

    private ScheduleSelectionTable scheduleSelectionTable;
    private Label numOfSchedulesLabel;
    private Button timestampOutputModeButton;
    private GatingOptions gatingOptions;

    private final Composite parent;
    private final Gen4ClientModel instrument;
    private final EventManager eventManager = new EventManager(this);

    /**
     * All widgets are built here, so the parent must be a live composite and the instrument's
     * schedules and configuration must be readable by then.
     */
    public ScheduleSelectionGroup3_5(Composite parent, Gen4ClientModel instrument) {
        this.parent = parent;
        this.instrument = instrument;
        create();
    }

    public void dispose() {
        eventManager.dispose();
    }

    /**
     * Controls are enabled only while the instrument does not report itself enabled, so the table
     * and checkbox are locked when isEnabled is true. Nothing happens before the table exists or
     * after it is disposed; the checkbox exists only in developer mode, hence its null check.
     */
    public void enableControls() {
        if (scheduleSelectionTable == null || scheduleSelectionTable.getTable().isDisposed()) {
            return;
        }
        RBRWidget.setAllEnabled(scheduleSelectionTable.getTable(), !instrument.isEnabled());
        if (timestampOutputModeButton != null) {
            RBRWidget.setAllEnabled(timestampOutputModeButton, !instrument.isEnabled());
        }
    }

    @Subscribe
    public void handle(ConfigurationModifiedEvent event) {
        // Events carrying another instrument's serial ID are ignored.
        if (!instrument.getSerialID().equals(event.getSerialId())) {
            return;
        }
        update();
    }

    /**
     * Returns early when the table is not accessible. Otherwise the rows are replaced first, and
     * the checks are then recomputed against the new rows before the enabled state is reapplied.
     */
    public void update() {
        if (!WidgetUtilities.isAccessible(scheduleSelectionTable.getTable())) {
            return;
        }
        scheduleSelectionTable.getViewer().setInput(getScheduleInformation());
        scheduleSelectionTable.getTable().requestLayout();
        gatingOptions.update();
        updateScheduleSelectionTable();
        enableControls();
    }

    private void create() {
        Group scheduleGroup = RBRGroup.getFillingVertical(parent);
        createTable(scheduleGroup);
        createTableLabels(scheduleGroup);
    }

    private void createTable(Composite parent) {
        // Rows follow getSamplingSchedules order, which getScheduleSelections relies on to pair
        // each flag with its row.
        scheduleSelectionTable = new ScheduleSelectionTable(RBRComposite.get(parent), instrument, getScheduleInformation());
        updateScheduleSelectionTable();

        // Added after the initial checks are set; it keeps the count label current on each
        // selection.
        scheduleSelectionTable.getTable().addSelectionListener(new ScheduleSelectionLabelListener());
    }

    private void createTimestampOutputModeSelection(Composite parent) {
        timestampOutputModeButton = RBRButton.getCheck(parent, true,
            "Use real timestamps",
            "Normal operation uses synthetic timestamps but this option removes the facade and allows us to see when samples are really collected",
            instrument.getTimestampOutputMode().isReal(),
            new EventListener[] {new TimestampOutputSelectionListener(instrument)});
    }

    /**
     * One row per schedule, in the instrument's order, each a List.of(label, mode, rate, channels,
     * power); the viewer casts each element back to a list when drawing it.
     */
    private Object[] getScheduleInformation() {
        return instrument.getSamplingSchedules().stream()
            .map(schedule -> List.of(schedule.getLabel(),
                SamplingModeLabel.get(schedule.getMode()),
                SamplingRateParser.parse(schedule),
                parseSensorCode(schedule),
                getPowerPerSample(schedule)
            ))
            .toArray();
    }

    /**
     * Regime-sampling schedules show NA. Otherwise the schedule is wrapped alone in a throwaway
     * configuration, the autonomy engine gives active joules per sample, and the result is
     * converted to millijoules and rounded to two places: 0.0123456 J becomes 12.3456 mJ, shown as
     * 12.35mJ.
     */
    private String getPowerPerSample(SamplingSchedule schedule) {
        if(schedule.isRegimesSampling()){
            return "NA";
        }
        Configuration config = new Configuration("new",List.of(schedule));
        double powerInJoules = AutonomyEngine3_5.calculateActiveJoulesRequiredPerSample(instrument.getDescription(), config, instrument.getDescription().getGen4ModuleList());

        return String.valueOf(MathUtils.roundToDecimalPlaces(powerInJoules * 1000, 2)) + "mJ";
    }

    private void createTableLabels(Composite parent) {
        var widgetBar = RBRComposite.getColumned(parent,3);

        gatingOptions = new GatingOptions(widgetBar, instrument);

        if (RuntimeOptions.isDeveloper()) {
            createTimestampOutputModeSelection(widgetBar);
        }

        // Starts with the placeholder "- / max" until updateTableLabels fills in the real count.
        numOfSchedulesLabel = RBRLabel.get(widgetBar, false, Messages.Gen4ConfigurationPage_SCHEDULES, String.format("- / %d", instrument.getMaxCountSchedules()));
        // Assumes the label's parent uses GridData; right alignment plus grabbing spare space
        // pushes the count to the far end of the bar.
        GridData gd = (GridData) numOfSchedulesLabel.getParent().getLayoutData();
        gd.horizontalAlignment = SWT.RIGHT;
        gd.grabExcessHorizontalSpace = true;

        // Must run after numOfSchedulesLabel exists, because the synthetic selection event reaches
        // ScheduleSelectionLabelListener, which writes to it.
        updateTableLabels();
    }

    /**
     * One flag per instrument schedule, in getSamplingSchedules order, set when the configuration
     * holds that schedule's managed id: schedules A, B and C with only B's id in the configuration
     * give [false, true, false].
     */
    private boolean[] getScheduleSelections(Configuration configuration) {
        var selections = new boolean[instrument.getSamplingSchedules().size()];
        int index = 0;

        var scheduleIds = configuration.getScheduleManagedIds();

        for (SamplingSchedule schedule : instrument.getSamplingSchedules()) {
            selections[index++] = scheduleIds.contains(schedule.getManagedId());
        }

        return selections;
    }

    /**
     * Returns "All" when the schedule covers every instrument channel, otherwise the parser's text
     * for its channels.
     */
    private String parseSensorCode(SamplingSchedule schedule) {
        if (schedule.getChannels().containsAll(instrument.getChannelList())) {
            return "All";
        }
        return SensorCodeParser.parse(schedule);
    }

    /**
     * With no selected configuration, the existing checks are left unchanged. When the computed
     * flags equal the table's current ones, the write and refresh are skipped.
     */
    private void updateScheduleSelectionTable() {
        var selectedConfiguration = instrument.getSelectedConfiguration();
        if (selectedConfiguration == null) {
            return;
        }

        var selections = getScheduleSelections(selectedConfiguration);

        if ((Arrays.equals(selections, scheduleSelectionTable.getTableSelections()))) {
            return;
        }
        scheduleSelectionTable.setTableSelections(selections);
        scheduleSelectionTable.refresh();
    }

    /**
     * Fires a synthetic Selection event so the table's selection listeners run once without user
     * input, filling in the count label.
     */
    private void updateTableLabels() {
        scheduleSelectionTable.getTable().notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Shows the selected count against the maximum: 5 selected with a maximum of 4 shows "5 / 4"
     * in red, while 4 of 4 stays black.
     */
    private class ScheduleSelectionLabelListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            var numSelected = scheduleSelectionTable.getNumberOfItemsSelected();
            numOfSchedulesLabel.setText(String.format("%d / %d", numSelected, instrument.getMaxCountSchedules()));
            numOfSchedulesLabel.setForeground(numSelected > instrument.getMaxCountSchedules() ? Colours.RED : Colours.BLACK);
            numOfSchedulesLabel.requestLayout();
        }
    }
}
