package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Abstract base class for writing Ruskin data
 */
public abstract class AbstractRBRFileDataWriter extends FileWriter implements IRBRFileDataWriter {

	private static final Logger LOG = Logger.getLogger(AbstractRBRFileDataWriter.class);

	/** Carriage return, line feed pair */
	protected static final String CRLF = "\r\n";

	/** The name of the file being written */
	protected String filename;

	/** The dataset being written to a text file */
	protected IDataset dataset;

	/** User interface feedback listeners during the write */
	private transient List<IOProgressListener> listeners = 
			new ArrayList<>(1);
	
	/**
	 * An IProgressMonitor for the data writing, set by run(IProgressMonitor)
	 */
	protected IProgressMonitor monitor;

	/**
	 * Create a new FileWriter
	 * 
	 * @param f the name of the file to be written
	 * @throws IOException
	 */
	protected AbstractRBRFileDataWriter(String f) throws IOException {
		super(f);
		this.filename = f;
	}

	/**
	 * Create a new FileWriter with the ruskin dataset so we can generate channel and file headers
	 * 
	 * @param f the name of the file to be written
	 * @param d the dataset to be exported.
	 * @throws IOException
	 */
	protected AbstractRBRFileDataWriter(String f, IDataset d) throws IOException {
		super(f);
		this.filename = f;
		this.dataset = d;
	}
	
	protected AbstractRBRFileDataWriter(String fileName, IDataset dataset, Charset defaultCharset) throws IOException  {
		super(fileName, defaultCharset);
		this.dataset = dataset;
		this.filename = fileName;
	}

	@Override
	public void addIOProgressListener(IOProgressListener listener) {
		listeners.add(listener);
	}

	@Override
	public void fireIOProgress(IOProgressEventType type) {
		// Cancellation is signalled by throwing, so any progress call inside writeData ends the
		// write; run(IProgressMonitor) swallows this exception rather than converting it.
		if (isCancelled()) { // if cancelled, we stop the default logic
			throw new OperationCanceledException();
		}
		IOProgressEvent event = new IOProgressEvent(this, type);
		notifyIOProgressListeners(event);
	}
	
	public void fireIOProgress(IOProgressEventType type, String data) {
		if (isCancelled()) { // if cancelled, we stop the default logic
			throw new OperationCanceledException();
		}
		IOProgressEvent event = new IOProgressEvent(this, type, data);
		notifyIOProgressListeners(event);
	}

	public IDataset getDataset() {
		return dataset;
	}

	/**
	 * Return the time offset of the data from UTC
	 * 
	 * @return A double, representing the time offset from UTC
	 */
	public double getOffset() {
		// Assumes the dataset is an RSKDataset; any other IDataset fails the cast.
		return ((RSKDataset) dataset).getOffsetFromUTC();
	}


	/**
	 * Check for a cancellation request
	 * 
	 * @return boolean, true if the user has requested a cancellation
	 */
	protected boolean isCancelled() {
		// With no monitor, as in run(), a write can never be cancelled.
		return monitor == null ? false : monitor.isCanceled();
	}



	public void notifyIOProgressListeners(IOProgressEvent event) {
		listeners.forEach(l -> l.handleIOProgress(event));
	}

