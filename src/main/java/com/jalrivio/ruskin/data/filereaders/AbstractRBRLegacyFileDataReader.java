/*
 * Parses the plain-text header of legacy RBR logger files into the `dataset` inherited from the
 * base reader. The first line must start with "RBR" and gives the model, firmware, serial and
 * version. Each later line is matched by its leading tokens and fills one dataset field, except
 * that a "number of channels" line creates placeholder channels and each "calibration" block reads
 * several further lines to set the type, key and calibration of the next channel in order. A blank
 * line leads to either a byte-count line, a label line that renames the channels, or, for DAT
 * readers, the first data line. Parsed channels are added to the dataset only once the loop ends;
 * timestamp events go to the inherited `auxEvents` list.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelMap;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.dataset.RuskinChannel;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the line source through the base constructors and call readHeader, which
 * consumes lines through the inherited readLine until the header is judged complete.
 */
public abstract class AbstractRBRLegacyFileDataReader extends AbstractRBRFileDataReader {
	private static final Logger LOG = Logger.getLogger(AbstractRBRLegacyFileDataReader.class);

	/**
	 * Counts calibration sections seen so far. It is incremented before use, so the first section
	 * maps to channel index 0 and key number 1. readHeader does not reset it, so a second call on
	 * the same instance keeps counting.
	 */
	protected int parsedCalibrationIndex = 0;

	public AbstractRBRLegacyFileDataReader(File file) throws FileNotFoundException {
		super(file);
	}

