/*
 * Builds an SWT panel for editing an instrument model's sampling schedules: a schedule list with
 * add and remove buttons, the selected schedule's sampling settings, store-in-memory and streaming
 * options, and a channel-group selection table. The constructor builds the widgets and then calls
 * update, which reloads both tables from the Gen4ClientModel and enables editing only while the
 * model reports it is not enabled. The inner listeners write user edits straight into the model's
 * selected schedule and post ConfigurationModifiedEvent asynchronously. Selecting a schedule row
 * moves the model's selection and refreshes the dependent widgets, so code that changes the row
 * selection fires that event itself.
 */
package com.jalrivio.ruskin.ui.gen4.schedule;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.groups.GroupSelectionTable;
import com.jalrivio.ruskin.ui.gen4.sampling.SamplingGroup;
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
import com.jalrivio.ruskin.ui.widgets.RBRWidget;

import java.util.ArrayList;
import java.util.EventListener;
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
 * Composite for configuring the sampling schedules of an instrument.
 *
 */
public class ScheduleComposite {

	/**
	 * Adds a continuous schedule at the fastest supported period, selects its new row, and opens
	 * the in-place editor on column 0 so the user can rename it.
	 */
	private class AddScheduleListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			// When the model already holds its maximum number of schedules, the click does
			// nothing.
			if (instrument.getNumberOfSamplingSchedules() >= instrument.getMaxCountSchedules()) {
				return;
			}

