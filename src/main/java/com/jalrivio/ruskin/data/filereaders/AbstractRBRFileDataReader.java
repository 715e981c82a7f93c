/*
 * Base for readers that pull an RBR text file through a UTF-8 BufferedReader into a RuskinDataset
 * and report progress to registered listeners. Once readData() finishes, the dataset is added to
 * DatasetRegistry unless the reader is told not to. Subclasses supply readData() and call
 * fireIOProgress() as they go, and each event is passed synchronously to every listener in the
 * order they were added. run(IProgressMonitor) wraps run() for an Eclipse progress monitor: it
 * registers a listener that maps event types to monitor sub-tasks and work units, and turns a
 * cancel into an InterruptedException.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Base class for RBR text file readers.
 */
public abstract class AbstractRBRFileDataReader extends BufferedReader implements IRBRFileDataReader {
	private static final Logger LOG = Logger.getLogger(AbstractRBRFileDataReader.class);
	/**
	 * Set only by the File and InputStream constructors. The FileReader and InputStreamReader
	 * constructors leave both this and listeners null, so a subclass using them must assign both
	 * before reading or adding listeners.
	 */
	protected RuskinDataset dataset;
	protected transient List<IOProgressListener> listeners;
	protected List<RuskinEvent> auxEvents = new ArrayList<RuskinEvent>();
	protected ArrayList<Interval> timeBreaks = new ArrayList<Interval>();
	/**
	 * False by default, so run() registers the dataset unless setSkipAddingToOpenDatasets(true) is
	 * called first.
	 */
	private boolean skipAddingToOpenDatasets = false;

