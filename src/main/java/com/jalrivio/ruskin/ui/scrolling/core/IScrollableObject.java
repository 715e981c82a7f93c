/*
 * Contract for a view whose visible horizontal and vertical ranges can be read, shifted, zoomed
 * around their centre and reset. Each change is announced to registered DisplayChangeListener
 * objects. In the shown code it is implemented by the two chart bridges and the image canvas.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;

import org.jfree.data.Range;

/**
 * 可滚动的对象。这里的可滚动对应到图形展示上主要意味着，对图表进行缩放或者拖动的能力
 * 并且一个可滚动的对象同样也是一个可控的对象，特别是对于滚动操作和缩放操作。
 */
public interface IScrollableObject {
	void addDisplayChangeListener(DisplayChangeListener l);

	void fireDisplayChanged(DisplayChangeEventType t);

	Range getVisibleHorRange();

	Range getVisibleVerRange();

	Range getWholeHorRange();

	Range getWholeVerRange();

	boolean isHorRangeInverted();
	boolean isVerRangeInverted();
	void removeDisplayChangeListener(DisplayChangeListener l);

	/**
	 * 恢复图表到初始状态
	 */
	void resetZoom();

	/**
	 * The delta is in the view's own value units: axis values for charts, pixels for images.
	 */
	void shiftHorRange(double deltaX);

	void shiftVerRange(double deltaY);

	void unZoom(ZoomStatus status);
	/**
	 * 对x轴进行中心缩小。
	 */
	void zoomInHorRange();
	/**
	 * 对y轴进行中心缩小。
	 */
	void zoomInVerRange();
	/**
	 * 对x轴进行中心扩大。
	 */
	void zoomOutHorRange();
	/**
	 * 对y轴进行中心扩大。
	 */
	void zoomOutVerRange();
}
