/*
 * Shows the instrument's subassemblies (PCBAs) in a four-column JFace table: serial, part with
 * revision, address and junked flag. The constructor builds an empty table. finishPopulate then
 * pulls the list from the model, wraps each entry in a Subassembly together with its module, and
 * replaces the viewer input. The Junked column is editable through a checkbox cell editor only
 * while the "Edit Junked column" button is checked, and each edit is written into the wrapped
 * SFPCBA. The address column is filled only for entries whose module lookup returned a module.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The panel to show subassemblies table.
 * 
 */
public class ProductPCBATable
{    
	/* Wrapper class so we can more easily alter table after a read */
    private static class Subassembly
    {
    	/**
    	 * The wrapped record; setIsJunked writes straight into it, so junked edits reach this
    	 * object rather than a copy held here.
    	 */
    	private final SFPCBA pcba;
    	/**
    	 * Set from getCurrentSubAssemblyInfo; a null module hides the address in the table.
    	 */
    	private AbstractFEModule module;
    	public Subassembly(SFPCBA pcba)
    	{
    		this.pcba = pcba;
    	}
    	public String getPartWithRevision()
    	{
    		return pcba.getPartWithRevision();
    	}
    	
    	public int getPCBAddress()
    	{
    		// A missing module gives -1, which column 2 of the label provider shows as blank; e.g.
    		// module null gives -1, which shows as "".
    		return module == null ? -1 : pcba.getAddress();
    	}
    	
    	public String getSerialNumber()
    	{
    		return pcba.getSerialNumber();
    	}

    	public boolean isJunked()
    	{
    		return pcba.isJunked();
    	}
    	
    	public void setIsJunked(boolean isJunked)
    	{
    		pcba.setJunked(isJunked);
    	}

    	public void setModule(AbstractFEModule module)
    	{
    		this.module = module;
    	}
    }

	/**
	 * These property names serve both as column titles and, through setColumnProperties, as the
	 * keys that canModify and getValue compare against.
	 */
	private static final Logger     LOG                     = Logger.getLogger(ProductPCBATable.class);
	private static final String     PROPERTY_SERIAL         = "PCB";
	private static final String     PROPERTY_PART           = "Part";
	private static final String     PROPERTY_ADDRESS        = "Address";
	private static final String     PROPERTY_JUNKED         = "Junked";

	private final Composite         parent;
	private TableViewer             subAssembliesTableViewer;
	/**
	 * Widths in pixels, indexed in parallel with columnTitle; buildAndLayoutTable reads
	 * columnWidths[i] for each title, so both arrays must keep the same length.
	 */
	private final int[]             columnWidths            = { 80, 150, 80, 80 };
	private final String[]          columnTitle             = { PROPERTY_SERIAL, PROPERTY_PART, PROPERTY_ADDRESS, PROPERTY_JUNKED };
	private Table                   table;
	private final L2FactoryModel        instrument;
	private Button                  editJunkedButton;

	/**
	 * Current viewer input; getCurrentSubAssemblyInfo replaces it as a whole, while junked edits
	 * change its elements in place.
	 */
	private Subassembly[] tableContent;

	/**
	 * Creates the subassemblies table in the given parent.
	 * 
	 */
	public ProductPCBATable(Composite parent,
			                L2FactoryModel instrument)
	{
		this.instrument = instrument;
		this.parent = parent;
		// Must run after parent is assigned, because buildControls creates the table and button in
		// it.
		buildControls();
	}

	private void attachCellEditors(final TableViewer viewer)
	{
		viewer.setCellModifier(new ICellModifier()
		{
			public boolean canModify(Object element, String property)
			{
				// JFace may query with a null element or property; neither is editable.
				if (element == null || property == null)
					return false;
				if (property.equals(PROPERTY_JUNKED))
				{
					// The button is created after the cell editors are attached, but canModify
					// only runs on a user click, by which time the button exists.
					if (editJunkedButton.getSelection())
						return true;
				}
				return false;
			}

			public Object getValue(Object element, String property)
			{
				Subassembly assembly = (Subassembly) element;
				if (PROPERTY_JUNKED.equals(property))
					return assembly.isJunked();
				// Only the Junked column has an editor, so other properties never reach a real
				// edit.
				return "";
			}

			public void modify(Object element, String property, Object value)
			{
				// JFace passes the SWT item here rather than the model element, so the Subassembly
				// is recovered from the item's data.
				TableItem item = (TableItem) element;
				Subassembly assembly = (Subassembly) item.getData();
				// CheckboxCellEditor yields a Boolean value.
				assembly.setIsJunked((Boolean) value);
				// Redraws the row so column 3 shows or clears "Junked".
				viewer.refresh(assembly);
			}
		});
		// Slots 0 to 2 stay null, which leaves those columns without an editor; slot 3 matches the
		// Junked column.
		CellEditor[] editors = new CellEditor[4];
		editors[3] = new CheckboxCellEditor(viewer.getTable());
		viewer.setCellEditors(editors);
		viewer.setColumnProperties(columnTitle);
	}