	/**
	 * Opens the ASCII file, and initializes a new instance of Dataset to represent
	 * this file.
	 * 
	 * @param file the text file
	 * @throws FileNotFoundException
	 */
	public AbstractRBRFileDataReader(File file) throws FileNotFoundException {
		// The file is decoded as UTF-8 whatever the platform default charset is.
		super(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		dataset = new RuskinDataset();

		dataset.setFilename(file.getName());
		// Only this constructor records a full path; the stream constructor has no file and sets
		// the name to UNKNOWN instead.
		dataset.setFileFullPath(file.getAbsolutePath());
		LOG.info("opened file " + file.getPath());
		listeners = new ArrayList<IOProgressListener>(1);

	}

	public AbstractRBRFileDataReader(FileReader fileReader) {
		super(fileReader);
	}

	public AbstractRBRFileDataReader(InputStream is) {
		super(new InputStreamReader(is, StandardCharsets.UTF_8));
		dataset = new RuskinDataset();
		dataset.setFilename("UNKNOWN");
		LOG.debug("opened hex as stream");
		listeners = new ArrayList<IOProgressListener>(1);

	}

	public AbstractRBRFileDataReader(InputStreamReader inputStreamReader) {
		super(inputStreamReader);
	}

	/**
	 * Adds a listener to received <code>IOProgressEvent</code> events.
	 * 
	 * @param listener the listener to add
	 */
	@Override
	public final void addIOProgressListener(IOProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public final void fireIOProgress(IOProgressEventType type) {
		IOProgressEvent evt = new IOProgressEvent(this, type);
		// Delivery is synchronous on the caller's thread. An unchecked exception thrown by a
		// listener stops the later listeners and propagates back through fireIOProgress into
		// readData(), which is how a cancel ends the read.
		notifyIOProgressListeners(evt);
	}

	@Override
	public final RuskinDataset getDataset() {
		return dataset;
	}

	public void notifyIOProgressListeners(IOProgressEvent evt) {
		listeners.forEach(listener -> listener.handleIOProgress(evt));
	}
	@Override
	public final void removeIOProgressListener(IOProgressListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void run() {
		try {
			readData();
			// Registration happens only after readData() returns normally, so an exception from
			// readData() leaves the registry untouched.
			if (!this.skipAddingToOpenDatasets) {
				DatasetRegistry.add(this.getDataset());
			}
		} catch (RBRFileException e) {
			LOG.error(e.getMessage());
			// RBRFileException is wrapped as unchecked because run() declares no checked
			// exceptions; an OperationCanceledException is not caught here and passes straight
			// through to run(IProgressMonitor).
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers the progress listener and reads the file inside the try, so a cancel from the
	 * monitor ends as an InterruptedException and monitor.done() is called once reading ends.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InterruptedException {
		monitor.beginTask(Messages.AbstractRBRFileDataReader_READING_DATASET, 100);
		long t0 = System.currentTimeMillis();
		try {
			addIOProgressListener(event -> {
				// Cancellation is checked on every event, so the OperationCanceledException is
				// thrown from within readData() while run() executes inside this try block.
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				if (event.getType().equals(IOProgressEventType.READING_HEADER)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEADER);
				} else if (event.getType().equals(IOProgressEventType.READING_ASCII_DATA)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_READING_ASCII_DATA);
				} else if (event.getType().equals(IOProgressEventType.READING_HEX_DATA)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEX_DATA);
				} else if (event.getType().equals(IOProgressEventType.READING_WAVE_DATA)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_READING_WAVE_DATA);
				} else if (event.getType().equals(IOProgressEventType.READING_PROGRESS)) {
					// Each READING_PROGRESS event counts one unit of the 100 given to beginTask
					// above.
					monitor.worked(1);
				} else if (event.getType().equals(IOProgressEventType.READING_HEX_FINISHED)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_READING_HEX_DATA_COMPLETED);
				} else if (event.getType().equals(IOProgressEventType.PARSING_HEX_DATA)) {
					// Calls beginTask a second time, with 100 units for the parsing phase, after
					// the 100 opened for reading.
					monitor.beginTask(Messages.AbstractRBRFileDataReader_PARSING_HEX_DATA, 100);
					monitor.subTask(Messages.AbstractRBRFileDataReader_CONVERTING_MEMORY_IMAGE);
				} else if (event.getType().equals(IOProgressEventType.PARSING_CHANNEL_ADDED)) {
					// Each added channel reports an equal share of 100 units by integer division:
					// 3 channels give 33 each, 99 in total, and 7 give 14 each, 98 in total.
					monitor.worked(100 / dataset.getMeasuredChannelCount());
				} else if (event.getType().equals(IOProgressEventType.PARSING_PROGRESS)) {
					monitor.worked(1);
				} else if (event.getType().equals(IOProgressEventType.PARSING_FINISHED)) {
					monitor.subTask(Messages.AbstractRBRFileDataReader_PARSING_DATA_COMPLETED_SUCCESSFULLY);
				} else if (event.getType().equals(IOProgressEventType.READING_FINISHED)) {
					monitor.setTaskName(Messages.AbstractRBRFileDataReader_READING_COMPLETED_SUCCESSFULLY);
				}
			});
			run();
		} catch (OperationCanceledException e) {
			LOG.warn("Load file action cancelled by the user: " + e.getMessage());
			// The cancel is rethrown as the checked InterruptedException that the method declares,
			// and monitor.done() still runs in the finally block.
			throw new InterruptedException("cancel");
		} finally {
			monitor.done();
		}
		// These debug lines are reached only on normal completion, since any exception leaves
		// through the catch or finally. Both report nearly the same number of milliseconds elapsed
		// since t0.
		LOG.debug(String.format("Data file reader run() done: %d", System.currentTimeMillis() - t0));
		LOG.debug(String.format("Data file reader run().run().readData() done: %d", System.currentTimeMillis() - t0));
	}

	/**
	 * If set to true then dataset will not be added to
	 * {@link DatasetRegistry#add(RuskinDataset)}
	 * 
	 * @param skipAdding whether to skip adding the dataset to the registry
	 */
	public void setSkipAddingToOpenDatasets(boolean skipAdding) {
		skipAddingToOpenDatasets = skipAdding;
	}

}
