package com.jalrivio.ruskin.ui.charting.ui.widget;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class lets us defer the rendering of a chart when the current view is hidden.
 */
final class RenderGate {
	private final AtomicBoolean renderHeldBack = new AtomicBoolean(false);
	private volatile boolean partVisible = true;

	/**
	 * @param visible If this chart is currently visible.
	 * @return Returns true if we need to render but were waiting for visibility.
	 */
	boolean setPartVisible(boolean visible) {
		partVisible = visible;
		// getAndSet clears the pending flag, so only one caller is told to render what was held
		// back.
		if (visible && renderHeldBack.getAndSet(false)) {
			return true;
		}
		return false;
	}

	/**
	 * @return Check if we should render now and set flag to render asap if we can't now.
	 * 	This may return false if another thread is in this method and it gets visible there.
	 */
	boolean tryRender() {
		if (partVisible) {
			return true;
		}
		// The deferred render is recorded before visibility is checked again, so a render cannot
		// be lost if another thread makes the part visible in between.
		renderHeldBack.set(true);
		// Make sure the other thread who could have set it visible is not between the above check and the set.
		if (partVisible && renderHeldBack.getAndSet(false)) {
			return true;
		}
		return false;
	}
}
