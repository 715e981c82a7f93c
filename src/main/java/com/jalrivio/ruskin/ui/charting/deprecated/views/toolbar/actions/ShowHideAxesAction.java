/*
 * A check-box toolbar action that hides the chart panel's range axes when checked and shows them
 * when unchecked. Its tooltip always names the opposite step, the one the next click will take.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views.toolbar.actions;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;

import org.eclipse.jface.action.Action;

/**
 * Action to show/hide axes.
 * Toggle visibility of the range axes of sub plots of the plot.
 * 
 */
public class ShowHideAxesAction
    extends Action {

    // Translatable names for Menu actions
    public static String AXIS = Messages.ShowHideAxisAction_AXIS;
    public static String ALL_AXIS = Messages.ShowHideAxisAction_ALL_AXIS;
    public static String HIDE_ALL = Messages.ShowHideAxisAction_AXIS_HIDE_ALL;
    public static String ALL_DERIVED = Messages.ShowHideAxisAction_AXIS_ALL_DERIVED;
    public static String ALL_MEASURED = Messages.ShowHideAxisAction_AXIS_ALL_MEASURED;
    public static String SHOW_ALL = Messages.ShowHideAxisAction_AXIS_SHOW_ALL;
    public static String SHOW_ONLY = Messages.ShowHideAxisAction_AXIS_SHOW_ONLY;

    public static String SHOW = Messages.Show;
    public static String HIDE = Messages.Hide;

    private final RuskinChartPanel chartPanel;

    public ShowHideAxesAction(String text, RuskinChartPanel chartPanel) {
        // JFace flips a check-box action's state before run, so run sees the state just chosen.
        super(text, Action.AS_CHECK_BOX);

        this.chartPanel = chartPanel;

        // Starts unchecked with axes shown, so the first tooltip offers hiding.
        setToolTipText("Hide axes");
        setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/showHideAxes.png"));
    }

    /**
     * If the axis is shown then hide it and vice versa.
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Checked means the user just asked to hide the axes, so the tooltip now offers showing
        // them.
        if (this.isChecked()) {
            chartPanel.toggleRangeAxesVisibility(false);
            setToolTipText("Show axes");
        } else {
            chartPanel.toggleRangeAxesVisibility(true);
            setToolTipText("Hide axes");
        }
    }
}
