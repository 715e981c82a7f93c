package com.jalrivio.ruskin.ui.charting.annotation;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.ui.charting.ui.widget.SwtChart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

/**
 * 
 * <p>
 * A layout/rendering class for the {@link SwtAnnotation} canvas
 * 
 *         <p>
 *         The layout algorithm is intended to prevent collisions between
 *         neighbouring annotation bars along the time axis without the
 *         annotations stepping on one another *or* being arbitrarily offset
 *         from their times of applicability.
 * 
 *         <p>
 *         The solution is to split the canvas into discrete, horizontal
 *         "annotation bars" based on the priority of the annotations. If
 *         neighbouring identical events collide on the time axis they are
 *         further split or merged into distinct graphics as appropriate.
 *         Additionally collisions with differing annotations are resolved by
 *         making more room for them by splitting the canvas's height into
 *         enough rows to eliminate collisions
 * 
 */
public class SwtAnnotationLayout {

	private final static Logger LOG = Logger.getLogger(SwtAnnotationLayout.class);
	private static final int MIN_HEIGHT = 2;
	private static final int MAX_HEIGHT = 10;

	// we'll sort out the height of the annotation once we know how much room
	// we have to play with (height should be max of 10, min of 2 to ensure annotations
	// are still visible, and otherwise 1/16th of the widget height).
	private int height = MAX_HEIGHT;
	private SwtAnnotation widget;
	private SwtChart chart;
	private ValueAxis axis;
	private RectangleEdge axisEdge;

	/**
	 * Always stores the chart and axis for later use. Bounds, merged sets and the widget region
	 * are rebuilt only when flushCache is true.
	 */
	public void layout(SwtChart chart, SwtAnnotation widget, boolean flushCache) {

		this.chart = chart;
		this.widget = widget;
		this.axis = chart.getTimeAxis();
		this.axisEdge = chart.getTimeAxisEdge();

		if (!flushCache) {
			return;
		}

		Region region = null;

		try {
			// degenerate case should protect against narrow/short panels
			widget.getAnnotationBounds().clear();
			widget.getMergedAnnotationSets().clear();
			// Example: a 96 pixel tall widget gives 96 / 16 = 6 pixel rows; anything under 32
			// pixels gives 2, and 160 pixels or more gives 10.
			height = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, widget.getSize().y / 16));

			final Map<Integer, TreeSet<Annotation>> layers = new HashMap<Integer, TreeSet<Annotation>>();

			final NavigableSet<Annotation> annotations = chart.getChartModel().getAnnotations();

			final Range range = chart.getTimeAxis().getRange();

			for (final Annotation annotation : annotations) {
				final boolean isInRange = annotation.getEnd() >= range.getLowerBound() && annotation.getStart() <= range.getUpperBound();

				// Only top-level annotations are placed here; their children are placed together
				// with them, in the layers below.
				if (annotation.isVisible() && isInRange && annotation.getParent() == null) {
					fitAnnotationIntoLayers(annotation, layers);
				}
			}

			region = new Region();
			/*
			 * iterate through the layer indices in order; for each layer generate the
			 * boundary rectangles of its annotations, merge overlapping ones into single
			 * clickable zones and add them to the region
			 */
			final List<Integer> keys = layers.keySet().stream().sorted().collect(Collectors.toList());

			for (final Integer i : keys) {
				combineAnnotationSet(i, layers.get(i), region);
			}

