/*
 * Base for writers that save a dataset to a file name and report their steps as progress events to
 * listeners. The actual write happens in writeData, which the two run methods invoke. The plain
 * run() writes and only logs a failure. run(monitor) first registers a listener that turns event
 * types into progress-monitor calls, then writes. It rethrows failures as InterruptedException or
 * InvocationTargetException.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.IRBRFileDataWriter;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides the basics for writing out new RBR files.
 */
public abstract class AbstractDataWriter implements IRBRFileDataWriter {

    private static final Logger LOG = Logger.getLogger(AbstractDataWriter.class);

    protected final String filename;
    protected final IDataset dataset;
    /**
     * Listeners are called in the order added, on whichever thread fires the event; a listener
     * added twice is called twice.
     */
    private final transient List<IOProgressListener> listeners = new ArrayList<>(1);

    protected AbstractDataWriter(String filename, IDataset dataset) throws IOException {
        this.filename = filename;
        this.dataset = dataset;
    }

    @Override
    public void addIOProgressListener(IOProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Fires a progress event (forwarding to listeners).
     */
    @Override
    public void fireIOProgress(IOProgressEventType type) {
        notifyIOProgressListeners(new IOProgressEvent(this, type));
    }

    /**
     * Notifies io progress listeners.
     * 
     * @param evt the event to forward
     */
    public void notifyIOProgressListeners(IOProgressEvent evt) {
        // A listener must not add or remove listeners while handling an event, since
        // ArrayList.forEach would then throw ConcurrentModificationException.
        listeners.forEach(l -> l.handleIOProgress(evt));
    }

    @Override
    public void removeIOProgressListener(IOProgressListener listener) {
        // Removes only the first equal entry; removing a listener that was never added does
        // nothing.
        listeners.remove(listener);
    }

    @Override
    public void run() {
        try {
            writeData();
        } catch (Exception e) {
            // The exception is swallowed after logging only its message, so a caller of run() sees
            // a normal return even when the write failed.
            LOG.fatal("Failed to write to file: " + e.getMessage());
        }
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // This indeterminate task is replaced as soon as a WRITING_HEADER or WRITING_HEX event
        // starts a new one.
        monitor.beginTask("Writing data to file in progress...", IProgressMonitor.UNKNOWN);
        try {
            // Listen for data progress
            addIOProgressListener(new IOProgressListener() {

                @Override
                public void handleIOProgress(IOProgressEvent evt) {
                    // WRITING_HEX starts a 100-unit task and each WRITING_PROGRESS adds one unit,
                    // so the bar fills once a hundred progress events arrive; any other event type
                    // is ignored.
                    if (evt.getType().equals(IOProgressEventType.WRITING_HEADER)) {
                        monitor.beginTask("Writing header", IProgressMonitor.UNKNOWN);
                    } else if (evt.getType().equals(IOProgressEventType.WRITING_HEX)) {
                        monitor.beginTask("Writing hex data", 100);
                    } else if (evt.getType().equals(IOProgressEventType.WRITING_PROGRESS)) {
                        monitor.worked(1);
                    } else if (evt.getType().equals(IOProgressEventType.WRITING_FINISHED)) {
                        monitor.setTaskName("Writing completed successfully");
                        monitor.done();
                    }

                }
            });

            writeData();

        } catch (Exception e) {
            e.printStackTrace();
            // An interruption is passed on as is; any other failure is reported as an invocation
            // target error carrying its cause. The stack trace is printed first.
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            throw new InvocationTargetException(e, e.getMessage());
        }
        // Reached only when writeData returns normally; done() may already have been called by the
        // WRITING_FINISHED branch.
        monitor.done();
    }
}
