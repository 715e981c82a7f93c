package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.widgets.builders.TabFolderBuilder;
import com.jalrivio.ruskin.ui.widgets.listeners.CompositeResizeListener;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Helper functions for the quick creation of conformant tabs.
 */
public class RBRTabFolder {
	
	/**
	 * Creates a tab folder container.
	 * 
	 * @param parentComposite Parent Composite in which the tab folder will be placed. Its layout must be GridLayout.
	 * @param eventListeners Listeners for the tab folder.
	 * @return The tab folder to use.
	 */
	public static TabFolder get(
			final Composite parentComposite,
			final EventListener... eventListeners) {
		
		final TabFolder tabFolder = getGeneric(parentComposite);

		RBREventListeners.addListeners(tabFolder,
				eventListeners);

		return tabFolder;
	}
	
	/**
	 * Creates a tab folder container filling all available horizontal space.
	 * 
	 * @param parentComposite Parent Composite in which the tab folder will be placed. Its layout must be GridLayout.
	 * @param eventListeners Listeners for the tab folder.
	 * @return The tab folder to use.
	 */
	public static TabFolder getHorizonalFilling(
			final Composite parentComposite,
			final EventListener... eventListeners) {
		
		final TabFolder tabFolder = getGeneric(parentComposite);

		RBREventListeners.addListeners(tabFolder,
				eventListeners);
		
		// New layout data replaces the builder's, so the folder grabs horizontal space but no
		// vertical space.
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return tabFolder;
	}
	
	private static final TabFolder getGeneric(
			final Composite parentComposite) {
		
		// The resize listener is attached to every folder built by this class.
		final TabFolder tabFolder = TabFolderBuilder.getBuilder(parentComposite).
				withHorizontalAlignment(SWT.FILL).
				withGrabExcessHorizontalSpace(false).
				withGrabExcessVerticalSpace(false).
				withResizeListener(new CompositeResizeListener()).
				withSelectionIndex(0).
				withVerticalAlignment(SWT.FILL).
				build();
		
		return tabFolder;
		
	}

	
	private RBRTabFolder() {
		// Don't instantiate this common utility class.
	}

}
