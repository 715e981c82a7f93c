package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.L2StaticPlotView;

import org.eclipse.jface.action.Action;

/**
 * This action class sets a chart to display 'Over Time' mode.
 * This shows all readings from all channels over a period of time
 *
 */
public class L2PlotByTimeAction extends Action {

  protected L2PlotByChannelActionMenu parentMenu;
  protected int actionIndex;
  protected L2StaticPlotView plotView;

  public L2PlotByTimeAction(L2StaticPlotView staticPlotView, L2PlotByChannelActionMenu menu) {
    super("Time", Action.AS_CHECK_BOX);
    plotView = staticPlotView;
    actionIndex = 0;
    parentMenu = menu;
  }

  /**
   * Switches the panel to time mode before plotting, so the time plot is drawn under the new mode;
   * the legend is then re-applied with its current visibility.
   */
  public void run() {
    plotView.getChartPanel().setTimePlotMode();
    plotView.getChartPanel().plotTime();
    Boolean visible = plotView.getChartPanel().isLegendVisible();
    plotView.getChartPanel().showLegend(visible);
    plotView.getChartPanel().setHorizontalAxisTrace(true);
    plotView.showDataView();
    // Reports index 0 to the parent menu, which treats this entry as the first choice in its
    // group.
    parentMenu.actionRan(actionIndex);
  }
}
