/*
 * Advances an SWT progress bar from a background thread. Each pass posts a UI-thread task that
 * adds the increment to the bar's selection, then sleeps for sleepTime milliseconds, repeating
 * until stopUpdate clears the loop flag.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

public class UpdateProgressBarThread extends Thread {

	private boolean continueUpdate = true;
	private final ProgressBar progressBar;
	private int increment = 1;
	private long sleepTime = 1000;

	public UpdateProgressBarThread(ProgressBar progressBar) {
		super("Update progress bar");
		this.progressBar = progressBar;
	}

	public UpdateProgressBarThread(ProgressBar progressBar, int increment, long sleepTime){
		this.progressBar = progressBar;
		this.increment = increment;
		this.sleepTime = sleepTime;
	}

	@Override
	public void run() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		while (continueUpdate) {
			display.asyncExec(()-> {
				// Skips the step once the bar is disposed, since posted tasks can still run after
				// its window closes.
				if (!progressBar.isDisposed()) progressBar.setSelection(progressBar.getSelection() + increment);
			});
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {}
		}
	}

	public synchronized void stopUpdate() {
		continueUpdate = false;
	}

}
