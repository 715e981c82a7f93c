/*
 * Shows the channels of an IDataset in a JFreeChart hosted on an SWT canvas, plotted either
 * against time (vertical orientation, segmented date axis) or against one chosen channel
 * (horizontal orientation, numeric axis). createChart groups channels of the same type into one
 * XYSeriesCollection each, gives each collection its own range axis and renderer at the same
 * index, and restores per-series visibility from channelVisible. setRuskinDataset, plotTime,
 * plotChannel and setRawChannels all rebuild the chart through createChart. Visibility lives in
 * three places that must stay in step: renderer series flags, the channelVisible map, and the
 * visible array that remembers axis visibility while range axes are globally hidden. Axis bounds
 * come from the iterateVisible methods, which look only at visible series and, for live or
 * micro-salinometer data, only at a trailing window taken from preferences.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.old.chart.ChartPanelPlotModeChangedEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorViewModeChangedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RawChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.DynamicTimeSeriesCollection;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * Chart panel that also listens for keys on its own canvas, so arrow keys move the inherited
 * sample cursor verticalTraceLineItem.
 */
public class RuskinChartPanel extends AbstractScrollableChartComposite implements KeyListener {
	
	private static final Logger LOG = Logger.getLogger(RuskinChartPanel.class);
	
	/**
	 * Bound to this panel and released in dispose; the events this class posts go through
	 * separately created EventManager instances instead.
	 */
	private final EventManager eventManager = new EventManager(this);
	
	protected List<RuskinDatasetRenderer> renderers;
	
	private List<ChartProgressListener> chartProgressListeners;

	protected IDataset ruskinDataset;
	/**
	 * True while channels are plotted against axisChannelType instead of time; it is switched by
	 * setChannelPlotMode and setTimePlotMode.
	 */
	private boolean isChannelMode = false;
	protected IChannelType axisChannelType = null;
	/**
	 * Visibility that the current x-axis channel type had before it was hidden for channel mode,
	 * so that leaving the mode or picking another type can restore it.
	 */
	private boolean previousXChannelIsVisible = true;
	protected boolean drawAvg;
	/**
	 * Number of samples in the averaging window; calcAvgZone draws a band (nStat - 1) sample
	 * periods wide ending at the cursor.
	 */
	protected int nStat=100;
	protected long statTimeRange=1000;
	/**
	 * Sample index used by calcAvgZone only in the TCal, calibration and MS310 modes; no band is
	 * drawn until it reaches nStat.
	 */
	protected Integer lastValueIndex=0;
	protected boolean isTCal=false;
	protected boolean isCalibration=false;
	protected boolean isMS310=false;
	/**
	 * Sample indices where drawCalibrationPoints draws dashed lines; setCalibrationPoints stores a
	 * copy of the array.
	 */
	private Integer[] calibrationPoints;
	private Integer stdSampleSize;
	/**
	 * Axis colour for datasets that hold more than one series, since a single series colour would
	 * not identify such an axis.
	 */
	protected Color defaultYAxisColor = Color.gray;
	/**
	 * One flag per chart dataset, true when that dataset holds more than one series;
	 * propertyChange reads it to decide whether an axis takes the new channel colour or stays
	 * gray.
	 */
	protected boolean[] isRepeatedChannel;
	/**
	 * Selects raw channels instead of engineering channels when buildChartDatasets gathers series.
	 */
	protected boolean isRawChannels = false;
	private boolean isLegendVisible = false;
	/**
	 * When false, all range axes are hidden and visibility changes are recorded only in visible,
	 * indexed like the axes.
	 */
	protected boolean areAxesVisible = true;
	private boolean isLive;
	protected RuskinChart ruskinChart;
	// map<DatasetIndex, map<SeriesIndex, isVisible>
	protected Map<Integer, Map<Integer, Boolean>> channelVisible = new HashMap<Integer, Map<Integer, Boolean>>();
	private boolean isEngineeringUnits;
	/**
	 * Domain range captured by setRawChannels before the rebuild, so that setSavedDomain can put
	 * it back.
	 */
	protected Range savedDomain;
	/**
	 * Last band returned by calcAvgZone, compared in isRefreshNeeded to detect when the band has
	 * moved.
	 */
	private Rectangle previousZone;
	private boolean eventsVisibleDefault = false;

	/**
	 * Per-range-axis visibility remembered while areAxesVisible is false;
	 * toggleRangeAxesVisibility restores axes from it.
	 */
	protected Boolean[] visible;

	/**
	 * Only this constructor registers for preference changes, so that channel colour edits repaint
	 * the chart; the listener is removed when the widget is disposed.
	 */
	public RuskinChartPanel(Composite parent) {
		this(null, parent);
		IEclipsePreferences.IPreferenceChangeListener listener = RuskinChartPanel.this::propertyChange;
		RBRPreferences.addPreferenceListener(listener);

		this.addDisposeListener(e -> {
			RBRPreferences.removePreferenceListener(listener);
		});
	}

	/**
	 * A null dataset leaves the panel without a chart because setRuskinDataset ignores null.
	 */
	public RuskinChartPanel(RuskinDataset dataset, Composite parent) {
		super(null, parent);

		setRuskinDataset(dataset);
		setEventsVisibleDefault(RBRPreferences.isShowTimestamps());
		canvas.addKeyListener(this);
		chartProgressListeners = new ArrayList<>(1);
	}

	@Override
	public void addChartProgressListener(ChartProgressListener listener) {
		chartProgressListeners.add(listener);
	}

	// Passthrough listeners
	@Override
	public void addViewFocusListener(FocusListener listener) {
		// Each pass-through quietly does nothing once the canvas is missing or disposed, so late
		// registrations during shutdown do not throw.
		if (canvas != null && !canvas.isDisposed())
			canvas.addFocusListener(listener);
	}

	@Override
	public void addViewKeyListener(KeyListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.addKeyListener(listener);
	}

	@Override
	public void addViewMouseListener(MouseListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.addMouseListener(listener);
	}

	/**
	 * Overload taking a MouseMoveListener; it behaves exactly like addViewMouseMoveListener.
	 */
	public void addViewMouseListener(MouseMoveListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.addMouseMoveListener(listener);
	}

	@Override
	public void addViewMouseMoveListener(MouseMoveListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.addMouseMoveListener(listener);
	}

	/**
	 * Fits the domain axis to the visible series, but only while updateBounds is set. The bounds
	 * are widened by the axis margins, given as fractions of the length: domain [0, 100] with 0.05
	 * margins becomes [-5, 105].
	 */
	public void adjustDomain() {
		if (super.updateBounds == true) {
			Range domain = null;
			domain = iterateVisibleXYDomainBounds();
			// No visible series means nothing to fit, so the current range is kept.
			if (domain == null)
				return;
			ValueAxis axis = getChart().getXYPlot().getDomainAxis();
			Range range = Range.expand(domain, axis.getLowerMargin(),
					axis.getUpperMargin());
			// A zero-length range (for example a single sample) is not applied, which keeps the
			// axis from collapsing.
			if (range.getLowerBound() != range.getUpperBound())
				axis.setRange(range);
		}
	}

