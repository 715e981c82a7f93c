/*
 * Copies a downloaded data stream to a target file, either directly through run() or under an
 * Eclipse progress monitor through run(monitor), which turns cancellation and failures into the
 * checked exceptions that monitor-based runners expect. Listeners registered here receive IO
 * progress events fired through fireIOProgress.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.io.IRBRRunnableWithProgress;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.logger2.fileio.internal.DownloadInputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Copies downloaded binary data to a target file.
 */
public class L2BinaryDataWriter implements IRBRRunnableWithProgress {

    private static final Logger LOG = Logger.getLogger(L2BinaryDataWriter.class);

    /**
     * The exported file uses the TXT file type's extension.
     */
    public static String getExtension() {
        return RBRFileTypeID.TXT.getExtension();
    }

    /**
     * Holds registered progress listeners in registration order; each fired event goes to all of
     * them on the calling thread.
     */
    protected final transient List<IOProgressListener> listeners = new ArrayList<>(1);
    private final String source;
    private final String target;

    public L2BinaryDataWriter(String source, String target) throws IOException {
        this.source = source;
        this.target = target;
    }

    @Override
    public void addIOProgressListener(final IOProgressListener listener) {
        listeners.add(listener);
    }

    @Override
    public void fireIOProgress(final IOProgressEventType eventType) {
        notifyIOProgressListeners(new IOProgressEvent(this, eventType));
    }

    public void notifyIOProgressListeners(final IOProgressEvent event) {
        listeners.forEach(l -> l.handleIOProgress(event));
    }

    @Override
    public void removeIOProgressListener(final IOProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies in 1 MiB blocks until read returns 0 or less. Failures are logged and rethrown, so a
     * partial target file may remain.
     */
    @SneakyThrows
    @Override
    public void run() {
        try {
            final byte[] buffer = new byte[1024 * 1024];
            // Both streams close when the copy ends or fails, and FileOutputStream creates the
            // target or overwrites an existing one.
            try (InputStream in = new DownloadInputStream(source); OutputStream out = new FileOutputStream(target)) {
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            // The monitor is split into 1000 units, though only the task name is set here.
            final SubMonitor progress = SubMonitor.convert(monitor, 1000);
            progress.setTaskName("Exporting binary data.");
            // The cancel check lives in a listener, so it runs only when a progress event is fired
            // through fireIOProgress, and then throws OperationCanceledException out of that call.
            addIOProgressListener(event -> {
                if (monitor.isCanceled()) throw new OperationCanceledException();
            });
            // Copy the source data to the target file
            run();
        } catch (final OperationCanceledException e) {
            LOG.warn("Load file action cancelled by the user");
            throw new InterruptedException("cancel");
        } catch (final Exception e) {
            throw new InvocationTargetException(e);
        }
    }

}
