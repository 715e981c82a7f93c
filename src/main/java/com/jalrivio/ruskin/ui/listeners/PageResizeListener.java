/*
 * On a resize event, climbs the control's parent chain to the nearest ScrolledForm and reflows it
 * so the page layout follows the new size. Other event types are ignored, and nothing happens
 * without a ScrolledForm ancestor.
 */
package com.jalrivio.ruskin.ui.listeners;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class PageResizeListener implements SafeSwtEventListener {
	private Control control;

	public PageResizeListener(Control control) {
		this.control = control;
	}

	@Override
	public void handler(Event event) {
		switch (event.type) {
		case SWT.Resize:
			Composite parent = control.getParent();
			while (parent != null) {
				if (parent instanceof ScrolledForm) {
					ScrolledForm pageForm = (ScrolledForm) parent;
					pageForm.reflow(true);
					break;
				}
				parent = parent.getParent();
			}
			break;
		default:
			return;
		}
	}

}
