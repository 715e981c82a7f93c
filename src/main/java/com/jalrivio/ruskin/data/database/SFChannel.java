package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.calibration.EquationType;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty;
import com.sforce.soap.enterprise.sobject.Calibration__c;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.SObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Salesforce Channel__c record.
 */
public class SFChannel {

    private static final Logger LOG = Logger.getLogger(SFChannel.class);

    private String id;
    private String name;

    @JsonProperty("recordType")
    private String recordType;
    private int channelIndex;
    private String cardAddress;
    private String conductivityType;
    private String pressureRating;
    private String thermistorType;
    private String timeConstant;
    private String label;
    private String fullName;
    private int latency;
    private int readTime;

    private static final String RBR_FACILITY = "RBR";

    private LinkedList<SFCalibration> calibrations = new LinkedList<>();
    private SFCalibration activeCalibration;
    private SFPCBA pcba;
    private SFFoilBatch foilBatch;
    @JsonProperty("hidden")
    private boolean isHidden = false;
    private SFSensor sensor;

    /**
     * Constructor.
     */
    public SFChannel() {
    }

    /**
     * Convenience constructor.
     *
     * @param channel containing values to copy
     */
    public SFChannel(L2RuskinChannel channel) {
        name = channel.getChannelKeyType().getKey();
        channelIndex = channel.getIndex();
        isHidden = channel.isStatusConcealed();
        latency = channel.getLatency();
        readTime = channel.getReadTime();
        fullName = channel.getSFName();
        label = channel.getLabel();
        recordType = Channel.get(channel.getTypeKey()).getSFType();
    }

    /**
     * Convenience constructor.
     *
     * @param module containing channel, PCBA and sensor values
     */
    public SFChannel(AbstractFEModule module) {
        // Copies the channel's values first; the fields below then add the module's card, PCBA and
        // sensor data.
        this(module.getChannel());

        cardAddress = String.valueOf(module.getAddress());
        pcba = module.getPCBA();
        L2SensorProperty.SensorType sensorType = module.getChannel().getSensorProperty().getSensorType();
        String sensorOption = module.getChannel().getSensorProperty().getOption();
        String rating = module.getChannel().getSensorProperty().getPressureRating();
        // Conductivity and thermistor types are filled only for the matching sensor type; the
        // other stays null.
        conductivityType = sensorType.equals(L2SensorProperty.SensorType.CONDUCTIVITY) ? sensorOption : null;
        // Only ratings containing "dbar" are kept; any other or null rating becomes an empty
        // string, not null.
        pressureRating = (rating != null && rating.contains("dbar")) ? rating : "";
        thermistorType = sensorType.equals(L2SensorProperty.SensorType.TEMPERATURE) ? sensorOption : null;
        sensor = module.getSensor();
    }

