package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.ui.charting.deprecated.chart.RuskinChart;
import com.jalrivio.ruskin.ui.charting.deprecated.chart.ToolSupport;
import com.jalrivio.ruskin.ui.scrolling.MouseMode;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomRangType;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomType;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.event.ChartProgressListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.chart.plot.Zoomable;
import org.jfree.swt.SWTGraphics2D;

public abstract class AbstractChartComposite extends Composite
		implements ChartChangeListener, ChartProgressListener, PaintListener, MouseListener, MouseMoveListener, ToolSupport {

	// log4j
	private static final Logger LOG = Logger.getLogger(AbstractChartComposite.class);

	/**
	 * Default setting for buffer usage.
	 */

	public static final boolean DEFAULT_BUFFER_USED = false;

	public final static int DEFAULT_ZOOM_TRIGGER_DISTANCE = 10;

	/**
	 * Localization resources.
	 */
	protected static ResourceBundle localizationResources =
		ResourceBundle.getBundle("org.jfree.chart.LocalizationBundle");

	/*
	 * Chart of the ChartComposite.
	 * 
	 */
	protected RuskinChart chart;

	/*
	 * Chart Canvas of the ChartComposite.
	 * 
	 */
	protected Canvas canvas;

	/**
	 * A listener list specific for ChartMouseListeners
	 * 
	 */
	protected EventListenerList chartMouseListeners;

	private boolean refreshBuffer;

	private Image chartBuffer;

	private int chartBufferHeight;

	private int chartBufferWidth;

	protected ChartRenderingInfo info;

	/**
	 * Records the zoom point in Java2D space (this is initialised on zoom
	 * start, but in cases where the mouse press is outside the data area it is
	 * adjusted to the edge of the data area, so the adjusted point is used for
	 * all subsequent processing).
	 */
	protected Point2D anchor;

	/**
	 * Storage for zoom rectangle top left (selection) (this will be a point in
	 * Java2D space but not necessarily within the data area).
	 */
	protected Point mouseDownPoint = null;

	/**
	 * Zoom rectangle starting point (selection) (this will be a point in Java2D
	 * space but not necessarily within the data area).
	 */
	private transient Rectangle zoomRectangle = null;

	/**
	 * The zoom trigger distance Minimal distance between mouseDown and
	 * mouseUp/mouseMove to trigger a zoom
	 */
	private final int zoomTriggerDistance;

	/**
	 * A flag that controls whether or not a horizontal trace line is drawn over
	 * the plot area at the current x-position
	 */
	protected boolean horizontalAxisTrace = false;

	/**
	 * A flag that controls whether or not a vertical trace line is drawn over
	 * the plot area at the current y-position
	 */
	protected boolean verticalAxisTrace = false;

	/** The item for painting a trace line for the x position. */
	protected transient Integer verticalTraceLineItem;

	/** The item for painting a trace line for the y position. */
	protected transient int horizontalTraceLineY;

	/** The zoom factor for a zoom-in action. */
	private final double zoomInFactor = 0.5;

	/** The zoom factor for a zoom-out action. */
	private final double zoomOutFactor = 2.0;

	/** The current mouse mode. */
	protected MouseMode mouseMode = MouseMode.CURSOR;

	/** An mouseMode override. */
	protected MouseMode mouseModeOverride;

	/** The zooming stack for this Composite */
	private Stack<ZoomStatus> zoomActionStack;

	public boolean updateBounds = true;

	public AbstractChartComposite(
			final Composite parent,
			final int style,
			final RuskinChart chart) {
		super(parent, style);

		// The chart is attached before the canvas exists. A change event that arrives before then
		// only schedules a redraw.
		this.setChart(chart);

		this.chartMouseListeners = new EventListenerList();

		setLayout(new FillLayout());
		info = new ChartRenderingInfo();
		refreshBuffer = false;
		zoomTriggerDistance = DEFAULT_ZOOM_TRIGGER_DISTANCE;

		// The canvas fills the composite through FillLayout and gets all painting and mouse input.
		// NO_BACKGROUND works because every paint covers the whole area with the buffered image.
		canvas = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		canvas.addPaintListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseMoveListener(this);

		// Also runs when a parent is disposed, which releases this composite without dispose().
		addDisposeListener(e -> {
			setChart(null);
			if (chartBuffer != null && !chartBuffer.isDisposed()) {
				chartBuffer.dispose();
			}
		});

	}

	public void addChartMouseListener(
			final ChartMouseListener listener) {
		this.chartMouseListeners.add(ChartMouseListener.class, listener);
	}

	@SuppressWarnings("deprecation")
	public void addSWTListener(final EventListener listener) {
		if (listener instanceof ControlListener) {
			canvas.addControlListener((ControlListener) listener);
		}
		if (listener instanceof DisposeListener) {
			canvas.addDisposeListener((DisposeListener) listener);
		}
		if (listener instanceof DragDetectListener) {
			canvas.addDragDetectListener((DragDetectListener) listener);
		}
		if (listener instanceof FocusListener) {
			canvas.addFocusListener((FocusListener) listener);
		}
		if (listener instanceof HelpListener) {
			canvas.addHelpListener((HelpListener) listener);
		}
		if (listener instanceof KeyListener) {
			canvas.addKeyListener((KeyListener) listener);
		}
		if (listener instanceof MenuDetectListener) {
			canvas.addMenuDetectListener((MenuDetectListener) listener);
		}
		if (listener instanceof MouseListener) {
			canvas.addMouseListener((MouseListener) listener);
		}
		if (listener instanceof MouseMoveListener) {
			canvas.addMouseMoveListener((MouseMoveListener) listener);
		}
		if (listener instanceof MouseTrackListener) {
			canvas.addMouseTrackListener((MouseTrackListener) listener);
		}
		if (listener instanceof MouseWheelListener) {
			canvas.addMouseWheelListener((MouseWheelListener) listener);
		}
		if (listener instanceof PaintListener) {
			canvas.addPaintListener((PaintListener) listener);
		}
		if (listener instanceof TraverseListener) {
			canvas.addTraverseListener((TraverseListener) listener);
		}
	}

	private final List<ChartPaintListener> paintListener = new ArrayList<>();

	@Override
	public void addViewPaintListener(
			final ChartPaintListener listener) {
		this.paintListener.add(listener);

		/**
		 *  Sort the paintListeners according to their priority values (the sort method is stable)
		 */
		Collections.sort(this.paintListener, (o1, o2) -> o2.getPriority() - o1.getPriority());
	}

	@Override
	public void chartChanged(
			final ChartChangeEvent event) {
		// The redraw is posted to the UI thread. The composite may already be disposed when the
		// runnable runs, so the canvas is checked first.
		final Runnable redrawer = () -> {
			if (!canvas.isDisposed()) {
				canvas.redraw();
			}
		};

		// Redraw asynchronously and update the buffer
		refreshBuffer = true;
		PlatformUI.getWorkbench().getDisplay().asyncExec(redrawer);
	}

	@Override
	public void chartProgress(
			final ChartProgressEvent event) {
		// no chart progress listening at the moment
	}

	@Override
	public void dispose() {
		// info is cleared first. The chart listeners are removed only while the composite is not
		// yet disposed, and then the chart reference is dropped.
		info = null;
		if (!this.isDisposed()) {
			this.chart.removeChangeListener(this);
			this.chart.removeProgressListener(this);
		}
		this.chart = null;
		if (!canvas.isDisposed()) {
			canvas.dispose();
		}
		super.dispose();
	}

	protected void drawAnnotations(
			final Rectangle currentArea,
			final PaintEvent e) {
		// Empty implementation
	}

	protected void drawAvgZone(
			final GC gci) {
		// Empty implementation
	}

	protected void drawCalibrationPoints(
			final Rectangle currentArea,
			final PaintEvent e) {
		// Empty implementation
	}

	protected void drawCursor(
			final Rectangle currentArea,
			final PaintEvent e) {
		// Empty implementation
	}

	/**
	 * Turn on the mouse cursor and turn off any zoom mode or scroll mode.
	 */
	public void enableCursorMode() {
		mouseMode = MouseMode.CURSOR;
		this.setCursor(SWT.CURSOR_IBEAM);
	}

	/**
	 * Turn on the panning mode and turn off any zoom mode or cursor mode.
	 */
	public void enablePanMode() {
		mouseMode = MouseMode.PAN;
		this.setCursor(SWT.CURSOR_HAND);
	}

	/**
	 * Turn on the zooming mode and turn off any pan mode or cursor mode.
	 */
	public void enableZoomMode() {
		mouseMode = MouseMode.ZOOM;
		this.setCursor(SWT.CURSOR_CROSS);
	}

	private void firePaintOnBackground(
			final GC gc,
			final Rectangle plotArea) {
		final java.awt.Rectangle rect = new java.awt.Rectangle(plotArea.x, plotArea.y, plotArea.width, plotArea.height);
		for (ChartPaintListener listener : this.paintListener) {
			listener.paintOnBackground(gc, rect);
		}
	}

	private void firePaintOnTop(
			final GC gc,
			final Rectangle plotArea) {
		// An empty or negative area would give a negative clip size, so painting stops here.
		if (plotArea.width <= 0 || plotArea.height <= 0) {
			return;
		}
		final java.awt.Rectangle rect = new java.awt.Rectangle(plotArea.x, plotArea.y, plotArea.width, plotArea.height);
		// The clip is inset by one pixel on the left and top, so top-layer listeners cannot paint
		// over the data area's left and top edge.
		gc.setClipping(plotArea.x + 1, plotArea.y + 1, plotArea.width - 1, plotArea.height - 1);
		for (ChartPaintListener listener : this.paintListener) {
			listener.paintOnTop(gc, rect);
		}
	}

	/**
	 * Converts a state mask into a mouse mode override.
	 * 
	 * @param mmode the current mouse mode.
	 * @param mask  the state mask from a mouse event.
	 * 
	 * @return The override mouse mode.
	 */
	protected MouseMode flipMode(
			final MouseMode mmode,
			final int mask) {
		// The mask must match exactly. Shift or Ctrl together with another modifier keeps the
		// current mode.
		if (mask == SWT.SHIFT) {
			return MouseMode.ZOOM;
		} else if (mask == SWT.CTRL) {
			return MouseMode.PAN;
		} else {
			return mmode;
		}
	}

	/**
	 * Cause a refresh of the chart area. The refresheed buffer will be used and
	 * also be updated
	 */
	public void forceRedraw() {
		// This keeps the current refresh flag, so the buffer is rebuilt only if a refresh is
		// already pending.
		forceRedraw(refreshBuffer);
	}

	/**
	 * Cause a refresh of the chart area. the refresh buffer will be set to the
	 * parameter and therefore be updated or not.
	 * 
	 * @param refr whether the buffer is to be refreshed
	 */
	public void forceRedraw(
			final boolean refr) {
		refreshBuffer = refr;
		final Event ev = new Event();
		ev.gc = new GC(canvas);
		ev.x = 0;
		ev.y = 0;
		ev.width = canvas.getBounds().width;
		ev.height = canvas.getBounds().height;
		ev.count = 0;
		// The canvas paint listeners run at once, not on the next event loop pass. The GC made for
		// the event is disposed afterwards by this method.
		canvas.notifyListeners(SWT.Paint, ev);
		ev.gc.dispose();
	}

	public Point2D getAnchor() {
		return this.anchor;
	}

	@Override
	public RuskinChart getChart() {
		return this.chart;
	}

	@Override
	public Image getChartBuffer() {
		return this.chartBuffer;
	}

	/**
	 * Returns true if a horizontal trace line is drawn over the plot at the current
	 * x-value, and false otherwise.
	 * 
	 * @return A boolean.
	 * 
	 */
	public boolean getHorizontalAxisTrace() {
		return this.horizontalAxisTrace;
	}

	/**
	 * This method returns a point where a given point has been corrected so it lies
	 * within a given Rectangle.
	 *
	 * @param x    the x-coordinate
	 * @param y    the y-coordinate
	 * @param area the area delimiting the reachable zone of the point
	 * @return the corrected point
	 */
	protected Point getPointInRectangle(
			final int x,
			final int y,
			final Rectangle area) {
		// The point is clamped to the area, including its right and bottom edge. Example: area
		// (10,10,100,50) and point (200,5) give (110,10).
		return new Point(
				Math.max(area.x, Math.min(x, area.x + area.width)),
				Math.max(area.y, Math.min(y, area.y + area.height)));
	}

	/**
	 * Calculates the screen coordinates of the data area rectangle based on the
	 * scale.
	 * 
	 * @return the screen coordinates of the data area, whereas {e.g., [0.0, 0.0,
	 *         200.0, 150.0]} is in Java2D coordinates
	 */
	public Rectangle getScreenDataArea() {
		// This uses the data area from the last chart draw, so it is only meaningful after a
		// paint. The client area offset is added and the values are truncated to whole pixels.
		final Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		final Rectangle clientArea = getClientArea();
		final int x = (int) (dataArea.getX() + clientArea.x);
		final int y = (int) (dataArea.getY() + clientArea.y);
		final int w = (int) dataArea.getWidth();
		final int h = (int) dataArea.getHeight();

		return new Rectangle(x, y, w, h);

	}

	/**
	 * Returns true if a vertical trace line is drawn over the plot at the current
	 * y-value, and false otherwise.
	 * 
	 * @return A boolean.
	 * 
	 */
	public boolean getVerticalAxisTrace() {
		return this.verticalAxisTrace;
	}

	/**
	 * Handles axis trace.
	 * 
	 * @param event the mouse event
	 */
	protected void handleAxisTrace(
			final MouseEvent event) {
		// Empty method
	}

	/**
	 * handleSelectionChange.
	 */
	protected abstract void handleSelectionChange();

	/**
	 * If the canvas composite needs to have its backbuffer recalculated. True means
	 * redraw
	 * 
	 * @return true when buffer needs to be recalculated
	 */
	protected boolean isRefreshNeeded() {
		// The base class never forces a rebuild. Subclasses can return true to get a new buffer on
		// every paint.
		return false;
	}

	public boolean isShowCursor() {
		return showCursor;
	}

	@Override
	public void mouseDown(
			final MouseEvent event) {

		final Rectangle scaledDataArea = getScreenDataArea();
		// mouseDownPoint is clamped into the data area, so zoom and pan always start inside it.
		// The anchor below is not clamped and is relative to the client area.
		mouseDownPoint = getPointInRectangle(event.x, event.y, scaledDataArea);

		final int x = event.x - getClientArea().x;
		final int y = event.y - getClientArea().y;

		this.anchor = new Point2D.Double(x, y);

		ChartEntity entity = null;
		if (this.info != null) {
			final EntityCollection entities = this.info.getEntityCollection();
			if (entities != null) {
				// Entities are looked up in client-relative coordinates, the same space the chart
				// was drawn in.
				entity = entities.getEntity(x, y);
			}
		}

		// The mode for this press is chosen once here and used until mouseUp.
		mouseModeOverride = flipMode(mouseMode, event.stateMask);

		final Object[] listeners;
		switch (mouseModeOverride) {
		case CURSOR:
			setHorizontalAxisTrace(true);
			handleAxisTrace(event);

			handleSelectionChange();

			listeners = this.chartMouseListeners.getListeners(ChartMouseListener.class);
			if (listeners.length == 0) {
				// With no chart mouse listeners the canvas is not redrawn here.
				return;
			}
			final java.awt.event.MouseEvent mouseEvent = SWTUtils.toAwtMouseEvent(event);
			final ChartMouseEvent chartEvent = new ChartMouseEvent(getChart(), mouseEvent, entity);
			for (int i = listeners.length - 1; i >= 0; i -= 1) {
				((ChartMouseListener) listeners[i]).chartMouseClicked(chartEvent);
			}

			canvas.redraw();
			break;
		case PAN:
			// no action needed here the code will execute in the mouse move
		case ZOOM:
			// no action needed here the code will execute in the mouse move
		}

	}

	@Override
	public void mouseMove(
			final MouseEvent event) {

		final Rectangle sda = getScreenDataArea();
		final Object[] listeners;

		// This runs only between a mouseDown and the next mouseUp, because mouseUp clears both
		// fields. A plain hover with no button held does nothing.
		if (mouseDownPoint != null && mouseModeOverride != null) { // dragging
			// The left mouse button is being dragged

			switch (mouseModeOverride) {
			case ZOOM:
				final Point movingPoint = getPointInRectangle(event.x, event.y, sda);
				final boolean hZoom = true;
				final boolean vZoom = true;

				/*
				 * Check if a point is zoomable horizontally and vertically; that means
				 * inclining lines or diagonal are possible set the current zoom rectangle
				 */
				if (hZoom && vZoom) {
					zoomRectangle = new Rectangle(
							mouseDownPoint.x,
							mouseDownPoint.y,
							movingPoint.x - mouseDownPoint.x,
							movingPoint.y - mouseDownPoint.y);
				} else if (hZoom) {
					// set the current zoom rectangle to an horizontal line
					zoomRectangle = new Rectangle(
							mouseDownPoint.x,
							sda.y,
							movingPoint.x - mouseDownPoint.x,
							sda.height);
				} else if (vZoom) {
					// set the current zoom rectangle to a vertical line
					final int ymax = Math.max(movingPoint.y, sda.y);
					zoomRectangle = new Rectangle(
							sda.x,
							mouseDownPoint.y,
							sda.width,
							ymax - mouseDownPoint.y);
				}
				canvas.redraw();
				break;

			case PAN:
				// Panning clears this flag, and only restoreAutoBounds sets it back to true.
				updateBounds = false;
				final Point mp = getPointInRectangle(event.x, event.y, sda);
				final java.awt.Point zoomPoint2 = new java.awt.Point(mouseDownPoint.x, mouseDownPoint.y);
				final java.awt.Point pointJ2D = new java.awt.Point(mp.x, mp.y);

				// Convert points to translation vector
				final int xShift = zoomPoint2.x - pointJ2D.x;
				final int yShift = zoomPoint2.y - pointJ2D.y;

				// The shift is a fraction of the data area size. Example: width 400 and a drag
				// from x=300 to x=200 give xShift=100, so 0.25 of the visible range.
				shiftHorRangePercent((double) xShift / (double) sda.width);
				// Percentage if mouse moved whole plot
				shiftVerRange((double) yShift / (double) sda.height);
				// Moving the reference point to the current position makes each move event apply
				// only the step since the last event, not the total drag.
				mouseDownPoint = mp;
				break;

			case CURSOR:
				// Moves outside the data area are ignored and do not redraw.
				if (!sda.contains(event.x, event.y)) {
					return;
				}
				setHorizontalAxisTrace(true);
				handleAxisTrace(event);
				ChartEntity entity = null;
				final int x = event.x - getClientArea().x;
				final int y = event.y - getClientArea().y;

				if (this.info != null) {
					final EntityCollection entities = this.info.getEntityCollection();
					if (entities != null) {
						entity = entities.getEntity(x, y);
					}
				}
				listeners = this.chartMouseListeners.getListeners(ChartMouseListener.class);
				// With no chart mouse listeners, handleSelectionChange and the redraw below are
				// skipped.
				if (listeners.length == 0) {
					return;
				}

				handleSelectionChange();

				final java.awt.event.MouseEvent mouseEvent = SWTUtils.toAwtMouseEvent(event);
				final ChartMouseEvent chartEvent = new ChartMouseEvent(getChart(), mouseEvent, entity);
				for (int i = listeners.length - 1; i >= 0; i -= 1) {
					((ChartMouseListener) listeners[i]).chartMouseMoved(chartEvent);
				}
				canvas.redraw();
				break;

			}
		}

	}

	@Override
	public void mouseUp(
			final MouseEvent event) {

		// Only the primary button completes a zoom, but the drag state below is reset for any
		// button.
		if (event.button == 1) {

			// no mouse down has been registered
			if (mouseModeOverride == null) {
				return;
			}

			switch (mouseModeOverride) {
			case ZOOM:
				if (zoomRectangle != null) {
					// A zoom runs if the selection is at least zoomTriggerDistance pixels in
					// either direction. Smaller drags count as clicks. The rectangle was built
					// from clamped points, so it never extends past the data area.
					final boolean zoomTrigger1 = Math.abs(zoomRectangle.width) >= zoomTriggerDistance;
					final boolean zoomTrigger2 = Math.abs(zoomRectangle.height) >= zoomTriggerDistance;
					if ((zoomTrigger1) || (zoomTrigger2)) {
						final ZoomStatus status = new ZoomStatus();
						// The status gets its own rectangle, so the pushed history entry does not
						// share an object with zoomRectangle.
						status.setSelection(
								new Rectangle(
										zoomRectangle.x,
										zoomRectangle.y,
										zoomRectangle.width,
										zoomRectangle.height));
						status.setRangType(ZoomRangType.SELECTION);
						status.setZoomType(ZoomType.ZOOMIN);
						setLastZoomStatus(status);
						zoom(zoomRectangle);
					}
				}
				break;
			case PAN:
				// no post mosue up action required
			case CURSOR:
				// no post mosue up action required
			}

			if (zoomRectangle == null) {
				final Rectangle screenDataArea = getScreenDataArea();
				if (screenDataArea != null) {
					mouseDownPoint = getPointInRectangle(event.x, event.y, screenDataArea);
				}
			}
		}

		// Clearing all three fields ends the drag, so later mouseMove events do nothing until the
		// next mouseDown.
		mouseDownPoint = null;
		zoomRectangle = null;
		mouseModeOverride = null; // this is reset after the mouse move has been EXECUTED only

	}

	@Override
	public void paintControl(
			final PaintEvent e) {

		final Rectangle plotArea = this.getBounds();

		if (chart == null) {

			// The chart is not set so paint the client rectangle with the background color
			// of the composite
			canvas.drawBackground(e.gc, plotArea.x, plotArea.y, plotArea.width, plotArea.height);

			return;
		}

		final SWTGraphics2D sg2 = new SWTGraphics2D(e.gc);
		final int drawWidth = plotArea.width;
		final int drawHeight = plotArea.height;

		// A zero-sized composite is not drawn and keeps its old buffer.
		if (drawWidth == 0 || drawHeight == 0) {
			// There is nothing to draw
			return;
		} else {

			// retrieve the double-buffer
			chartBuffer = (Image) canvas.getData("double-buffer-image");

			// retrieve the buffered SIZE
			final boolean newBufferNeeded = chartBuffer == null
					|| chartBufferWidth != plotArea.width
					|| chartBufferHeight != plotArea.height
					|| isRefreshNeeded();

			// check if a new buffer is needed and create one if necessary
			if (newBufferNeeded) {
				this.chartBufferWidth = plotArea.width;
				this.chartBufferHeight = plotArea.height;
				if (this.chartBuffer != null) {
					this.chartBuffer.dispose();
				}

				this.chartBuffer = new Image(getDisplay(), this.chartBufferWidth, this.chartBufferHeight);
				// A new image is blank, so it must be redrawn in this same paint.
				this.refreshBuffer = true;
			}

			// if the buffer needs to be refreshed then refresh it
			if (this.refreshBuffer) {

				final GC gci = new GC(this.chartBuffer);

				if (chart.getAntiAlias()) {
					gci.setAntialias(SWT.ON);
				}
				// The hint value is compared by identity with the key object, so text antialiasing
				// is turned on only when the chart returns that exact object.
				if (chart.getTextAntiAlias() == RenderingHints.KEY_TEXT_ANTIALIASING) {
					gci.setTextAntialias(SWT.ON);
				}
				final SWTGraphics2D sg2d = new SWTGraphics2D(gci);
				// Background listeners paint on the buffer GC before the chart, and only in paints
				// that also refresh the buffer.
				firePaintOnBackground(gci, plotArea);

				// The chart is drawn at (0,0) into the buffer, sized to this composite. The call
				// also fills info, which getScreenDataArea and the entity lookups read later.
				this.chart.draw(sg2d, new java.awt.geom.Rectangle2D.Double(0, 0, drawWidth, drawHeight), getAnchor(), this.info);

				this.drawAvgZone(gci);

				canvas.setData("double-buffer-image", chartBuffer);

				sg2d.dispose();
				gci.dispose();
				// The flag is cleared only after the buffer is redrawn. Later paints then just
				// copy the image until chartChanged or forceRedraw(true) sets it again.
				this.refreshBuffer = false;
			}

			// draw the buffered chart, then the custom paint and the plugin extensions
			// on the canvas
			sg2.drawImage(chartBuffer, 0, 0);

			// The data area is read after the chart was drawn, so it matches the layout that was
			// just rendered.
			final Rectangle currentArea = getScreenDataArea();
			// firePaintOnTop leaves its clip on e.gc. The cursor, calibration points, zoom
			// rectangle and annotations drawn after it are clipped the same way.
			firePaintOnTop(e.gc, currentArea);

			if (isShowCursor()) {
				// paint the cursor
				drawCursor(currentArea, e);
			}

			drawCalibrationPoints(currentArea, e);

			// Only if we are zooming
			final boolean newZoom =
				this.zoomRectangle != null;

			if (newZoom) {
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.drawRectangle(this.zoomRectangle);
			}

			drawAnnotations(currentArea, e);

			sg2.dispose();

		}

	}

	public void removeChartMouseListener(
			final ChartMouseListener listener) {
		this.chartMouseListeners.remove(ChartMouseListener.class, listener);
	}

	@SuppressWarnings("deprecation")
	public void removeSWTListener(final EventListener listener) {
		if (listener instanceof ControlListener) {
			canvas.removeControlListener((ControlListener) listener);
		}
		if (listener instanceof DisposeListener) {
			canvas.removeDisposeListener((DisposeListener) listener);
		}
		if (listener instanceof DragDetectListener) {
			canvas.removeDragDetectListener((DragDetectListener) listener);
		}
		if (listener instanceof FocusListener) {
			canvas.removeFocusListener((FocusListener) listener);
		}
		if (listener instanceof HelpListener) {
			canvas.removeHelpListener((HelpListener) listener);
		}
		if (listener instanceof KeyListener) {
			canvas.removeKeyListener((KeyListener) listener);
		}
		if (listener instanceof MenuDetectListener) {
			canvas.removeMenuDetectListener((MenuDetectListener) listener);
		}
		if (listener instanceof MouseListener) {
			canvas.removeMouseListener((MouseListener) listener);
		}
		if (listener instanceof MouseMoveListener) {
			canvas.removeMouseMoveListener((MouseMoveListener) listener);
		}
		if (listener instanceof MouseTrackListener) {
			canvas.removeMouseTrackListener((MouseTrackListener) listener);
		}
		if (listener instanceof MouseWheelListener) {
			canvas.removeMouseWheelListener((MouseWheelListener) listener);
		}
		if (listener instanceof PaintListener) {
			canvas.removePaintListener((PaintListener) listener);
		}
		if (listener instanceof TraverseListener) {
			canvas.removeTraverseListener((TraverseListener) listener);
		}
	}

	@Override
	public void removeViewPaintListener(
			final ChartPaintListener listener) {
		this.paintListener.remove(listener);
	}

	/**
	 * Restores the auto-range calculation on the domain and range axes.
	 */
	public void restoreAutoBounds() {
		this.updateBounds = true;
		restoreAutoDomainBounds();
		restoreAutoRangeBounds();
	}

	/**
	 * Restores the auto-range calculation on the domain axis.
	 */
	public void restoreAutoDomainBounds() {

		final Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			final Zoomable z = (Zoomable) p;
			final Point zp = this.mouseDownPoint != null ? this.mouseDownPoint : new Point(0, 0);
			// A zoom factor of 0.0 puts the axes back on auto range. Without a press point, (0,0)
			// is used as the anchor.
			z.zoomDomainAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(zp));
		}
	}

	/**
	 * Restores the auto-range calculation on the range axis.
	 */
	public void restoreAutoRangeBounds() {

		final Plot p = this.chart.getPlot();
		if (p instanceof ValueAxisPlot) {
			final Zoomable z = (Zoomable) p;
			final Point zp = this.mouseDownPoint != null ? this.mouseDownPoint : new Point(0, 0);
			z.zoomRangeAxes(0.0, this.info.getPlotInfo(), SWTUtils.toAwtPoint(zp));
		}
	}

	protected void setAnchor(
			final Point2D a) {
		this.anchor = a;
	}

	/**
	 * Sets the chart that is displayed in the panel.
	 * 
	 * @param chart the chart.
	 * 
	 */
	public void setChart(
			final RuskinChart chart) {
		// stop listening to the 'old' chart
		if (this.chart != null) {
			this.chart.removeChangeListener(this);
			this.chart.removeProgressListener(this);
		}

		this.chart = chart;

		// register as a listener with the new chart
		if (chart != null) {
			this.chart.addChangeListener(this);
			this.chart.addProgressListener(this);
		}

	}

	/**
	 * Sets the cursor for the chart canvas
	 * 
	 * @param cursor the type with which to set the cursor.
	 * 
	 * @see org.eclipse.swt.widgets.Control#setCursor(Cursor)
	 */
	@Override
	public void setCursor(
			final int cursor) {
		// The int is an SWT cursor constant such as SWT.CURSOR_HAND, and a new Cursor object is
		// made for each call.
		final Cursor c = new Cursor(getDisplay(), cursor);
		this.setCursor(c);
	}

	/**
	 * Controls the drawing of a horizontal trace line over the plot. In certain
	 * modes it might be desirable to draw a line from the mouse down point to the
	 * current x-coordinate.
	 *
	 * @param flag if true than a horizontal line will be drawn over the plot at the
	 *             current x-value after a mouse down event to help the user see the
	 *             trend relative to the mouse down point.
	 */

	public void setHorizontalAxisTrace(
			final boolean flag) {
		this.horizontalAxisTrace = flag;
	}

	private synchronized void setLastZoomStatus(
			final ZoomStatus status) {
		// This is ignored when the status is null or when no stack was given through setZoomStack.
		if (status != null && zoomActionStack != null) {
			zoomActionStack.push(status);
		}
	}

	/**
	 * Controls the drawing of a vertical trace line over the plot. In certain modes
	 * it might be desirable to draw a line from the y = mouse down point to the
	 * current x-coordinate.
	 *
	 * @param flag if true than a vertical line will be drawn over the plot at the
	 *             current y-value after a mouse down event to help the user see the
	 *             trend relative to the mouse down point.
	 */

	public void setVerticalAxisTrace(
			final boolean flag) {
		this.verticalAxisTrace = flag;
	}

	public void setZoomStack(
			final Stack<ZoomStatus> stack) {
		this.zoomActionStack = stack;
	}

	public abstract void shiftHorRange(
			double shift);

	public abstract void shiftHorRangePercent(
			double shift);

	public abstract void shiftVerRange(
			double shift);

	private boolean showCursor = true;

	@Override
	public void showCursor(
			final boolean showCursor) {
		this.showCursor = showCursor;
	}

	/**
	 * Zooms in on an area selected with the mouse.
	 *
	 * @param selection - x,y,width and height in pixels relative to the x,y origin
	 *                  of the chart data area.
	 */
	public void zoom(
			final Rectangle selection) {
		LOG.debug("zoom: " + selection);

		// A drag up or to the left gives a negative width or height, so the origin is moved to the
		// opposite corner and the size made positive. Example: x=250, width=-100 gives x=150,
		// width=100.
		final int x = selection.width >= 0 ? selection.x : selection.x + selection.width;
		final int y = selection.height >= 0 ? selection.y : selection.y + selection.height;
		final int width = Math.abs(selection.width);
		final int height = Math.abs(selection.height);
		final Point2D selectOrigin = new Point2D.Double(x, y);
		final PlotRenderingInfo plotInfo = this.info.getPlotInfo();
		final Rectangle sDA = getScreenDataArea();

		// The fractions are measured against the data area, and the vertical ones from its bottom
		// edge because screen y grows downward. Example: data area (50,20,400,300) and normalized
		// selection (150,120,100,50) give hLower 100/400=0.25, hUpper 200/400=0.5, vLower
		// (320-120-50)/300=0.5 and vUpper (320-120)/300≈0.667.
		final double hLower = (double) (x - sDA.x) / sDA.width;
		final double hUpper = (double) ((x + width) - sDA.x) / sDA.width;
		final double vLower = (double) ((sDA.y + sDA.height) - y - height) / sDA.height;
		final double vUpper = (double) ((sDA.y + sDA.height) - y) / sDA.height;

		final Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			final Zoomable z = (Zoomable) p;
			// In a horizontal plot the domain axis runs vertically, so the vertical fractions go
			// to the domain axes and the horizontal ones to the range axes.
			if (z.getOrientation() == PlotOrientation.HORIZONTAL) {
				z.zoomDomainAxes(vLower, vUpper, plotInfo, selectOrigin);
				z.zoomRangeAxes(hLower, hUpper, plotInfo, selectOrigin);
			} else {
				z.zoomDomainAxes(hLower, hUpper, plotInfo, selectOrigin);
				z.zoomRangeAxes(vLower, vUpper, plotInfo, selectOrigin);
			}
		}
	}

	/**
	 * Zooms in on the domain axis, about the given point.
	 */
	public void zoomInDomain(
			final double x,
			final double y) {
		LOG.debug("zoomInDomain: " + x + ":" + y);
		final Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			final Zoomable z = (Zoomable) p;
			final Point2D point = new Point2D.Double(x, y);
			// zoomInFactor 0.5 halves the visible span around the point.
			z.zoomDomainAxes(this.zoomInFactor, this.info.getPlotInfo(), point);
		}
	}

	/**
	 * Zooms in on the range axis, about the given point.
	 * 
	 * @param x the x-coordinate of the zoom point
	 * @param y the y-coordinate of the zoom point
	 */
	public void zoomInRange(
			final double x,
			final double y) {
		LOG.debug("zoomInRange: " + x + ":" + y);
		final Plot p = this.chart.getPlot();
		if (p instanceof Zoomable) {
			final Zoomable z = (Zoomable) p;
			final Point2D point = new Point2D.Double(x, y);
			z.zoomRangeAxes(this.zoomInFactor, this.info.getPlotInfo(), point);
		}
	}

	/**
	 * Zooms out on both the domain and the range axis, about the given point.
	 */
	public void zoomOutBoth(
			final double x,
			final double y) {
		LOG.debug("zoomOutBoth: " + x + ":" + y);
		zoomOutDomain(x, y);
		zoomOutRange(x, y);
	}

	/**
	 * Zooms out on the domain axis, about the given point.
	 */
	public void zoomOutDomain(
			final double x,
			final double y) {
		final Plot p = this.chart.getPlot();
		if (p instanceof org.jfree.chart.plot.Zoomable) {
			final org.jfree.chart.plot.Zoomable z = (org.jfree.chart.plot.Zoomable) p;
			final Point2D point = new Point2D.Double(x, y);
			// zoomOutFactor 2.0 doubles the visible span around the point.
			z.zoomDomainAxes(this.zoomOutFactor, this.info.getPlotInfo(), point);
		}
	}

	/**
	 * Zooms out on the range axis, about the given point.
	 * 
	 * @param x the x-coordinate of the zoom point
	 * @param y the y-coordinate of the zoom point
	 */
	public void zoomOutRange(
			final double x,
			final double y) {
		final Plot p = this.chart.getPlot();
		if (p instanceof org.jfree.chart.plot.Zoomable) {
			final org.jfree.chart.plot.Zoomable z = (org.jfree.chart.plot.Zoomable) p;
			final Point2D point = new Point2D.Double(x, y);
			z.zoomRangeAxes(this.zoomOutFactor, this.info.getPlotInfo(), point);
		}
	}

}
