/*
 * Writes a dataset to an ODV spreadsheet text file: a block of `//` metadata lines, a
 * tab-separated column header and one row per sample. `writeData` writes the metadata, calls
 * `writeEUData` for the header and rows, then closes the output before firing the finished event.
 * Each row lists cruise, station, time and position, then a depth value, every measured channel,
 * and every derived channel except depth channels. Missing values are written as `NaN`, matching
 * the `MissingDataValues` entry in the metadata.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ODVFileDataWriter extends AbstractRBRFileDataWriter {

	private static final Logger LOG = Logger.getLogger(ODVFileDataWriter.class);

	/**
	 * Every metadata line, the column header and every data row end with CRLF.
	 */
	protected static final String LS = "\r\n";
	/**
	 * Values are printed with 7 decimals and then right-aligned in 13 characters. For example,
	 * 12.5 becomes "12.5000000" (10 characters), which gets 3 leading spaces; the width is a
	 * minimum, so longer values are not cut.
	 */
	protected static final int EUVALUE_PRECISION = 7;
	protected static final int EUVALUE_WIDTH = 13;

	String filename;
	protected OutputStream out;

	public ODVFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename,dataset);
		this.filename=filename;
	}

	@Override
	public void writeData() throws IOException {
		LOG.info("Starting write...");
		write("//<Creator>RBR</Creator>" + LS);
		write("//<CreateTime>" + TimeUtils.formatInstantForISO(System.currentTimeMillis()) + "</CreateTime>" + LS);
		write("//<Software>Ruskin</Software>" + LS);
		write("//<Source></Source>" + LS);
		write("//<SourceLast-Modified></SourceLast-Modified>" + LS);
		write("//<Version>ODV Spreadsheet V4.0</Version>" + LS);
		write("//<DataField>Ocean</DataField>" + LS);
		write("//<DataType>TimeSeries</DataType>" + LS);
		write("//<MissingDataValues>NaN</MissingDataValues>" + LS);
		write("// Model=" + dataset.getLoggerModel() + LS);
		write("// Firmware=" + dataset.getLoggerFirmware().toString() + LS);
		// Zero-pads the serial to six digits, for example 1234 becomes "001234".
		write("// Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);

		writeEUData();

		close();
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);

		LOG.info("ML HEX file written to: " + filename);
	}

	protected void writeEUData() throws IOException {
		IRuskinChannel channel;

		// sample count is taken from the last measured channel
		int sampleCount = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount()-1).getItemCount();

		// These first eight columns line up with the fixed fields each row writes: cruise,
		// station, `*`, timestamp, longitude, latitude, 0 and the depth value.
		write("Cruise"+ "\t"
				+ "Station"+ "\t"
				+ "Type"+ "\t"
				+ "yyyy-mm-ddThh:mm:ss.sss"+ "\t"
				+ "Longitude [degrees_east]"+ "\t"
				+ "Latitude [degrees_north]"+ "\t"
				+ "Bot. Depth [m]"+ "\t");

		// write out depth column before others
		write("Depth [m]\t");

		// Measured channel headers are written as "name [units]", in the same index order the row
		// loop writes their values.
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(dataset.getMeasuredChannel(i).getShortName()+" [" + dataset.getMeasuredChannel(i).getUnitsPlainText() + "]" + "\t");
		}
		// Depth channels are left out here because depth already has its own column ahead of the
		// measured channels.
		for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
			if (!dataset.getDerivedChannel(i).isDepthChannel()) {
				write(dataset.getDerivedChannel(i).getShortName()+" [" + dataset.getDerivedChannel(i).getUnitsPlainText() + "]" + "\t");
			}
		}

		write(LS);

		int j;
		// A row is written only if the first measured channel has a value at index i; otherwise
		// that sample is dropped from the file entirely.
		for (int i=0; i < sampleCount; i++) {

			// check if engineering values exist, may be null
			channel = dataset.getMeasuredChannel(0);
			if (channel.getY(i) != null ) {

				write(dataset.getCruise() + "\t");
				write(dataset.getStation() + "\t");
				write("*\t");

				// The timestamp comes from the first measured channel's X value (epoch
				// milliseconds) and is shared by every column in the row.
				long dateTime = channel.getX(i).longValue();

				write(TimeUtils.formatInstantForISO(dateTime) + "\t");
				write(dataset.getLongitude() + "\t");
				write(dataset.getLatitude() + "\t");
				// The `Bot. Depth [m]` column is always written as 0.
				write("0" + "\t");

				// write out depth column before others
				for (j=0; j < dataset.getDerivedChannelCount(); j++) {
					channel = dataset.getDerivedChannel(j);
					if (!channel.isDepthChannel()) {
						continue;
					}
					// Only the first derived channel flagged as depth is used, because the loop
					// breaks after writing it.
					String value = channel.getY(i) == null ? "NaN" : String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + "\t");
					break;
				}
				// `j` equals the derived count only when the loop ran out without a break, meaning
				// there is no depth channel; a padded `NaN` keeps the columns aligned. With
				// derived channels [salinity, depth], the loop breaks at j=1, so this line is
				// skipped.
				if (j == dataset.getDerivedChannelCount()) {
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", "NaN") + "\t");
				}

				for (j=0; j < dataset.getMeasuredChannelCount(); j++) {
					//write out data
					channel = dataset.getMeasuredChannel(j);
					// A null value becomes `NaN`; any other value is formatted the same way as the
					// depth column.
					String value = channel.getY(i) == null ? "NaN" : String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + "\t");
				}

				// write out derived channels not including the depth channel
				for (j=0; j < dataset.getDerivedChannelCount(); j++) {
					// Every depth-flagged derived channel is skipped, matching the header, which
					// also left them out.
					channel = dataset.getDerivedChannel(j);
					if (channel.isDepthChannel()) {
						continue;
					}
					String value = channel.getY(i) == null ? "NaN" : String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + "\t");
				}

				write(LS);
			}
		}
	}
}
