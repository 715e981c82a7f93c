package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Walks the whole control tree, but sets the background only on Windows. On other platforms the
 * walk has no effect.
 */
public class RBRWidgetControl {
	/**
	 * Recursively sets the background colour of the parent Control and all of its descendants to white when
	 * running on Windows.
	 *
	 * @param parent Control to recursively iterate over
	 */
	public static void updateSystemColourRecursively(Control parent) {
		if (RuntimeOptions.isWindows()) {
			parent.setBackground(Colours.WHITE);
		}

		if (parent instanceof Composite) {
			for (Control com : ((Composite) parent).getChildren()) {
				updateSystemColourRecursively(com);
			}
			return;
		}

		// Group extends Composite, so the branch above already handles groups and this branch is
		// never reached.
		if (parent instanceof Group) {
			for (Control grp : ((Group) parent).getChildren()) {
				updateSystemColourRecursively(grp);
			}
			return;
		}
	}
}
