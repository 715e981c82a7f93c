/*
 * Single-method callback that receives an Eclipse IViewPart passed as newView.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import org.eclipse.ui.IViewPart;

public interface IPlotViewSelectionListener  {
	void plotViewSelected(IViewPart newView);
}
