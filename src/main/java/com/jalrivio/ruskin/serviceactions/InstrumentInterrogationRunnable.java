/*
 * Blocks the calling progress operation until the instrument is no longer initialising, after
 * labelling the progress monitor's task. It reports no work units and returns nothing about the
 * instrument.
 */
package com.jalrivio.ruskin.serviceactions;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class InstrumentInterrogationRunnable implements IRunnableWithProgress {

	private final IInstrument instrument;
	
	public InstrumentInterrogationRunnable(IInstrument instrument) {
		this.instrument = instrument;
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.setTaskName("Preparing service actions...");
		// Polls every 100 ms with no upper limit; an interrupt during the sleep ends the wait with
		// InterruptedException thrown out of run.
		while (instrument.isInitialising()){
			Thread.sleep(100);
		}
	}

}
