/*
 * Shows the instrument's front-end modules as an editable JFace table, one row per module channel.
 * Rows can be enabled by checkbox, renamed or given a visibility through combo cell editors, and
 * reordered with four arrow buttons. The array tableContent is shared state: it is the viewer
 * input, every handler edits it, and it is written back with instrument.setConfiguredModules. The
 * constructor builds the widgets and starts a background thread that polls the instrument during
 * interrogation, fills tableContent, and redraws through Display.asyncExec. Enabled rows carry a
 * 1-based index among enabled rows and disabled rows carry -1; the checkbox and reorder handlers
 * adjust neighbouring indices to keep that numbering.
 */
package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Widget state lives on the UI thread, but tableContent is also replaced by FEInterrogationThread,
 * so the UI only reads it inside asyncExec blocks or event handlers.
 */
public class ChannelTable {

    // ICON LABELS
    private static Image TOP_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/top_arrow_16.png");
    /**
     * Arrow images for the four reorder buttons, fetched once from the plugin image registry when
     * the class loads; a path missing from the registry gives null and that button shows no image.
     */
    private static Image UP_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/up_arrow_16.png");
    private static Image DOWN_ICON = Activator.getDefault().getImageRegistry().get("icons/factory/down_arrow_16.png");
    private static Image BOTTOM_ICON = Activator.getDefault().getImageRegistry()
	    .get("icons/factory/bottom_arrow_16.png");
    // TABLE KEYS
    private static final String INDEX_PROPERTY = "#";
    /**
     * Column property keys: their order must match setColumnProperties and the cell-editor array
     * in attachCellEditors, because JFace maps editors and properties by column position.
     */
    private static final String MODULE_PROPERTY = "Module";
    private static final String TYPE_PROPERTY = "Type";
    private static final String NAME_PROPERTY = "Channel name";
    private static final String VISIBILITY_PROPERTY = "Visibility";
    // COLORS
    private final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
    // PARENT COMPOSITE
    private final Composite parent;
    // PRIMARY TABLE ELEMENTS
    private TableViewer channelTableViewer;
    /**
     * Pixel widths for the columns #, Module, Type, Channel name, Visibility, in that order;
     * buildAndLayoutTable picks one array per column through isWindows, so the name column is 240
     * wide off Windows and 120 on it.
     */
    private final int[] macColumnWidths = new int[] { 40, 50, 110, 240, 80 };
    private final int[] windowsColumnWidths = new int[] { 40, 55, 110, 120, 80 };
    private Table table;
    /**
     * Model that holds the configured and interrogated module arrays and the firmware description
     * used to list supported channels.
     */
    private final L2FactoryModel instrument;
    private final InstrumentTab factoryTab;
    private Button topButton, upButton, downButton, bottomButton;
    /**
     * Rows in display order; the viewer maps row i to tableContent[i], so the reorder listener
     * uses table selection indices directly as array indices.
     */
    private AbstractFEModule[] tableContent;
    /**
     * The name combo's choices are reset for each row inside canModify; the visibility combo keeps
     * one fixed option list.
     */
    private ComboBoxViewerCellEditor channelVisibilityComboBox, channelNameComboBox;
    // LISTENERS
    private final TableOrderingButtonListener tableOrderingButtonListener = new TableOrderingButtonListener();

    /**
     * Fields are assigned before buildControls because it reads instrument and factoryTab and
     * starts the interrogation thread.
     */
    public ChannelTable(Composite parent, L2FactoryModel instrument, InstrumentTab factoryTab) {
	this.instrument = instrument;
	this.parent = parent;
	this.factoryTab = factoryTab;
	buildControls();
    }

