package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.math.DynamicCorrection;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Class to calculate the values of {@link Sample}s given a {@link SampleManager} and model. */
class SampleCalculator {

  /** Owner {@link SampleManager}. */
  private final SampleManager manager;

  /** Model holding context, i.e. channels in current use. */
  private final DatasetChartingModel model;

  private final RSKDataset dataset;

  public SampleCalculator(
      final SampleManager manager, final DatasetChartingModel model, final RSKDataset dataset) {
    this.manager = manager;
    this.model = model;
    this.dataset = dataset;
  }

  /**
   * Implementation of calculation method contracts.
   *
   * @param data data to calculate from; if empty, immediately return
   * @param forceRaw whether to override each channel's raw setting
   */
  void calculate(final Collection<Sample> data, final boolean forceRaw) {

    // With no channels, index 0 in areChannelsInRawMode would not exist, so this guard also
    // protects that lookup.
    if (getChannels().isEmpty() || data.isEmpty()) {
      return;
    }

    // Copied because calculateRawData reverses the list in place.
    final List<Integer> channelIndicies = new ArrayList<>(
        model.getChannelManager().getChannelCalculationOrder());

    // Processed values are computed first; a raw pass then overwrites them when raw mode is in
    // effect.
    calculateData(data, channelIndicies);
    calculateRawData(data, channelIndicies, forceRaw);
  }

  /**
   * Check whether the first channel (having the option to override with {@code forceRaw}) is in
   * raw mode.
   *
   * @param forceRaw whether to override and return {@code true}
   * @return {@code true} if so
   */
  private boolean areChannelsInRawMode(final boolean forceRaw) {

    if (forceRaw) {
      return true;
    }

    // Raw mode for all channels is decided from the first channel only.
    return getChannels().get(0).isRaw();
  }

  private void calculateData(final Collection<Sample> data, final List<Integer> channelIndicies) {

    int sampleIdx = 0;

    for (final Sample sample : data) {

      if (isInExclusion(sample)) {
        markAllChannelsNaN(sample);
      } else {
        if (hasDynamicCorrection()) {
          // Copies the whole collection for every sample when dynamic correction is on, which
          // costs quadratic time in the sample count.
          List<Sample> sampleList = data.stream().collect(Collectors.toList());
          configureDynamicCorrectionParams(sampleIdx, sampleList, sample);
        }
        // Calculation order holds zero-based positions, while channel index is one-based, hence
        // the minus one.
        getChannels().stream().filter(channel -> channelIndicies.contains(channel.getIndex() - 1))
            .forEach(c -> sample.setReading(c.getId(), c.calculate(model, sample, true)));
      }

      sampleIdx++;
    }
  }

  private void calculateRawData(
      final Collection<Sample> data, final List<Integer> channelIndicies, final boolean forceRaw) {

    if (!areChannelsInRawMode(forceRaw)) {
      return;
    }

    // Raw readings are written in reverse calculation order.
    Collections.reverse(channelIndicies);

    for (final Integer i : channelIndicies) {
      // The order entry is matched against the one-based channel index, as in calculateData.
      Channel channel = getChannels().stream().filter(c -> c.getIndex() - 1 == i).findFirst()
          .orElse(null);
      if (channel == null) {
        continue;
      }
      int id = channel.getId();
      for (final Sample sample : data) {
        if (isInExclusion(sample)) {
          sample.setReading(id, Double.NaN);
        } else {
          // forceRaw uses calculateRaw; otherwise channels flagged raw go through calculate.
          double calculatedReading = forceRaw ? channel.calculateRaw(model, sample)
              : channel.calculate(model, sample);
          sample.setReading(id, calculatedReading);
        }
      }
    }
  }

  /*
   * Store the dynamic correction parameters for the given sample in the model.
   */
  private void configureDynamicCorrectionParams(int sampleIdx, List<Sample> sampleList,
      final Sample sample) {

    double samplingRate = DynamicCorrection.getSamplingRate(sampleIdx, sampleList);
    double previousTemperatureCorrected = DynamicCorrection.getPreviousTemperature(
        dataset.getChannels(), sampleList, sampleList.indexOf(sample));
    double previousTemperatureShort = 0.0;
    double previousPressure = DynamicCorrection.getPreviousPressure(dataset.getChannels(),
        sampleList, sampleList.indexOf(sample));
    double previousAscentRate = 0.0;

    final DynamicCorrectionParams previousParams = model.getDynamicCorrectionParams();
    // Stored parameters from the previous sample replace the values derived from the list, so the
    // correction chains across calls.
    if (previousParams != null) {
      previousTemperatureShort = previousParams.getPreviousTemperatureShort();
      previousTemperatureCorrected = previousParams.getPreviousTemperatureCorrected();
      previousPressure = previousParams.getPreviousPressure();
      previousAscentRate = previousParams.getPreviousAscentRate();
    }

    // Calculate the current dynamic correction parameters with previous
    // sample's calculated correction parameters that are already stored
    final DynamicCorrectionParams dynamicCorrectionParams =
        DynamicCorrection.getDynamicCorrectionParams(dataset.getChannels(), sampleList,
            sampleList.indexOf(sample), samplingRate, previousTemperatureCorrected,
            previousTemperatureShort, previousPressure, previousAscentRate);
    model.setDynamicCorrectionParams(dynamicCorrectionParams);
  }

  /**
   * Returns chart channels from {@code model} to calculate the values of samples.
   *
   * @return chart channels from {@code model} to calculate the values of samples
   */
  private List<Channel> getChannels() {
    return model.getChannels();
  }

  private boolean hasDynamicCorrection() {
    // A missing database type means no dynamic correction.
    return dataset.getDbType() == null ? false
        : dataset.getDbType().isFull()
            && DynamicCorrection.hasDynamicRuskinChannelCorrection(dataset.getChannels());
  }

  private boolean isInExclusion(final Sample sample) {
    // Both exclusion bounds are inclusive, so a sample stamped exactly at either edge is excluded.
    return manager.getExclusions().stream().anyMatch(
        e -> e.getLowerMillis() <= sample.getTimestamp() && e.getUpperMillis() >= sample
            .getTimestamp());
  }

  private void markAllChannelsNaN(final Sample sample) {
    getChannels().forEach(c -> sample.setReading(c.getId(), Double.NaN));
  }

}
