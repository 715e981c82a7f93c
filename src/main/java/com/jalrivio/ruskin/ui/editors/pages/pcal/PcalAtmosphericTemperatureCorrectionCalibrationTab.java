/*
 * Builds a "Patm Temp correction" tab in a TabFolder holding a table of temperature correction
 * points. fillTab must be called first. It creates the tab item and its composite, loads the
 * calibration model from the dataset, measures the column widths, and then builds a TableViewer.
 * That viewer's content provider unwraps the PCalDataPoint array, and its label provider formats
 * eight columns. updateTable, which needs fillTab to have built the viewer, reloads the points
 * from the dataset and refreshes the table. It then colours the corrected %FS cells.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.ui.core.Colours;

import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PcalAtmosphericTemperatureCorrectionCalibrationTab {

	private final TabFolder parent;
	private final int style;

	private Composite tabComp;

	private TabItem tab;

	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	/**
	 * Starts as an empty array so the viewer has valid input even when the dataset supplies no
	 * points. It is replaced only when the dataset's saved model is used.
	 */
	private PCalDataPoint[] calibrationData = new PCalDataPoint[0];

	private PCalModel calibrationInformation;

	/**
	 * Pixel widths measured by setupSizing. They stay zero until it runs, so it must come before
	 * buildAndLayoutTable.
	 */
	private int widestSTDCell;

	private int widestTemperatureCell;

	private int widestNormalCell;

	private Clipboard calibrationCoeffsClipboard;

	private final RSKDataset dataset;

	/**
	 * Header texts. The table's column order is set by buildAndLayoutTable, not by the order of
	 * these constants, and the label provider's indexes follow that order.
	 */
	private static final String PATM_COLUMN = "Patm";

	private static final String TEMPERATURE_COLUMN = "Temp";

	private static final String AVG_VR_COLUMN = "Voltage Ratio";

	private static final String MEASURED_COLUMN = "Pressure";

	private static final String UNCORRECTED_ERROR_IN_DBAR_COLUMN = "ucError(dBar)";

	private static final String UNCORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "ucError(%FS)";

	private static final String CORRECTED_ERROR_IN_DBAR_COLUMN = "cError(dBar)";

	private static final String CORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "cError(%FS)";

	public PcalAtmosphericTemperatureCorrectionCalibrationTab(RSKDataset dataset, TabFolder parent, int style) {

		this.parent = parent;
		this.style = style;
		this.dataset = dataset;
	}


	/**
	 * The viewer input is expected to be an Object[], such as the PCalDataPoint array; a null
	 * input yields null.
	 */
	private void attachContentProvider(TableViewer calibrationTableViewer) {
		calibrationTableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement != null) {
					return (Object[]) inputElement;
				}

				return null;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

			}
		});
	}


	private void attachLabelProvider(TableViewer calibrationTableViewer) {
		calibrationTableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				// A null element renders as an empty row.
				if (element == null) {
					return "";
				}

				PCalDataPoint data = (PCalDataPoint) element;
				// The indexes match the column creation order: 0 Temp, 1 Pressure (calculated
				// value), 2 Patm, 3 Voltage Ratio (raw value), and 4 to 7 the uncorrected and
				// corrected errors. A NaN shows as blank. Locale.ENGLISH keeps a period as the
				// decimal separator, so 21.4567 becomes "21.457".
				switch (columnIndex) {
				case 0:
					return Double.isNaN(data.getTemperature()) ? "" : String.format(Locale.ENGLISH, "%.3f", data.getTemperature());
				case 1:
					return Double.isNaN(data.getCalculatedValue()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getCalculatedValue());
				case 2:
					return Double.isNaN(data.getPressureAtm()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getPressureAtm());
				case 3:
					return Double.isNaN(data.getRawValue()) ? "" : String.format(Locale.ENGLISH, "%.7f", data.getRawValue());
				case 4:
					return Double.isNaN(data.getErrorInDbarUnCorrected()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getErrorInDbarUnCorrected());
				case 5:
					return Double.isNaN(data.getErrorInPercentFullScaleUnCorrected()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getErrorInPercentFullScaleUnCorrected());
				case 6:
					return Double.isNaN(data.getErrorInDbarCorrected()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getErrorInDbarCorrected());
				case 7:
					return Double.isNaN(data.getErrorInPercentFullScaleCorrected()) ? "" : String.format(Locale.ENGLISH, "%.4f", data.getErrorInPercentFullScaleCorrected());
				// An index past column 7 shows the offending index, making a mismatch between
				// columns and labels visible.
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}

	private TableViewer buildAndLayoutTable(Table calibrationTable) {

		TableViewer tableViewer = new TableViewer(calibrationTable);

		// The 160 px height hint fixes the table's height, so any further rows scroll.
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGridData.heightHint = 160;
		calibrationTable.setLayoutData(tableGridData);

		// Temp, Pressure and Patm share the temperature width, Voltage Ratio uses the wider STD
		// width, and the four error columns use the normal width.
		TableColumn col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(TEMPERATURE_COLUMN);
		col.setWidth(widestTemperatureCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(MEASURED_COLUMN);
		col.setWidth(widestTemperatureCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(PATM_COLUMN);
		col.setWidth(widestTemperatureCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(AVG_VR_COLUMN);
		col.setWidth(widestSTDCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(UNCORRECTED_ERROR_IN_DBAR_COLUMN);
		col.setWidth(widestNormalCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(UNCORRECTED_ERROR_IN_FULL_SCALE_COLUMN);
		col.setWidth(widestNormalCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(CORRECTED_ERROR_IN_DBAR_COLUMN);
		col.setWidth(widestNormalCell);

		col = new TableColumn(calibrationTable, SWT.CENTER);
		col.setText(CORRECTED_ERROR_IN_FULL_SCALE_COLUMN);
		col.setWidth(widestNormalCell);

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);

		return tableViewer;
	}

	/**
	 * Does nothing until fillMainSection has created the table.
	 */
	public void updateColumnColours() {
		if (calibrationTable != null) {

			for (TableItem item : calibrationTable.getItems()) {
				// The viewer stores each row's PCalDataPoint as the item data.
				PCalDataPoint data = (PCalDataPoint) item.getData();
				double residuals = data.getErrorInPercentFullScaleCorrected();

				// column 7 is the corrected %FS error, column 6 the corrected dBar error
				if (Double.isNaN(residuals)) {
					// A NaN residual copies column 6's background so the cell looks uncoloured.
					// Otherwise, -0.04 is within 0.05 and turns green, while 0.051 turns red.
					item.setBackground(7, item.getBackground(6));
				} else if (Math.abs(residuals) <= 0.05) {
					item.setBackground(7, Colours.GREEN);
				} else {
					item.setBackground(7, Colours.RED);
				}
			}
		}
	}

	/**
	 * A single-column container with no spacing that holds only the table.
	 */
	private void fillMainSection() {
		Composite mainComposite= new Composite(tabComp, SWT.NONE);
		GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.verticalSpacing = 0;
		mainCompositeGL.horizontalSpacing = 0;
		GridData rightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		mainComposite.setLayout(mainCompositeGL);
		mainComposite.setLayoutData(rightCompositeGD);

		// Must run before buildAndLayoutTable, which reads the measured widths.
		setupSizing();

		calibrationTable = new Table(mainComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		calibrationTable.setLayoutData(tablegd);
		// buildAndLayoutTable replaces this layout data with its own, which carries the height
		// hint.
		calibrationTableViewer = buildAndLayoutTable(calibrationTable);
		attachContentProvider(calibrationTableViewer);
		attachLabelProvider(calibrationTableViewer);
		// The input is set only after both providers are attached, so the first rendering uses
		// them.
		calibrationTableViewer.setInput(calibrationData);
		tabComp.layout(true);

		// Created once per tab instance and reused on later calls.
		if (calibrationCoeffsClipboard == null) {
			calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
		}
	}

	public void fillTab() {
		// The tab item and its two-column composite are linked by setControl; both use the style
		// passed to the constructor.
		tab = new TabItem(parent, style);
		tab.setText("Patm Temp correction");
		tabComp = new Composite(parent, style);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);

		// The model is loaded before the table is built, so the initial input already holds the
		// dataset's points.
		initializeCalibrationInformation();

		fillMainSection();

		tabComp.pack();
	}

	private void initializeCalibrationInformation() {
		// Defaults are used while the dataset is initializing pcal or has no saved model: a new
		// model for the selected channel, with the mode as its marketing name, the gauge's default
		// head height and a core temperature of 22. In that case calibrationData keeps its
		// previous value.
		if (dataset.isInitializingPcal() || dataset.getPCalCalibrationPageInformation() == null) {
			calibrationInformation = new PCalModel(dataset.getPcalSelectedChannelIndex());

			calibrationInformation.setMarketingName(dataset.getMode());
			// set them to defaults
			calibrationInformation.setHead(calibrationInformation.getGaugePressure().getDefaultHeight());
			calibrationInformation.setCoreTemperature(22);
		} else {
			calibrationInformation = dataset.getPCalCalibrationPageInformation();
			calibrationData = dataset.getPCalCalibrationPageInformation().getTemperatureCorrectionSelectedPoints();
		}
	}


	/**
	 * Replaces only the model reference and does not refresh the table. A later updateTable
	 * reloads the model from the dataset and overwrites this one.
	 */
	public void setPcalCalibrationInformation(PCalModel calibrationInformation) {
		this.calibrationInformation = calibrationInformation;
	}

	private void setupSizing() {
		// A temporary label measures sample strings in the current font; padding of 10, 20 and 30
		// px is then added. The label is disposed afterwards so it never shows.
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
	 * Reloads the model, resets the input and then recolours, so the colours apply to the rows now
	 * showing the new data.
	 */
	public void updateTable() {
		initializeCalibrationInformation();
		calibrationTableViewer.setInput(calibrationData);
		updateColumnColours();
	}

}