	private void attachContentProvider(TableViewer viewer)
	{
		viewer.setContentProvider(new IStructuredContentProvider()
		{
			public void dispose()
			{
			}

			public Object[] getElements(Object inputElement)
			{
				// The input is always the Subassembly[] held in tableContent, so a plain cast
				// returns it.
				return (Object[]) inputElement;
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}
		});
	}

	private void attachLabelProvider(TableViewer viewer)
	{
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

			public String getColumnText(Object element, int columnIndex)
			{
				Subassembly assembly = (Subassembly) element;

				switch (columnIndex)
				{
				case 0:
					return assembly.getSerialNumber();

				case 1:
					return assembly.getPartWithRevision();

				case 2:
					// Hides the -1 that marks a missing module.
					return assembly.getPCBAddress() < 0 ? "" : Integer.toString(assembly.getPCBAddress());

				case 3:
					return assembly.isJunked() ? "Junked" : "";

				default:
					// Reached only if a column were added beyond the four titles.
					return "Invalid column: " + columnIndex;
				}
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

	private TableViewer buildAndLayoutTable(Table table)
	{

		TableViewer tableViewer = new TableViewer(table);

		// Fills its cell without grabbing extra space, and asks for 80 pixels of height.
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.heightHint = 80;
		table.setLayoutData(tableGD);

		/*
		 * One column per title: PCB, part, address and junked state
		 */
		for (int i = 0; i < columnTitle.length; i++)
		{
			TableColumn column = new TableColumn(table, SWT.CENTER);
			column.setText(columnTitle[i]);
			column.setWidth(columnWidths[i]);

		}

		/* We want headers and lines visible */
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		return tableViewer;
	}

	private void buildControls()
	{
		/* Table */
		table = new Table(this.parent, SWT.BORDER | SWT.FULL_SELECTION);

		// Creates the viewer and columns before the providers and editors are attached to it.
		subAssembliesTableViewer = buildAndLayoutTable(table);

		attachContentProvider(subAssembliesTableViewer);
		attachLabelProvider(subAssembliesTableViewer);
		attachCellEditors(subAssembliesTableViewer);

		/*
		 * Start with an empty list of subassemblies; it is filled from the
		 * instrument in finishPopulate.
		 */
		tableContent = new Subassembly[0];
		// Starts with the empty array so the viewer has valid input before finishPopulate runs.
		subAssembliesTableViewer.setInput(tableContent);

		// Unchecked at start, so the Junked column is read-only until the user checks it.
		editJunkedButton = CheckButtonBuilder.getBuilder(parent).withText("Edit Junked column ").withSelection(false).build();
	}

	/**
	 * Allow external classes to indicate that we are done populating the table.
	 * When this is finished, we draw the table with the newly found subassemblies
	 */
	public void finishPopulate()
	{
		// Callers invoke this after the model's subassembly list is ready.
		getCurrentSubAssemblyInfo();
	}

	/* Redraw and reset the table */
	private void getCurrentSubAssemblyInfo()
	{
		try
		{

			// A null or empty list produces an empty table.
			List<SFPCBA> subAssemblies = instrument.getSubassemlies();
			if ((subAssemblies == null) || subAssemblies.isEmpty())
				tableContent = new Subassembly[0];
			else 
			{
				List<Subassembly> list = new ArrayList<>();
				for (SFPCBA subAssembly : subAssemblies)
				{
					Subassembly s = new Subassembly(subAssembly);
					// The module lookup may return null, in which case the address column stays
					// blank for this entry.
					s.setModule(instrument.getModule(subAssembly));
					list.add(s);
				}
	
				tableContent = list.toArray(new Subassembly[list.size()]);
			}
		}
		catch (Throwable t)
		{
			// If anything fails, only the message is logged; tableContent keeps its previous
			// value, and the viewer is still reset below.
			LOG.error(t.getMessage());
		}
		// Runs even after a failure, so the table always reflects whatever tableContent holds.
		subAssembliesTableViewer.setInput(tableContent);
		subAssembliesTableViewer.refresh();
	}

}