	@Override
	public void removeIOProgressListener(IOProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Write the data without a progress monitor, logging any failure
	 */
	@Override
	public void run() {
		try
		{
			writeData();
		}
		catch (OutOfMemoryError oe)
		{
			LOG.fatal("Ran out of memory exporting your file: " + oe.getMessage());
			throw oe;
		}
		catch (Exception e)
		{
			LOG.fatal("Failed to write to file: " + e.getMessage());
		}
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// IProgressMonitor allows us to report our progress to the progress dialog
		this.monitor = monitor;
		monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_DATA_TO_FILE, IProgressMonitor.UNKNOWN);

		try {
			// Each event type maps to a monitor call: most restart the task with a new label,
			// while the data, channel-data and schedule-data types only rename or advance it. A
			// listener is added on every call and never removed, so reusing the writer stacks
			// them.
			addIOProgressListener(event -> {
				if (event.getType().equals(IOProgressEventType.ANALYZING_PROFILES)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_ANALYZING_PROFILES, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_HEADER)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_HEADER, IProgressMonitor.UNKNOWN);
				} else if (event.getType().equals(IOProgressEventType.WRITING_HEX)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_HEX_DATA, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_EVENTS)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_EVENTS, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_ERRORS)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_ERRORS, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_ANNOTATIONS)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_ANNOTATIONS, 100);
				} else if (event.getType().equals(IOProgressEventType.BEGIN_WRITING_DATA)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_DATA, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_DATA)) {
					monitor.setTaskName(Messages.AbstractRBRFileDataWriter_WRITING_DATA);
				} else if (event.getType().equals(IOProgressEventType.WRITING_RAWDATA)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_RAW_DATA, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_SCHEDULE)) {
					monitor.beginTask(event.getData(), 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_SCHEDULE_DATA)) {
					monitor.setTaskName(event.getData());
					monitor.worked(1);
				} else if (event.getType().equals(IOProgressEventType.WRITING_WAVES)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_WAVE_DATA, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_BURSTS)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_BURST_DATA, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_CHUNKS)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_CONVERTING_BINARY_TO_RSK, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_BINARY)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_WRITING_BINARY, 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_PROGRESS)) {
					monitor.worked(1);
				} else if (event.getType().equals(IOProgressEventType.WRITING_CHANNEL)) {
					monitor.beginTask(event.getData(), 100);
				} else if (event.getType().equals(IOProgressEventType.WRITING_CHANNEL_DATA)) {
					monitor.setTaskName(event.getData());
					monitor.worked(1);
				} else if (event.getType().equals(IOProgressEventType.WRITING_FINALIZING)) {
					monitor.beginTask(Messages.AbstractRBRFileDataWriter_FINALIZING_EXPORT, IProgressMonitor.UNKNOWN);
				} else if (event.getType().equals(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING)) {
					monitor.subTask(Messages.AbstractRBRFileDataWriter_TIME_REMAINING + event.getData());
				} else if (event.getType().equals(IOProgressEventType.WRITING_FINISHED)) {
					monitor.setTaskName(Messages.AbstractRBRFileDataWriter_WRITING_COMPLETED);
					monitor.done();
				}
			});

			writeData();
		} catch (Exception e) {
			try {
				// The stream is closed before rethrowing so the partial file is released; a
				// failure to close is dropped in favour of the first error.
				this.close();
			} catch (IOException e1) {
				// ignored, the original failure is reported below
			}
			LOG.error(e.getMessage(), e);
			
			if (!(e instanceof OperationCanceledException)) {
				// Non-cancel failures are reported as an invocation target error carrying their
				// cause, not as an interruption.
				throw new InvocationTargetException(e, e.getMessage());
			}
			
		} finally {
			// Runs on success, cancel and failure alike, so the dialog always finishes.
			monitor.done();
		}

	}

	/**
	 * Write the timestamps to file
	 * 
	 * @throws IOException
	 */
	protected void writeEvents() throws IOException {
		for (RuskinEvent event: dataset.getTimestamps()) {
			RuskinTimestamp timeStamp = event.getTimeStamp();
			// Only these four timestamp kinds are written; others are skipped.
			if (timeStamp == RuskinTimestamp.TIM
					|| timeStamp == RuskinTimestamp.RTC
					|| timeStamp == RuskinTimestamp.BST
					|| timeStamp == RuskinTimestamp.GAN) {
				
				this.write(String.format("Timestamp %s at sample %d of type: %s%s%s",
						TimeUtils.formatInstantForFileWriter(event.getTime()),
						event.getSampleIndex(),
						event.getTimeStamp().getName(),
						event.getDetails(),
						CRLF));
					
			}
		}
	}

	/**
	 * Write a new line character to the output stream
	 * 
	 * @throws IOException
	 */
	protected void writeNewline() throws IOException {
		// Writes a bare LF, unlike event lines which end with CRLF.
		write("\n");
	}
}
