/*
 * Builds the rounded-rectangle outline used to draw an annotation bar filling the given bounds.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.ui.charting.drawable.AdvancedPath;
import com.jalrivio.ruskin.ui.charting.drawable.Drawable;
import com.jalrivio.ruskin.ui.charting.drawable.DrawableArgument;

import java.util.Map;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;

public class AnnotationBar implements Drawable {
	
	@Override
	public AdvancedPath buildPath(final PaintEvent event, final Rectangle bounds, final Map<DrawableArgument, Object> args) {
		final AdvancedPath path = new AdvancedPath(event.gc.getDevice());
		// The corner radius caps at 5 but never exceeds half the height. A 6-pixel bar gets 3 and
		// a 20-pixel bar gets 5.
		float arc = Math.min(5, bounds.height / 2.0f);
		path.addRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, arc, arc);
		path.close();
	
		return path;
	}
}
