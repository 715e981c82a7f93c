package com.jalrivio.ruskin.server.rbrinstrument.logger2;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import java.util.List;
import java.util.Map;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class PhysicalL2 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener
{
	private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

	protected L2Description description;

	protected final InstrumentStreamer streamer = new InstrumentStreamer();

	protected boolean expectResponseFromSetCommands = true;

	// Collects the list of upgrades applied to the logger.
	protected String upgradeMessage = Messages.PhysicalL2_UPGRADE_MESSAGE + "\n\n";

	protected void putLoggerToSleep()
	{
		;
	}

	/**
	 * Only keys present in the id map are applied. Missing keys leave the current description
	 * values unchanged.
	 */
	protected void parseIDCommand(Map<String, String> id)
	{
		if (id.containsKey("model"))
		{
			description.setModel(Model.getModel(id.get("model")));
		}

		if (id.containsKey("serial"))
		{
			description.setSerialID(id.get("serial"));
		}

		if (id.containsKey("version"))
		{
			String firmware = id.get("version");
			description.setFirmwareString(firmware);
		}

		setFirmwareType(id);

		if (id.containsKey("flavour"))
		{
			description.setFlavour(L2Flavour.getTypeFromString(id.get("flavour")));
		}

	}

	protected long previousdatemillis = 0;
	protected int multiple = 1;

	protected Sample parseIncomingData(String reading, boolean isFetching)
	{
		long date = 0;
		final List<Integer> channelIndices = getStreamingChannelIndicesOrder(isFetching);

		// Clean up and splitup the incoming reading
		reading = reading.replaceFirst("Ready: ", "");
		String[] fields = null;

		// Determine how to parse this reading based on output format and whether is streamed/fetched or calibration logging data.
		L2OutputFormat outputFormat = description.getOutputFormat();

		// The format check runs on the reading with the "Ready: " prefix already removed. Readings
		// that do not match yield null rather than a partial sample.
		if (!outputFormat.isOfExpectedStreamedFormat(reading, channelIndices.size()))
		{
			LOG.error("Streamed/Fetched data is not of expected format");
			return null;
		}

		fields = reading.split(" ");
		// Formats are numbered by their position in L2OutputFormat, starting at 1.
		switch (outputFormat.ordinal() + 1)
		{
			case 1:
				// date and time will be separated by a comma and some space: ", ",
				//  so they are split on " " like the other fields
				fields = reading.replace(", ", " ").split(" "); //fields
				date = TimeUtils.parseInstantFromLogger2(fields[0]);
				break;
			case 2:
				// date and time will be separated by a space: " "
				date = TimeUtils.parseInstantFromLogger2Raw((fields[0] + " " + fields[1]));
				break;
			case 8:
			case 10:
				// the first field holds the time in milliseconds
				fields = reading.split(", ");
				date = Long.parseLong(fields[0]);
				// The last streamed date is set twice for these formats. It is set here from the
				// raw millisecond count offset by the minimum logger time, and set again below
				// after the epoch conversion unless the format is CALTEXT06 or CALTEXT08.
				streamer.setLastStreamedSampleDate(TimeUtils.getMinimumLoggerTime() + Long.parseLong(fields[0]));
				// This check compares the raw logger millisecond count, before epoch conversion,
				// with previousdatemillis, which holds epoch-converted times. A streamed sample
				// earlier than that value is dropped completely.
				if (date < previousdatemillis && !isFetching)
				{
					// This would be pretty wierd if this happens
					return null;
				}
				break;
			case 9:
				// skip everything up to the first comma
				fields = reading.substring(reading.indexOf(",") + 1).trim().split(", ");
				date = TimeUtils.parseInstantFromLogger2Raw(fields[0]);
				break;
			default:
				fields = reading.split(", "); //fields
				date = TimeUtils.parseInstantFromLogger2Raw(fields[0]);
				break;
		}

		// Times parsed from the reading are in logger time and are converted to epoch milliseconds
		// here, before the ordering check and before building the Sample.
		date = loggerToEpoch(date);

		if (!isFetching && !outputFormat.equals(L2OutputFormat.CALTEXT06) && !outputFormat.equals(L2OutputFormat.CALTEXT08))
		{
			// Only streamed, non-calibration samples are checked against the last accepted time.
			// Fetched data keeps its own timestamps.
			if (date <= previousdatemillis)
			{
				// A sample at or before the previous one is moved forward by a multiple of the sampling period.
				date = date + (long) SubSecondPeriod.getRate(description.getLoggingSamplingPeriod()).computeMillis(multiple);
				// multiple counts repeated samples since the last advance. Each one is pushed one
				// period further, so three samples that all land on the same time are placed at
				// +1, +2 and +3 periods. The count resets to 1 once a later time arrives.
				multiple++;
			}
			else
			{
				// Only a time strictly after the previous one becomes the new reference. Shifted
				// times never advance it.
				previousdatemillis = date;
				multiple = 1;
			}
		}

		if (!(outputFormat.equals(L2OutputFormat.CALTEXT06) || outputFormat.equals(L2OutputFormat.CALTEXT08)))
				streamer.setLastStreamedSampleDate(date);
		
		// Create a new sample and fill in the values read in the reading
		Sample sample = new Sample(date);

		// i starts at 1 because fields[0] holds the date for most formats. Format 2 uses i + 1,
		// because its date and time take two fields.
		for (int i = 1; i <= channelIndices.size(); i++)
		{
			final int channelIndex = channelIndices.get(i - 1);

			try
			{

				// In format 5, each field may carry trailing text after a space. Only the first
				// token is parsed as the value.
				switch (description.getOutputFormat().ordinal() + 1)
				{
					case 2:
						// skip the date
						sample.setReading(channelIndex, Double.parseDouble(fields[i + 1]));
						break;
					case 1:
					case 3:
						sample.setReading(channelIndex, Double.parseDouble(fields[i]));
						break;
					case 5:
						String[] parts = fields[i].split(" ");
						sample.setReading(channelIndex, Double.parseDouble(parts[0]));
						break;


					default:
						sample.setReading(channelIndex, Double.parseDouble(fields[i].trim()));
				}

			} catch (NumberFormatException nfe)
			{
				// Readings sometimes have invalid entries and that is ok

				// add the error code to the sample
				if (fields[i].contains("#"))
				{
					// not calibrated
					sample.setError(channelIndex, L2Error.CHANNEL_NOT_CALIBRATED);
				} else if (fields[i].contains("Error"))
				{
					// logger error code
					sample.setError(channelIndex, L2Error
							.getForInt(Integer.parseInt(fields[i].split(" ")[0].split("-")[1])));

				} else if (fields[i].contains("inf"))
				{
					// under/overranged
					sample.setError(channelIndex, L2Error.RUSKIN_OUT_OF_RANGE);
				} else if (fields[i].contains("nan"))
				{
					// nan
					sample.setError(channelIndex, L2Error.DATA_NAN);

				} else
				{
					// unknown error
					sample.setError(channelIndex, L2Error.RUSKIN_UNKNOWN);

					LOG.error("Could not parse position: " + i + " ***" + reading.trim() + "***");
				}

			}

		}

		// The sample is still built and the ordering state updated while streamed data is ignored,
		// so timestamps stay consistent when streaming resumes.
		return streamer.isIgnoreStreamedData() ? null : sample;

	}

	protected void parseSettings(Map<String, String> settings)
	{
		for (Map.Entry<String, String> previousSetting : settings.entrySet())
		{
			try
			{
				description.getParameters().addInstrumentSetting(previousSetting.getKey(), previousSetting.getValue());
			} catch (NumberFormatException nfe)
			{
				LOG.error(nfe.getMessage());
			}
		}
	}

	@Override
	public void pauseFsm()
	{
		getServer().pauseFsm();
	}

	/**
	 * Permissions are written from a copy of the description. Flags set directly on description
	 * make later conditions in this method see the new capability, so averaging is enabled before
	 * the bursting and thresholding checks run.
	 */
	protected void performUpgrades() throws InstrCommException
	{
		// Upgrades are only performed while the logger is not enabled.
		if (getInstrumentState().isEnabled())
		{
			return;
		}

		// Each applied upgrade is appended to upgradeMessage.

		boolean upgraded = false;
		L2Description newFactoryDescription = description.copy();

		// If the instrument is capable of USB streaming but does not have it yet, enable serial and USB streaming.
		if (!description.hasUSBStreaming() && description.isCapableUSBStreaming())
		{
			newFactoryDescription.allowSerialStreaming(true);
			newFactoryDescription.allowUSBStreaming(true);

			if (setExternalDetails(newFactoryDescription))
				readExternalDataDetails();
		}

		// Loggers with waves or tides are never upgraded to averaging here, and the same rule
		// applies to bursting and thresholding below.
		if (description.isCapableAveraging() && !description.hasAveraging() && !(description.hasWaves() || description.hasTides()))
		{

			newFactoryDescription.allowAveraging(true);
			description.setHasAveraging(true);

			// Firmware type L2 at or below 10.22 uses the averaging command family. Other firmware
			// uses the average family. The comparison is whether 10.22 is not older than the
			// logger version.
			if (!FirmwareVersion.of("10.22").isOlderThan(description.getFirmwareVersion()) && description.getFirmwareType()
					.equals(FirmwareType.L2))
			{
				setAveragingPermission(newFactoryDescription);
				readAveragingDetails();
			}
			else
			{
				setAveragePermission(newFactoryDescription);
				readAverageDetails();
			}

			readSamplingDetails();
			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_AVERAGING + "\n";
			upgraded = true;
		}
		if (description.isCapableBursting() && description.hasFastContinuous() && 
				!description.hasBursting() && !(description.hasWaves() || description.hasTides()))
		{
			newFactoryDescription.allowBursting(true);
			newFactoryDescription.allowFastBurst(true);
			description.setHasBursting(true);
			description.setHasFastBurst(true);

			if (!FirmwareVersion.of("10.22").isOlderThan(getFirmwareVersion()) && description.getFirmwareType()
					.equals(FirmwareType.L2))
			{
				setBurstingPermission(newFactoryDescription);
				readBurstingDetails();
			}
			else
			{
				setBurstPermission(newFactoryDescription);
				readBurstDetails();
			}

			readSamplingDetails();
			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_BURSTING + "\n";
			upgraded = true;
		}

		// Thresholding is only offered once averaging is present, which may be the averaging just
		// enabled above, and only when fast continuous sampling is available.
		if (description.isCapableThresholding() && !description.isThresholdingAllowed() && !(description.hasWaves() ||
				description.hasTides()) && description.hasAveraging() && description.hasFastContinuous())
		{
			newFactoryDescription.allowThresholding(true);
			setThresholdingPermission(newFactoryDescription);
			readThresholdingDetails();

			upgradeMessage = upgradeMessage + "* " + Messages.PhysicalL2_UPGRADE_THRESHOLDING + "\n";
			upgraded = true;
		}
		// lockOn is called whether or not anything was upgraded. The dialog and the factory
		// description update happen only after at least one upgrade.
		lockOn();
		if (!upgraded)
		{
			return;
		}
		showUpgradedDialog();
		updateSFDescription();
	}

	/**
	 * The command handler is locked so that no other command can interleave between sending the
	 * permit and reading its reply. The permit succeeds only when the reply echoes the command,
	 * ignoring case.
	 */
	protected boolean permit(String command) throws InstrCommException
	{
		synchronized (getCommandHandler())
		{
			String response = getCommandHandler().permitCommand(command, expectResponseFromSetCommands);
			return response.equalsIgnoreCase(command);
		}
	}

	protected void purgeReceiver()
	{
		synchronized (getCommandHandler())
		{
			getCommandHandler().purgeRX();
		}
	}

	/**
	 * When the logger rejects the altitude query, the altitude is reset to 0.0 and marked absent
	 * instead of failing.
	 */
	protected void readAltitudeDetails() throws InstrCommException
	{
		try
		{
			String response = readValueFromLogger("altitude");
			description.setInstrumentAltitude(Double.parseDouble(response));
			description.setHasInstrumentAltitude(true);
		} catch (InstrCommCommandException e)
		{
			description.setHasInstrumentAltitude(false);
			description.setInstrumentAltitude(0.0);
		}
	}

	protected void readAverageDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission("average", "(.*)\r\n");

			description.setCapableAveraging(true);
			description.allowAveraging(permission);
			description.setHasAveraging(permission);
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: averaging and fast averaging are both marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableAveraging(true);
				description.setCapableFastAverage(true);
				return;
			}

			// Any other exception code: fall back to reading the averaging details
			if (description.getSamplingMode() == null)
			{
				description.setSamplingMode(SamplingMode.CONTINUOUS);
			}
			readAveragingDetails();
			description.setHasFastAverage(description.hasFastContinuous());
			return;
		}

		// The average permission was read, so read the fast average details too
		readFastAverageDetails();
	}

	public void readAveragingDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger("average", "(.*)\r\n");

			description.setCapableAveraging(true);

			if (map.containsKey("state"))
			{
				if (com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state")))
				{
					description.setSamplingMode(SamplingMode.AVERAGE);
				}
				description.allowAveraging(true);
				description.setHasAveraging(true);
			}
			else
			{
				description.allowAveraging(false);
				description.setHasAveraging(false);
			}

			if (map.containsKey("interval"))
			{
				int avgPeriod = Integer.parseInt(map.get("interval"));

				// If it is a Negative number
				if (avgPeriod < 0)
				{
					if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
					{
						description.setLoggingSamplingPeriod(1000);
					}
					else
					{
						description.setBurstingInterval(1000);
					}
					LOG.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
					description.setBurstingCount(2);
				}
				else

					// if is less than 1000
					if (avgPeriod < 1000)
					{
						boolean found = false;

						if (description.hasFastContinuous())
						{
							for (SubSecondPeriod ssperiod : SubSecondPeriod.values())
							{
								if (ssperiod.getPeriod() == avgPeriod)
								{
									found = true;
									if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
									{
										description.setLoggingSamplingPeriod(avgPeriod);
									}
									else
									{
										description.setBurstingInterval(avgPeriod);
									}
									break;
								}
							}

						}

						if (!found)
						{
							LOG.info("Averaging interval seems bogus so we are setting it to 1000ms and count to 2");
							if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
							{
								description.setLoggingSamplingPeriod(1000);
							}
							else
							{
								description.setBurstingInterval(1000);
							}
							description.setBurstingCount(2);
						}

					}
					else
					{
						if (description.getSamplingMode().equals(SamplingMode.AVERAGE))
						{
							description.setLoggingSamplingPeriod(avgPeriod);
						}
						else
						{
							description.setBurstingInterval(avgPeriod);
						}
					}
			}

			// The count is applied only in AVERAGE or TIDE mode. In other modes it would overwrite
			// the burst count.
			if (map.containsKey("count") && (description.getSamplingMode().equals(SamplingMode.AVERAGE) || description
					.getSamplingMode().equals(SamplingMode.TIDE)))
			{
				description.setBurstingCount(Integer.parseInt(map.get("count")));
			}
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: averaging is still marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableAveraging(true);
			}
		}
	}

	/**
	 * A successful baudrate read means the logger has an RS232 serial port without selectable
	 * serial modes.
	 */
	private void readBaudRate() throws InstrCommException
	{
		// Attempt to read the baudrate.
		description.setSerialConnectionSpeed(Integer.parseInt(readValueFromLogger("baudrate")));

		description.setHasSerial(true);
		description.setHasSerialMode(false);
		description.setSerialMode(L2SerialMode.RS232);
	}

	protected void readBurstDetails() throws InstrCommException
	{
		try
		{
			boolean permission = readPermission("burst", "(.*)\r\n");

			description.allowBursting(permission);
			description.setCapableBursting(true);
			description.setHasBursting(permission);
		} catch (InstrCommCommandException e)
		{
			// Exception code 9: bursting and fast bursting are both marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableBursting(true);
				description.setCapableFastBurst(true);
				return;
			}

			// Any other exception code: fall back to reading the bursting details
			readBurstingDetails();
			return;
		}

		// The burst permission was read, so read the fast burst details too
		readFastBurstDetails();
	}

	public void readBurstingDetails() throws InstrCommException
	{
		try
		{
			Map<String, String> map = readMapFromLogger("bursting", "(.*)\r\n");

			description.setCapableBursting(true);

			if (map.containsKey("state"))
			{
				if (com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(map.get("state")))
				{
					description.setSamplingMode(SamplingMode.BURST);
				}
				description.allowBursting(true);
				description.setHasBursting(true);
			}

			// The count is read before the interval, so a bogus interval below resets the count to
			// 2 and that value wins.
			if (map.containsKey("count") && (description.getSamplingMode().equals(SamplingMode.BURST) || description
					.getSamplingMode().equals(SamplingMode.WAVE)))
			{
				description.setBurstingCount(Integer.parseInt(map.get("count")));
			}

			if (map.containsKey("interval"))
			{
				boolean found;
				int bstPeriod = Integer.parseInt(map.get("interval"));

				// If it is a Negative number
				if (bstPeriod < 0)
				{
					bstPeriod = 1000;
					LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
					description.setBurstingCount(2);
				}
				else
					// if is less than 1000
					if (bstPeriod < 1000)
					{
						found = false;

						if (description.hasFastContinuous())
						{
							for (SubSecondPeriod ssperiod : SubSecondPeriod.values())
							{
								if (ssperiod.getPeriod() == bstPeriod)
								{
									found = true;
									break;
								}
							}

						}

						if (!found)
						{
							LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
							bstPeriod = 1000;
							description.setBurstingCount(2);
						}

					}

				// In BURST mode the interval becomes the logging period. Otherwise it is stored as
				// the bursting interval.
				if (description.getSamplingMode().equals(SamplingMode.BURST))
				{
					description.setLoggingSamplingPeriod(bstPeriod);
				}
				else
					description.setBurstingInterval(bstPeriod);
			}

		} catch (InstrCommCommandException e)
		{
			// Exception code 9: bursting is still marked as capable
			if (e.getExceptionCode() == 9)
			{
				description.setCapableBursting(true);
			}
		}
	}

	protected IL2Calibration readCalibration(int chan) throws InstrCommException
	{
		final Map<String, String> map = readCalibrationMap(chan);
		return new L2GenericCalibration(
				TimeUtils.parseInstantFromLogger2(map.get("datetime"), 0.0),
				readCoefficientsFromMap("c", map),
				readCoefficientsFromMap("x", map),
				readCorrectionChannelIndices("n",map),"",chan);
	}

	protected Map<String, String> readCalibrationMap(int chan) throws InstrCommException
	{
		return readMapFromLogger("calibration", chan, "(.*)\r\n",false,true);
	}

	protected void readCalibrationInformation() throws InstrCommException
	{
		description.setIsCalibrated(true);
		L2RuskinChannel channels[] = description.getChannels();

		try
		{
			// Query each channel for calibrations and if it exists (at least 1 calibration is found), override current default calibration
			for (int channdx = 0; channdx < channels.length; channdx++)
			{
				try
				{
					IL2Calibration cal = readCalibrationInformation(channdx + 1); // NOTE +1!
					if (cal != null)
					{
						channels[channdx].setCalibration(cal);
					}
				} catch (final InstrCommException e)
				{
					LOG.error(e.getMessage(),e);
				}
			}

		} catch (Exception e)
		{
			LOG.error(e.getMessage(),e);
		}
	}

	protected AbstractFEModule getModuleForChannel(int i)
	{
		for (AbstractFEModule m : description.getConfiguredModules())
			if (m.getAddress() == i)
				return m;
		return null;
	}

	protected IL2Calibration readCalibrationInformation(int index) throws InstrCommException
	{
		L2RuskinChannel channel = description.getChannels()[index - 1];

		Map<String, String> map = readMapFromLogger("calibration", index, "(.*)\r\n",false,true);	
		return updateCalibrationInformation(map, channel, index);
	}

	protected IL2Calibration updateCalibrationInformation(Map<String, String> map, L2RuskinChannel channel, int index)
	{
		IL2Calibration calibration = null;
		long date = TimeUtils.DEFAULT_CALIBRATION_TIME_UTC;
		if (map.containsKey("datetime"))
		{
			date = TimeUtils.parseInstantFromLogger2(map.get("datetime"), 0.0);
		}
		double[] c = readCoefficientsFromMap("c", map);
		double[] x = readCoefficientsFromMap("x", map);

		int[] n = readCorrectionChannelIndices("n", map);

		// With no coefficients and no correction channels, the module's default calibration is used
		if ((!DoubleStream.of(c).anyMatch(v -> v != 0)) && 
			(!DoubleStream.of(x).anyMatch(v -> v != 0)) && 
		    (!IntStream.of(n).anyMatch(v -> v > 0)))
		{
			AbstractFEModule m = getModuleForChannel(channel.getAddress());
			if (m == null)
				return channel.getDefaultCalibration();
			else
			{
				channel.updateDefaultCalibration(m.getTypeString(), m.getHardwareVersion());
				return channel.getCalibration();
			}
		}

		calibration = new L2GenericCalibration(date, c, x, n, channel.getCalibrationEquation(), index);

		if (calibration.isCorrectionRequired())
		{
			// Both index and the entries of n are 1-based positions into the configured modules
			// array. This relies on that array lining up with channel numbering.
			final AbstractFEModule module = description.getConfiguredModules()[index - 1];
			for (int j = 0; j < n.length; j++)
			{
				if (calibration.getCorrectionChannelIndices()[j] > 0)
				{
					final int channelIndex = n[j] - 1;
					module.getChannel().setCorrectionChannelAddress(j,
							description.getConfiguredModules()[channelIndex].getAddress());
				}
			}
		}
		calibration.setIsCalibrated(true);

		if (calibration.supportsKFactor())
		{
			try
			{
				// K factors are looked up by the part number text before the first "rev". A
				// database failure is logged and the calibration is returned without them.
				String[] partNumberString = description.getPartNumber().split("rev");
				calibration.setKFactors(DatabaseManager.getSingleton().getAvailableKFactorList(partNumberString[0]));

			} catch (DatabaseException e)
			{
				LOG.error(e.getMessage(),e);
			}
		}

		return calibration;
	}

	protected boolean supportsChannelStatus()
	{
		// Channel status is supported only on L2 firmware newer than 11.53.
		if (description.getFirmwareType().equals(FirmwareType.L2)
				&& FirmwareVersion.of("11.53").isOlderThan(getFirmwareVersion()))
		{
			return true;
		}
		return false;
	}
}
