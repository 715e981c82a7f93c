/*
 * Mirrors one Salesforce Calibration__c record as a plain object. The Calibration__c constructor
 * copies the record's fields in and finds numbered coefficient fields by calling reflected
 * getters. toCalibrationRecord builds a new Calibration__c from the current state using reflected
 * setters. The coefficient naming detected on read decides the field prefixes and the record type
 * used on write. push, reject and approve send that record through SalesforceManager, and approve
 * first signs the PDF certificate and uploads it. Requested stage changes go through getNextStage,
 * so the current stage decides the resulting stage.
 */
package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.salesforce.SFAttachment;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.sforce.soap.enterprise.sobject.Attachment;
import com.sforce.soap.enterprise.sobject.Calibration__c;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;

public class SFCalibration {
    private static final Logger LOG = Logger.getLogger(SFCalibration.class);

    /**
     * Fixed instant at a UTC-5 offset, in epoch milliseconds; the Calibration__c constructor uses
     * it when the record has no calibration date.
     */
    public static final long DEFAULT_CALIBRATION_TIME_LOCAL = LocalDateTime.of(2000, 4, 1, 0, 0, 0)
            .toInstant(ZoneOffset.ofHours(-5)).toEpochMilli();

    /**
     * Developer names looked up by setCalibrationRecordType, chosen by coefficientNaming.
     */
    private static final String RECORD_TYPE_MODERN = "Generation_4";
    private static final String RECORD_TYPE_LEGACY = "Standard";

    @JsonProperty("id")
    private String calID;
    private String name;
    private long calibrationDate; // Use milliseconds since epoch (UTC!)
    private long issueDate; // The date this calibration was issued. Defaults to the calibration date
    private String equationType;
    private String facilityId;
    private Long dateStoredInLogger; // Use milliseconds since epoch (UTC!)
    @JsonProperty("coreCoefficients")
    private double[] coreCoefficients;
    private double[] correctionCoefficients;
    private int[] correctionChannels;
    /**
     * Starts as LEGACY; the Calibration__c constructor replaces it with detectNaming's result, and
     * sfPrefix reads it for every reflected coefficient field name on both read and write.
     */
    private CoefficientNaming coefficientNaming = CoefficientNaming.LEGACY;
    /**
     * A neutral factor of 1 until a K value is read or set; toCalibrationRecord writes K and its
     * applied flag only when hasKValue is true.
     */
    private double kValue = 1;
    private boolean isKValueApplied = false;
    private boolean hasKValue = false;
    private SFAttachment certificate;
    private String description, approver, operator, instrumentName, channelKey;
    private int channelIndex;
    /**
     * Both constructors overwrite this: the no-argument one with DRAFT, the record one with the
     * record's stage or DRAFT.
     */
    private SFCalibrationStage stage = SFCalibrationStage.NEW;

