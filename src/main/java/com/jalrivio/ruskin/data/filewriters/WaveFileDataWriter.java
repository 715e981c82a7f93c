/*
 * Writes a plain-text report of a dataset's wave-burst statistics, opened by a logger header.
 * writeData is the single entry point and runs straight through. It refuses firmware older than
 * the preferred minimum, then writes header lines for instrument identity, clock times, sample
 * period, channel calibrations, corrections, environment settings and wave settings. It then
 * writes two heading rows and one fixed-width row per burst, and finally flushes, closes and fires
 * a progress event. RSKDataset and other datasets take separate branches at several points, and
 * every line goes through the inherited write method ended by CRLF.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.twr.IBurst;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

// @formatter:off
/**
 * Waves File Writer can only export the wave parameters
 * 
 *
 */
// @formatter:on
public class WaveFileDataWriter extends AbstractRBRFileDataWriter {

    private static final Logger LOG      = Logger.getLogger(WaveFileDataWriter.class);

    private static final int    VALUE_PRECISION = 4;

    private static final int    DATETIME_WIDTH = 19;
    private static final int    VALUE_WIDTH    = 9;

    // =========================================================================
    // CONSTRUCTORS
    // =========================================================================

    // @formatter:off
    /**
     * 
     * @param filename
     * @param dataset    the dataset which holds the results from the component
     *                   instrument(s)
     * @throws IOException
     */
    // @formatter:on
    public WaveFileDataWriter(String filename, IDataset dataset)
	    throws IOException {
	super(filename, dataset);
    }

    /**
     * Returns the logger model, marking a simulated dataset by inserting "_SIM_" before the first
     * '-' and then dropping every '-'. For example, "XR-620" gives "XR" + "_SIM_" + "-620" =
     * "XR_SIM_-620", then "XR_SIM_620"; non-simulated models come back unchanged.
     */
    private String getModifiedModel() {
	String model = dataset.getLoggerModel();
	if (dataset.isSimulated()) {

	    // A simulated model needs a '-': with none, indexOf gives -1 and substring(0, -1) throws
	    // StringIndexOutOfBoundsException.
	    int index = model.indexOf("-");
	    model = model.substring(0, index) + "_SIM_" + model.substring(index);
	    model = model.replaceAll("-", "");
	}
	return model;
    }

    @Override
    public void writeData() throws IOException {

	FirmwareVersion minVersion = RBRPreferences
		.getMinimumFirmwareVersion();

	// The firmware check runs before any write call, so a rejected dataset gets none of the header
	// text and the caller receives the IOException.
	if (dataset.getLoggerFirmware().isOlderThan(minVersion)) {
	    String message = "Cannot write a decent HEX file for such old firmware: "
		    + dataset.getLoggerFirmware();
	    LOG.error(message);
	    throw new IOException(message);
	}

	// @formatter:off
		/*
		 * We can't be sure of a valid name, serial number or version  
		 * so we try to recreate a similar structure to
		 * the original
		 * 
		 * RBR 9999-Z
		 * 
		 * RBR 9999-Z 000123  eRUSKIN 9
		 * Host time      17-APR-18 12:47:55.576 
		 * Logger time    17-APR-18 13:47:43.425
		 * Logging start  16-APR-18 11:24:20.000 
		 * Logging end    17-APR-18 12:07:20.000 
		 * Sample period              1sec 
		 * Number of channels =  2, number of samples =   3611, mode: fast deployed
		 * E02   31.4653
		 *  3936108 mV
		 *   -1.7377 dbar
		 * 
		 * Averaging: 1
		 * Latitude 0 degrees
		 * RS232 number: 1
		 * Wave burst sample rate: 8Hz
		 * Wave burst sampling period: 512sec
		 * Wave burst sample length:   2048
		 * Logger height:   -0.500
		 * 
		 *       Date           Time   N      Min         Max         Avg        Std
		 * 17-Apr-18  11:25:00  1      -4.076       4.517       0.054   2.023 
		 * 17-Apr-18  11:33:20  2      -4.943       5.881       0.539   2.878
		 * * 
		 */
		// @formatter:on

	// RBR 6057-T 098766 Argo 004.25
	this.write("RBR " + getModifiedModel());

	String firmware = dataset.getLoggerFirmware().toString();
	// Zero-pads the serial to six digits, so 123 becomes "000123"; this text continues the "RBR
	// <model>" line written just above, which has no line break of its own.
	String serial = String.format(Locale.ENGLISH, "%06d",
		dataset.getLoggerSerial());
	write(" " + firmware + " " + serial + " " + dataset.getDescriptiveVersion()
		+ "\r\n");

	// not for RSK
	if (!(dataset instanceof RSKDataset)) {
	    // Host time      17-APR-18 12:47:55.576 
	    write("Host time     "
		    + TimeUtils.formatInstantForAsciiDataWriter(dataset.getHostTime())
		    + "\r\n");
	}

	// Logger time    17-APR-18 13:47:43.425

	write("Logger time   "
		+ TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggerTime())
		+ "\r\n");

