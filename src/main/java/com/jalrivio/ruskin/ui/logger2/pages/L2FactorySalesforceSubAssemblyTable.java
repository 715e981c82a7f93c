/*
 * Shows and edits the sub-assembly list (part, revision, serial) held in the Salesforce
 * description of an `L2FactoryModel`, as a three-column JFace table with a right-click menu. On
 * construction it reads the model's list into an array of `EditableTableItem` rows, which becomes
 * the viewer input. If the list is empty, that array holds a single placeholder row. Each cell
 * edit writes into the row object, then rebuilds the whole `SFPCBA` list from every visible row
 * and hands it back to the model. The menu inserts placeholder rows and removes the selected row,
 * and removal stays disabled while only one row is shown.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Factory salesforce sub-assemblies table. All sub-assemblies are displayed to the user in table. Provides functionality
 * of adding new rows and removing them.
 */
public class L2FactorySalesforceSubAssemblyTable {
    /**
     * Composite the table is created on; it is used only by `buildControls`.
     */
    private final Composite parent;

    private Table table;

    private TableViewer subAssembliesTableViewer;

    /**
     * Replaced by a fresh `LinkedList` on every cell edit, and that new list is passed to the
     * model.
     */
    private List<SFPCBA> subAssemblies;

    /**
     * Viewer input. The content provider returns this array as is, so it must hold only
     * `EditableTableItem` instances.
     */
    private Object[] tableContent;
    
    /**
     * Pixel widths of the Part, Rev and Serial columns in that order. They sum to 80 + 50 + 80 =
     * 210, which matches the table's width hint.
     */
    private final Integer[] columnWidths = new Integer[] {80, 50, 80};

    /**
     * Column property keys. Their order in `setColumnProperties` ties each key to column index 0,
     * 1 or 2 and to the cell editor at that index.
     */
    private static final String PART_PROPERTY = "Part";

    private static final String REV_PROPERTY = "Rev";

    private static final String SERIAL_PROPERTY = "Serial";

    /**
     * Mutable row object behind each table item. Cell edits write its fields directly, and the
     * label provider reads them back for display.
     */
    private static class EditableTableItem {
        private String partNumber;

        private String revision;

        private String serialNumber;

        public EditableTableItem(String partNumber, String revision, String serialNumber) {
            this.partNumber  = partNumber;
            this.revision    = revision;
            this.serialNumber = serialNumber;
        }
    }

    private IAction removeRowAction;

    /**
     * Text shown in an empty Part cell. `getValue` turns it into "" before editing, and `modify`
     * turns an entered "" back into it; the Rev and Serial defaults below work the same way.
     */
    private static final String PART_TEXT_DEFAULT = "<part>";

    private static final String REVISION_TEXT_DEFAULT = "<rev>";

    private static final String SERIAL_TEXT_DEFAULT = "<serial>";

    /**
     * Model whose Salesforce description supplies the initial rows and receives the rebuilt list
     * after each cell edit.
     */
    private final L2FactoryModel instrument;

    /**
     * Creates a table on provided parent.
     * 
     * @param parent Parent on which table will be displayed.
     * @param instrument Instrument, description of which will be changed through table.
     */
    public L2FactorySalesforceSubAssemblyTable(final Composite parent, final L2FactoryModel instrument) {
        this.instrument = instrument;
        this.parent = parent;

        buildControls();
    }

