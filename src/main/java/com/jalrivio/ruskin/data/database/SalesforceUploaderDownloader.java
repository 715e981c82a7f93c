/*
 * Passes downloads of calibration lists and uploads of usage, event, update and file records on to
 * SalesforceManager and returns its results unchanged. The network addresses and location are
 * static, so every instance shares them, and the static setters fill them in. Only instrument
 * event uploads are stamped with these values, and that upload waits until all four are set.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentEvent;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentFeatureUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.SensorSystem;
import com.jalrivio.ruskin.database.sqlite.usage.files.PendingFileUpload;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.InstrumentUpdate;

import java.util.List;

import org.apache.log4j.Logger;

public class SalesforceUploaderDownloader {

    private static final Logger LOG = Logger.getLogger(SalesforceUploaderDownloader.class);

    /**
     * A coordinate of 0 means not yet set; setIP keeps waiting while either coordinate is 0 or
     * either address is null.
     */
    private static double longitude = 0;
    private static double latitude = 0;
    private static String publicIp = null;
    private static String privateIp = null;

    public static void setLocation(double longitude, double latitude) {
        SalesforceUploaderDownloader.longitude = longitude;
        SalesforceUploaderDownloader.latitude = latitude;
    }

    public static void setPrivateIp(final String privateIp) {
        SalesforceUploaderDownloader.privateIp = privateIp;
    }

    public static void setPublicIp(final String publicIp) {
        SalesforceUploaderDownloader.publicIp = publicIp;
    }

    /**
     * Does no work; all state lives in static fields.
     */
    public SalesforceUploaderDownloader() throws SalesforceException {

    }

    public List<ParosCalibration> getParosCalibrationList() throws SalesforceException {
        return SalesforceManager.getParosCalibrationList();
    }

    public List<KFactor> getKFactors() throws SalesforceException {
        return SalesforceManager.getKFactors();
    }

    public List<SensorSystem> getSensorSystemList() throws SalesforceException {
        return SalesforceManager.getSensorCalibrationList();
    }

    // Blocks until IP addresses and location are known, then stamps them on every event
    private List<? extends InstrumentEvent> setIP(List<? extends InstrumentEvent> list) {
        // A null or empty list is returned at once, without waiting for the addresses and
        // location.
        if (list == null || list.size() == 0) return list;
        while (privateIp == null || publicIp == null || longitude == 0 || latitude == 0) {
            try {
                // Polls every 100 ms with no time limit. An interrupt is logged and polling
                // carries on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOG.error("Thread interrupted while waiting for IP addresses: " + e.getMessage());
            }
        }
        // Every event gets the same four values, set on the passed objects themselves, and the
        // same list is returned.
        for (InstrumentEvent event : list) {
            event.setIpPrivate(privateIp);
            event.setIpPublic(publicIp);
            event.setLongitude(longitude);
            event.setLatitude(latitude);
        }
        return list;
    }

    public List<? extends InstrumentEvent> uploadInstrumentEvents(List<? extends InstrumentEvent> list) {
        // Stamping runs before the upload, so this call can block the calling thread until
        // setLocation, setPrivateIp and setPublicIp have all supplied values.
        return SalesforceManager.uploadInstrumentUsage(setIP(list));
    }

    public List<InstrumentFeatureUpdate> uploadInstrumentFeatureUpdates(List<InstrumentFeatureUpdate> list) {
        return SalesforceManager.updateInstrumentFeatures(list);
    }

    public List<InstrumentUpdate> uploadInstrumentUpdates(List<InstrumentUpdate> list) {
        return SalesforceManager.uploadInstrumentUpdates(list);
    }

    public List<PendingFileUpload> uploadPendingFileUploads(List<PendingFileUpload> list) {
        return SalesforceManager.uploadPendingFileUploads(list);
    }

    public List<? extends RuskinUsage> uploadRuskinUsage(List<? extends RuskinUsage> list) {
        return SalesforceManager.uploadRuskinUsage(list);
    }
}
