/*
 * Builds an SWT table with one row per front-end module channel. Each row has a check box that
 * enables the channel, editable channel-name and visibility cells, and four buttons that reorder
 * rows. A background thread fills the table in one of two ways: it either shows the instrument
 * model's configured modules, or it polls the model every 200 ms while interrogation runs and then
 * stores cloned snapshots as the interrogated modules. The array tableContent holds the rows in
 * display order and is shared by that thread, the UI listeners and the public methods. Reordering
 * or checking a row renumbers the 1-based channel indexes of enabled rows and notifies the owning
 * tab.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

/**
 * Constructing an instance creates SWT widgets, so it must happen on the UI thread, and it starts
 * the loading thread at once.
 */
public class SensorFactoryChannelTable {

	/**
	 * Thread class responsible for interrogating the FE modules.
	 * 
	 */
	public class FEInterrogationThread extends Thread {

		/**
		 * Latest address reported by the model, read by setupTable for its progress message.
		 */
		Integer moduleAddress;
		/**
		 * Latest module list fetched from the model; it is cleared once run finishes.
		 */
		List<AbstractFEModule> moduleList;

		/**
		 * Takes one of two paths: show already configured modules and stop, or follow an
		 * interrogation to its end and then snapshot the result.
		 */
		@Override
		public void run() {

			// When modules are already set up, no interrogation is followed and the interrogated
			// snapshot is not rewritten.
			if (instrument.hasSetupHWModules()) {
				tableContent = instrument.getConfiguredModules();
				// Widgets may only be touched on the UI thread, and the tab may be closed before
				// the runnable runs, hence the dispose check.
				Display.getDefault().asyncExec(() -> {
					if (table.isDisposed()) {
						return;
					}
					channelTableViewer.setInput(tableContent);
					// With no sorter or filter set, setInput creates items in array order, so item
					// i is tableContent[i]; the check state and gray background have to be set per
					// item because the providers cannot set them.
					for (int i = 0; i < tableContent.length; i++) {
						TableItem row = channelTableViewer.getTable().getItem(i);
						AbstractFEModule data = (AbstractFEModule) row.getData();
						row.setChecked(data.getChannel().isEnabled());
						row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
						channelTableViewer.refresh(data);
					}
					// Row 0 is selected, so it cannot move up or to the top.
					table.select(0);
					upButton.setEnabled(false);
					topButton.setEnabled(false);
					downButton.setEnabled(true);
					bottomButton.setEnabled(true);
					channelTableViewer.refresh();
					factoryTab.finishPopulate();
				});
				return;
			}

			// Each pass pushes the model's current list to the table and then waits 200 ms; the
			// loop also ends if the table is disposed.
			while (instrument.isInterrogatingFEModules() && !table.isDisposed()) {

				moduleAddress = instrument.getCurrentInterrogationAddress();
				moduleList = instrument.getChannelModuleList();
				setupTable(moduleList, true);

				try {
					// An interrupt is only logged; the loop keeps polling until the model stops
					// interrogating.
					sleep(200);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}

			// Final update with isInterrogating false, so no progress message is shown.
			moduleList = instrument.getChannelModuleList();
			setupTable(moduleList, false);
			instrument.syncSalesforceInfoWithInterrogatedModules();
			tableContent = instrument.getConfiguredModules();
			// These clones become the interrogated snapshot that revertTable rebuilds the table
			// from.
			AbstractFEModule[] hwModules = new AbstractFEModule[tableContent.length];
			for (int i = 0; i < hwModules.length; i++) {
				hwModules[i] = (AbstractFEModule) tableContent[i].clone();
				// Logs an error when a clone does not compare equal to its source.
				if (!hwModules[i].equals(tableContent[i])) {
					LOG.error("HOW DOES IT NOT EQUAL");
				}
			}
			instrument.setInterrogatedModules(hwModules);
			// Numbers the enabled rows by position before the array is written back to the model.
			setupIndex();
			instrument.setConfiguredModules(tableContent);
			tableContent = instrument.getConfiguredModules();

			// Only finishPopulate is needed here, because the final setupTable call already filled
			// the rows.
			Display.getDefault().asyncExec(() -> {
				if (table.isDisposed()) {
					return;
				}
				factoryTab.finishPopulate();
			});

			moduleList = null;
		}

		/**
		 * Gives each enabled row the index i + 1 from its array position and leaves disabled rows
		 * unchanged. For example, rows enabled, disabled, enabled get 1, their old value, and 3.
		 */
		private void setupIndex() {
			for (int i = 0; i < tableContent.length; i++) {
				if (tableContent[i].getChannel().isEnabled()) {
					tableContent[i].getChannel().setIndex(i + 1);
				}
			}
		}

		/**
		 * Uses syncExec, so the worker blocks until the UI thread has applied each update before
		 * it sleeps.
		 */
		private void setupTable(final List<AbstractFEModule> moduleList, final Boolean isInterrogating) {

			Display.getDefault().syncExec(() -> {
				if (moduleList != null) {
					// Clones the list only when there is no array yet or the module count has
					// changed; with the same count the existing rows stay as they are.
					if (tableContent == null || tableContent.length != moduleList.size()) {
						tableContent = new AbstractFEModule[moduleList.size()];
						for (int i = 0; i < moduleList.size(); i++) {
							tableContent[i] = (AbstractFEModule) moduleList.get(i).clone();
						}
					}
				} else {
					// A null list yields an empty table.
					tableContent = new AbstractFEModule[0];
				}
				// Sorting runs even if the widget updates below are skipped, and sortModules also
				// writes the array back to the model.
				sortModules();

				// Widgets are left alone while the tab reports logging enabled or after the table
				// is disposed.
				if (table.isDisposed() || factoryTab.isLoggingEnabled()) {
					return;
				}

				if (isInterrogating) {
					// For address 12 this shows "Interrogating FE...12".
					factoryTab.setMessage("Interrogating FE..." + moduleAddress);
				}

				channelTableViewer.setInput(tableContent);

				for (int i = 0; i < tableContent.length; i++) {
					TableItem row = channelTableViewer.getTable().getItem(i);
					AbstractFEModule data = (AbstractFEModule) row.getData();
					row.setChecked(data.getChannel().isEnabled());
					row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
					channelTableViewer.refresh(data);
				}
				table.select(0);
				channelTableViewer.refresh();
			});
		}

	}

