/*
 * A checkable table of sampling schedules that writes the user's checks straight into the
 * instrument's selected configuration. Column headers and widths are set here, and row text comes
 * from ScheduleSelectionTableViewer. The superclass obtains these pieces through addColumns,
 * createSelectionViewer and getItemSelectionListener. On each item selection, the configuration's
 * schedule list is rebuilt from the checked rows and a status-change event is posted.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentConfigurationStatusChangedEvent;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.table.SelectionTable;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class ScheduleSelectionTable extends SelectionTable {

    private final Gen4ClientModel instrument;
	/**
	 * Position of the schedule label in each row list, matching the first value that the group
	 * puts into every row.
	 */
	private static final int SCHEDULE_NAME_INDEX = 0;

    public ScheduleSelectionTable(Composite parent, Gen4ClientModel instrument, Object[] input) {
        super(parent, input);
        this.instrument = Objects.requireNonNull(instrument, "ScheduleSelectionTable.instrument cannot be null");
    }

    @Override
    protected void addColumns() {
        getTable().addColumn(Messages.ScheduleSelectionTable_SCHEDULE_COLUMN, 150);
        getTable().addColumn(Messages.ScheduleSelectionTable_MODE_COLUMN, 100);
        getTable().addColumn(Messages.ScheduleSelectionTable_PERIOD_COLUMN, 100);
        getTable().addColumn(Messages.ScheduleSelectionTable_CHANNELS_COLUMN,100);
        getTable().addColumn(Messages.ScheduleSelectionTable_POWER_PER_SECOND_COLUMN,120);
    }

    /**
     * The input is set before the viewer is returned, so the first rows exist immediately.
     */
    @Override
    protected RBRTableViewer createSelectionViewer(RBRTable table, Object[] input) {
        var viewer = ScheduleSelectionTableViewer.get(table);
        viewer.setInput(input);
        return viewer;
    }

    @Override
    protected SelectionAdapter getItemSelectionListener() {
        return new ScheduleSelectionListener();
    }

    /**
     * Rebuilds the whole schedule list rather than toggling one entry: it is cleared and then
     * refilled from every checked row, so unchecked rows drop out.
     */
    private class ScheduleSelectionListener extends ItemSelectionListener {
        @Override
        public void widgetSelected(SelectionEvent event) {
            super.widgetSelected(event);
            // Without a selected configuration, only the superclass handling runs.
            if(Objects.isNull(instrument.getSelectedConfiguration()))
                return;


            instrument.getSelectedConfiguration().getSchedules().clear();

            var table = getTable();
            // Each checked row's data is expected to be a list whose first element is the schedule
            // label; rows that don't fit are skipped, and each label is resolved back to a
            // schedule through the instrument.
            Arrays.stream(table.getItems())
            .filter(TableItem::getChecked)
            .map(TableItem::getData)
            .filter(List.class::isInstance)
            .map(List.class::cast)
            .map(l->l.get(SCHEDULE_NAME_INDEX))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .map(instrument::getSamplingSchedule)
            .forEach(instrument.getSelectedConfiguration()::addSamplingSchedule);

            // Posted asynchronously after the configuration has been rewritten, carrying the
            // status computed from the new selection.
            EventManager.async(new DeploymentConfigurationStatusChangedEvent(this, instrument.getSerialID(), instrument.getConfigurationStatus()));

        }
    }
}
