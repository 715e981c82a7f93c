/*
 * Shows the model's temperature calibration points in a four-column table (temperature, voltage
 * ratio, calculated value, residual) inside a tab of an SWT tab folder, and colours each residual
 * cell red or green by the point's error flag. fillTab must run first. It creates the tab item and
 * its composite, then fillMainSection measures the column widths, builds the table and viewer, and
 * attaches the providers. Until that has happened updateTable does nothing, because the viewer is
 * still null. setIrradianceCalibrationModel only swaps the model, so a later populate call is
 * needed to show the new points.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableItem;

public class TemperatureDependenceTab
{
	/**
	 * System colours belong to the default display and are shared, so this class never disposes
	 * them.
	 */
	private static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
	private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private static final String TAB_TITLE = "Temp correction";
	
	private static final String COLUMN_TEMPERATURE = "Temperature";
	private static final String COLUMN_AVG_VR = "Voltage Ratio";
	private static final String COLUMN_CALCULATED = "Calculated";
	private static final String COLUMN_RESIDUALS = "Residuals";

	/**
	 * This order sets the index that getResidualsColumnIndex returns. It must match the addColumn
	 * order in buildAndLayoutTable and the switch in getColumnText, or the red/green background
	 * lands on another column.
	 */
	private static final String[] COLUMN_HEADINGS =  {COLUMN_TEMPERATURE, COLUMN_AVG_VR, COLUMN_CALCULATED, COLUMN_RESIDUALS};

	private final TabFolder folder;
	private IrradianceCalibrationModel viewModel;

	private final int style;
	private Composite tabComp;
	private TabItem tab;
	
	private RBRTable calibrationTable;
	private RBRTableViewer calibrationTableViewer;

	/**
	 * Column widths in pixels. setupSizing fills them in, and they stay 0 until it runs, which
	 * must be before buildAndLayoutTable adds the columns.
	 */
	private int widestSTDCell;
	private int widestTemperatureCell;
	private int widestNormalCell;
		
	public TemperatureDependenceTab(IrradianceCalibrationModel viewModel, TabFolder folder, int style)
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
			}

			@Override
			public Object[] getElements(Object inputElement)
			{
				// updateTable sets the input to a CalibrationPoint array, so the input is returned
				// as the element list with no copy; any other input type would fail this cast.
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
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
			}

			@Override
			public void dispose()
			{
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex)
			{
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex)
			{
				if (element == null)
				{
					return "";
				}

				// Each element is one entry of the CalibrationPoint array that updateTable passes
				// to setInput.
				CalibrationPoint info = (CalibrationPoint) element;
				
				switch(columnIndex)
				{
				// Temperature gets three decimals and the other columns get nine. Locale.ENGLISH
				// keeps a dot as the separator whatever the user's locale, so 21.5 shows as
				// "21.500".
				case 0: return String.format(Locale.ENGLISH, "%.3f", info.getTemperature());
				case 1: return String.format(Locale.ENGLISH, "%.9f", info.getVoltageRatio());
				case 2: return String.format(Locale.ENGLISH, "%.9f", info.getCalculatedValue());
				case 3: return String.format(Locale.ENGLISH, "%.9f", info.getResidual());
				default: return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener listener)
			{
			}

		});
	}

	private RBRTableViewer buildAndLayoutTable(RBRTable table)
	{	
		RBRTableViewer tableViewer = new RBRTableViewer(table);
		
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		// Fixes the visible height at 160 pixels; rows beyond that are reached with the vertical
		// scroll bar the table was created with.
		tableGD.heightHint = 160;
		table.setLayoutData(tableGD);

		table.addColumn(COLUMN_TEMPERATURE, widestTemperatureCell, SWT.CENTER);
		// The voltage ratio and calculated columns share the width measured from the widest sample
		// string, "-9999.9999999".
		table.addColumn(COLUMN_AVG_VR, widestSTDCell, SWT.CENTER);
		table.addColumn(COLUMN_CALCULATED, widestSTDCell, SWT.CENTER);
		table.addColumn(COLUMN_RESIDUALS, widestNormalCell, SWT.CENTER);
		
		// This uses the calibrationTable field rather than the parameter, which only works because
		// fillMainSection assigns the field before passing it in.
		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);

		return tableViewer;
	}

	/**
	 * Must run after setInput, which creates the rows; each row's data is the CalibrationPoint the
	 * viewer bound to it, and only the residuals cell is coloured.
	 */
	private void colourResidualsColumn()
	{
		int index = getResidualsColumnIndex();
		
		for(TableItem item:calibrationTable.getItems())
		{
			if (((CalibrationPoint)item.getData()).hasError())
			{
				item.setBackground(index, RED);
			}
			else
			{
				item.setBackground(index, GREEN);
			}
		}
	}
	
	private int getResidualsColumnIndex()
	{
		// Finds the index by heading so it follows COLUMN_HEADINGS; with the current array this
		// returns 3.
		return Arrays.asList(COLUMN_HEADINGS).indexOf(COLUMN_RESIDUALS);
	}
	
	private void fillMainSection()
	{
		Composite mainComposite = new Composite(tabComp, SWT.NONE);
		
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.verticalSpacing = 0;
		mainCompositeGL.horizontalSpacing = 0;
		
		GridData rightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		
		mainComposite.setLayout(mainCompositeGL);
		mainComposite.setLayoutData(rightCompositeGD);
		
		// Measuring first means the widths are known when the columns are added. The temporary
		// label it puts in tabComp is disposed before the layout below runs.
		setupSizing();
		
		calibrationTable = new RBRTable(mainComposite, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL );
		
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		calibrationTable.setLayoutData(tablegd);

		calibrationTableViewer = buildAndLayoutTable(calibrationTable);
		
		attachContentProvider(calibrationTableViewer);
		attachLabelProvider(calibrationTableViewer);

		// Forces tabComp to recompute its children's layout now that the table has been added.
		tabComp.layout(true);
	}
	
	public void fillTab()
	{
		// Every call adds a new tab item and composite to the folder.
		tab = new TabItem(folder, style);
		tab.setText(TAB_TITLE);
		
		tabComp = new Composite(folder, style);
		GridData tabCompGD =  new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		tab.setControl(tabComp);
		
		fillMainSection();
		// populate runs only after the viewer exists, so updateTable gets past its early return
		// whenever the model has a point list.
		populate();
		
		// Packs after the rows are filled, so the composite is sized to the populated table.
		tabComp.pack();
	}
	
	public void populate()
	{
		updateTable();
	}
	
	/**
	 * Only replaces the reference; the table keeps the old points until populate is called.
	 */
	public void setIrradianceCalibrationModel(IrradianceCalibrationModel model)
	{
		viewModel = model;
	}

	/**
	 * Measures sample strings in the label's default font and adds padding: 10 px for the
	 * nine-decimal columns, 20 px for temperature and 30 px for residuals. For example, if
	 * "-99.9999" measures 50 px, the temperature column is 70 px wide.
	 */
	private void setupSizing()
	{
		Label sizingLabel = new Label(tabComp, SWT.NONE);
		sizingLabel.setText("-9999.9999999"); //Should be big enough
		Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = widestCell.x + 10;
		
		sizingLabel.setText("-99.9999"); //Should be big enough
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestTemperatureCell = widestCell.x + 20;

		sizingLabel.setText("-999.99999"); //Should be big enough
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestNormalCell = widestCell.x + 30;

		sizingLabel.dispose();
	}
	
	protected void updateTable()
	{		
		// Returns without touching the table when there is no model, no point list, no viewer yet
		// (before fillTab), or the table fails WidgetUtilities.isAccessible.
		if(viewModel == null || viewModel.getTemperatureCalibrationPoints() == null || calibrationTableViewer == null
				|| !WidgetUtilities.isAccessible(calibrationTableViewer.getTable()))
		{
			return;
		}
		
		// Copies the model's collection into an array because the content provider casts its input
		// to Object[]. An empty collection gives an empty table.
		CalibrationPoint[] points = viewModel.getTemperatureCalibrationPoints().toArray(new CalibrationPoint[viewModel.getTemperatureCalibrationPoints().size()]);

		calibrationTableViewer.setInput(points);
		
		colourResidualsColumn();
		calibrationTableViewer.refresh();
		
	}
}
