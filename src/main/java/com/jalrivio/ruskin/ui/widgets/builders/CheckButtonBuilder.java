/*
 * Button builder whose style is always SWT.CHECK, reachable only through getBuilder because its
 * constructor is private.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CheckButtonBuilder extends ButtonBuilder {

	public static CheckButtonBuilder getBuilder(Composite parent) {
		return new CheckButtonBuilder(parent);
	}

	private CheckButtonBuilder(Composite parent) {
		super(parent, SWT.CHECK);
	}

}
