package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;

import org.eclipse.jface.action.Action;

/**
 * Action to plot data against time.
 * The first item in the list of actions available from the PlotByChannelActionMenu.
 * 
 */
public class PlotByTimeAction
    extends Action {

    /*--------------------------------------------------------------------------------------
     - NON-STATIC FIELDS
     --------------------------------------------------------------------------------------*/
    protected StaticPlotView plotView;
    protected int actionIndex;
    protected PlotByChannelActionMenu parentMenu;

    /*--------------------------------------------------------------------------------------
     - CONSTRUCTORS / FACTORY METHODS
     --------------------------------------------------------------------------------------*/
    public PlotByTimeAction(StaticPlotView staticPlotView, PlotByChannelActionMenu menu) {
        // Index 0 identifies the time item to the parent menu, and channels start at 1.
        super("Time", Action.AS_PUSH_BUTTON);
        plotView = staticPlotView;
        actionIndex = 0;
        parentMenu = menu;
    }

    /*--------------------------------------------------------------------------------------
     - NON-STATIC METHODS
     --------------------------------------------------------------------------------------*/

    /**
     * Method called when "Time" is to be displayed as the x-axis.
     */
    @Override
    public void run() {

        // Set the correct plot mode
        plotView.getChartPanel().setTimePlotMode();

        // Plot the graph
        plotView.getChartPanel().plotTime();

        // Now the data is plotted, check whether the legend is visible.
        Boolean visible = plotView.getChartPanel().isLegendVisible();
        // Re-set the legend.
        plotView.getChartPanel().showLegend(visible);

        // Enable trace lines for the plot.
        plotView.getChartPanel().setHorizontalAxisTrace(true);

        // Show the data tree.
        plotView.showDataView();

        // Inform the submenu that the action has been run.
        parentMenu.actionRan(actionIndex);
    }
}
