/*
 * Drives a side panel for a calibration dataset: it lists plateau markers in a checkable table,
 * computes each marker's logger and reference statistics, fits cubic calibration coefficients to
 * the enabled markers, and colours each residual against a fixed limit. Markers come either from a
 * plateau search or from a stored calibration, go into tableData, and are shown through a
 * TableViewer whose rows stay in the same order as that list. Checkbox toggles, statistics-window
 * changes and cursor moves update marker statistics and then call refresh, which pushes chart
 * points, refits coefficients, recomputes residuals and decides whether Save is enabled. Save
 * writes the enabled markers and the calibration through L2DatabaseWriter. It then optionally
 * writes the coefficients to a connected logger, and finally uploads a PDF certificate through
 * SalesforceManager.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.views.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.certificates.TcalPDFCertificate;
import com.jalrivio.ruskin.data.tcal.TCalRuskinDataset;
import com.jalrivio.ruskin.data.tcal.TcalPlateau;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.side.AbstractSideComposite;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import com.sforce.ws.ConnectionException;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * This composite deals with all side element data.
 *
 * This includes the calibration table and related components.
 */

@SuppressWarnings("deprecation")
public class TCalStaticDataComposite extends AbstractSideComposite {
	private static final Logger LOG = Logger.getLogger(TCalStaticDataComposite.class);

	/**
	 * Residual cells (table column 4) are painted with these colours by checkResidualValidity.
	 */
	private static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
	private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	/**
	 * Limit on the absolute residual. A residual of 0.03 turns the cell green, while -0.06 turns
	 * it red; exactly 0.05 also counts as red, because the test is strict.
	 */
	private final double ACCEPTABLE_RESIDUAL = 0.05;
	private final TCalRuskinDataset dataset;
	/**
	 * Backing list for the table rows; row i of calibrationTable holds tableData.get(i), which the
	 * click listener relies on.
	 */
	private final ArrayList<TcalMarker> tableData = new ArrayList<>();
	/**
	 * Number of samples in each statistics window; the 100 is replaced by the plot's sample size
	 * when the statistics section is built.
	 */
	private Integer nstat = 100;
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	private Label calnstatLabel;
	private Spinner calSpinner;
	/**
	 * Column width in pixels, measured once in setupWidgetSizing before the table columns are
	 * created.
	 */
	private int widestValueCell;
	private int calibrationCoeffsMinSizing;
	/**
	 * One read-only text box per fitted coefficient; the count of 4 matches a cubic fit
	 * (calibrationOrder 3).
	 */
	private final Text[] newCals = new Text[4];
	private final GridData[] newCalsGD = new GridData[4];
	private final Integer calibrationOrder = 3;
	private final AbstractPlotView plot;
	private Clipboard calibrationCoeffsClipboard;
	private Group newCalComp;
	private Button calibrationSave;
	private Button resetPoints, generatePoints;
	/**
	 * Blank text shown in the coefficient boxes until a fit has produced numbers.
	 */
	private final String emptyPlaceholder = "               ";
	private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private Button storeInLogger;
	private Label feedbackMessage;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The parent Composite.
	 * @param style
	 *            The SWT style of this Composite.
	 * @param chartPanel
	 *            The chart panel showing the calibration dataset.
	 * @param plotview
	 *            The plot view.
	 */

	public TCalStaticDataComposite(final Composite parent, final int style, final RuskinChartPanel chartPanel,
			final AbstractPlotView plotview) {

		super(parent, style);
		setChartPanel(chartPanel);
		// The chart panel's dataset must be a TCalRuskinDataset; any other type fails this cast.
		this.dataset = (TCalRuskinDataset) chartPanel.getRuskinDataset();

		this.plot = plotview;

		// Widgets must exist before the data load below, because findPlateaus and
		// fillCalibrationData write into the table, coefficient boxes and Save button.
		createMainSection();

		parent.layout();

		// A dataset without a calibration gets a fresh one tied to its immersion, and its markers
		// come from a plateau search.
		if (this.dataset.getCalibration() == null) {
			final TcalCalibration calibration = new TcalCalibration();
			calibration.setImmersion(this.dataset.getImmersion());
			this.dataset.setCalibration(calibration);
			findPlateaus();
		} else {
			fillCalibrationData();
			// Disabled after fillCalibrationData, because its refresh may re-enable Save when all
			// residuals pass; a loaded calibration starts with Save off.
			this.calibrationSave.setEnabled(false);
		}
	}

