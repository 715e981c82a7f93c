/*
 * Sends each progress call except isCanceled to the wrapped monitor on the SWT display thread, so
 * a background thread can drive a UI monitor. Calls return at once and run later in the order they
 * were posted. Task start, name, subtask, work and done calls are skipped if the wrapped monitor
 * is already cancelled when they run. isCanceled is not overridden, so it reads the wrapped
 * monitor directly on the caller's thread.
 */
package com.jalrivio.ruskin.ui.charting.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.widgets.Display;

public class ThreadProgessMonitorWrapper extends ProgressMonitorWrapper {

	public ThreadProgessMonitorWrapper(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public void beginTask(String name, int totalWork) {
		exec(() -> {
			if (!super.isCanceled()) {
				super.beginTask(name, totalWork);
			}
		});
	}

	@Override
	public void clearBlocked() {
		exec(() -> {
			super.clearBlocked();
		});
	}

	@Override
	public void done() {
		exec(() -> {
			if (!super.isCanceled()) {
				super.done();
			}
		});
	}

	private void exec(Runnable runnable) {
		// asyncExec queues the runnable and returns without waiting for it to run.
		Display.getDefault().asyncExec(runnable);

	}

	@Override
	public void internalWorked(final double work) {
		exec(() -> {
			super.internalWorked(work);
		});
	}

	@Override
	public void setBlocked(final IStatus reason) {
		exec(() -> {
			super.setBlocked(reason);
		});
	}

	@Override
	public void setCanceled(boolean b) {
		exec(() -> {
			// Sent even after cancellation, so cancellation can be cleared again.
			super.setCanceled(b);
		});
	}

	@Override
	public void setTaskName(String name) {
		exec(() -> {
			if (!super.isCanceled()) {
				super.setTaskName(name);
			}
		});
	}

	@Override
	public void subTask(String name) {
		exec(() -> {
			if (!super.isCanceled()) {
				super.subTask(name);
			}
		});
	}

	@Override
	public void worked(int work) {
		exec(() -> {
			if (!super.isCanceled()) {
				super.worked(work);
			}
		});
	}

}
