/*
 * Shows an instrument's sensors as an editable two-column table of name and serial number, and
 * writes edits back to the instrument model. On construction it reads the model's sensor list into
 * EditableTableItem rows, or a single placeholder row when the model lacks subassemblies or
 * sensors. A text cell editor changes a row in place; then every row in the table is copied into a
 * new SFSensor list and stored on the model. A context menu adds placeholder rows or removes the
 * selected one, but never removes the last remaining row.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.data.database.SFSensor;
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

public class InstrumentFactorySalesforceSensorTable {

	/**
	 * These names serve as both column headers and the viewer's column properties, which is how
	 * the cell modifier tells the two columns apart.
	 */
	private static final String PART_PROPERTY = "Sensor";
	private static final String SERIAL_PROPERTY = "Serial";

	/**
	* Primary GUI, composites used to store all the widgets
	* @category Model 
	*/
	private final Composite parent;

	/**
	* Table to display the fields
	* @category Model 
	*/
	private TableViewer tableViewer;

	/**
	 * Mutable row model; the cell modifier writes its fields directly.
	 */
	private static class EditableTableItem {
		public String name;
		public String serialNumber;

		public EditableTableItem(String name, String serialNumber) {
			this.name = name;
			this.serialNumber = serialNumber;
		}
	}

	private class NewRowAction extends Action {
		public NewRowAction() {
			super("Insert New Row");
		}

		@Override
		public void run() {
			// The new row holds placeholder text and exists only in the viewer; the model's sensor
			// list picks it up on the next cell edit, when all rows are copied.
			EditableTableItem newItem = new EditableTableItem("sensor", "serial");
			tableViewer.add(newItem);
			// Removal is offered only once there are two or more rows, so the last row can never
			// be removed.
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
			TableItem[] selectedRows = table.getSelection();
			if(selectedRows != null && selectedRows.length>0) {
				// Only the first selected row is removed.
				TableItem selection = table.getSelection()[0];
				EditableTableItem data  = (EditableTableItem) selection.getData();
				// Like insertion, this changes only the viewer; the model's sensor list is rebuilt
				// from the rows on the next cell edit.
				tableViewer.remove(data);

				// Dropping to one row disables removal again, matching the threshold in
				// NewRowAction.
				if (table.getItems().length < 2) {
					removeRowAction.setEnabled(false);
				}
			}			
		}
	}

	/**
	 * The two 80-pixel widths add up to the table's 160-pixel width hint.
	 */
	private final Integer[] columnWidths = {80,80};

	private IAction removeRowAction;

	/**
	 * Table listing the sensors and their serial numbers
	 * @category GUI 
	 */
	private Table table;
	private final ClientFactoryModel instrument;
	private List<SFSensor> sensors;
	private Object[] tableContent;

	public InstrumentFactorySalesforceSensorTable(Composite parent, ClientFactoryModel instrument) {
		this.instrument = instrument;
		this.parent = parent;
		buildControls();
	}

	/**
	* Attaches cell editors to the table to allow for the elements to change
	* @param viewer
	*/
	private void attachCellEditors(TableViewer viewer, Composite parent) {
        viewer.setCellModifier(new ICellModifier () {
            @Override
            public boolean canModify(Object element, String property) {
                return true;
            }

            @Override
            public Object getValue(Object element, String property) {
            	// Any property other than the sensor name, that is the serial column, maps to the
            	// serial number.
            	if (PART_PROPERTY.equals(property)) {
            		return ((EditableTableItem)element).name;
				}
				return ((EditableTableItem)element).serialNumber;
            }

            @Override
            public void modify(Object element, String property, Object value) {
                // JFace passes the table item here rather than the row object given to getValue,
                // so the row is taken from the item's data.
                TableItem tableItem = (TableItem) element;
                EditableTableItem data = (EditableTableItem)tableItem.getData();
                if (PART_PROPERTY.equals(property)) {
                    data.name = value.toString();
				}
				else {
					data.serialNumber = value.toString();
				}
				viewer.refresh(data);
				
				// Every edit builds a fresh list from the rows in table order, so the model
				// receives a full replacement: two rows give a two-sensor list.
				TableItem[] rows = table.getItems();
				sensors = new LinkedList<SFSensor>();
				for (TableItem row : rows) {
					data = (EditableTableItem)row.getData();
					sensors.add(new SFSensor(data.name, data.serialNumber));
				}
				instrument.sfDescription.setSensors(sensors);
            }
        });
        
        // Editors and properties match columns by index: column 0 edits the name and column 1 the
        // serial number.
        viewer.setCellEditors(new CellEditor[]{new TextCellEditor(parent), new TextCellEditor(parent)});
        viewer.setColumnProperties(new String[]{PART_PROPERTY, SERIAL_PROPERTY});
	}

	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return (Object[])inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {	
			}
		});
	}

	private void attachLabelProvider(TableViewer viewer) {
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
				switch (columnIndex) {
				case 0:
					return ((EditableTableItem) element).name;
				case 1:
					return ((EditableTableItem) element).serialNumber;
				default:
					// Only two columns are created, so this text is not expected to appear.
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

	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer tableViewer = new TableViewer(table);

		// The table takes no extra space; its fixed 160 by 100 hint fits the two 80-pixel columns.
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.minimumWidth = 160;
		tableGD.widthHint = 160;
		tableGD.heightHint = 100;
		table.setLayoutData(tableGD);

		TableColumn nameColumn = new TableColumn(table, SWT.CENTER);
		nameColumn.setText(PART_PROPERTY);
		nameColumn.setWidth(columnWidths[0]);

		TableColumn serColumn = new TableColumn(table, SWT.CENTER);
	
		serColumn.setText(SERIAL_PROPERTY);
		serColumn.setWidth(columnWidths[1]);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		return tableViewer;
	}

	private void buildControls() {

		table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer = this.buildAndLayoutTable(table);
		this.attachContentProvider(tableViewer);
		this.attachLabelProvider(tableViewer);
		// The cell editors are created with the table itself as their parent.
		this.attachCellEditors(tableViewer, table);
	
		// tableContent has to be filled before it becomes the viewer input.
		getCurrentSensorInfo();
		tableViewer.setInput(tableContent);
		
		MenuManager popupMenu = new MenuManager();
        IAction newRowAction = new NewRowAction();
        popupMenu.add(newRowAction);
         
        removeRowAction = new RemoveRowAction();
		// Uses the same threshold as the row actions: removal needs at least two rows.
		if (table.getItems().length > 1) {
			removeRowAction.setEnabled(true);
		}
		else {
			removeRowAction.setEnabled(false);
		}
        popupMenu.add(removeRowAction);
        
        Menu menu = popupMenu.createContextMenu(table);
        table.setMenu(menu);
	}

	private void getCurrentSensorInfo() {
		
		Object temp = instrument.sfDescription.getSubassemlies();
		sensors = instrument.sfDescription.getSensors();
		// A null subassembly value or sensor list gives one placeholder row instead; an empty
		// non-null list gives an empty table.
		if (temp == null || sensors == null) {
			tableContent = new Object[] { new EditableTableItem("sensor", "serial")};
			return;
		}
		tableContent = new Object[sensors.size()];
		
		int i = 0;
		for (SFSensor sensor : sensors) {
			// A null name or serial is shown as an empty string, so the label provider never
			// returns null text.
			tableContent[i++] = new EditableTableItem(sensor.getName() != null ? sensor.getName() : "",
					sensor.getSerialNumber() != null ? sensor.getSerialNumber() : "");
		}
	}
}
