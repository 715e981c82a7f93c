/*
 * Swing-free SWT chart panel that turns an RSK logger dataset into a JFreeChart plot and keeps
 * per-series visibility in step with user actions and stored preferences. setRuskinDataset,
 * setRawChannels and plotChannel all rebuild the chart through createChart, which builds the
 * domain axis, calls createDatasets (itself calling buildChartDatasets) and then reapplies the
 * shared channelVisible map to the renderers. Each dataset index is one channel type with its own
 * range axis and renderer, and several methods rely on that index matching the type's position in
 * the dataset's type lists. When axes are hidden, per-axis visibility is recorded in visible[]
 * instead of on the axis.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RawChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinDatasetRenderer;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SWTUtils;
import com.jalrivio.ruskin.ui.charting.deprecated.views.SegmentedDateAxis;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

public class L2RuskinChartPanel extends RuskinChartPanel{
	
	private static final Logger LOG = Logger.getLogger(L2RuskinChartPanel.class);

	/**
	 * Only stored and returned by the accessors in this class.
	 */
	private Boolean isZoomable = true;

	/**
	 * Domain channel for channel plot mode; createChart resets and looks it up on each rebuild,
	 * and createDatasets reads it afterwards.
	 */
	IRuskinChannel xaxisChannel = null;

	// old code for deprecated ruskin charts

	public L2RuskinChartPanel(Composite parent) {
		 super(null, parent);
	}

	/**
	 * The dataset argument is not passed on; the chart is only built once setRuskinDataset or
	 * createChart is called.
	 */
	public L2RuskinChartPanel(IDataset dataset, Composite parent) {
		super(null, parent);
	}

	@Override
	public XYDataset[] buildChartDatasets(IDataset rd, IRuskinChannel xChannel) {
		// A null dataset still yields a single empty collection so callers can index datasets[0].
		if (rd == null) {
			XYDataset[] datasets = new XYDataset[1];
			datasets[0] = new XYSeriesCollection();
			return datasets;
		}
		List<XYSeriesCollection> collectionsList = new ArrayList<>();
		List<IRuskinChannel> channels;
		if(isRawChannels) {
			channels = rd.getRawChannels();
		}else {
			channels = rd.getAllEngineeringChannels();
		}
		for (IRuskinChannel channel: channels) {
			IChannelType type = channel.getType();

			if (xChannel != null) {
				if (type.equals(xChannel.getType()))
					this.setChannelsVisibleByType(type, false);
				IRuskinChannel measuredChannel = new L2RuskinChannel(type.getKey());
				if(isRawChannels) {
					// Raw channels carry the RAW marker in their key; removing it gives the base
					// key, whose type is then wrapped as a raw channel.
					String channelKey = type.getKey().replace(L2ChannelKeyEnum.RAW.getKey(), "");
					measuredChannel = new L2RuskinChannel(channelKey);
					measuredChannel = new L2RawChannel(measuredChannel.getType());
				}
				// Items are paired by index k, so the x channel is read at the same positions as
				// this channel; pairs whose x value is null are dropped.
				for (int k = 0; k < channel.getItemCount(); k++) {
					if (xChannel.getY(k) != null) {
						measuredChannel.add(xChannel.getY(k), channel.getY(k));
					}
				}
				channel = measuredChannel;
			}

			boolean found = false;
			// Matching is by the first series' type key; a collection is only created when none
			// matches, so each key ends up in exactly one collection.
			for (XYSeriesCollection collection : collectionsList) {
				if (((IRuskinChannel) collection.getSeries(0)).getTypeKey().equals(type.getKey())) {
					collection.addSeries((L2RuskinChannel)channel);
					found = true;
				}
			}
			if (found == false) {
				XYSeriesCollection collection = new XYSeriesCollection();
				collection.addSeries((L2RuskinChannel)channel);
				collectionsList.add(collection);
			}
		}

		return collectionsList.toArray(new XYDataset[collectionsList.size()]);
	}
	
	/**
	 * Returns the screen rectangle shading the last nStat samples that end at the averaging point,
	 * or null when there is nothing to shade.
	 */
	private Rectangle calcAvgZone() {
		double xLocation = 0;
		// Calibration-style panels anchor the zone at the last plotted item, and only once
		// lastValueIndex has reached nStat.
		if (isTCal || isCalibration || isMS310) {
			if (lastValueIndex == null || !drawAvg || lastValueIndex.intValue() < nStat)
				return null;

			Integer itemCount =  getChart().getXYPlot().getDataset(0).getItemCount(0);
			if (itemCount.intValue() < lastValueIndex.intValue()) {
				return null;
			} else {
				xLocation = getChart().getXYPlot().getDataset(0).getXValue(0, itemCount.intValue() - 1);
			}
		} else {
			if (verticalTraceLineItem == null || !drawAvg || isChannelPlotMode())
				return null;

			// A trace item of -1 means no trace line is set; an index past the end is clamped to
			// the last item.
			if (verticalTraceLineItem.intValue() != -1) {
				if (verticalTraceLineItem.intValue() >= ((XYPlot)this.getChart().getPlot()).getDataset(0).getItemCount(0)) {
					xLocation = getChart().getXYPlot().getDataset(0).getXValue(0, getChart().getXYPlot().getDataset(0).getItemCount(0) - 1);
				} else {
					xLocation = getChart().getXYPlot().getDataset(0).getXValue(0, verticalTraceLineItem);
				}
	
			}else {
				return null;
			}
		}

		RectangleEdge edge = isChannelPlotMode() ? RectangleEdge.LEFT : RectangleEdge.BOTTOM;
		ValueAxis axis = this.getChart().getXYPlot().getDomainAxis();
		Rectangle2D area = SWTUtils.toAwtRectangle(getScreenDataArea());
		int val = (int)axis.valueToJava2D(xLocation, area, edge);
		// Width is measured between the pixel positions of 0 and of the duration, so it is a
		// distance in pixels independent of where the zone sits.
		double zero = axis.valueToJava2D(0, area, edge);
		
		long length;
		// Modes other than continuous and burst use the bursting interval as the step; e.g. nStat
		// 5 with a step of 1000 gives a length of 4000 domain units.
		if (!((RSKDataset) getRuskinDataset()).getSamplingMode().equals(SamplingMode.CONTINUOUS) && !((RSKDataset) getRuskinDataset()).getSamplingMode().equals(SamplingMode.BURST))  {
			length = (nStat-1) * ((RSKDataset) getRuskinDataset()).getBurstingInterval();
		} else {
			length = (nStat-1) * getRuskinDataset().getSamplePeriod();
		}
		
		double l = (axis.valueToJava2D(length, area, edge));
		long w = (long) Math.abs(l - zero );

		Rectangle dataArea = getScreenDataArea();
		Rectangle avgZone = new Rectangle(0, 0, 0, 0);
		// The zone ends at val and is clipped at the data area's left edge: with val 300, w 80, x
		// 50 it is x 220, width 80; with val 100 it becomes x 50, width 50.
		avgZone.x = (int) Math.max(val - w, dataArea.x);
		avgZone.y = dataArea.y;
		avgZone.width = (int) Math.min(w, val - dataArea.x);
		avgZone.height = dataArea.height;
		return avgZone;
	}

	@Override
	public RuskinChart createChart(IDataset data) throws Exception {
		RSKDataset rskDataset = (RSKDataset) data;
		XYPlot plot = new XYPlot();
		
		// In channel plot mode the chosen channel becomes the domain axis and the plot is turned
		// horizontal, so the value axes run along the bottom.
		if (isChannelPlotMode()) {
			xaxisChannel = null;
			for (IRuskinChannel channel: rskDataset.getAllEngineeringChannels()) {
				if (channel.getType().equals(axisChannelType)) {
					xaxisChannel = channel;
					break;
				}
			}
			if (xaxisChannel == null)	throw new Exception("channel not found");
			
			NumberAxis axis = new NumberAxis(xaxisChannel.getDeprecatedChartLabel());
			axis.setAutoRangeStickyZero(false);
			axis.setAutoRangeIncludesZero(false);
			if (xaxisChannel.getTypeKey().equals(L2ChannelKeyEnum.DEPTH.getKey())) {
				axis.setInverted(true);
			}
			plot.setDomainAxis(axis);
			plot.setOrientation(PlotOrientation.HORIZONTAL);
		} else {
			// Time mode uses a segmented date axis with the dataset's breaks and no margins, so
			// the data fills the axis edge to edge.
			SegmentedDateAxis segmentedDateAxis = new SegmentedDateAxis(Messages.RuskinChartPanel_0, rskDataset.getNormalizedTimeZone());
			segmentedDateAxis.setUpperMargin(0);
			segmentedDateAxis.setLowerMargin(0);
			segmentedDateAxis.setBreaks(rskDataset.getBreaks());
			plot.setDomainAxis(segmentedDateAxis);
			plot.setOrientation(PlotOrientation.VERTICAL);
		}

		// ruskinChart must be assigned before createDatasets, which writes datasets, axes and
		// renderers onto its plot.
		ruskinChart = new RuskinChart(plot);
		ruskinChart.setBackgroundPaint(SWTUtils.toAwtColor(this.getParent().getBackground()));
		
		createDatasets(rskDataset);
		
		setChart(ruskinChart);
		// visible[] holds one entry per range axis and is reallocated only when the axis count
		// changes.
		if (visible == null || visible.length != this.getChart().getXYPlot().getRangeAxisCount()) {
			visible = new Boolean[this.getChart().getXYPlot().getRangeAxisCount()];
		}
		
		for (int d = 0; d < this.getChart().getXYPlot().getDatasetCount(); d++) {
			XYDataset dataset = ruskinChart.getXYPlot().getDataset(d);
			XYItemRenderer render = ruskinChart.getXYPlot().getRenderer(d);

			boolean isDatasetVisible = false;
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				// Series seen for the first time default to visible; stored choices survive
				// rebuilds because they are keyed by dataset and series index.
				if (channelVisible.get(d)==null) {
					channelVisible.put(d, new HashMap<>());
				}
				if (channelVisible.get(d).get(i) == null) {
					channelVisible.get(d).put(i, true);
				}
				boolean isSeriesVisible = channelVisible.get(d).get(i);
				render.setSeriesVisible(i, isSeriesVisible);
				
				if (isSeriesVisible) isDatasetVisible = true;
			}
			// An axis is shown only if at least one of its series is visible; when axes are
			// globally hidden, that state is kept in visible[d] instead.
			if (areAxesVisible)
				getChart().getXYPlot().getRangeAxis(d).setVisible(isDatasetVisible);
			else {
				getChart().getXYPlot().getRangeAxis(d).setVisible(false);
				visible[d] = isDatasetVisible;
			}
		}
		return ruskinChart;
	}
	
	/**
	 * Installs each dataset with a matching range axis and renderer at the same index, and colors
	 * series from the preference palette.
	 */
	public void createDatasets(RSKDataset rskDataset) {
		XYDataset[] datasets = null;
		
		if (!isChannelPlotMode()) {
			datasets = buildChartDatasets(rskDataset);
		} else {
			datasets = buildChartDatasets(rskDataset, xaxisChannel);
		}
		
		// isRepeatedChannel[i] ends up true when dataset i holds more than one series.
		isRepeatedChannel=new boolean[datasets.length];
		int count = 0;
		Font font = new Font("Lucida Sans Unicode", Font.PLAIN, 12);
		for (int i = 0; i < datasets.length; i++) {
			ruskinChart.getXYPlot().setDataset(i, datasets[i]);
			// Empty collections are installed but get no axis or renderer.
			if(datasets[i].getSeriesCount()==0) {
				continue;
			}
			IRuskinChannel channel = (L2RuskinChannel)((XYSeriesCollection)datasets[i]).getSeries(0);
			String label = channel.getName() + " (" + channel.getUnits() + ")";
			NumberAxis axis = new NumberAxis(label);
			axis.setAutoRangeIncludesZero(false);
			axis.setLabelFont(font);
			if (channel.getTypeKey().equals(L2ChannelKeyEnum.DEPTH.getKey()) && !isChannelPlotMode()) {
				axis.setInverted(true);
			}
			axis.setAutoRangeStickyZero(false);
			ruskinChart.getXYPlot().setRangeAxis(i, axis, false);
			ruskinChart.getXYPlot().setRangeAxisLocation(i, AxisLocation.BOTTOM_OR_LEFT, false);
			ruskinChart.getXYPlot().mapDatasetToRangeAxis(i, i);
			
			XYItemRenderer r = new RuskinDatasetRenderer();
			for (int s = 0; s < datasets[i].getSeriesCount(); s++) {
				// Series of the domain channel's type are hidden in channel plot mode.
				if (isChannelPlotMode() && channel.getType().equals(xaxisChannel.getType()))
					r.setSeriesVisible(s, false);
				else
					r.setSeriesVisible(s, true);
				channel = ((L2RuskinChannel)((XYSeriesCollection)datasets[i]).getSeries(s));
				// The palette index runs over all series across datasets, wrapping at the number
				// of preference keys.
				int index = (count + s) % RBRPreferences.getChannelKeys().length;
				// A key with a leading number before a colon picks the color by that number
				// instead, e.g. "3: ..." gives 2 before the final wrap.
				if(channel.getKey().toString().contains(":")) {					
					index = Integer.parseInt(channel.getKey().toString().split(":")[0]) - 1 % RBRPreferences.getChannelKeys().length;
					index = index % RBRPreferences.getChannelKeys().length;
				}


				RGB rgb = RBRPreferences.getColorForKey(index);
				java.awt.Color color = new java.awt.Color(rgb.red, rgb.green, rgb.blue);
				r.setSeriesPaint(s, color);
				
				Color temp_color;
				// Axis paint is rewritten on every pass, so a single-series axis takes its series
				// color and a shared axis ends with defaultYAxisColor.
				if(s == 0) {
					temp_color = color;
					isRepeatedChannel[i] = false;
				}else {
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
	}

	/**
	 * Fills the zone from calcAvgZone with translucent dark yellow; nothing is drawn when it
	 * returns null.
	 */
	@Override
	protected void drawAvgZone(GC gc) {
		Rectangle avgZone = calcAvgZone();
		if (avgZone != null) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
			gc.setAlpha(50);
			gc.fillRectangle(avgZone);
		}
	}

	/**
	 * Applies the per-kind hide preferences to either the derived channels (true) or the measured
	 * ones (false), skipping the other group. The first matching kind in the chain decides;
	 * channels of no listed kind keep their current visibility.
	 */
	private void hideDefaultChannels(boolean isDerived) {

		for (int rIndex = 0; rIndex < this.getChart().getXYPlot().getRendererCount(); rIndex++) {
			int seriesCount = ((XYSeriesCollection) this.getChart().getXYPlot().getDataset(rIndex)).getSeriesCount();
			for (int sIndex = 0; sIndex < seriesCount; sIndex++) {
				IRuskinChannel channel = (IRuskinChannel) ((XYSeriesCollection) this.getChart().getXYPlot().getDataset(rIndex)).getSeries(sIndex);
				if (channel.isDerived() == !isDerived) {
					continue;
				}

				if (channel.isTemperatureChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideTemperatureChannels());
				} else if (channel.isConductivityChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideConductivityChannels());
				} else if (channel.isPressureChannel()) {
					// Pressure and dissolved oxygen have separate preferences for derived and
					// measured channels.
					if (channel.isDerived()) {
						setChannelVisible(rIndex, sIndex, !RBRPreferences.isHidePressureDerivedChannels());
					} else {
						setChannelVisible(rIndex, sIndex, !RBRPreferences.isHidePressureChannels());
					}
				} else if (channel.isDissolvedOxygenChannel()) {
					if (channel.isDerived()) {
						setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideDissolvedO2DerivedChannels());
					} else {
						setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideDissolvedO2Channels());
					}
				} else if (channel.isFluorometerChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideFluorometryChannels());
				} else if (channel.ispHChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHidepHChannels());
				} else if (channel.isPARChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideParChannels());
				} else if (channel.isORPChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideOrpChannels());
				} else if (channel.isTransmittanceChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideTransmittanceChannels());
				} else if (channel.isTurbidityChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideTurbidityChannels());
				} else if (channel.isVoltageChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideVoltageChannels());
				} else if (channel.isSalinityChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideSalinityChannels());
				} else if (channel.isDepthChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideDepthChannels());
				} else if (channel.isDensityAnomalyChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideDensityAnomalyChannels());
				} else if (channel.isSpecificConductivityChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideSpecificConductivityChannels());
				} else if(channel.isSpeedOfSoundChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideSpeedOfSoundChannels());
				}else if(channel.isAltimeterDistanceChannel() || channel.isAltimeterEchoChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideDistanceChannels());
				} else if(channel.isRBROptodeOxygenConcentrationChannel() || channel.isRBROptodeOxygenSaturationChannel()) {
					setChannelVisible(rIndex, sIndex, !RBRPreferences.isHideOptodeChannels());
				}
			}
		}
	}
	
	
	@Override
	public boolean isChannelTypeVisible(IChannelType type) {
		boolean visible = false;
		
		int n;
		if (type.getCalibrationName().contains("Raw ")) {
			List<IChannelType> types = getRuskinDataset().getRawTypes(); 
			n = types.indexOf(type);
		} else {
			List<IChannelType> types = ((RSKDataset) getRuskinDataset()).getEngineeringTypes();
			n = types.indexOf(type);
		}

		if (n == -1) return visible;

		XYDataset dataset = this.getChart().getXYPlot().getDataset(n);
		if (dataset != null) {
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				if (this.getChart().getXYPlot().getRenderer(n).isSeriesVisible(i)) {
					visible = true;
					break;
				}
			}
		}
		return visible;
	}

	public Boolean isZoomable() {  return isZoomable;}
	
	@Override
	public void mouseDown(MouseEvent event) {
		Rectangle scaledDataArea = getScreenDataArea();
		mouseDownPoint = getPointInRectangle(event.x, event.y, scaledDataArea);
		// Anchor and entity lookup use coordinates relative to the client area.
		int x = event.x - getClientArea().x;
		int y = event.y - getClientArea().y;
		anchor = new Point2D.Double(x, y);
		ChartEntity entity = null;
		if (info != null) {
			EntityCollection entities = info.getEntityCollection();
			if (entities != null) {
				entity = entities.getEntity(x, y);
			}
		}
		mouseModeOverride = flipMode(mouseMode, event.stateMask);
		switch (mouseModeOverride) {
		case CURSOR: {
			if (scaledDataArea.contains(event.x, event.y)) {
				setHorizontalAxisTrace(true);
				// The trace is moved and selection listeners updated before chart listeners are
				// told of the click.
				handleAxisTrace(event);
				handleSelectionChange();
				Object[] listeners = chartMouseListeners.getListeners(ChartMouseListener.class);
				if (listeners.length != 0) {
					java.awt.event.MouseEvent mouseEvent = SWTUtils.toAwtMouseEvent(event);
					ChartMouseEvent chartEvent = new ChartMouseEvent(getChart(), mouseEvent, entity);
					// Listeners are notified from last registered to first.
					for (int i = listeners.length - 1; i >= 0; i--) {
						((ChartMouseListener) listeners[i]).chartMouseClicked(chartEvent);
					}
				}
				canvas.redraw();
			}
		}
			break;
		}
	}
	
	@Override
	public void plotChannel() {
		if (!isChannelPlotMode()) return;
		
		try {
			setChart(createChart(getRuskinDataset()));
		} catch (Exception e) {
			LOG.warn(e.getMessage());
			return;
		}
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
		restoreAutoBounds();
	}
	
	public void redrawCanvas() {
		canvas.redraw();
	}
	
	public void setIsZoomable (Boolean isZoomable) { this.isZoomable = isZoomable; }
	
	@Override
	public void setRawChannels(boolean isRawChannels) {
		// The flag must be set before createChart, because buildChartDatasets reads it to choose
		// raw or engineering channels.
		this.isRawChannels = isRawChannels;

		// The domain range and trace item are saved before the rebuild replaces the chart, and the
		// trace item is put back afterwards.
		savedDomain = this.getChart().getXYPlot().getDomainAxis(0).getRange();
		Integer savedLineItem = verticalTraceLineItem;

		try {
			setChart(createChart(ruskinDataset));
			showLegend(isLegendVisible());
		} catch (Exception e) {
			e.printStackTrace();
		}

		verticalTraceLineItem = savedLineItem;

		// Listeners get RAW_TOGGLE first, then KEY.
		fireDisplayChanged(DisplayChangeEventType.RAW_TOGGLE);
		fireDisplayChanged(DisplayChangeEventType.KEY);
	}
	
	@Override
	public void setRuskinDataset(IDataset dataset) {
		// A null dataset is ignored and leaves the current chart in place.
		if (dataset == null) return;	
		ruskinDataset = dataset;
		
		try {
			// The progress listener is moved from the old chart to the new one so it is not
			// registered on a discarded chart.
			if (getChart() != null) {
				getChart().removeProgressListener(this);
			}
			setChart(createChart(ruskinDataset));
			showLegend(isLegendVisible());
			getChart().addProgressListener(this);
			// Blanket visibility preferences are applied first; hideDefaultChannels then reapplies
			// per-kind preferences on top of them for each group hidden as a whole.
			setMeasuredParentChannelsVisible(!RBRPreferences.isHideMeasuredChannels());
			setMeasuredChannelsVisible(!RBRPreferences.isHideAllMeasuredChannels());
			setDerivedChannelsVisible(!RBRPreferences.isHideAllDerivedChannels());

			if (RBRPreferences.isHideAllMeasuredChannels()) {
				hideDefaultChannels(false);
			}
			if (RBRPreferences.isHideAllDerivedChannels()) {
				hideDefaultChannels(true);
			}

		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		restoreAutoBounds();
		// visible[] is resized to the new axis count when it does not already match it.
		if (visible == null || visible.length != this.getChart().getXYPlot().getRangeAxisCount())
			visible = new Boolean[this.getChart().getXYPlot().getRangeAxisCount()];
	}


	
	@Override
	public void setChannelsVisibleByType(IChannelType type, boolean show) {
		List<IChannelType> types = getRuskinDataset().getEngineeringTypes();
		int n = types.indexOf(type);
		if (n == -1) return;
		XYDataset dataset = this.getChart().getXYPlot().getDataset(n);
		if (dataset == null) return;
		XYItemRenderer renderer = getChart().getXYPlot().getRenderer(n);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			renderer.setSeriesVisible(i, show);
			if (channelVisible.get(n) == null)
				channelVisible.put(n, new HashMap<>());
			channelVisible.get(n).put(i, show);
		}
		if (areAxesVisible)
			getChart().getXYPlot().getRangeAxis(n).setVisible(show);
		else
			visible[n] = show;
	}

	@Override
	public void showOnlyChannel(int sIndex) {
	    XYItemRenderer renderer = null;
	    Integer numOfDatasets = this.getChart().getXYPlot().getDatasetCount();
	    IChannelType type = null;
	    for (int i = 0; i < numOfDatasets; i++) {
	        XYDataset dataset = this.getChart().getXYPlot().getDataset(i);
	        Integer seriesCount = dataset.getSeriesCount();
	        renderer = this.getChart().getXYPlot().getRenderer(i);
	        Boolean found = false;
	        for (int j = 0; j < seriesCount; j++) {
	            String channelKey = ((XYSeriesCollection) dataset).getSeries(j).getKey().toString();
	            // Strip the channel name from the series key, leaving its channel number
	            String channelName = ((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(j)).getName().toLowerCase(Locale.ROOT).replace(L2ChannelKeyEnum.RAW.getKey().toLowerCase(Locale.ROOT), "");
	            // Example: key "3: Temperature" with name "Temperature" leaves "3", which matches
	            // sIndex 2. A leftover that is not a number makes parseInt throw.
	            channelKey = channelKey.toLowerCase(Locale.ROOT).replace(channelName.toLowerCase(Locale.ROOT), "");
	            channelKey = channelKey.replace(" ", "");
	            channelKey = channelKey.replace(":", "");
	            if ( Integer.parseInt(channelKey) == sIndex + 1) {
	                type = ((IRuskinChannel) ((XYSeriesCollection) dataset).getSeries(j)).getType();
	                renderer.setSeriesVisible(j, true);
	                // Stored state is only updated for datasets that already have an entry in
	                // channelVisible.
	                if (channelVisible.get(i) != null)
	                    channelVisible.get(i).put(j, true);
	                found = true;
	                // found is reset per dataset, so each axis reflects whether its own dataset
	                // holds the shown channel.
	                this.checkAxisForType(type);
	                if (areAxesVisible) {
	                    this.getChart().getXYPlot().getRangeAxis(i).setVisible(found);
	                } else {
	                    visible[i] = found;
	                }
	            } else {
	                renderer.setSeriesVisible(j, false);
	                if (channelVisible.get(i) != null)
	                    channelVisible.get(i).put(j, false);
	                if (!found && areAxesVisible)
	                    this.getChart().getXYPlot().getRangeAxis(i).setVisible(found);
	                else
	                    visible[i] = found;
	            }
	        }
	    }
	    // Listeners get GENERAL, then CHANNEL.
	    fireDisplayChanged(DisplayChangeEventType.GENERAL);
	    fireDisplayChanged(DisplayChangeEventType.CHANNEL);
	}
}
