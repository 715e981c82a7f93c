package com.jalrivio.ruskin.calibration.gcal;

import com.jalrivio.ruskin.common.events.salesforce.SFCalibrationChannelOutcome;
import com.jalrivio.ruskin.common.events.salesforce.SFCalibrationOutcome;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The gain calibration result as recorded in a deployment's comment.
 */

public record GainCalibrationStatus(boolean saved, List<ChannelOutcome> channels) {

  private static final String PREFIX = "Gain calibration:";
  private static final String SEPARATOR = " / ";
  private static final String PASSED = "passed";
  private static final String FAILED = "failed";
  private static final String SAVED = "saved";
  private static final String NOT_WRITTEN = "not written to the instrument";
  private static final String NO_RECORD = "-";

  /**
   * One channel's outcome: its label, whether it passed, its Salesforce calibration stage, and the
   * name of its record in Salesforce (written as NO_RECORD when there is none).
   */
  public record ChannelOutcome(String channel, boolean passed, SFCalibrationStage stage, String record) {

    @Override
    public String toString() {
      // parseChannel reads the last three fields from the end, so a label with spaces survives the
      // round trip. A blank record is written as NO_RECORD so the field count stays at four or
      // more.
      return String.format("%s %s %s %s", channel, passed ? PASSED : FAILED,
          stage.getName(), record.isBlank() ? NO_RECORD : record);
    }
  }

  /**
   * Builds the status from the calibration outcomes. A channel passes unless it was rejected, and
   * the status counts as saved only when every outcome was stored.
   */
  public static GainCalibrationStatus of(List<SFCalibrationChannelOutcome> outcomes) {
    List<ChannelOutcome> channels = new ArrayList<>();
    for (SFCalibrationChannelOutcome channelOutcome : outcomes) {
      channels.add(new ChannelOutcome(label(channelOutcome.channel()),
          channelOutcome.outcome() != SFCalibrationOutcome.REJECTED, channelOutcome.outcome().getStage(), ""));
    }
    // An empty outcome list counts as saved, because allMatch on an empty stream is true.
    return new GainCalibrationStatus(outcomes.stream().allMatch(o -> o.outcome().isStored()), channels);
  }

  /** The channel's wavelength when the instrument reports one, otherwise the channel number. */
  public static String label(L2RuskinChannel channel) {
    String wavelength = channel.getSensorWavelength();
    // A blank wavelength gives a label such as "Channel 3".
    return wavelength.isBlank() ? String.format("Channel %d", channel.getIndex()) : wavelength;
  }

  /**
   * Any failed channel wins over the saved flag. Otherwise the saved flag picks between SAVED and
   * NOT_WRITTEN.
   */
  private String outcome() {
    if (channels.stream().anyMatch(channel -> !channel.passed())) {
      return FAILED;
    }
    return saved ? SAVED : NOT_WRITTEN;
  }

  /** The structured comment written onto the deployment record. */
  public String format() {
    StringBuilder builder = new StringBuilder(PREFIX);
    builder.append(' ').append(outcome());
    for (ChannelOutcome channel : channels) {
      builder.append(SEPARATOR).append(channel);
    }
    return builder.toString();
  }

  /**
   * Parses a comment produced by format(). Returns null when the comment is not a structured gain
   * calibration record.
   */
  public static GainCalibrationStatus parse(String comment) {
    if (comment == null || !comment.startsWith(PREFIX)) {
      return null;
    }
    // segments[0] holds the overall outcome and the rest are channels. The separator is used as a
    // regular expression, and " / " has no special characters in one.
    String[] segments = comment.substring(PREFIX.length()).split(SEPARATOR);
    if (segments.length == 0) {
      return null;
    }

    List<ChannelOutcome> channels = new ArrayList<>();
    // Segments that do not parse are dropped, not rejected, so a partly readable comment still
    // gives a status.
    for (int i = 1; i < segments.length; i++) {
      ChannelOutcome channel = parseChannel(segments[i].trim());
      if (channel != null) {
        channels.add(channel);
      }
    }
    // Only "saved" counts as saved. Both "failed" and "not written to the instrument" read back as
    // false.
    return new GainCalibrationStatus(SAVED.equalsIgnoreCase(segments[0].trim()), channels);
  }

  /**
   * Parses one channel segment, written as "<label> passed|failed <stage> <record>".
   */
  private static ChannelOutcome parseChannel(String segment) {
    String[] fields = segment.split("\\s+");
    if (fields.length < 4) {
      return null;
    }

    // The fields are taken from the end. For "Channel 2 passed X R-1", the label is "Channel 2".
    String record = fields[fields.length - 1];
    SFCalibrationStage stage = SFCalibrationStage.fromString(fields[fields.length - 2]);
    boolean passed = PASSED.equalsIgnoreCase(fields[fields.length - 3]);
    String channel = String.join(" ", java.util.List.of(fields).subList(0, fields.length - 3));
    return new ChannelOutcome(channel, passed, stage, NO_RECORD.equals(record) ? "" : record);
  }
}
