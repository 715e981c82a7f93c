/*
 * Builds and refreshes a "Waves" tab showing the statistics and a line chart for one burst of the
 * dataset. The constructor stores the index of the first pressure channel in the shared selection.
 * fillTab then creates a two-column tab: a stats column, and a chart column whose burst is fetched
 * for that channel at the dataset's active burst index. updateWaveDisplay is the common path: it
 * rebuilds the chart through createChart and rewrites every per-burst label. The updateWave
 * methods then hand the new chart to the existing ChartComposite and re-layout, so fillTab must
 * run before either of them.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChartFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.awt.Color;
import java.util.Locale;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tab holding the wave data
 * @see ChannelSelection
 */
public class L2WaveTab
{
    // Strings to be displayed
    private static final String TIME_LABEL = "Time:";
    private static final String SAMPLE_LABEL = "Samples:";

    private static final String MEAN_DEPTH_LABEL = "Mean depth:";

    private static final String SIG_WAVEHEIGHT_LABEL = "Sig height:";
    private static final String TENTH_WAVEHEIGHT_LABEL = "1/10 height:";
    private static final String MAX_WAVEHEIGHT_LABEL = "Max height:";
    private static final String AVG_WAVEHEIGHT_LABEL = "Avg height:";

    private static final String PERIOD_LABEL = "Period:";

    private static final String ENERGY_LABEL = "Energy:";
    private static final String ENERGY_UNITS_LABEL = "J/m2";

    private static final String HEIGHT_UNITS_LABEL = "m";
    private static final String PERIOD_UNITS_LABEL = "s";

    /**
     * Folder that fillTab adds the "Waves" tab to.
     */
    private final TabFolder folder;
    /**
     * Shared selection; its selected channel index decides which channel's bursts are retrieved
     * and which preference colour the wave line gets.
     */
    private final ChannelSelection selection;

    /**
     * Source of the bursts, sample period, bursting interval, UTC offset and instrument height;
     * the active burst index is also kept in the dataset.
     */
    protected RSKDataset dataset;

    /**
     * Caches SWT colours by preference key; createChart refills an entry when it is missing or has
     * been disposed.
     */
    private final ColorRegistry colorRegistry = new ColorRegistry();

    // Constructor, get the selection and the dataset
    L2WaveTab(ChannelSelection selection, RSKDataset dataset, TabFolder folder)
    {
        this.folder = folder;
        this.selection = selection;
        this.dataset = dataset;

        // Start counting from the first measured channel so the loop below leaves the index at
        // that channel's position.
        selection.setSelectedChannelIndex(0);
        // find the pressure channel 
        for (IRuskinChannel channel : dataset.getMeasuredChannels())
        {
            // Stops at the first pressure channel, e.g. measured channels temperature,
            // conductivity, pressure give two increments and index 2; if none is a pressure
            // channel the index ends equal to the measured-channel count.
            if (channel.isPressureChannel()) break;
            selection.incrementSelectedChannelIndex();
        }

    }

    // Composites, panels, charts, etc
    private Composite waveStatsComposite;
    private Composite timeComposite;
    private Composite heightsComposite;
    /**
     * Created once in createWavePlotSection; later updates swap its chart instead of rebuilding
     * the widget.
     */
    private ChartComposite waveGraphComposite;

    // Wave stats values
    private Label     numOfSamplesLabel;
    private Label     waveTimeLabel;
    private Label     waveTime;
    private Label     numOfSamples;
    // Sample rate
    private Label     burstIntervalLabel;
    private Label     burstInterval;
    private Label     burstRateLabel;
    private Label     burstRate;

    private Label      instrumentHeightLabel;
    private Label      instrumentHeight;

    private Label     meanDepthLabel;
    private Label     meanDepth;

    private Label     sigHeightLabel;
    private Label     sigHeight;
    private Label     tenthHeightLabel;
    private Label     tenthHeight;
    private Label     maxHeightLabel;
    private Label     maxHeight;
    private Label     avgHeightLabel;
    private Label     avgHeight;
    // For wave stats

