/*
 * Builds a form-editor page that shows a dataset's channels in a tab folder. The first tab is an
 * information tab with a table of measured channels and, when any exist, a second table of derived
 * channels; a calibration tab may follow, and a parameters tab comes last. createFormContent
 * creates the folder, createTabs fills it in a fixed order, and then the first tab is selected.
 * Both tables use the same content provider and label provider; the label provider turns each
 * channel into per-column text, reading the dataset's parameters as it goes. updateTableChannels
 * redraws the tables that were built and resizes their columns, and it does nothing until the
 * information tab exists.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.SensorUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

@SuppressWarnings("restriction")
public class RSKChannelsPage extends FormPage
	{
    /**
     * Header texts for the sensor, range and channel columns; the number column uses NUMBER_LABEL
     * instead.
     */
    protected final static String SENSOR_LABEL = Messages.RSKDatasetParametersPropertyPage_CHANNEL_GROUP_SENSOR_LABEL;
    protected final static String RANGE_LABEL = Messages.RSKDatasetParametersPropertyPage_CHANNEL_GROUP_RANGE_LABEL;
    protected final static String CHANNEL_LABEL = Messages.RSKDatasetParametersPropertyPage_CHANNEL_GROUP_CHANNEL_LABEL;
    protected final static int    CHANNEL_WIDTH                             = 63;
    protected final static String NUMBER_LABEL                              = "#";
    protected final static int    NUMBER_WIDTH                              = 30;
    protected final static int    STD_WIDTH                                 = 70;
    /**
     * Cast once in the constructor; the label provider reads its parameters every time a cell is
     * drawn, so changed parameters appear after a refresh.
     */
    protected RSKDataset          dataset;
    private Composite parent;
    protected TabFolder folder;
    private Composite informationTabComp;
    protected TableViewer informationTableViewer;
    /**
     * Arrays handed to the viewers as input, filled once in createInformationTab; the
     * derived-channel fields stay null when the dataset has no derived channels, which
     * updateTableChannels relies on.
     */
    private L2RuskinChannel[] informationTableContent;
    protected TableViewer derivedChannelTableViewer;
    private L2RuskinChannel[] derivedChannelTableContent;
    
    public RSKChannelsPage(FormEditor editor, String id, String title, IDataset model)
		{
        super(editor, id, title);
        // Throws ClassCastException if model is not an RSKDataset, so this page works only with
        // that dataset kind.
        dataset = (RSKDataset)model;
		}    
    
    private void attachContentProvider(TableViewer viewer)
    	{
        // Each row shows one element of the array passed to setInput, in array order.
        viewer.setContentProvider(new IStructuredContentProvider()
        	{

            // The viewer input must be an Object array; it is returned as is, so rows appear in
            // the order the dataset's getters returned the channels.
            public Object[] getElements(Object inputElement)
            	{
                return (Object[])inputElement;
            	}

            // Input is a plain array, so there is nothing to release or recompute when it changes.
            public void dispose()
            	{
            	}

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            	{
            	}
        	});      
        }

    private void attachLabelProvider(TableViewer viewer)
    	{
    	// Text-only provider that keeps no listeners, so the viewer learns of label changes only
    	// through an explicit refresh.
    	viewer.setLabelProvider(new ITableLabelProvider()
    		{
            public void addListener(ILabelProviderListener listener)
            	{
            	}

            public void dispose()
            	{
            	}

            public Image getColumnImage(Object element, int columnIndex)
            	{
            	return null;
            	}

            // Column indexes follow the layout methods: 0 number, 1 channel, 2 sensor or notes, 3
            // range. The derived table has only three columns, so case 3 is reached only for the
            // measured table.
            public String getColumnText(Object element, int columnIndex)
            	{
                if(element == null)
                	{
                	return "";
                	}
                
                L2RuskinChannel channel = (L2RuskinChannel)element;
                switch(columnIndex)
                	{
                    case 0: /* unique identifier */
                        if(channel.isStatusConcealed())
                        	{
                        	// A concealed-status channel shows its index in parentheses, for
                        	// example index 5 becomes "(5)" rather than "5".
                        	return "(" + channel.getIndex() + ")";
                        	}
                        return Integer.toString(channel.getIndex());
                        
                    case 1: /* measurement */
                        // Name and units are combined as "name (units)".
                        return channel.getName() + " (" + channel.getUnits() + ")";
                        
                    case 2: /* sensor/notes */
                        // Derived channels describe how they are computed; measured channels fall
                        // through to their sensor model.
                        if(channel.isDerived())
                        	{
                            if(channel.isSpeedOfSoundChannel())
                            	{
                                // Non-empty notes take priority; otherwise the name comes from the
                                // dataset's speed of sound setting. Either way " algorithm" is
                                // appended.
                                if(channel.getNotes().length() > 0)
                                	{
                                	return channel.getNotes() + " algorithm";
                                	}
                                return dataset.getParameters().getSpeedOfSoundType().getName()+ " algorithm";
                            	}
                            else if(channel.isDepthChannel() && ! dataset.getParameters().getIsSimpleDepthEquation())
                            	{
                            	return Messages.RSKDatasetParametersPropertyPage_SEAWATER_DEPTH_LABEL;
                            	}
                            return channel.getNotes();
                        	}
                        // Sensor model text formatted by SensorUtils, which is also told whether
                        // the dataset comes from a Gen4 instrument.
                        return SensorUtils.getFormatModel(channel.getSensorModel(), dataset.isGen4Instrument());
                        
                    case 3: /* capability */
                    	// Manual ranging shows the channel's own ranging text, any other ranging
                    	// mode shows the mode name, and channels without ranging capability show
                    	// "n/a".
                    	if(channel.isCapableRanging())
                    		{
                            if(channel.isRangingManual())
                            	{
                                return channel.getRangingText();
                            	}
                            return channel.getRangingMode().getName();
                        	}
                        return "n/a";
                    }
                // Any other column index yields empty text.
                return "";
            	}

            public boolean isLabelProperty(Object element, String property)
            	{
            	return false;
            	}

            public void removeListener(ILabelProviderListener lpl)
            	{
            	}
    		});
    	}

    protected void createCalibrationTab()
    	{
        // The calibration page is given the folder as its parent, so the call order in createTabs
        // decides where its tab sits.
        new RSKCalibrationPage(folder, dataset);
    	}
    
	/**
	 * Called by the forms framework to build the page; the tabs must exist before setSelection(0)
	 * can pick the information tab.
	 */
	protected void createFormContent(IManagedForm managedForm)
		{
		// create the page form
		ScrolledForm form = RBRForm.getPageForm(managedForm);
	
		// form main body
		parent = form.getBody();

		// tabbed page for RSK view
		folder = RBRTabFolder.get(parent);
		
		createTabs();

		folder.setSelection(0);
		}
    
    public void createInformationTab() 
    	{
        // Needs folder to be set, so this must run only after createFormContent has created it.
        informationTabComp = RBRComposite.get(folder);
        RBRTabItem.get(folder, Messages.RSKDatasetParametersPropertyPage_INFORMATION_TAB_TITLE, informationTabComp);
        
        // a group to include the channel details
        Group channelGroup = new Group(informationTabComp, SWT.NONE);
        
        // setup specific layout pertinent to this section
        GridData tableCompGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
        // Zero margins keep the table flush with the group border; the group's layout data neither
        // fills horizontally nor grabs space, so the group stays at the table's width.
        GridLayout tableCompGL = new GridLayout();
        tableCompGL.numColumns = 1;
        tableCompGL.makeColumnsEqualWidth = false;
        tableCompGL.marginWidth = 0;
        tableCompGL.marginBottom = 0;
        tableCompGL.marginHeight = 0;
        
        // configure the group area
        channelGroup.setLayout(tableCompGL);
        channelGroup.setLayoutData(tableCompGD);
        channelGroup.setText(Messages.RSKDatasetParametersPropertyPage_CHANNEL_GROUP);
        
        // create a table to hold the measured channels
        Table channelTable = new Table(channelGroup, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // Initial size only; the grid layout data on the next line governs the final size.
        channelTable.setSize(200, 200);
        channelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        informationTableViewer = new TableViewer(channelTable);
        // Columns must exist before input is set, because the label provider is asked for text by
        // column index.
        layoutDatasetChannelTable(informationTableViewer.getTable());
        
		attachContentProvider(informationTableViewer);
		attachLabelProvider(informationTableViewer);

		// add the measured channels into the table
		informationTableContent = new L2RuskinChannel[dataset.getMeasuredChannelCount()];
		for (int i = 0; i < informationTableContent.length; i++)
			{
			// The cast assumes every measured channel the dataset returns is an L2RuskinChannel.
			informationTableContent[i] = (L2RuskinChannel)dataset.getMeasuredChannel(i);
			}
		informationTableViewer.setInput(informationTableContent);
		// refresh(true) also updates the labels of elements already shown, not just the set of
		// rows.
		informationTableViewer.refresh(true);

		// adjust width of each column to readable size
		TableColumn[] columns = informationTableViewer.getTable().getColumns();
		// pack sizes each column to its widest header or cell, then 10 pixels of padding are
		// added; for example, a packed width of 53 becomes 63.
		for (TableColumn column : columns)
			{
			column.pack();
			column.getParent().requestLayout();
			column.setWidth(column.getWidth() + 10);
			}
		
		// return early if no derived channels are present
		if (dataset.getDerivedChannelCount() <= 0) 
			{
			// With no derived channels, no second group is created and derivedChannelTableViewer
			// stays null.
			return;
			}

		// a group to include the derived channel details
		Group derivedChannelGroup = new Group(informationTabComp, SWT.NONE);
	
		// setup specific layout pertinent to this section
		GridData derivedTableCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		// Same layout as the measured group, but its layout data fills horizontally.
		GridLayout derivedTableCompGL = new GridLayout();
		derivedTableCompGL.numColumns = 1;
		derivedTableCompGL.makeColumnsEqualWidth = false;
		derivedTableCompGL.marginWidth = 0;
		derivedTableCompGL.marginBottom = 0;
		derivedTableCompGL.marginHeight = 0;
			
		// configure the group area
		derivedChannelGroup.setLayout(derivedTableCompGL);
		derivedChannelGroup.setLayoutData(derivedTableCompGD);
		derivedChannelGroup.setText(Messages.RSKDatasetParametersPropertyPage_DERIVED_CHANNEL_GROUP);
				
		// create a table to hold the derived channels
		Table derivedChannelTable = new Table(derivedChannelGroup, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		derivedChannelTableViewer = new TableViewer(derivedChannelTable);
		// Three columns: there is no range column for derived channels.
		layoutDerivedChannelDescriptionTable(derivedChannelTableViewer.getTable());
		
		attachContentProvider(derivedChannelTableViewer);
		attachLabelProvider(derivedChannelTableViewer);
		
		// add the derived channels into the table
		derivedChannelTableContent = new L2RuskinChannel[dataset.getDerivedChannelCount()];
		for (int i = 0; i < derivedChannelTableContent.length; i++)
			{
			// The cast assumes every derived channel is an L2RuskinChannel.
			derivedChannelTableContent[i] = (L2RuskinChannel)dataset.getDerivedChannel(i);
			}
		derivedChannelTableViewer.setInput(derivedChannelTableContent);
		derivedChannelTableViewer.refresh(true);
		
		// adjust width of each column to readable size
		TableColumn[] derivedChannelColumns = derivedChannelTableViewer.getTable().getColumns();
		for (TableColumn column : derivedChannelColumns)
			{
			column.pack();
			column.getParent().requestLayout();
			column.setWidth(column.getWidth() + 10);
			}
		
    	}
    
    protected void createParametersTab() {
    	new RSKParametersPage(this, folder, dataset);
    }
    
    /**
     * Each call appends a tab, so this sequence is the tab order: information, then calibration
     * when allowed, then parameters.
     */
    protected void createTabs() {
    	
		createInformationTab();
		
		// EASYPARSE, EPDESKTOP and LIVE datasets get no calibration tab; every other database type
		// does.
		switch (dataset.getDbType())
			{
			// no calibration tab in these instruments:
			case EASYPARSE:
			case EPDESKTOP:
			case LIVE:
				break;
			// for other instruments:
			default:
				createCalibrationTab();
				break;
			}
		
		createParametersTab();
    }
    
    /**
     * Four columns, in the order that the label provider's case indexes assume.
     */
    protected void layoutDatasetChannelTable(Table table)
    	{
        table.setFont(FontConstants.getDefaultUnicodeFont());
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(NUMBER_LABEL);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(CHANNEL_LABEL);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(SENSOR_LABEL);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(RANGE_LABEL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    	}
    
    /**
     * The notes header takes the sensor column's place, and there is no range column.
     */
    private void layoutDerivedChannelDescriptionTable(Table table)
    	{
        table.setFont(FontConstants.getDefaultUnicodeFont());
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(NUMBER_LABEL);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(CHANNEL_LABEL);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(Messages.RSKChannelsPage_CHANNEL_GROUP_DERIVED_CHANNEL_NOTES);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    	}

	/**
	 * Re-reads channel labels with refresh(true) after data changes, then resizes the columns the
	 * same way createInformationTab does.
	 */
	public void updateTableChannels()
		{
		// return early to prevent NPE if the model info tab is not instantiated
		if (informationTableViewer == null) 
			{
			return;
			}
			
		informationTableViewer.refresh(true);
		int columns = informationTableViewer.getTable().getColumnCount();
		for (int i = 0; i < columns; i++)
			{
			// Repacking lets a column grow or shrink to fit new text; the padding is then added
			// again on top of the packed width.
			informationTableViewer.getTable().getColumn(i).pack();
			informationTableViewer.getTable().getColumn(i).getParent().requestLayout();
			informationTableViewer.getTable().getColumn(i).setWidth(informationTableViewer.getTable().getColumn(i).getWidth() + 10);
			}
		
		// return early to prevent NPE if there are no derived channels
		if (derivedChannelTableViewer == null) 
			{
			return;
			}
		
		// The derived table exists only when the dataset had derived channels when the information
		// tab was built.
		derivedChannelTableViewer.refresh(true);
		columns = derivedChannelTableViewer.getTable().getColumnCount();
		for (int i = 0; i < columns; i++)
			{
			// Columns here are repacked to fit their current content.
			derivedChannelTableViewer.getTable().getColumn(i).pack();
		}
    }

	}
