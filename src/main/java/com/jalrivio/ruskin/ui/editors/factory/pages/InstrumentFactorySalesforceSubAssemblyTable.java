/*
 * Shows the instrument's sub-assemblies as an editable three-column SWT table of part, revision
 * and serial, and writes edits back to the model. The constructor builds the table and attaches
 * the content, label and cell-modifier providers. It then loads the model's list into an Object[]
 * of EditableTableItem rows, which becomes the viewer input. A context menu adds placeholder rows
 * or removes the selected one, and removal is disabled while fewer than two rows exist. Each cell
 * edit rebuilds the whole SFPCBA list from the table rows in display order and stores it on
 * instrument.sfDescription, so the table rows, not tableContent, hold the current state.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.ui.core.factory.ClientFactoryModel;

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
 * Sub-assemblies table
 *
 */
public class InstrumentFactorySalesforceSubAssemblyTable {

       /**
        * Column property keys that also serve as the column header texts and as the property names
        * the cell modifier compares, so renaming one changes both.
        */
       private static final String PART_PROPERTY = "Part";
       private static final String REV_PROPERTY = "Rev";
       private static final String SERIAL_PROPERTY = "Serial";

       /**
        * Mutable row object held as each TableItem's data; the cell modifier edits its fields in
        * place, and every field is copied into an SFPCBA when the model list is rebuilt.
        */
       private static class EditableTableItem {
              public EditableTableItem(String partNumber, String revision, String serialNumber) {
                  this.partNumber = partNumber;
                  this.revision = revision;
                  this.serialNumber = serialNumber;
              }
              public String partNumber;
              public String revision;
              public String serialNumber;
       }

       private final Composite parent;
       private TableViewer subAssembliesTableViewer;

       private class NewRowAction extends Action {
              public NewRowAction() {
                     super("Insert New Row");
              }

              @Override
              public void run() {
                     // New rows start with the same placeholder texts as the single row shown when
                     // the model has no list; they reach the model only once some cell is edited.
                     EditableTableItem newItem = new EditableTableItem("part", "rev", "serial");
                     subAssembliesTableViewer.add(newItem);
                     // Re-enables removal once a second row exists, e.g. one row plus the new one
                     // gives two.
                     if (table.getItems().length > 1) {
                            removeRowAction.setEnabled(true);
                     }
              }
       }

       private class RemoveRowAction extends Action {
              public RemoveRowAction() {
                     super("Remove Row");
              }

              @Override
              public void run() {
                     // Only the first selected row is removed; with nothing selected the action
                     // does nothing.
                     TableItem[] selectedRows = table.getSelection();
                     if (selectedRows!=null && selectedRows.length>0) {
                            TableItem selection = table.getSelection()[0];
                            EditableTableItem data = (EditableTableItem) selection.getData();
                            subAssembliesTableViewer.remove(data);
                            // Disables removal when one row or none is left: two rows minus one
                            // leaves one, and the action turns off.
                            if (table.getItems().length < 2) {
                                   removeRowAction.setEnabled(false);
                            }
                     }
              }
       }

       // Table configuration
       private final Integer[] columnWidths = new Integer[] { 80, 40, 80 };

       /**
        * Kept as a field so both actions can toggle its enabled state as the row count crosses
        * two.
        */
       private IAction removeRowAction;
       private Table table;

       // External objects
       private final ClientFactoryModel instrument;

       // Table data
       private List<SFPCBA> subAssemblies;
       /**
        * Initial viewer input only, built once by getCurrentSubAssemblyInfo; later adds, removals
        * and edits change the table rows and not this array.
        */
       private Object[] tableContent;


       /**
        * All controls are built here, so instrument.sfDescription must already hold its
        * sub-assembly list, or null, when this is called.
        */
       public InstrumentFactorySalesforceSubAssemblyTable(Composite parent, ClientFactoryModel instrument) {
              // Store the reference to the instrument object
              this.instrument = instrument;
              this.parent = parent;

              buildControls();
       }