	/**
	 * Listener for when any of the up/down/top/bot buttons are selected.
	 * 
	 */
	public class TableOrderingButtonListener extends SelectionAdapter {

		/**
		 * Needs a selected row: with no selection getSelectionIndex returns -1 and SWT's getItem
		 * rejects it. Indexes change only between two enabled rows, so disabled rows keep their
		 * values.
		 */
		public void widgetSelected(final SelectionEvent e) {

			TableItem row = table.getItem(table.getSelectionIndex());

			AbstractFEModule element = (AbstractFEModule) row.getData();
			int selectionIndex = table.indexOf(row);

			// Copies the row above into the selected row's slot, then puts the element above it.
			// For example, A(1), B(2) with B selected becomes B(1), A(2). Requires i > 0, which
			// the disabled Up button enforces at row 0.
			if (e.widget.equals(upButton)) {
				for (int i = 0; i < tableContent.length; i++) {
					if (tableContent[i].equals(element)) {
						System.arraycopy(tableContent, i - 1, tableContent, i, 1);
						tableContent[i - 1] = element;
						if (element.getChannel().isEnabled() && tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel().setIndex(tableContent[i].getChannel().getIndex() + 1);
							tableContent[i - 1].getChannel().setIndex(tableContent[i - 1].getChannel().getIndex() - 1);
						}
						break;
					}
				}
			} else if (e.widget.equals(topButton)) {
				// Walks from the end and shifts every row above the selection down one slot; each
				// enabled row it passes gains 1 while the element loses 1. For example, A(1),
				// B(2), C(3) with C selected gives B=3, C=2, then A=2, C=1, and ends as C(1),
				// A(2), B(3).
				for (int i = tableContent.length - 1; i >= 0; i--) {
					if (i < selectionIndex) {
						if (element.getChannel().isEnabled() && tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel().setIndex(tableContent[i].getChannel().getIndex() + 1);
							element.getChannel().setIndex(element.getChannel().getIndex() - 1);
						}
						System.arraycopy(tableContent, i, tableContent, i + 1, 1);
					}
				}
				tableContent[0] = element;
			} else if (e.widget.equals(downButton)) {
				for (int i = 0; i < tableContent.length; i++) {
					if (tableContent[i].equals(element)) {
						System.arraycopy(tableContent, i + 1, tableContent, i, 1);
						tableContent[i + 1] = element;
						if (element.getChannel().isEnabled() && tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel().setIndex(tableContent[i].getChannel().getIndex() - 1);
							tableContent[i + 1].getChannel().setIndex(tableContent[i + 1].getChannel().getIndex() + 1);
						}
						break;
					}
				}
			} else if (e.widget.equals(bottomButton)) {
				// Walks forward and shifts every row below the selection up one slot; each enabled
				// row passed loses 1 while the element gains 1, and the element lands in the last
				// slot.
				for (int i = 0; i < tableContent.length; i++) {
					if (i > selectionIndex) {
						if (element.getChannel().isEnabled() && tableContent[i].getChannel().isEnabled()) {
							tableContent[i].getChannel().setIndex(tableContent[i].getChannel().getIndex() - 1);
							element.getChannel().setIndex(element.getChannel().getIndex() + 1);
						}
						System.arraycopy(tableContent, i, tableContent, i - 1, 1);
					}
				}
				tableContent[tableContent.length - 1] = element;
			}

			// The array was rearranged in place, so the items are rebuilt and their check state
			// and color reapplied.
			channelTableViewer.setInput(tableContent);

			for (int i = 0; i < tableContent.length; i++) {
				row = channelTableViewer.getTable().getItem(i);
				AbstractFEModule data = (AbstractFEModule) row.getData();
				row.setChecked(data.getChannel().isEnabled());
				row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
				channelTableViewer.refresh(data);
			}

			// Reads the selection after the rebuild and falls back to row 0 when none remains.
			selectionIndex = table.getSelectionIndex();
			final int numOfItems = table.getItems().length;
			if (selectionIndex == -1) {
				table.select(0);
				selectionIndex = 0;
			}

			// Logic to check if it would be possible to move the currently
			// selected channel up/down/top/bottom, and disable those buttons
			// that can't be used accordingly
			upButton.setEnabled(selectionIndex > 0);
			topButton.setEnabled(selectionIndex > 0);
			downButton.setEnabled(selectionIndex < numOfItems - 1);
			bottomButton.setEnabled(selectionIndex < numOfItems - 1);

			// A new order can change both the dirty state and the logger type the tab shows.
			factoryTab.checkDirtyStatus();
			factoryTab.updateLoggerType();
		}
	}

