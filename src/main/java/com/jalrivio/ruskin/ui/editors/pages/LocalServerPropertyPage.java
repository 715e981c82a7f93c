/*
 * Lists every transport known to RBRManager in a four-column table (port name, status, RF latency,
 * device type). The user enables or disables ports with row check boxes and edits latency and type
 * through combo cells. createFormContent builds the table, wires its content, label and
 * cell-modifier providers, then starts a background job that reruns about once a second while both
 * page flags stay set. The job compares the manager's transports with the cached tableContent and
 * currentPortStatus arrays; on a change, the UI thread reloads the table and syncs check marks
 * with each transport's blacklist state. Edits and check changes go to RBRPreferences for
 * transports that are not simulated.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.NoPortsTransport;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class LocalServerPropertyPage extends FormPage
{
	private static final Logger LOG = Logger
		.getLogger( LocalServerPropertyPage.class );

	private static final Color WHITE = Display.getDefault()
		.getSystemColor( SWT.COLOR_WHITE );

	private static final String NO_PORTS_AVAILABLE = Messages.LocalServerPropertyPage_NO_PORTS_AVAILABLE;

	private static final String PORT_HEADING = Messages.LocalServerPropertyPage_PORT_HEADING;
	private static final String STATUS_HEADING = Messages.LocalServerPropertyPage_STATUS_HEADING;
	private static final String RFLATENCY_HEADING = Messages.LocalServerPropertyPage_RFLATENCY_HEADING;
	private static final String TYPE_HEADING = Messages.LocalServerPropertyPage_DEVICE_HEADING;

	private static final String HEM_NAME = "HEM";

	/**
	 * Count of RF latency choices for ordinary instruments; the combo offers 0 to count minus one,
	 * so 0 to 29 here and 0 to 1 for HEM instruments.
	 */
	private static final int RF_LATENCY_LOGGERMAX = 30;
	private static final int RF_LATENCY_HEMMAX = 2;

	/**
	 * Single placeholder row shown when the manager reports no transports; updatePortList compares
	 * tableContent to this array with == to tell that the placeholder is showing.
	 */
	private static final ITransport[] NO_PORTS = new ITransport[] {
		new NoPortsTransport(), };

	/**
	 * Both flags must be true for the monitor job to reschedule itself. createFormContent sets
	 * them and dispose clears them, and they are volatile because the job thread reads them.
	 */
	private volatile boolean runthreads = false;
	private volatile boolean refreshvalues = false;

	/**
	 * Last status string seen for each row, at the same index as tableContent; updatePortList
	 * compares against it to detect status changes.
	 */
	private String[] currentPortStatus = null;
	private RBRTableViewer tableViewer;
	/**
	 * Written by the monitor job thread and read on the UI thread by refreshTable and the
	 * check-box listener.
	 */
	private ITransport[] tableContent;

	/**
	 * The two combo editors are shared by all rows; canModify fills them with the choices for the
	 * row about to be edited.
	 */
	private ComboBoxViewerCellEditor instrumentTypeComboBox;
	private ComboBoxViewerCellEditor rfComboBox;

	public LocalServerPropertyPage( FormEditor editor, String id, String title )
	{
		super( editor, id, title );
	}

	/**
	 * The cell modifier receives column properties, which setColumnProperties below maps from
	 * column index to the heading strings compared here.
	 */
	private void attachCellEditors( final TableViewer viewer,
		final Composite parent )
	{
		viewer.setCellModifier( new ICellModifier()
		{
			@Override
			public boolean canModify( Object element, String property )
			{
				if ( element == null || property == null )
				{
					return false;
				}

				// The placeholder row has no real transport, so none of its cells can be edited.
				if ( ( (ITransport)element ) instanceof NoPortsTransport )
				{
					return false;
				}
				else if ( property.equals( RFLATENCY_HEADING ) )
				{
					String[] latency;
					latency = new String[RF_LATENCY_LOGGERMAX];

					IProtocol instrument = ( ( (ITransport)element )
						.getInstrument() );
					// A transport whose instrument name contains "HEM" gets only 2 latency choices
					// ("0" and "1") instead of 30.
					if ( instrument != null
						&& instrument.getInstrumentName().contains( HEM_NAME ) )
					{
						latency = new String[RF_LATENCY_HEMMAX];
					}
					for ( int i = 0; i < latency.length; i++ )
					{
						latency[i] = Integer.toString( i );
					}
					// canModify runs before the editor opens, so the combo items are rebuilt here
					// for the specific row.
					rfComboBox.setInput( latency );
					return true;
				}
				else if ( property.equals( TYPE_HEADING ) )
				{
					// A factory runtime shows every device type name; otherwise only the
					// user-selectable options.
					final String[] types = RuntimeOptions
						.isFactory() ? DeviceType.getAllNames() : DeviceType.getUserOptions();
					instrumentTypeComboBox.setInput( types );
					return true;
				}

				return false;
			}

			@Override
			public Object getValue( Object element, String property )
			{
				if ( element == null || property == null )
				{
					return "";
				}

				// getValue returns strings so they match the combo items; both values are read
				// from preferences by transport name.
				if ( property.equals( RFLATENCY_HEADING ) )
				{
					return Integer.toString( RBRPreferences.getRFLatency(
						( (ITransport)element ).getName() ) );
				}
				else if ( property.equals( TYPE_HEADING ) )
				{
					return RBRPreferences.getTranportDeviceType(
						( (ITransport)element ).getName() );
				}

				return "";
			}

			@Override
			public void modify( Object element, String property, Object value )
			{
				if ( value == null || element == null || property == null )
				{
					return;
				}

				// JFace passes the table item, not the model element, to modify, so the transport
				// is read from the item's data.
				final TableItem tableItem = (TableItem)element;
				final ITransport data = (ITransport)tableItem.getData();

				if ( property.equals( RFLATENCY_HEADING ) )
				{
					// The latency is applied to the manager's transport found by name. The value
					// is a combo string, so "5" parses to 5.
					final ITransport transport = RBRManager.getInstance()
						.getTransportByName( data.getName() );
					final int latency = Integer.parseInt( (String)value );

					transport.getPortIO().setRFLatency( latency );

					// Only store the RF latency if this ITransport is not
					// simulated
					if ( !data.isSimulated() )
					{
						RBRPreferences.setRFLatency( data.getName(), latency );
					}
				}
				else if ( property.equals( TYPE_HEADING ) )
				{
					// Device type is only written to preferences; nothing is changed on the
					// transport itself.
					if ( !data.isSimulated() )
					{
						RBRPreferences.setTransportDeviceType( data.getName(),
							(String)value );
					}
				}

				// The label provider reads from preferences, so refreshing the row shows the new
				// value.
				viewer.refresh( data );
			}
		} );

		rfComboBox = new ComboBoxViewerCellEditor( parent, SWT.READ_ONLY );
		rfComboBox.setContentProvider( new ArrayContentProvider() );
		rfComboBox.setLabelProvider( new LabelProvider() );

		instrumentTypeComboBox = new ComboBoxViewerCellEditor( parent,
			SWT.READ_ONLY );
		instrumentTypeComboBox.setContentProvider( new ArrayContentProvider() );
		instrumentTypeComboBox.setLabelProvider( new LabelProvider() );

		// Only columns 2 and 3 get editors; the null entries leave the port and status columns
		// read-only. The index order must match the column properties and the columns created in
		// buildTableViewer.
		CellEditor[] editors = new CellEditor[4];
		editors[2] = rfComboBox;
		editors[3] = instrumentTypeComboBox;

		viewer.setCellEditors( editors );
		viewer.setColumnProperties( new String[] { PORT_HEADING, STATUS_HEADING,
			RFLATENCY_HEADING, TYPE_HEADING } );

	}

	private void attachContentProvider( TableViewer viewer )
	{
		viewer.setContentProvider( new IStructuredContentProvider()
		{
			@Override
			public void dispose()
			{
			}

			@Override
			public Object[] getElements( Object inputElement )
			{
				// The input comes from tableContent, an ITransport array, so it is returned
				// directly as the row list.
				return (Object[])inputElement;
			}

			@Override
			public void inputChanged( Viewer viewer, Object oldInput,
				Object newInput )
			{
			}
		} );
	}

	private void attachLabelProvider( TableViewer viewer )
	{
		viewer.setLabelProvider( new ITableLabelProvider()
		{
			@Override
			public void addListener( ILabelProviderListener listener )
			{
			}

			@Override
			public void dispose()
			{
			}

			@Override
			public Image getColumnImage( Object element, int columnIndex )
			{
				return null;
			}

			@Override
			public String getColumnText( Object element, int columnIndex )
			{
				if ( element == null )
				{
					return "";
				}

				String instrumentType;

				// Column indices follow the creation order in buildTableViewer.
				switch ( columnIndex )
				{
					case 0:
						return ( (ITransport)element ).getName();
					case 1:
						if ( ( (ITransport)element ) instanceof NoPortsTransport )
						{
							return NO_PORTS_AVAILABLE;
						}
						return ( (ITransport)element ).getStatus();
					case 2:
						if ( ( (ITransport)element ) instanceof NoPortsTransport )
						{
							return "";

						}

						return Integer.toString( RBRPreferences.getRFLatency(
							( (ITransport)element ).getName() ) );
					case 3:
						if ( ( (ITransport)element ) instanceof NoPortsTransport )
						{
							return "";
						}

						instrumentType = RBRPreferences.getTranportDeviceType(
							( (ITransport)element ).getName() );

						// With no stored type, a default is chosen from the RS485 flag and written
						// back, so later reads and getValue see the same value.
						if ( instrumentType.length() == 0 )
						{
							final boolean isRS485 = RBRPreferences
								.isTransportRS485(
									( (ITransport)element ).getName() );

							// Default to the "Generic" options if no actual
							// instrument type is stored
							instrumentType = isRS485 ? DeviceType.RS485
								.getName() : DeviceType.LOGGER.getName();

							// Don't persist the default port selection for
							// simulated ITransport
							if ( !( (ITransport)element ).isSimulated() )
							{
								RBRPreferences
									.setTransportDeviceType(
										( (ITransport)element )
											.getName(),
										instrumentType );
							}
						}

						return instrumentType;
					default:
						return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty( Object element, String property )
			{
				return false;
			}

			@Override
			public void removeListener( ILabelProviderListener lpl )
			{
			}
		} );
	}

	/**
	 * Sizes the port column from the longest port name. For example, a longest name of 12
	 * characters gives 12 * 7 + 40 = 124, and with no ports the starting 10 gives 110. The status
	 * column is fixed at 30 * 7 + 20 = 230, and every width passes through
	 * ScreenUtils.getColumnWidth.
	 */
	private RBRTableViewer buildTableViewer( Table table )
	{
		final String[] titles = { PORT_HEADING, STATUS_HEADING, RFLATENCY_HEADING,
			TYPE_HEADING };

		int portColumnWidth = 10;
		int statusColumnWidth = 30;

		Object[] allPortInformation = null;

		allPortInformation = RBRManager.getInstance().getTransportsStatus();

		// With at least one port, the width starts from 0 so it comes only from the name lengths;
		// each entry is an Object array whose first item is the name string.
		if ( allPortInformation.length != 0 )
		{
			portColumnWidth = 0;
		}
		for ( Object element : allPortInformation )
		{
			final Object[] singlePortInformation = (Object[])element;
			if ( ( (String)singlePortInformation[0] ).length() > portColumnWidth )
			{
				portColumnWidth = ( (String)singlePortInformation[0] )
					.length();
			}
		}
		portColumnWidth = ( portColumnWidth * 7 ) + 40;
		statusColumnWidth = ( statusColumnWidth * 7 ) + 20;

		RBRTableViewer viewer = new RBRTableViewer( table );

		// The table takes vertical but not horizontal extra space, starting at 100 pixels high.
		final GridData tableGD = new GridData( SWT.FILL, SWT.FILL, false, true );
		tableGD.heightHint = 100;
		table.setLayoutData( tableGD );

		TableColumn column = new TableColumn( table, SWT.CENTER );
		column.setText( titles[0] );
		column.setWidth( ScreenUtils.getColumnWidth( portColumnWidth ) );
		column = new TableColumn( table, SWT.CENTER );
		column.setText( titles[1] );
		column.setWidth( ScreenUtils.getColumnWidth( statusColumnWidth ) );
		column = new TableColumn( table, SWT.CENTER );
		column.setText( titles[2] );
		column.setWidth( ScreenUtils.getColumnWidth( 100 ) );
		column = new TableColumn( table, SWT.CENTER );
		column.setText( titles[3] );
		column.setWidth( ScreenUtils.getColumnWidth( 120 ) );

		table.setHeaderVisible( true );
		table.setLinesVisible( true );

		return viewer;
	}

	@Override
	protected void createFormContent( final IManagedForm managedForm )
	{
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout( new GridLayout( 1, true ) );
		form.getBody().setLayoutData( new GridData() );

		Composite content = new Composite( form.getBody(), SWT.NONE );

		content.setLayout( new GridLayout( 1, true ) );

		final GridData data = new GridData( SWT.LEFT, SWT.TOP, true,
			false );
		data.heightHint = 300;
		content.setLayoutData( data );
		content.setBackground( WHITE );

		createTable( content );

		// Both flags must be true before the first job finishes, or its done handler will not
		// reschedule it.
		runthreads = true;
		refreshvalues = true;
		monitorPorts();
	}

	private void createTable( final Composite parent )
	{
		// SWT.CHECK gives each row a check box; checked means the port is enabled, that is, not
		// blacklisted.
		final Table table = new Table( parent, SWT.FULL_SELECTION
			| SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
			| SWT.CHECK );

		tableViewer = buildTableViewer( table );
		attachContentProvider( tableViewer );
		attachLabelProvider( tableViewer );
		attachCellEditors( tableViewer, table );

		table.addListener( SWT.Selection, (SafeSwtEventListener)event -> {

			ITransport element;
			TableItem row;

			// detail equals SWT.CHECK only when the check box was toggled, not on plain row
			// selection.
			if ( event.detail == SWT.CHECK )
			{
				row = (TableItem)event.item;
				element = (ITransport)row.getData();

				// Only persist the value for non-simulated transports
				if ( !element.isSimulated() )
				{
					// The stored flag is the inverse of the check mark: unchecked means
					// blacklisted.
					RBRPreferences.setIsPortBlacklisted( element.getName(),
						!row.getChecked() );
				}

				element.setBlackListed( !row.getChecked() );

				// Unchecking a simulated transport also disables it, since its blacklist state is
				// not persisted.
				if ( ( row.getChecked() == false ) && ( element.isSimulated() ) )
				{
					( element ).disable();
				}

				// Resetting the input redraws all rows from the current tableContent.
				tableViewer.setInput( tableContent );
			}

			// Keeps a row selected; if nothing is selected, the first row is chosen.
			int index = table.getSelectionIndex();
			if ( index == -1 )
			{
				table.select( 0 );
				index = 0;
			}
		} );

		table.select( 0 );
	}

	@Override
	public void dispose()
	{
		// Clearing the flags stops the monitor job from rescheduling, though a run already in
		// progress may still finish; refreshTable checks for disposal for that reason.
		refreshvalues = false;
		runthreads = false;
		super.dispose();
	}

	private void monitorPorts()
	{
		// run returns OK when the table must be redrawn and CANCEL when nothing changed; only the
		// done listener below inspects this result.
		final Job job = new Job( "Port Monitor" )
		{
			// used to push new status to the table based on the result here
			@Override
			protected IStatus run( IProgressMonitor monitor )
			{
				if ( updatePortList() )
				{
					return Status.OK_STATUS;
				}
				return Status.CANCEL_STATUS;
			}

			public boolean updatePortList()
			{
				boolean needsUpdate = false;
				ITransport[] transports = RBRManager.getInstance()
					.getTransports().toArray( new ITransport[0] );

				// An empty manager list shows the placeholder and returns true, so the table is
				// redrawn every cycle while no ports exist.
				if ( ( transports == null ) || ( transports.length == 0 ) )
				{
					tableContent = NO_PORTS;
					needsUpdate = true;
					return true;
				}
				else if ( ( tableContent == null ) || ( tableContent.length == 0 )
					|| ( tableContent.length != transports.length )
					|| ( tableContent == NO_PORTS ) )
				{

					tableContent = transports.clone();
					needsUpdate = true;

					currentPortStatus = new String[tableContent.length];
					for ( int i = 0; i < currentPortStatus.length; i++ )
					{
						currentPortStatus[i] = tableContent[i].getStatus();
					}
					return true;
				}
				else
				{
					// Otherwise each cached row whose name matches a manager transport is checked
					// for a status different from its snapshot; any difference updates the
					// snapshot and requests a redraw.
					for ( int i = 0; i < tableContent.length; i++ )
					{
						for ( int j = 0; j < transports.length; j++ )
						{
							if ( ( tableContent[i].getName().equals(
								transports[j].getName() ) )
								&& !( tableContent[i].getStatus() ).equals( currentPortStatus[i] ) )
							{
								currentPortStatus[i] = tableContent[i].getStatus();
								needsUpdate = true;
							}
						}
					}
				}
				return needsUpdate;
			}

		};
		job.addJobChangeListener( new JobChangeAdapter()
		{
			@Override
			public void done( IJobChangeEvent event )
			{
				// An identity comparison works because run returns the Status.OK_STATUS constant
				// itself.
				if ( event.getResult() == Status.OK_STATUS )
				{
					refreshTable();
				}
				// execute every second while the editor is active
				try
				{
					// The one-second pause runs in the done handler after each run, which sets the
					// monitoring period.
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException ex )
				{
					Thread.currentThread().interrupt();
				}
				// The job reschedules only while the page is alive and the thread was not
				// interrupted during the pause.
				if ( runthreads && refreshvalues
					&& !Thread.currentThread().isInterrupted() )
				{
					job.schedule();
				}
			}
		} );
		// A system job is hidden from the progress views.
		job.setSystem( true );
		job.schedule();
	}

	private void refreshTable()
	{
		// SWT widgets may be touched only on the UI thread, so the update is posted there from the
		// job thread.
		Display.getDefault().asyncExec( () -> {
			if ( tableViewer.getTable().isDisposed() )
			{
				return;
			}

			tableViewer.setInput( tableContent );

			// After each reload, row check marks are set from each transport's blacklist flag, so
			// the table matches the transports even after changes made elsewhere.
			for ( int i = 0; i < tableContent.length; i++ )
			{
				final TableItem row = tableViewer.getTable().getItem( i );
				final ITransport transport = (ITransport)row.getData();
				row.setChecked( !transport.isBlacklisted() );
				tableViewer.refresh( transport );
			}

			tableViewer.refresh();
		} );
	}
}