    /**
     * Writes coefficient i through a String setter named "set" + field + i + "__c"; for example,
     * field "P" and index 2 call setP2__c with the text of the value. A null array leaves the
     * record unchanged.
     */
    private static void setCalibrationCoefficients(Calibration__c calibration, Number[] coefficients, String field) {
        if (coefficients == null) {
            return;
        }
        for (int i = 0; i < coefficients.length; i++) {
            // Each value is sent as the text of its double value, so the full precision of a
            // double is kept on the way out. For example, 0.1 becomes "0.1".
            String coefficient = Double.toString(coefficients[i].doubleValue());

            try {
                Method setMethod = Calibration__c.class.getDeclaredMethod("set" + field + i +"__c", String.class);
                setMethod.invoke(calibration, coefficient);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // A failure on one index is only logged, and the loop goes on, so the other
                // indices are still written.
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Both dates take the current time. The stage is assigned directly here, not through setStage,
     * so no stage transition rule applies.
     */
    public SFCalibration() {
        this.calibrationDate = System.currentTimeMillis();
        this.issueDate = System.currentTimeMillis();
        this.stage = SFCalibrationStage.DRAFT;
    }


    /**
     * Builds the object from a fetched record. Fields missing on the record stay null, or take the
     * defaults noted here.
     */
    public SFCalibration(Calibration__c calibration) {
        this.calID = calibration.getId();
        this.stage = SFCalibrationStage.fromString(calibration.getStage__c());
        this.name = calibration.getName();
        this.equationType = calibration.getCalibrationEquation__c();

        Calendar calibrationCalendar = calibration.getCalibration_date__c();
        // A missing calibration date falls back to DEFAULT_CALIBRATION_TIME_LOCAL instead of
        // leaving 0.
        this.calibrationDate = (calibrationCalendar != null ? calibrationCalendar
                .getTimeInMillis() : DEFAULT_CALIBRATION_TIME_LOCAL);

        // Issue date defaults to calibration date
        this.issueDate = (calibration.getIssueDate__c() != null ? calibration.getIssueDate__c()
                                .getTimeInMillis() : calibrationDate);

        this.description = calibration.getDescription__c();

        this.operator = calibration.getOperator__c();
        this.approver = calibration.getApprover__c();
        this.facilityId = calibration.getFacility__c();
        // The field is assigned directly here, so unlike setDateStoredInLogger the stage is not
        // changed.
        if (calibration.getDate_stored_in_logger__c() != null) {
            this.dateStoredInLogger = calibration.getDate_stored_in_logger__c().getTimeInMillis();
        }
        // Must run before the three parses below, because sfPrefix builds their field names from
        // coefficientNaming.
        this.coefficientNaming = detectNaming(calibration);
        this.coreCoefficients = parseDoubleCoefficients(calibration, sfPrefix(CoefficientGroup.CORE));
        this.correctionCoefficients = parseDoubleCoefficients(calibration, sfPrefix(CoefficientGroup.CORRECTION));
        this.correctionChannels = parseIntegerCoefficients(calibration, sfPrefix(CoefficientGroup.DEPENDENT_CHANNEL));

        this.hasKValue = calibration.getK__c() != null;
        // The applied flag is read only when K exists; otherwise it stays false.
        this.isKValueApplied = hasKValue && calibration.getKApplied__c();
        if (this.hasKValue) {
            // K__c holds text, which is parsed with Double.parseDouble; text that is not a number
            // throws NumberFormatException out of the constructor.
            this.kValue = (calibration.getK__c() == null) ? 1 : Double.parseDouble(calibration.getK__c());
        }

        // See if we can get the Attachment
        if (calibration.getAttachments() != null) {
            // Each attachment replaces the previous one, so certificate ends up as the last record
            // returned.
            for (SObject o : calibration.getAttachments().getRecords()) {
                Attachment attachment = (Attachment) o;
                this.certificate = (new SFAttachment(attachment));
            }
        }

        // Channel details are filled in only when the relationship was loaded with the record;
        // otherwise channelIndex stays 0 and the names stay null.
        if (calibration.getChannel__r() != null) {
            this.instrumentName = calibration.getChannel__r().getInstrument__r().getName();
            this.channelKey = calibration.getChannel__r().getName();
            this.channelIndex = calibration.getChannel__r().getChannel_index__c().intValue();
        }

        // Covers a stage text that fromString turned into null.
        if (this.stage == null) {
            // Should be DRAFT
            this.stage = SFCalibrationStage.DRAFT;
        }
    }

    public CoefficientNaming getCoefficientNaming() {
        return coefficientNaming;
    }

    public void setCoefficientNaming(CoefficientNaming naming) {
        this.coefficientNaming = naming;
    }

    /**
     * Upper-cases with Locale.ROOT so the reflected method names do not depend on the default
     * locale.
     */
    private String sfPrefix(CoefficientGroup group) {
        return coefficientNaming.prefix(group).toUpperCase(Locale.ROOT);
    }

    /**
     * Probes index 0 of every group under the modern prefixes. Any non-null value means MODERN;
     * otherwise the result is LEGACY, including when no modern getter exists.
     */
    private static CoefficientNaming detectNaming(Calibration__c calibration) {
        for (CoefficientGroup group : CoefficientGroup.values()) {
            String field = CoefficientNaming.MODERN.prefix(group).toUpperCase(Locale.ROOT) + "0";

            if (hasCoefficient(calibration, field)) {
                return CoefficientNaming.MODERN;
            }
        }

        return CoefficientNaming.LEGACY;
    }

    /**
     * Returns false both when the getter does not exist and when calling it fails.
     */
    private static boolean hasCoefficient(Calibration__c calibration, String field) {
        try {
            Method getMethod = Calibration__c.class.getDeclaredMethod(String.format("get%s__c", field));

            return getMethod.invoke(calibration) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Needs a non-null certificate. Without a document id, it removes the old attachment and
     * attaches the current body as a document. populateCertificate runs next, in this branch,
     * before updateDocument reads certificate.getDocumentId().
     */
    public void approve(SFTechnician operator) throws ConnectionException, IOException {
        if (this.certificate.getDocumentId() == null) {
            SalesforceManager.removeCalibrationCertificate(this.getCertificate().getId());

            SalesforceManager.attachDocument(
                    this.getCalID(),
                    this.getCertificateName(),
                    this.getCertificateBody());

            LOG.debug(String.format(
                    "Attempting to approve calibration with id: %s, by operator %s",
                    this.getCertificateId(),
                    operator.getId()));

            SalesforceManager.populateCertificate(this);
        }

        // The signature goes into the body before updateDocument uploads it, so the uploaded
        // document is the signed one.
        updateCertificate(operator);

        this.approver = operator.getId();
        // Assigned directly rather than through setStage, so the transition rule in getNextStage
        // is bypassed.
        this.stage = SFCalibrationStage.APPROVED;

        SalesforceManager.updateDocument(
                this.certificate.getDocumentId(),
                this.getCertificateName(),
                this.getCertificateBody());

        SalesforceManager.updateCalibration(this.toCalibrationRecord());
    }

    /**
     * Changes only local state and makes no Salesforce calls; signing is skipped when there is no
     * certificate body.
     */
    public void autoApprove(SFTechnician operator) throws IOException {
        if (this.getCertificateBody() != null) {
            updateCertificate(operator);
        }

        this.approver = operator.getId();
        this.stage = SFCalibrationStage.APPROVED;
    }

    @Override
    public boolean equals(Object b) {
        if (this == b) {
            return true;
        }

        if (!(b instanceof SFCalibration)) {
            return false;
        }

        // Equality compares every field that hashCode covers, the arrays by content.
        SFCalibration other = (SFCalibration) b;
        return Arrays.equals(coreCoefficients, other.coreCoefficients) && Arrays.equals(correctionChannels, other.correctionChannels)
                && Arrays.equals(correctionCoefficients, other.correctionCoefficients) && Objects.equals(calID, other.calID)
                && calibrationDate == other.calibrationDate && Objects.equals(certificate, other.certificate)
                && channelIndex == other.channelIndex && Objects.equals(channelKey, other.channelKey)
                && Objects.equals(dateStoredInLogger, other.dateStoredInLogger) && Objects.equals(description, other.description)
                && Objects.equals(equationType, other.equationType) && Objects.equals(facilityId, other.facilityId)
                && hasKValue == other.hasKValue && Objects.equals(instrumentName, other.instrumentName)
                && isKValueApplied == other.isKValueApplied && issueDate == other.issueDate
                && Double.compare(kValue, other.kValue) == 0 && Objects.equals(name, other.name)
                && Objects.equals(operator, other.operator) && stage == other.stage;
    }

    public String getApprover() {
        return approver;
    }

    public SFAttachment getCertificate() {
        return certificate;
    }

    public long getCalibrationDate() {
        return calibrationDate;
    }

    public String getCalID() {
        return calID;
    }

    /**
     * Each of these certificate accessors returns null when no certificate is attached instead of
     * throwing.
     */
    public byte[] getCertificateBody() {
        return this.getCertificate() == null ? null : this.getCertificate().getBody();
    }

    @JsonIgnore
    public String getCertificateId() {
        return this.getCertificate() == null ? null : this.getCertificate().getId();
    }

    public String getCertificateName() {
        return this.getCertificate() == null ? null : this.getCertificate().getName();
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getChannelKey() {
        return channelKey;
    }

    /**
     * Returns a copy, or an empty array for null, so callers cannot change the stored
     * coefficients.
     */
    public double[] getCoreCoefficients() {
        return coreCoefficients == null ? new double[0] : coreCoefficients.clone();
    }

    @JsonIgnore
    public Number[] getCoreCoefficientsAsNumberArray() {
        // Boxes the values to Number, the form setCalibrationCoefficients takes.
        return Arrays.stream(getCoreCoefficients()).boxed().toArray(Number[]::new);
    }

    public int[] getCorrectionChannels() {
        return correctionChannels == null ? new int[0] : correctionChannels.clone();
    }

    @JsonIgnore
    public Number[] getCorrectionChannelsAsNumberArray() {
        return Arrays.stream(getCorrectionChannels()).boxed().toArray(Number[]::new);
    }

    public double[] getCorrectionCoefficients() {
        return correctionCoefficients == null ? new double[0] : correctionCoefficients.clone();
    }

    @JsonIgnore
    public Number[] getCorrectionCoefficientsAsNumberArray() {
        return Arrays.stream(getCorrectionCoefficients()).boxed().toArray(Number[]::new);
    }

    public Long getDateStoredInLogger() {
        return dateStoredInLogger;
    }

    public String getDescription() {
        return description;
    }

    public String getEquationType() {
        return equationType;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public double getKValue() {
        return kValue;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * toCalibrationRecord writes this name to Stage__c, and getNextStage parses it back with
     * fromString.
     */
    public String getStage() {
        return stage.getName();
    }

    @JsonProperty("hasKValue")
    public boolean hasKValue() {
        return hasKValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(coreCoefficients), Arrays.hashCode(correctionChannels),
                Arrays.hashCode(correctionCoefficients), calID, calibrationDate, certificate, channelIndex, channelKey,
                dateStoredInLogger, description, equationType, facilityId, hasKValue, instrumentName, isKValueApplied,
                issueDate, kValue, name, operator, stage);
    }

    @JsonProperty("kValueApplied")
    public boolean isKValueApplied() {
        return isKValueApplied;
    }

    /**
     * Calls getters get<field>0__c, get<field>1__c and so on, until one does not exist; the loop
     * ends only through an exception. Null values are skipped, so gaps close up: P0 "1.5", P1 null
     * and P2 "3" give [1.5, 3]. A ParseException also ends the loop and returns the values
     * collected before it.
     */
    private Number[] parseCoefficients(Calibration__c calibration, String field) {
        ArrayList<Number> coefficients = new ArrayList<>();

        try {
            int i = 0;
            while (true) {

                Method getMethod = Calibration__c.class.getDeclaredMethod(String.format("get%s%d__c", field, i++));
                Object value = getMethod.invoke(calibration);

                if (value != null)
                    coefficients.add(L2CalibrationUtil.parseNumber((String) value));

            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | ParseException e) {
            return coefficients.toArray(new Number[coefficients.size()]);
        }
    }

    private double[] parseDoubleCoefficients(Calibration__c calibration, String field) {
        Number[] coefficients = parseCoefficients(calibration, field);
        // Converts each parsed Number to a primitive double.
        return Arrays.asList(coefficients).stream().map(Number::doubleValue).mapToDouble(Double::doubleValue).toArray();
    }

    private int[] parseIntegerCoefficients(Calibration__c calibration, String field) {
        Number[] coefficients = parseCoefficients(calibration, field);
        // intValue truncates, so a stored "2.9" becomes channel 2.
        return Arrays.asList(coefficients).stream().map(Number::intValue).mapToInt(Integer::intValue).toArray();
    }

    /**
     * Update the contents of this calibration record to Salesforce
     * 
     * @throws ConnectionException
     */
    public void push() throws ConnectionException {
        // Sends every field that toCalibrationRecord sets, not only the changed ones.
        SalesforceManager.updateCalibration(this.toCalibrationRecord());
    }

    /**
     * Records the rejecting technician as approver and saves at once; the certificate is left
     * unchanged.
     */
    public void reject(SFTechnician operator) throws ConnectionException {
        this.approver = operator.getId();
        this.stage = SFCalibrationStage.REJECTED;
        SalesforceManager.updateCalibration(this.toCalibrationRecord());
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setCertificate(SFAttachment certificate) {
        this.certificate = certificate;
    }

    public void setCalibrationDate(long calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    /**
     * Creates an empty attachment when none exists, so the body can be set first.
     */
    public void setCertificateBody(byte[] certificateBody) {
        if (this.getCertificate() == null) {
            setCertificate(new SFAttachment());
        }

        this.getCertificate().setBody(certificateBody);
    }

    /**
     * Does nothing when there is no certificate, so a name set before any body or certificate is
     * lost.
     */
    public void setCertificateName(String certificateName) {
        if (this.getCertificate() != null) {
            this.getCertificate().setName(certificateName);
        }
    }

    public void setChannelIndex(int index) {
        this.channelIndex = index;
    }

    public void setChannelKey(String key) {
        this.channelKey = key;
    }

    /**
     * Stores a copy and maps null to an empty array; the other two array setters do the same.
     */
    public void setCoreCoefficients(double[] coreCoefficients) {
        this.coreCoefficients = coreCoefficients == null ? new double[0] : coreCoefficients.clone();
    }

    @JsonIgnore
    public void setCoreCoefficients(Double[] coreCoefficients) {
        // Unlike the double[] overload, a null array or a null element here is unboxed and throws
        // NullPointerException rather than becoming empty.
        double[] coefficients = Arrays.asList(coreCoefficients).stream().mapToDouble(Double::doubleValue).toArray();
        setCoreCoefficients(coefficients);
    }

    public void setCorrectionChannels(int[] correctionChannels) {
        this.correctionChannels = correctionChannels == null ? new int[0] : correctionChannels.clone();
    }

    public void setCorrectionCoefficients(double[] correctionCoefficients) {
        this.correctionCoefficients = correctionCoefficients == null ? new double[0] : correctionCoefficients.clone();
    }

    /**
     * Also requests a stage change: null asks for DRAFT and a value asks for STORED. Both go
     * through getNextStage, so the current stage decides the result.
     */
    public void setDateStoredInLogger(Long dateStoredInLogger) {
        this.dateStoredInLogger = dateStoredInLogger;
        this.setStage(dateStoredInLogger == null ? SFCalibrationStage.DRAFT : SFCalibrationStage.STORED);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEquationType(String equationType) {
        this.equationType = equationType;
    }

    @JsonProperty("hasKValue")
    public void setHasKValue(boolean hasKValue) {
        this.hasKValue = hasKValue;
    }

    @JsonProperty("kValueApplied")
    public void setIsKValueApplied(boolean isApplied) {
        this.isKValueApplied = isApplied;
    }

    public void setKValue(double kValue) {
        this.kValue = kValue;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setStage(String stage) {
        this.setStage(SFCalibrationStage.fromString(stage));
    }

    /**
     * The stored stage is what the current stage's getNextStage returns for the request, which may
     * differ from the stage passed in.
     */
    public void setStage(SFCalibrationStage stage) {
        this.stage = getNextStage(stage);
    }

    public long getIssueDate() {
        return this.issueDate;
    }

    public void setIssueDate(long issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * Maps a prefix to its coefficient group. An unknown prefix gives an empty array, and
     * dependent channel numbers are widened to doubles.
     */
    public double[] getSFCoefficientByType(String coefficientPrefix) {
        return CoefficientNaming.groupForPrefix(coefficientPrefix).map(group -> switch (group) {
            case CORE -> getCoreCoefficients();
            case CORRECTION -> getCorrectionCoefficients();
            case DEPENDENT_CHANNEL -> Arrays.stream(getCorrectionChannels()).asDoubleStream().toArray();
        }).orElse(new double[0]);
    }

    /**
     * Builds a new record keyed by calID. Coefficients use the current naming's prefixes, so the
     * field names follow coefficientNaming. Most optional fields are set only when non-null. The
     * facility comes from the runtime technician rather than facilityId.
     */
    public Calibration__c toCalibrationRecord() {
        Calibration__c calibration = new Calibration__c();
        calibration.setId(this.getCalID());

        setCalibrationCoefficients(calibration, this.getCoreCoefficientsAsNumberArray(), sfPrefix(CoefficientGroup.CORE));
        setCalibrationCoefficients(calibration, this.getCorrectionCoefficientsAsNumberArray(), sfPrefix(CoefficientGroup.CORRECTION));
        setCalibrationCoefficients(calibration, this.getCorrectionChannelsAsNumberArray(), sfPrefix(CoefficientGroup.DEPENDENT_CHANNEL));
        setCalibrationRecordType(calibration);

        if (this.hasKValue) {
            calibration.setK__c(Double.toString(kValue));
            calibration.setKApplied__c(isKValueApplied);
        }

        // Both dates are always written, since they are primitives that both constructors fill.
        calibration.setCalibration_date__c(TimeUtils.instantToCalendar(this.getCalibrationDate()));
        calibration.setIssueDate__c(TimeUtils.instantToCalendar(this.getIssueDate()));

        if (this.getEquationType() != null) {
            calibration.setCalibrationEquation__c(this.getEquationType());
        }

        if (this.getDateStoredInLogger() != null) {
            calibration.setDate_stored_in_logger__c(TimeUtils.instantToCalendar(this.getDateStoredInLogger()));
        }

        if (RuntimeOptions.getTechnician() != null) {
            calibration.setFacility__c(RuntimeOptions.getTechnician().getFacilityId());
        }

        if (this.getOperator() != null) {
            calibration.setOperator__c(this.getOperator());
        }

        if (this.getApprover() != null) {
            calibration.setApprover__c(this.getApprover());
        }

        if (this.getDescription() != null) {
            calibration.setDescription__c(this.getDescription());
        }

        if (this.getStage() != null) {
            calibration.setStage__c(this.getStage());
        }

        // Assigned again without a null check, so a null description is also set, as null, on the
        // record.
        calibration.setDescription__c(this.getDescription());

        return calibration;
    }

    /**
     * When the lookup gives null or throws a RuntimeException, the record type is left unset and
     * only a warning is logged, so the record is still built.
     */
    private void setCalibrationRecordType(Calibration__c calibration) {
        String recordTypeDeveloperName = coefficientNaming == CoefficientNaming.MODERN
                ? RECORD_TYPE_MODERN
                : RECORD_TYPE_LEGACY;

        try {
            String recordTypeId = SalesforceManager.getCalibrationRecordTypeId(recordTypeDeveloperName);

            if (recordTypeId != null) {
                calibration.setRecordTypeId(recordTypeId);
            }
        } catch (RuntimeException e) {
            LOG.warn("Could not resolve Calibration__c record type " + recordTypeDeveloperName + ": " + e.getMessage());
        }
    }

    /**
     * Boxes ints to Number, as the coefficient array helpers do.
     */
    public Number[] toNumberArray(int[] values) {
        return Arrays.stream(values).boxed().toArray(Number[]::new);
    }

    /**
     * Writes one line per value: c for core, x for correction and n for channel, each with its
     * index. Doubles use engineering format with Locale.ROOT; for example, channels [3, 4] give
     * "n0: 3\nn1: 4\n". A null array adds no lines.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; coreCoefficients != null && i < coreCoefficients.length; i++) {
            double c = coreCoefficients[i];
            sb.append(String.format("c%d: %s", i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(c, Locale.ROOT))).append("\n");
        }
        for (int i = 0; correctionCoefficients != null && i < correctionCoefficients.length; i++) {
            double x = correctionCoefficients[i];
            sb.append(String.format("x%d: %s", i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(x, Locale.ROOT))).append("\n");
        }
        for (int i = 0; correctionChannels != null && i < correctionChannels.length; i++) {
            int x = correctionChannels[i];
            sb.append(String.format("n%d: %d", i, x)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Replaces the certificate body with the PDF that PdfCertificate returns after adding the
     * operator's user name as approver; certificate must be non-null.
     */
    private void updateCertificate(SFTechnician operator) throws IOException {
        byte[] bytes = PdfCertificate.addApproverSignatureToCurrentDocument(
                this.getCertificateBody(),
                operator.getUserName());

        this.certificate.setBody(bytes);
    }

    /**
     * Rebuilds the current stage from its name, then lets that stage decide what the requested
     * stage becomes.
     */
    private SFCalibrationStage getNextStage(SFCalibrationStage nextStage) {
        SFCalibrationStage currentStage = SFCalibrationStage.fromString(this.getStage());
        return currentStage.getNextStage(nextStage);
    }
}
