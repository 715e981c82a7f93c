/*
 * Stand-in for Nebula Opal's RoundedToolItem (org.eclipse.nebula.widgets.opal.roundedtoolbar),
 * which is not on Maven Central: a small SWT item with only the members Ruskin calls.
 */
package org.eclipse.nebula.widgets.opal.roundedtoolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * An item of a rounded tool bar: a button with a text that may be selected (SWT.TOGGLE or
 * SWT.RADIO) and tells its selection to the bar's selection listeners as the event's item.
 */
public class RoundedToolItem extends Item {

	private boolean selection;

	/**
	 * @param parent the tool bar
	 * @param style SWT.PUSH, SWT.TOGGLE or SWT.RADIO
	 */
	public RoundedToolItem(Widget parent, int style) {
		super(parent, style);
	}

	/**
	 * @return whether a toggle or radio item is selected; a push item never is
	 */
	public boolean getSelection() {
		checkWidget();
		return selection && (getStyle() & (SWT.TOGGLE | SWT.RADIO)) != 0;
	}

	public void setSelection(boolean selected) {
		checkWidget();
		this.selection = selected;
	}

	@Override
	protected void checkSubclass() {
		// Subclassing Item is how tool items are made.
	}
}
