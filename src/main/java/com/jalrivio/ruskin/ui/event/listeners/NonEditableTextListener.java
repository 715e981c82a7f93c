/*
 * Blocks every edit to an SWT text widget by vetoing each verify event; the modify callback does
 * nothing.
 */
package com.jalrivio.ruskin.ui.event.listeners;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class NonEditableTextListener implements ModifyListener, VerifyListener {

	@Override
	public void modifyText(ModifyEvent me) {
	}

	@Override
	public void verifyText(VerifyEvent ve) {
		ve.doit = false;
	}
}
