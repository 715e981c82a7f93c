/*
 * Checks that an instrument's channels and calibration coefficients agree with the channel and
 * calibration records held in Salesforce, and optionally with the expected coefficients in a BOM
 * template. Instrument channels are first aligned by dropping system channels that Salesforce does
 * not list. compareChannels then requires equal counts, matching type keys and matching hidden
 * status at each position, and throws CalibrationComparisonException otherwise. For each
 * non-system channel, the C, X and N coefficients from the instrument, the active Salesforce
 * calibration and the template are lined up index by index as CalibrationValidationItem lists.
 * These are gathered with approval, date and dependency findings into a
 * CoefficientComparisonResult; its per-channel maps use zero-based positions, while the combined
 * diff set uses one-based channel numbers.
 */
package com.jalrivio.ruskin.data.quality;

import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * All members are static and nothing mutable is kept between calls, so each comparison depends
 * only on its arguments.
 */
public class SalesforceToInstrumentCheckUtil {

  private static final Logger LOG = Logger.getLogger(SalesforceToInstrumentCheckUtil.class);

  // Template correction channel references resolve to a channel index, or to one of these markers.
  private static final String CORRECTION_CHANNEL_SELF_REFERENCE = "value";
  private static final int SELF_CORRECTION_CHANNEL = -1;
  /**
   * Both markers are returned as doubles and compared against the instrument's N values.
   * Integer.MAX_VALUE keeps an unresolved reference from equalling any realistic channel number.
   */
  private static final int UNRESOLVED_CORRECTION_CHANNEL = Integer.MAX_VALUE;

  /**
   * This order fixes how mismatches are listed per channel in compareTemplateCoefficients: all C
   * items first, then X, then N.
   */
  private static final String[] TEMPLATE_COEFFICIENT_PREFIXES = {"C", "X", "N"};

  /**
   * Runs only the structural channel check, with no coefficient comparison. Instruments that fail
   * isComparableWithSalesforce are skipped silently, while a structural mismatch throws.
   */
  public static void compare(SFInstrument sfInstrument, L2Description instrument)
      throws CalibrationComparisonException {
    if (isComparableWithSalesforce(instrument)) {
      List<SFChannel> sfChannels = sfInstrument.getChannels();
      List<L2RuskinChannel> instrumentChannels =
          getInstrumentChannels(instrument.getChannelsAsList(), sfChannels);
      compareChannels(sfChannels, instrumentChannels);
    }
  }

  /**
   * Same as the template overload with a null template, so every item's template coefficient is
   * empty.
   */
  public static CoefficientComparisonResult compareCalibrations(L2Description description)
      throws CalibrationComparisonException {
    return compareCalibrations(description, null);
  }

  /**
   * Returns an empty result before any channel check when all sensors are exchangeable. Gen4
   * descriptions supply passthrough sensor calibrations, so channels held by a sensor are checked
   * against that sensor's records; other descriptions use none.
   */
  public static CoefficientComparisonResult compareCalibrations(
      L2Description description, BomConfiguration template) throws CalibrationComparisonException {
    List<SFChannel> sfChannels = description.getSFDescription().getChannels();
    if (description.hasOnlyExchangeableSensors()) {
      return new CoefficientComparisonResult();
    }
    PassthroughSensorCalibrations sensorCalibrations =
        description instanceof Gen4InstrumentDescription
            ? PassthroughSensorCalibrations.from((Gen4InstrumentDescription) description)
            : PassthroughSensorCalibrations.none();
    return compareCalibrations(
        sfChannels, description.getChannelsAsList(), template, sensorCalibrations);
  }

  public static CoefficientComparisonResult compareCalibrations(
      List<SFChannel> sfChannelList, List<L2RuskinChannel> instrumentChannelList)
      throws CalibrationComparisonException {
    return compareCalibrations(sfChannelList, instrumentChannelList, null);
  }

  public static CoefficientComparisonResult compareCalibrations(
      List<SFChannel> sfChannelList,
      List<L2RuskinChannel> instrumentChannelList,
      BomConfiguration template)
      throws CalibrationComparisonException {
    return compareCalibrations(
        sfChannelList, instrumentChannelList, template, PassthroughSensorCalibrations.none());
  }

