package com.jalrivio.ruskin.ui.calibration;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The Class TCalCalibrationModel stores information for the TCal Calibration wizard.
 */
public class TCalCalibrationModel implements IPropertyChangeListener {
    /**
     * Two spaces separate time and date, so "13:05:00  02/03/2024" parses and a single space would
     * not.
     */
    private static final String DATE_TIME_PATTERN = "HH:mm:ss  dd/MM/yyyy";

    private ITCalDataset dataset;
    private TcalCalibration calibration;
    private TcalImmersion immersion;
    /**
     * Number of samples used for the standard deviation; defaults to 100 until setSTDSampleSize is
     * called.
     */
    private int stdSampleSize = 100;
    private Double[][] userSelectedDataPoints;
    private Long startTime;
    private Long endTime;
    private boolean isPlotted = false;
    /**
     * The same list is returned by getMarkerList, so callers that change it change the model.
     */
    private final ArrayList<Integer> marker = new ArrayList<Integer>();
    private boolean isUploadingFile = false;
    private int uploadProgress = 0;
    private String fileToUpload;
    private String uploadErrorMessage;

    /**
     * Adds a marker to the time plot when the user presses the mark button
     *
     * @param mark
     */
    public void addToMarkerList(Integer mark) {
        marker.add(mark);
    }

    public void cancelUpload() {
        isUploadingFile = false;
    }

    public TcalCalibration getCalibration() {
        return calibration;
    }

    public IDataset getDataset() {
        return dataset;
    }

    public Long getEndTimeInMillis() {
        return endTime;
    }

    public TcalImmersion getImmersion() {
        return immersion;
    }

    public ArrayList<Integer> getMarkerList() {
        return marker;
    }

    public Long getStartTimeInMillis() {
        return startTime;
    }

    public int getSTDSampleSize() {
        return stdSampleSize;
    }

    public String getUploadErrorMessage() {
        return uploadErrorMessage;
    }

    public String getUploadFileName() {
        return fileToUpload;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    /**
     * Gets the user selected data points.
     *
     * @return the user selected data points[time (as unix time), temperature]
     */
    public Double[][] getUserSelectedDataPoints() {
        // Only the outer array is cloned; the inner rows are shared. Throws NullPointerException
        // if no points were set.
        return userSelectedDataPoints.clone();
    }

    /**
     * Checks if is the data has been plotted.
     *
     * @return true, if is plotted
     */
    public boolean isPlotted() {
        return isPlotted;
    }

    public boolean isUploadingFile() {
        return isUploadingFile;
    }

    /**
     * Plot a new dataset
     */
    public void plotDataset() {
        // The dataset must be set first; the sample size, calibration and immersion are copied
        // onto it before it is registered.
        dataset.setStdSampleSize(stdSampleSize);
        dataset.setCalibration(calibration);
        dataset.setImmersion(immersion);

        DatasetRegistry.add(dataset);
        isPlotted = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse
     * .jface.util.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

    }

    public void setCalibration(TcalCalibration calibration) {
        this.calibration = calibration;
    }

    public void setDataset(ITCalDataset newDataset) {
        dataset = newDataset;
    }

    public void setEndTimeInMillis(Long endTime) {
        this.endTime = endTime;
    }

    public void setImmersion(TcalImmersion immersion) {
        this.immersion = immersion;
    }

    public void setIsPlotted(boolean isPlotted) {
        this.isPlotted = isPlotted;
    }

    public void setStartTimeInMillis(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the sample Size to calculate the std deviation
     */
    public void setSTDSampleSize(int stdSize) {
        this.stdSampleSize = stdSize;
    }

    public void setUserSelectedDataPoints(Double[][] userChoices) {
        // Stores a shallow copy, so replacing a row in the caller's array later does not affect
        // the model.
        userSelectedDataPoints = userChoices.clone();
    }
    public void startBathFileUpload(String file, BathRecord bath) {
        fileToUpload = file;
        isUploadingFile = true;
        // Runs in the background; poll isUploadingFile, getUploadProgress and
        // getUploadErrorMessage for the result.
        new UploadBathFileThread(bath).start();
    }

    /**
     * A thread for uploading a bath data set from a file to the database
     */
    public class UploadBathFileThread extends Thread {
        private BathRecord bath;
        private String sprtName;

        /**
         * Instantiates a new upload bath file thread.
         *
         * @param bath the bath the readings belong to
         */
        UploadBathFileThread(BathRecord bath) {
            super("Tcal Bath data file upload");
            this.bath = bath;
        }

        /**
         * Looks up the SPRT in a window of one millisecond starting at the first reading's time.
         */
        private void initializeSprt(long dateInMillis) {
            int sprtID = DatabaseWriter.getSprtIDfromBathID(bath.getId(), dateInMillis, dateInMillis + 1);
            sprtName = DatabaseWriter.getSprtName(sprtID);
        }

        @Override
        public void run() {
            // Set again here because cancelUpload clears this flag and the read loop stops at the
            // next line.
            isUploadingFile = true;

            File file = new File(fileToUpload);
            long fileSize = file.length();
            long rowsProcessed = 0; // keep track and set the progress bar
            long totalRows;

            DatabaseWriter writer = new DatabaseWriter();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                String[] fields;
                // The first line is read only to size the estimate and is never stored. An empty
                // file gives null here and throws NullPointerException.
                line = br.readLine();
                // Estimate the row count from the length of the first line
                totalRows = fileSize / line.length();

                ArrayList<Object[]> bathData = new ArrayList<>();
                while (isUploadingFile && (line = br.readLine()) != null) {
                    fields = line.split(", ");
                    // Each line must look like "label: temperature, time"; a missing part throws
                    // an unchecked exception that is reported as an upload error.
                    Double temperature = Double.parseDouble(fields[0].split(": ")[1]);
                    long date;
                    date = TimeUtils.parseInstantFromPattern(DATE_TIME_PATTERN, fields[1]);
                    Object[] lineData = new Object[4];
                    lineData[0] = date;
                    lineData[1] = temperature;
                    // The one temperature fills the last three columns of each row.
                    lineData[2] = temperature;
                    lineData[3] = temperature;
                    bathData.add(lineData);

                    // The SPRT name is resolved once, from the first data row, and used for the
                    // whole file.
                    if (sprtName == null) {
                        initializeSprt(date);
                    }

                    // A batch is written once it grows past 400 rows, so each write holds 401
                    // rows.
                    if (bathData.size() > 400) { // Write in batches once more than 400 rows are collected
                        writer.writeBathReading(bath.getName(), sprtName, bathData);
                        // Update progress
                        uploadProgress = (int) ((rowsProcessed * 100) / totalRows);
                        bathData.clear();
                    }
                    rowsProcessed++;
                }

                if (bathData.size() != 0) { // write the remaining bathData
                    writer.writeBathReading(bath.getName(), sprtName, bathData);
                    // Update progress
                    uploadProgress = (int) ((rowsProcessed * 100) / totalRows);
                    bathData.clear();
                }
            } catch (IOException | RuntimeException e) {
                uploadErrorMessage = "Failed to upload: " + e.getMessage();
                isUploadingFile = false;
                uploadProgress = 0;
                return;
            }
            // A cancelled upload also ends here, with no error message.
            isUploadingFile = false;
            uploadProgress = 0;
            uploadErrorMessage = null;
        }
    }
}
