/*
 * Simulates an instrument that produces synthetic samples without hardware. The constructor starts
 * a GenerateStreamingData thread. After a two-second delay it reads the sampling mode from the
 * description and streams tide, wave or continuous data into the shared streamingBuffer, locking
 * the buffer for each write. It also records each timestamp in lastStreamedSampleDate.
 * setLoggingEnabled and writeDescriptionToLogger dispose of the running generator and start a
 * fresh one, so the new thread reads the current description. In wave mode a second thread resets
 * the generator's burst counter once every bursting interval.
 */
package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.SimulatedInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SimulatedSolo2RT extends SimulatedInstrument {

	private final static Logger LOG = Logger.getLogger(SimulatedSolo2RT.class);

	/**
	 * Starts as "logging"; only setLoggingEnabled changes it, and getInstrumentState returns it as
	 * is.
	 */
	L2State state = L2State.getState("logging");

	/**
	 * Written by the generator thread for every sample it emits and read by
	 * getTimeOfLastStreamedSample.
	 */
	protected long lastStreamedSampleDate;

	/**
	 * Shared between the generator thread and callers; offer and clear both lock on this object,
	 * and it holds at most 3600 samples.
	 */
	protected FixedLengthFIFO<Sample> streamingBuffer = new FixedLengthFIFO<Sample>(3600);

	protected GenerateStreamingData generateStreamingData = new GenerateStreamingData();

	public SimulatedSolo2RT(L2Description description, ITransport _transport) {
		super(description, _transport);
		generateStreamingData.start();
	}   

	/**
	 * Appends one derived channel per supporting module. DEPTH and HYDROSTATIC_PRESSURE are added
	 * if any measured channel is a pressure channel, and SALINITY if any is a conductivity
	 * channel; other modules are never added. Indices continue after the measured channels: with 3
	 * measured channels the first derived one gets index 4, because index is incremented before
	 * setIndex, and its key becomes "4: " plus its name.
	 */
	private void addDerivedChannels() {
		int measuredChannelSize = description.getMeasuredChannels().length;
		int index = measuredChannelSize;
		ArrayList<L2RuskinChannel> dChannels = new ArrayList<L2RuskinChannel>();
		for(SupportingModuleList element : SupportingModuleList.values()){
			boolean add = false;
			for(L2RuskinChannel mChannel : description.getMeasuredChannels()){
				switch(element){
				case DEPTH :
				case HYDROSTATIC_PRESSURE : if(mChannel.isPressureChannel()){
					add = true;  
				}
				break;
				case SALINITY : if(mChannel.isConductivityChannel()){
					add = true;  
				}
				break;
				default: break;
				}
				if(add){
					L2RuskinChannel dChannel = new L2RuskinChannel(element.getSupportingChannel().getKey());
					index++;
					dChannel.setIndex(index);
					dChannel.setKey(dChannel.getIndex()+": "+dChannel.getName());
					dChannels.add(dChannel);
					// Stops scanning measured channels once the module is added, so each module
					// yields at most one derived channel.
					break;
				}
			}
		}
		description.addChannels(dChannels);
	}


	@Override
	public void clearStreamingBuffer() {
		synchronized (streamingBuffer) {
			streamingBuffer.clear();
		}
	}
	@Override
	public L2State getInstrumentState() throws InstrCommException {
		return state;
	}

	/**
	 * channelIndex is zero-based into description.getChannels(). Temperature stays within 20 ±
	 * 0.11 and pressure within 20 ± 0.11; each wave's period grows with channelIndex + 1, so
	 * channels differ. For example, pressure at index 0 uses fakeTime/200 and fakeTime/100. Any
	 * other channel swings 40 ± 5 on the wall clock rather than on fakeTime.
	 */
	private double getStreamedSample(int channelIndex, double fakeTime) {

		L2RuskinChannel channel = description.getChannels()[channelIndex];

		double sample;

		if (channel.isTemperatureChannel()) {
			sample = 20 + (0.1 * Math.sin(fakeTime / (200 * (channelIndex + 1))))
					+ (0.01 * Math.sin(fakeTime / (200 * (channelIndex + 1))));

		} else if (channel.isPressureChannel()) {
			sample = 20
					+ (0.01 * Math.sin(fakeTime / (200 * (channelIndex + 1))))
					+ (0.1 * Math.sin(fakeTime / (100 * (channelIndex + 1))));

		} else {

			sample = 40 + (5 * Math.sin((double) System.currentTimeMillis() / (400 * (channelIndex + 1))));
		}

		return sample;

	}

	@Override
	public FixedLengthFIFO<Sample> getStreamingBuffer() {
		return streamingBuffer;
	}

	@Override
	public long getTimeOfLastStreamedSample() {
		return lastStreamedSampleDate;
	}

	@Override
	public void initialise() {
		// Parameters are reset before derived channels are added. The server is then told an
		// instrument was found and, one second later, initialised; failures are only logged.
		description.setParameters(new L2Parameters());
		addDerivedChannels();
		try {
			server.instrumentFound();
			Thread.sleep(1000);
			server.initialize();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public boolean isVirgin() {
		if (description.getChannels().length == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Sample sampleAllChannels() throws InstrCommException,InstrNotCalibratedException {

		int numberOfChannels = getNumberOfInstrumentChannels();
		Sample sample = new Sample();
		sample.setTimestamp(getTime());

		//Uses channel 1 index as the finite size array in the simulation starts on channel 1.
		for(int n = 1; n<numberOfChannels;n++){
			sample.setReading(n, getStreamedSample(n, sample.getTimestamp()));
		}

		return sample;
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		// With logging enabled, the state is chosen by comparing the logging start time with
		// getTime(); disabling always gives "stopped".
		if (enabled) {
			if (getLoggingStartTime() < getTime()) {
				state = L2State.getState("pending");
			} else if (getLoggingStartTime() >= getTime()) {
				state = L2State.getState("logging");
			}
		} else {
			state = L2State.getState("stopped");
		}
		// The old generator only stops at its next isDisposed check, so both threads may briefly
		// write to the buffer.
		if (generateStreamingData != null && generateStreamingData.isAlive()) {
			generateStreamingData.dispose();
		}

		generateStreamingData = new GenerateStreamingData();
		generateStreamingData.start();
	}

	@Override
	public boolean setTime(long now) throws RBRIllegalArgumentException, InstrCommException {
		return true;
	}   

	@Override
	public boolean syncTime(ClockSync syncType) throws RBRIllegalArgumentException, InstrCommException {
		return true;
	}

	@Override
	public void tearDownUI() {
		server.instrumentLost();
	}  

	@Override
	public boolean writeDescriptionToLogger(L2Description description)
			throws RBRIllegalArgumentException, InstrCommException {
		// The generator is restarted after the swap so that streaming picks up the new channels,
		// mode and periods.
		this.description = description;

		if (generateStreamingData != null && generateStreamingData.isAlive()) {
			generateStreamingData.dispose();
		}

		generateStreamingData = new GenerateStreamingData();
		generateStreamingData.start();

		return true;
	}

	/**
	 * Background producer of simulated samples; one instance runs at a time and is replaced rather
	 * than reconfigured.
	 */
	private class GenerateStreamingData extends Thread {

		/**
		 * Polled by every streaming loop; set only by dispose.
		 */
		private boolean isDisposed = false;

		/**
		 * Counts samples emitted in the current wave burst; the burst interval thread sets it back
		 * to zero.
		 */
		private int count = 0;

		private StreamingWaveBurstIntervalCounterThread burstIntervalThread;


		/**
		 * Also stops the wave burst counter thread, if one was started.
		 */
		public void dispose() {
			isDisposed = true;

			if (burstIntervalThread != null) {
				burstIntervalThread.dispose();
			}
		}

		public void resetCount() {
			count = 0;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) { }

			// Disposal during the start delay makes the thread exit without streaming.
			if (isDisposed) {
				return;
			}

			switch (description.getSamplingMode()) {
			case TIDE:
				streamTideData();
				break;

			case WAVE:
				burstIntervalThread = new StreamingWaveBurstIntervalCounterThread(this);
				burstIntervalThread.start();

				streamWaveData();
				break;

			case CONTINUOUS:
			default:
				streamContinuousData();
				break;
			}
		}

		/**
		 * Emits samples only once per wall-clock second. Each new second gets getSamplesPerSecond
		 * samples, timestamped at the second plus period.computeMillis(i).
		 */
		private void streamContinuousData() {

			SubSecondPeriod period = SubSecondPeriod.getRate(description.getLoggingSamplingPeriod());

			Long timeWithMillis;
			Long time;
			Long sampleTime;
			long lastTime = 0;
			int numberOfchannels;
			Sample sample;

			while (!isDisposed) {

				timeWithMillis = System.currentTimeMillis();

				// Truncates to the whole second, e.g. 12345 ms becomes 12000.
				time = (timeWithMillis / 1000) * 1000;
				if (lastTime == time) {
					try {
						// This second is already emitted, so sleep to the next boundary, e.g. 655
						// ms at 12345.
						Thread.sleep(1000 - (timeWithMillis % 1000));
					} catch (InterruptedException e) {
					}
				} else {
					lastTime = time;

					for (int i = 0; i < period.getSamplesPerSecond(); i++) {
						
						// Uses channel 1 index as the finite size array in the simulation starts on channel 1.
						numberOfchannels =  description.getChannels().length + 1;
						sampleTime  = (Long) (time + period.computeMillis(i));
						sample = new Sample();
						sample.setTimestamp(sampleTime);
						lastStreamedSampleDate = sampleTime;

						for (int j = 1; j < numberOfchannels; j++) {
							sample.setReading(j, getStreamedSample(j - 1, sampleTime));
						}

						synchronized (streamingBuffer) {
							streamingBuffer.offer(sample);
						}
					}

					try {
						// At one sample per second the thread sleeps the whole logging period;
						// faster rates re-check after one second.
						if (period.equals(SubSecondPeriod.ONE_HZ)) {
							Thread.sleep(description.getLoggingSamplingPeriod());
						} else {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Emits one sample per bursting interval, timestamped to the whole second, with no
		 * per-second alignment.
		 */
		private void streamTideData() {
			int numberOfChannels;
			Long sampleTime;
			long lastTime = 0;
			Sample sample;

			while (!isDisposed) {

				sampleTime = System.currentTimeMillis();
				lastTime = (sampleTime / 1000) * 1000;
				lastStreamedSampleDate = lastTime;

				sample = new Sample();
				sample.setTimestamp(lastTime);

				// Uses channel 1 index as the finite size array in the simulation starts on channel 1.
				numberOfChannels = description.getChannels().length + 1;
				for (int j = 1; j < numberOfChannels; j++) {
					sample.setReading(j, getStreamedSample(j - 1, lastTime));
				}

				synchronized (streamingBuffer) {
					streamingBuffer.offer(sample);
				}

				try {
					Thread.sleep(description.getBurstingInterval());
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Same second alignment as continuous mode, but emission stops once count reaches the
		 * bursting count and resumes only after the counter thread resets it.
		 */
		private void streamWaveData() {

			SubSecondPeriod period = SubSecondPeriod.getRate(description.getLoggingSamplingPeriod());

			Long timeWithMillis;
			Long time;
			Long sampleTime;
			long lastTime = 0;
			int numberOfChannels;
			Sample sample;

			while (!isDisposed) {

				timeWithMillis = System.currentTimeMillis();
				time = (timeWithMillis / 1000) * 1000;
				// Using >= means a clock that steps backwards does not re-emit seconds already
				// streamed.
				if (lastTime >= time) {
					try {
						Thread.sleep(1000 - (timeWithMillis % 1000));
					} catch (InterruptedException e) {
					}
				} else {
					lastTime = time;

					// Can end partway through a second once the burst is full; later seconds then
					// emit nothing until the reset.
					for (int i = 0; (i < period.getSamplesPerSecond()) && (count < description.getBurstingCount()); i++) {

						// Uses channel 1 index as the finite size array in the simulation starts on channel 1.
						numberOfChannels = description.getChannels().length + 1;
						sampleTime  = (Long) (time + period.computeMillis(i));
						sample = new Sample(sampleTime);
						lastStreamedSampleDate = sampleTime;

						for (int j = 1; j < numberOfChannels; j++) {
							sample.setReading(j, getStreamedSample(j - 1, sampleTime));
						}

						synchronized (streamingBuffer) {
							streamingBuffer.offer(sample);
						}

						count++;
					}

					try {
						if (period.equals(SubSecondPeriod.ONE_HZ)) {
							Thread.sleep(description.getLoggingSamplingPeriod());
						} else {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Companion thread for wave mode that starts a new burst every bursting interval by resetting
	 * the generator's count.
	 */
	private class StreamingWaveBurstIntervalCounterThread extends Thread {

		private boolean isDisposed = false;

		private final GenerateStreamingData otherThead;

		public StreamingWaveBurstIntervalCounterThread(GenerateStreamingData otherThread) {
			otherThead = otherThread;
		}

		public void dispose() {
			isDisposed = true;
			// The interrupt wakes the sleep so the thread returns at once instead of finishing the
			// interval.
			this.interrupt(); 
		}

		@Override
		public void run() {
			while (!isDisposed) { 
				try { 
					Thread.sleep(description.getBurstingInterval()); 
				} catch (InterruptedException e) {
					return; 
				} 
				// Re-checked after waking so that a disposal during the sleep does not trigger one
				// more reset.
				if (!isDisposed) {
					LOG.info("Burst: " + System.currentTimeMillis());
					otherThead.resetCount();
				}
			} 
		} // run
	}
}
