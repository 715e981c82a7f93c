package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.widgets.builders.TabItemBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Helper functions for the quick creation of conformant tab items.
 */
public class RBRTabItem {
	
	/**
	 * Creates a tab item to insert in a tab folder.
	 * 
	 * @param parentTabFolder Parent tab folder in which the tab item will be placed.
	 * @param title The name of the tab in which this composite will be placed.
	 * @param internalComposite The composite to put internally in the tab item, has to contain the actual tabbed content, i.e. the control.
	 * @return The created tab item.
	 */
	public static TabItem get(
			final TabFolder parentTabFolder,
			final String title,
			final Control internalComposite) {
		
		return getGeneric(parentTabFolder,
				title,
				internalComposite);
		
	}
	
	private static TabItem getGeneric(
			final TabFolder parentTabFolder,
			final String title,
			final Control internalComposite) {

		return TabItemBuilder.getBuilder(parentTabFolder).
				withControl(internalComposite).
				withStyle(getStyle()).
				withText(title).
				build();
		
	}

	private static int getStyle() {
		// On Windows no extra style bit is added; elsewhere the numeric style is used as it
		// stands.
		return RuntimeOptions.isWindows() ? SWT.NONE : 262144;
	}
	
	private RBRTabItem() {
		// Don't instantiate this common utility class.
	}

}
