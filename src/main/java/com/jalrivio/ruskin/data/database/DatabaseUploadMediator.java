/*
 * Runs the startup database and Salesforce synchronisation on its own thread. The local databases
 * are initialised first, then diagnostics are culled, then reference lists are downloaded into the
 * database manager. After that, each kind of locally recorded, unsynched record is uploaded and
 * marked synched. The worker thread of the database manager starts only after all of these steps
 * finish.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentEvent;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentFeatureUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.files.PendingFileUpload;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.InstrumentUpdate;

import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseUploadMediator extends Thread {
    private static final Logger LOG = Logger.getLogger(DatabaseUploadMediator.class);
    DatabaseManager dm;
    SalesforceUploaderDownloader sfu;

    boolean successfulUpload = false;

    public DatabaseUploadMediator(
    ) throws SalesforceException {
        // The string passed to super becomes the thread's name, which shows up in thread dumps and
        // log output.
        super("Database & Upload");
        this.dm = DatabaseManager.getSingleton();
        // Creating the uploader can throw SalesforceException, so constructing the mediator can
        // fail before any thread starts.
        this.sfu = new SalesforceUploaderDownloader();
    }

    @Override
    public void run() {
        // Initialisation comes first because every later step reads or writes the databases. If it
        // fails, the RuntimeException ends run() and skips all later steps, including starting the
        // worker thread.
        initializeDatabases();
        dm.cullDiagnosticsDatabase();
        // Each of the three sync steps catches its own SalesforceException and only logs it. A
        // failed download leaves the previous list in place and does not stop the uploads that
        // follow.
        synchParos();
        synchKFactor();
        synchSensorCalibrations();
        uploadInstrumentEvents();
        uploadInstrumentFeatureUpdates();
        uploadInstrumentUpdates();
        uploadPendingFileUploads();
        uploadRuskinUsages();
        // The worker thread starts last, so it begins only after the reference lists and upload
        // flags have been updated.
        dm.startWorkerThread();
    }

    private void initializeDatabases() {
        try {
            dm.initializeDatabases();
        } catch (Exception e) {
            // Any checked or unchecked failure is rethrown unchecked, so it reaches the thread's
            // uncaught-exception handling.
            throw new RuntimeException(e);
        }
    }

    private void synchParos() {
        try {
            dm.setParosCalibrationList(sfu.getParosCalibrationList());
        } catch (SalesforceException e) {
            LOG.error("Error obtaining ParosCalibrationList (" + e.getMessage() + ")");
        }
    }

    private void synchKFactor() {
        try {
            dm.setKFactors(sfu.getKFactors());
        } catch (SalesforceException e) {
            LOG.error("Error obtaining KFactor list (" + e.getMessage() + ")");
        }
    }

    private void synchSensorCalibrations() {
        try {
            dm.setSensorSystemList(sfu.getSensorSystemList());
        } catch (SalesforceException e) {
            LOG.error("Error obtaining SensorCalibrationList (" + e.getMessage() + ")");
        }
    }

    private void uploadInstrumentEvents() {
        // Records are flagged as synched only when the uploader returns them. Records that fail to
        // upload stay unsynched and are offered again on the next run.
        List<? extends InstrumentEvent> unsynchedEventslist = dm.getUnsynchedInstrumentEvents();
        List<? extends InstrumentEvent> successfullyUploadedEventsList = sfu.uploadInstrumentEvents(unsynchedEventslist);
        // A null result means nothing is flagged, and every fetched event stays pending.
        if (successfullyUploadedEventsList != null) {
            dm.setInstrumentEventSynched(successfullyUploadedEventsList);
        }
    }

    private void uploadInstrumentFeatureUpdates() {
        List<InstrumentFeatureUpdate> unsynchedFeatures = dm.getUnsynchedInstrumentFeatureUpdates();
        List<InstrumentFeatureUpdate> uploadedFeatures = sfu.uploadInstrumentFeatureUpdates(unsynchedFeatures);
        // Unlike the event and usage uploads, this result is handed to the manager with no null
        // check.
        dm.setInstrumentFeatureUpdateSynched(uploadedFeatures);
    }

    private void uploadInstrumentUpdates() {
        List<InstrumentUpdate> unsynchedUpdates = dm.getUnsynchedInstrumentUpdates();
        List<InstrumentUpdate> syncedUpdates = sfu.uploadInstrumentUpdates(unsynchedUpdates);
        dm.setInstrumentUpdateSynched(syncedUpdates);
    }

    private void uploadPendingFileUploads() {
        List<PendingFileUpload> unsynched = dm.getUnsynchedPendingFileUploads();
        List<PendingFileUpload> synced = sfu.uploadPendingFileUploads(unsynched);
        dm.setPendingFileUploadSynched(synced);
    }

    private void uploadRuskinUsages() {
        List<? extends RuskinUsage> unsynchedUsageslist = dm.getUnsynchedRuskinUsage();
        List<? extends RuskinUsage> successfullyUploadedUsagesList = sfu.uploadRuskinUsage(unsynchedUsageslist);
        if (successfullyUploadedUsagesList != null) {
            dm.setRuskinUsageSynched(successfullyUploadedUsagesList);
        }
    }
}
