package com.jalrivio.ruskin.ui.table;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Wrapper for a checked tableViewer, for showing and selecting rows of a table. Handles columns
 * declaration and row item updates
 */
public abstract class SelectionTable {

    private RBRTable selectionTable;

    private RBRTableViewer selectionViewer;

    private SelectionState selectionState;

    private TableColumn selectionColumn;

    private static final int MAX_NUM_VIEWABLE_ITEMS = 10;

    /**
     * Updates the selection state and icon when an item is selected
     */
    public class ItemSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            selectionState = SelectionState.getState(getTableSelections());

            updateStateIcon();
        }
    }

    /**
     * Select all if none are selected, or none otherwise
     */
    public class ToggleSelectionListener extends SelectionAdapter {

        protected ToggleSelectionListener() {
            super();
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            // From NONE the toggle checks every item, and from SOME or ALL it unchecks every item.
            boolean selectNone = selectionState.isNoneSelected();
            setAllChecked(selectNone);

            // Force notification of the table's selection listeners.
            selectionTable.notifyListeners(SWT.Selection, new Event());
        }
    }

    /**
     * Constructor
     * 
     * @param parent the parent composite
     * @param input the elements to send to the viewer
     */
    protected SelectionTable(Composite parent, Object[] input) {
        // The table must exist before addColumns runs, and the viewer is created after the
        // columns, so this order is required.
        selectionTable = createSelectionTable(parent);
        addColumns();
        selectionViewer = createSelectionViewer(selectionTable, input);

        // The state is computed only after the viewer has supplied the initial items, so starting
        // check marks are reflected.
        selectionState = SelectionState.getState(getTableSelections());
        updateStateIcon();
    }

    /**
     * Add columns information to the table
     */
    protected abstract void addColumns();

    /**
     * Adjust to the current display dpi
     * 
     * @param table the {@link RBRTable} to adjust
     */
    private void adjustHeightToDPI(RBRTable table) {
        GridData gd = new GridData();
        int tableHeight = table.getItemHeight();

        // The hint is always ten rows tall, whatever number of items the table holds.
        gd.heightHint = tableHeight * MAX_NUM_VIEWABLE_ITEMS;
        table.setLayoutData(gd);
    }

    /**
     * Creates the {@link RBRTable} with default columns, scroll functionality, default listeners
     * and layout
     * 
     * @param parent the parent composite
     * @return the created {@link RBRTable}
     */
    private RBRTable createSelectionTable(Composite parent) {
        RBRTable table = new RBRTable(
                parent, SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);

        // This empty-titled first column holds the check boxes, and its header shows the state
        // icon and acts as the toggle.
        table.addColumn("", ScreenUtils.getWidgetScaling(28, 0)); //$NON-NLS-1$

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        adjustHeightToDPI(table);

        // Column 0 is the check column added just above, because addColumns runs only after this
        // method returns.
        selectionColumn = table.getColumn(0);

        table.addSelectionListener(getItemSelectionListener());
        selectionColumn.addSelectionListener(getToggleSelectionListener());

        table.setBackground(Colours.WHITE);

        return table;
    }

    /**
     * Creates a {@link RBRTableViewer}, sets input data and connects the viewer to the table
     * 
     * @param table the table to update
     * @param input the items to show
     * @return the {@link RBRTableViewer} object created
     */
    protected abstract RBRTableViewer createSelectionViewer(RBRTable table, Object[] input);

    protected SelectionAdapter getItemSelectionListener() {
        return new ItemSelectionListener();
    }

    /**
     * Get the number of items selected
     * 
     * @return the number of checked items
     */
    public long getNumberOfItemsSelected() {
        return Arrays.stream(selectionTable.getItems()).filter(TableItem::getChecked).count();
    }

    public RBRTable getTable() {
        return selectionTable;
    }

    public List<TableItem> getTableItems() {
        return new ArrayList<>(Arrays.asList(selectionTable.getItems()));
    }

    /**
     * Get the selected items of the table
     * 
     * @return a {@link List} of {@link TableItem} objects that are checked
     */
    public List<TableItem> getSelectedTableItems() {
        return Arrays.stream(selectionTable.getItems())
                .filter(TableItem::getChecked)
                .collect(Collectors.toList());
    }

    /**
     * Get the checked state of every table item
     * 
     * @return an array of booleans
     */
    public boolean[] getTableSelections() {
        TableItem[] items = selectionTable.getItems();
        boolean[] channelSelections = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            channelSelections[i] = items[i].getChecked();
        }

        return channelSelections;
    }

    public RBRTableViewer getViewer() {
        return selectionViewer;
    }

    public boolean isAllItemsSelected() {
        return selectionState.isAllSelected();
    }

    /**
     * Updates the selection state, icon and repaints the table
     */
    public void refresh() {
        selectionState = SelectionState.getState(getTableSelections());
        updateStateIcon();

        selectionViewer.refresh();
        selectionTable.redraw();
    }

    /**
     * Sets all items checked or unchecked
     * 
     * @param state the state to set the items to
     */
    public void setAllChecked(boolean state) {
        for (TableItem item : selectionTable.getItems()) {
            // Rows without data are left untouched.
            if (item.getData() != null && item.getChecked() != state) {
                item.setChecked(state);
            }
        }
        // The state is forced to ALL or NONE even when some data-less rows kept a different check
        // mark, and the icon is not updated here.
        selectionState = state ? SelectionState.ALL : SelectionState.NONE;
    }

    /**
     * Sets whether or not this component will handle the user's actions and mouse clicks. Being
     * disabled also makes its color be changed to gray.
     * 
     * @param enabled - true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        if (!WidgetUtilities.isAccessible(selectionTable)) {
            return;
        }

        selectionTable.setEnabled(enabled);
    }

    /**
     * Sets the selected state of occurrences in this selection table, ordered as they are
     * 
     * @param selections - array of state of each table item. This array must be of size equals to
     *            the current number of items in this table.
     * @throws IllegalArgumentException if the input array size is wrong.
     */
    public void setTableSelections(boolean[] selections) {
        TableItem[] items = selectionTable.getItems();

        // A length mismatch is rejected before any item changes, so the Math.min bound below never
        // cuts the loop short.
        if (items.length != selections.length) {
            throw new IllegalArgumentException(
                    String.format(
                            "Incorrect input array size. Expected: %d\tActual: %d", //$NON-NLS-1$
                            items.length,
                            selections.length));
        }

        for (int i = 0; i < Math.min(items.length, selections.length); i++) {
            TableItem item = items[i];
            // Rows without data keep their current check state, and neither selectionState nor the
            // icon is updated, so callers call refresh afterwards.
            if (item.getData() != null) {
                item.setChecked(selections[i]);
            }
        }
    }

    /**
     * Listener called when clicking the column with the {@link SelectionState} icon. If none are
     * selected, it select all, or deselect all otherwise
     * 
     * @return the toggle {@link SelectionListener}
     */
    protected SelectionListener getToggleSelectionListener() {
        return new ToggleSelectionListener();
    }

    /**
     * Cancels a check event on a table row and restores the row's previous checked state.
     * 
     * @param event the check event
     */
    protected void preventTableSelection(SelectionEvent event) {
        // Only handle check events.
        if (event.detail != SWT.CHECK) {
            return;
        }
        // Lock table so temporary selection is not shown.
        event.detail = SWT.NONE;
        event.doit = false;
        try {
            // Redraw is suspended so the reverted check mark never flickers on screen, and finally
            // always restores it even if the cast fails.
            this.getTable().setRedraw(false);
            // Restore row checked state.
            TableItem tableItem = (TableItem) event.item;
            // SWT has already toggled the box, so inverting it restores the state the row had
            // before the click.
            tableItem.setChecked(!tableItem.getChecked());
        } finally {
            // Unlock table.
            this.getTable().setRedraw(true);
        }
    }

    /**
     * Check if any of the table items have images
     * 
     * @return true if there is at least one item with an image
     */
    private boolean hasTableImages() {
        // This scans every cell of every row, so the cost grows with rows times columns on each
        // state update.
        return getTableItems().stream().anyMatch(item -> {
            return IntStream.range(0, getTable().getColumnCount())
                    .mapToObj(column -> item.getImage(column))
                    .anyMatch(Objects::nonNull);
        });
    }

    /**
     * Updates the {@link SelectionState} icon
     */
    private void updateStateIcon() {
        if (RuntimeOptions.isMac()) {
            // No icon is set on Mac.
            return;
        }

        // The header icon is left unchanged while any row shows an image.
        if (hasTableImages()) {
            return;
        }
        selectionColumn.setImage(selectionState.getImage());
    }

}
