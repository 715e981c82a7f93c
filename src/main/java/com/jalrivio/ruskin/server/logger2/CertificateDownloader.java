package com.jalrivio.ruskin.server.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.salesforce.CertificateDownloadFailedEvent;
import com.jalrivio.ruskin.common.events.salesforce.CertificateDownloadFinishedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Retrieves PDFs of calibration certificates from Salesforce and saves them into one zip file per instrument.
 */
public class CertificateDownloader implements Runnable {
    private static final Logger LOG = Logger.getLogger(CertificateDownloader.class);

    private final List<String> serialIds;
    private final String hostSerialId;
    private final boolean includeSalesforceSensors;

    /**
     * @param serialId serial ID of instrument whose calibration certificates should be downloaded
     */
    public CertificateDownloader(String serialId) {
        this(Collections.singletonList(serialId));
    }

    /**
     * @param serialIds serial IDs of instruments whose calibration certificates should be downloaded.
     *                  Sub-sensors may also be included.
     */
    public CertificateDownloader(Collection<String> serialIds) {
        this(serialIds, false);
    }

    /**
     * @param serialIds serial IDs of instruments whose calibration certificates should be downloaded
     * @param includeSalesforceSensors whether to include all sub-sensors which are attached to the first instrument
     *                                 in the list of serial IDs passed to this constructor
     */
    private CertificateDownloader(Collection<String> serialIds, boolean includeSalesforceSensors) {
        Set<String> uniqueSerials = serialIds.stream()
                .filter(Objects::nonNull) // ignore null serial IDs
                .collect(Collectors.toCollection(LinkedHashSet::new)); // remove duplicates and maintain the original order
        this.serialIds = new ArrayList<>(uniqueSerials); // copy into an ArrayList
        // The host is the first serial after null removal and de-duplication; an empty list leaves
        // it as an empty string, which is still passed to the failure and success events.
        hostSerialId = this.serialIds.isEmpty() ? "" : this.serialIds.get(0);
        this.includeSalesforceSensors = includeSalesforceSensors;
    }

    @Override
    public void run() {
        downloadAndZipCertificates();
    }

    /**
     * Download certificates of the specified instrument and all sub-sensors attached to it.
     *
     * @param hostSerialId serial ID of host instrument
     * @return downloader which downloads certificates of the specified host instrument and all sub-sensors attached to it.
     */
    public static CertificateDownloader withSalesforceSensors(String hostSerialId) {
        return new CertificateDownloader(Collections.singletonList(hostSerialId), true);
    }

    /**
     * Only the first serial is mandatory: a lookup failure for it aborts the whole retrieval,
     * while failures for later serials are logged and skipped. Serials with no certificate bodies
     * are left out, so an empty map means nothing to download. The map keeps the request order.
     */
    static Map<String, List<SFCalibration>> retrieveCertificates(List<String> serialIds, CalibrationLookup lookup) throws SalesforceException {
        Map<String, List<SFCalibration>> certificates = new LinkedHashMap<>();
        for (int index = 0; index < serialIds.size(); index++) {
            String serialId = serialIds.get(index);
            List<SFCalibration> calibrations;
            // The first entry is the host instrument, so its lookup exception propagates and is
            // reported as a failed download.
            if (index == 0) {
                calibrations = lookup.retrieve(serialId);
            } else {
                try {
                    // load additional calibrations on a best effort basis
                    calibrations = lookup.retrieve(serialId);
                } catch (SalesforceException e) {
                    LOG.warn(String.format("Skipping calibration certificates of %s: %s", serialId, e.getMessage()));
                    continue;
                }
            }
            // Calibrations are stored in full, including entries without a body; zip() skips those
            // when writing.
            if (certificatesExist(calibrations)) {
                certificates.put(serialId, calibrations);
            }
        }

        return certificates;
    }

    private static boolean certificatesExist(List<SFCalibration> calibrations) {
        if (calibrations.isEmpty()) {
            // no calibration exists for the specified instrument
            return false;
        }
        // At least one calibration must carry a certificate body, otherwise no zip file would have
        // any entries.
        if (!calibrations.stream().map(SFCalibration::getCertificateBody).anyMatch(Objects::nonNull)) {
            // calibrations exist, but none contain certificates
            return false;
        }
        return true;
    }

    private void downloadAndZipCertificates() {
        try {
            // One zip file is written per serial that has certificates, so a host with two
            // attached sensors can produce three files.
            Map<String, List<SFCalibration>> certificates = retrieveCertificates(getRequestedSerials(), CertificateDownloader::getApprovedCalibrations);
            if (certificates.isEmpty()) {
                notifyMissingCalibrations();
                return;
            }

            // If writing the second zip fails, files already written stay on disk and only the
            // failure event is sent.
            List<File> zippedFiles = new ArrayList<>();
            for (Map.Entry<String, List<SFCalibration>> entry : certificates.entrySet()) {
                zippedFiles.add(zipCertificates(entry.getKey(), entry.getValue()));
            }
            notifySuccessfulDownload(zippedFiles);
        } catch (IOException | SalesforceException e) {
            notifyFailedDownload(e.getMessage());
        }
    }

