/*
 * Four border choices, each with a predicate that tests for its one constant by equality.
 */
package com.jalrivio.ruskin.data.pdf;

public enum Border {
	NONE,
	TOP,
	BOTTOM,
	FULL;

	public boolean isBottom() {
		return BOTTOM.equals(this);
	}

	public boolean isFull() {
		return FULL.equals(this);
	}

	public boolean isNone() {
		return NONE.equals(this);
	}

	public boolean isTop() {
		return TOP.equals(this);
	}
}