	/**
	 * Writes the fitted coefficients to the connected instrument matching the immersion's logger
	 * model and serial. It returns false when the checkbox is cleared, when no instrument is
	 * found, or when the write fails, and it appends a status to feedbackMessage on every
	 * non-ClientLoggerModel outcome.
	 */
	private boolean addCalibrationToLogger(final TcalCalibration tcalCalibration) {
		if (!this.storeInLogger.getSelection()) {
			return false;
		}

		TcalImmersion immersion = tcalCalibration.getImmersion();
		InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
		String serialNumber = Integer.toString(immersion.getLoggerSerialNumber());
		// Registry keys use a six-digit serial, so a serial of 1234 becomes 001234 and the lookup
		// key becomes the model, a space, then 001234.
		while (serialNumber.length() < 6) {
			serialNumber = "0" + serialNumber; // zero prefill if serial is less than 6 digits
		}
		IInstrument instrument = instrumentregistry.getInstrument(immersion.getLoggerModel() + " " + serialNumber);
		if (instrument == null) {
			return false;
		}

		// Instruments that are not ClientLoggerModel are cast to ICalibrationModel. A copy of the
		// channel's existing calibration keeps its other settings, and only the time and the core
		// coefficients are replaced.
		if (!(instrument instanceof ClientLoggerModel)) {
			// Channel indexes on the immersion are 1-based, hence the -1 for array access.
			IL2Calibration calibration = ((ICalibrationModel) instrument).getHWInstrumentChannels()[immersion.getChannelIndex() - 1]
					.getCalibration().copy();
			calibration.setCalibrationTime(tcalCalibration.getTstamp());
			calibration.setCoreCoefficients(tcalCalibration.getCoefficients().clone());

			try {
				if (((ICalibrationModel) instrument).setCalibrationCoefficients(new IL2Calibration[] { calibration })) {
					this.feedbackMessage.setText(this.feedbackMessage.getText() + " Stored in Logger - ");
					return true;
				} else {
					this.feedbackMessage.setText(this.feedbackMessage.getText() + " Failed logger storage - ");
					return false;
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
				this.feedbackMessage.setText(this.feedbackMessage.getText() + " Failed logger storage - ");
				return false;
			}
		}

		// ClientLoggerModel path: the full coefficient array is read back, one channel's entry is
		// replaced with a GenericCalibration, and the whole array is written again.
		try {
			ICalibration[] calibrations = ((ClientLoggerModel) instrument).getCalibrationCoefficients();
			ICalibration calibration = new GenericCalibration(tcalCalibration.getCoefficients());
			calibrations[tcalCalibration.getImmersion().getChannelIndex() - 1] = calibration;
			((ClientLoggerModel) instrument).setCalibrationCoefficients(calibrations);
			return true;
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
		this.feedbackMessage.setText(this.feedbackMessage.getText() + " Failed logger storage - ");
		return false;

	}

	/**
	 * Renders a PDF certificate for the calibration and uploads it with the coefficients under the
	 * matching instrument channel. Connection and I/O failures are only logged, so the caller gets
	 * no result either way.
	 */
	private void addCalibrationToSalesforce(final TcalCalibration calibration, final boolean storedInLogger) {
		TcalImmersion immersion = calibration.getImmersion();
		try {
			TcalPDFCertificate pdf = TcalPDFCertificate.getCertificate(calibration);
			pdf.renderContent();
			byte[] bytes = pdf.getBytes();

			SFCalibration sfCalibration = new SFCalibration();
			// The operator recorded in the rendered certificate is resolved to a technician
			// record, and that record's ID is stored.
			sfCalibration.setOperator(SalesforceManager.getTechnician(pdf.getOperator()).getId());
			sfCalibration.setCalibrationDate(calibration.getTstamp());
			sfCalibration.setCoreCoefficients(calibration.getCoefficients());
			sfCalibration.setCertificateBody(bytes);

			// The logger-storage date is set to the current time only when addCalibrationToLogger
			// reported success.
			if (storedInLogger) {
				sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
			}

			SFInstrument sfInstrument = SalesforceManager.getSFDescription(Integer.toString(immersion.getLoggerSerialNumber()));
			SFChannel sfchannel = sfInstrument.getChannels().get(immersion.getChannelIndex() - 1);
			String channelName = sfchannel.getName();
			// Channel names shorter than four characters keep only their last character (for
			// example "abc" gives "c"); longer names keep their first four characters.
			if (channelName.length() < 4) {
				channelName = channelName.substring(channelName.length() - 1);
			} else {
				channelName = channelName.substring(0, 4);
			}

			// Name pattern: serial, channel name fragment, channel index and formatted timestamp,
			// joined by underscores, with a .pdf suffix.
			String fileName = immersion.getLoggerSerialNumber() + "_" + channelName + "_" +
					sfchannel.getChannelIndex() + "_" + TimeUtils.formatInstantForFilename(calibration.getTstamp()) + ".pdf";
			sfCalibration.setCertificateName(fileName);

			SalesforceManager.addCalibration(sfInstrument, sfchannel, sfCalibration);

		} catch (ConnectionException | IOException e) {
			LOG.error(e.getMessage());
		}
		return;
	}

	/**
	 * Map double[] to Double[].
	 *
	 * @param values
	 *            primitive array of type {@code double[]}
	 * @return the boxed values
	 */

	private Double[] boxed(final double[] values) {
		return Arrays.stream(values).boxed().toArray(Double[] ::
		new);
	}

	/**
	 * Calculate the new calibration coefficients.
	 */

	protected void calculateCoefficients() {
		double[] coefficients = null;

		String tooltip = "";

		// Only enabled markers whose logger and reference averages are both finite contribute a
		// (raw, real) pair; markers with NaN statistics are skipped.
		final ArrayList<Double> raw = new ArrayList<>();
		final ArrayList<Double> real = new ArrayList<>();

		for (final TcalMarker marker : this.tableData) {
			if (marker.isEnabled() && Double.isFinite(marker.getLoggerAverage()) && Double.isFinite(marker.getSprtAverage())) {
				raw.add(marker.getLoggerAverage());
				real.add(marker.getSprtAverage());
			}
		}

		// A fit runs only with more than four pairs. GenerateCalibrationCoefficients receives the
		// pairs and the order of 3 and returns the coefficient array.
		if (raw.size() > 4) {
			final double[] rawValues = raw.stream().mapToDouble(Double::doubleValue).toArray();
			final double[] realValues = real.stream().mapToDouble(Double::doubleValue).toArray();

			coefficients = GenerateCalibrationCoefficients.calculateCoefficients(rawValues, realValues, true,
					this.calibrationOrder.intValue());

		} else {
			// Without enough pairs the calibration gets four zero coefficients. calculateResiduals
			// still needs four entries, and Save is turned off.
			coefficients = new double[4]; // pad with empty values
			this.calibrationSave.setEnabled(false);
			tooltip = "A minimum of 4 points are needed for calibration";
		}

		// The fitted (or zero) coefficients are stored on the dataset's calibration, where
		// calculateResiduals and the save path read them.
		this.dataset.getCalibration().setCoefficients(boxed(coefficients));

		// Boxes beyond the length of the returned array show zero, so all four boxes are always
		// filled.
		for (int i = 0; i < this.newCals.length; i++) {
			if (coefficients == null) {
				this.newCals[i].setText(this.emptyPlaceholder);
				this.newCals[i].setToolTipText(tooltip);
			} else if (i < coefficients.length) {
				this.newCals[i].setText(StandardDeviation.formatEngineeringNotation(coefficients[i]));
				this.newCals[i].setToolTipText("");
			} else {
				this.newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
				this.newCals[i].setToolTipText("");
			}
		}

		layout(true);
		this.newCalComp.layout(true);

		// Residuals must be computed before checkResidualValidity reads them to colour cells and
		// set Save.
		calculateResiduals();
		checkResidualValidity();
		// Repeated after checkResidualValidity because that call can re-enable Save when every
		// residual passes, even with too few points.
		if (raw.size() <= 4) {
			this.calibrationSave.setEnabled(false);
		}

		this.calibrationTableViewer.refresh(true);
	}

	/**
	 * Calculate residual for each point in the plateau table.
	 */

	private void calculateResiduals() {

		// Residual = predicted reference value minus the marker's reference average, for each
		// enabled marker; disabled markers get NaN.
		final double[] coefficients = this.dataset.getCalibration().getCoefficients();

		// With fewer than four coefficients the cubic cannot be evaluated, so every enabled marker
		// is marked NaN.
		if (coefficients.length < 4) {
			LOG.error("Expected 4 coefficients. Got: " + Arrays.toString(coefficients));

			for (final TcalMarker marker : this.tableData) {
				if (marker.isEnabled()) {
					marker.setResidual(Double.NaN);
				}
			}

			return;
		}

		for (final TcalMarker marker : this.tableData) {
			if (marker.isEnabled()) {
				Double value;
				// The logger average x is mapped to ln(1/x - 1), and the cubic in that value is
				// inverted and shifted by 273.15. For example, x = 0.5 gives ln(1) = 0, so the
				// prediction is 1/c0 - 273.15.
				value = Math.log(1 / marker.getLoggerAverage() - 1);
				value = 1 / (coefficients[0] + coefficients[1] * value + coefficients[2] * value * value
						+ coefficients[3] * value * value * value) - 273.15;
				marker.setResidual(value - marker.getSprtAverage());
			} else {
				marker.setResidual(Double.NaN);
			}
		}
	}

	/**
	 * Check to make sure that all points have valid residuals within acceptable range.
	 */

	private void checkResidualValidity() {
		boolean error = false;

		// Walks the table items rather than tableData so each cell's background can be set; the
		// item's data is the marker shown in that row.
		for (final TableItem item : this.calibrationTable.getItems()) {
			final TcalMarker marker = (TcalMarker) item.getData();

			// Unchecked rows take their residual cell background from column 3, which clears any
			// earlier green or red, and they never block saving.
			if (!item.getChecked()) {
				item.setBackground(4, item.getBackground(3));
				continue;
			}

			// A checked row with a NaN residual is left uncoloured but still counts as an error,
			// so Save stays disabled.
			if (Double.isNaN(marker.getResidual())) {
				item.setBackground(4, item.getBackground(3));
				error = true;
			} else if (Math.abs(marker.getResidual()) < this.ACCEPTABLE_RESIDUAL) {
				item.setBackground(4, GREEN);
			} else {
				item.setBackground(4, RED);
				error = true;
			}
		}

		// Save is enabled only when every checked row has a residual strictly inside the limit.
		this.calibrationSave.setEnabled(!error);
	}

	/**
	 * Builds a two-column button area: the point buttons on the first row, a nested row with Save
	 * and the logger checkbox, and a feedback label across both columns.
	 */
	private void createButtonSection() {

		final Composite buttonsComp = new Composite(this, SWT.NONE);
		GridData buttonsCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout buttonsCompGL = new GridLayout(2, false);

		buttonsCompGL.verticalSpacing = 0;
		buttonsCompGL.marginHeight = 0;
		buttonsCompGL.marginWidth = 0;
		buttonsComp.setLayout(buttonsCompGL);
		buttonsComp.setLayoutData(buttonsCompGD);

		this.resetPoints = new Button(buttonsComp, SWT.PUSH);
		this.resetPoints.setText("Original points");
		// Starts disabled; no code here enables it.
		this.resetPoints.setEnabled(false);
		this.resetPoints.addSelectionListener(new ResetPointsListener());

		this.generatePoints = new Button(buttonsComp, SWT.PUSH);
		this.generatePoints.setText("Find plateaux");
		this.generatePoints.addSelectionListener(new TCalGeneratePointsListener());

		final Composite buttonsComp2 = new Composite(buttonsComp, SWT.NONE);
		GridData buttonsComp2GD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		GridLayout buttonsComp2GL = new GridLayout(2, false);

		buttonsComp2GL.verticalSpacing = 0;
		buttonsComp2GL.marginHeight = 0;
		buttonsComp2GL.marginWidth = 0;
		buttonsComp2.setLayout(buttonsComp2GL);
		buttonsComp2.setLayoutData(buttonsComp2GD);

		this.calibrationSave = new Button(buttonsComp2, SWT.PUSH);
		final GridData certificateGD = new GridData();
		this.calibrationSave.setLayoutData(certificateGD);
		this.calibrationSave.setText("Save");
		this.calibrationSave.addSelectionListener(new CalibrationSaveListener());

		// Starts checked; addCalibrationToLogger reads it to decide whether to write to the
		// instrument.
		this.storeInLogger = new Button(buttonsComp2, SWT.CHECK);
		this.storeInLogger.setText("Store calibration in logger");
		this.storeInLogger.setSelection(true);

		// The save steps append their status messages to this label's text;
		// CalibrationSaveListener resets it at the start of each save.
		this.feedbackMessage = new Label(buttonsComp, SWT.NONE);
		GridData feedbackMessageGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.feedbackMessage.setLayoutData(feedbackMessageGD);
		this.feedbackMessage.setText("");
	}

	private void createCoefficientsSection() {

		this.newCalComp = new Group(this, SWT.NONE);
		GridData newCalCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout newCalGL = new GridLayout(4, false);

		newCalGL.horizontalSpacing = 1;
		newCalGL.marginLeft = 0;
		newCalGL.marginRight = 0;
		this.newCalComp.setLayout(newCalGL);
		this.newCalComp.setLayoutData(newCalCompGD);

		// Widths come from calibrationCoeffsMinSizing, so setupWidgetSizing must run before this
		// method.
		for (int j = 0; j < 4; j++) {
			this.newCals[j] = new Text(this.newCalComp, SWT.BORDER);
			this.newCalsGD[j] = new GridData();
			this.newCalsGD[j].minimumWidth = this.calibrationCoeffsMinSizing;
			this.newCals[j].setLayoutData(this.newCalsGD[j]);
			this.newCals[j].setText(this.emptyPlaceholder);
			this.newCals[j].setEditable(false);
			this.newCals[j].setEnabled(true);
			this.newCals[j].setToolTipText("Newly calculated calibration coefficients");
		}
		layout(true);
		this.newCalComp.layout(true);
	}

	/**
	 * Create the top level composite that contains all the other composites.
	 */

	private void createMainSection() {
		final GridData thisGD = new GridData(SWT.FILL, SWT.FILL, true, true);

		thisGD.minimumHeight = 350;
		thisGD.minimumWidth = 300;
		setLayout(new GridLayout(1, false));
		setLayoutData(thisGD);

		// Measurement comes first because the table columns and coefficient boxes read the widths
		// it computes.
		setupWidgetSizing();

		createStatisticsSection();
		createTableSection();
		createButtonSection();
		createCoefficientsSection();

		layout(true);
		this.newCalComp.layout(true);

		// The clipboard is created once, on the table's display.
		if (this.calibrationCoeffsClipboard == null) {
			this.calibrationCoeffsClipboard = new Clipboard(this.calibrationTable.getDisplay());
		}

		this.calibrationTable.setSelection(-1);
		layout(true);
		// Save starts disabled until a fit with passing residuals enables it.
		this.calibrationSave.setEnabled(false);
	}

	/**
	 * Statistics Section.
	 */

	private void createStatisticsSection() {
		// Statistics Composite
		final Composite caltabStatsComp = new Composite(this, SWT.NONE);
		final GridData caltabstatsgd = new GridData(SWT.FILL, SWT.FILL, false, false);
		caltabStatsComp.setLayout(new GridLayout(3, false));
		caltabStatsComp.setLayoutData(caltabstatsgd);

		// nstat takes the plot's sample size, and the spinner and chart below use the same value.
		this.nstat = this.plot.getStdSampleSize();

		this.calnstatLabel = new Label(caltabStatsComp, SWT.NONE);
		this.calnstatLabel.setText(Messages.DataComposite_5);
		this.calnstatLabel.setEnabled(true);

		this.calSpinner = new Spinner(caltabStatsComp, SWT.BORDER);
		this.calSpinner.setToolTipText(Messages.DataComposite_6);
		// The window size is limited to 2 through 1000 samples.
		this.calSpinner.setMinimum(2);
		this.calSpinner.setMaximum(1000);
		this.calSpinner.setSelection(this.nstat);
		this.calSpinner.setEnabled(true);

		this.calSpinner.addListener(SWT.Selection, this.calibrationSizeSelectionListener);

		getChartPanel().setSTDSampleSize(this.nstat);
		getChartPanel().setDrawAvg(true);
		getChartPanel().setNStat(this.nstat);
		// Switches the chart panel into calibration display, with averages drawn.
		getChartPanel().setisCalibration(true);
	}

	/**
	 * Calibration Table Section.
	 */

	private void createTableSection() {
		this.calibrationTable = new Table(this, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
		final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, true, true);

		this.calibrationTable.setLayoutData(tablegd);
		// Only checkbox clicks are handled: the clicked row is selected, its marker's enabled flag
		// follows the checkbox, and refresh refits with the new set of points.
		this.calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			if (event.detail == SWT.CHECK) {
				final TableItem tableItem = (TableItem) event.item;
				this.calibrationTable.select(this.calibrationTable.indexOf(tableItem));
				this.calibrationTable.setSelection(this.calibrationTable.indexOf(tableItem));
				final TcalMarker data = (TcalMarker) event.item.getData();
				data.setEnabled(tableItem.getChecked());
				final int checked = this.calibrationTable.getItemCount();
				final int checkedInd = this.calibrationTable.indexOf(tableItem);
				refresh();
			}
		});

		this.calibrationTableViewer = new TableViewer(this.calibrationTable);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.calibrationTableViewer.getTable().setLayoutData(gd);

		setupCalibrationTableColumns();
		final TCalCalibrationPointProvider calibrationPointProvider =
				new TCalCalibrationPointProvider();

		this.calibrationTableViewer.setContentProvider(calibrationPointProvider);
		this.calibrationTableViewer.setLabelProvider(calibrationPointProvider);
		// tableData is still empty here, so the table starts with no rows until findPlateaus or
		// fillCalibrationData sets new input.
		this.calibrationTableViewer.setInput(this.tableData.toArray(new TcalMarker[this.tableData.size()]));

		for (final TableItem item : this.calibrationTable.getItems()) {
			final TcalMarker marker = (TcalMarker) item.getData();
			item.setChecked(marker.isEnabled());
		}

		this.calibrationTableViewer.refresh(true);

		// Mouse-up on a row moves the chart's vertical trace line to that marker.
		this.calibrationTable.addListener(SWT.MouseUp, new TCalTableEditorClickListener());
	}