  /**
   * Throws before any coefficient work if the filtered instrument channels fail compareChannels
   * against the Salesforce list.
   */
  public static CoefficientComparisonResult compareCalibrations(
      List<SFChannel> sfChannelList,
      List<L2RuskinChannel> instrumentChannelList,
      BomConfiguration template,
      PassthroughSensorCalibrations sensorCalibrations)
      throws CalibrationComparisonException {
    List<L2RuskinChannel> instrumentChannels =
        getInstrumentChannels(instrumentChannelList, sfChannelList);
    // Compares the unfiltered instrument size, so this warns whenever system channels were
    // present, even if filtering later makes the counts agree.
    if (sfChannelList != null && instrumentChannelList.size() != sfChannelList.size()) {
      LOG.warn(
          String.format(
              "Instrument has %d channel(s) and Salesforce has %d channel(s). System channel(s) have been filtered from the instrument",
              instrumentChannelList.size(), sfChannelList.size()));
    }
    compareChannels(sfChannelList, instrumentChannels);
    // Keys of these maps and of the next three sets are zero-based positions in the filtered list;
    // channelIdWithDiff alone holds one-based channel numbers.
    Map<Integer, List<CalibrationValidationItem>> coreCoefficientsDiff = new HashMap<>();
    Map<Integer, List<CalibrationValidationItem>> correctionCoefficientsDiff = new HashMap<>();
    Map<Integer, List<CalibrationValidationItem>> correctionChannelDiff = new HashMap<>();
    Map<Integer, CalibrationDateComparison> calibrationDates = new HashMap<>();
    Map<Integer, String> activeSFCalibrationName = new HashMap<>();
    Map<Integer, String> activeSFCalibrationStage = new HashMap<>();
    Set<Integer> channelIdWithNoActiveCal = new HashSet<>();
    Set<Integer> channelIdWithUnapprovedCal = new HashSet<>();
    Set<Integer> channelIdWithInvalidDependency = new HashSet<>();
    Set<Integer> channelIdWithDiff = new HashSet<>();

    // Built from the unfiltered list, so system channels can still be resolved as
    // correction-channel targets.
    Map<String, Integer> labelToChannelIndex = buildLabelToChannelIndex(instrumentChannelList);
    Map<Integer, Integer> addressToChannelIndex = buildAddressToChannelIndex(instrumentChannelList);

    for (int index = 0; index < instrumentChannels.size(); index++) {
      L2RuskinChannel instrumentChannel = instrumentChannels.get(index);
      // A system channel survives filtering only when Salesforce lists its type key; it takes part
      // in the key and status check but not in any calibration check.
      if (!instrumentChannel.isSystem()) {
        // Indexing both lists by the same position is valid because compareChannels has already
        // checked equal sizes and matching keys position by position.
        SFChannel sfChannel = sfChannelList.get(index);
        IL2Calibration hostCalibration = instrumentChannel.getCalibration();
        boolean sensorOwned = sensorCalibrations.owns(instrumentChannel.getLabel());
        // If the sensor holds no calibration for this label, the host calibration is used instead.
        IL2Calibration instrumentCalibration =
            sensorOwned
                ? sensorCalibrations
                    .getInstrumentCalibration(instrumentChannel.getLabel())
                    .orElse(hostCalibration)
                : hostCalibration;
        // For a sensor-owned channel the Salesforce record comes from the sensor and may be null,
        // which sends the channel to the no-active set.
        SFCalibration activeCalibration =
            sensorOwned
                ? sensorCalibrations.getActiveSalesforceCalibration(instrumentChannel.getLabel())
                : sfChannel.getActiveCalibration();
        // Without an active record, no name, stage or dates are stored, but the coefficients below
        // are still compared against an empty Salesforce side.
        if (activeCalibration == null) {
          channelIdWithNoActiveCal.add(index);
        } else {
          activeSFCalibrationName.put(index, activeCalibration.getName());
          activeSFCalibrationStage.put(index, activeCalibration.getStage());
          calibrationDates.put(
              index,
              new CalibrationDateComparison(
                  instrumentCalibration.getCalibrationTime(),
                  activeCalibration.getCalibrationDate(),
                  instrumentChannel.isCalibrationRequired()));
          // An unapproved stage counts only when the channel requires calibration.
          if (instrumentChannel.isCalibrationRequired()
              && !SalesforceToInstrumentCheckUtil.isApproved(activeCalibration)) {
            channelIdWithUnapprovedCal.add(index);
          }
        }
        // Dependency numbers are checked only for host-owned calibrations, against the unfiltered
        // channel list.
        if (!sensorOwned
            && hasInvalidDependency(instrumentCalibration, instrumentChannelList)) {
          channelIdWithInvalidDependency.add(index);
        }
        // The template slot always comes from the host calibration's one-based channel index, even
        // for sensor-owned channels; channel index 3 reads template index 2.
        int templateChannelIndex = hostCalibration.getChannelIndex() - 1;
        List<CalibrationValidationItem> coefficients =
            getCoefficientDiff(
                instrumentCalibration,
                activeCalibration,
                "C",
                template,
                templateChannelIndex,
                labelToChannelIndex,
                addressToChannelIndex);
        if (!coefficients.isEmpty()) {
          coreCoefficientsDiff.put(index, coefficients);
        }
        coefficients =
            getCoefficientDiff(
                instrumentCalibration,
                activeCalibration,
                "X",
                template,
                templateChannelIndex,
                labelToChannelIndex,
                addressToChannelIndex);
        if (!coefficients.isEmpty()) {
          correctionCoefficientsDiff.put(index, coefficients);
        }
        coefficients =
            getCoefficientDiff(
                instrumentCalibration,
                activeCalibration,
                "N",
                template,
                templateChannelIndex,
                labelToChannelIndex,
                addressToChannelIndex);
        if (!coefficients.isEmpty()) {
          correctionChannelDiff.put(index, coefficients);
        }
      }
    }

    // Each helper returns one-based numbers. A channel lands here if any item disagrees with
    // Salesforce, or with a template value that is present.
    channelIdWithDiff.addAll(getDiffChannelID(coreCoefficientsDiff));
    channelIdWithDiff.addAll(getDiffChannelID(correctionCoefficientsDiff));
    channelIdWithDiff.addAll(getDiffChannelID(correctionChannelDiff));
    channelIdWithDiff.addAll(getTemplateDiffChannelID(coreCoefficientsDiff));
    channelIdWithDiff.addAll(getTemplateDiffChannelID(correctionCoefficientsDiff));
    channelIdWithDiff.addAll(getTemplateDiffChannelID(correctionChannelDiff));
    // These sets hold zero-based positions, so they are shifted by one to join the one-based diff
    // set.
    channelIdWithUnapprovedCal.forEach(index -> channelIdWithDiff.add(index + 1));
    channelIdWithInvalidDependency.forEach(index -> channelIdWithDiff.add(index + 1));
    // Only channels that had an active calibration have a date entry that can flag them here.
    for (Entry<Integer, CalibrationDateComparison> entry : calibrationDates.entrySet()) {
      if (!entry.getValue().isValid()) {
        channelIdWithDiff.add(entry.getKey() + 1);
      }
    }

    return new CoefficientComparisonResult(
        coreCoefficientsDiff,
        correctionCoefficientsDiff,
        correctionChannelDiff,
        calibrationDates,
        activeSFCalibrationName,
        activeSFCalibrationStage,
        channelIdWithNoActiveCal,
        channelIdWithUnapprovedCal,
        channelIdWithInvalidDependency,
        channelIdWithDiff);
  }

