/*
 * Builds a Keller pressure calibration certificate for one sensor from files attached to its
 * Salesforce record. The sensor is found by serial number or passed in directly. At least two
 * attachments are required, and the newest XML file and the newest JSON file titled "Keller JSON"
 * are chosen by creation date. Both files are decoded as UTF-8 and parsed into calibration
 * information. The product type then picks the PAA10 or PA10 certificate, which is rendered and
 * can be uploaded back to the sensor record. Any missing piece makes generate return null.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.KellerCalibrationParser;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.sforce.soap.enterprise.sobject.ContentVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class coordinates the generation of the Keller PA10 Certificate.
 *
 */
public class KellerPA10CertificateGenerator {

  /** Instance of log4j logger. */
  private static final Logger LOG = Logger.getLogger(KellerPA10CertificateGenerator.class);

  /**
   * Generates a Keller PA10 Certificate for a sensor.
   *
   * @param serialNumber The sensor's serial number.
   * @param uploadToSalesforce Indicates whether the certificate will be uploaded
   *          to SF.
   * @return The rendered certificate document, or null if the sensor or its
   *         required calibration files could not be found.
   * @throws IOException If there is an issue reading/writing the necessary files.
   */
  public static PdfDocument generate(final String serialNumber, final boolean uploadToSalesforce) throws IOException {
    // A null sensor from the lookup flows into the overload below, which returns null.
    return generate(getSFSensor(serialNumber), uploadToSalesforce);
  }

  public static PdfDocument generate(final SFSensor sensor, final boolean uploadToSalesforce) throws IOException {
    if (sensor == null) {
      return null;
    }

    // Only the count of attachments is checked here; whether they include the needed JSON and XML
    // is found out by the null checks below.
    final List<ContentVersion> files = getValidContentVersions(sensor.getId());
    if (files == null) {
      return null;
    }

    // Matching ignores case, so a file titled "keller json" with extension "JSON" qualifies; among
    // several matches, the one created last wins.
    final ContentVersion jsonFile = getFileByExtensionAndTitle(files, "json", "Keller JSON");
    final String json = extractFileContent(jsonFile);
    final String xml = extractFileContent(getFileByExtension(files, "xml"));

    if (json == null || xml == null) {
      LOG.info(String.format("Sensor %s does not contain the required XML and JSON files in SF.", sensor.getSerialNumber()));
      return null;
    }

    final KellerPressureCalibrationInformation info = KellerCalibrationParser.extract(json, xml);
    // The certificate's file name is the JSON attachment's title and extension, for example
    // "Keller JSON.json".
    info.setFileName(String.format("%s.%s", jsonFile.getTitle(), jsonFile.getFileExtension()));

    final PdfDocument document;
    // A product type such as "paa-10" becomes "PAA-10" and so selects the PAA10 certificate; a
    // null or any other type selects PA10.
    if (isPaa10(info)) {
      document = KellerPAA10PressureCertificate.getCertificate(info);
    } else {
      document = KellerPA10PressureCertificate.getCertificate(info);
    }

    // Rendering happens before the optional upload and before return, so callers receive an
    // already rendered document.
    document.renderContent();

    if (uploadToSalesforce) {
      // The attachment goes on the Salesforce record id, while the file name uses the serial
      // number parsed from the calibration files.
      uploadToSalesforce(sensor.getId(), info.getSerialNumber(), document);
    }

        return document;
    }

    /**
     * A null file yields null, which generate reports as missing required files.
     */
    private static String extractFileContent(final ContentVersion file) {
        return file != null ? new String(file.getVersionData(), StandardCharsets.UTF_8) : null;
    }

    private static ContentVersion getFileByExtension(final List<ContentVersion> files, final String extension) {
        // Files without a creation date are dropped because they cannot be ordered; the result is
        // null if no file is left.
        return files.stream().filter(f -> extension.equalsIgnoreCase(f.getFileExtension())) //
                .filter(f -> f.getCreatedDate() != null) //
                .max((a, b) -> a.getCreatedDate().compareTo(b.getCreatedDate())) //
                .orElse(null);
    }

    private static ContentVersion getFileByExtensionAndTitle(final List<ContentVersion> files, final String extension, final String title) {
        return files.stream().filter(f -> extension.equalsIgnoreCase(f.getFileExtension())) //
                .filter(f -> title.equalsIgnoreCase(f.getTitle())) //
                .filter(f -> f.getCreatedDate() != null) //
                .max((a, b) -> a.getCreatedDate().compareTo(b.getCreatedDate())) //
                .orElse(null);
    }

    private static SFSensor getSFSensor(final String sfSensorId) {
        try {
            // Only the first matching sensor is used; a connection failure is logged and treated
            // the same as not found.
            final List<SFSensor> sensors = SalesforceManager.retrieveSensors(sfSensorId);
            if (sensors.isEmpty()) {
                LOG.info(String.format("Sensor %s not found in SF.", sfSensorId));
                return null;
            }
            return sensors.get(0);
        } catch (final SalesforceException e) {
            LOG.info("Unable to connect to SF: " + e.getMessage());
            return null;
        }
    }

    private static List<ContentVersion> getValidContentVersions(final String recordId) {
        final List<ContentVersion> files = SalesforceConnection.getDocumentContentVersionsForRecord(recordId);
        if (files.size() < 2) {
            LOG.info(String.format("Sensor %s does not contain the required XML and JSON files in SF.", recordId));
            return null;
        }
        return files;
    }

    private static boolean isPaa10(final KellerPressureCalibrationInformation info) {
        final String productType = info.getProductType();
        if (productType != null && productType.toUpperCase().startsWith("PAA")) {
            return true;
        }
        return false;
    }

    private static void uploadToSalesforce(final String sfSensorId, final String serialNumber, final PdfDocument document) throws IOException {
        // The name is the serial number plus a timestamp, so repeated uploads for one sensor get
        // distinct names.
        final String filename = String.format("%s_%s.pdf", serialNumber, TimeUtils.formatInstantForFilename(System.currentTimeMillis()));
        try {
            SalesforceManager.attachDocument(sfSensorId, filename, document.toBytes());
        } catch (final SalesforceException e) {
            // Salesforce failures are only logged, so generate still returns the document; an
            // IOException from toBytes is not caught and reaches the caller.
            LOG.error("Unable to upload Keller PA-10 certificate to Salesforce: " + e.getMessage());
        }
    }

}