	/**
	 * Display change event handler.
	 *
	 * @param event
	 *            The {@code DisplayChangeEvent.}
	 */

	@Override
	public void displayChanged(final DisplayChangeEvent event) {
		// Events can arrive after the panel is disposed; widgets must not be touched then.
		if (this.isDisposed()) {
			return;
		}

		switch (event.getType()) {
			case CURSOR:
				// For CURSOR events the type carries the mouse position as an Integer, which is
				// then used to update the selected row.
				final Integer value = (Integer) event.getType().getValue();
				updateValuesAtMouse(value);
				break;
			default:
				// do nothing
		}
	}

	/**
	 * Display calibration data.
	 */

	private void fillCalibrationData() {

		// Clearing first keeps rows from a previous load from staying in the table.
		this.tableData.clear();

		final TcalCalibration calibration = this.dataset.getCalibration();
		// A missing or empty calibration leaves the table empty and skips the refit.
		if (calibration == null || calibration.getMarkers().size() == 0) {
			return;
		}

		for (final TcalMarker marker : calibration.getMarkers()) {
			// Every stored marker is re-enabled on load, so all of them take part in the first
			// fit.
			marker.setEnabled(true);
			this.tableData.add(marker);
		}

		// The viewer takes an array snapshot, so setInput is needed after each change to tableData
		// for new rows to appear.
		this.calibrationTableViewer.setInput(this.tableData.toArray(new TcalMarker[this.tableData.size()]));

		for (final TableItem item : this.calibrationTable.getItems()) {
			final TcalMarker marker = (TcalMarker) item.getData();
			item.setChecked(marker.isEnabled());
		}

		refresh();
	}

