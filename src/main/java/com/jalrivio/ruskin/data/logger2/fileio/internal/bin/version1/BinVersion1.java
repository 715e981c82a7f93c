/*
 * Reads the version 1 binary header as three sections in fixed order (metadata, deployment,
 * channels), followed by a two-byte CRC. Only the metadata section's matches test is used to
 * recognise the format, by peeking for a type byte of 1. Each section parses its listed fields,
 * and its length validator records the declared section size. postParse then skips the unread
 * remainder so the next section starts at its boundary. The channels section cuts its body into
 * per-channel parsers using an offset table, and all results end up as nested maps under
 * "metadata", "deployment", "channels" and "crc".
 */
package com.jalrivio.ruskin.data.logger2.fileio.internal.bin.version1;

import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Field;
import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parser for the RBR BIN version 1 file format.
 */
public final class BinVersion1 extends Parser {
  /**
   * Metadata section.
   */
  private final static class MetadataSection extends Parser {
    /**
     * Default constructor.
     */
    public MetadataSection() {
      /* All fields. */
      fields.add(new Field("type", byte.class, (final Number v) -> (v.intValue() == 1))); // NOLINT
      // Rejects a declared metadata length below 9. Otherwise the length is kept for the skip that
      // follows parsing.
      fields.add(new Field("length", short.class, (final Number v) -> { // NOLINT
        length = v.intValue();
        if (length >= 9) {
          return true;
        } else {
          return false;
        }
      }));
      // Accepts version values from 1000 up to 1999 inclusive: 1000 and 1999 pass, while 999 and
      // 2000 fail.
      fields.add(new Field("version", int.class, (final Number v) -> (v.intValue() >= 1000 && v.intValue() < 2000))); // NOLINT
      fields.add(new Field("headerLength", short.class));
      // These starting values hold until the length field's validator replaces length.
      offset = 1;
      length = 3;
    }

    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      // Peeks one byte and resets, so the stream still starts at the type byte when parse runs. An
      // empty stream reads -1 and is rejected.
      bis.mark(1);
      final int b = bis.read();
      bis.reset();
      if (b == 1) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Deployment section.
   */
  private final static class DeploymentSection extends Parser {
    /**
     * Default constructor.
     */
    public DeploymentSection() {
      /* All fields. */
      fields.add(new Field("type", byte.class, (final Number v) -> (v.intValue() == 2))); // NOLINT
      // The declared deployment length is kept so the outer postParse can skip any bytes beyond
      // the fields listed here.
      fields.add(new Field("length", short.class, (final Number v) -> { // NOLINT
        length = v.intValue();
        return true;
      }));
      fields.add(new Field("firmwareVersion", int.class));
      fields.add(new Field("serialNumber", int.class));
      fields.add(new Field("loggerDateTime", int.class));
      fields.add(new Field("scheduleStartTime", int.class));
      fields.add(new Field("scheduleEndTime", int.class));
      fields.add(new Field("measurementInterval", int.class));
      fields.add(new Field("outputFormat", int.class));
      fields.add(new Field("loggerStatus", int.class));
      fields.add(new Field("serialLinkBaudRate", int.class));
      fields.add(new Field("featureFlags", int.class));
      fields.add(new Field("averageInterval", int.class));
      fields.add(new Field("averageLength", int.class));
      fields.add(new Field("burstInterval", int.class));
      fields.add(new Field("burstLength", int.class));
      fields.add(new Field("altitude", float.class));
      fields.add(new Field("thresholingChannel", int.class));
      fields.add(new Field("thresholdingCondition", int.class));
      fields.add(new Field("thresholdingValue", int.class));
      fields.add(new Field("fetchPowerOffDelay", int.class));
      fields.add(new Field("temperatureDefaultValue", float.class));
      fields.add(new Field("conductivityDefaultValue", float.class));
      fields.add(new Field("pressureDefaultValue", float.class));
      fields.add(new Field("atmosphericPressureDefaultValue", float.class));
      fields.add(new Field("densityDefaultValue", float.class));
      fields.add(new Field("regimesSettings", int.class));
      // The regime settings come in three groups, each read as boundary, bin size and then period.
      fields.add(new Field("regimeBoundary1", short.class)); // NOLINT
      fields.add(new Field("regimeBinSize1", short.class)); // NOLINT
      fields.add(new Field("regimePeriod1", int.class));
      fields.add(new Field("regimeBoundary2", short.class)); // NOLINT
      fields.add(new Field("regimeBinSize2", short.class)); // NOLINT
      fields.add(new Field("regimePeriod2", int.class));
      fields.add(new Field("regimeBoundary3", short.class)); // NOLINT
      fields.add(new Field("regimeBinSize3", short.class)); // NOLINT
      fields.add(new Field("regimePeriod3", int.class));
      fields.add(new Field("firmwareType", int.class));
      fields.add(new Field("serialMode", int.class));
      fields.add(new Field("auxiliarySerialControlOutputPolarities", int.class));
      fields.add(new Field("auxiliarySerialControlOutputSetupTime", int.class));
      fields.add(new Field("wifiReferencePressure", float.class));
      fields.add(new Field("wifiPowerOnTimeout", int.class));
      fields.add(new Field("wifiCommandTimeout", int.class));
      fields.add(new Field("utcOffset", float.class));
      fields.add(new Field("specificConductivityTemperatureCoefficient", float.class));
      fields.add(new Field("simulatedDataCyclePeriod", int.class));
      fields.add(new Field("salinityDefaultValue", float.class));
      fields.add(new Field("averageSoundSpeedDefaultValue", float.class));
      fields.add(new Field("directionalDependentSamplingFlags", int.class));
      fields.add(new Field("directionalDependentSamplingFastPeriod", int.class));
      fields.add(new Field("directionalDependentSamplingSlowPeriod", int.class));
      fields.add(new Field("directionalDependentSamplingFastThreshold", int.class));
      fields.add(new Field("directionalDependentSamplingSlowThreshold", int.class));
      length = 3;
    }

    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      return false;
    }
  }

