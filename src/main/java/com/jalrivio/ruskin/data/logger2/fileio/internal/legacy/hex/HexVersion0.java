/*
 * Reads the text HEX format, where header lines are followed by lines of hexadecimal sample data.
 * matches reads the first line and accepts it when it begins with "RBR". postParse collects lines
 * until the first one that looks like data. It then runs one compound regular expression over the
 * collected header text. Each match sets one top-level named group, and the first mapper that
 * recognises that group copies the captured values into the item map of a DeploymentSection. The
 * map is stored under "deployment", and parsing fails when no model line was found.
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.legacy.hex;

import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Parser for the RBR HEX file format.
 */
public final class HexVersion0 extends Parser {
  /**
   * Used only as a holder for the item map the mappers fill; its parse reads nothing and returns
   * 0.
   */
  private static final class DeploymentSection extends Parser {
    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      return false;
    }

    @Override
    public int parse(final InputStream in)
        throws IOException, ParseException {
      return 0;
    }

    @Override
    protected int postParse(final InputStream in)
        throws IOException, ParseException {
      return 0;
    }
  }

  /**
   * Returning true means the match was handled, which stops the search over the remaining mappers.
   */
  @FunctionalInterface
  private interface Mapper {
    boolean map(DeploymentSection section, Matcher matcher);
  }

  private static final Logger LOG = Logger.getLogger(HexVersion0.class);

  /**
   * At each position the alternatives are tried in array order, so the specific patterns come
   * before JUNK. JUNK takes any other non-empty line and has no mapper, so such lines are dropped.
   * Group names must be unique across the whole array, because they are joined into one pattern.
   */
  private static final String[] REGEXES = {
      // Header 1 - File type and ruskin version
      /*
      rbr xr420, r8 500hz v4.10  00233936  (ruskin version number - 3.35)
      */
      "(?<HEADER1>^RBR\\s+(?<MODEL>[A-Z]+-\\d+)\\s+(?<VERSION>(\\d+\\.?)+)\\s+(?<SERIAL>\\d+)\\s+\\(Ruskin version number - (?<RUSKIN>\\d+(\\.\\d+)*)\\)\\s*?$)", // NOLINT

      // Header 2 - Date and time host
      /*
      Host time   09.21.13   16.00.19
      */
      "(?<HEADER2>^Host time\\s+(?<HOSTDATE>\\d{2}.\\d{2}.\\d{2})\\s+(?<HOSTTIME>\\d{2}.\\d{2}.\\d{2})\\s*?$)",

      // Header 3 - Date and time logger
      /*
      Logger time 09.21.13   16.00.19
      */
      "(?<HEADER3>^Logger time\\s+(?<LOGGERDATE>\\d{2}.\\d{2}.\\d{2})\\s+(?<LOGGERTIME>\\d{2}.\\d{2}.\\d{2})\\s*?$)",

      // Header 4 - Date and time start
      /*
      Logging start                        s
      */
      "(?<HEADER4>^Logging start\\s+(?<STARTDATE>\\d{2}.\\d{2}.\\d{2})\\s+(?<STARTTIME>\\d{2}.\\d{2}.\\d{2})\\s*?$)",

      // Header 5 - Date and time end
      /*
      Logging end                          s
      */
      "(?<HEADER5>^Logging end\\s+(?<ENDDATE>\\d{2}.\\d{2}.\\d{2})\\s+(?<ENDTIME>\\d{2}.\\d{2}.\\d{2})\\s*?$)",

      // Header 6 - Sample period
      /*
      Sample period  00.00.01
      */
      "(?<HEADER6>^Sample period\\s+(?<PERIOD>\\d{2}.\\d{2}.\\d{2})\\s*?$)",

      // Header 7 - Channel details
      /*
      Number of channels = 14, number of samples = 250, mode: average
      */
      "(?<HEADER7>^Number of channels\\s*=\\s*(?<NUMBERCHANNELS>\\d+),\\s*number of samples\\s*=\\s*(?<NUMBERSAMPLES>\\d+),\\s*mode:\\s*(?<MODE>.+)\\s*?$)", // NOLINT

      // Header 8 - Optional calibration data
      /*
      Calibration 1: 0.043224 0.0000474150 0.00000000161700    00000000000000000000 00000000000000000000 00000268768814912.000     mmho/cm
      */
      "(?<CALIBRATION>^Calibration\\s*(?<CALIBRATIONCHANNELID>\\d+):\\s*(?<CALIBRATIONVALUES>(([+-]?\\d+(\\.\\d+)?)\\s*?)+)(?<CALIBRATIONUNITS>\\S+)\\s*?$)", // NOLINT

      // Header 9 - Conductivity
      /*
      Correction to conductivity: 1.00000  0  0  0  0 0
      */
      "(?<HEADER8>^Correction to conductivity:\\s*(?<CONDUCTIVITYVALUES>([+-]?\\d+(\\.\\d+)?(e[+-]?\\d+)?\\s*)+)\\s*?$)", // NOLINT

      // Header 10 - Memory type and serial
      /*
      Memory type:  ADESTO 16Mbit 0023
      */
      "(?<HEADER9>^Memory type:\\s*(?<MEMORYCODE>\\S+)\\s+(?<MEMORYSERIAL>\\S+?)\\s*?$)",

      // Header 11 - Averaging
      /*
      Averaging:  0 seconds
      */
      "(?<HEADER10>^Averaging:\\s*(?<AVERAGING>\\d+)\\s*seconds\\s*?$)",

      // Header 12 -  Logger Start
      /*
      Logger start: Timer and don't care
      */
      "(?<HEADER11>^Logger start:\\s*(?<LOGGERSTART>(\\s|\\S)+?)\\s*?$)",

      // Header 13 -  Number of bytes in header
      /*
      Number of bytes in header  901
      */
      "(?<HEADER12>^Number of bytes in header\\s*(?<HEADERBYTES>\\d+)\\s*?$)",

      // Header 14 -  Number of bytes of data
      /*
      Number of bytes of data  41104
      */
      "(?<HEADER13>^Number of bytes of data\\s*(?<DATABYTES>\\d+)\\s*?$)",

      // Header 15 -  Timestamps
      /*
      Timestamp 07.11.16   18.42.25  at sample 17 of type: Internal error
      Timestamp 15.03.18  11.24.38  at sample 2500 of type: Battery voltage is 1.5 V
      */
      "(?<TIMESTAMP>^Timestamp (?<TIMESTAMPDATE>\\d+.\\d+.\\d+)\\s*(?<TIMESTAMPTIME>\\d+.\\d+.\\d+)\\s*at sample\\s*(?<TIMESTAMPSAMPLE>\\d+)\\s*of type:\\s*(?<TIMESTAMPTYPE>(\\s|\\S)+?)\\s*?$)", // NOLINT

      // Header 16 -  Channel names header
      /*
      Ch1      Ch2      Ch3      Ch4      Ch5      Ch6      Ch7      Ch8      Ch9      Ch10     Vbat

         T         TC
      */
      "(?<HEADER>^\\s*?$^\\s+(?<CHANNELNAMES>(\\S+\\s*?)+)\\s*?$)",

      // If none of the above, junk it
      "(?<JUNK>^.+?$)",};

  private static final Pattern PATTERN_HEADER;
  /**
   * A data line is 48 digits or upper-case letters, optionally followed by whitespace. This
   * pattern has no case-insensitive flag, and ^ anchors it at the start of the line.
   */
  private static final Pattern PATTERN_DATA = Pattern.compile("^[0-9A-Z]{48}\\s*$");
  /**
   * Filled once in the static block below and searched in that order for every header match.
   */
  private static final List<Mapper> MAPPERS = new ArrayList<>();

  // Build the compound pattern from the list above
  static {
    final StringBuilder builder = new StringBuilder();
    for (int i = 0; i < REGEXES.length; i += 1) {
      if (i != 0) {
        builder.append("|");
      }
      builder.append(REGEXES[i]);
    }
    // MULTILINE lets ^ and $ match at each line inside the joined header text, and
    // CASE_INSENSITIVE lets lower-case lines such as the example above match.
    PATTERN_HEADER = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    // Fires only for the identification line. Its trimmed model, serial, version and Ruskin values
    // are the items later checked for "model".
    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER1") == null) {
        return false;
      } else {
        section.getItems().put("model", matcher.group("MODEL").trim());
        section.getItems().put("serial", matcher.group("SERIAL").trim());
        section.getItems().put("version", matcher.group("VERSION").trim());
        section.getItems().put("ruskin", matcher.group("RUSKIN").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER2") == null) {
        return false;
      } else {
        section.getItems().put("hostDate", matcher.group("HOSTDATE").trim());
        section.getItems().put("hostTime", matcher.group("HOSTTIME").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER3") == null) {
        return false;
      } else {
        section.getItems().put("loggerDate", matcher.group("LOGGERDATE").trim());
        section.getItems().put("loggerTime", matcher.group("LOGGERTIME").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER4") == null) {
        return false;
      } else {
        section.getItems().put("startDate", matcher.group("STARTDATE").trim());
        section.getItems().put("startTime", matcher.group("STARTTIME").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER5") == null) {
        return false;
      } else {
        section.getItems().put("endDate", matcher.group("ENDDATE").trim());
        section.getItems().put("endTime", matcher.group("ENDTIME").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER6") == null) {
        return false;
      } else {
        section.getItems().put("samplePeriod", matcher.group("PERIOD").trim());
        return true;
      }
    });

    // "Number of channels = 3" creates three maps holding channel numbers 1, 2 and 3. The count
    // itself is not stored.
    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER7") == null) {
        return false;
      } else {
        final int nChannels = Integer.parseInt(matcher.group("NUMBERCHANNELS").trim());
        final List<HashMap<String, Object>> channels = new ArrayList<>(nChannels);
        for (int i = 1; i <= nChannels; i += 1) {
          // The list starts empty and grows by one per pass, so index i - 1 always exists when it
          // is written.
          while (channels.size() < i) {
            channels.add(new HashMap<>());
          }
          channels.get(i - 1).put("channel", i);
        }
        // This put replaces any channel list built by earlier name or calibration lines.
        section.getItems().put("channels", channels);
        section.getItems().put("samples", matcher.group("NUMBERSAMPLES").trim());
        section.getItems().put("mode", matcher.group("MODE").trim());
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER8") == null) {
        return false;
      } else {
        // Values are split on single whitespace characters and empty pieces are dropped, so
        // "1.00000  0  0" becomes "1.00000", "0", "0".
        section.getItems().put(
            "conductivityValues",
            Arrays.asList(matcher.group("CONDUCTIVITYVALUES").trim().split("\\s")).stream().map(s -> s.trim()).filter(s -> !s.isEmpty())
                .collect(Collectors.toList()));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER9") == null) {
        return false;
      } else {
        // Both captures consist of non-space characters only, so no trim is applied.
        section.getItems().put("memoryCode", matcher.group("MEMORYCODE"));
        section.getItems().put("memorySerial", matcher.group("MEMORYSERIAL"));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER10") == null) {
        return false;
      } else {
        // Averaging, logger start and the byte counts below are stored as the captured strings,
        // without numeric conversion.
        section.getItems().put("averaging", matcher.group("AVERAGING"));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER11") == null) {
        return false;
      } else {
        section.getItems().put("loggerStart", matcher.group("LOGGERSTART"));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER12") == null) {
        return false;
      } else {
        section.getItems().put("headerBytes", matcher.group("HEADERBYTES"));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER13") == null) {
        return false;
      } else {
        section.getItems().put("dataBytes", matcher.group("DATABYTES"));
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("HEADER") == null) {
        return false;
      } else {
        // The channel list is created here if no count line came first. Labels then fill "name" by
        // position and extend the list as needed, so "Ch1 Ch2 Vbat" names entries 0 to 2.
        final ArrayList<HashMap<String, Object>> list =
            (ArrayList<HashMap<String, Object>>) section.getItems().computeIfAbsent("channels", k -> new ArrayList<HashMap<String, Object>>());
        // Splitting on single whitespace characters leaves empty strings between runs of spaces;
        // the filter removes them.
        final List<String> labels =
            Arrays.asList(matcher.group("CHANNELNAMES").trim().split("\\s")).stream().map(s -> s.trim()).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        for (int i = 0; i < labels.size(); i += 1) {
          while (list.size() <= i) {
            list.add(new HashMap<>());
          }
          list.get(i).put("name", labels.get(i));
        }
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("TIMESTAMP") == null) {
        return false;
      } else {
        // Each Timestamp line adds one map to the list, so repeated events keep their file order.
        final ArrayList<HashMap<String, Object>> list =
            (ArrayList<HashMap<String, Object>>) section.getItems().computeIfAbsent("timestamps", k -> new ArrayList<HashMap<String, Object>>());
        final HashMap<String, Object> timestamp = new HashMap<>();
        timestamp.put("date", matcher.group("TIMESTAMPDATE"));
        timestamp.put("time", matcher.group("TIMESTAMPTIME"));
        timestamp.put("sample", matcher.group("TIMESTAMPSAMPLE"));
        timestamp.put("type", matcher.group("TIMESTAMPTYPE"));
        list.add(timestamp);
        return true;
      }
    });

    MAPPERS.add((section, matcher) -> {
      if (matcher.group("CALIBRATION") == null) {
        return false;
      } else {
        final ArrayList<HashMap<String, Object>> list =
            (ArrayList<HashMap<String, Object>>) section.getItems().computeIfAbsent("channels", k -> new ArrayList<HashMap<String, Object>>());
        // Channel ids are one-based: "Calibration 2:" maps to index 1, and "Calibration 0:" gives
        // -1, which the check below rejects.
        final int channel = Integer.parseInt(matcher.group("CALIBRATIONCHANNELID")) - 1;
        // Calibration applies only to channels declared in the header
        if (channel < 0 || channel >= list.size()) {
          // Returns true after warning, so the line counts as handled and no later mapper sees it.
          LOG.warn("Ignoring calibration for undeclared channel " + matcher.group("CALIBRATIONCHANNELID"));
          return true;
        }
        // Calibration values are split and filtered the same way as the conductivity values, and
        // the units text is stored next to them.
        list.get(channel).put("calibration", Arrays.asList(matcher.group("CALIBRATIONVALUES").trim().split("\\s")).stream().map(s -> s.trim())
            .filter(s -> !s.isEmpty()).collect(Collectors.toList()));
        list.get(channel).put("units", matcher.group("CALIBRATIONUNITS").trim());
        return true;
      }
    });

    // Logs the full joined pattern once, when the class is initialised.
    LOG.info("HEX Pattern = " + PATTERN_HEADER.pattern());
  }

  @Override
  public boolean matches(final InputStream bis)
      throws IOException {
    // Reading a line through a new reader and then resetting lets parse start again at the first
    // byte.
    bis.mark(1024);
    final BufferedReader reader = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
    final String line = reader.readLine();
    bis.reset();
    // An empty stream raises an IOException instead of returning false.
    if (line == null) { // NOLINT
      throw new IOException("Could not read data from file.");
    } else {
      // The prefix test is case sensitive, unlike the header pattern.
      return line.startsWith("RBR");
    }
  }

  @Override
  public int parse(final InputStream in)
      throws IOException, ParseException {
    // Goes straight to postParse without calling the base class parse, so no field list is used
    // for this format.
    return postParse(in);
  }

  @Override
  public int postParse(final InputStream in)
      throws IOException, ParseException {
    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

    final StringBuilder header = new StringBuilder();
    final StringBuilder data = new StringBuilder();
    String line;
    // Capture up to the first data line
    while ((line = reader.readLine()) != null) {
      // The first line matching the data pattern ends the header, and only that one line is kept,
      // with all whitespace removed.
      if (PATTERN_DATA.matcher(line).find()) { // NOLINT
        data.append(line.replaceAll("\\s", ""));
        break;
      }
      // Preserve line ends when storing the header
      header.append(line + "\n");
    }

    final DeploymentSection deployment = new DeploymentSection();
    // The matcher runs over the whole collected header text rather than line by line, so the
    // MULTILINE anchors mark the line edges.
    final Matcher matcher = PATTERN_HEADER.matcher(header.toString());
    // If the header matches (once per line) iterate over the groups and process
    while (matcher.find()) {
      // Run through the mappers until one handles the match
      for (final Mapper mapper : MAPPERS) {
        if (mapper.map(deployment, matcher)) {
          break;
        }
      }
    }

    // The items are stored before the model check, so they are already in place when the exception
    // below is thrown.
    getItems().put("deployment", deployment.getItems());

    // A header without a model line is not a valid HEX header.
    if (!deployment.getItems().containsKey("model")) {
      // A missing model line raises an unchecked IllegalArgumentException rather than a
      // ParseException.
      throw new IllegalArgumentException("Stream is not a valid HEX file");
    }

    // Return the size of the header and data read
    return header.length() + data.length();
  }
}
