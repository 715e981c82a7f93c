/*
 * Builds a List with ListBuilder from three items and selection index 1, and checks both the items
 * and the selected index.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.ui.swt.widgets.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A list built with items and a selection shows that selection.
 */
class ListBuilderTest {

	@Test
	void selectionAppliesToGivenItems() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		Shell shell = new Shell(Display.getDefault());
		try {
			// The selection index points into the given items, so 1 selects "b".
			List list = ListBuilder.getBuilder(shell).withItems("a", "b", "c").withSelection(1).build();
			assertArrayEquals(new String[] { "a", "b", "c" }, list.getItems());
			assertEquals(1, list.getSelectionIndex());
		} finally {
			shell.dispose();
		}
	}
}
