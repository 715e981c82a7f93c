package com.jalrivio.ruskin.data.model.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An {@link AvlTreeMap} that indexes lists of values by {@link Interval}.<br>
 * The intervals are extracted from the values by an {@link IntervalMapper}.<br>
 * In interval-tree, values are stored by the tuple
 * of low field and high field which composite a tuple and named as Interval.
 *
 */
public class IntervalTreeMultimap<K> extends AvlTreeMap<Interval, List<K>> {

	@FunctionalInterface
	private interface NodeInclusionCriteria<K> {
		boolean check(IntervalTreeMapNode<K> node, Interval interval);
	}

	public enum SearchNearest {
		SEARCH_NEAREST_ABSOLUTE, SEARCH_NEAREST_ROUNDED_DOWN, SEARCH_NEAREST_ROUNDED_UP;
	}

	@FunctionalInterface
	public interface IntervalMapper<K> {
		Interval map(K value);
	}

	/**
	 * The interval processor
	 */
	IntervalMapper<K> mapper;

	/**
	 * Constructor of this class.
	 *
	 * @param mapper
	 *            - function that extract metadata from value object and
	 *            calculate them to Interval.
	 */
	public IntervalTreeMultimap(IntervalMapper<K> mapper) {
		// Nodes must be IntervalTreeMapNode, because every search casts tree.root and its children
		// to that type to read max.
		super((e, p) -> new IntervalTreeMapNode<K>(e, p));
		this.mapper = mapper;
	}

	/**
	 * Add all items into the map collection
	 *
	 * @param items
	 *            - the item collection
	 */
	public void addAll(Collection<K> items) {
		items.forEach(this::addItem);
	}

	/**
	 * Add a new value to the collection
	 *
	 * @param value
	 *            - the value provided to add
	 *
	 * @return true when operation success
	 */
	public boolean addItem(K value) {
		// Create the Interval and index the value by that interval.
		return put(mapper.map(value), value);
	}

	/**
	 * Overload of contained method
	 *
	 * @param low
	 *            - the low end of the query interval
	 * @param high
	 *            - the high end of the query interval
	 * @return the list of matching objects
	 */
	public List<K> contained(double low, double high) {
		return contained(new Interval(low, high));
	}

	/**
	 * Find all intervals in the set which are contained within the given query
	 * interval.
	 *
	 * @param queryInterval
	 *            - the interval for search
	 * @return the list of matching objects
	 */
	public List<K> contained(Interval queryInterval) {
		List<K> searchResult = new ArrayList<>();
		// pass in the root tree_node and the recursion will search the full
		// tree
		searchRecursive(queryInterval, (IntervalTreeMapNode<K>) tree.root, searchResult,
				(IntervalTreeMapNode<K> node, Interval interval) -> node.key.containedBy(interval));
		return searchResult;
	}

	/**
	 * Overload of contained method.
	 *
	 * @param value
	 *            - the value contains the interval metadata
	 * @return the list of matching objects
	 */
	public List<K> contained(K value) {
		return contained(mapper.map(value));
	}

	/**
	 * Overload of containing method
	 *
	 * @param low
	 *            - the low end of the interval
	 * @param high
	 *            - the high end of the interval
	 * @return the list of matching objects
	 */
	public List<K> containing(double low, double high) {
		return containing(new Interval(low, high));
	}

	/**
	 * Find all intervals in the set which contain the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search
	 * @return the list of matching objects
	 */
	public List<K> containing(Interval queryInterval) {
		List<K> searchResult = new ArrayList<>();
		searchRecursive(queryInterval, (IntervalTreeMapNode<K>) tree.root, searchResult,
				(IntervalTreeMapNode<K> node, Interval interval) -> node.key.contains(interval));
		return searchResult;
	}

	/**
	 * Find all intervals in the set which contain the given query interval with
	 * interval metadata extracted from passed in vlaue.
	 *
	 * @param value
	 *            - the value contains the interval metadata
	 * @return the list of matching objects
	 */
	public List<K> containing(K value) {
		return containing(mapper.map(value));
	}

	@Override
	public boolean containsKey(Object key) {
		// A value key is first mapped to its Interval, so the lookup works with either an Interval
		// or a stored value.
		return super.containsKey(map(key));
	}

