/*
 * Exports a dataset as a tab-separated ISO-8859-1 text table: four header lines about the logger,
 * one column-heading row, then one row per cached sample. writeData builds a list of at most two
 * channels: the lowest-indexed exported pressure channel from all channels, then the
 * lowest-indexed exported temperature channel from the measured channels. That same list drives
 * both writeColumnHeaders and the row loop, so headings and values stay in the same order.
 * Readings in dbar are written as hPa with two decimals, and every other reading gets four
 * decimals.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ShomExportFileWriter extends AbstractRBRFileDataWriter {

	private static final String SEPARATOR = "\t";

	public ShomExportFileWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void writeData() throws IOException {
		SampleCache cache = LruCache.getDirectDataCache(dataset.getRskFile(), dataset.getId());
		long sampleCount = cache.getSampleCount(dataset.getFirstSampleTime(), dataset.getLastSampleTime());

		// Progress fires about 100 times per export: 25,000 samples gives a chunk of 250, so
		// events fire at i = 250, 500, and so on. With 100 samples or fewer the chunk is 1, so
		// every row fires an event, and the modulo below never divides by zero.
		int sendMessageChunkSize = (int) ((sampleCount > 100) ? sampleCount / 100 : 1);
		StringBuilder sb = new StringBuilder();

		// Sorting by index makes findFirst below pick the lowest-indexed match. Pressure is
		// searched in the full channel list, but temperature only in the measured list.
		List<L2RuskinChannel> channels = ((RSKDataset) dataset).getChannels().stream().map(L2RuskinChannel.class::cast).filter(c -> ((RSKDataset) dataset).exportChannel(c)).sorted(Comparator.comparingInt(L2RuskinChannel::getIndex)).collect(Collectors.toList());
		List<L2RuskinChannel> measuredChannels = ((RSKDataset) dataset).getMeasuredChannels().stream().map(L2RuskinChannel.class::cast).filter(c -> ((RSKDataset) dataset).exportChannel(c)).sorted(Comparator.comparingInt(L2RuskinChannel::getIndex)).collect(Collectors.toList());
		List<L2RuskinChannel> exportChannels = new ArrayList<>();

		Optional<L2RuskinChannel> pressureChannel = channels.stream().filter(c -> c.isPressureChannel()).findFirst();
		// Pressure is added before temperature, which fixes the column order. If neither channel
		// is found, each row holds only the timestamp.
		if (pressureChannel.isPresent()) {
			exportChannels.add(pressureChannel.get());
		}
		Optional<L2RuskinChannel> temperatureChannel = measuredChannels.stream().filter(c -> c.isTemperatureChannel()).findFirst();
		if (temperatureChannel.isPresent()) {
			exportChannels.add(temperatureChannel.get());
		}

		writeFileHeader();
		writeColumnHeaders(exportChannels);

		// The cache numbers its samples from 1, so the loop runs from 1 to sampleCount inclusive.
		for (int i = 1; i <= sampleCount; ++i) {
			if (i % sendMessageChunkSize == 0) {
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}

			// Derived values are filled in before readings are looked up by channel index, because
			// the pressure channel may come from the full channel list rather than only the
			// measured one.
			Sample sample = ((RSKDataset) dataset).calculateDerivedSampleValues(cache.getSample(i));
			// The epoch timestamp is shifted to logger time with the writer's offset and printed
			// as dd/MM/yyyy HH:mm:ss.
			sb.append(formatTimestamp(dataset, TimeUtils.epochToLogger(sample.getTimestamp(), getOffset()), true));
			for (IRuskinChannel channel : exportChannels) {
				sb.append(SEPARATOR);
				int channelIndex = ((L2RuskinChannel) channel).getIndex();
				// Null units are treated as empty so the comparison cannot throw. The dbar test
				// ignores case, so "DBAR" is also converted, e.g. 10.1325 dbar becomes "1013.25".
				final String units = channel.getUnitsPlainText() == null ? "" : channel.getUnitsPlainText();
				if (units.equalsIgnoreCase("dbar")) {
					// pressure in dbar is exported as hPa
					sb.append(formatHpaValue(sample.getReading(channelIndex) * 100));
				} else {
					sb.append(formatValue(sample.getReading(channelIndex)));
				}
			}
			write(sb.toString());
			writeNewline();
			// Clearing the builder lets it be reused for the next row; without this, every row
			// would repeat all earlier rows.
			sb.setLength(0);
		}
	}

	private void writeFileHeader() throws IOException {
		write(String.format("%s %d", dataset.getLoggerModel(), dataset.getLoggerSerial()));
		writeNewline();
		write(String.format("Date and time of download: %s", formatTimestamp(dataset, TimeUtils.epochToLogger(dataset.getDownloadDateTime(), getOffset()), true)));
		writeNewline();
		// The int cast applies to the drift before the division, and integer division truncates
		// toward zero: 2500 gives 2 and -1500 gives -1.
		write(String.format("Logger drift (s): %d", (int) dataset.getLoggerTimeDrift() / 1000));
		writeNewline();
		write(String.format("Comment: %s", dataset.getComment()));
		writeNewline();
	}

	private void writeColumnHeaders(List<L2RuskinChannel> channels) throws IOException {
		write("Date Time");
		for (IRuskinChannel channel : channels) {
			write(SEPARATOR);
			write(getColumnHeader(channel));
		}
		writeNewline();
	}

	private String getColumnHeader(IRuskinChannel channel) {
		// The heading says hPa for dbar channels to match the values converted in writeData. This
		// check is case-sensitive and uses getUnits rather than the plain-text units.
		final String units = channel.getUnits().equals("dbar") ? "hPa" : channel.getUnits();
		return String.format("%s (%s)", channel.getNamePlainText(), units);
	}

	private String formatHpaValue(double value) {
		return String.format("%.2f", value);
	}

	private String formatValue(double value) {
		return String.format("%.4f", value);
	}

	private String formatTimestamp(IDataset dataset, long longValue, boolean isUtc) {
		return TimeUtils.formatInstant("dd/MM/yyyy HH:mm:ss", longValue, isUtc);
	}

}