    /**
     * Constructor: extract first level sub-objects from record.
     *
     * @param channel to copy
     */
    public SFChannel(Channel__c channel) {
        id = channel.getId();
        name = channel.getName();
        if (channel.getChannel_index__c() != null) {
            channelIndex = channel.getChannel_index__c().intValue();
        }
        cardAddress = channel.getCard_address__c();
        conductivityType = channel.getConductivity_type__c();
        pressureRating = channel.getPressure_rating__c();
        thermistorType = channel.getThermistor_type__c();
        timeConstant = channel.getTime_constant__c();
        isHidden = channel.getHidden__c();
        label = channel.getLabel__c();
        fullName = channel.getFull_name__c();
        if (channel.getFoilBatch__r() != null) {
            foilBatch = new SFFoilBatch(channel.getFoilBatch__r());
        }
        // PCBA record may not have been set at fetch (would be null) but part number and serial number will.
        if (channel.getPCBA__r() != null) {
            // When the PCBA record is absent, a PCBA is built from the card part and serial
            // numbers, so pcba is never null after this constructor.
            pcba = new SFPCBA(channel.getPCBA__r());
        } else {
            pcba = new SFPCBA(channel.getCard_part_number__c(), channel.getCard_serial_number__c());
        }
        // Without a record type, calibrations, the sensor, latency and read time are never read:
        // the early return leaves them at their defaults (empty list, null, 0).
        if (channel.getRecordType() == null) {
            recordType = SalesforceManager.getChannelRecordTypeId(null);
            return;
        } else {
            // The record type comes from the channel name, not from the record's own RecordType,
            // so a name unknown to Channel decides the type here.
            recordType = Channel.get(channel.getName()).getSFType();
            if (channel.getCalibrations__r() != null) {
                for (SObject record : channel.getCalibrations__r().getRecords()) {
                    Calibration__c calibration = (Calibration__c) record;
                    calibrations.add(new SFCalibration(calibration));
                }
            }
            // Must run after the loop above, since it searches the calibrations just filled in.
            activeCalibration = getActiveCalibration(channel, calibrations);
            // Without an active calibration date, fall back to the most recent stored calibration.
            if ((channel.getActive_calibration_date__c() == null) && (activeCalibration == null)) {
                activeCalibration = getMostRecentStoredCalibration(calibrations);
            }
        }
        if (channel.getSensor__r() != null) {
            sensor = new SFSensor(channel.getSensor__r());
        }
        // A null latency or read time becomes 0 rather than leaving the field unset, so both are
        // always plain ints afterwards.
        latency = (channel.getLatency__c() == null) ? 0 : (channel.getLatency__c().intValue());
        readTime = (channel.getRead_time__c() == null) ? 0 : (channel.getRead_time__c().intValue());
    }

    /**
     * Add a calibration to the linked list.
     *
     * @param calibration to add to linked list.
     */
    public void addCalibration(SFCalibration calibration) {
        calibrations.add(calibration);
    }

    /**
     * @return a human friendly description of all the items in the list of {@link SFCalibration}s to be used in a
     * formatted log message.
     */
    private static String describe(List<SFCalibration> calibrations) {
        // Null entries are skipped, so the description may list fewer items than the list holds.
        return calibrations.stream()
                .filter(Objects::nonNull)
                .map(c -> String.format("%s[equation=%s, facility=%s, stage=%s]", c.getName(),
                        c.getEquationType(), c.getFacilityId(),
                        c.getStage()))
                .collect(Collectors.joining(", "));
    }

    /**
     * @return active calibration or null.
     */
    public SFCalibration getActiveCalibration() {
        return activeCalibration;
    }

    /**
     * Get the active calibration from the list of calibrations stored in Salesforce using the Channel's field value
     * {@code Channel__c#Active_Calibration_Date__c}. It will search the list of calibrations for one that is in the
     * {@code APPROVED} or {@code STORED} stage and whose stored date matches that field.
     *
     * @param channel to get the date from
     * @param calibrations the list of calibrations coming from SF
     * @return a calibration matching the active calibration date stored on SF for the given Channel in one of the
     * statuses that represent that it is in use ({@code APPROVED} or {@code STORED}), or {@code null}.
     */
    protected SFCalibration getActiveCalibration(Channel__c channel, List<SFCalibration> calibrations) {
        Calendar c = channel.getActive_calibration_date__c();

        if (c == null) {
            return null;
        }
        // Only APPROVED or STORED calibrations may be active; calibrations in any other stage are
        // ignored even if their date matches.
        List<SFCalibration> calibrationList = getCalibrationsByStage(calibrations,
                Arrays.asList(SFCalibrationStage.APPROVED, SFCalibrationStage.STORED));

        for (SFCalibration calibration : calibrationList) {
            // Matches only on exact millisecond equality between the stored date and the
            // Calendar's time, so any rounding on either side means no match.
            if ((calibration.getDateStoredInLogger() != null)
                    && (calibration.getDateStoredInLogger().longValue() == c.getTimeInMillis())) {
                return calibration;
            }
        }
        // No calibration's stored date matches the active calibration date
        return null;
    }