    private String formatDate(long date) {
        return TimeUtils.formatMillisYearsToMinutes(date);
    }

    private String formatSerialNumber(String serialNumber) {
        try {
            // Numeric serials are zero-padded to six digits, e.g. "1234" becomes "001234"; longer
            // numbers keep all their digits, and non-numeric serials pass through unchanged.
            return String.format("%06d", Integer.valueOf(serialNumber));
        } catch (NumberFormatException e) {
            // the serial number is not a decimal value. Just return the serial number as-is
            return serialNumber;
        }
    }

    private static List<SFCalibration> getApprovedCalibrations(String serialId) throws SalesforceException {
        // An unknown instrument gives an empty list rather than an exception, so it counts as "not
        // found" instead of "failed".
        if (!SalesforceManager.instrumentExists(serialId)) {
            // unknown instrument, no calibrations to download
            return Collections.emptyList();
        }
        return SalesforceManager.retrieveApprovedCalibrations(serialId);
    }

    private String getCalibrationPdfName(SFCalibration calibration) {
        String formattedSerialNumber = formatSerialNumber(calibration.getInstrumentName());
        // Produces e.g. "001234_temp_1_<date>.pdf". The channel key must be at least four
        // characters long, or substring throws.
        return String.format("%s_%s_%s_%s.pdf",
                formattedSerialNumber,
                calibration.getChannelKey().substring(0, 4),
                calibration.getChannelIndex(),
                TimeUtils.formatInstantForLogger2(calibration.getCalibrationDate())
        );
    }

    private List<String> getRequestedSerials() {
        // Without sensor expansion, the de-duplicated constructor list is returned unchanged.
        if (!includeSalesforceSensors) {
            return serialIds;
        }

        // include all sensors attached to the instrument
        Set<String> requested = new LinkedHashSet<>(serialIds);
        try {
            // If the sensors cannot be read, only the requested serials are downloaded and the
            // sensor part becomes best effort.
            requested.addAll(SalesforceManager.retrieveAttachedSensorSerials(hostSerialId));
        } catch (SalesforceException e) {
            LOG.warn(String.format("Could not read the sensors attached to %s: %s", hostSerialId, e.getMessage()));
        }
        return new ArrayList<>(requested);
    }

    private File getZipFile(String serialId) {
        String serialNumber = formatSerialNumber(serialId);
        // The name carries a minute-resolution timestamp, so repeated downloads within the same
        // minute depend on getFirstUniqueFilename to avoid overwriting.
        Path suggested = Paths.get(RBRPreferences.getLastDataDirectory(),
                String.format("%s_calibrations_%s.zip", serialNumber, TimeUtils.formatInstant("yyyyMMddHHmm", System.currentTimeMillis(), false)));
        return FilenameUtils.getFirstUniqueFilename(suggested.getParent().toString(), suggested.getFileName().toString()).toFile();
    }

    private void notifyFailedDownload(String errorMessage) {
        EventManager.async(new CertificateDownloadFailedEvent(this, hostSerialId,
                String.format("%s%s", Messages.L2InformationPage_DOWNLOAD_FAILED, errorMessage)));
    }

    private void notifyMissingCalibrations() {
        EventManager.async(new CertificateDownloadFailedEvent(this, hostSerialId, Messages.L2InformationPage_DOWNLOAD_NOT_FOUND));
    }

    private void notifySuccessfulDownload(List<File> zippedFiles) {
        List<String> paths = zippedFiles.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
        EventManager.async(new CertificateDownloadFinishedEvent(this, hostSerialId, paths));
    }

    private void zip(List<SFCalibration> calibrations, OutputStream outputStream) throws IOException {
        // Closing the ZipOutputStream writes the central directory and also closes the file
        // stream; the outer try-with-resources then closes it a second time.
        try (ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            for (SFCalibration calibration : calibrations) {
                if (calibration.getCertificateBody() == null) {
                    // skip calibrations without certificate
                    continue;
                }
                ZipEntry entry = new ZipEntry(getCalibrationPdfName(calibration));
                zip.putNextEntry(entry);
                zip.write(calibration.getCertificateBody());
            }
        }
    }

    private File zipCertificates(String serialId, List<SFCalibration> calibrations) throws IOException {
        File file = getZipFile(serialId);
        // The file is created before any entry is written, so an IOException can leave a partial
        // zip behind.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            zip(calibrations, fos);
        }

        return file;
    }

    @FunctionalInterface
    interface CalibrationLookup {
        List<SFCalibration> retrieve(String serialId) throws SalesforceException;
    }
}
