package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.ui.charting.deprecated.views.StaticPlotView;

import org.eclipse.jface.action.Action;

/**
 * One of the actions available from PlotByChannelActionMenu. This contains the code to render a channel specified
 * by the channelType argument.
 * 
 */
public class PlotByChannelAction
    extends Action {

    /*--------------------------------------------------------------------------------------
     - NON-STATIC FIELDS
     --------------------------------------------------------------------------------------*/
    protected StaticPlotView plotView;
    protected IChannelType channelType;
    protected int actionIndex;
    protected PlotByChannelActionMenu parentMenu;

    /*--------------------------------------------------------------------------------------
     - CONSTRUCTORS / FACTORY METHODS
     --------------------------------------------------------------------------------------*/
    public PlotByChannelAction(StaticPlotView staticPlotView, IChannelType selectedChannel, int index,
                               PlotByChannelActionMenu menu) {
        // The label is left empty here and set later by the menu, which prefixes the channel
        // number.
        super("", Action.AS_PUSH_BUTTON);
        plotView = staticPlotView;
        channelType = selectedChannel;
        actionIndex = index;
        parentMenu = menu;
    }

    /*--------------------------------------------------------------------------------------
     - NON-STATIC METHODS
     --------------------------------------------------------------------------------------*/

    /**
     * Method called to re-draw the plot view when the specific channel option is selected
     * from the drop-down menu underneath the depth plot button. Informs the
     * associated PlotByChannelActionMenu that the action has been run.
     */
    @Override
    public void run() {

        // Set the channel plot mode
        plotView.getChartPanel().setChannelPlotMode(channelType);

        // Remove the data tree if it's currently visible
        if (plotView.getDataView() != null) {
            // With the data tree present, the trace and crosshair are turned off before it is
            // hidden, since they belong to time plotting.
            plotView.getChartPanel().setHorizontalAxisTrace(false);
            plotView.getChartPanel().getChart().getXYPlot().setDomainCrosshairVisible(false);
            plotView.hideDataView();
            // The composite is re-laid out so the chart takes the space the data tree gave up.
            plotView.getMainComposite().layout(true);
        }

        // Remember whether the legend is visible.
        Boolean visible = plotView.getChartPanel().isLegendVisible();

        // Plot the channel
        plotView.getChartPanel().plotChannel();

        // Re-set the legend.
        plotView.getChartPanel().showLegend(visible);

        // Inform the submenu that the action has been run.
        parentMenu.actionRan(actionIndex);
    }

}
