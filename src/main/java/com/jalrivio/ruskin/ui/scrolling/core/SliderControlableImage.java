/*
 * Shows a window of an SWT image on a canvas. xRange and yRange hold the visible rectangle in
 * image pixels, and painting stretches that rectangle over the painted area. Shifts add a delta to
 * one range, while zooms halve or double its length around its centre using
 * ScrollControl.zoomFactor; each change redraws and then fires the matching event. setImage must
 * be called before the whole-range queries or resetZoom, because they read the image size.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEvent;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jfree.data.Range;

public class SliderControlableImage extends Canvas implements IScrollableObject {
	private Image image;
	/**
	 * Visible window in image pixel coordinates, reset to the whole image by setImage and
	 * resetZoom.
	 */
	private Range xRange;
	private Range yRange;
	private transient List<DisplayChangeListener> listeners = new ArrayList<DisplayChangeListener>(1);

	public SliderControlableImage(Composite parent, int style) {
		super(parent, style);
		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				if (image == null) return;
				// Source bounds are truncated to int, so a range of 25.7 to 75.7 draws from pixel
				// 25 with width 50. The destination starts at the canvas origin with the painted
				// area's size.
				e.gc.drawImage(image, (int)xRange.getLowerBound(), (int)yRange.getLowerBound(), (int)xRange.getLength(), (int)yRange.getLength(),
						0, 0, e.width, e.height);

			}
		});
	}

	@Override
	public void addDisplayChangeListener(DisplayChangeListener l) {
		listeners.add(l);
	}

	public void enablePanMode() {
	}

	public void enableZoomMode() {
	}

	@Override
	public void fireDisplayChanged(DisplayChangeEventType t) {
		Event e = new Event();
		e.widget = this;
		DisplayChangeEvent event = new DisplayChangeEvent(e, this, t);
		notifyDisplayChangeListeners(event);
	}

	@Override
	public Range getVisibleHorRange() {
		return xRange;
	}

	@Override
	public Range getVisibleVerRange() {
		return yRange;
	}

	@Override
	public Range getWholeHorRange() {
		// Needs a non-null image, otherwise a NullPointerException is thrown.
		return new Range(0.0,image.getImageData().width);
	}

	@Override
	public Range getWholeVerRange() {
		return new Range(0.0,image.getImageData().height);
	}

	@Override
	public boolean isHorRangeInverted() {
		return false;
	}

	@Override
	public boolean isVerRangeInverted() {
		return false;
	}

	public void notifyDisplayChangeListeners(DisplayChangeEvent event) {
		for (DisplayChangeListener l : listeners) {
			l.displayChanged(event);
		}
	}

	@Override
	public void removeDisplayChangeListener(DisplayChangeListener l) {
		listeners.remove(l);
	}

	@Override
	public void resetZoom() {
		// Unlike the chart bridges, a reset here fires GENERAL rather than RESET.
		xRange = getWholeHorRange();
		yRange = getWholeVerRange();
		redraw();
		fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

	public void setImage(Image image, boolean notify) {
		// The visible window starts as the whole image, and no redraw is requested here. Passing
		// false for notify sets the image without alerting listeners.
		this.image = image;
		xRange = new Range(0.0,this.image.getImageData().width);
		yRange = new Range(0.0,this.image.getImageData().height);
		if (notify) fireDisplayChanged(DisplayChangeEventType.GENERAL);
	}

	@Override
	public void shiftHorRange(double delta) {
		// The delta is in image pixels, and the window keeps its length.
		xRange = Range.shift(xRange, delta);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void shiftVerRange(double delta) {
		yRange = Range.shift(yRange, delta);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}

	@Override
	public void unZoom(ZoomStatus status) {
	}

	@Override
	public void zoomInHorRange() {
		double c = xRange.getCentralValue();
		double l = xRange.getLength() ;
		// With zoomFactor 2 the length halves about the centre, so 0 to 100 becomes 25 to 75.
		xRange = new Range(c - l/2/ScrollControl.zoomFactor, c + l/2/ScrollControl.zoomFactor);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomInVerRange() {
		double c = yRange.getCentralValue();
		double l = yRange.getLength() ;
		yRange = new Range(c - l/2 /ScrollControl.zoomFactor, c + l/2/ScrollControl.zoomFactor);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);

	}

	@Override
	public void zoomOutHorRange() {
		double c = xRange.getCentralValue();
		double l = xRange.getLength() ;
		// The length doubles about the centre, so 0 to 100 becomes -50 to 150.
		xRange = new Range(c - l*ScrollControl.zoomFactor/2, c + l*ScrollControl.zoomFactor/2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.H_RANGE_CHANGED);
	}

	@Override
	public void zoomOutVerRange() {
		double c = yRange.getCentralValue();
		double l = yRange.getLength() ;
		yRange = new Range(c - l*ScrollControl.zoomFactor/2, c + l*ScrollControl.zoomFactor/2);
		redraw();
		fireDisplayChanged(DisplayChangeEventType.V_RANGE_CHANGED);
	}
}
