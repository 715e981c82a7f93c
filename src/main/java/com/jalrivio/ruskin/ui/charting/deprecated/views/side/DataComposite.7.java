package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalMensorValues;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificateInformation;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.ui.scrolling.core.event.DisplayChangeEventType;
import com.sforce.ws.ConnectionException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.xy.XYDataItem;

public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {

    private static final Logger                           LOG                            = Logger.getLogger(DataComposite.class);

    private final IDataset                                dataset;

    private int                                           calnstat                       = nstat;
    private Table                                         calibrationTable;
    private TableViewer                                   calibrationTableViewer;

    private Integer                                       channelIndx                    = null;
    private Integer                                       calPoints                      = 12;
    private Object[][]                                    calibrationData                = new Object[calPoints][6];
    private final Object[][]                              pcalATMpressureCalibrationData = new Object[1][6];
    private final double[]                                newCoeffs                      = new double[4];                                    // core
                                                                                                                                             // coeffs
    private java.util.List<Integer>                       calPointsList                  = new ArrayList<Integer>();

    private Combo                                         pcalMensorCombo;
    private Combo                                         pcalGuageRatingCombo;

    /**
     * Finds calibration points by matching stable logger readings with the
     * bath reference channel.
     */
    public class GeneratePointsListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            java.util.List<IRuskinChannel> visibleChannels = chartPanel.getVisibleChannels();
            IRuskinChannel loggerChannel = visibleChannels.get(0);
            IRuskinChannel bathChannel = visibleChannels.get(1);

            java.util.List<Integer> calPointsndx = new ArrayList<Integer>();
            Double lastSTD = null;
            java.util.List<XYDataItem> bathReadingList = new ArrayList<XYDataItem>();
            java.util.List<XYDataItem> loggerReadingList = new ArrayList<XYDataItem>();
            Integer sampleIndexToGoBack = 7;
            java.util.List<Double> loggerstd = new ArrayList<Double>();
            java.util.List<Double> loggeravg = new ArrayList<Double>();
            java.util.List<Double> sprtstd = new ArrayList<Double>();
            java.util.List<Double> sprtavg = new ArrayList<Double>();

            boolean added = false;
            Integer bathSampleSize = null;

            Long startSampleTime = ((Double) loggerChannel.getX(0)).longValue();
            // Window end is sample calnstat, so at least calnstat+1 logger samples are needed. The
            // span becomes the time window used to size the bath average; e.g. samples at 1000 ms
            // spacing with calnstat 10 give 10000 ms.
            Long endSampleTime = ((Double) loggerChannel.getX(calnstat)).longValue();
            Long bathSampleSizeByTime = endSampleTime - startSampleTime;

            for (int i = calnstat; i < loggerChannel.getItemCount(); i++) {

                java.util.List<Double> selection = new ArrayList<Double>();
                for (int j = 0; j < calnstat; j++) {
                    selection.add((Double) loggerChannel.getY(i - j));
                }

                double[] results = StandardDeviation.calculateAVGandSTD(selection);

                if (lastSTD == null) {
                    lastSTD = results[1];
                } else {

                    // A point is taken when the previous window was very flat (std below 1e-05)
                    // and the new window either doubles that std or its mean moves more than 5e-05
                    // from the prior sample, i.e. the logger has just left a stable plateau.
                    if (lastSTD < 1e-05 && (lastSTD * 2.0 < results[1]
                            || Math.abs(results[0] - loggerChannel.getY(i - 1).doubleValue()) > 5e-05)) {
                        LOG.info("Last: " + lastSTD + " Current : " + results[1]);

                        // step back until the logger sample lies within the bath data
                        int itracker;
                        // Walks back while the sample taken sampleIndexToGoBack before itracker is
                        // still later than the last bath sample. This needs bath data that reaches
                        // back far enough, or the index drops below zero.
                        for (itracker = i; bathChannel.getX(bathChannel.getItemCount() - 1).longValue()
                                < loggerChannel.getX(itracker - sampleIndexToGoBack).longValue(); itracker--) {
                        }
                        i = itracker;

                        // The point is taken seven samples before the break, so the window ends
                        // inside the stable region rather than on the transition.
                        loggerReadingList.add(loggerChannel.getDataItem(i - sampleIndexToGoBack));
                        // The return value is discarded. The call only fails if the window start
                        // index is out of range.
                        loggerChannel.getX(i - sampleIndexToGoBack - calnstat).longValue();

                        Integer start = i - sampleIndexToGoBack;
                        // Holds the sample index. It stays aligned by position with
                        // loggerReadingList, loggeravg and loggerstd.
                        calPointsndx.add(start);

                        java.util.List<Double> computeCorrectSTD = new ArrayList<Double>();
                        for (int j = 0; j < calnstat; j++) {
                            computeCorrectSTD.add((Double) loggerChannel.getY(start - j));
                        }

                        double[] finalSTD = StandardDeviation.calculateAVGandSTD(computeCorrectSTD);
                        loggeravg.add(finalSTD[0]);
                        loggerstd.add(finalSTD[1]);

                        Timestamp t = new Timestamp(loggerChannel.getDataItem(i - sampleIndexToGoBack).getX().longValue());
                        LOG.info("Reading: " + t.toString() + " - "
                                + loggerChannel.getDataItem(i - sampleIndexToGoBack).getY().doubleValue());

                        // Skips a full window past the point so the same transition cannot produce
                        // a second point.
                        i += calnstat;
                        added = true;

                        // find the bath reading closest in time to the logger reading
                        for (int j = 0; j < bathChannel.getItemCount() - 1; j++) {
                            long timeDifference = Math.abs(bathChannel.getX(j).longValue()
                                    - loggerReadingList.get(loggerReadingList.size() - 1).getX().longValue());
                            // Only bath samples within 5 s of the logger point are considered. The
                            // scan stops at the first one that is not further from the point than
                            // its successor, or at the last pair.
                            if (timeDifference < 5000L) {
                                long timeDifference2 = Math.abs(bathChannel.getX(j + 1).longValue()
                                        - loggerReadingList.get(loggerReadingList.size() - 1).getX().longValue());
                                if (timeDifference2 >= timeDifference || j + 1 >= bathChannel.getItemCount() - 1) {
                                    bathReadingList.add(bathChannel.getDataItem(j));
                                    java.util.List<Double> bathSelection = new ArrayList<Double>();
                                    Long timeOfFirstSample = ((Double) bathChannel.getX(j)).longValue();
                                    // Counts back through the bath samples until their age exceeds
                                    // the logger window span. The loop bound reuses the
                                    // millisecond span as a sample count, so it assumes bath
                                    // samples are at least 1 ms apart.
                                    for (int idx = 0; idx < bathSampleSizeByTime; idx++) {
                                        if (j - idx < 0) {
                                            // Running off the start of the bath data means there
                                            // is not enough history, so this candidate is
                                            // rejected.
                                            bathSampleSize = null;
                                            break;
                                        }
                                        Long timeOfSecondSample = ((Double) bathChannel.getX(j - idx)).longValue();
                                        Long difference = timeOfFirstSample - timeOfSecondSample;
                                        if (difference.intValue() > bathSampleSizeByTime) {
                                            // The sample at idx is already outside the window, so
                                            // idx - 1 samples are averaged. Note that
                                            // bathSampleSize keeps its last value across points
                                            // and is never reset when the loop ends without a
                                            // break.
                                            bathSampleSize = idx - 1;
                                            break;
                                        }
                                    }
                                    if (bathSampleSize != null) {
                                        for (int n = 0; n < bathSampleSize; n++) {
                                            bathSelection.add((Double) bathChannel.getY(j - n));
                                        }
                                        double[] bathSTDResults = StandardDeviation.calculateAVGandSTD(bathSelection);
                                        sprtavg.add(bathSTDResults[0]);
                                        sprtstd.add(bathSTDResults[1]);
                                        break;
                                    }
                                    // The match failed, so the logger reading is dropped. The j
                                    // loop continues and may remove further entries.
                                    loggerReadingList.remove(loggerReadingList.size() - 1);
                                }
                            }
                        }

                        // If no bath match was kept, the remaining logger-side entries for this
                        // point are rolled back so all lists stay the same length. calPointsndx is
                        // indexed by the logger list size before that list shrinks, which targets
                        // its last element.
                        if (loggerReadingList.size() > bathReadingList.size()) {
                            calPointsndx.remove(loggerReadingList.size() - 1);
                            loggerReadingList.remove(loggerReadingList.size() - 1);
                            loggeravg.remove(loggeravg.size() - 1);
                            loggerstd.remove(loggerstd.size() - 1);
                        }
                    }

                    // Once a point is recorded, the next window starts fresh rather than comparing
                    // against the jump.
                    if (added) {
                        lastSTD = null;
                        added = false;
                    } else {
                        lastSTD = results[1];
                    }
                }
            }

            // Rows beyond calibrationData's current length, or beyond the table items, throw an
            // exception. With the default size, at most calPoints rows are filled. Column 4 is
            // left untouched.
            for (int i = 0; i < loggerReadingList.size(); i++) {
                calibrationTable.getItem(i).setChecked(true);
                calibrationTable.setSelection(i);
                calibrationData[i][0] = calPointsndx.get(i);
                calibrationData[i][1] = loggeravg.get(i);
                calibrationData[i][2] = loggerstd.get(i);
                calibrationData[i][3] = sprtavg.get(i);
                calibrationData[i][5] = sprtstd.get(i);
            }
            // Clears the selection that was moved row by row above.
            calibrationTable.setSelection(-1);
            calibrationTableViewer.refresh(true);

            // Rebuilt from every non-null row, including rows left over from earlier runs.
            calPointsList = new ArrayList<Integer>();
            for (int row = 0; row < calPoints; row++) {
                Object[] pointValue = calibrationData[row];
                if (pointValue[0] != null) {
                    calPointsList.add((Integer) pointValue[0]);
                }
            }

            Integer[] points = new Integer[calPointsList.size()];
            for (int j = 0; j < points.length; j++) {
                points[j] = calPointsList.get(j);
            }

            getChartPanel().setCalibrationPoints(points);
            getChartPanel().fireDisplayChanged(DisplayChangeEventType.CURSOR);
            getChartPanel().forceRedraw();

            calculateCoefficients();
        }
    }

    /**
     * Finds the pressure plateaus in the selected channel and uses the most
     * stable sample of each as a calibration point.
     */
    public class GeneratePCalListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {

            updateValuesAtMouse(null);

            IRuskinChannel channel = dataset.getRawChannel(channelIndx);

            Double previousSTD = null;
            Double previousAVG = 0.0;
            java.util.List<Object[]> plateauEndPoints = new ArrayList<Object[]>();

            boolean added = false;
            boolean ignore = false;

            // Each window covers the calnstat samples ending at i, so the scan starts where a full
            // window first exists.
            for (int i = calnstat; i < channel.getItemCount(); i++) {

                java.util.List<Double> selection = new ArrayList<Double>();
                for (int j = 0; j < calnstat; j++) {

                    selection.add((Double) channel.getY(i - j));
                }

                double[] results = StandardDeviation.calculateAVGandSTD(selection);

                if (previousSTD == null) {
                    previousSTD = results[1];
                    previousAVG = results[0];
                } else {

                    // A change in window std of more than 0.001 marks a plateau end at the
                    // previous sample. ignore suppresses further ends until the std settles below
                    // 0.001 again.
                    if (!ignore && Math.abs(previousSTD - results[1]) > 0.001) {
                        Object[] pointInformation = new Object[] { i - 1, previousAVG, previousSTD };
                        plateauEndPoints.add(pointInformation);
                        added = true;

                        ignore = true;

                        if (plateauEndPoints.size() > 1) {
                            Object[] previousPointInfo = plateauEndPoints.get(plateauEndPoints.size() - 2);
                            // Two consecutive plateaus whose means are within 0.002 are treated as
                            // one, and the earlier end is dropped. This compares against
                            // previousAVG, the mean of the current plateau.
                            if (Math.abs((double) previousPointInfo[1] - previousAVG) <= 0.002) {
                                plateauEndPoints.remove(plateauEndPoints.size() - 2);
                            }

                        }
                    } else if (i + 1 == channel.getItemCount() && Math.abs(results[1]) < 0.0001) {
                        Object[] pointInformation = new Object[] { i, results[0], results[1] };
                        plateauEndPoints.add(pointInformation);
                        added = true;
                    }

                    // Resetting the previous values makes the next window a fresh baseline instead
                    // of a comparison.
                    if (added) {
                        previousSTD = null;
                        previousAVG = null;
                        added = false;
                    } else {
                        previousSTD = results[1];
                        previousAVG = results[0];
                        if (results[1] < 0.001 && ignore) {
                            ignore = false;
                        }
                    }
                }

            }

            LOG.info("Number of Plateaus found = " + plateauEndPoints.size());

            calPoints = plateauEndPoints.size();
            calibrationData = new Object[calPoints][6];
            Integer[] points = new Integer[calPoints];

            for (int i = 0; i < plateauEndPoints.size(); i++) {
                Object[] previousPointInfo = plateauEndPoints.get(i);
                Object[] pointInformation = null;

                Integer startIndex;
                // The search for each plateau runs from one window past the previous plateau end
                // up to its own end. The first plateau starts at the first full window.
                if (i == 0) {
                    startIndex = calnstat;
                } else {
                    Object[] lastPointInfo = plateauEndPoints.get(i - 1);
                    startIndex = ((int) lastPointInfo[0]) + calnstat + 1;
                }

                for (int idx = startIndex; idx <= (int) previousPointInfo[0]; idx++) {
                    java.util.List<Double> selection = new ArrayList<Double>();
                    for (int j = 0; j < calnstat; j++) {
                        selection.add((Double) channel.getY(idx - j));
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);
                    if (pointInformation == null) {
                        pointInformation = new Object[3];
                        pointInformation[0] = idx;
                        pointInformation[1] = results[0];
                        pointInformation[2] = results[1];

                    } else if (results[1] < (double) pointInformation[2]) {
                        pointInformation[0] = idx;
                        pointInformation[1] = results[0];
                        pointInformation[2] = results[1];
                    }
                }
                long date = (channel.getX((int) pointInformation[0])).longValue();
                LOG.info("Point: " + date);

                points[i] = (int) pointInformation[0];
                calibrationData[i][0] = pointInformation[0];
                calibrationData[i][1] = pointInformation[1];
                calibrationData[i][2] = pointInformation[2];

            }

            // The indices are found on raw data, but the averages shown come from the measured
            // channel when the chart is not showing raw channels.
            if (!chartPanel.isRawChannels()) {
                channel = dataset.getMeasuredChannel(channelIndx);
                for (int i = 0; i < points.length; i++) {
                    java.util.List<Double> selection = new ArrayList<Double>();
                    for (int j = 0; j < calnstat; j++) {
                        selection.add((Double) channel.getY(points[i] - j));
                    }

                    double[] results = StandardDeviation.calculateAVGandSTD(selection);

                    calibrationData[i][1] = results[0];
                    calibrationData[i][2] = results[1];
                }
            }

            // calibrationData was replaced with one row per plateau, so the viewer input must be
            // reset. The table is selected again after refresh so that row 0 stays selected.
            calibrationTableViewer.setInput(calibrationData);
            calibrationTableViewer.getTable().select(0);
            calibrationTableViewer.refresh();
            calibrationTableViewer.getTable().select(0);
            for (final TableItem item : calibrationTableViewer.getTable().getItems()) {
                item.setChecked(true);
            }

            getChartPanel().setCalibrationPoints(points);
            setUserFeedback();

            // Relies on row 0 being selected. With no plateaus found, the selection index is -1
            // and this line throws.
            chartPanel.setVerticalTraceLineItem((Integer) calibrationData[calibrationTable.getSelectionIndex()][0]);

            chartPanel.forceRedraw();

            getChartPanel().forceRedraw();

            calculateCoefficients();
        }
    }

    /**
     * Builds the PCal certificate for the checked points and uploads it with
     * the calibration to Salesforce.
     */
    public class GeneratePCalCertificate extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {
            final PCalModel pcalModel = new PCalModel(channelIndx);
            final L2GenericCalibration calibration = new L2GenericCalibration(newCoeffs);

            pcalModel.setMarketingName(dataset.getLoggerModel());
            // Fixed third-order fit using the four newCoeffs values.
            pcalModel.setCalibrationOrder(3);
            pcalModel.setCalibration(calibration);
            pcalModel.setGaugePressure(new PCalMensorValues(pcalGuageRatingCombo.getText()));
            // Column 4 of the atmospheric row supplies the head. It must already be a Double, or
            // the cast fails.
            pcalModel.setHead((Double) pcalATMpressureCalibrationData[0][4]);

            final java.util.List<PCalDataPoint> list = new ArrayList<PCalDataPoint>();

            // Assumes the table has at least as many items as calibrationData has rows. Only
            // checked rows become certificate points.
            for (int i = 0; i < calibrationData.length; i++) {

                if (calibrationTable.getItem(i).getChecked()) {
                    final Object[] point = calibrationData[i];
                    final PCalDataPoint dataPoint = new PCalDataPoint((int) point[0]);
                    dataPoint.setReferencePressureInDbar((Double) point[3]);
                    dataPoint.setReferenceStandardDeviation(0.0);
                    dataPoint.setRawValue((Double) point[1]);
                    dataPoint.setRawStandardDeviation((Double) point[2]);
                    dataPoint.setErrorInDbarCorrected((Double) point[4]);
                    // The error as a percentage of full scale. The scale is the leading number of
                    // the gauge rating text; e.g. an error of 0.05 with a rating starting "100 "
                    // gives 0.05%. Non-numeric text throws NumberFormatException, which the catch
                    // below does not handle.
                    dataPoint.setErrorInPercentFullScaleCorrected((double) point[4] / (double) (Integer.parseInt(pcalGuageRatingCombo.getText().split(" ")[0])) * 100.0d);

                    list.add(dataPoint);
                }
            }

            pcalModel.setWarmRegionSelectedPoints(list.toArray(new PCalDataPoint[list.size()]));
            pcalModel.setWarmRegionTemperature(20.0);

            try {
                final L1PCalPDFCertificateInformation info = getL1PCalPDFCertificateInformation((RuskinDataset) dataset, pcalModel);
                info.setPcalSource((PcalSource) pcalMensorCombo.getData(pcalMensorCombo.getText()));
                final L1PCalPDFCertificate cert = L1PCalPDFCertificate.getCertificate(info);
                // The PDF is held only in memory for upload.
                cert.renderContent(); // don't write it to a file just write it
                                      // to a byte array
                final byte[] bytes = cert.getBytes();

                final SFCalibration sfCalibration = new SFCalibration();
                sfCalibration.setCoreCoefficients(calibration.getCoreCoefficients());
                sfCalibration.setCorrectionCoefficients(calibration.getCorrectionCoefficients());
                sfCalibration.setCorrectionChannels(calibration.getCorrectionChannelIndices());
                sfCalibration.setCertificateBody(bytes);

                final SFInstrument sfInstrument = SalesforceManager.getSFDescription(dataset.getLoggerSerial().toString());
                // The Salesforce channel list is indexed by the model's channel index, so both
                // must use the same order.
                final SFChannel channel = (SFChannel) sfInstrument.getChannels().get(pcalModel.getChannelIndex());

                final String fileName = dataset.getLoggerSerial() + "_" + channel.getName() + "_" + channel.getChannelIndex() + "_" + TimeUtils.formatInstantForFilename(calibration.getCalibrationTime()) + ".pdf";

                sfCalibration.setCertificateName(fileName);
                sfCalibration.setOperator(SalesforceManager.getTechnician(cert.getOperator()).getId());

                SalesforceManager.addCalibration(sfInstrument, channel, sfCalibration);

            } catch (final IOException | ConnectionException e) {
                LOG.error(e.getMessage());
            }
        }

        /**
         * Collects certificate fields from the model and dataset. The issue date is the time of
         * this call.
         */
        private L1PCalPDFCertificateInformation getL1PCalPDFCertificateInformation(RuskinDataset dataset, PCalModel model) {
            final L1PCalPDFCertificateInformation info = new L1PCalPDFCertificateInformation();
            info.setCoefficients(model.getCalibration().getCoreCoefficients());
            info.setCorrectionCoefficients(model.getCalibration().getCorrectionCoefficients());
            info.setTemperatureCorrectionSelectedPoints(model.getTemperatureCorrectionSelectedPoints());
            info.setCoreSelectionPoints(model.getCoreSelectionPoints());
            info.setMarketingName(model.getMarketingName());
            info.setSerialNumber(Integer.toString(dataset.getLoggerSerial()));
            info.setFileName(dataset.getFilename());
            info.setMeasurementDate(dataset.getLoggingStart());
            info.setOperator(RuntimeOptions.getOperator());
            info.setSensorSerialNumber(model.getSensorSerialNumber());
            info.setEquationType(model.getCalibration().getEquation());
            info.setCoreHeadInMillimeters(model.getCoreHeadInMillimeters());
            info.setCoreTemperature(model.getCoreTemperature());
            info.setCorrectionRequired(model.getCalibration().isCorrectionRequired());
            info.setGaugePressure(model.getGaugePressure().getText());
            info.setLoggerSerial(Integer.toString(dataset.getLoggerSerial()));
            info.setLoggerStart(dataset.getLoggingStart());
            info.setLoggerModel(dataset.getLoggerModel());
            info.setDbType(DBType.PCAL);
            info.setPcalSource(model.getPcalSource());
            info.setIssueDate(System.currentTimeMillis());
            return info;
        }
    }
}