    /**
     * @param calibrations to search on
     * @return the most recent stored calibration
     */
    protected SFCalibration getMostRecentStoredCalibration(List<SFCalibration> calibrations) {
        // Stage is compared by its name string; a null stage throws here, unlike
        // getCalibrationsByStage, which goes through fromString.
        return calibrations.stream()
                .filter(c -> c.getStage().equals(SFCalibrationStage.STORED.getName()))
                // Calibrations without a stored date sort after every dated one.
                .sorted(Comparator.comparing(SFCalibration::getDateStoredInLogger,
                        Comparator.nullsFirst(Comparator.<Long>naturalOrder())).reversed())
                .findFirst()
                .orElse(null);
    }

    /**
     * Constructor creating a channel from the given values; empty type values are stored as null.
     */
    public SFChannel(String name, int channelIndex, String cardAddress, String conductivityType, String pressureRating,
                     String thermistorType) {
        this.name = name;
        this.channelIndex = channelIndex;
        this.cardAddress = cardAddress;
        // Empty strings become null so that toChannelRecord leaves those Salesforce fields unset.
        this.conductivityType = ((conductivityType == null) || (conductivityType.equals(""))) ? null : conductivityType;
        this.pressureRating = ((pressureRating == null) || (pressureRating.equals(""))) ? null : pressureRating;
        this.thermistorType = ((thermistorType == null) || (thermistorType.equals(""))) ? null : thermistorType;
        // name must not be null here. Only L1C, L1P and L1T map to a specific type; every other
        // name becomes "other".
        if (this.name.equals("L1C")) {
            this.recordType = "conductivity";
        } else if (this.name.equals("L1P")) {
            this.recordType = "pressure";
        } else if (this.name.equals("L1T")) {
            this.recordType = "temperature";
        } else {
            this.recordType = "other";
        }
    }

    /**
     * Overwrites {@link Object#equals(Object)} to compare two SFChannels.
     *
     * @param obj object to compare
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SFChannel)) {
            return false;
        }

        // Equality compares every field that hashCode covers, including calibrations and activeCalibration.
        SFChannel other = (SFChannel) obj;
        return Objects.equals(activeCalibration, other.activeCalibration) && Objects.equals(calibrations, other.calibrations)
                && Objects.equals(cardAddress, other.cardAddress) && channelIndex == other.channelIndex
                && Objects.equals(conductivityType, other.conductivityType) && Objects.equals(foilBatch, other.foilBatch)
                && Objects.equals(fullName, other.fullName) && Objects.equals(id, other.id) && isHidden == other.isHidden
                && Objects.equals(label, other.label) && latency == other.latency && Objects.equals(name, other.name)
                && Objects.equals(pcba, other.pcba) && Objects.equals(pressureRating, other.pressureRating)
                && readTime == other.readTime && Objects.equals(recordType, other.recordType)
                && Objects.equals(sensor, other.sensor) && Objects.equals(thermistorType, other.thermistorType)
                && Objects.equals(timeConstant, other.timeConstant);
    }

    /**
     * @return a copy of the calibrations
     */
    public List<SFCalibration> getCalibrations() {
        // Returns a new list so callers cannot change the stored calibrations through it; the
        // SFCalibration objects themselves are shared.
        return new LinkedList<>(calibrations);
    }

    /**
     * @param equation the equation type for which to return SFCalibrations
     * @return all the calibrations from Salesforce that have no equation type or one interchangeable with the given
     * equation type
     */
    public List<SFCalibration> getCalibrationsByEquation(String equation) {
        // Calibrations without an equation type are kept for any requested equation.
        return calibrations.stream()
                .filter(c -> (c.getEquationType() == null)
                        || (EquationType.areInterchangeable(c.getEquationType(), equation)))
                .collect(Collectors.toList());
    }

