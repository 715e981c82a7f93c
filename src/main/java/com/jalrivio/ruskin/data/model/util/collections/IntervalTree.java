package com.jalrivio.ruskin.data.model.util.collections;

import java.util.ArrayList;
import java.util.List;

/***
 * <p>
 * IntervalTree is a implementation of AVL, interval trees are a data structure
 * that allows one to efficiently search for all intervals that overlap with a
 * given interval.
 * </p>
 *
 */
public class IntervalTree extends AvlTree<Interval> {

	@FunctionalInterface
	private interface NodeInclusionCriteria {
		boolean check(IntervalTreeNode node, Interval interval);
	}

	public IntervalTree() {
		// Each node is created as an IntervalTreeNode so that searchRecursive can cast every node
		// and read its max field; a node factory returning another type would fail those casts.
		super((k, p) -> new IntervalTreeNode(k, p));
	}

	/**
	 * Overload a containment search. Find all intervals in the set which are
	 * contained within the given query interval.
	 *
	 * @param low
	 *            the low end of the interval
	 * @param high
	 *            the high end of the interval
	 * @return a list which stores all the intervals which contained within the
	 *         query range
	 */
	public List<Interval> containedBy(double low, double high) {
		return containedBy(new Interval(low, high));
	}

	/**
	 * Find all intervals in the set which are contained within the given query
	 * interval.
	 *
	 * @param queryInterval
	 *            - the interval to search for containing
	 * @return a list which stores all the intervals which are contained within
	 *         the query interval.
	 */
	public List<Interval> containedBy(Interval queryInterval) {
		List<Interval> searchResult = new ArrayList<>();
		// Passing a null root is fine: searchRecursive returns at once, so an empty tree yields an
		// empty list.
		searchRecursive(queryInterval, (IntervalTreeNode) root, searchResult,
				(n, i) -> n.key.containedBy(i));
		return searchResult;
	}

	/**
	 * Find all intervals in the set which are contained within the given query
	 * interval.
	 *
	 * @param queryInterval
	 *            - - the interval to search for containing
	 * @return a list which stores all the intervals which closely contained by
	 *         the query interval.
	 */
	public List<Interval> containedByClosed(Interval queryInterval) {
		List<Interval> searchResult = new ArrayList<>();
		searchRecursive(queryInterval, (IntervalTreeNode) root, searchResult,
				(n, i) -> n.key.containedBy(i, false));
		return searchResult;
	}

	/**
	 * Find all intervals in the set which contain the given query interval.
	 *
	 * @param low
	 *            the low end of the interval
	 * @param high
	 *            the high end of the interval
	 * @return a list which stores all the intervals which contain the query
	 *         interval
	 */
	public List<Interval> containing(double low, double high) {
		return containing(new Interval(low, high));
	}

	/**
	 * Find all intervals in the set which contain the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search for containing
	 * @return a list which stores all the intervals which contain the query
	 *         interval
	 */
	public List<Interval> containing(Interval queryInterval) {
		List<Interval> searchResult = new ArrayList<>();
		searchRecursive(queryInterval, (IntervalTreeNode) root, searchResult,
				(n, i) -> n.key.contains(i));
		return searchResult;
	}

	/**
	 * Find all intervals in the set which overlap the given query interval.
	 *
	 * @param low
	 *            the low end of the interval
	 * @param high
	 *            the high end of the interval
	 * @return a list which stores all the intervals which overlap the query
	 *         interval
	 */
	public List<Interval> overlapped(double low, double high) {
		return overlapped(new Interval(low, high), true);
	}

	/**
	 * Overload a overlap search.
	 *
	 * @param low
	 *            - the low end of the interval
	 * @param high
	 *            - the high end of the interval
	 * @param closed
	 *            - indicate whether searching for closed or open intervals
	 * @return a list which stores all the intervals which overlap the query
	 *         interval
	 * @see Interval#overlaps(Interval, boolean)
	 */
	public List<Interval> overlapped(double low, double high, boolean closed) {
		return overlapped(new Interval(low, high), closed);
	}