	private static final Logger LOG = Logger.getLogger(SensorFactoryChannelTable.class);

	/**
	 * Icons come from the plug-in image registry when the class loads.
	 */
	private static final Image TOP_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/top_arrow_16.png");
	private static final Image UP_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/up_arrow_16.png");
	private static final Image DOWN_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/down_arrow_16.png");
	private static final Image BOTTOM_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/bottom_arrow_16.png");

	private static final String INDEX_PROPERTY = "#";
	private static final String MODULE_PROPERTY = "Module";
	private static final String TYPE_PROPERTY = "Type";
	private static final String NAME_PROPERTY = "Channel name";
	private static final String VISIBILITY_PROPERTY = "Visibility";
	/**
	 * The order matches column indexes 0 to 4 used by the label provider and the editor array; the
	 * same strings are the column properties the cell modifier compares against.
	 */
	private static final String[] columnHeadings = { INDEX_PROPERTY, MODULE_PROPERTY, TYPE_PROPERTY, NAME_PROPERTY, VISIBILITY_PROPERTY };
	/**
	 * Background for rows whose channel is disabled.
	 */
	private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	private final Composite parent;

	private TableViewer channelTableViewer;
	/**
	 * Paired with columnHeadings by position, so both arrays need the same length.
	 */
	private final int[] columnWidths = { 40, 55, 85, 160, 85 };

