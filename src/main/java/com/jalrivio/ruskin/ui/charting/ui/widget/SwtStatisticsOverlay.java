/*
 * Paints a transparent overlay with a statistics range and a cursor marker over whatever lies
 * beneath it. Callers set the left and right pixel positions with setStatisticsLocation, along
 * with a validity flag. The shared static paint listener reads those fields on each Paint event.
 * When left and right differ, it fills and outlines a rounded band, tinted green or red by
 * validity. It then draws a black vertical line with a small circle at each end at the right
 * position.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.ui.event.EventPublisher;
import com.jalrivio.ruskin.ui.event.EventSubscriber;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class SwtStatisticsOverlay extends Composite implements EventPublisher {
	private static final int OVAL_SIZE = 6;
	private static final int FILL_ALPHA = 40;
	private static final int OUTLINE_ALPHA = 200;
	private static final int ARC_SIZE = 5;

	private static final SafeSwtEventListener PAINT_LISTENER = event -> {
		// Initialise
		SwtStatisticsOverlay widget = (SwtStatisticsOverlay) event.widget;
		Point size = widget.getSize();
		// The band is inset vertically by OVAL_SIZE so it sits between the end circles; for a
		// height of 100 it spans y 6 with height 88.
		Rectangle rect = new Rectangle(widget.left, OVAL_SIZE, widget.right - widget.left, size.y - OVAL_SIZE * 2);
		GC gc = event.gc;
		gc.setAdvanced(true);

		// Saved so the GC's alpha and colours can be restored once painting is done.
		int alpha = gc.getAlpha();
		Color foreground = gc.getForeground();
		Color background = gc.getBackground();

		// Paint the highlighted range as appropriate
		if (widget.isShowStatisticsWindow()) {
			gc.setBackground(event.display.getSystemColor(widget.statisticsValid ? SWT.COLOR_GREEN : SWT.COLOR_RED));
			gc.setForeground(event.display.getSystemColor(widget.statisticsValid ? SWT.COLOR_DARK_GREEN : SWT.COLOR_DARK_RED));
			gc.setAlpha(FILL_ALPHA);
			gc.fillRoundRectangle(rect.x, rect.y, rect.width, rect.height, ARC_SIZE, ARC_SIZE);

			gc.setAlpha(OUTLINE_ALPHA);
			gc.drawRoundRectangle(rect.x, rect.y, rect.width, rect.height - 1, ARC_SIZE, ARC_SIZE);
		}

		gc.setAlpha(alpha);

		// Paint the cursor line
		gc.setLineWidth(2);
		gc.setForeground(event.gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
		gc.setLineStyle(SWT.LINE_SOLID);
		// The line stops 2 pixels short of each circle.
		gc.drawLine(widget.right, OVAL_SIZE + 2, widget.right, size.y - OVAL_SIZE - 2);

		// Offsetting by OVAL_SIZE / 2 (3) centres each circle on the cursor x.
		gc.drawOval(widget.right - OVAL_SIZE / 2, 1, OVAL_SIZE, OVAL_SIZE);
		gc.drawOval(widget.right - OVAL_SIZE / 2, size.y - OVAL_SIZE - 1, OVAL_SIZE, OVAL_SIZE);

		gc.setForeground(foreground);
		gc.setBackground(background);
	};

	/**
	 * Returned directly, so subscribers are added to and removed from this live set.
	 */
	private final Set<EventSubscriber> subscribers = new HashSet<>();

	private int left = 0;
	private int right = 0;
	private boolean statisticsValid = true;

	public SwtStatisticsOverlay(Composite parent, int style) {
		super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		super.setBackground(getDisplay().getSystemColor(SWT.COLOR_TRANSPARENT));
		addListener(SWT.Paint, PAINT_LISTENER);
	}

	public int getCursorLocation() {
		return this.right;
	}

	public int getStatisticsWindowLocation() {
		return this.left;
	}

	@Override
	public Set<EventSubscriber> getSubscribers() {
		return this.subscribers;
	}

	public boolean isShowStatisticsWindow() {
		// Any difference, in either order, counts as a visible window.
		if (this.left != this.right) {
			return true;
		}

		return false;
	}

	public boolean isStatisticsValid() {
		return this.statisticsValid;
	}

	/**
	 * Only stores the values.
	 */
	public void setStatisticsLocation(int left, int right) {
		this.left = left;
		this.right = right;
	}

	public void setStatisticsValid(boolean statisticsValid) {
		this.statisticsValid = statisticsValid;
	}
}
