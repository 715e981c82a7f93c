/*
 * Draws a chart tooltip as a speech bubble: a polygon with stepped rounded corners and a stem
 * whose tip points at an anchor held in the parent chart's coordinates. The constructor builds a
 * transparent child composite for subclass content and then runs the subclass hooks for colours
 * and contents. On every paint, the shared static paint listener fills and strokes the outline
 * that createOutline returns. createOutline finds which quadrant the anchor falls in, moves the
 * content composite below the stem when the stem is on top, and returns the matching point list.
 * Static helpers draw small icons into new images that the caller must dispose.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class SwtTooltip extends Composite implements EventPublisher {
	protected static final RGB RGB_BACKGROUND = new RGB(255, 246, 162);
	
	protected static final RGB RGB_BACKGROUND_HOVER = new RGB(224, 224, 224);
	
	protected static final RGB RGB_FOREGROUND = new RGB(152, 140, 28);
	
	protected static final RGB RGB_FOREGROUND_HOVER = new RGB(0, 0, 0);
	
	/**
	 * Band above the content that holds the stem in the top cases; createOutline moves the
	 * contents down by this amount.
	 */
	protected static final int STEM_HEIGHT = 15;
	
	protected static final int SPACING = 3;
	
	protected static final int MARGIN = 8;
	
	protected static final int BUTTON_SIZE = 10;
	
	/**
	 * Shared by every instance and casts event.widget, so it may only be added to a SwtTooltip.
	 * Draws the inner outline at full opacity, then restores the incoming alpha so other painting
	 * with this GC keeps its setting. A paint GC starts with the widget's colours, so the fill
	 * takes the background and the border takes the foreground.
	 */
	private static final SafeSwtEventListener PAINT_LISTENER = (event) -> {
		SwtTooltip widget = (SwtTooltip) event.widget;
		int[] outline = widget.createOutline(false);
		int alpha = event.gc.getAlpha();
		
		event.gc.setAdvanced(true);
		event.gc.setAlpha(255);
		event.gc.fillPolygon(outline);
		event.gc.drawPolygon(outline);
		event.gc.setAlpha(alpha);
	};
	
	/**
	 * A 10×10 icon: a foreground line rising from the lower left to a flat run at y 4 and on to
	 * the top-right corner, then a small black cross centred at (7,7). Only the GC is disposed;
	 * the caller owns the image.
	 */
	protected static final Image createAutomaticCalibrationPlateauImage(
			Display display,
			Color bg,
			Color fg,
			Color region) {
		Image image = new Image(display, BUTTON_SIZE, BUTTON_SIZE);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		
		gc.drawLine(1, 9, 3, 4);
		gc.drawLine(3, 4, 7, 4);
		gc.drawLine(10, 0, 7, 4);
		
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		
		gc.drawLine(7, 9, 7, 5);
		gc.drawLine(5, 7, 9, 7);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * The same rising, flat, rising line with the flat run at y 5, crossed by two vertical lines
	 * in the region colour at x 4 and x 6.
	 */
	protected static final Image createCalibrationPlateauImage(
			Display display,
			Color bg,
			Color fg,
			Color region) {
		Image image = new Image(display, BUTTON_SIZE, BUTTON_SIZE);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		
		gc.drawLine(0, 10, 3, 5);
		gc.drawLine(3, 5, 7, 5);
		gc.drawLine(10, 0, 7, 5);
		
		gc.setForeground(region);
		
		gc.drawLine(4, 0, 4, 10);
		gc.drawLine(6, 0, 6, 10);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * A 9×9 X; each diagonal is three pixels thick, drawn as the centre line plus one neighbour on
	 * each side.
	 */
	protected static final Image createCloseImage(
			Display display,
			Color bg,
			Color fg) {
		Image image = new Image(display, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		gc.drawLine(0, 0, BUTTON_SIZE - 2, BUTTON_SIZE - 2);
		gc.drawLine(1, 0, BUTTON_SIZE - 2, BUTTON_SIZE - 3);
		gc.drawLine(0, 1, BUTTON_SIZE - 3, BUTTON_SIZE - 2);
		
		gc.drawLine(BUTTON_SIZE - 2, 0, 0, BUTTON_SIZE - 2);
		gc.drawLine(BUTTON_SIZE - 2, 1, 1, BUTTON_SIZE - 2);
		gc.drawLine(BUTTON_SIZE - 3, 0, 0, BUTTON_SIZE - 3);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * The triangle (0,0), (8,0), (4,8) is a filled arrow pointing down.
	 */
	protected static final Image createDowncastImage(
			Display display,
			Color bg,
			Color fg) {
		int[] points = { 0, 0, BUTTON_SIZE - 2, 0, BUTTON_SIZE / 2 - 1, BUTTON_SIZE - 2 };
		
		return createPolygonImage(display, bg, fg, BUTTON_SIZE - 1, points);
	}
	
	/**
	 * The outline of the square with its top-left corner cut by a diagonal from (0,3) to (3,0),
	 * plus a small square that closes that corner.
	 */
	protected static final Image createExportImage(
			Display display,
			Color bg,
			Color fg) {
		Image image = new Image(display, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		gc.drawLine(3, 0, BUTTON_SIZE - 2, 0);
		gc.drawLine(BUTTON_SIZE - 2, 0, BUTTON_SIZE - 2, BUTTON_SIZE - 2);
		gc.drawLine(BUTTON_SIZE - 2, BUTTON_SIZE - 2, 0, BUTTON_SIZE - 2);
		gc.drawLine(0, BUTTON_SIZE - 2, 0, 3);
		gc.drawLine(0, 3, 3, 0);
		gc.drawLine(3, 0, 3, 3);
		gc.drawLine(3, 3, 0, 3);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * The point is at (0,4) and the base lies along x 8, so the arrow points left; the repeated
	 * first pair closes the list.
	 */
	protected static final Image createLeftImage(
			Display display,
			Color bg,
			Color fg) {
		int[] points = { BUTTON_SIZE - 2, 0, BUTTON_SIZE - 2, BUTTON_SIZE - 2, 0, BUTTON_SIZE / 2 - 1, BUTTON_SIZE - 2, 0 };
		
		return createPolygonImage(display, bg, fg, BUTTON_SIZE - 1, points);
	}
	
	/**
	 * fillPolygon paints with the GC background, so the background is switched to fg after the
	 * image is filled with bg. points holds x,y pairs inside a size×size image.
	 */
	protected static Image createPolygonImage(
			Display display,
			Color bg,
			Color fg,
			int size,
			int[] points) {
		Image image = new Image(display, size, size);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		gc.setBackground(fg);
		
		gc.fillPolygon(points);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * The base lies along x 0 and the point is at (8,4), so the arrow points right.
	 */
	protected static final Image createRightImage(
			Display display,
			Color bg,
			Color fg) {
		int[] points = { 0, 0, BUTTON_SIZE - 2, BUTTON_SIZE / 2 - 1, 0, BUTTON_SIZE - 2, 0, 0 };
		
		return createPolygonImage(display, bg, fg, BUTTON_SIZE - 1, points);
	}
	
	/**
	 * A check mark: a short three-pixel-thick stroke from (0,5) down to (3,8), and a long one from
	 * the top-right corner down to the same point.
	 */
	protected static final Image createSaveImage(
			Display display,
			Color bg,
			Color fg) {
		Image image = new Image(display, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(new Rectangle(0, 0, BUTTON_SIZE - 1, BUTTON_SIZE - 1));
		
		gc.setForeground(fg);
		gc.drawLine(0, 5, 3, 8);
		gc.drawLine(1, 5, 3, 7);
		gc.drawLine(0, 6, 2, 8);

		gc.drawLine(BUTTON_SIZE - 2, 0, 3, BUTTON_SIZE - 2);
		gc.drawLine(BUTTON_SIZE - 2, 1, 2, BUTTON_SIZE - 2);
		gc.drawLine(BUTTON_SIZE - 3, 0, 3, BUTTON_SIZE - 3);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * The base lies along y 8 and the point is at (4,0), so the arrow points up.
	 */
	protected static final Image createUpcastImage(
			Display display,
			Color bg,
			Color fg) {
		int[] points = { BUTTON_SIZE - 2, BUTTON_SIZE - 2, 0, BUTTON_SIZE - 2, BUTTON_SIZE / 2 - 1, 0 };
		
		return createPolygonImage(display, bg, fg, BUTTON_SIZE - 1, points);
	}
	
	/**
	 * A circle of diameter 6 at (1,1), with a plus through its centre (4,4).
	 */
	protected static final Image createZoomImage(
			Display display,
			Color bg,
			Color fg) {
		Image image = new Image(display, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
		GC gc = new GC(image);
		
		gc.setBackground(bg);
		gc.fillRectangle(image.getBounds());
		
		gc.setForeground(fg);
		gc.drawLine(4, 1, 4, BUTTON_SIZE - 3);
		gc.drawLine(1, 4, BUTTON_SIZE - 3, 4);
		
		gc.drawOval(1, 1, BUTTON_SIZE - 4, BUTTON_SIZE - 4);
		
		gc.dispose();
		
		return image;
	}
	
	/**
	 * Handed out live by getSubscribers; a HashSet keeps a subscriber added twice only once.
	 */
	private final Set<EventSubscriber> subscribers = new HashSet<EventSubscriber>();
	
	/**
	 * Held in parent coordinates, because createOutline subtracts getLocation; it is copied in and
	 * out so no caller shares the Point.
	 */
	private final Point tooltipAnchor = new Point(0, 0);
	
	private final Composite contents;
	
	/**
	 * contents must exist before createColorScheme runs, because setBackground and setForeground
	 * forward to it. The abstract hooks run inside this constructor, before any subclass field
	 * initialisers, so overrides must not rely on subclass fields.
	 */
	public SwtTooltip(Composite parent, int style) {
		super(parent, style | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
		
		setRedraw(false);
		
		addListener(SWT.Paint, PAINT_LISTENER);
		
		FormLayout layout = new FormLayout();
		
		contents = new Composite(this, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		contents.setLayout(layout);
		
		createColorScheme();
		createContents(createBaseFont());
		
		pack(true);
	}
	
	/**
	 * The outline is fitted inside getSize(), with the stem taking the top 20 or bottom 21 pixels,
	 * so the size must leave room for that band.
	 */
	@Override
	public abstract Point computeSize(int wHint, int hHint);
	
	/**
	 * Each call makes a new font with its own dispose listener, so the font lives as long as this
	 * widget; the isDisposed check covers a font disposed earlier.
	 */
	protected Font createBaseFont() {
		final Font font = new Font(getDisplay(), "Arial", 9, SWT.NORMAL);
		
		addListener(SWT.Dispose, (SafeSwtEventListener) (event) -> {
			if ( !font.isDisposed() ) {
				font.dispose();
			}
		});
		
		return font;
	}
	
	protected abstract void createColorScheme();
	
	/**
	 * The foreground comes first. The colours made here are freed only when the widget is
	 * disposed, so each call adds another pair.
	 */
	protected void createColorScheme(RGB foreground, RGB background) {
		Color bg = new Color(getDisplay(), background);
		
		setBackground(bg);
		
		Color fg = new Color(getDisplay(), foreground);
		
		setForeground(fg);
		
		addDisposeListener((event) -> {
			bg.dispose();
			fg.dispose();
		});
	}
	
	protected abstract void createContents(Font font);
	
	/**
	 * Moves the anchor into this widget's own coordinates. Example: anchor (120,80) with the
	 * widget at (100,90) gives a stem point of (20,-10), which falls in the left-top quadrant for
	 * a 200×100 widget.
	 */
	public int[] createOutline(boolean outside) {
		Point size = getSize();
		Point location = getLocation();
		Point anchor = getTooltipAnchor();
		Point stem = new Point(anchor.x - location.x, anchor.y - location.y);
		
		return createOutline(size, stem, outside);
	}
	
	/**
	 * outer adds one pixel to the width, height and stem tip, giving a shape one pixel larger than
	 * the one the paint listener uses. The quadrant is chosen against half the size in each axis.
	 */
	public int[] createOutline(Point size, Point anchor, boolean outer) {
		int o = outer ? 1 : 0;
		int w = size.x + o;
		int h = size.y + o;
		int anchorType = (anchor.x < size.x / 2 ? SWT.LEFT : SWT.RIGHT) | (anchor.y < size.y / 2 ? SWT.TOP : SWT.BOTTOM);
		Point location = new Point(0, 0);
		
		if ( (anchorType & SWT.TOP) != 0 ) {
			location.y = STEM_HEIGHT;
		}
		
		// This runs on every paint, so the child is moved only when its location really changes.
		Point old = contents.getLocation();
		
		if ( old.x != location.x || old.y != location.y ) {
			contents.setLocation(location);
		}
		
		switch ( anchorType ) {
			// Stem on top: the body runs from y 20 to h-1, with corners drawn as pixel steps. The
			// stem base is kept at least 15 pixels from the left edge; for anchor.x 2 the base
			// runs from 15 to 25 while the tip stays at (2,0).
			case SWT.LEFT | SWT.TOP: return new int[] {
					0 + 5, 15 + 5, Math.max(15, anchor.x - 5), 15 + 5, anchor.x, 0, anchor.x + o, 0, Math.max(25, anchor.x + 5) + o, 15 + 5,
					w - 6, 15 + 5, w - 6, 15 + 6, w - 4, 15 + 6, w - 4, 15 + 7, w - 3, 15 + 7, w - 3, 15 + 8, w - 2, 15 + 8, w - 2, 15 + 10, w - 1, 15 + 10,
					w - 1, h - 6, w - 2, h - 6, w - 2, h - 4, w - 3, h - 4, w - 3, h - 3, w - 4, h - 3, w - 4, h - 2, w - 6, h - 2, w - 6, h - 1,
					0 + 5, h - 1, 0 + 5, h - 2, 0 + 3, h - 2, 0 + 3, h - 3, 0 + 2, h - 3, 0 + 2, h - 4, 0 + 1, h - 4, 0 + 1, h - 6, 0 + 0, h - 6,
					0 + 0, 15 + 10, 0 + 1, 15 + 10, 0 + 1, 15 + 8, 0 + 2, 15 + 8, 0 + 2, 15 + 7, 0 + 3, 15 + 7, 0 + 3, 15 + 6, 0 + 5, 15 + 6
				};
			// Stem at the bottom: the body ends at h-21 and the tip reaches y h; the max() calls
			// keep the base clear of the left corner.
			case SWT.LEFT | SWT.BOTTOM: return new int[] {
					0 + 5, 0 + 0, w - 6, 0 + 0, w - 6, 0 + 1, w - 4, 0 + 1, w - 4, 0 + 2, w - 3, 0 + 2,
					w - 3, 0 + 3, w - 2, 0 + 3, w - 2, 0 + 5, w - 1, 0 + 5, w - 1, h - 26, w - 2, h - 26,
					w - 2, h - 24, w - 3, h - 24, w - 3, h - 23, w - 4, h - 23, w - 4, h - 22, w - 6, h - 22,
					w - 6, h - 21, Math.max(25, anchor.x + 5), h - 21, anchor.x, h, anchor.x - o, h, Math.max(15, anchor.x - 5) + o, h - 21,
					0 + 5, h - 21, 0 + 5, h - 22, 0 + 3, h - 22, 0 + 3, h - 23, 0 + 2, h - 23, 0 + 2, h - 24,
					0 + 1, h - 24, 0 + 1, h - 26, 0 + 0, h - 26, 0 + 0, 0 + 5, 0 + 1, 0 + 5, 0 + 1, 0 + 3,
					0 + 2, 0 + 3, 0 + 2, 0 + 2, 0 + 3, 0 + 2, 0 + 3, 0 + 1, 0 + 5, 0 + 1
				};
			// Mirror of the left-top case, where min() holds the base away from the right edge.
			// With w 200 and anchor.x 195, the base runs from 175 to 185.
			case SWT.RIGHT | SWT.TOP: return new int[] {
					0 + 5, 15 + 5, Math.min(w - 25 - o, anchor.x - 5 - o), 15 + 5, anchor.x - o, 0, anchor.x, 0, Math.min(w - 15 - o, anchor.x + 5 + o), 15 + 5,
					w - 6, 15 + 5, w - 6, 15 + 6, w - 4, 15 + 6, w - 4, 15 + 7, w - 3, 15 + 7, w - 3, 15 + 8, w - 2, 15 + 8, w - 2, 15 + 10, w - 1, 15 + 10,
					w - 1, h - 6, w - 2, h - 6, w - 2, h - 4, w - 3, h - 4, w - 3, h - 3, w - 4, h - 3, w - 4, h - 2, w - 6, h - 2, w - 6, h - 1,
					0 + 5, h - 1, 0 + 5, h - 2, 0 + 3, h - 2, 0 + 3, h - 3, 0 + 2, h - 3, 0 + 2, h - 4, 0 + 1, h - 4, 0 + 1, h - 6, 0 + 0, h - 6,
					0 + 0, 15 + 10, 0 + 1, 15 + 10, 0 + 1, 15 + 8, 0 + 2, 15 + 8, 0 + 2, 15 + 7, 0 + 3, 15 + 7, 0 + 3, 15 + 6, 0 + 5, 15 + 6
				};
			// Mirror of the left-bottom case, clamped against the right edge; here the tip stops
			// at y h-1.
			case SWT.RIGHT | SWT.BOTTOM: return new int[] {
					0 + 5, 0 + 0, w - 6, 0 + 0, w - 6, 0 + 1, w - 4, 0 + 1, w - 4, 0 + 2, w - 3, 0 + 2,
					w - 3, 0 + 3, w - 2, 0 + 3, w - 2, 0 + 5, w - 1, 0 + 5, w - 1, h - 26, w - 2, h - 26,
					w - 2, h - 24, w - 3, h - 24, w - 3, h - 23, w - 4, h - 23, w - 4, h - 22, w - 6, h - 22,
					w - 6, h - 21, Math.min(w - 16, anchor.x + 5), h - 21, anchor.x, h - 1, anchor.x - o, h - 1, Math.min(w - 26, anchor.x - 5), h - 21,
					0 + 5, h - 21, 0 + 5, h - 22, 0 + 3, h - 22, 0 + 3, h - 23, 0 + 2, h - 23, 0 + 2, h - 24,
					0 + 1, h - 24, 0 + 1, h - 26, 0 + 0, h - 26, 0 + 0, 0 + 5, 0 + 1, 0 + 5, 0 + 1, 0 + 3,
					0 + 2, 0 + 3, 0 + 2, 0 + 2, 0 + 3, 0 + 2, 0 + 3, 0 + 1, 0 + 5, 0 + 1
				};
			default:
				return new int[] {
					0 + 5, 0 + 0, w - 6, 0 + 0, w - 6, 0 + 1, w - 4, 0 + 1, w - 4, 0 + 2, w - 3, 0 + 2,
					w - 3, 0 + 3, w - 2, 0 + 3, w - 2, 0 + 5, w - 1, 0 + 5, w - 1, h - 6, w - 2, h - 6,
					w - 2, h - 4, w - 3, h - 4, w - 3, h - 3, w - 4, h - 3, w - 4, h - 2, w - 6, h - 2,
					w - 6, h - 1, 0 + 5, h - 1, 0 + 5, h - 2, 0 + 3, h - 2, 0 + 3, h - 3, 0 + 2, h - 3,
					0 + 2, h - 4, 0 + 1, h - 4, 0 + 1, h - 6, 0 + 0, h - 6, 0 + 0, 0 + 5, 0 + 1, 0 + 5,
					0 + 1, 0 + 3, 0 + 2, 0 + 3, 0 + 2, 0 + 2, 0 + 3, 0 + 2, 0 + 3, 0 + 1, 0 + 5, 0 + 1
				};
		}
	}
	
	/**
	 * Left empty so a request to fill the background rectangle draws nothing; the only visible
	 * fill is the polygon from the paint listener.
	 */
	public void drawBackground(GC gc, int x, int y, int width, int height, int offsetX, int offsetY) {
		// do nothing
	}
	
	public Composite getContents() {
		return contents;
	}
	
	/**
	 * The parent must be a SwtChart, because getParent casts it and throws otherwise.
	 */
	protected DatasetChartingModel getModel() {
		SwtChart chart = getParent();
		
		return chart.getChartModel();
	}
	
	protected String getDatasource() {
		DatasetChartingModel model = getModel();
		
		return model.getDatasource();
	}
	
	@Override
	public SwtChart getParent() {
		return (SwtChart) super.getParent();
	}
	
	@Override
	public Set<EventSubscriber> getSubscribers() {
		return subscribers;
	}
	
	/**
	 * Returns a copy, so changing it does not move the stem; use setTooltipAnchor to do that.
	 */
	public Point getTooltipAnchor() {
		return new Point(tooltipAnchor.x, tooltipAnchor.y);
	}
	
	/**
	 * Forwarded so that the content composite matches the bubble fill.
	 */
	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		contents.setBackground(c);
	}
	
	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		contents.setForeground(c);
	}
	
	/**
	 * Copies the coordinates and does not redraw; the new stem appears on the next paint.
	 */
	public void setTooltipAnchor(Point value) {
		tooltipAnchor.x = value.x;
		tooltipAnchor.y = value.y;
	}
}
