/*
 * Polls the server model for a sample of all channels about once a second on a daemon thread and
 * posts each non-null sample as an event. Other threads steer it through stopFetching,
 * pauseFetching and resumeFetching, which set volatile flags that the loop reads. A fetch-status
 * event is sent at start and on resume, and posted at the end and on pause.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentFetchStatusChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSampleReceivedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.model.sample.Sample;

import org.apache.log4j.Logger;

/**
 * Thread that samples all channels once a second and posts each sample as an event.
 *
 */
public class FetchingThread extends Thread {

	private static final Logger LOG = Logger.getLogger(FetchingThread.class);

	private volatile boolean stop = false;
	private volatile boolean paused = false;
	private IL2ServerModel model;

	public FetchingThread(IL2ServerModel model) {
		this.model = model;
		this.setName("Fetching thread");
		this.setDaemon(true);
	}

	@Override
	public void run() {
		new EventManager().send(
				new InstrumentFetchStatusChangedEvent(this, model.getDescription().getSerialID(), true));
		try {
			// The stop flag is checked only between sleeps, so stopFetching takes effect up to
			// about a second later. While paused, the loop keeps sleeping without sampling.
			while (!stop) {
				if (!paused) {
					try {
						Sample sample = model.sampleAllChannels();
						notifyNewSampleAvailable(sample);
					} catch (RBRInstrumentException e) {
						// A failed sample is logged and the loop keeps going.
						LOG.error(e.getMessage(), e);
					}
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop and restores the interrupt flag, and the final status
			// event still goes out.
			Thread.currentThread().interrupt();
		}
		new EventManager().post(
				new InstrumentFetchStatusChangedEvent(this, model.getDescription().getSerialID(), false));
	}

	public void stopFetching() {
		stop = true;
	}

	public void pauseFetching() {
		paused = true;
		new EventManager()
				.post(new InstrumentFetchStatusChangedEvent(this, model.getDescription().getSerialID(), false));
	}

	public void resumeFetching() {
		paused = false;
		new EventManager()
				.send(new InstrumentFetchStatusChangedEvent(this, model.getDescription().getSerialID(), true));
	}

	private void notifyNewSampleAvailable(Sample sample) {
		if (sample == null) {
			// No sample; nothing to post
			return;
		}
		new EventManager().post(new InstrumentSampleReceivedEvent(this, model.getSerialID(), sample));
	}

}
