/*
 * Provides a non-live plot view that answers the static plot view interface mostly by forwarding
 * to the chart panel held by its parent view. The constructor marks the view as not live, and
 * createMoreActions adds a plot-by-channel menu to the toolbar. Queries about raw channels,
 * statistics, channel mode and the selected sample read from the chart panel. Only the two
 * selected-sample getters check for a missing panel; the rest assume it exists. The conductivity,
 * salinity and temperature setters do nothing here.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.IStaticPlotView;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.ui.charting.deprecated.actions.PlotExporter;
import com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions.PlotByChannelActionMenu;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;

public class StaticPlotView extends AbstractPlotView implements IStaticPlotView {

	// Constants -----------------------------------------------------------------------------------
	public static final String ID = "StaticPlotView";
	// Fields -------------------------------------------------------------------------------------
	private String secondaryViewId;

	// Constructors --------------------------------------------------------------------------------
	public StaticPlotView() {
		super();
		// Set after super() so it overrides whatever the superclass constructor leaves in the
		// inherited flag.
		isLive = false;
	}

	@Override
	public boolean areRawChannelsDisplayed() {
		return this.getChartPanel().isRawChannels();
	}

	@Override
	public boolean areStatisticsEnabled() {
		return this.getChartPanel().isDrawAvgEnabled();
	}

	@Override
	protected void createMoreActions() {
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		// show by channel
		plotByChannelAction = new PlotByChannelActionMenu(this);
		toolBarManager.add(plotByChannelAction);
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The order of checks matters: if the dataset and the chart panel both match the requested
		// type, the dataset wins. A null dataset never matches, because isInstance(null) is false.
		// Anything else falls through to the platform adapter manager.
		if (adapter.isInstance(getDataset()))
			return adapter.cast(getDataset());
		else if (adapter.isInstance(getChartPanel()))
			return adapter.cast(getChartPanel());
		else
			return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	@Override
	public Integer getAveragingTime() {
		// Always null, matching the empty setAveragingTime below; this view keeps no averaging
		// time.
		return null;
	}

	@Override
	public IDataset getExportDataset() {
		return getDataset();
	}

	@Override
	public PlotExporter getExporter() {
		// Width and height come from the panel's current bounds, so the export size follows the
		// on-screen size at the moment of the call.
		PlotExporter plotExporter = new PlotExporter(this.getChartPanel().getBounds().width, this
				.getChartPanel().getBounds().height, this.getChartPanel().getChart());
		return plotExporter;
	}

	public String getSecondaryViewId() {
		return secondaryViewId;
	}

	@Override
	public Sample getSelectedSampleSample() {
		// The trace line item is used as both sample value and time and is narrowed to int. Null
		// means no chart panel or no selected sample, like -1 in getSelectedSampleTime.
		if (this.getChartPanel() == null || this.getChartPanel().getVerticalTraceLineItem() == null) {
			return null;
		}
		return new Sample(this.getChartPanel().getVerticalTraceLineItem().intValue());
	}

	@Override
	public long getSelectedSampleTime() {
		// -1 stands for no panel or no trace line. Otherwise the trace item is narrowed through
		// intValue().
		if (this.getChartPanel() == null) {
			return -1;
		}
		if (this.getChartPanel().getVerticalTraceLineItem() != null) {
			return this.getChartPanel().getVerticalTraceLineItem().intValue();
		} else
			return -1;
	}

	@Override
	public int getStatisticsSampleSize() {
		return this.getChartPanel().getNStat();
	}

	@Override
	public long getStatisticsTimeRange() {
		return this.getChartPanel().getStatTimeRange();
	}

	@Override
	public boolean isChannelPlotMode() {
		return this.getChartPanel().isChannelPlotMode();
	}

	@Override
	public void setAveragingTime(Integer averagingTime) {
	}

	@Override
	public void setCalibrationPoints(Integer[] ndx) {
		// The index array is passed through unchanged; its meaning and null handling belong to the
		// chart panel.
		this.getChartPanel().setCalibrationPoints(ndx);
	}

	@Override
	public void setRawSampleConductivity(Double condValue) {
		// NOT USED by this implementation
	}

	@Override
	public void setRawStandardConductivity(Double condValue) {
		// NOT USED by this implementation
	}

	@Override
	public void setSalinityValue(Double salinity) {
		// NOT USED by this implementation
	}

	@Override
	public void setSampleConductivity(Double condValue) {
		// NOT USED by this implementation
	}

	public void setSecondaryViewId(String secondaryViewId) {
		this.secondaryViewId = secondaryViewId;
	}

	@Override
	public void setStandardConductivity(Double condValue) {
		// NOT USED by this implementation
	}

	@Override
	public void setStandardDeviationOfSalinity(Double std) {
		// NOT USED by this implementation
	}

	@Override
	public void setTemperatureValue(Double temperature) {
		// NOT USED by this implementation
	}

	@Override
	public void showOnlyChannel(int index) {
		// The chart panel applies the channel filter; this view stores no channel state of its
		// own.
		this.getChartPanel().showOnlyChannel(index);
	}

	@Override
	public void showOnlyChannelType(IChannelType type) {
		this.getChartPanel().showOnlyChannelType(type);
	}

}