  /**
   * Single channel details.
   */
  private final static class ChannelDetails extends Parser {
    /**
     * Creates channel details spanning the given number of bytes.
     */
    public ChannelDetails(final int length) {
      // The span given here is the byte distance between this channel's offset and the next one,
      // as computed by ChannelsSection.
      this.length = length;
      // The type field takes a count argument of 6. postParse reads it back as a list and turns it
      // into one text value.
      fields.add(new Field("type", byte.class, 6)); // NOLINT
      fields.add(new Field("channelExtensions", short.class));
      fields.add(new Field("calibrationDate", int.class));
      // The count field object is passed into the coefficients field, tying the coefficient list
      // to the value read here.
      final Field numberOfCoefficients = new Field("numberOfCoefficients", byte.class);
      fields.add(numberOfCoefficients);
      fields.add(new Field("coefficients", float.class, 1, numberOfCoefficients));
      fields.add(new Field("rangingMode", byte.class));
      fields.add(new Field("numberOfAvailableGains", byte.class));
      fields.add(new Field("currentGainValue", float.class));
      fields.add(new Field("availableGain1", float.class));
      fields.add(new Field("availableGain2", float.class));
      fields.add(new Field("availableGain3", float.class));
      fields.add(new Field("availableGain4", float.class));
      // The size field object is passed on to the structure field, the same way the coefficient
      // count is passed to the coefficients.
      final Field frontEndSpecificStructureTotalSize = new Field("frontEndSpecificStructureTotalSize", short.class, true); // NOLINT
      fields.add(frontEndSpecificStructureTotalSize);
      fields.add(new Field("frontEndSpecificationStructure", byte.class, 1, frontEndSpecificStructureTotalSize, true)); // NOLINT
    }

    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      return false;
    }

