/*
 * Pairs an L2 event group with an occurrence count that starts at 1, so creating an item records
 * the first occurrence.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.logger2.views.toolbar.actions;

import com.jalrivio.ruskin.data.logger2.L2EventGroup;

public class DiagnosticItem {

	private final L2EventGroup group;
	private int counter;

	public DiagnosticItem(L2EventGroup group) {
		this.group = group;
		counter = 1;
	}

	public L2EventGroup getCategory() {
		return group;
	}

	public int getCounter() {
		return counter;
	}

	public void increaseCounter() {
		counter++;
	}
}
