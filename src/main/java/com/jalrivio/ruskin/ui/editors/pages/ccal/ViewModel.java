package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.CalibrationPointInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationDataInitialization;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityConversions;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorLoopInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.SalinityBathInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.TemperatureCorrectionInformation;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pdf.certificates.CCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CCalSaildronePDFCertificate;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.ui.charting.ui.ChartPart;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class ViewModel {

    private class CalibrationThread extends Thread {
        
        private int progress = 0;
        
        /**
         * Accesses the current progress of this calibration thread (0 - 100)
         * 
         * @return Current progress
         */
        public int getProgress() {
            return progress;
        }

        /**
         * Runs off the UI thread. The progress steps are 10, 20, 30, 40, then 40 to 100 while
         * reprocessing, and back to 0 when done.
         */
        @Override
        public void run() {
            
            // The calibration state is committed to disk first, so the stored state matches what
            // is written to the logger and certificate below.
            dataset.getConductivityCalibrationInformation().commitChangesToDisk();
            progress = 10;
            
            // The K factor is applied only while the coefficients go to the logger and into the
            // certificate and CRM record. It is removed again before the calibration is added to
            // the dataset.
            info.applyKFactor();
            boolean storedInLogger = addCalibrationToLogger(getCalibration());
            
            progress = 20;
            
            // Developer runs write to the logger but create no certificate or CRM record.
            if (!RuntimeOptions.isDeveloper()) {
                createCertificateAndUpdateCrm(storedInLogger);
            }
            
            progress = 30;
            
            // The dataset and reprocessing get the coefficients without the K factor.
            info.removeKFactor();
            
            dataset.addCalibrations(new IL2Calibration[] { getCalibration() });
            progress = 40;
            dataset.startReprocessData();
            // This polls every 100 ms until reprocessing ends.
            while (dataset.isReprocessingData()) {
                try {
                    Thread.sleep(100);
                    // This maps the 0 to 100 reprocessing progress into the 40 to 100 band. For
                    // example, 50% reprocessed gives 40 + 60 * 0.5 = 70.
                    progress = 40 + (int) (60.0 * (dataset.getDataReprocessingProgress() / 100.0));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

            }

            // This tells the editor to refresh with the reprocessed data before the calibration
            // points are redrawn.
            new EventManager().post(new EditorUpdateEvent(this, dataset,
                    UpdateRequest.REFRESHDATA));

            progress = 0;
            info.removeKFactor();
            setCalibrationState();
        }
    }

    
    /**
     * This waits on its own thread until the chart exists and has finished setup, then applies the
     * calibration points on the SWT UI thread.
     */
    private class SetCalibrationModeThread extends Thread {
        
        @Override
        public void run() {
            
            // This polls every 10 ms. It loops until the plot view is non-null and its setup is
            // complete.
            while((dataset.getPlotView() == null || !(((ChartPart)dataset.getPlotView()).isSetupComplete()))) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            Display.getDefault().asyncExec(() -> {
                // With fewer than 2 points nothing has been chosen yet. Linearity test files start
                // from the resistor loop plateaus, and other files start from the 15 and 25 degree
                // baths.
                if (calibrationPoints.length < 2) {
                    if (dataset.isConductivityLinearityTestFile()) {
                        setLinearityCalibrationState();
                    } else {
                        setSalinityBathCalibrationState();
                    }
                }
                // This runs in every case, so the chart is always told the current points,
                // including ones kept from before.
                updateCalibrationState(calibrationPoints);
            });
        }
        
    }
    
    private static final Logger LOG = Logger.getLogger(ViewModel.class);

    private final RSKDataset dataset;
    private ConductivityCalibrationInformation info;
    private Integer[] calibrationPoints = new Integer[0];
    private CalibrationThread calibrationThread;
    private Object selection;

    /**
     * info stays null when the dataset has no conductivity calibration data. Most members below
     * dereference it, so they need that data to exist.
     */
    public ViewModel(RSKDataset dataset) {

        this.dataset = dataset;

        ConductivityCalibrationDataInitialization data = dataset.getConductivityCalibrationInformation();
        if (data != null) {
            info = data.getCalibrationInfo();
            
            // The wording depends on the equation. With "corr_cond3" the proximity factor is C2;
            // otherwise C1 is derived from it.
            if (isSaildroneCalibration()) {
                if ("corr_cond3".equals(info.getCalibration().getEquation())) {
                    info.setDescription("Saildrone instruments are calibrated in the cassette only. C2 is a typical proximity factor K correcting the instrument’s final installation in the keel.");
                } else {
                    info.setDescription("Saildrone instruments are calibrated in the cassette only. C1 is calculated by applying a typical proximity factor K correcting the instrument’s final\ninstallation in the keel.");
                }
            }
        }
    }

    /**
     * This returns true only when the instrument is found in the local registry and accepts the
     * coefficients. Any failure is logged and gives false.
     */
    private boolean addCalibrationToLogger(IL2Calibration calibration) {

        InstrumentRegistry instrumentRegistry = (InstrumentRegistry) LocalInstrumentManager
                .getSingleton().getRegistry();

        // The registry key uses the serial zero-padded to six digits. For example, serial 1234
        // gives "001234", and the lookup is "<model> 001234".
        String serialNumber = String.format("%06d", dataset.getLoggerSerial());
        ICalibrationModel instrument = (ICalibrationModel) instrumentRegistry
                .getInstrument(dataset.getLoggerModel() + " " + serialNumber);
        if (instrument == null) {
            LOG.error(String.format("Unable to find instrument %s %s", dataset.getLoggerModel(),
                    serialNumber));
            return false;
        }

        try {
            return instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration });
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
            return false;
        }
    }

    /**
     * Generates a PDF calibration certificate and attaches the PDF to the calibration in salesforce
     * 
     * @throws IOException
     *             thrown if the PDF can not be generated
     */
    private void addCertificateToCalibration(SFCalibration calibration, SFChannel channel)
            throws IOException {
        // The file name has the form serial_channel_index_time.pdf. For example, serial 65432 with
        // channel "conductivity" at index 2 gives "65432_cond_2_<time>.pdf". The channel name must
        // have at least 4 characters, or substring throws.
        String fileName = dataset.getLoggerSerial() + "_" + channel.getName().substring(0, 4) + "_"
                + channel.getChannelIndex() + "_"
                + TimeUtils.formatInstantForFilename(getCalibration().getCalibrationTime()) + ".pdf";

        // Saildrone parts use their own certificate layout. All the other arguments are the same.
        CCalPDFCertificate pdf = isSaildroneCalibration()
                ? CCalSaildronePDFCertificate.getCertificate(
                        dataset.getConductivityCalibrationInformation().getCalibrationInfo(),
                        dataset.getFilename(), getLoggerSerial(), getCertificateMeasurementDate(),
                        System.currentTimeMillis(), isFreshWaterConductivity(dataset))
                : CCalPDFCertificate.getCertificate(
                        dataset.getConductivityCalibrationInformation().getCalibrationInfo(),
                        dataset.getFilename(), getLoggerSerial(), getCertificateMeasurementDate(),
                        System.currentTimeMillis(), isFreshWaterConductivity(dataset));
        pdf.renderContent();

        calibration.setCertificateBody(pdf.getBytes());
        calibration.setCertificateName(fileName);
    }

    /**
     * A null serial becomes an empty string for the certificate rather than "null".
     */
    private String getLoggerSerial() {
        return dataset.getLoggerSerial() == null ? "" : String.valueOf(dataset.getLoggerSerial());
    }

    public void calibrate() {
    	calibrationThread = new CalibrationThread();
    	calibrationThread.start();
    }

    /**
     * Update salesforce with a record of this calibration and a PDF certificate
     * 
     * @param storedInLogger
     *            If the calibration was successfully written to the logger
     */
    public void createCertificateAndUpdateCrm(boolean storedInLogger) {

        try {
            SFInstrument instrument = SalesforceManager
                    .getSFDescription(dataset.getLoggerSerial().toString());
            SFChannel channel = SalesforceManager.getChannelOnIndex(instrument,
                    info.getChannelIndex());
            IL2Calibration cal = getCalibration();
            SFCalibration calibration = cal.toSFCalibration();
            SFTechnician tech = SalesforceManager.getTechnician(getOperator());

            // The marketing name is copied into info before the certificate is rendered, so it can
            // appear on the PDF.
            if (instrument.getMarketingName() != null) {
                info.setMarketingName(instrument.getMarketingName());
            }

            if (tech == null) {
                LOG.error("Trying to create conductivity calibration document with a NULL technician");
                return;
            }

            calibration.setOperator(tech.getId());
            if (storedInLogger) {
                calibration.setDateStoredInLogger(System.currentTimeMillis());
            }
            // The K value is recorded only for Saildrone parts, and it is marked as already
            // applied because the thread applies it before this call.
            calibration.setHasKValue(isSaildroneCalibration());
            
            if (isSaildroneCalibration()) {
                calibration.setKValue(info.getKFactor().getValue());
                calibration.setIsKValueApplied(true);
            }

            // The certificate is attached before the record is added, so one call uploads both.
            addCertificateToCalibration(calibration, channel);
            SalesforceManager.addCalibration(instrument, channel, calibration);
        } catch (IOException | ConnectionException e) {
            LOG.error(e.getMessage());
            UserNotification.error("Salesforce record issue", e.getMessage());
        }
    }
    
    public SalinityBathInformation get15DegreeBathInformation() {
        return info.getSalinityBathT15();
    }
    
    public SalinityBathInformation get25DegreeBathInformation() {
        return info.getSalinityBathT25();
    }

    public IL2Calibration getCalibration() {
        return info.getCalibration();
    }

    /**
     * @return The pressure the sensor was calibrated at
     */
    public double getCalibrationPressure() {
        return info.getCalibrationPressure();
    }
    
    /**
     * Gets the progress of the calibration thread (0 - 100%). Returns 0 if there is no thread.
     */
    public int getCalibrationProgress() {
        return calibrationThread == null ? 0 : calibrationThread.getProgress();
    }
    
    /**
     * Gets the 15 degree bath temperature
     */
    public double getCalibrationTemperature() {
        // This value comes from the 15 degree bath only.
        return info.getSalinityBathT15().getBathTemperature();
    }
    
    /**
     * @return Current cell constant active on channels (constant)
     */
    public double getCellConstant() {
        return info.getCellConstant();
    }

    /**
     * Get the calibration date of the dataset, used as the certificate measurement date
     * @return Measurement date
     */
    long getCertificateMeasurementDate() {
        return dataset.getCalibrationDate();
    }

    /**
     * Accesses the core calibration coefficients
     * 
     * @return Core calibration coefficients
     */
    public double[] getCoreCoefficients() {
        return info.getCoreCoefficients();
    }

    /**
     * Accesses all correction coefficients
     * 
     * @return All correction coefficients
     */
    public double[] getCorrectionCoefficients() {
        return info.getCorrectionCoefficients();
    }
    
    /**
     * An empty part number triggers a Salesforce refresh of the dataset before the value is read
     * again. It may still be empty afterwards.
     */
    private String getInstrumentPart() {
        String part = dataset.getPartNumber();
        if (part.isEmpty()) {
            dataset.updatePartFromSalesforce();
            part = dataset.getPartNumber();
        }
        
        return part;
    }
    
    public double getKFactorValue() {
        return getKFactor().getValue();
    }

    /**
     * @return Currently applied KFactor
     */
    public KFactor getKFactor() {
        return info.getKFactor();
    }

    /**
     * @return List of available KFactor instances for this channel
     */
    public List<KFactor> getKFactors() {
        populateKFactorList();
        return info.getCalibration().getAvailableKFactors();
    }
    
    /**
     * Gets the recommended KFactor for this part number
     * @return Recommended KFactor
     */
    public KFactor getDefaultKFactor() {
        populateKFactorList();
        return info.getCalibration().getDefaultKFactor();
    }
    
    /**
     * The list is loaded from the database only while it is empty. After a database error it stays
     * empty and the next call tries again.
     */
    private void populateKFactorList() {
        if (info.getCalibration().getAvailableKFactors().isEmpty()) {
            try {
                info.getCalibration().setKFactors(DatabaseManager.getSingleton().getAvailableKFactorList(dataset.getPartNumber()));
            } catch (DatabaseException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Get the current set of calibration points in use (indices of points)
     */
    private Integer[] getLinearityCalibrationPoints() {
        // This returns the sample indices of all linearity plateaus in their stored order.
        List<Integer> list = Arrays.asList(info.getAllLinearityPlateaus()).stream().map(it -> it.getIndex()).collect(Collectors.toList());
        return list.toArray(new Integer[list.size()]);
    }
    
    /**
     * Attempt to get the index of a marine temperature channel if enabled
     * @return Channel index, or -1 if there is none
     */
    private int getMarineThermistorIndex() {
        // The first marine temperature channel that is also visible wins.
        for (L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.isMarineTemperatureChannel() && channel.isStatusVisible()) {
                return channel.getIndex();
            }
        }

        return -1;
    }

    /**
     * @return Number of samples to average over
     */
    public int getNumberOfSamplesToAverage() {
        return info.getNumberOfSamplesToAverage();
    }

    /**
     * Gets the configured operator which carried out this calibration.
     */
    private String getOperator() {
        return RuntimeOptions.getOperator();
    }

    /**
     * Accesses all resistor loop linearity information
     * 
     * @return Details of each resistor loop
     */
    public ResistorLoopInformation[] getResistorLoopInformation() {
        return info.getAllLinearityPlateaus();
    }

    /**
     * Get the current set of calibration points in use (indices of points)
     */
    private Integer[] getSalinityCalibrationPoints() {
        // The order is always the 15 degree bath first, then the 25 degree bath.
        return new Integer[] {
                get15DegreeBathInformation().getIndex(),
                get25DegreeBathInformation().getIndex()
        };
    }

    /**
     * @return Salinity value of the 15 degree salinity bath
     */
    public double getSalinityFrom15DegreeBath() {
        return info.getSalinityBathT15().getReferenceSalinity();
    }

    /**
     * @return Salinity value of the 25 degree salinity bath
     */
    public double getSalinityFrom25DegreeBath() {
        return info.getSalinityBathT25().getReferenceSalinity();
    }
    
    /**
     * Update the salinity value in the T15 bath
     */
    public void setSalinityIn15DegreeBath(double salinity) {
        info.getSalinityBathT15().setReferenceSalinity(salinity);
    }

    /**
     * Update the salinity value in the T25 bath
     */
    public void setSalinityIn25DegreeBath(double salinity) {
        info.getSalinityBathT25().setReferenceSalinity(salinity);
    }

    /**
     * Fetches all data required for fixing the temperature calibration (T, Tc and V)
     * @return Array of all data used to recommend a temperature calibration
     */
    public TemperatureCorrectionInformation[] getTemperatureCalibrationPoints() {
        return info.getTemperatureCalibrationPoints();
    }
    
    /**
     * Get the index of the channel which is mapped to the temperature correction
     */
    private int getTemperatureCorrectionChannelIndex() {
        // The equation's temperature order is used as the position in the correction channel index
        // array.
        return getCalibration().getCorrectionChannelIndices()[Equation.get(getCalibration().getEquation()).getTemperatureOrder()];
    }
    
    /**
     * @return True if there are any errors currently
     */
    public boolean hasErrors() {
        // Only enabled plateaus are checked, and either bath may be absent.
        for (ResistorLoopInformation resistorLoop : info.getEnabledLinearityPlateaus()) {
            if (resistorLoop.hasError()) {
                return true;
            }
        }
        
        if ((info.getSalinityBathT15() != null && info.getSalinityBathT15().hasErrors()) 
                || (info.getSalinityBathT25() != null && info.getSalinityBathT25().hasErrors())) {
            return true;
        }
        
        return false;
    }
    
    public boolean isCalibrating() {
        if (calibrationThread != null && calibrationThread.isAlive()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Detect if this is a Saildrone instrument (i.e. uses a K factor)
     */
    public boolean isSaildroneCalibration() {
        // This may call Salesforce through getInstrumentPart when the part number is empty.
        return ConductivityCalibrationInformation.SAILDRONE_PART.contains(getInstrumentPart());
    }
    
    /**
     * Send an update to the chart to change state
     * 
     * @param enable
     *            First value of the calibration state sent to the chart
     */
    public void notifyCalibrationStateChange(boolean enable) {
        // The payload is positional, and the chart reads each slot by its position, so keep the
        // order. The points slot holds the current array reference.
        Object[] data = new Object[] {
        	enable,
        	true,
        	getNumberOfSamplesToAverage(),
        	calibrationPoints,
        	"Conductivity",
        	false,
        	0
        };
        
        new EventManager().post(
                new EditorUpdateEvent(this, dataset, UpdateRequest.CALIBRATIONSTATE, data));
    }

    /**
     * Forces the numerical model to perform all updates for this calibration
     */
    public void performCalculations() {
        ConductivityConversions.updateCalculations(info);
    }
    
    /**
     * Forces the state to recompute all sensor values using the data sample and then perform all numerical calculations
     * This should be done when the averaging level changes
     */
    private void recomputeSamples() {
        // Get new data values first
        dataset.getConductivityCalibrationInformation().recomputeVoltageRatios();
        performCalculations();
    }
    
    /**
     * @return True if this calibration should attempt to load KFactor data
     */
    public boolean requiresKFactor() {
        // Saildrone parts always need a K factor, whether or not the calibration itself supports
        // one.
        if (isSaildroneCalibration() || info.getCalibration().supportsKFactor()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets the calibration to be used for this channel. Should be done before performCalculations
     */
    public void setCalibration(IL2Calibration calibration) {
        info.setCalibration(calibration);
    }
    
    /**
     * This returns at once. The state is applied later, once the chart is ready.
     */
    public void setCalibrationState() {
        new SetCalibrationModeThread().start();
    }
    
    /**
     * Changes the KFactor to be used for this conversion
     * @param kFactor New KFactor
     */
    public void setKFactor(KFactor kFactor) {
        info.setKFactor(kFactor);
    }

    /**
     * Update the calibration state (displays linearity)
     */
    public void setLinearityCalibrationState() {
    	calibrationPoints = getLinearityCalibrationPoints();
    	dataset.getPlotView().setCalibrationPoints(calibrationPoints);
    }
    
    /**
     * Updates the number of samples to average over
     * @param numberOfSamplesToAverage Number of samples to average
     */
    public void setNumberOfSamplesToAverage(int numberOfSamplesToAverage) {
        info.setNumberOfSamplesToAverage(numberOfSamplesToAverage);
        // Voltage ratios depend on the averaging window, so they are recomputed before the new
        // count is announced.
        recomputeSamples();
        
        new EventManager().post(new EditorUpdateEvent(this, dataset,
                UpdateRequest.CALSTATSCHANGE, info.getNumberOfSamplesToAverage()));
    }
    
    public void setResistorLoopInformation(ResistorLoopInformation[] resistorLoop) {
        info.setResistorLoopInformation(resistorLoop);
    }

    /**
     * Update the calibration state (displays 15/25 bath)
     */
    public void setSalinityBathCalibrationState() {
    	calibrationPoints = getSalinityCalibrationPoints();
        dataset.getPlotView().setCalibrationPoints(calibrationPoints);
    }
    
    /**
     * Select a resistor loop sample
     */
    public void setSelection(ResistorLoopInformation resistorData) {
        // Choosing the same plateau again posts no cursor event. The bath overload below always
        // posts.
        if (selection == resistorData) {
            return;
        }
        
        selection = resistorData;
        
        if (dataset.getRskFile().isIndexedBased()) {
            // Index-based files place the cursor relative to the first sample. For example, sample
            // 1500 with a first sample of 1000 gives 500. Otherwise the timestamp is used, and
            // nothing is posted if it is null.
            int index = resistorData.getIndex() - dataset.getFirstSampleIndex();
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, index));
        } else if (resistorData.getTimestamp() != null) {
            new EventManager().post(
                    new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, resistorData.getTimestamp()));
        }
    }
    
    /**
     * Select a bath calibration sample
     */
    public void setSelection(SalinityBathInformation bathData) {
        selection = bathData;
        if (dataset.getRskFile().isIndexedBased()) {
            int index = bathData.getIndex() - dataset.getFirstSampleIndex();
            new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, index));
        } else if (bathData.getTimestamp() != null) {
            new EventManager().post(
                    new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, bathData.getTimestamp()));
        }
    }
    
    /**
     * Causes the data cursor to re-update
     */
    public void touchCursor() {
        new EventManager().post(
                new EditorUpdateEvent(this, dataset, UpdateRequest.CHART_SAMPLE_SELECTION, dataset.getPlotView().getSelectedSampleSample()));
    }
    
    private void updateCalibrationState(Integer[] points) {
        calibrationPoints = points;
        notifyCalibrationStateChange(true);
    }
    
    /**
     * Force calculations tied to the salinity value again and then update overlay displays
     */
    public void updatedSalinityValue() {
        // updateCalculations returns the object to keep, so info is reassigned.
        info = ConductivityConversions.updateCalculations(info);
        touchCursor();
    }
    
    private void updateRawValues(ResistorLoopInformation resistorInfo) {
        resistorInfo.updateRawValues(dataset, info.getChannelIndex(), info.getNumberOfSamplesToAverage());
    }

    private void updateRawValues(SalinityBathInformation bathInfo) {
        int temperatureChannelIndex = getMarineThermistorIndex();

        // When no visible marine thermistor exists, the equation's temperature correction channel
        // is used for the bath temperature.
        if (temperatureChannelIndex == -1) {
            temperatureChannelIndex = getTemperatureCorrectionChannelIndex();
        }

        bathInfo.updateRawValuesWithTemperature(dataset, info.getChannelIndex(), temperatureChannelIndex,
                info.getNumberOfSamplesToAverage());
    }
    
    /**
     * Update the sample currently selected (if anything is selected) in the working object
     * @param sample Sample to use
     */
    public void updateSampleSelction(Sample sample) {
        // Only bath or resistor loop selections take a sample. Null samples and other selections
        // are ignored.
        if (sample == null || selection == null
                || !(selection instanceof CalibrationPointInformation)) {
            return;
        }
        
        CalibrationPointInformation calibrationPoint = (CalibrationPointInformation) selection;
        // The point moves to the sample first, so the raw values are then averaged around the new
        // position. The chart markers are refreshed, and the full calculation runs last.
        calibrationPoint.updateFromSample(sample, dataset);
        
        if (selection instanceof SalinityBathInformation) {
            updateRawValues((SalinityBathInformation) selection);
            setSalinityBathCalibrationState();
        } else if (selection instanceof ResistorLoopInformation) {
            updateRawValues((ResistorLoopInformation) selection);
            setLinearityCalibrationState();
        }
        
        info = ConductivityConversions.updateCalculations(info);
    }
    
    /**
     * Change the cell constant used
     * @param value The factor to apply (constant)
     */
    public void setCellConstant(double value) {
        info.setCellConstant(value);
        // The coefficients are recomputed at once so they reflect the new cell constant.
        info = ConductivityConversions.updateCalculations(info);
    }

    private boolean isFreshWaterConductivity(RSKDataset dataset) {
        return dataset
                .getChannel(
                        dataset.getConductivityCalibrationInformation()
                                .getCalibrationInfo()
                                .getChannelIndex())
                .isFreshWaterConductivityChannel();
    }
}