  /**
   * Compares instrument coefficients only with the template. The result is keyed by zero-based
   * template channel index, taken from each calibration, rather than by list position.
   */
  public static Map<Integer, List<CalibrationValidationItem>> compareTemplateCoefficients(
      List<L2RuskinChannel> instrumentChannels, BomConfiguration template) {
    Map<Integer, List<CalibrationValidationItem>> templateCoefficientDiff = new HashMap<>();
    if (template == null || instrumentChannels == null) {
      return templateCoefficientDiff;
    }
    Map<String, Integer> labelToChannelIndex = buildLabelToChannelIndex(instrumentChannels);
    Map<Integer, Integer> addressToChannelIndex = buildAddressToChannelIndex(instrumentChannels);
    for (L2RuskinChannel instrumentChannel : instrumentChannels) {
      IL2Calibration calibration = instrumentChannel.getCalibration();
      // Channels without a calibration and system channels have no template slot to compare.
      if (calibration == null || instrumentChannel.isSystem()) {
        continue;
      }
      int templateChannelIndex = calibration.getChannelIndex() - 1;
      List<CalibrationValidationItem> mismatches = new ArrayList<>();
      for (String coefficientPrefix : TEMPLATE_COEFFICIENT_PREFIXES) {
        // A null Salesforce calibration leaves that side empty. Only items with a template value
        // that does not match the instrument are kept.
        getCoefficientDiff(
                calibration,
                null,
                coefficientPrefix,
                template,
                templateChannelIndex,
                labelToChannelIndex,
                addressToChannelIndex)
            .stream()
            .filter(
                item ->
                    item.getTemplateCoefficient().isPresent()
                        && !item.hasMatchingTemplateCoefficient())
            .forEach(mismatches::add);
      }
      if (!mismatches.isEmpty()) {
        templateCoefficientDiff.put(templateChannelIndex, mismatches);
      }
    }
    return templateCoefficientDiff;
  }

