/*
 * Builds a button whose toggle style is fixed by the constructor; everything else comes from
 * ButtonBuilder.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ToggleButtonBuilder extends ButtonBuilder {

	public static ToggleButtonBuilder getBuilder(Composite parent){
		return new ToggleButtonBuilder(parent);
	}
	
	private ToggleButtonBuilder(Composite parent) {
		super(parent, SWT.TOGGLE);
	}
}
