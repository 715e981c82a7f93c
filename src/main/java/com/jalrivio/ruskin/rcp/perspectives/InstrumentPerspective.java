/*
 * Builds the initial Instrument perspective: a visible editor area, a bottom folder holding
 * placeholders for plot and chart views, and a navigator column on the left whose width depends on
 * the primary monitor. The `:*` wildcard secondary IDs let any number of instances of each view
 * open in the bottom folder. Each view's closeable and moveable flags are then set by ID.
 */
package com.jalrivio.ruskin.rcp.perspectives;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

/**
 * Creates the Instrument perspective.
 */
public class InstrumentPerspective implements IPerspectiveFactory
{
	public static final String ID = "com.jalrivio.ruskin.perspectives.Instrument";

	@Override
	public void createInitialLayout(IPageLayout layout)
	{
		layout.setFixed(false);

		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);

		// A ratio of 0.5 splits the editor area's height evenly with the bottom folder.
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.5f, editorArea);
		bottom.addPlaceholder("LivePlotView:*");
		bottom.addPlaceholder("StaticPlotView:*");
		bottom.addPlaceholder("L2StaticPlotView:*");
		bottom.addPlaceholder("com.jalrivio.ruskin.rcp.ui.views.chart:*");

		//get column width based on monitor width
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The float literal avoids integer division to zero; on a 1920-pixel-wide monitor the
		// ratio is 330/1920 ≈ 0.17.
		Rectangle screenSize = display.getPrimaryMonitor().getBounds();

		// left area column
		IFolderLayout topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, 330f / screenSize.width, editorArea);
		topLeft.addView("com.jalrivio.ruskin.rcp.ui.views.navigator");

		layout.getViewLayout("com.jalrivio.ruskin.rcp.ui.views.chart:*").setCloseable(true);
		layout.getViewLayout("com.jalrivio.ruskin.rcp.ui.views.chart:*").setMoveable(false);
		// The L2 plot and the navigator cannot be closed, unlike the other plots.
		layout.getViewLayout("L2StaticPlotView:*").setCloseable(false);
		layout.getViewLayout("L2StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("LivePlotView:*").setCloseable(true);
		layout.getViewLayout("LivePlotView:*").setMoveable(false);
		layout.getViewLayout("StaticPlotView:*").setCloseable(true);
		layout.getViewLayout("StaticPlotView:*").setMoveable(false);
		layout.getViewLayout("com.jalrivio.ruskin.rcp.ui.views.navigator").setCloseable(false);
		layout.getViewLayout("com.jalrivio.ruskin.rcp.ui.views.navigator").setMoveable(false);
	}
}
