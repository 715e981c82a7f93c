package com.jalrivio.ruskin.ui.charting.deprecated.views.side;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalMensorValues;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificateInformation;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.sforce.ws.ConnectionException;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.RectangleEdge;

/**
 * Side composite bound to one RuskinChartPanel; it implements SeriesChangeListener so appended
 * samples on the first measured channel refresh the last-value and statistics columns without any
 * mouse movement.
 */
public 
class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

	private static final Logger LOG = Logger.getLogger(DataComposite.class);

	private static final String DATE_TIME_PATTERN = "HH:mm:ss.SSS, dd-MMM-yyyy";
	/**
	 * Background for calibration rows that are greyed out in single-point mode; it is fetched from
	 * the default display when the class loads.
	 */
	private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	/**
	 * Written by both updateValuesAtMouse (as a mouse pixel position) and updateValuesAtSample (as
	 * a sample index); updateValuesAtMouse(null) reuses whatever was stored last.
	 */
	private int lastvalue = 0; // last sample selected

	/**
	 * Reference readings loaded for the high-pressure reference choice; cleared when Manual is
	 * chosen and read by setReferenceData to fill a row's reference column.
	 */
	private List<ReferenceData> referenceData = new ArrayList<ReferenceData>();
	/**
	 * Reference sources read once in the static block and shared by every instance; sources added
	 * to the database later do not show up in the combo.
	 */
	private static final List<PcalSource> pcalsource;
	static {
		// Runs once per class load, before any instance exists, so populateMensorCombo can iterate
		// pcalsource without a further query.
		MensorDatabaseManager manager = MensorDatabaseManager.get();
		pcalsource = manager.getReferences();
	}

	private Label sample;
	private Label axisLabel;
	private Label time;
	private Button stats;
	/**
	 * Window length for the main-tab average and standard deviation and the N value pushed to the
	 * chart; the calibration spinner also overwrites it through updateNstat.
	 */
	private int nstat = 100;
	/**
	 * Window length for calibration averages; it starts equal to nstat's initial 100 and
	 * afterwards follows only the calibration spinner.
	 */
	private int calnstat = nstat;
	private Table dataTable;
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;

	private Table pcalATMpressureCalibrationTable;
	private TableViewer pcalATMpressureCalibrationTableViewer;

	/**
	 * Head offset from the latest calculateHead call; newCoeffs[0] already includes it, so the
	 * residual formulas subtract it again to evaluate the fit without it.
	 */
	private Double head = 0.0;

	/**
	 * Live panels get no waves or calibration tab and show an extra Live column.
	 */
	private final boolean live;
	@SuppressWarnings("unused")
	private final ColorRegistry colorRegistry = new ColorRegistry();
	private boolean statistics = false;
	private Label nstatLabel;
	private Label calnstatLabel;
	private Composite waveComposite;
	private Spinner spinner;
	private Spinner calSpinner;

	/**
	 * Pixel widths measured once in fillMainSection from sample strings, then reused for every
	 * column rebuild.
	 */
	private int widestValueCell;
	private int widestHexCell;

	/**
	 * Wider width for std and coefficient columns; calibrationCoeffsMinSizing is the minimum width
	 * of the new-coefficient boxes.
	 */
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
	/**
	 * Copy modes are stored in selctionForCopy as literals 1 to 4 by the listeners below, and
	 * CopyListener compares against the same literals.
	 */
	private final int selectColumn = 3; // -> included Multi columnm selection
	private final int selectCell = 4;

	// Data for cell group copy
	private String[] avrCopy;
	/**
	 * Seven-decimal copies of the shown values, indexed by data-table row and rebuilt on each
	 * updateValuesAtSample call, so copying gives more digits than the four-decimal cells.
	 */
	private String[] valCopy;
	private String[] hexCopy;
	private String[] stdCopy;
	/**
	 * Seven-decimal copy of each channel's latest value, filled asynchronously by
	 * updateLastChannelValues and sized in the constructor to the channel count.
	 */
	private final String[] lastCopy;

	/**
	 * Rows selected when the cursor was in column 0 (copy mode 2); CopyListener maps them back to
	 * row indices through their "#" text.
	 */
	private TableItem[] rowSelection;
	/**
	 * Row and column of the single cell chosen through the table cursor (copy mode 4).
	 */
	private TableItem cellCopyRowSelection;
	private int cellCopyColumnSelection;

	/**
	 * Column chosen by clicking a header (copy mode 3); counts from 0 for "#", so the Value column
	 * is 1.
	 */
	private int columnSelectedNumber;

	private TabFolder folder;

	private Composite wavetabMainComp;
	private Combo channels;
	/**
	 * Measured-channel index being calibrated; it stays null until the calibration tab is first
	 * built, and fillCalibrationSection uses that null to tell a first build, which clears all
	 * points, from a rebuild.
	 */
	private Integer channelIndx = null;

	/**
	 * Read-only boxes for the first four coefficients of the channel's present calibration;
	 * newCals next to them show the computed ones.
	 */
	private final Text[] currentCals = new Text[4];
	private final GridData[] currentCalsGD = new GridData[4];

	private final Text[] newCals = new Text[4];
	private final GridData[] newCalsGD = new GridData[4];

	/**
	 * Row count of the calibration table; 12 by default, but GeneratePCalListener replaces it with
	 * the number of plateaus found and allocates a new calibrationData of that size.
	 */
	private Integer calPoints = 12;
	/**
	 * One row per calibration point: [0] sample index (Integer) at the end of the averaging
	 * window, [1] window average, [2] window standard deviation, [3] reference value, [4]
	 * residual, [5] reference standard deviation.
	 */
	private Object[][] calibrationData = new Object[calPoints][6];

	/**
	 * Single row in the same layout for the head-correction point; column 4 holds the head
	 * computed by calculateHead.
	 */
	private final Object[][] pcalATMpressureCalibrationData = new Object[1][6];

	/**
	 * Four computed coefficients, lowest order first, with the head already added to index 0;
	 * zeros when no fit exists. The copy button and the certificate both read this array.
	 */
	private final double[] newCoeffs = new double[4];

	private Combo calibrationOrderCombo;
	/**
	 * One-based polynomial order: 1 linear, 2 quadratic, 3 cubic, equal to combo index + 1; 0 only
	 * before the calibration tab is first built.
	 */
	private Integer calibrationOrder = 0;
	/**
	 * Raw-view state kept across rebuilds of the calibration tab, since the checkbox itself is
	 * recreated each time.
	 */
	private boolean showRawChannels = false;
	/**
	 * Set by fillCalibrationSection; when false the calibration tab holds only a status label and
	 * FolderSelectionAdapter skips all chart setup.
	 */
	private boolean hasSupportedSensors = false;

	/**
	 * Sample indices of the filled calibration rows, which the chart marks; null after a channel
	 * change or a first build, and setUserFeedback treats null as too few points.
	 */
	private List<Integer> calPointsList = new ArrayList<>();
	/**
	 * True while the calibration tab is selected; updateValuesAtSample calls
	 * updateCalbrationPoints only while this is true and a channel is chosen.
	 */
	private boolean calibrationSelected = false;
	/**
	 * Engineering channel types visible on the chart when the calibration tab was opened, restored
	 * when the user leaves it.
	 */
	private List<IChannelType> visibleTypes;

	private Button toggleRawChannel;
	/**
	 * Raw/engineering chart mode saved on entering the calibration tab and restored on leaving.
	 */
	private boolean wasRawChanelsVisible = false;
	/**
	 * Row index shared by the click listeners and their editor callbacks; a callback reads it when
	 * the edit ends, so it still points at the row where the click scan stopped.
	 */
	private int index;
	private GridData caltabgd;
	private GridData maintabgd;

	// check if single point calibration is checked or unchecked
	private Button singlePointCalibration;
	/**
	 * Mirrors the single-point checkbox; the value survives tab rebuilds and is pushed back into
	 * the new checkbox by FolderSelectionAdapter.
	 */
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

	/**
	 * Chooses the logarithmic temperature form in the residual formulas and is passed to the
	 * coefficient fit.
	 */
	private boolean isTempChannel = false;

	private Composite caltabMainComp;
	private Group newCalComp;
	@SuppressWarnings("unused")
	private Group currentCalComp;
	/**
	 * In-cell editor on the calibration table; pcalTableEditor is the matching one on the
	 * head-correction table.
	 */
	private TableEditor editor;
	private TableEditor pcalTableEditor;
	private Button findPlateausButton;
	private Button createPCalCertificateButton;
	private Button mensorReferenceButton;
	private Combo pcalMensorCombo;
	private Button manualReferenceButton;
	private Button highPressureRefereceButton;

	/**
	 * True while the high-pressure reference radio is selected; it blocks manual editing of the
	 * reference column and stops the reference data from being queried twice.
	 */
	private boolean highPressureSelected = false;
	private Combo pcalGuageRatingCombo;

	private Label userFeedback;

	/**
	 * Fifteen spaces marking "no coefficient"; setUserFeedback and the channel listener use the
	 * same literal, so both must stay equal for the feedback messages to work.
	 */
	private final String emptyPlaceholder = "               ";
	/**
	 * Set when the calibration tab opens; leaving through the main or waves tab restores the saved
	 * chart state only when this is set, then clears it.
	 */
	private boolean calTabPreviouslyOpened = false;

	/**
	 * Listener objects are held in fields so the same instance can be added again when
	 * setDepthMode rebuilds the folder.
	 */
	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();

	private final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();

	/**
	 * Raw-channel checkbox handler; toggleRawChannels pushes the state to the chart and recomputes
	 * every row.
	 */
	private class RawChannelToggleSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			toggleRawChannels();
		}
	}

	private final SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();

	/**
	 * Calibration N spinner handler; updateNstat recomputes every row's window statistics at the
	 * new length.
	 */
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

	/**
	 * Shared by the three reference radios; SWT sends a selection event to both the radio being
	 * cleared and the one being set, so the handler reads all three states instead of the event
	 * source.
	 */
	private class ReferenceCalibrationListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// The source combo only matters for the mensorReferenceButton choice, so it is enabled
			// only while that radio is set.
			pcalMensorCombo.setEnabled(mensorReferenceButton.getSelection());

			if (manualReferenceButton.getSelection()) {
				resetReferenceData();
				highPressureSelected = false;
			} else if (!mensorReferenceButton.getSelection() && highPressureRefereceButton.getSelection()) {
				// The guard keeps the second event from the same radio switch from querying the
				// reference database again.
				if (!highPressureSelected) {
					collectHighPressureReferenceData();
				}
				highPressureSelected = true;
			} else if (mensorReferenceButton.getSelection()) {
				highPressureSelected = false;
			}
		}
	}

	private final ReferenceCalibrationListener referenceCalibrationListener = new ReferenceCalibrationListener();

	/**
	 * Backgrounds restored when single-point mode ends; sized from the initial calPoints and set
	 * to null while single-point mode is on, so restoring gives the default background.
	 */
	private final Color[] tableBackgroundColours = new Color[calPoints];

	// Index of the last item of the most recently processed channel
	private Integer lastItemndx = 0;

	/**
	 * Head-correction group; shown only for pressure or depth channels and toggled by the channel
	 * listener.
	 */
	private Group pcalHeadGroup;

	/**
	 * Paired x (raw averages) and y (reference values) arrays passed to the fit, rebuilt by each
	 * calculateCoefficients call.
	 */
	double[] rawdata;
	double[] realdata;
	int numberOfChannels;

	/**
	 * Fixed when the constructor runs, using the raw/engineering mode of that moment;
	 * numberOfChannels and lastCopy are sized from it.
	 */
	List<IRuskinChannel> channelList;

	/*
	 * Builds the side composite with its tab folder and tabs
	 */
	public DataComposite(final Composite parent, final int style, final RuskinChartPanel _chartPanel,
			final boolean _live, final AbstractPlotView plotview) {

		// The style argument is not passed on; the composite is always created with SWT.BORDER.
		super(parent, SWT.BORDER);
		setChartPanel(_chartPanel);
		live = _live;
		// dataset must be set before createTabs, because fillMainSection reads it to build rows
		// and attach the series listener.
		dataset = chartPanel.getRuskinDataset();
		plot = plotview;

		final GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.folder = new TabFolder(this, SWT.NONE);
		final GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setLayoutData(folderGD);

		// Tab switches are where the waves and calibration contents get built and disposed, so
		// this listener drives most of the panel's lifecycle.
		folder.addSelectionListener(folderSelectionListener);

		// Only the main tab's contents are built here; waves and calibration contents are created
		// when their tab is selected.
		createTabs();

		parent.layout();

		channelList = chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset.getAllEngineeringChannels();

		numberOfChannels = channelList.size();

		// lastCopy is final, so it is assigned here after the channel list is known;
		// updateLastChannelValues writes one entry per channel into it.
		lastCopy = new String[numberOfChannels];

		// listen to preference changes, remove listener on dispose of panel
		IEclipsePreferences.IPreferenceChangeListener listener = this::preferenceChange;

		// The method reference is kept in a local so that the very same listener object can be
		// removed on dispose.
		RBRPreferences.addPreferenceListener(listener);
		addDisposeListener(e -> RBRPreferences.removePreferenceListener(listener));

	}

	/**
	 * Builds the fit from every row that has both a sample index and a reference value, then shows
	 * the coefficients, enables copying and fills residuals. When there are too few points for the
	 * chosen order it shows the placeholder and a tooltip instead. Most listeners call this after
	 * changing calibrationData.
	 */
	private void calculateCoefficients() {

		// toggleRawChannels calls this while fillCalibrationSection is still building the tab,
		// when the table is null or the old one is disposed, so this guard makes that call a
		// no-op.
		if (calibrationTable == null || calibrationTable.isDisposed()) {
			return;
		}

		double[] coefficients = null;
		String tooltip = "";
		Integer count = 0;

		// Only rows with both index 0 (sample) and index 3 (reference) count; a picked point
		// without a reference is ignored.
		for (int n = 0; n < calPoints; n++) {
			if (calibrationData[n][3] != null && calibrationData[n][0] != null) {

				count++;

			}

		}

		// With no complete row the method changes nothing, so earlier coefficients stay on screen.
		if (count > 0) {

			rawdata = new double[count];
			realdata = new double[count];

			// In engineering view column 1 holds engineering averages, so the fit recomputes
			// raw-channel averages for each row; this way the coefficients map raw readings to
			// reference values either way.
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

							// A window that would start before sample 0 ends the whole method,
							// leaving the displayed coefficients untouched.
							if (sampleIndex.intValue() < calnstat) {
								return;
							}
							List<Double> selection = new ArrayList<>();
							// The window covers calnstat samples ending at the row's sample: e.g.
							// sample 250 with calnstat 10 averages samples 241 to 250.
							for (int j = 0; j < calnstat; j++) {

								// A missing or NaN sample anywhere in the window also abandons the
								// whole calculation.
								if (channel.getY(sampleIndex.intValue() - j) == null
										|| channel.getY(sampleIndex.intValue() - j).equals(Double.NaN)) {
									return;
								}
								selection.add((Double) channel.getY(sampleIndex.intValue() - j));
							}
							final double[] results = StandardDeviation.calculateAVGandSTD(selection);
							avg = results[0];
							// datacount follows only complete rows, so rawdata and realdata stay
							// paired even when the table has gaps.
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
				// In raw view, or for channels flagged by isRinkoOxygenSaturationChannel, column 1
				// already holds the values to fit, so they are taken as they stand.
				int i = 0;
				for (int n = 0; n < calPoints; n++) {
					if (calibrationData[n][3] != null && calibrationData[n][0] != null) {
						rawdata[i] = (Double) calibrationData[n][1];
						realdata[i] = (Double) calibrationData[n][3];
						i++;
					}
				}
			}

			// A linear fit needs two points; with one point it either stops or, in single-point
			// mode, adds a synthetic second point.
			if (calibrationOrder == 1 && rawdata.length < 2) {

				if (!isSinglePointCalibration) {
					tooltip = setUserFeedback();

					// Residuals of an old fit would be misleading once the fit is gone, so column
					// 4 is cleared.
					for (int i = 0; i < calibrationData.length; i++) {
						// clear residuals column
						calibrationData[i][4] = null;
					}
				} else {

					// The second point is placed at the other end of a 0–100 scale by inverting
					// the present linear calibration: raw = (real − c0) / c1. E.g. reference 0
					// with c0 = −5, c1 = 0.25 gives raw (100 + 5) / 0.25 = 420 at real 100.
					double[] paddedRawData = new double[2];
					double[] paddedRealData = new double[2];

					final MeasuredChannel chan = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);

					final double[] coeffs = chan.getCalibration().getCoefficients();

					// A reference below 1 is taken as the low end, so the pad goes to 100;
					// otherwise the pad goes to 0.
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

				// For channels flagged by isRinkoOxygenSaturationChannel the fit also takes the
				// channel's present calibration, which the plain polynomial fit does not.
				coefficients = GenerateCalibrationCoefficients.calculateRinkoCoefficients(rawdata, realdata,
						((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration());
			} else {

				coefficients = GenerateCalibrationCoefficients.calculateCoefficients(rawdata, realdata, isTempChannel,
						calibrationOrder);

			}

			// Head is 0 unless the head-correction row has both a sample and a reference.
			final Double h = calculateHead(coefficients);

			for (int i = 0; i < newCals.length; i++) {

				// null coefficients put the fifteen-space placeholder in each box; setUserFeedback
				// reads that as "not computed", and the tooltip carries the feedback text.
				if (coefficients == null) {
					newCals[i].setText(emptyPlaceholder);
					newCals[i].setToolTipText(tooltip);

					newCoeffs[i] = 0.0;

				} else if (i < coefficients.length) {
					// The head is added to the constant term only: e.g. a fitted c0 of 1.2 with
					// head 0.3 gives 1.5.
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

				// Feedback is set after the boxes so it sees the new text, and residuals come last
				// because they read newCoeffs.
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

	/**
	 * Evaluates the new polynomial at the head row's raw average and takes the gap to its
	 * reference as the head. E.g. coefficients [1.0, 2.0], raw 3.0, reference 10.0 give a fit of
	 * 7.0 and a head of 3.0, stored in column 4 and returned.
	 */
	private double calculateHead(final double coefficients[]) {

		head = 0.0;

		// With no fit or an incomplete head row the head stays 0, so the residual formulas never
		// subtract a head left over from an earlier fit.
		if (coefficients == null || pcalATMpressureCalibrationData == null
				|| pcalATMpressureCalibrationData[0][3] == null || pcalATMpressureCalibrationData[0][0] == null) {
			return 0;
		}

		head = 0.0;

		for (int i = 0; i < coefficients.length; i++) {
			// Terms run from power 0 upward, matching the order of the coefficient array.
			head = head + (coefficients[i] * Math.pow((Double) pcalATMpressureCalibrationData[0][1], (i)));
		}
		head = (Double) pcalATMpressureCalibrationData[0][3] - head;
		pcalATMpressureCalibrationData[0][4] = head;

		pcalATMpressureCalibrationTableViewer.refresh();

		return head;
	}

	/**
	 * Fills column 4 with fitted minus reference for each row. Channels flagged by
	 * isRinkoOxygenSaturationChannel use their own formula; raw view uses the stored column-1
	 * averages, and engineering view recomputes raw-channel averages.
	 */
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

							// Stops at the first row whose window would start before sample 0,
							// leaving that row and later rows with their old residuals.
							if (sampleIndex.intValue() < calnstat) {
								return;
							}
							for (int j = 0; j < calnstat; j++) {
								Number val = channel.getY(sampleIndex.intValue() - j);
								if (val == null) {
									return;
								}
								// Unlike calculateCoefficients this loop checks only for null, not
								// NaN.
								avg = avg + val.doubleValue();
							}
							avg = avg / (calnstat);

							// Temperature form: L = ln(1/avg − 1), fit = 1/(c0 + c1·L + c2·L² +
							// c3·L³) − 273.15. E.g. avg 0.5 gives L = 0, so the fit is 1/c0 −
							// 273.15.
							if (isTempChannel) {

								Double logvalue = Math.log(1.0d / avg - 1.0d);

								calibrationData[m][4] = (1.0d / (newCoeffs[0] + (newCoeffs[1] * logvalue)
										+ (newCoeffs[2] * logvalue * logvalue)
										+ (newCoeffs[3] * logvalue * logvalue * logvalue))) - 273.15d;

								// Residual is fitted minus reference, so a positive value means
								// the fit reads high.
								calibrationData[m][4] = (Double) calibrationData[m][4] - (Double) calibrationData[m][3];

							}

							else {
								// newCoeffs[0] includes the head, so subtracting head evaluates
								// the polynomial without it: e.g. c0 1.2 plus head 0.3 gives 1.5,
								// and 1.5 − 0.3 brings back 1.2.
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

	/**
	 * Same two formulas as calculateResiduals, but it evaluates the stored column-1 average of
	 * each row instead of recomputing a window.
	 */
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

	/**
	 * Residuals for channels flagged by isRinkoOxygenSaturationChannel, which need the pressure at
	 * each point; the formula uses coefficients 4, 6 and 7 of the channel's present calibration as
	 * they stand.
	 */
	private void calculateRinkoResiduals() {

		RuskinChannel pressureChannel = null;
		final ICalibration calibration = ((MeasuredChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration();

		// The loop does not break, so with several pressure channels the last one found is used.
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			if (dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
				pressureChannel = (RuskinChannel) dataset.getMeasuredChannel(i);
			}
		}

		for (int n = 0; n < calPoints; n++) {
			if (calibrationData[n][1] != null && calibrationData[n][3] != null) {

				List<Double> selection = new ArrayList<Double>();

				// The pressure window uses nstat, not calnstat, and ends at the row's sample
				// index.
				for (int j = 0; j < nstat; j++) {

					if (pressureChannel.getY((Integer) calibrationData[n][0] - j) == null
							|| pressureChannel.getY((Integer) calibrationData[n][0] - j).equals(Double.NaN)) {
						return;
					}
					selection.add((Double) pressureChannel.getY((Integer) calibrationData[n][0] - j));
				}

				final double[] results = StandardDeviation.calculateAVGandSTD(selection);
				// The pressure average is scaled by 0.01 before it enters the formula.
				final double pressure = results[0] * 0.01;

				// The stored value is divided by (1 + k4·p), mapped through (x − k6)/k7, passed
				// through the new linear coefficients, then multiplied by (1 + k4·p) again before
				// the reference is subtracted.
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

	/**
	 * Loads readings of the PAROS reference source that fall within the dataset's time span, for
	 * setReferenceData to average later.
	 */
	private void collectHighPressureReferenceData() {

		final MensorDatabaseManager manager = MensorDatabaseManager.get();
		final Integer sourceID = manager.getSourceID((PcalReferenceSource.PAROS).getName());

		// Dataset times are shifted by the local offset before the query; setReferenceData
		// subtracts the same offset when it compares reading times with sample times.
		final long offsetInMillis = TimeUtils.getTimeZoneOffsetInMillis();

		final long start = dataset.getFirstSampleTime() + offsetInMillis;
		final long end = dataset.getLastSampleTime() + offsetInMillis;

		referenceData = manager.getData(start, end, sourceID);
		// With no data only a log entry is written; setReferenceData then returns at once and rows
		// keep whatever reference they had.
		if (referenceData == null || referenceData.isEmpty()) {
			LOG.error("There is no refernce data for this file");
		}
	}



    /**
     * Creates the group with the manual, high pressure and mensor reference choices
     */
    private void createCalibrationReferenceGroup(final Composite parent) {
        // The group is added to caltabMainComp, not to the parent argument, and spans both columns
        // of its grid.
        final Group composite = new Group(caltabMainComp, SWT.NONE);
        final GridLayout gridLayout2 = new GridLayout(4, false);
        gridLayout2.verticalSpacing = 0;
        gridLayout2.marginHeight = 0;
        composite.setLayout(gridLayout2);
        final GridData gridData1 = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        composite.setLayoutData(gridData1);
        composite.setText("Reference");

        manualReferenceButton = new Button(composite, SWT.RADIO);
        manualReferenceButton.setText("Manual");
        // Manual is the default, which lets the user type reference values into checked rows.
        manualReferenceButton.setSelection(true);
        highPressureRefereceButton = new Button(composite, SWT.RADIO);
        highPressureRefereceButton.setText("High pressure");
        highPressureRefereceButton.setSelection(false);
        mensorReferenceButton = new Button(composite, SWT.RADIO);
        mensorReferenceButton.setText("Mensor");
        mensorReferenceButton.setSelection(false);

        // The source combo sits in the same group as the radios and stays disabled until
        // mensorReferenceButton is selected.
        pcalMensorCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        populateMensorCombo();
        manualReferenceButton.addSelectionListener(referenceCalibrationListener);
        mensorReferenceButton.addSelectionListener(referenceCalibrationListener);
        highPressureRefereceButton.addSelectionListener(referenceCalibrationListener);
    }

    /**
     * Lists the serial of each reference source whose manufacturer starts with "mensor", ignoring
     * case, and skips repeated serials.
     */
    private void populateMensorCombo() {
        final List<String> options = new ArrayList<>();
        for (final PcalSource source : pcalsource) {
            if (source.getManufacturer().toLowerCase(Locale.ROOT).startsWith("mensor")
                    && !options.contains(source.getSerial())) {
                options.add(source.getSerial());
                pcalMensorCombo.add(source.getSerial());
                // The source object is stored under its serial, so the certificate builder can
                // look it up again from the combo text.
                pcalMensorCombo.setData(source.getSerial(), source);
            }
        }
        if (pcalMensorCombo.getItemCount() == 0) {
            // A placeholder keeps getItem(0) below valid; getData on it finds no stored source.
            pcalMensorCombo.add("n/a");
        }
        pcalMensorCombo.setText(pcalMensorCombo.getItem(0));
        pcalMensorCombo.setEnabled(false);
    }


    /**
     * Only the tab item is made here; its contents come from fillCalibrationSection each time the
     * tab is selected.
     */
    private void createCalibrationSectionTab() {
        calibrationTab = new TabItem(folder, SWT.NONE);
        calibrationTab.setText(Messages.DataComposite_CALIBRATION_TAB_TITLE);
    }

    /**
     * The initial data composite
     */
    private void createMainSectionTab() {
        // The main tab is filled at once because it is the first tab shown.
        mainTab = new TabItem(folder, SWT.NONE);
        mainTab.setText(Messages.DataComposite_MAIN_TAB_TITLE);
        fillMainSection();
    }

    /**
     * Creates the head correction group with its atmospheric pressure calibration table
     */
    private void createPcalATMPressureComposite() {
        // Visible only for pressure or depth channels; the channel listener shows or hides it when
        // the channel changes.
        pcalHeadGroup = new Group(caltabMainComp, SWT.NONE);
        final GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 2);
        pcalHeadGroup.setLayoutData(gd);
        pcalHeadGroup.setLayout(new GridLayout());
        pcalHeadGroup.setText("Head correction");
        // isPressureCalibration reads channelIndx, so this must run after fillCalibrationSection
        // has resolved the channel.
        pcalHeadGroup.setVisible(isPressureCalibration());

        pcalATMpressureCalibrationTable = new Table(pcalHeadGroup,
                SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);

        final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, true);
        pcalATMpressureCalibrationTable.setLayoutData(tablegd);

        // Checking the row selects it so the next chart click fills it through
        // updateCalbrationPoints; unchecking wipes the row.
        pcalATMpressureCalibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            if (event.detail == SWT.CHECK) {
                final TableItem[] itemArray = pcalATMpressureCalibrationTable.getItems();
                if (itemArray.length != 0 && itemArray[0].getChecked()) {
                    pcalATMpressureCalibrationTable.setSelection(0);
                } else {
                    // A fresh inner array replaces the row; the viewer's input is the outer array,
                    // so the next refresh shows the empty row.
                    pcalATMpressureCalibrationData[0] = new Object[6];
                }
                // Firing a cursor event redraws the chart so stale point marks disappear.
                getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                getChartPanel().forceRedraw();
                pcalATMpressureCalibrationTableViewer.refresh();
                setUserFeedback();
            }
            // updateCalbrationPoints tries the main table's selection before this one, so it must
            // be cleared for chart clicks to reach the head row.
            calibrationTable.setSelection(-1);
            calibrationTableViewer.refresh();
        });

        pcalATMpressureCalibrationTableViewer = new TableViewer(pcalATMpressureCalibrationTable);
        pcalATMpressureCalibrationTableViewer.getTable().setLayoutData(gd);
        setupPcalCalibrationTableColumns(pcalATMpressureCalibrationTable);

        final CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
        pcalATMpressureCalibrationTableViewer.setContentProvider(calibrationPointProvider);
        pcalATMpressureCalibrationTableViewer.setLabelProvider(calibrationPointProvider);
        pcalATMpressureCalibrationTableViewer.setInput(pcalATMpressureCalibrationData);

        // The head table has its own editor, anchored to the left and stretched to the cell width.
        pcalTableEditor = new TableEditor(pcalATMpressureCalibrationTable);
        pcalTableEditor.horizontalAlignment = SWT.LEFT;
        pcalTableEditor.grabHorizontal = true;

        // Mouse-up, not selection, opens the in-cell editor, because the click position is needed
        // to find the cell.
        pcalATMpressureCalibrationTable.addListener(SWT.MouseUp, pcalCalibrationTableEditorClickListener);
    }

    /**
     * Create the tabs
     */
    private void createTabs() {
        // Live panels get only the main tab; the waves tab also needs wave data.
        createMainSectionTab();
        if (!live) {
            createWavesSectionTab();
            createCalibrationSectionTab();
        }
    }

    /**
     * Create the waves tab
     */
    private void createWavesSectionTab() {
        // When the dataset has no wave data waveTab stays null, and code that switches tabs checks
        // for that.
        if (dataset.hasWaveData()) {
            waveTab = new TabItem(folder, SWT.NONE);
            waveTab.setText(Messages.DataComposite_WAVES_TAB_TITLE);
        }
    }

    @Override
    public void displayChanged(final DisplayChangeEvent event) {
        // Chart events can still arrive after this composite is disposed, so they are dropped
        // here.
        if (this.isDisposed()) {
            return;
        }
        switch (event.getType()) {
        case CURSOR:
            // A CURSOR event carries the mouse position as an Integer on its type's value.
            final Integer value = (Integer) event.getType().getValue();
            updateValuesAtMouse(value);
            break;
        case KEY:
            // For KEY the chart's vertical trace line gives the sample directly, so no pixel
            // conversion is needed.
            final IScrollableObject sco = event.getSco();
            if (sco != null) {
                final Integer traceline = ((RuskinChartPanel) sco).getVerticalTraceLineItem();
                if (traceline != null) {
                    updateValuesAtSample(traceline);
                }
            }
            break;
        case RESET:
            // RESET rebuilds columns and rows, e.g. after the raw/engineering mode changed.
            resetTable();
            break;
        default:
            break;
        }
    }

	/**
	 * Creates the calibration tab contents
	 */
	private void fillCalibrationSection() {
		// set up the layout
		caltabMainComp = new Composite(folder, SWT.NONE);
		// Called on every switch to the calibration tab, so every widget field below is replaced
		// on each call while channelIndx, calibrationData, calnstat and calibrationOrder carry
		// over.
		caltabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		caltabgd.minimumWidth = 300;
		GridLayout caltabMainCompGL = new GridLayout(2, false);
		caltabMainCompGL.verticalSpacing = 0;
		caltabMainCompGL.marginHeight = 0;
		caltabMainComp.setLayout(caltabMainCompGL);
		caltabMainComp.setLayoutData(caltabgd);
		// The new composite becomes the tab's control each time; FolderSelectionAdapter disposes
		// it when another tab is selected.
		calibrationTab.setControl(caltabMainComp);

		// get the number of channels in data
		int channelCount = dataset.getMeasuredChannelCount();

		// and find out if the dataset contains any supported channels
		List<String> supportedChannels = new ArrayList<>();
		// Factory mode lists every measured channel; otherwise only the type keys in the condition
		// below are offered.
		for (int i = 0; i < channelCount; i++) {
			if (RuntimeOptions.isFactory()) {
				supportedChannels.add(dataset.getMeasuredChannel(i).getName());
			} else {
				// outside factory mode, only add the channel types listed here
				if (dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.PH.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.DEPTH.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.TURBIDITY.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey().equals(ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
					supportedChannels.add(dataset.getMeasuredChannel(i).getName());
				}
			}
		}
		// With no supported channel the tab shows only a message, and hasSupportedSensors = false
		// keeps FolderSelectionAdapter from any calibration setup.
		if (supportedChannels.isEmpty()) {
			// we don't have any supported channels, so only show a status message
			hasSupportedSensors = false;
			Label statusMessage = new Label(caltabMainComp, SWT.WRAP | SWT.BORDER);
			GridData statusGD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);

			// stop the composite shrinking to 0 pixels
			statusGD.minimumWidth = 100;
			statusGD.minimumHeight = 40;
			statusGD.widthHint = 100;
			statusGD.heightHint = 40;
			statusMessage.setLayoutData(statusGD);

			// layout is requested before returning, because the message is the tab's only content.
			statusMessage.setText(Messages.DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);
			caltabMainComp.layout(true);
			return;
		}

		// if we've got this far, then it means there is supported channels in the dataset
		Composite caltabTopComp = new Composite(caltabMainComp, SWT.NONE);
		// Spans both columns of the tab's grid so the combo and both checkboxes sit in one row.
		GridData caltabTopgd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);

		// make sure the panel is the same height as the chart panel
		caltabTopgd.minimumHeight = chartPanel.getHeight();
		GridLayout caltabTopCompGL = new GridLayout(3, false);
		caltabTopCompGL.verticalSpacing = 0;
		caltabTopCompGL.marginHeight = 0;
		caltabTopComp.setLayout(caltabTopCompGL);
		caltabTopComp.setLayoutData(caltabTopgd);

		channels = new Combo(caltabTopComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData channelsGD = new GridData();
		channelsGD.verticalIndent = 0;
		channelsGD.grabExcessVerticalSpace = false;
		channels.setLayoutData(channelsGD);

		// but only add the supported channels from the dataset
		for (int i = 0; i < supportedChannels.size(); i++) {
			// Names are added in dataset order, and two channels can share a name; the selection
			// handlers tell such duplicates apart by counting earlier entries with the same name.
			channels.add(supportedChannels.get(i));
		}
		hasSupportedSensors = true;
		// add a listener to respond to the user changing channels
		channels.addSelectionListener(channelSelectionAdapter);

		// Add checkbox to show raw channels
		toggleRawChannel = new Button(caltabTopComp, SWT.CHECK);
		// Starts from the saved showRawChannels so a rebuild keeps the raw/engineering choice.
		toggleRawChannel.setText(Messages.DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
		toggleRawChannel.setSelection(showRawChannels);
		toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
		GridData toggleRawChannelGD = new GridData();
		toggleRawChannel.setLayoutData(toggleRawChannelGD);

		singlePointCalibration = new Button(caltabTopComp, SWT.CHECK);
		singlePointCalibration.setText(Messages.DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL);
		IRuskinChannel doChannel = RuskinChannel.createChannel(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
		// Provisional; both branches below set it again from the resolved channel's type key.
		singlePointCalibration.setEnabled(doChannel.getName().equals(channels.getText()));

		singlePointCalibration.addSelectionListener(onePointCalibrationListener);

		// now setup up the channels combo box
		if (this.channelIndx == null) {
			// then this is a new instance, if not we can use the current
			// selection
			channels.setText(channels.getItem(0));

			// now work out the currently selected channel's index
			for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
				// The first measured channel whose name matches the first combo entry, ignoring
				// case, becomes the calibration channel.
				if (dataset.getMeasuredChannel(i).getName().equalsIgnoreCase(channels.getText())) {
					channelIndx = i;
					if (dataset.getMeasuredChannel(channelIndx).getTypeKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
						isTempChannel = true;
					} else {
						isTempChannel = false;
					}
					singlePointCalibration.setEnabled(dataset.getMeasuredChannel(i).getTypeKey()
							.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
					// raw channels can't be shown for Rinko oxygen saturation channels
					if (dataset.getMeasuredChannel(i).isRinkoOxygenSaturationChannel()) {
						// Raw view is not offered for channels flagged by
						// isRinkoOxygenSaturationChannel; if it was on, toggling once with the box
						// cleared returns the chart to engineering view.
						toggleRawChannel.setSelection(false);
						toggleRawChannel.setEnabled(false);
						if (showRawChannels) {
							toggleRawChannels();
						}
					} else {
						// Pressure and depth channels start in raw view.
						toggleRawChannel.setSelection(isPressureCalibration());
					}
					// Shows only this channel on the chart; its calculateCoefficients call does
					// nothing here because the calibration table does not exist yet in this pass.
					toggleRawChannels();
					break;
				}
			}
			// but we don't want to store calibration info between instances, so
			// we should clear the data- as this check only occurs when a new
			// instance is made
			for (int j = 0; j < calPoints.intValue(); j++) {
				// On a first build every point is cleared so nothing carries over from an earlier
				// panel instance.
				calibrationData[j][0] = null;
				calibrationData[j][1] = null;
				calibrationData[j][2] = null;
				calibrationData[j][3] = null;
				calibrationData[j][4] = null;
				calibrationData[j][5] = null;

			}
			// clear the current calibration points too
			calPointsList = null;
			// Clearing the chart's points removes marks left from an earlier session.
			getChartPanel().setCalibrationPoints(null);
		} else {

			// there is already a channel, so first work out if it is a
			// temperature
			if (dataset.getMeasuredChannel(channelIndx).getTypeKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
				// On a rebuild the stored channel is kept; only the temperature flag and the combo
				// text are set again.
				isTempChannel = true;
			} else {
				isTempChannel = false;
			}
			// now select the correct channel
			channels.setText(dataset.getMeasuredChannel(channelIndx).getName());
			// Single-point calibration is offered only for the DISOLVED_O2_OXYGUARD_SAT type.
			singlePointCalibration.setEnabled(dataset.getMeasuredChannel(channelIndx).getTypeKey()
					.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
		}

		// Composite for the N and the calibration order
		Composite caltabStatsComp = new Composite(caltabMainComp, SWT.NONE);
		// Holds the N label, N spinner, order combo and, in factory mode, the gauge rating combo.
		GridData caltabstatsgd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		// make sure the panel is the same height as the chart panel
		caltabstatsgd.minimumHeight = chartPanel.getHeight();
		GridLayout caltabStatsCompGL = new GridLayout(4, false);
		caltabStatsCompGL.verticalSpacing = 0;
		caltabStatsCompGL.marginHeight = 0;
		caltabStatsComp.setLayout(caltabStatsCompGL);
		caltabStatsComp.setLayoutData(caltabstatsgd);
		{
			calnstatLabel = new Label(caltabStatsComp, SWT.NONE);
			calnstatLabel.setText(Messages.DataComposite_5);
			calnstatLabel.setEnabled(true);
			calSpinner = new Spinner(caltabStatsComp, SWT.BORDER);
			calSpinner.setToolTipText(Messages.DataComposite_6);
			// Minimum of 2 so each calibration window has at least two samples for a standard
			// deviation.
			calSpinner.setMinimum(2);
			calSpinner.setMaximum(1000);
			// The spinner starts from calnstat, so a rebuild keeps the last chosen window length.
			calSpinner.setSelection(calnstat);
			calSpinner.setEnabled(true);
			calSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
			// add the calibration order selection box
			calibrationOrderCombo = new Combo(caltabStatsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Only linear is offered outside factory and developer modes, which keeps
			// calibrationOrder at 1 there.
			calibrationOrderCombo.add("linear");
			if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
				calibrationOrderCombo.add("quadratic");
				calibrationOrderCombo.add("cubic");
			}
			// 0 marks a first build, so linear is chosen; otherwise the stored order selects item
			// order − 1.
			if (calibrationOrder == 0) {
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
			} else {
				// remember that the calibration order is defined as its index
				// relative to 1!!!
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder - 1));
			}
			// Channels flagged by isRinkoOxygenSaturationChannel are fitted only linearly, so the
			// order is forced and locked.
			if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel()) {
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
				calibrationOrderCombo.setEnabled(false);
			}
			calibrationOrderCombo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// remember that the calibration order is defined as its
					// index relative to 1!!!
					calibrationOrder = calibrationOrderCombo.getSelectionIndex() + 1;
					// The fit is recomputed at once so the boxes and residuals match the new
					// order.
					calculateCoefficients();
					calibrationTableViewer.refresh();
					setUserFeedback();
				}
			});
			
			if (RuntimeOptions.isFactory()) {
				// add the pressure calibration guage rating combo box
				pcalGuageRatingCombo = new Combo(caltabStatsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
				// Gauge ratings in dbar; the certificate takes the number before the space to
				// express errors as percent of full scale.
				pcalGuageRatingCombo.add("10 dbar");
				pcalGuageRatingCombo.add("20 dbar");
				pcalGuageRatingCombo.add("50 dbar");
				pcalGuageRatingCombo.add("100 dbar");
				pcalGuageRatingCombo.add("200 dbar");
				pcalGuageRatingCombo.add("500 dbar");
				pcalGuageRatingCombo.add("750 dbar");
				pcalGuageRatingCombo.add("1000 dbar");
				pcalGuageRatingCombo.add("2000 dbar");
				pcalGuageRatingCombo.add("4000 dbar");
				pcalGuageRatingCombo.add("6000 dbar");
				pcalGuageRatingCombo.add("10000 dbar");
				pcalGuageRatingCombo.select(0);
				pcalGuageRatingCombo.setVisible(isPressureCalibration());
				
				if (isPressureCalibration()) {
					// Pressure calibrations start with a window of 10 samples; updateNstat applies
					// it to the chart and the rows.
					calSpinner.setSelection(10);
					updateNstat();
				}
				// Reference radios exist only in factory mode; elsewhere the reference values are
				// always typed in by hand.
				createCalibrationReferenceGroup(caltabMainComp);
			}
		}

		// -------------
		// composite for the current calibration coefficients
		currentCalComp = new Group(caltabMainComp, SWT.NONE);
		{	
			// Spans both grid columns; four boxes in one row.
			GridData currentCalCompGD = new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1);
			GridLayout currentCalGL = new GridLayout(4, false);
			currentCalGL.horizontalSpacing = 1;
			currentCalGL.marginLeft = 0;
			currentCalGL.marginRight = 0;
			currentCalGL.marginHeight = 1;
			currentCalComp.setLayout(currentCalGL);
			currentCalComp.setLayoutData(currentCalCompGD);
			currentCalComp.setText("Current coefficients");
			for (int j = 0; j < 4; j++) {
				currentCals[j] = new Text(currentCalComp, SWT.BORDER);
				currentCalsGD[j] = new GridData();
				currentCals[j].setLayoutData(currentCalsGD[j]);
				currentCals[j].setEditable(false);
				currentCals[j].setEnabled(true);
				currentCals[j].setToolTipText(Messages.DataComposite_CURRENT_CAL_COEFS_TOOL_TIP);
			}
	
			// set current calibration coefficients
			MeasuredChannel chan = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);
			// Reads the first four coefficients of the channel's present calibration, so the
			// calibration is assumed to have at least four.
			double[] coeffs = chan.getCalibration().getCoefficients();
			for (int coeffIndex = 0; coeffIndex < 4; coeffIndex++) {
				currentCals[coeffIndex].setText(StandardDeviation.formatEngineeringNotation(coeffs[coeffIndex]));
			}
		}
		

		// ----------------
		// this is the table for the point selection
		calibrationTable = new Table(caltabMainComp, SWT.CHECK | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.V_SCROLL);
		// Check boxes mark which rows take part; selecting a row marks where the next chart click
		// is stored.
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, true, true);
		calibrationTable.setLayoutData(tablegd);
		calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {

			// Only check-box clicks rebuild the point list; plain row selections just route the
			// next chart click.
			if (event.detail == SWT.CHECK) { // if the item is checked
				// in single point calibration only the first point may be used
				if (isSinglePointCalibration) {
					// make sure no other points are checked
					for (int i = 1; i < calibrationTable.getItemCount(); i++) {
						// In single-point mode rows from index 1 on are unchecked and greyed so
						// only row 0 can take a picked point.
						calibrationTable.getItem(i).setChecked(false);
						calibrationTable.getItem(i).setGrayed(true);
						calibrationTable.getItem(i).setBackground(GRAY);
					}
					calibrationTable.setSelection(0);
					calibrationTableViewer.refresh();
				}
				// work out what points should be displayed, clearing the data
				// of unchecked rows

				TableItem[] items = calibrationTable.getItems();
				// clear the points list, it will be repopulated
				calPointsList = new ArrayList<Integer>();
				// Walks calPoints rows of the table, so the table must hold at least that many
				// items.
				for (int i = 0; i < calPoints; i++) {
					TableItem item = items[i];

					// A newly checked or unchecked row also becomes the selected row, so the next
					// chart click fills it.
					if (event.item == item) {
						calibrationTable.setSelection(i);
						calibrationTable.setSelection(i);
						calibrationTableViewer.refresh();
					}
					Object[] data = (Object[]) item.getData();

					if (isSinglePointCalibration) {
						// Row 0 is re-checked in single-point mode even if the user just unchecked
						// it.
						items[0].setChecked(true);
						if (items[i].getChecked()) {
							if (data[0] != null) {
								calPointsList.add((Integer) data[0]);
							}
						} else if (i != 1) {
							// Rows other than row 1 are wiped when unchecked; row 1 holds the
							// synthetic second point used in single-point mode, so it is kept.
							calibrationData[i][0] = null;
							calibrationData[i][1] = null;
							calibrationData[i][2] = null;
							calibrationData[i][3] = null;
							calibrationData[i][4] = null;
							calibrationData[i][5] = null;
							calibrationTableViewer.refresh();
						}

					} else {
						// check if the item is checked
						if (items[i].getChecked()) {
							// if the item is checked, and it is not null, add
							// the point to the list
							if (data[0] != null) {
								calPointsList.add((Integer) data[0]);
							}
						} else {
							// Unchecking a row wipes it completely, reference included.
							calibrationData[i][0] = null;
							calibrationData[i][1] = null;
							calibrationData[i][2] = null;
							calibrationData[i][3] = null;
							calibrationData[i][4] = null;
							calibrationData[i][5] = null;
							calibrationTableViewer.refresh();
						}
					}

				}
				// store the list of points
				Integer[] points = new Integer[calPointsList.size()];
				for (int i = 0; i < points.length; i++) {
					points[i] = calPointsList.get(i);
				}
				// The chart draws a mark at each listed sample index.
				getChartPanel().setCalibrationPoints(points);

				// need to fire off a display update to get rid of the old marks
				// must be done after the addition of points, because removal of
				// points may need to happen
				getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
				// The chart is redrawn after the new points are set so marks of removed points
				// disappear.
				getChartPanel().forceRedraw();

				calibrationTableViewer.refresh();

				// Feedback is refreshed because the point count may have crossed the minimum for
				// the order.
				setUserFeedback();
			}
			// clear any selection in the atmospheric calibration table
			if (pcalATMpressureCalibrationTable != null) {
				// Clearing the head table's selection makes updateCalbrationPoints send the next
				// chart click to this table.
				pcalATMpressureCalibrationTable.setSelection(-1);
				pcalATMpressureCalibrationTableViewer.refresh();
			}
		});
		calibrationTableViewer = new TableViewer(calibrationTable);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		// The viewer fills the table from calibrationData through CalibrationPointProvider; later
		// code edits the array in place and calls refresh.
		gd.horizontalSpan = 2;
		gd.heightHint = 100;
		calibrationTableViewer.getTable().setLayoutData(gd);
		// add the calibration table columns
		setupCalibrationTableColumns();

		CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
		calibrationTableViewer.setContentProvider(calibrationPointProvider);
		calibrationTableViewer.setLabelProvider(calibrationPointProvider);
		// calibrationData is the viewer input, so replacing the array itself requires another
		// setInput, as GeneratePCalListener does.
		calibrationTableViewer.setInput(calibrationData);
		TableItem[] array = calibrationTable.getItems();
		boolean existingPoint = false;
		// After a rebuild, rows that still hold a sample are checked again.
		for (int i = 0; i < array.length; i++) {

			TableItem item = array[i];
			if (calibrationData[i][0] != null) {

				item.setChecked(true);
				existingPoint = true;
			}
		}
		// With no points, row 0 is checked and selected so the first chart click lands in it.
		if (!existingPoint) {
			// case where there aren't any selected points, select the first
			// row as default
			TableItem item = array[0];
			calibrationTable.setSelection(0);
			item.setChecked(true);
		}
		// in-cell editor, for entering the values
		editor = new TableEditor(calibrationTable);
		// The editor is placed at the left of the cell and stretched to its width.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// add a listener for clicks in the table
		calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);

		// The head-correction table exists only in factory mode, so code touching it checks for
		// null.
		if (RuntimeOptions.isFactory()) {
			createPcalATMPressureComposite();
		}

		// User Feedback
		// -------------
		userFeedback = new Label(caltabMainComp, SWT.NONE);
		// Fixed width so long messages do not widen the whole tab.
		GridData feedbackGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		feedbackGD.widthHint = 350;
		userFeedback.setLayoutData(feedbackGD);

		// -------------
		// composite for the new calibration coefficients
		newCalComp = new Group(caltabMainComp, SWT.NONE);
		newCalComp.setText(Messages.DataComposite_CALCULATEDCOEFICIENTS_TITLE);
		GridData newCalCompGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		GridLayout newCalGL = new GridLayout(4, false);
		newCalGL.horizontalSpacing = 1;
		newCalGL.marginLeft = 0;
		newCalGL.marginRight = 0;
		newCalGL.verticalSpacing = 0;
		newCalGL.marginHeight = 1;
		newCalComp.setLayout(newCalGL);
		newCalComp.setLayoutData(newCalCompGD);

		// add basic strings to the calibration composite
		for (int j = 0; j < 4; j++) {
			newCals[j] = new Text(newCalComp, SWT.BORDER);
			newCalsGD[j] = new GridData();
			// Minimum width comes from calibrationCoeffsMinSizing, which fillMainSection measured
			// earlier.
			newCalsGD[j].minimumWidth = calibrationCoeffsMinSizing;
			newCals[j].setLayoutData(newCalsGD[j]);
			// Same fifteen-space literal as emptyPlaceholder, which setUserFeedback compares
			// against.
			newCals[j].setText("               ");
			newCals[j].setEditable(false);
			newCals[j].setEnabled(true);
			newCals[j].setToolTipText("Newly calculated calibration coefficients");
		}
		copy = new Button(newCalComp, SWT.PUSH);
		GridData copyGD = new GridData();
		copy.setLayoutData(copyGD);
		copy.setText(Messages.DataComposite_COPY_BUTTON);
		copy.setEnabled(false);
		// Copies the four coefficients as tab-separated Double.toString values, e.g.
		// "1.5\t0.002\t0.0\t0.0", with the head already in the first.
		copy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				StringBuilder copyString = new StringBuilder();
				for (int i = 0; i < newCoeffs.length; i++) {
					copyString.append(newCoeffs[i]);
					if (i < newCoeffs.length - 1) {
						copyString.append("\t");
					}
				}
				TextTransfer textTransfer = TextTransfer.getInstance();
				// The clipboard is created once and reused across tab rebuilds.
				calibrationCoeffsClipboard.setContents(new Object[] { copyString.toString() },
						new Transfer[] { textTransfer });
			}
		});
		copy.setToolTipText("Copy new calibration coefficients to clipboard");

		// The plateau search and certificate buttons sit inside the new-coefficient group,
		// spanning three of its four columns.
		if (RuntimeOptions.isFactory()) {
			// add the find plateaux and create certificate buttons
			Composite findPlateausComp = new Composite(newCalComp, SWT.NONE);
			GridData findPlateausCompGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1);
			GridLayout findPlateausCompGL = new GridLayout(2, false);
			findPlateausCompGL.horizontalSpacing = 1;
			findPlateausCompGL.marginLeft = 0;
			findPlateausCompGL.marginRight = 0;
			findPlateausCompGL.verticalSpacing = 0;
			findPlateausCompGL.marginHeight = 0;
			findPlateausComp.setLayout(findPlateausCompGL);
			findPlateausComp.setLayoutData(findPlateausCompGD);

			findPlateausButton = new Button(findPlateausComp, SWT.PUSH);
			GridData findPlateausButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
			findPlateausButton.setLayoutData(findPlateausButtonGD);
			findPlateausButton.setText("Find plateaux");
			findPlateausButton.addSelectionListener(new GeneratePCalListener());
			// Both buttons stay hidden unless the channel is pressure or depth; the channel
			// listener changes this later.
			findPlateausButton.setVisible(false);
			createPCalCertificateButton = new Button(findPlateausComp, SWT.PUSH);
			GridData createPCalCertificateButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
			createPCalCertificateButton.setLayoutData(createPCalCertificateButtonGD);
			createPCalCertificateButton.setText("Create certificate");
			createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
			createPCalCertificateButton.setVisible(false);
			// The certificate button is enabled by calculateCoefficients once a fit exists.
			createPCalCertificateButton.setEnabled(false);

			if (isPressureCalibration()) {
				findPlateausButton.setVisible(true);
				createPCalCertificateButton.setVisible(true);
			}
		}

		caltabMainComp.layout(true);
		newCalComp.layout(true);

		// The clipboard is tied to the table's display; it is only created when none exists yet.
		if (calibrationCoeffsClipboard == null) {
			// init with an swt platform environment
			calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
		}

		// check the fit details
		setUserFeedback();
	}

    /**
     * Header-click handler that selects a whole column for copying; the button text tells the user
     * what will be copied.
     */
    private class ColumnSelection extends SelectionAdapter {

        private final String columnHeader;

        private final int columnNumber;

        public ColumnSelection(final String columnHeader, final int columnNumber) {
            this.columnHeader = columnHeader;
            this.columnNumber = columnNumber;
        }

        @Override
        public void widgetSelected(final SelectionEvent e) {
            buttonCopyTable.setText(columnHeader);
            buttonCopyTable.setEnabled(true);
            // Row 0 is selected and the cursor moved to the column so the user sees which column
            // was picked.
            dataTable.setSelection(0);
            tableCursor.setSelection(0, columnNumber);
            // Mode 3 means CopyListener copies the column columnSelectedNumber from every row.
            selctionForCopy = 3;
            DataComposite.this.columnSelectedNumber = columnNumber;

        }
    }

    /**
     * Builds the main tab: sample and time labels, the statistics controls, the channel table with
     * its cursor, and the copy button. FolderSelectionAdapter calls it again when tab1MainComp was
     * disposed.
     */
    private void fillMainSection() {

        tab1MainComp = new Composite(folder, SWT.NONE);
        maintabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Minimum size keeps the table usable when the side panel is narrow.
        maintabgd.minimumHeight = 350;
        maintabgd.minimumWidth = 200;
        tab1MainComp.setLayout(new GridLayout(2, false));
        tab1MainComp.setLayoutData(maintabgd);
        mainTab.setControl(tab1MainComp);

        Label l = new Label(tab1MainComp, SWT.NONE);
        l.setText(Messages.DataComposite_0);
        sample = new Label(tab1MainComp, SWT.RIGHT);
        sample.setText("-"); //$NON-NLS-1$
        sample.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Time or date
        axisLabel = new Label(tab1MainComp, SWT.NONE);
        // The label follows the chart's domain axis, so it reads as time or as another quantity in
        // channel-plot mode.
        axisLabel.setText(chartPanel.getChart().getXYPlot().getDomainAxis().getLabel());
        time = new Label(tab1MainComp, SWT.RIGHT);
        time.setText("-"); //$NON-NLS-1$
        GridData timeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        GC tmpGC = new GC(tab1MainComp);
        // The time label is at least as wide as a full timestamp in this pattern, so it does not
        // jump as values change.
        timeGridData.minimumWidth = tmpGC.textExtent("HH:mm:ss.SSS, dd-MMM-yyyy").x; //$NON-NLS-1$
        tmpGC.dispose();
        time.setLayoutData(timeGridData);

        // Statistics options are only offered for non-live data; an MS310 always averages.
        if (!live || plot.isMS310()) {
            // MS310 plots always average, with N a multiple of 6 and no statistics controls; other
            // non-live plots get a checkbox and a spinner.
            if (plot.isMS310()) {
                drawAvg = true;
                // Integer division rounds down to a multiple of 6: 100 / 6 = 16, and 16 × 6 = 96.
                nstat = nstat / 6 * 6;
                statistics = drawAvg;
                getChartPanel().setNStat(nstat);
                getChartPanel().setDrawAvg(statistics);
            } else {
                final Group statsGroup = new Group(tab1MainComp, SWT.NONE);
                statsGroup.setLayout(new GridLayout(1, false));
                statsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                stats = new Button(statsGroup, SWT.CHECK);
                stats.setText(Messages.DataComposite_4);
                // Both flags start equal; the checkbox then keeps them in step.
                stats.setSelection(statistics = drawAvg);
                stats.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
                stats.addListener(SWT.Selection, (SafeSwtEventListener) (event) -> {
                    statistics = stats.getSelection();
                    drawAvg = statistics;
                    if (!statistics) {
                        // N = 0 tells the chart to draw no average.
                        getChartPanel().setNStat(0);
                    } else {
                        nstat = spinner.getSelection();
                        if (plot.isMS310()) {
                            nstat = nstat * 6;
                        }
                        getChartPanel().setNStat(nstat);
                    }
                    getChartPanel().setDrawAvg(statistics);
                    nstatLabel.setEnabled(statistics);
                    spinner.setEnabled(statistics);

                    // Average and std columns appear or vanish with the checkbox, so columns and
                    // rows are rebuilt to match.
                    setupColumns();
                    setupChannels();

                    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                    getChartPanel().forceRedraw();
                    // Switch tabs to force a draw of the tables
                    if (calibrationTab != null) {
                        // Switching to another tab and back forces the tables to redraw; the main
                        // tab is reselected last.
                        folder.setSelection(calibrationTab);
                    } else if (waveTab != null) {
                        folder.setSelection(waveTab);
                    }
                    folder.setSelection(mainTab);
                    folder.layout();
                });
                final Composite nstatComposite = new Composite(statsGroup, SWT.NONE);
                GridLayout layout = new GridLayout(2, false);
                layout.marginHeight = 0;
                layout.marginWidth = 0;
                nstatComposite.setLayout(layout);
                nstatComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                nstatLabel = new Label(nstatComposite, SWT.NONE);
                if (plot.isMS310()) {
                    nstatLabel.setText("Time to average (s) ");
                } else {
                    nstatLabel.setText(Messages.DataComposite_5);
                }
                nstatLabel.setEnabled(statistics);
                spinner = new Spinner(nstatComposite, SWT.BORDER);
                spinner.setToolTipText(Messages.DataComposite_6);
                // Minimum of 1 sample for the main window, unlike the calibration spinner's 2.
                spinner.setMinimum(1);
                spinner.setMaximum(1000);
                if (plot.isMS310()) {
                    nstat = (nstat / 6) * 6;
                    spinner.setSelection(nstat / 6);
                } else {
                    spinner.setSelection(nstat);
                }
                spinner.setEnabled(statistics);
                // Each change is pushed to the chart at once and the chart redrawn.
                spinner.addListener(SWT.Selection, (SafeSwtEventListener) (event) -> {
                    nstat = spinner.getSelection();
                    if (plot.isMS310()) {
                        nstat = nstat * 6;
                    }
                    getChartPanel().setNStat(nstat);
                    getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
                    getChartPanel().forceRedraw();
                });
            }
        }

        // Find minimum width required for columns
        final Label sizingLabel = new Label(tab1MainComp, SWT.NONE);

        // Sample strings give the widest expected value, hex and coefficient text; 10 px is added
        // for cell padding.
        sizingLabel.setText("-99999.9999");
        Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        widestValueCell = widestCell.x + 10;

        sizingLabel.setText("0xABCDEF");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        widestHexCell = widestCell.x + 10;

        sizingLabel.setText("-999.9999E-99");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        calibrationCoeffsSizing = widestCell.x + 10;

        sizingLabel.setText("9.9999E9");
        widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // No padding here, since this is a minimum width for the coefficient boxes.
        calibrationCoeffsMinSizing = widestCell.x;

        // The sizing label was needed only for the measurements.
        sizingLabel.dispose();

        // Multiple selection allows several rows to be copied together.
        dataTable = new Table(tab1MainComp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
        gd.horizontalSpan = 2;
        dataTable.setLayoutData(gd);

        // The cursor gives cell-level navigation; its selection decides between row and cell copy.
        tableCursor = new TableCursor(dataTable, SWT.NONE);

        // Columns come before rows, so setupChannels can write text into column indices that
        // exist.
        setupColumns();
        setupChannels();

        dataTable.setHeaderVisible(true);
        dataTable.setLinesVisible(true);

        tableCursor.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                buttonCopyTable.setEnabled(true);
                // Column 0 holds row numbers, so a cursor there selects rows (mode 2); any other
                // column selects one cell (mode 4).
                if (tableCursor.getColumn() == 0) {

                    rowSelection = dataTable.getSelection();

                    if (rowSelection.length > 1) {
                        buttonCopyTable.setText(Messages.DataComposite_9);
                    } else {
                        buttonCopyTable.setText(Messages.DataComposite_10);
                    }
                    selctionForCopy = 2;
                } else {
                    buttonCopyTable.setText(Messages.DataComposite_14);
                    tableCursor.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
                    // The table selection follows the cursor row so the chosen cell's row is
                    // highlighted.
                    dataTable.setSelection(tableCursor.getRow());
                    cellCopyRowSelection = tableCursor.getRow();
                    cellCopyColumnSelection = tableCursor.getColumn();

                    selctionForCopy = 4;
                }

            }

        });

        buttonCopyTable = new Button(tab1MainComp, SWT.PUSH);

        GridData copyGD = new GridData();
        copyGD.widthHint = 120;
        buttonCopyTable.setLayoutData(copyGD);
        buttonCopyTable.setText(Messages.DataComposite_18);
        // Stays disabled until a header, row or cell has been chosen.
        buttonCopyTable.setEnabled(false);
        buttonCopyTable.addSelectionListener(new CopyListener());

        // Listen for series changes to update the last channel values.
        final XYSeries firstSeries = (XYSeries) dataset.getMeasuredChannel(0);
        // Only the first measured channel is watched; its changes trigger updateLastChannelValues
        // for all channels.
        firstSeries.addChangeListener(this);
        // The listener goes away with this tab's composite, so a rebuilt main tab registers a new
        // one.
        tab1MainComp.addDisposeListener(e -> firstSeries.removeChangeListener(this));

        // null reuses lastvalue, so a rebuilt tab shows the same sample as before.
        updateValuesAtMouse(null);

        tab1MainComp.layout(true);
        layout();
        getParent().layout();
    }

    /**
     * Fills the waves tab with a burst composite, or with a message when the dataset has no burst
     * events.
     */
    private void fillWavesSection() {
        if (dataset.hasWaveData()) {
            wavetabMainComp = new Composite(folder, SWT.NONE);
            final GridData wavetabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
            wavetabMainComp.setLayout(new GridLayout(1, false));
            wavetabMainComp.setLayoutData(wavetabgd);
            waveTab.setControl(wavetabMainComp);

            // The field refers to this composite itself.
            dataComposite = this;
            if (dataset.getBstEvents() == null || dataset.getBstEvents().size() == 0) {
                Label warningMessage = new Label(wavetabMainComp, SWT.NONE);
                warningMessage.setText(Messages.DataComposite_NO_BURSTS_MESSAGE);
            } else {
                LOG.error("Creating waves composite");
                // The burst view starts at lastvalue.
                waveComposite = new WaveBurstComposite(wavetabMainComp, SWT.NONE, getChartPanel(), lastvalue);
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
                gd.horizontalSpan = 2;
                waveComposite.setLayoutData(gd);
                wavetabMainComp.layout(true);
                dataComposite.layout();
            }
        }
    }

    public int getNstat() {
        return nstat;
    }

    /**
     * Hides the folder and excludes it from layout so the parent gives its space to other
     * controls; showDataComposite reverses this.
     */
    public void hideDataComposite() {
        folder.setVisible(false);
        GridData folderGD = new GridData();
        folderGD.widthHint = 0;
        folderGD.exclude = true;
        folder.setLayoutData(folderGD);
        folder.layout(true);
        getParent().layout(true);
    }

    /**
     * Accepts digits with an optional leading '-' or '.', and at most one '.'. E.g. "-12.5" and
     * ".5" pass, while "1.2.3", "1e3" and "+1" fail.
     */
    public boolean isDoubleNumber(final String string) {
        Integer decimalCount = 0;
        char[] chars = string.toCharArray();
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(chars[i])) {
                // At position 0 a '.' is counted toward the single decimal point allowed.
                if (i == 0) {
                    if (chars[0] == '-' || chars[0] == '.') {
                        if (chars[0] == '.') {
                            decimalCount++;
                        }

                    } else {
                        return false;
                    }
                } else if (chars[i] == '.') {

                    if (decimalCount >= 1) {
                        return false;
                    } else {
                        decimalCount++;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pressure and depth channels count as pressure calibrations; channelIndx must already be set.
     */
    private boolean isPressureCalibration() {
        String channel = this.dataset.getMeasuredChannel(channelIndx).getTypeKey();
        if (channel.equals(ChannelKeyEnum.PRESSURE.getKey()) || channel.equals(ChannelKeyEnum.DEPTH.getKey())) {
            return true;
        }
        return false;
    }

    public boolean isStatistics() {
        return statistics;
    }

    /**
     * Recolours table rows whose channel colour key changed. Row colours cycle through the key
     * list, so row i uses key i mod key count.
     */
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent event) {
        if (isDisposed()) {
            return;
        }
        final String key = event.getKey();
        final List<String> keys = Arrays.asList(RBRPreferences.getChannelKeys());
        final int idx = keys.indexOf(key);

        if (idx >= 0) {
            // Rows with i mod key count equal to the changed key's index are recoloured: e.g. with
            // 8 keys and index 2, rows 2 and 10.
            final int n = dataset.getEngineeringChannelCount();
            for (int i = 0; i < n; i++) {
                TableItem[] items = dataTable.getItems();
                if (i % RBRPreferences.getChannelKeys().length == idx) {
                    String colorKey = RBRPreferences.getChannelKeys()[idx];
                    // The registry caches one colour per key; a missing or disposed entry is
                    // created again from the preferences.
                    Color color = colorRegistry.get(colorKey);
                    if (color == null || color.isDisposed()) {
                        colorRegistry.put(colorKey, RBRPreferences.getColorForKey(colorKey));
                        color = colorRegistry.get(colorKey);
                    }
                    items[i].setForeground(color);
                }
            }
        }
    }

    private void resetReferenceData() {
        referenceData.clear();
    }

    public void resetTable() {
        // Columns first, then rows, for the same reason as in fillMainSection.
        setupColumns();
        setupChannels();
    }

    @Override
    public void seriesChanged(final SeriesChangeEvent event) {
        updateLastChannelValues();
    }

    @Override
    public void setDepthMode(Boolean depthMode) {
        // Depth mode disposes the main tab and the folder; leaving it builds a new folder with
        // fresh tabs whose contents appear on selection.
        if (depthMode) {
            tab1MainComp.dispose();
            folder.dispose();
        } else {
            GridLayout layout = new GridLayout(1, false);
            setLayout(layout);
            folder = new TabFolder(this, SWT.NONE);

            GridLayout folderLayout = new GridLayout();
            folder.setLayout(folderLayout);
            GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
            folder.setLayoutData(folderGD);

            // The same listener instance as in the constructor is added to the new folder.
            folder.addSelectionListener(folderSelectionListener);
            createMainSectionTab();
            if (!live) {
                createWavesSectionTab();
                createCalibrationSectionTab();
            }
            getParent().layout();
        }
    }

    public void setNstat(final int nstat) {
        this.nstat = nstat;
    }

    /**
     * Averages the reference readings between the window's start and end time and writes the mean
     * into the row's reference column.
     */
    private void setReferenceData(final long avgStartTime, final long avgEndTime, final Object[] calibrationData) {
        if (referenceData.isEmpty()) {
            return;
        }

        long offsetInMillis = TimeUtils.getTimeZoneOffsetInMillis();
        List<Double> selection = new ArrayList<>();
        for (ReferenceData d : referenceData) {
            // Reading times are shifted back by the same offset that
            // collectHighPressureReferenceData added to the query bounds.
            long time = d.getTstamp() - offsetInMillis;
            if (time < avgStartTime) {
                continue;
            }

            // The first reading past the window triggers the average. E.g. window 1000–2000 with
            // readings at 900, 1200, 1800 and 2100: the mean of 1200 and 1800 is written when 2100
            // is reached.
            if (time > avgEndTime) {

                if (selection.isEmpty()) {
                    // With no reading inside the window, the first reading after it is used alone.
                    selection.add(d.getValue());
                }

                Statistics statsResult = new Statistics(selection);
                // If the readings end before passing the window end, no mean is written and the
                // row keeps its old reference.
                calibrationData[3] = statsResult.getMean();
                return;
            }
            selection.add(d.getValue());
        }
    }

    public void setStatistics(final boolean statistics) {
        this.statistics = statistics;
    }

    /**
     * Replaces the calibration table's columns with average, std, reference and residual; the last
     * two are what the click listener treats as the editable column (column count − 2).
     */
    private void setupCalibrationTableColumns() {

        // dispose previous columns
        for (TableColumn column : calibrationTable.getColumns()) {
            column.dispose();
        }

        int columnIndex = 0;

        TableColumn newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        newColumn.setText(Messages.DataComposite_36); // avg
        newColumn.setWidth(widestValueCell);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, columnIndex));

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_38); // std
        newColumn.setWidth(calibrationCoeffsSizing);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, columnIndex));

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_REAL_AVG_LABEL); // real avg
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
        newColumn.setWidth(widestValueCell);

        newColumn = new TableColumn(calibrationTable, SWT.RIGHT); // residual col
        columnIndex++;
        newColumn.setText(Messages.DataComposite_RESIDUAL_LABEL); // residual
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
        newColumn.setWidth(widestValueCell);

        calibrationTable.setHeaderVisible(true);
        calibrationTable.setLinesVisible(true);

        notifyListeners(SWT.FocusOut, new Event());

    }

    /**
     * Recreates one row per channel, numbered from 1, with dashes in the value columns and the
     * units in the last column; the "#" text is what CopyListener uses to find rows.
     */
    private void setupChannels() {
        // dispose any previous channels
        for (TableItem item : dataTable.getItems()) {
            item.dispose();
        }

        // add new rows with channel information
        final List<IRuskinChannel> allChannels =
            chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset.getAllEngineeringChannels();

        for (IRuskinChannel channel : allChannels) {
            TableItem item = new TableItem(dataTable, SWT.NONE);
            item.setText(0, String.valueOf(allChannels.indexOf(channel) + 1));
            // dashedColumns counts the value columns after "#". E.g. non-live engineering with
            // statistics gives 1 + 2 = 3, so columns 1–3 get dashes and column 4 gets the units,
            // matching setupColumns.
            int dashedColumns = 1;

            if (live) {
                dashedColumns++;
            }
            if (statistics) {
                dashedColumns = dashedColumns + 2; // avg and std
            }

            if (chartPanel.isRawChannels()) {
                dashedColumns++;
            } else {
                // For MS310 plots inductive conductivity is shown with the text "no units" in
                // place of the channel units.
                if (plot.isMS310() && channel.getTypeKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
                    item.setText(dashedColumns + 1, "no units");
                } else {
                    item.setText(dashedColumns + 1, channel.getUnits());
                }

            }

            for (int i = 1; i < dashedColumns + 1; i++) {
                item.setText(i, "-"); //$NON-NLS-1$
            }
            // Colours cycle through the preference keys by channel position, so the colours match
            // the chart's channel colours.
            String key =
                RBRPreferences.getChannelKeys()[allChannels.indexOf(channel) % RBRPreferences.getChannelKeys().length];
            Color color = colorRegistry.get(key);
            if (color == null || color.isDisposed()) {
                colorRegistry.put(key, RBRPreferences.getColorForKey(key));
                color = colorRegistry.get(key);
            }
            item.setForeground(color);
        }
    }

    /**
     * Recreates the data table columns in this order: "#", Value, Live (live only), Avg and Std
     * (statistics only), then Hex (raw without statistics) or Units (engineering). CopyListener
     * uses the same order when it maps column numbers.
     */
    private void setupColumns() {
        // dispose of all existing columns
        for (TableColumn column : dataTable.getColumns()) {
            column.dispose();
        }

        int columnIndex = 0;

        TableColumn newColumn = new TableColumn(dataTable, SWT.RIGHT);
        newColumn.setText("#"); //$NON-NLS-1$
        newColumn.setWidth(22);
        // Clicking the "#" header selects every row for copying (mode 1).
        newColumn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                buttonCopyTable.setText(Messages.DataComposite_28);
                buttonCopyTable.setEnabled(true);
                dataTable.setSelection(dataTable.getItems());
                selctionForCopy = 1;

            }

        });

        newColumn = new TableColumn(dataTable, SWT.RIGHT);
        columnIndex++;
        newColumn.setText(Messages.DataComposite_32); // Value
        newColumn.setWidth(widestValueCell);
        newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_33, columnIndex));

        // only show a live column for live data
        if (live) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_34); // Live
            newColumn.setWidth(widestValueCell);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_35, columnIndex));

        }

        if (statistics) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_36); // avg
            newColumn.setWidth(widestValueCell);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, columnIndex));

            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_38); // std
            newColumn.setWidth(calibrationCoeffsSizing);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, columnIndex));

        }
        // Raw view with statistics gets neither a Hex nor a Units column.
        if (chartPanel.isRawChannels() && !statistics) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_40); // Hex
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
            newColumn.setWidth(widestHexCell);
        } else if (!chartPanel.isRawChannels()) {
            newColumn = new TableColumn(dataTable, SWT.RIGHT);
            columnIndex++;
            newColumn.setText(Messages.DataComposite_42); // Units
            newColumn.setWidth(60);
            newColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_43, columnIndex));

        }

        notifyListeners(SWT.FocusOut, new Event());

    }

	/**
	 * Arranges the columns of the table
	 * @param table
	 */
	private void setupPcalCalibrationTableColumns(Table table) {
			/*
			 *  First reset table and remove existing columns
			 */
			for (TableColumn column : table.getColumns()) {
				// Same four-column layout as the calibration table, except the last column shows
				// the head instead of a residual.
				column.dispose();
			}
			int columnIndex = 0;
			// Setup avg column
			TableColumn avgColumn = new TableColumn(table, SWT.RIGHT);
			avgColumn.setText(Messages.DataComposite_36);
			avgColumn.setWidth(widestValueCell);
			avgColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_37, columnIndex));
			// Setup std column
			TableColumn stdColumn = new TableColumn(table, SWT.RIGHT);
			columnIndex++;
			stdColumn.setText(Messages.DataComposite_38);
			stdColumn.setWidth(calibrationCoeffsSizing);
			stdColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_39, columnIndex));
			// Setup real column
			TableColumn realColumn = new TableColumn(table, SWT.RIGHT);
			columnIndex++;
			realColumn.setText(Messages.DataComposite_REAL_AVG_LABEL);
			realColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
			realColumn.setWidth(widestValueCell);
			// Setup head column
			TableColumn residualColumn = new TableColumn(table, SWT.RIGHT);
			columnIndex++;
			residualColumn.setText("Head"); //$NON-NLS-1$
			residualColumn.addSelectionListener(new ColumnSelection(Messages.DataComposite_41, columnIndex));
			residualColumn.setWidth(widestValueCell);
			/*
			 *  Make sure the header is visible and with lines
			 */
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			notifyListeners(SWT.FocusOut, new Event());
	}

	/**
	 * Sets the user feedback text according to the calibration state
	 * @return the feedback text
	 */
	private String setUserFeedback() {
		// Reads singlePointCalibration and userFeedback, so it can only run after
		// fillCalibrationSection has built them.
		if (singlePointCalibration.getSelection()) {
			// In single-point mode, success needs a shown coefficient and a reference in row 0.
			if (!newCals[0].getText().equals("               ") && calibrationData[0][3] != null) { //$NON-NLS-1$
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			} else {
				userFeedback.setText(Messages.DataComposite_CALIBRATION_DROPDOWN_HELP);
			}
		} else if (calPointsList != null && calPointsList.size() >= calibrationOrder + 1) {
			// With enough points but placeholder coefficients, the user still has to enter
			// reference values.
			if (newCals[0].getText().equals("               ")) { //$NON-NLS-1$
				userFeedback.setText(Messages.DataComposite_FILL_REAL_VALUES);
			} else {
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			}
		} else {
			// Too few points: the message asks for order + 1 points and names the order. E.g.
			// order 2 asks for 3 points and names "quadratic".
			int tempcalOrder = calibrationOrder + 1;
			userFeedback.setText(String.format(Locale.ENGLISH, Messages.DataComposite_MIN_SAMPLES_FOR_CALIBRATION,
					tempcalOrder, calibrationOrderCombo.getItem(calibrationOrder - 1)));
		}
		// The text is returned so calculateCoefficients can reuse it as the coefficient boxes'
		// tooltip.
		return userFeedback.getText();
	}

	/**
	 * Writes the values into column n of the data table
	 * @param vals
	 * @param n
	 */
	private void setValues(String[] vals, int n) {
		// vals[i] goes into column n of row i, so vals must not be longer than the table's row
		// count.
		for (int i = 0; i < vals.length; i++) {
			if (dataTable != null) {
				dataTable.getItem(i).setText(n, vals[i]);
			}
		}
	}

	public void setWavesEnabled(boolean e) {
	}

	/**
	 * Undoes hideDataComposite by putting the folder back into the layout.
	 */
	public void showDataComposite() {
		folder.setVisible(true);

		GridLayout folderLayout = new GridLayout();
		folder.setLayout(folderLayout);
		GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folderGD.exclude = false;
		folder.setLayoutData(folderGD);

		folder.layout(true);
		getParent().layout(true);

		// If the calibration tab is current its contents are built again, since they may not match
		// the restored folder.
		if (folder.getItem(folder.getSelectionIndex()).getText().equals(Messages.DataComposite_CALIBRATION_TAB_TITLE)){
			fillCalibrationSection();
		}
	}

	/**
	 * Applies the raw checkbox to the chart, shows only the selected channel, recomputes each
	 * row's window statistics from the raw or engineering channel and refits.
	 */
	private void toggleRawChannels() {
		chartPanel.setRawChannels(toggleRawChannel.getSelection());
		showRawChannels = toggleRawChannel.getSelection();

		int channelCount = dataset.getMeasuredChannelCount();

		// A combo selection is assumed; getItem throws if nothing is selected.
		Integer selected = channels.getSelectionIndex();
		String  	selectedChannelName = channels.getItem(selected);
		Integer 	numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
		boolean 	containsDuplicateOfSelectedChannel = false;

		// Counts earlier entries with the same name. E.g. items [Temperature, Pressure,
		// Temperature] with index 2 selected give a count of 1, so the second measured channel
		// named Temperature is chosen below.
		for(int i=0;i<channels.getItemCount();i++){
			if(i<selected && channels.getItem(i).equals(selectedChannelName)){
				numberOfChannelsOfSameTypeBeforeSelectedChannel++;
				containsDuplicateOfSelectedChannel = true;
			}else if(channels.getItem(i).equals(selectedChannelName) && i>selected){
				containsDuplicateOfSelectedChannel = true;
			}
		}

			for (ChannelKeyEnum ck : ChannelKeyEnum.values()){
				if (ck.getCalibrationName().equals(selectedChannelName)){
					break;
				}
			}

		// With duplicates only that one channel is shown; otherwise every channel of its type is
		// shown.
		int seriesSelectedCount = 0;
		for (int i = 0; i < channelCount; i++) {
			if(containsDuplicateOfSelectedChannel){
				if(dataset.getMeasuredChannel(i).getName().equals(selectedChannelName)){
					if( seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel){
						chartPanel.showOnlyChannel(i);
						channelIndx = i;
						break;
					}
					seriesSelectedCount++;
				}
			}else if(selectedChannelName.equals(dataset.getMeasuredChannel(i).getName())){
				chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
				channelIndx = i;
				break;
			}
		}
		// Recalculate cal coeffs
		try {
			// Refill calibration table from the selected channel
			for (int m=0; m< calPoints;m++ ) {
				double avg=0.0 ;
				double std=0.0;
				// Rows without a sample are skipped; filled rows get a new average and std from
				// the channel now shown.
				Integer sampleIndex = (Integer) calibrationData[m][0];
				if ( sampleIndex!=null) {
					IRuskinChannel channel ;
					if (chartPanel.isRawChannels()) {
						channel = dataset.getRawChannel(channelIndx.intValue());
					} else {
						channel = dataset.getMeasuredChannel(channelIndx.intValue());
					}
					// A window that would start before sample 0, or a missing or NaN sample, stops
					// the refill; later rows keep their old values and the catch is not involved.
					if(sampleIndex < calnstat) return ;
					List<Double> selection = new ArrayList<>();
					for(int j=0; j < calnstat; ++j) {
						if(channel.getY(sampleIndex - j) == null || //
								channel.getY(sampleIndex - j).equals(Double.NaN)) {
							return;
						} else {
							selection.add((Double) channel.getY(sampleIndex - j));
						}
					}
					double[] results = StandardDeviation.calculateAVGandSTD(selection);
					avg = results[0];
					std = results[1];
					calibrationData[m][0]= sampleIndex;
					calibrationData[m][1]= avg;
					calibrationData[m][2]= std;
				}
			}
			// In single-point mode row 1's raw value is derived again for the new view.
			if(isSinglePointCalibration) {
				MeasuredChannel chan = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);
				double [] coeffs = chan.getCalibration().getCoefficients();
				if (chartPanel.isRawChannels()) {
					// Raw view needs the inverted calibration, (100 − c0)/c1 or −c0/c1;
					// engineering view uses 100 or 0 directly.
					if((Double) calibrationData[0][3]<1) {
						calibrationData[1][1]=(100 -coeffs[0])/coeffs[1];
					}else {
						calibrationData[1][1]=(0 -coeffs[0])/coeffs[1];
					}

				}else {
					if((Double) calibrationData[0][3]<1) {
						calibrationData[1][1]=100.0;
					}else {
						calibrationData[1][1]=0.0;
					}
				}
			}
		} catch (Exception e1) {
			LOG.error(e1.getMessage());
		}
		// The fit is recomputed after the rows so it uses the new averages.
		calculateCoefficients();
		if (calibrationTableViewer != null) {
			calibrationTableViewer.refresh();
		}
		folder.layout();
		// Switching to main and back to calibration redraws the tab; these calls do not send
		// selection events, so FolderSelectionAdapter does not run.
		folder.setSelection(mainTab);
		folder.setSelection(calibrationTab);
	}

	/**
	 * Stores the window statistics at a clicked sample into the selected, checked calibration row,
	 * or else into the head row, then refits.
	 */
	public void updateCalbrationPoints(int sampleIndex){
		// Kept so the waves tab and updateValuesAtMouse(null) reuse this sample.
		lastvalue = sampleIndex;
		XYPlot xyplot = chartPanel.getChart().getXYPlot();
		// Return if there are no datasets
		if (xyplot.getDatasetCount() < 1) {
			// Without a plot dataset there are no x values to read.
			return;
		}
		XYDataset dset = xyplot.getDataset(0);
		// The work runs later on the UI thread, so the fields may have changed by then.
		PlatformUI.getWorkbench().getDisplay().asyncExec(()->{
				if(sampleIndex >= 0){
					List<Interval> timeBreaks = dataset.getBreaks();
					if(!timeBreaks.isEmpty()){
						/*
						 * A first break that starts at or before the logging start belongs
						 * to an earlier session and is not counted.
						 */
						if(dataset.getLoggingStart()>=timeBreaks.get(0).getStart()) {
							// A first break that starts no later than the logging start is dropped
							// before counting.
							timeBreaks.remove(0);
						}
					}
					// Breaks starting at or before the sample's time are counted, and the shown
					// sample number is the index minus that count: e.g. index 50 with two such
					// breaks shows 48.
					long sampleIndexTime = dset.getX(0, sampleIndex).longValue();
					int breakCount = 0;
					for(Interval timeBreak : timeBreaks) {
						if(timeBreak.getStart() <= sampleIndexTime)
							breakCount++;
					}
					LOG.trace("Setting data view sample to sampleIndex " + sampleIndex + " - breakCount " + breakCount);
					sample.setText(String.valueOf(sampleIndex - breakCount));
					if(!chartPanel.isChannelPlotMode()) {
						double timevalue = xyplot.getDataset(0).getX(0, sampleIndex).doubleValue();
						// In channel-plot mode the domain is not time, so the time label is left
						// as it was.
						time.setText(TimeUtils.formatInstant("HH:mm:ss.SSS, dd-MMM-yyyy", (long)timevalue, true));
					}
					IRuskinChannel channel;
					if (chartPanel.isRawChannels()) {
						channel = dataset.getRawChannel(channelIndx);
					} else {
						channel = dataset.getMeasuredChannel(channelIndx);
					}

					// A missing value returns from the runnable, so the refit at its end is
					// skipped too.
					Number value = channel.getY(sampleIndex);
					if (value == null) {
						return;
					}
					try {
						// Average and standard deviation of the last calnstat samples
						double avg=0.0 ;
						double std=0.0;

						// The same happens when the window would start before sample 0.
						if(sampleIndex < calnstat) {
							return ;
						}
						List<Double> selection = new ArrayList<>();
						// The reference window starts at the time of sample index − calnstat − 1:
						// e.g. sample 100 with calnstat 10 averages samples 91–100, but the
						// reference window starts at sample 89's time.
						long avgStartTime = channel.getX(sampleIndex - calnstat -1).longValue();
						long avgEndTime = channel.getX(sampleIndex).longValue();
						for(int j=0; j < calnstat; ++j) {
							if(channel.getY(sampleIndex - j) == null || //
									channel.getY(sampleIndex - j).equals(Double.NaN)) {
								return;
							} else {
								selection.add((Double) channel.getY(sampleIndex - j));
							}
						}
						double[] results = StandardDeviation.calculateAVGandSTD(selection);
						avg = results[0];
						std = results[1];

						// The main calibration table takes priority; the head table is used only
						// when nothing is selected here.
						if (calibrationTable != null && !calibrationTable.isDisposed() &&
											calibrationTable.getSelectionCount()>0) {
							int rowIndex = calibrationTable.getSelectionIndex();
							TableItem tableRow = calibrationTable.getItem(rowIndex);

							// Unchecked rows ignore clicks, so a click stores data only after the
							// row was checked.
							if (tableRow.getChecked()) {
								// checked and highlighted
								calibrationData[rowIndex][0] = sampleIndex;
								calibrationData[rowIndex][1] = avg;
								calibrationData[rowIndex][2] = std;

								// The reference column is filled only when high-pressure readings
								// were loaded; otherwise it keeps the typed value.
								setReferenceData(avgStartTime,avgEndTime,calibrationData[rowIndex]);
								calibrationTableViewer.refresh();
								// Update the calibration points on the plot and status bar.
								TableItem[] data = calibrationTable.getItems();
								// The point list is rebuilt from every row's data so the chart
								// marks match the table.
								calPointsList = new ArrayList<>();
								// Loop through the calibration table rows
								for (int i =0;i<calPoints;i++) {
									// Access the row data
									Object[] item = (Object[]) data[i].getData();
									if (item[0] != null) {
										calPointsList.add((Integer) item[0]);
									}
								}
								// Set the sample indices of each highlighted point on the plot
								Integer[] points = new Integer[calPointsList.size()];
								for (int j=0; j < points.length; j++) {
									points[j] = calPointsList.get(j);
								}
								getChartPanel().setCalibrationPoints(points);
								// Set user feedback in status bar
								setUserFeedback();
							}
						} else if (pcalATMpressureCalibrationTable != null && !pcalATMpressureCalibrationTable.isDisposed() &&
								pcalATMpressureCalibrationTable.getSelectionCount()>0) {
							// pCAL or ATM pressure calibration table selection
							int pcalRowIndex = pcalATMpressureCalibrationTable.getSelectionIndex();
							TableItem pcalTableRow = pcalATMpressureCalibrationTable.getItem(pcalRowIndex);
							// The head row too takes a click only while checked.
							if (pcalTableRow.getChecked()) {
								pcalATMpressureCalibrationData[pcalRowIndex][0] = sampleIndex;
								pcalATMpressureCalibrationData[pcalRowIndex][1] = avg;
								pcalATMpressureCalibrationData[pcalRowIndex][2] = std;
								pcalATMpressureCalibrationTableViewer.refresh();

								// Update user feedback
								setUserFeedback();
							}
						}
					} catch(Exception e) {
						LOG.error(e.getMessage());
					}
				}
				// Recalculate cal coeffs
				calculateCoefficients();
		});

	}


	/**
	 * Refreshes the Live column and the statistics columns from the newest samples; for MS310
	 * plots it also passes averages to the plot's salinity, temperature and conductivity
	 * read-outs.
	 */
	public void updateLastChannelValues()  {
		if (plot.isMS310()) {
			// For MS310 the window is the averaging time × 6 samples: e.g. 5 gives 30.
			Integer n = plot.getAveragingTime();
			if (n != null) {
				nstat = n * 6;
			} else {
				// -1 marks an unknown averaging time.
				nstat = -1;
			}
		}

		String valueFormat = chartPanel.isRawChannels() ? "%.7f":"%.4f"; //$NON-NLS-1$ //$NON-NLS-2$
		List < IRuskinChannel > showedChannels = chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset.getAllEngineeringChannels();
		
		int n = showedChannels.size();
		String[] avgs = new String[n];
		String[] stds = new String[n];
		int i = 0;
		double [] results;
		for(IRuskinChannel channel : showedChannels){

			// lastItemndx ends up holding the last processed channel's index, which is then passed
			// to the chart.
			Integer ndx = channel.getItemCount()-1 ;
			lastItemndx = ndx;

			// The Live value is written only once a channel has more than two items.
			if (ndx > 1) {
				final Double val = (Double) channel.getY(ndx) ;
				int item = i;
				String valueText = String.format(Locale.ENGLISH, valueFormat, val);
				String cpstr = String.format(Locale.ENGLISH, "%.7f", val); //$NON-NLS-1$
				// The write is queued on the UI thread; column 2 is the Live column on live
				// tables.
				PlatformUI.getWorkbench().getDisplay().asyncExec(()->{
						dataTable.getItem(item).setText(2, valueText);
						lastCopy[item]= cpstr;
					});
			}

			// Calculate average and standard deviation of the last nstat data items
			boolean cannotCalculate = false;
			double avg = 0.0;
			double std = 0.0;
			List<Double> readings = new ArrayList<>();

			// The window needs nstat samples ending at the last item; otherwise dashes are shown.
			if(lastItemndx >=nstat && lastItemndx>=0) {
				for(int j = 0; j < nstat; ++j) {
					Number val = channel.getY(lastItemndx-j);
					if(val == null) {
						cannotCalculate = true;
						break;
					}
					readings.add((Double) val);
				}
			}
			else {
				cannotCalculate = true;
			}

			// This placeholder is overwritten in both branches below.
			avgs[i] = "9.9999"; //$NON-NLS-1$
			if(cannotCalculate) {
				avgs[i] = "-"; //$NON-NLS-1$
				stds[i] = "-"; //$NON-NLS-1$
			} else {
				results = StandardDeviation.calculateAVGandSTD(readings);
				avg = results[0];
				avgs[i] = String.format(Locale.ENGLISH, valueFormat, avg);
				std = results[1];
				stds[i] = StandardDeviation.formatEngineeringNotation(std);
				// Update MS310 salinity, temperature and conductivity values
				if(plot.isMS310()) {
					// For MS310 plots the averaged salinity and temperature go to the plot's
					// read-outs, and their Avg cells show a dash.
					if (channel.getTypeKey().equals(ChannelKeyEnum.SALINITY_AVERAGED.getKey())){
						plot.setSalinityValue((Double) channel.getY(lastItemndx));
						plot.setStandardDeviationOfSalinity(std);
						avgs[i] = "-"; //$NON-NLS-1$
					} else if (channel.getTypeKey().equals(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())){
						plot.setTemperatureValue((Double) channel.getY(lastItemndx));
						avgs[i] = "-"; //$NON-NLS-1$
					}else if(channel.getTypeKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())){
						// Inductive conductivity at measured position 0 feeds the sample reading,
						// and at position 2 the standard reading.
						IRuskinChannel mc = dataset.getMeasuredChannel(0);
						if(mc.equals(channel)) {
							plot.setSampleConductivity(avg);
						}
						mc = dataset.getMeasuredChannel(2);
						if(mc.equals(channel)) {
							plot.setStandardConductivity(avg);
						}
					}
				}
			}
			i++;
		}
		// Update raw sample and standard conductivity
		if(plot.isMS310()) {
			// z runs over 0 and 2, the raw channels for the sample and the standard conductivity.
			for (int z=0;z<3;z+=2) {
				IRuskinChannel channel = dataset.getRawChannel(z);
				Integer ndx = channel.getItemCount()-1 ;
				lastItemndx = ndx;
				boolean cannotCalculate = false;
				double avg = 0.0;
				List<Double> readings = new ArrayList<>();

				if(lastItemndx >=nstat && lastItemndx>=0) {
					for(int j = 0; j < nstat; ++j) {
						Number val = channel.getY(lastItemndx-j);
						if(val == null) {
							cannotCalculate = true;
							break;
						}
						readings.add((Double) val);
					}
				}
				else {
					cannotCalculate = true;
				}
				if(!cannotCalculate) {
					results = StandardDeviation.calculateAVGandSTD(readings);
					avg = results[0];
					if(z==0) {
						plot.setRawSampleConductivity(avg);
					}else if (z==2) {
						plot.setRawStandardConductivity(avg);
					}
				}
			}
		}
		// Live tables have the extra Live column, so Avg and Std sit one column further right.
		if(statistics) {
			if(live) {
				setValues(avgs,3);
				setValues(stds,4);
			} else {
				setValues(avgs,2);
				setValues(stds,3);
			}
		}
		getChartPanel().setNStat(nstat);
		// The chart receives the last processed channel's item count.
		getChartPanel().setLastvalue(lastItemndx +1);
		if(tableCursor != null) {
			tableCursor.update();
			tableCursor.redraw();
		}
	}

    /**
     * Listener class for when mouse click is detected over in the Pcal at
     * ATMpressure table
     */
    private class PcalCalibrationTableEditorClickListener implements SafeSwtEventListener {
        /**
         * @param event
         *            Event delivered by SWT
         */
        @Override
        public void handler(Event event) {

            // Handles clicks in the head table: it moves the chart's trace line to the row's
            // sample and opens an editor on the reference cell of a checked row.
            Rectangle clientArea = calibrationTable.getClientArea();
            final Point pt = new Point(event.x, event.y);

            // The scan starts at the top visible row and stops at the first row that is not
            // visible.
            index = pcalATMpressureCalibrationTable.getTopIndex();
            if (pcalATMpressureCalibrationTable.getSelectionIndex() >= 0) {
                if (pcalATMpressureCalibrationData[pcalATMpressureCalibrationTable.getSelectionIndex()][0] != null) {
                    // The chart's trace line jumps to the row's stored sample.
                    chartPanel.setVerticalTraceLineItem(
                            (Integer) pcalATMpressureCalibrationData[pcalATMpressureCalibrationTable
                                    .getSelectionIndex()][0]);
                    chartPanel.forceRedraw();
                }
                while (index < pcalATMpressureCalibrationTable.getItemCount()) {
                    boolean visible = false;
                    final TableItem item = pcalATMpressureCalibrationTable.getItem(index);
                    // only the reference value column is editable
                    Rectangle rect = item.getBounds(pcalATMpressureCalibrationTable.getColumnCount() - 2);
                    if (rect.contains(pt)) {
                        if (item.getChecked()) {
                            final int column = pcalATMpressureCalibrationTable.getColumnCount() - 2;

                            // A plain text editor; the value is committed when focus is lost or
                            // Return is pressed.
                            final Text text = new Text(pcalATMpressureCalibrationTable, SWT.NONE);
                            SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut :
                                            item.setText(column, text.getText());
                                            // Text that is not a plain decimal clears the
                                            // reference instead of storing it.
                                            if (!text.getText().equals("")
                                                    && isDoubleNumber(text.getText())) {
                                                pcalATMpressureCalibrationData[index][3] = Double
                                                        .parseDouble(text.getText());
                                            } else {
                                                pcalATMpressureCalibrationData[index][3] = null;
                                            }
                                            text.dispose();
                                            // Each commit refits, because the head changes the
                                            // constant term.
                                            calculateCoefficients();
                                            pcalATMpressureCalibrationTableViewer.refresh();
                                            break;
                                        case SWT.Traverse :
                                            switch (e.detail) {
                                                // Escape discards the typed text but still refits
                                                // and refreshes.
                                                case SWT.TRAVERSE_ESCAPE :
                                                    text.dispose();
                                                    calculateCoefficients();
                                                    pcalATMpressureCalibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                case SWT.TRAVERSE_RETURN :
                                                    item.setText(column, text.getText());
                                                    if (!text.getText().equals("")
                                                            && isDoubleNumber(text.getText())) {
                                                        pcalATMpressureCalibrationData[index][3] = Double
                                                                .parseDouble(text.getText());
                                                    } else {
                                                        pcalATMpressureCalibrationData[index][3] = null;
                                                    }
                                                    text.dispose();
                                                    calculateCoefficients();
                                                    pcalATMpressureCalibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            break;
                                        default :
                                            break;
                                    }
                            };
                            text.addListener(SWT.FocusOut, textListener);
                            text.addListener(SWT.Traverse, textListener);
                            editor.setEditor(text, item, column);
                            text.setText(item.getText(column));
                            text.selectAll();
                            text.setFocus();
                        }
                        // A click inside a row ends the scan whether or not an editor opened.
                        return;
                    }
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }
                    if (!visible)
                        return;
                    index++;
                }
            }

            return;
        }

    }

    /**
     * Listener class for when single point calibration check box is selected.
     */
    private class OnePointCalibrationListener extends SelectionAdapter {
        /**
         * @param event
         *            SelectionEvent delivered by SWT
         */
        @Override
        public void widgetSelected(SelectionEvent event) {

            // Turning single-point mode on forces a linear fit and keeps only row 0 usable, with
            // its reference cleared; turning it off frees and clears rows 1 onward.
            if (singlePointCalibration.getSelection()) {

                calPointsList = new ArrayList<Integer>();

                calibrationOrderCombo.setEnabled(false);
                calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
                // One measured point plus the synthetic point make exactly a linear fit.
                calibrationOrder = 1;
                isSinglePointCalibration = true;

                calibrationTable.getItem(0).setGrayed(false);
                calibrationTable.getItem(0).setChecked(true);
                getChartPanel().setCalibrationPoints(null);

                // Null backgrounds mean the default is restored when the mode ends.
                tableBackgroundColours[0] = null;
                Object[] objects = (Object[]) calibrationTable.getItem(0).getData();
                if (objects[0] != null) {
                    calPointsList.add((Integer) objects[0]);
                }

                // Row 0 keeps its picked sample but loses its reference and residual, so the user
                // must choose 0 or 100 again.
                calibrationData[0][3] = null;
                calibrationData[0][4] = null;

                // Rows 1 onward are unchecked, greyed and cleared; row 1 is later filled by the
                // editor with the synthetic point.
                for (int i = 1; i < calibrationTable.getItemCount(); i++) {

                    tableBackgroundColours[i] = null;
                    calibrationTable.getItem(i).setChecked(false);
                    calibrationTable.getItem(i).setGrayed(true);
                    calibrationTable.getItem(i).setBackground(GRAY);
                    calibrationData[i][0] = null;
                    calibrationData[i][1] = null;
                    calibrationData[i][2] = null;
                    calibrationData[i][3] = null;
                    calibrationData[i][4] = null;
                    calibrationData[i][5] = null;

                }
                calibrationTableViewer.refresh();

                Integer[] points = new Integer[calPointsList.size()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = calPointsList.get(i);
                }
                calibrationTable.setSelection(0);
                getChartPanel().setCalibrationPoints(points);

                // When row 0 already has a sample, the chart's trace line moves to it.
                if (calibrationData[calibrationTable.getSelectionIndex()][0] != null) {
                    chartPanel
                        .setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);
                    chartPanel.forceRedraw();
                }
                getChartPanel().forceRedraw();

            } else {
                calibrationOrderCombo.setEnabled(true);
                isSinglePointCalibration = false;
                // Rows 1 onward are freed but left unchecked and empty, so the user picks new
                // points.
                for (int i = 1; i < calibrationTable.getItemCount(); i++) {

                    calibrationTable.getItem(i).setGrayed(false);
                    calibrationTable.getItem(i).setBackground(tableBackgroundColours[i]);
                    calibrationTable.getItem(i).setChecked(false);
                    calibrationData[i][0] = null;
                    calibrationData[i][1] = null;
                    calibrationData[i][2] = null;
                    calibrationData[i][3] = null;
                    calibrationData[i][4] = null;
                    calibrationData[i][5] = null;
                }
                calibrationTableViewer.refresh();
                // Refits with whatever remains, usually too few points, which shows the
                // placeholder.
                calculateCoefficients();
            }
            setUserFeedback();

        }
    }

    /**
     * Updates the STD and Avg in case the user change the N stat by SpinnerBox
     */
    private void updateNstat() {
        // The calibration window length also becomes the main window length.
        calnstat = calSpinner.getSelection();
        nstat = calnstat;
        // Reads the spinner text rather than its selection; both carry the same number.
        getChartPanel().setSTDSampleSize(Integer.parseInt(calSpinner.getText()));
        getChartPanel().setNStat(calnstat);
        getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
        getChartPanel().forceRedraw();
        getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
        getChartPanel().forceRedraw();
        int m = 0;
        try {

            for (m = 0; m < calPoints; m++) {

                double avg = 0;
                double std = 0;

                Integer sampleIndex = (Integer) calibrationData[m][0];
                if (sampleIndex != null) {

                    IRuskinChannel channel;
                    if (chartPanel.isRawChannels()) {
                        channel = dataset.getRawChannel(channelIndx);
                    } else {
                        channel = dataset.getMeasuredChannel(channelIndx);
                    }

                    // A row whose window would start before sample 0 stops the loop, leaving later
                    // rows unchanged and skipping the refresh at the end.
                    if (sampleIndex < calnstat) {
                        return;
                    }

                    List<Double> selection = new ArrayList<Double>();
                    for (int j = 0; j < calnstat; j++) {
                        if ((channel.getY(sampleIndex - j) == null) || channel.getY(sampleIndex - j).equals(Double.NaN)) {
                            return;
                        } else {
                            selection.add((Double) channel.getY(sampleIndex - j));
                        }
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);
                    avg = results[0];
                    std = results[1];

                    calibrationData[m][0] = sampleIndex;
                    calibrationData[m][1] = avg;
                    calibrationData[m][2] = std;
                }
            }
        } catch (Exception e) {
            LOG.error("***************** " + e.getMessage());
        }

        // The refresh is skipped once the table has been disposed by a tab switch.
        if ((calibrationTableViewer != null) && (!calibrationTable.isDisposed())) {
            calibrationTableViewer.refresh();
        }
    }

    /**
     * Updates the displayed values at the sample nearest to the given mouse
     * position, or at the last position when none is given.
     */
    @Override
    public void updateValuesAtMouse(final Integer mousePos) {

        // null falls back to lastvalue, which may hold a pixel or a sample index depending on the
        // last writer.
        int x;
        if (mousePos == null) {
            x = lastvalue;
        } else {
            x = mousePos.intValue();
            lastvalue = mousePos.intValue();
        }

        // In channel-plot mode the domain axis is vertical, so the left edge is used to convert
        // the pixel.
        RectangleEdge edge = getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
        ValueAxis axis = getChartPanel().getChart().getXYPlot().getDomainAxis();
        Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
        final double v = axis.java2DToValue(x, area, edge);
        // The pixel becomes a domain value, and the nearest sample to that value is shown.
        final int item = DataSetUtils.findNearestSampleValue(chartPanel.getChart().getXYPlot(), v);

        updateValuesAtSample(item);
    }

    /**
     * Updates the displayed values, hex values and statistics at the given
     * sample.
     */
    public void updateValuesAtSample(final int sampleIndex) {

        // Fills the Value, Hex and statistics columns for one sample and, on the calibration tab,
        // forwards it to updateCalbrationPoints.
        lastvalue = sampleIndex;

        // Raw values get seven decimals and engineering values four; the copy arrays always keep
        // seven.
        final String valueFormat = chartPanel.isRawChannels() ? "%.7f" : "%.4f";
        final XYPlot plot = chartPanel.getChart().getXYPlot();
        if (plot.getDatasetCount() < 1) {
            return;
        }
        XYDataset dset = plot.getDataset(0);

        final List<IRuskinChannel> rawchannels = chartPanel.isRawChannels() ? dataset.getAllRawChannels() : dataset
            .getAllEngineeringChannels();
        final int n = rawchannels.size();

        // syncExec makes the caller wait until the table is updated.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                String[] vals = new String[n];
                String[] hexs = new String[n];
                String[] avgs = new String[n];
                String[] stds = new String[n];

                valCopy = new String[n];
                hexCopy = new String[n];
                avrCopy = new String[n];
                stdCopy = new String[n];

                if (statistics) {
                    avgs = new String[n];
                    stds = new String[n];
                }

                // A negative index means no sample, so every cell and both labels show dashes.
                if (sampleIndex < 0) {
                    for (int i = 0; i < n; i++) {
                        vals[i] = "-";
                        if (chartPanel.isRawChannels() && !statistics) {
                            hexs[i] = "-";
                        }
                        if (statistics) {
                            avgs[i] = "-";
                            stds[i] = "-";
                        }
                        if ((sample != null) && (time != null)) {
                            sample.setText("-");
                            time.setText("-");
                        }
                    }
                } else {

                    // Same break counting as updateCalbrationPoints, so both show the same sample
                    // number.
                    List<Interval> timeBreaks = dataset.getBreaks();
                    if (!timeBreaks.isEmpty()
                            && (dataset.getLoggingStart() >= timeBreaks.get(0).getStart())) {
                        timeBreaks.remove(0);
                    }
                    double sampleIndexTime = dset.getX(0, sampleIndex).doubleValue();
                    int breakCount = 0;
                    for (Interval timeBreak : timeBreaks) {
                        if (timeBreak.getStart() <= sampleIndexTime) {
                            breakCount++;
                        }
                    }
                    LOG.trace("Setting data view sample to sampleIndex " + sampleIndex
                            + " - breakCount " + breakCount);
                    if (sample != null) {
                        sample.setText(String.valueOf(sampleIndex - breakCount));
                    }

                    if (!chartPanel.isChannelPlotMode()) {
                        double timevalue = plot.getDataset(0).getX(0, sampleIndex).doubleValue();
                        if (time != null) {
                            time.setText(
                                    TimeUtils.formatInstant("HH:mm:ss.SSS, dd-MMM-yyyy", (long)timevalue, true));
                        }
                    }

                    int idx = 0;
                    boolean blankTimeAndSampleNumber = true;
                    for (IRuskinChannel channel : rawchannels) {
                        // Channels shorter than the index show a dash instead of failing.
                        if (channel.getItemCount() > sampleIndex) {
                            Number value = channel.getY(sampleIndex);
                            // Any channel with a real value at this sample keeps the sample and
                            // time labels filled.
                            if ((value != null) && !value.equals(Double.NaN)) {
                                blankTimeAndSampleNumber = false;
                                vals[idx] = String.format(Locale.ENGLISH, valueFormat, value);
                                valCopy[idx] = String.format(Locale.ENGLISH, "%.7f", value);
                            } else {
                                vals[idx] = "-";
                                valCopy[idx] = "-";
                            }
                            // Hex is shown only in raw view without statistics, matching the
                            // columns built by setupColumns.
                            if (chartPanel.isRawChannels() && !statistics) {
                                if ((value != null) && !value.equals(Double.NaN)) {
                                    double hexValue = value.doubleValue();
                                    hexs[idx] = dataset.valueToHex(hexValue);
                                    hexCopy[idx] = hexs[idx];
                                } else {
                                    hexs[idx] = "-";
                                    hexCopy[idx] = "-";
                                    if ((value == null) && (sample != null) && (time != null)) {
                                        sample.setText("-");
                                        time.setText("-");
                                    }
                                }
                            }
                            try {
                                if (statistics) {

                                    boolean cannotCalculate = false;
                                    double avg = 0;
                                    double std = 0;

                                    List<Double> selection = new ArrayList<Double>();
                                    // The window is nstat samples ending at the index; a missing
                                    // or NaN sample shows dashes instead of a partial average.
                                    if (sampleIndex >= nstat) {
                                        for (int j = 0; j < nstat; j++) {
                                            if ((channel.getY(sampleIndex - j) == null)
                                                    || channel.getY(sampleIndex - j).equals(Double.NaN)) {
                                                cannotCalculate = true;
                                                break;
                                            } else {
                                                selection.add((Double) channel.getY(sampleIndex - j));
                                            }
                                        }
                                    } else {
                                        cannotCalculate = true;
                                    }

                                    if (cannotCalculate) {
                                        avgs[idx] = "-";
                                        avrCopy[idx] = "-";
                                        stds[idx] = "-";
                                        stdCopy[idx] = "-";
                                    } else {

                                        double[] results = StandardDeviation.calculateAVGandSTD(selection);
                                        avg = results[0];
                                        std = results[1];

                                        avgs[idx] = String.format(Locale.ENGLISH, valueFormat, avg);
                                        avrCopy[idx] = String.format(Locale.ENGLISH, "%.7f", avg);
                                        // Here Std uses the value format, while
                                        // updateLastChannelValues shows it in engineering
                                        // notation.
                                        stds[idx] = String.format(Locale.ENGLISH, valueFormat, std);
                                        stdCopy[idx] = String.format(Locale.ENGLISH, "%.7f", std);
                                    }
                                }
                            } catch (Exception e) {
                                LOG.error(e.getMessage());
                            }
                        } else {
                            vals[idx] = "-";
                            if (statistics) {
                                avgs[idx] = "-";
                                stds[idx] = "-";
                            }
                        }
                        idx++;
                    }
                    // When no channel had a value at this sample the labels are blanked.
                    if (blankTimeAndSampleNumber) {
                        sample.setText("-");
                        time.setText("-");
                    }
                }

                setValues(vals, 1);
                // Calibration points are updated only while the calibration tab is shown and a
                // channel is chosen.
                if ((channelIndx != null) && calibrationSelected) {
                    updateCalbrationPoints(sampleIndex);
                }
                // The Hex column follows the Live column on live tables.
                if (chartPanel.isRawChannels() && !statistics && live) {
                    setValues(hexs, 3);
                } else if (chartPanel.isRawChannels() && !statistics) {
                    setValues(hexs, 2);
                }
                if (statistics) {
                    if (live) {
                        setValues(avgs, 3);
                        setValues(stds, 4);
                    } else {
                        setValues(avgs, 2);
                        setValues(stds, 3);
                    }
                }

                if (tableCursor != null) {
                    tableCursor.update();
                    tableCursor.redraw();
                }
        });
    }

    /**
     * Finds calibration points by matching stable logger readings with the
     * bath reference channel.
     */
    public class GeneratePointsListener extends SelectionAdapter {

        /**
         * Scans the logger channel for ends of stable periods, pairs each with the nearest bath
         * reading in time, and fills calibration rows with logger and bath averages. The first two
         * visible channels are taken as logger and bath.
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            java.util.List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
            IRuskinChannel loggerChannel = visibleChannels.get(0);
            IRuskinChannel bathChannel = visibleChannels.get(1);

            java.util.List<Integer> calPointsndx = new ArrayList<Integer>();
            Double lastSTD = null;
            java.util.List<XYDataItem> bathReadingList = new ArrayList<XYDataItem>();
            java.util.List<XYDataItem> loggerReadingList = new ArrayList<XYDataItem>();
            // Each point is taken 7 samples before the detected end of a stable period.
            Integer sampleIndexToGoBack = 7;
            java.util.List<Double> loggerstd = new ArrayList<Double>();
            java.util.List<Double> loggeravg = new ArrayList<Double>();
            java.util.List<Double> sprtstd = new ArrayList<Double>();
            java.util.List<Double> sprtavg = new ArrayList<Double>();

            boolean added = false;
            Integer bathSampleSize = null;

            Long startSampleTime = ((Double) loggerChannel.getX(0)).longValue();
            Long endSampleTime = ((Double) loggerChannel.getX(calnstat)).longValue();
            // The time spanned by calnstat logger samples, in the channel's x units, bounds the
            // bath window.
            Long bathSampleSizeByTime = endSampleTime - startSampleTime;

            for (int i = calnstat; i < loggerChannel.getItemCount(); i++) {

                java.util.List<Double> selection = new ArrayList<Double>();
                for (int j = 0; j < calnstat; j++) {
                    selection.add((Double) loggerChannel.getY(i - j));
                }

                double[] results = StandardDeviation.calculateAVGandSTD(selection);

                if (lastSTD == null) {
                    lastSTD = results[1];
                } else {

                    // A stable period ends when the previous window's std was below 1e-05 and then
                    // either the std more than doubles or the average moves more than 5e-05 from
                    // the previous sample.
                    if (lastSTD < 1e-05 && (lastSTD * 2.0 < results[1]
                            || Math.abs(results[0] - loggerChannel.getY(i - 1).doubleValue()) > 5e-05)) {
                        LOG.info("Last: " + lastSTD + " Current : " + results[1]);

                        // step back until the logger sample lies within the bath data
                        int itracker;
                        // Steps back until the chosen logger sample is no later than the last bath
                        // sample.
                        for (itracker = i; bathChannel.getX(bathChannel.getItemCount() - 1).longValue()
                                < loggerChannel.getX(itracker - sampleIndexToGoBack).longValue(); itracker--) {
                        }
                        i = itracker;

                        loggerReadingList.add(loggerChannel.getDataItem(i - sampleIndexToGoBack));
                        loggerChannel.getX(i - sampleIndexToGoBack - calnstat).longValue();

                        Integer start = i - sampleIndexToGoBack;
                        calPointsndx.add(start);

                        java.util.List<Double> computeCorrectSTD = new ArrayList<Double>();
                        for (int j = 0; j < calnstat; j++) {
                            computeCorrectSTD.add((Double) loggerChannel.getY(start - j));
                        }

                        double[] finalSTD = StandardDeviation.calculateAVGandSTD(computeCorrectSTD);
                        loggeravg.add(finalSTD[0]);
                        loggerstd.add(finalSTD[1]);

                        Timestamp t = new Timestamp(loggerChannel.getDataItem(i - sampleIndexToGoBack).getX().longValue());
                        LOG.info("Reading: " + t.toString() + " - "
                                + loggerChannel.getDataItem(i - sampleIndexToGoBack).getY().doubleValue());

                        // Skips past the window just used so the same period is not found twice.
                        i += calnstat;
                        added = true;

                        // find the bath reading closest in time to the logger reading
                        for (int j = 0; j < bathChannel.getItemCount() - 1; j++) {
                            long timeDifference = Math.abs(bathChannel.getX(j).longValue()
                                    - loggerReadingList.get(loggerReadingList.size() - 1).getX().longValue());
                            if (timeDifference < 5000L) {
                                long timeDifference2 = Math.abs(bathChannel.getX(j + 1).longValue()
                                        - loggerReadingList.get(loggerReadingList.size() - 1).getX().longValue());
                                if (timeDifference2 >= timeDifference || j + 1 >= bathChannel.getItemCount() - 1) {
                                    bathReadingList.add(bathChannel.getDataItem(j));
                                    java.util.List<Double> bathSelection = new ArrayList<Double>();
                                    Long timeOfFirstSample = ((Double) bathChannel.getX(j)).longValue();
                                    // Counts back until bath samples are further than the time
                                    // span from the chosen one; bathSampleSize becomes that count
                                    // − 1.
                                    for (int idx = 0; idx < bathSampleSizeByTime; idx++) {
                                        if (j - idx < 0) {
                                            bathSampleSize = null;
                                            break;
                                        }
                                        Long timeOfSecondSample = ((Double) bathChannel.getX(j - idx)).longValue();
                                        Long difference = timeOfFirstSample - timeOfSecondSample;
                                        if (difference.intValue() > bathSampleSizeByTime) {
                                            bathSampleSize = idx - 1;
                                            break;
                                        }
                                    }
                                    if (bathSampleSize != null) {
                                        for (int n = 0; n < bathSampleSize; n++) {
                                            bathSelection.add((Double) bathChannel.getY(j - n));
                                        }
                                        double[] bathSTDResults = StandardDeviation.calculateAVGandSTD(bathSelection);
                                        sprtavg.add(bathSTDResults[0]);
                                        sprtstd.add(bathSTDResults[1]);
                                        break;
                                    }
                                    // Without a usable bath window the logger reading is dropped.
                                    loggerReadingList.remove(loggerReadingList.size() - 1);
                                }
                            }
                        }

                        // A logger reading without a bath pair is removed from all four logger
                        // lists.
                        if (loggerReadingList.size() > bathReadingList.size()) {
                            calPointsndx.remove(loggerReadingList.size() - 1);
                            loggerReadingList.remove(loggerReadingList.size() - 1);
                            loggeravg.remove(loggeravg.size() - 1);
                            loggerstd.remove(loggerstd.size() - 1);
                        }
                    }

                    // After a point is added the next window starts a fresh comparison.
                    if (added) {
                        lastSTD = null;
                        added = false;
                    } else {
                        lastSTD = results[1];
                    }
                }
            }

            // Rows are filled from 0 upward; the bath average becomes the reference and the bath
            // std goes into column 5.
            for (int i = 0; i < loggerReadingList.size(); i++) {
                calibrationTable.getItem(i).setChecked(true);
                calibrationTable.setSelection(i);
                calibrationData[i][0] = calPointsndx.get(i);
                calibrationData[i][1] = loggeravg.get(i);
                calibrationData[i][2] = loggerstd.get(i);
                calibrationData[i][3] = sprtavg.get(i);
                calibrationData[i][5] = sprtstd.get(i);
            }
            calibrationTable.setSelection(-1);
            calibrationTableViewer.refresh(true);

            // The chart marks are rebuilt from every row holding a sample.
            calPointsList = new ArrayList<Integer>();
            for (int row = 0; row < calPoints; row++) {
                Object[] pointValue = calibrationData[row];
                if (pointValue[0] != null) {
                    calPointsList.add((Integer) pointValue[0]);
                }
            }

            Integer[] points = new Integer[calPointsList.size()];
            for (int j = 0; j < points.length; j++) {
                points[j] = calPointsList.get(j);
            }

            getChartPanel().setCalibrationPoints(points);
            getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
            getChartPanel().forceRedraw();

            // The fit runs on the new points at once.
            calculateCoefficients();
        }
    }

    /**
     * Finds the pressure plateaus in the selected channel and uses the most
     * stable sample of each as a calibration point.
     */
    public class GeneratePCalListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {

            // Refreshes the displayed values at the last position before the search.
            updateValuesAtMouse(null);

            // Plateaus are found on the raw channel whatever the view.
            IRuskinChannel channel = dataset.getRawChannel(channelIndx);

            Double previousSTD = null;
            Double previousAVG = 0.0;
            java.util.List<Object[]> plateauEndPoints = new ArrayList<Object[]>();

            boolean added = false;
            boolean ignore = false;

            // Each step compares a window of calnstat samples ending at i with the window before
            // it.
            for (int i = calnstat; i < channel.getItemCount(); i++) {

                java.util.List<Double> selection = new ArrayList<Double>();
                for (int j = 0; j < calnstat; j++) {

                    selection.add((Double) channel.getY(i - j));
                }

                double[] results = StandardDeviation.calculateAVGandSTD(selection);

                if (previousSTD == null) {
                    previousSTD = results[1];
                    previousAVG = results[0];
                } else {

                    // A std change larger than 0.001 marks the end of a plateau at i − 1 with the
                    // previous window's statistics; further ends are ignored until the std settles
                    // again.
                    if (!ignore && Math.abs(previousSTD - results[1]) > 0.001) {
                        Object[] pointInformation = new Object[] { i - 1, previousAVG, previousSTD };
                        plateauEndPoints.add(pointInformation);
                        added = true;

                        ignore = true;

                        if (plateauEndPoints.size() > 1) {
                            Object[] previousPointInfo = plateauEndPoints.get(plateauEndPoints.size() - 2);
                            // Two plateaus whose averages are within 0.002 count as one, and only
                            // the later end is kept.
                            if (Math.abs((double) previousPointInfo[1] - previousAVG) <= 0.002) {
                                plateauEndPoints.remove(plateauEndPoints.size() - 2);
                            }

                        }
                    } else if (i + 1 == channel.getItemCount() && Math.abs(results[1]) < 0.0001) {
                        // A flat final window (std below 0.0001) is added as a last plateau.
                        Object[] pointInformation = new Object[] { i, results[0], results[1] };
                        plateauEndPoints.add(pointInformation);
                        added = true;
                    }

                    if (added) {
                        previousSTD = null;
                        previousAVG = null;
                        added = false;
                    } else {
                        previousSTD = results[1];
                        previousAVG = results[0];
                        // The search is re-armed once a window's std drops below 0.001.
                        if (results[1] < 0.001 && ignore) {
                            ignore = false;
                        }
                    }
                }

            }

            LOG.info("Number of Plateaus found = " + plateauEndPoints.size());

            // The table is resized to the plateau count and calibrationData is replaced, so the
            // viewer needs setInput below.
            calPoints = plateauEndPoints.size();
            calibrationData = new Object[calPoints][6];
            Integer[] points = new Integer[calPoints];

            for (int i = 0; i < plateauEndPoints.size(); i++) {
                Object[] previousPointInfo = plateauEndPoints.get(i);
                Object[] pointInformation = null;

                Integer startIndex;
                // Each plateau is searched from calnstat samples after the previous end (or from
                // calnstat for the first) up to its own end.
                if (i == 0) {
                    startIndex = calnstat;
                } else {
                    Object[] lastPointInfo = plateauEndPoints.get(i - 1);
                    startIndex = ((int) lastPointInfo[0]) + calnstat + 1;
                }

                for (int idx = startIndex; idx <= (int) previousPointInfo[0]; idx++) {
                    java.util.List<Double> selection = new ArrayList<Double>();
                    for (int j = 0; j < calnstat; j++) {
                        selection.add((Double) channel.getY(idx - j));
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);
                    // Within the range, the window with the lowest std is kept as the plateau's
                    // point.
                    if (pointInformation == null) {
                        pointInformation = new Object[3];
                        pointInformation[0] = idx;
                        pointInformation[1] = results[0];
                        pointInformation[2] = results[1];

                    } else if (results[1] < (double) pointInformation[2]) {
                        pointInformation[0] = idx;
                        pointInformation[1] = results[0];
                        pointInformation[2] = results[1];
                    }
                }
                long date = (channel.getX((int) pointInformation[0])).longValue();
                LOG.info("Point: " + date);

                points[i] = (int) pointInformation[0];
                calibrationData[i][0] = pointInformation[0];
                calibrationData[i][1] = pointInformation[1];
                calibrationData[i][2] = pointInformation[2];

            }

            // In engineering view the stored averages are replaced with the engineering channel's
            // window at the same samples.
            if (!chartPanel.isRawChannels()) {
                channel = dataset.getMeasuredChannel(channelIndx);
                for (int i = 0; i < points.length; i++) {
                    java.util.List<Double> selection = new ArrayList<Double>();
                    for (int j = 0; j < calnstat; j++) {
                        selection.add((Double) channel.getY(points[i] - j));
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);

                    calibrationData[i][1] = results[0];
                    calibrationData[i][2] = results[1];
                }
            }

            calibrationTableViewer.setInput(calibrationData);
            calibrationTableViewer.getTable().select(0);
            calibrationTableViewer.refresh();
            calibrationTableViewer.getTable().select(0);
            // Every found plateau is checked, so all take part in the fit.
            for (final TableItem item : calibrationTableViewer.getTable().getItems()) {
                item.setChecked(true);
            }

            getChartPanel().setCalibrationPoints(points);
            setUserFeedback();

            // The trace line moves to the selected row, which is row 0.
            chartPanel.setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);

            chartPanel.forceRedraw();

            getChartPanel().forceRedraw();

            calculateCoefficients();
        }
    }

    /**
     * Builds the PCal certificate for the checked points and uploads it with
     * the calibration to Salesforce.
     */
    public class GeneratePCalCertificate extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            // Builds a certificate for the checked rows from the new coefficients, the head and
            // the gauge rating, renders it to bytes and passes it with the calibration to
            // SalesforceManager.addCalibration.
            final PCalModel pcalModel = new PCalModel(channelIndx);
            final L2GenericCalibration calibration = new L2GenericCalibration(newCoeffs);

            pcalModel.setMarketingName(dataset.getLoggerModel());
            // The model is given order 3 whatever order the combo shows.
            pcalModel.setCalibrationOrder(3);
            pcalModel.setCalibration(calibration);
            pcalModel.setGaugePressure(new PCalMensorValues(pcalGuageRatingCombo.getText()));
            // The head comes from column 4 of the head row, so calculateHead must have run with a
            // complete row.
            pcalModel.setHead((Double) pcalATMpressureCalibrationData[0][4]);

            final java.util.List<PCalDataPoint> list = new ArrayList<PCalDataPoint>();

            for (int i = 0; i < calibrationData.length; i++) {

                // Only checked rows become points; each needs a sample, averages, a reference and
                // a residual.
                if (calibrationTable.getItem(i).getChecked()) {
                    final Object[] point = calibrationData[i];
                    final PCalDataPoint dataPoint = new PCalDataPoint((int) point[0]);
                    dataPoint.setReferencePressureInDbar((Double) point[3]);
                    dataPoint.setReferenceStandardDeviation(0.0);
                    dataPoint.setRawValue((Double) point[1]);
                    dataPoint.setRawStandardDeviation((Double) point[2]);
                    dataPoint.setErrorInDbarCorrected((Double) point[4]);
                    // Error as percent of full scale uses the number before the space in the
                    // rating: e.g. residual 0.05 with "100 dbar" gives 0.05 / 100 × 100 = 0.05.
                    dataPoint.setErrorInPercentFullScaleCorrected((double) point[4] / (double) (Integer.parseInt(pcalGuageRatingCombo.getText().split(" ")[0])) * 100.0d);

                    list.add(dataPoint);
                }
            }

            pcalModel.setWarmRegionSelectedPoints(list.toArray(new PCalDataPoint[list.size()]));
            pcalModel.setWarmRegionTemperature(20.0);

            try {
                final L1PCalPDFCertificateInformation info = getL1PCalPDFCertificateInformation((RuskinDataset) dataset, pcalModel);
                // The reference source is looked up by the combo text stored by
                // populateMensorCombo.
                info.setPcalSource((PcalSource) pcalMensorCombo.getData(pcalMensorCombo.getText()));
                final L1PCalPDFCertificate cert = L1PCalPDFCertificate.getCertificate(info);
                cert.renderContent(); // don't write it to a file just write it
                                      // to a byte array
                final byte[] bytes = cert.getBytes();

                final SFCalibration sfCalibration = new SFCalibration();
                sfCalibration.setCoreCoefficients(calibration.getCoreCoefficients());
                sfCalibration.setCorrectionCoefficients(calibration.getCorrectionCoefficients());
                sfCalibration.setCorrectionChannels(calibration.getCorrectionChannelIndices());
                sfCalibration.setCertificateBody(bytes);

                final SFInstrument sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
                final SFChannel channel = sfInstrument.getChannels().get(pcalModel.getChannelIndex());

                // The file name joins logger serial, channel name, channel index and calibration
                // time.
                final String fileName = dataset.getLoggerSerial() + "_" + channel.getName() + "_" + channel.getChannelIndex() + "_" + TimeUtils.formatInstantForFilename(calibration.getCalibrationTime()) + ".pdf";

                sfCalibration.setCertificateName(fileName);
                sfCalibration.setOperator(SalesforceManager.getTechnician(cert.getOperator()).getId());

                // Upload and lookup failures of type IOException or ConnectionException are only
                // logged; nothing is shown to the user.
                SalesforceManager.addCalibration(sfInstrument, channel, sfCalibration);

            } catch (final IOException | ConnectionException e) {
                LOG.error(e.getMessage());
            }
        }

        /**
         * Copies coefficients, points and logger details from the model and dataset into the
         * certificate information, with today as the issue date.
         */
        private L1PCalPDFCertificateInformation getL1PCalPDFCertificateInformation(RuskinDataset dataset, PCalModel model) {
            final L1PCalPDFCertificateInformation info = new L1PCalPDFCertificateInformation();
            info.setCoefficients(model.getCalibration().getCoreCoefficients());
            info.setCorrectionCoefficients(model.getCalibration().getCorrectionCoefficients());
            info.setTemperatureCorrectionSelectedPoints(model.getTemperatureCorrectionSelectedPoints());
            info.setCoreSelectionPoints(model.getCoreSelectionPoints());
            info.setMarketingName(model.getMarketingName());
            info.setSerialNumber(Integer.toString(dataset.getLoggerSerial()));
            info.setFileName(dataset.getFilename());
            info.setMeasurementDate(dataset.getLoggingStart());
            info.setOperator(RuntimeOptions.getOperator());
            info.setSensorSerialNumber(model.getSensorSerialNumber());
            info.setEquationType(model.getCalibration().getEquation());
            info.setCoreHeadInMillimeters(model.getCoreHeadInMillimeters());
            info.setCoreTemperature(model.getCoreTemperature());
            info.setCorrectionRequired(model.getCalibration().isCorrectionRequired());
            info.setGaugePressure(model.getGaugePressure().getText());
            info.setLoggerSerial(Integer.toString(dataset.getLoggerSerial()));
            info.setLoggerStart(dataset.getLoggingStart());
            info.setLoggerModel(dataset.getLoggerModel());
            info.setDbType(DBType.PCAL);
            info.setPcalSource(model.getPcalSource());
            info.setIssueDate(System.currentTimeMillis());
            return info;
        }
    }


	/**
	 * Drives tab life-cycles: the tab being left has its contents disposed, the tab being entered
	 * is built, and the chart is switched into or out of calibration mode.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter{

		@Override
		public void widgetSelected(SelectionEvent event) {

			// The folder has a single selection, so items[0] is the tab just chosen.
			TabItem[] items=folder.getSelection();

			if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_MAIN_TAB_TITLE)){

				// Calibration and waves contents are disposed so they are built fresh on the next
				// visit.
				if( calibrationTab!=null && caltabMainComp!=null )
					caltabMainComp.dispose();

				if( waveTab!=null && wavetabMainComp!=null )
					wavetabMainComp.dispose();

				if(tab1MainComp.isDisposed())
					fillMainSection();

				// Leaving calibration turns off point routing and restores the chart's normal
				// averaging and channel actions.
				calibrationSelected=false;
				plot.enableShowHideChannelsAction(true);
				plot.enablePlotByChannelAction(true);
				getChartPanel().setisCalibration(false);
				getChartPanel().setisMS310(plot.isMS310());
				getChartPanel().setCalibrationPoints(null);
				if (!live) {
					getChartPanel().setNStat(nstat);
					getChartPanel().setDrawAvg(drawAvg);
				}
				// The chart's raw mode and visible channel types return to how they were before
				// the calibration tab opened.
				if(calTabPreviouslyOpened) {
					calTabPreviouslyOpened=false;
					chartPanel.setRawChannels(wasRawChanelsVisible);
					if(visibleTypes!=null && visibleTypes.size()>0) {
						chartPanel.showHideAll(false);
						for(int i=0; i<visibleTypes.size(); i++)
							chartPanel.setChannelsVisibleByType(visibleTypes.get(i), true);
					}
				}
			}else if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_WAVES_TAB_TITLE)){
				//If we come here from the calibration tab, need to select it so as to dispose it properly
				calibrationSelected=false;
				// The calibration tab is selected before its contents are disposed.
				if(calibrationTab!=null && caltabMainComp!=null){
					folder.setSelection(calibrationTab);
					caltabMainComp.dispose();
				}
				plot.enableShowHideChannelsAction(true);
				plot.enablePlotByChannelAction(true);
				getChartPanel().setisCalibration(false);
				getChartPanel().setCalibrationPoints(null);
				if (!live) {
					getChartPanel().setNStat(nstat);
					getChartPanel().setDrawAvg(drawAvg);
				}
				if(calTabPreviouslyOpened) {
					calTabPreviouslyOpened=false;
					chartPanel.setRawChannels(wasRawChanelsVisible);
					if(visibleTypes!=null && visibleTypes.size()>0) {
						chartPanel.showHideAll(false);
						for(int i=0; i<visibleTypes.size(); i++)
							chartPanel.setChannelsVisibleByType(visibleTypes.get(i), true);
					}
				}
				fillWavesSection();
				// Switching through main to waves forces the new waves contents to draw.
				if(mainTab!=null && tab1MainComp!=null)
					folder.setSelection(mainTab);
				folder.setSelection(waveTab);
			}else if(items[0].getText().equalsIgnoreCase(Messages.DataComposite_CALIBRATION_TAB_TITLE)){

				calibrationSelected=true;
				plot.enableShowHideChannelsAction(false);
				plot.enablePlotByChannelAction(false);
				// Records which engineering channel types are visible so they can be restored on
				// leaving.
				int countOfEngChannels=dataset.getEngineeringChannelCount();
				visibleTypes=new ArrayList<IChannelType>();
				for(int i=0; i<countOfEngChannels; i++) {
					boolean visible=chartPanel.isChannelTypeVisible(dataset.getEngineeringChannel(i).getType());
					if(visible)
						visibleTypes.add(dataset.getEngineeringChannel(i).getType());
				}
				wasRawChanelsVisible=chartPanel.isRawChannels();
				calTabPreviouslyOpened=true;

				// Builds the tab again from the stored channel, points and settings.
				fillCalibrationSection();
				if(hasSupportedSensors){
					// Enable calibration plot
					getChartPanel().setNStat(0);
					getChartPanel().setisCalibration(true);
					// The chart's calibration window is taken from the new spinner, which starts
					// at calnstat.
					calnstat=Integer.parseInt(calSpinner.getText());
					getChartPanel().setSTDSampleSize(calnstat);
					getChartPanel().setDrawAvg(true);
					getChartPanel().setNStat(calnstat);
					// Points kept from an earlier visit are drawn again.
					if(calPointsList!=null &&  calPointsList.size()>0){
						Integer[] points=new Integer[calPointsList.size()];
						for(int k=0; k<points.length; k++)
							points[k]=calPointsList.get(k);

						getChartPanel().setCalibrationPoints(points);

					}
					if(channelIndx!=null){
						// The chart is put back into the calibration tab's own raw/engineering
						// mode.
						chartPanel.setRawChannels(showRawChannels);

						// count the entries before the selected one that carry the same name
						Integer selection = channels.getSelectionIndex();
						String selectedChannelName = channels.getItem(selection);

						Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
						boolean containsDuplicateOfSelectedChannel = false;
						for (int i = 0; i < channels.getItemCount(); i++) {
							if (i < selection && channels.getItem(i).equals(selectedChannelName)) {
								numberOfChannelsOfSameTypeBeforeSelectedChannel++;
								containsDuplicateOfSelectedChannel = true;
							}
							else if (channels.getItem(i).equals(selectedChannelName) && i > selection)
								containsDuplicateOfSelectedChannel = true;
						}

						for(ChannelKeyEnum channel : ChannelKeyEnum.values()) {
							if(channel.getCalibrationName().equals(selectedChannelName)){
								break;
							}
						}

						int channelCount=dataset.getMeasuredChannelCount();

						int seriesSelectedCount = 0;
						for(int i=0; i<channelCount; i++) { //go through all the channels
							if(containsDuplicateOfSelectedChannel) {
								// Here duplicates are matched by the type's calibration name,
								// while the other handlers match by channel name.
								if(dataset.getMeasuredChannel(i).getType().getCalibrationName().equals(selectedChannelName)) {
									if(seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel) {
										chartPanel.showOnlyChannel(i);
										channelIndx=i;
										break;
									}
									else
										seriesSelectedCount++;
								}
							}
							else {
								if(selectedChannelName.equals(dataset.getMeasuredChannel(i).getName())){ //when the channel name equals the name in the list
									chartPanel.showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
									channelIndx=i;
									break;
								}
							}
						}
					}
					//eventually we update the singlePointCalibration Button with the boolean
					singlePointCalibration.setSelection(isSinglePointCalibration);
					// The rebuilt checkbox and order combo are set to match the stored
					// single-point state.
					calibrationOrderCombo.setEnabled(!isSinglePointCalibration);
					if (isSinglePointCalibration) {
						calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
						calibrationOrder=1;
						for (int i=1; i<calibrationTable.getItemCount(); i++) {
							calibrationTable.getItem(i).setBackground(GRAY);
						}
					}
				}else {
					//recompute layout
					folder.layout(true);
				}
				// Waves contents are disposed after selecting the waves tab, then the calibration
				// tab is reselected through main to redraw it.
				if( waveTab!=null && wavetabMainComp!=null ){
					folder.setSelection(waveTab);
					wavetabMainComp.dispose();
				}
				folder.setSelection(mainTab);
				folder.setSelection(calibrationTab);
			}
			
			// update our side view (waves, data or calibration)
			getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
			// A cursor event refreshes whichever tab is now shown.
			getChartPanel().forceRedraw();
		}
	}



	/**
	 * Builds tab-separated text for the chosen copy mode and puts it on a new clipboard;
	 * full-precision copies replace the rounded cell text when available.
	 */
	private class CopyListener extends SelectionAdapter{

		/**
		 * Each ++c runs only when its column exists, so c follows setupColumns. E.g. non-live
		 * engineering with statistics and column 3 chosen: Value is 1, Avg 2, Std 3, so Std is
		 * copied.
		 */
		private void copySelectedCell(int row){
			TableItem item=dataTable.getItem(row);
			int c=0;
			if(++c==cellCopyColumnSelection)
				textData.append(getCopyValue(item.getText(c), row));
			else if(live && ++c==cellCopyColumnSelection)
				textData.append(getCopyLast(item.getText(c), row));
			else if(chartPanel.isRawChannels() && !statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopyHex(item.getText(c), row));
			else if(statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopyAverage(item.getText(c), row));
			else if(statistics && ++c==cellCopyColumnSelection)
				textData.append(getCopySTD(item.getText(c), row));
			else if(!chartPanel.isRawChannels() && ++c==cellCopyColumnSelection)
				textData.append(item.getText(c));
		}

		/**
		 * Copies a whole row in the same column order, with tabs between cells.
		 */
		private void copySelectedRow(int row){
			TableItem item=dataTable.getItem(row);
			int c=0;
			textData.append(item.getText(c));
			c++;
			textData.append("\t" + getCopyValue(item.getText(c), row));
			if(live){
				c++;
				textData.append("\t" + getCopyLast(item.getText(c), row));
			}
			if(chartPanel.isRawChannels() && !statistics){
				c++;
				textData.append("\t" + getCopyHex(item.getText(c), row));
			}
			if(statistics){
				c++;
				textData.append("\t" + getCopyAverage(item.getText(c), row));
				c++;
				textData.append("\t" + getCopySTD(item.getText(c), row));
			}
			if(!chartPanel.isRawChannels()){
				c++;
				textData.append("\t" + item.getText(c));
			}
		}

		private String getCopyAverage(String text, int row) {
			// A dash means no value, so it is copied as shown; otherwise the seven-decimal copy is
			// used.
			return (!text.equals("-")) ? avrCopy[row] : text;
		}

		private String getCopyHex(String text, int row) {
			return (!text.equals("-")) ? hexCopy[row] : text;
		}

		/**
		 * The Live copy ignores the cell text and gives a dash until the first value arrives.
		 */
		private String getCopyLast(String text, int row) {
			return (lastCopy[row]==null) ? "-" : lastCopy[row];
		}

		private String getCopySTD(String text, int row) {
			return (!text.equals("-")) ? stdCopy[row] : text;
		}

		private String getCopyValue(String text, int row) {
			return (!text.equals("-")) ? valCopy[row] : text;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// A new clipboard is created on each copy.
			Clipboard clipBoard = new Clipboard(dataTable.getDisplay());
			textData=new StringBuilder();
			int numberOfRows=dataTable.getItemCount();
			// Mode 0 (nothing chosen yet) copies the whole table, like mode 1.
			if(selctionForCopy==0 || selctionForCopy==1){
				for(int i=0; i<numberOfRows; i++){
					copySelectedRow(i);
					if(i!=numberOfRows-1)
						textData.append("\n");
				}
			}
			else if(selctionForCopy==2){
				// Rows are found by their "#" text, scanning forward from the last match: e.g.
				// selected rows "2" and "5" copy rows 1 and 4 in order.
				int lastfound=0;
				for(int i=0; i<rowSelection.length; i++){
					for(int j=lastfound+1; j<=numberOfRows; j++){

						if(rowSelection[i].getText().equals(""+j)){
							lastfound=j;
							copySelectedRow(j-1);
							break;
						}
					}
					if(i!=rowSelection.length-1)
						textData.append("\n");
				}
			}
			else if(selctionForCopy==4){
				// The single cell's row is found by its "#" text as well.
				for(int j=1; j<=numberOfRows; j++){

					if(cellCopyRowSelection.getText().equals(""+j)){
						copySelectedCell(j-1);
						break;
					}
				}
			}
			else if(selctionForCopy==3){
				// Only the block whose column number matches runs, so one column is copied with
				// one value per line.
				int c=0;
				if(++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyValue(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(live && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyLast(item.getText(c),i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(chartPanel.isRawChannels() && !statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyHex(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopyAverage(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(statistics && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(getCopySTD(item.getText(c), i));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
				if(!chartPanel.isRawChannels() && ++c==columnSelectedNumber){
					for(int i=0; i<numberOfRows; i++){
						TableItem item=dataTable.getItem(i);
						textData.append(item.getText(c));
						if(i!=numberOfRows-1)
							textData.append("\n");
					}
				}
			}

			Transfer[] transfers=new Transfer[1];
			TextTransfer textTransfer = TextTransfer.getInstance();
			transfers[0]=textTransfer;
			clipBoard.setContents(new Object[]{textData.toString()}, transfers);
		}
	}

    /**
     * Switching channel resolves channelIndx, shows the channel's present coefficients, clears
     * every point and the new coefficients, and turns the factory pressure widgets and raw view on
     * or off for the new type.
     */
    private class ChannelSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            LOG.info("Selected a channel");
            int channelCount = DataComposite.this.dataset
                    .getMeasuredChannelCount();

            Integer selection = DataComposite.this.channels
                    .getSelectionIndex();
            String selectedChannelName = DataComposite.this.channels
                    .getItem(selection);
            Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
            boolean containsDuplicateOfSelectedChannel = false;
            // Duplicate names are told apart by counting earlier combo entries with the same name,
            // as in toggleRawChannels.
            for (int i = 0; i < DataComposite.this.channels.getItemCount(); i++) {
                if (i < selection
                        && DataComposite.this.channels.getItem(i).equals(
                        selectedChannelName)) {
                    numberOfChannelsOfSameTypeBeforeSelectedChannel++;
                    containsDuplicateOfSelectedChannel = true;
                }
                else if (DataComposite.this.channels.getItem(i).equals(
                        selectedChannelName) && i > selection) {
                    containsDuplicateOfSelectedChannel = true;
                }
            }
            for (ChannelKeyEnum channel : ChannelKeyEnum.values()) {
                if (channel.getCalibrationName().equals(selectedChannelName)) {
                    break;
                }
            }
            int seriesSelectedCount = 0;
            // With duplicates only that one channel is shown; otherwise every channel of its type
            // is shown.
            for (int i = 0; i < channelCount; i++) {
                if (containsDuplicateOfSelectedChannel) {
                    if (DataComposite.this.dataset.getMeasuredChannel(i)
                            .getName().equals(selectedChannelName)) {
                        if (seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel) {
                            DataComposite.this.chartPanel
                                    .showOnlyChannel(i);
                            DataComposite.this.channelIndx = i;
                            break;
                        }
                        seriesSelectedCount++;
                    }
                }
                else {
                    if (selectedChannelName
                            .equals(DataComposite.this.dataset
                                    .getMeasuredChannel(i).getName())) {
                        DataComposite.this.chartPanel
                                .showOnlyChannelType(DataComposite.this.dataset
                                        .getMeasuredChannel(i).getType());
                        DataComposite.this.channelIndx = i;

                        break;
                    }
                }
            }
            // check the calibration coefficients
            MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset
                    .getMeasuredChannel(DataComposite.this.channelIndx);
            double[] coeffs = chan.getCalibration().getCoefficients();
            // Rinko saturation shows only its last two coefficients
            if (chan.getType().isRinkoOxygenSaturationChannel()) {
                // For channels flagged by isRinkoOxygenSaturationChannel the last two coefficients
                // are shown as c0 and c1 and the rest as zero.
                double[] tempCoeffs = new double[4];
                tempCoeffs[0] = coeffs[coeffs.length - 2];
                tempCoeffs[1] = coeffs[coeffs.length - 1];
                tempCoeffs[2] = 0;
                tempCoeffs[3] = 0;
                coeffs = tempCoeffs;
            }
            // Single-point calibration is offered only for DISOLVED_O2_OXYGUARD_SAT; for any other
            // type it is switched off and the order combo enabled.
            DataComposite.this.singlePointCalibration.setEnabled(chan.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
            if(!chan.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())) {

              DataComposite.this.singlePointCalibration.setSelection(false);
              DataComposite.this.singlePointCalibration.setEnabled(false);
              DataComposite.this.calibrationOrderCombo.setEnabled(true);
              DataComposite.this.isSinglePointCalibration = false;
            }
            if(DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx).getTypeKey().equals(ChannelKeyEnum.TEMPERATURE.getKey()))
              DataComposite.this.isTempChannel = true;
            else{
            	DataComposite.this.isTempChannel = false;
            }

            for (int m = 0; m < 4; m++) {
                DataComposite.this.currentCals[m]
                        .setText(StandardDeviation.formatEngineeringNotation(coeffs[m]));
            }
            // Points belong to the old channel, so every row is wiped and the chart marks removed.
            for (int j = 0; j < DataComposite.this.calPoints; j++) {
                DataComposite.this.calibrationData[j][0] = null;
                DataComposite.this.calibrationData[j][1] = null;
                DataComposite.this.calibrationData[j][2] = null;
                DataComposite.this.calibrationData[j][3] = null;
                DataComposite.this.calibrationData[j][4] = null;
                DataComposite.this.calibrationData[j][5] = null;
            }
            DataComposite.this.calPointsList = null; // Set to null to remove old cal points
            // Ensures any cal points are removed from the chart when a new channel if selected
            DataComposite.this.getChartPanel().setCalibrationPoints(null);

            TableItem[] items1 = DataComposite.this.calibrationTableViewer
                    .getTable().getItems();
            for (int z = 0; z < DataComposite.this.calPoints; z++) {
                items1[z].setChecked(false);
            }
            DataComposite.this.calibrationTableViewer.refresh();
            // The placeholder marks the coefficients as not computed for setUserFeedback.
            for (Text newCal : DataComposite.this.newCals) {
                newCal.setText("               ");
            }
            DataComposite.this.copy.setEnabled(false);
            DataComposite.this.caltabMainComp.layout(true);
            DataComposite.this.getParent().layout(true);
            DataComposite.this.currentCalComp.layout(true);

            TableItem[] itemArray = DataComposite.this.calibrationTable
                    .getItems();
            TableItem item = itemArray[0];
            // Row 0 is checked and selected so the first chart click on the new channel lands
            // there.
            DataComposite.this.calibrationTable.setSelection(0);
            item.setChecked(true);
            if (RuntimeOptions.isFactory()) {
                if (isPressureCalibration()) {
                    DataComposite.this.findPlateausButton.setVisible(true);
                    DataComposite.this.createPCalCertificateButton
                            .setVisible(true);
                    DataComposite.this.pcalGuageRatingCombo.setVisible(true);

                    // Pressure and depth in factory mode switch to raw view with a 10-sample
                    // window and show the plateau, certificate, gauge and head widgets.
                    DataComposite.this.toggleRawChannel.setSelection(true);
                    // need to trigger a re-draw
                    toggleRawChannels();
                    DataComposite.this.calSpinner.setSelection(10);
                    updateNstat();
                    DataComposite.this.pcalHeadGroup.setVisible(true);
                }
                else {
                    DataComposite.this.findPlateausButton.setVisible(false);
                    DataComposite.this.createPCalCertificateButton
                            .setVisible(false);
                    DataComposite.this.pcalGuageRatingCombo.setVisible(false);
                    DataComposite.this.pcalHeadGroup.setVisible(false);

                }
            }
            // Rows 1 onward are un-greyed and cleared here too, which ends any single-point
            // appearance.
            for (int j = 1; j < DataComposite.this.calibrationTable
                    .getItemCount(); j++) {
                DataComposite.this.calibrationTable.getItem(j).setGrayed(false);
                DataComposite.this.calibrationTable.getItem(j).setBackground(
                        DataComposite.this.tableBackgroundColours[j]);
                DataComposite.this.calibrationTable.getItem(j).setChecked(false);
                DataComposite.this.calibrationData[j][0] = null;
                DataComposite.this.calibrationData[j][1] = null;
                DataComposite.this.calibrationData[j][2] = null;
                DataComposite.this.calibrationData[j][3] = null;
                DataComposite.this.calibrationData[j][4] = null;
                DataComposite.this.calibrationData[j][5] = null;
            }
            DataComposite.this.calibrationTableViewer.refresh();
            // With all rows cleared the fit only refreshes the placeholder and feedback.
            calculateCoefficients();
            // check for any notices to the user
            setUserFeedback();
            // raw channels and the calibration order are not available for Rinko saturation
            if (chan.getType().isRinkoOxygenSaturationChannel()) {
                // Raw view and order selection are not offered for channels flagged by
                // isRinkoOxygenSaturationChannel; raw view is turned off first if it was on.
                if (DataComposite.this.toggleRawChannel.getSelection()) { // is it currently being shown
                    DataComposite.this.toggleRawChannel
                            .setSelection(false);
                    // need to trigger a re-draw
                    toggleRawChannels();
                }
                DataComposite.this.toggleRawChannel.setEnabled(false);
                DataComposite.this.calibrationOrderCombo.setEnabled(false);
            }
            else {
                DataComposite.this.toggleRawChannel.setEnabled(true);
                // For other channels the order combo stays locked while single-point mode is on.
                DataComposite.this.calibrationOrderCombo.setEnabled(!DataComposite.this.singlePointCalibration.getSelection());
            }

        }
    }

    /**
     * Handles clicks in the calibration table: it moves the chart's trace line to the row's sample
     * and opens an editor on the reference cell of a checked row, as a 0/100 combo in single-point
     * mode or a text box otherwise.
     */
    private class CalibrationTableEditorClickListener implements
            SafeSwtEventListener {

        @Override
        public void handler(final Event event) {
            Rectangle clientArea = DataComposite.this.calibrationTable
                    .getClientArea();
            Point pt = new Point(event.x, event.y);
            // The scan starts at the top visible row, and the index is kept in the shared field
            // for the editor callbacks.
            DataComposite.this.index = DataComposite.this.calibrationTable
                    .getTopIndex();
            if (DataComposite.this.calibrationTable.getSelectionIndex() >= 0) {
                if (DataComposite.this.isSinglePointCalibration) {
                    // In single-point mode only row 0 can be selected.
                    DataComposite.this.calibrationTable.setSelection(0);
                    DataComposite.this.calibrationTableViewer.refresh();
                }
                if (DataComposite.this.calibrationData[DataComposite.this.calibrationTable
                        .getSelectionIndex()][0] != null) {
                    DataComposite.this.chartPanel
                            .setVerticalTraceLineItem((Integer) DataComposite.this.calibrationData[DataComposite.this.calibrationTable
                                    .getSelectionIndex()][0]);
                    DataComposite.this.chartPanel.forceRedraw();
                }
                while (DataComposite.this.index < DataComposite.this.calibrationTable
                        .getItemCount()) {
                    boolean visible = false;
                    final TableItem item = DataComposite.this.calibrationTable
                            .getItem(DataComposite.this.index);
                    Rectangle rect = item
                            .getBounds(DataComposite.this.calibrationTable
                                    .getColumnCount() - 2);
                    // The clicked row is the one whose reference cell contains the point.
                    if (rect.contains(pt)) {
                        if (item.getChecked()) {
                            // With high-pressure references the value comes from setReferenceData,
                            // so typing is blocked.
                            if (DataComposite.this.highPressureSelected) {
                                return;
                            }
                            final int column = DataComposite.this.calibrationTable
                                    .getColumnCount() - 2;
                            if (DataComposite.this.isSinglePointCalibration) {
                                // Single-point references are either 0 or 100; the combo starts at
                                // 100 when row 0 holds a non-zero reference.
                                final Combo singlePointCalCombo = new Combo(DataComposite.this.calibrationTable, SWT.READ_ONLY);
                                singlePointCalCombo.add("0");
                                singlePointCalCombo.add("100");
                                if (DataComposite.this.calibrationData[0][3] != null && !DataComposite.this.calibrationData[0][3].toString().equals("0.0")) {
                                  singlePointCalCombo.setText(singlePointCalCombo.getItem(1));
                                  singlePointCalCombo.select(1);
                                }
                                else {
                                  singlePointCalCombo.setText(singlePointCalCombo.getItem(0));
                                  singlePointCalCombo.select(0);
                                }
                                final SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut: {
                                            DataComposite.this.calibrationData[0][3] = Double.parseDouble(singlePointCalCombo
                                                    .getText());
                                            final MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx);
                                            double[] coeffs = chan.getCalibration().getCoefficients();
                                            // Choosing 0 puts the synthetic row-1 point at
                                            // reference 100, and choosing 100 puts it at 0; in raw
                                            // view its raw value is (ref − c0)/c1 from the present
                                            // calibration.
                                            if ((double) DataComposite.this.calibrationData[0][3] < 1.0) {
                                                if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                DataComposite.this.calibrationData[1][1] = (100.0 - coeffs[0]) / coeffs[1];
                                                }
                                                else {
                                                  DataComposite.this.calibrationData[1][1] = 100.0;
                                                }
                                                DataComposite.this.calibrationData[1][3] = 100.0;
                                                DataComposite.this.calibrationData[1][0] = null;
                                                // Row 1 has no sample and zero std, so it never gets
                                                // a chart mark or a window recomputation.
                                                DataComposite.this.calibrationData[1][2] = 0.0;
                                            }
                                            else {
                                              if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                DataComposite.this.calibrationData[1][1] = (0.0 - coeffs[0]) / coeffs[1];
                                              }
                                              else {
                                                DataComposite.this.calibrationData[1][1] = 0.0;
                                              }
                                              DataComposite.this.calibrationData[1][3] = 0.0;
                                              DataComposite.this.calibrationData[1][0] = null;
                                              DataComposite.this.calibrationData[1][2] = 0.0;
                                            }
                                            // The combo is disposed before refitting so the table
                                            // shows the stored value again.
                                            singlePointCalCombo.dispose();

                                            calculateCoefficients();
                                            DataComposite.this.calibrationTableViewer.refresh();
                                            break;
                                        }
                                        case SWT.Traverse:
                                            switch (e.detail) {
                                                case SWT.TRAVERSE_ESCAPE:
                                                case SWT.TRAVERSE_RETURN: {
                                                    // Escape and Return both commit the chosen value,
                                                    // unlike the text editor where Escape discards.
                                                    DataComposite.this.calibrationData[0][3] = Double.parseDouble(singlePointCalCombo
                                                            .getText());
                                                    final MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx);
                                                    double[] coeffs = chan.getCalibration().getCoefficients();
                                                    if ((double) DataComposite.this.calibrationData[0][3] < 1.0) {
                                                        if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                          DataComposite.this.calibrationData[1][1] = (100.0 - coeffs[0]) / coeffs[1];
                                                        }
                                                        else {
                                                          DataComposite.this.calibrationData[1][1] = 100.0;
                                                        }
                                                        DataComposite.this.calibrationData[1][3] = 100.0;
                                                        DataComposite.this.calibrationData[1][0] = null;
                                                        DataComposite.this.calibrationData[1][2] = 0.0;
                                                    }
                                                  else {
                                                    if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                      DataComposite.this.calibrationData[1][1] = (0.0 - coeffs[0]) / coeffs[1];
                                                    }
                                                    else {
                                                      DataComposite.this.calibrationData[1][1] = 0.0;
                                                    }
                                                    DataComposite.this.calibrationData[1][3] = 0.0;
                                                    DataComposite.this.calibrationData[1][0] = null;
                                                    DataComposite.this.calibrationData[1][2] = 0.0;
                                                  }
                                                  singlePointCalCombo.dispose();
                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                };

                                singlePointCalCombo.addListener(SWT.FocusOut, textListener);
                                singlePointCalCombo.addListener(SWT.Traverse, textListener);
                                DataComposite.this.editor.setEditor(singlePointCalCombo, item, column);
                                singlePointCalCombo.setText(item.getText(column));
                                singlePointCalCombo.setFocus();
                            }
                            else {
                                // A text editor for multi-point references; text that is not a
                                // plain decimal clears the reference.
                                final Text text = new Text(DataComposite.this.calibrationTable, SWT.NONE);
                                final SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut:
                                            item.setText(column, text.getText());
                                            // The row written is the shared index at commit time,
                                            // which is where the click scan stopped.
                                            if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                                                DataComposite.this.calibrationData[DataComposite.this.index][3] = Double.parseDouble(text
                                                        .getText());
                                            }
                                            else {
                                                DataComposite.this.calibrationData[DataComposite.this.index][3] = null;
                                            }
                                            text.dispose();

                                            calculateCoefficients();
                                            DataComposite.this.calibrationTableViewer.refresh();
                                            break;
                                        case SWT.Traverse:
                                            switch (e.detail) {
                                                case SWT.TRAVERSE_ESCAPE:
                                                    // Escape drops the typed text but still refits and
                                                    // refreshes.
                                                    text.dispose();

                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                case SWT.TRAVERSE_RETURN:
                                                    item.setText(column, text.getText());
                                                    if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                                                        DataComposite.this.calibrationData[DataComposite.this.index][3] = Double.parseDouble(text
                                                                .getText());
                                                    }
                                                    else {
                                                        DataComposite.this.calibrationData[DataComposite.this.index][3] = null;
                                                    }
                                                    text.dispose();

                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                };

                                text.addListener(SWT.FocusOut, textListener);
                                text.addListener(SWT.Traverse, textListener);
                                DataComposite.this.editor.setEditor(text, item, column);
                                text.setText(item.getText(column));
                                text.selectAll();
                                text.setFocus();
                            }
                        }
                        return;
                    }
                    // The scan stops at the first row outside the visible area, since lower rows
                    // cannot hold the click.
                    visible = rect.intersects(clientArea);
                    if (!visible) {
                        return;
                    }
                    DataComposite.this.index++;
                }
                return;
            }
        }
    }

}