    /**
     * Makes every cell editable with a text editor and keeps the model's list in step with the
     * table after each edit.
     */
    private void attachCellEditors(final TableViewer viewer, final Composite parent) {
        viewer.setCellModifier(new ICellModifier() {
            public boolean canModify(final Object element, final String property) {
                return true;
            }

            // Hides the placeholder so the editor opens empty. For example, a new row's Part cell
            // shows "<part>" but opens as a blank text field.
            public Object getValue(final Object element, final String property) {
                if (PART_PROPERTY.equals(property)) {
                    if (((EditableTableItem) element).partNumber.equals(PART_TEXT_DEFAULT)) {
                        return "";
                    } else {
                        return ((EditableTableItem) element).partNumber;
                    }
                } else if (REV_PROPERTY.equals(property)) {
                    if (((EditableTableItem) element).revision.equals(REVISION_TEXT_DEFAULT)) {
                        return "";
                    } else {
                        return ((EditableTableItem) element).revision;
                    }
                } else {
                    // Any property other than Part or Rev is treated as Serial.
                    if (((EditableTableItem) element).serialNumber.equals(SERIAL_TEXT_DEFAULT)) {
                        return "";
                    } else {
                        return ((EditableTableItem) element).serialNumber;
                    }
                }
            }

            // JFace passes the `TableItem` here, not the row object, so the row is unwrapped
            // through `getData`.
            public void modify(final Object element, final String property, Object value) {
                final TableItem tableItem       = (TableItem) element;
                EditableTableItem data          = (EditableTableItem) tableItem.getData();

                if (PART_PROPERTY.equals(property)) {
                    // Clearing a cell stores the placeholder again, so the cell shows "<part>"
                    // instead of going blank.
                    if (value.equals("")) {
                        value = PART_TEXT_DEFAULT;
                    }
                    data.partNumber = value.toString();
                } else if (REV_PROPERTY.equals(property)) {
                    if (value.equals("")) {
                        value = REVISION_TEXT_DEFAULT;
                    }
                    data.revision = value.toString();
                } else {
                    if (value.equals("")) {
                        value = SERIAL_TEXT_DEFAULT;
                    }
                    data.serialNumber = value.toString();
                }

                // Rebuilds the list from all rows in table order instead of patching one entry.
                // This means rows inserted from the menu since the last edit are included too.
                final TableItem[] rows = table.getItems();

                subAssemblies = new LinkedList<>();
                for (final TableItem row : rows) {
                    data = (EditableTableItem) row.getData();
                    subAssemblies.add(new SFPCBA(data.partNumber, data.revision, data.serialNumber));
                    // Refreshes each row so the edited value replaces the old label.
                    viewer.refresh(data);
                }

                instrument.getSFDescription().setSubassemlies(subAssemblies);
            }

        });

        // One text editor per column; the array index matches the column property order.
        viewer.setCellEditors(new CellEditor[] {new TextCellEditor(parent), new TextCellEditor(parent),
                new TextCellEditor(parent)});
        viewer.setColumnProperties(new String[] {PART_PROPERTY, REV_PROPERTY, SERIAL_PROPERTY});
    }