	public Interval map(Object o) {
		if (o instanceof Interval) {
			return (Interval) o;
		}
		// Any object that is not an Interval is cast unchecked to K. A wrong type only fails
		// inside the mapper when it uses the value.
		return this.mapper.map((K) o);
	}

	/**
	 * Overload of overlap method
	 *
	 * @param low
	 *            - the low end of the interval
	 * @param high
	 *            - the high end of the interval
	 * @return the list of matching objects
	 */
	public List<K> overlapped(double low, double high) {
		return overlapped(new Interval(low, high), true);
	}

	/**
	 * Overload of overlap method
	 *
	 * @param low
	 *            - the low end of the interval
	 * @param high
	 *            - the high end of the interval
	 * @param closed
	 *            - indicate whether searching for closed or open intervals
	 * @return the list of matching objects
	 */
	public List<K> overlapped(double low, double high, boolean closed) {
		return overlapped(new Interval(low, high), closed);
	}

	/**
	 * Find all intervals in the set which overlap the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search
	 * @return the list of matching objects
	 */
	public List<K> overlapped(Interval queryInterval) {
		return overlapped(queryInterval, true);
	}

	/**
	 * Find all intervals in the set which overlap the given query interval.
	 *
	 * @param queryInterval
	 *            - the interval for search
	 * @param closed
	 *            - indicate whether searching for closed or open intervals
	 * @return the list of matching objects
	 * @see Interval#overlaps(Interval, boolean)
	 */
	public List<K> overlapped(Interval queryInterval, boolean closed) {
		List<K> searchResult = new ArrayList<>();
		searchRecursive(queryInterval, (IntervalTreeMapNode<K>) tree.root, searchResult,
				(IntervalTreeMapNode<K> node, Interval interval) -> node.key.overlaps(interval, closed));
		return searchResult;
	}

	/**
	 * Find all containers that overlaps an interval derived from the value.
	 * @param value the container value.
	 * @return a list of overlaps
	 */
	public List<K> overlapped(K value) {
		return overlapped(mapper.map(value), true);
	}

	/**
	 * Find all containers that overlaps an interval derived from the value.
	 * @param value the container value.
	 * @param closed - indicate whether searching for closed or open intervals
	 * @return a list of overlaps
	 */
	public List<K> overlapped(K value, boolean closed) {
		return overlapped(mapper.map(value), closed);
	}

	public boolean put(Interval interval, K value) {
		List<K> n = super.get(interval);
		if (n == null) {
			n = new ArrayList<>();
			// Many values can share one interval. The node holds a list, which is created and
			// stored on first use and then filled in place.
			super.put(interval, n);
		}
		return n.add(value);
	}

	/**
	 * Remove all items from the collection
	 *
	 * @param items
	 *            - the item collection
	 */
	public void removeAll(Collection<K> items) {
		items.forEach(this::removeItem);
	}

	/**
	 * Remove an item from the collection
	 *
	 * @param value
	 *            - the value provided to delete
	 * @return true when operation success
	 */
	public boolean removeItem(K value) {
		boolean result = false;
		Interval interval = mapper.map(value);
		List<K> list = super.get(interval);
		if (list != null) {
			// The value's interval is found again through the mapper. If the value's data changed
			// since it was added, the lookup can miss, and nothing is removed.
			result = list.remove(value);
			if (list.isEmpty()) {
				// An emptied list is removed with its key, so no node is left with an empty list
				// that a search would still return.
				super.remove(interval);
			}
		}
		return result;
	}

