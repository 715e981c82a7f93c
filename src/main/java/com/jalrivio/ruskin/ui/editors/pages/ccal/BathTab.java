/*
 * Builds the "Bath" tab of an SWT tab folder for conductivity calibration. The tab holds two text
 * fields for the reference salinity of the 15°C and 25°C baths, and a five-column table showing
 * both baths' information from the view model. fillTab must run before anything else, because it
 * creates the widgets, sizes the columns, loads the model values and registers the folder
 * listener. Each edit to a salinity field passes a keystroke filter, is parsed, is written to the
 * model, and then refreshes the table. Table clicks and switches to this tab both go through
 * updateSelection, which pushes the chosen bath row to the view model only while this tab is
 * showing.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.SalinityBathInformation;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class BathTab
{
	/**
	 * Runs on every selection in the folder but acts only when this tab is the one selected. It
	 * then puts the model into salinity bath calibration state and re-syncs the table selection,
	 * which defaults to the first row.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent event)
		{
			if (!isTabSelected())
			{
				return;
			}
			viewModel.setSalinityBathCalibrationState();
			updateSelection(tableViewer.getTable());
		}
	}

	/**
	 * One instance serves both text fields, both as modify and as verify listener. populate
	 * detaches it while writing text so that model values are not fed back into the model.
	 */
	public class SalinityTextBoxListener implements ModifyListener, VerifyListener
	{
		@Override
		public void modifyText(ModifyEvent event)
		{
			// Both fields are parsed on any change to either one, so an empty field or a lone "."
			// cannot be parsed. The change is then ignored and neither model value nor table is updated.
			double value15;
			double value25;
			try
			{
				value15 = Double.parseDouble(salinity15.getText());
				value25 = Double.parseDouble(salinity25.getText());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// The value is stored before hasErrors is asked, so the colour reflects the new value:
			// red on error, otherwise the background captured from salinity15 when it was created.
			viewModel.get15DegreeBathInformation().setReferenceSalinity(value15);
			salinity15.setBackground(viewModel.get15DegreeBathInformation().hasErrors() ? RED : defaultColour);
			viewModel.get25DegreeBathInformation().setReferenceSalinity(value25);
			salinity25.setBackground(viewModel.get25DegreeBathInformation().hasErrors() ? RED : defaultColour);
			// The model is notified only after both baths hold their new values, and the table is
			// redrawn last so it shows them.
			viewModel.updatedSalinityValue();
			updateTable();
		}

		/**
		 * Lets through only digits, one decimal point, backspace and delete. With "34.5" in the
		 * field, typing "." is rejected because the text already has a point, while typing "7" is
		 * accepted.
		 */
		@Override
		public void verifyText(VerifyEvent event)
		{
			((Text) event.widget).removeModifyListener(this);
			// The keystroke starts out rejected, and each accepted case below sets it back to
			// true.
			event.doit = false;
			char newchar = event.character;
			String string = ((Text) event.widget).getText();
			// Only numbers are valid
			if (Character.isDigit(newchar))
			{
				event.doit = true;
			}
			if (newchar == '.' && !string.contains("."))
			{
				event.doit = true;
			}
			if (newchar == SWT.BS || newchar == SWT.DEL)
			{
				event.doit = true;
			}
			((Text) event.widget).addModifyListener(this);
		}
	}

	/**
	 * Registered for MouseUp on the table in createTableSection and forwards to clickTable.
	 */
	private class TableSelectionListener implements SafeSwtEventListener
	{
		@Override
		public void handler(Event event)
		{
			clickTable();
		}
	}

	private static final Logger LOG = Logger.getLogger(BathTab.class);
	/**
	 * A shared system colour used for out-of-range or erroneous salinity values.
	 */
	private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	/**
	 * Captured from salinity15 in create15SalinityGroup and used to restore both fields. It stays
	 * null until fillTab has built the widgets.
	 */
	private Color defaultColour = null;
	/**
	 * The header constants appear in the order that setupTableColumns creates the columns, which
	 * matches the column indexes in getColumnText (0 temperature, 1 DUT VR, 2 Std Dev, 3 PSU, 4
	 * mS/cm).
	 */
	private static final String AVG_COLUMN = "DUT VR";
	private static final String STD_COLUMN = "Std Dev";
	private static final String BATH_TEMPERATURE_COLUMN = "Temp (\u00b0C)";
	private static final String SALINITY_COLUMN = "Ref (PSU)";
	private static final String CONDUCTIVITY_COLUMN = "Ref (mS/cm)";
	private final TabFolder folder;
	private final ViewModel viewModel;
	private final int style;
	private Composite tabComp;
	private TabItem tab;
	private Text salinity15;
	private Text salinity25;
	/**
	 * Set by setupSizing and used as the width of every column, so it must be computed before
	 * setupTableColumns runs.
	 */
	private int widestSTDCell;
	private TableViewer tableViewer;
	private final TableSelectionListener tableSelectionListener = new TableSelectionListener();
	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();
	private final SalinityTextBoxListener salinityModifyVerifyListener = new SalinityTextBoxListener();

	/**
	 * Only stores its arguments; no widget exists until fillTab is called.
	 */
	public BathTab(ViewModel viewModel, TabFolder folder, int style)
	{
		this.folder = folder;
		this.style = style;
		this.viewModel = viewModel;
	}

	private void attachContentProvider(TableViewer viewer)
	{
		viewer.setContentProvider(new IStructuredContentProvider()
		{
			@Override
			public void dispose()
			{
				// no op
			}

			@Override
			public Object[] getElements(Object inputElement)
			{
				// The input must be an Object[]; updateTable passes a two-element array, so the
				// table always shows the 15°C row above the 25°C row.
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
				// no op
			}
		});
	}

	private void attachLabelProvider(TableViewer viewer)
	{
		viewer.setLabelProvider(new ITableLabelProvider()
		{
			@Override
			public void addListener(ILabelProviderListener listener)
			{
				// no op
			}

			@Override
			public void dispose()
			{
				// no op
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex)
			{
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex)
			{
				// Formats with Locale.ENGLISH so the decimal separator is always ".", the same
				// form Double.parseDouble reads back. Temperature and salinity get 4 decimals,
				// ratio and deviation 7, and conductivity 6; a salinity of 35 shows as "35.0000".
				if (element == null)
				{
					return "";
				}

				try
				{
					SalinityBathInformation info = (SalinityBathInformation) element;
					String s;
					switch (columnIndex)
					{
						case 0:
							return String.format(Locale.ENGLISH, "%.4f", info.getBathTemperature()); //$NON-NLS-1$
						case 1:
							return String.format(Locale.ENGLISH, "%.7f", info.getMeasuredVoltageRatio()); //$NON-NLS-1$
						case 2:
							return String.format(Locale.ENGLISH, "%.7f", info.getMeasuredStandardDeviation()); //$NON-NLS-1$
						case 3:
							return String.format(Locale.ENGLISH, "%.4f", info.getReferenceSalinity()); //$NON-NLS-1$
						case 4:
							return String.format(Locale.ENGLISH, "%.6f", info.getReferenceConductivity()); //$NON-NLS-1$
						default:
							s = "Invalid column: " + columnIndex;
					}
					return s;
				}
				catch (Exception e)
				{
					LOG.error(e.getMessage());
				}

				return "Invalid column: " + columnIndex;
			}

			@Override
			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener)
			{
				// no op
			}
		});
	}

	private void create15SalinityGroup(Composite parent)
	{
		Group main = createGroup(parent, 1, "Salinity 15\u00b0C bath");
		salinity15 = new Text(main, SWT.BORDER);
		// Read before any red is applied, so it holds the platform's default background for text
		// fields.
		defaultColour = salinity15.getBackground();
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.widthHint = 80;
		salinity15.setLayoutData(gridData);
		salinity15.addModifyListener(salinityModifyVerifyListener);
		salinity15.addVerifyListener(salinityModifyVerifyListener);
	}

	private void create25SalinityGroup(Composite parent)
	{
		Group main = createGroup(parent, 1, "Salinity 25\u00b0C bath");
		salinity25 = new Text(main, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		gridData.widthHint = 80;
		salinity25.setLayoutData(gridData);
		salinity25.addModifyListener(salinityModifyVerifyListener);
		salinity25.addVerifyListener(salinityModifyVerifyListener);
	}

	private Composite createComposite(Composite parent, int columns)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout compositeGL = new GridLayout();
		compositeGL.numColumns = columns;
		compositeGL.verticalSpacing = 0;
		compositeGL.horizontalSpacing = 0;
		// Fills its cell without grabbing spare space, and sets zero spacing so nested parts sit
		// tightly.
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		composite.setLayout(compositeGL);
		composite.setLayoutData(compositeGD);
		return composite;
	}

	private Group createGroup(Composite parent, int columns, String name)
	{
		Group group = new Group(parent, SWT.NONE);
		GridLayout compositeGL = new GridLayout();
		compositeGL.numColumns = columns;
		compositeGL.verticalSpacing = 0;
		compositeGL.horizontalSpacing = 0;
		GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		group.setLayout(compositeGL);
		group.setLayoutData(compositeGD);
		group.setText(name);
		return group;
	}

	private void createTableSection(Composite parent)
	{
		Composite main = createComposite(parent, 1);
		tableViewer = createTableViewer(main);
		tableViewer.getTable().addListener(SWT.MouseUp, tableSelectionListener);
	}

	private TableViewer createTableViewer(Composite parent)
	{
		Table table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		table.setLayoutData(tablegd);
		// Columns are created on the bare table before the viewer wraps it.
		setupTableColumns(table);

		TableViewer tableViewer = new TableViewer(table);
		// This layout data lets the table grab spare horizontal space.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		tableViewer.getTable().setLayoutData(gd);

		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);

		return tableViewer;
	}

	private void createWidgetSection(Composite parent)
	{
		// Two columns, so the 15°C and 25°C groups sit side by side.
		Composite main = createComposite(parent, 2);
		create15SalinityGroup(main);
		create25SalinityGroup(main);
	}

	public void fillTab()
	{
		tab = new TabItem(folder, style);
		tab.setText("Bath"); //$NON-NLS-1$
		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 1;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);
		// Must come before createTableSection because the column widths read widestSTDCell, and it
		// needs tabComp to host its temporary label.
		setupSizing();

		createWidgetSection(tabComp);
		createTableSection(tabComp);
		// populate writes into the text fields and the table, so it must follow both create calls.
		populate();

		tabComp.pack();// Pack to make the composite small, must be done after all is populated

		folder.addSelectionListener(folderSelectionListener);
	}

	private void clickTable()
	{
		updateSelection(tableViewer.getTable());
	}

	private boolean isTabSelected()
	{
		// Compares the folder's currently selected item with this tab by equals.
		TabItem item = folder.getItems()[folder.getSelectionIndex()];
		if (!item.equals(tab))
		{
			return false;
		}

		return true;
	}

	public void populate()
	{
		// Listeners are removed so that the formatted text is neither filtered by verifyText nor
		// written back through modifyText.
		salinity15.removeModifyListener(salinityModifyVerifyListener);
		salinity15.removeVerifyListener(salinityModifyVerifyListener);
		double value = viewModel.get15DegreeBathInformation().getReferenceSalinity();
		salinity15.setText(String.format(Locale.ENGLISH, "%.4f", value));
		// The colour here comes from a fixed open range rather than the model's error check: 35.0
		// keeps the default colour, while 33.0 and 37.0 turn red.
		salinity15.setBackground((value < 37 && value > 33) ? defaultColour : RED);
		salinity15.addModifyListener(salinityModifyVerifyListener);
		salinity15.addVerifyListener(salinityModifyVerifyListener);

		salinity25.removeModifyListener(salinityModifyVerifyListener);
		salinity25.removeVerifyListener(salinityModifyVerifyListener);
		value = viewModel.get25DegreeBathInformation().getReferenceSalinity();
		salinity25.setText(String.format(Locale.ENGLISH, "%.4f", value));
		salinity25.setBackground((value < 37 && value > 33) ? defaultColour : RED);
		salinity25.addModifyListener(salinityModifyVerifyListener);
		salinity25.addVerifyListener(salinityModifyVerifyListener);

		updateTable();
	}

	protected void setupSizing()
	{
		// A throwaway label measures the text "-0.9999999". The measured width plus 10 pixels
		// becomes the shared column width, and the label is then disposed.
		Label sizingLabel = new Label(tabComp, SWT.NONE);
		sizingLabel.setText("-0.9999999");
		Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = widestCell.x + 10;
		sizingLabel.dispose();
	}

	protected void setupTableColumns(Table table)
	{
		// Existing columns are disposed first, so a repeat call rebuilds the five columns instead
		// of appending more.
		for (TableColumn columnToDispose : table.getColumns())
		{
			columnToDispose.dispose();
		}

		TableColumn column = new TableColumn(table, SWT.RIGHT);
		column.setText(BATH_TEMPERATURE_COLUMN);
		column.setWidth(widestSTDCell);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(AVG_COLUMN);
		column.setWidth(widestSTDCell);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(STD_COLUMN);
		column.setWidth(widestSTDCell);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(SALINITY_COLUMN);
		column.setWidth(widestSTDCell);

		column = new TableColumn(table, SWT.RIGHT);
		column.setText(CONDUCTIVITY_COLUMN);
		column.setWidth(widestSTDCell);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Public entry point that just redraws the table from the current model.
	 */
	public void update()
	{
		updateTable();
	}

	private void updateSelection(Table table)
	{
		if (!isTabSelected())
		{
			return;
		}

		// With no row selected, the first row is chosen. Because of how updateTable orders its
		// input, that row is the 15°C bath.
		if (table.getSelectionIndex() < 0)
		{
			table.select(0);
		}
		
		// getData on a JFace-managed item returns the element the row was built from, which here
		// is a SalinityBathInformation.
		SalinityBathInformation info = (SalinityBathInformation) table.getSelection()[0].getData();
		viewModel.setSelection(info);
	}

	public void updateTable()
	{
		// A fresh input array is built on each call. refresh then re-reads every label, so values
		// changed inside the same model objects are shown too.
		SalinityBathInformation[] info = { viewModel.get15DegreeBathInformation(), viewModel.get25DegreeBathInformation() };
		tableViewer.setInput(info);
		tableViewer.refresh();
	}
}
