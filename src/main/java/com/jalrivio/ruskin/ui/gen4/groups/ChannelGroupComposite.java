/*
 * Builds the Groups section of the Gen4 configuration page: a three-column layout with an editable
 * list of channel group names on the left, an empty spacer, and a checkbox table of channels on
 * the right. Selecting a group row makes it the model's selected group and copies that group's
 * channels into the checkboxes. Adding, removing or renaming a group changes the Gen4ClientModel
 * first and the table second, and each of these posts a DeploymentStatusChangedEvent. update()
 * rebuilds the group list from the model, reapplies the selected group's channels and resets the
 * enable states, so it needs every widget to exist, which create() ensures.
 */
package com.jalrivio.ruskin.ui.gen4.groups;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.channel.ChannelSelectionTable;
import com.jalrivio.ruskin.ui.listeners.TableEditorListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.table.ScrollableTable;
import com.jalrivio.ruskin.ui.table.viewer.EditableTableViewer;
import com.jalrivio.ruskin.ui.table.viewer.ScrollableEditableTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * create channel group controls for Gen4 configuration page.
 *
 */
public class ChannelGroupComposite
{
    /**
     * Loaded once per class from the images plug-in's registry and shared by every instance as the
     * icons of the add and remove group buttons.
     */
    private static final Image ADD_ICON = Activator.getDefault().getImageRegistry().get("/icons/instrument_add_icon.gif");
    private static final Image REMOVE_ICON = Activator.getDefault().getImageRegistry().get("/icons/instrument_remove_icon.gif");

    /**
     * Row count handed to the ScrollableTable that lists the groups.
     */
    private static final int TABLE_SIZE = 10;

    private RBRTableViewer viewer;
    private Button addGroupButton, removeGroupButton;
    private Label numOfChannelsLabel;
    private ChannelSelectionTable channelSelectionTable;
    private ScrollableTable groupTable;
    private EditableTableViewer groupTableViewer;

    private Composite control;

    /**
     * Read and written by every listener below; it is not null-checked, so a null model fails
     * inside create() when the group names are first read.
     */
    private final Gen4ClientModel instrument;

    Group channelSelectionGroup;
   /**
    * Constructor.
    *
    * @param parent instrument info composite parent.
    * @param instrument instrument object
    */
    public ChannelGroupComposite(final Composite parent, final Gen4ClientModel instrument)
    {
        this.instrument = instrument;

        create(parent);
    }

    public Control getControl()
    {
        return control;
    }

    /**
     * The group table goes first so the model's selected group is re-picked by row index before
     * the channel checkboxes are read from it.
     */
    public void update()
    {
        updateChannelGroupTable();
        updateChannelsTable();
        updateEnableState();
    }

    private void updateEnableState()
    {
        // Channels can only be ticked once some group is selected, because ticks are stored on
        // that group.
        channelSelectionTable.setEnabled(Objects.nonNull(instrument.getSelectedChannelGroup()));
        addGroupButton.setEnabled(!instrument.isEnabled());
        removeGroupButton.setEnabled(!instrument.isEnabled());
        groupTableViewer.setCellModifierEnabled(!instrument.isEnabled());
    }

    protected void create(final Composite parent)
    {
        control = RBRComposite.get(parent);

        final Composite columns = RBRComposite.getColumned(control, 3);
        createChannelGroupSection(columns);
        createGroupSpacer(columns);
        createChannelSelectionSection(columns);

        // Selecting row 0 is followed by an explicit Selection notification so
        // GroupSelectionListener runs and makes the first group the model's selection; with no
        // groups the index is -1 and the listener returns early.
        groupTable.setSelection(0);
        groupTable.notifyListeners(SWT.Selection, new Event());
    }

    private void addTable(final Composite parent)
    {
        final Composite tableComposite = RBRComposite.getColumned(parent, 1);
        channelSelectionTable = new ChannelSelectionTable(tableComposite,
                                      instrument,
                                      instrument.getChannelNames(),
                                      instrument.getSensors());
        channelSelectionTable.getTable().setBackground(null);
        channelSelectionTable.getTable().setHeaderBackground(null);
        // Keeps the "selected / total" label in step with each tick the user changes.
        channelSelectionTable.getTable().addSelectionListener(new ChannelSelectionListener());
        viewer = channelSelectionTable.getViewer();
        addTableButtons(tableComposite);
    }

