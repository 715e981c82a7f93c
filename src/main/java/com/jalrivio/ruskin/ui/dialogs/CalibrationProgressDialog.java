/*
 * Progress dialog that ends with the user's verdict on a calibration. OK stays disabled until a
 * verification request event arrives; that event fills the post-processing label with the
 * calibrations and any notes, then repacks the window. OK publishes an approval and Cancel a
 * rejection before the inherited handling runs, and closing disposes this instance's event
 * manager.
 */
package com.jalrivio.ruskin.ui.dialogs;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationApprovedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationRejectedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationVerificationRequestedEvent;
import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.ui.widgets.dialogs.RBRProgressDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CalibrationProgressDialog
extends RBRProgressDialog {
	private final EventManager eventManager;
	private Button acceptButton;

	public CalibrationProgressDialog(String title, ProgressTracker tracker) {
		super(title, tracker);

		setShellStyle(SWT.BORDER|SWT.APPLICATION_MODAL|SWT.RESIZE|SWT.TITLE);
		eventManager = new EventManager(this);
	}

	@Override
	protected void cancelPressed() {
		EventManager.async(new CalibrationVerificationRejectedEvent(this));
		super.cancelPressed();
	}

	@Override
	public boolean close() {
		shutdown();
		return super.close();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		acceptButton = super.createButton(parent, IDialogConstants.OK_ID, "OK", false); //$NON-NLS-1$
		super.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", true); //$NON-NLS-1$

		// OK stays disabled until handleCalibrationVerificationRequest enables it, so nothing can
		// be approved before calibrations have been presented.
		acceptButton.setEnabled(false);
	}

	@Subscribe
	public void handleCalibrationVerificationRequest(CalibrationVerificationRequestedEvent event) {
		acceptButton.setEnabled(true);
		// Joins the calibration text and the notes with the platform line separator, then packs
		// the label, its parent and the shell in that order so the window grows to fit.
		postProcessingLabel.setText(String.format("%s%n%s", event.getCalibrationsAsString(), getCalibrationNotes())); //$NON-NLS-1$
		postProcessingLabel.pack();
		postProcessingLabel.getParent().pack();
		getShell().pack();
	}

	/**
	 * Hook for subclasses; whatever it returns appears on the line below the calibration list.
	 */
	protected String getCalibrationNotes() {
		return ""; //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		// Sent through EventManager.sync before the dialog closes, whereas cancelPressed sends its
		// rejection through EventManager.async.
		EventManager.sync(new CalibrationVerificationApprovedEvent(this));
		super.okPressed();
	}

	private void shutdown() {
		eventManager.dispose();
	}
}