    private Label     sigHeightPeriodLabel;
    private Label     sigHeightPeriod;
    private Label     tenthHeightPeriodLabel;
    private Label     tenthHeightPeriod;
    private Label     maxHeightPeriodLabel;
    private Label     maxHeightPeriod;
    private Label     avgHeightPeriodLabel;
    private Label     avgHeightPeriod;

    private Label     energyLabel;
    private Label     energy;

    /**
     * These three are replaced on every createChart call; chart is the one the composite is given
     * to display.
     */
    private ChartPanel wavePanel;
    private XYSeries waveSeries;
    private RuskinChart     chart;

    /**
     * Builds a fresh JFreeChart from the burst's wave series, styles it, colours the line like the
     * selected channel and fixes both axis ranges; the result is left in the chart field for the
     * caller.
     */
    private void createChart(L2Burst burst)
    {
        // A null burst leaves the previous chart, series and panel in place.
        if (burst == null) return;

        waveSeries = burst.toWaveXYSeries();

        XYDataset chartDataset = new XYSeriesCollection(waveSeries);
        // Create a chart...
        chart = RuskinChartFactory.createXYLineChart(
                "",                                   // Title
                "Samples",                            // X-Axis label
                "Height(m)",                          // Y-Axis label
                chartDataset,                         // Dataset
                PlotOrientation.VERTICAL,
                false,                                // Show legend
                false,                                // Use tooltip
                false);                               // Show URLs

        // With no series, the bare chart just created stays in chart and the styling, colour and
        // range steps are skipped.
        if (waveSeries == null) return;

        // Update the colours of the plot
        XYPlot plot = chart.getXYPlot();

        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

        // Domain axis spans all the samples
        if (waveSeries.getItemCount() <= 1)
        {
            // With zero or one item the range 0..0 would have no length, so a 0..1 axis is used
            // instead.
            chart.getXYPlot().getDomainAxis().setRange(0, 1);
        }
        else
        {
            // The domain runs from the first to the last item index, e.g. 512 samples give 0..511,
            // so the line fills the width.
            chart.getXYPlot().getDomainAxis().setRange(0, waveSeries.getItemCount() - 1);
        }
        // draw the line and not the shape
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesLinesVisible(0, true);
        renderer.setSeriesShapesVisible(0, false);

        // Set the line colour
        // Want the nearest match to the actual colour actually used in the
        // plot tab
        int i = 0;
        // Counts the channels before the selected one in the full channel list; if no channel
        // matches, i ends equal to the channel count.
        for (L2RuskinChannel channel : dataset.getChannels())
        {
            if (channel.equals(dataset.getChannel(selection.getSelectedChannelIndex()))) break;
            i++;
        }

        // in case there are too many channels, just loop back
        i = i % RBRPreferences.getChannelKeys().length;

        // use the preference colours to start with
        String key = RBRPreferences.getChannelKeys()[i];
        org.eclipse.swt.graphics.Color color = colorRegistry.get(key);
        // A disposed or missing colour is reloaded from the preferences and read back from the
        // registry so later calls reuse it.
        if ((color == null) || (color.isDisposed()))
        {
            colorRegistry.put(key, RBRPreferences.getColorForKey(key));
            color = colorRegistry.get(key);
        }

        // JFreeChart paints with java.awt colours, so the SWT colour's RGB is copied into an AWT
        // Color.
        Color colour = new Color(color.getRed(), color.getGreen(), color.getBlue());



        // Set the draw line to the chosen colour from plot tab
        renderer.setSeriesPaint(0, colour);
        chart.getXYPlot().setRenderer(renderer);


        // Attach new chart to ChartPanel
        wavePanel = new ChartPanel(null, false);
        wavePanel.setPopupMenu(null);
        wavePanel.setMinimumDrawWidth(100);
        wavePanel.setMinimumDrawHeight(100);
        wavePanel.setDomainZoomable(false);
        wavePanel.setRangeZoomable(false);
        wavePanel.setChart(chart);

        Range range;
        // This is the range axis of the same chart built above.
        ValueAxis axis = wavePanel.getChart().getXYPlot().getRangeAxis();
        // check if wave max equals 0, if yes-> range=(-0.1,0.1), else
        // range=(-waveMaximum,waveMaximum)
        if (burst.getWaveMaximum() == 0)
        {
            range = new Range(-0.1, 0.1);
        }
        else
        {
            range = new Range(-burst.getWaveMaximum(), burst.getWaveMaximum());
        }
        // Adds the axis margins as fractions of the length, e.g. -0.8..0.8 (length 1.6) with 0.05
        // margins becomes -0.88..0.88.
        axis.setRange(Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin()));

    }

    /**
     * Picks the burst at the active index for the selected channel, builds the chart and stats
     * through updateWaveDisplay, then wraps the chart in an embedded ChartComposite.
     */
    private void createWavePlotSection(Composite parent)
    {
        L2Burst burst = null;

        switch (dataset.getDbType())
        {
        case LIVE:
            // An index outside the burst list is reset to 0, e.g. with 5 bursts an index of 5 or
            // -1 becomes 0; the same happens when there are no bursts.
            if ((dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size()) || (dataset.getActiveBurstIndex() < 0))
            {
                dataset.setActiveBurstIndex(0);
            }
            // Arrays start at 0
            burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
            break;

        default:
            if ((dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size()) || (dataset.getActiveBurstIndex() < 0))
            {
                dataset.setActiveBurstIndex(0);
            }
            // Arrays start at 0
            burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
            break;
        }

        // Must run before the ChartComposite is made, since it sets chart; with a null burst chart
        // keeps its earlier value, which on first use is null.
        updateWaveDisplay(burst);


        /* Create the chart composite */
        waveGraphComposite = new ChartComposite(parent, SWT.BORDER | SWT.EMBEDDED, chart, true);
        waveGraphComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        // The graph fills both directions and takes spare space, so it grows with the tab.
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        waveGraphComposite.setLayoutData(gd);

    }

    /**
     * Builds the stats column; rate and interval are set once here, while the other value labels
     * stay empty until updateWaveDisplay fills them. Labels are created in grid order, so their
     * order decides which cell each lands in.
     */
    private void createWaveStatsSection(Composite parent)
    {
        waveStatsComposite = new Composite(parent, SWT.BORDER);
        GridLayout waveStatsCompositeGL = new GridLayout();
        waveStatsCompositeGL.numColumns = 1;
        waveStatsCompositeGL.makeColumnsEqualWidth = false;
        waveStatsComposite.setLayout(waveStatsCompositeGL);
        GridData waveStatsCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
        waveStatsComposite.setLayoutData(waveStatsCompositeGD);
        waveStatsComposite.setBackground(null);

        // Time, samples, rate, interval and altitude
        timeComposite = new Composite(waveStatsComposite, SWT.NONE);
        GridLayout timeCompositeGL = new GridLayout();
        // Two columns: each name label is followed by its value label.
        timeCompositeGL.numColumns = 2;
        timeCompositeGL.makeColumnsEqualWidth = false;
        timeComposite.setLayout(timeCompositeGL);
        GridData timeCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
        timeComposite.setLayoutData(timeCompositeGD);
        timeComposite.setBackground(null);

        waveTimeLabel = new Label(timeComposite, SWT.NONE);
        waveTimeLabel.setText(TIME_LABEL);
        waveTime = new Label(timeComposite, SWT.NONE);

        numOfSamplesLabel = new Label(timeComposite, SWT.NONE);
        numOfSamplesLabel.setText(SAMPLE_LABEL);
        numOfSamples = new Label(timeComposite, SWT.NONE);

        burstRateLabel = new Label(timeComposite, SWT.NONE);
        burstRateLabel.setText("Rate:");
        burstRate = new Label(timeComposite, SWT.NONE);
        // Show sub-second sample periods as a frequency
        long sp = dataset.getSamplePeriod();
        // The sample period is in milliseconds; below one second it is shown as a rounded
        // frequency, e.g. 125 ms gives "8 Hz" and 300 ms gives 3.33, shown as "3 Hz"; 1000 ms or
        // more is shown as a duration.
        if (sp < 1000L)
        {
            float rate = 1000.0f / sp;
            burstRate.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
        }
        else
        {
            burstRate.setText(TimeUtils.formatDuration(dataset.getSamplePeriod()));
        }

        burstIntervalLabel = new Label(timeComposite, SWT.NONE);
        burstIntervalLabel.setText("Interval:");
        burstInterval = new Label(timeComposite, SWT.NONE);
        burstInterval.setText(TimeUtils.formatDuration(dataset.getBurstingInterval()));

        instrumentHeightLabel = new Label(timeComposite, SWT.NONE);
        instrumentHeightLabel.setText("Altitude:");
        instrumentHeight = new Label(timeComposite, SWT.NONE);

        // Heights and periods
        heightsComposite = new Composite(waveStatsComposite, SWT.NONE);
        GridLayout heightsCompositeGL = new GridLayout();
        // Four columns per row: height name, height value, "Period:" and period value.
        heightsCompositeGL.numColumns = 4;
        heightsCompositeGL.makeColumnsEqualWidth = false;
        heightsComposite.setLayout(heightsCompositeGL);
        GridData heightsCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
        heightsComposite.setLayoutData(heightsCompositeGD);
        heightsComposite.setBackground(null);

        meanDepthLabel = new Label(heightsComposite, SWT.NONE);
        meanDepthLabel.setText(MEAN_DEPTH_LABEL);
        meanDepth = new Label(heightsComposite, SWT.NONE);
        // Fill the rest of the row
        new Label(heightsComposite, SWT.NONE);
        new Label(heightsComposite, SWT.NONE);

        // Gives the value cells an 80-pixel width hint and minimum so the columns keep their width
        // as values change.
        GridData datGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        datGD.minimumWidth = 80;
        datGD.widthHint = 80;

        sigHeightLabel = new Label(heightsComposite, SWT.NONE);
        sigHeightLabel.setText(SIG_WAVEHEIGHT_LABEL);
        sigHeight = new Label(heightsComposite, SWT.NONE);
        sigHeight.setLayoutData(datGD);
        sigHeightPeriodLabel = new Label(heightsComposite, SWT.NONE);
        sigHeightPeriodLabel.setText(PERIOD_LABEL);
        sigHeightPeriod = new Label(heightsComposite, SWT.NONE);
        sigHeightPeriod.setLayoutData(datGD);

        tenthHeightLabel = new Label(heightsComposite, SWT.NONE);
        tenthHeightLabel.setText(TENTH_WAVEHEIGHT_LABEL);
        tenthHeight = new Label(heightsComposite, SWT.NONE);
        tenthHeightPeriodLabel = new Label(heightsComposite, SWT.NONE);
        tenthHeightPeriodLabel.setText(PERIOD_LABEL);
        tenthHeightPeriod = new Label(heightsComposite, SWT.NONE);

        maxHeightLabel = new Label(heightsComposite, SWT.NONE);
        maxHeightLabel.setText(MAX_WAVEHEIGHT_LABEL);
        maxHeight = new Label(heightsComposite, SWT.NONE);
        maxHeightPeriodLabel = new Label(heightsComposite, SWT.NONE);
        maxHeightPeriodLabel.setText(PERIOD_LABEL);
        maxHeightPeriod = new Label(heightsComposite, SWT.NONE);

        avgHeightLabel = new Label(heightsComposite, SWT.NONE);
        avgHeightLabel.setText(AVG_WAVEHEIGHT_LABEL);
        avgHeight = new Label(heightsComposite, SWT.NONE);
        avgHeightPeriodLabel = new Label(heightsComposite, SWT.NONE);
        avgHeightPeriodLabel.setText(PERIOD_LABEL);
        avgHeightPeriod = new Label(heightsComposite, SWT.NONE);

        // Energy is the last row and fills only its first two cells.
        energyLabel = new Label(heightsComposite, SWT.NONE);
        energyLabel.setText(ENERGY_LABEL);
        energy = new Label(heightsComposite, SWT.NONE);
    }



    /**
     * Creates a two-column composite, registers it as the "Waves" tab, then adds the stats section
     * and the plot section in that order, which puts stats in the first column and the chart in
     * the second.
     */
    public void fillTab()
    {
        Composite tabComp = RBRComposite.getColumned(folder, 2);

        RBRTabItem.get(folder, "Waves", tabComp);

        createWaveStatsSection(tabComp);
        createWavePlotSection(tabComp);
    }

    /**
     * Stores the requested burst index in the dataset, clamps it and shows that burst for the
     * selected channel, e.g. index 7 with 3 bursts shows burst 0.
     */
    public void updateWave(int index)
    {
        // Get the right wave from the burst
        dataset.setActiveBurstIndex(index);

        if ((dataset.getActiveBurstIndex() >= dataset.getBurstEvents().size()) || (dataset.getActiveBurstIndex() < 0))
        {
            dataset.setActiveBurstIndex(0);
        }
        // Get the burst with the active index
        L2Burst burst = dataset.retrieveBurst(selection.getSelectedChannelIndex(), dataset.getActiveBurstIndex());
        updateWaveDisplay(burst);

        // Now update the screen components
        waveGraphComposite.setChart(chart);
        waveGraphComposite.forceRedraw();
        waveStatsComposite.layout();
        timeComposite.layout();
        heightsComposite.layout();
        waveGraphComposite.getParent().layout();

    }
    /**
     * Shows a burst supplied by the caller without changing the dataset's active index; a null
     * burst leaves the stats and the chart content unchanged.
     */
    public void updateWave(L2Burst burst)
    {

        // Set the wave data to display
        updateWaveDisplay(burst);

        // Now update the screen components
        waveGraphComposite.setChart(chart);
        waveGraphComposite.forceRedraw();
        waveStatsComposite.layout();
        timeComposite.layout();
        heightsComposite.layout();
        waveGraphComposite.getParent().layout();
        waveGraphComposite.redraw();

    }
    /**
     * Rebuilds the chart, then writes every per-burst value; a null burst returns early, so all
     * labels keep their earlier text.
     */
    private void updateWaveDisplay(L2Burst burst)
    {

        if (burst == null) return;

        createChart(burst);

        // Locale.ENGLISH keeps a "." decimal point whatever the user's locale, and "%3.3f" gives
        // three decimals, e.g. 1.23456 becomes "1.235m".
        meanDepth.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMeanDepth()) + "m");
        // The burst time is shown shifted by the dataset's UTC offset.
        waveTime.setText(TimeUtils.formatInstantWithOffset(burst.getTime(), dataset.getParameters().getOffsetFromUTC()));
        numOfSamples.setText(burst.getNumberOfSamples().toString());
        sigHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigHeight()) + "m");
        sigHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getSigPeriod()) + "s");
        tenthHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthHeight()) + "m");
        tenthHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getTenthPeriod()) + "s");
        maxHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxHeight()) + "m");
        maxHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getMaxPeriod()) + "s");
        avgHeight.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgHeight()) + "m");
        avgHeightPeriod.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getAvgPeriod()) + "s");
        energy.setText(String.format(Locale.ENGLISH, "%3.3f", burst.getEnergy()) + "J/m2");
        // similar to the logging pages
        instrumentHeight.setText(String.format(Locale.ENGLISH, "%.3f", dataset.getParameters().getInstrumentHeight()) + "m");

    }
}
