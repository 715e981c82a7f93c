/*
 * Base for file readers: the constructor creates an RSKDataset pre-filled with the file's name,
 * absolute path and size, and readData fills in the rest. run() reads and then adds the dataset to
 * DatasetRegistry unless skipAddingToOpenDatasets is set. It wraps RBRFileException in a
 * RuntimeException. run(monitor) sizes a monitor task by getTotalWork, attaches a
 * FileIOProgressListener for the dataset, and delegates to run(). A cancellation surfacing as
 * OperationCanceledException becomes InterruptedException.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.filereaders.IRBRFileDataReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * An abstract class that keeps track of any classes which are listening for data progress events. All RBR
 * data readers must extend AbstractFileDataReader and implement readData().
 * 
 */
public abstract class AbstractFileDataReader implements IRBRFileDataReader, AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AbstractFileDataReader.class);

    protected File file;
    protected RSKDataset dataset;
    /**
     * Volatile so a value set by the reading thread is seen by other threads calling getProgress.
     */
    private volatile int progress;

    protected final List<IOProgressListener> listeners = new ArrayList<>();

    /**
     * A subclass sets this to true when its dataset must not be added to DatasetRegistry after
     * reading.
     */
    protected boolean skipAddingToOpenDatasets = false;

    protected static final int DEFAULT_DATASET_ID = 1;

    /**
     * Creates the dataset describing the given file.
     */
    protected AbstractFileDataReader(final File file) {
        this.file = file;
        dataset = new RSKDataset();
        dataset.setFilename(file.getName());
        dataset.setFileFullPath(file.getAbsolutePath());
        // File.length() gives 0 when the file does not exist, so a missing file yields a size of 0
        // here rather than an error.
        dataset.setFileSize(file.length());
        LOG.debug("opened file " + file.getPath());
    }

    @Override
    public final void addIOProgressListener(IOProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Lets readers be used in try-with-resources; subclasses holding open resources override this.
     */
    @Override
    public void close() {
        // do nothing
    }

    @Override
    public final void fireIOProgress(IOProgressEventType type) {
        notifyIOProgressListeners(new IOProgressEvent(this, type));
    }

    /**
     * Same as the single-argument form but the event also carries a string payload.
     */
    public final void fireIOProgress(IOProgressEventType type, String data) {
        notifyIOProgressListeners(new IOProgressEvent(this, type, data));
    }

    @Override
    public final RSKDataset getDataset() {
        return dataset;
    }

    public final void notifyIOProgressListeners(IOProgressEvent evt) {
        listeners.forEach(l -> l.handleIOProgress(evt));
    }

    @Override
    public final void removeIOProgressListener(IOProgressListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void run() {
        try {
            // The dataset is registered only if readData returns normally; an RBRFileException
            // leaves it out of the registry.
            readData();
            if (!skipAddingToOpenDatasets) {
                DatasetRegistry.add(getDataset());
            }
        } catch (RBRFileException e) {
            LOG.error(e.getMessage(), e);
            // Wrapped because Runnable.run cannot throw checked exceptions; other runtime
            // exceptions from readData pass through without being logged here.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run(IProgressMonitor monitor) throws InterruptedException {
        // The task size comes from getTotalWork, 100 unless a subclass overrides it.
        monitor.beginTask("Reading dataset...", getTotalWork());
        try {
            addIOProgressListener(new FileIOProgressListener(monitor, dataset));
            // Reading happens on the calling thread after the monitor listener is attached, so early
            // events already reach the monitor, and a cancel from it ends as InterruptedException.
            run();
        } catch (OperationCanceledException e) {
            LOG.warn("Load file action cancelled by the user: " + e.getMessage());
            throw new InterruptedException("cancel");
        }
    }

    protected int getProgress() {
        return progress;
    }

    protected int getTotalWork() {
        return 100;
    }

    protected void setProgress(int progress) {
        this.progress = progress;
    }
}