    /**
     * Installs the cell modifier and the two combo editors; parent is the table itself when called
     * from buildControls.
     */
    private void attachCellEditors(final TableViewer viewer, Composite parent) {
	viewer.setCellModifier(new ICellModifier() {
	    @Override
	    public boolean canModify(Object element, String property) {
		if (element == null || property == null) {
		    return false;
		}
		// Any template on the instrument makes every cell read-only.
		if (instrument.getTemplate() != null) {
		    return false;
		}

		else if (property.equals(NAME_PROPERTY)) {
		    final AbstractFEModule mod = (AbstractFEModule) element;
		    L2ChannelKeyEnum[] supportedChannels = mod
			    .getSupportedChannels(instrument.getDescription().getFirmwareVersion(),
				    instrument.getDescription().getFirmwareType());
		    // Side effect: a row whose channel is UNKNOWN is given the first supported channel
		    // here, even when the method then returns false because only one channel is supported.
		    if (mod.getChannel().getChannel().equals(L2ChannelKeyEnum.UNKNOWN)) {
			mod.setChannel(new L2FactoryChannel(supportedChannels[0].getKey()));
		    }
		    // Editing is offered only when there is a real choice; e.g. three supported channels
		    // give a sorted three-name combo for this row, while one supported channel leaves the
		    // cell fixed.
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
		    AbstractFEModule mod = (AbstractFEModule) element;
		    // Derived channels have no visibility choice; the label provider shows "--" for them.
		    if (mod.getChannel().getChannel().isDerived() == true) {
			return false;
		    }

		} else if (property.equals(INDEX_PROPERTY) || property.equals(MODULE_PROPERTY)
			|| property.equals(TYPE_PROPERTY)) {
		    return false;
		}
		// Reached for the visibility of non-derived channels and for any property not named above.
		return true;
	    }

	    @Override
	    public Object getValue(Object element, String property) {
		if (element == null || property == null) {
		    return ""; //$NON-NLS-1$
		}
		if (property.equals(NAME_PROPERTY)) {
		    AbstractFEModule mod = (AbstractFEModule) element;
		    return mod.getChannel().getChannel().getFactoryChannelOptionName();
		} else if (property.equals(INDEX_PROPERTY)) {
		    AbstractFEModule mod = (AbstractFEModule) element;
		    return Integer.toString(mod.getChannel().getIndex());
		} else if (property.equals(VISIBILITY_PROPERTY)) {
		    AbstractFEModule mod = (AbstractFEModule) element;
		    return mod.getChannel().getFactoryLoggerStatusString();
		} else {
		    return ""; //$NON-NLS-1$
		}
	    }

	    @Override
	    public void modify(Object element, String property, Object value) {
		if (value == null || element == null || property == null) {
		    return;
		}
		// JFace hands modify the TableItem rather than the model element that canModify and
		// getValue receive, so the module comes from getData.
		TableItem tableItem = (TableItem) element;
		AbstractFEModule data = (AbstractFEModule) tableItem.getData();

		if (property.equals(NAME_PROPERTY)) {
		    L2ChannelKeyEnum[] supportedChannels = data.getSupportedChannels(
			    instrument.getDescription().getFirmwareVersion(),
			    instrument.getDescription().getFirmwareType());
		    for (L2ChannelKeyEnum supportedChannel : supportedChannels) {
			String channelname = supportedChannel.getFactoryChannelOptionName();
			// The chosen display name is matched back to its channel key; choosing the current
			// channel changes nothing, and only the first match is applied.
			if (channelname.equals(value.toString())
				&& !data.getChannel().getChannel().equals(supportedChannel)) {
			    // A fresh channel object replaces the old one, so the old index and enabled flag
			    // are copied across to keep the row's place in the numbering.
			    L2FactoryChannel old = data.getChannel();
			    data.setChannel(new L2FactoryChannel(supportedChannel.getKey()));
			    data.getChannel().setIndex(old.getIndex());
			    data.getChannel().setIsEnabled(old.isEnabled());
			    break;
			}
		    }
		} else if (property.equals(VISIBILITY_PROPERTY)) {
		    // The combo string is turned into the visibility flag by ChannelStatus.
		    data.getChannel().setStatusVisible(ChannelStatus.isVisible(value.toString()));
		}
		// These run after every accepted edit, even when the value did not change, so the tab,
		// dirty state and row label follow the model.
		factoryTab.updateLoggerType();
		factoryTab.updateModuleProperties();
		factoryTab.getFactoryPage().checkDirtyStatus();
		viewer.refresh(data);
	    }
	});

	// READ_ONLY combos allow only values from their input list, so modify only ever sees known
	// names or statuses.
	channelNameComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
	channelNameComboBox.setContentProvider(new ArrayContentProvider());
	channelNameComboBox.setLabelProvider(new LabelProvider());
	channelVisibilityComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
	channelVisibilityComboBox.setContentProvider(new ArrayContentProvider());
	channelVisibilityComboBox.setLabelProvider(new LabelProvider());
	channelVisibilityComboBox.setInput(ChannelStatus.getFactoryVisibilityOptions());
	// Array positions line up with the columns; the three nulls leave #, Module and Type without
	// an editor whatever canModify returns.
	viewer.setCellEditors(new CellEditor[] { null, null, null, channelNameComboBox, channelVisibilityComboBox });
	viewer.setColumnProperties(
		new String[] { INDEX_PROPERTY, MODULE_PROPERTY, TYPE_PROPERTY, NAME_PROPERTY, VISIBILITY_PROPERTY });
    }

