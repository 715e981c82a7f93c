/*
 * Modal message dialog whose button bar puts a Decline link on the left and an OK button on the
 * right. Decline goes through cancelPressed and OK uses the OK id, so a caller can tell the two
 * answers apart by the return code of open. Subclasses can add or change buttons through the two
 * protected creation methods and the decline listener hook.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRLink;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AcceptDeclineDialog
extends RBRDialog {
	private final String message;

	public AcceptDeclineDialog(String title, String message) {
		super(title);
		// Title and border trim with no close box or resize, application modal, and open blocks,
		// so the caller waits until the user picks one side.
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);

		this.message = message;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Replaces the inherited button bar with a two-column strip: the first cell holds the
		// decline link, and the second cell grabs the leftover width and right-aligns OK.
		Composite columnedComposite = CompositeBuilder.getBuilder(parent)
				.withNumColumns(2)
				.withColumnsEqualWidth(false)
				.withHorizontalAlignment(SWT.FILL)
				.withHorizontalSpacing(4)
				.withMarginHeight(7)
				.withMarginWidth(7)
				.withVerticalAlignment(SWT.BOTTOM)
				.withVerticalSpacing(4)
				.build();

		// Left buttons are created before right ones, which fixes their column order in the
		// two-column grid.
		createButtonsForButtonBar(columnedComposite);

		return columnedComposite;
	}

    @Override
	protected void createButtonsForButtonBar(Composite parent) {
    	createLeftAlignedButtons(parent);
    	createRightAlignedButtons(parent);
	}

	@Override
    protected Control createDialogArea(Composite parent) {
    	Composite composite = (Composite) super.createDialogArea(parent);

        RBRLabel.getWrapping(composite, message, 400);

    	return composite;
    }

	protected void createLeftAlignedButtons(Composite parent) {
		Composite leftOptionComposite = CompositeBuilder.getBuilder(parent)
				.withHorizontalAlignment(SWT.LEFT)
				.withVerticalAlignment(SWT.FILL)
				.build();

		// Decline is shown as a link rather than a button, and it fires whatever listener
		// getDeclineListener returns.
		RBRLink.getWithCustomAction(leftOptionComposite, Messages.DECLINE, "", getDeclineListener()); //$NON-NLS-1$
	}

	protected void createRightAlignedButtons(Composite parent) {
		Composite rightOptionComposite = CompositeBuilder.getBuilder(parent)
				.withGrabExcessHorizontalSpace(true)
				.withHorizontalAlignment(SWT.RIGHT)
				.build();

		// OK takes its label from the JFace "ok" resource and is not made the default button.
		createButton(rightOptionComposite, IDialogConstants.OK_ID, JFaceResources.getString("ok"), false); //$NON-NLS-1$
	}

	/**
	 * Override point for subclasses that need Decline to do something else; by default it cancels
	 * the dialog.
	 */
	protected SelectionListener getDeclineListener() {
		return new DeclineListener();
	}

	private class DeclineListener
	extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			// Follows the same path as a cancel button, so open returns the cancel code.
			cancelPressed();
		}
	}
}
