/*
 * Shows the statistics and wave trace of the burst nearest in time to the sample under the cursor
 * or trace line of the main chart. The constructor registers with that chart panel, builds a
 * six-column grid of caption, value and unit labels, and embeds a JFreeChart line chart through an
 * SWT-AWT bridge. Cursor and key events reach displayChanged, which turns a pixel or the trace
 * line into a sample index. updateValuesAtSample then picks the burst and refreshes the labels and
 * wave series on the UI thread. lastvalue keeps the most recent position for calls that pass null.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChartFactory;
import com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils.DataSetUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.swt.SWTUtils;
import org.jfree.ui.RectangleEdge;

public class WaveBurstComposite extends AbstractSideComposite {

	/**
	 * Most recent pixel or sample index, reused when updateValuesAtMouse gets null; it starts at
	 * 0.
	 */
	private int lastvalue = 0;

	public WaveBurstComposite(Composite parent, int style, RuskinChartPanel _chartPanel, Integer _lastvalue) {
		super(parent, style);
		// Must come first: it stores chartPanel, which the domain range and the final update below
		// read, and it subscribes this composite to display and mouse events.
		setChartPanel(_chartPanel);
		GridLayout layout = new GridLayout(2, false);
		setLayout(layout);

		final Group waveGroup = new Group(this, SWT.NONE);
		final GridLayout waveGridLayout = new GridLayout(6, false);
		waveGridLayout.verticalSpacing = 3;
		waveGridLayout.horizontalSpacing = 1;
		waveGroup.setLayout(waveGridLayout);
		waveGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label l;

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_8);

		meandepth = new Label(waveGroup, SWT.RIGHT);
		meandepth.setText("-");
		meandepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("m");

		// Three empty labels fill out the six-column row after mean depth, so the next caption
		// starts a new row.
		new Label(waveGroup, SWT.NONE);
		new Label(waveGroup, SWT.NONE);
		new Label(waveGroup, SWT.NONE);

		// From here each row pairs a height cell with a period cell, each made of caption, value
		// and unit, which fills all six columns.
		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_0);

		sigheight = new Label(waveGroup, SWT.RIGHT);
		sigheight.setText("-");
		sigheight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("m");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_3);

		sigperiod = new Label(waveGroup, SWT.RIGHT);
		sigperiod.setText("-");
		sigperiod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("s");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_7);

		tenthheight = new Label(waveGroup, SWT.RIGHT);
		tenthheight.setText("-");
		tenthheight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("m");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_3);

		tenthperiod = new Label(waveGroup, SWT.RIGHT);
		tenthperiod.setText("-");
		tenthperiod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("s");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_9);

		maxheight = new Label(waveGroup, SWT.RIGHT);
		maxheight.setText("-");
		maxheight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("m");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_3);

		maxperiod = new Label(waveGroup, SWT.RIGHT);
		maxperiod.setText("-");
		maxperiod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("s");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_10);

		avgheight = new Label(waveGroup, SWT.RIGHT);
		avgheight.setText("-");
		avgheight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("m");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_3);

		avgperiod = new Label(waveGroup, SWT.RIGHT);
		avgperiod.setText("-");
		avgperiod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("s");

		l = new Label(waveGroup, SWT.NONE);
		l.setText(Messages.WaveBurstComposite_13);

		energy = new Label(waveGroup, SWT.RIGHT);
		energy.setText("-");
		energy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		l = new Label(waveGroup, SWT.NONE);
		l.setText("J/m2");

		// Fillers complete the energy row, which has only three cells.
		new Label(waveGroup, SWT.NONE);
		new Label(waveGroup, SWT.NONE);
		new Label(waveGroup, SWT.NONE);

		final Composite swtAwtComponent = new Composite(this, SWT.EMBEDDED);
		swtAwtComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The SWT_AWT frame hosts the Swing-based JFreeChart panel inside the SWT composite.
		final Frame frame = SWT_AWT.new_Frame(swtAwtComponent);
		final Panel awtPanel = new Panel(new java.awt.GridLayout(1, 1));
		frame.add(awtPanel);

		// Holds one burst's wave samples, with the sample number as x; updateValuesAtSample
		// refills it.
		waveSeries = new XYSeries("wave"); //$NON-NLS-1$

		final XYDataset dataset = new XYSeriesCollection(this.waveSeries);
		final RuskinChart chart = RuskinChartFactory.createXYLineChart("", //$NON-NLS-1$
				Messages.WaveBurstComposite_Samples, Messages.WaveBurstComposite_12, dataset, PlotOrientation.VERTICAL, false,
				false, false);

		// The amplitude axis does not force zero into view, and the x axis spans sample numbers 0
		// to the wave burst sample length minus 1.
		NumberAxis na = ((NumberAxis) chart.getXYPlot().getRangeAxis());
		na.setAutoRangeIncludesZero(false);
		chart.getXYPlot().getDomainAxis().setRange(0, this.chartPanel.getRuskinDataset().getWaveBurstSampleLength() - 1);
		final XYItemRenderer renderer = chart.getXYPlot().getRenderer();
		renderer.setPaint(Color.black);
		chart.getXYPlot().setBackgroundPaint(Color.white);
		chart.setBackgroundPaint(SWTUtils.toAwtColor(waveGroup.getBackground()));
		// Starts with no chart and is given the chart after it has been added to the AWT panel.
		this.burstPanel = new ChartPanel(null, false);
		this.burstPanel.setMinimumDrawWidth(100);
		this.burstPanel.setMinimumDrawHeight(100);
		awtPanel.add(this.burstPanel);
		this.burstPanel.setChart(chart);

		// Replaces the earlier layout data so the chart spans two columns and two rows and grows
		// both ways.
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		swtAwtComponent.setLayoutData(gd);

		// Fills the labels for the given start position before first display; null falls back to
		// lastvalue, which is 0.
		updateValuesAtMouse(_lastvalue);

	}

	@Override
	public void displayChanged(DisplayChangeEvent e) {

		// Events can arrive after disposal, when writing to the labels would fail.
		if (isDisposed()) {
			return;
		}

		switch (e.getType()) {
		case CURSOR:
			// For CURSOR, the value carried by the event type is a pixel (y in channel plot mode,
			// x otherwise).
			final Integer x = (Integer) e.getType().getValue();
			updateValuesAtMouse(x);
			break;
		case KEY:
			// For KEY, the trace line item of the source panel is already a sample index, so no
			// pixel conversion is needed.
			IScrollableObject sco = e.getSco();
			updateValuesAtSample(((RuskinChartPanel) sco).getVerticalTraceLineItem());
			break;
		default:
			break;
		}

	}

	private final ChartPanel burstPanel;
	private final XYSeries waveSeries;
	private final Label meandepth;
	private final Label maxheight;
	private final Label maxperiod;
	private final Label tenthheight;
	private final Label tenthperiod;
	private final Label avgheight;
	private final Label energy;
	private final Label sigheight;
	private final Label sigperiod;
	private final Label avgperiod;

	/**
	 * Depth mode has no effect on this panel.
	 */
	@Override
	public void setDepthMode(Boolean b) {
	}

	/**
	 * Updates the values for the sample nearest to the given pixel. A null pixel
	 * reuses the last value.
	 * 
	 * @param pixel
	 */
	@Override
	public void updateValuesAtMouse(Integer pixel) {

		int px;
		if (pixel == null) {
			px = lastvalue;
		} else {
			px = pixel;
			lastvalue = pixel;
		}

		// In channel plot mode the domain axis runs vertically, so the pixel is measured against
		// the left edge instead of the bottom.
		final RectangleEdge edge = this.getChartPanel().isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;

		final ValueAxis axis = this.getChartPanel().getChart().getXYPlot().getDomainAxis();
		final Rectangle2D area = SWTUtils.toAwtRectangle(getChartPanel().getScreenDataArea());
		// Converts the pixel to a domain value inside the panel's screen data area, then snaps it
		// to the nearest sample of the main plot.
		double sampleValue = axis.java2DToValue(px, area, edge);
		final int sampleindex = DataSetUtils.findNearestSampleValue(this.chartPanel.getChart().getXYPlot(), sampleValue);
		updateValuesAtSample(sampleindex);

	}

	public void updateValuesAtSample(Integer sampleIndex) {

		// A non-null index replaces lastvalue; a null index leaves it unchanged.
		Optional.ofNullable(sampleIndex).ifPresent(index -> {
			lastvalue = index;
		});

		XYPlot plot = this.chartPanel.getChart().getXYPlot();
		// With no dataset there is no sample time to match, and the labels keep their current
		// text.
		if (plot.getDatasetCount() < 1) {
			return;
		}

		// syncExec runs the update on the workbench UI thread and blocks until it is done, because
		// SWT labels may only be changed from that thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {

			XYDataset dset = plot.getDataset(0);

			Long sampleTime = null;
			Burst burst = null;
			if (sampleIndex != null) {
				// A negative index uses the time of the first item. Without an index, sampleTime
				// stays null and every field shows a dash.
				sampleTime = sampleIndex < 0 ? (Long) dset.getX(0, 0) : (Long) dset.getX(0, sampleIndex);
			}

			List<RuskinEvent> bstList = chartPanel.getRuskinDataset().getBstEvents();
			int minNdx = 0;
			long[] deltas = new long[bstList.size()];

			if (sampleTime != null) {
				// A linear scan for the burst event with the smallest absolute time difference.
				// The strict less-than keeps the earlier event on a tie. For example, events at
				// 100, 200 and 300 with sampleTime 240 give deltas 140, 40 and 60, so minNdx is 1.
				for (int ndx = 0; ndx < bstList.size(); ++ndx) {
					deltas[ndx] = Math.abs(bstList.get(ndx).getTime() - sampleTime);

					// is this one closer than the min?
					if (deltas[ndx] < deltas[minNdx]) {
						minNdx = ndx;
					}
				}

				// The event index is used directly on the burst list, so the two lists are read as
				// being in the same order.
				burst = (Burst) this.chartPanel.getRuskinDataset().getBursts().get(minNdx);

			}

			if (burst == null) {
				this.meandepth.setText("-"); //$NON-NLS-1$
				this.sigheight.setText("-"); //$NON-NLS-1$
				this.sigperiod.setText("-"); //$NON-NLS-1$
				this.tenthheight.setText("-"); //$NON-NLS-1$
				this.tenthperiod.setText("-"); //$NON-NLS-1$
				this.maxheight.setText("-"); //$NON-NLS-1$
				this.maxperiod.setText("-"); //$NON-NLS-1$
				this.avgheight.setText("-"); //$NON-NLS-1$
				this.avgperiod.setText("-"); //$NON-NLS-1$
				this.energy.setText("-"); //$NON-NLS-1$
				this.waveSeries.clear();
			} else {
				// Each value is shown with three decimals and an English decimal point whatever
				// the user's locale.
				this.meandepth.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMeanDepth())); //$NON-NLS-1$
				this.sigheight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigHeight())); //$NON-NLS-1$
				this.sigperiod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigPeriod())); //$NON-NLS-1$
				this.tenthheight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthHeight())); //$NON-NLS-1$
				this.tenthperiod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthPeriod())); //$NON-NLS-1$
				this.maxheight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxHeight())); //$NON-NLS-1$
				this.maxperiod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxPeriod())); //$NON-NLS-1$
				this.avgheight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgHeight())); //$NON-NLS-1$
				this.avgperiod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgPeriod())); //$NON-NLS-1$
				this.energy.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getEnergy())); //$NON-NLS-1$
				this.waveSeries.clear();
				// Tracks the largest absolute amplitude so the range axis can be made symmetric
				// about zero.
				double max = 0.0;
				final double[] w = burst.getWave();
				if (w != null) {
					// Reads as many wave points as the dataset's sample length. Passing false to
					// add skips a change event for each point, and a single event is fired at the
					// end.
					for (int j = 0; j < this.chartPanel.getRuskinDataset().getWaveBurstSampleLength(); j++) {
						this.waveSeries.add(j, w[j], false);
						max = Math.max(max, Math.abs(w[j]));
					}
				}

				ValueAxis axis = this.getChartPanel().getChart().getXYPlot().getDomainAxis();

				axis = this.burstPanel.getChart().getXYPlot().getRangeAxis();
				// With max 0.5 and margins of 0.05 on each side, the range -0.5 to 0.5 widens to
				// -0.55 to 0.55.
				final Range waveRange = new Range(-max, max);
				axis.setRange(Range.expand(waveRange, axis.getLowerMargin(), axis.getUpperMargin()));
				// Fires the one change notification for the batch added above, so the chart
				// redraws once.
				this.waveSeries.fireSeriesChanged();
			}
		});
	}

}