  /**
   * Non-system channels are always kept. A system channel is kept only if some Salesforce channel
   * name equals its type key, so a null Salesforce list drops every system channel.
   */
  private static List<L2RuskinChannel> getInstrumentChannels(
      List<L2RuskinChannel> instrumentChannelList, List<SFChannel> sfChannelList) {
    Set<String> sfChannelNames =
        sfChannelList != null
            ? sfChannelList.stream().map(SFChannel::getName).collect(Collectors.toSet())
            : Collections.emptySet();
    return instrumentChannelList.stream()
        .filter(channel -> !channel.isSystem() || sfChannelNames.contains(channel.getTypeKey()))
        .collect(Collectors.toList());
  }

  /**
   * Returns key + 1 for each position whose list has at least one item failing
   * hasMatchingCoefficents; the break stops at the first failure. For example, key 0 with items
   * [match, mismatch] yields channel 1.
   */
  private static Set<Integer> getDiffChannelID(
      Map<Integer, List<CalibrationValidationItem>> coefficientDiffMap) {
    Set<Integer> channelIDWithDiff = new HashSet<>();
    for (Entry<Integer, List<CalibrationValidationItem>> entry : coefficientDiffMap.entrySet()) {
      if (!channelIDWithDiff.contains(entry.getKey() + 1)) {
        List<CalibrationValidationItem> coefficientDiffs = entry.getValue();
        for (CalibrationValidationItem coefficientDiff : coefficientDiffs) {
          if (!coefficientDiff.hasMatchingCoefficents()) {
            channelIDWithDiff.add(entry.getKey() + 1);
            break;
          }
        }
      }
    }
    return channelIDWithDiff;
  }

