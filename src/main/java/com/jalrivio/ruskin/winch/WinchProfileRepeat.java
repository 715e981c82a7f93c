/*
 * Names which part of a profile the runner repeats, from none through full, each with a fixed
 * index.
 */
package com.jalrivio.ruskin.winch;

public enum WinchProfileRepeat {
	NONE(0), DROP_AND_HAUL(1), DEPLOY_AND_STEAM(2), FULL(3);

	private int index;

	private WinchProfileRepeat(int index) {
		this.index = index;
	}

	public boolean is(WinchProfileRepeat profile) {
		return this.equals(profile);
	}

	public int getIndex() {
		return index;
	}
}
