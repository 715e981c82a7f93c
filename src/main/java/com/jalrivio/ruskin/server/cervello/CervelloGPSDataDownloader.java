package com.jalrivio.ruskin.server.cervello;

import com.mysql.jdbc.StringUtils;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.RskFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Copies GPS rows from the Cervello that are newer than the dataset's latest GPS annotation into
 * the RSK file as GPS annotations, in batches.
 */
public class CervelloGPSDataDownloader {
    private static final Logger LOG = Logger.getLogger(CervelloGPSDataDownloader.class);

    // Number of GPS rows requested from the Cervello per command
    private static final int BATCH_SIZE = 100;

    // Response lines waiting to be inserted
    private final List<String> responses = new ArrayList<>();

    private final PhysicalCervello cervello;

    private final RskFile dataset;

    public CervelloGPSDataDownloader(PhysicalCervello cervello, RskFile dataset) {
        this.cervello = cervello;
        this.dataset = dataset;
    }

    public void download() {
        if (!cervello.isConnected()) {
            LOG.warn("Cervello not connected, unable to download GPS data.");
            return;
        }

        // The downloading flag lets the polling runnable skip this Cervello while a download is
        // running; it is not reset if download throws.
        cervello.setDownloading(true);
        LOG.info("GPS download process start");
        download(getGPSDataStartingTimestamp(dataset));
        LOG.info("GPS download process end");
        cervello.setDownloading(false);
    }

    private boolean validateGpsRangeResponse(String response) {
        if (response == null) {
            return false;
        }
        // Determine the expected range
        String[] range = response.split("-");
        // A valid range has exactly one dash, e.g. "120-345"; an empty start such as "-345" also
        // splits into two parts and is handled by the caller.
        if (range.length != 2) {
            LOG.warn("Invalid response from Cervello when grabbing GPS entry range: " + response);
            return false;
        }
        return true;
    }

    /**
     * Tries the range query up to 5 times in total, stopping early if the Cervello returns null.
     */
    public void download(long timestamp) {
        // convert event time to string format
        String response = cervello.getGPSDbEntryRange(String.valueOf(timestamp));

        int retryCounter = 1;
        do {
            if (validateGpsRangeResponse(response)) {
                // A leading dash means the Cervello has no rows after the timestamp.
                if (response.startsWith("-")) {
                    LOG.info("No new GPS data has been found. RSK is already up to date.");
                    return;
                }

                // Determine the expected range
                String[] range = response.split("-");

                try {
                    int startIndex = Integer.parseInt(range[0]);
                    int endIndex = Integer.parseInt(range[1]);
                    start(startIndex, endIndex);
                } catch (NumberFormatException e) {
                    LOG.error("Invalid response from Cervello when parsing values: " + response);
                }
                return;
            }
            response = cervello.getGPSDbEntryRange(String.valueOf(timestamp));
        } while (++retryCounter <= 5 && response != null);

        LOG.error("Unable to download GPS data.");
    }

    private void start(int startingRowId, int endingRowId) {
        int currentStart = startingRowId;

        // Rows are requested in inclusive batches of 100, e.g. range 0 to 250 gives 0-99, 100-199,
        // 200-250; if start equals end, that single row is fetched.
        while (currentStart <= endingRowId) {
            int currentEnd;
            if (endingRowId - currentStart >= BATCH_SIZE) {
                currentEnd = currentStart + BATCH_SIZE - 1;
            } else {
                currentEnd = endingRowId;
            }

            String response = cervello.getGPSEntries(currentStart, currentEnd);

            int retryCounter = 1;
            do {
                // An empty reply or a "database is locked" message is retried with the same row
                // window, up to 5 tries per batch.
                if (!StringUtils.isEmptyOrWhitespaceOnly(response) && !response.contains("database is locked")) {
                    parseResponseForIndividualEntries(response);
                    insertBatch();
                    LOG.info(String.format("Inserted GPS rows %d to %d.", currentStart, currentEnd));
                    // The buffer is cleared after each insert so rows are never saved twice.
                    responses.clear();
                    currentStart = currentEnd + 1;
                    break;
                }
                response = cervello.getGPSEntries(currentStart, currentEnd);
            } while (++retryCounter <= 5);

            // A failing batch aborts the whole download; rows already inserted stay.
            if (retryCounter > 5) {
                LOG.error("GPS retry count of 5 reached, unable to download GPS data.");
                return;
            }
        }
        // Runs on an empty buffer after the loop, since every batch is cleared once inserted.
        insertBatch();
    }

    /**
     * Get the event time, in milliseconds, of the last GPS data value found in the RSK file.
     *
     * @param rskFile the RSK file to work with
     * @return The event time in milliseconds, or the time of the first sample if no GPS data was found in the file.
     */
    private long getGPSDataStartingTimestamp(RskFile rskFile) {
        if (rskFile.getAnnotationManager().hasGpsTrack()) {
            return rskFile.getAnnotationManager().getMostRecentGPSAnnotation().getStart();
        }

        // Get the time of the first sample from the RSK file
        return rskFile.getFirstSampleTime(1);
    }

    private void parseResponseForIndividualEntries(String response) {
        String[] entries = response.split("\n");
        Collections.addAll(responses, entries);
    }

    private void insertBatch() {
        // Insert GPS data into database
        for (String response : responses) {
            // Each row must have exactly five pipe-separated fields; only timestamp, latitude and
            // longitude are used.
            String[] data = response.split("\\|");

            // Perform simple check for applicable data
            if (data.length != 5) {
                LOG.error("Row is not of expected format: " + response);
                continue;
            }

            try {
                long timestamp = Long.parseLong(data[0]);
                double latitude = Double.parseDouble(data[1]);
                double longitude = Double.parseDouble(data[2]);

                // Start and end are the same timestamp, making a point annotation.
                Annotation geoAnnotation = new Annotation(-1,
                        timestamp,
                        timestamp,
                        "GPS Location",
                        "",
                        AnnotationType.GPS,
                        -1,
                        false);

                geoAnnotation.setLatitude(latitude);
                geoAnnotation.setLongitude(longitude);
                dataset.getDaoManager().getRegionDao().saveAnnotation(1, geoAnnotation);
            } catch (NumberFormatException e) {
                LOG.error("Unable to parse number from data: " + response);
            }
        }
    }

}
