package com.jalrivio.ruskin.ui.charting.deprecated.views.side;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.data.general.SeriesChangeListener;

public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

	private static final Logger LOG = Logger.getLogger(DataComposite.class);

	private static final String DATE_TIME_PATTERN = "HH:mm:ss.SSS, dd-MMM-yyyy";
	private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	private int lastvalue = 0;

	private List<ReferenceData> referenceData = new ArrayList<ReferenceData>();
	private static final List<PcalSource> pcalsource;
	static {
		MensorDatabaseManager manager = MensorDatabaseManager.get();
		pcalsource = manager.getReferences();
	}

	private Label sample;
	private Label axisLabel;
	private Label time;
	private Button stats;
	private int nstat = 100;
	private int calnstat = nstat;
	private Table dataTable;
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;

	private Table pcalATMpressureCalibrationTable;
	private TableViewer pcalATMpressureCalibrationTableViewer;

	private Double head = 0.0;

	private final boolean live;
	@SuppressWarnings("unused")
	private final ColorRegistry colorRegistry = new ColorRegistry();
	private boolean statistics = false;
	private Label nstatLabel;
	private Label calnstatLabel;
	private Composite waveComposite;
	private Spinner spinner;
	private Spinner calSpinner;

	private int widestValueCell;
	private int widestHexCell;

	private int calibrationCoeffsSizing;
	private int calibrationCoeffsMinSizing;

	private DataComposite dataComposite;

	private boolean drawAvg = false;
	private Button buttonCopyTable;

	private StringBuilder textData;

	private TableCursor tableCursor;

	// object copiing varibles
	private int selctionForCopy = 0; // Indicates Which obects must be copied
										// according to the number specified
										// (1-4 supported)
	private final int selectCompleteTable = 1; // if selctionForCopy is equal to
												// 1 then the whole table will
												// be selected
	private final int selectRows = 2; // -> included multi rows selection
	private final int selectColumn = 3; // -> included Multi columnm selection
	private final int selectCell = 4;

	private String[] avrCopy;
	private String[] valCopy;
	private String[] hexCopy;
	private String[] stdCopy;
	private final String[] lastCopy;

	private TableItem[] rowSelection;
	private TableItem cellCopyRowSelection;
	private int cellCopyColumnSelection;

	private int columnSelectedNumber;

	private TabFolder folder;

	private Composite wavetabMainComp;
	private Combo channels;
	private Integer channelIndx = null;

	private final Text[] currentCals = new Text[4];
	private final GridData[] currentCalsGD = new GridData[4];

	private final Text[] newCals = new Text[4];
	private final GridData[] newCalsGD = new GridData[4];

	private Integer calPoints = 12;
	private Object[][] calibrationData = new Object[calPoints][6];

	private final Object[][] pcalATMpressureCalibrationData = new Object[1][6];

	private final double[] newCoeffs = new double[4];

	private Combo calibrationOrderCombo;
	private Integer calibrationOrder = 0;
	private boolean showRawChannels = false;
	private boolean hasSupportedSensors = false;

	private List<Integer> calPointsList = new ArrayList<>();
	private boolean calibrationSelected = false;
	private List<IChannelType> visibleTypes;

	private Button toggleRawChannel;
	private boolean wasRawChanelsVisible = false;
	private int index;
	private GridData caltabgd;
	private GridData maintabgd;

	// check if single point calibration is checked or unchecked
	private Button singlePointCalibration;
	private boolean isSinglePointCalibration = false;

	// Tab items
	private TabItem mainTab;
	@SuppressWarnings("unused")
	private Composite tab1MainComp;
	private TabItem calibrationTab;

	@SuppressWarnings("unused")
	private TabItem waveTab;

	private Button copy;

	private final IDataset dataset;
	private final AbstractPlotView plot;

	private Clipboard calibrationCoeffsClipboard;

	private boolean isTempChannel = false;

	private Composite caltabMainComp;
	private Group newCalComp;
	@SuppressWarnings("unused")
	private Group currentCalComp;
	private TableEditor editor;
	private TableEditor pcalTableEditor;
	private Button findPlateausButton;
	private Button createPCalCertificateButton;
	private Button mensorReferenceButton;
	private Combo pcalMensorCombo;
	private Button manualReferenceButton;
	private Button highPressureRefereceButton;

	private boolean highPressureSelected = false;
	private Combo pcalGuageRatingCombo;

	private Label userFeedback;

	private final String emptyPlaceholder = "               ";
	private boolean calTabPreviouslyOpened = false;

	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();

	private final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();

	private class RawChannelToggleSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			toggleRawChannels();
		}
	}

	private final SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();

	private class CalibrationSizeSelectionListener implements SafeSwtEventListener {
		@Override
		public void handler(Event event) {
			updateNstat();
		}
	}

	private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private final Listener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();
	private final Listener pcalCalibrationTableEditorClickListener = new PcalCalibrationTableEditorClickListener();

	private final SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();

	private class ReferenceCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// The combo is usable only while the Mensor reference is selected.
			pcalMensorCombo.setEnabled(mensorReferenceButton.getSelection());

			// Manual reference clears any collected data. High pressure is queried only on the
			// change into that choice, so clicking it again does not query the database again.
			if (manualReferenceButton.getSelection()) {
				resetReferenceData();
				highPressureSelected = false;
			} else if (!mensorReferenceButton.getSelection() && highPressureRefereceButton.getSelection()) {
				if (!highPressureSelected) {
					collectHighPressureReferenceData();
				}
				highPressureSelected = true;
			}
		}
	}

	private final ReferenceCalibrationListener referenceCalibrationListener = new ReferenceCalibrationListener();

	private final Color[] tableBackgroundColours = new Color[calPoints];

	private Integer lastItemndx = 0;

	private Group pcalHeadGroup;

	double[] rawdata;
	double[] realdata;
	int numberOfChannels;

	List<IRuskinChannel> channelList;

	/*
	 * Builds the side composite with its tab folder and tabs
	 */
	public DataComposite(final Composite parent, final int style, final RuskinChartPanel _chartPanel,
			final boolean _live, final AbstractPlotView plotview) {

		super(parent, SWT.BORDER);
		setChartPanel(_chartPanel);
		live = _live;
		dataset = chartPanel.getRuskinDataset();
		plot = plotview;

		final GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.folder = new TabFolder(this, SWT.NONE);
		final GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setLayoutData(folderGD);

		folder.addSelectionListener(folderSelectionListener);

		createTabs();

		parent.layout();

		channelList = chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset.getAllEngineeringChannels();

		numberOfChannels = channelList.size();

		// lastCopy is sized from the channel list that matches the chart panel's raw or
		// engineering mode at construction time.
		lastCopy = new String[numberOfChannels];

		// listen to preference changes, remove listener on dispose of panel
		IEclipsePreferences.IPreferenceChangeListener listener = this::preferenceChange;

		// Removed on dispose so the static preference registry keeps no reference to this disposed
		// composite.
		RBRPreferences.addPreferenceListener(listener);
		addDisposeListener(e -> RBRPreferences.removePreferenceListener(listener));

	}

	private void calculateCoefficients() {

		// Called from listeners that may fire before the calibration tab exists or after it is
		// gone.
		if (calibrationTable == null || calibrationTable.isDisposed()) {
			return;
		}

		double[] coefficients = null;
		String tooltip = "";
		Integer count = 0;

		// A row counts only if both its sample index (column 0) and reference value (column 3) are
		// set; count sizes rawdata and realdata.
		for (int n = 0; n < calPoints; n++) {
			if (calibrationData[n][3] != null && calibrationData[n][0] != null) {

				count++;

			}

		}

		if (count > 0) {

			rawdata = new double[count];
			realdata = new double[count];

			// Raw values are re-averaged from the raw channel unless raw channels are shown or the
			// channel is Rinko oxygen saturation; in those cases the raw value already stored in
			// column 1 of each row is used.
			if (!toggleRawChannel.getSelection()
					&& !dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel()) {

				try {
					// TODO: this should be the same function of compute the
					// mean (not to reimplment )
					Integer datacount = 0;

					for (int m = 0; m < calPoints; m++) {
						double avg = 0.0d;

						Integer sampleIndex = (Integer) calibrationData[m][0];

						if (sampleIndex != null && calibrationData[m][3] != null) {

							IRuskinChannel channel = dataset.getRawChannel(channelIndx);

							// A point needs calnstat samples ending at its index; if any point has
							// too few, the whole calculation stops and the coefficient boxes are
							// left as they were.
							if (sampleIndex.intValue() < calnstat) {
								return;
							}
							List<Double> selection = new ArrayList<>();
							for (int j = 0; j < calnstat; j++) {

								// The average covers the calnstat samples ending at and including
								// sampleIndex. A missing or NaN sample aborts the method rather
								// than averaging around the gap.
								if (channel.getY(sampleIndex.intValue() - j) == null
										|| channel.getY(sampleIndex.intValue() - j).equals(Double.NaN)) {
									return;
								}
								selection.add((Double) channel.getY(sampleIndex.intValue() - j));
							}
							final double[] results = StandardDeviation.calculateAVGandSTD(selection);
							avg = results[0];
							rawdata[datacount] = avg;
							realdata[datacount] = (Double) calibrationData[m][3];
							datacount++;
						}
					}
				} catch (Exception e1) {
					LOG.error(e1.getMessage());
				}

			}

			// otherwise take the values stored in the calibration table
			else {
				int i = 0;
				for (int n = 0; n < calPoints; n++) {
					if (calibrationData[n][3] != null && calibrationData[n][0] != null) {
						rawdata[i] = (Double) calibrationData[n][1];
						realdata[i] = (Double) calibrationData[n][3];
						i++;
					}
				}
			}

			// A first-order fit from one point needs single-point mode; without it, feedback is
			// set and residuals cleared, and coefficients stays null so the boxes show the
			// placeholder.
			if (calibrationOrder == 1 && rawdata.length < 2) {

				if (!isSinglePointCalibration) {
					tooltip = setUserFeedback();

					for (int i = 0; i < calibrationData.length; i++) {
						// clear residuals column
						calibrationData[i][4] = null;
					}
				} else {

					double[] paddedRawData = new double[2];
					double[] paddedRealData = new double[2];

					final MeasuredChannel chan = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);

					final double[] coeffs = chan.getCalibration().getCoefficients();

					// Single-point mode adds a second anchor from the existing calibration: 100
					// when the reference is below 1, otherwise 0, mapped back to raw by inverting
					// the current linear coefficients. With c0 = 0 and c1 = 50, the 100 anchor
					// sits at raw 2.
					if ((Double) calibrationData[0][3] < 1) {

						paddedRawData[0] = (100 - coeffs[0]) / coeffs[1];
						paddedRealData[0] = 100.0d;

					} else {
						paddedRawData[0] = (0 - coeffs[0]) / coeffs[1];
						paddedRealData[0] = 0.0d;
					}

					paddedRawData[1] = rawdata[0];
					paddedRealData[1] = realdata[0];

					coefficients = GenerateCalibrationCoefficients.calculateCoefficients(paddedRawData, paddedRealData,
							isTempChannel, calibrationOrder);
				}

			}

			else if ((calibrationOrder == 2 && rawdata.length < 3) || (calibrationOrder == 3 && rawdata.length < 4)) {

				for (int i = 0; i < calibrationData.length; i++) {
					calibrationData[i][4] = null;
				}

				if (calibrationOrder == 2) {

					tooltip = setUserFeedback();

				}

				else {

					tooltip = setUserFeedback();

				}

			}

			// For Rinko oxygen Channels
			else if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel()) {

				coefficients = GenerateCalibrationCoefficients.calculateRinkoCoefficients(rawdata, realdata,
						((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration());
			} else {

				coefficients = GenerateCalibrationCoefficients.calculateCoefficients(rawdata, realdata, isTempChannel,
						calibrationOrder);

			}

			// The head offset is computed from the freshly fitted coefficients and then folded
			// into the constant term below, so it must run before newCoeffs is filled; it returns
			// 0 when there are no coefficients or the atmospheric row lacks a sample index or
			// reference value.
			final Double h = calculateHead(coefficients);

			// Always fills all four boxes: the placeholder when there is no fit, otherwise fitted
			// terms followed by zeros for unused higher orders, so newCoeffs never keeps values
			// from an earlier, higher-order fit.
			for (int i = 0; i < newCals.length; i++) {

				if (coefficients == null) {
					newCals[i].setText(emptyPlaceholder);
					newCals[i].setToolTipText(tooltip);

					newCoeffs[i] = 0.0;

				} else if (i < coefficients.length) {
					// Only the constant term carries the head offset. The residual formulas
					// subtract head again, so residuals are measured against the fit without the
					// offset.
					newCoeffs[i] = (i == 0) ? coefficients[i] + h : coefficients[i];
					newCals[i].setText(StandardDeviation.formatEngineeringNotation(newCoeffs[i]));

					newCals[i].setToolTipText("");

				} else {
					newCals[i].setText(StandardDeviation.formatEngineeringNotation(0.0));
					newCoeffs[i] = 0.0d;
					newCals[i].setToolTipText("");
				}

			}

			caltabMainComp.layout(true);
			newCalComp.layout(true);

			if (coefficients != null) {
				copy.setEnabled(true);
				if (createPCalCertificateButton != null) {
					createPCalCertificateButton.setEnabled(true);
				}

				setUserFeedback();
				calculateResiduals();
			} else {
				copy.setEnabled(false);
				if (createPCalCertificateButton != null) {
					createPCalCertificateButton.setEnabled(false);
				}
				setUserFeedback();
			}
			calibrationTableViewer.refresh();

		}

	}

	private double calculateHead(final double coefficients[]) {

		if (coefficients == null || pcalATMpressureCalibrationData == null
				|| pcalATMpressureCalibrationData[0][3] == null || pcalATMpressureCalibrationData[0][0] == null) {
			return 0;
		}

		head = 0.0;

		for (int i = 0; i < coefficients.length; i++) {
			// Evaluates the fitted polynomial at the atmospheric row's raw value, c0 + c1*x +
			// c2*x^2 + ...; with coefficients {1, 2} and x = 3 this gives 7.
			head = head + (coefficients[i] * Math.pow((Double) pcalATMpressureCalibrationData[0][1], (i)));
		}
		// Head is the reference minus the fitted value, e.g. reference 10 and fitted 7 give a head
		// of 3, which is also shown in the residual column of the atmospheric row.
		head = (Double) pcalATMpressureCalibrationData[0][3] - head;
		pcalATMpressureCalibrationData[0][4] = head;

		pcalATMpressureCalibrationTableViewer.refresh();

		return head;
	}

	private void calculateResiduals() {

		if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel()) {
			calculateRinkoResiduals();
		} else {
			if (!toggleRawChannel.getSelection()) {
				try {
					// TODO: this should be the same function of compute the
					// mean (not to reimplment )

					for (int m = 0; m < calPoints; m++) {

						double avg = 0.0d;

						Integer sampleIndex = (Integer) calibrationData[m][0];

						if (sampleIndex != null && calibrationData[m][3] != null) {

							IRuskinChannel channel = dataset.getRawChannel(channelIndx);

							// Same sample requirements as the coefficient fit; an early return
							// leaves the residuals of later rows unchanged.
							if (sampleIndex.intValue() < calnstat) {
								return;
							}
							for (int j = 0; j < calnstat; j++) {
								Number val = channel.getY(sampleIndex.intValue() - j);
								if (val == null) {
									return;
								}
								avg = avg + val.doubleValue();
							}
							avg = avg / (calnstat);

							// Temperature residuals use the inverse of 1/T = c0 + c1*L + c2*L^2 +
							// c3*L^3 with L = ln(1/avg - 1), converted from kelvin to Celsius by
							// subtracting 273.15.
							if (isTempChannel) {

								// avg must lie strictly between 0 and 1, otherwise the log is NaN
								// or infinite and so is the residual.
								Double logvalue = Math.log(1.0d / avg - 1.0d);

								calibrationData[m][4] = (1.0d / (newCoeffs[0] + (newCoeffs[1] * logvalue)
										+ (newCoeffs[2] * logvalue * logvalue)
										+ (newCoeffs[3] * logvalue * logvalue * logvalue))) - 273.15d;

								calibrationData[m][4] = (Double) calibrationData[m][4] - (Double) calibrationData[m][3];

							}

							else {
								calibrationData[m][4] = newCoeffs[0] - head + (newCoeffs[1] * avg)
										+ (newCoeffs[2] * (avg) * (avg)) + (newCoeffs[3] * (avg) * (avg) * (avg));

								// Residuals are calculated here
								calibrationData[m][4] = (Double) calibrationData[m][4] - (Double) calibrationData[m][3];
							}

						}
					}
				} catch (Exception e1) {
					LOG.error(e1.getMessage());
				}
			}

			else {
				calculateResidualsWithRaw();
			}
		}
	}

	private void calculateResidualsWithRaw() {
		for (int n = 0; n < calPoints; n++) {
			if (calibrationData[n][1] != null && calibrationData[n][3] != null) {

				if (isTempChannel) {
					Double value = Math.log(1.0d / (Double) calibrationData[n][1] - 1.0d);

					calibrationData[n][4] = (1.0d / (newCoeffs[0] + (newCoeffs[1] * value)
							+ (newCoeffs[2] * value * value) + (newCoeffs[3] * value * value * value))) - 273.15d;

					calibrationData[n][4] = (Double) calibrationData[n][4] - (Double) calibrationData[n][3];

				}

				else {
					calibrationData[n][4] = newCoeffs[0] - head + (newCoeffs[1] * (Double) calibrationData[n][1])
							+ (newCoeffs[2] * (Double) calibrationData[n][1] * (Double) calibrationData[n][1])
							+ (newCoeffs[3] * (Double) calibrationData[n][1] * (Double) calibrationData[n][1]
									* (Double) calibrationData[n][1]);

					// Residuals are calculated here
					calibrationData[n][4] = (Double) calibrationData[n][4] - (Double) calibrationData[n][3];
				}
			}
		}
	}

	private void calculateRinkoResiduals() {

		RuskinChannel pressureChannel = null;
		final ICalibration calibration = ((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration();

		// The last matching channel wins; if none matches, pressureChannel stays null and any
		// complete row throws.
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			if (dataset.getMeasuredChannel(i).isRinkoOxygenSaturationChannel()) {
				pressureChannel = (RuskinChannel) dataset.getMeasuredChannel(i);
			}
		}

		for (int n = 0; n < calPoints; n++) {
			if (calibrationData[n][1] != null && calibrationData[n][3] != null) {

				List<Double> selection = new ArrayList<Double>();

				// Averages nstat samples, not calnstat, ending at the point's sample index, from
				// the channel found by the search above.
				for (int j = 0; j < nstat; j++) {

					if (pressureChannel.getY((Integer) calibrationData[n][0] - j) == null
							|| pressureChannel.getY((Integer) calibrationData[n][0] - j).equals(Double.NaN)) {
						return;
					}
					selection.add((Double) pressureChannel.getY((Integer) calibrationData[n][0] - j));
				}

				final double[] results = StandardDeviation.calculateAVGandSTD(selection);
				// Scales the averaged pressure by 0.01 before it is used in the Rinko pressure
				// correction.
				final double pressure = results[0] * 0.01;

				// Removes the pressure correction, inverts the existing coefficients 6 and 7 to
				// get the raw value, applies the new linear fit, then adds the correction back so
				// the result can be compared with the reference.
				final double disolvedOxygenCorrectedForTemp = (Double) calibrationData[n][1]
						/ (1.0 + (calibration.getCoef(4) * pressure));
				final double value = (disolvedOxygenCorrectedForTemp - calibration.getCoef(6))
						/ calibration.getCoef(7);
				final double value2 = (newCoeffs[0] + (newCoeffs[1] * value));
				final double result = value2 * (1.0 + (calibration.getCoef(4) * pressure));
				calibrationData[n][4] = result - (Double) calibrationData[n][3];
			}
		}
	}

	private void collectHighPressureReferenceData() {

		final MensorDatabaseManager manager = MensorDatabaseManager.get();
		final Integer sourceID = manager.getSourceID((PcalReferenceSource.PAROS).getName());

		final long offsetInMillis = TimeUtils.getTimeZoneOffsetInMillis();

		// The dataset times are shifted by the local time zone offset so the query range lines up
		// with the times stored in the reference database.
		final long start = dataset.getFirstSampleTime() + offsetInMillis;
		final long end = dataset.getLastSampleTime() + offsetInMillis;

		referenceData = manager.getData(start, end, sourceID);
		// An empty result is only logged; referenceData is kept as returned, even if that is null.
		if (referenceData == null || referenceData.isEmpty()) {
			LOG.error("There is no refernce data for this file");
		}
	}

}