	/**
	 * Stream input is decoded as UTF-8 before reaching the base reader.
	 */
	public AbstractRBRLegacyFileDataReader(InputStream inputStream) {
		super(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	}

	/**
	 * Joins tokens from start to the end with single spaces, e.g. ["COMMENT:", "deep", "cast"]
	 * with start 1 gives "deep cast". It returns an empty string when start is past the last
	 * index, and only the last token when start is the last index.
	 */
	private final String catTokens(String tokens[], int start) {
		StringBuilder sb = new StringBuilder();

		if (start > tokens.length - 1) {
			// Nothing to concatenate
			return sb.toString();
		}

		for (int t = start; t < tokens.length - 1; t++) {
			sb.append(tokens[t]).append(" ");
		}

		sb.append(tokens[tokens.length - 1]);

		return sb.toString();
	}


	/**
	 * Read a legacy header
	 *
	 * @throws RBRFileException
	 */
	protected final void readHeader(Boolean parseTimestampTokens) throws RBRFileException {
		// Only a "number of bytes in" line overwrites this value. The byte-count branches
		// recompute it only when it is 0, which happens only if the file itself states 0.
		dataset.setNBytesInMemoryHeader(15); // Default; replaced if the header states the number of bytes

		String line;
		try {
			line = readLine();
			if (line == null) { throw new IOException("Expected data in file."); }
		} catch (IOException e) {
			throw new RBRFileException("Unable to read from file: " + e.getMessage());
		}

		// Splitting on runs of spaces gives: token 1 the model, token 2 the firmware, token 3 the
		// numeric serial, and tokens 4 onward the version text.
		String[] tokens = line.split(" +");

		if ((tokens.length != 0) && tokens[0].equals("RBR")) {
			final FirmwareVersion firmwareVersion = FirmwareVersion.of(tokens[2]);
			// Legacy files should always be >= 1.0
			if(firmwareVersion.isOlderThan(FirmwareVersion.of("1.000"))) {
				throw new RBRFileException("Firmware version must be >= 1.0");
			}

			dataset.setLoggerModel(tokens[1]);
			dataset.setLoggerFirmware(firmwareVersion);
			// A non-numeric serial raises an unchecked NumberFormatException, which is not wrapped
			// in RBRFileException.
			dataset.setLoggerSerial(Integer.valueOf(tokens[3]));

			// The remaining tokens form the version string
			StringBuilder sb = new StringBuilder();

			// With exactly four tokens this loop is skipped and the serial token itself becomes
			// the version string.
			for (int t = 4; t < tokens.length - 1; t++) {
				sb.append(tokens[t]).append(" ");
			}
			sb.append(tokens[tokens.length - 1]);

			dataset.setVersion( sb.toString() );
		} else {
			throw new RBRFileException("Files must begin with RBR to be considered valid");
		}

		// Stays null until a "number of channels" line is seen. The label and calibration handling
		// below index into it.
		List<RuskinChannel> parsedChannels = null;
		ChannelMap cmap = ChannelMap.getInstance(); // FIXME: in callibration, should use ChannelKeyEnum rather than hardcoded strings

		boolean endHeader = false;
		// Starts at 1 to account for the first line, which was already read.
		int i = 1;

		while (!endHeader && (i < 150000)) { // Upper bound on header lines so parsing always stops
			try {
				line = readLine();
			} catch (IOException e) {
				throw new RBRFileException("Could not read file: header terminated unexpectedly: " + e.getMessage());
			}
			i++;

			if (line == null) {
				LOG.error("Found null line");
			}

			// On a blank line these tokens are replaced by those of the following line. That
			// following line then also passes through the keyword chain below.
			tokens = line.split(" +");

			if (line.length() == 0) {
				// An empty line usually ends the header. The next line may hold:
				// 1. Data itself
				// 2. Number of bytes of data
				// 3. Channel labels
				String line1;
				try {
					line1 = readLine();
					if (line1 == null) {
						throw new IOException("Failed to read file");
					}
					tokens = line1.trim().split(" +");
				} catch (IOException e) {
					throw new RBRFileException("Could not read file: failed in header. Exception: " + e.getMessage());
				}

				// The last token containing a decimal point marks an already-processed data row.
				// Column j+offset feeds engineering channel j at the logging start time, where the
				// offset is set by the "%9.4f" format line. For example, with offset 1, channel 0
				// takes tokens[1]. The break skips the keyword chain for this row.
				if (this instanceof DatFileDataReader && tokens[tokens.length - 1].contains(".")) {
					// Processed data file: this line is already the first data line
					for (int j = 0; j < dataset.getMeasuredChannelCount(); j++) {
						float value = Float.valueOf(tokens[j + dataset.getOffset()]);
						((MeasuredChannel) dataset.getEngineeringChannel(j)).add(dataset.getLoggingStart(), value);
					}
					endHeader = true;
					break;
				}

				// Matching requires tokens[4] to equal "data" exactly, ignoring case. A token
				// carrying a trailing colon does not match and falls to the label branch.
				if (tokens[0].equalsIgnoreCase("number") && tokens[1].equalsIgnoreCase("of") && tokens[2].equalsIgnoreCase("bytes") && tokens[4].equalsIgnoreCase("data")) {
					// When there are no labels, we expect to find this line
					// each time
					int bytes = Integer.parseInt(tokens[tokens.length - 1]);
					LOG.info("num of bytes of data: " + bytes);

					// Assumes three bytes per sample. For example, 1000 data bytes and 300 samples
					// give 1000 - 900 = 100 header bytes.
					if (dataset.getNBytesInMemoryHeader() == 0) {
						// Make an assumption and set header
						dataset.setNBytesInMemoryHeader(bytes - (dataset.getNSamples() * 3));

						LOG.info("Fixed number of bytes in header: " + (bytes - (dataset.getNSamples() * 3)));
					}

					// Consumes one more line before the loop ends. Its text is only used by the
					// final "Last line" log message.
					try {
						line = readLine();
					} catch (IOException e) {
						throw new RBRFileException("Could not read file: header terminated unexpectedly.  Exception: " + e.getMessage());
					}

					endHeader = true;
				} else {
					LOG.debug("Parsing the labels");

					// Labels are matched to channels by position. Extra labels beyond the channel
					// count are ignored.
					if (tokens.length < parsedChannels.size()) {
						LOG.error("Not enough labels according to the number of channels: " + parsedChannels.size());
						throw new RBRFileException("Could not read file: insufficient number of channel labels");
					}

					// Set the sensor types from the labels
					for (int j = 0; j < parsedChannels.size(); j++) {
						// "Salinity" is shortened to "Salin" before the channel-map lookup below.
						if (tokens[j].equals("Salinity")) {
							tokens[j] = "Salin";
						}

						// Cond labels keep the type chosen from the calibration units (uS/cm or
						// mS/cm), since the label alone does not distinguish the two.
						if (tokens[j].equalsIgnoreCase("Cond")) {
							// Conductivity is all set. Type was determined via
							// units
							LOG.info("Conductivity channel previously determined via units in calibration section");
						} else {
							LOG.info("Channel was: " + parsedChannels.get(j).getType().getCalibrationName());

							// For example, a label "Temp-a" becomes type "Temp" with AUTO ranging.
							// A label without the suffix is used as is.
							if (tokens[j].substring(tokens[j].length() - 2).equals("-a")) { // A "-a" suffix marks an autoranged channel

								String token = tokens[j].substring(0, tokens[j].length() - 2);

								if (token.equals("FlP")) {
									token = "FlPe"; // Correct the legacy "FlP" label
								}

								parsedChannels.get(j).setType(token);

								parsedChannels.get(j).getType().setRanging(ChannelType.Ranging.AUTO);

								// Keys take the form "position: calibration name", so the third
								// label yields a key starting with "3: ".
								parsedChannels.get(j).setKey(Integer.toString(j + 1) + ": " + cmap.get(token).getCalibrationName());

								LOG.info("Final setting of channel type: " + parsedChannels.get(j).getType().getCalibrationName());
								LOG.info("Because of this token: " + token);
							} else {
								String token = tokens[j];

								if (token.equals("FlP")) {
									token = "FlPe"; // Correct the legacy "FlP" label
								}

								parsedChannels.get(j).setType(token);

								parsedChannels.get(j).setKey(Integer.toString(j + 1) + ": " + cmap.get(token).getCalibrationName());

								LOG.info("Final setting of channel type: " + parsedChannels.get(j).getType().getCalibrationName());
								LOG.info("Because of this token: " + token);
							}
						}
					}

					// DAT readers stop after the labels. Other readers keep reading until a
					// byte-count line or the line limit.
					if (this instanceof DatFileDataReader) {
						endHeader = true;
					}
				}
			}

			// Date and time arrive as two separate tokens and are rejoined with one space before
			// parsing.
			if (tokens[0].equalsIgnoreCase("host") && tokens[1].equalsIgnoreCase("time")) {
				String datetime = tokens[2] + " " + tokens[3];
				dataset.setHostTime(TimeUtils.parseInstantFromLegacyFile(datetime));
			} else if (tokens[0].equalsIgnoreCase("Logger") && tokens[1].equalsIgnoreCase("time")) {
				String datetime = tokens[2] + " " + tokens[3];
				dataset.setLoggerTime(TimeUtils.parseInstantFromLegacyFile(datetime));
			} else if (tokens[0].equalsIgnoreCase("Logging") && tokens[1].equalsIgnoreCase("start")) {
				String datetime = tokens[2] + " " + tokens[3];
				dataset.setLoggingStart(TimeUtils.parseInstantFromLegacyFile(datetime));
			} else if (tokens[0].equalsIgnoreCase("Logging") && tokens[1].equalsIgnoreCase("end")) {
				String datetime = tokens[2] + " " + tokens[3];
				dataset.setLoggingEnd(TimeUtils.parseInstantFromLegacyFile(datetime));
			} else if (tokens[0].equalsIgnoreCase("Sample")) {
				// A rate in Hz becomes a period in milliseconds by integer division: "4Hz" gives
				// 250 and "3Hz" gives 333. Any other value is parsed as a duration and marks the
				// data as non-profiling.
				if (tokens[2].contains("Hz")) {
					// Sample rate given in Hz: profiling mode
					LOG.info("profiling detected, sampling rate set to: " + 1000L / Integer.parseInt(tokens[2].split("Hz")[0]));
					dataset.setSamplePeriod(1000 / (Integer.parseInt(tokens[2].split("Hz")[0])));
					dataset.setProfiling(true);
				} else {
					dataset.setSamplePeriod(TimeUtils.parseDuration(tokens[2]));
					dataset.setProfiling(false);
				}
			} else if (tokens[0].equalsIgnoreCase("number") && tokens[1].equalsIgnoreCase("of") && tokens[2].equalsIgnoreCase("channels")) {
				// Fixed positions are read: the channel count comes from token 4 and the sample
				// count from token 9, each cut at the first comma. Tokens 11 onward form the mode
				// text.
				int n = Integer.parseInt(tokens[4].split(",")[0]);
				parsedChannels = new ArrayList<RuskinChannel>(n);

				for (int l = 0; l < n; l++) {
					// These placeholders are replaced in type, key and calibration later, by
					// calibration sections in order and then by labels.
					parsedChannels.add(new MeasuredChannel());
				}

				int n0 = dataset.getNSamples();
				int n1 = Integer.parseInt(tokens[9].split(",")[0]);
				LOG.trace(String.format(
						"Changing number of samples from %d to %d.",
						n0, n1));

				dataset.setNSamples(n1);

				StringBuilder mode = new StringBuilder();

				for (int k = 11; k < tokens.length; k++) {
					mode.append(tokens[k]).append(" ");
				}

				dataset.setMode(mode.toString().trim());
			} else if (tokens[0].contains("%9.4f")) {
				if (tokens[0].startsWith("N")) {
					// Accelerometry file
					dataset.setOffset(0);
				} else if (tokens[0].startsWith("A")) {
					// AvgProfile file
					dataset.setOffset(1);
				} else if (tokens[0].startsWith("E")) {
					// ErrProfile file
					dataset.setOffset(2);
				} else {
					throw new RBRFileException("Error: unrecognized file format...");
				}
			} else if (tokens[0].equalsIgnoreCase("calibration")) {
				// Calibration section
				parsedCalibrationIndex++;

				// A section reads c0 from this line's third token and c1 and c2 from the next two
				// lines. A fourth line with only two tokens signals the eight-coefficient layout:
				// c3 to c6 come from it and the next three lines, and a further line gives c7 and
				// the unit. Otherwise the fourth line gives c3 and the unit.
				double c0 = 0, c1 = 0, c2 = 0, c3 = 0, c4 = 0, c5 = 0, c6 = 0, c7 = 0;
				boolean rinkoCalibration = false; // Ultimately, the next calibration line might be a 2-point constants line or not

				c0 = Double.parseDouble(tokens[2]);

				String tmp_calibrationunit[] = null;

				try {
					String s = readLine();
					if (s == null) {
						throw new RBRFileException("Ran out of file to read.");
					}
					c1 = Double.parseDouble(s.split(" +")[1]);

					s = readLine();
					if (s == null) {
						throw new RBRFileException("Ran out of file to read.");
					}
					c2 = Double.parseDouble(s.split(" +")[1]);

					tmp_calibrationunit = readLine().split(" +");

					if (tmp_calibrationunit.length == 2) {
						rinkoCalibration = true;

						c3 = Double.parseDouble(tmp_calibrationunit[1]);

						c4 = Double.parseDouble(readLine().split(" +")[1]);
						c5 = Double.parseDouble(readLine().split(" +")[1]);
						c6 = Double.parseDouble(readLine().split(" +")[1]);

						tmp_calibrationunit = readLine().split(" +");
					}
				} catch (IOException e) {
					throw new RBRFileException("Could not read line from file: " + e.getMessage());
				}

				if (rinkoCalibration) {
					c7 = Double.parseDouble(tmp_calibrationunit[1]);
				} else {
					c3 = Double.parseDouble(tmp_calibrationunit[1]);
				}

				// Calibration sections must appear in channel order and must not outnumber the
				// channels, or this lookup fails.
				MeasuredChannel currentchannel = (MeasuredChannel) parsedChannels.get(parsedCalibrationIndex - 1);

				// The unit token alone chooses the channel type and calibration class. Every
				// branch numbers the key by the section index.
				if (tmp_calibrationunit[2].equalsIgnoreCase("Degrees_C")) {
					// Temperature
					currentchannel.setType(ChannelKeyEnum.TEMPERATURE.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.TEMPERATURE.getKey()).getCalibrationName());

					currentchannel.setCalibration(new TemperatureCalibration(c0, c1, c2, c3));
				} else if (tmp_calibrationunit[2].equalsIgnoreCase("deciBars")) {
					// Depth
					currentchannel.setType(ChannelKeyEnum.DEPTH.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.DEPTH.getKey()).getCalibrationName());

					currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
				} else if (tmp_calibrationunit[2].equalsIgnoreCase("uS/cm")) {
					// Conductivity (Cond)
					currentchannel.setType(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()).getCalibrationName());

					currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
				} else if (tmp_calibrationunit[2].equalsIgnoreCase("mS/cm")) {
					// Conductivitiy (Cond)
					currentchannel.setType(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()).getCalibrationName());

					currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
				} else if (tmp_calibrationunit[2].equalsIgnoreCase("FTU") || tmp_calibrationunit[2].equalsIgnoreCase("NTU")) {
					// Turbidity
					currentchannel.setType(ChannelKeyEnum.TURBIDITY.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.TURBIDITY.getKey()).getCalibrationName());

					currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
				} else if (tmp_calibrationunit[2].equalsIgnoreCase("percent")) {
					// Percent
					if (rinkoCalibration) {
						currentchannel.setType(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
						currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()).getCalibrationName());

						currentchannel.setCalibration(new RinkoDisolvedOxygenCalibration(c0, c1, c2, c3, c4, c5, c6, c7));
					} else {
						currentchannel.setType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
						currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()).getCalibrationName());

						currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
					}
				} else {
					// The calibration unit belongs to a sensor that is not
					// accounted for here
					LOG.error("** Unknown calibration unit: " + tmp_calibrationunit[2]);
					// ... meanwhile, we are still able to read the counts
					// values
					currentchannel.setType(ChannelKeyEnum.UNKNOWN.getKey());
					currentchannel.setKey(Integer.toString(parsedCalibrationIndex) + ": " + cmap.get(ChannelKeyEnum.UNKNOWN.getKey()).getCalibrationName());

					currentchannel.setCalibration(new GenericCalibration(c0, c1, c2, c3));
				}
			} else if (tokens[0].equals("Wave")) {

				// Any "Wave" line aborts parsing for DAT readers before any wave field is set.
				if (this instanceof DatFileDataReader) {
					LOG.warn("Aborting file reading: TWR DAT files are not supported");
					throw new RBRFileException("The reading of TWR DAT files is not supported. Open the corresponding HEX file containing all instrument data for TWR support.");
				}

				// Wave burst settings
				dataset.setHasWaveData(true);
				// Token 3 names which burst setting this line carries. The three checks are
				// independent, so each setting may come on its own line.
				if (tokens[3].equals("rate:")) {
					dataset.setWaveBurstSampleRate(Integer.parseInt(tokens[4].split("Hz")[0]));
				}

				if (tokens[3].equals("period:")) {
					dataset.setWaveBurstSamplingPeriod(TimeUtils.parseDuration(tokens[4]));
				}

				if (tokens[3].equals("length:")) {
					dataset.setWaveBurstSampleLength(Integer.parseInt(tokens[4]));
				}
			} else if (tokens[0].equals("Atmospheric")) {
				// atmospheric
				dataset.setAtmPressure(Float.parseFloat(tokens[2]));
				// water density
				if (tokens[4].equals("water")) {
					// Token 6 has its final character removed before parsing, e.g. "1.0281," would
					// give 1.0281. Token 7 decides the simplified depth flag.
					dataset.setWaterDensity(Float.parseFloat(tokens[6].substring(0, tokens[6].length() - 1))); // Drop the trailing character
					dataset.setSimplifiedDepthCalculation(tokens[7].contains("Simplified"));
				}
			} else if (tokens[0].equalsIgnoreCase("Logger") && tokens[1].equalsIgnoreCase("height:")) {
				float height = Float.parseFloat(tokens[2]);

				dataset.setLoggerHeight(height);
			} else if (tokens[0].equals("Latitude")) {
				// Latitude is whole degrees from token 1 plus minutes from token 3 divided by 60,
				// e.g. 45 and 30 give 45.5.
				float minutes = Float.parseFloat(tokens[3]);

				if (minutes != 0.0) {
					minutes /= 60.0F;
				}

				float lat = Float.parseFloat(tokens[1]) + minutes;

				dataset.setLatitude(lat);
			} else if (tokens[0].equals("COMMENT:")) {
				dataset.setComment(catTokens(tokens, 1));
				LOG.error("setting comment: " + dataset.getComment());
			} else if (tokens[0].equals("Memory") && tokens[1].equals("type:")) {
				// Memory type:
				dataset.setLoggerMemoryType(catTokens(tokens, 2));
			} else if (tokens[0].equals("Averaging:")) {
				// Averaging count and interval
				dataset.setAveraging(catTokens(tokens, 1));
			} else if (tokens[0].equals("Logger") && tokens[1].startsWith("start:")) {
				// Start: (could be immediate or scheduled start)
				dataset.setLoggerStart(tokens[1].split(":")[1] + catTokens(tokens, 2)); // FIXME: this is a very broken parsing of start
			} else if (tokens[0].equals("Extended") && tokens[1].equals("data") && tokens[2].equals("range:")) {
				// extended data range
				dataset.setExtendedDataRange(tokens[3]); // FIXME: perhaps parse this a bit further into a structure that can tell us the extents & units?
			} else if (tokens[0].equalsIgnoreCase("number") && tokens[1].equalsIgnoreCase("of") && tokens[2].equalsIgnoreCase("bytes") && tokens[3].equalsIgnoreCase("in")) {
				// An explicit header size here overrides the default of 15, and the byte-count
				// branches then leave it alone unless it is 0.
				dataset.setNBytesInMemoryHeader(Integer.parseInt(tokens[tokens.length - 1]));
			} else if (tokens[0].equalsIgnoreCase("number") && tokens[1].equalsIgnoreCase("of") && tokens[2].equalsIgnoreCase("bytes") && tokens[4].equalsIgnoreCase("data")) {
				// Line format: "Number of bytes of data: %d"

				int bytes = Integer.parseInt(tokens[tokens.length - 1]);
				LOG.info("num of bytes of data: " + bytes);

				if (dataset.getNBytesInMemoryHeader() == 0) {
					// Make an assumption and set header
					dataset.setNBytesInMemoryHeader(bytes - (dataset.getNSamples() * 3));

					LOG.info("Fixed number of bytes in header: " + (bytes - (dataset.getNSamples() * 3)));
				}

				// Consumes the line after the byte count, as the blank-line branch does, before
				// ending the loop.
				try {
					line = readLine();
				} catch (IOException e) {
					throw new RBRFileException("Could not read file: header terminated unexpectedly.  Exception: " + e.getMessage());
				}

				endHeader = true;
			} else if (tokens[0].equalsIgnoreCase("Correction") && tokens[1].equalsIgnoreCase("to") && tokens[2].equalsIgnoreCase("conductivity:")) {
				// Conductivity correction
				Double[] condCorrCoefficients = new Double[4];
				// Four coefficients are taken from tokens 3 to 6 in order. A non-numeric token
				// raises NumberFormatException, which is not wrapped.
				condCorrCoefficients[0] = Double.valueOf(tokens[3]);
				condCorrCoefficients[1] = Double.valueOf(tokens[4]);
				condCorrCoefficients[2] = Double.valueOf(tokens[5]);
				condCorrCoefficients[3] = Double.valueOf(tokens[6]);

				dataset.setCondCorrCoefficients(condCorrCoefficients);
			} else if (tokens[0].equalsIgnoreCase("Timestamp") && parseTimestampTokens) {
				// Group 1 is the date and time, group 2 the sample index, and group 3 the event
				// type text. The whole line must match, or the line is skipped.
				Pattern pattern = Pattern.compile("Timestamp (\\S+ \\S+) at sample (\\d+) of type: (.*)$");
				Matcher matcher = pattern.matcher(line);

				boolean matched = matcher.matches();
				String tsString = "";
				String eventDetails = null;

				if (matched) {
					tsString = matcher.group(3);	// Contains a string like ALERT EVENT - Temperature non-critical_event ENDED
				}

				// The prefix "GAIN STAMP" is ten characters long, so the remainder after it is
				// kept as event details and the type is reduced to the bare name.
				if (tsString.startsWith("GAIN STAMP")) { // GAIN STAMP events carry their details after the type name
					eventDetails = tsString.substring(10).trim();
					tsString = "GAIN STAMP";
				}

				// Lines that do not match the pattern, or types unknown to RuskinTimestamp, give
				// null and add no event.
				RuskinTimestamp stamp = matched ? RuskinTimestamp.get(tsString) : null;

				if (stamp != null) { // Adding to the auxiliary timestamps
					LOG.trace("Adding " + stamp.getName() + " to an auxiliary event list");
					try {
						long time = TimeUtils.parseTimestampInstantFromLegacyFile(matcher.group(1));
						RuskinEvent event = new RuskinEvent(time, stamp, Integer.parseInt(matcher.group(2)));
						if (eventDetails != null) {
							event.setDetails(eventDetails);
						}
						auxEvents.add(event);
					} catch(IllegalArgumentException e) {
						LOG.error(e.getMessage());
						continue;
					}
				} else {
					LOG.trace("Event line is NOT a recognized event, skipping");
				}

				LOG.trace("Parsing timestamp from preamble for possible use");
			}
		}

		LOG.error("Last line was: " + line);

		// Add all the parsed channels to the dataset
		for (RuskinChannel channel : parsedChannels) {
			dataset.addChannel(channel);
		}

		LOG.error("Finished parsing header");
	}

}
