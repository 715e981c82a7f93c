/*
 * Builds a pressure stability report that compares several stored calibrations against one
 * calibration model's plateau readings. After a header with the logger model, serial and channel,
 * each calibration becomes one series on each of two plots. The first plot shows the error of the
 * core polynomial alone for enabled warm-region points. The second fits a straight line to enabled
 * cold-region points to find an offset, then plots the error left after the temperature correction
 * and that offset. A right-hand axis on each plot restates the error as a percentage of the
 * rating.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PcalStabilityCertificate extends CreatePDFCertificate {

  /**
   * Evaluates the core polynomial in the raw reading, then returns reference minus core plus the
   * model's core head. Example: coefficients [1, 2] with raw 3 give 1 + 2*3 = 7, and reference 10
   * with head 0.5 gives 3.5.
   */
  private double calculateCoreDifference(
      PCalModel info, PCalDataPoint plateau, SFCalibration calibration) {
    // Calculate the pressure for the core
    double[] coreCoeff = calibration.getCoreCoefficients();
    double rawVal = plateau.getRawValue();

    double corePressure = 0;
    for (int i = 0; i < coreCoeff.length; i++) {
      corePressure += coreCoeff[i] * Math.pow(rawVal, i);
    }
    // Calculate the difference between target pressure value and the core value
    return plateau.getReferencePressureInDbar() - corePressure + info.getCoreHeadValue();
  }

  private double calculateCorrectionDifference(
      PCalModel info, PCalDataPoint plateau, SFCalibration calibration, double offset) {
    // More than four correction coefficients selects the cubic temperature form. Otherwise only
    // indices 0 and 1 are read, so the array needs at least two entries.
    if (calibration.getCorrectionCoefficients().length > 4) {
      return calculateCorrectionDifferenceCorr_pres2(info, plateau, calibration, offset);
    }
    // Calculate the pressure for the core
    double[] coreCoeff = calibration.getCoreCoefficients();
    double rawVal = plateau.getRawValue();

    double corePressure = 0;
    for (int i = 0; i < coreCoeff.length; i++) {
      corePressure += coreCoeff[i] * Math.pow(rawVal, i);
    }
    double tcomp = plateau.getTemperature() - info.getCoreTemperature();
    // Removes the linear temperature term relative to atmospheric pressure and divides by 1 +
    // c1*tcomp. Example: core 100, atm 10, c0 0.1, c1 0.01 and tcomp 2 give (100 - 10 - 0.2) /
    // 1.02 = 88.04. Adding 10 back and subtracting reference 98 plus offset 0 then gives 0.04.
    double corePlusTcomp =
        (corePressure
                - plateau.getPressureAtm()
                - calibration.getCorrectionCoefficients()[0] * (tcomp))
            / (1 + calibration.getCorrectionCoefficients()[1] * (tcomp));

    // Calculate the difference between target pressure value and the core value +
    // correction values
    return corePlusTcomp
        + plateau.getPressureAtm()
        - (plateau.getReferencePressureInDbar() + offset);
  }

  /**
   * Follows the linear form but removes the first, second and third powers of tcomp with
   * coefficients 1 to 3 and divides by 1 + c4*tcomp; index 0 is not read here.
   */
  private double calculateCorrectionDifferenceCorr_pres2(
      PCalModel info, PCalDataPoint plateau, SFCalibration calibration, Double offset) {
    // Calculate the pressure for the core
    double[] coreCoeff = calibration.getCoreCoefficients();
    double rawVal = plateau.getRawValue();

    double corePressure = 0;
    for (int i = 0; i < coreCoeff.length; i++) {
      corePressure += coreCoeff[i] * Math.pow(rawVal, i);
    }
    double tcomp = plateau.getTemperature() - info.getCoreTemperature();
    double corePlusTcomp =
        (corePressure
                - plateau.getPressureAtm()
                - calibration.getCorrectionCoefficients()[1] * (tcomp)
                - calibration.getCorrectionCoefficients()[2] * Math.pow(tcomp, 2)
                - calibration.getCorrectionCoefficients()[3] * Math.pow(tcomp, 3))
            / (1 + calibration.getCorrectionCoefficients()[4] * (tcomp));

    // Calculate the difference between target pressure value and the core value +
    // correction values
    return corePlusTcomp
        + plateau.getPressureAtm()
        - (plateau.getReferencePressureInDbar() + offset);
  }

  public void createCertificate(
      PcalStabilityCertificateInformation info, SFCalibration[] calibrations) throws IOException {
    // The footer is set before any content is added.
    this.setFooter(PdfUtils.getStandardFooter());
    add(getFacilityLogo());

    PdfParagraph pdfParagraph =
        new PdfParagraph("Pressure stability analysis", PdfDocument.HELVETICA_20_BOLD);
    pdfParagraph.setAlignment(1);
    pdfParagraph.setSpacingAfter(5f);
    add(pdfParagraph);

    PCalModel pcalModel = info.getPcalModel();
    String loggerDetails =
        "Logger ID: "
            + info.getLoggerModel()
            + "    Serial No: "
            + info.getLoggerSerial()
            + "    Channel No: "
            + (pcalModel.getChannelIndex() + 1);
    pdfParagraph = new PdfParagraph(loggerDetails, PdfDocument.HELVETICA_12_BOLD);
    pdfParagraph.setAlignment(1);
    pdfParagraph.setSpacingAfter(20f);
    add(pdfParagraph);

    List<XYSeriesCollection> xySeriesCollections = new ArrayList<>();

    for (SFCalibration calibration : calibrations) {

      XYSeries xySeries =
          new XYSeries(
              TimeUtils.formatInstantForCalibrationSeriesName(calibration.getCalibrationDate()));

      // Disabled plateaus are skipped, so a calibration whose warm points are all disabled yields
      // an empty series.
      for (PCalDataPoint plateau : pcalModel.getWarmRegionSelectedPoints()) {
        if (plateau.isEnabled()) {
          xySeries.add(
              plateau.getReferencePressureInDbar(),
              calculateCoreDifference(pcalModel, plateau, calibration));
        }
      }

      XYSeriesCollection xySeriesCollection1 = new XYSeriesCollection();
      xySeriesCollection1.addSeries(xySeries);
      xySeriesCollections.add(xySeriesCollection1);
    }

    add(
        createPlot(
            xySeriesCollections.toArray(new XYDataset[xySeriesCollections.size()]),
            "Error vs. Pressure (Tcal = " + format1Decimal.format(pcalModel.getCoreTemperature()) + "\u00B0C)",
            info.getRating(),
            400));

    xySeriesCollections = new ArrayList<>();
    double avgTempCold = 0;
    for (SFCalibration calibration : calibrations) {
      // Perform a regression on cold plateau data to calculate the offset
      avgTempCold = 0;
      // The arrays are sized for all cold points, so disabled points leave trailing zero pairs
      // that are cut off before the regression.
      PCalDataPoint[] coldCalPoints = pcalModel.getColdRegionSelectedPoints();
      double[] xSeries = new double[coldCalPoints.length];
      double[] ySeries = new double[coldCalPoints.length];
      int i = 0;
      for (PCalDataPoint dataPoint : coldCalPoints) {
        if (dataPoint.isEnabled()) {
          xSeries[i] = dataPoint.getReferencePressureInDbar();
          // With more than four coefficients, index 5 is subtracted from the point's temperature
          // and indices 1 to 3 remove a cubic term. Otherwise index 0 multiplies the difference
          // from the value at index 2.
          if (calibration.getCorrectionCoefficients().length > 4) {
            Double localTcomp =
                dataPoint.getTemperature() - calibration.getCorrectionCoefficients()[5];
            ySeries[i] =
                dataPoint.getUncorrectedCalculatedValue()
                    - calibration.getCorrectionCoefficients()[1] * (localTcomp)
                    - calibration.getCorrectionCoefficients()[2] * Math.pow(localTcomp, 2)
                    - calibration.getCorrectionCoefficients()[3] * Math.pow(localTcomp, 3)
                    - dataPoint.getReferencePressureInDbar();
          } else {
            ySeries[i] =
                dataPoint.getUncorrectedCalculatedValue()
                    - calibration.getCorrectionCoefficients()[0]
                        * (dataPoint.getTemperature() - calibration.getCorrectionCoefficients()[2])
                    - dataPoint.getReferencePressureInDbar();
          }
          avgTempCold += dataPoint.getTemperature();
          i++;
        }
      }
      // Divides by the count of enabled cold points. Only the value from the last
      // calibration reaches the second plot title.
      avgTempCold /= i;
      // out[0] is the intercept and out[1] the slope of the least squares line through the enabled
      // points only.
      double[] out = getRegression(Arrays.copyOf(xSeries, i), Arrays.copyOf(ySeries, i));
      double offset;
      // The short form adds index 3 times the slope to the intercept, and the long form uses index
      // 0 instead. Example: intercept 0.2, slope 0.001 and a multiplier of 50 give an offset of
      // 0.25.
      offset = out[0] + calibration.getCorrectionCoefficients()[3] * out[1];
      if (calibration.getCorrectionCoefficients().length > 4) {
        offset =  out[0] + calibration.getCorrectionCoefficients()[0] * out[1];
      }

      XYSeries xySeries =
          new XYSeries(
              TimeUtils.formatInstantForCalibrationSeriesName(calibration.getCalibrationDate()));

      for (PCalDataPoint plateau : pcalModel.getColdRegionSelectedPoints()) {
        if (plateau.isEnabled()) {
          xySeries.add(
              plateau.getReferencePressureInDbar(),
              calculateCorrectionDifference(pcalModel, plateau, calibration, offset));
        }
      }
      XYSeriesCollection xySeriesCollection1 = new XYSeriesCollection();
      xySeriesCollection1.addSeries(xySeries);
      xySeriesCollections.add(xySeriesCollection1);
    }
    add(
        createPlot(
            xySeriesCollections.toArray(new XYDataset[xySeriesCollections.size()]),
            "Error vs. Pressure (Tcal = " + format1Decimal.format(avgTempCold) + "\u00B0C)",
            info.getRating(),
            100));

    // Document metadata is set last, after both plots are added.
    addCreator("RBR");
    addSubject("Calibration certificate");
    addTitle(info.getLoggerModel() + " calibration");
  }

  private PdfPlot createPlot(XYDataset[] xySeries, String title, Integer rating, int height) {
    PdfPlot plot =
        PdfPlot.getPlot(xySeries, title, "Pressure (dbar)", "Error (dbar)", 500, 250);
    // Converts the primary axis bounds to percent of rating. Bounds of -0.5 and 0.5 dbar with
    // rating 100 become -0.5 and 0.5 %FS, and rating 200 halves them.
    plot.addSecondRangeAxis(
        "Error (%FS)",
        plot.getXyPlot().getRangeAxis().getRange().getLowerBound() * 100 / rating,
        plot.getXyPlot().getRangeAxis().getRange().getUpperBound() * 100 / rating);
    return plot;
  }

  private double[] getRegression(double[] x, double[] y) {
    // Packs the pairs into an n by 2 array, with x in column 0 and y in column 1, the layout
    // getOLSRegression reads.
    double data[][] = new double[x.length][2];
    for (int i = 0; i < x.length; i++) {
      data[i][0] = x[i];
      data[i][1] = y[i];
    }
    return Regression.getOLSRegression(data);
  }
}