	/**
	 * Find plateaus in the current data.
	 */

	private void findPlateaus() {
		// Replaces all rows with the markers found by TcalPlateau, each tagged with the current
		// immersion's ID and enabled.
		final List<TcalMarker> markers = TcalPlateau.findPlateau(this.dataset);

		this.tableData.clear();

		for (final TcalMarker marker : markers) {
			marker.setImmersionID(this.dataset.getImmersion().getId());
			marker.setEnabled(true);
			this.tableData.add(marker);
		}

		this.calibrationTableViewer.setInput(this.tableData.toArray(new TcalMarker[this.tableData.size()]));

		for (final TableItem item : this.calibrationTable.getItems()) {
			final TcalMarker marker = (TcalMarker) item.getData();
			item.setChecked(marker.isEnabled());
		}

		// The same marker objects go into the calibration, so later edits to table rows change the
		// stored markers too.
		this.dataset.getCalibration().setMarkers(markers);
		refresh();
	}

	/**
	 * Find index of sample in provided channel nearest to provided time.
	 *
	 * @param time
	 *            time
	 * @param channel
	 *            logger channel
	 * @return index of closest sample
	 */

	private Integer findSampleIndex(final long time, final IRuskinChannel channel) {
		// Returns the first sample within 10 s (10000 ms) of the time whose following sample is
		// not closer, or null if none is in range. The last sample has no following sample to
		// compare.
		for (int j = 0; j < channel.getItemCount(); j++) {
			// Check if data sample is within 10 sec. of requested time
			if (Math.abs(channel.getX(j).longValue() - time) <= 10000) {
				// Check if next data sample is even closer
				if (j + 1 >= channel.getItemCount()
						|| Math.abs(channel.getX(j + 1).longValue() - time) >= Math.abs(channel.getX(j).longValue() - time)) {
					// Example with samples at 0, 5000 and 10000 ms and a target of 7000: index 0
					// is in range, but index 1 is closer (2000 vs 7000); at index 1 the next gap
					// is 3000, which is not smaller, so 1 is returned.
					return j; // this is closest
				}
			}
		}
		return null;
	}

