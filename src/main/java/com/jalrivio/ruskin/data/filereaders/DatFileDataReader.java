/*
 * Reads a legacy whitespace-separated text data file into the dataset. It parses the header first,
 * then reads one line per sample and appends its values to the measured engineering channels. Each
 * sample's time starts at the logging start and advances by the sample period. TIM events parsed
 * from the preamble mark clock jumps: before the matching sample, a break interval and a null
 * point are added and the running time resets to the event's time. Derived channels are computed
 * only after every line has been read.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.dataset.Interval;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;

public class DatFileDataReader extends AbstractRBRLegacyFileDataReader {

	@SuppressWarnings("unused")
	private static final boolean READ_DERIVED_VERBATIM = false;

	private static final Logger LOG = Logger.getLogger(DatFileDataReader.class);

	public DatFileDataReader(File file) throws IOException, ClassNotFoundException {
		super(file);
	}

	@Override
	public void readData() throws RBRFileException {
		readHeader(true);
		LOG.info("start parsing data, file should contain " + this.dataset.getNSamples() + " data lines...");
		long timeofsample = dataset.getLoggingStart();
		String line = "";

		RuskinEvent timEvent;
		int readChannelCount;

		LOG.info("adding all TIME STAMP events parsed from preamble to the dataset events");
		dataset.setTimestamps(auxEvents);
		dataset.setBreaks(timeBreaks);

		LOG.error("THIS HAS NOT BEEN TESTED FOR DERIVED CHANNELS");

		// Find the first TIM event; if there is none, timEvent stays null and no breaks are
		// inserted.
		Iterator<RuskinEvent> auxEventsIterator = auxEvents.iterator();

		try {
			do {
				timEvent = auxEventsIterator.next();
			} while (!timEvent.getTimeStamp().equals(RuskinTimestamp.TIM));
		} catch (NoSuchElementException e) {
			timEvent = null;
		}

		readChannelCount = dataset.getMeasuredChannelCount();

		// The loop allows up to NSamples + 1 lines and stops early once readLine gives null,
		// whether at end of input or after an IOException.
		for (long i = 0; i < dataset.getNSamples() + 1; i++) {
			try {
				line = readLine();
			} catch (IOException e) {
				LOG.error("Caught IOException: " + e.getMessage());
				line = null;
			}
			if (line == null) {
				this.fireIOProgress(IOProgressEventType.READING_FINISHED);
				break;
			}

			try {
				// Progress fires every NSamples / 100 lines, e.g. every 50th line for 5000
				// samples.
				if ((i % (dataset.getNSamples() / 100)) == 0)
					this.fireIOProgress(IOProgressEventType.READING_PROGRESS);
			} catch (Exception e) {
				// progress reporting is optional; ignore failures (e.g. fewer than 100 samples)
			}

			String[] split = line.trim().split("\\s+");

			long millis = timeofsample;
			// Event sample indices are compared with i + 1, so an event with index 3 applies
			// before the third line (i = 2). A while loop is used so several TIM events on the
			// same sample are all consumed.
			while (timEvent != null && timEvent.getSampleIndex() == i + 1) {
				// The break runs from the time this sample would have had to the time the event
				// gives.
				timeBreaks.add(new Interval(millis, timEvent.getTime()));
				millis = timEvent.getTime();
				timeofsample = millis;
				for (int j = 0; j < readChannelCount; j++) {
					// Every measured channel gets a point with a null value at the new time, so
					// the series carries an empty entry at the break.
					dataset.getEngineeringChannel(j).add(new XYDataItem((Long) timeofsample, null));
				}

				try {
					do {
						timEvent = auxEventsIterator.next();
					} while (!timEvent.getTimeStamp().equals(RuskinTimestamp.TIM));
				} catch (NoSuchElementException e) {
					timEvent = null;
				}
			}

			LOG.debug("Read sample " + i);

			/* update the channel data */
			this.dataset.updateDatasetEngineeringChannels(readChannelCount, split, timeofsample);
			timeofsample += this.dataset.getSamplePeriod();
		}

		this.dataset.deriveChannels();

		// de-link the progress listener
		this.dataset.setProgressListener(null);
	}
}
