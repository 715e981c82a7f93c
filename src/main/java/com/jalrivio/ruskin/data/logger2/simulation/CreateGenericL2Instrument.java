/*
 * Builds a simulated Logger2 instrument description by filling every inherited setting with a
 * default value in one no-argument constructor. Some defaults are derived from values set earlier,
 * so the order of setters matters: the firmware string and the list of supported output formats
 * both read the firmware type, and the new data format copies the current data format. The final
 * block filters the output-format enum according to that firmware type.
 */
package com.jalrivio.ruskin.data.logger2.simulation;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;

public class CreateGenericL2Instrument extends L2Description implements Cloneable {


	public CreateGenericL2Instrument() {
		super();
		// The parameters object takes the local UTC offset at construction time, so two instances
		// built in different time zones will differ here.
		final L2Parameters default_parameters = new L2Parameters();
		default_parameters.setOffsetFromUTC(
				TimeUtils.getOffsetFromUTC(false)
				);
		this.setParameters(default_parameters);
		this.setModel(Model.DEFAULT);
		this.setSerialID("999999");
		this.setPCBVersion("G");

		// The firmware type must be set before the next statement, which reads it back to build
		// the version string from its maximum supported version.
		this.setFirmwareType(FirmwareType.L2_REVG);
		this.setFirmwareString(
				L2FirmwareType.getVersionString(
						this.getFirmwareType().getMaximumSupportedVersionAsDouble()
						)
				);

		this.setLink(Link.SERIAL.toString());
		this.setIsSimulated(true);
		this.setisConnectedViaNetwork(false);

		// An empty array rather than null, so code iterating the channels sees zero entries.
		this.setChannels(new L2RuskinChannel[0]);

		this.setLatency(0);
		this.setReadingTime(0);
		this.setSerialConnectionSpeed(115200);
		this.setPowerSource(L2Power.Source.INT);
		this.setInternalPower((double)12f);
		this.setExternalPower((double)0f);

		// Default to 128Mb of memory
		this.setMemoryCapacity((int)Math.pow(2, 27));
		this.setMemoryHeaderLength(1024);

		// The window starts at construction time and ends one hour later; the end reads the clock
		// again, so it is at least ONE_HOUR after the start.
		this.setDeploymentStartTime(System.currentTimeMillis());
		this.setDeploymentEndTime(System.currentTimeMillis() + TimeUtils.ONE_HOUR);
		this.setLoggingSamplingPeriod(1000L);
		this.setSamplingMode(SamplingMode.CONTINUOUS);
		this.setHasRS232Streaming(true);
		this.setHasUSBStreaming(false);
		this.setIsRS232StreamingEnabled(false);
		this.setIsUSBStreamingEnabled(false);
		this.setOutputFormat(L2OutputFormat.CALTEXT01);

		this.setIsCalibrated(true);
		this.setSVNVersion(0);
		this.setHasAveraging(true);
		this.setHasBursting(false);
		this.setHasTides(false);
		this.setHasWaves(false);
		this.setHasFastContinuous(false);
		this.setHasFastAverage(false);
		this.setHasFastBurst(false);
		this.setHasFastTide(false);
		this.setHasFastWave(false);
		this.setHasInstrumentAltitude(false);
		this.setStartNow(false);

		this.setIsFirmwareUpdateAllowed(false);
		this.setHasSerial(true);
		this.setHasRemainingBatteryCapacityCapability(false);
		this.setRemainingBatteryCapacity(112320000L);
		this.setThresholdingInformation(new L2ThresholdingInformation(false));
		this.setTwistActivationInformation(new L2TwistActivationInformation(true));
		this.setCapableRegimes(false);
		this.setHasDataFormat(true);
		this.setSupportedDataFormats(new L2DataFormat[] { L2DataFormat.RAWBIN00, L2DataFormat.CALBIN00 });

		// Default to RAWBIN00
		this.setDataFormat(L2DataFormat.RAWBIN00);
		// Initially have no new data format
		this.setHasNewDataFormat(false);
		// Copies the current data format, so this must follow setDataFormat; with no new format
		// pending, both stay RAWBIN00.
		this.setNewDataFormat(this.getDataFormat());
		this.setSupportedSamplingRates(SubSecondPeriod.getFast6Rates());
		this.setUserPeriodLimit(
				SubSecondPeriod.ONE_HZ.getPeriod()
				);
		this.setHasSerialMode(true);
		this.setSerialMode(L2SerialMode.RS232);
		this.setIsRuskinUpdateRequired(false);
		this.setSerialAux1(new StreamSerialAuxilarySettings(false));
		this.setFlavour(L2Flavour.NONE);
		this.setPowerScheme(PowerScheme.REGULAR);
		{
			// Collects the supported output formats by walking every enum constant in declaration
			// order and skipping those the firmware type cannot use.
			final java.util.List<L2OutputFormat> found_output_formats =
					new java.util.ArrayList<L2OutputFormat>();
			loop_values:
				for (final L2OutputFormat format : L2OutputFormat.values()) {
					// BETA is dropped whatever the firmware type.
					if (format.equals(L2OutputFormat.BETA)) {
						continue loop_values;
					}
					// The firmware type was fixed to L2_REVG above, so only the first case runs
					// here unless that default changes.
					switch (this.getFirmwareType()) {
					case L2_REVG:
						// For L2_REVG the raw text formats are removed, leaving every other
						// non-BETA constant, including CALTEXT03 and CALTEXT04.
						if (
								   format.equals(L2OutputFormat.RAWTEXT01)
								|| format.equals(L2OutputFormat.RAWTEXT02)
								) {
							continue loop_values;
						}
						break;

					default:
						// Any other firmware type keeps the raw text formats but loses CALTEXT03
						// and CALTEXT04.
						if (
								   format.equals(L2OutputFormat.CALTEXT03)
								|| format.equals(L2OutputFormat.CALTEXT04)
								) {
							continue loop_values;
						}
						break;
					}
					found_output_formats.add(format);
				}
				final L2OutputFormat[] array_output_formats =
						new L2OutputFormat[found_output_formats.size()];
				// The copy keeps the list's order, which is the enum's declaration order minus the
				// skipped constants.
				for (int i=0; i<array_output_formats.length; ++i) {
					array_output_formats[i] = found_output_formats.get(i);
				}
				this.setSupportedOutputFormats(
						array_output_formats
						);
		}
		this.setHasOutputFormat(true);
	}


}
