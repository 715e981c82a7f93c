package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.swt.widgets.List;
import com.jalrivio.ruskin.ui.widgets.builders.ListBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Helper functions for the quick creation of conformant lists.
 */
public class RBRList extends RBRWidget {

	private static List getGeneric(
			final Composite parentComposite,
			final int horizontalSpan) {

		// The parent's background is copied on every platform, unlike the labels and links.
		return ListBuilder.getBuilder(parentComposite).
				withBackground(parentComposite.getBackground()).
				withHorizontalAlignment(SWT.FILL).
				withHorizontalSpan(horizontalSpan).
				withVerticalAlignment(SWT.FILL).
				build();
	}

	/**
	 * Creates a list.
	 * 
	 * @param parentComposite Parent composite in which the list will be placed.
	 * @param putOnSameComposite True if list should be put on same composite as parentComposite (no newComposite).
	 * @param eventListeners Listeners for the list.
	 * @return The created list.
	 */
	public static List get(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final EventListener... eventListeners) {

		final Composite compositeParent = RBRComposite.
				getLabelledGenericComposite(parentComposite,
						putOnSameComposite,
						null);

		// A null title gives the span used when no title label takes a column.
		final List list = getGeneric(compositeParent,
				getHorizontalSpan(null));

		RBREventListeners.addListeners(list,
				eventListeners);

		return list;
	}

	/**
	 * Creates a list and grabs the rest of the horizontal space on the parent composite.
	 * Mainly used for title of groups that may occupy the rest of the horizontal space.
	 * 
	 * @param parentComposite Parent composite in which the filler will be placed.
	 * @param putOnSameComposite True if list should be put on same composite as parentComposite (no newComposite).
	 * @param eventListeners Listeners for the list.
	 * @return The created list.
	 */
	public static List getFilling(
			final Composite parentComposite,
			final boolean putOnSameComposite,
			final EventListener... eventListeners) {

		final List list = RBRList.get(parentComposite,
				putOnSameComposite,
				eventListeners);

		// Reads the list's own layout data, unlike RBRLabel.getFilling which reads the parent's;
		// it must be a GridData.
		final GridData gridData = (GridData) list.getLayoutData();
		gridData.grabExcessHorizontalSpace = true;

		return list;
	}

}
