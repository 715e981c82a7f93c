/*
 * Static helpers for SWT controls: enabling, disabling and disposing controls and whole control
 * trees, sizing from rendered text, choosing corner radii, and pushing a background colour down a
 * composite tree. Every tree walk goes depth-first through getChildren. Most entry points first
 * call isAccessible, so null or disposed controls are skipped rather than used. Text sizing
 * measures with a short-lived GC that takes the control's font and is disposed before the method
 * returns.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.os.OsUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class WidgetUtilities {

	private static final int CONTROL_MARGINS = 5;

	private static final Color WHITE = Colours.WHITE;

	private static final Color SYSTEM_DEFAULT = null;

	/**
	 * White on Windows and null elsewhere; SWT treats a null background as the platform default
	 * colour.
	 */
	public static final Color OS_DEFAULT = RuntimeOptions.isWindows() ? WHITE : SYSTEM_DEFAULT;

	public static void activate(Control control) {
		if (!isAccessible(control)) {
			return;
		}

		control.setEnabled(true);
	}

	public static void deactivate(Control control) {
		if (!isAccessible(control)) {
			return;
		}

		control.setEnabled(false);
	}

	/**
	 * Disposes every child of parent but leaves parent itself alive; parent must not be null,
	 * since its children are read without a check.
	 */
	public static void disposeChildren(Composite parent) {
		for (Control control : parent.getChildren()) {
			disposeControls(control);
		}
	}

	/**
	 * Depth-first, so descendants are disposed before the control itself; null or already-disposed
	 * controls are ignored.
	 */
	public static void disposeControls(Control control) {
		if (!isAccessible(control)) {
			return;
		}

		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (isAccessible(child)) {
					disposeControls(child);
				}
			}
		}

		control.dispose();
	}

	/**
	 * A quarter of the larger side, capped at 12: 40 by 20 gives max(10, 5) = 10, while 100 by 20
	 * gives 25, which is capped to 12; integer division makes sides under 4 give 0.
	 */
	public static int getArcRadius(int width, int height) {
		return Math.min(12, Math.max(width / 4, height / 4));
	}

	/**
	 * Width in pixels of text in the control's current font, plus 10 pixels of padding; only the x
	 * of the extent is used.
	 */
	public static int getDisplayedTextWidth(Control control, String text) {
		GC textSizer = new GC(control);
		textSizer.setFont(control.getFont());
		Point textWidth = textSizer.textExtent(text);
		textSizer.dispose();

		return textWidth.x + 10;
	}

	public static boolean isAccessible(Widget widget) {
		if (Objects.nonNull(widget) && !widget.isDisposed()) {
			return true;
		}

		return false;
	}

	/**
	 * True only if every widget is non-null and undisposed; an empty argument list returns true.
	 */
	public static boolean isAccessible(Widget... widgets) {
		for (Widget widget : widgets) {
			if (!isAccessible(widget)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets colour on area, then walks its subtree; on macOS a Group is skipped together with all
	 * its descendants, because the continue also bypasses the recursion.
	 */
	public static void setCompositeColourRecursively(Composite area, Color colour) {
		area.setBackground(colour);
		for (Control control : area.getChildren()) {
			if (control instanceof Group && OsUtils.isMac()) {
				continue;
			}

			// Control types excluded by requiresBlendedBackground keep their own background here.
			if (requiresBlendedBackground(control)) {
				control.setBackground(colour);
			}

			if (control instanceof Composite) {
				setCompositeColourRecursively((Composite) control, colour);
			}
		}
	}

	/**
	 * False for controls that draw their own field background (push buttons that are not toggles,
	 * CDateTime, Combo, Table and Text) and true for everything else, such as labels.
	 */
	private static boolean requiresBlendedBackground(Control control) {
		boolean isPushButton = (control instanceof Button) && ((control.getStyle() & SWT.PUSH) != 0)
				&& ((control.getStyle() & SWT.TOGGLE) == 0);
		boolean isCDateTime = control instanceof CDateTime;
		boolean isCombo = control instanceof Combo;
		boolean isTable = control instanceof Table;
		boolean isText = control instanceof Text;
		if (isPushButton || isCDateTime || isCombo || isTable || isText) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Applies the same enabled flag to control and every descendant, overwriting any state the
	 * children had before.
	 */
	public static void setEnabledRecursive(Control control, boolean enabled) {
		if (!isAccessible(control)) {
			return;
		}

		control.setEnabled(enabled);

		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				setEnabledRecursive(child, enabled);
			}
		}
	}

	/**
	 * Like setEnabledRecursive, but also greys Label foregrounds when disabled and resets them to
	 * null, the default colour, when enabled.
	 */
	public static void setEditableRecursive(Control control, boolean enabled) {
		if (!isAccessible(control)) {
			return;
		}

		control.setEnabled(enabled);

		if (control instanceof Label) {
			((Label) control).setForeground(enabled ? null : control.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}

		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				setEditableRecursive(child, enabled);
			}
		}
	}

	private WidgetUtilities() {
		// do nothing, prevents instantiation
	}

	/**
	 * Does nothing when the text is unchanged, with null equal to null; on macOS an undisposed
	 * control's parent also receives the same tooltip.
	 */
	public static void setToolTipTextIfUpdated(Control control, String newToolTipText) {
		if (Objects.equals(control.getToolTipText(), newToolTipText)) {
			return;
		}

		if (OsUtils.isMac() && !control.isDisposed()) {
			control.getParent().setToolTipText(newToolTipText);
		}
		control.setToolTipText(newToolTipText);
	}

	/**
	 * Sets the GridData width hint to the rendered width of longestText plus one trailing space,
	 * with no extra padding, unlike getDisplayedTextWidth.
	 */
	public static void setWidthToString(Control control, String longestText) {
		if (!isAccessible(control)) {
			return;
		}

		// Existing layout data must be a GridData or null; null is replaced by a new GridData
		// attached to the control.
		GridData gridData = (GridData) control.getLayoutData();
		if (gridData == null) {
			gridData = new GridData();
			control.setLayoutData(gridData);
		}

		GC textSizer = new GC(control);
		textSizer.setFont(control.getFont());
		Point textWidth = textSizer.textExtent(longestText + " ");
		textSizer.dispose();
		gridData.widthHint = textWidth.x;
	}
}