	/**
	 * Get the channel selected sample values for calculations.
	 *
	 * @param index
	 *            start index in values
	 * @param size
	 *            number of values to calculate for
	 * @param channel
	 *            data channel
	 * @return An ArrayList of selected values; null on error
	 */

	private ArrayList<Double> getChannelValues(final Integer index, final Integer size, final IRuskinChannel channel) {

		final ArrayList<Double> selection = new ArrayList<>();
		for (int j = 0; j < size.intValue(); j++) {
			// Values are read backwards from index, so index 500 with size 100 reads samples 500
			// down to 401.
			final Number value = channel.getY(index.intValue() - j);
			if (value == null) {
				return null; // probably selected range overlapping data gap
			}
			selection.add(Double.valueOf(value.doubleValue()));
		}

		return selection;
	}

	/**
	 * Get the data sample index corresponding to the indicated X pixel location in the view.
	 *
	 * @param sampleValue
	 *            X location of mouse
	 * @param dset
	 *            the XYDataset to search
	 * @return Index of the sample nearest to the location
	 */

	private Integer getSampleIndex(final Double sampleValue, final XYDataset dset) {

		// In channel plot mode the domain axis lies on the left edge, otherwise on the bottom; the
		// pixel is converted against that edge.
		final RectangleEdge edge = (getChartPanel().isChannelPlotMode() == true ? RectangleEdge.LEFT
				: RectangleEdge.BOTTOM);
		final ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();
		final Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
		// Converts the mouse pixel into a domain value using the screen data area, and then finds
		// the nearest sample in the dataset.
		final double v = axis.java2DToValue(sampleValue, area, edge);

		return DataSetUtils.findNearestSampleValue(dset, v);
	}

