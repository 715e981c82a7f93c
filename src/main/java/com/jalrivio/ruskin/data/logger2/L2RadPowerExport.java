/*
 * Writes a fixed-width, plain-text report of per-channel current figures to the file named at
 * construction, with one section per hardware variant and supply voltage. writeData drives it: for
 * each section it writes a title, then calls a header method that prints label rows and a dashed
 * rule, then a values method that walks an enum's constants and prints one row per constant.
 * Header and value methods share the column-width constants, so columns line up only while both
 * use the same widths in the same order. writeData closes the writer at the end, so an instance
 * produces the report once.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.solo2.Solo2ChannelPower;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

public class L2RadPowerExport extends FileWriter {

	/**
	 * Column widths in characters: 30 for the channel name, 14 and 17 for the next two columns,
	 * and 12 for each later column. Values are left-justified and padded with spaces to these
	 * widths. A longer value is not cut, so it pushes every later column to the right.
	 */
	private static final int columnsize1 = 30;
	private static final int columnsize2 = 14;
	private static final int columnsize3 = 17;
	private static final int columnsize4 = 12;
	/**
	 * Every figure gets exactly four decimals. For example, 1.5 becomes "1.5000" and 0.00007
	 * rounds to "0.0001".
	 */
	private final DecimalFormat format = new DecimalFormat("0.0000");

	/**
	 * FileWriter creates the named file or truncates an existing one, and throws IOException if it
	 * cannot be opened.
	 */
	public L2RadPowerExport(String filename) throws IOException {
		super(filename);
	}

	/**
	 * Builds a run of length copies of c for the dashed rule under each header. A length of 0
	 * gives an empty string.
	 */
	private String createString(int length, char c) {
		char[] spacing = new char[length];
		Arrays.fill(spacing, c);
		return new String(spacing);
	}

	private void print12vValues() throws IOException {
		String channelKey;

		// Walks every L2ChannelPower constant in declaration order, skips UNKNOWN, and writes one
		// line per remaining constant.
		for (L2ChannelPower channel : L2ChannelPower.values()) {
			if (channel.equals(L2ChannelPower.UNKNOWN)) {
				continue;
			}

			// All figures are formatted before the row is built. The 6Hz value is read first but
			// printed last.
			String formatted6hz = format.format((channel.get6hz_12vCurrent()));
			String formattedspike = format.format(channel.getPowerCycledSpike12vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency12vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime12vCurrent());

			channelKey = channel.name();
			// Row layout: the name padded to 30, spike to 14, latency to 17, read time to 12, then
			// the 6Hz value with no padding, so the line has no trailing spaces. For example, a
			// three-letter name is followed by 27 spaces, then a spike of 0.5 appears as "0.5000"
			// plus 8 spaces.
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + formatted6hz;
			// Lines end in CR LF whatever the platform's line separator is.
			this.write(formattedOuput + "\r\n");
		}

	}

	/**
	 * Same layout and row order as print12vValues, but reads each channel's 24 V getters.
	 */
	private void print24vValues() throws IOException {
		String channelKey;

		for (L2ChannelPower channel : L2ChannelPower.values()) {
			if (channel.equals(L2ChannelPower.UNKNOWN)) {
				continue;
			}

			// 24 V versions of the same four figures; formats and widths are unchanged.
			String formatted6hz = format.format((channel.get6hz_24vCurrent()));
			String formattedspike = format.format(channel.getPowerCycledSpike24vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency24vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime24vCurrent());

			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + formatted6hz;
			this.write(formattedOuput + "\r\n");
		}

	}

	private void print3v6Values() throws IOException {
		String channelKey;

		// Walks SoloChannelPower instead of the L2 enums and also skips its UNKNOWN constant.
		for (SoloChannelPower channel : SoloChannelPower.values()) {
			if (channel.equals(SoloChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted6hz = format.format((channel.get_3v6Current()));


			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			// Each row is only the name padded to 30 followed by the 3.6 V figure, so the value
			// starts at character 31.
			formattedOuput = formattedOuput + formatted6hz;
			this.write(formattedOuput + "\r\n");
		}

	}
	/**
	 * Header for the RevC tables. A first row places "Remaining" over the latency column, a second
	 * row gives the column labels, and a third row is a rule of dashes. The widths match
	 * print12vValues and print24vValues, so the rule is 30+14+17+12+12 = 85 characters.
	 */
	private void printHeader() throws IOException {
		String formattedHeader = String.format("%1$-" + columnsize1 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "Remaining");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		this.write(formattedHeader + "\r\n");

		formattedHeader = String.format("%1$-" + columnsize1 + "s", "Channel");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", "First 100ms");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "Latency Period");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "Read time");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "6Hz");

		this.write(formattedHeader + "\r\n");

		formattedHeader = createString(columnsize1, '-');
		formattedHeader = formattedHeader + createString(columnsize2, '-');
		formattedHeader = formattedHeader + createString(columnsize3, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		this.write(formattedHeader + "\r\n");
	}

	/**
	 * Same as print12vValues but walks RevFChannelPower, reading the same 12 V getters and
	 * skipping its UNKNOWN constant.
	 */
	private void printRevF12vValues() throws IOException {
		String channelKey;

		for (RevFChannelPower channel : RevFChannelPower.values()) {
			if (channel.equals(RevFChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted6hz = format.format((channel.get6hz_12vCurrent()));
			String formattedspike = format.format(channel.getPowerCycledSpike12vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency12vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime12vCurrent());

			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + formatted6hz;
			this.write(formattedOuput + "\r\n");
		}

	}

	/**
	 * Same as print24vValues but walks RevFChannelPower.
	 */
	private void printRevF24vValues() throws IOException {
		String channelKey;

		for (RevFChannelPower channel : RevFChannelPower.values()) {
			if (channel.equals(RevFChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted6hz = format.format((channel.get6hz_24vCurrent()));
			String formattedspike = format.format(channel.getPowerCycledSpike24vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency24vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime24vCurrent());

			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + formatted6hz;
			this.write(formattedOuput + "\r\n");
		}

	}

	/**
	 * Identical to printHeader except that the spike column is labelled "First 60ms" instead of
	 * "First 100ms". The widths and the 85-character rule are the same.
	 */
	private void printRevFHeader() throws IOException {
		String formattedHeader = String.format("%1$-" + columnsize1 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "Remaining");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		this.write(formattedHeader + "\r\n");

		formattedHeader = String.format("%1$-" + columnsize1 + "s", "Channel");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", "First 60ms");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "Latency Period");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "Read time");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "6Hz");

		this.write(formattedHeader + "\r\n");

		formattedHeader = createString(columnsize1, '-');
		formattedHeader = formattedHeader + createString(columnsize2, '-');
		formattedHeader = formattedHeader + createString(columnsize3, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		this.write(formattedHeader + "\r\n");
	}

	/**
	 * RevG rows add two columns to the RevC layout: the remaining read time after the read time,
	 * and a 12Hz value after 6Hz. The 6Hz value is padded to 12 here because it is no longer last.
	 * The 12Hz value ends the line unpadded.
	 */
	private void printRevG12vValues() throws IOException {
		String channelKey;

		for (RevGChannelPower channel : RevGChannelPower.values()) {
			if (channel.equals(RevGChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted6hz = format.format((channel.get6hz_12vCurrent()));
			String formatted12hz = format.format((channel.get12hz_12vCurrent()));
			String formattedspike = format.format(channel.getPowerCycledSpike12vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency12vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime12vCurrent());
			String formattedRemainingRead = format.format(channel.getPowerCycledRemainingReadTime12vCurrent());
			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedRemainingRead);
			// Padded because the 12Hz column follows it.
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formatted6hz);
			formattedOuput = formattedOuput + formatted12hz;

			this.write(formattedOuput + "\r\n");

		}

	}

	/**
	 * Same seven-column layout as printRevG12vValues, reading the 24 V getters instead.
	 */
	private void printRevG24vValues() throws IOException {
		String channelKey;

		for (RevGChannelPower channel : RevGChannelPower.values()) {
			if (channel.equals(RevGChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted6hz = format.format((channel.get6hz_24vCurrent()));
			String formatted12hz = format.format((channel.get12hz_24vCurrent()));

			String formattedspike = format.format(channel.getPowerCycledSpike24vCurrent());
			String formattedLatency = format.format(channel.getPowerCycledLatency24vCurrent());
			String formattedReadTime = format.format(channel.getPowerCycledReadTime24vCurrent());
			String formattedRemainingRead = format.format(channel.getPowerCycledRemainingReadTime24vCurrent());
			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize2 + "s", formattedspike);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize3 + "s", formattedLatency);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedReadTime);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formattedRemainingRead);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formatted6hz);
			formattedOuput = formattedOuput + formatted12hz;

			this.write(formattedOuput + "\r\n");
		}

	}

	/**
	 * Header for the RevG tables, with seven columns matching printRevG12vValues and
	 * printRevG24vValues. Its rule is 30+14+17+4×12 = 109 characters. The first row holds the
	 * upper words of two-line labels ("1st", "Remaining", "remaining ") above the spike, latency
	 * and remaining-read columns.
	 */
	private void printRevGHeader() throws IOException {
		String formattedHeader = String.format("%1$-" + columnsize1 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", "1st");

		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "Remaining");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "remaining ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", " ");
		this.write(formattedHeader + "\r\n");

		formattedHeader = String.format("%1$-" + columnsize1 + "s", "Channel");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", "50ms");

		formattedHeader = formattedHeader + String.format("%1$-" + columnsize3 + "s", "latency");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "Read");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "read");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "6Hz");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "12Hz");
		this.write(formattedHeader + "\r\n");

		formattedHeader = createString(columnsize1, '-');
		formattedHeader = formattedHeader + createString(columnsize2, '-');
		formattedHeader = formattedHeader + createString(columnsize3, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		this.write(formattedHeader + "\r\n");
	}

	/**
	 * Solo2 rows use the 12-character width for every figure column after the name. The
	 * intermittent figure comes first, under "<=2Hz", followed by 4Hz and 8Hz. The 16Hz value ends
	 * the line unpadded.
	 */
	@SuppressWarnings("static-access")
	private void printSolo23v6Values() throws IOException {
		String channelKey;

		for (Solo2ChannelPower channel : Solo2ChannelPower.values()) {
			if (channel.equals(Solo2ChannelPower.UNKNOWN)) {
				continue;
			}

			String formatted4hz = format.format((channel.getC_4hz_3V6()));
			String formatted8hz = format.format((channel.getC_8hz_3V6()));
			String formatted16hz = format.format((channel.getC_16hz_3V6()));
			String formatted2Hz = format.format((channel.getC_Intermittent()));

			channelKey = channel.name();
			String formattedOuput = String.format("%1$-" + columnsize1 + "s", channelKey);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formatted2Hz);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formatted4hz);
			formattedOuput = formattedOuput + String.format("%1$-" + columnsize4 + "s", formatted8hz);
			formattedOuput = formattedOuput + formatted16hz;

			this.write(formattedOuput + "\r\n");

		}

	}
	/**
	 * Matches printSolo23v6Values: a 30-wide name column, four 12-wide labels, and a rule of
	 * 30+4×12 = 78 dashes. Unlike the other headers, it has no upper label row.
	 */
	private void printSolo2Header() throws IOException {
		String formattedHeader = String.format("%1$-" + columnsize1 + "s", "Channel");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "<=2Hz");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "4Hz");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "8Hz");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize4 + "s", "16Hz");

		this.write(formattedHeader + "\r\n");

		formattedHeader = createString(columnsize1, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		formattedHeader = formattedHeader + createString(columnsize4, '-');
		this.write(formattedHeader + "\r\n");
	}
	
	
	/**
	 * Header for the Solo table: a first row of 44 spaces (30+14), a label row, and a rule of
	 * 30+14 = 44 dashes.
	 */
	private void printSoloHeader() throws IOException {
		String formattedHeader = String.format("%1$-" + columnsize1 + "s", " ");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize2 + "s", " ");
		this.write(formattedHeader + "\r\n");

		formattedHeader = String.format("%1$-" + columnsize1 + "s", "Channel");
		formattedHeader = formattedHeader + String.format("%1$-" + columnsize1 + "s", "6Hz");

		this.write(formattedHeader + "\r\n");

		formattedHeader = createString(columnsize1, '-');
		formattedHeader = formattedHeader + createString(columnsize2, '-');

		this.write(formattedHeader + "\r\n");
	}

	/**
	 * Writes the sections in a fixed order: RevG, Solo2, Solo, RevF, then RevC, with 12 V before
	 * 24 V where both exist. Each section starts with a blank line and a title line, then its
	 * header, then its rows.
	 */
	public void writeData() throws IOException {
		this.write("\r\n" + "L2 RevG 12V" + "\r\n");
		printRevGHeader();
		printRevG12vValues();
		this.write("\r\n" + "L2 RevG 24V" + "\r\n");
		printRevGHeader();
		printRevG24vValues();
		this.write("\r\n" + "Solo2 3.6V" + "\r\n");
		printSolo2Header();
		printSolo23v6Values();
		this.write("\r\n" + "Solo 3.6V" + "\r\n");
		printSoloHeader();
		print3v6Values();
		this.write("\r\n" + "L2 RevF 12V" + "\r\n");
		printRevFHeader();
		printRevF12vValues();
		this.write("\r\n" + "L2 RevF 24V" + "\r\n");
		printRevFHeader();
		printRevF24vValues();
		this.write("\r\n" + "L2 RevC 12V" + "\r\n");
		printHeader();
		print12vValues();
		this.write("\r\n" + "L2 RevC 24V" + "\r\n");
		printHeader();
		print24vValues();
		// Closing flushes the buffered text to the file. Any later write, including a second
		// writeData call on this instance, throws IOException.
		this.close();
	}

}