	/**
	 * Find all intervals in the set which overlap the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search for overlapping
	 * @return a list which stores all the intervals which overlap the query
	 *         interval
	 */
	public List<Interval> overlapped(Interval queryInterval) {
		return overlapped(queryInterval, true);
	}

	/**
	 * Find all intervals in the set which overlap the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search for overlapping
	 * @param closed
	 *            - indicate whether searching for closed or open intervals
	 * @return a list which stores all the intervals which overlap the query
	 *         interval
	 * @see Interval#overlaps(Interval, boolean)
	 */
	public List<Interval> overlapped(Interval queryInterval, boolean closed) {
		List<Interval> searchResult = new ArrayList<>();
		searchRecursive(queryInterval, (IntervalTreeNode) root, searchResult,
				(n, i) -> n.key.overlaps(i, closed));
		return searchResult;
	}

	/**
	 * Find nearest node match given element.
	 *
	 */
	private IntervalTreeNode searchNearest(Interval element,
			IntervalTreeMultimap.SearchNearest option) {
		if (element == null || this.root == null) {
			// invalid input
			return null;
		}
		// search for node
		Interval interval = element;
		IntervalTreeNode x = (IntervalTreeNode) this.root;
		IntervalTreeNode previous = x;
		int compare = 0;
		while (x != null) {
			previous = x;
			compare = interval.compareTo(x.key);
			if (compare == 0) {
				// exact match, return node
				return x;
			} else {
				// iterate to left or right
				x = (IntervalTreeNode) ((compare < 0) ? x.left : x.right);
			}
		}
		// exact match not found
		// Return the nearest value (either bigger or
		// smaller) depending on the option value
		if (option == IntervalTreeMultimap.SearchNearest.SEARCH_NEAREST_ROUNDED_UP) {
			// On loop exit, previous is the last node visited and compare is the query compared
			// with it. A negative compare means the query sorts just below previous, so previous
			// is the next larger key.
			x = (compare < 0) ? previous : (IntervalTreeNode) successor(previous);
		} else if (option == IntervalTreeMultimap.SearchNearest.SEARCH_NEAREST_ROUNDED_DOWN) {
			// Mirror of rounding up: a positive compare means previous is the next smaller key, so
			// it is kept; otherwise its predecessor is taken, which may be null.
			x = (compare < 0) ? (IntervalTreeNode) predecessor(previous) : previous;
		} else {
			// The two candidates bracket the query: previous on one side and its in-order
			// neighbour on the other. A missing neighbour means previous is the only choice.
			IntervalTreeNode other = (IntervalTreeNode)((compare < 0) ? predecessor(previous) : successor(previous));
			if (other == null) {
				// absolute=none
				x = previous;
			} else {
				// The distances between interval bounds decide which key is nearer; on a tie the
				// lower key is kept.
				double distPrevious = distance(interval, previous.key);
				double distOther = distance(interval, other.key);
				if (compare < 0) {
					// compare previous with its predecessor
					x = (distPrevious < distOther) ? previous : other;
				} else {
					// compare previous with its successor
					x = (distOther < distPrevious) ? other : previous;
				}
			}
		}
		return x;
	}

	private static double distance(Interval a, Interval b) {
		return Math.abs(a.low - b.low) + Math.abs(a.high - b.high);
	}

	/**
	 * Find nearest interval in tree for a given element. Uses absolute
	 * criteria.
	 *
	 * @param element - the element to match
	 * @return key closest matching interval found in tree
	 */
	public Interval searchNearestElement(Interval element) {
		return searchNearestElement(element, IntervalTreeMultimap.SearchNearest.SEARCH_NEAREST_ABSOLUTE);
	}

	/**
	 * Find nearest interval in tree for a given element.
	 *
	 * @param element - the element to match
	 * @param nearestOption - what type of search to perform
	 * @return key closest matching interval found in tree
	 */
	public Interval searchNearestElement(Interval element, IntervalTreeMultimap.SearchNearest nearestOption) {
		IntervalTreeNode node = searchNearest(element, nearestOption);
		return node == null ? null : node.key;
	}

