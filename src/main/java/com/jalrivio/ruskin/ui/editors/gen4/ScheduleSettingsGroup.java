/*
 * Shows read-only settings of one schedule in a "Settings" group: whether it is stored in memory
 * and its streaming key. update swaps the schedule by disposing the group and building a new one,
 * so create must run before update.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ScheduleSettingsGroup {

    private Group scheduleSettingsGroup;
    private Schedule selectedSchedule;

    private final Composite parent;

    public ScheduleSettingsGroup(Composite parent, Schedule selectedSchedule) {
        this.parent = Objects.requireNonNull(parent);
        this.selectedSchedule = Objects.requireNonNull(selectedSchedule);
    }

    public void create() {
        scheduleSettingsGroup = RBRGroup.getFillingHorizontal(parent, "Settings");

        // isStored is shown as the text "true" or "false".
        RBRText.getReadOnly(scheduleSettingsGroup, "Stored in memory", selectedSchedule.isStored() ? "true" : "false");
        RBRText.getReadOnly(scheduleSettingsGroup, "Streaming", selectedSchedule.getStream().getKey());

        scheduleSettingsGroup.requestLayout();
    }

    public void update(Schedule schedule) {
        selectedSchedule = schedule;
        // The old group is disposed first, so create builds the new group in its place without
        // leaving the old widgets behind.
        scheduleSettingsGroup.dispose();
        create();
    }
}
