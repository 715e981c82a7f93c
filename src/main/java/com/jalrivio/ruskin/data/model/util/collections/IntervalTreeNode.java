package com.jalrivio.ruskin.data.model.util.collections;

/**
 * <P>
 * The tree node has a max field to indicate the subtree max high-values within
 * the intervals.
 * </p>
 *
 *
 */
class IntervalTreeNode extends AvlTreeNode<Interval> {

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
	IntervalTreeNode(Interval key, AvlTreeNode<Interval> parent) {
		super(key, parent);
		// A leaf's subtree max equals its own high.
		max = key.high;
	}

	@Override
	public void augment() {
		// Calculate max of this node
		calculateMax();
		// max is recomputed first, so the parent class augment and any walk toward the root see
		// the updated value.
		super.augment();
	}

	/**
	 * Update the max field to the current max value between the interval's high
	 * and the max of the children's
	 */
	private void calculateMax() {
		// get left child's max value, if left not exist, use Double.NEGATIVE_INFINITY.
		double maxLeft = (this.left == null) ? Double.NEGATIVE_INFINITY : ((IntervalTreeNode) this.left).max;
		// get right child's max value, if right not exist, use Double.NEGATIVE_INFINITY.
		double maxRight = (this.right == null) ? Double.NEGATIVE_INFINITY : ((IntervalTreeNode) this.right).max;
		// max value = max(interval'high, left'max, right'max)
		this.max = Math.max(key.high, Math.max(maxLeft, maxRight));
	}
}