       /**
        * Create the cell modifier to handle updates to the table
        * @param viewer
        */
       private void attachCellEditors(final TableViewer viewer, Composite parent) {
              // canModify returns true for every cell, so all three columns are editable as text.
              viewer.setCellModifier(new ICellModifier() {
                     public boolean canModify(Object element, String property) {
                            return true;
                     }

                     public Object getValue(Object element, String property) {
                            // Any property other than Part or Rev is treated as Serial.
                            if (PART_PROPERTY.equals(property))
                                   return ((EditableTableItem) element).partNumber;
                            else if (REV_PROPERTY.equals(property))
                                   return ((EditableTableItem) element).revision;
                            else
                                   return ((EditableTableItem) element).serialNumber;
                     }

                     public void modify(Object element, String property, Object value) {
                            // JFace passes the TableItem here rather than the row object it passes
                            // to getValue, so the row object is taken from the item's data.
                            TableItem tableItem = (TableItem) element;
                            EditableTableItem data = (EditableTableItem) tableItem.getData();
                            // Every edited value passes through
                            // StringUtilities.toRuskinFormattedString before it is stored,
                            // whichever column was edited.
                            String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());
                            if (PART_PROPERTY.equals(property))
                                   data.partNumber = formattedValue;
                            else if (REV_PROPERTY.equals(property))
                                   data.revision = formattedValue;
                            else
                                   data.serialNumber = formattedValue;

                            // Redraws the edited row from the updated object; isLabelProperty
                            // returns false, so this explicit refresh is what makes the change
                            // visible.
                            viewer.refresh(data);

                            // When we modify the content, then re-load it into the internal list
                            TableItem[] rows = table.getItems();
                            // Builds a fresh list from all rows in table order instead of patching
                            // one entry, so rows added or removed through the menu reach the model
                            // here as well.
                            subAssemblies = new LinkedList<SFPCBA>();
                            for (TableItem row : rows) {
                                   data = (EditableTableItem) row.getData();
                                   subAssemblies.add(new SFPCBA(data.partNumber, data.revision, data.serialNumber));
                            }

                            // Store the modified sub assemblies list
                            instrument.sfDescription.setSubassemlies(subAssemblies);
                     }
              });

              // Editor order must match the column properties set below: index 0 Part, 1 Rev, 2
              // Serial.
              CellEditor[] cellEditors = new CellEditor[3];
              cellEditors[0] = new TextCellEditor(parent);
              cellEditors[1] = new TextCellEditor(parent);
              cellEditors[2] = new TextCellEditor(parent);
              viewer.setCellEditors(cellEditors);

