/*
 * Shows one dataset's schedules, the channels of the chosen schedule, and that schedule's
 * sampling, gating and settings, in three columns. Construction only picks the first schedule.
 * create must run before update, since update uses the groups and the channel viewer that create
 * builds. Choosing a row in the schedule table finds the schedule by its label and copies its mode
 * and gate into the dataset. It then calls update, which refills the channel table and hands the
 * new schedule to each group. selectedSchedule is the state that every part reads.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.gen4.schedule.Gen4SamplingGroup;
import com.jalrivio.ruskin.ui.editors.pages.logger2.GatingThresholdingGroup;
import com.jalrivio.ruskin.ui.table.ScrollableTable;
import com.jalrivio.ruskin.ui.table.viewer.ScrollableTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TableItem;

public class Gen4DatasetConfigurationGroup {

    private static final int TABLE_SIZE = 10;

    private Group configurationGroup;
    private GatingThresholdingGroup gatingThresholdingGroup;
    private Gen4SamplingGroup samplingGroup;
    private ScheduleSettingsGroup scheduleSettingsGroup;

    private TableViewer channelTableViewer;

    /**
     * Starts as the first schedule and is replaced by the selection listener on each row choice.
     */
    private Schedule selectedSchedule;

    private final Composite parent;
    private final RSKDataset dataset;

    public Gen4DatasetConfigurationGroup(Composite parent, RSKDataset dataset) {
        this.parent = Objects.requireNonNull(parent);
        this.dataset = Objects.requireNonNull(dataset);
        // The dataset must have at least one schedule; with an empty list, get(0) throws and
        // construction fails.
        this.selectedSchedule = getSchedules().get(0);
    }

    public void create() {
        configurationGroup = RBRGroup.getColumned(parent, Messages.InstrumentConfigurePage_CONFIGURATION, 3);

        createColumn1(configurationGroup);
        createColumn2(configurationGroup);
        createColumn3(configurationGroup);
    }

    public void update() {
        // Channels are recomputed from selectedSchedule, so it must be set before update is
        // called, as the listener does.
        channelTableViewer.setInput(getChannelsForSchedule());
        samplingGroup.update(selectedSchedule);
        gatingThresholdingGroup.update();
        // The settings group rebuilds its widgets here; the requestLayout call below lets the
        // parent resize for the new content.
        scheduleSettingsGroup.update(selectedSchedule);

        channelTableViewer.refresh();
        configurationGroup.requestLayout();
    }

    private void createChannelSection(final Composite parent) {
        final Group channelArea = RBRGroup.get(parent, Messages.CHANNELS);
        final ScrollableTable table = new ScrollableTable(channelArea, TABLE_SIZE);

        table.addEmptyColumn(150);

        channelTableViewer = new ScrollableTableViewer(table);
        channelTableViewer.setInput(getChannelsForSchedule());
    }

    private void createColumn1(final Composite parent) {
        final Composite column1 = RBRGroup.get(parent, Messages.L2ScheduleTab_SCHEDULE_TAB_TITLE);
        createScheduleSelectionTable(column1);
    }

    private void createColumn2(final Composite parent) {
        final Composite column2 = RBRComposite.get(parent);
        createChannelSection(column2);
    }

    private void createColumn3(final Composite parent) {
        final Composite column3 = RBRComposite.get(parent);
        createSamplingModeSection(column3);
        createGatingAndThresholding(column3);
        createSettingsSection(column3);
    }

    private void createGatingAndThresholding(final Composite parent) {
        gatingThresholdingGroup = new GatingThresholdingGroup(parent, dataset);
        gatingThresholdingGroup.create();
    }

    private void createSamplingModeSection(final Composite parent) {
        samplingGroup = new Gen4SamplingGroup(parent);
        samplingGroup.create(selectedSchedule);
    }

    private void createScheduleSelectionTable(final Composite parent) {
        // The listener is passed at construction, so row clicks drive selectedSchedule from the
        // first click on.
        final ScrollableTable table = new ScrollableTable(parent, TABLE_SIZE, new ScheduleSelectionListener());

        table.addEmptyColumn(150);

        final ScrollableTableViewer viewer = new ScrollableTableViewer(table);
        viewer.setInput(getScheduleLabels());
        // Selecting row 0 matches the constructor's pick of the first schedule, so the highlighted
        // row and selectedSchedule agree when the group opens.
        viewer.getTable().setSelection(0);
    }

    private void createSettingsSection(final Composite parent) {
        scheduleSettingsGroup = new ScheduleSettingsGroup(parent, selectedSchedule);
        scheduleSettingsGroup.create();
    }

    private String[] getChannelsForSchedule() {
        // Each channel group label is resolved to its channels, and their labels are merged into
        // one array; distinct keeps the first appearance of each. For example, groups giving
        // [temp, pres] and [pres, cond] yield [temp, pres, cond].
        return selectedSchedule.getChannelGroupLabels()
                               .stream()
                               .map(dataset::getGroupChannels)
                               .flatMap(List::stream)
                               .map(L2RuskinChannel::getLabel)
                               .distinct()
                               .toArray(String[]::new);
    }

    private String[] getScheduleLabels() {
        // Labels keep list order, so the row index equals the schedule's index in getSchedules.
        return getSchedules().stream().map(Schedule::getLabel).toArray(String[]::new);
    }

    private List<Schedule> getSchedules() {
        return dataset.getSchedules();
    }

    /**
     * A non-static inner class, so it can write the outer selectedSchedule and call update.
     */
    private class ScheduleSelectionListener extends SelectionAdapter {

        ScheduleSelectionListener() {
            super();
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            final TableItem selectedItem = (TableItem) event.item;

            // With no item there is nothing to match, so the current schedule stays.
            if (selectedItem == null) {
                return;
            }

            final String scheduleText = selectedItem.getText();
            // Matching is by label text. With duplicate labels the first schedule wins, and if no
            // label matches, get throws NoSuchElementException.
            selectedSchedule = getSchedules().stream()
                                             .filter(s -> s.getLabel().equals(scheduleText))
                                             .findFirst()
                                             .get();

            // Mode and gate are written back to the dataset, so a schedule choice changes the
            // dataset itself and not only the view.
            dataset.setSamplingMode(selectedSchedule.getMode());
            dataset.setGateCondition(GateCondition.stringToMode(selectedSchedule.getGate()));

            update();
        }
    }
}