	/**
	 * Fits each visible range axis to the visible series of the dataset at the same index, relying
	 * on createChart's mapping of dataset i to axis i.
	 */
	public void adjustRange() {
		if (super.updateBounds == true) {
			for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
				ValueAxis axis = getChart().getXYPlot().getRangeAxis(d);
				if (axis == null)
					continue;
				if (axis.isVisible() == false)
					continue;
				XYDataset dataset = getChart().getXYPlot().getDataset(d);
				if (dataset == null)
					continue;
				XYItemRenderer renderer = getChart().getXYPlot().getRenderer(d);
				Range range = iterateVisibleXYRangeBounds(dataset, renderer);
				if (range != null) {
					axis.setRange(Range.expand(range, axis.getLowerMargin(),
							axis.getUpperMargin()));
				}
			}
		}
	}

	/**
	 * Time-mode variant: the series keep their own x values.
	 */
	public XYDataset[] buildChartDatasets(IDataset rd) {
		return buildChartDatasets(rd, null);
	}

	/**
	 * Returns one collection per channel type, in the order the types first appear among the
	 * channels. A null dataset yields a single empty collection so that callers still get one
	 * dataset. When xChannel is given, each channel is rebuilt as a series of (xChannel value,
	 * channel value) pairs for channel-vs-channel plotting.
	 */
	public XYDataset[] buildChartDatasets(IDataset rd, IRuskinChannel xChannel) {
		if (rd == null) {
			XYDataset[] datasets = new XYDataset[1];
			datasets[0] = new XYSeriesCollection();
			return datasets;
		}

		rd.getEngineeringTypes();
		List<XYSeriesCollection> collectionsList = new ArrayList<>();
		List<IRuskinChannel> channels;

		// Create dataset for each channel type
		if(isRawChannels) {
			// isRawChannels decides which channel list is plotted, so toggling it requires a
			// rebuild (see setRawChannels).
			channels = rd.getAllRawChannels();
		}else {
			channels = rd.getAllEngineeringChannels();
		}
		for (IRuskinChannel channel : channels) {
			IChannelType type = channel.getType();
			if (xChannel != null) {
				// The channel type used as the x axis would plot against itself, so its series are
				// hidden.
				if (type.equals(xChannel.getType()))
					setChannelsVisibleByType(type, false);
				IRuskinChannel measuredChannel = new MeasuredChannel(type.getKey());
				if(isRawChannels) {
					// For raw channels the raw marker is removed from the key to form the measured
					// key, and the result is wrapped as a RawChannel of that type.
					String channelKey = type.getKey().replace(ChannelKeyEnum.RAW.getKey(),"");
					measuredChannel = new MeasuredChannel(channelKey);
					measuredChannel = new RawChannel(measuredChannel.getType());
				}
				// Pairs share sample index k, and samples whose x value is null are left out. This
				// assumes xChannel has at least as many items as channel.
				for (int k = 0; k < channel.getItemCount(); k++) {
					if (xChannel.getY(k) != null) {
						measuredChannel.add(xChannel.getY(k), channel.getY(k));
					}
				}
				channel = measuredChannel;
			}

			boolean found = false;

			// put all channels of same type in dataset together
			for (XYSeriesCollection collection : collectionsList) {
				// Each collection's type is read from its first series; every later series of that
				// type joins the same collection.
				if (((IRuskinChannel) collection.getSeries(0)).getType().equals(type)) {
					collection.addSeries((RuskinChannel) channel);
					found = true;
					break;
				}
			}

			// create dataset for channel type
			if (!found) {
				XYSeriesCollection collection = new XYSeriesCollection();
				// L2 channels are added with their own type so that XYSeriesCollection receives
				// the matching series class.
				if (channel instanceof L2RuskinChannel) {
					collection.addSeries((L2RuskinChannel) channel);
				} else {
				collection.addSeries((RuskinChannel) channel);
				}
				collectionsList.add(collection);
			}
		}

		return collectionsList.toArray(new XYDataset[collectionsList.size()]);
	}
	
	/**
	 * Computes the screen rectangle of the averaging band, or null when none should be drawn. In
	 * TCal, calibration or MS310 mode the band ends at the last sample of dataset 0 and needs
	 * lastValueIndex >= nStat. Otherwise it ends at the cursor, clamped to the last sample, and is
	 * suppressed in channel mode or when there is no cursor.
	 */
	private Rectangle calcAvgZone() {
		double xLocation;
		if(this.isTCal || this.isCalibration || this.isMS310) {
			if(lastValueIndex==null) return null;
			if(!drawAvg) return null;
			if(lastValueIndex<nStat) return null;
			Integer itemCount = ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0);
			if(itemCount<lastValueIndex) return null;
			xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, itemCount-1);
		}
		else {
			if(verticalTraceLineItem == null) return null;

			if(!drawAvg) return null;
			if(isChannelPlotMode()) return null;
			if(verticalTraceLineItem == -1) return null;
			// A cursor past the end (e.g. after data shrank) is treated as sitting on the last
			// sample.
			if(verticalTraceLineItem >= ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0))
				xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0)-1);
			else
				xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, verticalTraceLineItem);

		}
		RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis axis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
		int val = (int)axis.valueToJava2D(xLocation, area, edge);
		double zero = axis.valueToJava2D(0, area, edge);
		long length;
		// Profiling datasets use a fixed 166 domain units per sample instead of the sample period.
		if(getRuskinDataset().isProfiling()) length = (nStat-1)*166;
		else length = (nStat-1)*getRuskinDataset().getSamplePeriod();
		// The band width in pixels is the screen distance between domain value 0 and length, which
		// converts a duration into pixels regardless of where the axis starts. Example: nStat 100
		// with a 1000 ms period gives 99000; at 1 pixel per 1000 ms, w = 99.
		double l = axis.valueToJava2D(length, area, edge);
		long w = (long) Math.abs(l-zero);
		Rectangle dataArea = getScreenDataArea();
		Rectangle avgZone = new Rectangle(0,0,0,0);
		// The band is clipped to the left edge of the data area. With val 150, dataArea.x 100 and
		// w 99, the result is x 100 and width 50.
		avgZone.x = (int) Math.max(val-w, dataArea.x);
		avgZone.y = dataArea.y;
		avgZone.width = (int) Math.min(w, val-dataArea.x);
		avgZone.height = dataArea.height;
		return avgZone;
	}
	
	@Override
	public void chartProgress(ChartProgressEvent event) {
		notifyChartProgressListeners(event);
	}

	/**
	 * Shows or hides the range axis of a type depending on whether any of its series are visible.
	 * The axis index is found by matching the type against the first series of each chart dataset;
	 * types with no dataset are ignored.
	 */
	public void checkAxisForType(IChannelType type) {
		List<IChannelType> types = new ArrayList<IChannelType>();
		for (int i = 0; i < getChart().getXYPlot().getDatasetCount(); i++) {
			IRuskinChannel channel = (IRuskinChannel) ((XYSeriesCollection) getChart().getXYPlot().getDataset(i))
					.getSeries(0);
			types.add(channel.getType());
		}
		int n = types.indexOf(type);
		if (n == -1)
			return;
		boolean show = isChannelTypeVisible(type);
		if (areAxesVisible) {
			getChart().getXYPlot().getRangeAxis(n).setVisible(show);
			LOG.trace("Setting axis " + n + " visibility to " + show);
		} else {
			visible[n] = show;
			LOG.trace("Not changing axis visibility due to global axes override");
		}
	}

	/**
	 * Builds a new chart for rd in the current plot mode, installs it with setChart and returns
	 * it. Range axis, dataset and renderer share index i for each channel type. It throws when
	 * channel mode is on but rd has no engineering channel of axisChannelType; callers catch this
	 * and keep the old chart.
	 */
	public RuskinChart createChart(IDataset rd) throws Exception {
		XYPlot plot = new XYPlot();

		// setup domain
		IRuskinChannel xaxisChannel = null;
		if (isChannelPlotMode()) {
			for (IRuskinChannel channel : rd.getAllEngineeringChannels()) {
				if (channel.getType().equals(axisChannelType)) {
					xaxisChannel = channel;
					break;
				}
			}
			if (xaxisChannel == null)
				throw new Exception("channel not found");
			// In channel mode the domain is the chosen channel's values; depth is inverted so
			// greater depth reads further along the axis.
			NumberAxis axis = new NumberAxis(xaxisChannel.getDeprecatedChartLabel());
			axis.setAutoRangeStickyZero(false);
			axis.setAutoRangeIncludesZero(false);
			if (xaxisChannel.getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey())) {
				axis.setInverted(true);
			}
			plot.setDomainAxis(axis);
			plot.setOrientation(PlotOrientation.HORIZONTAL);
		} else {
			// In time mode the date axis has no margins, and the dataset's breaks leave out time
			// gaps.
			SegmentedDateAxis segmentedDateAxis = new SegmentedDateAxis(
					Messages.RuskinChartPanel_0, rd.getNormalizedTimeZone());
			segmentedDateAxis.setUpperMargin(0);
			segmentedDateAxis.setLowerMargin(0);
			segmentedDateAxis.setBreaks(rd.getBreaks());
			plot.setDomainAxis(segmentedDateAxis);
			plot.setOrientation(PlotOrientation.VERTICAL);
		}
		ruskinChart = new RuskinChart(plot);
		ruskinChart.setBackgroundPaint(SWTUtils.toAwtColor(getParent().getBackground()));
		// setup range
		XYDataset[] datasets = null;
		// build main dataset
		if (!isChannelPlotMode()) {
			datasets = buildChartDatasets(rd);
		} else {
			datasets = buildChartDatasets(rd, xaxisChannel);
		}
		isRepeatedChannel = new boolean[datasets.length];
		int count = 0;
		Font font = new Font("Lucida Sans Unicode", Font.PLAIN, 12);
		for (int i = 0; i < datasets.length; i++) {
			ruskinChart.getXYPlot().setDataset(i, datasets[i]);
			// A dataset without series gets no axis or renderer, so later per-index lookups can
			// return null for it.
			if (datasets[i].getSeriesCount() == 0)
				continue;
			IRuskinChannel channel = (IRuskinChannel) ((XYSeriesCollection) datasets[i]).getSeries(0);
			String label = channel.getName() + " (" + channel.getUnits() + ")";
			NumberAxis axis = new NumberAxis(label);
			axis.setAutoRangeIncludesZero(false);
			axis.setLabelFont(font);
			// Depth range axes are inverted only in time mode; in channel mode depth can only
			// appear on the domain axis.
			if (channel.getTypeKey().equals(ChannelKeyEnum.DEPTH.getKey()) && isChannelPlotMode() == false) {
				axis.setInverted(true);
			}
			axis.setAutoRangeStickyZero(false);
			ruskinChart.getXYPlot().setRangeAxis(i, axis, false);
			ruskinChart.getXYPlot().setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(i, i);

			XYItemRenderer r = new RuskinDatasetRenderer();
			
			for (int s = 0; s < datasets[i].getSeriesCount(); s++) {
				if (isChannelPlotMode() && channel.getType().equals(xaxisChannel.getType())) {
					r.setSeriesVisible(s, false);
				} else {
					r.setSeriesVisible(s, true);
				}
				channel = (IRuskinChannel) ((XYSeriesCollection) datasets[i]).getSeries(s);
				// By default colours cycle through the preference channel keys by running series
				// count, so series 3 and 7 share a colour when there are 4 keys.
				int index = (count + s) % RBRPreferences.getChannelKeys().length;

				// Keys of the form "<n>:..." pick their color from the channel number
				if (channel.getKey().toString().contains(":")) {
				// Because % binds tighter than -, this computes n - 1 when there is more than one
				// key, and the next line wraps it into range. Example: key "5:..." with 4 colour
				// keys gives 4 % 4 = 0.
				index = Integer.parseInt(channel.getKey().toString().split(":")[0])
							- 1 % RBRPreferences.getChannelKeys().length;
					
					index %= RBRPreferences.getChannelKeys().length;
				}
				
				
				RGB rgb = RBRPreferences.getColorForKey(index);
				Color color = new Color(rgb.red, rgb.green, rgb.blue);
				r.setSeriesPaint(s, color);
				Color temp_color;
				// The axis takes the colour of the first series. Any later series turns it gray
				// and marks the dataset as repeated; since the colours are set on every pass, the
				// last series decides.
				if (s == 0) {
					temp_color = color;
					isRepeatedChannel[i] = false;
				} else {
					temp_color = defaultYAxisColor;
					isRepeatedChannel[i] = true;
				}
				axis.setAxisLinePaint(temp_color);
				axis.setTickMarkPaint(temp_color);
				axis.setLabelPaint(temp_color);
				axis.setTickLabelPaint(temp_color);
				axis.setAutoRange(true);
			}
			count += datasets[i].getSeriesCount();
			ruskinChart.getXYPlot().setRenderer(i, r, true);
		}
		// Timestamp and error markers are added as plot annotations, except for RSK datasets, with
		// visibility taken from the preferences at build time.
		if(!(rd instanceof RSKDataset)){
			for (int i = 0; i < rd.getTimestamps().size(); i++) {
				rd.getTimestamps().get(i).setVisible(RBRPreferences.isShowTimestamps());
				ruskinChart.getXYPlot().addAnnotation((XYAnnotation) rd.getTimestamps().get(i));
			}
			for (int i = 0; i < rd.getErrors().size(); i++) {
				rd.getErrors().get(i).setVisible(RBRPreferences.isShowErrors());
				ruskinChart.getXYPlot().addAnnotation((XYAnnotation) rd.getErrors().get(i));
			}

		}
		setChart(ruskinChart);
		// The array is replaced only when the axis count changed, so remembered axis visibility
		// survives rebuilds of the same shape.
		if (visible == null || visible.length != ruskinChart.getXYPlot().getRangeAxisCount())
			visible = new Boolean[ruskinChart.getXYPlot().getRangeAxisCount()];
		
		// This section is executed to set the visibility of each channel as what it was saved as
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			XYDataset dataset = ruskinChart.getXYPlot().getDataset(d);
			XYItemRenderer render = ruskinChart.getXYPlot().getRenderer(d);
			boolean isDatasetVisible = false;
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				// Series never seen before default to visible; the map is keyed by dataset index
				// and series index, so it carries over to a rebuilt chart with the same layout.
				if(channelVisible.get(d) == null) channelVisible.put(d, new HashMap<Integer, Boolean>());
				if(channelVisible.get(d).get(i) == null) channelVisible.get(d).put(i,true); 
				boolean isSeriesVisible = channelVisible.get(d).get(i);
				render.setSeriesVisible(i, isSeriesVisible);
				if(isSeriesVisible) isDatasetVisible = true;
			}

			// An axis is shown only when at least one of its series is visible.
			if (areAxesVisible) {
				getChart().getXYPlot().getRangeAxis(d).setVisible(isDatasetVisible);
			} else {
				getChart().getXYPlot().getRangeAxis(d).setVisible(false);
				visible[d] = isDatasetVisible;
			}
		}

		return ruskinChart;
	}

	/**
	 * Builds a single fixed-size time-series collection, starting at the current second, holding
	 * the absolute value of every engineering channel sample as a float.
	 */
	public XYDataset[] createChartDatasets(RuskinDataset rd) {
		if (rd == null) {
			DynamicTimeSeriesCollection[] collections = new DynamicTimeSeriesCollection[1];
			collections[0] = new DynamicTimeSeriesCollection(0, 0);
			return collections;
		}
		RuskinTimeSeriesCollection[] collections = new RuskinTimeSeriesCollection[1];
		RegularTimePeriod start = new Second();
		RuskinTimeSeriesCollection dts = new RuskinTimeSeriesCollection(rd.getEngineeringChannelCount(),
				rd.getNSamples(), start, TimeZone.getDefault());
		dts.setTimeBase(start);
		collections[0] = dts;
		for (int i = 0; i < rd.getEngineeringChannelCount(); i++) {
			IChannelType type = rd.getEngineeringChannel(i).getType();
			int n = rd.getEngineeringChannel(i).getItemCount();
			float[] values = new float[n];
			LOG.error("*THIS DOES NOT HANDLE NULLS CORRECTLY!");
			for (int j = 0; j < n; j++) {
				values[j] = Math.abs(rd.getEngineeringChannel(i).getY(j).floatValue());
			}
			dts.addSeries(values, i, type.getCalibrationName());
		}
		return collections;
	}

	@Override
	public void dispose() {
		super.dispose();
		eventManager.dispose();
		if (ruskinDataset != null) {
			ruskinDataset = null;
		}
		if (renderers != null) {
			renderers.clear();
		}
		if (chartProgressListeners != null) {
			chartProgressListeners.clear();
		}
		if (channelVisible != null) {
			channelVisible.clear();
		}
		ruskinChart = null;
	}
	
	@Override
	protected void drawAvgZone(GC gc) {
		Rectangle avgZone = calcAvgZone();
		if(avgZone!=null) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
			gc.setAlpha(50);
			gc.fillRectangle(avgZone);
		}
	}

	/**
	 * Draws a translucent blue band ending at sample ndx and spanning stdSampleSize sample periods
	 * (not minus one, unlike calcAvgZone), clipped to the left edge of the data area like
	 * calcAvgZone.
	 */
	protected void drawAvgZone(PaintEvent event, Integer ndx, Integer stdSampleSize) {
		if(ndx==null) return;
		if(stdSampleSize==null) return;
		if(drawAvg == false) return;
		if(isChannelPlotMode()) return;
		if(ndx == -1) return;
		double xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, ndx);
		RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis axis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
		int val = (int)axis.valueToJava2D(xLocation, area, edge);
		double zero = axis.valueToJava2D(0, area, edge);
		long length = stdSampleSize*getRuskinDataset().getSamplePeriod();
		double l = axis.valueToJava2D(length, area, edge);
		long w = (long) Math.abs(l-zero);
		GC gc = event.gc;
		Rectangle dataArea = getScreenDataArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
		gc.setAlpha(50);
		Rectangle avgZone = new Rectangle(0,0,0,0);
		avgZone.x = (int) Math.max(val-w, dataArea.x);
		avgZone.y = dataArea.y;
		avgZone.width = (int) Math.min(w, val-dataArea.x);
		avgZone.height = dataArea.height;
		gc.fillRectangle(avgZone);

	}

	@Override
	protected void drawCalibrationPoints(Rectangle currentArea, PaintEvent e) {
		if(calibrationPoints == null) return;
		RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis axis = getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
		for(Integer calibrationPoint: calibrationPoints) {
			// An index beyond the data stops the loop, so any points listed after it are not
			// drawn.
			if(calibrationPoint >= ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0)) return;
			double xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, calibrationPoint);
			int val = (int)axis.valueToJava2D(xLocation, area, edge);
			if(currentArea.x <val && (currentArea.x + currentArea.width) > val) {
				e.gc.setLineStyle(SWT.LINE_DASH);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.setAlpha(100);
				e.gc.drawLine(val, currentArea.y, val, currentArea.y + currentArea.height);
				drawAvgZone(e,calibrationPoint,stdSampleSize);
			}
		}
		e.gc.setLineStyle(SWT.LINE_SOLID);
	}

	@Override
	protected void drawCursor(Rectangle currentArea, PaintEvent e) {
		if (getChart().getXYPlot().getOrientation().equals(PlotOrientation.VERTICAL))
			horizontalAxisTrace = true;

		if (horizontalAxisTrace) {
			if (verticalTraceLineItem == null)
				return;
			if(verticalTraceLineItem < 0)return;
			// A cursor past the end is moved back onto the last sample, which also changes the
			// stored cursor.
			if (verticalTraceLineItem > ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0) - 1) {
				verticalTraceLineItem = ((XYPlot)getChart().getPlot()).getDataset(0).getItemCount(0) - 1;
			}
			double xLocation = ((XYPlot)getChart().getPlot()).getDataset(0).getXValue(0, verticalTraceLineItem);
			RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
			ValueAxis axis = getChart().getXYPlot().getDomainAxis();
			Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
			int val = (int) axis.valueToJava2D(xLocation, area, edge);
			// Drawn only when strictly inside currentArea, so partial repaints outside the cursor
			// leave it alone.
			if (currentArea.x < val && (currentArea.x + currentArea.width) > val) {
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.drawLine(val, currentArea.y, val, currentArea.y + currentArea.height);
			}
		}
	}


	@SuppressWarnings("unchecked")
	public List<IRuskinChannel> getAllChannels() {
		List<IRuskinChannel> returnValue = new ArrayList<>();

		int numDatasets = getChart().getXYPlot().getDatasetCount();
		for (int i = 0; i < numDatasets; i++) {
			XYSeriesCollection dataset = (XYSeriesCollection) getChart().getXYPlot().getDataset(i);
			int numSeries = dataset.getSeriesCount();
			for (int j = 0; j < numSeries; j++) {
				returnValue.add((IRuskinChannel) dataset.getSeries(j));
			}
		}
		return returnValue;
	}

	public IChannelType getAxisChannelType() {
		return axisChannelType;
	}

	@Override
	public ChartRenderingInfo getChartRenderingInfo() {
		return info;
	}

	/**
	 * Index of the first dataset whose range axis is shown, or -1 when none is.
	 */
	private int getFirstVisibleRange() {
		int v = -1;
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {

			if (getChart().getXYPlot().getRangeAxis(d).isVisible() == true) {
				v = d;
				break;
			}

		}
		return v;
	}
	
	public Integer getNStat(){
		return nStat;
	}
	
	public long getStatTimeRange(){
		return statTimeRange;
	}

	@Override
	public IDataset getRuskinDataset() {
		return ruskinDataset;
	}

	public Integer getVerticalTraceLineItem() {
		return verticalTraceLineItem;
	}

	@Override
	public Rectangle getViewRect() {
		return getScreenDataArea();
	}

	@SuppressWarnings("unchecked")
	public List<IRuskinChannel> getVisibleChannels() {
		List<IRuskinChannel> returnValue = new ArrayList<>();

		int numDatasets = getChart().getXYPlot().getDatasetCount();
		for (int i = 0; i < numDatasets; i++) {
			XYSeriesCollection dataset = (XYSeriesCollection) getChart().getXYPlot().getDataset(i);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(i);
			int numSeries = dataset.getSeriesCount();
			for (int j = 0; j < numSeries; j++) {
				if (renderer.isSeriesVisible(j)) {
					returnValue.add((IRuskinChannel) dataset.getSeries(j));
				}
			}
		}
		return returnValue;
	}

	@Override
	public Range getVisibleHorRange() {
		return getHorizontalAxis().getRange();
	}

	@Override
	public Range getVisibleVerRange() {
		return getVerticalAxis().getRange();
	}

	@Override
	public Range getWholeHorRange() {
		Range domain = null;
		ValueAxis axis = null;
		if (getChart() == null)
			return null;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			domain = iterateVisibleXYDomainBounds();
			axis = getChart().getXYPlot().getDomainAxis();
		} else {
			int v = getFirstVisibleRange();
			if(v == -1) {
				LOG.info("no visible range found");
				return null;
			}
			XYDataset dataset = getChart().getXYPlot().getDataset(v);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(v);
			domain = iterateVisibleXYRangeBounds(dataset, renderer);
			axis = getChart().getXYPlot().getRangeAxis();
		}
		if (domain == null)
			return null;

		return Range.expand(domain, axis.getLowerMargin(), axis.getUpperMargin());
	}

	@Override
	public Range getWholeVerRange() {
		Range range = null;
		ValueAxis axis = null;
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			int v = getFirstVisibleRange();
			if(v == -1) {
				LOG.info("no visible range found");
				return null;
			}
			XYDataset dataset = getChart().getXYPlot().getDataset(v);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(v);
			range = iterateVisibleXYRangeBounds(dataset, renderer);
			axis = getChart().getXYPlot().getRangeAxis();
		} else {
			range = iterateVisibleXYDomainBounds();
			axis = getChart().getXYPlot().getDomainAxis();
		}

		if (range == null)
			return null;

		return Range.expand(range, axis.getLowerMargin(), axis.getUpperMargin());
	}

	@Override
	protected void handleAxisTrace(MouseEvent event) {
		if (!isShowCursor())
			return;

		verticalTraceLineItem = 0;
		if (horizontalAxisTrace || verticalAxisTrace) {
			horizontalTraceLineY = event.y;
			// switch axis depending on the channel plot mode
			RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
			verticalTraceLineItem = convertX2Item(event.x, edge);
			canvas.redraw();
		}
	}

	protected void handleKeyedAxisTrace(KeyEvent keyEvent) {
		
		if(verticalTraceLineItem == null)
		{
			return;
		}
		if (keyEvent.keyCode == SWT.ARROW_RIGHT)
		{
			if (verticalTraceLineItem < ruskinDataset.getMeasuredChannel(0).getItemCount() - 1)
			{
				verticalTraceLineItem = verticalTraceLineItem + 1;
			}
		}
		else if (keyEvent.keyCode == SWT.ARROW_LEFT)
		{
			if (verticalTraceLineItem > 0)
			{
				verticalTraceLineItem = verticalTraceLineItem - 1;
			}
		}
		
		
		this.fireDisplayChanged(DisplayChangeEventType.KEY);
		canvas.redraw();
		handleSelectionChange();

	}

	@Override
	protected void handleSelectionChange() {
		if(verticalTraceLineItem ==null || verticalTraceLineItem < 0) {
			return;
		}
		new EventManager().post(new EditorUpdateEvent(this, this.getRuskinDataset(),
				EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION, verticalTraceLineItem));
	}

	@Subscribe
	public void handleViewModeChange(EditorViewModeChangedEvent event) {
		this.chartChanged(null);
	}

	public boolean isCalibration() {
		return isCalibration;
	}

	public boolean isChannelPlotMode() {
		return isChannelMode;
	}

	/**
	 * True when at least one series of the type's dataset is visible. Calibration names containing
	 * "Raw " are looked up among raw types, others among engineering types. The type's position in
	 * that list is used as the chart dataset index, which relies on buildChartDatasets creating
	 * collections in the same order.
	 */
	public boolean isChannelTypeVisible(IChannelType type) {
		boolean visible = false;
		int n;
		List<IChannelType>types;
		if(type.getCalibrationName().contains("Raw ")) {
			types = getRuskinDataset().getRawTypes();
			n = types.indexOf(type);
		}else {
			types = getRuskinDataset().getEngineeringTypes();
			n = types.indexOf(type);
		}
		if (n == -1)
			return visible;
		XYDataset dataset = getChart().getXYPlot().getDataset(n);
		if (dataset == null)
			return visible;
		// check visibility of all channels from dataset
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			if (getChart().getXYPlot().getRenderer(n).isSeriesVisible(i)) {
				visible = true;
				break;
			}
		}

		return visible;

	}

	public Boolean isDrawAvgEnabled() {
		return drawAvg;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isEngineeringUnits() {
		return isEngineeringUnits;
	}

	public boolean isEventsVisibleDefault() {
		return eventsVisibleDefault;
	}

	@Override
	public boolean isHorRangeInverted() {
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL)
			return false;
		int v = getFirstVisibleRange();
		if(v == -1) return false;
		ValueAxis axis = getChart().getXYPlot().getRangeAxis(v);
		return axis.isInverted();
	}

	public boolean isLegendVisible() {
		return isLegendVisible;
	}

	public boolean isLive() {
		return isLive;
	}

	public boolean isRawChannels() {
		return isRawChannels;
	}

	@Override
	protected boolean isRefreshNeeded() {
		Rectangle avgZone = calcAvgZone();
		if(avgZone!=null && (previousZone==null || !avgZone.equals(previousZone))) {
			previousZone = avgZone;
			return true;
		}
		return super.isRefreshNeeded();
	}

	@Override
	public boolean isVerRangeInverted() {
		if (getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
			int v = getFirstVisibleRange();
			if(v == -1) return false;
			ValueAxis axis = getChart().getXYPlot().getRangeAxis(v);
			return axis.isInverted();
		}
		return getVerticalAxis().isInverted();
	}

	public Boolean isZoomed() {
		return isZoomed;
	}

	/**
	 * Returns the x extent of all visible series, or null when none are visible. Stored data uses
	 * the full extent. Live and micro-salinometer data use a trailing window ending at the last
	 * sample, sized in minutes from preferences. In those windowed branches minimum and maximum
	 * are overwritten by each visible series, so the last visible series decides the result.
	 */
	public Range iterateVisibleXYDomainBounds() {
		Double minimum = Double.POSITIVE_INFINITY;
		Double maximum = Double.NEGATIVE_INFINITY;
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			XYDataset dataset = getChart().getXYPlot().getDataset(d);
			XYItemRenderer renderer = getChart().getXYPlot().getRenderer(d);
			if (dataset != null) {
				for (int series = 0; series < dataset.getSeriesCount(); series++) {
					if (renderer != null && renderer.isSeriesVisible(series)) {
						int itemCount = dataset.getItemCount(series);

						if(ruskinDataset.isMicroSalinometer()) {
							if (itemCount > 0) {
								maximum = dataset.getXValue(series, itemCount - 1);
								Integer time = RBRPreferences.getMS310GraphLimit();
								// Minutes become milliseconds: a 10 minute limit gives 600000, so
								// a last x of 1000000 gives a minimum of 400000. A limit of 0
								// shows the whole series.
								Long longTime = time * 60L * 1000L;
								if (longTime != 0) {
									Long minimumLong = maximum.longValue() - longTime;
									minimum = minimumLong.doubleValue();
								} else {
									minimum = dataset.getXValue(series, 0);
								}
							}
						}else {
							if (!ruskinDataset.isLive()) {
								for (int item = 0; item < itemCount; item++) {
									minimum = Math.min(minimum, dataset.getXValue(series, item));
									maximum = Math.max(maximum, dataset.getXValue(series, item));
								}
							} else {
								if (itemCount > 0) {
									maximum = dataset.getXValue(series, itemCount - 1);
									Integer time = RBRPreferences
											.getLivePlotStreamGraphLimitForInstrument(ruskinDataset.getLoggerSerial());
									Long longTime = time * 60L * 1000L;
									Long minimumLong = maximum.longValue() - longTime;
									minimum = minimumLong.doubleValue();
									if (longTime == 0 || !ruskinDataset.isLive()) {
										minimum = dataset.getXValue(series, 0);
									} else if (itemCount > 0) {
										// Steps back to the last sample at or before the window
										// start. If it reaches index 0 the computed minimum is
										// kept, so the window may begin before the first sample.
										Integer index = itemCount - 1;
										while (index > 0 && dataset.getXValue(series, index) > minimum) {
											index--;
										}
										if (index != 0)
											minimum = dataset.getXValue(series, index);
									}
								}
							}
						}
					}
				}
			}
		}
		if (minimum == Double.POSITIVE_INFINITY)
			return null;

		// Kept ordered because Range needs lower <= upper.
		if(minimum > maximum)
			return new Range(maximum, minimum);
		return new Range(minimum, maximum);
	}

	/**
	 * Returns the y extent of the visible series of one dataset, skipping NaN values. With live or
	 * micro-salinometer data only the trailing window of samples counts. No values gives [0, 1],
	 * and a flat series is widened by 0.5 on each side, so a constant 3.2 gives [2.7, 3.7].
	 */
	public Range iterateVisibleXYRangeBounds(XYDataset dataset, XYItemRenderer renderer) {
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		for (int series = 0; series < dataset.getSeriesCount(); series++) {
			if (renderer != null && renderer.isSeriesVisible(series)) {
				int itemCount = dataset.getItemCount(series);

				if(ruskinDataset.isMicroSalinometer()) {
					Integer time = RBRPreferences.getMS310GraphLimit(); //Get the MS310 graph time limit
					// The limit in minutes is multiplied by 360 to get the number of trailing
					// samples: 10 minutes gives 3600 samples. A limit of 0, or fewer samples than
					// that, starts from the first sample.
					time = time*60*6; //the time limit is saved in minutes
					int lowestSample = itemCount - time;
					if(lowestSample <0 || time == 0) lowestSample = 0;
					for (int item = lowestSample; item < itemCount; item++) {
						Double lvalue = dataset.getYValue(series, item);
						Double uvalue = lvalue;
						if(!Double.isNaN(lvalue)) {
							minimum = Math.min(minimum, lvalue);
							maximum = Math.max(maximum, uvalue);
						}
					}
				}else {
					int lowestSample = 0;
					if(ruskinDataset.isLive()) {
						Integer time = RBRPreferences.getLivePlotStreamGraphLimitForInstrument(ruskinDataset.getLoggerSerial());
						// Streaming profiling data uses the same ×360 sample count; other live
						// data converts the limit to samples with the sample period or the
						// fetching rate.
						if(ruskinDataset.isProfiling() && ruskinDataset.isStreaming()) time= time*60*6;
						else {
							Long samplingPeriod;
							if(ruskinDataset.isStreaming()) samplingPeriod = ruskinDataset.getSamplePeriod();
							else samplingPeriod = ruskinDataset.getfetchingRate();
							// Samples in the window equal milliseconds divided by the sample period
							// in milliseconds. 5 minutes at a 2 s period gives 300000 / 2000 = 150
							// samples.
							time= (int) ((time*60L*1000L)/samplingPeriod);
						}
						// Streaming data keeps only the last time samples.
						if(ruskinDataset.isStreaming()){
							lowestSample = itemCount - time;
						}else{
							// Otherwise the window is time × 1000 domain units back from the last
							// x, and lowestSample becomes the last index at or before that point.
							Long longTime = time * 1000L;
							if (longTime != 0) {
								if (itemCount > 0) {
									Double maximumTime = dataset.getXValue(series, itemCount - 1);
									Long minimumLong = maximumTime.longValue() - longTime;
									Double minimumTime = minimumLong.doubleValue();
									Integer index = itemCount - 1;
									while (index > 0 && dataset.getXValue(series, index) > minimumTime) {
										index--;
									}
									lowestSample = index;
								}	
							}
						}
						// Guards against a window larger than the data and against a zero limit.
						if(lowestSample <0 || time == 0) lowestSample = 0;
					}
					for (int item = lowestSample; item < itemCount; item++) {
						Double lvalue = dataset.getYValue(series, item);
						Double uvalue = lvalue;
						if(!Double.isNaN(lvalue)) {
							minimum = Math.min(minimum, lvalue);
							maximum = Math.max(maximum, uvalue);
						}
					}
				}
			}
		}
		if (minimum == Double.POSITIVE_INFINITY)
			return new Range(0, 1);
		if (minimum == maximum) {
			LOG.trace("Y axis range length is null, expanding it a little...");
			minimum -= 0.5;
			maximum += 0.5;
			LOG.trace("Y axis range length is now: " + minimum + "::" + maximum);
		}
		LOG.trace("setting range: " + minimum + " to " + maximum);
		return new Range(minimum, maximum);
	}

	@Override
	public void keyPressed(KeyEvent event) {
		handleKeyedAxisTrace(event);

	}

	@Override
	public void keyReleased(KeyEvent event) {
	}

	public void mouseDoubleClick(MouseEvent event) {
		// A double-click resets zoom and refits both axes, but only while the cursor is shown.
		if (!isShowCursor())
			return;

		isZoomed = false;

		super.updateBounds = true;
		restoreAutoBounds();
	}

	public void notifyChartProgressListeners(ChartProgressEvent event) {
		// Called from chartProgress; order follows registration.
		for (ChartProgressListener l : chartProgressListeners) {
			l.chartProgress(event);
		}
	}

	public void plotChannel() {
		// Rebuilds the chart for channel mode and refits it; it does nothing in time mode. If the
		// chosen channel is missing, the failure is logged and the old chart stays.
		if (!isChannelPlotMode())
			return;
		try {
			setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			LOG.warn(e.getMessage());
			return;
		}
		fireDisplayChanged(DisplayChangeEventType.GENERAL);

		restoreAutoBounds();
	}

	public void plotTime() {
		// Time-mode counterpart of plotChannel; it refits before notifying, where plotChannel
		// notifies first.
		if (isChannelPlotMode())
			return;
		try {
			setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			LOG.warn(e.getMessage());
			return;
		}
		restoreAutoBounds();

		fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

	/**
	 * Recolours series after a channel colour preference changes. The key's position among the
	 * channel keys picks every series whose running position j, counted across all renderers, has
	 * that position modulo the key count. Keys that are not channel keys, or events before any
	 * chart exists, are ignored.
	 */
	public void propertyChange(IEclipsePreferences.PreferenceChangeEvent event) {
		if (ruskinChart == null)
			return;
		String key = event.getKey();
		List<String> keys = Arrays.asList(RBRPreferences.getChannelKeys());
		int index = keys.indexOf(key);
		if (index < 0)
			return;
		RGB rgb = RBRPreferences.getColorForKey(index);
		Color color = new Color(rgb.red, rgb.green, rgb.blue);
		int count = ruskinChart.getXYPlot().getRendererCount();
		boolean repaint = false;
		
		for (int i = 0, j = 0; i < count; i++) {
			XYItemRenderer render = ruskinChart.getXYPlot().getRenderer(i);
			// The inner loop walks series until one has no paint, and createChart sets a paint for
			// every series it creates.
			for (int k = 0; render.getSeriesPaint(k) != null; k++, j++) {
				if (j % RBRPreferences.getChannelKeys().length == index) {
					render.setSeriesPaint(k, color);
					Color temp_color;
					if (!isRepeatedChannel[i]) {
						temp_color = color;
					} else {
						temp_color = defaultYAxisColor;
					}
					ValueAxis temp_axis = ruskinChart.getXYPlot().getRangeAxis(i);
					temp_axis.setAxisLinePaint(temp_color);
					temp_axis.setTickMarkPaint(temp_color);
					temp_axis.setLabelPaint(temp_color);
					temp_axis.setTickLabelPaint(temp_color);
					repaint = true;
				}
			}
		}
		// The redraw is queued with asyncExec so that it runs on the UI thread.
		if (repaint)
			{ Display.getDefault().asyncExec(() -> forceRedraw(true));
		}
	}

	public void reloadCursor() {
		// Resends the selection event for any listening components
		if (verticalTraceLineItem != null)
		{
			new EventManager().post(new EditorUpdateEvent(this, this.getRuskinDataset(),
					EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION, verticalTraceLineItem));
		}
		
	}

	@Override
	public void removeChartProgressListener(ChartProgressListener listener) {
		chartProgressListeners.remove(listener);
	}

	// Support listeners
	@Override
	public void removeViewFocusListener(FocusListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.removeFocusListener(listener);
	}

	@Override
	public void removeViewKeyListener(KeyListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.removeKeyListener(listener);
	}

	@Override
	public void removeViewMouseListener(MouseListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.removeMouseListener(listener);
	}

	@Override
	public void removeViewMouseMoveListener(MouseMoveListener listener) {
		if (canvas != null && !canvas.isDisposed())
			canvas.removeMouseMoveListener(listener);
	}

	@Override
	public void repaint() {
		canvas.redraw();
	}

	@Override
	public void restoreAutoBounds() {
		isZoomed = false;

		super.updateBounds = true;
		adjustDomain();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
		adjustRange();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);

		this.forceRedraw();
	}

	public void saveChartAsPDF(File file) {
		// Exports the current chart at the panel's size, running the export synchronously on the
		// calling thread.
		ProgressMonitorForPDF runnable = new ProgressMonitorForPDF(file, getWidth(), getHeight(), getChart());
		runnable.run();
	}

	public void setCalibrationPoints(Integer[] ndx) {
		this.calibrationPoints = ndx==null?null:ndx.clone();
	}

	/**
	 * Switches to plotting against selectedChannelType without rebuilding; plotChannel does the
	 * rebuild. The previous x type's visibility is restored first, then the new type's current
	 * visibility is recorded, so the next mode change can put it back.
	 */
	public void setChannelPlotMode(IChannelType selectedChannelType) {
		isChannelMode = true;
		((XYPlot) getChart().getPlot()).setOrientation(PlotOrientation.HORIZONTAL);
		if (axisChannelType != null)
			setChannelsVisibleByType(axisChannelType, previousXChannelIsVisible);
		axisChannelType = selectedChannelType;
		previousXChannelIsVisible = isChannelTypeVisible(selectedChannelType);
		new EventManager().post(new ChartPanelPlotModeChangedEvent(this, axisChannelType));
	}

	public void setDrawAvg(boolean checked) {
		drawAvg = checked;		
	}
	
	public void setEngineeringUnits(boolean isEngineeringUnits) {
		this.isEngineeringUnits = isEngineeringUnits;
	}

	public void setEventsVisibleDefault(boolean visible) {
		this.eventsVisibleDefault = visible;
	}

	public void setisCalibration(boolean isCal) {
		isCalibration = isCal;		
	}

	public void setisMS310(boolean isMS310) {
		this.isMS310 = isMS310;		
	}

	public void setisTCal(boolean isTcal) {
		isTCal = isTcal;		
	}

	public void setLastvalue(int lastValueIndex) {
		// Read by calcAvgZone only in TCal, calibration or MS310 mode.
		this.lastValueIndex = lastValueIndex;
	}

	public void setLegendVisible(boolean isLegendVisible) {
		// The legend is added or removed before the flag is stored.
		showLegend(isLegendVisible);
		this.isLegendVisible = isLegendVisible;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public void setNStat(int nstat) {
		nStat = nstat;
	}
	
	public void setStatTimeRange(long statTimeRange) {
		this.statTimeRange = statTimeRange;
	}
	
	/**
	 * Rebuilding resets the axes and the cursor, so the domain range and cursor item are saved
	 * first. The cursor is put back right after the rebuild; the domain waits for setSavedDomain.
	 * A failed rebuild is printed and the old chart stays.
	 */
	public void setRawChannels(boolean isRawChannels) {
		this.isRawChannels = isRawChannels;
		savedDomain = getChart().getXYPlot().getDomainAxis(0).getRange();
		Integer savedLineItem = verticalTraceLineItem;
		try {
			setChart(createChart(ruskinDataset));
			showLegend(isLegendVisible());
		} catch (Exception e) {
			e.printStackTrace();
		}
		verticalTraceLineItem = savedLineItem;
		fireDisplayChanged(DisplayChangeEventType.RAW_TOGGLE);
		fireDisplayChanged(DisplayChangeEventType.KEY);
	}

	public void setRenderDataLines(boolean flag) {
		// Assumes every renderer is a RuskinDatasetRenderer, as createChart installs.
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(d)).setBaseLinesVisible(flag);
		}
	}

	public void setRenderDataPoints(boolean flag) {
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(d)).setBaseShapesVisible(flag);
			((RuskinDatasetRenderer) getChart().getXYPlot().getRenderer(d)).setBaseShapesFilled(flag);
		}
	}

	/**
	 * Installs a new dataset and rebuilds the chart. Null is ignored and the old dataset kept. The
	 * progress listener moves from the old chart to the new one, and the measured/derived
	 * visibility preferences are applied after the build, overriding what channelVisible restored.
	 * Bounds are refit even when building fails.
	 */
	public void setRuskinDataset(IDataset aDataset) {
		if (aDataset == null)
			return;
		ruskinDataset = aDataset;

		try {

			if (getChart() != null)
				getChart().removeProgressListener(this);
			setChart(createChart(ruskinDataset));
			showLegend(isLegendVisible());
			getChart().addProgressListener(this);
			setMeasuredParentChannelsVisible(!RBRPreferences.isHideMeasuredChannels());
			setMeasuredChannelsVisible(!RBRPreferences.isHideAllMeasuredChannels());
			setDerivedChannelsVisible(!RBRPreferences.isHideAllDerivedChannels());
			
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		restoreAutoBounds();

		// The visible buffer is sized to the new chart's axis count. createChart sizes it first,
		// so here it is only replaced when it still does not match.
		if (visible == null || visible.length != getChart().getXYPlot().getRangeAxisCount())
			visible = new Boolean[getChart().getXYPlot().getRangeAxisCount()];
	}
	
	public void setSavedDomain() {
		// savedDomain is null until setRawChannels has run.
		getChart().getXYPlot().getDomainAxis(0).setRange(savedDomain);
	}

	public void setSTDSampleSize(Integer stdSampleSize) {
		// Sets the band width, in samples, that drawCalibrationPoints passes to the blue band
		// around each calibration point.
		this.stdSampleSize = stdSampleSize;
		
	}

	public void setTimePlotMode() {
		// Leaves channel mode and restores the x-channel type's earlier visibility. The chart is
		// not rebuilt here; plotTime does that.
		isChannelMode = false;
		if (axisChannelType != null)
			setChannelsVisibleByType(axisChannelType, previousXChannelIsVisible);
		axisChannelType = null;
		new EventManager().post(new ChartPanelPlotModeChangedEvent(this, null));
	}

	public void setVerticalTraceLineItem(Integer index) {
		// No bounds check here; drawCursor clamps the index when it paints.
		verticalTraceLineItem = index;
	}

	@Override
	public void shiftHorRange(double delta) {
		ValueAxis[] axes = getHorizontalAxes();
		if (axes == null)
			return;
		LOG.error("delta: " + delta);
		for (ValueAxis axe : axes) {
			axe.setRange(axe.getLowerBound() + delta, axe.getUpperBound() + delta);
		}
		this.forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void shiftHorRangePercent(double delta) {
		ValueAxis[] axes = getHorizontalAxes();
		if (axes == null)
			return;
		for (ValueAxis axe : axes) {
			axe.zoomRange(delta, 1 + delta);
		}
		this.forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);

	}

	@Override
	public void shiftVerRange(double delta) {
		ValueAxis[] axes = getVerticalAxes();
		if (axes == null)
			return;
		for (ValueAxis axe : axes) {
			int mul = axe.isInverted() ? 1 : -1;
			double shift = delta * axe.getRange().getLength();
			axe.setRange(axe.getLowerBound() + mul * shift, axe.getUpperBound() + mul * shift);
		}
		this.forceRedraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);

	}

	/**
	 * Applies one visibility to every series and axis and records it in channelVisible, so
	 * rebuilds keep it.
	 */
	public void showHideAll(boolean show) {
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			XYDataset dataset = getChart().getXYPlot().getDataset(d);
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				getChart().getXYPlot().getRenderer(d).setSeriesVisible(i, show);
				if(channelVisible.get(d) == null)channelVisible.put(d, new HashMap<Integer, Boolean>());
				channelVisible.get(d).put(i, show);
			}
			if (areAxesVisible) {
				getChart().getXYPlot().getRangeAxis(d).setVisible(show);
			} else {
				visible[d] = show;
			}
		}
	}

	/**
	 * Toggles one series by renderer and series index, records the new state, and lets
	 * checkAxisForType show or hide its axis.
	 */
	public void showHideChannel(int rIndex, int sIndex) {
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(rIndex);
		IChannelType type = ((IRuskinChannel) ((XYSeriesCollection) getChart().getXYPlot().getDataset(rIndex))
				.getSeries(sIndex)).getType();
		boolean visible = !renderer.getSeriesVisible(sIndex);
		renderer.setSeriesVisible(sIndex, visible);

		if (channelVisible.get(rIndex) == null)
			channelVisible.put(rIndex, new HashMap<Integer, Boolean>());
		channelVisible.get(rIndex).put(sIndex, visible);
		this.checkAxisForType(type);
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Like showHideChannel, but sets the series visibility to the given value instead of toggling
	 * it.
	 */
	public void setChannelVisible(int rIndex, int sIndex, boolean visible) {
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(rIndex);
		IChannelType type = ((IRuskinChannel) ((XYSeriesCollection) getChart().getXYPlot().getDataset(rIndex))
				.getSeries(sIndex)).getType();

		renderer.setSeriesVisible(sIndex, visible);

		if (channelVisible.get(rIndex) == null)
			channelVisible.put(rIndex, new HashMap<Integer, Boolean>());
		channelVisible.get(rIndex).put(sIndex, visible);
		this.checkAxisForType(type);
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
	
	/**
	 * Sets every series of an engineering type to one visibility. The type's position in the
	 * engineering type list is used as the dataset index, the same assumption as
	 * isChannelTypeVisible; unknown types are ignored.
	 */
	public void setChannelsVisibleByType(IChannelType type, boolean show) {
		List<IChannelType> types = getRuskinDataset().getEngineeringTypes();
		int n = types.indexOf(type);
		if (n == -1)
			return;
		XYDataset dataset = getChart().getXYPlot().getDataset(n);
		if (dataset == null)
			return;
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(n);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			renderer.setSeriesVisible(i, show);
			if(channelVisible.get(n) == null) channelVisible.put(n, new HashMap<Integer, Boolean>());
			channelVisible.get(n).put(i, show);
		}
		if (areAxesVisible) {
			getChart().getXYPlot().getRangeAxis(n).setVisible(show);
		} else {
		    visible[n] = show;
		}
	}
	
	/**
	 * Applies one visibility to every derived channel type of the dataset.
	 */
	public void setDerivedChannelsVisible(boolean show) {
		Iterator<IRuskinChannel> itr = ruskinDataset.getDerivedChannelIterator();
		while (itr.hasNext()) {
			IChannelType t = itr.next().getType();
			setChannelsVisibleByType(t, show);
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);

	}
	
	/**
	 * Applies one visibility to every measured channel type of the dataset.
	 */
	public void setMeasuredChannelsVisible(boolean show) {
		Iterator<IRuskinChannel> itr = ruskinDataset.getMeasuredChannelIterator();
		while (itr.hasNext()) {
			IChannelType t = itr.next().getType();
			setChannelsVisibleByType(t, show);
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);

	}
	
	/**
	 * Applies the visibility to the parent types of each derived type, as given by getRParents,
	 * not to the derived types themselves.
	 */
	public void setMeasuredParentChannelsVisible(boolean visible) {
		Iterator<IRuskinChannel> itr = ruskinDataset.getDerivedChannelIterator();
		while (itr.hasNext()) {
			IChannelType t = itr.next().getType();
			if (t.getRParents() == null)
				continue;
			for (Iterator<IChannelType> ctitr = t.getRParents().iterator(); ctitr.hasNext();) {

				IChannelType h = ctitr.next();

				setChannelsVisibleByType(h, visible);

			}
		}
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);

	}
	
	public void showLegend(boolean show) {
		// A new legend is built for each call with true; false removes the chart's legend.
		if (show) {
			LegendTitle legendTitle = new LegendTitle(getChart().getPlot());
			legendTitle.setMargin(new RectangleInsets(1, 1, 1, 1));
			legendTitle.setBorder(1.0, 1.0, 1.0, 1.0);
			legendTitle.setBackgroundPaint(Color.WHITE);
			legendTitle.setPosition(RectangleEdge.BOTTOM);
			getChart().addLegend(legendTitle);
		} else {
			getChart().removeLegend();
		}
	}

	/**
	 * Shows only the series whose key number equals sIndex + 1 and hides all others. The number is
	 * the series key with the channel name (minus the raw short name), spaces and colons removed:
	 * key "3: Temp" with name "Temp" leaves "3", matching sIndex 2. A key that does not reduce to
	 * an integer makes parseInt throw.
	 */
	public void showOnlyChannel(int sIndex) {
		XYItemRenderer renderer = null;
		Integer seriesCount;
		Integer numOfDatasets = getChart().getXYPlot().getDatasetCount();

		IChannelType type = null;
		XYDataset dataset;
		String channelKey;
		String channelName;
		for(int i=0; i<numOfDatasets; i++) {
			dataset = getChart().getXYPlot().getDataset(i);
			seriesCount = dataset.getSeriesCount();
			renderer = getChart().getXYPlot().getRenderer(i);
			Boolean found = false;
			for (int j = 0; j < seriesCount; j++) {
				channelKey = ((XYSeriesCollection) dataset).getSeries(j).getKey().toString();
				channelName = ((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(j)).getName().replace(ChannelKeyEnum.RAW.getShortName(),"");
				channelKey = channelKey.replace(channelName, "");
				channelKey = channelKey.replace(" ", "");
				channelKey = channelKey.replace(":", "");
				if (Integer.parseInt(channelKey) == sIndex + 1) {
					type = ((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(j)).getType();
					renderer.setSeriesVisible(j, true);
					// channelVisible is updated only for datasets that already have an entry, so
					// other datasets are not remembered across rebuilds.
					if (channelVisible.get(i) != null)
						channelVisible.get(i).put(j, true);
					found = true;

					this.checkAxisForType(type);
					if (areAxesVisible) {
						getChart().getXYPlot().getRangeAxis(i).setVisible(found);
					} else
						visible[i] = found;

					
				} else {
					renderer.setSeriesVisible(j, false);
					if (channelVisible.get(i) != null)
						channelVisible.get(i).put(j, false);

					if (found == false && areAxesVisible) {
						getChart().getXYPlot().getRangeAxis(i).setVisible(found);
					} else {
						visible[i] = found;
					}
				}
			}
		}

		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);

	
	}

	public void showOnlyChannelType(IChannelType iChannelType) {
		// Shows only the dataset of one engineering type, hiding every other series and axis; an
		// unknown type changes nothing.
		List<IChannelType> types = getRuskinDataset().getEngineeringTypes();
		int n = types.indexOf(iChannelType);
		if (n == -1)
			return;
		for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
			XYDataset dataset = getChart().getXYPlot().getDataset(d);
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				getChart().getXYPlot().getRenderer(d).setSeriesVisible(i, d == n);
				if(channelVisible.get(d) == null) channelVisible.put(d, new HashMap<Integer, Boolean>());
				channelVisible.get(d).put(i, d == n);
			}
			if (areAxesVisible) {
				getChart().getXYPlot().getRangeAxis(d).setVisible(d == n);
			} else {
				visible[d] = d == n;
			}
		}
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}

	/**
	 * Hiding snapshots each axis's current visibility into visible before hiding it, and showing
	 * restores from that snapshot. Calling with false before true keeps the snapshot filled.
	 */
	public void toggleRangeAxesVisibility(boolean show) {
		areAxesVisible = show;
		ValueAxis axis = null;
		XYPlot xyPlot = getChart().getXYPlot();
		int numAxes = xyPlot.getRangeAxisCount();
		if (visible == null)
			visible = new Boolean[numAxes];
		for (int n = 0; n < numAxes; n++) {

			axis = xyPlot.getRangeAxis(n);
			if (!show) {
				visible[n] = axis.isVisible();
				axis.setVisible(false);
			} else
				axis.setVisible(visible[n]);
		}

	}

	@Override
	public void update() {
		this.fireDisplayChanged(DisplayChangeEventType.KEY);
		canvas.redraw();
	}

	  /**
	   * Halves (zoom in) or doubles (zoom out) the visible width. The new window is centred on the
	   * cursor's x when there is a cursor, otherwise on the middle of the data area. With a width
	   * of 800, zooming in requests a 400-pixel window centred on the cursor.
	   */
	  private void zoomHorRange(boolean zoomIn) {
		    Rectangle sda = getScreenDataArea();
		    int width = sda.width;
		    double factor;
		    if (zoomIn) {
		      factor = 1/2.0;
		    } else {
		      factor = 2;
		    }

		    Rectangle rect;
		    if (verticalTraceLineItem!= null && verticalTraceLineItem!=-1) {
		      RectangleEdge edge = RectangleEdge.BOTTOM;
		      int xCursor = convertItem2X(verticalTraceLineItem, edge);
		      rect = new Rectangle(xCursor-(int)(width*factor/2.0), sda.y, (int)(width*factor), sda.height);
		    } else {
		      rect = new Rectangle(sda.x + width/2-(int)(width*factor/2.0), sda.y, (int)(width*factor), sda.height);
		    }
		    zoom(rect);
			fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);

		  }

	@Override
	public void zoomInHorRange() {
		// Marked as zoomed before the zoom, the same for all four zoom entry points.
		isZoomed = true;
		zoomHorRange(true);
	}

	@Override
	public void zoomInVerRange() {
		isZoomed = true;
		zoomVerRange(true);
	}

	@Override
	public void zoomOutHorRange() {
		isZoomed = true;
		zoomHorRange(false);
	}

	@Override
	public void zoomOutVerRange() {
		isZoomed = true;
		zoomVerRange(false);
	}

	  /**
	   * In time mode with a cursor, each range axis is re-centred on its dataset's first-series
	   * value at the cursor and its length scaled: value 10, length 4, zoom in gives [9, 11].
	   * Otherwise it zooms a rectangle around the vertical centre of the data area.
	   */
	  private void zoomVerRange(boolean zoomIn) {
		    Rectangle sda = getScreenDataArea();
		    int height = sda.height;
		    double factor;
		    if (zoomIn) {
		      factor = 1/2.0;
		    } else {
		      factor = 2;
		    }

		    if (verticalTraceLineItem != null && verticalTraceLineItem!=-1 && getChart().getXYPlot().getOrientation() == PlotOrientation.VERTICAL) {
		    	for (int d = 0; d < getChart().getXYPlot().getDatasetCount(); d++) {
		    		XYDataset dset = getChart().getXYPlot().getDataset(d);
		    		if (dset.getItemCount(0) > verticalTraceLineItem) {
		    			Double value = dset.getYValue(0, verticalTraceLineItem);
		    			ValueAxis axis = getChart().getXYPlot().getRangeAxis(d);
		    			double length = axis.getRange().getLength();
		    			double lower = ((double) value - length*factor/2.0);
		    			double upper = ((double) value + length*factor/2.0);
		    			// Comparisons with NaN are false, so a NaN value at the cursor leaves that
		    			// axis unchanged.
		    			if (lower < upper) {
		    				Range newrange = new Range(lower, upper);
		    				axis.setRange(newrange);
		    			}

		    		}
		    	}
		    } else {
		    	Rectangle rect = new Rectangle(sda.x, sda.y + height/2-(int)(height*factor/2.0), sda.width,
		    			(int)(height*factor));
		    	zoom(rect);
			}
			fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
		}
}