	private RBRTable table;
	private final L2FactoryModel instrument;
	private final SensorFactoryInstrumentTab factoryTab;

	private Button topButton;
	private Button upButton;
	private Button downButton;
	private Button bottomButton;

	/**
	 * Rows in display order; the worker thread, the listeners and the public methods all replace
	 * or rearrange it.
	 */
	private AbstractFEModule[] tableContent;

	private ComboBoxViewerCellEditor channelVisibilityComboBox;
	private ComboBoxViewerCellEditor channelNameComboBox;

	/**
	 * A single listener serves all four buttons and tells them apart by e.widget.
	 */
	private final TableOrderingButtonListener tableOrderingButtonListener = new TableOrderingButtonListener();

	public SensorFactoryChannelTable(final Composite parent, final L2FactoryModel instrument,
			final SensorFactoryInstrumentTab factoryTab) {
		this.instrument = instrument;
		this.parent = parent;
		this.factoryTab = factoryTab;
		// Must come after the fields are set, because it starts the thread that reads instrument
		// and factoryTab.
		this.buildControls();
	}

	private void attachCellEditors(final TableViewer viewer, final Composite parent) {
		viewer.setCellModifier(new ICellModifier() {

			@Override
			public boolean canModify(final Object element, final String property) {
				// Only the name and visibility cells can be edited, and each only under the
				// conditions below.
				if (element == null || property == null) {
					return false;
				}
				if (property.equals(NAME_PROPERTY)) {
					// Modules at address 240 or above cannot have their channel name changed.
					if (((AbstractFEModule) element).getAddress() >= 240) {
						return false;
					}
					L2ChannelKeyEnum[] supportedChannels = ((AbstractFEModule) element).getSupportedChannels(
							instrument.getDescription().getFirmwareVersion(), instrument.getDescription().getFirmwareType());
					// An unknown channel falls back to the first supported one
					if (((AbstractFEModule) element).getChannel().getChannel().equals(L2ChannelKeyEnum.UNKNOWN)) {
						((AbstractFEModule) element).setChannel(new L2FactoryChannel(supportedChannels[0].getKey()));
					}
					// The combo is refilled for each row because the choices depend on the module;
					// with one choice or none, editing is refused.
					if (supportedChannels.length > 1) {
						String[] supportedChannelNames = new String[supportedChannels.length];
						for (int i = 0; i < supportedChannelNames.length; i++) {
							supportedChannelNames[i] = supportedChannels[i].getFactoryChannelOptionName();
						}
						Arrays.sort(supportedChannelNames);
						channelNameComboBox.setInput(supportedChannelNames);
						return true;
					} else {
						return false;
					}
				} else if (property.equals(VISIBILITY_PROPERTY)) {
					// Derived channels have no visibility setting; the label provider shows "--"
					// for them.
					if (((AbstractFEModule) element).getChannel().getChannel().isDerived()) {
						return false;
					}
				}

				if (property.equals(INDEX_PROPERTY) || property.equals(MODULE_PROPERTY) || property.equals(TYPE_PROPERTY)) {
					return false;
				}

				return true;
			}

			@Override
			public Object getValue(final Object element, final String property) {
				if (element == null || property == null) {
					return "";
				}

				if (property.equals(NAME_PROPERTY)) {
					return ((AbstractFEModule) element).getChannel().getChannel().getFactoryChannelOptionName();
				} else if (property.equals(INDEX_PROPERTY)) {
					return Integer.toString(((AbstractFEModule) element).getChannel().getIndex());
				} else if (property.equals(VISIBILITY_PROPERTY)) {
					return ((AbstractFEModule) element).getChannel().getFactoryLoggerStatusString();
				}

				return "";
			}

			@Override
			public void modify(final Object element, final String property, final Object value) {
				if (value == null || element == null || property == null) {
					return;
				}
				final TableItem tableItem = (TableItem) element;
				final AbstractFEModule data = (AbstractFEModule) tableItem.getData();

				if (property.equals(NAME_PROPERTY)) {
					L2ChannelKeyEnum[] supportedChannels = data.getSupportedChannels(
							instrument.getDescription().getFirmwareVersion(), instrument.getDescription().getFirmwareType());
					// Replaces the channel only when a different supported channel has the chosen
					// name, and carries over the old index and enabled flag.
					label: for (L2ChannelKeyEnum supportedChannel : supportedChannels) {
						if (supportedChannel.getFactoryChannelOptionName().equals(value.toString())
								&& !data.getChannel().getChannel().equals(supportedChannel)) {
							L2FactoryChannel old = data.getChannel();
							data.setChannel(new L2FactoryChannel(supportedChannel.getKey()));
							data.getChannel().setIndex(old.getIndex());
							data.getChannel().setIsEnabled(old.isEnabled());
							break label;
						}
					}
				} else if (property.equals(VISIBILITY_PROPERTY)) {
					// Any option other than "visible", compared without case, sets the status to
					// not visible.
					data.getChannel().setStatusVisible("visible".equalsIgnoreCase(value.toString()));
				}

				// Channel and visibility changes can affect the logger type, the module properties
				// and the dirty state.
				factoryTab.updateLoggerType();
				factoryTab.updateModuleProperties();
				factoryTab.checkDirtyStatus();
				viewer.refresh(data);
			}
		});

		channelNameComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		channelNameComboBox.setContentProvider(new ArrayContentProvider());
		channelNameComboBox.setLabelProvider(new LabelProvider());

		channelVisibilityComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		channelVisibilityComboBox.setContentProvider(new ArrayContentProvider());
		channelVisibilityComboBox.setLabelProvider(new LabelProvider());
		channelVisibilityComboBox.setInput(ChannelStatus.getFactoryVisibilityOptions());

		// Indexed by column; only the name (3) and visibility (4) columns get editors, and the
		// others stay null.
		CellEditor[] editors = new CellEditor[5];

		editors[3] = channelNameComboBox;
		editors[4] = channelVisibilityComboBox;

		viewer.setCellEditors(editors);
		// Property names equal the headings, so the cell modifier compares against the *_PROPERTY
		// strings.
		viewer.setColumnProperties(columnHeadings);
	}