			// The previous region is disposed before it is replaced, to free its native resource.
			if (widget.getRegion() != null) {
				widget.getRegion().dispose();
			}
			// SWT on GTK fakes a region by showing the shell's background outside it, which would
			// hide the chart image beneath, so there the transparent widget is left without one.
			if (!"gtk".equals(SWT.getPlatform())) {
				widget.setRegion(region);
			} else {
				SwtChart.keepRegion(widget, region);
			}
			// Clearing the reference hands ownership to the widget, so the finally block disposes
			// the region only when it was never installed.
			region = null;
		} catch (Exception e) {
			// Any failure is logged and the layout is left partly built; bounds and merged sets
			// may then be incomplete.
			LOG.error(e.getMessage());
		} finally {
			if (region != null) {
				region.dispose();
			}
		}
	}

	private boolean canFitAnnotationIntoLayer(final Annotation annotation, final Map<Integer, TreeSet<Annotation>> layers, final int layer) {

		// Asking about a layer creates it even if nothing is later inserted, which is why
		// combineAnnotationSet returns early on empty sets.
		final TreeSet<Annotation> set = layers.computeIfAbsent(layer, k -> new TreeSet<Annotation>());

		// previous and next
		final Annotation b = set.floor(annotation);
		final Annotation a = set.ceiling(annotation);

		// A missing neighbour, or one of equivalent priority, cannot collide, because equivalent
		// annotations may overlap and are merged later.
		final boolean be = b == null || annotation.isPriorityEquivalent(b);
		final boolean ae = a == null || annotation.isPriorityEquivalent(a);

		final boolean hit = !be && annotation.intersects(b) || !ae && annotation.intersects(a)
				|| annotation.isPointAnnotation() && (b != null && annotation.getStart() == b.getEnd() || a != null && annotation.getEnd() == a.getStart());
		/*
		 * besides intersecting annotations of differing priority, point annotations also
		 * collide with a neighbour whose end or start they exactly touch
		 */
		if (hit) {
			return false;
		}

		// A parent fits only if every child, recursively, fits in the next layer down; otherwise
		// the whole tree moves down one layer.
		for (final Annotation c : annotation.getChildren()) {
			if (!canFitAnnotationIntoLayer(c, layers, layer + 1)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns one layer into pixel rectangles, records each annotation's bounds and groups
	 * neighbours into merged sets, adding each group's clipped area to the region.
	 */
	private void combineAnnotationSet(final int layer, final Set<Annotation> layerSet, final Region region) {

		if (layerSet.isEmpty()) {
			return;
		}

		final int width = widget.getSize().x;
		final Rectangle regionBounds = new Rectangle(0, 0, widget.getSize().x, widget.getSize().y);

		Set<Annotation> workingSet = new HashSet<Annotation>();
		Rectangle bounds = null;
		Annotation previous = null;

		// convert annotation times to pixel positions on the time axis
		for (final Annotation annotation : layerSet) {

			// pixel positions are clamped to the int range
			final long startPixel = chart.valueToPixel(annotation.getStart(), axis, axisEdge);
			final long endPixel = chart.valueToPixel(annotation.getEnd(), axis, axisEdge);

			// Clamping before the narrowing cast stops far off-screen times from wrapping to the
			// wrong sign.
			final int left = (int) (startPixel < Integer.MIN_VALUE ? Integer.MIN_VALUE
					: startPixel > Integer.MAX_VALUE ? Integer.MAX_VALUE : startPixel);
			final int right = (int) (endPixel < Integer.MIN_VALUE ? Integer.MIN_VALUE
					: endPixel > Integer.MAX_VALUE ? Integer.MAX_VALUE : endPixel);

			final int w = right - left;

			// to save time consider only those annotations that are in the visible range
			// of the time axis within this block
			if (left > width || right < 0) {
				continue; // we're out of horizontal bounds
			}

			// two cases, point annotation and period annotation

			Rectangle ar; // annotation rectangle

			// point annotations get a square box centred on their start, period
			// annotations a bar of at least 10 pixels width
			ar = annotation.isPointAnnotation() ? new Rectangle(left - height / 2, layer * height, height, height)
					: new Rectangle(left, layer * height, Math.max(w, MAX_HEIGHT), height);

			widget.getAnnotationBounds().put(annotation, ar);

			// the basic pattern is that we iterate through our list of annotations,
			// cache their boundaries and merge/split them into groups of drawing and input actions...
			if (previous == null) {
				bounds = ar;
			}
			// but the algorithm forks for point annotations where merging of same-typed, neighbouring annotations is necessary
			else if (annotation.isPointAnnotation()) {
				// A point only joins the current group if the previous annotation is a point of
				// equivalent priority and their boxes touch; otherwise the group is closed.
				if (!previous.isPointAnnotation() || !annotation.getAnnotationType().isPriorityEquivalent(previous.getAnnotationType())
						|| !bounds.intersects(ar)) {
					// Width and height are grown by 1 so the region covers the outline drawn on
					// the right and bottom edges, then clipped to the widget.
					region.add(regionBounds.intersection(new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1)));
					widget.getMergedAnnotationSets().put(bounds, workingSet);
					workingSet = new HashSet<Annotation>();
					bounds = ar;
				} else {
					bounds = bounds.union(ar);
				}
			} else if (!previous.isPointAnnotation() && bounds.intersects(ar) && annotation.isPriorityEquivalent(previous)) {
				// This grows the rectangle already used as that annotation's bounds, which is also
				// the map key, so it must not be changed after the put.
				bounds.add(ar);
			} else {
				region.add(regionBounds.intersection(new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1)));
				widget.getMergedAnnotationSets().put(bounds, workingSet);
				workingSet = new HashSet<Annotation>();
				bounds = ar;
			}

			workingSet.add(annotation);
			previous = annotation;

		}

		// each iteration creates a new set so mop up the last iteration
		if (!workingSet.isEmpty() && bounds != null) {
			region.add(regionBounds.intersection(new Rectangle(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1)));
			widget.getMergedAnnotationSets().put(bounds, workingSet);
		}
	}

	/**
	 * <p>
	 * Fits an annotation into the first <i>layer</i> (horizontal row) where it
	 * and all of its children fit without collisions, its children going into
	 * the layers below it.
	 * 
	 *
	 * @param layers
	 */
	private void fitAnnotationIntoLayers(final Annotation annotation, Map<Integer, TreeSet<Annotation>> layers) {
		int n = 0;

		// This loop always ends, because an untouched layer, created empty, can always take the
		// annotation and its children.
		while (true) {
			if (canFitAnnotationIntoLayer(annotation, layers, n)) {
				insertAnnotationIntoLayer(annotation, layers, n);
				break;
			} else {
				n++;
			}
		}
	}

	private void insertAnnotationIntoLayer(final Annotation annotation, Map<Integer, TreeSet<Annotation>> layers, int n) {
		layers.computeIfAbsent(n, x -> new TreeSet<Annotation>()).add(annotation);

		for (final Annotation c : annotation.getChildren()) {
			insertAnnotationIntoLayer(c, layers, n + 1);
		}
	}
}