  /**
   * Builds one item per coefficient index of the given prefix. A side that has no value at an
   * index gets an empty OptionalDouble.
   */
  private static List<CalibrationValidationItem> getCoefficientDiff(
      IL2Calibration instrumentCalibration,
      SFCalibration activeCalibration,
      String coefficientPrefix,
      BomConfiguration template,
      int templateChannelIndex,
      Map<String, Integer> labelToChannelIndex,
      Map<Integer, Integer> addressToChannelIndex) {
    // Null arrays from either source become empty arrays, so a missing set shows up as empty
    // entries rather than an exception.
    double[] instrumentCoefficients = instrumentCalibration.getCoefficientsByType(coefficientPrefix);
    if (instrumentCoefficients == null) {
      instrumentCoefficients = new double[0];
    }
    double[] sfCoefficients =
        activeCalibration == null ? new double[0] : activeCalibration.getSFCoefficientByType(coefficientPrefix);
    if (sfCoefficients == null) {
      sfCoefficients = new double[0];
    }
    // The list runs to the longest of the three sources. For example, 3 instrument, 2 Salesforce
    // and 4 template coefficients give 4 items; item 2 lacks a Salesforce value, and item 3 has
    // only a template value.
    int maxLength =
        Math.max(
            Math.max(instrumentCoefficients.length, sfCoefficients.length),
            templateCoefficientCount(template, coefficientPrefix, templateChannelIndex));
    List<CalibrationValidationItem> coefficients = new ArrayList<>();
    for (int j = 0; j < maxLength; j++) {
      OptionalDouble instrumentCoefficient =
          j < instrumentCoefficients.length ? OptionalDouble.of(instrumentCoefficients[j]) : OptionalDouble.empty();
      OptionalDouble sfCoefficient =
          j < sfCoefficients.length ? OptionalDouble.of(sfCoefficients[j]) : OptionalDouble.empty();
      OptionalDouble templateCoefficient =
          templateCoefficientValue(
              template,
              coefficientPrefix,
              templateChannelIndex,
              j,
              labelToChannelIndex,
              addressToChannelIndex);
      coefficients.add(
          new CalibrationValidationItem(
              coefficientPrefix, j, instrumentCoefficient, sfCoefficient, templateCoefficient));
    }
    return coefficients;
  }

  /**
   * Counts consecutive labels such as c0, c1 and c2 from index 0 and stops at the first absent
   * one. If c0, c1 and c3 exist, the count is 2. A null template counts 0.
   */
  private static int templateCoefficientCount(
      BomConfiguration template, String coefficientPrefix, int channelIndex) {
    if (template == null) {
      return 0;
    }
    String labelPrefix = coefficientPrefix.toLowerCase();
    int count = 0;
    while (template.hasCalibrationCoefficientForChannel(channelIndex, labelPrefix + count)) {
      count++;
    }
    return count;
  }

  /**
   * The N prefix is resolved as a channel reference. Other prefixes read the labelled coefficient
   * directly, and a stored NaN is treated as absent.
   */
  private static OptionalDouble templateCoefficientValue(
      BomConfiguration template,
      String coefficientPrefix,
      int channelIndex,
      int coefficientIndex,
      Map<String, Integer> labelToChannelIndex,
      Map<Integer, Integer> addressToChannelIndex) {
    if (template == null) {
      return OptionalDouble.empty();
    }
    if ("N".equalsIgnoreCase(coefficientPrefix)) {
      return templateCorrectionChannelValue(
          template, channelIndex, coefficientIndex, labelToChannelIndex, addressToChannelIndex);
    }
    String label = coefficientPrefix.toLowerCase() + coefficientIndex;
    if (!template.hasCalibrationCoefficientForChannel(channelIndex, label)) {
      return OptionalDouble.empty();
    }
    double value = template.getCalibrationCoefficientForChannel(channelIndex, label);
    return Double.isNaN(value) ? OptionalDouble.empty() : OptionalDouble.of(value);
  }

  /**
   * Turns the template's textual correction-channel reference into a channel index, the self
   * marker or the unresolved marker. A null reference gives an empty value.
   */
  private static OptionalDouble templateCorrectionChannelValue(
      BomConfiguration template,
      int channelIndex,
      int coefficientIndex,
      Map<String, Integer> labelToChannelIndex,
      Map<Integer, Integer> addressToChannelIndex) {
    if (template == null) {
      return OptionalDouble.empty();
    }
    String reference = template.getCorrectionChannelReference(channelIndex, coefficientIndex);
    if (reference == null) {
      return OptionalDouble.empty();
    }
    String trimmed = reference.trim();
    // Schema templates name the target by channel label. "value" in any case means the channel
    // itself, and an unknown label is unresolved.
    if (template.hasSchema()) {
      if (CORRECTION_CHANNEL_SELF_REFERENCE.equalsIgnoreCase(trimmed)) {
        return OptionalDouble.of(SELF_CORRECTION_CHANNEL);
      }
      Integer index = labelToChannelIndex.get(trimmed);
      return OptionalDouble.of(index == null ? UNRESOLVED_CORRECTION_CHANNEL : index);
    }
    // Other templates give a numeric address. "2.6" rounds to address 3, which is then looked up.
    // Text that is not a number is unresolved, and addresses below 1 mean the channel itself.
    int address;
    try {
      address = (int) Math.round(Double.parseDouble(trimmed));
    } catch (NumberFormatException e) {
      return OptionalDouble.of(UNRESOLVED_CORRECTION_CHANNEL);
    }
    if (address < 1) {
      return OptionalDouble.of(SELF_CORRECTION_CHANNEL);
    }
    Integer index = addressToChannelIndex.get(address);
    return OptionalDouble.of(index == null ? UNRESOLVED_CORRECTION_CHANNEL : index);
  }

