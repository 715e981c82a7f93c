package com.jalrivio.ruskin.data.io;

import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A runnable that is both a plain {@link Runnable} and an {@link IRunnableWithProgress},
 * and that notifies registered {@link IOProgressListener}s of progress events.
 */
public interface IRBRRunnableWithProgress extends Runnable, IRunnableWithProgress {
	/**
	 * Registered listeners receive the events sent through fireIOProgress.
	 */
	public void addIOProgressListener(IOProgressListener listener);
	
	public void removeIOProgressListener(IOProgressListener listener);
	
	public void fireIOProgress(IOProgressEventType eventType);
}