    @Override
    public int postParse(final InputStream in)
        throws IOException, ParseException {
      // The cast assumes the type item was stored as a list of Integer values.
      @SuppressWarnings("unchecked") final List<Integer> type = (List<Integer>) getItems().get("type");
      final byte[] t = new byte[type.size()];
      for (int i = 0; i < t.length; i += 1) {
        // Each value narrows to its low eight bits before decoding, so 84 stays 84 while 300 would
        // become 44.
        t[i] = type.get(i).byteValue();
      }
      // The decoded string replaces the list under the same key, so callers see "type" as text.
      getItems().put("type", new String(t, StandardCharsets.UTF_8));
      // Returning 0 adds nothing to the count for this step.
      return 0;
    }
  }

  /**
   * Channels section.
   */
  private final static class ChannelsSection extends Parser {
    /**
     * Default constructor.
     */
    public ChannelsSection() {
      /* All fields. */
      fields.add(new Field("type", byte.class, (final Number v) -> (v.intValue() == 3))); // NOLINT
      fields.add(new Field("length", short.class, (final Number v) -> { // NOLINT
        length = v.intValue();
        return true;
      }));
      final Field numberOfChannels = new Field("numberOfChannels", byte.class);
      fields.add(numberOfChannels);
      // One short offset is read per channel, tied to the channel count field read just before it.
      fields.add(new Field("offsets", short.class, 1, numberOfChannels)); // NOLINT
      length = 3;
    }

    @Override
    public boolean matches(final InputStream bis)
        throws IOException {
      return false;
    }

    @Override
    public int postParse(final InputStream in)
        throws IOException, ParseException {
      int count = 0;
      // Runs after the fixed fields, so the channel count and the offsets are already available by
      // name.
      final int numberOfChannels = get("numberOfChannels").intValue();
      final List<Map<String, Object>> channelItems = new ArrayList<>(numberOfChannels);
      for (int i = 0; i < numberOfChannels; i += 1) {
        final int start = get("offsets[" + i + "]").intValue();
        // Each channel spans from its own offset to the next, and the last one ends at the
        // declared section length; e.g. offsets 10 and 60 with length 100 give spans of 50 and 40
        // bytes.
        final int end = i < numberOfChannels - 1 ? get("offsets[" + (i + 1) + "]").intValue() : length;
        final ChannelDetails channel = new ChannelDetails(end - start);
        // Channels are parsed back to back from the stream in table order, and their counts are
        // summed.
        count += channel.parse(in);
        channelItems.add(channel.getItems());
      }
      // With zero channels the loop does not run and an empty list is stored.
      getItems().put("channelDetails", channelItems);
      return count;
    }
  }

  /**
   * Metadata section.
   */
  MetadataSection metadata = new MetadataSection();

  /**
   * Deployment section.
   */
  DeploymentSection deployment = new DeploymentSection();

  /**
   * Channels section.
   */
  ChannelsSection channels = new ChannelsSection();

  @Override
  public boolean matches(final InputStream bis)
      throws IOException {
    return metadata.matches(bis);
  }

  @Override
  public int postParse(final InputStream in)
      throws IOException, ParseException {
    getItems().clear();
    // New section objects on each call keep values from an earlier stream out of this result.
    metadata = new MetadataSection();
    deployment = new DeploymentSection();
    channels = new ChannelsSection();
    final int count0 = metadata.parse(in);
    // Skipping to the declared metadata length positions the stream at the deployment type byte.
    // The same step follows each of the other sections.
    in.skip(metadata.get("length").intValue() - count0);
    getItems().put("metadata", metadata.getItems());
    final int count1 = deployment.parse(in);
    in.skip(deployment.get("length").intValue() - count1);
    getItems().put("deployment", deployment.getItems());
    final int count2 = channels.parse(in);
    in.skip(channels.get("length").intValue() - count2);
    getItems().put("channels", channels.getItems());
    final byte[] crcBuffer = new byte[2];
    // The CRC is read only after the channels skip, so it comes from the two bytes that follow the
    // declared end of the channels section.
    final int count = in.read(crcBuffer);
    if (count != crcBuffer.length) {
      // A short read, including -1 at end of stream, fails and passes the count as the error
      // offset.
      throw new ParseException("Could not read CRC from end of header.", count);
    }
    // Little-endian: bytes 0x34 then 0x12 give 0x1234. Masking stops sign extension, so a byte of
    // -1 contributes 0xff rather than all ones.
    final int crc = ((crcBuffer[1] << 8) & 0xff00) | (crcBuffer[0] & 0xff);
    getItems().put("crc", crc);
    // Skipped bytes are not included in this total; only the section counts and the CRC read count
    // are added.
    return count0 + count1 + count2 + count;
  }
}
