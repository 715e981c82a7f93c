/*
 * Contract for service-action jobs run under a progress monitor: each exposes a JobStatus and
 * shares one progress helper.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.ruskin.serviceactions.JobStatus;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public interface ServiceActionJob extends IRunnableWithProgress {

	static final Logger LOG = Logger.getLogger(ServiceActionJob.class);

	JobStatus getStatus();

	/**
	 * A null monitor is ignored; otherwise amountWorked becomes the new task's total units, not
	 * units completed.
	 */
	default void reportProgess(IProgressMonitor monitor, String task, int amountWorked) {
		if (monitor == null) {
			return;
		}
		monitor.beginTask(task, amountWorked);
	}
}
