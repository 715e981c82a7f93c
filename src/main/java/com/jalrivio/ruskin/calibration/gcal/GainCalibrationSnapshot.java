/*
 * Captures each channel's core calibration coefficients and calibration time so they can be
 * written back later. Both of and restore clone the array, so the snapshot keeps a private copy
 * that later edits to the channel's coefficients cannot change.
 */
package com.jalrivio.ruskin.calibration.gcal;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;

public record GainCalibrationSnapshot(L2RuskinChannel channel, double[] coefficients, long calibrationTime) {
  public static List<GainCalibrationSnapshot> of(List<L2RuskinChannel> channels) {
    final List<GainCalibrationSnapshot> snapshots = new ArrayList<>();
    for (L2RuskinChannel channel : channels) {
      double[] coefficients = channel.getCalibration().getCoreCoefficients();
      snapshots.add(new GainCalibrationSnapshot(channel, coefficients.clone(), channel.getCalibration().getCalibrationTime()));
    }

    return snapshots;
  }

  public static List<L2RuskinChannel> channelsOf(List<GainCalibrationSnapshot> snapshots) {
    final List<L2RuskinChannel> channels = new ArrayList<>();
    for (GainCalibrationSnapshot snapshot : snapshots) {
      // Callers get channels that have already been reset to their snapshotted calibration.
      snapshot.restore();
      channels.add(snapshot.channel());
    }

    return channels;
  }

  public void restore() {
    channel.getCalibration().setCoreCoefficients(coefficients.clone());
    channel.getCalibration().setCalibrationTime(calibrationTime);
  }
}
