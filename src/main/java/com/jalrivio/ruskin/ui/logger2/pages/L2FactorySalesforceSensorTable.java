/*
 * Edits the list of sensor name and serial number pairs in the instrument's description through a
 * two-column table. At build time the rows are copied from the description's sensors, or a single
 * placeholder row is made when the sensors or subassemblies are null. Every cell edit rebuilds the
 * full sensor list from all rows in table order and stores it with setSensors. Adding or removing
 * a row through the context menu does not change the stored list until the next cell edit. Blank
 * cells hold placeholder text, and the editors show that placeholder as an empty field.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.data.database.SFSensor;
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

public class L2FactorySalesforceSensorTable
{
	private static final String PART_PROPERTY = "Sensor";
	private static final String SERIAL_PROPERTY = "Serial";
	
	/**
	 * A mutable row. Its fields are written directly by modify, and the label provider reads them
	 * without null checks.
	 */
	private static class EditableTableItem
	{
		private String name;
		private String serialNumber;

		//Option for the default values in the sensor part table.	
		public EditableTableItem(String name, String serialNumber)
		{
			this.name=name;
			this.serialNumber=serialNumber;
		}
	}
	
	//UI components
	private final Composite parent;
	private TableViewer tableViewer;
	
	//Sizes and positions of UI components
	private final Integer[] columnWidths  = { 80, 80 };
	
    /**
     * Appends a placeholder row, and turns on removal once the table holds more than one row; for
     * example, going from 1 to 2 rows enables "Remove Row".
     */
    private class NewRowAction extends Action
    {
        public NewRowAction()
        {
            super("Insert New Row");
        }

        @Override
        public void run()
        {
            EditableTableItem newItem = new EditableTableItem(SENSOR_TEXT_DEFAULT, SERIAL_TEXT_DEFAULT);
            tableViewer.add(newItem);
            if (table.getItems().length > 1)
            {
                removeRowAction.setEnabled(true);
            }
        }
    }

    /**
     * Removes the selected row. The table has no multi-selection style, so at most one row is
     * selected.
     */
    private class RemoveRowAction extends Action
    {
        public RemoveRowAction()
        {
            super("Remove Row");
        }

        @Override
        public void run()
        {
            TableItem selectedRows[] = table.getSelection();
            if (selectedRows != null && selectedRows.length > 0)
            {
                TableItem selection = table.getSelection()[0];
                EditableTableItem data = (EditableTableItem)selection.getData();
                tableViewer.remove(data);
                // With fewer than 2 rows left, removal is turned off, so the menu always leaves at
                // least one row; for example, 2 rows minus 1 leaves 1, and the action is disabled.
                if (table.getItems().length < 2)
                {
                    removeRowAction.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shared by both actions to switch the remove entry on and off. It is set in buildControls
     * before the menu can be shown.
     */
    private IAction removeRowAction;
	
	//Control objects for various UI components
	private Table		table;
	
	//Current instrument
	private final L2FactoryModel instrument;

	/**
	 * Rows still showing these placeholders are saved into the sensor list with this text as their
	 * name or serial.
	 */
	private static final String SENSOR_TEXT_DEFAULT = "<sensor>";
	private static final String SERIAL_TEXT_DEFAULT = "<serial>";
	
	/**
	 * Replaced by a new list on every edit and handed to the description.
	 */
	private List<SFSensor> sensors;

	/**
	 * Used only as the first input. Rows added or removed later exist only in the viewer, which is
	 * why modify reads the table items.
	 */
	private Object[] tableContent;
	
	/**
	 * Class constructor.
	 * @param parent UI layout composite
	 * @param instrument L2FactoryModel that we're displaying sensors for
	 */
	public L2FactorySalesforceSensorTable(final Composite parent, final L2FactoryModel instrument)
	{
		this.instrument = instrument;
		this.parent = parent;
		buildControls();
	}
	
	private void attachCellEditors(final TableViewer viewer ,Composite parent) 
	{
		// Cell modifier to handle editing events etc.
		viewer.setCellModifier(new ICellModifier() 
		{
			@Override
			public boolean canModify(final Object element,final String property) 
			{
				// Both columns are always editable.
				return true;
			}
			
			
			
			@Override
			public Object getValue(Object element, String property) 
			{
			    // Any property other than the sensor name is treated as the serial column. A
			    // placeholder is shown as an empty string so the user starts from a blank field.
			    if(PART_PROPERTY.equals(property))
			    {
			        return ((EditableTableItem) (element)).name.equals(SENSOR_TEXT_DEFAULT) ? "" : ((EditableTableItem) (element)).name;
			    }
			    else
			    {
			        return ((EditableTableItem) (element)).serialNumber.equals(SERIAL_TEXT_DEFAULT) ? "" : ((EditableTableItem) (element)).serialNumber;
			    }
			}
		
			@Override
			public void modify(Object element,final String property,Object value) 
			{
				// Retrieve the cell data for this modification
				final TableItem tableItem = (TableItem) element;

				// Pull out the row item (so we can update its fields)
				EditableTableItem data = (EditableTableItem) tableItem.getData();

		        // Clearing a cell puts the placeholder back; for example, erasing "SN123" stores
		        // "<serial>".
		        if(PART_PROPERTY.equals(property))
				{
					//If the value is empty, then set a default value.
					if(value.equals("")) value = SENSOR_TEXT_DEFAULT;
					data.name = value.toString();
					
				}
				else 
				{
					if(value.equals("")) value = SERIAL_TEXT_DEFAULT;
					data.serialNumber = value.toString();
				}
				
				// Now mark the tableViewer as "dirty" after the modification
				viewer.refresh(data);
				
                // Rebuild the sensor list from all rows and store it in the description
                TableItem rows[] = table.getItems();
                // Rebuilt from every table item in display order, placeholder rows included, so
                // the stored list always matches the full table.
                sensors = new LinkedList<SFSensor>();
                for (TableItem row : rows)
                {
                    data = (EditableTableItem)row.getData();
                    sensors.add(new SFSensor(data.name, data.serialNumber));
                    viewer.refresh(data);
                }
                instrument.getSFDescription().setSensors(sensors);
			}
		});
		
		
		// All cells are editable, so we just supply the appropriate ones here
		viewer.setCellEditors(new CellEditor[] { 
						new TextCellEditor(parent),
						new TextCellEditor(parent)});

		
		// We refer to each column by a property name (used when "recycling" existing cell editors) 
		viewer.setColumnProperties(new String[] { PART_PROPERTY, SERIAL_PROPERTY });		
	}
	
	private void attachContentProvider(final TableViewer viewer) 
	{
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {}
			@Override
			public Object[] getElements(final Object inputElement) {
				return (Object[]) inputElement;
			}
			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {}
		});
	}
	
	private void attachLabelProvider(final TableViewer viewer) 
	{
		viewer.setLabelProvider(new ITableLabelProvider() 
		{
			@Override
			public void addListener(final ILabelProviderListener listener) {}
			@Override
			public void dispose() {}
			@Override
			public Image getColumnImage(final Object element, final int columnIndex) 
			{
				return null;
			}		
			
			@Override
			public String getColumnText(final Object element, final int columnIndex) 
			{
				switch (columnIndex) 
				{
			        case 0: //Sensor name
			        {
						// Never null, because the loader replaces null with "" and modify replaces
						// empty input with the placeholder.
						return ((EditableTableItem) (element)).name;
			        }
			        case 1: //Serial number
	                {
	                    return ((EditableTableItem) (element)).serialNumber;
	                }
			        default:
			        	return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) 
			{
				return false;
			}
			@Override
			public void removeListener(final ILabelProviderListener lpl) {}
		});
	}
	
	private TableViewer buildAndLayoutTable(final Table table) 
	{
		// Create the table viewer (everything is based on this)
		final TableViewer tableViewer = new TableViewer(table);
		
		// Force the table to fill the available space, but do not change column sizes 
		final GridData tableGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		// 160 pixels equals the two 80 pixel column widths.
		tableGD.minimumWidth = 160;
		tableGD.widthHint = 160;
		tableGD.heightHint = 100;
		table.setLayoutData(tableGD);
		
		final TableColumn nameProperty = new TableColumn(table, SWT.CENTER);
		nameProperty.setText(PART_PROPERTY);
		nameProperty.setWidth(columnWidths[0]);
				
		final TableColumn serialNumberProperty = new TableColumn(table, SWT.CENTER);
		serialNumberProperty.setText(SERIAL_PROPERTY);
		serialNumberProperty.setWidth(columnWidths[1]);

		//Set up remainder of the table appearance
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		return tableViewer;
	}

	private void buildControls() 
	{
		// Create the table itself
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer = buildAndLayoutTable(table);
		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);
		attachCellEditors(tableViewer, table);
        // Fills tableContent, which must happen before setInput.
        getCurrentSensorInfo();
        tableViewer.setInput(tableContent);

        MenuManager popupMenu = new MenuManager();
        IAction newRowAction = new NewRowAction();
        popupMenu.add(newRowAction);

        removeRowAction = new RemoveRowAction();
        // Enabled at start only when more than one row was loaded.
        removeRowAction.setEnabled(table.getItems().length > 1);
        popupMenu.add(removeRowAction);
        Menu menu = popupMenu.createContextMenu(table);
        table.setMenu(menu);
	}
	
    private void getCurrentSensorInfo()
    {
        // The subassemblies value is only checked for null. If it or the sensor list is null, the
        // table starts with one placeholder row; otherwise, for example, 3 sensors give 3 rows in
        // list order, and null names or serials become empty strings rather than placeholders.
        Object temp = instrument.getSFDescription().getSubassemlies();
        sensors = instrument.getSFDescription().getSensors();
        
        if(temp==null || sensors==null)
        {
            tableContent = new Object[] { new EditableTableItem(SENSOR_TEXT_DEFAULT, SERIAL_TEXT_DEFAULT) };
        }
        else
        {
            tableContent = new Object[sensors.size()];

            int i = 0;
            
            for (SFSensor sensor : sensors)
            {
                tableContent[i++] = new EditableTableItem(sensor.getName() == null ? "" : sensor.getName(),
                        sensor.getSerialNumber() == null ? "" : sensor.getSerialNumber());
            }
        }
    }
	
}
