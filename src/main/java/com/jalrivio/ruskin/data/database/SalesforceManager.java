package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.RBRSalesforceException;
import com.jalrivio.ruskin.common.salesforce.SFAttachment;
import com.jalrivio.ruskin.common.salesforce.SFServiceAction;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.BomConfigurationSelector;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentEvent;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentFeatureUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsage;
import com.jalrivio.ruskin.database.sqlite.usage.SensorCalibration;
import com.jalrivio.ruskin.database.sqlite.usage.SensorSystem;
import com.jalrivio.ruskin.database.sqlite.usage.SensorSystemEnum;
import com.jalrivio.ruskin.database.sqlite.usage.files.PendingFileUpload;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.InstrumentUpdate;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.feature.InstrumentFeature;
import com.jalrivio.ruskin.factory.product.ProductFormatter;
import com.sforce.soap.enterprise.DeleteResult;
import com.sforce.soap.enterprise.DescribeSObjectResult;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.Field;
import com.sforce.soap.enterprise.PicklistEntry;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.RecordTypeInfo;
import com.sforce.soap.enterprise.SaveResult;
import com.sforce.soap.enterprise.sobject.Account;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Calibration__c;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sforce.soap.enterprise.sobject.ContentDocumentLink;
import com.sforce.soap.enterprise.sobject.ContentVersion;
import com.sforce.soap.enterprise.sobject.FoilBatch__c;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.InstrumentPostprocessing__c;
import com.sforce.soap.enterprise.sobject.InstrumentUsage__c;
import com.sforce.soap.enterprise.sobject.KFactor__c;
import com.sforce.soap.enterprise.sobject.OpHFoilBatch_Instrument_Junction__c;
import com.sforce.soap.enterprise.sobject.PCBA__c;
import com.sforce.soap.enterprise.sobject.RecordType;
import com.sforce.soap.enterprise.sobject.RuskinUsage__c;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.soap.enterprise.sobject.Sensor__c;
import com.sforce.soap.enterprise.sobject.ServiceAction__c;
import com.sforce.soap.enterprise.sobject.WorkOrder_Instrument_Junction__c;
import com.sforce.soap.enterprise.sobject.WorkOrder__c;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * All state and methods are static and the private constructor allows no instances, so the caches
 * and lazily loaded option arrays are shared by every caller in the process. The static HashMaps
 * and option arrays have no locking of their own; only getConnection, getInstrumentRecord and
 * getInstrumentPartNumber are synchronized, and all three lock the same class object.
 */
public class SalesforceManager {
    private static final Logger LOG = Logger.getLogger(SalesforceManager.class);
    /**
     * Name of the document that holds an instrument's BOM configuration as JSON. attachDocument
     * evicts CONFIGURATION_CACHE whenever a file with exactly this name is uploaded.
     * downloadTemplateFile looks for it first as a content document linked to the instrument and
     * then among the instrument's Attachment records.
     */
    private static final String TEMPLATE_FILE_NAME = "template.json";
    public static final String FOIL_CONFIGURATION_FILENAME = "foil-configuration.json";
    /**
     * Base SOQL select with no WHERE clause. Callers append their own condition with
     * String.format("%s WHERE ...", QUERY_CALIBRATION, ...), so this string must keep ending at
     * the FROM clause. Besides the coefficient groups C0–C23, X0–X15 and N0–N7, it reads the
     * channel index and names through Channel__r, which filterOnePerChannel needs to group rows by
     * channel.
     */
    private static final String QUERY_CALIBRATION =
            "SELECT Name, Id, Facility__c, "
                    + "Date_stored_in_logger__c, "
                    + "Calibration_date__c, "
                    + "CalibrationEquation__c,"
                    + "C0__c, "
                    + "C1__c, "
                    + "C2__c, "
                    + "C3__c, "
                    + "C4__c, "
                    + "C5__c, "
                    + "C6__c, "
                    + "C7__c, "
                    + "C8__c, "
                    + "C9__c, "
                    + "C10__c, "
                    + "C11__c, "
                    + "C12__c, "
                    + "C13__c, "
                    + "C14__c, "
                    + "C15__c, "
                    + "C16__c, "
                    + "C17__c, "
                    + "C18__c, "
                    + "C19__c, "
                    + "C20__c, "
                    + "C21__c, "
                    + "C22__c, "
                    + "C23__c, "
                    + "X0__c, "
                    + "X1__c, "
                    + "X2__c, "
                    + "X3__c, "
                    + "X4__c, "
                    + "X5__c, "
                    + "X6__c, "
                    + "X7__c, "
                    + "X8__c, "
                    + "X9__c, "
                    + "X10__c, "
                    + "X11__c, "
                    + "X12__c, "
                    + "X13__c, "
                    + "X14__c, "
                    + "X15__c, "
                    + "N0__c, "
                    + "N1__c, "
                    + "N2__c, "
                    + "N3__c, "
                    + "N4__c, "
                    + "N5__c, "
                    + "N6__c, "
                    + "N7__c, "
                    + "Channel__r.Name, "
                    + "Channel__r.RecordType.Name, "
                    + "Channel__r.Channel_Index__c, "
                    + "Channel__r.Instrument__r.Name, "
                    + "Operator__r.Name, "
                    + "Channel__c, "
                    + "Instrument__c, "
                    + "Description__c, "
                    + "Operator__c, "
                    + "Stage__c "
                    + "FROM Calibration__c";
    /**
     * Base sensor select shared by retrieveSensor__c, retrieveSensors and the PA-10 lookups, each
     * of which appends its own lowercase where clause through String.format.
     */
    private static final String QUERY_SENSOR =
            "SELECT id, "
                    + "Name, "
                    + "Model__c, "
                    + "Part_number_c__c, "
                    + "Pressure_rating__c, "
                    + "R1__c, "
                    + "R2__c, "
                    + "R3__c, "
                    + "R4__c FROM Sensor__c";
    /**
     * Reads every KFactor__c record with no filter; getKFactors wraps each row in a KFactor and
     * skips any row whose conversion throws.
     */
    private static final String QUERY_KFACTOR =
            "SELECT Id, Name, CreatedDate, PartNumber__c, Value__c, Comment__c, Available__c, Default__c FROM KFactor__c";

    /**
     * Full instrument records keyed by the serial as normalised by
     * generateCompatibleInstrumentSerialNumber, so "012345" and "12345" share one entry. Only
     * getInstrumentRecord puts entries here; getInstrumentRecordID, getInstrumentPartNumber and
     * instrumentExists read it but never fill it. The same cached object is returned to every
     * caller until it is evicted.
     */
    private static final ConcurrentHashMap<String, Instrument2__c> INSTRUMENT_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Raw template bytes keyed by the instrument's Salesforce record Id rather than by serial
     * number. removeInstrumentFromCache can only find the matching entry while the instrument
     * itself is still cached. An entry is removed when template.json is uploaded to that record,
     * and all entries are cleared by flushCache.
     */
    private static final ConcurrentHashMap<String, byte[]> CONFIGURATION_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Zero-length marker stored in CONFIGURATION_CACHE when an instrument has no template.
     * ConcurrentHashMap rejects null values, so this array records "looked up, nothing found" and
     * stops later calls from querying again. getConfigurationByInstrument turns a length of 0 into
     * a null configuration.
     */
    private static final byte[] NO_TEMPLATE = new byte[0];
    /**
     * Serials known to have no Instrument2__c record, so lookups can throw or return false without
     * a query. Entries are added by every lookup that gets zero rows. They are removed only when
     * this code creates or updates that instrument or adds a calibration to it; flushCache leaves
     * this set alone.
     */
    private static final Set<String> MISSING_INSTRUMENTS =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Marker array that getters compare by reference (==), not by content, to decide whether
     * populateFactoryOptions has run. Each option field below starts as this very array. If the
     * describe call fails, or a picklist field is absent, that field keeps this reference and
     * every later getter call tries the describe again.
     */
    private static String[] defaultOptions = new String[]{"NA"};
    private static String[] bodyTypeOptions = defaultOptions;
    private static String[] pressureRatingOptions = defaultOptions;
    private static String[] conductivityTypeOptions = defaultOptions;
    private static String[] thermistorTypeOptions = defaultOptions;
    private static String[] productTypeOptions = defaultOptions;
    private static String[] batteryEndCapOptions = defaultOptions;
    private static String[] batteryCarriageOptions = defaultOptions;
    private static String[] formFactorOptions = defaultOptions;
    private static String[] sensorModelOptions = defaultOptions;
    private static String[] memorySizeOptions = defaultOptions;

    /**
     * Placed as the first entry of the pressure rating, thermistor type and conductivity type
     * lists, so a selector always offers a "no value" choice ahead of the Salesforce picklist
     * labels.
     */
    private static final String DEFAULT_OPTION = "- none -";
    /**
     * Record type DeveloperName to Id for Instrument2__c, filled by
     * populateInstrument2RecordTypeIds. Like the maps below it, it is loaded lazily when found
     * empty; a failed or empty query leaves it empty, so the next access queries again.
     */
    private static HashMap<String, String> instrument2RecordTypeIds = new HashMap<>();
    private static HashMap<String, String> ruskinUsageRecordTypeIds = new HashMap<>();
    private static HashMap<String, String> instrumentUsageRecordTypeIds = new HashMap<>();
    private static HashMap<String, String> calibrationRecordTypeIds = new HashMap<>();
    /**
     * FoilBatch__c Name to Id, filled by populateChannelFoilBatchIds; when two batches share a
     * name, the last row returned wins.
     */
    private static HashMap<String, String> channelFoilBatchIds = new HashMap<>();
    /**
     * Channel record type names, lowercased, to record type Id, filled from the Channel__c
     * describe in populateFactoryOptions; getChannelRecordTypeId lowercases its argument to match.
     */
    private static Map<String, String> channelRecordTypeIdMap = new HashMap<>();

    /**
     * Six-digit serials starting with 9 that isValidSerial still accepts.
     */
    private static final List<String> VALID_DEV_SERIAL_NUMBERS =
            Arrays.asList("990000", "990001", "990002");

    private SalesforceManager() {
    }

    /** Escapes a value for use inside a quoted SOQL string literal. */
    private static String escapeSoql(String value) {
        // A null value passes straight through; when it is later formatted into a query, it
        // appears as the text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped before quotes: reversing the order would double the backslash
        // just placed in front of each quote. For example a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Uploads a local file to the instrument under the name "Personality_Record_" plus the file's
     * own name. For example, with "/" as separator, /tmp/cert.pdf is uploaded as
     * Personality_Record_cert.pdf. A path with no separator gives lastIndexOf -1, so the whole
     * path is kept. A read failure is logged and rethrown as SalesforceException with the
     * IOException as cause.
     */
    private static void addPersonalityRecordToInstrument(String serialNumber, String path)
            throws SalesforceException {
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        String filename =
                "Personality_Record_"
                        + path.substring(path.lastIndexOf(System.getProperty("file.separator")) + 1);

        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            attachDocumentToInstrument(sfSerialNumber, filename, bytes);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new SalesforceException(e.getMessage(), e);
        }
    }

