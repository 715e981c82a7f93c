package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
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

@SuppressWarnings("deprecation")
public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

	private static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
	private int calnstat = nstat;
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	private Table pcalATMpressureCalibrationTable;
	private TableViewer pcalATMpressureCalibrationTableViewer;
	private Label calnstatLabel;
	private Spinner calSpinner;
	private int calibrationCoeffsMinSizing;
	private TabFolder folder;
	private Combo channels;
	private Integer channelIndx = null;
	private final Text[] currentCals = new Text[4];
	private final GridData[] currentCalsGD = new GridData[4];
	private final Text[] newCals = new Text[4];
	private final GridData[] newCalsGD = new GridData[4];
	private Integer calPoints = 12;
	private Object[][] calibrationData = new Object[calPoints.intValue()][6];
	private final double[] newCoeffs = new double[4];
	private Combo calibrationOrderCombo;
	private Integer calibrationOrder = 0;
	private boolean showRawChannels = false;
	private boolean hasSupportedSensors = false;
	private List<Integer> calPointsList = new ArrayList<Integer>();
	private Button toggleRawChannel;
	private GridData caltabgd;
	private Button singlePointCalibration;
	private boolean isSinglePointCalibration = false;
	private TabItem calibrationTab;
	private Button copy;
	private final IDataset dataset;
	private Clipboard calibrationCoeffsClipboard;
	private boolean isTempChannel = false;
	private Composite caltabMainComp;
	private Group newCalComp;
	private Group currentCalComp;
	private TableEditor editor;
	private Button findPlateausButton;
	private Button createPCalCertificateButton;
	private Combo pcalGuageRatingCombo;
	private Label userFeedback;
	private final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
	private final SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();
	private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private final Listener calibrationTableEditorClickListener = new CalibrationTableEditorClickListener();
	private final SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();

	/**
	 * Creates the calibration tab contents
	 */
	private void fillCalibrationSection() {
		// set up the layout
		caltabMainComp = new Composite(folder, SWT.NONE);
		caltabgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		caltabgd.minimumWidth = 300;
		GridLayout caltabMainCompGL = new GridLayout(2, false);
		caltabMainCompGL.verticalSpacing = 0;
		caltabMainCompGL.marginHeight = 0;
		caltabMainComp.setLayout(caltabMainCompGL);
		caltabMainComp.setLayoutData(caltabgd);
		calibrationTab.setControl(caltabMainComp);

		// get the number of channels in data
		int channelCount = dataset.getMeasuredChannelCount();

		// and find out if the dataset contains any supported channels
		List<String> supportedChannels = new ArrayList<>();
		// Factory mode offers every measured channel; other modes offer only the channel types
		// listed below.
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
		// With no supported channel the tab only shows a message, and no other widgets are
		// created, so fields such as channels, calibrationTable and newCals stay null.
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

			statusMessage.setText(Messages.DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);
			caltabMainComp.layout(true);
			return;
		}

		// if we've got this far, then it means there is supported channels in the dataset
		Composite caltabTopComp = new Composite(caltabMainComp, SWT.NONE);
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
			channels.add(supportedChannels.get(i));
		}
		hasSupportedSensors = true;
		// add a listener to respond to the user changing channels
		channels.addSelectionListener(channelSelectionAdapter);

		// Add checkbox to show raw channels
		toggleRawChannel = new Button(caltabTopComp, SWT.CHECK);
		toggleRawChannel.setText(Messages.DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
		toggleRawChannel.setSelection(showRawChannels);
		toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
		GridData toggleRawChannelGD = new GridData();
		toggleRawChannel.setLayoutData(toggleRawChannelGD);

		singlePointCalibration = new Button(caltabTopComp, SWT.CHECK);
		singlePointCalibration.setText(Messages.DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL);
		// A throwaway channel of the Oxyguard saturation type is made only to get its display
		// name, so single point calibration is offered only when the selected combo text matches
		// that name.
		IRuskinChannel doChannel = RuskinChannel.createChannel(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
		singlePointCalibration.setEnabled(doChannel.getName().equals(channels.getText()));

		singlePointCalibration.addSelectionListener(onePointCalibrationListener);

		// now setup up the channels combo box
		if (this.channelIndx == null) {
			// then this is a new instance, if not we can use the current
			// selection
			channels.setText(channels.getItem(0));

			// now work out the currently selected channel's index
			for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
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
						toggleRawChannel.setSelection(false);
						toggleRawChannel.setEnabled(false);
						// Turning raw display off when it is on resets the view before the toggle
						// below, so a Rinko channel always ends with raw display disabled.
						if (showRawChannels) {
							toggleRawChannels();
						}
					} else {
						// Pressure calibration starts with the raw channel checkbox ticked; every
						// other channel starts with it cleared.
						toggleRawChannel.setSelection(isPressureCalibration());
					}
					toggleRawChannels();
					break;
				}
			}
			// but we don't want to store calibration info between instances, so
			// we should clear the data- as this check only occurs when a new
			// instance is made
			for (int j = 0; j < calPoints.intValue(); j++) {
				calibrationData[j][0] = null;
				calibrationData[j][1] = null;
				calibrationData[j][2] = null;
				calibrationData[j][3] = null;
				calibrationData[j][4] = null;
				calibrationData[j][5] = null;

			}
			// clear the current calibration points too
			calPointsList = null;
			getChartPanel().setCalibrationPoints(null);
		} else {

			// there is already a channel, so first work out if it is a
			// temperature
			if (dataset.getMeasuredChannel(channelIndx).getTypeKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
				isTempChannel = true;
			} else {
				isTempChannel = false;
			}
			// now select the correct channel
			channels.setText(dataset.getMeasuredChannel(channelIndx).getName());
			singlePointCalibration.setEnabled(dataset.getMeasuredChannel(channelIndx).getTypeKey()
					.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
		}

		// Composite for the N and the calibration order
		Composite caltabStatsComp = new Composite(caltabMainComp, SWT.NONE);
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
			calSpinner.setMinimum(2);
			// The point count is limited to between 2 and 1000 samples.
			calSpinner.setMaximum(1000);
			calSpinner.setSelection(calnstat);
			calSpinner.setEnabled(true);
			calSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);
			// add the calibration order selection box
			calibrationOrderCombo = new Combo(caltabStatsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Only a linear fit is offered outside factory and developer modes, so
			// calibrationOrder should be 1 there.
			calibrationOrderCombo.add("linear");
			if (RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
				calibrationOrderCombo.add("quadratic");
				calibrationOrderCombo.add("cubic");
			}
			// Zero means no order has been chosen yet; the first build defaults to linear and
			// stores 1, so later rebuilds restore the combo item at index order minus one (for
			// example, cubic is order 3 and item 2).
			if (calibrationOrder == 0) {
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
			} else {
				// remember that the calibration order is defined as its index
				// relative to 1!!!
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder - 1));
			}
			// Rinko oxygen saturation channels are forced to a linear fit and the order combo is
			// locked, overriding any order restored above.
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
					calculateCoefficients();
					calibrationTableViewer.refresh();
					setUserFeedback();
				}
			});
			
			// The gauge rating combo, the reference group and the atmospheric table are built only
			// in factory mode, so code outside factory mode must allow for those fields being
			// null.
			if (RuntimeOptions.isFactory()) {
				// add the pressure calibration guage rating combo box
				pcalGuageRatingCombo = new Combo(caltabStatsComp, SWT.DROP_DOWN | SWT.READ_ONLY);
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
					// Pressure calibration defaults the averaging count to 10, and updateNstat is
					// called by hand because setting the spinner through code does not fire its
					// selection listener.
					calSpinner.setSelection(10);
					updateNstat();
				}
				createCalibrationReferenceGroup(caltabMainComp);
			}
		}

		// -------------
		// composite for the current calibration coefficients
		currentCalComp = new Group(caltabMainComp, SWT.NONE);
		{	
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
			// Exactly four coefficients are shown, so the channel calibration must supply at least
			// four values, or the loop runs past the end of the array.
			double[] coeffs = chan.getCalibration().getCoefficients();
			for (int coeffIndex = 0; coeffIndex < 4; coeffIndex++) {
				currentCals[coeffIndex].setText(StandardDeviation.formatEngineeringNotation(coeffs[coeffIndex]));
			}
		}
		

		// ----------------
		// this is the table for the point selection
		calibrationTable = new Table(caltabMainComp, SWT.CHECK | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.V_SCROLL);
		GridData tablegd = new GridData(SWT.FILL, SWT.FILL, true, true);
		calibrationTable.setLayoutData(tablegd);
		calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {

			// Only check-box toggles rebuild the point list; a plain row selection only clears the
			// atmospheric table selection further down.
			if (event.detail == SWT.CHECK) { // if the item is checked
				// in single point calibration only the first point may be used
				if (isSinglePointCalibration) {
					// make sure no other points are checked
					for (int i = 1; i < calibrationTable.getItemCount(); i++) {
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
				// This walks calPoints rows and assumes the table shows at least that many items,
				// which holds because the viewer is fed calibrationData with calPoints rows.
				for (int i = 0; i < calPoints; i++) {
					TableItem item = items[i];

					if (event.item == item) {
						calibrationTable.setSelection(i);
						calibrationTable.setSelection(i);
						calibrationTableViewer.refresh();
					}
					Object[] data = (Object[]) item.getData();

					if (isSinglePointCalibration) {
						// Row 0 is re-checked on every event in single point mode, so the user
						// cannot uncheck the only usable point.
						items[0].setChecked(true);
						if (items[i].getChecked()) {
							if (data[0] != null) {
								calPointsList.add((Integer) data[0]);
							}
						} else if (i != 1) {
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
				getChartPanel().setCalibrationPoints(points);

				// need to fire off a display update to get rid of the old marks
				// must be done after the addition of points, because removal of
				// points may need to happen
				getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
				getChartPanel().forceRedraw();

				calibrationTableViewer.refresh();

				setUserFeedback();
			}
			// clear any selection in the atmospheric calibration table
			if (pcalATMpressureCalibrationTable != null) {
				pcalATMpressureCalibrationTable.setSelection(-1);
				pcalATMpressureCalibrationTableViewer.refresh();
			}
		});
		calibrationTableViewer = new TableViewer(calibrationTable);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gd.horizontalSpan = 2;
		gd.heightHint = 100;
		calibrationTableViewer.getTable().setLayoutData(gd);
		// add the calibration table columns
		setupCalibrationTableColumns();

		CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
		calibrationTableViewer.setContentProvider(calibrationPointProvider);
		calibrationTableViewer.setLabelProvider(calibrationPointProvider);
		calibrationTableViewer.setInput(calibrationData);
		TableItem[] array = calibrationTable.getItems();
		boolean existingPoint = false;
		for (int i = 0; i < array.length; i++) {

			TableItem item = array[i];
			if (calibrationData[i][0] != null) {

				item.setChecked(true);
				existingPoint = true;
			}
		}
		// With no stored points, the first row is checked and selected so the table always starts
		// with at least one checked row.
		if (!existingPoint) {
			// case where there aren't any selected points, select the first
			// row as default
			TableItem item = array[0];
			calibrationTable.setSelection(0);
			item.setChecked(true);
		}
		// in-cell editor, for entering the values
		editor = new TableEditor(calibrationTable);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// add a listener for clicks in the table
		calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);

		if (RuntimeOptions.isFactory()) {
			createPcalATMPressureComposite();
		}

		// User Feedback
		// -------------
		userFeedback = new Label(caltabMainComp, SWT.NONE);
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
			newCalsGD[j].minimumWidth = calibrationCoeffsMinSizing;
			newCals[j].setLayoutData(newCalsGD[j]);
			// The spaces give the empty fields a starting width before any coefficients exist.
			newCals[j].setText("               ");
			newCals[j].setEditable(false);
			newCals[j].setEnabled(true);
			newCals[j].setToolTipText("Newly calculated calibration coefficients");
		}
		copy = new Button(newCalComp, SWT.PUSH);
		GridData copyGD = new GridData();
		copy.setLayoutData(copyGD);
		copy.setText(Messages.DataComposite_COPY_BUTTON);
		// Copy starts disabled.
		copy.setEnabled(false);
		copy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				StringBuilder copyString = new StringBuilder();
				// The coefficients are joined with tabs and no trailing tab, so they paste as one
				// row of spreadsheet cells.
				for (int i = 0; i < newCoeffs.length; i++) {
					copyString.append(newCoeffs[i]);
					if (i < newCoeffs.length - 1) {
						copyString.append("\t");
					}
				}
				TextTransfer textTransfer = TextTransfer.getInstance();
				calibrationCoeffsClipboard.setContents(new Object[] { copyString.toString() },
						new Transfer[] { textTransfer });
			}
		});
		copy.setToolTipText("Copy new calibration coefficients to clipboard");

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
			findPlateausButton.setVisible(false);
			createPCalCertificateButton = new Button(findPlateausComp, SWT.PUSH);
			GridData createPCalCertificateButtonGD = new GridData(SWT.LEFT, SWT.TOP, false, false);
			createPCalCertificateButton.setLayoutData(createPCalCertificateButtonGD);
			createPCalCertificateButton.setText("Create certificate");
			createPCalCertificateButton.addSelectionListener(new GeneratePCalCertificate());
			createPCalCertificateButton.setVisible(false);
			createPCalCertificateButton.setEnabled(false);

			if (isPressureCalibration()) {
				findPlateausButton.setVisible(true);
				createPCalCertificateButton.setVisible(true);
			}
		}

		caltabMainComp.layout(true);
		newCalComp.layout(true);

		// The clipboard is made once and reused when the tab is rebuilt; it is created only after
		// the table exists, because it needs that table's display.
		if (calibrationCoeffsClipboard == null) {
			// init with an swt platform environment
			calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
		}

		// check the fit details
		setUserFeedback();
	}

}