	/**
	 * Find nearest node match given element.
	 *
	 * @param element
	 *            - the element to match
	 * @param nearestOption
	 *            - what type of search to perform
	 * @return closest matching element found in tree
	 */
	private IntervalTreeMapNode<K> searchNearest(K element, IntervalTreeMultimap.SearchNearest nearestOption) {
		if (element == null || tree.root == null) {
			// invalid input
			return null;
		}
		// map the element to its interval
		Interval interval = mapper.map(element);
		// search for node
		IntervalTreeMapNode<K> x = (IntervalTreeMapNode<K>) tree.root;
		IntervalTreeMapNode<K> previous = x;
		int compare = 0;
		while (x != null) {
			previous = x;
			compare = interval.compareTo(x.key);
			if (compare == 0) {
				// exact match, return node
				return x;
			} else {
				// iterate to left or right
				x = (IntervalTreeMapNode<K>) ((compare < 0) ? x.left : x.right);
			}
		}
		// exact match not found
		// Return the nearest value (either bigger or
		// smaller) depending on the option value
		if (nearestOption == SearchNearest.SEARCH_NEAREST_ROUNDED_UP) {
			// Same rounding as the nearest search in IntervalTree: compare is taken against the
			// last node visited, and a missing successor or predecessor yields null.
			x = (compare < 0) ? previous : (IntervalTreeMapNode<K>) tree.successor(previous);
		} else if (nearestOption == SearchNearest.SEARCH_NEAREST_ROUNDED_DOWN) {
			x = (compare < 0) ? (IntervalTreeMapNode<K>) tree.predecessor(previous) : previous;
		} else {
			IntervalTreeMapNode<K> other = (IntervalTreeMapNode<K>) ((compare < 0) ? tree.predecessor(previous) : tree.successor(previous));
			if (other == null) {
				// absolute=none
				x = previous;
			} else {
				// As in IntervalTree, the distances between interval bounds decide which key is
				// nearer; on a tie the lower key is kept.
				double distPrevious = Math.abs(interval.low - previous.key.low) + Math.abs(interval.high - previous.key.high);
				double distOther = Math.abs(interval.low - other.key.low) + Math.abs(interval.high - other.key.high);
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

	/**
	 * Find nearest list of values in tree for a given element. Uses absolute
	 * criteria.
	 *
	 * @param element
	 *            - the element to match
	 * @return key closest matching value found in tree
	 */
	public List<K> searchNearestElement(K element) {
		return searchNearestElement(element, SearchNearest.SEARCH_NEAREST_ABSOLUTE);
	}

	/**
	 * Find nearest value in tree for a given element.
	 *
	 * @param element
	 *            - the element to match
	 * @param nearestOption
	 *            - what type of search to perform
	 * @return key closest matching value found in tree
	 */
	public List<K> searchNearestElement(K element, SearchNearest nearestOption) {
		IntervalTreeMapNode<K> node = searchNearest(element, nearestOption);
		return node == null ? null : node.getValue();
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
	private void searchRecursive(Interval queryInterval, IntervalTreeMapNode<K> node, List<K> storage,
			NodeInclusionCriteria<K> inclusion) {
		// The highest bound in this subtree is below the lower bound
		// of the query, nothing here can match
		if (node == null || node.max < queryInterval.low) {
			return;
		}
		if (node.left != null) {
			// The left subtree reaches up to the lower bound of the query
			if (((IntervalTreeMapNode<K>) node.left).max >= queryInterval.low) {
				searchRecursive(queryInterval, (IntervalTreeMapNode<K>) node.left, storage, inclusion);
			}
		}
		// The lower bound of the current node is above the higher bound of the
		// query, this node and all nodes after it can be ignored
		if (node.key.low > queryInterval.high) {
			return;
		}
		if (inclusion.check(node, queryInterval)) {
			// One matching node adds its whole list, so a search can return several values for one
			// interval.
			storage.addAll(node.getValue());
		}
		searchRecursive(queryInterval, (IntervalTreeMapNode<K>) node.right, storage, inclusion);
	}

	/**
	 * Update this value of this map.
	 *
	 * @param value
	 *            - the value to update
	 * @return true when operation success
	 */
	public boolean updateItem(K value) {
		// First remove old value then add new one
		// The old entry is found by searching the tree for the value, so it is found even if its
		// interval data changed before this call.
		Interval old = findInterval((IntervalTreeMapNode<K>) tree.root, value);
		if (old != null) {
			List<K> list = super.get(old);
			list.remove(value);
			if (list.isEmpty()) {
				super.remove(old);
			}
		}
		return addItem(value);
	}

	private Interval findInterval(IntervalTreeMapNode<K> node, K value) {
		if (node == null) {
			return null;
		}
		if (node.getValue().contains(value)) {
			return node.key;
		}
		Interval found = findInterval((IntervalTreeMapNode<K>) node.left, value);
		return found != null ? found : findInterval((IntervalTreeMapNode<K>) node.right, value);
	}

	/**
	 * Retrieves values as a list.
	 *
	 * @return values as a list.
	 */
	public List<K> valuesAsList() {
		List<K> values = new ArrayList<K>();
		// values are flattened in key order of the tree, with the values for each interval in the
		// order they were added.
		values().forEach(values::addAll);
		return values;
	}
}
