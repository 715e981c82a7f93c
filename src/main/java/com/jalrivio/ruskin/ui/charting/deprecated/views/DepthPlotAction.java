/*
 * A check-box toolbar action that shows the depth plot icon and has an empty label; running it
 * does nothing.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.images.Activator;

import org.eclipse.jface.action.Action;

@Deprecated
public class DepthPlotAction extends Action {

    public DepthPlotAction(final AbstractPlotView _plotView) {
        super("", Action.AS_CHECK_BOX); //$NON-NLS-1$
        setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/depth_plot.png"));
    }

    @Override
    public void run() {
    }

}
