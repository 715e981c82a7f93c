/*
 * Paints the merged annotation sets that SwtAnnotationLayout stores on an SwtAnnotation canvas.
 * For each bounds rectangle it takes one annotation from the set, picks a shared drawable by that
 * annotation's type and sets the system colours for the type. It then draws into those bounds and
 * finally restores the GC's original colours.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.ui.charting.drawable.Drawable;
import com.jalrivio.ruskin.ui.charting.drawable.DrawableArgument;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Paints the merged annotation sets of an {@link SwtAnnotation}, as laid out
 * by {@link SwtAnnotationLayout}. Each merged set is drawn once, using the
 * shape and colours chosen for the first annotation in the set.
 */
public class AnnotationPaintListener implements PaintListener {

	/**
	 * Shared by every listener instance; per-annotation data reaches them only through the args
	 * map.
	 */
	private static final Drawable ANNOTATION_DRAWABLE = new AnnotationBar();
	private static final Drawable CAST_DRAWABLE = new AnnotationParentChildBar(false);
	private static final Drawable PROFILE_DRAWABLE = new AnnotationParentChildBar(true);

	@Override
	public void paintControl(PaintEvent e) {

		final SwtAnnotation canvas = (SwtAnnotation) e.widget;
		final GC gc = e.gc;
		final Display d = e.display;

		final Color previousFg = gc.getForeground();
		final Color previousBg = gc.getBackground();

		// One EnumMap is reused for the whole loop; setupDrawable clears it before each set, so no
		// argument carries over from the previous annotation.
		final Map<DrawableArgument, Object> args = new EnumMap<DrawableArgument, Object>(DrawableArgument.class);

		for (Map.Entry<Rectangle, Set<Annotation>> merged : canvas.getMergedAnnotationSets().entrySet()) {
			// create a drawable object for the first annotation
			final Set<Annotation> set = merged.getValue();
			// degenerate case
			if (set.isEmpty()) {
				continue;
			}
			// The layout fills these sets as HashSets, so hash iteration order decides which
			// annotation counts as first and so sets the shape and colours.
			final Annotation a = set.iterator().next();
			final Drawable drawable = setupDrawable(a, args);
			gc.setForeground(getForegroundColour(a, d));
			gc.setBackground(getBackgroundColour(a, d));
			drawable.draw(e, merged.getKey(), args);
		}

		// Restores the GC colours so later painting on the same GC sees the values it had before.
		gc.setBackground(previousBg);
		gc.setForeground(previousFg);

	}

	private Color getBackgroundColour(Annotation a, Display d) {
		final int colourId = AnnotationColours.getBackground(a.getAnnotationType());
		return d.getSystemColor(colourId);
	}

	private Color getForegroundColour(Annotation a, Display d) {
		final int colourId = AnnotationColours.getForeground(a.getAnnotationType());
		return d.getSystemColor(colourId);
	}

	private Drawable setupDrawable(Annotation a, Map<DrawableArgument, Object> args) {
		Drawable drawable;
		args.clear();
		args.put(DrawableArgument.ANNOTATION_POINT, a.isPointAnnotation());
		// CAL and PROFILE get the parent-style bar, PLATEAU, UPCAST and DOWNCAST the child-style
		// bar, and every other type the plain AnnotationBar.
		switch (a.getAnnotationType()) {
		case CAL:
		case PROFILE:
			drawable = AnnotationPaintListener.PROFILE_DRAWABLE;
			break;
		case PLATEAU:
		case UPCAST:
		case DOWNCAST:
			drawable = AnnotationPaintListener.CAST_DRAWABLE;
			break;
		default:
			drawable = AnnotationPaintListener.ANNOTATION_DRAWABLE;
			break;
		}
		return drawable;
	}

}