	private void attachContentProvider(final TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
				// Empty
			}

			@Override
			public Object[] getElements(final Object element) {
				// The input is always an AbstractFEModule array, shown row for row.
				return (Object[]) element;
			}

			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				// Empty
			}

		});
	}

	private void attachLabelProvider(final TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void addListener(final ILabelProviderListener listener) {
				// Empty
			}

			@Override
			public void dispose() {
				// Empty
			}

			@Override
			public Image getColumnImage(final Object element, final int columnIndex) {
				return null;
			}

			@Override
			public String getColumnText(final Object element, final int columnIndex) {
				if (element == null) {
					return "";
				}
				switch (columnIndex) {
				case 0:
					int index = ((AbstractFEModule) element).getChannel().getIndex();
					// Disabled channels carry index -1, so any index below 1 shows as "-".
					return (index < 1) ? "-" : Integer.toString(index);
				case 1:
					return String.valueOf(((AbstractFEModule) element).getAddress());
				case 2:
					return ((AbstractFEModule) element).getType().getTypeString();
				case 3:
					return ((AbstractFEModule) element).getChannel().getChannel().getFactoryChannelOptionName();
				case 4:
					if (((AbstractFEModule) element).getChannel().getChannel().isDerived()) {
						return "--";
					} else {
						return ((AbstractFEModule) element).getChannel().getFactoryLoggerStatusString();
					}
				default:
					// Only five columns exist, so this text means a column was added without a
					// matching case.
					return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) {
				// Returning false means no property change triggers a label update; refreshes are
				// done explicitly.
				return false;
			}

			@Override
			public void removeListener(final ILabelProviderListener listener) {
				// Empty
			}

		});

	}

	private TableViewer buildAndLayoutTable(final RBRTable table) {
		TableViewer tableViewer = new TableViewer(table);

		// The table does not grab extra space; heightHint fixes its preferred height at 100
		// pixels.
		final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.heightHint = 100;
		table.setLayoutData(tableGD);
		for (int i = 0; i < columnHeadings.length; i++) {
			table.addColumn(columnHeadings[i], columnWidths[i]);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		return tableViewer;
	}

	private void buildControls() {
		final Composite composite = new Composite(parent, SWT.NONE);
		// Two columns: the table on the left and the button stack on the right.
		GridLayout compositeGL = new GridLayout(2, false);
		compositeGL.marginHeight = 0;
		compositeGL.marginWidth = 0;
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		composite.setLayout(compositeGL);
		composite.setLayoutData(compositeGD);

		table = new RBRTable(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
		final Composite buttonComp = new Composite(composite, SWT.NONE);
		GridLayout buttonCompGL = new GridLayout(1, false);
		buttonCompGL.marginHeight = 0;
		buttonCompGL.marginWidth = 0;
		buttonCompGL.verticalSpacing = 0;
		GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonComp.setLayout(buttonCompGL);
		buttonComp.setLayoutData(buttonCompGD);

		this.topButton = new Button(buttonComp, SWT.PUSH);
		GridData topButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
		this.topButton.setLayoutData(topButtonGD);
		this.topButton.setImage(TOP_ICON);
		this.topButton.addSelectionListener(tableOrderingButtonListener);

		this.upButton = new Button(buttonComp, SWT.PUSH);
		GridData upButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
		this.upButton.setLayoutData(upButtonGD);
		this.upButton.setImage(UP_ICON);
		this.upButton.addSelectionListener(tableOrderingButtonListener);

		this.downButton = new Button(buttonComp, SWT.PUSH);
		// Down grabs the spare vertical space and aligns to the bottom, which pushes Down and
		// Bottom to the foot of the stack while Top and Up stay at the top.
		GridData downButtonGD = new GridData(SWT.LEFT, SWT.BOTTOM, false, true);
		this.downButton.setLayoutData(downButtonGD);
		this.downButton.setImage(DOWN_ICON);
		this.downButton.addSelectionListener(tableOrderingButtonListener);

		this.bottomButton = new Button(buttonComp, SWT.PUSH);
		GridData bottomButtonGD = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
		this.bottomButton.setLayoutData(bottomButtonGD);
		this.bottomButton.setImage(BOTTOM_ICON);
		this.bottomButton.addSelectionListener(tableOrderingButtonListener);

		this.channelTableViewer = buildAndLayoutTable(table);
		attachContentProvider(channelTableViewer);
		attachLabelProvider(channelTableViewer);
		// The combos are created on the table, where their controls appear.
		attachCellEditors(channelTableViewer, table);
		// The thread's updates run on the UI thread only after this method returns, so the
		// listeners below are in place before any rows appear.
		createTable();

		// Handles both check toggles and plain row selection; after either, the array is written
		// to the model and the button states are recomputed.
		table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {

			if (event.detail == SWT.CHECK) {

				TableItem row = (TableItem) event.item;
				AbstractFEModule element = (AbstractFEModule) row.getData();

				// Ignores events where the check box already matches the channel's enabled flag.
				if ((element.getChannel().isEnabled() && row.getChecked()) || (!element.getChannel().isEnabled() && !row.getChecked())) {
					return;
				}

				element.getChannel().setIsEnabled(row.getChecked());
				table.setSelection(row);

				boolean enabled = element.getChannel().isEnabled();
				boolean performAction = false;
				int index = 0;

				// index tracks the last enabled index seen before the element. When enabling, the
				// element gets index + 1 and every later enabled row gains 1; when disabling, it
				// gets -1 and every later enabled row loses 1. For example, A(1), B(-1), C(2) with
				// B checked becomes A(1), B(2), C(3).
				for (AbstractFEModule module : tableContent) {
					if (module.equals(element)) {
						performAction = true;
						if (enabled) {
							module.getChannel().setIndex(index + 1);
						} else {
							module.getChannel().setIndex(-1);
						}
					} else {
						if (performAction) {
							if (enabled) {
								if (module.getChannel().getIndex() != -1) {
									module.getChannel().setIndex(module.getChannel().getIndex() + 1);
								}
							} else {
								if (module.getChannel().getIndex() != -1) {
									module.getChannel().setIndex(module.getChannel().getIndex() - 1);
								}
							}
						} else {
							if (module.getChannel().getIndex() != -1) {
								index = module.getChannel().getIndex();
							}
						}
					}
				}

				channelTableViewer.setInput(tableContent);

				for (int i = 0; i < tableContent.length; i++) {
					row = channelTableViewer.getTable().getItem(i);
					AbstractFEModule data = (AbstractFEModule) row.getData();
					row.setChecked(data.getChannel().isEnabled());
					row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
					channelTableViewer.refresh(data);
				}

				factoryTab.updateLoggerType();
			}

			// Also runs for plain row selection, not only for check toggles.
			instrument.setConfiguredModules(tableContent);

			int selectionIndex = table.getSelectionIndex();
			if (selectionIndex == -1) {
				table.select(0);
				selectionIndex = 0;
			}

			upButton.setEnabled(selectionIndex > 0);
			topButton.setEnabled(selectionIndex > 0);
			// With a single row, both Down and Bottom stay disabled.
			downButton.setEnabled(tableContent.length > 1 && selectionIndex < tableContent.length - 1);
			bottomButton.setEnabled(tableContent.length > 1 && selectionIndex < tableContent.length - 1);

			factoryTab.updateModuleProperties();
		});

		// The tooltip shows the channel key only while the pointer is over the channel-name column
		// (3); anywhere else it is cleared.
		table.addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
			Point pt = new Point(event.x, event.y);
			TableItem item = table.getItem(pt);
			if (item == null) {
				table.setToolTipText(null);
			} else {
				AbstractFEModule module = (AbstractFEModule) item.getData();
				if (channelTableViewer.getCell(pt) != null) {
					if (channelTableViewer.getCell(pt).getColumnIndex() == 3) {
						table.setToolTipText(module.getChannel().getChannel().getKey());
					} else {
						table.setToolTipText(null);
					}
				} else {
					table.setToolTipText(null);
				}
			}
		});

		// The table has no rows until a loader update runs, so numOfItems is 0 here and Down and
		// Bottom start disabled.
		int index = table.getSelectionIndex();
		int numOfItems = table.getItems().length;
		if (index == -1) {
			table.select(0);
			index = 0;
		}
		upButton.setEnabled(index > 0);
		topButton.setEnabled(index > 0);
		downButton.setEnabled(index < numOfItems - 1);
		bottomButton.setEnabled(index < numOfItems - 1);

	}

	/**
	 * Each call starts a new loading thread.
	 */
	public void createTable() {
		FEInterrogationThread channelLoadThread = new FEInterrogationThread();
		channelLoadThread.start();
	}

	/**
	 * Needs a selected row, otherwise getItem(-1) fails.
	 */
	public AbstractFEModule getSelectedModule() {
		return (AbstractFEModule) table.getItem(table.getSelectionIndex()).getData();
	}

	/**
	 * Rebuilds the rows from clones of the interrogated snapshot and stores them as the configured
	 * modules before the UI runnable sorts and redraws them.
	 */
	public void revertTable() {
		AbstractFEModule[] hwModules = instrument.getInterrogatedModules();
		tableContent = new AbstractFEModule[hwModules.length];
		for (int i = 0; i < hwModules.length; i++) {
			tableContent[i] = (AbstractFEModule) hwModules[i].clone();
		}
		instrument.setConfiguredModules(tableContent);

		Display.getDefault().asyncExec(() -> {
			if (table.isDisposed()) {
				return;
			}
			sortModules();
			channelTableViewer.setInput(tableContent);

			for (int i = 0; i < tableContent.length; i++) {
				TableItem row = channelTableViewer.getTable().getItem(i);
				AbstractFEModule data = (AbstractFEModule) row.getData();
				row.setChecked(data.getChannel().isEnabled());
				row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
				channelTableViewer.refresh(data);
			}
			table.select(0);
			upButton.setEnabled(false);
			topButton.setEnabled(false);
			downButton.setEnabled(true);
			bottomButton.setEnabled(true);
			channelTableViewer.refresh();
			factoryTab.finishPopulate();
		});

	}

	/**
	 * Unless the tab reports isVirgin, moves enabled rows ahead of disabled ones and orders them
	 * by ascending index, while disabled rows keep their relative order. For example, [D(-1),
	 * B(2), A(1)] becomes [B, A, D] after the first pass and [A, B, D] after the second; length -
	 * 1 passes are enough.
	 */
	private void sortModules() {

		if (!factoryTab.isVirgin()) {
			for (int i = 0; i < tableContent.length - 1; i++) {
				for (int j = 1; j < tableContent.length; j++) {
					if (tableContent[j].getChannel().isEnabled()
							&& (!tableContent[j - 1].getChannel().isEnabled()
									|| (tableContent[j].getChannel().getIndex() < tableContent[j - 1].getChannel().getIndex()))) {
						AbstractFEModule placeHolder = tableContent[j];
						tableContent[j] = tableContent[j - 1];
						tableContent[j - 1] = placeHolder;
					}
				}
			}
		}

		// Replaces an UNKNOWN channel with the module's default channel while keeping its enabled
		// flag and index. This loop looks at every row.
		for (int i = 0; i < tableContent.length; i++) {
			if (tableContent[i].getChannel().getChannel().equals(L2ChannelKeyEnum.UNKNOWN)) {
				// Saved first because the new channel object replaces the one that held them.
				Boolean isEnabled = tableContent[i].getChannel().isEnabled();
				Integer index = tableContent[i].getChannel().getIndex();
				tableContent[i].setChannel(new L2FactoryChannel(tableContent[i]
						.getDefaultModuleChannel(instrument.getDescription().getFirmwareType(), tableContent[i].getFirmwareVersion())
						.getKey()));
				tableContent[i].getChannel().setIsEnabled(isEnabled);
				tableContent[i].getChannel().setIndex(index);
			}
		}
		// Every caller of sortModules therefore also updates the model's configured modules.
		instrument.setConfiguredModules(tableContent);
	}

	/**
	 * Recomputes the button states from the current selection, selecting row 0 when nothing is
	 * selected.
	 */
	public void updateControls() {
		int selectionIndex = table.getSelectionIndex();
		int numOfItems = table.getItems().length;
		if (selectionIndex == -1) {
			table.select(0);
			selectionIndex = 0;
		}

		upButton.setEnabled(selectionIndex > 0);
		topButton.setEnabled(selectionIndex > 0);
		downButton.setEnabled(selectionIndex < numOfItems - 1);
		bottomButton.setEnabled(selectionIndex < numOfItems - 1);

	}

	/**
	 * Reloads rows from the model without posting to the Display, so it must be called on the UI
	 * thread.
	 */
	public void updateTable() {
		tableContent = instrument.getConfiguredModules();
		sortModules();

		channelTableViewer.setInput(tableContent);

		for (int i = 0; i < tableContent.length; i++) {
			TableItem row = channelTableViewer.getTable().getItem(i);
			AbstractFEModule data = (AbstractFEModule) row.getData();
			row.setChecked(data.getChannel().isEnabled());
			row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
			channelTableViewer.refresh(data);
		}

		channelTableViewer.refresh();
		// Forces a repaint after the explicit per-row refreshes.
		channelTableViewer.getTable().redraw();
	}
}