    /**
     * Treats the viewer input as the element array itself; an input that is not an `Object[]`
     * would fail the cast in `getElements`.
     */
    private void attachContentProvider(final TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {
            public void dispose() {
            }

            public Object[] getElements(final Object inputElement) {
                return (Object[]) inputElement;
            }

            public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            }
        });
    }

    private void attachLabelProvider(final TableViewer viewer) {
        viewer.setLabelProvider(new ITableLabelProvider() {
            public void addListener(final ILabelProviderListener listener) {
            }

            public void dispose() {
            }

            public Image getColumnImage(final Object element, final int columnIndex) {
                return null;
            }

            // Maps column index 0, 1 and 2 to part, revision and serial, matching the column order
            // built in `buildAndLayoutTable`.
            public String getColumnText(final Object element, final int columnIndex) {
                switch (columnIndex) {
                case 0:
                    return ((EditableTableItem) element).partNumber;
                case 1:
                    return ((EditableTableItem) element).revision;
                case 2:
                    return ((EditableTableItem) element).serialNumber;
                default:
                    return "Invalid column: " + columnIndex;
                }
            }

            // No property change triggers a relabel; `modify` refreshes rows explicitly instead.
            public boolean isLabelProperty(final Object element, final String property) {
                return false;
            }

            public void removeListener(final ILabelProviderListener lpl) {
            }
        });
    }

    /**
     * Wraps the given table in a viewer and sizes it to 210 x 100 pixels with three centred,
     * titled columns.
     */
    private TableViewer buildAndLayoutTable(final Table table) {
        // create the table viewer
        final TableViewer tableViewer = new TableViewer(table);
 
        // set the layout:        
        final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        tableGD.minimumWidth = 210;
        tableGD.widthHint = 210;
        tableGD.heightHint = 100;
        table.setLayoutData(tableGD);

        // create columns and set their widths
        final TableColumn nameColumn = new TableColumn(table, SWT.CENTER);
        nameColumn.setText("Part");
        nameColumn.setWidth(columnWidths[0]);
        final TableColumn valColumn = new TableColumn(table, SWT.CENTER);
        valColumn.setText("Rev");
        valColumn.setWidth(columnWidths[1]);
        final TableColumn serColumn = new TableColumn(table, SWT.CENTER);
        serColumn.setText("Serial");
        serColumn.setWidth(columnWidths[2]);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        return tableViewer;
    }

    /**
     * Providers and editors are attached before `setInput`, and `getCurrentSubAssemblyInfo` must
     * fill `tableContent` before `setInput` reads it.
     */
    private void buildControls() {
        // Create table...
        table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
        subAssembliesTableViewer = buildAndLayoutTable(table);

        attachContentProvider(subAssembliesTableViewer);
        attachLabelProvider(subAssembliesTableViewer);
        // Cell editors are created on the table itself rather than on the outer composite.
        attachCellEditors(subAssembliesTableViewer, table);

        getCurrentSubAssemblyInfo();
        subAssembliesTableViewer.setInput(tableContent);
        
        final MenuManager popupMenu = new MenuManager();        
        final IAction newRowAction = new NewRowAction();
        popupMenu.add(newRowAction);

        removeRowAction = new RemoveRowAction();
        // Removal starts enabled only with more than one row. An empty model gives one placeholder
        // row, so the action starts disabled in that case.
        removeRowAction.setEnabled(table.getItems().length > 1);
        popupMenu.add(removeRowAction);

        final Menu menu = popupMenu.createContextMenu(table);
        table.setMenu(menu);
    }

    /**
     * Appends a placeholder row to the viewer. The model's list only includes it after the next
     * cell edit, when `modify` rebuilds the list from all rows.
     */
    private class NewRowAction extends Action {
        public NewRowAction() {
            super("Insert New Row");
        }

        @Override
        public void run() {
            final EditableTableItem newItem = new EditableTableItem("<part>", "<rev>", "<serial>");

            subAssembliesTableViewer.add(newItem);

            // Going from 1 row to 2 turns removal back on.
            if (table.getItems().length > 1) {
                removeRowAction.setEnabled(true);
            }
        }
    }

    /**
     * Removes the first selected row from the viewer and disables itself once one row is left.
     */
    private class RemoveRowAction extends Action {
        public RemoveRowAction() {
            super("Remove Row");
        }

        @Override
        public void run() {
            final TableItem[] selectedRows = table.getSelection();
            // With nothing selected the action does nothing.
            if (selectedRows != null && selectedRows.length > 0) {
                final TableItem selection   = table.getSelection()[0];
                final EditableTableItem data = (EditableTableItem) selection.getData();
                subAssembliesTableViewer.remove(data);
                if (table.getItems().length < 2) {
                    removeRowAction.setEnabled(false);
                }
            }
        }
    }

    /**
     * Loads the model's list into `tableContent`; an empty list yields one placeholder row, so
     * there is always a row to edit.
     */
    private void getCurrentSubAssemblyInfo() {
        subAssemblies = instrument.getSFDescription().getSubassemlies();

        if (subAssemblies.isEmpty()) {
            tableContent = new Object[] {new EditableTableItem(PART_TEXT_DEFAULT, REVISION_TEXT_DEFAULT,
                    SERIAL_TEXT_DEFAULT)};
        } else {
            // One row per `SFPCBA`, in the list's iteration order.
            tableContent = new Object[subAssemblies.size()];

            int i = 0;
            for (final SFPCBA subAssembly : subAssemblies) {
                // A null part or revision becomes "" rather than the placeholder; the serial
                // number is passed through as is.
                tableContent[i++] = new EditableTableItem(
                        subAssembly.getPartNumber() != null ? subAssembly.getPartNumber() : "",
                        subAssembly.getRevision() != null ? subAssembly.getRevision() : "", subAssembly
                                .getSerialNumber());
            }
        }
    }
}
