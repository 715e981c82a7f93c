/*
 * Writes the dataset as a CRLF-terminated fixed-width text file. If the logger firmware is older
 * than the preferred minimum, it throws an IOException before writing anything. Otherwise it
 * writes a header block, then two heading rows (channel short names, then units), then one table
 * row per sample. The table columns are every measured channel followed by every derived channel
 * except significant wave height. Each row's timestamp comes from the first measured channel, and
 * a channel with fewer items than the sample count gets blank cells of the same width. When done,
 * writeData flushes and closes the stream itself, then fires WRITING_FINISHED.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.DerivedChannel;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Writes a dataset as a fixed-width text (HEX) file: a header block describing
 * the logger, its channels and settings, followed by a table of samples.
 */
public class TideFileDataWriter extends AbstractRBRFileDataWriter {

	private static final Logger LOG = Logger.getLogger(TideFileDataWriter.class);

	private static final int VALUE_PRECISION = 4;
	private static final int DATETIME_WIDTH = 19;
	private static final int VALUE_WIDTH = 10;

	public TideFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
	}

	// To handle the simulated data
	private String getModifiedModel() {
		// For a simulated logger, "_SIM_" is inserted before the first hyphen and then every
		// hyphen is removed, e.g. "A-B1" becomes "A_SIM_-B1" and then "A_SIM_B1". A simulated
		// model name must contain a hyphen; otherwise indexOf returns -1 and substring throws.
		String model = dataset.getLoggerModel();
		if (dataset.isSimulated()) {
			int index = model.indexOf("-");
			model = model.substring(0, index) + "_SIM_" + model.substring(index);
			model = model.replaceAll("-", "");
		}
		return model;
	}

	@Override
	public void writeData() throws IOException {

		// Get the minimum firmware
		FirmwareVersion versionMin = RBRPreferences.getMinimumFirmwareVersion();
		// The firmware check runs before any write, so a rejected dataset leaves no partial header
		// in the file.
		if (dataset.getLoggerFirmware().isOlderThan(versionMin)) {
			String message = "Cannot write a decent HEX file for such old firmware: " + dataset.getLoggerFirmware();
			LOG.error(message);
			throw new IOException(message);
		}

		/////////////////////////////////////////////////////////////////
		// 1.Write Head
		/////////////////////////////////////////////////////////////////
		// 1.1. model, firmware, serial and version
		write("RBR " + getModifiedModel());
		String firmware = dataset.getLoggerFirmware().toString();
		// The serial is zero-padded to six digits, e.g. 1234 becomes "001234".
		String serial = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
		write(" " + firmware + " " + serial + " " + dataset.getDescriptiveVersion() + "\r\n");

		// 1.2. Host time
		write("Host time     " + TimeUtils.formatInstantForAsciiDataWriter(dataset.getHostTime()) + "\r\n");

		// 1.3. Logger time
		write("Logger time   " + TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggerTime()) + "\r\n");

		// 1.4. Logging start
		write("Logging start "+ TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggingStart()) + "\r\n");

		// 1.5. Logging end
		write("Logging end   " + TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggingEnd()) + "\r\n");

		// 1.6. Sample period
		if (dataset.isProfiling()) {
			// Profiling datasets print this fixed text instead of the formatted sample period.
			write("Sample period          " + "6Hz profiling\r\n");
		} else {
			String period = TimeUtils.formatDuration(dataset.getSamplePeriod());
			write("Sample period          " + period + "\r\n");
		}

		// 1.7. Channel numbers
		write("Number of channels =  " + dataset.getMeasuredChannelCount() + ", number of samples =   "
				+ dataset.getNSamples() + ", mode: " + dataset.getMode() + "\r\n");

		// 1.8. header
		write("E" + String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount()) + "%9.4f\r\n");

		// 1.9. channels
		int n = 1;
		// Calibration lines are numbered from 1 in iterator order, and each is followed by its
		// channel's plain-text unit.
		Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();
		while (itr.hasNext()) {
			MeasuredChannel channel = (MeasuredChannel) itr.next();
			write(channel.getCalibration().formatToHexFile(n));
			write(" " + channel.getType().getUnitPlaintext() + "\r\n");
			n++;
		}

		// 1.11. Conductivity correction coefficient (if any)
		if (dataset.getCondCorrCoefficients() != null) {
			write("Correction to conductivity:");
			// to format the doubles
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
			df.applyPattern("0.0000000E000");

			for (Double coefficient : dataset.getCondCorrCoefficients()) {
				String formattedNumber = df.format(coefficient);
				// A positive exponent gets an explicit plus sign: 12.5 formats as "1.2500000E001",
				// which becomes "1.2500000e+001". A negative exponent such as "e-003" contains no
				// "e0", so it is left unchanged.
				formattedNumber = formattedNumber.replace("E", "e");
				formattedNumber = formattedNumber.replace("e0", "e+0");
				write(" " + formattedNumber);
			}
			write("\r\n");
		}

		// 1.12. Comment (if any)
		if (!dataset.getComment().equals("")) {
			write("COMMENT: " + dataset.getComment() + "\r\n");
		}

		// 1.14  atmospheric pressure and density
		if (dataset.getAtmPressure() == null) {
			// The dataset's own atmospheric pressure is used when set; the preference value is the
			// fallback only when it is null.
			write("Atmospheric pressure " + RBRPreferences.getAtmosphericPressure() + " dbar, ");
		} else {
			write("Atmospheric pressure " + dataset.getAtmPressure() + " dbar, ");
		}

		// Density follows the same rule: the dataset value is used unless it is null.
		if (dataset.getWaterDensity() == null) {
			write("water density " + RBRPreferences.getDensity() + "\r\n");
		} else {
			write("water density " + dataset.getWaterDensity() + "\r\n");
		}

		// 1.15 latitude
		write("Latitude " + dataset.getLatitude() + " degrees\r\n");

		// 1.16 type and averaging
		write("Memory type: " + dataset.getLoggerMemoryType() + "\r\n");
		write("Averaging: " + dataset.getAveraging() + "\r\n");

		// 1.17. wave
		if (dataset.hasWaveData()) {
			// These four lines appear only for datasets with wave data.
			write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate() + "Hz\r\n");
			write("Wave burst sampling period: " + TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod()) + "\r\n");
			write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength() + "\r\n");
			write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
		}

		write("\r\n");

		/////////////////////////////////////////////////////////////////
		// 2. write the table
		/////////////////////////////////////////////////////////////////

		// 2.1 write header name
		write("Date           Time");
		// Each heading is right-aligned in 10 characters plus a space, the same 11-character cell
		// used by the data rows. The "Date           Time" label is 19 characters wide, matching
		// the %19s timestamp column.
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(String.format(Locale.ENGLISH, "%10s",
					dataset.getEngineeringChannel(i).getType().getShortName()) + " ");
		}

		for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
			// Significant wave height must be skipped here, in the unit row, and in the data rows
			// alike; otherwise the headings and values would shift out of line.
			if (!dataset.getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())) {
				write(String.format(Locale.ENGLISH, "%10s",
						dataset.getDerivedChannel(i).getType().getShortName()) + " ");
			}
		}
		write("\r\n");

		// 2.2 write unit name
		write("Date           Time");
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(String.format(Locale.ENGLISH, "%10s",
					dataset.getEngineeringChannel(i).getType().getUnit()) + " ");
		}
		for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
			if (!dataset.getDerivedChannel(i).getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())) {
				write(String.format(Locale.ENGLISH, "%10s",
						dataset.getDerivedChannel(i).getType().getUnit()) + " ");
			}
		}
		write("\r\n");

		// 2.3 write the content of the table
		int numOfSamples = dataset.getNSamples();
		// Row i is checked against each channel's own item count, so channels of different lengths
		// can share the table.
		for (int i = 0; i < numOfSamples; i++) {

			for (int j = 0; j < dataset.getMeasuredChannelCount(); j++) {
				MeasuredChannel channel = (MeasuredChannel) dataset.getMeasuredChannel(j);

				// Only the first measured channel supplies the row timestamp. If it has run out of
				// items, 19 spaces keep the columns aligned.
				if (j == 0 && i < channel.getItemCount()) {
					long dateTime = channel.getX(i).longValue();
					write(String.format(Locale.ENGLISH, "%19s", TimeUtils.formatInstantForAsciiDataWriter(dateTime)));
				} else if (j == 0) {
					write(String.format(Locale.ENGLISH, "%19s", ""));
				}

				String temp;
				if (i >= channel.getItemCount()) {
					temp = String.format(Locale.ENGLISH, "%10s", "") + " ";
					write(temp);
				} else {
					// A value is rounded to four decimals and then right-aligned, e.g. 12.3
					// becomes "   12.3000 ". A value longer than 10 characters widens its cell and
					// shifts the rest of the row.
					temp = String.format(Locale.ENGLISH, "%.4f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%10s", temp) + " ");
				}
			}

			for (int j = 0; j < dataset.getDerivedChannelCount(); j++) {
				DerivedChannel channel = (DerivedChannel) dataset.getDerivedChannel(j);

				// significant wave height has no column in this table
				if (channel.getType().getKey().equals(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT.getKey())) {
					continue;
				}

				String temp;
				if (i >= channel.getItemCount()) {
					temp = String.format(Locale.ENGLISH, "%10s", "") + " ";
					write(temp);
				} else {
					temp = String.format(Locale.ENGLISH, "%.4f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%10s", temp) + " ");
				}
			}
			write("\r\n");
		}

		write("\r\n");

		// The stream is closed here, so nothing may be written after writeData returns. If flush
		// or close throws, the finished event and the log line are skipped.
		flush();
		close();
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
		LOG.info("HEX File written to: " + filename);
	}
}