    private void addTableButtons(final Composite parent)
    {
        final Composite buttonBar = RBRComposite.get(parent);

        // Shows "- / N" until the first channel selection replaces the dash with a count.
        numOfChannelsLabel = RBRLabel.get(buttonBar, false, Messages.CHANNELS,
                                          String.format("- / %d", instrument.getNumberOfChannels()));

        // set the layout to push the buttons to the right side
        GridData gd = (GridData) numOfChannelsLabel.getParent().getLayoutData();
        // The cast assumes the label's parent was laid out with GridData; right alignment plus
        // grabbing spare width pushes the label to the right edge.
        gd.horizontalAlignment = SWT.RIGHT;
        gd.grabExcessHorizontalSpace = true; // take remaining space
    }

    private void createChannelGroupSection(final Composite parent)
    {
        final Group infoGroup = RBRGroup.getColumned(parent, Messages.Gen4ConfigurationPage_GROUPS, 2);
        createSelectionTable(infoGroup);
    }

    private void createChannelSelectionSection(final Composite parent)
    {
        channelSelectionGroup = RBRGroup.get(parent, Messages.ChannelGroupComposite_CHANNEL_SELECTION);
        addTable(channelSelectionGroup);
    }

    private void createGroupButtons(final Composite parent)
    {
        final Composite buttonBar = RBRComposite.getColumned(parent, 2);

        // The buttons carry only icons, with empty text and tooltip.
        addGroupButton = RBRButton.getImage(buttonBar, false, "", "", ADD_ICON, new AddGroupListener());

        removeGroupButton = RBRButton.getImage(buttonBar, false, "", "", REMOVE_ICON, new RemoveGroupListener());
    }

    private void createGroupSpacer(final Composite parent)
    {
        RBRComposite.get(parent);
    }

    private void createSelectionTable(final Composite parent)
    {
        final Composite firstColumn = RBRComposite.get(parent);
        groupTable = new ScrollableTable(firstColumn,
                                         TABLE_SIZE,
                                         new GroupSelectionListener());
        groupTable.addEmptyColumn(150);
        groupTableViewer = new ScrollableEditableTableViewer(groupTable, new GroupLabelEditListener());
        groupTableViewer.setInput(instrument.getChannelGroupNames().toArray(String[]::new));
        createGroupButtons(firstColumn);
    }

