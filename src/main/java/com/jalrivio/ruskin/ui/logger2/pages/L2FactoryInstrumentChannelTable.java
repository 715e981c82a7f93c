/*
 * Shows the instrument's configured front-end modules in an editable JFace table, one row per
 * module and seven columns: index, module address, key, channel name, latency, read time and
 * sensor property. The constructor reads the developer flag and then builds the table, content
 * provider, label provider and cell editors, in that order, before loading rows with updateTable.
 * The column property names in attachCellEditors must keep the same order as the columns in
 * buildAndLayoutTable and the editor array. Each edit writes straight into the row module's
 * channel and refreshes that row. updateTable can be called again later to reload the rows from
 * the model.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class L2FactoryInstrumentChannelTable 
{
	/** Column labels for table */
	private static final String INDEX_PROPERTY = "#";
	private static final String MODULE_PROPERTY = "Module";
	private static final String KEY_PROPERTY = "Key";
	private static final String NAME_PROPERTY = "Channel name";
	private static final String LATENCY_PROPERTY = "Latency";
	private static final String READTIME_PROPERTY = "Read time";
    private final static String SENSOR_PROPERTY = "Sensor property";
	
	//UI components
	private final Composite parent;
	/**
	 * Created once in buildControls; every later call, including updateTable, goes through it.
	 */
	private TableViewer channelTableViewer;
	
	//Sizes and positions of UI components
	private final Integer[] columnWidths  = { 30, 50, 60, 140, 60, 70, 130 };
	
	//Control objects for various UI components
	private Table		table;
	
	//Current instrumet
	private final L2FactoryModel instrument;
	
	/**
	 * The array last given to the viewer as input; after updateTable it is never null.
	 */
	private AbstractFEModule[] tableContent;

	//Permit editing of developer content (latency and read time)
	private Boolean isDeveloper = false;

    /**
     * One combo editor serves every row of the sensor property column; canModify replaces its
     * options before each edit starts.
     */
    private ComboBoxViewerCellEditor sensorPropertyComboBox;

	/**
	 * Class constructor.
	 * @param parent UI layout composite
	 * @param instrument L2FactoryModel that we're displaying channels for
	 */
	public L2FactoryInstrumentChannelTable(final Composite parent, final L2FactoryModel instrument, final L2FactoryInstrumentTab factoryTab) {
		this.instrument = instrument;
		this.parent = parent;
		
		// Must be read before buildControls, because attachCellEditors decides from this flag
		// whether the latency and read time columns get editors.
		isDeveloper = RuntimeOptions.isDeveloper();
		buildControls();
	}
	
	/**
	 * The editor array and the property name array are both indexed by column position, so they
	 * must follow the column order set in buildAndLayoutTable.
	 */
	private void attachCellEditors(final TableViewer viewer ,Composite parent) 
	{
		// Cell modifier to handle editing events etc.
		viewer.setCellModifier(new ICellModifier() 
		{
			@Override
			public boolean canModify(final Object element,final String property) 
			{
				if (element == null || property == null) 
				{
					return false;
				}
				// Index, module, key and name are never editable. Latency and read time return
				// true even for non-developers, but their editor slot is then null, so JFace opens
				// no editor.
				if(NAME_PROPERTY.equals(property) || property.equals(INDEX_PROPERTY) || property.equals(MODULE_PROPERTY) || property.equals(KEY_PROPERTY))
				{
	                return false;
				}
				else if(property.equals(SENSOR_PROPERTY))
				{
					// Options are looked up by this row's sensor type on every edit, so rows with
					// different sensor types each see their own choices in the shared combo.
					L2SensorProperty.SensorType sensorType = ((AbstractFEModule)(element)).getChannel().getSensorProperty().getSensorType(); 
					sensorPropertyComboBox.setInput( SalesforceManager.getSensorOptions(sensorType) );
				}
				return true;
			}

			
			
			@Override
			public Object getValue(Object element, String property) 
			{
				// The text editors take strings, so numbers are converted; for example a latency
				// of 250 becomes "250". Index, module and key fall through to the empty string.
				if (element == null || property == null) 
				{
					return "";
				}
				else if( property.equals(NAME_PROPERTY)) 
				{
					return ((AbstractFEModule)(element)).getChannel().getChannel().getCalibrationName();
				}
				else if(property.equals(LATENCY_PROPERTY))
				{
					return Integer.toString(((AbstractFEModule)(element)).getChannel().getLatency());
				}
				else if(property.equals(READTIME_PROPERTY))
				{
					return Integer.toString(((AbstractFEModule)(element)).getChannel().getReadTime());
				}
				else if(property.equals(SENSOR_PROPERTY))
				{
					return ((AbstractFEModule)(element)).getChannel().getSensorProperty().getOption();
				}

				return "";
			}
		
			@Override
			public void modify(Object element,final String property,final Object value) 
			{
				// Don't do anything if no value typed in
				if (value == null || element == null || property == null) 
				{
					return;
				}
				// Retrieve the cell data for this modification
				final TableItem tableItem = (TableItem) element;

				// Pull out the module (so we can use it's get and set methods)
				AbstractFEModule data = (AbstractFEModule) tableItem.getData();
				
				// JFace passes the TableItem rather than the model element, which is why the
				// module is taken from getData above.
				if (property.equals(LATENCY_PROPERTY)) 
				{
					// Only positive integers are stored. For example "120" sets 120, while "0",
					// "-5", "abc" or a number too large for an int leave the old value in place
					// with no message.
					Integer latency = Integer.MIN_VALUE;
					try
					{
						latency=Integer.parseInt(value.toString());
						if(latency>0)
							data.getChannel().setLatency(latency);
					}catch(NumberFormatException nfe){}
				}
				else if(property.equals(READTIME_PROPERTY)) 
				{
					Integer readTime = Integer.MIN_VALUE;
					try
					{
						readTime = Integer.parseInt(value.toString());
						if(readTime>0)
							data.getChannel().setReadTime(readTime);
					}catch(NumberFormatException nfe){}
				}
                else if(property.equals(SENSOR_PROPERTY))
                {
                	// The read-only combo only offers entries from the options list, and its
                	// selected element is stored as text. With no selection the value is null, and
                	// the early return skips the edit.
                	data.getChannel().getSensorProperty().setOption(value.toString());
                }
				
				// Now mark the tableViewer as "dirty" after the modification
				viewer.refresh(data);
			}
		});
		
		//Sensor property combo box editor
		sensorPropertyComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
		// ArrayContentProvider lets setInput take the options array or collection directly, and
		// LabelProvider shows each option by its toString.
		sensorPropertyComboBox.setContentProvider(new ArrayContentProvider());
		sensorPropertyComboBox.setLabelProvider(new LabelProvider());
		
		// Only latency, read time (developer only) and sensor property cells get editors
		viewer.setCellEditors(new CellEditor[] { null, null, null, null,
									isDeveloper ? new TextCellEditor(parent) : null,
									isDeveloper ? new TextCellEditor(parent) : null,
									sensorPropertyComboBox});

		
		// We refer to each column by a property name (used when "recycling" existing cell editors) 
		viewer.setColumnProperties(new String[] { INDEX_PROPERTY, MODULE_PROPERTY, KEY_PROPERTY, NAME_PROPERTY, LATENCY_PROPERTY, READTIME_PROPERTY, SENSOR_PROPERTY });		
	}
	
	/**
	 * Casts the input straight to Object[], so the input must always be an array; updateTable
	 * passes an empty array in place of null.
	 */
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
				if (element == null) 
				{
					return "";
				}
				switch (columnIndex) 
				{
					case 0: //Index
			        {
						// Indices below 1 are shown as a dash; for example 0 gives "-" and 3 gives
						// "3".
						int index = ((AbstractFEModule)(element)).getChannel().getIndex();
			        	return index < 1 ? "-" : Integer.toString(index);
			        }
					case 1: //Module
						return String.valueOf(((AbstractFEModule)(element)).getAddress());
			        case 2: //Key
	                {
	                    AbstractFEModule module = (AbstractFEModule)(element);
	                    return module.getChannel().getChannel().getKey();
	                }
			        case 3: //Channel name
			        {
						return ((AbstractFEModule)(element)).getChannel().getChannel().getCalibrationName();
			        }
			        case 4: //Latency
	                {
	                	int latency = ((AbstractFEModule)(element)).getChannel().getLatency();
	                    return Integer.toString(latency); 
	                }
                    case 5: //Read time
                    {
                        int readTime = ((AbstractFEModule)(element)).getChannel().getReadTime();
                        return Integer.toString(readTime); 
                    }
                    
                    case 6: //Sensor property
                    {
                        return ((AbstractFEModule)element).getChannel().getSensorProperty().getOption();
                    }
			        default:
			        	// Reached only for column indices above 6, which would mean more columns
			        	// than the seven built here.
			        	return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) 
			{
				// Returning false means label updates depend on the explicit refresh(data) call in
				// modify.
				return false;
			}
			@Override
			public void removeListener(final ILabelProviderListener lpl) {}
		});
	}
	
	/**
	 * Creates the columns in the same order as the property constants, and each takes its width
	 * from columnWidths by position (30 pixels for "#" up to 130 for the sensor property).
	 */
	private TableViewer buildAndLayoutTable(final Table table) 
	{
		// Create the table viewer (everything is based on this)
		final TableViewer tableViewer = new TableViewer(table);
		
		// Force the table to fill the available space, but do not change column sizes 
		final GridData tableGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		// With no grab flags the table keeps this 100 pixel height hint and takes no extra space
		// from the parent.
		tableGD.heightHint = 100;
		table.setLayoutData(tableGD);
	
		final TableColumn indexProperty = new TableColumn(table, SWT.CENTER);
		indexProperty.setText(INDEX_PROPERTY);
		indexProperty.setWidth(columnWidths[0]);
		
		final TableColumn moduleProperty = new TableColumn(table, SWT.CENTER);
		moduleProperty.setText(MODULE_PROPERTY);
		moduleProperty.setWidth(columnWidths[1]);

		final TableColumn keyProperty = new TableColumn(table, SWT.CENTER);
		keyProperty.setText(KEY_PROPERTY);
		keyProperty.setWidth(columnWidths[2]);

		final TableColumn nameProperty = new TableColumn(table, SWT.CENTER);
		nameProperty.setText(NAME_PROPERTY);
		nameProperty.setWidth(columnWidths[3]);
				
		final TableColumn latencyProperty = new TableColumn(table, SWT.CENTER);
		latencyProperty.setText(LATENCY_PROPERTY);
		latencyProperty.setWidth(columnWidths[4]);
				
		final TableColumn readTimeProperty = new TableColumn(table, SWT.CENTER);
		readTimeProperty.setText(READTIME_PROPERTY);
		readTimeProperty.setWidth(columnWidths[5]);

        //Sensor property
        final TableColumn sensorProperty = new TableColumn(table, SWT.CENTER);
        sensorProperty.setText(SENSOR_PROPERTY);
        sensorProperty.setWidth(columnWidths[6]);
		
		//Set up remainder of the table appearance
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		return tableViewer;
	}

	/**
	 * Establish table and attach content and label providers, cell editors etc.
	 * Subsequently, UI elements will be updated by changes to the model.
	 */
	private void buildControls() 
	{
		// Create the table itself
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		channelTableViewer = buildAndLayoutTable(table);
		attachContentProvider(channelTableViewer);
		attachLabelProvider(channelTableViewer);
		// The table is passed as the parent so that the cell editor controls are created inside
		// it.
		attachCellEditors(channelTableViewer,this.table);

		//Display the current channel information
		updateTable();
	}
	
	/**
	 * To update the table after new connected modules were found.
	 */
	public void updateTable()
	{
		// A null result from the model becomes an empty array, so the content provider cast gives
		// no rows instead of failing. Each call replaces every row.
		this.tableContent = instrument.getConfiguredModules();
		if(this.tableContent ==null)
		{
			this.tableContent = new AbstractFEModule[0];
			channelTableViewer.setInput(this.tableContent);
		}
		else
		{
			channelTableViewer.setInput(this.tableContent);
		}
	}
}