    /**
     * @param equation the equation type for which to return SFCalibrations
     * @return the calibrations returned by {@link #getCalibrationsByEquation(String)}, restricted to those that match
     * the current facility ID when the facility name is NOT "RBR"
     */
    public List<SFCalibration> getCalibrationsByEquationForFacility(String equation) {
        List<SFCalibration> calibrationList = getCalibrationsByEquation(equation);

        // Filtering happens only away from the RBR facility; at RBR every calibration matching the
        // equation is kept, whatever its facility.
        if (!RBR_FACILITY.equals(RuntimeOptions.getFacilityName())) {
            // If not RBR, filter calibrations by comparing facility IDs
            calibrationList = calibrationList.stream()
                    .filter(c -> RuntimeOptions.getFacilityId().equals(c.getFacilityId()))
                    .collect(Collectors.toList());
        }
        LOG.info(String.format("Channel %s asked for equation %s and may store %s of the %s calibration(s) "
                        + "Salesforce holds: %s", name, equation, calibrationList.size(), calibrations.size(),
                describe(calibrationList)));
        return calibrationList;
    }

    /**
     * Builds a new list of {@link SFCalibration}s from the given list after filtering out all null entries and all
     * that do not match one of the given {@link SFCalibrationStage}s.
     *
     * @param calibrations the list to filter
     * @param stages the list of {@link SFCalibrationStage}s to keep
     * @return a new list of {@link SFCalibration}s from the given list that match one of the given {@link
     * SFCalibrationStage}s
     */
    public List<SFCalibration> getCalibrationsByStage(List<SFCalibration> calibrations,
                                                      List<SFCalibrationStage> stages) {
        return calibrations.stream()
                .filter(Objects::nonNull)
                .filter(c -> stages.contains(SFCalibrationStage.fromString(c.getStage())))
                .collect(Collectors.toList());
    }

