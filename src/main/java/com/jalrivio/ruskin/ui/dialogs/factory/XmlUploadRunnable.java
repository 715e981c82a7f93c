/*
 * Looks up PA-10 sensor records in Salesforce for a batch of serial numbers, then uploads each
 * serial's XML file to its record and reports a status for each serial to the dialog. The
 * constructor stores the list and both maps by reference, and both maps are keyed by serial
 * number. run() fetches all records in one call and indexes them by serial. It then walks the
 * input list in order, and for each serial it stops at the first of: no record, file already
 * uploaded, or developer mode. Otherwise it marks the serial in progress and uploads.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlUploadRunnable implements Runnable {
    private final List<String> serialNumbers;
    private final Map<String, String> serialNumberToXmlFile;
    private final Map<String, byte[]> serialNumberToXmlFileContent;

    private final PA10XmlUploadDialog pa10XmlUploadDialog;

    public XmlUploadRunnable(List<String> serialNumbers,
                             Map<String, String> serialNumberToXmlFile,
                             Map<String, byte[]> serialNumberToXmlFileContent,
                             PA10XmlUploadDialog pa10XmlUploadDialog) {
        this.serialNumbers = serialNumbers;
        this.serialNumberToXmlFile = serialNumberToXmlFile;
        this.serialNumberToXmlFileContent = serialNumberToXmlFileContent;
        this.pa10XmlUploadDialog = pa10XmlUploadDialog;
    }


    @Override
    public void run() {
        List<SFSensor> sensors;
        // If the lookup fails, the method logs and returns without reporting any status, so every
        // serial keeps whatever status it had before.
        try {
            sensors = SalesforceManager.retrievePa10SensorsBySerialNumber(serialNumbers);
        } catch (SalesforceException e) {
            PA10XmlUploadDialog.LOG.error("Failed retrieving sensors from Salesforce " + e.getMessage());
            return;
        }

        // Records with a null serial are dropped, and putIfAbsent keeps the first record returned
        // for a serial, so duplicate records resolve to the earliest one.
        Map<String, SFSensor> serialToSensor = new HashMap<>();
        for (SFSensor sensor : sensors) {
            String serial = sensor.getSerialNumber();
            if (serial != null) {
                serialToSensor.putIfAbsent(serial, sensor);
            }
        }

        // Iteration follows the input list, not the Salesforce result, so a serial that appears
        // twice in the list is processed twice.
        for (String serialNumber : serialNumbers) {
            SFSensor sensor = serialToSensor.get(serialNumber);

            if (sensor == null) {
                pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.RECORD_NOT_FOUND);
                continue;
            }

            // The documents attached to the record are fetched once for each sensor reaching this
            // point, so the batch makes one extra Salesforce request per found serial.
            if (PA10XmlUploadDialog.isXmlAlreadyUploaded(sensor, serialNumberToXmlFile,
                    SalesforceManager.getDocumentBySensorId(sensor.getId()))) {
                pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.ALREADY_UPLOADED);
                continue;
            }

            // prevent upload to salesforce in developer mode
            if (RuntimeOptions.isDeveloper()) {
                pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.DEV_MODE);
                continue;
            }

            // upload the XML
            pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.IN_PROGRESS);
            // COMPLETE is only reported when the upload returns normally, and a
            // SalesforceException turns the serial to ERROR.
            try {
                pa10XmlUploadDialog.uploadToSalesforce(sensor.getId(),
                        serialNumberToXmlFile.get(serialNumber),
                        serialNumberToXmlFileContent.get(serialNumber));
                pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.COMPLETE);
            } catch (SalesforceException e) {
                pa10XmlUploadDialog.updateSensorStatusAsync(serialNumber, PA10XmlUploadDialog.UploadStatus.ERROR);
                PA10XmlUploadDialog.LOG.error("Unable to upload Keller PA-10 file to Salesforce: " + e.getMessage());
            } catch (IOException e) {
                // An IOException is only logged, so the serial's last reported status stays
                // IN_PROGRESS.
                PA10XmlUploadDialog.LOG.error(e.getMessage());
            }
        }
    }
}
