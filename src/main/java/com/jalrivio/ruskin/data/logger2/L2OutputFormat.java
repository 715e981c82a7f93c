/*
 * Defines the text line formats a logger can stream or record, from raw and calibrated CSV-style
 * output to ECO tab-separated output. Each constant carries a receive regex, a fixed character
 * overhead, one header index per firmware variant (-1 where that variant has none), a calibrated
 * flag, a display name, the time and separator parts, and an example line. Static lookups turn
 * header indices or names into constants. Instance methods build a per-channel template, size
 * samples from it, and check a streamed line by counting its fields.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum L2OutputFormat
	{
		/**
		 * Arguments in constructor order: receive regex, character overhead, header indices for
		 * fw100, fw101, fw102 and fw103, calibrated flag, display name, time format, time/value
		 * separator, value format, value separator, example line.
		 */
		BETA("TIM (.*)\r\n", 21, 0, 0, -1, -1, false, "beta", Timeformat.DATETIME_NO_SPACES, TimeValueSeperator.SPACE, ValueFormat.VALUE, ValueSeperator.COMMA, "TIM YYYYMMDDhhmmss <val1>, <val2>, <valN>\r\n")
		{

		},
		RAWTEXT01("(.*)\r\n", 26, 1, 1, -1, -1, false, "raw 1", Timeformat.ISO8601, TimeValueSeperator.SPACE, ValueFormat.VALUE, ValueSeperator.SPACE, "YYYY-MM-DD hh:mm:ss.ttt <val1> <val2>\r\n")
		{

		},
		RAWTEXT02("(.*)\r\n", 26, 6, 6, -1, -1, false, "raw 2", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "YYYY-MM-DD hh:mm:ss.ttt, <val1>, <val2>\r\n")
		{

		},
		CALTEXT01("(.*)\r\n", 26, 2, 2, 2, 0, true, "Standard resolution", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "YYYY-MM-DD hh:mm:ss.ttt, <val1>, <val2>\r\n")
		{

		},
		CALTEXT02("(.*)\r\n", 26, 5, 5, 5, 1, true, "Standard resolution (units)", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE_UNIT, ValueSeperator.COMMA, "YYYY-MM-DD hh:mm:ss.ttt, <val1 unit1>, <val2 unit2>\r\n")
		{

		},
		CALTEXT03("(.*)\r\n", 26, -1, -1, -1, 2, true, "Highest resolution (RBRquartz)", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "YYYY-MM-DD hh:mm:ss.ttt, <val1>, <val2>\r\n")
		{

		},
		CALTEXT04("(.*)\r\n", 26, -1, -1, -1, 3, true, "Engineering", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "YYYY-MM-DD hh:mm:ss.ttt, <val1e+000>, <val2e+000>\r\n")
		{

		},
		CALTEXT06("(.*)\r\n", 11, -1, -1, 7, -1, true, "Compact", Timeformat.MILLISECONDS, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "ttt, <val1>, <val2>\r\n")
		{

		},
		CALTEXT07("(.*)\r\n", 45, -1, -1, -1, -1, true, "Standard resolution (checksum)", Timeformat.ISO8601, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "RBR <sn>, YYYY-MM-DD hh:mm:ss.ttt, <val1>, <val2>, ...<crc>\r\n")
		{

		},
		CALTEXT08("(.*)\r\n", 11, -1, -1, 8, -1, true, "Compact (Highest resolution)", Timeformat.MILLISECONDS, TimeValueSeperator.COMMA, ValueFormat.VALUE, ValueSeperator.COMMA, "ttt, <val1>, <val2>\r\n")
		{

		},
		ECOTEXT01("(.*)\r\n", 24, -1, -1, -1, -1, true, "Wetlabs ECO (Timestamped)", Timeformat.ECOPUCK_FORMAT, TimeValueSeperator.SPACE, ValueFormat.VALUE, ValueSeperator.TAB, "99/99/99 99:99:99 <wavelength>\t<val1>\t<wavelength\t<val2>\t<wavelength>\t<val3>\r\n")
		{

		},
		ECOTEXT02("(.*)\r\n", 4, -1, -1, -1, -1, true, "Wetlabs ECO", Timeformat.BLANK, TimeValueSeperator.EMPTY, ValueFormat.VALUE, ValueSeperator.TAB, "<wavelength>\t<val1>\t<wavelength\t<val2>\t<wavelength>\t<val3>\r\n")
		{

		};

		/**
		 * Arrays.asList gives a fixed-size list per call, so callers can set elements but add or
		 * remove throws UnsupportedOperationException.
		 */
		public static
			List<L2OutputFormat> getL3CalibratedOutputFormats()
		{
			return Arrays.asList(CALTEXT01, CALTEXT02, CALTEXT03, CALTEXT04, CALTEXT07);
		}

		public static
			List<L2OutputFormat> getSEN3CalibratedOutputFormats()
		{
			return Arrays.asList(CALTEXT06, CALTEXT08);
		}

		public static
			List<L2OutputFormat> getSL3CalibratedOutputFormats()
		{
			return Arrays.asList(CALTEXT01, CALTEXT02, CALTEXT03);
		}

		/**
		 * Indices 0 to 4 follow the order of getL3CalibratedOutputFormats; any other index falls
		 * back to CALTEXT01 rather than null.
		 */
		public static
			L2OutputFormat getFormatFromL3Header(int index)
		{
			switch (index)
			{
			case 0:
				return CALTEXT01;
			case 1:
				return CALTEXT02;
			case 2:
				return CALTEXT03;
			case 3:
				return CALTEXT04;
			case 4:
				return CALTEXT07;
			}
			return CALTEXT01;
		}

		/**
		 * Only indices 2, 5, 7, 8 and 9 are recognised; anything else falls back to CALTEXT01
		 * rather than null.
		 */
		public static
			L2OutputFormat getFormatFromSL3Header(int index)
		{
			switch (index)
			{
			case 2:
				return CALTEXT01;
			case 5:
				return CALTEXT02;
			case 7:
				return CALTEXT06;
			case 8:
				return CALTEXT03;
			case 9:
				return CALTEXT08;
			}
			return CALTEXT01;
		}

		/**
		 * The four firmware lookups scan values() in declaration order and return the first match.
		 * The headerIndex >= 0 guard stops -1 from matching the constants that use -1 for "no
		 * index". Unknown indices give null: fw100 index 1 gives RAWTEXT01, while index 3 gives
		 * null.
		 */
		public static
			L2OutputFormat headerIndex_fw100_ToL2OuputFormat(int headerIndex)
		{
			for (L2OutputFormat format : L2OutputFormat.values())
			{
				if (headerIndex >= 0 && headerIndex == format.getHeaderIndex_fw100())
				{
					return format;
				}
			}
			return null;
		}

		public static
			L2OutputFormat headerIndex_fw101_ToL2OuputFormat(int headerIndex)
		{
			for (L2OutputFormat format : L2OutputFormat.values())
			{
				if (headerIndex >= 0 && headerIndex == format.getHeaderIndex_fw101())
				{
					return format;
				}
			}
			return null;
		}

		public static
			L2OutputFormat headerIndex_fw102_ToL2OuputFormat(int headerIndex)
		{
			for (L2OutputFormat format : L2OutputFormat.values())
			{
				if (headerIndex >= 0 && headerIndex == format.getHeaderIndex_fw102())
				{
					return format;
				}
			}
			return null;
		}

		public static
			L2OutputFormat headerIndex_fw103_ToL2OuputFormat(int headerIndex)
		{
			for (L2OutputFormat format : L2OutputFormat.values())
			{
				if (headerIndex >= 0 && headerIndex == format.getHeaderIndex_fw103())
				{
					return format;
				}
			}

			return null;
		}

		/**
		 * Matches case-insensitively on either the constant name or the display name, so
		 * "caltext01" and "standard resolution" both give CALTEXT01. No match gives null, and a
		 * null string throws NullPointerException.
		 */
		public static
			L2OutputFormat stringToL2OuputFormat(String string)
		{
			for (L2OutputFormat format : L2OutputFormat.values())
			{
				if (string.toLowerCase(Locale.ROOT).equals(format.toString().toLowerCase(Locale.ROOT)) || string.toLowerCase(Locale.ROOT).equals(format.displayName.toLowerCase(Locale.ROOT)))
				{
					return format;
				}
			}
			return null;
		}

		private String recieveExpression;
		private int headerIndex_fw100, headerIndex_fw101, headerIndex_fw102, headerIndex_fw103;
		private boolean isCalibrated;
		private String displayName, format;
		private Timeformat time;
		private TimeValueSeperator tvseperator;
		private ValueSeperator vseperator;
		private ValueFormat vformat;
		/**
		 * Base count that getBytesPerSample adds the per-channel widths to.
		 */
		private int characterOverhead;

		private
			L2OutputFormat(String receiveExpression, int characterOverhead, int headerIndex_fw100, int headerIndex_fw101, int headerIndex_fw102, int headerIndex_fw103, boolean isCalibrated, String displayName, Timeformat time, TimeValueSeperator tvseperator, ValueFormat vformat, ValueSeperator vseperator, String format)
		{
			this.recieveExpression = receiveExpression;
			this.characterOverhead = characterOverhead;
			this.headerIndex_fw100 = headerIndex_fw100;
			this.headerIndex_fw101 = headerIndex_fw101;
			this.headerIndex_fw102 = headerIndex_fw102;
			this.headerIndex_fw103 = headerIndex_fw103;
			this.isCalibrated = isCalibrated;
			this.displayName = displayName;
			this.time = time;
			this.tvseperator = tvseperator;
			this.vseperator = vseperator;
			this.vformat = vformat;
			this.format = format;
		}

		/**
		 * Allows 10 characters plus one value separator per channel. CALTEXT01 with 3 channels
		 * gives 26 + 3 * (10 + 2) = 62, and ECOTEXT02 with 3 channels gives 4 + 3 * (10 + 1) = 37.
		 */
		public
			int getBytesPerSample(int numberOfChannels)
		{
			int bytesPerSample = this.getCharacterOverhead();
			bytesPerSample += numberOfChannels * (10 + this.vseperator.getValueSeperator().length());
			return bytesPerSample;
		}

		public
			int getCharacterOverhead()
		{
			return characterOverhead;
		}

		public
			String getDisplayName()
		{
			return displayName;
		}

		/**
		 * Counts only the literal characters left in the tooltip, then adds a fixed reading width
		 * per channel. "<[^ ]*" removes each placeholder up to the next space, along with its
		 * trailing comma and, for the last one, the literal \r\n text and line separator. ">"
		 * drops brackets left after a unit. For CALTEXT01 with two space-free key prefixes,
		 * "Standard resolution: YYYY-MM-DD hh:mm:ss.ttt,  " remains (47 characters), giving 47 + 2
		 * * 11 = 69.
		 */
		public
			int getExpectedSampleLength(L2RuskinChannel[] channels)
		{
			String basetooltip = this.getToolTipText(channels);
			String expanded = basetooltip.replaceAll("<[^ ]*", "").replaceAll(">", "").replaceAll("\\\\r\\\\n", "");
			return expanded.length() + this.getCharactersPerReading() * channels.length;
		}

		/**
		 * Only CALTEXT03 and CALTEXT08 get 23 characters and CALTEXT04 gets 15; every other format
		 * uses 11.
		 */
		private
			int getCharactersPerReading()
		{
			int i;
			switch (this)
			{
			case CALTEXT03:
			case CALTEXT08:
				i = 11 + 10 + 1 + 1;
				break;
			case CALTEXT04:
				i = 15;
				break;
			default:
				i = 11;
				break;
			}
			return i;
		}

		public
			String getFormat()
		{
			return format;
		}

		/**
		 * Replaces "val" with the first four characters of the channel type key plus "Val", and
		 * "unit" with the plain units text. CALTEXT02 with a key starting "Temp" and units "C"
		 * gives "YYYY-MM-DD hh:mm:ss.ttt, <TempVal C>\r\n". A type key shorter than four
		 * characters throws StringIndexOutOfBoundsException.
		 */
		public
			String getFormat(L2RuskinChannel[] channels)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(time.getTimeformat()).append(tvseperator.getTimeValueSeperator());

			for (L2RuskinChannel channel : channels)
			{
				String value = this.vformat.getValueFormat() + this.vseperator.getValueSeperator();
				value = value.replace("val", channel.getTypeKey().substring(0, 4) + "Val");
				value = value.replace("unit", channel.getUnitsPlainText());
				sb.append(value);
			}

			String uniqueFormat = sb.toString();

			// Cuts the separator left after the last channel and appends the escaped text \r\n,
			// not real CR LF characters. With no channels, lastIndexOf either lands on a matching
			// time separator or returns -1, and substring then throws.
			uniqueFormat = uniqueFormat.substring(0, uniqueFormat.lastIndexOf(this.vseperator.getValueSeperator())) + "\\r\\n";

			// Only the checksum format wraps the line with a serial-number prefix and a checksum
			// field before the line end.
			if (this.equals(CALTEXT07))
			{
				uniqueFormat = "RBR <sn>, " + uniqueFormat.replace("\\r\\n", ", <checksum>\\r\\n");
			}

			return uniqueFormat;
		}

		public
			int getHeaderIndex_fw100()
		{
			return headerIndex_fw100;
		}

		public
			int getHeaderIndex_fw101()
		{
			return headerIndex_fw101;
		}

		public
			int getHeaderIndex_fw102()
		{
			return headerIndex_fw102;
		}

		public
			int getHeaderIndex_fw103()
		{
			return headerIndex_fw103;
		}

		public
			String getReceiveExpression()
		{
			return recieveExpression;
		}

		/**
		 * getExpectedSampleLength depends on this shape: display name, ": ", template and the
		 * platform line separator.
		 */
		public
			String getToolTipText(L2RuskinChannel[] channels)
		{
			return String.format("%s: %s%n", this.getDisplayName(), this.getFormat(channels));
		}

		public
			boolean isCalibrated()
		{
			return isCalibrated;
		}

		/**
		 * BETA, the raw formats, CALTEXT06 and the ECO formats are in neither precision set, so
		 * both checks return false for them.
		 */
		public
			boolean isHighPrecision()
		{
			return this.equals(L2OutputFormat.CALTEXT03) || this.equals(L2OutputFormat.CALTEXT04) || this.equals(L2OutputFormat.CALTEXT08);
		}

		public
			boolean isLowPrecision()
		{
			return this.equals(L2OutputFormat.CALTEXT01) || this.equals(L2OutputFormat.CALTEXT02) || this.equals(L2OutputFormat.CALTEXT07);
		}

		/**
		 * Checks only the field count, not the content. The default case expects a timestamp plus
		 * N values. RAWTEXT01 splits on single spaces, so the date and time count as two fields.
		 * BETA's first comma field holds "TIM", the timestamp and the first value together, so it
		 * expects N. String.split drops trailing empty fields.
		 */
		public
			boolean isOfExpectedStreamedFormat(String data, int numberOfChannels)
		{

			switch (this)
			{
			case BETA:
				return isBeta(data, numberOfChannels);
			case CALTEXT07:
				return isCalText07(data, numberOfChannels);
			case ECOTEXT01:
			case ECOTEXT02:
				return isEco01(data, numberOfChannels);
			case RAWTEXT01:
				return isRaw01(data, numberOfChannels);
			default:
				return isCalText01(data, numberOfChannels);
			}

		}

		private
			boolean isBeta(String data, int numberOfChannels)
		{
			return data.split(", ").length == numberOfChannels;
		}

		private
			boolean isCalText01(String data, int numberOfChannels)
		{
			return data.split(", ").length == 1 + numberOfChannels;
		}

		private
			boolean isCalText07(String data, int numberOfChannels)
		{
			// The serial and checksum fields add two fields beyond the timestamp.
			return data.split(", ").length == 3 + numberOfChannels;
		}

		private
			boolean isEco01(String data, int numberOfChannels)
		{
			// Expects wavelength/value pairs. ECOTEXT01 uses this rule too, although its timestamp
			// shares the first tab field.
			return data.split("\t").length == 2 * numberOfChannels;
		}

		private
			boolean isRaw01(String data, int numberOfChannels)
		{
			return data.split(" ").length == 2 + numberOfChannels;
		}

		/**
		 * EMPTY is used only by ECOTEXT02, which has no time part.
		 */
		public static
			enum TimeValueSeperator
		{
			COMMA(", "), EMPTY(""), SPACE(" ");

			private String seperator;

			private
				TimeValueSeperator(String seperator)
			{
				this.seperator = seperator;
			}

			public
				String getTimeValueSeperator()
			{
				return seperator;
			}

		}

		public static
			enum ValueSeperator
		{
			COMMA(", "), SPACE(" "), TAB("\t");

			private String seperator;

			private
				ValueSeperator(String seperator)
			{
				this.seperator = seperator;
			}

			public
				String getValueSeperator()
			{
				return seperator;
			}
		}

		public static
			enum Timeformat
		{
			BLANK(""), DATETIME_NO_SPACES("YYYYMMDDhhmmss"), MILLISECONDS("ttt"), ECOPUCK_FORMAT("YY/MM/DD hh:mm:ss"), ISO8601("YYYY-MM-DD hh:mm:ss.ttt");
			private String format;

			private
				Timeformat(String format)
			{
				this.format = format;
			}

			public
				String getTimeformat()
			{
				return format;
			}
		}

		/**
		 * getFormat substitutes into the "val" and "unit" text of these patterns.
		 */
		public static
			enum ValueFormat
		{
			VALUE("<val>"), VALUE_UNIT("<val unit>");

			private String format;

			private
				ValueFormat(String format)
			{
				this.format = format;
			}

			public
				String getValueFormat()
			{
				return format;
			}

		}
	}
