/*
 * Builds and refreshes a "Bursts" tab that plots one burst of the selected channel as a line
 * chart, next to a two-column panel of burst statistics. The constructor fixes the starting
 * channel. fillTab() then creates the stats panel, then the chart area, then loads the active
 * burst. The channel index held by the ChannelSelection and the dataset's active burst index are
 * the shared state every refresh reads. fillTab() must run before either updateBurst() variant,
 * because those reuse the composites it creates.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChartFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.Locale;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class L2BurstTab
{
	private final TabFolder folder;
	private final ChannelSelection selection;
	protected RSKDataset dataset;
	private Composite burstStatsComposite;
	private ChartComposite burstGraphComposite;
	private Label numOfRawSamplesLabel;
	private Label burstTimeLabel;
	private Label burstTime;
	private Label numOfRawSamples;
	private Label burstIntervalLabel;
	private Label burstInterval;
	private Label burstRateLabel;
	private Label burstRate;
	private Combo burstChannelSelection;
	private ChartPanel burstPanel;
	private XYSeries burstSeries;
	private RuskinChart chart;

	private final ColorRegistry colorRegistry = new ColorRegistry();

	private final ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();

	/**
	 * In WAVE mode the channel index advances past each measured channel until the first pressure
	 * channel. For example, channels [temperature, conductivity, pressure] leave index 2. With no
	 * pressure channel, the index ends at the measured channel count.
	 */
	L2BurstTab(ChannelSelection selection, RSKDataset dataset, TabFolder folder)
	{
		this.folder = folder;
		this.selection = selection;
		this.dataset = dataset;

		if (dataset.getSamplingMode().equals(SamplingMode.WAVE))
		{
			selection.setSelectedChannelIndex(0);
			for (IRuskinChannel channel : dataset.getMeasuredChannels())
			{
				if (channel.isPressureChannel()) break;
				selection.incrementSelectedChannelIndex();
			}
		}
	}

	/**
	 * Clamps the active burst index, loads that burst for the selected channel, builds the chart
	 * from it and embeds it in a bordered ChartComposite. If no burst comes back, createChart()
	 * returns early and chart keeps whatever it held before.
	 */
	private void createBurstPlotSection(Composite parent)
	{
		L2Burst burst = null;
		
		// Both branches keep the active index inside [0, number of burst events). With 5 events
		// and an index of 7 or -1, the index is reset to 0 before retrieval.
		switch (dataset.getDbType())
		{
			case LIVE:
				//Load the first burst by default
				if (dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size() || dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				
				burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
				break;
			default:
				//Load the first burst by default
				if (dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size() || dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				
				burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
				break;
		}

		createChart(burst);
		
		burstGraphComposite = new ChartComposite(parent, SWT.BORDER | SWT.EMBEDDED, chart, true);
		burstGraphComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// This FILL/FILL data replaces the data set just above, so the chart grows in both
		// directions.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		burstGraphComposite.setLayoutData(gd);
	}

	/**
	 * Lays out label/value pairs in two columns, with an optional channel drop-down spanning both
	 * columns. Only the time and sample-count values change per burst. Rate and interval come from
	 * the dataset and are set once here.
	 */
	private void createBurstStatsSection(Composite parent)
	{
		burstStatsComposite = new Composite(parent, SWT.BORDER);
		final GridLayout burstStatsCompositeGL = new GridLayout();
		burstStatsCompositeGL.numColumns = 2;
		burstStatsCompositeGL.makeColumnsEqualWidth = false;
		burstStatsComposite.setLayout(burstStatsCompositeGL);
		final GridData burstStatsCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		burstStatsComposite.setLayoutData(burstStatsCompositeGD);
		burstStatsComposite.setBackground(null);

		// The drop-down exists only outside WAVE mode, where the constructor has already pinned
		// the channel. In WAVE mode burstChannelSelection stays null and no listener is attached.
		if (!dataset.getSamplingMode().equals(SamplingMode.WAVE))
		{
			burstChannelSelection = new Combo(burstStatsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			final GridData burstChannelSelectionGD = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
			burstChannelSelection.setLayoutData(burstChannelSelectionGD);
			for (int i = 0; i < dataset.getMeasuredChannelCount(); i++)
			{
				burstChannelSelection.add(dataset.getMeasuredChannel(i).getName());
			}
			// Combo entries are added in measured-channel order, so the combo index equals the
			// channel index.
			burstChannelSelection.select(selection.getSelectedChannelIndex());
			burstChannelSelection.addSelectionListener(channelSelectionListener);
		}

		burstTimeLabel = new Label(burstStatsComposite, SWT.NONE);
		burstTimeLabel.setText("Time:");
		burstTime = new Label(burstStatsComposite, SWT.NONE);
		numOfRawSamplesLabel = new Label(burstStatsComposite, SWT.NONE);
		numOfRawSamplesLabel.setText("Samples:");
		numOfRawSamples = new Label(burstStatsComposite, SWT.NONE);

		// Display sample period label in Hz for short sample periods
		burstRateLabel = new Label(burstStatsComposite, SWT.NONE);
		burstRateLabel.setText("Rate:");
		burstRate = new Label(burstStatsComposite, SWT.NONE);

		// The sample period is treated as milliseconds. For example, 125 gives 1000/125 = 8, shown
		// as " 8 Hz" through "%2.0f". Periods of 1000 or more are shown as a duration instead.
		long sp = dataset.getSamplePeriod();
		if (sp < 1000)
		{
			Float rate = 1000.0F / sp;
			burstRate.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
		}
		else
		{
			burstRate.setText(TimeUtils.formatDuration(dataset.getSamplePeriod()));
		}

		burstIntervalLabel = new Label(burstStatsComposite, SWT.NONE);
		burstIntervalLabel.setText("Interval:");
		burstInterval = new Label(burstStatsComposite, SWT.NONE);
		burstInterval.setText(TimeUtils.formatDuration(dataset.getBurstingInterval()));
	}

	/**
	 * Replaces burstSeries, chart and burstPanel with new objects built from the given burst. The
	 * caller must then install chart into burstGraphComposite for the change to appear.
	 */
	private void createChart(L2Burst burst)
	{
		if (burst == null) return;

		this.burstSeries = burst.toXYSeries();
		XYDataset chartDataset = new XYSeriesCollection(burstSeries);
		this.chart = RuskinChartFactory.createXYLineChart("", "Time", burst.getChannel().getName(), chartDataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot plot = chart.getXYPlot();

		// Set the background colour
		plot.setBackgroundPaint(java.awt.Color.WHITE);

		// Set the horizontal and vertical axes gridline colours
		plot.setDomainGridlinePaint(java.awt.Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(java.awt.Color.LIGHT_GRAY);

		// The domain axis uses the dataset's normalized time zone, so tick labels follow the
		// dataset's clock rather than the machine's.
		DateAxis dateAxis = new DateAxis("Time", dataset.getNormalizedTimeZone(), Locale.getDefault());

		plot.setDomainAxis(dateAxis);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

		// Only display the lines, not the shapes
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, false);

		// Finds the position of the selected channel in the full channel list. That position picks
		// the line colour, so a channel keeps the same colour it has elsewhere.
		int i = 0;
		for (L2RuskinChannel channel : dataset.getChannels())
		{
			if (channel.equals(dataset.getChannel(selection.getSelectedChannelIndex()))) break;
			i++;

		}

		// Wraps around the preference colour keys. For example, with 10 keys, position 12 uses key
		// 2.
		final int index = i % RBRPreferences.getChannelKeys().length;

		String key = RBRPreferences.getChannelKeys()[index];
		org.eclipse.swt.graphics.Color color = colorRegistry.get(key);
		// The SWT colour is cached in the registry and re-registered if it is missing or has been
		// disposed. It is then copied as RGB into an AWT colour for JFreeChart.
		if (color == null || color.isDisposed())
		{
			colorRegistry.put(key, RBRPreferences.getColorForKey(key));
			color = colorRegistry.get(key);
		}
		java.awt.Color colour = new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
		renderer.setSeriesPaint(0, colour);

		chart.getXYPlot().setRenderer(renderer);

		burstPanel = new ChartPanel(chart, false);

		burstPanel.setPopupMenu(null);
		burstPanel.setMinimumDrawWidth(100);
		burstPanel.setMinimumDrawHeight(100);
		// Disable domain zoom
		burstPanel.setDomainZoomable(false);
		// Disable range zoom
		burstPanel.setRangeZoomable(false);

		NumberAxis axis = (NumberAxis) burstPanel.getChart().getXYPlot().getRangeAxis();
		// Seeds the range axis with the burst's measured minimum and maximum. Auto-range is told
		// not to include zero, so a burst near 10 is not squashed against an axis that starts at
		// 0.
		Range burstRange = new Range(burst.getMeasuredMinimum(), burst.getMeasuredMaximum());
		axis.setRange(burstRange);
		axis.setAutoRangeIncludesZero(false);
		axis.setAutoRange(true);

		axis.centerRange(burstRange.getCentralValue());
	}

	public void fillTab()
	{
		Composite tabComp = RBRComposite.getColumned(folder, 2);
		RBRTabItem.get(folder, "Bursts", tabComp);

		createBurstStatsSection(tabComp);
		createBurstPlotSection(tabComp);
		// Starts from the index the dataset already holds, so reopening the tab shows the last
		// viewed burst.
		updateBurst(dataset.getActiveBurstIndex().intValue());
	}

	/**
	 * After the burst is retrieved, the new chart replaces the old one and both the stats panel
	 * and its parent are re-laid out. Longer time or sample-count text therefore gets room.
	 */
	public void updateBurst(int index)
	{
		// The requested index is stored first and then checked, and retrieval below uses the
		// possibly reset active index.
		dataset.setActiveBurstIndex(index);
		
		L2Burst burst = null;
		
		switch (dataset.getDbType())
		{
			case LIVE:
				//Load the first burst by default
				if (dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size() || dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				
				burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
				break;
			default:
				//Load the first burst by default
				if (dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size() || dataset.getActiveBurstIndex() < 0)
				{
					dataset.setActiveBurstIndex(0);
				}
				
				burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
				break;
		}
		
		updateBurstDisplay(burst);

		burstGraphComposite.setChart(chart);
		burstGraphComposite.forceRedraw();

		burstStatsComposite.layout();
		burstStatsComposite.getParent().layout();
	}

	/**
	 * Shows a burst the caller already has. It neither changes nor clamps the dataset's active
	 * burst index.
	 */
	public void updateBurst(L2Burst burst)
	{
		updateBurstDisplay(burst);

		burstGraphComposite.setChart(chart);
		burstGraphComposite.forceRedraw();

		burstStatsComposite.layout();
		burstStatsComposite.getParent().layout();
	}
	
	/**
	 * A null burst returns early and leaves the chart and labels showing the previous burst.
	 */
	private void updateBurstDisplay(L2Burst burst)
	{
		if (burst == null) return;

		createChart(burst);

		// The time is shown with the dataset's UTC offset rather than the local zone.
		burstTime.setText(TimeUtils.formatInstantWithOffset(burst.getTime(), dataset.getParameters().getOffsetFromUTC()));
		numOfRawSamples.setText(burst.getNumberOfSamples().toString());
	}

	/**
	 * Reacts to the drop-down, which only exists outside WAVE mode.
	 */
	private class ChannelSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent ev)
		{
			// Stores the chosen channel and then reloads the current active burst for it. As a
			// result, switching channels keeps the same burst number.
			selection.setSelectedChannelIndex(burstChannelSelection.getSelectionIndex());
			updateBurst(dataset.getActiveBurstIndex().intValue());
		}
	}
}
