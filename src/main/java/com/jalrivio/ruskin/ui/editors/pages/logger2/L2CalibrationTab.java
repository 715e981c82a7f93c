/*
 * Builds and runs the Calibration tab of a logger dataset editor. The user picks a channel that
 * may be calibrated, places up to eight calibration points on the chart and types a reference
 * value for each one. The tab then fits new coefficients and residuals against the channel's
 * current calibration. The constructor allocates the eight CalibrationData rows, and fillTab
 * builds the widgets that show them; the table viewer, the plot view and the fitter all read and
 * write those same rows. Chart clicks arrive through performRequest and updateCalbrationPoints,
 * and each state change is posted back to the editor as an EditorUpdateEvent through EventManager.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.cal.GenerateCalibrationCoefficients;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

/**
 * Nearly all widget fields stay null until fillTab has run, so the listeners and request handlers
 * below only do useful work after the tab has been built.
 */
public class L2CalibrationTab
{

	/**
	 * Fires when the nstat spinner changes and hands off to updateNstat, which stores the new
	 * window size and re-posts a cursor event for each enabled point.
	 */
	private class CalibrationSizeSelectionListener implements SafeSwtEventListener
	{
		@Override
		public void handler(final Event event)
		{
			updateNstat();
		}
	}
	/**
	 * Rebuilds the tab for a newly chosen channel: it maps the combo entry to a measured channel,
	 * redraws both coefficient rows, clears every calibration point and leaves row 0 as the active
	 * point.
	 */
	private class ChannelSelectionAdapter extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			LOG.info("Selected a channel");

			final int channelCount = dataset.getMeasuredChannelCount();
			final Integer selection = channelCombo.getSelectionIndex();
			final String selectedChannelName = channelCombo.getItem(selection);

			// Combo entries are channel names, and two channels can share a name. This loop counts
			// the same-named entries above the selection. Example: entries [Temp, Cond, Temp] with
			// selection 2 give a count of 1 and a duplicate flag of true, so the second measured
			// channel named Temp is picked below.
			Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
			Boolean containsDuplicateOfSelectedChannel = false;

			for (int i = 0; i < channelCombo.getItemCount(); i++)
			{
				if (i < selection && channelCombo.getItem(i).equals(selectedChannelName))
				{
					numberOfChannelsOfSameTypeBeforeSelectedChannel += 1;
					containsDuplicateOfSelectedChannel = true;
				}
				else if (channelCombo.getItem(i).equals(selectedChannelName) && i > selection)
				{
					containsDuplicateOfSelectedChannel = true;
				}
			}

			// Counts the matches seen so far among measured channels with the selected name, until
			// it reaches the number of same-named combo entries before the selection.
			int seriesSelectedCount = 0;

			// When the name is duplicated, the plot shows only that one channel index; otherwise
			// it shows every channel of the matched channel's type. Both paths record channelIndx.
			for (int i = 0; i < channelCount; i++)
			{
				if (containsDuplicateOfSelectedChannel)
				{
					if (dataset.getMeasuredChannel(i).getName().equals(selectedChannelName))
					{
						if (seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel)
						{
							dataset.getPlotView().showOnlyChannel(i);
							channelIndx = i;
							break;
						}
						seriesSelectedCount++;
					}
				}
				else if (selectedChannelName.equals(dataset.getMeasuredChannel(i).getName()))
				{
					dataset.getPlotView().showOnlyChannelType(dataset.getMeasuredChannel(i).getType());
					channelIndx = i;
					break;
				}
			}

			// Payload layout used by every CALIBRATIONSTATE post in this class: 0 and 1 are flags,
			// 2 is nstat, 4 the channel name, 5 the duplicate flag, 6 the count of same-named
			// entries before the selection. Index 3 stays null here, whereas
			// FolderSelectionAdapter puts the point array there.
			final Object data[] = new Object[7];
			data[0] = true;
			data[1] = true;
			data[2] = nstat;
			data[4] = selectedChannelName;
			data[5] = containsDuplicateOfSelectedChannel;
			data[6] = numberOfChannelsOfSameTypeBeforeSelectedChannel;
			final Object updatedData[] = data;

