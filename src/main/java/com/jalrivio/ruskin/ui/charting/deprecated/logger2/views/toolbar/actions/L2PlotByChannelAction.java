package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2StaticPlotView;

import org.eclipse.jface.action.Action;

/**
 * Check-box action that switches the static plot to show one channel type against the vertical
 * axis.
 */
public class L2PlotByChannelAction extends Action {

	protected L2StaticPlotView plotView;	// The L2StaticPlotView that we are controlling
	protected IChannelType channelType;		// Channel type to be displayed in this instance
	protected int actionIndex;				// Index within the set of actions
	protected L2PlotByChannelActionMenu parentMenu;	// Allows us to report who should be checkmarked.

	public L2PlotByChannelAction(L2StaticPlotView staticPlotView, IChannelType selectedChannel, int index, L2PlotByChannelActionMenu menu) {
		super("", AS_CHECK_BOX);
		plotView = staticPlotView;
		channelType = selectedChannel;
		actionIndex = index;
		parentMenu = menu;
	}

	@Override
	public void run() {

		// ------------------- ensure mode is now 'channel'
		plotView.getChartPanel().setChannelPlotMode(channelType);

		// ------------------- ensure the trace is off
		if (plotView.getDataView() != null) {
			plotView.getChartPanel().setHorizontalAxisTrace(false);
			plotView.getChartPanel().getChart().getXYPlot().setDomainCrosshairVisible(false);
			plotView.hideDataView();
			plotView.getMainComposite().layout(true);
		}

		// plotChannel may reset the legend, so its visibility is saved and restored around it.
		Boolean visible = plotView.getChartPanel().isLegendVisible();
		plotView.getChartPanel().plotChannel();
		plotView.getChartPanel().showLegend(visible);

		// Lets the menu keep exactly one action checked.
		parentMenu.actionRan(actionIndex);
	}
}
