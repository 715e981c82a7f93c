/*
 * Paints a chart shape from a path that each implementation builds, using the GC's current
 * foreground and background colours. draw reads optional settings from a map keyed by
 * DrawableArgument. It fills the shape with a low alpha and then outlines it with a higher alpha.
 * Any exception is logged and not rethrown, so one failing shape does not stop the rest of the
 * paint.
 */
package com.jalrivio.ruskin.ui.charting.drawable;

import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

@FunctionalInterface
public interface Drawable {

	Logger LOG = Logger.getLogger(Drawable.class);
	
	/**
	 * Alpha values use SWT's 0–255 scale: the fill is translucent and the outline is mostly
	 * opaque.
	 */
	public static final int DEFAULT_FILL_ALPHA = 60;
	public static final int DEFAULT_SELECTED_FILL_ALPHA = 30;

	public static final int DEFAULT_OUTLINE_ALPHA = 180;
	
	
	/**
	 * The diameter is the rectangle's height. When the width is zero, x moves left by half the
	 * height so the circle is centred on x: x=100 and height=20 give a box from 90 to 110.
	 */
	default AdvancedPath buildCircle(PaintEvent event, Rectangle rectangle, Map<DrawableArgument,Object> args) {
		AdvancedPath path = new AdvancedPath(event.gc.getDevice());
		path.addArc(rectangle.x - (rectangle.width == 0 ? (rectangle.height/2) : 0), rectangle.y, rectangle.height, rectangle.height, 0, 360);
		path.close();
		return path;
	}
	
	AdvancedPath buildPath(PaintEvent event, Rectangle rectangle, Map<DrawableArgument,Object> args);
	
	/**
	 * A fresh empty EnumMap means every setting takes its default.
	 */
	default void draw(PaintEvent event, Rectangle bounds) {
		draw(event, bounds, new EnumMap<>(DrawableArgument.class));
	}
	
	default void draw(PaintEvent event, Rectangle bounds, Map<DrawableArgument,Object> args) {
		
		try {
			
			GC gc = event.gc;
			Color c1 = event.gc.getForeground();
			Color c2 = event.gc.getBackground();
			gc.setForeground(c1);
			gc.setBackground(c2);
			
			// computeIfAbsent writes each default back into args, so afterwards the caller's map
			// holds every value used. A value of the wrong type fails the cast, and that exception
			// is logged below and nothing is drawn.
			boolean flipGradient = (boolean) args.computeIfAbsent(DrawableArgument.FLIP_GRADIENT, k -> false);
			if (flipGradient) {
				gc.setForeground(c2);
				gc.setBackground(c1);
			}			
			
			
			int fillAlpha = (int) args.computeIfAbsent(DrawableArgument.FILL_ALPHA, k -> DEFAULT_FILL_ALPHA);
			gc.setAlpha(fillAlpha);
			
			
			// ANNOTATION_POINT replaces the implementation's shape with a circle.
			AdvancedPath path = (boolean) args.computeIfAbsent(DrawableArgument.ANNOTATION_POINT, k -> false) ? buildCircle(event, bounds, args) : buildPath(event, bounds, args) ;
			

			boolean gradientFill = (boolean) args.computeIfAbsent(DrawableArgument.GRADIENT_FILL, k -> false);
			// The gradient fills the whole bounds rectangle, not the path, and runs from the
			// foreground colour to the background colour.
			if (gradientFill) {
				boolean verticalGradient = (boolean) args.computeIfAbsent(DrawableArgument.VERTICAL_GRADIENT, k -> false);
				gc.fillGradientRectangle(bounds.x, bounds.y, bounds.width, bounds.height, verticalGradient);
				
			} else {
				gc.fillPath(path);
			}
			
			int outlineAlpha= (int) args.computeIfAbsent(DrawableArgument.OUTLINE_ALPHA, k -> DEFAULT_OUTLINE_ALPHA);
			gc.setAlpha(outlineAlpha);
			// The unflipped colours are restored so the outline always uses the original
			// foreground colour.
			gc.setForeground(c1);
			gc.setBackground(c2);
			gc.drawPath(path);
						
		
			
			// Releases the native path that was built for this call.
			path.dispose();
			
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
		}
		
	}
	
}
