/*
 * Opens a dialog that lists every channel from Channel.getAll() in a table sorted by key, with a
 * filter and a detail panel. createDialogArea builds three parts in order: the filter combo, then
 * the table with its first fill, then the detail group. The combo's first entry means no filter,
 * and any other entry keeps only the channels whose SF type matches it. Selecting table rows
 * rebuilds the detail group with the key and name of the selected channel.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.TableFactory;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Handler opening the dialog with channel information
 *
 */
public class ChannelsDialogHandler extends AbstractHandler {

   
	/**
	 * Dialog with channel information
	 * 
	 *
	 */
	public static class ChannelsDialog extends RBRTitleAreaDialog {

		/** none constant */
        public static final String NONE = "None";  //$NON-NLS-1$
        
		/** Widget */
	    private Combo sfTypeCombo;
	    
		/** Widget */
	    private Group channelDetailView;
		
		/** Widget */
	    private RBRTable table;
	    
	    /**
	     * Constructor 
	     */
		protected ChannelsDialog(Shell parentShell) {
			super(parentShell, "Channels", "Ruskin channels", 1000, 600);
		}
		
	    
	    /** Listener refreshing the table when the filter changes */
	    public SelectionListener updateTableSelectionListener = new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Any change to the combo rebuilds the whole table, so the rows always match the
				// current filter.
				refreshTable();				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				refreshTable();				
			}
		};
		
		protected void refreshTable() {

			// The old rows must be cleared first, because populateTable only appends rows.
			table.removeAll();
			
			// The channels are copied into a mutable set so that removeIf never alters the
			// collection that Channel.getAll() returns; the set has no order, so the rows are
			// sorted again below.
			Collection<Channel> channels = new HashSet<Channel>();
			channels.addAll(Channel.getAll());
			
			// Index 0 is the "- Any" entry added in addSfTypeFilter, so it shows every channel.
			if (sfTypeCombo.getSelectionIndex() != 0) {
				String type = sfTypeCombo.getText();
				// The match ignores case, and a channel with a null SF type is always dropped here
				// because equalsIgnoreCase(null) is false.
				channels.removeIf(c -> !type.equalsIgnoreCase(c.getSFType()));
			}
			
			// Sorting by key gives the same row order as the first fill in createTable.
			populateTable(channels.stream().sorted(Comparator.comparing(Channel::getKey))
					.collect(Collectors.toList()));
			
		}
		
		/**
		 * @see TitleAreaDialog#createDialogArea(Composite)
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			final Composite composite = (Composite) super.createDialogArea(parent);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			composite.setLayoutData(gd);
			composite.setLayout(GridLayoutFactory.getBuilder()
					.withLeftMargin(10).withRightMargin(5).build());

            // Filter panel for SFType
			addFilterPanel(composite);
			
			// table with rows for each channel and some properties
			createTable(composite);
			
			// view panel with detailed information about a single channel
			createViewPanel(composite);			

			// The layout is forced once, after all three parts exist.
			composite.layout(true);
			composite.update();
			
			return composite;
		}
		
		/**
		 * Creates a control for viewing details of a selected channel
		 * @param composite
		 */
		private void createViewPanel(Composite composite) {
			Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
			
			this.channelDetailView = GroupFactory.getGroup(panel, 1, "Channel", GroupFactory.SYSTEM_DEFAULT);

			// A null channel gives empty "Key: " and "Name: " labels, so the panel has its size
			// before any row is selected.
			populateChannelDetail(null);
		}

		
		/**
		 * Adds filter panel to the composite
		 * @param composite
		 */
		private void addFilterPanel(Composite composite) {
			Composite panel = CompositeFactory.getDefaultComposite(composite, 8);
			
			// Only the SF type label and combo go into this eight-column group.
			Group group = GroupFactory.getGroup(panel, 8, "Filters", GroupFactory.SYSTEM_DEFAULT);

			addSfTypeFilter(group);
		}

		
		/**
		 * Adds combo with filter SFType
		 * @param composite
		 */
		private void addSfTypeFilter(Composite composite) {
			LabelFactory.getDefaultLabel(composite, "SFType: "); //$NON-NLS-1$
			
			sfTypeCombo = new Combo(composite, SWT.READ_ONLY);	
			// The items are the distinct non-null SF types in natural String order, which is
			// case-sensitive.
			sfTypeCombo.setItems(Channel.getAll().stream()
					.filter(c -> c.getSFType() != null)
					.map(c -> c.getSFType())
					.distinct()
					.sorted()
					.toArray(String[]::new));

			// Inserting at index 0 shifts the real types down by one; for example, types "CTD" and
			// "DO" give "- Any", "CTD", "DO". refreshTable relies on index 0 meaning no filter.
			sfTypeCombo.add("- Any", 0);
			sfTypeCombo.select(0);
			sfTypeCombo.addSelectionListener(updateTableSelectionListener);
		}
		
		/**
		 * Prepares table with rows for every channel showing some properties
		 * @param composite
		 */
		private void createTable (Composite composite) {
						
			Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
			
			// table with rows for each channel
			this.table = TableFactory.getTable(panel, SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
			
			table.setLayoutData(GridDataFactory
					.createFrom(new GridData(GridData.FILL_BOTH))
					.hint(1200, 550).create());
			
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			
			// properties
			table.addColumn("Key", 80);
			// The column order must match the order of the String array in populateTable, and Key
			// must stay first because the selection listener looks up channels by the first
			// column's text.
			table.addColumn("Name", 200);
			table.addColumn("Type", 120);
			table.addColumn("Sensor", 150);
			table.addColumn("Units", 80);
			table.addColumn("module", 150);
			table.addColumn("CFConvention", 200);
			
			// listen to changes of the selection
			table.addListener(SWT.Selection, e -> { 
				
				// If several rows are selected, each call rebuilds the panel, so the last selected
				// row is the one shown.
				for (TableItem item: table.getSelection()) {
					
					// item.getText() returns the first column, the channel key.
					populateChannelDetail(Channel.get(item.getText()));
				}
				
			});
			
			
			populateTable(Channel.getAll().stream()
					.sorted(Comparator.comparing(Channel::getKey))
					.collect(Collectors.toList()));
			
			table.pack();
		}
		
		/**
		 * The group's children are disposed and then recreated, so a selection never adds a second
		 * set of labels.
		 */
		private void populateChannelDetail(Channel channel) {
			
			for (Control control : channelDetailView.getChildren()) {
				if (control == null) continue;
				control.dispose();
			}
			
			LabelFactory.getDefaultLabel(channelDetailView, "Key: " + (channel == null ? "" : channel.getKey()));
			LabelFactory.getDefaultLabel(channelDetailView, "Name: " + (channel == null ? "" : channel.getName()));
			
			// requestLayout makes the new labels visible in the group.
			channelDetailView.requestLayout();
		};
				
		private void populateTable(List<Channel> channels) {		
			// filling the table with data
			channels.forEach(c -> {
				TableItem item = new TableItem(table, SWT.BORDER);
				// The module list is joined with ", ", so modules A and B show as "A, B".
				item.setText(
						new String[] {c.getKey(), c.getName(), c.getSFType(), c.getSensor(), c.getUnits(), 
								c.getModule().stream().collect(Collectors.joining(", ")), c.getCfConventionId()});
			});
		}
		
		
	}

	/**
	 * @see AbstractHandler#execute(ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The dialog's parent is the workbench's modal dialog shell.
		ChannelsDialog dialog = new ChannelsDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		dialog.open();
		
		return null;
	}
}
