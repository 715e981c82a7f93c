/*
 * Builds a closed path for an annotation bar with half-rounded top or bottom, the side chosen by
 * the parent flag.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.ui.charting.drawable.AdvancedPath;
import com.jalrivio.ruskin.ui.charting.drawable.Drawable;
import com.jalrivio.ruskin.ui.charting.drawable.DrawableArgument;

import java.util.Map;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;

public class AnnotationParentChildBar implements Drawable {

	private final boolean isParent;

	public AnnotationParentChildBar(boolean isParent) {
		this.isParent = isParent;
	}

	@Override
	public AdvancedPath buildPath(PaintEvent e, Rectangle bounds, Map<DrawableArgument, Object> args) {
		final AdvancedPath p = new AdvancedPath(e.gc.getDevice());
		// A radius of half the height makes the rounded ends semicircular; for example, height 10
		// gives radius 5.
		final float r = bounds.height / 2f;
		p.addTopBottomHalfRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, r, r, isParent);
		p.close();
		return p;
	}

}
