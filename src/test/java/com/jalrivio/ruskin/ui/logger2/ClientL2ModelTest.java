package com.jalrivio.ruskin.ui.logger2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules of the RBRlogger2 model that need no instrument: the serial streaming estimate behind the
 * "serial streaming too fast" warning, and stopping the background configuration search.
 */
public class ClientL2ModelTest {

	/** A model whose schedule is fixed: 250 ms logging period, 500 ms burst interval, one channel. */
	private static final class Schedule extends ClientL2Model {
		private final SamplingMode mode;

		Schedule(SamplingMode mode) {
			// The overrides below are the schedule inputs the estimate reads in this test.
			super(null, new HashMap<>());
			this.mode = mode;
		}

		@Override
		public SamplingMode getSamplingMode() {
			return mode;
		}

		@Override
		public L2OutputFormat getOutputFormat() {
			return L2OutputFormat.BETA;
		}

		@Override
		public L2RuskinChannel[] getStreamingChannels() {
			return oneChannel();
		}

		@Override
		public long getLoggingSamplingPeriod() {
			return 250;
		}

		@Override
		public long getBurstingInterval() {
			return 500;
		}
	}

	private static L2RuskinChannel[] oneChannel() {
		return new L2RuskinChannel[] { new L2RuskinChannel(L2ChannelKeyEnum.TEMPERATURE_CPU_G) };
	}

	private static int streamingBytesPerSecond(SamplingMode mode) throws Exception {
		Method method = ClientL2Model.class.getDeclaredMethod("getStreamingBytesPerSecond");
		method.setAccessible(true);
		// The estimate is private and called by reflection, so renaming it breaks this test at run
		// time, not at compile time.
		return (int) method.invoke(new Schedule(mode));
	}

	@Test
	public void streamingRateFollowsTheSamplingMode() throws Exception {
		// channels are built from the channel definitions that ship as channel.json
		assumeTrue(getClass().getClassLoader().getResource("channel.json") != null);
		// Bytes per sample for one channel in BETA format; every expected rate is a multiple of
		// it.
		int sample = L2OutputFormat.BETA.getExpectedSampleLength(oneChannel());
		// continuous, burst and wave stream at the logging period (4 samples/s)
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.CONTINUOUS));
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.BURST));
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.WAVE));
		// average and tide stream at the burst interval (2 samples/s)
		assertEquals(sample * 2, streamingBytesPerSecond(SamplingMode.AVERAGE));
		assertEquals(sample * 2, streamingBytesPerSecond(SamplingMode.TIDE));
		// any other mode counts one sample a second
		assertEquals(sample, streamingBytesPerSecond(SamplingMode.AGGREGATE));
	}

	@Test
	public void configurationSearchStopsBeforeItRuns() {
		ClientL2Model model = new ClientL2Model(null, new HashMap<>());
		// The runnable is an inner class, so it is created through a model instance.
		ClientL2Model.ConfigurationSearchRunnable search = model.new ConfigurationSearchRunnable();
		// A new search counts as alive before anything runs it.
		assertTrue(search.isAlive());
		// no thread has picked the search up yet, so there is nothing to interrupt
		assertDoesNotThrow(search::stop);
		assertFalse(search.isAlive());
	}

	@Test
	public void oneChangedSensorIsASensorChange() {
		// Sensor and temporary sensor differ in serial, 1 against 2, so this channel has a pending
		// change.
		L2RuskinChannel changed = new L2RuskinChannel();
		changed.setSensor(new GenericSensor(new HashMap<>(Map.of("serial", "1")), 0));
		changed.setTemporarySensor(new GenericSensor(new HashMap<>(Map.of("serial", "2")), 0));
		// The second channel has no sensors set, and one changed channel must be enough for a
		// change.
		List<L2RuskinChannel> channels = List.of(changed, new L2RuskinChannel());
		// The channel list is overridden so the check runs on these two channels with no
		// instrument.
		ClientL2Model model = new ClientL2Model(null, new HashMap<>()) {
			@Override
			public List<L2RuskinChannel> getChannelList() {
				return channels;
			}
		};
		assertTrue(model.hasSensorChange());
	}
}
