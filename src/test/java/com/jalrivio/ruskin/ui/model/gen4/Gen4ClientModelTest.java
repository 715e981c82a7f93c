package com.jalrivio.ruskin.ui.model.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Rules of the Gen4 model that need no instrument: when a fetch is allowed for each firmware
 * family, and the serial streaming estimate per sampling mode.
 */
public class Gen4ClientModelTest {

	/** A model with a fixed firmware, state and schedule (250 ms period, 500 ms burst interval). */
	private static final class Fixed extends Gen4ClientModel {
		private final FirmwareType type;
		private final String version;
		private final InstrumentState state;
		private final boolean writing;
		private final SamplingMode mode;

		Fixed(FirmwareType type, String version, InstrumentState state, boolean writing, SamplingMode mode) {
			// The fields only feed the overrides below, so each rule sees exactly the firmware,
			// state and schedule given.
			super(null, new HashMap<>());
			this.type = type;
			this.version = version;
			this.state = state;
			this.writing = writing;
			this.mode = mode;
		}

		@Override
		public FirmwareType getFirmwareType() {
			return type;
		}

		@Override
		public FirmwareVersion getFirmwareVersion() {
			// The version is parsed on every call from the string given, such as "1.12" or
			// "2.4.1".
			return FirmwareVersion.of(version);
		}

		@Override
		public InstrumentState getInstrumentState() {
			return state;
		}

		@Override
		public boolean isWritingParameters() {
			return writing;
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

	private static boolean fetchAllowed(FirmwareType type, String version, InstrumentState state, boolean writing) {
		// The sampling mode plays no part in fetching, so continuous is passed.
		return new Fixed(type, version, state, writing, SamplingMode.CONTINUOUS).isFetchingAllowed();
	}

	@Test
	public void fetchingDependsOnFirmwareFamilyAndState() {
		// solo families fetch only when disabled and not being written to
		assertFalse(fetchAllowed(FirmwareType.SOLO_D, "1.12", L2State.ENABLED, false));
		assertTrue(fetchAllowed(FirmwareType.SOLO_D, "1.12", L2State.DISABLED, false));
		// Writing parameters blocks a fetch even while the solo is disabled.
		assertFalse(fetchAllowed(FirmwareType.SOLO_D_4HZ, "1.0", L2State.DISABLED, true));
		// L2 firmware newer than 11.210 may fetch while logging, older must be disabled
		assertTrue(fetchAllowed(FirmwareType.L2, "12.000", L2State.ENABLED, false));
		// 11.100 is not newer than 11.210, so an enabled logger may not fetch.
		assertFalse(fetchAllowed(FirmwareType.L2, "11.100", L2State.ENABLED, false));
		assertTrue(fetchAllowed(FirmwareType.L2, "11.100", L2State.DISABLED, false));
		// other families are not restricted
		assertTrue(fetchAllowed(FirmwareType.L3_5, "2.4.1", L2State.ENABLED, true));
	}

	private static L2RuskinChannel[] oneChannel() {
		return new L2RuskinChannel[] { new L2RuskinChannel(L2ChannelKeyEnum.TEMPERATURE_CPU_G) };
	}

	private static int streamingBytesPerSecond(SamplingMode mode) throws Exception {
		Method method = Gen4ClientModel.class.getDeclaredMethod("getStreamingBytesPerSecond");
		method.setAccessible(true);
		// The family is fixed to one with no fetch restriction, so only the mode varies.
		return (int) method.invoke(new Fixed(FirmwareType.L3_5, "2.4.1", L2State.DISABLED, false, mode));
	}

	@Test
	public void streamingRateFollowsTheSamplingMode() throws Exception {
		// channels are built from the channel definitions that ship as channel.json
		assumeTrue(getClass().getClassLoader().getResource("channel.json") != null);
		// Bytes per sample for one channel in BETA format; every expected rate is a multiple of
		// it.
		int sample = L2OutputFormat.BETA.getExpectedSampleLength(oneChannel());
		// continuous, wave and average stream at the sampling period (4 samples/s)
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.CONTINUOUS));
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.WAVE));
		// Unlike ClientL2Model, average follows the sampling period here rather than the burst
		// interval.
		assertEquals(sample * 4, streamingBytesPerSecond(SamplingMode.AVERAGE));
		// burst streams at the burst interval (2 samples/s)
		assertEquals(sample * 2, streamingBytesPerSecond(SamplingMode.BURST));
		// tide and aggregate count one sample a second
		assertEquals(sample, streamingBytesPerSecond(SamplingMode.TIDE));
		// Tide falls back to one sample a second here, while ClientL2Model streams it at the burst
		// interval.
		assertEquals(sample, streamingBytesPerSecond(SamplingMode.AGGREGATE));
	}
}
