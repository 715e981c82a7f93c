/*
 * Describes a simulated third-generation logger on top of the second-generation description. The
 * configure overrides fill in connection, firmware, memory, power, realtime and sampling defaults,
 * and the three add*Feature methods switch the description into fast continuous, tide or wave
 * sampling. Each path here that sets the user period limit goes through the overridden
 * setUserPeriodLimit, which recomputes the five fast flags from the period and from the averaging,
 * bursting, tide and wave flags. Those flags therefore have to be set before the limit. A 32 Hz
 * limit chosen through addFastFeature also trims the speed-of-sound and specific-conductivity
 * channels.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.feature.SamplingFeatures;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class GenericL3Description extends GenericL2Description implements SamplingFeatures {
	private static final Logger LOG = Logger.getLogger(GenericL3Description.class);
	/**
	 * Setting names returned by getDefaultInstrumentSettings. One static list is shared by every
	 * instance, and because Arrays.asList backs it with an array, its size is fixed.
	 */
	private static List<String> instrumentSettings = Arrays.asList(new String[] { "fetchpoweroffdelay", "sensorpoweralwayson", "temperature", "atmosphere", "pressure", "density", "speccondtempco", "salinity", "avgsoundspeed", "altitude", "castdetection", "inputtimeout" });

	protected GenericL3Description() {
		super();
	}

	public GenericL3Description(List<List<L2ChannelKeyEnum>> modules) {
		super(modules);
	}

	@Override
	public void addFastFeature(SamplingFeature samplingFeature) {
		// The feature's fastest period drives everything below: it is compared with the 2 Hz and
		// 32 Hz periods and becomes both the user limit and the logging period.
		int fastestPeriod = samplingFeature.getFastestPeriod().getPeriod();

		// Basics
		setHasFastContinuous(true);
		setSamplingMode(SamplingMode.CONTINUOUS);
		setHasAveraging(true);
		setHasFastAverage(true);
		// Bursting, fast bursting and, further down, twist activation are enabled only when the
		// fastest period differs from the 2 Hz period.
		setHasBursting(SubSecondPeriod.TWO_HZ.getPeriod() != fastestPeriod);
		setHasFastBurst(SubSecondPeriod.TWO_HZ.getPeriod() != fastestPeriod);
		setUIPeriods(SubSecondPeriod.getUserRates(fastestPeriod));

		// Auxiliary
		setThresholdingInformation(new L2ThresholdingInformation(hasConductivityChannel()));
		setTwistActivationInformation(new L2TwistActivationInformation(true));

		// Sampling
		setUserPeriodLimit(fastestPeriod);
		setLoggingSamplingPeriod(fastestPeriod);
		getTwistActivationInformation().setIsEnabled(SubSecondPeriod.TWO_HZ.getPeriod() != fastestPeriod);

		// This reads the limit just stored, so only an exact 32 Hz period triggers the channel
		// trim.
		if (getUserPeriodLimit() == SubSecondPeriod.THIRTYTWO_HZ.getPeriod()) {
			fixChannelsFor32Hz();
		}
	}

	@Override
	public void addTideFeature(SamplingFeature tide) {
		// Averaging and bursting are cleared before the limit is set, so the override at the end
		// leaves fast average and fast burst false and derives fast tide from the period alone.
		setHasAveraging(false);
		setHasBursting(false);
		setHasTides(true);
		setHasFastTide(true);
		setSamplingMode(SamplingMode.TIDE);
		SubSecondPeriod tidePeriod = tide.getFastestPeriod();
		setUIPeriods(SubSecondPeriod.getFastRates(tidePeriod));
		setUserPeriodLimit(tidePeriod.getPeriod());

		setThresholdingInformation(new L2ThresholdingInformation(false));

		removeDirectionDependentSamplingFeature();
    }

	@Override
	public void addWaveFeature(SamplingFeature wave) {
		setHasAveraging(false);
		setHasFastAverage(false);
		setHasFastBurst(false);
		setHasBursting(false);
		setHasWaves(true);
		setHasTides(true);
		setHasFastTide(true);
		setHasFastWave(true);
		setHasFastContinuous(true);
		// The burst count, burst interval, logging period and instrument altitude are fixed values
		// here; only the UI periods and the user limit below depend on the wave feature's period.
		setBurstingCount(1024);
		setBurstingInterval(1800000);
		setLoggingSamplingPeriod(250);
		setHasInstrumentAltitude(true);
		setInstrumentAltitude(1.0);
		setSamplingMode(SamplingMode.WAVE);
		SubSecondPeriod wavePeriod = wave.getFastestPeriod();
		setUIPeriods(SubSecondPeriod.getFastRates(wavePeriod));
		// Tides and waves were set true above, so a limit below 1000 keeps fast tide and fast wave
		// true. A limit of 1000 or more clears them, together with the fast continuous flag set
		// earlier.
		setUserPeriodLimit(wavePeriod.getPeriod());
		setThresholdingInformation(new L2ThresholdingInformation(false));

		removeDirectionDependentSamplingFeature();
    }

	@Override
	protected void configureConnectionDetails() {
		setLink(Link.USB.toString());
		setSerialConnectionSpeed(115200);
		setisConnectedViaNetwork(false);
		setHasWifi(true);
		getWifiModule().enable(true);
	}

	@Override
	protected void configureFeatures() {
		super.configureFeatures();
		setHasFastContinuous(true);
		setHasAveraging(true);
		setHasFastAverage(true);
	}

	@Override
	protected void configureGenericDetails() {
		super.configureGenericDetails();
		setFirmwareType(FirmwareType.L3);
		// This must follow setFirmwareType, because the string is taken from the current type's
		// maximum supported version.
		setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
	}

	@Override
	protected void configureMemoryDetails() {
		super.configureMemoryDetails();
		// Runs after the parent's memory setup, so the 8 Gb option replaces any capacity the
		// parent chose.
		setMemoryCapacity(L2MemorySizeOptions.option_8Gb.getSizeInBytes());
	}

	@Override
	protected void configurePowerDetails() {
		// The carriage comes from getCarriage, so a subclass can change it without overriding this
		// method.
		setInternalBatteryCarriage(getCarriage());
		final Battery battery = getFirstSupportedBattery();
		// Any exception from inserting the batteries or connecting the external source is logged
		// and swallowed; the power settings below are applied either way.
		try {
			insertFreshInternalBattery();
			insertInternalBattery(battery);
			connectFreshExternalSource(Battery.NONE_EXTERNAL);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		setPowerSource(L2Power.Source.USB);
		setHasInternalPower(true);
		setInternalPower(12.0);

		setHasExternalPower(true);
		setExternalPower(0.0);

		setHasRemainingBatteryCapacityCapability(false);

		setPowerScheme(PowerScheme.REGULAR);
	}

	protected Carriage getCarriage() {
		return Carriage.L3;
	}

    @Override
    protected void configureRealtimeDataDetails() {
		super.configureRealtimeDataDetails();
		setHasUSBStreaming(true);
	}

	@Override
	protected void configureSamplingDetails() {
		setLoggingSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
		setSamplingMode(SamplingMode.CONTINUOUS);
		setStartNow(false);
		setThresholdingInformation(new L2ThresholdingInformation(hasConductivityChannel()));
		setTwistActivationInformation(new L2TwistActivationInformation(true));

		setRegimesSamplingSchedule(new RegimesSamplingSchedule(false));
		setSupportedSamplingRates(SubSecondPeriod.getL3NormalRates());
		// This goes through the override, so the fast flags are derived from the 2 Hz period and
		// from whatever the averaging, bursting, tide and wave flags hold at this point.
		setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
		setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(false));

		// The twist activation feature is created enabled above; turn it off here.
		getTwistActivationInformation().setIsEnabled(false);
	}

	@Override
	protected L2OutputFormat[] configureSupportedOutputFormats() {
		List<L2OutputFormat> supportedFormats = L2OutputFormat.getL3CalibratedOutputFormats();
		// Copies the calibrated L3 format list into an array of exactly its size.
		return supportedFormats.toArray(new L2OutputFormat[supportedFormats.size()]);
	}

	/**
	 * Removes at most one speed-of-sound channel and at most one specific-conductivity channel;
	 * addFastFeature calls it when the limit is the 32 Hz period.
	 */
	public void fixChannelsFor32Hz() {
		removeSpeedOfSoundChannel();
		removeSpecificConductivity();
	}

	private void removeSpecificConductivity() {
		L2RuskinChannel[] channels = this.getChannels();
		for (L2RuskinChannel channel : channels) {
			if (channel.isSpecificConductivityChannel()) {
				removeChannel(channel);
				// Stops at the first match, so at most one channel is removed and the loop never
				// continues over the array after a removal.
				break;
			}
		}
	}

	private void removeSpeedOfSoundChannel() {
		L2RuskinChannel[] channels = this.getChannels();
		for (L2RuskinChannel channel : channels) {
			if (channel.isSpeedOfSoundChannel()) {
				removeChannel(channel);
				break;
			}
		}
	}

	@Override
	protected List<String> getDefaultInstrumentSettings() {
		return instrumentSettings;
	}

	/**
	 * Scans the supported internal sources in order and returns the first with a positive
	 * capacity; for example, options with capacities 0 and then 5 yield the second.
	 */
	protected Battery getFirstSupportedBattery() {
		Battery[] supported = getSupportedInternalSourceOptions();
		for (final Battery value : supported) {
			if (value.getCapacity() > 0) {
				return value;
			}
		}
		// Returned when no option has a positive capacity, including when the array is empty.
		return Battery.NONE_AA;
	}

	@Override
	public void setUserPeriodLimit(int userPeriodLimit) {
		super.setUserPeriodLimit(userPeriodLimit);
		// A limit below 1000 counts as fast. For example, 500 turns fast continuous on and copies
		// the averaging, bursting, tide and wave flags into their fast variants, while 1000 or
		// more turns all five off.
		boolean fast = userPeriodLimit < 1000;
		setHasFastContinuous(fast);
		setHasFastAverage(fast && hasAveraging());
		setHasFastBurst(fast && hasBursting());
		setHasFastTide(fast && hasTides());
		setHasFastWave(fast && hasWaves());
	}
}