			new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, updatedData));
			// Assumes channelIndx was set by the loop above; the combo only lists names of
			// measured channels, so a match is expected.
			final L2RuskinChannel chan = (L2RuskinChannel) dataset.getMeasuredChannel(channelIndx);
			final double coeffs[] = chan.getCalibration().getCoreCoefficients();

			// The number of current coefficients depends on the channel, so the old boxes are
			// disposed and rebuilt at the new channel's count.
			for (final Control control : currentCalComp.getChildren())
			{
				control.dispose();
			}
			currentCals = new Text[coeffs.length];
			currentCalsGD = new GridData[coeffs.length];
			for (int j = 0; j < coeffs.length; j++)
			{
				currentCals[j] = new Text(currentCalComp, SWT.BORDER);
				currentCalsGD[j] = new GridData();
				currentCals[j].setLayoutData(currentCalsGD[j]);
				currentCals[j].setEditable(false);
				currentCals[j].setEnabled(true);
				currentCals[j].setToolTipText(CURRENT_CAL_COEFS_TOOL_TIP);
				currentCals[j].setText(getCoefficentEngineeringFormat(coeffs[j]));

			}
			currentCalComp.redraw();
			currentCalComp.getParent().redraw();
			for (final Control control : newCalGroup.getChildren())
			{
				control.dispose();
			}
			// The new-coefficient boxes always match the current count, so calculateCoefficients
			// can fill one box per slot and hide any the fit does not produce.
			newCals = new Text[currentCals.length];
			newCalsGD = new GridData[newCals.length];
			for (int j = 0; j < newCals.length; j++)
			{
				newCals[j] = new Text(newCalGroup, SWT.BORDER);
				newCalsGD[j] = new GridData();
				newCals[j].setLayoutData(newCalsGD[j]);
				newCals[j].setText(EMPTY_PLACE_HOLDER);
				newCals[j].setEditable(false);
				newCals[j].setEnabled(true);
				newCals[j].setToolTipText("Newly calculated calibration coefficients");
			}
			// Layout must run again after controls are disposed and recreated, or the new boxes
			// keep zero size.
			tabComp.layout(true);
			newCalGroup.layout(true);
			newCalsComposite.layout(true);

			singlePointCalibration.setEnabled(isOnePointCalibrationPermitted(chan));
			// single point calibration permitted only on oxyguard, turbidity and
			// fluorometer channels
			if (!singlePointCalibration.isEnabled())
			{
				singlePointCalibration.setSelection(false);
				calibrationOrderCombo.setEnabled(true);
				isSinglePointCalibration = false;
			}

			// Puts back the free-text editor for the reference column, since one-point mode may
			// have swapped in a combo that offers only 0 and 100.
			calibrationTableViewer.setCellEditors(new CellEditor[] { null, null,
					new TextCellEditor(calibrationTable), null });
			if (dataset.getMeasuredChannel(channelIndx).isTemperatureChannel())
			{
				isTempChannel = true;
			}
			else
			{
				isTempChannel = false;
			}
			for (int m = 0; m < currentCals.length; m++)
			{
				if (m >= coeffs.length)
				{
					currentCals[m].setText(" ");
					currentCals[m].setVisible(false);
				}
				else
				{
					currentCals[m].setText(getCoefficentEngineeringFormat(coeffs[m]));
					currentCals[m].setVisible(true);
				}
			}

			// Clears every calibration point: the rows are disabled, the index list is emptied and
			// the plot receives an empty marker array.
			for (int j = 0; j < calPoints; j++)
			{
				calibrationData[j].setEnabled(false);
			}
			calPointsList.clear();
			dataset.getPlotView().setCalibrationPoints(new Integer[0]);
			final TableItem[] items = calibrationTableViewer.getTable().getItems();
			for (int z = 0; z < calPoints; z++)
			{
				items[z].setChecked(false);
			}
			calibrationTableViewer.refresh();

			for (final Text newCal : newCals)
			{
				newCal.setText(EMPTY_PLACE_HOLDER);
			}
			copy.setEnabled(false);
			tabComp.layout(true);
			tabComp.getParent().layout(true);
			currentCalComp.layout(true);
			// Row 0 becomes the checked, enabled and selected row, so the next chart click fills
			// it.
			final TableItem[] itemArray = calibrationTable.getItems();
			final TableItem item = itemArray[0];
			calibrationTable.setSelection(0);
			item.setChecked(true);
			calibrationData[0].setEnabled(true);
			selectedPoint = calibrationData[0];
			// Rows 1 and up lose any gray one-point styling and go back to their remembered
			// background colour.
			for (int j = 1; j < calibrationTable.getItemCount(); j++)
			{
				calibrationTable.getItem(j).setGrayed(false);
				calibrationTable.getItem(j).setBackground(TableBackgroundColours[j]);
				calibrationTable.getItem(j).setChecked(false);
				calibrationData[j].setEnabled(false);
			}

			// The refresh and recompute bring the coefficient boxes and the feedback label in line
			// with the reset rows.
			calibrationTableViewer.refresh();
			calculateCoefficients();
			setUserFeedback();

			// For Rinko oxygen saturation channels the raw-value toggle is forced off and then
			// disabled. toggleRawChannels is called first so the off state is posted before the
			// button locks.
			if (chan.isRinkoOxygenSaturationChannel())
			{
				if (toggleRawChannel.getSelection())
				{
					toggleRawChannel.setSelection(false);
					toggleRawChannels();
				}
				toggleRawChannel.setEnabled(false);
			}
			else
			{
				toggleRawChannel.setEnabled(true);
			}
		}
	}

	/**
	 * Runs on every folder tab change. When this tab becomes active it re-sends the calibration
	 * state, so the chart can redraw the channel and markers for this tab.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			final TabItem item = folder.getItems()[folder.getSelectionIndex()];
			if (nstatSpinner != null)
			{
				// nstat is read back from the spinner text; before the spinner exists it falls
				// back to 0.
				nstat = Integer.parseInt(nstatSpinner.getText());
			}
			else
			{
				nstat = 0;
			}
			if (item.equals(tab))
			{
				// need to update calibration points
				if (hasSupportedSensors)
				{
					Integer points[] = null;

					// Copies the point list into an array for the event payload. With no points
					// the array stays null.
					if (calPointsList != null && calPointsList.size() > 0)
					{
						final int listSize = calPointsList.size();
						points = new Integer[listSize];
						for (int j = 0; j < points.length; j++)
						{
							points[j] = calPointsList.get(j);
						}
					}
					// A null channelIndx means no channel has been chosen yet, so no state event
					// is posted.
					if (channelIndx != null)
					{
						final Integer selection = channelCombo.getSelectionIndex();
						final String selectedChannelName = channelCombo.getItem(selection);

						Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
						Boolean containsDuplicateOfSelectedChannel = false;

						for (int i = 0; i < channelCombo.getItemCount(); i++)
						{
							if (i < selection && channelCombo.getItem(i).equals(selectedChannelName))
							{
								numberOfChannelsOfSameTypeBeforeSelectedChannel += 1;
								containsDuplicateOfSelectedChannel = true;
							}
							else if (channelCombo.getItem(i).equals(selectedChannelName) && i > selection)
							{
								containsDuplicateOfSelectedChannel = true;
							}
						}

						// Same layout as in ChannelSelectionAdapter, but index 1 carries
						// hasSupportedSensors and index 3 carries the point array.
						final Object data[] = {true, hasSupportedSensors, nstat, points,
								selectedChannelName, containsDuplicateOfSelectedChannel,
								numberOfChannelsOfSameTypeBeforeSelectedChannel};
						new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE,
								data));
					}
					// Restores the one-point checkbox and the order combo from
					// isSinglePointCalibration. In one-point mode the fit is forced to linear and
					// rows 1 and up are grayed again.
					singlePointCalibration.setSelection(isSinglePointCalibration);
					calibrationOrderCombo.setEnabled(!isSinglePointCalibration);
					if (isSinglePointCalibration)
					{
						calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
						calibrationOrder = 1;
						for (int i = 1; i < calibrationTable.getItemCount(); i++)
						{
							calibrationTable.getItem(i).setBackground(GRAY);
						}
					}
				}
				else
				{
					// With no channel that can be calibrated, only the two flags are sent.
					final Object[] data = {true, hasSupportedSensors};

					new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, data));
					folder.layout(true);
				}
				// Toggle Raw channels for new sensors
				toggleRawChannels();
			}
		}
	}

	private class OnePointCalibrationListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			// Checking the box switches the table into one-point mode; unchecking it goes back to
			// multi-point mode with rows 1 and up unchecked.
			if (singlePointCalibration.getSelection())
			{
				// In one-point mode the reference cell becomes a read-only combo that offers only
				// 0 and 100.
				final ComboBoxViewerCellEditor comboBoxViewerCellEditor = new ComboBoxViewerCellEditor(
						calibrationTable, SWT.READ_ONLY);
				comboBoxViewerCellEditor.setContentProvider(new ArrayContentProvider());
				comboBoxViewerCellEditor.setLabelProvider(new LabelProvider());
				comboBoxViewerCellEditor.setInput(new String[] { "0", "100" });
				calibrationTableViewer.setCellEditors(new CellEditor[] { null, null, comboBoxViewerCellEditor, null });

				// The point list is rebuilt from row 0 alone, and the order is forced to linear
				// (order 1).
				calPointsList.clear();
				calibrationOrderCombo.setEnabled(false);
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;

				isSinglePointCalibration = true;

				// enable the first row
				calibrationTable.getItem(0).setGrayed(false);
				calibrationTable.getItem(0).setChecked(true);
				// The plot markers are cleared here and set again at the end from the rebuilt
				// list.
				dataset.getPlotView().setCalibrationPoints(null);

				// A null saved colour makes row 0, and later the other rows, go back to the
				// table's default background when restored.
				TableBackgroundColours[0] = null;
				final CalibrationData data = (CalibrationData) calibrationTable.getItem(0).getData();
				data.setEnabled(true);

				// Row 0's sample index is kept only if it was already placed on the chart; -1
				// means it was not.
				if (data.getSampleIndex() > -1)
				{
					calPointsList.add(data.getSampleIndex());
				}

				// The old reference and residual are dropped so the user has to pick 0 or 100
				// again for this mode.
				data.setReferenceValue(null);
				data.setCalibrationResidual(null);

				// grey out the rest rows
				for (int i = 1; i < calibrationTable.getItemCount(); i++)
				{
					// Rows 1 and up are unchecked, grayed and disabled, which also takes them out
					// of the fit in calculateCoefficients.
					TableBackgroundColours[i] = null;
					calibrationTable.getItem(i).setChecked(false);
					calibrationTable.getItem(i).setGrayed(true);
					calibrationTable.getItem(i).setBackground(GRAY);
					calibrationData[i].setEnabled(false);
				}

				calibrationTableViewer.refresh();
				calibrationTable.setSelection(0);
				// force the update the calibration points
				dataset.getPlotView()
						.setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));
			}
			else
			{
				// Leaving one-point mode brings back the free-text reference editor and re-enables
				// the order combo. Rows 1 and up stay unchecked until the user checks them again.
				calibrationTableViewer.setCellEditors(new CellEditor[] { null, null,
						new TextCellEditor(calibrationTable), null });
				calibrationOrderCombo.setEnabled(true);

				isSinglePointCalibration = false;

				// restore the rest rows
				for (int i = 1; i < calibrationTable.getItemCount(); i++)
				{
					calibrationTable.getItem(i).setGrayed(false);
					calibrationTable.getItem(i).setBackground(TableBackgroundColours[i]);
					calibrationTable.getItem(i).setChecked(false);
					calibrationData[i].setEnabled(false);
				}

				calibrationTableViewer.refresh();
			}
			// Both paths recompute so the coefficient boxes and the feedback label reflect the new
			// mode.
			calculateCoefficients();
			setUserFeedback();
		}
	}

	private class RawChannelToggleSelectionAdapter extends SelectionAdapter
	{
		@Override
		public void widgetSelected(final SelectionEvent e)
		{
			toggleRawChannels();
		}
	}

	private static final Logger LOG = Logger.getLogger(L2CalibrationTab.class);

	private static final String CURRENT_CAL_LABEL = "Current coefficients";

	/**
	 * Blank text used as a marker: setUserFeedback compares a box's text with it to tell whether
	 * new coefficients are shown.
	 */
	private static final String EMPTY_PLACE_HOLDER = "               ";

	protected static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

	private final TabFolder folder;

	private final RSKDataset dataset;
	private Composite tabComp;
	private TabItem tab;
	private Combo channelCombo;
	private Button toggleRawChannel;
	private Button singlePointCalibration;
	private Label nstatLabel;
	private Spinner nstatSpinner;
	private Combo calibrationOrderCombo;
	private Group currentCalComp;
	private Group newCalGroup;
	private Composite newCalsComposite;
	private Table calibrationTable;
	private TableViewer calibrationTableViewer;
	private Label userFeedback;

	private Button copy;

	private Boolean hasSupportedSensors = false;
	private Boolean showRawChannels = false;

	/**
	 * Index into the dataset's measured channels, also used for getRawChannel. It stays null until
	 * a channel has been chosen.
	 */
	private Integer channelIndx = null;
	private Boolean isTempChannel = false;
	/**
	 * Fixed number of calibration rows; it sizes calibrationData, the table and
	 * TableBackgroundColours.
	 */
	private final Integer calPoints = 8;
	private CalibrationData[] calibrationData;

	/**
	 * Sample indices of the enabled rows, stored as absolute indices (the first sample index
	 * already added). An enabled row that has not been placed yet contributes -1.
	 */
	private final ArrayList<Integer> calPointsList = new ArrayList<Integer>();
	/**
	 * 0 until fillMainSection first runs; after that it is 1, 2 or 3 for linear, quadratic or
	 * cubic, which is the order combo index plus one.
	 */
	private Integer calibrationOrder = 0;
	private Text[] currentCals;
	private GridData[] currentCalsGD;
	private Boolean isSinglePointCalibration = false;

	/**
	 * Length of the sample window averaged for each calibration point; the spinner limits it to
	 * 2..1000.
	 */
	private Integer nstat = 100;
	private Text[] newCals;
	private GridData[] newCalsGD;
	/**
	 * Last fitted coefficients, one per slot in the new-coefficient boxes. An entry is null when
	 * no fit was possible and 0 for a slot the fit did not fill.
	 */
	private Double[] newCoeffs;

	/**
	 * Column widths in pixels, measured by setupSizing from sample text.
	 */
	private int widestValueCell;
	private int widestAVGCell;
	private int widestSTDCell;

	/**
	 * Created once, on first build, on the table's display.
	 */
	private Clipboard calibrationCoeffsClipboard;

	/**
	 * Saved background for each row, applied again when rows are un-grayed.
	 */
	private final Color[] TableBackgroundColours = new Color[calPoints];

	/**
	 * The row that the next chart sample selection fills; it is only filled while that row is
	 * enabled.
	 */
	private CalibrationData selectedPoint;

	private final String RAW_CHANNEL_TOGGLE_BUTTON_LABEL = Messages.L2CalibrationTab_RAW_CHANNEL_TOGGLE_BUTTON_LABEL;

	private final String ONE_POINT_CALIBRATION_BUTTON_LABEL = Messages.L2CalibrationTab_ONE_POINT_CALIBRATION_BUTTON_LABEL;

	private final String NSTAT_LABEL = Messages.L2CalibrationTab_5;
	private final String NSTAT_TOOLTIP = Messages.L2CalibrationTab_6;
	private final String CURRENT_CAL_COEFS_TOOL_TIP = Messages.L2CalibrationTab_CURRENT_CAL_COEFS_TOOL_TIP;
	private final String CALCULATEDCOEFICIENTS_TITLE = Messages.L2CalibrationTab_CALCULATEDCOEFICIENTS_TITLE;
	private final String COPY_BUTTON = Messages.L2CalibrationTab_COPY_BUTTON;

	private final String AVG_COLUMN = Messages.L2CalibrationTab_36;
	private final String STD_COLUMN = Messages.L2CalibrationTab_38;
	private final String REAL_AVG_COLUMN = Messages.L2CalibrationTab_REAL_AVG_LABEL;
	private final String RESIDUAL_COLUMN = Messages.L2CalibrationTab_RESIDUAL_LABEL;

	/**
	 * Listeners are created once per tab so the same instances can be registered on the widgets.
	 */
	private final SelectionListener channelSelectionAdapter = new ChannelSelectionAdapter();
	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();
	private final Listener calibrationSizeSelectionListener = new CalibrationSizeSelectionListener();
	private final SelectionListener rawChannelToggleSelectionAdapter = new RawChannelToggleSelectionAdapter();
	private final SelectionListener onePointCalibrationListener = new OnePointCalibrationListener();

	/**
	 * In WAVE mode the shared selection is moved to the first pressure channel. Example: measured
	 * channels [Temp, Pressure] give index 1. With no pressure channel the index ends at the
	 * channel count.
	 */
	public L2CalibrationTab(final ChannelSelection selection, final RSKDataset dataset, final TabFolder folder)
	{
		this.folder = folder;
		this.dataset = dataset;
		if (this.dataset.getSamplingMode().equals(SamplingMode.WAVE))
		{
			selection.setSelectedChannelIndex(0);
			for (final IRuskinChannel channel : dataset.getMeasuredChannels())
			{
				if (channel.isPressureChannel())
				{
					break;
				}
				selection.incrementSelectedChannelIndex();
			}
		}
		// The folder listener is attached before any widgets exist; its handler only acts when
		// this tab's item is selected.
		folder.addSelectionListener(folderSelectionListener);

		initializeCalibrationData();
	}

	/**
	 * Wires editing for the reference column only: the other columns have no editor and no
	 * property name, so the modifier never sees them.
	 */
	private void attachCellEditors(final TableViewer viewer, final Composite parent)
	{

		viewer.setCellModifier(new ICellModifier()
		{
			// Only enabled rows accept edits; the property is only checked for null.
			@Override
			public boolean canModify(final Object element, final String property)
			{
				if (element != null && property != null)
				{
					final CalibrationData data = (CalibrationData) element;
					return data.isEnabled();
				}
				return false;
			}

			// A null reference value shows as an empty cell for editing.
			@Override
			public Object getValue(final Object element, final String property)
			{
				if (element != null && property != null)
				{
					final CalibrationData data = (CalibrationData) element;
					final String returnString = data.getReferenceValue() == null ? "" : data.getReferenceValue()
							.toString();
					return returnString;
				}
				return "";
			}

			// JFace passes the TableItem here, not the model element, so the row data is read from
			// the item.
			@Override
			public void modify(final Object element, final String property, final Object value)
			{
				if (value != null && element != null && property != null)
				{
					final TableItem tableItem = (TableItem) element;
					final CalibrationData data = (CalibrationData) tableItem.getData();

					try
					{
						data.setReferenceValue(Double.parseDouble(value.toString()));
					}
					catch (final NumberFormatException e)
					{
						// Text that does not parse clears the reference value, which drops the row
						// from the next fit.
						data.setReferenceValue(null);
					}

					viewer.refresh();
					calculateCoefficients();
				}
			}
		});
		// only the reference value column is editable
		viewer.setCellEditors(new CellEditor[] { null, null, new TextCellEditor(viewer.getTable()), null });
		// The property name on the third column is what lets the modifier be asked about that
		// cell.
		viewer.setColumnProperties(new String[] { null, null, REAL_AVG_COLUMN, null });
	}

	/**
	 * Fits new coefficients from the usable rows and shows them, then updates the copy button, the
	 * residuals and the feedback label. A row is usable only when it is enabled, has a reference
	 * value and has been placed on the chart.
	 */
	protected void calculateCoefficients()
	{
		double coefficients[] = null;
		String tooltip = "";
		double rawdata[], measuredData[], realdata[];
		int count = 0;

		for (int n = 0; n < calPoints; n++)
		{
			if (calibrationData[n].isEnabled() && calibrationData[n].getReferenceValue() != null
					&& calibrationData[n].getSampleIndex() > -1)
			{
				count++;
			}
		}

		// With no usable row the method returns without touching the displayed coefficients or the
		// residuals.
		if (count > 0)
		{
			rawdata = new double[count];
			measuredData = new double[count];
			realdata = new double[count];

			int j = 0;
			// Compacts the usable rows into parallel arrays, keeping table order.
			for (int n = 0; n < calPoints; n++)
			{
				if (calibrationData[n].isEnabled() && calibrationData[n].getReferenceValue() != null
						&& calibrationData[n].getSampleIndex() > -1)
				{
					rawdata[j] = calibrationData[n].getAverageRawValue();
					measuredData[j] = calibrationData[n].getAverageCalibratedValue();
					realdata[j] = calibrationData[n].getReferenceValue();
					j++;
				}
			}
			int i;
			// A linear fit needs 2 points. In multi-point mode one point only clears the residuals
			// and shows guidance. In one-point mode the missing point is made up from the current
			// calibration.
			if (calibrationOrder == 1 && rawdata.length < 2)
			{
				if (!isSinglePointCalibration)
				{
					tooltip = setUserFeedback();
					for (final CalibrationData element : calibrationData)
					{
						element.setCalibrationResidual(null);
					}
				}
				else
				{
					// there is only one calibration point
					// but linear calibration requires 2 points:
					// add one more point at 100% when the reference value is
					// below 1, otherwise at 0%
					final double[] paddedRawData = new double[2];
					// Example: current coefficients [-2, 1.5] and a reference of 0.5 (below 1)
					// give the padded point raw (100 - (-2)) / 1.5 = 68 with reference 100. The
					// user's point is paired with it.
					final double[] paddedRealData = new double[2];

					final L2RuskinChannel chan = (L2RuskinChannel) dataset.getMeasuredChannel(channelIndx);
					final double coeffs[] = chan.getCalibration().getCoreCoefficients();

					if (calibrationData[0].getReferenceValue() < 1)
					{
						// at 100% we don't know raw, but; calibrated = raw * a +
						// b; => 100 = raw * a + b => raw = (100-b)/a
						paddedRawData[0] = (100 - coeffs[0]) / coeffs[1];
						paddedRealData[0] = 100;
					}
					else
					{
						// at 0% we don't know raw, but; calibrated = raw * a +
						// b; => 0 = raw * a + b => raw = (0-b)/a
						paddedRawData[0] = (0 - coeffs[0]) / coeffs[1];
						paddedRealData[0] = 0;
					}
					paddedRawData[1] = rawdata[0];
					paddedRealData[1] = realdata[0];

					coefficients = GenerateCalibrationCoefficients.calculateCoefficients(paddedRawData,
							paddedRealData, isTempChannel, calibrationOrder);
				}
			}
			else if (calibrationOrder == 2 && rawdata.length < 3 || calibrationOrder == 3 && rawdata.length < 4)
			{
				// Quadratic needs 3 points and cubic 4; with fewer, all residuals are cleared and
				// coefficients stays null.
				for (final CalibrationData element : calibrationData)
				{
					element.setCalibrationResidual(null);
				}
				if (calibrationOrder == 2)
				{
					tooltip = setUserFeedback();
				}
				else
				{
					tooltip = setUserFeedback();
				}
			}
			else if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel())
			{
				// Rinko channels are fitted against their current calibrated values and
				// calibration, not raw values; calculateRinkoResiduals reverses that relation.
				coefficients = GenerateCalibrationCoefficients.calculateL2RinkoCoefficients(
						measuredData,
						realdata,
						((L2RuskinChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration());
			}
			else
			{
				// All other channels fit reference values against averaged raw values at the
				// chosen order; isTempChannel selects the temperature form.
				coefficients = GenerateCalibrationCoefficients.calculateCoefficients(rawdata, realdata,
						isTempChannel, calibrationOrder);
			}

			// One entry per box. Example: a fit returning 2 values into 4 boxes shows slots 0 and
			// 1, hides slots 2 and 3 and stores 0 for them, so residual sums ignore them.
			newCoeffs = new Double[newCals.length];
			for (i = 0; i < newCals.length; i++)
			{
				if (coefficients == null)
				{
					newCals[i].setText(EMPTY_PLACE_HOLDER);
					newCals[i].setToolTipText(tooltip);
					newCoeffs[i] = null;
					newCals[i].setVisible(true);
				}
				else if (i < coefficients.length)
				{
					newCals[i].setText(getCoefficentEngineeringFormat((coefficients[i])));
					newCals[i].setVisible(true);
					newCoeffs[i] = coefficients[i];
					newCals[i].setToolTipText("");
				}
				else
				{
					newCoeffs[i] = (double) 0;
					newCals[i].setText(" ");
					newCals[i].setVisible(false);
				}
			}

			tabComp.layout(true);
			newCalGroup.layout(true);
			newCalsComposite.layout(true);
			// Residuals are only computed and copying only allowed when a fit produced
			// coefficients.
			if (coefficients != null)
			{
				copy.setEnabled(true);
				setUserFeedback();
				calculateResiduals();
			}
			else
			{
				copy.setEnabled(false);
				setUserFeedback();
			}
			calibrationTableViewer.refresh();
		}
	}

	/**
	 * Rinko saturation channels need the pressure-aware reversal; every other channel evaluates
	 * the new polynomial on raw averages.
	 */
	protected void calculateResiduals()
	{
		if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel())
		{
			calculateRinkoResiduals();
		}
		else
		{
			calculateResidualsWithRaw();
		}
	}

	/**
	 * Rows qualify by having both a raw average and a reference value, not by their enabled flag.
	 */
	protected void calculateResidualsWithRaw()
	{
		for (int n = 0; n < calPoints; n++)
		{
			if (calibrationData[n].getAverageRawValue() != null && calibrationData[n].getReferenceValue() != null)
			{
				Double result = (double) 0;
				// Temperature form: the polynomial runs in log(1/raw - 1) and the result is
				// inverted and shifted by 273.15, turning a Kelvin value into Celsius before the
				// reference is subtracted.
				if (isTempChannel)
				{
					// value = log(1/input -1)
					final Double value = Math.log(1 / calibrationData[n].getAverageRawValue() - 1);
					for (int j = 0; j < newCoeffs.length; j++)
					{
						result += newCoeffs[j] * Math.pow(value, j);
					}
					result = 1 / result - 273.15;
					calibrationData[n].setCalibrationResidual(result - calibrationData[n].getReferenceValue());
				}
				else
				{
					// Plain polynomial in the raw average. Example: coefficients [1, 2] and raw 3
					// give 7; with reference 6.5 the residual is 0.5.
					for (int j = 0; j < newCoeffs.length; j++)
					{
						result += newCoeffs[j] * Math.pow(calibrationData[n].getAverageRawValue(), j);
					}
					calibrationData[n].setCalibrationResidual(result - calibrationData[n].getReferenceValue());
				}
			}
		}
	}

	/**
	 * Rebuilds each row's new value from its current calibrated value. Index 4 of the correction
	 * coefficients scales a pressure term that is removed and then applied again. Only slots 0 and
	 * 1 of newCoeffs are used.
	 */
	protected void calculateRinkoResiduals()
	{
		final IL2Calibration calibration = ((L2RuskinChannel) dataset.getMeasuredChannel(channelIndx)).getCalibration();

		for (int n = 0; n < calPoints; n++)
		{
			if (calibrationData[n].getAverageRawValue() != null && calibrationData[n].getReferenceValue() != null)
			{
				// Example: average pressure 1000 scales to 10. With correction 0.001 the factor is
				// 1.01, so calibrated 101 becomes 100, core [0, 1] keeps 100, new [2, 0.98] gives
				// 100, and 100 x 1.01 = 101. Against reference 100 the residual is 1.
				final double pressure = calibrationData[n].getAveragePressureValue() * 0.01;

				// undo pressure correction
				final double disolvedOxygenCorrectedForTemp = calibrationData[n].getAverageCalibratedValue()
						/ (1f + calibration.getCorrectionCoefficients()[4] * pressure);

				// reverse the current linear calibration
				final double value = (disolvedOxygenCorrectedForTemp - calibration.getCoreCoefficients()[0])
						/ calibration.getCoreCoefficients()[1];

				final double value2 = newCoeffs[0] + newCoeffs[1] * value;

				// Redo pressure correction as above
				final double result = value2 * (1f + calibration.getCorrectionCoefficients()[4] * pressure);
				calibrationData[n].setCalibrationResidual(result - calibrationData[n].getReferenceValue());
			}
		}
	}

	/**
	 * Averages the nstat samples that end at sampleIndex and go backwards. It returns null rather
	 * than a partial result if the window runs past sample 0 or meets a null or NaN value.
	 * Example: nstat 100 at index 50 fails once the index reaches -1.
	 */
	protected Statistics computeStatistics(final IRuskinChannel channel, final int sampleIndex)
	{
		if (sampleIndex < 0)
		{
			return null;
		}

		final List<Double> selection = new ArrayList<Double>();
		for (int j = 0; j < nstat; j++)
		{
			final int idx = sampleIndex - j; // calculate the starting sample
			if (idx < 0)
			{
				return null;
			}
			final Double value = (Double) channel.getY(idx);
			if (value == null || value.equals(Double.NaN))
			{
				return null;
			}
			selection.add(value);
		}
		return StandardDeviation.calculateStatistics(selection);
	}

	/**
	 * Builds the tab body: the channel row, the statistics and order row, the current
	 * coefficients, the point table, the feedback label, then the new coefficients with the copy
	 * button. With no supported channel it shows only a message.
	 */
	private void fillMainSection()
	{
		// Main section
		final Composite main = new Composite(tabComp, SWT.NULL);
		final GridData mainGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		final GridLayout mainGL = new GridLayout();
		mainGL.numColumns = 1;
		main.setLayoutData(mainGD);
		main.setLayout(mainGL);

		// Widths must be measured before setupCalibrationTableColumns uses them.
		setupSizing();
		final List<String> supportedChannels = getSupportedChannels();
		if (supportedChannels.size() > 0)
		{

			final Composite caltabTopComp = new Composite(main, SWT.NULL);
			final GridData caltabTopgd = new GridData(SWT.FILL, SWT.FILL, false, false);
			final GridLayout caltabTopCompGL = new GridLayout(3, false);
			caltabTopCompGL.verticalSpacing = 0;
			caltabTopCompGL.marginHeight = 0;
			caltabTopComp.setLayout(caltabTopCompGL);
			caltabTopComp.setLayoutData(caltabTopgd);

			// Entries follow measured-channel order and can repeat names, which is why the
			// listeners count same-named entries.
			channelCombo = new Combo(caltabTopComp, SWT.READ_ONLY | SWT.DROP_DOWN);
			final GridData channelsGD = new GridData();
			channelsGD.verticalIndent = 0;
			channelsGD.grabExcessVerticalSpace = false;
			channelCombo.setLayoutData(channelsGD);
			// populate list with logger supported sensor channels

			for (int i = 0; i < supportedChannels.size(); i++)
			{
				channelCombo.add(supportedChannels.get(i));
			}
			channelCombo.addSelectionListener(channelSelectionAdapter);

			toggleRawChannel = new Button(caltabTopComp, SWT.CHECK);
			toggleRawChannel.setText(RAW_CHANNEL_TOGGLE_BUTTON_LABEL);
			toggleRawChannel.setSelection(showRawChannels);

			toggleRawChannel.addSelectionListener(rawChannelToggleSelectionAdapter);
			final GridData toggleRawChannelGD = new GridData();
			toggleRawChannel.setLayoutData(toggleRawChannelGD);

			singlePointCalibration = new Button(caltabTopComp, SWT.CHECK);
			singlePointCalibration.setText(ONE_POINT_CALIBRATION_BUTTON_LABEL);

			singlePointCalibration.addSelectionListener(onePointCalibrationListener);
			// On first build the first combo entry is chosen and matched to the first measured
			// channel with that name, ignoring case. A rebuild keeps the earlier choice instead.
			if (channelIndx == null)
			{
				channelCombo.setText(channelCombo.getItem(0));
				for (int i = 0; i < dataset.getMeasuredChannelCount(); i++)
				{
					if (dataset.getMeasuredChannel(i).getName().equalsIgnoreCase(channelCombo.getText()))
					{
						channelIndx = i;
						if (dataset.getMeasuredChannel(channelIndx).isTemperatureChannel())
						{
							isTempChannel = true;
						}
						else
						{
							isTempChannel = false;
						}

						singlePointCalibration.setEnabled(isOnePointCalibrationPermitted(dataset
								.getMeasuredChannel(i)));

						if (dataset.getMeasuredChannel(i).isRinkoOxygenSaturationChannel())
						{
							toggleRawChannel.setSelection(false);
							toggleRawChannel.setEnabled(false);
							if (showRawChannels)
							{
								toggleRawChannels();
							}
						}
						else
						{
							// Outside Rinko channels, the raw toggle starts checked only when the
							// channel's type key is the pressure key.
							toggleRawChannel.setSelection(dataset.getMeasuredChannel(i).getTypeKey()
									.equals(L2ChannelKeyEnum.PRESSURE.getKey()));
						}
						break;
					}
				}

				// reset all calibration points
				for (int j = 0; j < calPoints; j++)
				{
					// No row is enabled after a first build; the check-restore step further down
					// enables row 0.
					calibrationData[j].setEnabled(false);
				}
				calPointsList.clear();
			}
			else
			{
				// Rebuild path: channelIndx survived, so the combo shows that channel's name
				// again.
				if (dataset.getMeasuredChannel(channelIndx).isTemperatureChannel())
				{
					isTempChannel = true;
				}
				else
				{
					isTempChannel = false;
				}
				channelCombo.setText(dataset.getMeasuredChannel(channelIndx).getName());

				singlePointCalibration.setEnabled(isOnePointCalibrationPermitted(dataset
						.getMeasuredChannel(channelIndx)));
			}

			final Composite caltabStatsComp = new Composite(main, SWT.NULL);
			final GridData caltabstatsgd = new GridData(SWT.FILL, SWT.FILL, false, false);
			final GridLayout caltabStatsCompGL = new GridLayout(4, false);
			caltabStatsCompGL.verticalSpacing = 0;
			caltabStatsCompGL.marginHeight = 0;
			caltabStatsComp.setLayout(caltabStatsCompGL);
			caltabStatsComp.setLayoutData(caltabstatsgd);

			nstatLabel = new Label(caltabStatsComp, SWT.NULL);
			nstatLabel.setText(NSTAT_LABEL);
			nstatLabel.setEnabled(true);

			nstatSpinner = new Spinner(caltabStatsComp, SWT.BORDER);
			nstatSpinner.setToolTipText(NSTAT_TOOLTIP);
			// The spinner limits nstat to 2..1000; the starting value comes from the field so a
			// rebuild keeps it.
			nstatSpinner.setMinimum(2);
			nstatSpinner.setMaximum(1000);

			nstatSpinner.setSelection(nstat);
			nstatSpinner.setEnabled(true);
			nstatSpinner.addListener(SWT.Selection, calibrationSizeSelectionListener);

			calibrationOrderCombo = new Combo(caltabStatsComp, SWT.READ_ONLY | SWT.DROP_DOWN);
			// Linear is always offered, while quadratic and cubic appear only in developer mode.
			// Item index plus one gives the order.
			calibrationOrderCombo.add("linear");

			if (RuntimeOptions.isDeveloper())
			{
				calibrationOrderCombo.add("quadratic");
				calibrationOrderCombo.add("cubic");
			}
			// An order of 0 marks the first build and becomes linear; otherwise the earlier choice
			// is shown again.
			if (calibrationOrder == 0)
			{
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(0));
				calibrationOrder = 1;
			}
			else
			{
				calibrationOrderCombo.setText(calibrationOrderCombo.getItem(calibrationOrder - 1));
			}

			calibrationOrderCombo.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					// Changing the order refits straight away with the current points.
					calibrationOrder = calibrationOrderCombo.getSelectionIndex() + 1;

					calculateCoefficients();
					calibrationTableViewer.refresh();
					setUserFeedback();
				}
			});

			currentCalComp = new Group(main, SWT.NULL);
			final GridData currentCalCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
			final GridLayout currentCalGL = new GridLayout(4, false);
			currentCalGL.horizontalSpacing = 1;
			currentCalGL.marginLeft = 0;
			currentCalGL.marginRight = 0;
			currentCalGL.marginHeight = 1;
			currentCalComp.setLayout(currentCalGL);
			currentCalComp.setLayoutData(currentCalCompGD);
			currentCalComp.setText(CURRENT_CAL_LABEL);

			// A channel without a calibration gets no current-coefficient boxes, and so no
			// new-coefficient boxes either.
			final L2RuskinChannel chan = (L2RuskinChannel) dataset.getMeasuredChannel(channelIndx);
			final double coeffs[] = chan.getCalibration() == null ? new double[0] : chan.getCalibration()
					.getCoreCoefficients();
			currentCals = new Text[coeffs.length];
			currentCalsGD = new GridData[coeffs.length];
			for (int j = 0; j < coeffs.length; j++)
			{
				currentCals[j] = new Text(currentCalComp, SWT.BORDER);
				currentCalsGD[j] = new GridData();
				currentCals[j].setLayoutData(currentCalsGD[j]);
				currentCals[j].setEditable(false);
				currentCals[j].setEnabled(true);
				currentCals[j].setToolTipText(CURRENT_CAL_COEFS_TOOL_TIP);

				currentCals[j].setText(getCoefficentEngineeringFormat((coeffs[j])));
			}

			calibrationTable = new Table(main, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL
					| SWT.CHECK);

			final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
			calibrationTable.setLayoutData(tablegd);

			// A checkbox click enables or disables its row; unchecking also clears the row's
			// sample index to -1. The point list, fit, plot markers and statistics event are then
			// refreshed.
			calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
				if (event.detail == SWT.CHECK)
				{
					final TableItem tableItem = (TableItem) event.item; // the table item in focus
					final CalibrationData data = (CalibrationData) tableItem.getData();
					data.setEnabled(tableItem.getChecked());

					if (!data.isEnabled())
					{
						data.setSampleIndex(-1);
					}

					calibrationTable.setSelection(tableItem);

					// In one-point mode rows 1 and up are unchecked and grayed again after any
					// click, and row 0 stays selected.
					if (isSinglePointCalibration)
					{
						for (int i = 1; i < calibrationTable.getItemCount(); i++)
						{
							calibrationTable.getItem(i).setChecked(false);
							calibrationTable.getItem(i).setGrayed(true);
							calibrationTable.getItem(i).setBackground(GRAY);
						}
						calibrationTable.setSelection(0);
						calibrationTableViewer.refresh();
					}

					calPointsList.clear();
					for (final CalibrationData calData : calibrationData)
					{
						if (calData.isEnabled())
						{
							calPointsList.add(calData.getSampleIndex());
						}
					}
					calculateCoefficients();
					dataset.getPlotView().setCalibrationPoints(
							calPointsList.toArray(new Integer[calPointsList.size()]));

					new EventManager()
							.post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALSTATSCHANGE, nstat));
					calibrationTableViewer.refresh();
					setUserFeedback();
				}
				// Highlight a matching point when selected in table
				if (calibrationTable.getSelectionIndex() >= 0
						&& calibrationData[calibrationTable.getSelectionIndex()].isEnabled())
				{
					// Selecting an enabled row makes it the target of the next chart click, and
					// the cursor moves to its sample. Example: stored index 1200 with first sample
					// index 1000 puts the cursor at 200.
					selectedPoint = calibrationData[calibrationTable.getSelectionIndex()];
					final int data = calibrationData[calibrationTable.getSelectionIndex()].getSampleIndex();
					if (data > -1)
					{
						new EventManager().post(new EditorUpdateEvent(this, dataset,
								UpdateRequest.CURSOR, data - dataset.getFirstSampleIndex()));
					}
				}
			});

			calibrationTableViewer = new TableViewer(calibrationTable);

			final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
			gd.minimumHeight = 150;
			calibrationTableViewer.getTable().setLayoutData(gd);

			setupCalibrationTableColumns();

			// One provider object serves as both content and label provider for the eight rows.
			final CalibrationPointProvider calibrationPointProvider = new CalibrationPointProvider();
			calibrationTableViewer.setContentProvider(calibrationPointProvider);
			calibrationTableViewer.setLabelProvider(calibrationPointProvider);

			// Provide the input to the ContentProvider
			calibrationTableViewer.setInput(calibrationData);
			attachCellEditors(calibrationTableViewer, calibrationTable); // pass viewer and parent

			// Checks are restored from rows enabled before a rebuild; if none is enabled, row 0 is
			// enabled and selected.
			final TableItem[] itemArray = calibrationTable.getItems();
			Boolean existingPoint = false;
			for (int i = 0; i < itemArray.length; i++)
			{
				final TableItem item = itemArray[i];
				if (calibrationData[i].isEnabled())
				{
					item.setChecked(true);
					existingPoint = true;
				}
			}
			if (!existingPoint)
			{
				final TableItem item = itemArray[0];
				final CalibrationData data = (CalibrationData) item.getData();

				calibrationTable.setSelection(0);
				item.setChecked(true);
				data.setEnabled(true);
				selectedPoint = data;
			}

			// The fixed width hint keeps longer guidance messages from resizing the layout.
			userFeedback = new Label(main, SWT.NULL);
			final GridData feedbackGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			feedbackGD.widthHint = 350;
			userFeedback.setLayoutData(feedbackGD);

			newCalsComposite = new Composite(main, SWT.NULL);
			newCalsComposite.setLayout(new GridLayout(2, false));
			newCalsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

			newCalGroup = new Group(newCalsComposite, SWT.NULL);
			newCalGroup.setText(CALCULATEDCOEFICIENTS_TITLE);

			final GridData newCalCompGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
			final GridLayout newCalGL = new GridLayout(4, false);
			newCalGL.horizontalSpacing = 1;
			newCalGL.marginLeft = 0;
			newCalGL.marginRight = 0;
			newCalGL.verticalSpacing = 0;
			newCalGL.marginHeight = 1;
			newCalGroup.setLayout(newCalGL);
			newCalGroup.setLayoutData(newCalCompGD);
			// currentCals must exist before this line, since the new boxes take its length.
			newCals = new Text[currentCals.length];

			newCalsGD = new GridData[newCals.length];
			for (int j = 0; j < newCals.length; j++)
			{
				newCals[j] = new Text(newCalGroup, SWT.BORDER);
				newCalsGD[j] = new GridData();
				newCals[j].setLayoutData(newCalsGD[j]);
				newCals[j].setText(EMPTY_PLACE_HOLDER);
				newCals[j].setEditable(false);
				newCals[j].setEnabled(true);
				newCals[j].setToolTipText("Newly calculated calibration coefficients");
			}

			copy = new Button(newCalsComposite, SWT.PUSH);
			final GridData copyGD = new GridData();
			copy.setLayoutData(copyGD);
			copy.setText(COPY_BUTTON);
			copy.setEnabled(false);
			copy.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent e)
				{
					// Coefficients are tab-separated and null slots stay empty. Example: [1.5,
					// null, 2.0] copies as 1.5, an empty field, then 2.0, with tabs between them.
					final StringBuilder copyString = new StringBuilder();
					for (int i = 0; i < newCoeffs.length; i++)
					{
						if (newCoeffs[i] != null)
						{
							copyString.append(newCoeffs[i]);
						}

						if (i < newCoeffs.length - 1)
						{
							copyString.append("\t");
						}
					}
					final TextTransfer textTransfer = TextTransfer.getInstance();
					calibrationCoeffsClipboard.setContents(new Object[] { copyString.toString() },
							new Transfer[] { textTransfer });
				}
			});
			copy.setToolTipText("Copy new calibration coefficients to clipboard");
			main.layout();
			tabComp.layout(true);
			newCalGroup.layout(true);

			// The clipboard is only created if it does not already exist, so rebuilding the tab
			// reuses it.
			if (calibrationCoeffsClipboard == null)
			{
				calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
			}

			setUserFeedback();
		}
		else
		{
			// With no supported channel only a message label is built, so the other widget fields
			// stay null.
			hasSupportedSensors = false;
			final Label statusMessage = new Label(tabComp, SWT.BORDER | SWT.WRAP);
			final GridData statusGD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			statusGD.minimumWidth = 100;
			statusGD.minimumHeight = 40;
			statusGD.widthHint = 100;
			statusGD.heightHint = 40;
			statusMessage.setLayoutData(statusGD);
			statusMessage.setText(Messages.L2CalibrationTab_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION);
		}
	}

	/**
	 * Builds the tab item named Calibration in the folder and fills it; the tab's handlers expect
	 * this to have run first.
	 */
	public void fillTab()
	{
		tabComp = RBRComposite.getColumned(folder, 2);
		tab = RBRTabItem.get(folder, "Calibration", tabComp);

		fillMainSection();

	}

	/**
	 * Collects, in measured-channel order, the names of the channels the user may calibrate. Each
	 * match sets hasSupportedSensors to true; nothing here sets it back to false.
	 */
	private List<String> getSupportedChannels()
	{
		final List<String> supportedChannels = new ArrayList<String>();

		final int channelCount = dataset.getMeasuredChannelCount();

		for (int i = 0; i < channelCount; i++)
		{
			if (!RuntimeOptions.isFactory()) // users may only calibrate the channel types listed below
			{
				if (dataset.getMeasuredChannel(i).isVoltageChannel()
						|| dataset.getMeasuredChannel(i).isTurbidityChannel()
						|| dataset.getMeasuredChannel(i).ispHChannel()
						|| dataset.getMeasuredChannel(i).isOxyguardOxygenSaturationChannel()
						|| dataset.getMeasuredChannel(i).isRinkoOxygenSaturationChannel()
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT.getKey())
						|| dataset.getMeasuredChannel(i).getTypeKey()
								.equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_SERIAL.getKey())
						|| dataset.getMeasuredChannel(i).isFluorometerChannel()
						|| dataset.getMeasuredChannel(i).isTransmittanceChannel())
				{
					supportedChannels.add(dataset.getMeasuredChannel(i).getName());
					hasSupportedSensors = true;
				}
			}
			else
			// factory mode: every measured channel can be calibrated
			{
				supportedChannels.add(dataset.getMeasuredChannel(i).getName());
				hasSupportedSensors = true;
			}
		}
		return supportedChannels;
	}

	/**
	 * Delegates to L2CalibrationUtil with the application locale, so the table and coefficient
	 * boxes format numbers the same way.
	 */
	public String getCoefficentEngineeringFormat(final double coefficient)
	{
		return L2CalibrationUtil.formatForTableEntry(coefficient, RuskinApplicationManager.getLocale());
	}

	/**
	 * Every slot gets its own row object; the table, fitter and listeners all share these
	 * instances.
	 */
	private void initializeCalibrationData()
	{
		calibrationData = new CalibrationData[calPoints];
		for (int i = 0; i < calibrationData.length; i++)
		{
			calibrationData[i] = new CalibrationData();
		}
	}

	/**
	 * Only chart sample selections and reloads concern this tab.
	 */
	private boolean isIntrestedRequest(final UpdateRequest request)
	{
		return request.equals(UpdateRequest.CHART_SAMPLE_SELECTION) || request.equals(UpdateRequest.RELOAD);
	}

	/**
	 * One-point calibration is allowed only for Oxyguard oxygen saturation, turbidity and
	 * fluorometer channels.
	 */
	private boolean isOnePointCalibrationPermitted(final IRuskinChannel channel)
	{
		if (channel.isOxyguardOxygenSaturationChannel() || channel.isTurbidityChannel()
				|| channel.isFluorometerChannel())
		{
			return true;
		}
		return false;
	}

	/**
	 * Handles editor requests forwarded to this tab, and ignores them unless the Calibration tab
	 * is currently selected.
	 */
	public void performRequest(final UpdateRequest request, final Object data)
	{
		if (!isIntrestedRequest(request))
		{
			return;
		}

		final TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];

		if (!tabitem.equals(tab))
		{
			return;
		}

		if (request.equals(UpdateRequest.CHART_SAMPLE_SELECTION))
		{
			// Index-based datasets send a relative sample index directly; time-based ones send a
			// Sample, whose timestamp is looked up in the raw channel.
			if (dataset.isIndexBased() && data instanceof Integer)
			{
				updateCalbrationPoints((Integer) data);
			}
			else if (data instanceof Sample)
			{
				final int sampleIndex = dataset.getRawChannel(channelIndx).indexOfTimestamp(
						((Sample) data).getTimestamp());
				// A lookup that lands on the selected point's own stored sample is ignored.
				// Example: first sample index 1000 and lookup 200 give 1200; if that is already
				// stored, nothing is recomputed.
				if (sampleIndex >= 0
						&& (selectedPoint == null || sampleIndex + dataset.getFirstSampleIndex() != selectedPoint
								.getSampleIndex()))
				{
					updateCalbrationPoints(sampleIndex);
				}
			}
		}
		if (request.equals(UpdateRequest.RELOAD))
		{
			// reset all calibration points
			calPointsList.clear();
			// A reload unchecks and disables all rows and then makes row 0 the active point again.
			final TableItem[] itemArray = calibrationTable.getItems();
			for (int i = 0; i < calPoints; i++)
			{
				final TableItem item = itemArray[i];
				item.setChecked(false);
				calibrationData[i].setEnabled(false);
				calibrationTableViewer.refresh();
			}
			itemArray[0].setChecked(true);
			calibrationData[0].setEnabled(true);
			selectedPoint = calibrationData[0];
			calibrationTable.select(0);
			// The list was just cleared, so an empty array goes to the plot and removes every
			// marker.
			final Integer points[] = new Integer[calPointsList.size()];
			for (int j = 0; j < points.length; j++)
			{
				points[j] = calPointsList.get(j);
			}
			dataset.getPlotView().setCalibrationPoints(points);

			calibrationTableViewer.refresh();
			setUserFeedback();

		}
	}

	/**
	 * Lays out four right-aligned columns: average, standard deviation, reference and residual.
	 * The residual column reuses the standard deviation width.
	 */
	private void setupCalibrationTableColumns()
	{
		// Existing columns are disposed first so a repeat call does not stack extra columns.
		for (final TableColumn column : calibrationTable.getColumns())
		{
			column.dispose();
		}

		// Use Avg, Std, Real Avg, Residual
		final TableColumn avgColumn = new TableColumn(calibrationTable, SWT.RIGHT);
		avgColumn.setText(AVG_COLUMN);
		avgColumn.setWidth(widestAVGCell);

		final TableColumn stdColumn = new TableColumn(calibrationTable, SWT.RIGHT);

		stdColumn.setText(STD_COLUMN);
		stdColumn.setWidth(widestSTDCell);

		final TableColumn realColumn = new TableColumn(calibrationTable, SWT.RIGHT);

		realColumn.setText(REAL_AVG_COLUMN);
		realColumn.setWidth(widestValueCell);

		final TableColumn residualColumn = new TableColumn(calibrationTable, SWT.RIGHT);

		residualColumn.setText(RESIDUAL_COLUMN);
		residualColumn.setWidth(widestSTDCell);

		calibrationTable.setHeaderVisible(true);
		calibrationTable.setLinesVisible(true);

	}

	/**
	 * Measures the pixel width of sample value strings with a temporary label and adds padding;
	 * the label is disposed afterwards.
	 */
	private void setupSizing()
	{
		final Label sizingLabel = new Label(tabComp, SWT.NULL);
		sizingLabel.setText("-99999.9999999");
		Point widestCell = sizingLabel.computeSize(-1, -1);
		widestValueCell = widestCell.x + 10;
		widestAVGCell = widestCell.x + 20;

		sizingLabel.setText("-0.9999999");
		widestCell = sizingLabel.computeSize(-1, -1);
		widestSTDCell = widestCell.x + 10;

		sizingLabel.dispose();
	}

	/**
	 * Picks the guidance text for the current stage and returns it, so calculateCoefficients can
	 * also use it as a tooltip.
	 */
	protected String setUserFeedback()
	{
		if (singlePointCalibration.getSelection())
		{
			// if empty show inital value
			if (newCals[0].getText().equals(EMPTY_PLACE_HOLDER)
					|| calibrationData[0].getReferenceValue() == null)
			{
				userFeedback.setText(Messages.L2CalibrationTab_CALIBRATION_DROPDOWN_HELP);
			}
			else
			{
				userFeedback.setText(Messages.L2CalibrationTab_NEW_CALIBRATION_COMPUTED);
			}
		}
		else if (calPointsList == null || calPointsList.size() < calibrationOrder + 1)
		// first stage is selecting sitable calibration points
		{
			// Multi-point mode needs order + 1 points. Example: linear with one point shows the
			// message for 2 points and the name "linear".
			final int tempcalOrder = calibrationOrder + 1;

			userFeedback.setText(String.format(Locale.ENGLISH,
					Messages.L2CalibrationTab_MIN_SAMPLES_FOR_CALIBRATION, tempcalOrder, calibrationOrderCombo
							.getItem(calibrationOrder - 1)));
		}
		else
		{
			// With enough points but a blank first box, reference values are still needed before a
			// fit can show.
			if (newCals[0].getText().equals(EMPTY_PLACE_HOLDER)) // first real values need to be entered
			{
				userFeedback.setText(Messages.L2CalibrationTab_FILL_REAL_VALUES);
			}
			else
			{
				userFeedback.setText(Messages.L2CalibrationTab_NEW_CALIBRATION_COMPUTED);
			}
		}
		return userFeedback.getText();
	}

	/**
	 * Applies the raw-value toggle to every row, posts it to the editor and then re-sends the
	 * calibration state for the selected channel.
	 */
	private void toggleRawChannels()
	{
		// Called before fillMainSection has built the button, for example from the folder
		// listener, it does nothing.
		if (toggleRawChannel == null)
		{
			return;
		}

		showRawChannels = toggleRawChannel.getSelection();

		for (final CalibrationData data : calibrationData)
		{
			data.setDisplayRawValues(showRawChannels);
		}

		new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.RAWCHANNELDISPLAY,
				showRawChannels));

		final Integer selected = channelCombo.getSelectionIndex();
		final String selectedChannelName = channelCombo.getItem(selected);

		Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
		Boolean containsDuplicateOfSelectedChannel = false;

		for (int i = 0; i < channelCombo.getItemCount(); i++)
		{
			if (i < selected && channelCombo.getItem(i).equals(selectedChannelName))
			{
				numberOfChannelsOfSameTypeBeforeSelectedChannel += 1;
				containsDuplicateOfSelectedChannel = true;
			}
			else if (channelCombo.getItem(i).equals(selectedChannelName) && i > selected)
			{
				containsDuplicateOfSelectedChannel = true;
			}
		}

		// Same payload layout as the channel listener; index 3 stays null.
		final Object data[] = new Object[7];
		data[0] = true;
		data[1] = true;
		data[2] = nstat;
		data[4] = selectedChannelName;
		data[5] = containsDuplicateOfSelectedChannel;
		data[6] = numberOfChannelsOfSameTypeBeforeSelectedChannel;
		final Object updatedData[] = data;

		new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, updatedData));
		// The viewer may not exist yet, so it is checked for null before refreshing.
		if (calibrationTableViewer != null)
		{
			calibrationTableViewer.refresh();
		}
		folder.layout();
	}

	/**
	 * Takes a sample index relative to the dataset's first sample and fills the selected row with
	 * averages over the nstat window ending there. It does nothing for a negative index, a
	 * disabled row, or an incomplete window in either the raw or the calibrated channel.
	 */
	public void updateCalbrationPoints(final int sampleIndex)
	{
		if (sampleIndex < 0)
		{
			return;
		}
		if (selectedPoint != null && selectedPoint.isEnabled())
		{
			final Statistics rawStatistics = computeStatistics(dataset.getRawChannel(channelIndx), sampleIndex);
			final Statistics calibratedStatistics = computeStatistics(dataset.getMeasuredChannel(channelIndx),
					sampleIndex);
			if (rawStatistics == null || calibratedStatistics == null)
			{
				return;
			}

			// If Rinko channel then setup Pressure value
			if (dataset.getMeasuredChannel(channelIndx).isRinkoOxygenSaturationChannel())
			{
				updatePressureValue(sampleIndex);
			}

			// The row stores the absolute index; the cursor events elsewhere subtract the first
			// sample index again.
			selectedPoint.setSampleIndex(sampleIndex + dataset.getFirstSampleIndex());
			selectedPoint.setAverageRawValue(rawStatistics.getMean());
			selectedPoint.setStandardDeviationRawValue(rawStatistics.getStandardDeviation());
			selectedPoint.setAverageCalibratedValue(calibratedStatistics.getMean());
			selectedPoint.setStandardDeviationCalibratedValue(calibratedStatistics.getStandardDeviation());

			// Calibration point change detected
			calPointsList.clear();
			// Rebuilding the list from the enabled rows keeps the plot markers in table order.
			for (final CalibrationData calData : calibrationData)
			{
				if (calData.isEnabled())
				{
					calPointsList.add(calData.getSampleIndex());
				}
			}

			dataset.getPlotView().setCalibrationPoints(calPointsList.toArray(new Integer[calPointsList.size()]));
			// as this is called from the chart we need to run on swt thread
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				calibrationTableViewer.refresh();
				calculateCoefficients();
			});
		}
	}

	/**
	 * Stores the new window size, then posts a cursor event for each enabled row by briefly making
	 * it the selected point. The user's selected row is restored at the end and posted last.
	 */
	private void updateNstat()
	{
		nstat = nstatSpinner.getSelection();
		new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CALSTATSCHANGE, nstat));
		final CalibrationData oldSelection = selectedPoint;
		// iterate through each calibration point to re calculate statistics
		for (final CalibrationData data : calibrationData)
		{
			if (data.isEnabled())
			{
				selectedPoint = data;
				new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR,
						selectedPoint.getSampleIndex() - dataset.getFirstSampleIndex()));
			}
		}
		selectedPoint = oldSelection;
		if (selectedPoint.isEnabled())
		{
			new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR,
					selectedPoint.getSampleIndex() - dataset.getFirstSampleIndex()));
		}
	}

	/**
	 * Averages the pressure channel over the same window and stores it on the selected row for
	 * calculateRinkoResiduals. The channel is found from the measured channel's pressure order
	 * minus one, used as an index into dataset.getChannel.
	 */
	private void updatePressureValue(final int sampleIndex)
	{

		L2RuskinChannel pressureChannel = null;

		pressureChannel = dataset.getChannel(((L2RuskinChannel) dataset
				.getMeasuredChannel(channelIndx)).getPressureOrder() - 1);

		final Statistics statistics = computeStatistics(pressureChannel, sampleIndex);

		selectedPoint.setAveragePressureValue(statistics.getMean());

	}
}