  /**
   * Channels with a null label are skipped. When labels repeat, putIfAbsent keeps the first
   * channel's index.
   */
  private static Map<String, Integer> buildLabelToChannelIndex(
      List<L2RuskinChannel> instrumentChannels) {
    Map<String, Integer> labelToChannelIndex = new HashMap<>();
    for (L2RuskinChannel channel : instrumentChannels) {
      if (channel.getLabel() != null) {
        labelToChannelIndex.putIfAbsent(channel.getLabel(), channel.getIndex());
      }
    }
    return labelToChannelIndex;
  }

  /**
   * Every channel is included, system channels too; when addresses repeat, the first channel's
   * index is kept.
   */
  private static Map<Integer, Integer> buildAddressToChannelIndex(
      List<L2RuskinChannel> instrumentChannels) {
    Map<Integer, Integer> addressToChannelIndex = new HashMap<>();
    for (L2RuskinChannel channel : instrumentChannels) {
      addressToChannelIndex.putIfAbsent(channel.getAddress(), channel.getIndex());
    }
    return addressToChannelIndex;
  }

  /**
   * Returns key + 1 for each position with at least one item whose template value is present but
   * does not match.
   */
  private static Set<Integer> getTemplateDiffChannelID(
      Map<Integer, List<CalibrationValidationItem>> coefficientDiffMap) {
    Set<Integer> channelIDWithDiff = new HashSet<>();
    for (Entry<Integer, List<CalibrationValidationItem>> entry : coefficientDiffMap.entrySet()) {
      for (CalibrationValidationItem coefficientDiff : entry.getValue()) {
        if (coefficientDiff.getTemplateCoefficient().isPresent()
            && !coefficientDiff.hasMatchingTemplateCoefficient()) {
          channelIDWithDiff.add(entry.getKey() + 1);
          break;
        }
      }
    }
    return channelIDWithDiff;
  }

  /**
   * Throws when either list is null or empty, or on the first position whose count, type key or
   * hidden status disagrees. The message gives the one-based channel number.
   */
  protected static void compareChannels(
      List<SFChannel> sfChannels, List<L2RuskinChannel> instrumentChannels)
      throws CalibrationComparisonException {
    if (sfChannels == null
        || instrumentChannels == null
        || sfChannels.isEmpty()
        || instrumentChannels.isEmpty()) {
      throw new CalibrationComparisonException(
          "Salesforce or Instrument Channels are null");
    }
    StringBuilder errorMessageBuilder = new StringBuilder();
    if (sfChannels.size() != instrumentChannels.size()) {
      // The %n markers in this text become line separators when the message is passed through
      // String.format.
      errorMessageBuilder
          .append("Number of channels do not match. %n%n")
          .append("Salesforce has ")
          .append(sfChannels.size())
          .append(" ")
          .append("channel(s) and the instrument has ")
          .append(instrumentChannels.size())
          .append(" ")
          .append("channel(s)");
      throw new CalibrationComparisonException(
          String.format(errorMessageBuilder.toString()));
    }
    for (int i = 0; i < sfChannels.size(); i++) {
      SFChannel sfChannel = sfChannels.get(i);
      L2RuskinChannel channel = instrumentChannels.get(i);
      if (!sfChannel.getName().equals(channel.getTypeKey())) {
        errorMessageBuilder
            .append("Channel keys don't match for channel ")
            .append(i + 1)
            .append(" ")
            .append("%n ")
            .append("Salesforce says ")
            .append(sfChannel.getName())
            .append(" %n ")
            .append("Instrument says ")
            .append(channel.getTypeKey());
        throw new CalibrationComparisonException(
            String.format(errorMessageBuilder.toString()));
      }
      // XOR flags a mismatch only when exactly one side is hidden.
      if (sfChannel.isHidden() ^ channel.isStatusConcealed()) {
        errorMessageBuilder
            .append("Channel status doesn't match for channel ")
            .append(i + 1)
            .append("\n")
            .append("Salesforce says ")
            .append(sfChannel.isHidden() ? "Hidden" : "Visible")
            .append("\n")
            .append("Instrument says ")
            .append(channel.isStatusConcealed() ? "Hidden" : "Visible");
        throw new CalibrationComparisonException(
            String.format(errorMessageBuilder.toString()));
      }
    }
  }