	/**
	 * <p>
	 * Recursive method to search a tree based on a given element and a node
	 * comparisons-based method.<br>
	 * Subtrees that cannot hold a match for 'queryInterval' are skipped.<br>
	 * The 'storage' stores all matching elements.<br>
	 * The 'inclusion' is responsible for node comparison to determine its
	 * inclusion.
	 * </p>
	 *
	 * @param queryInterval
	 *            - the interval for search
	 * @param node
	 *            - the given tree node
	 * @param storage
	 *            - store the result
	 * @param inclusion
	 *            - node comparisons-based method
	 */
	private void searchRecursive(Interval queryInterval, IntervalTreeNode node, List<Interval> storage,
			NodeInclusionCriteria inclusion) {
		// The highest bound in this subtree is below the lower bound
		// of the query, nothing here can match
		if (node == null || node.max < queryInterval.low) {
			// node.max is the highest high in this subtree. If even that is below the query's low,
			// no interval here reaches the query.
			return;
		}

		if (node.left != null) {
			// The left subtree reaches up to the lower bound of the query
			if (((IntervalTreeNode) node.left).max >= queryInterval.low) {
				searchRecursive(queryInterval, (IntervalTreeNode) node.left, storage, inclusion);
			}
		}

		// The lower bound of the current node is above the higher bound of the
		// query, this node and all nodes after it can be ignored
		if (node.key.low > queryInterval.high) {
			return;
		}

		if (inclusion.check(node, queryInterval)) {
			storage.add(node.key);
		}

		// The right child may be null; the null check at the top of the call ends that branch.
		searchRecursive(queryInterval, (IntervalTreeNode) node.right, storage, inclusion);
	}

	/**
	 * Find the total length of the given interval that is covered by the
	 * intervals in this tree.
	 * We need to consider the following cases
	 *
	 * 1.  intervals and the given interval intersect partially or not at all
	 * 2.  intervals occur within the given interval
	 * 3.  intervals enclose the given interval including equal to it
	 * 4.  intervals are partially inside and also enclose the given interval
	 *
	 * We must be greedy and only count what actually is covered.
	 *
	 * @param ival - the interval to search we overlap against
	 * @return - the relevant interval spanned lengths sum
	 */
	public double totalLengthSpannedWithin(Interval ival) {
		// Three partial sums are taken: intervals inside ival, the stretch covered from ival.low
		// by intervals touching that point, and the stretch up to ival.high from intervals
		// touching that point.
		List<Interval> within = containedByClosed(ival);
		// Interval with a single argument is used as a point query at ival.low, so this finds
		// intervals that cover the left edge.
		List<Interval> before = overlapped(new Interval(ival.getLow()));
		List<Interval> after = overlapped(new Interval(ival.getHigh()));

		// Coverage from ival.low up to the furthest high of the intervals covering the left edge
		// is counted first, clamped to ival.high; with none, orElse gives ival.low and adds 0.
		double ptr = Math.min(ival.getHigh(), before.stream().mapToDouble(Interval::getHigh).max().orElse(ival.getLow()));
		double greedy = ptr - ival.getLow();

		// We need to find out what within actually covers so let's be greedy!
		if (!within.isEmpty()) {
			// within is walked in tree order, which starts from the lowest key. ptr marks the
			// right end of what is already counted, so overlaps are not counted twice.
			for (Interval interval : within) {
				if (ptr < interval.getHigh()) {
					// A gap before the interval adds its full length; an overlap adds only the
					// part past ptr. Example: ptr 5, interval [3,8] adds 3; interval [6,8] adds 2.
					greedy += (ptr <= interval.getLow()) ? interval.getLength() : interval.getHigh() - ptr;
					ptr = interval.getHigh();
				}
			}
		}
		double finalptr = ptr;

		double sum = greedy;
		// Adds from the nearest start among right-edge intervals up to ival.high. Each start is
		// clamped to finalptr, the end of the coverage counted so far, so that stretch is not
		// counted again. With none, 0 is added.
		sum += ival.getHigh() - after.stream().mapToDouble(tInterval -> Math.max(finalptr, tInterval.getLow())).min().orElse(ival.getHigh());
		return sum;
	}
}