    /**
     * The input is expected to be an AbstractFEModule[]; the array itself is returned, so row
     * order is array order.
     */
    private void attachContentProvider(final TableViewer viewer) {
	viewer.setContentProvider(new IStructuredContentProvider() {
	    @Override
	    public void dispose() {
	    }

	    @Override
	    public Object[] getElements(Object inputElement) {
		return (Object[]) inputElement;
	    }

	    @Override
	    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    }
	});
    }

    private void attachLabelProvider(final TableViewer viewer) {
	viewer.setLabelProvider(new ITableLabelProvider() {

	    @Override
	    public void addListener(ILabelProviderListener listener) {
	    }

	    @Override
	    public void dispose() {
	    }

	    @Override
	    public Image getColumnImage(Object element, int columnIndex) {
		return null;
	    }

	    @Override
	    public String getColumnText(Object element, int columnIndex) {
		// Columns follow the property order above; any index beyond 4 shows an "Invalid column"
		// text instead of failing.
		if (element == null) {
		    return ""; //$NON-NLS-1$
		}
		switch (columnIndex) {
		case 0:
		    int index = ((AbstractFEModule) element).getChannel().getIndex();
		    // Disabled rows hold -1, which is shown as "-".
		    return index < 0 ? "-" : Integer.toString(index);
		case 1:
		    return String.valueOf(((AbstractFEModule) element).getAddress());
		case 2:
		    return ((AbstractFEModule) element).getType().getTypeString();
		case 3:
		    return ((AbstractFEModule) element).getChannel().getChannel().getFactoryChannelOptionName();
		case 4:
		    if (((AbstractFEModule) element).getChannel().getChannel().isDerived() == true) {
			return "--";
		    } else {
			return ((AbstractFEModule) element).getChannel().getFactoryLoggerStatusString();
		    }
		default:
		    return "Invalid column: " + columnIndex;
		}
	    }

	    @Override
	    public boolean isLabelProperty(Object element, String property) {
		return false;
	    }

	    @Override
	    public void removeListener(ILabelProviderListener lpl) {
	    }
	});
    }

    /**
     * Creates the viewer and the five columns, taking widths from the platform arrays.
     */
    private TableViewer buildAndLayoutTable(final Table table) {

	final TableViewer tableViewer = new TableViewer(table);
	// The table does not grab spare space; heightHint fixes its preferred height at 100 pixels.
	GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
	tableGD.heightHint = 100;
	table.setLayoutData(tableGD);

	// add the columns
	TableColumn column = new TableColumn(table, SWT.CENTER);
	column.setText("#");
	column.setWidth(isWindows() ? windowsColumnWidths[0] : macColumnWidths[0]);

	column = new TableColumn(table, SWT.CENTER);
	column.setText("Module");
	column.setWidth(isWindows() ? windowsColumnWidths[1] : macColumnWidths[1]);

	column = new TableColumn(table, SWT.CENTER);
	column.setText("Type");
	column.setWidth(isWindows() ? windowsColumnWidths[2] : macColumnWidths[2]);

	column = new TableColumn(table, SWT.CENTER);
	column.setText("Channel name");
	column.setWidth(isWindows() ? windowsColumnWidths[3] : macColumnWidths[3]);

	column = new TableColumn(table, SWT.CENTER);
	column.setText("Visibility");
	column.setWidth(isWindows() ? windowsColumnWidths[4] : macColumnWidths[4]);
	table.setHeaderVisible(true);
	table.setLinesVisible(true);
	return tableViewer;
    }

    /**
     * Lays out a two-column grid with the table on the left and the button stack on the right,
     * wires the viewer, starts population, and adds the table listeners.
     */
    private void buildControls() {

	// PRIMARY PARENT
	Composite composite = new Composite(parent, SWT.NONE);
	GridLayout compositeGL = new GridLayout(2, false);
	compositeGL.marginHeight = 0;
	compositeGL.marginWidth = 0;
	GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
	composite.setLayout(compositeGL);
	composite.setLayoutData(compositeGD);

	// PRIMARY TABLE
	table = new Table(composite, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);

	// REORDERING BUTTONS
	Composite buttonComp = new Composite(composite, SWT.NONE);
	GridLayout buttonCompGL = new GridLayout(1, false);
	buttonCompGL.marginHeight = 0;
	buttonCompGL.marginWidth = 0;
	buttonCompGL.verticalSpacing = 0;
	GridData buttonCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
	buttonComp.setLayout(buttonCompGL);
	buttonComp.setLayoutData(buttonCompGD);

	topButton = new Button(buttonComp, SWT.PUSH);
	GridData topButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
	topButton.setLayoutData(topButtonGD);
	topButton.setImage(TOP_ICON);
	topButton.addSelectionListener(tableOrderingButtonListener);

	upButton = new Button(buttonComp, SWT.PUSH);
	GridData upButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
	upButton.setLayoutData(upButtonGD);
	upButton.setImage(UP_ICON);
	upButton.addSelectionListener(tableOrderingButtonListener);

	downButton = new Button(buttonComp, SWT.PUSH);
	// Only the down button grabs vertical space and sits at the bottom, so spare height opens a
	// gap between up and down, keeping top/up at the top and down/bottom at the bottom.
	GridData downButtonGD = new GridData(SWT.LEFT, SWT.BOTTOM, false, true);
	downButton.setLayoutData(downButtonGD);
	downButton.setImage(DOWN_ICON);
	downButton.addSelectionListener(tableOrderingButtonListener);

	bottomButton = new Button(buttonComp, SWT.PUSH);
	GridData bottomButtonGD = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
	bottomButton.setLayoutData(bottomButtonGD);
	bottomButton.setImage(BOTTOM_ICON);
	bottomButton.addSelectionListener(tableOrderingButtonListener);

	// WIRE THE TABLE PROPERLY
	channelTableViewer = buildAndLayoutTable(table);
	attachContentProvider(channelTableViewer);
	attachLabelProvider(channelTableViewer);
	attachCellEditors(channelTableViewer, table);

	// CREATE THE TABLE BY INTERROGATING THE FE MODULES
	createTable();

	// ADD TABLE LISTENERS
	// Listening for checkbox selection. Needed to activate and deactivate modules
	table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
	    // Only checkbox toggles reach this block; plain row clicks skip to the model sync and
	    // button update below.
	    if (event.detail == SWT.CHECK) {
		TableItem row = (TableItem) event.item;
		final AbstractFEModule element = (AbstractFEModule) row.getData();
		// Ignores events where the checkbox already matches the enabled flag, so the renumbering
		// runs once per real change.
		if ((element.getChannel().isEnabled() && row.getChecked())
			|| (!element.getChannel().isEnabled() && !row.getChecked())) {
		    return;
		}
		element.getChannel().setIsEnabled(row.getChecked());
		// Selecting the toggled row makes the buttons and module properties follow it.
		table.setSelection(row);
		boolean enabled = element.getChannel().isEnabled();
		boolean performAction = false;
		int index = 0;
		// Renumbering: rows before the toggled one record the last index in use, the toggled row
		// takes that plus one or -1, and later enabled rows shift by one. E.g. indices [1,2,-1,3],
		// enabling the third row gives [1,2,3,4]; disabling the second row of [1,2,-1,3] gives
		// [1,-1,-1,2].
		for (AbstractFEModule module : tableContent) {
		    if (module.equals(element)) {
			performAction = true;
			if (enabled) {
			    module.getChannel().setIndex(index + 1);
			} else {
			    module.getChannel().setIndex(-1);
			}
		    } else if (!performAction) {
			if (module.getChannel().getIndex() != -1) {
			    index = module.getChannel().getIndex();
			}
		    } else {
			if (enabled) {
			    if (module.getChannel().getIndex() != -1) {
				module.getChannel().setIndex(module.getChannel().getIndex() + 1);
			    }
			} else {
			    if (module.getChannel().getIndex() != -1) {
				module.getChannel().setIndex(module.getChannel().getIndex() - 1);
			    }
			}

		    }
		}
		// setInput recreates the rows, so check state and the gray background for disabled rows
		// must be reapplied afterwards.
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
	    // Runs for every selection event, so the model and button states track both toggles and
	    // plain selection.
	    instrument.setConfiguredModules(tableContent);
	    updateControls();
	    factoryTab.updateModuleProperties();
	});

	// TOOL TIP FOR CHANNEL KEY FACTORY SCREEN SETUP
	table.addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
	    // The tooltip shows the channel key only while the pointer is over the Channel name column
	    // (index 3) of a row, and is cleared elsewhere.
	    Point pt = new Point(event.x, event.y);
	    TableItem item = table.getItem(pt);
	    if (item == null) {
		table.setToolTipText(null);
		return;
	    }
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
	});
	updateControls();
    }

    /**
     * Starts a new interrogation thread on each call and returns at once; the table fills
     * asynchronously.
     */
    public void createTable() {
	(new FEInterrogationThread()).start();
    }

    /**
     * Expects a selected row: getItem(-1) throws, and updateControls keeps row 0 selected when
     * nothing else is.
     */
    public AbstractFEModule getSelectedModule() {
	return (AbstractFEModule) table.getItem(table.getSelectionIndex()).getData();
    }

    private boolean isWindows() {
	return RuntimeOptions.isWindows();
    }

    /**
     * Drops the user's edits by cloning the interrogation snapshot into a new tableContent, then
     * sorts and redraws on the UI thread.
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
	    // Sorting runs inside the asyncExec block, so the model briefly holds the unsorted clones
	    // until sortModules stores the sorted array again.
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
	    updateControls();
	    channelTableViewer.refresh();
	    factoryTab.finishPopulate();
	});
    }

    /**
     * Unless the page is virgin, repeated bubble passes move enabled rows ahead of disabled ones
     * and order enabled rows by ascending index, keeping disabled rows in their relative order.
     * E.g. [A(on,2), B(off), C(on,1)] becomes [A,C,B] after the first pass and [C,A,B] after the
     * second.
     */
    private void sortModules() {
	if (!factoryTab.getFactoryPage().isVirgin()) {
	    for (int i = 0; i < this.tableContent.length - 1; i++) {
		for (int j = 1; j < this.tableContent.length; j++) {
		    if (this.tableContent[j].getChannel().isEnabled()) {
			if (!this.tableContent[j - 1].getChannel().isEnabled()
				|| this.tableContent[j].getChannel().getIndex() < this.tableContent[j - 1].getChannel()
					.getIndex()) {
			    AbstractFEModule placeHolder = this.tableContent[j];
			    this.tableContent[j] = this.tableContent[j - 1];
			    this.tableContent[j - 1] = placeHolder;
			}
		    }
		}
	    }
	}
	// This pass gives a row whose channel is UNKNOWN the module's default channel for the firmware
	// type and version.
	for (int i = 0; i < this.tableContent.length - 1; i++) {
	    if (this.tableContent[i].getChannel().getChannel().equals(L2ChannelKeyEnum.UNKNOWN)) {
		// Enabled flag and index are read before setChannel, because the new channel object would
		// not carry them.
		Boolean isEnabled = this.tableContent[i].getChannel().isEnabled();
		Integer index = this.tableContent[i].getChannel().getIndex();
		this.tableContent[i].setChannel(new L2FactoryChannel(this.tableContent[i]
			.getDefaultModuleChannel(this.instrument.getDescription().getFirmwareType(),
				this.instrument.getDescription().getFirmwareVersion())
			.getKey()));
		this.tableContent[i].getChannel().setIsEnabled(isEnabled);
		this.tableContent[i].getChannel().setIndex(index);
	    }
	}
	this.instrument.setConfiguredModules(tableContent);
    }

    /**
     * With no selection, row 0 is selected first. Up/top are enabled only below the first row, and
     * down/bottom only above the last; e.g. 5 rows with row 4 selected enable up/top and disable
     * down/bottom, and an empty table disables all four.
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
     * Reloads from the model, sorts and redraws synchronously, so it must be called on the UI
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
    }

    /**
     * Moves the selected row within tableContent; indices are swapped only when both the moved row
     * and the row it passes are enabled, so the numbering keeps following the enabled order.
     */
    public class TableOrderingButtonListener extends SelectionAdapter {
	@Override
	public void widgetSelected(SelectionEvent e) {
	    TableItem row = table.getItem(table.getSelectionIndex());
	    AbstractFEModule element = (AbstractFEModule) row.getData();
	    int selectionIndex = table.indexOf(row);
	    // Up: the neighbour is copied down one slot and the element placed above it. E.g.
	    // neighbour index 3 and element index 4, both enabled, become element 3 and neighbour 4.
	    if (e.widget.equals(upButton)) {
		for (int i = 0; i < tableContent.length; i++) {
		    if (tableContent[i].equals(element)) {
			System.arraycopy(tableContent, i - 1, tableContent, i, 1);
			tableContent[i - 1] = element;
			if (element.getChannel().isEnabled() && tableContent[i].getChannel().isEnabled()) {
			    tableContent[i].getChannel().setIndex(tableContent[i].getChannel().getIndex() + 1);
			    tableContent[i - 1].getChannel()
				    .setIndex(tableContent[i - 1].getChannel().getIndex() - 1);
			}
			break;
		    }
		}
	    } else if (e.widget.equals(topButton)) {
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
			    tableContent[i + 1].getChannel()
				    .setIndex(tableContent[i + 1].getChannel().getIndex() + 1);
			}
			break;
		    }
		}
	    } else if (e.widget.equals(bottomButton)) {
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
	    // Rows are rebuilt from the reordered array, then check state and background are
	    // reapplied.
	    channelTableViewer.setInput(tableContent);
	    for (int i = 0; i < tableContent.length; i++) {
		row = channelTableViewer.getTable().getItem(i);
		AbstractFEModule data = (AbstractFEModule) row.getData();
		row.setChecked(data.getChannel().isEnabled());
		row.setBackground(data.getChannel().isEnabled() ? null : GRAY);
		channelTableViewer.refresh(data);
	    }
	    updateControls();
	    factoryTab.getFactoryPage().checkDirtyStatus();
	    factoryTab.updateLoggerType();
	}
    }

    /**
     * Runs off the UI thread; all widget access goes through asyncExec blocks that first check
     * whether the table is disposed.
     */
    public class FEInterrogationThread extends Thread {

	/** Logger for the class */
	private final Logger LOG = Logger.getLogger(FEInterrogationThread.class);
	/**
	 * Read inside the asyncExec progress message when the block runs, so it may already hold a
	 * newer address than the one polled.
	 */
	Integer moduleAddress;
	List<AbstractFEModule> moduleList;

	@Override
	public void run() {
	    // If modules were already set up, the stored configuration is shown as is, with no
	    // polling.
	    if (instrument.hasSetupHWModules()) {
		tableContent = instrument.getConfiguredModules();
		Display.getDefault().asyncExec(() -> {
		    if (table.isDisposed()) {
			return;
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
		    updateControls();
		    channelTableViewer.refresh();
		    factoryTab.finishPopulate();
		});
		return;
	    }
	    // Polls every 200 ms while the instrument interrogates, redrawing progress each time, and
	    // stops early if the table is disposed.
	    while (instrument.isInterrogatingFEModules()) {
		if (table.isDisposed()) {
		    break;
		}
		moduleAddress = instrument.getCurrentInterrogationAddress();
		moduleList = instrument.getChannelModuleList();
		setupTable(moduleList, true);
		try {
		    Thread.sleep(200l);
		} catch (InterruptedException e) {
		    LOG.error(e.getMessage());
		}
	    }
	    // A last pass with isInterrogating false redraws without the progress message.
	    moduleList = instrument.getChannelModuleList();
	    setupTable(moduleList, false);
	    instrument.syncSalesforceInfoWithInterrogatedModules();
	    tableContent = instrument.getConfiguredModules();
	    // Clones of the final configuration become the interrogated snapshot that revertTable
	    // restores from.
	    AbstractFEModule[] hwModules = new AbstractFEModule[tableContent.length];
	    for (int i = 0; i < hwModules.length; i++) {
		hwModules[i] = (AbstractFEModule) tableContent[i].clone();
		if (!hwModules[i].equals(tableContent[i])) {
		    LOG.error("HOW DOES IT NOT EQUAL");
		}
	    }
	    instrument.setInterrogatedModules(hwModules);
	    // Indices are assigned only after the snapshot is taken, so the snapshot keeps the indices
	    // the modules had before this numbering.
	    setupIndex();
	    instrument.setConfiguredModules(tableContent);
	    // Re-read so tableContent is whatever the model now holds after setConfiguredModules.
	    tableContent = instrument.getConfiguredModules();
	    Display.getDefault().asyncExec(() -> {
		if (table.isDisposed()) {
		    return;
		}
		// Only finishPopulate runs here; the rows were drawn by the final setupTable call.
		factoryTab.finishPopulate();
	    });
	    moduleList = null;
	}

	/**
	 * Enabled rows get their 1-based array position and disabled rows keep their index; e.g. [on,
	 * off, on] get 1, unchanged, 3.
	 */
	private void setupIndex() {
	    for (int i = 0; i < tableContent.length; i++) {
		if (tableContent[i].getChannel().isEnabled()) {
		    tableContent[i].getChannel().setIndex((i + 1));
		}
	    }
	}

	/**
	 * Clones the module list into a new tableContent only when there is none or the count changed,
	 * so later polls with the same count keep the existing rows. A null list gives an empty array.
	 * The sort runs on this thread and the redraw on the UI thread.
	 */
	private void setupTable(List<AbstractFEModule> modules, boolean isInterrogating) {
	    if (modules != null) {
		if (tableContent == null || tableContent.length != modules.size()) {
		    tableContent = new AbstractFEModule[modules.size()];
		    for (int i = 0; i < modules.size(); i++) {
			tableContent[i] = (AbstractFEModule) modules.get(i).clone();
		    }

		}
	    } else {
		tableContent = new AbstractFEModule[0];
	    }
	    sortModules();
	    Display.getDefault().asyncExec(() -> {
		// No redraw while logging is enabled on the page, or after the table is gone.
		if (table.isDisposed() || factoryTab.getFactoryPage().isLoggingEnabled()) {
		    return;
		}
		if (isInterrogating) {
		    factoryTab.getFactoryPage().messageLabel.setText("Interrogating FE..." + moduleAddress);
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
}
