/*
 * Shows channel group names as a check list and rewrites the selected sampling schedule's groups
 * from the checked rows. The overridden hooks give the SelectionTable base class its single
 * column, its viewer and its item listener. On each item selection the listener runs the base
 * handling, clears the schedule's group list, adds the group for every checked row whose data is a
 * String, and posts a DeploymentStatusChangedEvent.
 */
package com.jalrivio.ruskin.ui.gen4.groups;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.table.SelectionTable;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * This class displays a list of all channel groups that can be selected to apply to a schedule.<br>
 *
 */
public class GroupSelectionTable extends SelectionTable
{
    /**
     * Set after super(parent, input), so it is still null while the base constructor runs;
     * addColumns and createSelectionViewer do not read it.
     */
    private Gen4ClientModel instrument;

    /**
     * Constructor
     */
    public GroupSelectionTable(final Composite parent,
                               final Gen4ClientModel instrument, final Object[] input)
    {
        super(parent, input);
        this.instrument = instrument;
    }

    @Override
    protected void addColumns()
    {
        getTable().addColumn("Group", 200);
    }

    @Override
    protected RBRTableViewer createSelectionViewer(final RBRTable table, final Object[] input)
    {
        final RBRTableViewer viewer = new TableViewerBuilder()
        {
            @Override
            protected String getColumnText(Object element, int columnIndex)
            {
                final String name = (String) element;

                switch (columnIndex)
                {
                // Only column index 1 shows the group name; every other column gets empty text.
                case 1:
                    return name;
                default:
                    return "";
                }
            }
        }.build(table);

        // Input elements are cast to String in getColumnText, so each must be a group name.
        viewer.setInput(input);
        return viewer;
    }

    @Override
    protected SelectionAdapter getItemSelectionListener()
    {
        return new GroupSelectionListener();
    }

    private class GroupSelectionListener extends ItemSelectionListener
    {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
            // Base handling runs first, ahead of the schedule update.
            super.widgetSelected(event);

            // With no schedule selected, checking rows changes nothing in the model and no event
            // is posted.
            if (Objects.isNull(instrument.getSelectedSamplingSchedule()))
            {
                return;
            }

            // The list is cleared and rebuilt rather than patched, so unchecked groups drop out
            // and the order follows the table rows.
            instrument.getSelectedSamplingSchedule()
            .getChannelGroups()
            .clear();

            final Table table = getTable();
            // With rows A and C checked and B unchecked, the schedule ends with groups A then C;
            // rows whose data is not a String are skipped.
            Arrays.stream(table.getItems())
            .filter(TableItem::getChecked)
            .map(Widget::getData)
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .map(instrument::getChannelGroup)
            .forEach(instrument.getSelectedSamplingSchedule()::addChannelGroup);

            // Posted straight from the listener, with the listener as source, rather than deferred
            // through Display.asyncExec.
            EventManager.async(new DeploymentStatusChangedEvent(this,
                                                                instrument.getSerialID(),
                                                                instrument.getStatus()));
        }
    }
}
