package com.jalrivio.ruskin.ui.widgets.dialogs;

import com.jalrivio.ruskin.common.events.progress.ProgressTracker;
import com.jalrivio.ruskin.common.events.progress.listeners.ProgressListener;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRProgressBar;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * An informational dialog class which displays a ProgressBar.
 * This is a basic implementation of a progress dialogue, for more complex implementations
 * (i.e. to implement listeners or if multiple buttons are required) use the ProgressDialogBuilder.
 */
public class RBRProgressDialog extends RBRDialog {

	// Handles events relating to tracking the completion of a process
	private final ProgressTracker tracker;
	
	// Progress indication elements
	private ProgressBar progressBar;
	private Label progressLabel;

	/**
	 * An additional label shown below the progress label.
	 */
	protected Label postProcessingLabel;

	/**
	 * Converts the tracker's fractional progress into bar units and shows the latest history item
	 * in the progress label.
	 */
	private class DialogProgressListener implements ProgressListener {
		@Override
		public void updateProgress(double progress, Optional<String> historyItem) {
			// Updates that arrive before the dialog area exists or after it is disposed are
			// dropped.
			if (progressBar == null || progressBar.isDisposed())
				return;
			
			// Progress is a fraction of the maximum: 0.25 with a maximum of 100 selects 25.
			progressBar.setSelection((int)(progress * progressBar.getMaximum()));
			
			if (historyItem.isEmpty())
				return;
			String item = historyItem.get();
			// The text is only replaced when it does not already contain the item, so repeated
			// items do not reset the label.
			if (!progressLabel.getText().contains(item)) {
				progressLabel.setText(item);
			}
			progressLabel.pack();
			// The label and its parent are repacked so a longer item is not cut off.
			progressLabel.getParent().pack();
		}
	}

	public RBRProgressDialog(String title, ProgressTracker tracker) {
		super(title);
		this.tracker = tracker;
		setupProgressBar();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite)super.createDialogArea(parent);

		progressLabel = RBRLabel.get(container, null, "");
		postProcessingLabel = RBRLabel.get(container, null, "");
		progressBar = RBRProgressBar.get(container);

		return container;
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	public Label getProgressLabel() {
		return progressLabel;
	}
	
	/**
	 * Registers a listener that updates the progress bar and label from the tracker.
	 */
	private void setupProgressBar() {
		// Called from the constructor, so updates may arrive before createDialogArea has created
		// the widgets; the listener guards against that.
		tracker.addProgressListener(new DialogProgressListener());
	}

}
