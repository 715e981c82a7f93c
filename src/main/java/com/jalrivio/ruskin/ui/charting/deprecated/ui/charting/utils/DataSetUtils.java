package com.jalrivio.ruskin.ui.charting.deprecated.ui.charting.utils;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

/**
 * Methods to return values from an XYDataset, including an algorithm for getting the closest data point to a specific X value.
 * 
 */
public class DataSetUtils {

  /**
   * Returns the index of the nearest sample value in the specified dataset.
   * @return -1 if channel empty
   */
  public static int findNearestSampleValue(final XYDataset d, final double val) {
    // Stays -1 when the first series is empty or the value lies outside the domain bounds,
    // including interval.
    int item = -1;
    if (d.getItemCount(0) != 0 && DatasetUtilities.findDomainBounds(d, true).contains(val)) {
      for (int i = 0; i < d.getItemCount(0); i++) {
        // Reaching the last item means no earlier pair bracketed the value, so the last index is
        // returned.
        if ((i + 1) == d.getItemCount(0)) {
          item = i;
          break;
        } else {
          double lower = d.getXValue(0, i);
          double higher = d.getXValue(0, (i + 1));
          // Only the pair with lower <= val < higher is considered; for x values 10 and 20 and val
          // 14, d1 is 4 and d2 is 6, so index i wins.
          if (lower <= val && higher > val) {
            double d1 = val - lower;
            double d2 = higher - val;
            // Ties go to the higher index; if the nearer sample has a null y, the other neighbour
            // is returned even when its y is also null.
            if (d1 < d2) {
              if (d.getY(0, i) != null) {
                item = i;
                break;
              }
              item = (i + 1);
              break;
            } else {
              if (d.getY(0, (i + 1)) != null) {
                item = (i + 1);
                break;
              }
              item = i;
              break;
            }
          }
        }
      }
    }
    return item;
  }

  /**
   * Returns the index of the nearest sample value in the specified plots dataset.
   * will look at the datasets on the plot to make sure it find the nearest value 
   * that any dataset/series has a value (x,y) for.
   * @return -1 if the first series of the first dataset is empty or the value is outside its domain
   */
  public static int findNearestSampleValue(final XYPlot plot, final double val) {
    XYDataset d = plot.getDataset(0);
    int item = -1;
    // Bounds and item order come only from series 0 of dataset 0, so its x values are taken to be
    // ascending and shared by the other series.
    if (d.getItemCount(0) != 0 && DatasetUtilities.findDomainBounds(d, true).contains(val)) {
      for (int i = 0; i < d.getItemCount(0); i++) {
        if ((i + 1) == d.getItemCount(0)) {
          item = i;
          break;
        } else {
          double lower = d.getXValue(0, i);
          double higher = d.getXValue(0, (i + 1));
          if (lower <= val && higher > val) {
            // A sample counts as present if any series in any dataset has a non-null y at that
            // index; series shorter than the index are skipped.
            boolean nullSample = true;
            double d1 = val - lower;
            double d2 = higher - val;
            if (d1 < d2) {
              for (int h = 0; h < plot.getDatasetCount(); h++) {
                XYDataset dataset = plot.getDataset(h);
                for (int z = 0; z < dataset.getSeriesCount(); z++) {
                  if (dataset.getItemCount(z) > i) {
                    if (dataset.getY(z, i) != null) {
                      // This break leaves only the series loop; the dataset loop still runs but
                      // cannot reset the flag.
                      nullSample = false;
                      break;
                    }
                  }
                }
              }
              if (!nullSample) {
                item = i;
                break;
              }
              item = i + 1;
              break;
            } else {
              for (int h = 0; h < plot.getDatasetCount(); h++) {
                XYDataset dataset = plot.getDataset(h);
                for (int z = 0; z < dataset.getSeriesCount(); z++) {
                  if (dataset.getItemCount(z) > i + 1) {
                    if (dataset.getY(z, (i + 1)) != null) {
                      nullSample = false;
                      break;
                    }
                  }
                }
              }
              if (!nullSample) {
                item = i + 1;
                break;
              }
              item = i;
              break;
            }
          }
        }
      }
    }
    return item;
  }
}