	/**
	 * Force redraw.
	 */

	private void refresh() {
		// Indexes of enabled markers become the chart's highlighted calibration points.
		final ArrayList<Integer> calPointsList = new ArrayList<>();
		for (final TableItem item : this.calibrationTable.getItems()) {
			final TcalMarker marker = (TcalMarker) item.getData();
			if (marker.isEnabled()) {
				calPointsList.add(Integer.valueOf(marker.getIndex()));
			}
		}

		getChartPanel().setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));
		getChartPanel().forceRedraw();
		// Each refresh ends with a full refit, which also recomputes residuals and the Save state.
		calculateCoefficients();
	}

	/**
	 * Depth mode has no effect on this panel.
	 */
	@Override
	public void setDepthMode(final Boolean depthMode) {
	}

	/**
	 * Create the table column headings.
	 */

	protected void setupCalibrationTableColumns() {
		// Existing columns are disposed first, so calling this again does not add duplicates.
		for (final TableColumn column : this.calibrationTable.getColumns()) {
			column.dispose();
		}

		final TableColumn avgColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		avgColumn.setText(Messages.DataComposite_36);
		avgColumn.setWidth(this.widestValueCell);

		final TableColumn stdColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		stdColumn.setText(Messages.DataComposite_38);
		stdColumn.setWidth(this.widestValueCell);

		final TableColumn realColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		realColumn.setText(Messages.DataComposite_REAL_AVG_LABEL);
		realColumn.setWidth(this.widestValueCell);

		final TableColumn realSTDColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		realSTDColumn.setText(Messages.DataComposite_REAL_STD_LABEL);
		realSTDColumn.setWidth(this.widestValueCell);

		final TableColumn residualColumn = new TableColumn(this.calibrationTable, SWT.RIGHT);
		residualColumn.setText(Messages.DataComposite_RESIDUAL_LABEL);
		residualColumn.setWidth(this.widestValueCell);

		this.calibrationTable.setHeaderVisible(true);
		this.calibrationTable.setLinesVisible(true);

		notifyListeners(16, new Event());
	}

	/**
	 * Calculate the maximum dimensions needed for various widgets in the side panel.
	 */

	private void setupWidgetSizing() {

		// A temporary label measures sample strings in the current font and is disposed at the
		// end.
		final Label sizingLabel = new Label(this, SWT.NONE);
		sizingLabel.setText("-99999.9999");
		Point widestCell = sizingLabel.computeSize(-1, -1);
		// Adds 10 pixels of padding to the width of the widest plain value.
		this.widestValueCell = widestCell.x + 10;

		sizingLabel.setText("0xABCDEF");
		widestCell = sizingLabel.computeSize(-1, -1);

		sizingLabel.setText("-999.9999E-99");
		widestCell = sizingLabel.computeSize(-1, -1);

		sizingLabel.setText("9.9999E9");
		widestCell = sizingLabel.computeSize(-1, -1);

		// Uses the width of the last measured string, so the coefficient boxes are sized to that
		// string.
		this.calibrationCoeffsMinSizing = widestCell.x;
		sizingLabel.dispose();
	}

	/**
	 * Update the provided marker's details using the currently selected statistics window size.
	 *
	 * Logger statistics are taken over the window ending at the given sample; the reference
	 * (SPRT) statistics are taken over the matching time span of the second visible channel.
	 *
	 * @param marker
	 *            the TCal marker (table row) for update
	 * @param loggerSampleIndex
	 *            new data index (already not null!)
	 * @return the updated marker
	 */

	private TcalMarker updateMarkerDetails(final TcalMarker marker, final Integer loggerSampleIndex) {

		// The first visible channel is treated as the logger channel and the second as the
		// reference channel.
		IRuskinChannel channel = this.chartPanel.getVisibleChannels().get(0);

		marker.setIndex(loggerSampleIndex);
		marker.setStartTime(channel.getX(loggerSampleIndex).longValue());
		// With nstat 100 and index 500, the start time is the time of sample 400. Duration is
		// stored in whole seconds, because the millisecond difference is integer-divided by 1000.
		long start = channel.getX(loggerSampleIndex - this.nstat).longValue();
		marker.setDuration((marker.getStartTime() - start) / 1000);

		double[] results; // results[] = {avg, std}

		// Compute logger statistics
		results = StandardDeviation.calculateAVGandSTD(getChannelValues(loggerSampleIndex, this.nstat, channel));
		// Logger average and spread cover the nstat samples ending at the marker's index.
		marker.setLoggerAverage(results[0]);
		marker.setLoggerRMS(results[1]);

		// Compute sensor statistics
		channel = this.chartPanel.getVisibleChannels().get(1);

		// Reference samples are matched by time, not by index, because the two channels can be
		// sampled at different rates.
		final Integer bathIndex = findSampleIndex(marker.getStartTime(), channel);
		if (bathIndex == null) {
			marker.setSprtAverage(Double.NaN);
			marker.setSprtRMS(Double.NaN);
			return marker;
		}

		// The window start is rebuilt from the truncated duration, so it can differ from the
		// logger start by up to just under one second.
		final Integer bathIndex2 = findSampleIndex(marker.getStartTime() - marker.getDuration() * 1000, channel);
		if (bathIndex2 == null) {
			marker.setSprtAverage(Double.NaN);
			marker.setSprtRMS(Double.NaN);
			return marker;
		}

		// The reference window has as many samples as separate the two matched indexes, read
		// backwards from the end index.
		results = StandardDeviation.calculateAVGandSTD(getChannelValues(bathIndex, bathIndex - bathIndex2, channel));
		marker.setSprtAverage(results[0]);
		marker.setSprtRMS(results[1]);

		return marker;
	}

	/**
	 * Update the currently selected statistics window size and display, and recompute the
	 * enabled markers.
	 */

	private void updateNstat() {
		// The spinner value becomes the new window size for the chart and for every enabled
		// marker.
		this.nstat = this.calSpinner.getSelection();
		getChartPanel().setSTDSampleSize(Integer.parseInt(this.calSpinner.getText()));
		getChartPanel().setNStat(this.nstat);
		// Firing CURSOR makes listeners, this panel included, update for the current mouse
		// position with the new window.
		getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
		getChartPanel().forceRedraw(); // Updates window

		// Enabled markers are recomputed at their existing indexes; disabled ones keep their old
		// statistics.
		for (final TcalMarker marker : this.tableData) {
			if (marker.isEnabled()) {
				updateMarkerDetails(marker, marker.getIndex());
			}
		}

		refresh();
	}

	@SuppressWarnings("boxing")
	public void updateTCalValuesAtSample(final Double sampleValue, final int tableIndex) {

		// No row is selected when tableIndex is -1, so cursor moves do nothing.
		if ((this.calibrationTable == null) || (tableIndex < 0))
			return;

		final XYPlot plot = this.chartPanel.getChart().getXYPlot();
		if (plot.getDatasetCount() < 1)
			return;

		// Get calibration table row corresponding to currently selected marker row
		final TableItem tableRow = this.calibrationTable.getItem(tableIndex);
		final TcalMarker marker = (TcalMarker) tableRow.getData();

		// The index is unboxed into an int, and a negative result means no usable sample was
		// found.
		final int loggerSampleIndex = getSampleIndex(sampleValue, plot.getDataset(0));
		if (loggerSampleIndex < 0)
			return;

		updateMarkerDetails(marker, loggerSampleIndex);
		// Re-positions the selected row's marker at the cursor sample, then refits with the new
		// statistics.
		refresh();

	}

	@SuppressWarnings("boxing")
	public void updateTCalValuesAtSample(final Integer sampleValue, final int tableIndex) {
		// A null position is treated as pixel 0.
		final Double value = sampleValue == null ? 0.0 : sampleValue.doubleValue();
		updateTCalValuesAtSample(value, tableIndex);
	}

	@Override
	public void updateValuesAtMouse(final Integer mousePos) {
		// The currently selected table row is the marker that follows the mouse.
		int selectionIndex = -1;
		if ((this.calibrationTable != null)) {
			selectionIndex = this.calibrationTable.getSelectionIndex();
		}
		updateTCalValuesAtSample(mousePos, selectionIndex);
	}

	private class TCalTableEditorClickListener implements SafeSwtEventListener {

		@Override
		public void handler(final Event event) {
			// Row selection maps directly into tableData because the table rows follow the list
			// order; disabled markers leave the trace line where it is.
			if (TCalStaticDataComposite.this.calibrationTable.getSelectionIndex() >= 0) {
				final TcalMarker marker = TCalStaticDataComposite.this.tableData
						.get(TCalStaticDataComposite.this.calibrationTable.getSelectionIndex());
				if (marker.isEnabled()) {
					TCalStaticDataComposite.this.chartPanel.setVerticalTraceLineItem(marker.getIndex());
					TCalStaticDataComposite.this.chartPanel.forceRedraw();
				}
			}
		}
	}

	private class TCalGeneratePointsListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			findPlateaus();
		}
	}

	private static class ResetPointsListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
		}
	}

	/**
	 * Runs updateNstat whenever the spinner selection changes.
	 */
	private class CalibrationSizeSelectionListener implements SafeSwtEventListener {

		@Override
		public void handler(final Event event) {
			updateNstat();
		}
	}

	/**
	 * Save sequence: database first, then the instrument, then the remote upload. A database
	 * failure stops before the later steps.
	 */
	private class CalibrationSaveListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			TCalStaticDataComposite.this.feedbackMessage.setText("Storing calibration.....");
			TCalStaticDataComposite.this.calibrationSave.setEnabled(false);

			L2DatabaseWriter db = new L2DatabaseWriter();
			// Truncates to whole seconds, for example 12345678 ms becomes 12345000 ms.
			long calibrationDate = (System.currentTimeMillis() / 1000) * 1000; // to second resolution
			TCalStaticDataComposite.this.dataset.getCalibration().setTstamp(calibrationDate);

			// Only enabled markers are written, each receiving the database ID returned by
			// createMarker.
			ArrayList<TcalMarker> markers = new ArrayList<>();
			for (TcalMarker marker : TCalStaticDataComposite.this.dataset.getCalibration().getMarkers()) {
				if (!marker.isEnabled()) {
					continue;
				}

				marker.setImmersionID(TCalStaticDataComposite.this.dataset.getImmersion().getId());
				int id = db.createMarker(marker);
				marker.setId(id);
				markers.add(marker);
			}
			// The calibration keeps only the saved markers from here on.
			TCalStaticDataComposite.this.dataset.getCalibration().setMarkers(markers);

			Integer calID = db.createCalibration(TCalStaticDataComposite.this.dataset.getCalibration());
			// A null ID means the calibration row was not created; the logger and remote steps are
			// skipped.
			if (calID == null) {
				TCalStaticDataComposite.this.feedbackMessage.setText(TCalStaticDataComposite.this.feedbackMessage.getText() + " Failed to store in DB - ");
				return;
			}
			TCalStaticDataComposite.this.dataset.getCalibration().setID(calID);

			TCalStaticDataComposite.this.feedbackMessage.setText(TCalStaticDataComposite.this.feedbackMessage.getText() + " Stored in DB - ");
			LOG.info("New calibration created: " + calID);
			// The logger result is passed on so the uploaded record notes whether the coefficients
			// reached the instrument.
			boolean storedInLogger = addCalibrationToLogger(TCalStaticDataComposite.this.dataset.getCalibration());
			addCalibrationToSalesforce(TCalStaticDataComposite.this.dataset.getCalibration(), storedInLogger);
		}
	}
}