	// Logging start  16-APR-18 11:24:20.000 
	write("Logging start "
		+ TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggingStart())
		+ "\r\n");
	// Logging end    17-APR-18 12:07:20.000

	write("Logging end   "
		+ TimeUtils.formatInstantForAsciiDataWriter(dataset.getLoggingEnd()) + "\r\n");

	// Sample period              1sec

	if (dataset.isProfiling()) {
	    write("Sample period          6Hz profiling" + "\r\n");
	} else {
	    // The formatted duration is the default; an RSKDataset with a period below 1000 swaps it
	    // for the name of the first SubSecondPeriod whose int period equals it, and keeps the
	    // duration text when none matches.
	    String period = TimeUtils.formatDuration(dataset.getSamplePeriod());
	    if (dataset instanceof RSKDataset
		    && dataset.getSamplePeriod() < 1000l) {

		// sub-second periods are written by name
		for (SubSecondPeriod rate : SubSecondPeriod.values()) {
		    if (rate.getPeriod() == (int) dataset.getSamplePeriod()) {
			period = rate.getName();
			break;
		    }
		}

	    }
	    write("Sample period          " + period + "\r\n");
	}

	// Number of channels =  2, number of samples =   3611, mode: fast
	// deployed
	write("Number of channels =  "
		+ dataset.getMeasuredChannelCount()
		+ ", number of samples =   "
		+ dataset.getNSamples()
		+ ", mode: "
		+ dataset.getMode()
		+ "\r\n");

	// E02   31.4653
	write("E"
		+ String.format(Locale.ENGLISH, "%02d",
			dataset.getMeasuredChannelCount()) + "%9.4f"
		+ "\r\n");

	// n is the 1-based channel position passed to formatToHexFile, raised after each channel's
	// units are written.
	int n = 1;
	Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();

	// The two loops differ only in the cast: an RSKDataset must yield L2RuskinChannel items and
	// any other dataset MeasuredChannel items, or the cast throws ClassCastException.
	if (dataset instanceof RSKDataset) {
	    while (itr.hasNext()) {

		// 3936108 mV

		L2RuskinChannel channel = (L2RuskinChannel) itr.next();
		write(channel.getCalibration().formatToHexFile(n));

		// -1.7377 dbar
		write(" " + channel.getUnitsPlainText() + "\r\n");
		n++;
	    }
	} else {
	    while (itr.hasNext()) {

		// 3936108 mV

		MeasuredChannel channel = (MeasuredChannel) itr.next();
		write(channel.getCalibration().formatToHexFile(n));

		// -1.7377 dbar
		write(" " + channel.getUnitsPlainText() + "\r\n");
		n++;
	    }
	}

	// @formatter:off
		// -5.2346355e-04 -3.8076597e+00 -6.1093836e-03 -2.2139269e-02
		// @formatter:on

	if (dataset.getCondCorrCoefficients() != null) {
	    // The label and all coefficients share one line, each coefficient prefixed by a space,
	    // with the CRLF added after the loop; no line at all is written when the coefficients are
	    // null.
	    write("Correction to conductivity:");

	    DecimalFormat format = (DecimalFormat) NumberFormat
		    .getInstance(Locale.ENGLISH);
	    format.applyPattern("0.0000000E000");

	    for (Double coeff : dataset.getCondCorrCoefficients()) {
		String coefficient = format.format(coeff);
		// DecimalFormat writes an upper case 'E' and no '+' sign;
		// convert to the lower case 'e+0' notation used in the file
		coefficient = coefficient.replace("E", "e");
		// Traced: 3.8076597 formats as "3.8076597E000", then "3.8076597e000", then
		// "3.8076597e+000". By contrast, 0.00052346355 gives "5.2346355E-004" and
		// "5.2346355e-004", which holds no "e0", so negative exponents keep their '-'.
		coefficient = coefficient.replace("e0", "e+0");
		write(" " + coefficient);
	    }
	    write("\r\n");
	}

	// COMMENT:
	if (!dataset.getComment().equals(""))
	    write("COMMENT: " + dataset.getComment() + "\r\n");

	// Atmospheric pressure 0.0 dbar, water density 1017
	if (dataset.getAtmPressure() == null)
	    write("Atmospheric pressure "
		    + RBRPreferences.getAtmosphericPressure() + " dbar, ");
	else
	    write("Atmospheric pressure " + dataset.getAtmPressure()
		    + " dbar, ");

	// Pressure and density share one line, since the pressure part ends with ", " and no break;
	// each falls back to the preference value when the dataset holds null.
	if (dataset.getWaterDensity() == null)
	    write("water density " + RBRPreferences.getDensity() + "\r\n");
	else
	    write("water density " + dataset.getWaterDensity() + "\r\n");

	write("Latitude " + dataset.getLatitude() + " degrees\r\n");

	write("Memory type: " + dataset.getLoggerMemoryType() + "\r\n");

	write("Averaging: " + dataset.getAveraging() + "\r\n");

	// WAVE
	if (dataset instanceof RSKDataset) {
	    // An RSKDataset writes the wave block only in WAVE sampling mode, using bursting duration
	    // and count, and has no sample-rate line; other datasets write it, sample rate included,
	    // when hasWaveData is true.
	    if (((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.WAVE)) {
		write("Wave burst sampling period: "
			+ TimeUtils.formatDuration(((RSKDataset) dataset).getBurstingDuration())
			+ "\r\n");

		write("Wave burst sample length:   "
			+ ((RSKDataset) dataset).getBurstingCount() + "\r\n");

		write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
	    }
	} else {
	    if (dataset.hasWaveData()) {
		write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate() + "Hz\r\n");
		write("Wave burst sampling period: "
			+ TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod())
			+ "\r\n");
		write("Wave burst sample length:   "
			+ dataset.getWaveBurstSampleLength() + "\r\n");
		write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
	    }
	}

	write("\r\n");
	// After a blank line come two heading rows: column names, then each column's units.
	write("Date           Time    Number     Depth    H(1/3)    T(1/3)   H(1/10)   T(1/10)    H(max)    T(max)    H(avg)    T(avg)    Energy");

	write("\r\n");
	write("Date           Time    Number         m         m       sec         m       sec         m       sec         m       sec      J/m2");

	write("\r\n");

	// Bursts are numbered from 1 by list position, not by any id on the burst; with no bursts only
	// the headings and a closing blank line follow.
	int numOfBursts = dataset.getBursts().size();
	long dateTime = 0;
	for (int i = 0; i < numOfBursts; i++){ 
	    IBurst burst = dataset.getBursts().get(i);
	    dateTime = burst.getTime();	
	    // The formatted time plus a trailing space is right-aligned in 19 characters, and longer
	    // text is not cut.
	    write(String.format(Locale.ENGLISH, "%19s", TimeUtils.formatInstantForAsciiDataWriter(dateTime) + " "));
	    write(String.format(Locale.ENGLISH, "%9s", i + 1) + " ");
	    // Each value is rounded to four decimals, then right-aligned in 9 characters and followed
	    // by a space, so 12.3 becomes "12.3000" and then "  12.3000 ". A value longer than 9
	    // characters widens its column, and every row ends with a space before CRLF.
	    String formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getMeanDepth());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getSigHeight());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getSigPeriod());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getTenthHeight());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getTenthPeriod());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getMaxHeight());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getMaxPeriod());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getAvgHeight());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getAvgPeriod());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");
	    formattedValue = String.format(Locale.ENGLISH, "%.4f", burst.getEnergy());
	    write(String.format(Locale.ENGLISH, "%9s", formattedValue) + " ");

	    write("\r\n");
	}

	write("\r\n");

	// The output is flushed and the file closed before WRITING_FINISHED is fired, so listeners
	// hear of it only after the last write.
	flush();
	close();

	fireIOProgress(IOProgressEventType.WRITING_FINISHED);

	LOG.info("HEX File written to: " + filename);

    }
}
