/*
 * Eclipse view showing a non-live logger chart, with a plot-by-channel drop-down added to its
 * toolbar. Most query and command methods delegate straight to the chart panel from the base view
 * and assume it is non-null; only the two selected-sample getters check for a missing panel.
 * getAdapter offers the view's dataset or chart panel before falling back to the platform adapter
 * manager. The selected sample and its time come from the panel's vertical trace line.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporter;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions.L2PlotByChannelActionMenu;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;

public class L2StaticPlotView extends L2AbstractPlotView implements IStaticPlotView {

	public static final String ID = "L2StaticPlotView";

	private String secondaryViewId;

	/**
	 * Sets the isLive property to false, thus setting the view to static.
	 */
	public L2StaticPlotView() {
		super();
		isLive = false;
	}

	public boolean areRawChannelsDisplayed() {
		return getChartPanel().isRawChannels();
	}

	public boolean areStatisticsEnabled() {
		return getChartPanel().isDrawAvgEnabled();
	}

	@Override
	protected void createMoreActions() {
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();

		// The menu captures getChartPanel() in its constructor, so the panel must already exist
		// when this runs.
		plotByChannelAction = new L2PlotByChannelActionMenu(this);
		toolBarManager.add(plotByChannelAction);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		// The dataset is tried before the chart panel, so a type that both satisfy resolves to the
		// dataset.
		if (adapter.isInstance(getDataset())) {
			return adapter.cast(getDataset());
		}
		if (adapter.isInstance(getChartPanel())) {
			return adapter.cast(getChartPanel());
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public PlotExporter getExporter() {
		// The export is sized to the panel's bounds at the moment of the call.
		return new PlotExporter(getChartPanel().getBounds().width, getChartPanel().getBounds().height, getChartPanel().getChart());
	}

	public String getSecondaryViewId() {
		return secondaryViewId;
	}

	/**
	 * Returns null when there is no chart panel or no vertical trace line item.
	 */
	public Sample getSelectedSampleSample() {
		if (getChartPanel() == null || getChartPanel().getVerticalTraceLineItem() == null)
			return null;
		return new Sample(getChartPanel().getVerticalTraceLineItem());
	}

	/**
	 * Returns -1 when there is no panel or no trace line; otherwise the trace line item is
	 * returned as the time.
	 */
	public long getSelectedSampleTime() {
		if (getChartPanel() == null)
			return -1;
		else if (getChartPanel().getVerticalTraceLineItem() != null)
			return getChartPanel().getVerticalTraceLineItem();
		return -1;
	}

	public int getStatisticsSampleSize() {
		return getChartPanel().getNStat();
	}

	public long getStatisticsTimeRange() {
		return getChartPanel().getStatTimeRange();
	}

	public boolean isChannelPlotMode() {
		return getChartPanel().isChannelPlotMode();
	}

	public void setCalibrationPoints(Integer[] channels) {
		getChartPanel().setCalibrationPoints(channels);
		// Listeners get a cursor display change and the chart is repainted only after the new
		// points are stored.
		getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
		getChartPanel().forceRedraw();
	}

	public void setSecondaryViewId(String secondaryViewId) {
		this.secondaryViewId = secondaryViewId;
	}

	public void showOnlyChannel(int channelIndex) {
		getChartPanel().showOnlyChannel(channelIndex);
	}

	public void showOnlyChannelType(IChannelType type) {
		getChartPanel().showOnlyChannelType(type);
	}
}