    public static void attachDocumentToInstrument(String serialNumber, String fileName, byte[] bytes)
            throws SalesforceException {
        // Developer mode returns before the null checks, so null arguments pass silently there.
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format("Developer enabled - skipped attaching document %s to instrument", fileName));
            return;
        }
        Objects.requireNonNull(serialNumber, "Serial number must not be null");
        Objects.requireNonNull(fileName, "Filename must not be null");
        Objects.requireNonNull(bytes, "Document content must not be null");
        // Normalising is idempotent, so callers that pass an already normalised serial get the
        // same key; getInstrumentRecord then throws "No such instrument" for an unknown serial,
        // before anything is uploaded.
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        String parentId = getInstrumentRecord(sfSerialNumber).getId();
        attachDocument(parentId, fileName, bytes);
    }

    /**
     * Attaches a document to the work order record with the given name, e.g. "WO-1234".
     */
    public static void addAttachmentToWorkOrder(String workOrderName, String fileName, byte[] bytes)
            throws SalesforceException {
        // getWorkOrder throws when no work order has that exact name. Developer mode is handled
        // inside attachDocument, after the work order lookup has already queried Salesforce.
        attachDocument(getWorkOrder(workOrderName).getId(), fileName, bytes);
    }

    /**
     * Single upload path for every document in this class. It replaces the content of an existing
     * document with the same title and extension on the parent, and otherwise creates a new
     * document and links it. In developer mode, the bytes go to a temporary file that is opened
     * locally; a failure there is only logged.
     */
    public static void attachDocument(String parentId, String fileName, byte[] bytes)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            try {
                FileUtilities.openFile(FileUtilities.createTemporaryFile(fileName, bytes));
            } catch (IOException e) {
                LOG.error(String.format("Failed to write and open document %s: %s", fileName, e.getMessage()));
            }
            return;
        }
        Objects.requireNonNull(parentId, "Parent id must not be null");
        Objects.requireNonNull(fileName, "Filename must not be null");
        Objects.requireNonNull(bytes, "Document content must not be null");
        // The configuration cache entry is keyed by the parent Id, which for an instrument is its
        // record Id. It is dropped before the upload starts, so even a failed upload forces the
        // next getConfigurationByInstrument call to download again.
        if (TEMPLATE_FILE_NAME.equals(fileName)) {
            CONFIGURATION_CACHE.remove(parentId);
        }
        // Check if there is already a document with this name and replace if it exists.
        String contentDocumentId = retrieveContentDocumentId(parentId, fileName);
        // An existing document gets a new version through updateDocument, so links and history on
        // the parent stay as they are and no duplicate appears.
        if (contentDocumentId != null) {
            updateDocument(contentDocumentId, fileName, bytes);
        } else {
            // A ContentVersion created without a ContentDocumentId makes Salesforce create a new
            // ContentDocument. uploadDocument re-reads the version to learn that document's id,
            // which the link to the parent needs.
            ContentVersion cv = createContentVersion(bytes, fileName);
            createContentDocumentLink(parentId, cv.getContentDocumentId());
        }
    }

    /**
     * Attaches a document to the sensor's Salesforce record. Uploading again is idempotent:
     * {@link #attachDocument} replaces the content of an existing document with the same name instead
     * of creating a duplicate.
     *
     * @param sensorSerialNumber the sensor's serial number
     * @param fileName the document file name
     * @param bytes the document content
     * @throws SalesforceException if the sensor record cannot be resolved, or the upload fails
     */
    public static void attachDocumentToSensor(String sensorSerialNumber, String fileName, byte[] bytes)
            throws SalesforceException {
        // Same replace-or-create behaviour as the other attach methods; developer mode is only
        // checked inside attachDocument, after the sensor target has been resolved.
        Objects.requireNonNull(sensorSerialNumber, "Sensor serial number must not be null");
        Objects.requireNonNull(fileName, "Filename must not be null");
        Objects.requireNonNull(bytes, "Document content must not be null");
        // Uses the same target resolution as uploadPendingFileUploads, so a sensor upload made now
        // and one queued for later end up on the same record.
        String parentId = UploadTargetResolver.resolve(new UploadTarget(TargetType.SENSOR, sensorSerialNumber));
        attachDocument(parentId, fileName, bytes);
    }

    /**
     * True only when SalesforceConnection hands back a non-null connection without a
     * ConnectionException; this may open a connection as a side effect. Unchecked exceptions from
     * the connection code are not caught here.
     */
    public static boolean isConnectedToDatabase() {
        try {
            if (getConnection() != null) {
                return true;
            }
        } catch (ConnectionException e) {
            return false;
        }
        return false;
    }

    /**
     * Adds a new version to an existing content document. The document keeps its id and its links,
     * and its latest version becomes this content.
     */
    public static void updateDocument(String contentDocumentID, String fileName, byte[] bytes)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(String.format("Developer enabled - skipped updating file %s in instrument record",
                    fileName));
            return;
        }
        Objects.requireNonNull(contentDocumentID, "Document id must not be null");
        Objects.requireNonNull(fileName, "Filename must not be null");
        Objects.requireNonNull(bytes, "Document content must not be null");
        createContentVersion(contentDocumentID, bytes, fileName);
    }

    /**
     * Links a content document to a parent record so that the document shows on that record. The
     * create call is sent as a one-element array, and its single result is checked by handleResult
     * before the new link id is stored on the returned object.
     */
    private static ContentDocumentLink createContentDocumentLink(String parentID, String documentID)
            throws SalesforceException {
        ContentDocumentLink link = new ContentDocumentLink();
        link.setLinkedEntityId(parentID);
        link.setContentDocumentId(documentID);
        link.setShareType("I"); // Inferred access
        // AllUsers visibility makes the file visible to every user who can see the parent record,
        // not only internal users.
        link.setVisibility("AllUsers");
        try {
            SaveResult result = getConnection().create(new ContentDocumentLink[]{link})[0];
            handleResult(result, "Failed to link document to object");
            link.setId(result.getId());
            LOG.info("Successfully created content document link.");
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
        return link;
    }

    /**
     * Creates a new document, because the version carries no ContentDocumentId; the overload that
     * takes a document id creates a new version of an existing document instead.
     */
    private static ContentVersion createContentVersion(byte[] bytes, String name)
            throws SalesforceException {
        ContentVersion cv = createStubContentVersion(bytes, name);
        return uploadDocument(cv);
    }

    /**
     * Builds an unsaved version from the content. The title is the name with its extension removed
     * by FileUtilities.stripExtension, and PathOnClient keeps the full name, from which Salesforce
     * derives the file extension. retrieveContentDocumentId later matches on exactly that title
     * and extension pair.
     */
    private static ContentVersion createStubContentVersion(byte[] bytes, String name) {
        ContentVersion cv = new ContentVersion();
        cv.setVersionData(bytes);
        cv.setTitle(FileUtilities.stripExtension(name));
        cv.setPathOnClient(name);
        return cv;
    }

    private static ContentVersion createContentVersion(
            String contentDocumentId, byte[] bytes, String name) throws SalesforceException {
        ContentVersion cv = createStubContentVersion(bytes, name);
        cv.setContentDocumentId(contentDocumentId);
        return uploadDocument(cv);
    }

    /**
     * Creates the version and then re-reads it by the returned id, because the save result holds
     * only the new id and callers need the ContentDocumentId that Salesforce assigns. A failed
     * save makes handleResult throw before the re-read.
     */
    private static ContentVersion uploadDocument(ContentVersion contentVersion)
            throws SalesforceException {
        try {
            SaveResult result = getConnection().create(new ContentVersion[]{contentVersion})[0];
            handleResult(result, "Failed to create document");
            return getDocumentContentVersionById(result.getId());
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * VersionData is part of the select, so the returned version carries its content. An id with
     * no row throws "Document not found" instead of returning null.
     */
    private static ContentVersion getDocumentContentVersionById(String id)
            throws SalesforceException {
        try {
            String request = String.format(
                    "SELECT id, Title, VersionData, ContentDocumentId, PublishStatus, OwnerId from ContentVersion where id = '%s'",
                    id);
            QueryResult queryResults = getConnection().query(request);
            if (queryResults.getSize() == 0) {
                throw new SalesforceException("Document not found");
            }
            return (ContentVersion) (queryResults.getRecords()[0]);
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Creates a calibration under the instrument channel whose Channel_index__c equals the
     * SFChannel's index, attaches its certificate, and returns the new record id. In developer
     * mode it returns an empty string without touching Salesforce. The instrument record may come
     * from INSTRUMENT_CACHE, so the channel list is as fresh as the last getInstrumentRecord
     * query.
     */
    public static String addCalibration(
            SFInstrument instrument, SFChannel sfChannel, SFCalibration sfCalibration)
            throws ConnectionException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped adding calibration %s to instrument record",
                            sfCalibration.getChannelKey()));
            return "";
        }


        Instrument2__c instrumentRecord = getInstrumentRecord(instrument.getSerialNumber());
        LOG.info(String.format("addCalibration: resolving target for serial %s, channel %s (index %d), %s coefficients",
                instrument.getSerialNumber(),
                sfCalibration.getChannelKey(),
                Integer.valueOf(sfChannel.getChannelIndex()),
                sfCalibration.getCoefficientNaming()));

        Channel__c channel = null;
        // The first channel in the subquery whose index matches is used; the subquery is ordered
        // by Channel_index__c.
        for (SObject record : instrumentRecord.getChannels__r().getRecords()) {
            Channel__c potentialMatch = (Channel__c) record;
            // Channel_index__c is a Double; intValue truncates, so a stored 3.0 matches a channel
            // index of 3.
            if (potentialMatch.getChannel_index__c().intValue() == sfChannel.getChannelIndex()) {
                channel = potentialMatch;
                break;
            }
        }

        // Thrown as SalesforceException, which the declared ConnectionException covers, because
        // SalesforceException is a subtype of it.
        if (channel == null) {
            throw new SalesforceException(
                    "Channel matching calibration could not be found");
        }
        // Approval is applied to the SFCalibration before toCalibrationRecord builds the record,
        // so any approval set here is part of the created calibration; swapping the two steps
        // would upload it unapproved.
        applyAutoApproval(instrument.getSerialNumber(), channel, sfCalibration);
        Calibration__c calibration = sfCalibration.toCalibrationRecord();
        calibration.setChannel__c(channel.getId());

        // Try to create the record on Salesforce.
        for (SaveResult result :
                getConnection().create(new Calibration__c[]{calibration})) {
            // The create call gets a one-element array, so this loop runs once; handleResult
            // throws on a failed save, so the id below is only set after a success.
            handleResult(result, "Could not create calibration record");
            // Action was successful, update the calibration ID.
            calibration.setId(result.getId());
        }

        LOG.info(String.format("addCalibration: created calibration %s on channel record %s (%s, serial %s)",
                calibration.getId(), channel.getId(), sfCalibration.getChannelKey(),
                instrument.getSerialNumber()));

        // Successfully created calibration, attach certificate document
        if (sfCalibration.getCertificateBody() != null) {
            // Runs only after the record exists, because the certificate is linked to the new
            // calibration id.
            attachDocumentToCalibration(
                    sfCalibration.getCertificateName(), calibration, sfCalibration.getCertificateBody());
        }

        // Refresh information
        INSTRUMENT_CACHE.remove(instrument.getSerialNumber());
        // Evicting the instrument makes the next getInstrumentRecord query again, so
        // populateCalibrations picks up the new calibration.
        MISSING_INSTRUMENTS.remove(instrument.getSerialNumber());

        return calibration.getId();
    }

    /**
     * Looks up the instrument by serial and picks the channel at list position channelIndex - 1:
     * calibrations carry a 1-based channel index, while the channel list is 0-based. For example,
     * a channel index of 3 selects list position 2. The three-argument overload then matches that
     * channel's own index against the Salesforce channel records.
     */
    public static String addCalibration(String serialNumber, SFCalibration calibration)
            throws ConnectionException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(String.format("Developer enabled - skipped adding calibration %s to instrument record",
                    calibration.getChannelKey()));
            return "";
        }
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        // getSFDescription returns an empty SFInstrument for a serial that isValidSerial rejects,
        // without querying, so the channel lookup below is what fails for such serials.
        SFInstrument instrument = getSFDescription(sfSerialNumber);
        SFChannel channel = getChannelOnIndex(instrument, calibration.getChannelIndex() - 1);
        return addCalibration(instrument, channel, calibration);
    }

    /**
     * Uploads the certificate with the calibration id as parent, through the same
     * replace-or-create path, so uploading a file with the same name again replaces the earlier
     * content.
     */
    public static void addCalibrationCertificate(String fileName, String calibrationId, byte[] bytes)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped adding calibration certificate %s to instrument record",
                            fileName));
            return;
        }
        attachDocument(calibrationId, fileName, bytes);
    }

    /**
     * Approves a calibration in its operator's name when CalibrationAutoApproval allows it for
     * this channel name and hidden flag. It never throws. A missing technician or a lookup failure
     * only logs a warning and leaves the calibration to go through normal approval.
     */
    static void applyAutoApproval(String serialNumber, Channel__c channel, SFCalibration sfCalibration) {
        String channelKey = channel.getName();
        if (!CalibrationAutoApproval.isAutoApproved(channelKey,
                Boolean.TRUE.equals(channel.getHidden__c()), sfCalibration)) {
            return;
        }
        try {
            // The calibration's operator field holds a technician id, which is resolved to a full
            // technician record here, because autoApprove takes a technician rather than an id.
            SFTechnician operator = SalesforceConnection.getTechnicianById(sfCalibration.getOperator());
            if (operator == null) {
                LOG.warn(String.format("Calibration of %s on %s left for approval: no technician with id %s",
                        channelKey, serialNumber, sfCalibration.getOperator()));
                return;
            }
            sfCalibration.autoApprove(operator);
            LOG.info(String.format("Calibration of hidden channel %s on %s approved in the name of its operator %s",
                    channelKey, serialNumber, operator.getUserName()));
        } catch (SalesforceException | IOException e) {
            LOG.warn(String.format("Calibration of %s on %s left for approval: %s",
                    channelKey, serialNumber, e.getMessage()), e);
        }
    }

    /**
     * The calibration must already be saved, since its Id is used as the document parent. In
     * developer mode it returns before the null check.
     */
    public static void attachDocumentToCalibration(
            String fileName, Calibration__c calibration, byte[] bytes) throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped adding calibration document %s to instrument record",
                            fileName));
            return;
        }

        Objects.requireNonNull(calibration, "Calibration cannot be null");
        attachDocument(calibration.getId(), fileName, bytes);
    }

    /**
     * Declares ConnectionException although attachDocument throws SalesforceException; this
     * compiles because SalesforceException is a subtype of ConnectionException.
     */
    public static void attachDocumentToCalibration(
            String certificateName, String calibrationID, byte[] bytes) throws ConnectionException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped adding calibration document %s to instrument record",
                            certificateName));
            return;
        }
        attachDocument(calibrationID, certificateName, bytes);
    }

    /**
     * Points the channel at the foil batch whose Name equals the SFChannel's foil batch part
     * number. Only the Id and FoilBatch__c are set on the sent record; the SOAP update leaves
     * fields that are null and not listed in fieldsToNull unchanged, so other channel fields are
     * kept. Returns false only in developer mode; otherwise it returns true or throws.
     */
    public static boolean addFoilBatchToChannel(SFChannel channel) throws ConnectionException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped adding foil batch %s to instrument record",
                            channel.getFullName()));
            return false;
        }
        // getFoilBatch throws when no batch has exactly this name, so the channel is left
        // unchanged.
        FoilBatch__c fb = getFoilBatch(channel.getFoilBatch().getPartNumber());

        Channel__c c = new Channel__c();
        c.setId(channel.getID());
        c.setFoilBatch__c(fb.getId());

        for (SaveResult result :
                getConnection()
                        .update(
                                new Channel__c[]{c})) { // Try to update the record on Salesforce.
            handleResult(result, "Could not update calibration record");
        }
        return true;
    }

    public static void close() throws SalesforceException {
        SalesforceConnection.close();
    }

    /**
     * Creates the instrument, then links or creates its PCBA records, links its sensors, creates
     * its channel records, and finally uploads the personality record and template. The steps are
     * not rolled back: a failure part way leaves the instrument created with only the earlier
     * steps applied.
     */
    public static void createInstrument(SFInstrument instrument) throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped creation of new instrument record: %s",
                            instrument.getSerialNumber()));
            return;
        }
        try {
            // instrumentExists consults the caches and rejects serials failing isValidSerial. This
            // SalesforceException is a ConnectionException, so the catch at the end rethrows it as
            // a new SalesforceException carrying the same message.
            if (instrumentExists(instrument.getSerialNumber())) {
                throw new SalesforceException(
                        "Instrument " + instrument.getSerialNumber() + " already exists in Salesforce");
            }
            // An SFInstrument without a record type id is converted with toInstrumentRecord; one
            // that has a record type id is converted with toBasicInstrumentRecord.
            Instrument2__c instrument__c = instrument.getRecordTypeID() == null
                    ? instrument.toInstrumentRecord()
                    : instrument.toBasicInstrumentRecord();

            if (instrument__c.getRecordTypeId() == null) {
                // The map is keyed by DeveloperName and loaded on first use. A record type name
                // that is not a known developer name yields null, and the record is then sent
                // without a record type id.
                instrument__c.setRecordTypeId(getInstrument2RecordTypeIds().get(instrument.getRecordType()));
            }

            // Try to create the record on Salesforce.
            for (SaveResult result :
                    getConnection().create(new Instrument2__c[]{instrument__c})) {
                handleResult(result, "Could not create instrument record");
            }
            // The new Id is read back by querying on Name, taking the first row.
            QueryResult query =
                    getConnection()
                            .query(
                                    "SELECT Id, Name FROM Instrument2__c where Name = '" + instrument.getSerialNumber() + "'");
            Instrument2__c instrument_stored = (Instrument2__c) (query.getRecords()[0]);

            // Refresh information now that the instrument exists
            INSTRUMENT_CACHE.remove(instrument.getSerialNumber());
            // Clears a "missing" mark left by the instrumentExists check above, so later lookups
            // of this serial query again.
            MISSING_INSTRUMENTS.remove(instrument.getSerialNumber());

            // A stub with only Name and Id; the following helpers read nothing else from it.
            Instrument2__c instrumentRecord = new Instrument2__c();
            instrumentRecord.setName(instrument.getSerialNumber());
            instrumentRecord.setId(instrument_stored.getId());

            // Update the PCBA and sensor records to reference the parent instrument
            List<Channel__c> channels = instrument.getChannelRecords();
            // Must run before the channels are created: updatePCBAs saves or links the PCBA
            // records, then replaces each channel's PCBA__r with a name-only object.
            updatePCBAs(instrument, instrumentRecord, channels);
            // Links each sensor referenced by a channel to the new instrument.
            updateSensors(instrumentRecord, channels);

            // Update the channel records to reference the parent instrument.
            Channel__c[] channelRecords = channels.toArray(new Channel__c[0]);
            // Every channel from the SFInstrument is created as a new record under this
            // instrument; nothing is matched against existing channels here, unlike
            // updateChannels.
            for (Channel__c channel : channelRecords) {
                channel.setInstrument__c(instrumentRecord.getId());
            }

            for (SaveResult result :
                    getConnection().create(channelRecords)) { // Try to create the records on Salesforce.
                handleResult(result, "Could not create channel records");
            }

            if (instrument.getCertificatePath() != null) {
                // Reads the certificate file from local disk, so a bad path fails the creation
                // only after the instrument and its channels already exist.
                addPersonalityRecordToInstrument(instrument.getSerialNumber(), instrument.getCertificatePath());
            }

            // Force regeneration of channel and cached records.
            instrumentRecord.setId(getInstrumentRecordID(instrument.getSerialNumber()));
            // The stub carries only Id and Name, so this update writes no other fields. Afterwards
            // updateInstrument evicts the serial from both instrument caches.
            updateInstrument(instrumentRecord);
            if (instrument.getConfiguration() != null) {
                // The template goes up last, once the instrument exists.
                // attachDocumentToInstrument resolves the instrument again through
                // getInstrumentRecord.
                attachTemplateJsonFile(instrument.getSerialNumber(), instrument.getConfiguration());
            }
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Links the instrument to the work order with the given name through a junction record.
     */
    public static void createWorkOrderInstrumentJunction(String serialNumber, String workOrderName)
            throws SalesforceException {
        // Links an instrument and a work order by creating a junction record. The instrument id
        // and the work order are both resolved before the create, and either lookup throws
        // SalesforceException if its record is missing.
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(String.format("Developer enabled - skipped linking instrument %s to %s",
                    serialNumber, workOrderName));
            return;
        }
        WorkOrder_Instrument_Junction__c junction = new WorkOrder_Instrument_Junction__c();
        junction.setInstrument__c(getInstrumentRecordID(serialNumber));
        junction.setWorkOrder__c(getWorkOrder(workOrderName).getId());
        try {
            SaveResult result = getConnection().create(new WorkOrder_Instrument_Junction__c[]{junction})[0];
            handleResult(result, "Could not link instrument " + serialNumber + " to " + workOrderName);
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Returns the template bytes of an instrument record, never null. It prefers the latest
     * version of a linked content document named template.json and otherwise uses the body of a
     * template.json Attachment. When neither exists, or the content is null, it returns
     * NO_TEMPLATE, because the result goes straight into CONFIGURATION_CACHE, which rejects null
     * values.
     */
    private static byte[] downloadTemplateFile(Instrument2__c instrumentRecord)
            throws SalesforceException {
        String contentDocumentId =
                retrieveContentDocumentId(instrumentRecord.getId(), TEMPLATE_FILE_NAME);
        if (contentDocumentId != null) {
            byte[] versionData =
                    SalesforceConnection.getLatestDocumentContentVersion(contentDocumentId).getVersionData();
            return versionData != null ? versionData : NO_TEMPLATE;
        }

        Attachment attachment = getTemplateAttachement(instrumentRecord);
        if (attachment != null && attachment.getBody() != null) {
            return attachment.getBody();
        }
        return NO_TEMPLATE;
    }

    /**
     * Clears the instrument and configuration caches only. MISSING_INSTRUMENTS, the picklist
     * arrays and the record type maps keep their contents.
     */
    public static void flushCache() {
        LOG.info("Flushed Salesforce instrument cache.");
        INSTRUMENT_CACHE.clear();
        CONFIGURATION_CACHE.clear();
    }

    /**
     * Returns the sensors currently attached to the instrument: the sensor records returned by the
     * instrument query, minus any that have been marked junked, as a list of their serial numbers.
     *
     * @param instrumentRecord the instrument record (with its sensors relationship populated); a null
     *                         {@code getSensors__r} or no sensor records yields an empty list
     * @return a non-null list of the attached sensors' serial numbers
     */
    public static List<String> getAttachedSensorSerials(Instrument2__c instrumentRecord) {
        // Only as current as the record passed in; a record from getInstrumentRecord may come from
        // INSTRUMENT_CACHE.
        if (instrumentRecord.getSensors__r() == null || instrumentRecord.getSensors__r().getRecords() == null) {
            return Collections.emptyList();
        }

        List<String> serials = new ArrayList<>();
        for (SObject record : instrumentRecord.getSensors__r().getRecords()) {
            Sensor__c sensor = (Sensor__c) record;
            // A null Junked__c counts as not junked, and sensors without a name are left out, so
            // the list holds no nulls.
            if (!Boolean.TRUE.equals(sensor.getJunked__c()) && sensor.getName() != null) {
                serials.add(sensor.getName());
            }
        }

        return serials;
    }

    /**
     * Loads the picklists on first call and returns a clone, so callers can change their copy
     * without altering the shared array. Before a successful load, this returns a copy of the "NA"
     * default list.
     */
    public static String[] getBatteryCarriageListOptions() {
        if (batteryCarriageOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return batteryCarriageOptions.clone();
    }

    /**
     * Same lazy load and clone as the other option getters; the battery end cap labels come from
     * the Battery_endcap__c picklist.
     */
    public static String[] getBatteryEndCapListOptions() {
        if (batteryEndCapOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return batteryEndCapOptions.clone();
    }

    /**
     * Returns the body of the first matching Attachment, or null when the id matches nothing; the
     * loop returns on its first pass.
     */
    private static byte[] getBodyOfAttachment(String attachmentID) throws SalesforceException {
        QueryResult attachmentBodyResults;
        try {
            attachmentBodyResults =
                    getConnection()
                            .query("SELECT Body FROM Attachment where id = '" + attachmentID + "'");
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (attachmentBodyResults.getSize() == 0) {
            return null;
        }
        for (SObject result : attachmentBodyResults.getRecords()) {
            Attachment attachment = (Attachment) result;
            return attachment.getBody();
        }
        return null;
    }

    /**
     * Same lazy load and clone; the labels come from the instrument's Body_type__c picklist.
     */
    public static String[] getBodyTypeListOptions() {
        if (bodyTypeOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return bodyTypeOptions.clone();
    }

    /**
     * Loads the foil batch map when it is empty and returns a read-only view of the live map, so
     * later additions show through the same view. A failed load leaves it empty, and the next call
     * tries again.
     */
    public static Map<String, String> getChannelFoilBatchIds() {
        if (channelFoilBatchIds.isEmpty()) {
            populateChannelFoilBatchIds();
        }
        return Collections.unmodifiableMap(channelFoilBatchIds);
    }

    public static SFChannel getChannelOnIndex(SFInstrument instrument, int index) throws RBRSalesforceException {
        // The index is 0-based. For example, with 4 channels, index 4 throws the declared
        // exception with the instrument's serial in the message. A negative index passes this
        // check and reaches List.get, which throws IndexOutOfBoundsException instead.
        if (instrument.getChannels().isEmpty() || instrument.getChannels().size() <= index) {
            throw new RBRSalesforceException(
                    String.format("The Salesforce record for %s does not contain a channel for index %d.%n\n"
                                    + "Please check the record and ensure all channels are present in Salesforce.%n"
                                    + "\nThank you.\n",
                            instrument.getSerialNumber(), index)
            );
        }
        return instrument.getChannels().get(index);
    }

    public static String getChannelRecordTypeId(String type) {
        // Ensure the record is populated
        if (channelRecordTypeIdMap.isEmpty()) {
            // populateFactoryOptions fills this map from the Channel__c describe, together with
            // every other option list.
            populateFactoryOptions();
        }

        // Also used as the result for blank and unknown types; it is null if Salesforce has no
        // record type named "other" in any letter case.
        String otherChannelId = channelRecordTypeIdMap.get("other");

        // Sanitize the parameter, if the type is blank or null just return the 'other' type.
        if (type == null || type.isEmpty()) {
            return otherChannelId;
        }

        // Coerce to lower case
        type = type.toLowerCase();

        // Return the value or the id of the 'other' if the type isn't found.
        return channelRecordTypeIdMap.getOrDefault(type, otherChannelId);
    }

    /**
     * Same lazy load, but it returns the shared array itself rather than a clone, and it is
     * reached only through getSensorOptions with the CONDUCTIVITY type.
     */
    private static String[] getConductivityTypeListOptions() {
        if (conductivityTypeOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return conductivityTypeOptions;
    }

    /**
     * Synchronized on the class, the same lock as getInstrumentRecord and getInstrumentPartNumber,
     * so a thread inside either of those holds back every other thread's connection request.
     */
    private static synchronized EnterpriseConnection getConnection() throws ConnectionException {
        return SalesforceConnection.getConnection();
    }

    /**
     * The label placed first in the channel picklist option arrays.
     */
    public static String getDefaultOption() {
        return DEFAULT_OPTION;
    }

    /**
     * A clone of the one-entry "NA" list, so changing the returned array cannot alter the
     * defaultOptions marker that the getters compare against.
     */
    public static String[] getDefaultOptions() {
        return defaultOptions.clone();
    }

    /**
     * Returns the OpH foil batch linked to the instrument through its most recently modified
     * non-junked junction record. It is empty in developer mode, when no junction matches, or when
     * that junction has no related batch. The serial is used as given, without normalising.
     */
    public static Optional<SFOpHFoilBatch> getOpHFoilBatch(String instrumentSerialNumber)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped querying OpH foil batch from Salesforce");
            return Optional.empty();
        }

        try {
            final QueryResult queryResults = getConnection()
                    .query(
                            "SELECT OpHFoilBatch__r.Supplier_Serial_Number__c, OpHFoilBatch__r.Supplier_Sensor_Code__c, OpHFoilBatch__r.PKa__c "
                                    + "FROM OpHFoilBatch_Instrument_Junction__c "
                                    + "WHERE Instrument__r.Name = '"
                                    + escapeSoql(instrumentSerialNumber) + "' AND Junked__c = false "
                                    + "ORDER BY LastModifiedDate DESC LIMIT 1"
                    );
            if (queryResults.getSize() == 0) {
                return Optional.empty();
            }

            final OpHFoilBatch_Instrument_Junction__c junction =
                    (OpHFoilBatch_Instrument_Junction__c) queryResults.getRecords()[0];
            return Optional.ofNullable(junction.getOpHFoilBatch__r()).map(SFOpHFoilBatch::from);
        } catch (ConnectionException e) {
            throw new SalesforceException(
                    "Error obtaining OpH foil batch from Salesforce (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Finds a foil batch by exact Name and returns the first row; with no row it throws.
     */
    private static FoilBatch__c getFoilBatch(String partNumber) throws SalesforceException {
        try {
            QueryResult queryResults =
                    getConnection()
                            .query("SELECT Id, Name FROM FoilBatch__c WHERE Name = '" + escapeSoql(partNumber) + "'");
            if (queryResults.getSize() == 0) {
                throw new SalesforceException("No such instrument");
            }
            return (FoilBatch__c) queryResults.getRecords()[0];
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Same lazy load and clone; the labels come from the instrument's Form_factor__c picklist.
     */
    public static String[] getFormFactorListOptions() {
        if (formFactorOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return formFactorOptions.clone();
    }

    /**
     * Loads the instrument record types when the map is empty and returns a read-only view of the
     * live map. If the query fails, the view is empty and the next call queries again.
     */
    public static Map<String, String> getInstrument2RecordTypeIds() {
        if (instrument2RecordTypeIds.isEmpty()) {
            populateInstrument2RecordTypeIds();
        }
        return Collections.unmodifiableMap(instrument2RecordTypeIds);
    }

    /**
     * Returns the part number from a cached record when there is one; otherwise it queries only
     * Part_Number__c. The result is not cached, so a repeated call for an uncached serial queries
     * again. An unknown serial is added to MISSING_INSTRUMENTS.
     */
    public static synchronized String getInstrumentPartNumber(String serialNumber)
            throws SalesforceException {
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        // Check the cache first
        if (INSTRUMENT_CACHE.containsKey(sfSerialNumber)) {
            return INSTRUMENT_CACHE.get(sfSerialNumber).getPart_number__c();
        }

        // Avoid sending queries we know will fail
        if (MISSING_INSTRUMENTS.contains(sfSerialNumber)) {
            throw new SalesforceException("No such instrument");
        }

        try {
            QueryResult queryResults =
                    getConnection()
                            .query(
                                    "SELECT Part_Number__c FROM Instrument2__c WHERE Name = '" + sfSerialNumber + "'");
            if (queryResults.getSize() == 0) {
                MISSING_INSTRUMENTS.add(sfSerialNumber);
                throw new SalesforceException("No such instrument");
            }
            Instrument2__c instrument = (Instrument2__c) queryResults.getRecords()[0];

            return instrument.getPart_number__c();
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Normalises a serial by parsing it as an int and printing it back. For example "012345"
     * becomes "12345" and "+42" becomes "42". Input with spaces, letters, or a value beyond the
     * int range, such as "99999999999", throws. A null serial throws "Missing serial number".
     * Applying it twice gives the same result, so already normalised serials are unchanged.
     */
    private static String generateCompatibleInstrumentSerialNumber(String serialNumber)
            throws SalesforceException {
        if (serialNumber == null) {
            throw new SalesforceException("Missing serial number");
        }
        try {
            return Integer.toString(Integer.parseInt(serialNumber));
        } catch (NumberFormatException e) {
            throw new SalesforceException(
                    String.format("Serial number %s is not of the correct format", serialNumber), e);
        }
    }

    /**
     * Loads one instrument with its channels (ordered by index), PCBAs and sensors, adds
     * calibrations, account and contact, and caches the result under the normalised serial. A
     * cache hit returns the shared cached object. A known-missing serial throws without a query,
     * and a query with no row marks the serial missing.
     */
    public static synchronized Instrument2__c getInstrumentRecord(String serialNumber)
            throws SalesforceException {
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        // Check the cache first
        if (INSTRUMENT_CACHE.containsKey(sfSerialNumber)) {
            return INSTRUMENT_CACHE.get(sfSerialNumber);
        }

        // Avoid sending queries we know will fail
        if (MISSING_INSTRUMENTS.contains(sfSerialNumber)) {
            throw new SalesforceException("No such instrument");
        }

        try {
            QueryResult queryResults =
                    getConnection()
                            .query(
                                    "SELECT RecordTypeId,"
                                            + " Id,"
                                            + " Name,"
                                            + " ArenaPartNumber__c,"
                                            + " Corporate_owner_contact__c,"
                                            + " Corporate_owner__c,"
                                            + " Product_type__c,"
                                            + " Part_Number__c,"
                                            + " Part_revision__c,"
                                            + " Manufacture_date__c,"
                                            + " Firmware_version__c,"
                                            + " Firmware_type__c,"
                                            + " Battery_carriages__c,"
                                            + " Battery_endcap__c,"
                                            + " Generation__c,"
                                            + " CalibratedPressureRange__c,"
                                            + " MaxInstrumentPressureRating__c,"
                                            + " Body_type__c,"
                                            + " Comment__c,"
                                            + " FEBaud__c,"
                                            + " Features_averaging__c,"
                                            + " Features_fast_averaging__c,"
                                            + " Features_bursting__c,"
                                            + " Features_fast_bursting__c,"
                                            + " SamplingRateMaximum__c,"
                                            + " Features_tides__c,"
                                            + " Features_fast_tides__c,"
                                            + " Features_waves__c,"
                                            + " Features_fast_waves__c,"
                                            + " Features_Twist__c,"
                                            + " Features_Regimes__c,"
                                            + " Features_Directional__c,"
                                            + " Aggregate__c,"
                                            + " WiFi__c,"
                                            + "Latency__c,"
                                            + " Read_time__c,"
                                            + " Acquisition__c,"
                                            + " Streaming_USB__c,"
                                            + " Streaming_serial__c,"
                                            + " Serial_baud__c,"
                                            + " Memory_type__c,"
                                            + " Memory_size__c,"
                                            + " Factory_description__c,"
                                            + " Channel_count__c,"
                                            + " is_Maestro__c,"
                                            + " Marketing_name__c,"
                                            + " CPU_type__c,"
                                            + " Form_factor__c,"
                                            + " Thresholding__c,"
                                            + " Programming_technician__c,"
                                            + " Assembly_technician__c,"
                                            + " PressureVariant__c,"
                                            + " (SELECT Id,"
                                            + " Name,"
                                            + " Card_serial_number__c,"
                                            + " Channel_index__c,"
                                            + " Card_address__c,"
                                            + " Card_part_number__c,"
                                            + " Conductivity_type__c,"
                                            + " Pressure_rating__c,"
                                            + " Thermistor_type__c,"
                                            + " Time_constant__c,"
                                            + " RecordType.Name,"
                                            + " Hidden__c,"
                                            + " FoilBatch__r.Name,"
                                            + " PCBA__r.Id,"
                                            + " PCBA__r.Name,"
                                            + " PCBA__r.FW_type__c,"
                                            + " PCBA__r.FW_version__c,"
                                            + " PCBA__r.Part_number__c,"
                                            + " PCBA__r.Revision__c,"
                                            + " PCBA__r.Junked__c,"
                                            + " Sensor__r.Name,"
                                            + " Sensor__r.Id,"
                                            + " Sensor__r.Model__c,"
                                            + " Sensor__r.Part_number_c__c,"
                                            + " Sensor__r.Pressure_rating__c,"
                                            + " Sensor__r.R1__c,"
                                            + " Sensor__r.R2__c,"
                                            + " Sensor__r.R3__c,"
                                            + " Sensor__r.R4__c,"
                                            + " Sensor__r.Junked__c,"
                                            + " Active_calibration__c,"
                                            + " Active_calibration_date__c,"
                                            + " Active_Calibration_ID__c"
                                            + " FROM Channels__r order by Channel_index__c),"
                                            + " (SELECT Id, Name, FW_type__c, FW_version__c, Part_number__c, Revision__c, BaseAddress__c, Junked__c FROM PCBAs__r),"
                                            + " (SELECT Id, Name, Model__c, Part_number_c__c, Pressure_rating__c, R1__c, R2__c, R3__c, R4__c, Junked__c FROM Sensors__r)"
                                            + " FROM Instrument2__c WHERE Name = '"
                                            + sfSerialNumber
                                            + "'");
            if (queryResults.getSize() == 0) {
                MISSING_INSTRUMENTS.add(sfSerialNumber);
                throw new SalesforceException("No such instrument");
            }
            // Only the first row is used; instrument names are treated as unique.
            Instrument2__c instrument = (Instrument2__c) queryResults.getRecords()[0];
            try {
                // Calibrations are added first, then the account, then the contact. An exception
                // in any step skips the rest, but the partly enriched record is still cached below
                // and returned.
                instrument = populateCalibrations(instrument);
                instrument = populateAccount(instrument);
                instrument = populateContact(instrument);
            } catch (SalesforceException e) {
                LOG.error("Problem obtaining calibrations: " + e.getMessage());
            }
            INSTRUMENT_CACHE.put(sfSerialNumber, instrument);
            return instrument;
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Resolves only the record Id. A cache hit reads it from the cached record; a miss queries Id
     * alone and does not cache the result, while an unknown serial is added to
     * MISSING_INSTRUMENTS.
     */
    public static String getInstrumentRecordID(String serialNumber) throws SalesforceException {
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        // Check the cache first
        if (INSTRUMENT_CACHE.containsKey(sfSerialNumber)) {
            return INSTRUMENT_CACHE.get(sfSerialNumber).getId();
        }

        // Avoid sending queries we know will fail
        if (MISSING_INSTRUMENTS.contains(sfSerialNumber)) {
            throw new SalesforceException("No such instrument");
        }

        try {
            QueryResult queryResults =
                    getConnection()
                            .query("SELECT Id FROM Instrument2__c WHERE Name = '" + sfSerialNumber + "'");
            if (queryResults.getSize() == 0) {
                MISSING_INSTRUMENTS.add(sfSerialNumber);
                throw new SalesforceException("No such instrument");
            }
            Instrument2__c instrument = (Instrument2__c) queryResults.getRecords()[0];

            return instrument.getId();
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Serial numbers of the instruments linked to the work order with the given name.
     */
    public static ArrayList<String> getInstrumentSerialsFromWorkOrder(String workOrderName)
            throws SalesforceException {
        // Returns the names of all instruments linked to the work order through junction records.
        // An unknown work order name gives an empty list rather than an exception, unlike
        // getWorkOrder.
        ArrayList<String> serials = new ArrayList<>();
        try {
            QueryResult queryResults =
                    getConnection()
                            .query("SELECT Instrument__r.Name FROM WorkOrder_Instrument_Junction__c"
                                    + " WHERE WorkOrder__r.Name = '" + escapeSoql(workOrderName) + "'");
            for (SObject record : queryResults.getRecords()) {
                serials.add(((WorkOrder_Instrument_Junction__c) record).getInstrument__r().getName());
            }
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        return serials;
    }

    /**
     * Shares one loader with getRuskinUsageRecordTypeIds, so the first call to either fills both
     * maps.
     */
    public static Map<String, String> getInstrumentUsageRecordTypeIds() {
        if (instrumentUsageRecordTypeIds.isEmpty()) {
            populateUsageRecordTypeIds();
        }
        return Collections.unmodifiableMap(instrumentUsageRecordTypeIds);
    }

    /**
     * Same lazy load and clone; the labels come from the instrument's Memory_size__c picklist.
     */
    public static String[] getMemorySizeListOptions() {
        if (memorySizeOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return memorySizeOptions.clone();
    }

    /**
     * Builds a calibration object from each sensor record of the two model names in the query. A
     * record that fails conversion, with any Throwable, is logged and skipped, so the list can be
     * shorter than the query result. When no rows match, it logs an error and returns an empty
     * list.
     */
    public static List<ParosCalibration> getParosCalibrationList() throws SalesforceException {
        Sensor__c paros = null;
        ArrayList<ParosCalibration> bprList = new ArrayList<>();

        try {
            QueryResult queryResults =
                    getConnection()
                            .query(
                                    "SELECT Id, Name, ManufacturerCalibrationDate__c, Pressure_rating__c, U0__c, Y1__c, Y2__c, Y3__c, C1__c, C2__c, C3__c, D1__c, D2__c, T1__c, T2__c, T3__c, T4__c, T5__c FROM Sensor__c"
                                            + " WHERE Model__c = 'Paroscientific Digiquartz' OR Model__c = 'Paroscientific Barometer'");
            if (queryResults.getSize() <= 0) {
                LOG.error("No Paros calibrations found in Salesforce");
                return bprList;
            }
            for (int i = 0; i < queryResults.getSize(); i++) {
                paros = (Sensor__c) queryResults.getRecords()[i];
                try {
                    bprList.add(ParosToParosCalibrationConversion.getParosCalibration(paros));
                } catch (Throwable e) {
                    LOG.error(e.getMessage());
                }
            }
        } catch (ConnectionException e) {
            throw new SalesforceException(
                    "Error obtaining connection to Salesforce (" + e.getMessage() + ")", e);
        }
        return bprList;
    }

    /**
     * Returns every KFactor__c record as a KFactor; rows whose conversion throws are logged and
     * left out.
     */
    public static List<KFactor> getKFactors() throws SalesforceException {
        List<KFactor> list = new ArrayList<>();

        try {
            QueryResult queryResults =
                    getConnection()
                            .query(QUERY_KFACTOR);
            for (SObject sObject : queryResults.getRecords()) {
                KFactor__c kFactor = (KFactor__c) sObject;
                try {
                    list.add(new KFactor(kFactor));
                } catch (Throwable e) {
                    LOG.error(e.getMessage());
                }
            }
        } catch (ConnectionException e) {
            throw new SalesforceException(
                    "Error obtaining connection to Salesforce (" + e.getMessage() + ")", e);
        }
        return list;
    }

    /**
     * Returns the Id of the first RecordType with that exact name, or an empty string, never null,
     * when there is none.
     */
    public static String getParosRecordTypeID() throws SalesforceException {
        try {
            QueryResult queryResults = getConnection().query("Select Id from RecordType where Name = 'Paroscientific'");
            if (queryResults.getSize() > 0) {
                return queryResults.getRecords()[0].getId();
            }
            LOG.error("No Paros recordTypes found in Salesforce");
            return "";
        } catch (ConnectionException e) {
            throw new SalesforceException(
                    "Error obtaining connection to Salesforce (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Same lazy load and clone; after a successful load, the first entry is DEFAULT_OPTION
     * followed by the Pressure_rating__c labels.
     */
    public static String[] getPressureRatingListOptions() {
        if (pressureRatingOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return pressureRatingOptions.clone();
    }

    /**
     * Same lazy load and clone; the labels come from the instrument's Product_type__c picklist.
     */
    public static String[] getProductTypeListOptions() {
        if (productTypeOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return productTypeOptions.clone();
    }

    /**
     * Shares one loader with getInstrumentUsageRecordTypeIds; both maps are filled by the same
     * query.
     */
    public static Map<String, String> getRuskinUsageRecordTypeIds() {
        if (ruskinUsageRecordTypeIds.isEmpty()) {
            populateUsageRecordTypeIds();
        }
        return Collections.unmodifiableMap(ruskinUsageRecordTypeIds);
    }

    /**
     * Builds one SensorSystem per instrument of the named sensor-system record type. Each holds
     * the newest calibration of every channel that has an active calibration id. Instruments whose
     * channels all lack one do not appear, and no rows gives an empty list.
     */
    public static LinkedList<SensorSystem> getSensorCalibrationList() throws SalesforceException {
        final QueryResult sensorChannels;
        try {
            sensorChannels =
                    getConnection()
                            .query(
                                    "SELECT Id, Name, Channel_index__c, Active_calibration_date__c,"
                                            + " Active_calibration__c, Active_calibration_ID__c, Instrument__r.Id,"
                                            + " Instrument__r.Name, Instrument__r.RecordType.Name, (SELECT Name, Id,"
                                            + " C0__c, C1__c, C2__c, C3__c, C4__c, C5__c, C6__c, C7__c,"
                                            + " Calibration_date__c, Operator__c, Approver__c, CalibrationEquation__c "
                                            + "FROM Calibrations__r ORDER BY Calibration_date__c DESC LIMIT 1)"
                                            + " FROM Channel__c WHERE Instrument__r.RecordType.Name = 'Sensor Systems - TString'");
        } catch (ConnectionException e) {
            throw new SalesforceException("Failed to retrieve sensor channels", e);
        }

        if (sensorChannels.getSize() == 0) {
            return new LinkedList<>();
        }

        HashMap<String, SensorSystem> sensorSystems = new HashMap<>();
        for (SObject record : sensorChannels.getRecords()) {
            Channel__c channel = (Channel__c) record;
            if (channel.getActive_Calibration_ID__c() == null) {
                // Channel doesn't have an active calibration
                continue;
            }
            Instrument2__c instrument = channel.getInstrument__r();
            SensorSystem system = sensorSystems.get(instrument.getId());
            // Keyed by the instrument Id, so channels of the same instrument share one
            // SensorSystem; the put below runs every time, which re-puts an existing system under
            // the same key.
            if (system == null) {
                system = new SensorSystem(instrument.getName(), SensorSystemEnum.TSTRING);
            }
            // Store the system for further updates
            sensorSystems.put(instrument.getId(), system);

            // The subquery is limited to one row ordered newest first, so each channel adds at
            // most its latest calibration. That row is not compared with the active calibration id
            // checked above.
            for (SObject calibrationRecord : channel.getCalibrations__r().getRecords()) {
                Calibration__c calibration = (Calibration__c) calibrationRecord;
                // Create and add a record to the system
                system.addSensorCalibration(
                        new SensorCalibration(
                                /*SystemType*/ SensorSystemEnum.TSTRING.toString(),
                                /*Name*/ instrument.getName(),
                                /*Field*/ channel.getName(),
                                /*Unit*/ channel.getChannel_index__c().intValue(),
                                /*Date*/ calibration.getCalibration_date__c().getTime().getTime(),
                                /*Coeffs*/ new Double[]{
                                        /*C0*/ valueOfOrDefault(calibration.getC0__c(), 0.0),
                                        /*C1*/ valueOfOrDefault(calibration.getC1__c(), 0.0),
                                        /*C2*/ valueOfOrDefault(calibration.getC2__c(), 0.0),
                                        /*C3*/ valueOfOrDefault(calibration.getC3__c(), 0.0),
                                        /*C4*/ valueOfOrDefault(calibration.getC4__c(), 0.0),
                                        /*C5*/ valueOfOrDefault(calibration.getC5__c(), 0.0),
                                        /*C6*/ valueOfOrDefault(calibration.getC6__c(), 0.0),
                                        /*C7*/ valueOfOrDefault(calibration.getC7__c(), 0.0),
                                },
                                calibration.getCalibrationEquation__c()));
            }
        }
        // The order follows HashMap iteration, which is not tied to instrument name or query
        // order.
        return new LinkedList<>(sensorSystems.values());
    }

    /**
     * Same lazy load and clone; the labels come from the sensor's Model__c picklist.
     */
    public static String[] getSensorModelListOptions() {
        if (sensorModelOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return sensorModelOptions.clone();
    }

    /**
     * Maps a sensor type to its channel picklist: temperature to thermistor types, pressure to
     * pressure ratings, conductivity to conductivity types. Null and other types get a copy of the
     * "NA" default list.
     */
    public static String[] getSensorOptions(L2SensorProperty.SensorType sensorType) {
        if (sensorType == null) {
            sensorType = L2SensorProperty.SensorType.OTHER;
        }
        switch (sensorType) {
            case TEMPERATURE:
                return getThermistorTypeListOptions();
            case PRESSURE:
                return getPressureRatingListOptions();
            case CONDUCTIVITY:
                return getConductivityTypeListOptions();
            default:
                return SalesforceManager.getDefaultOptions();
        }
    }

    public static List<SFServiceAction> getServiceActions(String serialNumber)
            throws SalesforceException {
        // The serial is normalised here, so a malformed serial fails before any service action
        // request.
        return SalesforceConnection.getServiceActions(
                generateCompatibleInstrumentSerialNumber(serialNumber));
    }

    /**
     * A null record yields an empty SFInstrument rather than an exception. Otherwise the template
     * configuration is attached, or left null when the record has no template.
     */
    public static SFInstrument getSFDescription(Instrument2__c instrumentRecord)
            throws SalesforceException {
        if (instrumentRecord == null) {
            return new SFInstrument();
        }
        SFInstrument instrument = new SFInstrument(instrumentRecord);
        try {
            instrument.setConfiguration(getConfigurationByInstrument(instrumentRecord));
            return instrument;
        } catch (ConnectionException e) {
            LOG.error("Error retrieving instrument: " + e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    public static SFInstrument getSFDescription(String serialNumber) throws SalesforceException {
        try {
            // Rejected serials return an empty SFInstrument without any query. A null serial
            // reaches isValidSerial and fails there with NullPointerException.
            if (!isValidSerial(serialNumber)) {
                return new SFInstrument();
            }
            String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
            return getSFDescription(getInstrumentRecord(sfSerialNumber));
        } catch (ConnectionException e) {
            LOG.error("Error retrieving instrument: " + e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Delegates to SalesforceConnection, which does the lookup by user name.
     */
    public static SFTechnician getTechnician(String technicianUserName) throws SalesforceException {
        return SalesforceConnection.getTechnician(technicianUserName);
    }

    /**
     * Delegates to SalesforceConnection for the full technician list.
     */
    public static List<SFTechnician> getTechnicians() throws SalesforceException {
        return SalesforceConnection.getTechnicians();
    }

    public static BomConfiguration getConfigurationByInstrument(Instrument2__c instrumentRecord)
            throws SalesforceException {
        // A record that was never saved has no Id and so has no configuration.
        String recordId = instrumentRecord.getId();
        if (recordId == null) {
            return null;
        }

        // The first call for an Id downloads the template and caches the bytes, or NO_TEMPLATE.
        // Later calls reuse the cached bytes until template.json is uploaded again or the caches
        // are flushed.
        byte[] template = CONFIGURATION_CACHE.get(recordId);
        if (template == null) {
            template = downloadTemplateFile(instrumentRecord);
            CONFIGURATION_CACHE.put(recordId, template);
        }
        if (template.length == 0) {
            return null;
        }
        try {
            // Parsing runs on every call; unparseable bytes stay cached, so each later call fails
            // the same way and returns null without downloading again.
            return BomConfigurationSelector.get(template);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    public static Attachment getTemplateAttachement(Instrument2__c instrumentRecord)
            throws SalesforceException {
        // Lists the record's attachments newest first, so the first one named template.json is the
        // most recently modified. Its body is fetched by a second query, because this list query
        // does not select Body.
        String request =
                String.format(
                        "SELECT id, ParentId, Name, LastModifiedDate FROM Attachment where ParentID = '%s'"
                                + " Order by LastModifiedDate desc",
                        instrumentRecord.getId());
        QueryResult queryResults;
        try {
            queryResults = getConnection().query(request);
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return null;
        }
        for (SObject record : queryResults.getRecords()) {
            Attachment attachment = (Attachment) record;
            if (TEMPLATE_FILE_NAME.equals(attachment.getName())) {
                byte[] body = getBodyOfAttachment(attachment.getId());
                attachment.setBody(body);
                return attachment;
            }
        }
        return null;
    }

    /**
     * The work order record with the given name, e.g. "WO-1234".
     *
     * @throws SalesforceException if there is no such work order
     */
    public static SFWorkOrder getWorkOrder(String workOrderName) throws SalesforceException {
        // Throws when no work order has exactly this name, unlike
        // getInstrumentSerialsFromWorkOrder, which returns an empty list. The name is escaped
        // before it goes into the quoted literal.
        try {
            QueryResult queryResults =
                    getConnection()
                            .query("SELECT Id, Name, CreatedDate, RecordType.Name, Account__r.Id, Account__r.Name,"
                                    + " Contact__r.Id, Contact__r.Name FROM WorkOrder__c WHERE Name = '"
                                    + escapeSoql(workOrderName) + "'");
            if (queryResults.getSize() == 0) {
                throw new SalesforceException("No such work order " + workOrderName);
            }
            return new SFWorkOrder((WorkOrder__c) queryResults.getRecords()[0]);
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Same lazy load and clone; after a successful load, DEFAULT_OPTION comes first, followed by
     * the Thermistor_type__c labels.
     */
    public static String[] getThermistorTypeListOptions() {
        if (thermistorTypeOptions == defaultOptions) {
            populateFactoryOptions();
        }

        return thermistorTypeOptions.clone();
    }

    /**
     * Rejected serials, see isValidSerial, report false without a query. A found instrument is not
     * cached, so repeated checks for an uncached serial query each time. A miss is recorded in
     * MISSING_INSTRUMENTS.
     */
    public static boolean instrumentExists(String serialNumber) throws SalesforceException {
        if (!isValidSerial(serialNumber)) {
            return false;
        }

        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        // Check the cache first
        if (INSTRUMENT_CACHE.containsKey(sfSerialNumber)) {
            return true;
        }

        // If we know it's missing - don't bother querying.
        if (MISSING_INSTRUMENTS.contains(sfSerialNumber)) {
            return false;
        }

        try {
            QueryResult result =
                    getConnection()
                            .query("SELECT Id FROM Instrument2__c WHERE Name = '" + sfSerialNumber + "'");
            if (result.getSize() > 0) {
                return true;
            }
        } catch (ConnectionException e) {
            LOG.fatal("Error checking existence of instrument " + serialNumber);
            throw new SalesforceException(e.getMessage());
        }
        MISSING_INSTRUMENTS.add(sfSerialNumber);
        return false;
    }

    /**
     * Checks the raw string before any normalising. For example "912345" is rejected, "990001" is
     * accepted as a listed development serial, and "91234" and "0912345" are accepted because they
     * are not six characters. A null serial throws NullPointerException at the length check.
     */
    public static boolean isValidSerial(String serialNumber) {
        // Six-digit serials starting with 9 are invalid, except the listed development numbers
        if (!VALID_DEV_SERIAL_NUMBERS.contains(serialNumber)) {
            if (serialNumber.length() == 6 && serialNumber.startsWith("9")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes only the part number: the stub has just Id and Part_number_c__c set, and the SOAP
     * update leaves null fields untouched. It has no developer-mode check.
     */
    public static void updateSensorPN(SFSensor sensor) throws ConnectionException {
        Sensor__c updatedSensor = new Sensor__c();
        updatedSensor.setId(sensor.getId());
        updatedSensor.setPart_number_c__c(sensor.getPartNumber());

        // Try to update the record on Salesforce.
        for (SaveResult result :
                getConnection().update(new Sensor__c[]{updatedSensor})) {
            handleResult(result, "Could not update sensor record");
        }
    }

    /**
     * Keeps picklist labels, not API values, in their described order.
     */
    private static String[] picklistLabels(PicklistEntry[] picklistEntries) {
        String[] picklistLabels = new String[picklistEntries.length];
        for (int i = 0; i < picklistEntries.length; i++) {
            picklistLabels[i] = picklistEntries[i].getLabel();
        }
        return picklistLabels;
    }

    /**
     * Fills the Corporate_owner__r relationship with an Account holding only its Name, when the
     * instrument has a corporate owner Id. The same instance is changed and returned; an unknown
     * Id leaves the relationship unset.
     */
    private static Instrument2__c populateAccount(Instrument2__c instrument)
            throws SalesforceException {
        if (instrument.getCorporate_owner__c() == null) {
            return instrument;
        }

        // Account exists, lets grab it.
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(
                                    "SELECT Name FROM Account where ID = '" + instrument.getCorporate_owner__c() + "'");
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return instrument; // Could not find the account
        }
        for (SObject record : queryResults.getRecords()) {
            Account account = (Account) record;
            instrument.setCorporate_owner__r(account);
        }
        return instrument;
    }


    /**
     * Fetches the calibrations of all the instrument's channels in one query and stores each
     * channel's list, newest first, on that channel's Calibrations__r. Channels with no
     * calibrations keep the value they already had.
     */
    private static Instrument2__c populateCalibrations(Instrument2__c instrument)
            throws SalesforceException {
        if (instrument.getChannels__r() == null || instrument.getChannels__r().getSize() == 0) {
            return instrument; // No channels, no calibrations.
        }

        LinkedList<Channel__c> channels = new LinkedList<>();
        HashMap<String, LinkedList<Calibration__c>> channelCalibrations = new HashMap<>();

        // Build the request as a conditional statement.
        StringBuilder idClause = new StringBuilder();

        // Add a query per channel.
        for (SObject record : instrument.getChannels__r().getRecords()) {
            if (idClause.length() != 0) {
                idClause.append(" OR ");
            }
            // Builds the clause from the channel ids. For example, channels a1 and a2 give
            // "Channel__c = 'a1' OR Channel__c = 'a2'".
            idClause.append(String.format("Channel__c = '%s'", record.getId()));
            channels.add((Channel__c) record);
        }

        // Retrieve a list of calibrations for each channel.
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(
                                    String.format("%s WHERE %s ORDER BY Calibration_date__c DESC", QUERY_CALIBRATION,
                                            idClause.toString()));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return instrument; // Could not find calibrations
        }

        // Add individual calibrations to respective channels.
        for (SObject record : queryResults.getRecords()) {
            Calibration__c calibration = (Calibration__c) record;
            // Updated list of calibrations for this channel
            LinkedList<Calibration__c> calibrations =
                    channelCalibrations.getOrDefault(calibration.getChannel__c(), new LinkedList<>());
            // Rows arrive newest first, and appending keeps that order within each channel's list.
            calibrations.add(calibration);
            channelCalibrations.put(calibration.getChannel__c(), calibrations);
        }

        // Set channels on instrument - in case they changed within this method.
        for (Channel__c channel : channels) {
            LinkedList<Calibration__c> calibrations = channelCalibrations.get(channel.getId());

            if (calibrations == null) {
                continue;
            }

            // Build the result
            QueryResult calibrationResult = new QueryResult();
            // The stored QueryResult is marked done, so readers do not try to fetch more rows for
            // it.
            calibrationResult.setRecords(calibrations.toArray(new SObject[calibrations.size()]));
            calibrationResult.setDone(true);

            // Set the calibration on the channel.
            channel.setCalibrations__r(calibrationResult);
        }

        return instrument;
    }

    /**
     * Loads every foil batch Name and Id into channelFoilBatchIds, adding to what is already
     * there. A connection failure is logged and leaves the map as it was, so
     * getChannelFoilBatchIds tries again on its next call.
     */
    public static void populateChannelFoilBatchIds() {
        LOG.info("Querying usage record type IDs");
        QueryResult recordTypes;
        try {
            recordTypes = getConnection().query("SELECT Id, Name FROM FoilBatch__c");
        } catch (ConnectionException e) {
            LOG.fatal("Failed to retrieve usage record type IDs");
            return;
        }
        for (SObject record : recordTypes.getRecords()) {
            FoilBatch__c type = (FoilBatch__c) record;
            channelFoilBatchIds.put(type.getName(), type.getId());
        }
    }

    /**
     * Fills the Corporate_owner_contact__r relationship with a Contact holding only its Name, in
     * the same way populateAccount fills the account.
     */
    private static Instrument2__c populateContact(Instrument2__c instrument)
            throws SalesforceException {
        if (instrument.getCorporate_owner_contact__c() == null) {
            return instrument;
        }

        // Contact exists, lets grab it.
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(
                                    "SELECT Name FROM Contact where ID = '" + instrument.getCorporate_owner_contact__c() + "'");
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return instrument; // Could not find the contact
        }
        for (SObject record : queryResults.getRecords()) {
            Contact contact = (Contact) record;
            instrument.setCorporate_owner_contact__r(contact);
        }
        return instrument;
    }

    /**
     * Loads the picklist labels and record types used by the option getters in one
     * describeSObjects call. It then loads the instrument record types. On a connection failure it
     * returns with every field unchanged, so the getters, still seeing the marker array, try again
     * next time.
     */
    public static void populateFactoryOptions() {
        LOG.info("Querying factory options");
        DescribeSObjectResult instrumentDescription = null;
        DescribeSObjectResult channelDescription = null;
        DescribeSObjectResult sensorDescription = null;

        try {
            for (DescribeSObjectResult describe :
                    getConnection()
                            .describeSObjects(
                                    new String[]{
                                            "Instrument2__c", "Channel__c", "Calibration__c", "Sensor__c"
                                    })) {
                if (describe.getName().equals("Instrument2__c")) {
                    instrumentDescription = describe;
                } else if (describe.getName().equals("Channel__c")) {
                    channelDescription = describe;
                } else if (describe.getName().equals("Sensor__c")) {
                    sensorDescription = describe;
                }
            }
        } catch (ConnectionException e) {
            LOG.fatal("Failed to retrieve options");
            return;
        }

        // Populate the instrument options
        for (Field field : instrumentDescription.getFields()) {
            // Each option field is replaced with a new array rather than changed in place, which
            // both ends the getters' reference check against defaultOptions and leaves earlier
            // clones untouched.
            if (field.getName().equals("Body_type__c")) {
                bodyTypeOptions = picklistLabels(field.getPicklistValues());
            } else if (field.getName().equals("Battery_endcap__c")) {
                batteryEndCapOptions = picklistLabels(field.getPicklistValues());
            } else if (field.getName().equals("Product_type__c")) {
                productTypeOptions = picklistLabels(field.getPicklistValues());
            } else if (field.getName().equals("Battery_carriages__c")) {
                batteryCarriageOptions = picklistLabels(field.getPicklistValues());
            } else if (field.getName().equals("Form_factor__c")) {
                formFactorOptions = picklistLabels(field.getPicklistValues());
            } else if (field.getName().equals("Memory_size__c")) {
                memorySizeOptions = picklistLabels(field.getPicklistValues());
            }
        }

        // Populate channel fields.
        for (Field field : channelDescription.getFields()) {
            // The three channel picklists get DEFAULT_OPTION in front. For example, labels A and B
            // become "- none -", A, B.
            if (field.getName().equals("Pressure_rating__c")) {
                String[] options = picklistLabels(field.getPicklistValues());
                // Add the default option to the list
                String[] optionsWithNone = new String[options.length + 1];
                optionsWithNone[0] = DEFAULT_OPTION;
                System.arraycopy(options, 0, optionsWithNone, 1, options.length);
                pressureRatingOptions = optionsWithNone;
            } else if (field.getName().equals("Thermistor_type__c")) {
                String[] options = picklistLabels(field.getPicklistValues());
                // Add the default option to the list
                String[] optionsWithNone = new String[options.length + 1];
                optionsWithNone[0] = DEFAULT_OPTION;
                System.arraycopy(options, 0, optionsWithNone, 1, options.length);
                thermistorTypeOptions = optionsWithNone;
            } else if (field.getName().equals("Conductivity_type__c")) {
                String[] options = picklistLabels(field.getPicklistValues());
                // Add the default option to the list
                String[] optionsWithNone = new String[options.length + 1];
                optionsWithNone[0] = DEFAULT_OPTION;
                System.arraycopy(options, 0, optionsWithNone, 1, options.length);
                conductivityTypeOptions = optionsWithNone;
            }
        }

        // Populate channel Ids
        for (RecordTypeInfo info : channelDescription.getRecordTypeInfos()) {
            // Keys are the record type names lowercased, so getChannelRecordTypeId matches them
            // whatever letter case the caller uses.
            String recordTypeName = info.getName();
            String recordTypeId = info.getRecordTypeId();

            channelRecordTypeIdMap.put(recordTypeName.toLowerCase(), recordTypeId);
        }

        // Populate sensor fields.
        for (Field field : sensorDescription.getFields()) {
            // Sensor models are stored without DEFAULT_OPTION, unlike the channel picklists.
            if (field.getName().equals("Model__c")) {
                String[] options = picklistLabels(field.getPicklistValues());
                sensorModelOptions = options;
            }
        }

        // An empty map is only logged; getChannelRecordTypeId will run this whole describe again
        // on its next call.
        if (channelRecordTypeIdMap.isEmpty()) {
            LOG.fatal("Failed to retrieve channel types");
        }

        // Populate lazy instances of well known records
        populateInstrument2RecordTypeIds();
    }

    /**
     * Maps each Instrument2__c record type DeveloperName to its Id, adding to what is already in
     * the map. A connection failure is logged and leaves the map unchanged.
     */
    public static void populateInstrument2RecordTypeIds() {
        LOG.info("Querying usage record type IDs");
        QueryResult recordTypes;
        try {
            recordTypes =
                    getConnection()
                            .query(
                                    "SELECT Id, DeveloperName, SobjectType FROM RecordType WHERE SobjectType = 'Instrument2__c' ");
        } catch (ConnectionException e) {
            LOG.fatal("Failed to retrieve usage record type IDs");
            return;
        }
        for (SObject record : recordTypes.getRecords()) {
            RecordType type = (RecordType) record;
            instrument2RecordTypeIds.put(type.getDeveloperName(), type.getId());
        }
    }

    /**
     * One query covers both usage object types, and each row is sorted into its map by
     * SobjectType, so a single load fills both maps.
     */
    public static void populateUsageRecordTypeIds() {
        LOG.info("Querying usage record type IDs");
        QueryResult recordTypes;
        try {
            recordTypes =
                    getConnection()
                            .query(
                                    "SELECT Id, DeveloperName, SobjectType FROM RecordType WHERE SobjectType = "
                                            + "'InstrumentUsage__c' OR SobjectType = 'RuskinUsage__c'");
        } catch (ConnectionException e) {
            LOG.fatal("Failed to retrieve usage record type IDs");
            return;
        }
        for (SObject record : recordTypes.getRecords()) {
            RecordType type = (RecordType) record;
            if (type.getSobjectType().equals("InstrumentUsage__c")) {
                instrumentUsageRecordTypeIds.put(type.getDeveloperName(), type.getId());
            } else if (type.getSobjectType().equals("RuskinUsage__c")) {
                ruskinUsageRecordTypeIds.put(type.getDeveloperName(), type.getId());
            }
        }
    }

    /**
     * Returns null for a developer name that has no Calibration__c record type.
     */
    public static String getCalibrationRecordTypeId(String developerName) {
        if (calibrationRecordTypeIds.isEmpty()) {
            populateCalibrationRecordTypeIds();
        }
        return calibrationRecordTypeIds.get(developerName);
    }

    /**
     * Maps each Calibration__c record type DeveloperName to its Id; a connection failure is logged
     * and leaves the map unchanged, so the next lookup tries again.
     */
    public static void populateCalibrationRecordTypeIds() {
        LOG.info("Querying calibration record type IDs");
        QueryResult recordTypes;
        try {
            recordTypes =
                    getConnection()
                            .query(
                                    "SELECT Id, DeveloperName, SobjectType FROM RecordType WHERE SobjectType = 'Calibration__c' ");
        } catch (ConnectionException e) {
            LOG.fatal("Failed to retrieve calibration record type IDs");
            return;
        }
        for (SObject record : recordTypes.getRecords()) {
            RecordType type = (RecordType) record;
            calibrationRecordTypeIds.put(type.getDeveloperName(), type.getId());
        }
    }

    /**
     * Deletes the record with this Id and returns true on success. It returns false in developer
     * mode or for a null Id.
     */
    public static boolean removeCalibrationCertificate(String attachmentId)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped removal of calibration certificate");
            return false;
        }
        if (attachmentId == null) {
            return false; // Calibration has not been created.
        }

        try {
            // Try to delete the attachment on Salesforce.
            for (DeleteResult result : getConnection().delete(new String[]{attachmentId})) {
                // The first error message is thrown when the delete reports any errors; a failed
                // delete with no errors throws a generic message.
                if (!result.isSuccess()) {
                    com.sforce.soap.enterprise.Error[] errors = result.getErrors();
                    if (errors.length != 0) {
                        com.sforce.soap.enterprise.Error error = errors[0];
                        throw new SalesforceException(error.getMessage());
                    }
                    throw new SalesforceException("Could not update calibration record");
                }
            }
            return true;
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Evicts the instrument, and its cached template through the evicted record's Id. If the
     * instrument was not cached, its template entry stays. MISSING_INSTRUMENTS is not touched.
     */
    public static void removeInstrumentFromCache(String serialNumber) throws SalesforceException {
        String sfSerialNumnber = generateCompatibleInstrumentSerialNumber(serialNumber);
        Instrument2__c cached = INSTRUMENT_CACHE.remove(sfSerialNumnber);
        if (cached != null && cached.getId() != null) {
            CONFIGURATION_CACHE.remove(cached.getId());
        }
    }

    /**
     * Returns the calibration with this Id, or null when none matches; no certificate is loaded
     * here, unlike the per-channel retrievals.
     */
    public static SFCalibration retrieveCalibration(String id) throws SalesforceException {
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(String.format("%s WHERE Id = '%s' limit 1", QUERY_CALIBRATION, id));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return null;
        }

        return new SFCalibration((Calibration__c) queryResults.getRecords()[0]);
    }

    /**
     * Delegates to SalesforceConnection with the calibration id as parent.
     */
    public static Attachment retrieveCalibrationAttachment(String parentID)
            throws SalesforceException {
        return SalesforceConnection.retrieveAttachment(parentID);
    }

    /** Retrieve calibrations of this facility that are awaiting approval. */
    public static ArrayList<SFCalibration> retrieveCalibrationsForApproval(String serialNumber)
            throws SalesforceException {
        // Selects calibrations at this facility that have an operator but no approver and are not
        // rejected, oldest first. A serial narrows the selection to that instrument; without one,
        // hidden channels count only from the hidden channel cutoff preference, taken at midnight
        // in the system time zone.
        ArrayList<SFCalibration> calibrations = new ArrayList<>();
        String selectionCondition = calibrationsForApprovalCondition(
                serialNumber, RBRPreferences.getHiddenChannelApprovalCutoff(), ZoneId.systemDefault());
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s WHERE Approver__c = null and Operator__c != null and %s and Stage__c != 'Rejected' and Facility__c = '%s' "
                                                    + "ORDER BY Calibration_date__c ASC",
                                            QUERY_CALIBRATION, selectionCondition, RuntimeOptions.getFacilityId()));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            // No calibrations in need of approval
            return calibrations;
        }
        // Calibration exists, populate and send.
        for (SObject record : queryResults.getRecords()) {
            Calibration__c calibration_c = (Calibration__c) record;
            SFCalibration sfCalibration = new SFCalibration(calibration_c);
            calibrations.add(sfCalibration);
        }
        return calibrations;
    }

    /**
     * Builds the {@link #retrieveCalibrationsForApproval(String)} selection condition. A specific
     * instrument serial narrows on the instrument, while a blank serial selects by the hidden channel
     * condition.
     *
     * @throws SalesforceException when a supplied serial is not of the correct format
     */
    static String calibrationsForApprovalCondition(String serialNumber,
            LocalDate hiddenChannelCutoff, ZoneId zone) throws SalesforceException {
        // A serial is trimmed before normalising, so " 012345 " selects instrument 12345. With a
        // serial given, the hidden channel cutoff is not applied at all.
        if (serialNumber != null && !serialNumber.isBlank()) {
            String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber.trim());
            return String.format("Channel__r.Instrument__r.Name = '%s'", sfSerialNumber);
        }
        return hiddenChannelApprovalCondition(hiddenChannelCutoff, zone);
    }

    /**
     * Selects calibrations of visible channels, and calibrations of hidden channels only from the
     * start of the cutoff date on.
     */
    static String hiddenChannelApprovalCondition(LocalDate hiddenChannelCutoff, ZoneId zone) {
        // Uses the start of the cutoff date in the given zone, written with its UTC offset, which
        // SOQL accepts as an unquoted datetime literal. The parentheses keep the OR from escaping
        // the AND conditions the caller adds around it.
        String cutoff = hiddenChannelCutoff.atStartOfDay(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        return String.format("(Channel__r.Hidden__c = false or Calibration_date__c >= %s)", cutoff);
    }

    /**
     * Retrieve the latest non-rejected calibration of each channel of the instrument.
     */
    public static List<SFCalibration> retrieveCalibrationsForInstrument(String serialNumber)
            throws SalesforceException {
        // Keeps the newest non-rejected calibration of each channel. filterOnePerChannel relies on
        // the query sorting by channel index first, and it loads each kept calibration's
        // certificate with one more request per channel.
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        ArrayList<SFCalibration> calibrations = new ArrayList<>();
        try {
            QueryResult queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s WHERE Stage__c != 'Rejected'\n"
                                                    + "    AND Channel__r.Instrument__r.Name = '%s'\n"
                                                    + "    ORDER BY Channel__r.Channel_Index__c ASC, Calibration_date__c DESC\n",
                                            QUERY_CALIBRATION, sfSerialNumber));
            // Salesforce should return the results ordered by newest first
            calibrations.addAll(filterOnePerChannel(queryResults));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        return calibrations;
    }

    /** Retrieve completed and approved calibrations. */
    public static List<SFCalibration> retrieveApprovedCalibrations(String serialNumber)
            throws SalesforceException {
        // Keeps, per channel, the approved calibration most recently stored in the logger. The
        // query excludes hidden channels, six channel names listed in it, and calibrations without
        // a logger storage date.
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);

        ArrayList<SFCalibration> calibrations = new ArrayList<>();

        // Salesforce should return the results ordered by newest first.
        QueryResult queryResults;
        try {
            queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s"
                                                    + " WHERE Approver__c != null and Operator__c != null and Stage__c ="
                                                    + " 'Approved' and Channel__r.Instrument__r.Name = '%s' and"
                                                    + " Channel__r.Name != 'temp05' and"
                                                    + " Channel__r.Name != 'temp10' and"
                                                    + " Channel__r.Name != 'temp11' and"
                                                    + " Channel__r.Name != 'temp60' and"
                                                    + " Channel__r.Name != 'temp22' and"
                                                    + " Channel__r.Name != 'temp54' and Channel__r.Hidden__c ="
                                                    + " false and Date_stored_in_logger__c != null"
                                                    + " ORDER BY Channel__r.Channel_Index__c ASC, Date_stored_in_logger__c DESC",
                                            QUERY_CALIBRATION, sfSerialNumber));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }

        calibrations.addAll(filterOnePerChannel(queryResults));

        return calibrations;
    }

    /** Retrieve the approved calibrations of the instrument that have a certificate to print. */
    public static ArrayList<SFCalibration> retrieveCalibrationsForPrinting(String serialNumber)
            throws SalesforceException {
        // Keeps only approved calibrations whose certificate was found and has a body.
        ArrayList<SFCalibration> calibrations = new ArrayList<>();
        for (SFCalibration calibration : retrieveApprovedCalibrations(serialNumber)) {
            if (calibration.getCertificateBody() != null) {
                calibrations.add(calibration);
            }
        }
        return calibrations;
    }

    /**
     * Finds the serial numbers of sensors attached to the instrument, minus those marked junked.
     *
     * @param serialNumber the instrument serial number
     * @return a non-null list of the attached sensors' serial numbers
     * @throws SalesforceException if the instrument record cannot be retrieved from Salesforce
     */
    public static List<String> retrieveAttachedSensorSerials(String serialNumber)
            throws SalesforceException {
        // Goes through getInstrumentRecord, so a cached record's sensor list may be used.
        return getAttachedSensorSerials(getInstrumentRecord(serialNumber));
    }

    /**
     * Retrieve completed and approved calibrations.
     * Salesforce should return the results ordered by newest first.
     */
    public static List<SFCalibration> retrieveLatestInstrumentCalibrationsRecordsForUser(
            String serialNumber) throws SalesforceException {
        // Combines the instrument's approved calibrations with those of each attached, non-junked
        // sensor. A sensor's Name is used as the serial for its own calibration lookup.
        List<SFCalibration> calibrations = new ArrayList<>();
        calibrations.addAll(SalesforceManager.retrieveApprovedCalibrations(serialNumber));
        Instrument2__c instrumentRecord = getInstrumentRecord(serialNumber);
        if (Objects.nonNull(instrumentRecord.getSensors__r())) {
            for (SObject record : instrumentRecord.getSensors__r().getRecords()) {
                if (((Sensor__c) record).getJunked__c()) {
                    // Ignore junked sensors
                    continue;
                }
                try {
                    // A sensor whose name is not a plain integer fails normalising inside
                    // retrieveApprovedCalibrations; that exception is ignored here, so such a
                    // sensor adds nothing.
                    calibrations.addAll(
                            SalesforceManager.retrieveApprovedCalibrations(
                                    ((Sensor__c) record).getName()));
                } catch (SalesforceException ignored) {
                    // Sensors whose calibrations cannot be retrieved are skipped
                }
            }
        }
        return calibrations;
    }

    /**
     * Keeps the first row of each run of equal channel index. This only yields one row per channel
     * when the query orders by channel index. For example, rows with indices 1, 1, 2, 2, 2, 3 keep
     * the first, third and sixth rows, which are the newest of each channel when the query's
     * second sort key is descending.
     */
    private static List<SFCalibration> filterOnePerChannel(final QueryResult queryResults) throws SalesforceException {
        final List<SFCalibration> calibrations = new ArrayList<>();
        Double lastChannelIndex = null;
        for (SObject record : queryResults.getRecords()) {
            Calibration__c calibration_c = (Calibration__c) record;
            if (lastChannelIndex == null
                    || !lastChannelIndex.equals(calibration_c.getChannel__r().getChannel_index__c())) {
                // This is the next channel we have seen.
                lastChannelIndex = calibration_c.getChannel__r().getChannel_index__c();
                SFCalibration sfCalibration = new SFCalibration(calibration_c);
                populateCertificate(sfCalibration);
                calibrations.add(sfCalibration);
            }
        }
        return calibrations;
    }

    /**
     * Looks up the attachment whose parent is the calibration; when there is none, the calibration
     * keeps whatever certificate it had.
     */
    public static void populateCertificate(SFCalibration calibration) throws SalesforceException {
        SFAttachment sfAttachment =
                SalesforceConnection.getAttachmentFromParent(calibration.getCalID());
        if (sfAttachment != null) {
            calibration.setCertificate(sfAttachment);
        }
    }

    /**
     * Finds the document linked to the parent whose title is the file name without extension and
     * whose extension matches, using the same split as createStubContentVersion. It returns null
     * when none matches, and the first match otherwise.
     */
    private static String retrieveContentDocumentId(String parentID, String fileName)
            throws SalesforceException {
        QueryResult queryResults;
        try {
            String extension = FileUtilities.getFileExtension(fileName);
            String nameWithoutExtension = FileUtilities.stripExtension(fileName);
            String request =
                    String.format(
                            "SELECT ContentDocumentId, LinkedEntityId, ContentDocument.title from"
                                    + " ContentDocumentLink where LinkedEntityId = '%s' and"
                                    + " ContentDocument.title = '%s' and ContentDocument.fileExtension ="
                                    + " '%s'",
                            parentID, escapeSoql(nameWithoutExtension), escapeSoql(extension));
            queryResults = getConnection().query(request);
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return null;
        }
        ContentDocumentLink link = (ContentDocumentLink) queryResults.getRecords()[0];
        return link.getContentDocumentId();
    }

    /**
     * Returns the first PCBA with this exact name, or null.
     */
    public static SFPCBA retrievePCBA(String serialNumber) throws SalesforceException {
        SFPCBA pcba = null;
        QueryResult queryResults;

        try {
            queryResults =
                    getConnection()
                            .query(
                                    "SELECT id,Part_number__c, Name, Revision__c, BaseAddress__c FROM PCBA__c"
                                            + " where Name = '"
                                            + escapeSoql(serialNumber)
                                            + "'");
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
        if (queryResults.getSize() == 0) {
            return null;
        }
        for (SObject record : queryResults.getRecords()) {
            pcba = new SFPCBA((PCBA__c) record);
            break;
        }
        return pcba;
    }

    /**
     * Wraps the sensor record in an SFSensor, or returns null when retrieveSensor__c finds none.
     */
    public static SFSensor retrieveSensor(String serialNumber, String sensorModel)
            throws SalesforceException {
        Sensor__c sensor = retrieveSensor__c(serialNumber, sensorModel);
        if (sensor == null) {
            return null;
        }
        return new SFSensor(sensor);
    }

    /**
     * Tries an exact name and model match first; only when that finds nothing does it accept a
     * model that starts with the given model text. The first row of whichever query succeeded is
     * returned, or null.
     */
    public static Sensor__c retrieveSensor__c(String serialNumber, String sensorModel)
            throws SalesforceException {
        QueryResult queryResults;

        try {
            // Try and find the sensor by serial and model
            queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s where Name = '%s' and Model__c = '%s'",
                                            QUERY_SENSOR, escapeSoql(serialNumber), escapeSoql(sensorModel)));
            // The %% in the format string produces a single %, so model X becomes the pattern 'X%'
            // in the second query.
            if (queryResults.getSize() == 0) {
                // If we could not find one try our best by just matching by serial and the general model.
                queryResults =
                        getConnection()
                                .query(
                                        String.format(
                                                "%s where Name = '%s' and Model__c like '%s%%'",
                                                QUERY_SENSOR, escapeSoql(serialNumber), escapeSoql(sensorModel)));
            }
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }

        if (queryResults.getSize() == 0) {
            return null;
        }

        return (Sensor__c) queryResults.getRecords()[0];
    }

    /**
     * Returns every sensor with this name, whatever its model, as SFSensor objects; an empty list
     * when none.
     */
    public static List<SFSensor> retrieveSensors(String serialNumber) throws SalesforceException {
        QueryResult queryResults;

        try {
            // Try and find the sensors by serial
            queryResults =
                    getConnection()
                            .query(
                                    String.format("%s where Name = '%s'", QUERY_SENSOR, escapeSoql(serialNumber)));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }

        if (queryResults.getSize() == 0) {
            return new ArrayList<>();
        }

        List<SFSensor> sensors = new ArrayList<>();
        for (SObject record : queryResults.getRecords()) {
            sensors.add(new SFSensor((Sensor__c) record));
        }
        return sensors;
    }

    /**
     * The two model patterns are passed as format arguments, so their trailing % reaches SOQL as a
     * wildcard instead of being read as a format specifier.
     */
    private static List<SFSensor> retrievePa10Sensors() throws SalesforceException {
        QueryResult queryResults;

        try {
            queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s where (Model__c LIKE '%s' OR Model__c LIKE '%s')",
                                            QUERY_SENSOR, "Keller PA-10%", "Keller PAA-10%"));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }

        if (queryResults.getSize() == 0) {
            return new ArrayList<>();
        }

        return Arrays.stream(queryResults.getRecords())
                .map(record -> new SFSensor((Sensor__c) record))
                .collect(Collectors.toList());
    }

    /**
     * Retrieve PA-10 sensors by their serial numbers, newest first.
     */
    public static List<SFSensor> retrievePa10SensorsBySerialNumber(List<String> serialNumbers)
            throws SalesforceException {
        // A null or empty list returns early, since an IN () clause with no values is not valid
        // SOQL.
        if (serialNumbers == null || serialNumbers.isEmpty()) {
            return Collections.emptyList();
        }

        // Escape single quotes by doubling them and wrap in single quotes for each serial
        String inClause = serialNumbers.stream()
                .map(s -> "'" + s.replace("'", "''") + "'")
                .collect(Collectors.joining(","));

        QueryResult queryResults;
        try {
            // Only sensors of the two PA-10 model patterns whose name is in the list are returned,
            // newest first. For example, serials A1 and B'2 give IN ('A1','B''2'); a serial shared
            // by several sensors returns each of them.
            queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "%s where (Model__c LIKE '%s' OR Model__c LIKE '%s') AND Name IN (%s) ORDER BY CreatedDate DESC",
                                            QUERY_SENSOR, "Keller PA-10%", "Keller PAA-10%", inClause));
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }

        if (queryResults.getSize() == 0) {
            return Collections.emptyList();
        }

        return Arrays.stream(queryResults.getRecords())
                .map(record -> new SFSensor((Sensor__c) record))
                .collect(Collectors.toList());
    }

    /**
     * Retrieve list of all PA-10 sensors in salesforce that have a Keller JSON and an XML file but no
     * PDF calibration certificate uploaded to them.
     */
    public static List<SFSensor> retrievePa10SensorsWithoutCalibrationCertificate() throws SalesforceException {
        // Checks each PA-10 sensor's files with one request per sensor. A sensor qualifies when it
        // has no pdf, has an xml file, and has a json file carrying the title given in the code.
        // Fewer than two files rules a sensor out before any matching.
        return retrievePa10Sensors().stream()
                .filter(sensor -> {
                    List<ContentVersion> files = SalesforceConnection.getDocumentContentVersionsForRecord(sensor.getId());
                    if (files.size() < 2) {
                        return false;
                    }
                    ContentVersion jsonDocument = findFileByExtensionAndTitle(files, "json", "Keller JSON");
                    ContentVersion xmlDocument = findFileByExtension(files, "xml");
                    ContentVersion existingPdf = findFileByExtension(files, "pdf");
                    if (existingPdf == null && jsonDocument != null && xmlDocument != null) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * Delegates to SalesforceConnection; no exception is declared here.
     */
    public static List<ContentVersion> getDocumentBySensorId(String sensorId) {
        return SalesforceConnection.getDocumentContentVersionsForRecord(sensorId);
    }

    /** Update calibration in SF. */
    public static boolean updateCalibration(Calibration__c calibration) throws ConnectionException {
        // Sends the whole record as given. Null fields are left unchanged on Salesforce unless
        // they are listed in fieldsToNull. Returns false in developer mode or for null, and true
        // after a successful save.
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped update of calibration in instrument record");
            return false;
        }
        if (calibration == null) {
            return false; // Calibration has not been created.
        }

        Calibration__c[] storeCalibrations = new Calibration__c[]{calibration};

        // Try to update the calibration to Salesforce.
        for (SaveResult result : getConnection().update(storeCalibrations)) {
            handleResult(result, "Could not update calibration record");
        }

        return true;
    }

    /**
     * Synchronizes the channel records of an instrument with the channels of an instrument
     * configuration: existing records with a matching card address are updated, new card addresses
     * create new records, and card addresses present in Salesforce but no longer in the configuration
     * cause the respective channel record (and its calibration history) to be deleted.
     *
     * @param instrumentRecord The instrument record (with a populated ID).
     * @param channels         The channels of the current instrument configuration.
     * @throws ConnectionException When the Salesforce operation fails.
     */
    static void updateChannels(Instrument2__c instrumentRecord, List<Channel__c> channels)
            throws ConnectionException {

        // Maps are keyed by Card_address__c; if two existing records share an address, the later
        // row replaces the earlier one, and only the later record is updated or deleted.
        Map<String, Channel__c> existingChannelRecords = new HashMap<>();
        Set<String> totalChannelRecords = new HashSet<>();
        List<Channel__c> updatedChannelRecords = new LinkedList<>();
        List<Channel__c> newChannelRecords = new LinkedList<>();
        List<String> deletedChannelRecords = new LinkedList<>();

        // All channel records in Salesforce, keyed by card address.
        QueryResult query =
                getConnection()
                        .query("SELECT Id, Card_address__c FROM Channel__c WHERE Instrument__c = '"
                                + instrumentRecord.getId() + "'");

        for (SObject channel : query.getRecords()) {
            existingChannelRecords.put(((Channel__c) channel).getCard_address__c(),
                    ((Channel__c) channel));
        }

        // An empty configuration must not wipe all existing channel records and their calibration
        // history.
        if (channels.isEmpty()) {
            // An instrument with no channel records and no configured channels needs no change.
            if (existingChannelRecords.isEmpty()) {
                return;
            }
            // Thrown as ConnectionException, so updateInstrument(SFInstrument) catches it and
            // rethrows it as a SalesforceException with this message.
            throw new ConnectionException(String.format("Refusing to remove the %d channel record(s) of instrument %s: "
                            + "the configuration being written has no channels", existingChannelRecords.size(),
                    instrumentRecord.getName()));
        }

        // Classify the configuration channels - existing channel records are updated, the rest is
        // created anew.
        for (Channel__c channel : channels) {
            if (existingChannelRecords.containsKey(channel.getCard_address__c())) {
                // The configured channel objects are changed in place: matched ones get the
                // existing record Id, new ones the instrument Id, so the caller's list then refers
                // to the saved records.
                channel.setId(existingChannelRecords.get(channel.getCard_address__c()).getId());
                updatedChannelRecords.add(channel);
            } else {
                channel.setInstrument__c(instrumentRecord.getId());
                newChannelRecords.add(channel);
            }
            // Every configured address is recorded here, matched or new, so only addresses absent
            // from the configuration are deleted below.
            totalChannelRecords.add(channel.getCard_address__c());
        }

        // Channel records that no longer exist in the configuration get deleted.
        for (Map.Entry<String, Channel__c> entry : existingChannelRecords.entrySet()) {
            if (!totalChannelRecords.contains(entry.getKey())) {
                deletedChannelRecords.add(entry.getValue().getId());
                LOG.warn(String.format("Deleting channel record %s (%s) of instrument %s and its calibration history",
                        entry.getValue().getId(), entry.getKey(), instrumentRecord.getName()));
            }
        }
        // Deletion runs before the creates and updates.
        getConnection().delete(deletedChannelRecords.toArray(new String[0]));

        // Try to create the new channels on Salesforce.
        for (SaveResult result : getConnection().create(newChannelRecords.toArray(new Channel__c[0]))) {
            handleResult(result, "Could not create channel records");
        }

        // Try to update the existing channels on Salesforce.
        for (SaveResult result : getConnection().update(updatedChannelRecords.toArray(new Channel__c[0]))) {
            handleResult(result, "Could not update channel records");
        }
    }

    /** Update instrument record in SF. */
    public static void updateInstrument(Instrument2__c instrumentRecord) throws SalesforceException {
        // Writes the fields set on the record; null fields are left unchanged unless they are
        // listed in fieldsToNull. Developer mode returns first, and a null record does nothing.
        if (RuntimeOptions.isDeveloper()) {
            String instrumentId = instrumentRecord == null ? "null" : instrumentRecord.getId();
            LOG.info(
                    String.format("Developer enabled - skipped update of instrument record: %s",
                            instrumentId));
            return;
        }
        if (instrumentRecord == null) {
            return;
        }

        try {
            // Try to update the instrument record on Salesforce.
            for (SaveResult result :
                    getConnection()
                            .update(new Instrument2__c[]{instrumentRecord})) {
                handleResult(result, "Could not update instrument record");
            }
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }

        // Eviction keys on the record's Name, so a stub with only an Id writes to Salesforce but
        // leaves the cached copy in place.
        if (instrumentRecord.getName() != null) {
            INSTRUMENT_CACHE.remove(instrumentRecord.getName());
            MISSING_INSTRUMENTS.remove(instrumentRecord.getName());
        }
    }

    /**
     * Writes the full SFInstrument to its existing record, then syncs PCBAs, sensors and channels,
     * uploads the personality record and template, and evicts the cached copy. getInstrumentRecord
     * throws for an unknown serial before anything is written.
     */
    public static void updateInstrument(SFInstrument instrument) throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped update of instrument record: %s",
                            instrument.getSerialNumber()));
            return;
        }
        try {
            // Get the record stored on Salesforce so that I can tell if we have fields to not
            // overwrite.
            Instrument2__c instrumentRecord = getInstrumentRecord(instrument.getSerialNumber());
            // getInstrumentRecord throws rather than returning null for an unknown serial, so this
            // check only guards against a null record.
            if (instrumentRecord == null) {
                throw new SalesforceException("Instrument does not exist in Salesforce");
            }

            Instrument2__c updatedInstrumentRecord = instrument.toInstrumentRecord();
            // The update targets the existing record by its Id, whatever the Id on the
            // SFInstrument.
            updatedInstrumentRecord.setId(instrumentRecord.getId());

            // if manufacture date is not null: keep it
            if (instrumentRecord.getManufacture_date__c() != null) {
                // A manufacture date already stored on Salesforce is kept over the one in the
                // SFInstrument; a missing one is filled from the SFInstrument.
                updatedInstrumentRecord.setManufacture_date__c(instrumentRecord.getManufacture_date__c());
            }

            // Try to update the instrument record on Salesforce.
            updateInstrument(updatedInstrumentRecord);

            List<Channel__c> channels = instrument.getChannelRecords();

            // Update the PCBA, sensor and channel records to reference the parent instrument.
            updatePCBAs(instrument, instrumentRecord, channels);
            // Sensors are linked before updateChannels and after updatePCBAs, which has already
            // reduced each channel's PCBA__r to a name-only reference.
            updateSensors(instrumentRecord, channels);
            updateChannels(instrumentRecord, channels);

            // Refresh information
            INSTRUMENT_CACHE.remove(instrument.getSerialNumber());
            // The cache is evicted before the personality record and template uploads, so
            // attachDocumentToInstrument queries the instrument again.
            MISSING_INSTRUMENTS.remove(instrument.getSerialNumber());

            if (instrument.getCertificatePath() != null) {
                addPersonalityRecordToInstrument(
                        instrument.getSerialNumber(), instrument.getCertificatePath());
            }
            // The same record is written a second time after the personality record upload.
            updateInstrument(updatedInstrumentRecord);

            if (instrument.getConfiguration() != null) {
                // Uploading template.json also evicts this instrument's configuration cache
                // through attachDocument.
                attachTemplateJsonFile(instrument.getSerialNumber(), instrument.getConfiguration());
            }
        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Applies Wi-Fi feature updates and returns those that were saved. A feature value of "1"
     * enables Wi-Fi, and any other value disables it. A failed save is logged and left out of the
     * result. A null list returns an empty list rather than null.
     */
    public static List<InstrumentFeatureUpdate> updateInstrumentFeatures(List<InstrumentFeatureUpdate> updates) {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped update of instrument features");
            return Collections.emptyList();
        }

        if (Objects.isNull(updates)) {
            return Collections.emptyList();
        }

        List<InstrumentFeatureUpdate> updated = new ArrayList<>();
        for (InstrumentFeatureUpdate update : updates) {
            // Any feature other than WIFI throws and stops the loop, but updates already applied
            // earlier in the list stay applied.
            if (!update.getFeature().equals(InstrumentFeature.WIFI)) {
                throw new UnsupportedOperationException(String.format("%s is not a support feature at this time", update.getFeature()));
            }

            try {
                updateWifiFeature(update.getInstrumentSerialId(), update.getFeatureValue().equals("1"));
                updated.add(update);
            } catch (SalesforceException e) {
                LOG.error("Unable to update record: " + e.getMessage());
            }
        }
        return updated;
    }

    /**
     * Writes the firmware notification fields and the changed PCBA firmware of an existing
     * instrument, then evicts the cached copy. The PCBA comparison uses the PCBA list of the
     * record as fetched before this update.
     */
    public static void updateInstrumentFirmwareRecords(SFInstrument instrument) throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(
                    String.format(
                            "Developer enabled - skipped update of instrument firmware record: %s",
                            instrument.getSerialNumber()));
            return;
        }

        try {
            // Get the record from Salesforce so that we can detect any new record updates
            Instrument2__c instrumentRecord = getInstrumentRecord(instrument.getSerialNumber());
            if (instrumentRecord == null) {
                throw new SalesforceException("Instrument does not exist in Salesforce");
            }

            // The stub from toFirmwareUpdatedNotificationRecord is given the existing Id, so only
            // the fields it sets are written.
            Instrument2__c stubInstrumentRecord = instrument.toFirmwareUpdatedNotificationRecord();
            stubInstrumentRecord.setId(instrumentRecord.getId());

            // Try to update the instrument record on Salesforce.
            updateInstrument(stubInstrumentRecord);

            // Try to update the PCBA records on Salesforce.
            updatePCBAFirmwareRecords(instrument, instrumentRecord);

            // Refresh the instrument cache so that our SFInstrument object will be accurate
            INSTRUMENT_CACHE.remove(instrument.getSerialNumber());
            // The serial is removed from MISSING_INSTRUMENTS as well as the cache, so the next
            // lookup queries again.
            MISSING_INSTRUMENTS.remove(instrument.getSerialNumber());

        } catch (ConnectionException e) {
            LOG.error(e.getMessage());
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Brings the PCBA records named by the instrument's subassemblies and channels into line with
     * the configuration. It updates existing boards, creates new ones, unlinks boards that are no
     * longer claimed, and then rewrites each channel's PCBA__r to a name-only object. With no PCBA
     * names at all, it returns before any query.
     */
    private static void updatePCBAs(
            SFInstrument sfInstrument, Instrument2__c instrumentRecord, List<Channel__c> channels)
            throws ConnectionException {
        List<PCBA__c> updatePCBARecords = new LinkedList<>();
        List<PCBA__c> newPCBARecords = new LinkedList<>();
        List<String> newPCBAName = new LinkedList<>();
        Set<String> totalPCBARecords = new HashSet<>();
        Map<String, PCBA__c> existingPCBARecords = new HashMap<>();

        List<String> pcbaNames = new ArrayList<>();
        for (SFPCBA sfPcba : sfInstrument.getSubassemlies()) {
            // Names are collected without duplicates, blank and null names skipped, first from the
            // subassemblies and then from the channels.
            if (sfPcba.getSerialNumber() != null
                    && !sfPcba.getSerialNumber().isEmpty()
                    && !pcbaNames.contains(sfPcba.getSerialNumber())) {
                pcbaNames.add(sfPcba.getSerialNumber());
            }
        }
        for (final SFChannel channel : sfInstrument.getChannels()) {
            if (channel.getPCBA().getSerialNumber() != null
                    && !channel.getPCBA().getSerialNumber().isEmpty()
                    && !pcbaNames.contains(channel.getPCBA().getSerialNumber())) {
                pcbaNames.add(channel.getPCBA().getSerialNumber());
            }
        }
        if (pcbaNames.isEmpty()) {
            return;
        }

        StringBuilder whereClause = new StringBuilder("WHERE ");
        for (int i = 0; i < pcbaNames.size(); i++) {
            if (i != 0) {
                whereClause.append(" OR ");
            }
            // Builds a Name-based OR clause. For example, boards P1 and P2 give "WHERE Name = 'P1'
            // OR Name = 'P2'". The same clause is reused for the query that runs after the saves.
            whereClause.append(String.format("Name = '%s'", pcbaNames.get(i)));
        }
        final QueryResult query =
                getConnection()
                        .query(
                                "SELECT Id, Part_number__c, Name, Revision__c, BaseAddress__c FROM PCBA__c "
                                        + whereClause);
        for (SObject pcba : query.getRecords()) {
            existingPCBARecords.put(((PCBA__c) pcba).getName(), ((PCBA__c) pcba));
        }

        // Add any PCBA records stored on the channels.
        for (Channel__c channel : channels) {
            // Channels without a PCBA name are skipped, and a name already queued for creation is
            // not queued twice.
            if (channel.getPCBA__r() != null
                    && channel.getPCBA__r().getName() != null
                    && !channel.getPCBA__r().getName().isEmpty()
                    && !newPCBAName.contains(channel.getPCBA__r().getName())) {
                if (existingPCBARecords.containsKey(channel.getPCBA__r().getName())) {
                    // The fetched record takes the channel's part number, revision, junked flag
                    // and instrument link. Firmware is copied only when the channel knows it, so a
                    // missing local value leaves the stored one as it is.
                    PCBA__c existingPCBA = existingPCBARecords.get(channel.getPCBA__r().getName());
                    existingPCBA.setPart_number__c(channel.getPCBA__r().getPart_number__c());
                    existingPCBA.setRevision__c(channel.getPCBA__r().getRevision__c());
                    existingPCBA.setJunked__c(channel.getPCBA__r().getJunked__c());
                    existingPCBA.setInstrument2__c(instrumentRecord.getId());
                    if (channel.getPCBA__r().getFW_version__c() != null) {
                        existingPCBA.setFW_version__c(channel.getPCBA__r().getFW_version__c());
                    }
                    if (channel.getPCBA__r().getFW_type__c() != null) {
                        existingPCBA.setFW_type__c(
                                channel.getPCBA__r().getFW_type__c());
                    }
                    // Several channels can share one board, and this check keeps the same fetched
                    // record from being sent twice in one update call.
                    if (!updatePCBARecords.contains(existingPCBA)) {
                        updatePCBARecords.add(existingPCBA);
                    }
                } else {
                    channel.getPCBA__r().setInstrument2__c(instrumentRecord.getId());
                    newPCBARecords.add(channel.getPCBA__r());
                    // The name is recorded so that a later channel or a subassembly with the same
                    // board name does not queue a second create.
                    newPCBAName.add(channel.getPCBA__r().getName());
                }
                totalPCBARecords.add(channel.getPCBA__r().getName());
            }
        }

        // Add any subassembly PCBA records that need to be written to Salesforce.
        for (SFPCBA sfPCBA : sfInstrument.getSubassemlies()) {
            // Subassemblies go through the same update-or-create rules as the channel boards; a
            // board already handled through a channel is updated again here from the subassembly's
            // values.
            PCBA__c pcba = sfPCBA.toPCBARecord();
            if (pcba.getName() != null && !pcba.getName().isEmpty() && !newPCBAName.contains(pcba.getName())) {
                if (existingPCBARecords.containsKey(pcba.getName())) {
                    PCBA__c existingPCBA = existingPCBARecords.get(pcba.getName());
                    existingPCBA.setPart_number__c(pcba.getPart_number__c());
                    existingPCBA.setRevision__c(pcba.getRevision__c());
                    existingPCBA.setJunked__c(pcba.getJunked__c());
                    existingPCBA.setInstrument2__c(instrumentRecord.getId());
                    if (pcba.getFW_version__c() != null) {
                        existingPCBA.setFW_version__c(pcba.getFW_version__c());
                    }
                    if (pcba.getFW_type__c() != null) {
                        existingPCBA.setFW_type__c(pcba.getFW_type__c());
                    }
                    if (!updatePCBARecords.contains(existingPCBA)) {
                        updatePCBARecords.add(existingPCBA);
                    }
                } else {
                    pcba.setInstrument2__c(instrumentRecord.getId());
                    newPCBARecords.add(pcba);
                }
                totalPCBARecords.add(pcba.getName());
            }
        }

        // Check PCBA records that should no longer be associated to an instrument
        for (Map.Entry<String, PCBA__c> entry : existingPCBARecords.entrySet()) {
            // A board found by name but not claimed by any channel or subassembly has its
            // instrument link cleared. fieldsToNull is needed, because a null field alone is not
            // sent by an update.
            if (!totalPCBARecords.contains(entry.getKey())) {
                // PCBA exists but not found, need to unlink the PCBA record from the Instrument
                // record parent
                entry.getValue().setFieldsToNull(new String[]{"Instrument2__c"});
                updatePCBARecords.add(entry.getValue());
            }
        }

        // Try to create the new PCBA records on Salesforce.
        for (SaveResult result : getConnection().create(newPCBARecords.toArray(new PCBA__c[0]))) {
            // Creates go first, then updates, and each result is checked, so the first failure
            // stops the rest.
            handleResult(result, "Could not create PCBA record");
        }

        // Try to update the PCBA records on Salesforce.
        for (SaveResult result :
                getConnection().update(updatePCBARecords.toArray(new PCBA__c[0]))) {
            handleResult(result, "Could not update PCBA record");
        }

        // Try to refresh the PCBA record list on Salesforce in case of previous deletes/updates.
        // Index them by their names.
        final QueryResult query2 =
                getConnection()
                        .query(
                                "SELECT Id, Part_number__c, Name, Revision__c, BaseAddress__c FROM PCBA__c "
                                        + whereClause);
        // The re-query adds the newly created boards to the map, so the containsKey test below
        // also covers them.
        for (SObject pcba : query2.getRecords()) {
            existingPCBARecords.put(((PCBA__c) pcba).getName(), ((PCBA__c) pcba));
        }

        // Clear the PCBA records on each channel and re-add the update ones.
        for (Channel__c channel : channels) {
            // Update or clears the channel to record the PCBA ID
            if (channel.getPCBA__r() != null
                    && existingPCBARecords.containsKey(channel.getPCBA__r().getName())) {
                // Each channel whose board exists gets a new PCBA__c holding only the Name, so a
                // later channel save carries the relationship by name alone. Channels whose board
                // was not found keep their full PCBA__r object.
                String serial = channel.getPCBA__r().getName();
                channel.setPCBA__r(new PCBA__c());
                channel.getPCBA__r().setName(serial);
            }
        }
    }

    /**
     * Sends firmware version and type updates for each PCBA on the record whose matching
     * subassembly reports different firmware. Only the Id and the two firmware fields are set on
     * each stub. A record without a PCBA subquery result does nothing.
     */
    private static void updatePCBAFirmwareRecords(SFInstrument sfInstrument, Instrument2__c instrument2CRecord)
            throws ConnectionException {
        if (instrument2CRecord.getPCBAs__r() == null) {
            return;
        }

        List<PCBA__c> stubPcbaRecords = new LinkedList<>();
        for (SObject sObject : instrument2CRecord.getPCBAs__r().getRecords()) {
            PCBA__c pcba = (PCBA__c) sObject;
            for (SFPCBA sfPcba : sfInstrument.getSubassemlies()) {
                // The first subassembly with the same serial whose firmware changed wins, and the
                // break stops the search for that PCBA.
                if (!sfPcba.getSerialNumber().equals(pcba.getName()) || !hasFirmwareChanged(pcba, sfPcba)) {
                    continue;
                }
                PCBA__c stubPcba = new PCBA__c();
                stubPcba.setId(pcba.getId());
                stubPcba.setFW_version__c(sfPcba.getFirmwareVersion());
                stubPcba.setFW_type__c(sfPcba.getFirmwareType());
                stubPcbaRecords.add(stubPcba);
                break;
            }
        }

        for (SaveResult result : getConnection().update(stubPcbaRecords.toArray(new PCBA__c[0]))) {
            handleResult(result, "Could not update PCBA records");
        }
    }

    /**
     * Reports whether a subassembly's firmware differs from the PCBA record. Junked boards and
     * those with an address below 1 never count as changed.
     */
    private static boolean hasFirmwareChanged(PCBA__c pcba, SFPCBA sfPcba) {
        // Verify that the PCBA is installed on the instrument and active
        if (sfPcba.isJunked() || sfPcba.getAddress() < 1) {
            // PCBA is either not installed or not on the instrument
            return false;
        }

        // For example, no stored version with a local "1.2" counts as changed.
        if ((pcba.getFW_version__c() == null && sfPcba.getFirmwareVersion() != null)
                || (pcba.getFW_type__c() == null && sfPcba.getFirmwareType() != null)) {
            // Firmware is known locally but not yet recorded in Salesforce
            return true;
        }

        // For example, stored "1.2" with local "1.3" counts as changed, while stored and local
        // "1.2" with matching types does not.
        if (!Objects.toString(pcba.getFW_version__c(), "").equals(sfPcba.getFirmwareVersion())
                || !Objects.toString(pcba.getFW_type__c(), "").equals(sfPcba.getFirmwareType())) {
            return true;
        }
        return false;
    }

    /**
     * Links each sensor referenced by a channel to the instrument by sending a stub with only the
     * Id and Instrument2__c set. Channels without a sensor are skipped, and with none at all no
     * call is made.
     */
    private static void updateSensors(Instrument2__c instrumentRecord, List<Channel__c> channels)
            throws ConnectionException {
        List<Sensor__c> updateSensorRecords = new LinkedList<>();
        for (Channel__c channel : channels) {
            if (channel.getSensor__c() != null) {
                Sensor__c sensor = new Sensor__c();
                sensor.setId(channel.getSensor__c());
                sensor.setInstrument2__c(instrumentRecord.getId());
                updateSensorRecords.add(sensor);
            }
        }

        if (updateSensorRecords.size() == 0) {
            return;
        }

        // Try to update the sensors on Salesforce.
        for (SaveResult result :
                getConnection().update(updateSensorRecords.toArray(new Sensor__c[0]))) {
            handleResult(result, "Could not update channel record");
        }
    }

    /**
     * Update service action record in SF along with its JSON file.
     */
    public static boolean updateServiceAction(SFServiceAction serviceAction)
            throws SalesforceException {
        // Saves the service action and, when it has JSON, uploads that JSON as serviceAction.json
        // under the action's record, replacing an earlier file of that name. Returns false in
        // developer mode or for null, and true otherwise.
        if (RuntimeOptions.isDeveloper()) {
            String serviceActionId = serviceAction == null ? "null" : serviceAction.getId();
            LOG.info(
                    String.format("Developer enabled - skipped update of instrument service action: %s",
                            serviceActionId));
            return false;
        }
        if (serviceAction == null) {
            return false; // Service action has not been created.
        }

        ServiceAction__c[] serviceActions = new ServiceAction__c[]{serviceAction.toSalesForce()};

        try {
            // Try to update the service action to Salesforce.
            for (SaveResult result : getConnection().update(serviceActions)) {
                handleResult(result, "Could not update service action record");
            }
        } catch (ConnectionException e) {
            throw new SalesforceException("Could not update service action record", e);
        }
        if (serviceAction.hasJsonFile()) {
            attachDocument(serviceAction.getId(), "serviceAction.json",
                    serviceAction.getJson().getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * Converts usage events to InstrumentUsage__c records, skipping those the converter maps to
     * null, and creates them in chunks. On success it returns the original list, skipped events
     * included. A connection or save failure returns an empty list, although chunks sent before
     * the failure stay created.
     */
    public static List<? extends InstrumentEvent> uploadInstrumentUsage(
            List<? extends InstrumentEvent> events) {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped upload of instrument usage");
            return events;
        }
        if (events == null || events.size() == 0) {
            return events;
        }
        InstrumentUsage__c[] tempUsage = new InstrumentUsage__c[events.size()];

        InstrumentEventInstrumentUsageConverter usageConverter =
                new InstrumentEventInstrumentUsageConverter();
        int i = 0;
        for (InstrumentEvent instrumentEvent : events) {
            InstrumentUsage__c usage = usageConverter.getInstrumentUsage(instrumentEvent);
            // Skip events the converter does not map
            if (usage == null) {
                continue;
            }
            // i counts only converted events, so after the loop it is the number of records to
            // upload.
            tempUsage[i++] = usage;
        }

        // Copy over usage to an array that does not have null events for skipped event types.
        InstrumentUsage__c[] usages = new InstrumentUsage__c[i];
        for (int j = 0; j < usages.length; j++) {
            usages[j] = tempUsage[j];
        }

        try {
            // Upload packets at a time.
            int packetSize = 200;
            // Chunks are 200 records, the most one SOAP create call accepts. For example, 450
            // records give 2 full chunks and one chunk of 50; exactly 400 give 2 chunks and no
            // remainder.
            int packets = usages.length / packetSize;
            boolean hasExtra = (usages.length % packetSize) != 0;
            for (int z = 0; z < packets; z++) {
                InstrumentUsage__c[] eventArray = new InstrumentUsage__c[packetSize];
                System.arraycopy(usages, z * packetSize, eventArray, 0, eventArray.length);
                for (SaveResult result :
                        getConnection()
                                .create(eventArray)) { // Try to create the record on Salesforce.
                    handleResult(result, "Failed to upload instrument usage");
                }
            }
            if (hasExtra) {
                // Upload in one last packet.
                InstrumentUsage__c[] eventArray =
                        new InstrumentUsage__c[usages.length - packetSize * packets];
                System.arraycopy(usages, packetSize * packets, eventArray, 0, eventArray.length);
                for (SaveResult result :
                        getConnection()
                                .create(eventArray)) { // Try to create the record on Salesforce.
                    handleResult(result, "Failed to upload instrument usage");
                }
            }
        } catch (ConnectionException e) {
            LOG.error("Could not upload instrument usage data to Salesforce: " + e);
            return new ArrayList<>(0);
        }

        return events;
    }

    /**
     * Converts every usage event and creates them all in one call. The original list is returned
     * on success and an empty list on failure. Developer mode and an empty or null list return the
     * input unchanged.
     */
    public static List<? extends RuskinUsage> uploadRuskinUsage(List<? extends RuskinUsage> events) {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped upload of Ruskin usage");
            return events;
        }
        if (events == null || events.size() == 0) {
            return events;
        }

        RuskinUsage__c[] usages = new RuskinUsage__c[events.size()];

        RuskinUsageConverter usageConverter = new RuskinUsageConverter();
        int i = 0;
        for (RuskinUsage usage : events) {
            usages[i++] = usageConverter.getRuskinUsage(usage);
        }

        try {
            for (SaveResult result :
                    getConnection()
                            .create(usages)) { // Try to create the record on Salesforce.
                handleResult(result, "Failed to upload instrument usage");
            }
        } catch (ConnectionException e) {
            LOG.error("Could not upload Ruskin usage data to Salesforce: " + e);
            return new ArrayList<>(0);
        }

        return events;
    }

    /**
     * Parses text as a Double and falls back to the default for null or unparseable text. For
     * example "1.5" gives 1.5 and "abc" gives the default. Double.parseDouble trims surrounding
     * whitespace, so " 2 " gives 2.0.
     */
    protected static Double valueOfOrDefault(String s, Double defaultValue) {
        try {
            if (s == null) {
                return defaultValue;
            }

            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns all post-processing links between the instrument with this normalised serial and the
     * post-processing with this name, matched through two semi-join subqueries. An empty list when
     * none match.
     */
    public static List<InstrumentPostprocessing__c> getPostProcessingRecords(
            String serialNumber, String ppName) throws SalesforceException {
        List<InstrumentPostprocessing__c> records = new ArrayList<>();
        String sfSerialNumber = generateCompatibleInstrumentSerialNumber(serialNumber);
        try {
            QueryResult queryResults =
                    getConnection()
                            .query(
                                    String.format(
                                            "SELECT ConnectionReceivedId, ConnectionSentId, CreatedById, CreatedDate, CurrencyIsoCode, Effectivity__c,\n"
                                                    + "    Expiry__c, Id, Instrument__c, IsDeleted, LastModifiedById, LastModifiedDate, Name,\n"
                                                    + "    Postprocessing__c, SystemModstamp\n"
                                                    + "FROM InstrumentPostprocessing__c\n"
                                                    + "    WHERE Instrument__c IN (SELECT Id FROM Instrument2__c where Name = '%s')\n"
                                                    + "    AND Postprocessing__c IN (SELECT Id FROM Postprocessing__c where Name = '%s')\n",
                                            sfSerialNumber, escapeSoql(ppName)));
            for (final SObject record : queryResults.getRecords()) {
                records.add((InstrumentPostprocessing__c) record);
            }
            return records;
        } catch (ConnectionException e) {
            throw new SalesforceException(e.getMessage());
        }
    }

    /**
     * Copies only the Id and Expiry__c into a fresh record, so other fields set on the argument
     * are not written. Returns false in developer mode or for null, and true after a successful
     * save.
     */
    public static boolean updatePostProcessing(InstrumentPostprocessing__c postProcessing)
            throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            String postProcessingId = postProcessing == null ? "null" : postProcessing.getId();
            LOG.info(String
                    .format("Developer enabled - skipped update of post processing: %s", postProcessingId));
            return false;
        }
        if (postProcessing == null) {
            return false;
        }

        InstrumentPostprocessing__c sfPostProcessing = new InstrumentPostprocessing__c();
        sfPostProcessing.setId(postProcessing.getId());
        sfPostProcessing.setExpiry__c(postProcessing.getExpiry__c());
        InstrumentPostprocessing__c[] postProcessings = new InstrumentPostprocessing__c[]{sfPostProcessing};

        try {
            // Try to update the post processing record on Salesforce.
            for (SaveResult result :
                    getConnection().update(postProcessings)) {
                handleResult(result, "Could not update postprocessing record");
            }
        } catch (ConnectionException e) {
            throw new SalesforceException("Could not update postprocessing record", e);
        }
        return true;
    }

    /**
     * Sets the Wi-Fi flag on the instrument's current record and makes sure a non-numeric part
     * number carries the OP1 code. It then writes the whole instrument through
     * updateInstrument(SFInstrument).
     */
    public static void updateWifiFeature(String serialNumber, boolean featureAccepted) throws SalesforceException {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info(String.format("Developer enabled - skipped update of wifi feature in instrument record: %s",
                    serialNumber));
            return;
        }

        // Get the record stored on Salesforce, update the part number to include the Wifi feature code
        final SFInstrument instrument = new SFInstrument(getInstrumentRecord(serialNumber));
        instrument.setWifiAllowed(featureAccepted);
        String partCode = instrument.getPartNumber();
        // For example, part number ABC-123 becomes the ProductFormatter form of ABC-123-OP1.
        // Numeric part numbers and those already containing OP1 are left alone, and this check
        // does not depend on featureAccepted.
        if (!StringUtilities.isNumeric(partCode) && !partCode.contains("OP1")) {
            instrument.setPartNumber(ProductFormatter.format(String.format("%s-%s", partCode, "OP1")));
        }

        // Update salesforce with new part number and wifi state.
        updateInstrument(instrument);
    }

    /**
     * For each update, merges the description with the current record, writes the instrument, then
     * creates each of its calibrations. Updates that fail are logged and left out of the returned
     * list, but steps done before the failure stay saved. A null list is returned as null.
     */
    public static List<InstrumentUpdate> uploadInstrumentUpdates(
            List<InstrumentUpdate> updates) {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped upload of instrument updates");
            return updates;
        }

        if (Objects.isNull(updates)) {
            return updates;
        }

        List<InstrumentUpdate> updated = new ArrayList<>();
        for (InstrumentUpdate update : updates) {
            SFDescription sfDescription = update.getDescription();
            try {
                // Both the lookup and the merge use the description's serial id; an unknown serial
                // throws here, before anything is written.
                SFInstrument existingRecord = new SFInstrument(getInstrumentRecord(sfDescription.getSerialId()));
                updateInstrument(new SFInstrument(sfDescription, existingRecord));
                for (SFCalibration calibration : sfDescription.getSfCalibrations()) {
                    addCalibration(sfDescription.getSerialId(), calibration);
                }
                updated.add(update);
            } catch (ConnectionException e) {
                LOG.error(String
                        .format("Unable to update record %s: %s", sfDescription.getSerialId(), e.getMessage()));
            }
        }
        return updated;
    }

    /**
     * Resolves each pending upload's target to a record Id and attaches the file with
     * replace-or-create, returning the uploads that succeeded. A null list is returned as null,
     * and in developer mode the input comes back unchanged.
     */
    public static List<PendingFileUpload> uploadPendingFileUploads(List<PendingFileUpload> uploads) {
        if (RuntimeOptions.isDeveloper()) {
            LOG.info("Developer enabled - skipped upload of pending file uploads");
            return uploads;
        }

        if (Objects.isNull(uploads)) {
            return uploads;
        }

        List<PendingFileUpload> uploaded = new ArrayList<>();
        for (PendingFileUpload upload : uploads) {
            try {
                String parentId = UploadTargetResolver.resolve(upload.target());
                attachDocument(parentId, upload.fileName(), upload.body());
                uploaded.add(upload);
            } catch (SalesforceException e) {
                LOG.error(String.format("Unable to upload file %s to %s: %s", upload.fileName(),
                        upload.target(), e.getMessage()), e);
            }
        }
        return uploaded;
    }

    /**
     * Serialises the configuration to JSON and uploads it as template.json to the instrument,
     * which also evicts its configuration cache. Any failure is replaced by a SalesforceException
     * with a fixed message and no cause.
     */
    private static void attachTemplateJsonFile(String serialNumber, BomConfiguration configuration) throws SalesforceException {
        try {
            byte[] jsonBytes = JsonCreator.getTemplateJsonFileBytes(configuration);

            attachDocumentToInstrument(serialNumber, TEMPLATE_FILE_NAME, jsonBytes);
        } catch (SalesforceException | JsonProcessingException e) {
            throw new SalesforceException("Error attaching logger certificate");
        }
    }

    /**
     * Returns the newest file with this extension, ignoring case, by CreatedDate. Files without a
     * creation date are ignored, and null is returned when none matches.
     */
    private static ContentVersion findFileByExtension(List<ContentVersion> files, String extension) {
        return files.stream()
                .filter(f -> extension.equalsIgnoreCase(f.getFileExtension()))
                .filter(f -> f.getCreatedDate() != null)
                .max((a, b) -> a.getCreatedDate().compareTo(b.getCreatedDate()))
                .orElse(null);
    }

    /**
     * Same as findFileByExtension, but the title must also match, ignoring case.
     */
    private static ContentVersion findFileByExtensionAndTitle(List<ContentVersion> files, String extension,
                                                              String title) {
        return files.stream()
                .filter(f -> extension.equalsIgnoreCase(f.getFileExtension()))
                .filter(f -> title.equalsIgnoreCase(f.getTitle()))
                .filter(f -> f.getCreatedDate() != null)
                .max((a, b) -> a.getCreatedDate().compareTo(b.getCreatedDate()))
                .orElse(null);
    }

    /**
     * Returns on success and otherwise throws with the caller's message plus the error messages
     * joined by line separators. For example, errors A and B give "Could not create channel
     * records: A", a line break, then "B". With no errors, or only null messages, the message ends
     * in "No specific error details available".
     */
    private static void handleResult(SaveResult result, String errorMessage) throws SalesforceException {
        if (result.isSuccess()) {
            return;
        }

        String errorMessages = null;

        if (result.getErrors() != null && result.getErrors().length > 0) {
            errorMessages = Arrays.stream(result.getErrors())
                    .map(com.sforce.soap.enterprise.Error::getMessage)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(System.lineSeparator()));
        }

        String formattedMessage = errorMessages != null && !errorMessages.isBlank()
                ? String.format("%s: %s", errorMessage, errorMessages)
                : String.format("%s: No specific error details available", errorMessage);

        throw new SalesforceException(formattedMessage);
    }
}
