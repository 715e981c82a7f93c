/*
 * Engineering-value version of the burst text export. It inherits the whole header and the burst
 * iteration from `RTextBurstFileDataWriter` and overrides only the two per-burst row writers. Each
 * row is a timestamp followed by each sample's engineering value rather than its raw value.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.twr.Burst;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

public class RTextBurstEngineeringFileDataWriter extends RTextBurstFileDataWriter {

	private static final String DATETIME_FORMAT="dd-MMM-yyyy HH:mm:ss.SSS";
	private static final String TIMESTAMP_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";

	private static String formatTime(IDataset dataset, long instant) {
		return TimeUtils.formatInstant(DATETIME_FORMAT,
									   instant,
									   (dataset instanceof RSKDataset) ?
											   ((RSKDataset)dataset).getOffsetFromUTC() :
											   	   dataset.getNormalizedTimeZone().getRawOffset() / (60.0 * 60 * 1000));
	}

	/**
	 * The offset is given in hours. `RSKDataset` supplies its own UTC offset; otherwise the zone's
	 * raw offset in milliseconds is divided by 3,600,000, so -18,000,000 ms gives -5.0. A raw
	 * offset never includes daylight saving time.
	 */
	private static String formatTimestamp(IDataset dataset, long instant) {
		return TimeUtils.formatInstant(TIMESTAMP_FORMAT,
									   instant,
									   (dataset instanceof RSKDataset) ?
											   ((RSKDataset)dataset).getOffsetFromUTC() :
											   	   dataset.getNormalizedTimeZone().getRawOffset() / (60.0 * 60 * 1000));
	}

	public RTextBurstEngineeringFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
	}

	@Override
	protected void writeL1BurstData(Writer out, Burst burst) throws IOException {
		double[][] data = burst.getData();
		long instant = burst.getTime();
		// The timestamp format is exactly 23 characters, so the `DATETIME_WIDTH` padding normally
		// adds nothing.
		out.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, instant)));
		for (double[] sample:data) {
    		String value = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", sample[1]);
			// Every value, including the last one, is followed by a single space before the CRLF.
			out.write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + " ");
		}
		out.write(LS);
	}

	@Override
	protected void writeL2BurstData(Writer out, L2Burst burst) throws IOException{
		List<L2BurstSample> data = burst.getData();
		long instant = data.get(0).getTime();

		out.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, instant)));
		for(int i=0; i<data.size(); i++){
			String value = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", data.get(i).getMeasuredValue());
			out.write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + " ");
		}
		out.write(LS);
	}
}
