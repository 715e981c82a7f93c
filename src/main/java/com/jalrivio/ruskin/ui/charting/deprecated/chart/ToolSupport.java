package com.jalrivio.ruskin.ui.charting.deprecated.chart;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.ui.charting.deprecated.views.ChartPaintListener;

import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartProgressListener;

/**
 * Everything a chart tool needs from the hosting view: the chart, its offscreen buffer, the
 * canvas, listener registration and the dataset being shown.
 */
public interface ToolSupport {

	/**
	 * Returns the chart on which tools are to be performed.
	 *
	 * @return The chart.
	 */
	public RuskinChart getChart();

	/**
	 * Returns the offscreen buffer used to hold a copy of the screen.
	 *
	 * @return The buffer.
	 */
	public Image getChartBuffer();

	/**
	 * Zooms into the part of the chart identified by the selection rectangle.
	 * @param selection The selection.
	 * @param horizontal zoom horizontal
	 * @param vertical zoom vertical
	 */
	public void zoom(Rectangle selection, boolean horizontal, boolean vertical);

	/**
	 * Rendering info from the last draw, used to map screen points to plot areas.
	 */
	public ChartRenderingInfo getChartRenderingInfo();

	public void addViewFocusListener(FocusListener fl);

	public void addViewMouseListener(MouseListener ml);

	public void addViewKeyListener(KeyListener kl);

	public void addViewMouseMoveListener(MouseMoveListener mml);

	public void removeViewFocusListener(FocusListener fl);

	public void removeViewMouseListener(MouseListener ml);

	public void removeViewKeyListener(KeyListener kl);

	public void removeViewMouseMoveListener(MouseMoveListener mml);

	public Canvas getCanvas();

	public void repaint();

	public void addViewPaintListener(ChartPaintListener listener);

	public void removeViewPaintListener(ChartPaintListener listener);

	/**
	 * The cursor is an SWT cursor style constant, not a Cursor object.
	 */
	public void setCursor(int cursor);

	/**
	 * Area of the view that the chart is drawn into, in canvas coordinates.
	 */
	public Rectangle getViewRect();

	public void showCursor(boolean show);

	public IDataset getRuskinDataset();

	/**
	 * Progress listeners let a tool react once the chart has finished drawing.
	 */
	public void addChartProgressListener(ChartProgressListener cpl);

	public void removeChartProgressListener(ChartProgressListener cpl);

}
