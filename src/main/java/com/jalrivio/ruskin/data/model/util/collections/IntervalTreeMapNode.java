package com.jalrivio.ruskin.data.model.util.collections;

import java.util.List;

/**
 * <P>
 * The tree node has a max field to indicate the subtree max high-values within
 * the intervals.
 * </p>
 *
 * @param <K> the type of the values stored in the node
 */
class IntervalTreeMapNode<K> extends AvlTreeMapNode<Interval, List<K>> {
	/**
	 * subtree max high-value within the intervals
	 */
	double max;

	/**
	 * Simple constructor set the key and parent.<br>
	 * Set the max field to high of interval.
	 *
	 * @param key
	 *            - the interval indexed by the node
	 * @param parent
	 *            - the parent node
	 */
	IntervalTreeMapNode(Interval key, AvlTreeNode<Interval> parent) {
		super(key, parent);
		// A new node is a leaf, so its subtree max starts as its own high.
		this.max = key.high;
	}

	@Override
	public void augment() {
		// Calculate max of this node
		calculateMax();
		// max must be recomputed before the parent class augments, since any later walk up the
		// tree reads the children's max through this node.
		super.augment();
	}

	/**
	 * Update the max field to the current max value between the interval's high
	 * and the max of the children's
	 */
	private void calculateMax() {
		// get left child's max value, if left not exist, use Double.NEGATIVE_INFINITY.
		double maxLeft = (this.left == null) ? Double.NEGATIVE_INFINITY : ((IntervalTreeMapNode) this.left).max;
		// get right child's max value, if right not exist, use Double.NEGATIVE_INFINITY.
		double maxRight = (this.right == null) ? Double.NEGATIVE_INFINITY : ((IntervalTreeMapNode) this.right).max;
		// max value = max(interval'high, left'max, right'max)
		this.max = Math.max(key.high, Math.max(maxLeft, maxRight));
	}
}
