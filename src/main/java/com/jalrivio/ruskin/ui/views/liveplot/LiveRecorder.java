package com.jalrivio.ruskin.ui.views.liveplot;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.filewriters.RTextFileDataWriter;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYSeries;

/**
 * This class is used to record live data to a file
 * In order to achieve this, it utilises RTextFileDataWriter to write the data to a .rtext file
 * 
 */
public class LiveRecorder implements SeriesChangeListener {
	private static final Logger LOG = Logger.getLogger(LiveRecorder.class);

	/**
	 * CRLF is always used, whatever the platform.
	 */
	protected static final String LS = "\r\n";
	protected static final int EUVALUE_PRECISION = 7;
	protected static final int EUVALUE_WIDTH = 13;
	protected static final int DATETIME_WIDTH = 23;

	protected IDataset dataset;
	protected String fileName;
	protected boolean isRecording = false;
	protected int numRecorded = 0;
	protected int numBurstsRecorded = 0;

	public LiveRecorder() {
	}

	/**
	 * Writes the dataset to the given file and listens for further samples to append.
	 */
	public LiveRecorder(IDataset dataset, String fileName) {
		this.dataset = dataset;
		this.fileName = fileName;
		LOG.info("Writing RText EU file, and saving the file name for updating it with further samples");

		//We instantiate the data writer, so that we can write the initial header
		try (RTextFileDataWriter rtf = new RTextFileDataWriter(fileName, dataset, true)) {
			//The data writer is runnable, so it will run in its own thread.
			//we can check for the thread state to determine if the thread is complete.
			Thread t = new Thread(rtf, "FileWriter");
			t.start();
			// Waits until the writer thread has terminated, whatever state it passes through.
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					LOG.error("Unable to write dataset to file");
				}
			}
			//Remember how much of the dataset has already been written
			this.numRecorded = rtf.getNumRecordedSamples();
			this.numBurstsRecorded = rtf.getNumBurstsRecorded();

			//Add the recorder to the series change listener of the first measured channel
			((XYSeries)dataset.getMeasuredChannel(0)).addChangeListener(this);
		} catch (IOException e) {
			LOG.error("Unable to write dataset to file: " + e.getMessage());
		}
	}

	/**
	 * Appends the samples and bursts not yet recorded to the file
	 *
	 * @throws IOException
	 */
	protected void appendSamples() throws IOException {
		//Instantiate a file writer with the append tag set to true
		try (FileWriter fw = new FileWriter(this.fileName, StandardCharsets.UTF_8, true)) {
			//Get the number of streamed samples from the dataset
			int nSamples = dataset.getNStreamedSamples();
			//Get the number of bursts in the dataset
			int numBursts = dataset.getBursts().size();
			LOG.debug("Appending samples "+nSamples+", bursts "+numBursts);
			LOG.debug("Recorded samples "+numRecorded+", bursts "+numBurstsRecorded);
			int start, end;
			//Get the threshold
			int max = RBRPreferences.getLivePlotSampleCountLimit();
			//If we have consumed more samples than the threshold, we have discarded some!
			if(nSamples>max) {
				//Get the item count, as this has been changed by the dataset.
				start = max-(nSamples-this.numRecorded);
				end = max;
			}
			//If the dataset hasn't hit the threshold, then continue
			else {
				start = this.numRecorded;
				end = nSamples;
			}
			
			LOG.debug("Appending from "+start+" to "+end);
			//For each of the new samples in the set
			for (int i = start; i < end; i++) {
				//Fetch the channel
				IRuskinChannel channel = dataset.getMeasuredChannel(0);
				//Check that the value is not null
				if (channel.getY(i) != null ) {
					//Get the timestamp
					long dateTime = channel.getX(i).longValue();
					//Write the time to file
					fw.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", TimeUtils.formatInstant("dd-MMM-yyyy HH:mm:ss.SSS", dateTime)) + " ");
					//Write the value to file, formatted to a set width
					String formattedValue = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", channel.getY(i));
					fw.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
					//Write the other measured channels to file
					for (int j = 1; j < dataset.getMeasuredChannelCount(); j++) {
						channel = dataset.getMeasuredChannel(j);
						formattedValue = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", channel.getY(i));
						fw.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
					}
					//Write the derived channels to file
					for (int j = 0; j < dataset.getDerivedChannelCount(); j++) {
						channel = dataset.getDerivedChannel(j);
						formattedValue = String.format(Locale.ENGLISH, "%." + EUVALUE_PRECISION + "f", channel.getY(i));
						fw.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s", formattedValue) + " ");
					}
					//Create a new line
					fw.write(LS);
				}
			}
			//for the number of bursts that we haven't yet recorded to file
			for (int i = this.numBurstsRecorded; i < dataset.getBursts().size(); i++) {
				IBurst burst = dataset.getBursts().get(i);
				//If the burst is an L1 burst
				if (burst instanceof Burst) {
					//Write this burst to file
					RTextFileDataWriter.writeL1BurstData(fw, dataset, (Burst) burst);
				//if the burst is an L2 burst
				} else if (burst instanceof L2Burst) {
					//Write the burst to file
					RTextFileDataWriter.writeL2MeasuredBurstData(fw, dataset, (L2Burst) burst);
				}
				//increase the number of bursts recorded
				this.numBurstsRecorded++;
			}
			//increase the number of samples recorded
			this.numRecorded += end-start;
		}
	}

	@Override
	/**
	 * This method is called whenever the number of samples on the dataset
	 * changes.
	 */
	public void seriesChanged(SeriesChangeEvent arg0) {
		try {
			//Log details of the new samples in the dataset
			LOG.debug("Got change listener event, sum samples: "+dataset.getMeasuredChannel(0).getItemCount()+", num bursts: "+dataset.getBursts().size());
			//Append the new samples to file
			appendSamples();
		} catch (IOException e) {
			LOG.fatal("Failed to write to file: " + e.getMessage());
		}
	}

	/**
	 * Marks the recorder as recording.
	 */
	public void start() {
		this.isRecording = true;
	}

	/**
	 * Stop writing to file.
	 */
	public void stop() {
		// isRecording is never read in this class; appending stops only once the listener is
		// removed.
		this.isRecording = false;
		//remove the series change listener when the recorder is stopped
		((XYSeries)dataset.getMeasuredChannel(0)).removeChangeListener(this);
	}
}