			String scheduleName = getScheduleName();
			SamplingSchedule schedule = new ContinuousSamplingSchedule(scheduleName,
					instrument.getFastestSupportedSamplingPeriod());
			instrument.addSamplingSchedule(schedule);
			scheduleTableViewer.add(scheduleName);
			scheduleTable.select(scheduleTable.getItemCount() - 1);
			// Firing the selection event runs ScheduleSelectionListener, which makes the new
			// schedule the model's selected one; the label editor opened next renames whichever
			// schedule is selected, so this must come first.
			scheduleTable.notifyListeners(SWT.Selection, new Event());
			scheduleTableViewer.editElement(scheduleName, 0);
			scheduleTable.redraw();
			scheduleTable.requestLayout();
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
			updateInstrumentStatus();
		}

		/**
		 * Tries "0", "1", "2" and so on, and stops at the first label no existing schedule uses.
		 * With three rows labelled 0, 1 and 2 it tries those three and returns "3". The loop stops
		 * once count reaches 10 plus the row count, so three rows allow at most the candidates "0"
		 * to "12".
		 */
		private String getScheduleName() {
			/* Find an unused numeric name for the schedule; e.g. 0 */
			List<String> sampleScheduleNames = instrument.getSamplingSchedules().stream().map(s -> s.getLabel())
					.collect(Collectors.toList());
			int count = 0;
			String scheduleName;
			do {
				scheduleName = String.format("%d", count++);
			} while (sampleScheduleNames.contains(scheduleName) && (count < 10 + scheduleTable.getItemCount()));
			return scheduleName;
		}
	}

	/**
	 * Refreshes the "selected / max" counter under the group table. The shown max is capped by the
	 * group count, but red is chosen against the model's raw maximum. For example, with a maximum
	 * of 4 and 6 groups, five selections show "5 / 4" in red.
	 */
	private class GroupSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			long numSelected = groupSelectionTable.getNumberOfItemsSelected();
			numOfGroupsLabel.setText(String.format("%d / %d", numSelected, getMaxChannelGroupSelection()));
			numOfGroupsLabel
					.setForeground(numSelected > instrument.getMaxCountChannelGroups() ? Colours.RED : Colours.BLACK);
			numOfGroupsLabel.requestLayout();
		}
	}

	/**
	 * Maps the clicked radio button's label text to a StreamMode and stores it on the selected
	 * schedule. Nothing is stored when no schedule is selected.
	 */
	private class RealtimeOptionsListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			Button button = (Button) event.widget;
			SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
			if (Objects.isNull(schedule)) {
				return;
			}
			String realtimeOption = button.getText();
			schedule.setStream(StreamMode.get(realtimeOption));
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
	}

	/**
	 * Removes the selected schedule from the model and from the viewer, then calls update so the
	 * table and the model selection are rebuilt.
	 */
	private class RemoveScheduleListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			int selectionIndex = scheduleTable.getSelectionIndex();
			if (selectionIndex == -1) {
				return;
			}

			SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
			if (Objects.nonNull(schedule)) {
				instrument.removeSamplingSchedule(schedule);
			}
			// The viewer row is still present here because only the model has changed, so the same
			// index finds the element to drop.
			Object selectedSchedule = scheduleTableViewer.getElementAt(scheduleTable.getSelectionIndex());
			if (selectedSchedule != null) {
				scheduleTableViewer.remove(selectedSchedule);
			}
			// update resets the viewer input from the model and reselects by the previous row
			// index, so the neighbouring schedule becomes the model's selection.
			update();
			scheduleTable.redraw();
			scheduleTable.requestLayout();
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
			updateInstrumentStatus();
		}
	}

	/**
	 * Renames the model's currently selected schedule, so the edited row must already be the
	 * model's selection. There is no null check, so a schedule must be selected before an edit is
	 * committed.
	 */
	private class ScheduleLabelEditListener implements TableEditorListener {

		@Override
		public void handleEditEvent(final String label) {
			SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
			schedule.setLabel(label);
			updateInstrumentStatus();
		}
	}

	/**
	 * Looks up the schedule by the selected row's text, which is its label. It makes that schedule
	 * the model's selection and pushes its channel groups, storage flag and stream mode into the
	 * widgets. Row texts and schedule labels must therefore stay in step.
	 */
	private class ScheduleSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {

			int selectedItemIndex = scheduleTable.getSelectionIndex();
			if (selectedItemIndex < 0) {
				return;
			}
			/*
			 * Are we enabling the device for configuration? Remember to check inverse
			 * boolean value
			 */
			updateEnableState(!instrument.isEnabled());

			String text = scheduleTable.getItem(selectedItemIndex).getText();

			SamplingSchedule schedule = instrument.getSamplingSchedule(text);
			instrument.selectSamplingSchedule(schedule);
			boolean[] selections = getGroupIndexSelections(schedule);

			/* Update schedule gui */
			groupSelectionTable.setTableSelections(selections);
			// When the model disallows storage, the box shows unchecked whatever the schedule
			// holds.
			storeInMemoryButton.setSelection(instrument.isStorageAllowed() ? schedule.isStoredInMemory() : false);
			selectRealtimeOption(schedule);
			samplingGroup.update();
			groupSelectionTableViewer.refresh();
			groupSelectionTable.refresh();

		}

		/**
		 * Gives one flag per channel group, in model order, that is true when the schedule's
		 * managed IDs contain that group's ID. For example, groups A, B and C with a schedule
		 * holding the IDs of A and C give [true, false, true].
		 */
		private boolean[] getGroupIndexSelections(SamplingSchedule schedule) {
			boolean[] selections = new boolean[instrument.getChannelGroups().size()];
			int index = 0;
			for (ChannelGroup channelGroup : instrument.getChannelGroups()) {
				selections[index++] = schedule.getChannelGroupManagedIds().contains(channelGroup.getManagedId());
			}
			return selections;
		}
	}

	/**
	 * Copies the checkbox state into the selected schedule and ignores clicks when none is
	 * selected.
	 */
	private class StoreInMemoryListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent event) {
			Button button = (Button) event.widget;
			SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
			if (Objects.isNull(schedule)) {
				return;
			}
			schedule.setStoreInMemory(button.getSelection());
			EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
		}
	}

	/**
	 * Icons are read from the plugin image registry once, when the class is initialised.
	 */
	private static final Image ADD_ICON = Activator.getDefault().getImageRegistry()
			.get("/icons/instrument_add_icon.gif");
	private static final Image REMOVE_ICON = Activator.getDefault().getImageRegistry()
			.get("/icons/instrument_remove_icon.gif");

	private static final int TABLE_SIZE = 10;
	private ScrollableTable scheduleTable;
	private EditableTableViewer scheduleTableViewer;
	private Button addScheduleButton;
	private Button removeScheduleButton;
	private Label numOfGroupsLabel;
	private RBRTableViewer groupSelectionTableViewer;
	private GroupSelectionTable groupSelectionTable;
	private Button storeInMemoryButton;
	/**
	 * Kept in the same order as realtimeOptions, because an index into that array is used to pick
	 * a button here.
	 */
	private List<Button> realtimeOptionButtons = new ArrayList<>();
	private SamplingGroup samplingGroup;
	private Composite control;
	/**
	 * The model that every widget reads from and every listener writes to.
	 */
	private final Gen4ClientModel instrument;
	/**
	 * The order Off, Serial, USB must match the buttons added in createRealtimeOptions.
	 */
	private final String[] realtimeOptions = { Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL,
			Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL,
			Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL };
	private Button realtimeUSB;
	private Button realtimeSerial;
	private Button realtimeOff;
	Composite tableComposite;
	Composite scheduleConfiguration;

	/**
	 * Constructor.
	 *
	 * @param parent     parent to which the composite is rendered on.
	 * @param instrument Gen4ClientModel representing the instrument.
	 */
	public ScheduleComposite(Composite parent, Gen4ClientModel instrument) {
		// Assigned before create because widget construction reads the model.
		this.instrument = instrument;
		create(parent);
		update();
	}

	/**
	 * Return underlying Control for this UI element
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * @return the maximum number of channel groups that can be selected
	 */
	public int getMaxChannelGroupSelection() {
		// The smaller of the model's group limit and the number of groups. For example, a limit of
		// 8 with 3 groups gives 3.
		return Math.min(instrument.getMaxCountChannelGroups(), instrument.getChannelGroups().size());
	}

	/**
	 * Update UI view.
	 */
	public void update() {
		// The schedule table goes first because it may change the model's selected schedule, which
		// the group table and the rest of this method then read.
		updateScheduleTable();
		updateGroupTable();
		/* Get current schedule selected */
		SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
		if (Objects.isNull(schedule)) {
			// With no selected schedule, every editing control is disabled.
			updateEnableState(false);
			return;
		}
		storeInMemoryButton.setSelection(instrument.isStorageAllowed() ? schedule.isStoredInMemory() : false);
		if (!instrument.isStorageAllowed()) {
			storeInMemoryButton.setEnabled(false);
		}
		selectRealtimeOption(schedule);
		samplingGroup.update();

		updateEnableState(!instrument.isEnabled());
	}

	/**
	 * The argument governs the group table, the configuration section and the stream buttons. The
	 * add and remove buttons and label editing follow the model's enabled flag directly, so adding
	 * stays possible even when no schedule is selected.
	 */
	private void updateEnableState(boolean enable) {
		groupSelectionTable.setEnabled(enable);
		RBRWidget.setAllEnabled(scheduleConfiguration, enable);
		// setAllEnabled may have re-enabled the storage checkbox, so the storage restriction is
		// applied again afterwards.
		if (!instrument.isStorageAllowed()) {
			storeInMemoryButton.setSelection(false);
			storeInMemoryButton.setEnabled(false);
		}
		updateRealtimeOptions(enable);
		addScheduleButton.setEnabled(!instrument.isEnabled());
		removeScheduleButton.setEnabled(!instrument.isEnabled());
		scheduleTableViewer.setCellModifierEnabled(!instrument.isEnabled());
	}

	// This does OR operation, if one of USB or Serial is enabled then this OR
	// operation true,
	// which means correct realTimeOptions are enabled for both USB and serial
	// connnections.
	private void updateRealtimeOptions(boolean enable) {
		realtimeOff.setEnabled((instrument.hasUSBStreaming() || instrument.hasSerialStreaming()) && enable);
		// For example, an instrument with USB streaming only gets Off and USB enabled while Serial
		// stays disabled.
		realtimeUSB.setEnabled(instrument.hasUSBStreaming() && enable);
		realtimeSerial.setEnabled(instrument.hasSerialStreaming() && enable);
	}

	/**
	 * Builds a one-column composite holding the group table and, below it, the counter row.
	 */
	private void addGroupSelectionTable(Composite parent) {
		tableComposite = RBRComposite.getColumned(parent, 1);
		String[] channelGroups = instrument.getChannelGroupNames().toArray(String[]::new);
		groupSelectionTable = new GroupSelectionTable(tableComposite, instrument, channelGroups);
		groupSelectionTable.getTable().addSelectionListener(new GroupSelectionListener());
		groupSelectionTableViewer = groupSelectionTable.getViewer();
		addGroupSelectionTableInfo(tableComposite);
	}

	private void addGroupSelectionTableInfo(Composite parent) {
		Composite buttonBar = RBRComposite.get(parent);
		numOfGroupsLabel = RBRLabel.get(buttonBar, false, Messages.Gen4ConfigurationPage_GROUPS,
				String.format("- / %d", getMaxChannelGroupSelection()));

		// Right-aligns the counter by changing the GridData of the label's parent, so that parent
		// must be laid out with GridData.
		GridData gd = (GridData) numOfGroupsLabel.getParent().getLayoutData();
		gd.horizontalAlignment = SWT.RIGHT;
		gd.grabExcessHorizontalSpace = true;
	}

	/**
	 * Construct UI of composite.
	 *
	 * @param parent parent to which Table is rendered on.
	 */
	private void create(Composite parent) {

		// Five columns hold, in order, the schedule list, a spacer, the settings, a spacer and the
		// group selection.
		control = RBRComposite.get(parent);

		Composite columns = RBRComposite.getColumned(control, 5);

		/* Create schedule list section */
		createInfoSection(columns);

		/* Create middle additional UI section */
		createGroupSpacer(columns);

		/* Create Schedule configuration/settings section */
		createScheduleConfigurationSection(columns);

		/* Create middle additional UI section */
		createGroupSpacer(columns);

		/* Create group selection section */
		createGroupSelectionSection(columns);

		/* Set selection and fire event to update state */
		scheduleTable.setSelection(0);
		// Selecting row 0 and firing the event fills the widgets from the first schedule before
		// the constructor's update runs. With an empty table the listener returns early.
		scheduleTable.notifyListeners(SWT.Selection, new Event());
	}

	private void createGroupSelectionSection(Composite parent) {
		Group channelSelectionGroup = RBRGroup.get(parent, Messages.ScheduleComposite_GROUP_SELECTION);
		addGroupSelectionTable(channelSelectionGroup);
	}

	private void createGroupSpacer(Composite parent) {
		RBRComposite.get(parent);
	}

	private void createInfoSection(Composite parent) {
		Group infoGroup = RBRGroup.getColumned(parent, Messages.Gen4ConfigurationPage_SCHEDULES, 2);
		createSelectionTable(infoGroup);
	}

	private void createScheduleConfigurationSection(Composite parent) {
		scheduleConfiguration = RBRComposite.get(parent);
		Group scheduleConfigurationGroup = RBRGroup.getFillingVertical(scheduleConfiguration,
				Messages.L2SamplingTab_TAB_TITLE);
		/* We must always have a schedule selected */
		if (instrument.getSelectedSamplingSchedule() == null) {
			// The next statement reads the selected schedule's label, so a schedule named
			// sch_default is added when none is selected.
			instrument.addSamplingSchedule(
					new ContinuousSamplingSchedule("sch_default", instrument.getFastestSupportedSamplingPeriod()));
		}
		samplingGroup = new SamplingGroup(scheduleConfigurationGroup, instrument,
				instrument.getSelectedSamplingSchedule().getLabel());
		/* Create group with store in memory & additional data */
		Group realtimeGroup = RBRGroup.get(scheduleConfiguration, Messages.ScheduleComposite_SETTINGS);
		storeInMemoryButton = RBRButton.getCheck(realtimeGroup, false, Messages.ScheduleComposite_STORE_IN_MEMORY, "",
				instrument.isStorageAllowed(), new EventListener[] { new StoreInMemoryListener() });
		createRealtimeOptions(realtimeGroup);
	}

	/**
	 * Creates the streaming option radio buttons.
	 *
	 * @param parent composite the streaming options are added to
	 */
	private void createRealtimeOptions(Composite parent) {
		Group realtimeGroup = RBRGroup.getColumned(parent, Messages.LivePlotView_STREAMING, 4);
		// Clearing keeps the list at exactly three buttons in realtimeOptions order.
		realtimeOptionButtons.clear();
		realtimeOff = RBRButton.getRadio(realtimeGroup, Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL,
				new RealtimeOptionsListener());
		realtimeSerial = RBRButton.getRadio(realtimeGroup, Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL,
				new RealtimeOptionsListener());
		realtimeUSB = RBRButton.getRadio(realtimeGroup, Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL,
				new RealtimeOptionsListener());
		realtimeOptionButtons.addAll(List.of(realtimeOff, realtimeSerial, realtimeUSB));
	}

	private void createScheduleTableButtons(Composite parent) {
		Composite buttonBar = RBRComposite.getColumned(parent, 2);
		// Image-only buttons whose empty strings mean no text.
		addScheduleButton = RBRButton.getImage(buttonBar, false, "", "", ADD_ICON, new AddScheduleListener());
		removeScheduleButton = RBRButton.getImage(buttonBar, false, "", "", REMOVE_ICON, new RemoveScheduleListener());
	}

	private void createSelectionTable(Composite parent) {
		Composite firstColumn = RBRComposite.get(parent);

		/* Create schedule table and add relevanat listeners */
		scheduleTable = new ScrollableTable(firstColumn, TABLE_SIZE, new ScheduleSelectionListener());
		scheduleTable.addEmptyColumn(150);
		scheduleTableViewer = new ScrollableEditableTableViewer(scheduleTable, new ScheduleLabelEditListener());
		// Rows are schedule labels, and each row's text is the key used to find its schedule.
		scheduleTableViewer.setInput(instrument.getSamplingScheduleNames().toArray(String[]::new));

		/* Create schedule table buttons */
		createScheduleTableButtons(firstColumn);
	}

	/**
	 * Like getGroupIndexSelections, but it matches the groups themselves rather than their managed
	 * IDs.
	 */
	private boolean[] getChannelGroupSelections(SamplingSchedule schedule) {
		boolean[] selections = new boolean[instrument.getChannelGroups().size()];
		int index = 0;
		for (ChannelGroup group : instrument.getChannelGroups()) {
			selections[index++] = schedule.getChannelGroups().contains(group);
		}
		return selections;
	}

	/**
	 * Matches the stream key against the option labels, ignoring case. A key equal to the Serial
	 * label gives 1, and an unmatched key falls back to 0, the Off button.
	 */
	private int getRealtimeOptionIndex(String stream) {
		int index = 0;
		for (String realtimeOption : realtimeOptions) {
			if (realtimeOption.equalsIgnoreCase(stream)) {
				return index;
			}
			index++;
		}
		return 0;
	}

	private void selectRealtimeOption(SamplingSchedule schedule) {
		Button realtimeOption = realtimeOptionButtons.get(getRealtimeOptionIndex(schedule.getStream().getKey()));
		// A programmatic setSelection on an SWT radio button does not clear its siblings, so all
		// buttons are cleared first.
		realtimeOptionButtons.forEach(b -> b.setSelection(false));
		realtimeOption.setSelection(true);
	}

	/**
	 * Reloads the group names, applies the selected schedule's groups when there is one, and
	 * resets the counter text.
	 */
	private void updateGroupTable() {
		/* Update group selection table */
		groupSelectionTable.getViewer().setInput(instrument.getChannelGroupNames().toArray());

		/* Get current schedule as this is what we are editing */
		SamplingSchedule selectedSchedule = instrument.getSelectedSamplingSchedule();

		if (selectedSchedule != null) {
			boolean[] selections = getChannelGroupSelections(selectedSchedule);
			groupSelectionTable.setTableSelections(selections);
			groupSelectionTable.refresh();
		}

		numOfGroupsLabel.setText(String.format("%d / %d", groupSelectionTable.getNumberOfItemsSelected(),
				getMaxChannelGroupSelection()));

		numOfGroupsLabel.requestLayout();
	}

	private void updateInstrumentStatus() {
		// Runs later on the UI thread, after the current handler returns, so the status it reads
		// reflects the edits just made.
		Display.getDefault().asyncExec(() -> {
			String serialId = instrument.getSerialID();
			Status status = instrument.getStatus();
			EventManager.async(new DeploymentStatusChangedEvent(this, serialId, status));
		});
	}

	/**
	 * Resets the rows from the model's schedule names. If a row index is still selected and is
	 * within the new name list, the model selects the schedule at that position.
	 */
	private void updateScheduleTable() {
		/* Update table */
		scheduleTableViewer.setInput(instrument.getSamplingScheduleNames().toArray());

		/* Checking current index */
		int previousSelectionIndex = scheduleTable.getSelectionIndex();
		if (previousSelectionIndex == -1) {
			return;
		}

		String[] schedules = instrument.getSamplingScheduleNames().toArray(String[]::new);
		if (schedules.length > previousSelectionIndex) {
			instrument.selectSamplingSchedule(schedules[previousSelectionIndex]);
		}
	}

}
