/*
 * Builds an SWT tab that shows temperature-correction calibration points in an eight-column table.
 * fillTab creates the tab item and its composite, loads the model from the dataset, then calls
 * fillMainSection. fillMainSection measures column widths, builds the columns, attaches the
 * content and label providers, and sets the point array as input. updateTable reloads the points
 * from the dataset, resets the input and recolours the last column. fillTab must run before
 * updateTable, which dereferences the viewer without a null check.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PcalTemperatureCorrectionInformation;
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

@SuppressWarnings({ "nls" })
public class PcalTemperatureCorrectionCalibrationTab {

	private final TabFolder folder;
	private final int style;
	private final PcalCalibrationTab pcalCorePage;
	private final L2Dataset dataset;

	private Composite tabComp;
	private TabItem tab;

	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	// Starts as an empty array so the viewer gets a non-null array input when the dataset holds no
	// saved points; the content provider casts its input to Object[].
	private PcalTemperatureCorrectionInformation[] calibrationData = new PcalTemperatureCorrectionInformation[0];
	private PCalModel calibrationInformation;

	// These three widths are set only in setupSizing and read in buildAndLayoutTable, so
	// setupSizing must run first or every column gets width 0.
	private int widestSTDCell;
	private int widestTemperatureCell;
	private int widestNormalCell;
	private Clipboard calibrationCoeffsClipboard;

	private static final String PATM_COLUMN = "Patm";
	private static final String TEMPERATURE_COLUMN = "Temp";
	private static final String AVG_VR_COLUMN = "Voltage Ratio";
	private static final String MEASURED_COLUMN = "Pressure";
	private static final String UNCORRECTED_ERROR_IN_DBAR_COLUMN = "ucError(dBar)";
	private static final String UNCORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "ucError(%FS)";
	private static final String CORRECTED_ERROR_IN_DBAR_COLUMN = "cError(dBar)";
	private static final String CORRECTED_ERROR_IN_FULL_SCALE_COLUMN = "cError(%FS)";

	public PcalTemperatureCorrectionCalibrationTab(final PcalCalibrationTab analysisPage,
			final L2Dataset dataset, final TabFolder folder, final int style) {
		this.folder = folder;
		this.style = style;
		this.pcalCorePage = analysisPage;
		this.dataset = dataset;
	}

	/**
	 * Sets up content provider which is the List of Items
	 *
	 * @param viewer
	 */
	private void attachContentProvider(final TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
				// nothing to do here
			}

			@Override
			public Object[] getElements(final Object inputElement) {
				// The viewer input must be an array, such as calibrationData; any other input type
				// fails this cast.
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
				// nothing to do here
			}
		});
	}

	/**
	 * Set up the Label Provider: format data correctly for each column
	 *
	 * @param viewer
	 */
	private void attachLabelProvider(final TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void addListener(final ILabelProviderListener listener) {
				// nothing to do here
			}

			@Override
			public void dispose() {
				// nothing to do here
			}

			@Override
			public Image getColumnImage(final Object element, final int columnIndex) {
				return null;
			}

			@Override
			public String getColumnText(final Object element, final int columnIndex) {
				if (element == null) {
					return "";
				}
				final PcalTemperatureCorrectionInformation data = (PcalTemperatureCorrectionInformation) element;

				// Column indices must follow the creation order in buildAndLayoutTable: Temp,
				// Pressure, Patm, Voltage Ratio, then four error columns. A NaN value gives a
				// blank cell. Locale.ENGLISH keeps a dot decimal separator, so a bath temperature
				// of 22.0 shows as "22.000".
				switch (columnIndex) {
				case 0:
					return Double.isNaN(data.getBathTemperature()) ? "" : String.format(Locale.ENGLISH,
							"%.3f", Double.valueOf(data.getBathTemperature()));
				case 1:
					return Double.isNaN(data.getCalculatedPressure()) ? "" : String.format(
							Locale.ENGLISH, "%.4f", Double.valueOf(data.getCalculatedPressure()));
				case 2:
					return Double.isNaN(data.getAtmPressure()) ? "" : String.format(Locale.ENGLISH,
							"%.4f", Double.valueOf(data.getAtmPressure()));
				case 3:
					return Double.isNaN(data.getPressureVoltageRatio()) ? "" : String.format(
							Locale.ENGLISH, "%.7f", Double.valueOf(data.getPressureVoltageRatio()));
				case 4:
					return Double.isNaN(data.getNonCorrectedErrorInDbar()) ? "" : String.format(
							Locale.ENGLISH, "%.4f", Double.valueOf(data.getNonCorrectedErrorInDbar()));
				case 5:
					return Double.isNaN(data.getNonCorrectedErrorInFullScale()) ? "" : String.format(
							Locale.ENGLISH, "%.4f",
							Double.valueOf(data.getNonCorrectedErrorInFullScale()));
				case 6:
					return Double.isNaN(data.getCorrectedErrorInDbar()) ? "" : String.format(Locale.ENGLISH,
							"%.4f", Double.valueOf(data.getCorrectedErrorInDbar()));
				case 7:
					return Double.isNaN(data.getCorrectedErrorInFullScale()) ? "" : String.format(
							Locale.ENGLISH, "%.4f",
							Double.valueOf(data.getCorrectedErrorInFullScale()));
				// Reached only if the table gains more than eight columns.
				default:
					return "Invalid column: " + columnIndex;
				}
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) {
				return false;
			}

			@Override
			public void removeListener(final ILabelProviderListener lpl) {
				// nothing to do here
			}
		});
	}

	/**
	 * Builds and formats the temperature correction table and its columns
	 *
	 * @param table
	 */
	private TableViewer buildAndLayoutTable(final Table table) {
		final TableViewer tableViewer = new TableViewer(table);

		final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.heightHint = 160;
		table.setLayoutData(tableGD);

		// Columns are added to the calibrationTable field, not to the table parameter, so that
		// field must already hold the passed table, as fillMainSection arranges.
		TableColumn column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(TEMPERATURE_COLUMN);
		column.setWidth(widestTemperatureCell);
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(MEASURED_COLUMN);
		column.setWidth(widestTemperatureCell);
		column = new TableColumn(calibrationTable, SWT.CENTER);
		column.setText(PATM_COLUMN);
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

	// Colours only the cError(%FS) column, at index 7: green when the absolute value is at most
	// 0.05, red otherwise. For example, -0.03 gives green and 0.051 gives red. A NaN value copies
	// column 6's background so the cell looks uncoloured. Each item's data is cast to a correction
	// point, which holds because the viewer attaches its element to each item.
	public void updateColumnColours() {
		if (calibrationTable != null) {
			for (final TableItem item : calibrationTable.getItems()) {
				final double residuals = ((PcalTemperatureCorrectionInformation) item.getData())
						.getCorrectedErrorInFullScale();

				if (Double.isNaN(residuals)) {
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
	 * Fill the Main section with the calibration table
	 */
	private void fillMainSection() {
		final Composite mainComposite = new Composite(tabComp, SWT.NONE);

		final GridLayout mainCompositeGL = new GridLayout();
		mainCompositeGL.numColumns = 1;
		mainCompositeGL.verticalSpacing = 0;
		mainCompositeGL.horizontalSpacing = 0;
		final GridData rightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);

		mainComposite.setLayout(mainCompositeGL);
		mainComposite.setLayoutData(rightCompositeGD);

		// Must precede buildAndLayoutTable, which reads the widths measured here; it also needs
		// tabComp to exist for its temporary label.
		setupSizing();
		calibrationTable = new Table(mainComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		calibrationTable.setLayoutData(tablegd);

		calibrationTableViewer = buildAndLayoutTable(calibrationTable);
		attachContentProvider(calibrationTableViewer);
		attachLabelProvider(calibrationTableViewer);
		// Hands the viewer the array reference currently held, which
		// initializeCalibrationInformation has already filled from the dataset when saved points
		// exist.
		calibrationTableViewer.setInput(calibrationData);

		// Re-lays out the tab so the newly added composite and table get their sizes.
		tabComp.layout(true);

		// The clipboard is created only once per instance, so a repeated fill keeps the existing
		// one.
		if (calibrationCoeffsClipboard == null) {
			calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
		}
	}

	/**
	 * Fills in the tab with information depending on the tab data
	 */
	public void fillTab() {
		// Each call adds a new tab item and composite to the folder, so calling fillTab twice
		// gives two tabs.
		tab = new TabItem(folder, style);
		tab.setText("Patm Temp correction");

		tabComp = new Composite(folder, style);
		final GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;

		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		tab.setControl(tabComp);
		// Runs before fillMainSection so the table's first input already holds the dataset's saved
		// points.
		initializeCalibrationInformation();

		fillMainSection();

		tabComp.pack();
	}

	private void initializeCalibrationInformation() {
		// When the dataset is still initializing or has no saved page model, builds a fresh model
		// for the selected channel. It gets the dataset mode as its marketing name, the gauge
		// pressure's default height as head, and 22.0 as temperature. calibrationData is left
		// untouched here, so it keeps its previous array, which is empty on first use.
		if (dataset.isInitializingPcal() || dataset.getPCalCalibrationPageInformation() == null) {
			calibrationInformation = new PCalModel(dataset.getPcalSelectedChannelIndex());
			calibrationInformation.setMarketingName(dataset.getMode());
			calibrationInformation.setHead(calibrationInformation.getGaugePressure().getDefaultHeight());
			calibrationInformation.setTemperature(22.0);
		} else {
			calibrationInformation = dataset.getPCalCalibrationPageInformation();
			calibrationData = dataset.getPCalCalibrationPageInformation()
					.getCorrectionCalibrationPoints();
		}
	}

	// Replaces the model only; the next updateTable call re-reads it from the dataset and
	// overwrites this value.
	public void setPcalCalibrationInformation(final PCalModel calibrationInformation) {
		this.calibrationInformation = calibrationInformation;
	}

	/**
	 * Set up some sizing parameters here
	 */
	private void setupSizing() {
		// Measures the rendered width of sample numbers with a throwaway label, then adds padding.
		// For example, if "-9999.9999999" measures 80 pixels, the voltage-ratio column gets 90.
		// Temperature-style columns add 20 pixels and error columns add 30.
		final Label sizingLabel = new Label(tabComp, SWT.NONE);
		sizingLabel.setText("-9999.9999999");
		Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = widestCell.x + 10;

		sizingLabel.setText("-99.9999");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestTemperatureCell = widestCell.x + 20;

		sizingLabel.setText("-999.99999");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestNormalCell = widestCell.x + 30;

		// The label exists only for measuring, so it is disposed to keep it out of the tab's grid
		// layout.
		sizingLabel.dispose();
	}

	// Requires fillTab to have run, since calibrationTableViewer is null before then.
	public void updateTable() {
		initializeCalibrationInformation();
		calibrationTableViewer.setInput(calibrationData);
		// Recolouring comes after setInput so it applies to the items produced for the new input.
		updateColumnColours();
	}
}