    /**
     * @return the card address, or -1 if missing or not a number.
     */
    public int getCardAddress() {
        try {
            // A missing or non-numeric address both give -1, e.g. "12" gives 12 and "0x0C" gives
            // -1.
            return (cardAddress == null) ? -1 : Integer.parseInt(cardAddress);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * @return the Index.
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * @return conductivity type
     */
    public String getConductivityType() {
        return conductivityType;
    }

    public SFFoilBatch getFoilBatch() {
        return foilBatch;
    }

    /**
     * @return full name
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return Salesforce ID
     */
    public String getID() {
        return id;
    }

    /**
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return latency
     */
    public int getLatency() {
        return latency;
    }

    /**
     * @return channel name
     */
    public String getName() {
        return name;
    }

    /**
     * @return part number
     */
    @JsonIgnore
    public String getPartNumber() {
        // Throws if pcba is null, which can happen with the no-argument constructor or with the
        // value-based constructor.
        return pcba.getPartNumber();
    }

    public SFPCBA getPCBA() {
        return pcba;
    }

    /**
     * @return pressure rating
     */
    public String getPressureRating() {
        return pressureRating;
    }

    /**
     * @return read time
     */
    public int getReadTime() {
        return readTime;
    }

    public SFSensor getSensor() {
        return sensor;
    }

    /**
     * @return serial number
     */
    @JsonIgnore
    public String getSerialNumber() {
        return pcba.getSerialNumber();
    }

    /**
     * @return thermistor type
     */
    public String getThermistorType() {
        return thermistorType;
    }

    /**
     * @return time constant
     */
    public String getTimeConstant() {
        return timeConstant;
    }

    /**
     * @return record type
     */
    public String getType() {
        return recordType;
    }

    /**
     * @return type option
     */
    @JsonIgnore
    public String getTypeOption() {
        // recordType must not be null, or the switch throws. Unmatched types give an empty string,
        // not null.
        switch (recordType) {
            case "conductivity":
                return getConductivityType();
            case "pressure":
                return getPressureRating();
            case "temperature":
                return getThermistorType();
            default:
                return "";
        }
    }

    @Override
    public int hashCode() {
        // Every field takes part, so any setter changes the hash; a channel kept in a hash-based
        // collection must not be changed while it is there.
        return Objects.hash(
                activeCalibration,
                calibrations,
                cardAddress,
                channelIndex,
                conductivityType,
                foilBatch,
                fullName,
                id,
                isHidden,
                label,
                latency,
                name,
                pcba,
                pressureRating,
                readTime,
                recordType,
                sensor,
                thermistorType,
                timeConstant);
    }

    /**
     * @return is hidden
     */
    public boolean isHidden() {
        return isHidden;
    }

    /**
     * @param calibrations to set
     */
    public void setCalibrations(List<SFCalibration> calibrations) {
        // A null list is ignored and the current calibrations stay; otherwise the given list is
        // copied.
        if (calibrations != null) {
            this.calibrations = new LinkedList<>(calibrations);
        }
    }

    /**
     * @param cardAddress to set
     */
    public void setCardAddress(String cardAddress) {
        this.cardAddress = cardAddress;
    }

    /**
     * @param channelIndex to set
     */
    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    /**
     * @param conductivityType to set
     */
    public void setConductivityType(String conductivityType) {
        this.conductivityType = conductivityType;
    }

    public void setFoilBatch(SFFoilBatch foilBatch) {
        this.foilBatch = foilBatch;
    }

    /**
     * @param id to set
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * @param name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param partNumber to set
     */
    public void setPartNumber(String partNumber) {
        // pcba must already be set; this changes the shared SFPCBA object in place.
        pcba.setPartNumber(partNumber);
    }

    /**
     * @param pcba to set
     */
    public void setPCBA(SFPCBA pcba) {
        this.pcba = pcba;
    }

    /**
     * @param pressureRating to set
     */
    public void setPressureRating(String pressureRating) {
        this.pressureRating = pressureRating;
    }

    public void setSensor(SFSensor sensor) {
        this.sensor = sensor;
    }

    /**
     * @param serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        pcba.setSerialNumber(serialNumber);
    }

    /**
     * @param thermistorType to set
     */
    public void setThermistorType(String thermistorType) {
        this.thermistorType = thermistorType;
    }

    /**
     * @param timeConstant to set
     */
    public void setTimeConstant(String timeConstant) {
        this.timeConstant = timeConstant;
    }

    /**
     * @param type to set
     */
    public void setType(String type) {
        recordType = type;
    }

    /**
     * @return this channel as a Salesforce Channel__c record.
     */
    public Channel__c toChannelRecord() {
        Channel__c channel = new Channel__c();
        channel.setName(name);
        // The PCBA is linked only when it has a non-empty serial number.
        if ((pcba != null) && (pcba.getSerialNumber() != null) && (!pcba.getSerialNumber().isEmpty())) {
            channel.setPCBA__r(pcba.toPCBARecord());
        }
        // The foil batch is linked only when its part number is known.
        if ((foilBatch != null) && (foilBatch.getPartNumber() != null)) {
            channel.setFoilBatch__r(foilBatch.toFoilBatchRecord());
        }

        channel.setChannel_index__c(Double.valueOf(channelIndex));
        channel.setLabel__c(label);
        channel.setFull_name__c(fullName);
        channel.setCard_address__c(cardAddress);
        channel.setHidden__c(isHidden);
        // Null type fields are left unset on the record rather than being sent as null.
        if (conductivityType != null) {
            channel.setConductivity_type__c(conductivityType);
        }
        if (pressureRating != null) {
            channel.setPressure_rating__c(pressureRating);
        }
        if (thermistorType != null) {
            channel.setThermistor_type__c(thermistorType);
        }
        if (timeConstant != null) {
            channel.setTime_constant__c(timeConstant);
        }
        // The stored type string is turned into a Salesforce record type ID only here.
        channel.setRecordTypeId(SalesforceManager.getChannelRecordTypeId(recordType));
        if (sensor != null) {
            // Only the sensor's ID is set, not the related record.
            channel.setSensor__c(sensor.getId());
        }
        channel.setLatency__c(Double.valueOf(latency));
        channel.setRead_time__c(Double.valueOf(readTime));
        return channel;
    }
}
