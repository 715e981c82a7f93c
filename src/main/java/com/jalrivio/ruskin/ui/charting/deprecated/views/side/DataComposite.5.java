package com.jalrivio.ruskin.ui.charting.deprecated.views.side;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.AbstractPlotView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataset;

@SuppressWarnings("javadoc")
public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

	private static final Logger LOG = Logger.getLogger(DataComposite.class);

	private Label sample;
	private Label time;
	private int nstat = 100;	//	Default averaging period to 100
	private int calnstat = nstat;

	private Table dataTable;
	private Table calibrationTable;
	private TableViewer //
		calibrationTableViewer, // for the calibration table
		pcalATMpressureCalibrationTableViewer; // for pCAL or ATM pressure calibration table
	private Table pcalATMpressureCalibrationTable;
	private final boolean live;
	private boolean statistics = false;
	private int widestValueCell;
	private int calibrationCoeffsSizing;
	private TableCursor tableCursor;
	private final String[] lastCopy;
	private TabFolder folder;
	private Combo channels;
	private Integer channelIndx = null;
	private final Text[] newCals = new Text[4];
	private Integer calPoints = 12;
	private Object[][] calibrationData = new Object[calPoints.intValue()][6];
	private final Object[][] pcalATMpressureCalibrationData = new Object[1][6];
	private Combo calibrationOrderCombo;
	private Integer calibrationOrder = 0;
	private boolean showRawChannels = false;
	private Button	toggleRawChannel;
	private Button  singlePointCalibration;
	private boolean isSinglePointCalibration =false;
	private List<Integer> calPointsList = new ArrayList<>();

	private TabItem //
		mainTab,
		calibrationTab;

	private final IDataset dataset;
	private final AbstractPlotView plot;
	private Label userFeedback;

	// Index of the last item of the most recently processed channel
	private Integer lastItemndx = 0;

	private class ColumnSelection extends SelectionAdapter {

		private final String columnHeader;
		private final int columnNumber;

		/**
		 * 
		 * @param header
		 * @param number
		 */
		public ColumnSelection(String header, int number) {
			this.columnHeader = header;
			this.columnNumber = number;
		}

		/**
		 * 
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			buttonCopyTable.setText(columnHeader);
			buttonCopyTable.setEnabled(true);
			dataTable.setSelection(0);
			tableCursor.setSelection(0, columnNumber);
			selctionForCopy = 3;
			columnSelectedNumber = columnNumber;
		}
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
			// This tells listeners the table lost focus once its columns have been rebuilt.
			notifyListeners(SWT.FocusOut, new Event());
	}

	/**
	 * Sets the user feedback text according to the calibration state
	 * @return the feedback text
	 */
	private String setUserFeedback() {
		if (singlePointCalibration.getSelection()) {
			// A new-value field holding only spaces counts as empty.
			if (!newCals[0].getText().equals("               ") && calibrationData[0][3] != null) { //$NON-NLS-1$
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			} else {
				userFeedback.setText(Messages.DataComposite_CALIBRATION_DROPDOWN_HELP);
			}
		} else if (calPointsList != null && calPointsList.size() >= calibrationOrder + 1) {
			if (newCals[0].getText().equals("               ")) { //$NON-NLS-1$
				userFeedback.setText(Messages.DataComposite_FILL_REAL_VALUES);
			} else {
				userFeedback.setText(Messages.DataComposite_NEW_CALIBRATION_COMPUTED);
			}
		} else {
			int tempcalOrder = calibrationOrder + 1;
			// The minimum number of samples is the order plus one. The combo lookup at
			// calibrationOrder - 1 needs an order of at least 1.
			userFeedback.setText(String.format(Locale.ENGLISH, Messages.DataComposite_MIN_SAMPLES_FOR_CALIBRATION,
					tempcalOrder, calibrationOrderCombo.getItem(calibrationOrder - 1)));
		}
		return userFeedback.getText();
	}

	/**
	 * Writes the values into column n of the data table
	 * @param vals
	 * @param n
	 */
	private void setValues(String[] vals, int n) {
		// The row count is taken from vals, so the table needs at least that many rows.
		for (int i = 0; i < vals.length; i++) {
			if (dataTable != null) {
				dataTable.getItem(i).setText(n, vals[i]);
			}
		}
	}

	@Override
	public void setWavesEnabled(boolean e) {
	}

	public void showDataComposite() {
		folder.setVisible(true);

		GridLayout folderLayout = new GridLayout();
		folder.setLayout(folderLayout);
		GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folderGD.exclude = false;
		folder.setLayoutData(folderGD);

		folder.layout(true);
		getParent().layout(true);

		if (folder.getItem(folder.getSelectionIndex()).getText().equals(Messages.DataComposite_CALIBRATION_TAB_TITLE)){
			fillCalibrationSection();
		}
	}

	private void toggleRawChannels() {
		chartPanel.setRawChannels(toggleRawChannel.getSelection());
		showRawChannels = toggleRawChannel.getSelection();

		int channelCount = dataset.getMeasuredChannelCount();

		Integer selected = channels.getSelectionIndex();
		String  	selectedChannelName = channels.getItem(selected);
		Integer 	numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
		boolean 	containsDuplicateOfSelectedChannel = false;

		// This counts how many earlier combo items share the selected name and records whether any
		// other item shares it. That count is later used to pick the matching measured channel by
		// position.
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

		int seriesSelectedCount = 0;
		for (int i = 0; i < channelCount; i++) {
			// When names repeat, the n-th measured channel with that name is shown alone, n being
			// the number of same-named items above the selection. Otherwise every channel of the
			// first match's type is shown.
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
				// Each filled calibration row is refreshed with the average and standard deviation
				// of the calnstat samples ending at its stored sample index, read from the newly
				// selected channel.
				double avg=0.0 ;
				double std=0.0;
				Integer sampleIndex = (Integer) calibrationData[m][0];
				if ( sampleIndex!=null) {
					IRuskinChannel channel ;
					if (chartPanel.isRawChannels()) {
						channel = dataset.getRawChannel(channelIndx.intValue());
					} else {
						channel = dataset.getMeasuredChannel(channelIndx.intValue());
					}
					// A window that would reach below index 0 stops the whole refill, so the rows
					// after it keep their old values and the single-point step below is skipped.
					if(sampleIndex < calnstat) return ;
					List<Double> selection = new ArrayList<>();
					// The window runs backwards from the stored index. With calnstat 100 and index
					// 250 it covers samples 151 to 250.
					for(int j=0; j < calnstat; ++j) {
						// One missing or NaN sample anywhere in the window stops the refill for
						// every row, and the values already written stay in place.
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
			if(isSinglePointCalibration) {
				MeasuredChannel chan = (MeasuredChannel) dataset.getMeasuredChannel(channelIndx);
				double [] coeffs = chan.getCalibration().getCoefficients();
				if (chartPanel.isRawChannels()) {
					// In single-point mode the second row is a fixed reference point. A real value
					// below 1 in row 0 puts it at 100, otherwise at 0. On raw channels that value
					// goes back through the current coefficients as (value - c0) / c1, so c1 must
					// not be zero.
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
		// Coefficients are recomputed even when the refill stopped early or threw, so they can
		// rest on partly updated rows.
		calculateCoefficients();
		if (calibrationTableViewer != null) {
			calibrationTableViewer.refresh();
		}
		folder.layout();
		// Selecting the main tab and then the calibration tab again brings the calibration tab
		// back to the front after the refill.
		folder.setSelection(mainTab);
		folder.setSelection(calibrationTab);
	}

	private int lastvalue =0;

	public void updateCalbrationPoints(int sampleIndex){
		lastvalue = sampleIndex;
		XYPlot xyplot = chartPanel.getChart().getXYPlot();
		// Return if there are no datasets
		if (xyplot.getDatasetCount() < 1) {
			return;
		}
		XYDataset dset = xyplot.getDataset(0);
		// The work runs later on the UI thread, because it writes to labels and tables.
		PlatformUI.getWorkbench().getDisplay().asyncExec(()->{
				if(sampleIndex >= 0){
					List<Interval> timeBreaks = dataset.getBreaks();
					// The break list comes straight from the dataset, so removing its first entry
					// may also change the dataset's own list.
					if(!timeBreaks.isEmpty()){
						/*
						 * A first break that starts at or before the logging start belongs
						 * to an earlier session and is not counted.
						 */
						if(dataset.getLoggingStart()>=timeBreaks.get(0).getStart()) {
							timeBreaks.remove(0);
						}
					}
					// The displayed sample number is the plot index minus the number of time
					// breaks that start at or before that sample's time. For example, index 120
					// with two earlier breaks is shown as 118.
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
						time.setText(TimeUtils.formatInstant("HH:mm:ss.SSS, dd-MMM-yyyy", (long)timevalue, true));
					}
					IRuskinChannel channel;
					if (chartPanel.isRawChannels()) {
						channel = dataset.getRawChannel(channelIndx);
					} else {
						channel = dataset.getMeasuredChannel(channelIndx);
					}

					// A missing value at the chosen sample leaves both tables unchanged and skips
					// the recalculation at the end, since the return leaves the whole task.
					Number value = channel.getY(sampleIndex);
					if (value == null) {
						return;
					}
					try {
						// Average and standard deviation of the last calnstat samples
						double avg=0.0 ;
						double std=0.0;

						// Fewer than calnstat samples before the chosen index means no statistics
						// can be formed, and the task ends without recalculating coefficients.
						if(sampleIndex < calnstat) {
							return ;
						}
						List<Double> selection = new ArrayList<>();
						// This start time is taken one sample before the averaged window, so the
						// reference interval covers calnstat + 1 samples.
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

						if (calibrationTable != null && !calibrationTable.isDisposed() &&
											calibrationTable.getSelectionCount()>0) {
							int rowIndex = calibrationTable.getSelectionIndex();
							TableItem tableRow = calibrationTable.getItem(rowIndex);

							// Only a row that is both highlighted and checked takes the new point.
							// Unchecked rows ignore clicks on the plot.
							if (tableRow.getChecked()) {
								// checked and highlighted
								calibrationData[rowIndex][0] = sampleIndex;
								calibrationData[rowIndex][1] = avg;
								calibrationData[rowIndex][2] = std;

								setReferenceData(avgStartTime,avgEndTime,calibrationData[rowIndex]);
								calibrationTableViewer.refresh();
								// Update the calibration points on the plot and status bar.
								TableItem[] data = calibrationTable.getItems();
								// The list of plotted calibration points is rebuilt from every row
								// that has a sample index, in table order, so emptied rows drop
								// out.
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


	public void updateLastChannelValues()  {
		if (plot.isMS310()) {
			Integer n = plot.getAveragingTime();
			if (n != null) {
				// On MS310 the averaging window is 6 samples per unit of averaging time, so 10
				// gives 60. With no averaging time nstat becomes -1, and the check below then
				// marks every channel as unable to be calculated.
				nstat = n * 6;
			} else {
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

			// The index of the last sample. The current value is shown only when the channel has
			// at least three samples.
			Integer ndx = channel.getItemCount()-1 ;
			lastItemndx = ndx;

			if (ndx > 1) {
				final Double val = (Double) channel.getY(ndx) ;
				int item = i;
				String valueText = String.format(Locale.ENGLISH, valueFormat, val);
				String cpstr = String.format(Locale.ENGLISH, "%.7f", val); //$NON-NLS-1$
				// The last value is written to the table later on the UI thread. The copy buffer
				// always keeps 7 decimals, whatever format is used for display.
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

			// Statistics need at least nstat samples before the last index. A null reading in the
			// window turns the whole channel's cells into "-".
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
					// For the averaged salinity and temperature channels on MS310, the latest
					// reading goes to the plot instead, and the average cell shows "-".
					if (channel.getTypeKey().equals(ChannelKeyEnum.SALINITY_AVERAGED.getKey())){
						plot.setSalinityValue((Double) channel.getY(lastItemndx));
						plot.setStandardDeviationOfSalinity(std);
						avgs[i] = "-"; //$NON-NLS-1$
					} else if (channel.getTypeKey().equals(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())){
						plot.setTemperatureValue((Double) channel.getY(lastItemndx));
						avgs[i] = "-"; //$NON-NLS-1$
					}else if(channel.getTypeKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())){
						// Measured channels 0 and 2 are treated as sample and standard
						// conductivity. Raw channels 0 and 2 are handled the same way in the loop
						// below.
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
			// z takes only the values 0 and 2.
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
		if(statistics) {
			// Live tables have an extra column, so the average and standard deviation move one
			// column to the right.
			if(live) {
				setValues(avgs,3);
				setValues(stds,4);
			} else {
				setValues(avgs,2);
				setValues(stds,3);
			}
		}
		getChartPanel().setNStat(nstat);
		// lastItemndx holds the last index of whichever channel was processed last, raw
		// conductivity on MS310. One is added to turn it into a count.
		getChartPanel().setLastvalue(lastItemndx +1);
		if(tableCursor != null) {
			tableCursor.update();
			tableCursor.redraw();
		}
	}
}