    /**
     * Listener for channels on the {@link ChannelSelectionTable}.
     *
     */
    private class ChannelSelectionListener extends SelectionAdapter
    {

        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            final long numSelected = channelSelectionTable.getNumberOfItemsSelected();
            // With 3 of 8 channels ticked this reads "3 / 8"; requestLayout lets the label resize
            // when the digit count changes.
            numOfChannelsLabel.setText(String.format("%d / %d", numSelected, instrument.getNumberOfChannels()));
            numOfChannelsLabel.requestLayout();
        }
    }

    /**
     * Listener for adding a group to the {@link ScrollableTable}.
     *
     */
    private class AddGroupListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            // At the model's group limit the click does nothing, with no message.
            if (instrument.getNumberOfChannelGroups() >= instrument.getMaxCountChannelGroups())
            {
                return;
            }

            final String groupName = getGroupName();
            final ChannelGroup channelGroup = new ChannelGroup(groupName);
            // The model gets the group before the viewer gets the row, so the Selection fired
            // below can find the group by its name.
            instrument.addChannelGroup(channelGroup);
            groupTableViewer.add(groupName);

            groupTable.select(groupTable.getItemCount() - 1);
            // Selecting the new last row and firing Selection makes it the model's selected group,
            // which GroupLabelEditListener relies on when the name edit below is committed.
            groupTable.notifyListeners(SWT.Selection, new Event());

            // edit the newly added group name
            groupTableViewer.editElement(groupName, 0);
            groupTable.redraw();
            groupTable.requestLayout();
            // Enabled directly since a group now exists and is selected.
            channelSelectionTable.setEnabled(true);
            updateInstrumentStatus();
        }

        private String getGroupName()
        {
            final List<String> groupNames = instrument.getChannelGroups().stream().map(s -> s.getLabel()).collect(Collectors.toList());
            int count = 0;
            String groupName;

            // Tries "0", "1", "2", ... until a label not already used; with groups labelled "0"
            // and "1" it returns "2". The loop stops after at most 10 plus the current row count
            // tries.
            do
            {
                groupName = String.format("%d", count++);
            }
            while (groupNames.contains(groupName) && count < 10 + groupTable.getItemCount());

            return groupName;
        }
    }

    /**
     * Listener for removing a group from the {@link ScrollableTable}.
     *
     */
    private class RemoveGroupListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            // invalid selection - may need to disable the remove button
            final int selectionIndex = groupTable.getSelectionIndex();
            // -1 means no row is selected, so there is nothing to remove.
            if (selectionIndex == -1)
            {
                return;
            }

            // Remove group from instrument
            final ChannelGroup selectedChannelGroup = instrument.getSelectedChannelGroup();
            // The model's selected group is the one GroupSelectionListener set from the
            // highlighted row.
            instrument.removeChannelGroup(selectedChannelGroup);

            // The viewer element is fetched by the same row index after the model change, and
            // removed only if one is found there.
            final Object selectedGroup = groupTableViewer.getElementAt(groupTable.getSelectionIndex());
            if (Objects.nonNull(selectedGroup))
            {
                groupTableViewer.remove(selectedGroup);
            }

            // Rebuilds the list and checkboxes from the model, which no longer holds the removed
            // group.
            update();

            groupTable.redraw();
            groupTable.requestLayout();
            updateInstrumentStatus();
        }
    }

    /**
     * Listener for group selection on the {@link ScrollableTable}.
     *
     */
    private class GroupSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent event)
        {
            final int selectedItemIndex = groupTable.getSelectionIndex();

            // A negative index means the selection was cleared; state is left as it is.
            if (selectedItemIndex < 0)
            {
                return;
            }

            updateEnableState();

            final String text = groupTable.getItem(selectedItemIndex).getText();
            // The group is found by the row's visible text, so a renamed group is looked up by its
            // new label.
            final ChannelGroup channelGroup = instrument.getChannelGroup(text);
            instrument.selectChannelGroup(channelGroup);

            // Array length is the full channel count; only the group's own channels are true.
            final boolean[] selections = getChannelIndexSelections(channelGroup);

            channelSelectionTable.setTableSelections(selections);

            viewer.refresh();
            channelSelectionTable.refresh();
        }
    }

    /**
     * A handler for editing channel group information.
     *
     */
    private class GroupLabelEditListener implements TableEditorListener
    {

        @Override
        public void handleEditEvent(final String label)
        {
            // Applies to the model's selected group, which is the row being edited because
            // AddGroupListener selects the new row before opening its editor.
            final ChannelGroup channelGroup = instrument.getSelectedChannelGroup();
            channelGroup.setLabel(label);
            updateInstrumentStatus();
        }

    }

    private boolean[] getChannelIndexSelections(final ChannelGroup channelGroup)
    {
        final boolean[] selections = new boolean[instrument.getAllChannelList().size()];
        for (L2RuskinChannel channel : channelGroup.getChannels())
        {
            // Channel indices are 1-based: a channel with index 3 sets selections[2]. An index
            // outside 1..size throws ArrayIndexOutOfBoundsException.
            selections[channel.getIndex() - 1] = true;
        }
        return selections;
    }

    /**
     * asyncExec defers reading the status until the current UI event has finished, so it reflects
     * the model change just made; the event itself is then posted asynchronously with this
     * composite as source.
     */
    private void updateInstrumentStatus()
    {
        // Notify event for status of instrument change
        Display.getDefault().asyncExec(() ->
        {
            final String serialId = instrument.getSerialID();
            final Status status = instrument.getStatus();
            EventManager.async(new DeploymentStatusChangedEvent(this, serialId, status));
        });
    }

    private void updateChannelsTable()
    {
        final ChannelGroup selectedChannelGroup = instrument.getSelectedChannelGroup();

        // With no selected group the checkboxes keep their current state and only the label is
        // refreshed.
        if (selectedChannelGroup != null)
        {
            final boolean[] selections = getChannelIndexSelections(selectedChannelGroup);
            channelSelectionTable.setTableSelections(selections);
            channelSelectionTable.refresh();
        }

        numOfChannelsLabel.setText(String.format("%d / %d", channelSelectionTable.getNumberOfItemsSelected(), instrument.getChannels().length));
        numOfChannelsLabel.requestLayout();

    }

    private void updateChannelGroupTable()
    {
        // Rebuilding the input from model names reflects additions, removals and renames in one
        // step.
        groupTableViewer.setInput(instrument.getChannelGroupNames().toArray());

        final int previousSelectionIndex = groupTable.getSelectionIndex();
        if (previousSelectionIndex == -1)
        {
            return;
        }
        final String[] groups = instrument.getChannelGroupNames().toArray(String[]::new);

        // Re-picks the group at the same row index when it still exists; for example, after
        // deleting the last of three groups at index 2 only two names remain, so nothing is
        // re-picked.
        if (groups.length > previousSelectionIndex)
        {
            instrument.selectChannelGroup(groups[previousSelectionIndex]);
        }
    }

}