  /**
   * Treats each N coefficient as a one-based channel number in the given list. Returns true if a
   * number points past the list, or at a channel the equation's dependency type does not accept.
   */
  public static boolean hasInvalidDependency(
      IL2Calibration calibration, List<L2RuskinChannel> instrumentChannels) {
    double[] dependencies = calibration.getCoefficientsByType("N");
    if (dependencies == null) {
      return false;
    }
    Equation equation = Equation.get(calibration.getEquation());
    String[] dependencyTypes = equation.getDependencyTypes();
    // Only slots that have both an N value and a dependency type are checked; extra entries on
    // either side are ignored.
    for (int slot = 0; slot < Math.min(dependencies.length, dependencyTypes.length); slot++) {
      // Rounding is applied, so 2.0 refers to channel 2. Values below 1 mean no external
      // dependency and are skipped.
      int channelNumber = (int) Math.round(dependencies[slot]);
      if (channelNumber < 1) {
        continue;
      }
      // For example, with 4 channels, N = [0, 5] flags slot 1, because channel 5 does not exist.
      if (channelNumber > instrumentChannels.size()
          || !isAcceptedDependency(
              equation, slot, dependencyTypes[slot], instrumentChannels.get(channelNumber - 1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A channel is accepted when the dependency type lists no valid keys, or when it lists the
   * channel's type key. Otherwise acceptance depends on which physical-quantity order this slot
   * matches.
   */
  private static boolean isAcceptedDependency(
      Equation equation, int slot, String dependencyType, L2RuskinChannel channel) {
    String[] validKeys = equation.getValidChannelKeys(dependencyType);
    if (validKeys.length == 0 || Arrays.asList(validKeys).contains(channel.getTypeKey())) {
      return true;
    }
    // The orders are checked in a fixed sequence, so if a slot matches several orders,
    // conductivity decides first, then pressure, salinity and temperature.
    if (slot == equation.getConductivityOrder()) {
      return channel.isConductivityChannel();
    }
    if (slot == equation.getPressureOrder()) {
      return channel.isPressureChannel();
    }
    if (slot == equation.getSalinityOrder()) {
      return channel.isSalinityChannel();
    }
    if (slot == equation.getTemperatureOrder()) {
      return channel.isTemperatureChannel();
    }
    return false;
  }

  /**
   * A null calibration is never approved. Otherwise the stage string must parse to APPROVED.
   */
  public static boolean isApproved(SFCalibration calibration) {
    if (calibration != null
        && SFCalibrationStage.fromString(calibration.getStage())
            == SFCalibrationStage.APPROVED) {
      return true;
    }
    return false;
  }

  /**
   * Requires a valid serial and at least one sensor that is not exchangeable.
   */
  public static boolean isComparableWithSalesforce(L2Description instrument) {
    if (isValidSerial(instrument) && !instrument.hasOnlyExchangeableSensors()) {
      return true;
    }
    return false;
  }

  /**
   * A valid serial here has exactly six characters and does not start with "9".
   */
  private static boolean isValidSerial(L2Description instrument) {
    if (instrument.getSerialID().length() == 6 && !instrument.getSerialID().startsWith("9")) {
      return true;
    }
    return false;
  }
}