              String[] columnNames = new String[] {PART_PROPERTY, REV_PROPERTY, SERIAL_PROPERTY};
              viewer.setColumnProperties(columnNames);
       }

       private void attachContentProvider(TableViewer viewer) {
              // Create the content provider to get/set actual data
              viewer.setContentProvider(new IStructuredContentProvider() {
                     public void dispose() {
                     }

                     public Object[] getElements(Object inputElement) {
                            // The viewer input must be an Object[]; its elements are used directly
                            // as the rows.
                            return (Object[]) inputElement;
                     }

                     public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                     }
              });
       }

       /**
        * Plugin in the label provider to describe the columns of the table
        * @param viewer
        */
       private void attachLabelProvider(TableViewer viewer) {
              viewer.setLabelProvider(new ITableLabelProvider() {

                     public void addListener(ILabelProviderListener listener) {
                     }

                     public void dispose() {
                     }

                     public Image getColumnImage(Object element, int columnIndex) {
                            return null;
                     }

                     public String getColumnText(Object element, int columnIndex) {
                            // Column index follows the same order as the column properties: 0
                            // part, 1 revision, 2 serial.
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

                     public boolean isLabelProperty(Object element, String property) {
                            return false;
                     }

                     public void removeListener(ILabelProviderListener listener) {

                     }
              });
       }

       /**
        * Create the TableViewer 
        */
       private TableViewer buildAndLayoutTable(Table table) {
              TableViewer tableViewer = new TableViewer(table);

              // Fixed size hints of 200 by 100 pixels, with a 200-pixel minimum width; the table
              // does not grab extra space.
              GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
              tableGD.minimumWidth = 200;
              tableGD.widthHint = 200;
              tableGD.heightHint = 100;

              table.setLayoutData(tableGD);

              // 1st column with part number
              TableColumn nameColumn = new TableColumn(table, SWT.CENTER);
              // Header texts reuse the property keys; widths come from columnWidths, i.e. 80, 40
              // and 80 pixels.
              nameColumn.setText(PART_PROPERTY);
              nameColumn.setWidth(columnWidths[0]);

              // 2nd column with revision
              TableColumn valColumn = new TableColumn(table, SWT.CENTER);
              valColumn.setText(REV_PROPERTY);
              valColumn.setWidth(columnWidths[1]);

              // 3rd column with serial number
              TableColumn serColumn = new TableColumn(table, SWT.CENTER);
              serColumn.setText(SERIAL_PROPERTY);
              serColumn.setWidth(columnWidths[2]);


              // turn on the header and the lines
              table.setHeaderVisible(true);
              table.setLinesVisible(true);
              return tableViewer;

       }

	/**
	 * Create the control in the provided Composite
	 */
       private void buildControls() {
              // FULL_SELECTION lets a click anywhere in a row select it, and the remove action
              // reads that selection.
              table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
              subAssembliesTableViewer = buildAndLayoutTable(table);

              // Plug in viewer elements
              attachContentProvider(subAssembliesTableViewer);
              attachLabelProvider(subAssembliesTableViewer);
              // The cell editors are parented on the table itself.
              attachCellEditors(subAssembliesTableViewer, table);

              // Must run before setInput, because it fills tableContent from the model.
              getCurrentSubAssemblyInfo();
              subAssembliesTableViewer.setInput(tableContent);

              // Build the popup menu on it
              MenuManager popupMenu = new MenuManager();
              IAction newRowAction = new NewRowAction();
              popupMenu.add(newRowAction);

              removeRowAction = new RemoveRowAction();
              // The initial state follows the same rule as the actions: a loaded list of three
              // rows enables removal, while a lone placeholder row does not.
              if (table.getItems().length > 1) {
                     removeRowAction.setEnabled(true);
              } else {
                     removeRowAction.setEnabled(false);
              }
              popupMenu.add(removeRowAction);

              Menu menu = popupMenu.createContextMenu(table);
              table.setMenu(menu);

       }

       /**
        * Reads the model's sub-assembly list and falls back to one placeholder row when it is
        * null; an empty list gives an empty table. Null part numbers and revisions become empty
        * strings, and the serial number is passed through unchanged.
        */
       private void getCurrentSubAssemblyInfo() {
              // Find out if we already have information stored
              Object temp = instrument.sfDescription.getSubassemlies();

              subAssemblies = instrument.sfDescription.getSubassemlies();

              // Load up the current sub assemblies (or a placeholder row)
              if (temp == null || subAssemblies == null) {
                     // Build empty data
                     tableContent = new Object[1];
                     tableContent[0]=new EditableTableItem("part", "rev", "serial");
              } else {
                     // One row per SFPCBA, in the list's iteration order.
                     tableContent = new Object[subAssemblies.size()];
                     int i = 0;
                     for(SFPCBA subAssembly : subAssemblies) {
                            tableContent[i++] = new EditableTableItem(subAssembly.getPartNumber()!=null?subAssembly.getPartNumber():"",
                                        subAssembly.getRevision()!=null?subAssembly.getRevision():"", subAssembly.getSerialNumber());
                     }
              }
       }
}
