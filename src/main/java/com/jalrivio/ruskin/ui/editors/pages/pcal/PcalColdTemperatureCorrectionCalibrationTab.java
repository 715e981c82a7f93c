/*
 * Shows cold-temperature correction calibration points in an eight-column table on a "Cold Temp
 * correction" tab of an SWT tab folder. fillTab creates the tab and its composite, loads a
 * PCalModel from the dataset or builds a new one, then fillMainSection measures column widths,
 * builds the table viewer and attaches the mouse listeners. calculateCalibrationData filters the
 * model's cold points by sweep direction and writes the filtered set back to the model, so the
 * table and the model share one array. updateTable re-runs the model loading, resets the viewer
 * input and recolours the residual column. Clicking a row posts a cursor event for that point, and
 * a pop-up menu copies the table as tab-separated text.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PcalColdTemperatureCorrectionInformation;
import com.jalrivio.ruskin.data.pcal.PcalTemperatureCorrectionInformation;
import com.jalrivio.ruskin.ui.core.Colours;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PcalColdTemperatureCorrectionCalibrationTab {

	/**
	 * Column header texts; buildAndLayoutTable creates the columns in the order the label
	 * provider's indices expect (Temp, Pressure, Pref, Voltage Ratio, then the four error
	 * columns), not in the order declared here.
	 */
	protected static final String PREF_COLUMN = "Pref";
	protected static final String TEMPERATURE_COLUMN = "Temp";
	protected static final String AVG_VR_COLUMN = "Voltage Ratio";
	protected static final String MEASURED_COLUMN = "Pressure";
	protected static final String UNCORRECTED_ERROR_IN_DBAR_COLUMN = "ucError(dBar)";
	protected static final String UNCORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "ucError(%FS)";
	protected static final String CORRECTED_ERROR_IN_DBAR_COLUMN = "cError(dBar)";
	protected static final String CORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "cError(%FS)";
	/**
	 * Index of the last column, corrected error in %FS, whose background updateColumnColours sets.
	 */
	private static final int RESIDUAL_COLUMN_INDEX = 7;
	
	protected TabFolder folder;
	protected Integer style;

	protected PcalCalibrationTab pcalCorePage;
	protected L2Dataset dataset;

	protected Composite tabComp;
	protected TabItem tab;

	protected Table calibrationTable;
	protected TableViewer calibrationTableViewer;
	/**
	 * Starts empty so that a setInput call before any data is loaded shows zero rows instead of
	 * failing.
	 */
	protected PcalColdTemperatureCorrectionInformation[] calibrationData = new PcalColdTemperatureCorrectionInformation[0];

	protected PCalModel calibrationInformation;

	/**
	 * Pixel widths set by setupSizing; they stay 0 until it runs, so it must be called before
	 * buildAndLayoutTable.
	 */
	protected int widestSTDCell;
	protected int widestTemperatureCell;
	protected int widestNormalCell;

	protected final CalibrationTableEditorClickListener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();

	protected Clipboard clipboard;

	public PcalColdTemperatureCorrectionCalibrationTab(PcalCalibrationTab analysisPage, L2Dataset dataset, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.pcalCorePage = analysisPage;
		this.dataset = dataset;
	}

	/**
	 * Each input is cast straight to Object[], so the viewer input must always be an array such as
	 * calibrationData.
	 */
	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				return (Object[]) inputElement;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

			}

		});
	}

	private void attachLabelProvider(TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {

			public void removeListener(ILabelProviderListener lpl) {
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void dispose() {
			}

			public void addListener(ILabelProviderListener listener) {
			}

			// NaN values show as blank cells; precision differs per column, e.g. a bath
			// temperature of 4.12345 shows as "4.123" and a voltage ratio shows with 7 decimals.
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return "";
				}
				PcalColdTemperatureCorrectionInformation data = (PcalColdTemperatureCorrectionInformation) element;
				switch (columnIndex) {
				// Temperature
				case 0:
					return Double.isNaN(data.getBathTemperature()) ? "" : String.format("%.3f", data.getBathTemperature());
				case 1:
					return Double.isNaN(data.getCalculatedPressure()) ? "" : String.format("%.4f", data.getCalculatedPressure());
				case 2:
					return Double.isNaN(data.getReferencePressureInDbar()) ? "" : String.format("%.4f", data.getReferencePressureInDbar());
				case 3:
					return Double.isNaN(data.getPressureVoltageRatio()) ? "" : String.format("%.7f", data.getPressureVoltageRatio());
				case 4:
					return Double.isNaN(data.getNonCorrectedErrorInDbar()) ? "" : String.format("%.4f", data.getNonCorrectedErrorInDbar());
				case 5:
					return Double.isNaN(data.getNonCorrectedErrorInFullScale()) ? "" : String.format("%.4f", data.getNonCorrectedErrorInFullScale());
				case 6:
					return Double.isNaN(data.getCorrectedErrorInDbar()) ? "" : String.format("%.4f", data.getCorrectedErrorInDbar());
				case 7:
					return Double.isNaN(data.getCorrectedErrorInFullScale()) ? "" : String.format("%.4f", data.getCorrectedErrorInFullScale());
				}
				return "Invalid column: " + columnIndex;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}

	/**
	 * Columns are added to the calibrationTable field rather than to the parameter;
	 * fillMainSection passes that same table, so both refer to one widget.
	 */
	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer tableViewer = new TableViewer(table);
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.heightHint = 220;
		table.setLayoutData(tableGD);

		TableColumn column;

		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(TEMPERATURE_COLUMN);
		column.setWidth(widestTemperatureCell);
		
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(MEASURED_COLUMN);
		column.setWidth(widestTemperatureCell);
		
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(PREF_COLUMN);
		column.setWidth(widestTemperatureCell);
		
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(AVG_VR_COLUMN);
		column.setWidth(widestSTDCell);

		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(UNCORRECTED_ERROR_IN_DBAR_COLUMN);
		column.setWidth(widestNormalCell);

		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(UNCORRECTED_ERROR_IN_FULL_SCALE_COLUMN);
		column.setWidth(widestNormalCell);
		
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(CORRECTED_ERROR_IN_DBAR_COLUMN);
		column.setWidth(widestNormalCell);
		
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(CORRECTED_ERROR_IN_FULL_SCALE_COLUMN);
		column.setWidth(widestNormalCell);

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);

		return tableViewer;
	}

	/**
	 * Returns without touching calibrationData when the first four coefficients from the owning
	 * calibration tab are all exactly zero.
	 */
	public void calculateCalibrationData() {
		double[] coeffs = pcalCorePage.getNewCoefficients();
		
		if (Math.abs(coeffs[0]) == 0.0 && Math.abs(coeffs[1]) == 0.0 && Math.abs(coeffs[2]) == 0.0 && Math.abs(coeffs[3]) == 0.0) {
			return;
		}
		
		ArrayList<PcalColdTemperatureCorrectionInformation> tableDataList = new ArrayList<PcalColdTemperatureCorrectionInformation>();

		PcalColdTemperatureCorrectionInformation[] coldData = calibrationInformation.getAllColdCorrectionCalibrationPoints();
		
		for (int i = 0; i < coldData.length; i++) {
			// UP keeps points on a rising run: with reference pressures [10, 20, 15], index 0 (10
			// < 20) and index 1 (20 > 10) are kept, index 2 is dropped.
			switch (calibrationInformation.getDirection()) {
			case UP:
				{
					if ((i + 1 < coldData.length && coldData[i].getReferencePressureInDbar() < coldData[i + 1].getReferencePressureInDbar()) || (i > 0 && coldData[i].getReferencePressureInDbar() > coldData[i - 1].getReferencePressureInDbar())) {
						tableDataList.add(coldData[i]);
					}
				}
				break;
			// DOWN keeps the last point and any point followed by a lower one: for [10, 20, 15]
			// index 0 is dropped, indices 1 and 2 are kept.
			case DOWN:
				if (i + 1 >= coldData.length || coldData[i + 1].getReferencePressureInDbar() < coldData[i].getReferencePressureInDbar()) {
					tableDataList.add(coldData[i]);
				}
				break;
			case COMPLETE:
				tableDataList.add(coldData[i]);
				break;
			// Any other direction adds nothing, leaving an empty table.
			default:
				break;
			}
		}

		// Writing the filtered array back makes the model hold the same rows the table shows.
		calibrationData = tableDataList.toArray(new PcalColdTemperatureCorrectionInformation[tableDataList.size()]);
		calibrationInformation.setColdCorrectionCalibrationPoints(calibrationData);
	}

	protected int getResidualColumnIndex() {
		return RESIDUAL_COLUMN_INDEX;
	}

	/**
	 * Sorts each row by its absolute corrected %FS error: up to 0.05 is green, up to 0.1 orange,
	 * above that red; e.g. 0.07 turns orange and clears the error flag. The table items must
	 * already exist, so this runs after setInput.
	 */
	public void updateColumnColours() {
		double residuals;
		PcalColdTemperatureCorrectionInformation data;

		for (TableItem item : calibrationTable.getItems()) {
			residuals = ((PcalTemperatureCorrectionInformation) item.getData()).getCorrectedErrorInFullScale();
			data = (PcalColdTemperatureCorrectionInformation) item.getData();

			// NaN copies column 1's background so the cell looks uncoloured, and the row is still
			// flagged as having errors.
			if (Double.isNaN(residuals)) {
				item.setBackground(getResidualColumnIndex(), item.getBackground(1));
				data.setHasErrors(true);
			} else if (Math.abs(residuals) <= 0.05) {
				item.setBackground(getResidualColumnIndex(), Colours.GREEN);
				data.setHasErrors(false);
			} else if (Math.abs(residuals) <= 0.1) {
				item.setBackground(RESIDUAL_COLUMN_INDEX, Colours.ORANGE);
				data.setHasErrors(false);
			} else {
				item.setBackground(getResidualColumnIndex(), Colours.RED);
				data.setHasErrors(true);
			}
		}
	}

	/**
	 * Expects fillTab to have set tabComp and tab first; setupSizing runs before the table is
	 * built so the column widths are known.
	 */
	protected void fillMainSection() {
		Composite mainComposite = new Composite(tabComp, SWT.NONE);
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.verticalSpacing = 0;
		mainCompositeGL.horizontalSpacing = 0;
		GridData rightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		mainComposite.setLayout(mainCompositeGL);
		mainComposite.setLayoutData(rightCompositeGD);

		setupSizing();
		calibrationTable = new Table(mainComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		calibrationTable.setLayoutData(tablegd);
		calibrationTableViewer = buildAndLayoutTable(calibrationTable);
		attachContentProvider(calibrationTableViewer);
		attachLabelProvider(calibrationTableViewer);
		calibrationTableViewer.setInput(calibrationData);
		calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);
		tabComp.layout(true);

		clipboard = new Clipboard(calibrationTable.getDisplay());
		// Each mouse press builds a new pop-up menu with a single "Copy table" item and installs
		// it as the table's menu.
		calibrationTable.addListener(SWT.MouseDown, (SafeSwtEventListener) event -> {
			Menu menu = new Menu(tab.getParent().getShell(), SWT.POP_UP);
			MenuItem copyTable = new MenuItem(menu, SWT.PUSH);
			copyTable.setText("Copy table");
			copyTable.addSelectionListener(new PcalColdTemperatureCorrectionCalibrationTab.CopyTableListener());
			calibrationTable.setMenu(menu);
		});
	}

	/**
	 * initializeCalibrationInformation must run before fillMainSection so that the viewer's first
	 * input is the loaded cold points.
	 */
	public void fillTab() {
		tab = new TabItem(folder, style);
		tab.setText("Cold Temp correction");

		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);

		initializeCalibrationInformation();
		fillMainSection();

		tabComp.pack();
	}

	/**
	 * A new model gets the selected channel index, the dataset mode as its marketing name, the
	 * gauge's default height as head and a temperature of 22.0; calibrationData is left as it was
	 * in that branch.
	 */
	protected void initializeCalibrationInformation() {

		if (dataset.isInitializingPcal() || dataset.getPCalCalibrationPageInformation() == null) {
			calibrationInformation = new PCalModel(dataset.getPcalSelectedChannelIndex());
			calibrationInformation.setMarketingName(dataset.getMode());
			calibrationInformation.setHead(calibrationInformation.getGaugePressure().getDefaultHeight());
			calibrationInformation.setTemperature(22.0);
		} else {
			// Otherwise the stored model is reused and its cold points become the table rows.
			calibrationInformation = dataset.getPCalCalibrationPageInformation();
			calibrationData = calibrationInformation.getColdCorrectionCalibrationPoints();
		}
	}

	/**
	 * True only for chart sample selection and reload requests.
	 */
	protected boolean isIntrestedRequest(UpdateRequest request) {
		if (request.equals(UpdateRequest.CHART_SAMPLE_SELECTION) || request.equals(UpdateRequest.RELOAD)) {
			return true;
		}

		return false;
	}

	public void performRequest(UpdateRequest request, Object data) {

	}

	/**
	 * Replaces the model only; calibrationData and the table stay unchanged until they are
	 * recalculated or refreshed.
	 */
	public void setPcalCalibrationInformation(PCalModel calibrationInformation) {
		this.calibrationInformation = calibrationInformation;
	}

	/**
	 * Measures sample strings in the label's font and adds padding of 10, 20 and 30 pixels; the
	 * temporary label is disposed once measuring is done.
	 */
	protected void setupSizing() {
		Label sizingLabel = new Label(tabComp, SWT.NONE);
		sizingLabel.setText("-9999.9999999");
		Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = widestCell.x + 10;

		sizingLabel.setText("-99.9999");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestTemperatureCell = widestCell.x + 20;

		sizingLabel.setText("-999.99999");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestNormalCell = widestCell.x + 30;

		sizingLabel.dispose();
	}

	/**
	 * Needs fillMainSection to have run, since calibrationTableViewer is created there.
	 */
	public void updateTable() {
		initializeCalibrationInformation();
		calibrationTableViewer.setInput(calibrationData);
		updateColumnColours();
	}

	/**
	 * On mouse up the selected row index is used directly as an index into calibrationData, which
	 * relies on the viewer showing that array in its own order; with no selection (index -1)
	 * nothing is posted.
	 */
	private class CalibrationTableEditorClickListener implements SafeSwtEventListener {

		@Override
		public void handler(Event event) {
			Integer data;
			if (calibrationTable.getSelectionIndex() >= 0) {
				data = calibrationData[calibrationTable.getSelectionIndex()].getIndex();
				new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, data));
			}
		}
	}

	// Copies the whole table to the clipboard as tab-separated text
	class CopyTableListener extends SelectionAdapter {
		/**
		 * Writes the cell text exactly as displayed, tabs between columns and CRLF after each row,
		 * with no header row.
		 */
		public void widgetSelected(SelectionEvent e) {
			StringBuilder copyString = new StringBuilder();
			for (TableItem item : calibrationTable.getItems()) {
				for (int i = 0; i < calibrationTable.getColumnCount(); i++) {
					copyString.append(item.getText(i));
					if (i < calibrationTable.getColumnCount() - 1) {
						copyString.append("\t");
					}
				}
				copyString.append("\r\n");
			}

			TextTransfer textTransfer = TextTransfer.getInstance();
			clipboard.setContents(new Object[] { copyString.toString() }, new Transfer[] { textTransfer });
		}
	}
}
