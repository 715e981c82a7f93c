package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.swt.widgets.Label;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The heart of the RBRWidget factory classes. This class provides helper functions shared by the widget
 * factories.
 */
public abstract class RBRWidget {
	/**
	 * A missing title label lets the widget span both columns of the two-column layout.
	 */
	protected static int getHorizontalSpan(final String titleLabel) {
		return titleLabel == null ? 2 : 1;
	}

	/**
	 * Retrieves the first label found with a given parent's child list that contains the label
	 * provided as a function argument.
	 *
	 * @param parent composite containing one or more labels
	 * @param text   search parameter
	 * @return the first matching label, or null if none matches
	 */
	protected static Label getLabelForPairingOnComposite(Composite parent, String text) {
		// Throws if text is null, because contains rejects null. Callers passing a null label must
		// not reach this.
		return Arrays.stream(parent.getChildren())
				.filter(Label.class::isInstance)
				.map(Label.class::cast)
				.filter(l -> l.getText().contains(text))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Sets the enabled or disabled state (depending on the provided boolean value) for the provided root element
	 * and for any children up to any depth.
	 * 
	 * @param control composite or element which may encapsulate composites and/or elements
	 * @param b       the value to set the enabled state to
	 */
	public static void setAllEnabled(Control control, boolean b) {
		// Null is ignored, which also ends the recursion safely.
		if (control == null) {
			return;
		}

		control.setEnabled(b);

		if (control instanceof Composite) {
			for (Control c : ((Composite) control).getChildren()) {
				setAllEnabled(c, b);
			}
		}
	}
}
