/*
 * Holds one instrument's data and converts it to and from the Salesforce Instrument2__c record,
 * along with its channels, PCBA subassemblies and sensors. Instances come from a fetched record,
 * from a device description (SFDescription, L2Description or FactoryDescription) merged with an
 * existing SFInstrument that supplies identity and bill-of-materials data, or from the setters.
 * The to...Record methods build the outgoing record. Two of them share the nullFields list: they
 * clear it, fill it along with addPartNumberToInstrument, and then hand it to setFieldsToNull. The
 * factory description text is chosen by firmware type, and the list getters and setters copy their
 * lists so callers cannot change this object's lists directly.
 */
package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema1;
import com.jalrivio.ruskin.data.configurations.json.ConfigurationFile;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.PCBA__c;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.soap.enterprise.sobject.Sensor__c;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class SFInstrument {

    /**
     * Marks a feBaud that has no known value; toInstrumentRecord writes FEBaud__c only when feBaud
     * is above zero, so this value leaves the field off the record rather than clearing it.
     */
    private static final int FE_BAUD_DEFAULT = -1;
    private String id;
    private String productType;
    private String marketingName;
    private String arenaPartNumber;
    private String partNumber;
    private String partNumberRevision;
    private String serialNumber;
    private Calendar manufactureDate;
    private String firmwareVersion;
    /**
     * Set to -1 when the type is unknown; the record constructor maps a null Firmware_type__c to
     * -1 as well.
     */
    private int firmwareType = -1;
    private String batteryCarriages;
    private String bodyType;
    private String batteryEndcap;
    private boolean isMaestro = false;
    private String comment;
    /**
     * Only the description constructors assign recordType, so an instance read from a record keeps
     * this default; getLegacyFactoryDescription adds the FE_BAUD and sampling lines only when it
     * equals "Logger2s".
     */
    private String recordType = "Other_instruments";
    private boolean hasAggregateSampling;
    private boolean averaging;
    private boolean fastAveraging;
    private boolean bursting;
    private boolean fastBursting;
    private double fastestStorageRate;
    private boolean tides;
    private boolean fastTides;
    private boolean waves;
    private boolean fastWaves;
    private boolean twist;
    private boolean wifiAllowed;
    private boolean regimes;
    private boolean ddsampling = false;
    private double latency;
    private double readTime;
    private double acquisition;
    private boolean usbStreaming;
    private boolean serialStreaming;
    private String serialBaud;
    private int feBaud = FE_BAUD_DEFAULT;
    /**
     * The record constructor does not read the cell count back, so an instance built from a record
     * sends this default as CellCount__c in toInstrumentRecord.
     */
    private double batteryCellCount = 1;
    private String memoryType;
    private String memorySize;
    private String cpuType;
    private String formFactor;
    private String pressureVariant;
    private int calibratedPressureRange;
    private int maximumPressureRange;
    /**
     * Used as the start of the RevG factory description; the empty default makes that text begin
     * directly with the FE_BAUD line.
     */
    private String serialAuxSettings = "";
    private boolean thresholding;
    /**
     * The three lists start empty rather than null, so the constructors can append to them at
     * once; their getters return copies and their setters ignore null.
     */
    private List<SFChannel> channels = new LinkedList<SFChannel>();
    private List<SFPCBA> subassemblies = new LinkedList<SFPCBA>();
    private List<SFSensor> sensors = new LinkedList<SFSensor>();
    private String certificatePath;
    private String owner;
    private String contact;
    private String recordTypeID;
    private BomConfiguration configuration;
    private String programmingTechnician;
    private String assemblyTechnician;
    private String generation;

    // Names of record fields that must be explicitly cleared when the record is sent.
    private final List<String> nullFields = new ArrayList<>();

    /**
     * Leaves every field at its declared default, to be filled in through the setters.
     */
    public SFInstrument() {}

    /**
     * Takes sampling features, timing, baud rates, CPU, memory type and channels from the
     * description, and takes the id, part numbers, pressure data, configuration, technicians,
     * sensors and subassemblies from the existing instrument. manufactureDate, owner, contact,
     * recordTypeID and arenaPartNumber are not set here, so getManufactureDate returns 0 for such
     * an instance.
     */
    public SFInstrument(final SFDescription description, final SFInstrument instrument) {
        // Acquisition uses the same read time as readTime below, so the two start out equal.
        this.acquisition = description.getReadTime();
        this.averaging = description.isAveragingSamplingAllowed();
        this.batteryCarriages = description.getBatteryCarriage();
        this.batteryCellCount = description.getBatteryCellCount();
        this.bursting = description.isBurstingSamplingAllowed();
        // Appends to the empty list from the field initializer; the description's channels are
        // added as they are, not rebuilt.
        this.channels.addAll(description.getSfChannels());
        this.cpuType = description.getCpuVersion();
        this.ddsampling = description.isDdSamplingAllowed();
        this.fastAveraging = description.isFastAveragingAllowed();
        this.fastBursting = description.isFastBurstingAllowed();
        this.fastestStorageRate = description.getFastestStorageRate();
        this.fastTides = description.isFastTidesAllowed();
        this.fastWaves = description.isFastWavesAllowed();
        this.feBaud = description.getFeBaudRate();
        this.firmwareType = description.getFirmwareType();
        this.firmwareVersion = description.getFirmwareVersion();
        this.formFactor = description.getFormFactor();
        this.generation = description.getGeneration();
        this.hasAggregateSampling = description.isAggregateSamplingAllowed();
        this.latency = description.getLatency();
        this.memoryType = description.getMemoryType();
        this.productType = description.getProductType();
        this.recordType = description.getRecordType();
        this.regimes = description.isRegimeSamplingAllowed();
        this.readTime = description.getReadTime();
        this.serialAuxSettings = description.getSerialAuxSettings();
        this.serialBaud = description.getBaudRate();
        this.serialNumber = description.getSerialId();
        this.serialStreaming = description.isSerialStreamingAllowed();
        this.tides = description.isTidesAllowed();
        this.thresholding = description.isThresholdingAllowed();
        this.twist = description.isTwistAllowed();
        this.waves = description.isWavesAllowed();
        this.wifiAllowed = description.isWifiAllowed();
        
        // Everything from here on comes from the existing instrument, not from the description.
        this.assemblyTechnician = instrument.getAssemblyTechnician();
        this.batteryEndcap = instrument.getBatteryEndCap();
        this.bodyType = instrument.getBodyType();
        this.calibratedPressureRange = instrument.getCalibratedPressureRange();
        this.comment = instrument.getComment();
        this.configuration = instrument.getConfiguration();
        this.id = instrument.getId();
        this.isMaestro = instrument.isMaestro();
        this.marketingName = instrument.getMarketingName();
        this.maximumPressureRange = instrument.getMaximumPressureRange();
        this.memorySize = instrument.getMemorySize();
        this.partNumber = instrument.getPartNumber();
        this.partNumberRevision = instrument.getPartNumberRevision();
        // Read straight from the field, since the class has no getter for the pressure variant.
        this.pressureVariant = instrument.pressureVariant;
        this.programmingTechnician = instrument.getProgrammingTechnician();
        // The lists are copied, so a later change to one instrument's list does not affect the
        // other; a null source leaves this instance's empty list in place.
        Optional.ofNullable(instrument.sensors).ifPresent(sensorList -> this.sensors = new LinkedList<>(sensorList));
        Optional.ofNullable(instrument.subassemblies).ifPresent(pcbaList -> this.subassemblies = new LinkedList<>(pcbaList));
    }

    /**
     * Builds an instance from a connected L2 logger description. The model supplies the product,
     * firmware, sampling features, timing and channels, and the existing instrument supplies the
     * id, marketing name, body, part numbers, pressure data, technicians, configuration, sensors
     * and subassemblies.
     */
    public SFInstrument(final L2Description model, final SFInstrument instrument) {
        this.id = instrument.getId();
        this.marketingName = instrument.getMarketingName();
        this.productType = model.getModelName();
        // Round-trips through int to drop leading zeros, for example "0012345" becomes "12345". A
        // non-numeric ID, or one beyond int range, throws NumberFormatException.
        this.serialNumber = String.valueOf(Integer.parseInt(model.getSerialID()));
        // The manufacture date becomes the moment this constructor runs, not a date read from the
        // device.
        this.manufactureDate = new GregorianCalendar();
        this.firmwareVersion = model.getFirmwareVersion().toString();
        this.firmwareType = model.getFirmwareType().getTypeInteger();
        // The generation string depends on both the firmware type and the PCB version reported by
        // the model.
        this.generation = model.getFirmwareType().getVintage(model.getPCBVersion());
        this.isMaestro = instrument.isMaestro();
        this.usbStreaming = model.isUSBStreamingAllowed();
        this.serialStreaming = model.isSerialStreamingAllowed();
        this.formFactor = model.getModel().getBodyFormFactor().getFormFactorString();
        this.batteryCarriages = model.getPowerCapacityName();
        this.bodyType = instrument.getBodyType();
        this.batteryEndcap = instrument.getBatteryEndCap();
        this.comment = instrument.getComment();
        this.recordType = SFModelUtils.getRecordType(model);
        this.hasAggregateSampling = model.isAggregateSamplingAllowed();
        this.averaging = model.isAveragingAllowed();
        this.fastAveraging = model.isFastAverageAllowed();
        this.bursting = model.isBurstingAllowed();
        this.fastBursting = model.isFastBurstAllowed();
        this.tides = model.isTideAllowed();
        this.fastTides = model.isFastTideAllowed();
        this.waves = model.isWaveAllowed();
        this.fastWaves = model.isFastWaveAllowed();
        this.twist = model.isTwistActivationAllowed();
        this.wifiAllowed = model.isWifiAllowed();
        this.thresholding = model.isThresholdingAllowed();
        this.regimes = model.isRegimesAllowed();
        this.ddsampling = model.isDirectionalSamplingAllowed();
        this.fastestStorageRate = model.getFastestStorageRate();
        this.serialBaud = String.valueOf(model.getSerialConnectionSpeed());
        this.feBaud = model.getFEBaud();
        this.batteryCellCount = model.getCellCount();
        // A model with no memory type leaves memoryType null instead of failing.
        this.memoryType = (model.getMemoryType() != null) ? model.getMemoryType().getMemoryName() : null;
        this.memorySize = instrument.getMemorySize();
        this.partNumber = instrument.getPartNumber();
        // A revision already on the instrument wins. Only a null or empty one falls back to the
        // model's, so an instrument with revision "" and a model revision of "C" ends up with "C".
        if (!StringUtilities.isNullOrEmpty(instrument.getPartNumberRevision())) {
            this.partNumberRevision = instrument.getPartNumberRevision();
        } else {
            this.partNumberRevision = model.getPnRevision();
        }
        this.pressureVariant = instrument.pressureVariant;
        this.calibratedPressureRange = instrument.getCalibratedPressureRange();
        this.maximumPressureRange = instrument.getMaximumPressureRange();
        this.cpuType = model.getCPUVersion();
        this.channels.addAll(SFModelUtils.getConfiguredChannels(model));
        // Acquisition is set equal to the highest read time over the configured channels; there is
        // no separate acquisition value from the model.
        this.readTime = model.calculateHighestReadTime();
        this.acquisition = this.readTime;
        this.latency = model.calculateHighestLatency();

        // Copied only when present; otherwise the empty lists from the field initializers remain.
        if (instrument.subassemblies != null) {
            this.subassemblies = new LinkedList<SFPCBA>(instrument.subassemblies);
        }

        if (instrument.sensors != null) {
            this.sensors = new LinkedList<SFSensor>(instrument.sensors);
        }
        // This text later prefixes the RevG factory description built by
        // getRevGFactoryDescription.
        this.serialAuxSettings = model.getStreamSerialAux1SettingsSalesforceString();
        this.configuration = instrument.getConfiguration();
        this.programmingTechnician = instrument.getProgrammingTechnician();
        this.assemblyTechnician = instrument.getAssemblyTechnician();
    }

    /**
     * Builds an instance from a first-generation FactoryDescription. The body type is fixed to
     * "POM", isMaestro and usbStreaming are fixed to false, and channels are generated from the
     * model's channel arrays. Most sampling flags are copied from the existing instrument, except
     * waves, which comes from the model.
     */
    public SFInstrument(final FactoryDescription model, final SFInstrument instrument) {
        this.id = instrument.getId();
        this.marketingName = instrument.getMarketingName();
        this.productType = model.getModel();
        // Same leading-zero stripping as the L2 constructor; a non-numeric serial throws
        // NumberFormatException.
        this.serialNumber = String.valueOf(Integer.parseInt(model.getSerialNumber()));
        this.manufactureDate = new GregorianCalendar();
        this.firmwareVersion = model.getFirmwareVersion().toString();
        this.bodyType = "POM";
        this.batteryEndcap = instrument.getBatteryEndCap();
        this.isMaestro = false;
        this.comment = instrument.getComment();
        this.hasAggregateSampling = instrument.hasAggregateSampling();
        this.averaging = instrument.hasAveraging();
        this.fastAveraging = instrument.hasFastAveraging();
        this.bursting = instrument.hasBursting();
        this.fastBursting = instrument.hasFastBursting();
        this.fastestStorageRate = instrument.getFastestStorageRate();
        this.tides = instrument.hasTides();
        this.waves = model.isWavesSupported();
        // Converted through intValue, so latency, readTime and acquisition all hold whole-number
        // values here.
        this.latency = Double.valueOf(model.getLatency().intValue());
        this.readTime = Double.valueOf(model.getReadingTime().intValue());
        this.acquisition = Double.valueOf(model.getReadingTime().intValue());
        this.usbStreaming = false;
        this.serialStreaming = model.hasRealtimeOutput();
        this.serialBaud = instrument.getSerialBaud();
        this.memoryType = model.getMemoryType();
        this.pressureVariant = instrument.pressureVariant;
        this.calibratedPressureRange = instrument.getCalibratedPressureRange();
        this.maximumPressureRange = instrument.getMaximumPressureRange();
        this.cpuType = instrument.getCPUType();
        this.formFactor = instrument.getFormFactor();
        this.configuration = instrument.getConfiguration();

        // The two arrays are read in parallel by index, so channelAddresses must be at least as
        // long as channelTypes or the loop throws ArrayIndexOutOfBoundsException.
        final String[] channelTypes = model.getChannels();
        final Integer[] channelAddresses = model.getChannelAddresses();

        for (int i = 0; i < channelTypes.length; ++i) {
            final String name = "L1" + channelTypes[i];
            // Channel numbers start at 1 and names get an "L1" prefix: with types {"T","P"} the
            // channels become "L1T" number 1 and "L1P" number 2, each with its address as text and
            // the same fixed last argument.
            final SFChannel channel = new SFChannel(name, i + 1,
            channelAddresses[i].toString(), null, null, "12mm regular Ti64");
            this.channels.add(channel);
        }

        if (instrument.subassemblies != null) {
            this.subassemblies = new LinkedList<SFPCBA>(instrument.subassemblies);
        }

        if (instrument.sensors != null) {
            this.sensors = new LinkedList<SFSensor>(instrument.sensors);
        }
        this.programmingTechnician = instrument.getProgrammingTechnician();
        this.assemblyTechnician = instrument.getAssemblyTechnician();
        this.generation = instrument.getGeneration();
    }

    /**
     * Reads a fetched Instrument2__c record. Null numeric fields fall back to defaults: feBaud -1,
     * firmwareType -1, pressure ranges 0, fastestStorageRate 1.0, latency and readTime 0.0, and
     * acquisition falls back to readTime. Related PCBA, channel and sensor records are turned into
     * the three lists.
     */
    protected SFInstrument(final Instrument2__c instrument) {
        this.id = instrument.getId();
        this.recordTypeID = instrument.getRecordTypeId();
        this.marketingName = instrument.getProduct_type__c();
        this.serialNumber = instrument.getName();
        this.manufactureDate = instrument.getManufacture_date__c();
        // FEBaud__c is stored as text and must hold a whole number when present; otherwise
        // Integer.parseInt throws.
        this.feBaud = instrument.getFEBaud__c() == null ? FE_BAUD_DEFAULT : Integer.parseInt(instrument.getFEBaud__c());
        this.firmwareVersion = instrument.getFirmware_version__c();
        this.firmwareType = instrument.getFirmware_type__c() != null ? instrument.getFirmware_type__c().intValue() : -1;
        this.batteryCarriages = instrument.getBattery_carriages__c();
        this.bodyType = instrument.getBody_type__c();
        this.batteryEndcap = instrument.getBattery_endcap__c();
        this.isMaestro = instrument.getIs_Maestro__c();
        this.comment = instrument.getComment__c();
        this.partNumber = instrument.getPart_number__c();
        this.partNumberRevision = instrument.getPart_revision__c();
        this.arenaPartNumber = instrument.getArenaPartNumber__c();
        this.pressureVariant = instrument.getPressureVariant__c();
        
        this.calibratedPressureRange = instrument.getCalibratedPressureRange__c() == null ?0: instrument.getCalibratedPressureRange__c().intValue();
        // When the record has no calibrated range, the pressure variant text is used instead and
        // must be numeric: a variant of "750" gives a calibrated range of 750.
        if (this.calibratedPressureRange == 0 && this.pressureVariant != null) {
            this.calibratedPressureRange = Integer.parseInt(pressureVariant);
        }
        
        this.maximumPressureRange = instrument.getMaxInstrumentPressureRating__c() == null ?0: instrument.getMaxInstrumentPressureRating__c().intValue();

        this.hasAggregateSampling = instrument.getAggregate__c();
        this.averaging = instrument.getFeatures_averaging__c();
        this.fastAveraging = instrument.getFeatures_fast_averaging__c();
        this.bursting = instrument.getFeatures_bursting__c();
        this.fastBursting = instrument.getFeatures_fast_bursting__c();
        // A missing maximum sampling rate becomes 1.0 rather than 0.
        this.fastestStorageRate = instrument.getSamplingRateMaximum__c() == null ? 1.0 : (double) instrument.getSamplingRateMaximum__c();
        this.tides = instrument.getFeatures_tides__c();
        this.fastTides = instrument.getFeatures_fast_tides__c();
        this.waves = instrument.getFeatures_waves__c();
        this.fastWaves = instrument.getFeatures_fast_waves__c();
        
        this.latency = instrument.getLatency__c() == null ? 0.0 : (double) instrument.getLatency__c();
        this.readTime = instrument.getRead_time__c() == null ? 0.0 : (double) instrument.getRead_time__c();
        // Must come after readTime is set on the line above, because a missing acquisition value
        // falls back to it.
        this.acquisition = instrument.getAcquisition__c() == null ? this.readTime : (double) instrument.getAcquisition__c();
        this.usbStreaming = instrument.getStreaming_USB__c();
        this.serialStreaming = instrument.getStreaming_serial__c();
        this.serialBaud = instrument.getSerial_baud__c();
        this.memoryType = instrument.getMemory_type__c();
        this.memorySize = instrument.getMemory_size__c();
        this.twist = instrument.getFeatures_Twist__c();
        this.wifiAllowed = instrument.getWiFi__c();
        this.thresholding = instrument.getThresholding__c();
        this.regimes = instrument.getFeatures_Regimes__c();
        this.ddsampling = instrument.getFeatures_directional__c();
        this.cpuType = instrument.getCPU_type__c();
        this.formFactor = instrument.getForm_factor__c();

        // Owner and contact names are filled only when the related records came back with this
        // record; otherwise they stay null.
        if (instrument.getCorporate_owner__r() != null) {
            this.owner = instrument.getCorporate_owner__r().getName();
        }

        if (instrument.getCorporate_owner_contact__r() != null) {
            this.contact = instrument.getCorporate_owner_contact__r().getName();
        }

        this.programmingTechnician = instrument.getProgramming_technician__c();
        this.assemblyTechnician = instrument.getAssembly_technician__c();
        this.generation = instrument.getGeneration__c();

        // Subassemblies are loaded before channels so the linking loop below can find them.
        if (instrument.getPCBAs__r() != null) {
            for (final SObject pcba: instrument.getPCBAs__r().getRecords()) {
                this.subassemblies.add(new SFPCBA((PCBA__c) pcba));
            }
        }

        if (instrument.getChannels__r() != null) {
            for (final SObject record: instrument.getChannels__r().getRecords()) {
                final Channel__c channel = (Channel__c) record;
                final SFChannel sfChannel = new SFChannel(channel);
                this.channels.add(sfChannel);

                // Link the channel to the matching subassembly instance already loaded above.
                for (final SFPCBA pcba: this.subassemblies) {
                    // Matching is by serial number. A channel whose PCBA serial matches none keeps
                    // the PCBA object that SFChannel built, and because the loop does not stop at
                    // the first hit, the last match wins when serials repeat.
                    if (pcba.getSerialNumber().equals(sfChannel.getPCBA().getSerialNumber())) {
                        sfChannel.setPCBA(pcba);
                    }
                }
            }
        }

        // Sensors are the last step, so this early return only skips them; anything added after
        // this point would also be skipped for records without sensors.
        if (instrument.getSensors__r() == null) {
            return;
        }

        for (final SObject sensor: instrument.getSensors__r().getRecords()) {
            this.sensors.add(new SFSensor((Sensor__c) sensor));
        }
    }

    /**
     * Uses the default locale's grouping, so in an English locale 10000 becomes "10,000 dbar".
     */
    private String formatPressureRating(final int pressureRating) {
        return String.format("%,d", pressureRating) + " dbar";
    }

    /**
     * Adds the part number and revision to the record, or lists them in nullFields to be cleared
     * when they are null. For firmware newer than Gen3 it touches neither, so those fields are
     * neither written nor cleared. Callers must clear nullFields first and pass it to
     * setFieldsToNull afterwards.
     */
    private void addPartNumberToInstrument(final Instrument2__c instrument) {
        if (FirmwareType.getFirmwareType(firmwareType).isNewerThanGen3()) {
            return;
        }

        if (this.partNumber == null) {
            nullFields.add("Part_number__c");
        } else {
            instrument.setPart_number__c(this.partNumber);
        }

        if (this.partNumberRevision == null) {
            nullFields.add("Part_revision__c");
        } else {
            instrument.setPart_revision__c(this.partNumberRevision);
        }
    }

    /**
     * Creates the list if needed before appending; a duplicate PCBA is appended again, not
     * ignored.
     */
    public void addSubAssembly(final SFPCBA pcba) {
        if (this.subassemblies == null)
            this.subassemblies = new LinkedList<SFPCBA>();

        this.subassemblies.add(pcba);
    }

    public double getAcquisition() {
        return acquisition;
    }

    public String getAssemblyTechnician() {
        return this.assemblyTechnician;
    }


    public String getBatteryCarriages() {
        return this.batteryCarriages;
    }

    public String getBatteryEndCap() {
        return this.batteryEndcap;
    }

    public String getBodyType() {
        return this.bodyType;
    }

    public int getCalibratedPressureRange() {
        return calibratedPressureRange;
    }

    public String getCertificatePath() {
        return this.certificatePath;
    }

    /**
     * Converts each channel in list order into a new Channel__c record, so edits to the returned
     * records do not change this instance.
     */
    public List<Channel__c> getChannelRecords() {
        final List<Channel__c> channels = new LinkedList<Channel__c>();

        for (final SFChannel channel : this.channels) {
            channels.add(channel.toChannelRecord());
        }

        return channels;
    }

    /**
     * The returned list is a copy, but its SFChannel objects are the same ones this instance
     * holds.
     */
    public List<SFChannel> getChannels() {
        return new LinkedList<SFChannel>(this.channels);
    }

    public String getComment() {
        return this.comment;
    }

    public String getContact() {
        return this.contact;
    }

    public String getCPUType() {
        return this.cpuType;
    }

    public double getFastestStorageRate() {
        return this.fastestStorageRate;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public int getFirmwareType() {
        return this.firmwareType;
    }

    public String getFormFactor() {
        return this.formFactor;
    }

    public String getGeneration() {
        return this.generation;
    }

    public String getId() {
        return this.id;
    }

    public double getLatency() {
        return this.latency;
    }

    /**
     * Returns 0 when no date is set, for example after the SFDescription constructor.
     */
    public long getManufactureDate() {
        return this.manufactureDate == null ? 0 : this.manufactureDate.getTimeInMillis();
    }

    public String getMarketingName() {
        return this.marketingName;
    }

    public String getMemorySize() {
        return this.memorySize;
    }

    public String getMemoryType() {
        return this.memoryType;
    }

    public String getOwner() {
        return this.owner;
    }

    /** @return part number from ARENA. If there is none, the part number will be used. */
    public String getArenaPartNumber() {
        return (this.arenaPartNumber == null) ? this.partNumber : this.arenaPartNumber;
    }
    
    /**
     * Unlike getArenaPartNumber this has no fallback to partNumber. "ABC" with revision "B" gives
     * "ABCrevB", a blank revision gives "ABC", and a blank ARENA number gives "".
     */
    public String getArenaPartNumberWithRevision() {
        if (arenaPartNumber == null || arenaPartNumber.isBlank()) {
            return "";
        }
        
        if (partNumberRevision == null || partNumberRevision.isBlank()) {
            return arenaPartNumber;
        }
        
        return arenaPartNumber + "rev" + partNumberRevision;
    }
    
    public String getPartNumber() {
        return this.partNumber;
    }

    public String getPartNumberRevision() {
        return this.partNumberRevision;
    }

    /**
     * "123" with revision "D" gives "123revD". A length check is used here, so a whitespace-only
     * revision is still appended, unlike the isBlank checks above.
     */
    public String getPartNumberWithRevision() {
        if (this.partNumber == null || this.partNumber.length() == 0) {
            return "";
        }
        return this.partNumber + ((this.partNumberRevision == null || this.partNumberRevision.length() == 0) ? "" : "rev" + this.partNumberRevision);
    }

    /**
     * Uses the default locale's grouping with no unit: 750 becomes "750" and 10000 becomes
     * "10,000" in an English locale.
     */
    public String getPressureRatingString() {
        return String.format("%,d", calibratedPressureRange);
    }

    public int getMaximumPressureRange() {
        return this.maximumPressureRange;
    }

    /**
     * Searches a copy of the subassembly list and returns the first PCBA with that address, or
     * null when none matches.
     */
    public SFPCBA getPcbaByAddress(final int address) {
        return getSubassemlies().stream().filter(pcba -> pcba.getAddress() == address).findFirst().orElse(null);
    }

    /**
     * Returns the first PCBA whose serial equals the argument, or null; compared with equals, so
     * the case must match.
     */
    public SFPCBA getPcbaBySerial(final String serial) {
        return getSubassemlies().stream().filter(pcba -> pcba.getSerialNumber().equals(serial)).findFirst().orElse(null);
    }

    public String getProgrammingTechnician() {
        return this.programmingTechnician;
    }

    public double getReadTime() {
        return this.readTime;
    }

    /**
     * The stored ARENA number only, possibly null, without the partNumber fallback of
     * getArenaPartNumber.
     */
    public String getRecordedArenaPartNumber() {
        return arenaPartNumber;
    }

    public String getRecordType() {
        return this.recordType;
    }

    public String getRecordTypeID() {
        return this.recordTypeID;
    }

    /**
     * The text is serialAuxSettings followed by one FE_BAUD line. With empty settings and a feBaud
     * of 115200 the result is "FE_BAUD: 115200\r\n"; an unset feBaud prints -1.
     */
    private String getRevGFactoryDescription() {
        String comment = serialAuxSettings;
        comment += "FE_BAUD: " + this.feBaud + "\r\n";

        return comment;
    }

    public List<SFSensor> getSensors() {
        return new LinkedList<SFSensor>(this.sensors);
    }

    /**
     * An empty Optional means no sensor has that exact serial.
     */
    public Optional<SFSensor> getSFSensorBySerial(final String serial) {
        return getSensors().stream().filter(sensr -> sensr.getSerialNumber().equals(serial)).findFirst();
    }

    public String getSerialBaud() {
        return this.serialBaud;
    }

    /**
     * Returns "" instead of null so callers can use the result without a null check.
     */
    public String getSerialNumber() {
        return this.serialNumber == null ? "" : this.serialNumber;
    }

    public List<SFPCBA> getSubassemlies() {
        return new LinkedList<SFPCBA>(this.subassemblies);
    }

    public BomConfiguration getConfiguration() {
        return this.configuration;
    }

    public boolean hasAggregateSampling() {
        return this.hasAggregateSampling;
    }

    public boolean hasAveraging() {
        return this.averaging;
    }

    public boolean hasBursting() {
        return this.bursting;
    }

    public boolean hasFastAveraging() {
        return this.fastAveraging;
    }

    public boolean hasFastBursting() {
        return this.fastBursting;
    }

    public boolean hasSerialStreaming() {
        return this.serialStreaming;
    }

    public boolean hasTides() {
        return this.tides;
    }

    public boolean hasUsbStreaming() {
        return this.usbStreaming;
    }

    public boolean hasWaves() {
        return this.waves;
    }

    public boolean isMaestro() {
        return this.isMaestro;
    }

    /**
     * Chooses the factory description by comparing firmwareType with the L2_REVG type integer:
     * higher types get "", L2_REVG gets the serial-aux and FE_BAUD text, and every lower value,
     * including an unknown type, gets the legacy listing.
     */
    public String populateFactoryDescriptionField() {
        if (this.firmwareType > FirmwareType.L2_REVG.getTypeInteger()) {
            return "";
        }

        if (this.firmwareType == FirmwareType.L2_REVG.getTypeInteger()) {
            return getRevGFactoryDescription();
        }

        return getLegacyFactoryDescription();
    }

    /**
     * Builds one CRLF-terminated line per subassembly and then one per sensor, in list order.
     * Logger2s records then get an FE_BAUD line and, for the four SOLO_D firmware types, a
     * SAMPLING line.
     */
    private String getLegacyFactoryDescription() {
        final StringBuilder comment = new StringBuilder();

        for (final SFPCBA pcba : subassemblies) {
            // PCBAs with a known type use "TYPE PART SERIAL". Those without one use "SUBASSEMBLY:
            // part | revision | serial" and include the revision.
            if (pcba.getType() != null) {
                comment.append(pcba.getType().getTypeString())
                        .append(" ")
                        .append(pcba.getPartNumber())
                        .append(" ")
                        .append(pcba.getSerialNumber())
                        .append("\r\n");
            } else {
                comment.append("SUBASSEMBLY: ")
                        .append(pcba.getPartNumber())
                        .append(" | ")
                        .append(pcba.getRevision())
                        .append(" | ")
                        .append(pcba.getSerialNumber())
                        .append("\r\n");
            }
        }

        // For example, a sensor named "S" with serial "9" adds "SENSOR: S | 9\r\n".
        for (final SFSensor sensor : sensors) {
            comment.append("SENSOR: ")
                .append(sensor.getName())
                .append(" | ")
                .append(sensor.getSerialNumber())
                .append("\r\n");
        }

        // Only instances whose recordType is exactly "Logger2s" get the FE_BAUD and sampling
        // lines.
        if (this.recordType.equals("Logger2s")) {
            comment.append("FE_BAUD: ")
                .append(this.feBaud)
                .append("\r\n");

            // Maps the stored integer back to a FirmwareType; only the four SOLO_D types add a
            // sampling line, and all other types add nothing.
            switch (FirmwareType.getFirmwareType(this.firmwareType)) {
                case SOLO_D_4HZ:
                    comment.append("SAMPLING: 4Hz\r\n");
                    break;
                case SOLO_D_10HZ:
                    comment.append("SAMPLING: 10Hz\r\n");
                    break;
                case SOLO_D_20HZ:
                    comment.append("SAMPLING: 20Hz\r\n");
                    break;
                case SOLO_D_40HZ:
                    comment.append("SAMPLING: 40Hz\r\n");
                    break;
                case UNKNOWN:
                case L2_REVG:
                default:
                    break;
            }
        }

        return comment.toString();
    }

    /**
     * Removes the first element equal to the argument by equals; a PCBA not in the list is
     * ignored.
     */
    public void removeSubAssembly(final SFPCBA pcba) {
        if (this.subassemblies == null) return;

        this.subassemblies.remove(pcba);
    }

    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException; the
     * same holds for setLatency, setReadTime and setIsMaestro.
     */
    public void setAcquisition(final Double read_time) {
        this.acquisition = read_time;
    }

    public void setArenaPartNumber(final String arenaPartNumber) {
        this.arenaPartNumber = arenaPartNumber;
    }

    public void setAssemblyTechnician(final String technicianID) {
        this.assemblyTechnician = technicianID;
    }

    public void setHasAggregateSampling(final boolean aggregate_sampling) {
        this.hasAggregateSampling = aggregate_sampling;
    }

    public void setAveraging(final boolean averaging) {
        this.averaging = averaging;
    }

    public void setBatteryEndCap(final String battery_endcap) {
        this.batteryEndcap = battery_endcap;
    }

    public void setBodyType(final String bodyType) {
        this.bodyType = bodyType;
    }

    public void setBursting(final boolean bursting) {
        this.bursting = bursting;
    }
    
    public void setCalibratedPressureRange(int calibratedPressureRange) {
        this.calibratedPressureRange = calibratedPressureRange;
    }

    public void setCertificatePath(final String certificatePath) {
        this.certificatePath = certificatePath;
    }

    /**
     * Null is ignored and keeps the current list; any other list is copied, so later changes by
     * the caller do not reach this instance.
     */
    public void setChannels(final List<SFChannel> channels) {
        if (channels != null) this.channels = new LinkedList<SFChannel>(channels);
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public void setCPUType(final String cpu_type) {
        this.cpuType = cpu_type;
    }

    public void setFastAveraging(final boolean fastAveraging) {
        this.fastAveraging = fastAveraging;
    }

    public void setFastBursting(final boolean fast_bursting) {
        this.fastBursting = fast_bursting;
    }

    public void setFastestStorageRate(final double fastestStorageRate) {
        this.fastestStorageRate = fastestStorageRate;
    }

    public void setFirmwareVersion(final String version) {
        this.firmwareVersion = version;
    }

    public void setFirmwareType(final int firmwareType) {
        this.firmwareType = firmwareType;
    }

    public void setFormFactor(final String formFactor) {
        this.formFactor = formFactor;
    }

    public void setGeneration(final String generation) {
        this.generation = generation;
    }

    public void setIsMaestro(final Boolean is_Maestro) {
        this.isMaestro = is_Maestro;
    }

    public void setLatency(final Double latency) {
        this.latency = latency;
    }

    /**
     * Builds a Calendar in the default time zone from epoch milliseconds, the same unit
     * getManufactureDate returns.
     */
    public void setManufactureDate(final long manufacturingDate) {
        this.manufactureDate = Calendar.getInstance();
        this.manufactureDate.setTimeInMillis(manufacturingDate);
    }

    public void setMarketingName(final String product_type) {
        this.marketingName = product_type;
    }

    public void setMemorySize(final String memory_size) {
        this.memorySize = memory_size;
    }

    public void setMemoryType(final String memory_type) {
        this.memoryType = memory_type;
    }

    /**
     * Null, or the same number again, is ignored. A different number clears the revision, so call
     * setPartNumberRevision after this: setting "A1" and then "B2" leaves a null revision until it
     * is set again.
     */
    public void setPartNumber(final String partNumber) {
        if (partNumber == null || partNumber.equals(this.partNumber)) return;

        this.partNumber = partNumber;
        this.partNumberRevision = null;
    }

    public void setPartNumberRevision(final String partNumberRevision) {
        this.partNumberRevision = partNumberRevision;
    }

    public void setPressureVariant(String pressureVariant) {
        this.pressureVariant = pressureVariant;
    }

    public void setProgrammingTechnician(final String technicianID) {
        this.programmingTechnician = technicianID;
    }

    public void setReadTime(final Double read_time) {
        this.readTime = read_time;
    }

    public void setRecordTypeID(final String id) {
        this.recordTypeID = id;
    }

    public void setSensors(final List<SFSensor> sensors) {
        if (sensors != null) this.sensors = new LinkedList<SFSensor>(sensors);
    }

    public void setSerialBaud(final String serialBaud) {
        this.serialBaud = serialBaud;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialStreaming(final boolean serial_streaming) {
        this.serialStreaming = serial_streaming;
    }

    public void setSubassemlies(final List<SFPCBA> subassemblies) {
        if (subassemblies != null) this.subassemblies = new LinkedList<SFPCBA>(subassemblies);
    }

    public void setConfiguration(final BomConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Sets the configuration from a template read in the first configuration format (file, part,
     * deployment, configuration and mechanical sections), which is schema 1.
     */
    public void setTemplate(final ConfigurationFile template) {
        // Jackson converts the template into the schema 1 BOM model by matching its properties; a
        // null template clears the configuration.
        this.configuration = template == null ? null : new ObjectMapper().convertValue(template, BomConfigurationSchema1.class);
    }

    public void setTides(final boolean tides) {
        this.tides = tides;
    }

    public void setUsbStreaming(final boolean usb_streaming) {
        this.usbStreaming = usb_streaming;
    }

    public void setWaves(final boolean waves) {
        this.waves = waves;
    }

    public void setWifiAllowed(final boolean allowed) {
        this.wifiAllowed = allowed;
    }

    /**
     * Builds a reduced record holding identity, manufacture date, firmware version and factory
     * description. It always clears battery carriages, body type, battery endcap and form factor,
     * and handles the part number fields through addPartNumberToInstrument.
     */
    protected Instrument2__c toBasicInstrumentRecord() {
        // Cleared first so field names from an earlier call are not cleared again on this record.
        nullFields.clear();

        final Instrument2__c instrument = new Instrument2__c();

        if (this.recordTypeID != null) instrument.setRecordTypeId(this.recordTypeID);

        instrument.setProduct_type__c(this.marketingName);
        instrument.setName(this.serialNumber);
        instrument.setManufacture_date__c(this.manufactureDate);
        // The stored version string is parsed by FirmwareVersion.of and written back in that
        // class's text form.
        instrument.setFirmware_version__c(FirmwareVersion.of(this.firmwareVersion).toString());
        instrument.setFactory_description__c(populateFactoryDescriptionField());

        nullFields.add("Battery_carriages__c");
        nullFields.add("Body_type__c");
        nullFields.add("Battery_endcap__c");
        nullFields.add("Form_factor__c");
        // Must run before setFieldsToNull below, because it may add part number fields to
        // nullFields.
        addPartNumberToInstrument(instrument);

        // Takes a snapshot of nullFields, so names added after this line would not reach the
        // record.
        instrument.setFieldsToNull(nullFields.toArray(new String[nullFields.size()]));

        return instrument;
    }

    /**
     * Carries only the record type, firmware type, firmware version and CPU type, and leaves
     * nullFields alone, so no other fields are written or cleared by this record.
     */
    protected Instrument2__c toFirmwareUpdatedNotificationRecord() {
        final Instrument2__c instrument = new Instrument2__c();

        if (this.recordTypeID != null) {
            instrument.setRecordTypeId(this.recordTypeID);
        }

        instrument.setFirmware_type__c((double) this.firmwareType);
        instrument.setFirmware_version__c(FirmwareVersion.of(this.firmwareVersion).toString());
        instrument.setCPU_type__c(this.cpuType);

        return instrument;
    }

    /**
     * Builds the full record from every stored field. Battery carriages, part number and part
     * revision may be cleared through nullFields; FEBaud, calibrated pressure range, technicians
     * and generation are written only when set and are otherwise left off.
     */
    protected Instrument2__c toInstrumentRecord() {
        nullFields.clear();
        final Instrument2__c instrument = new Instrument2__c();

        if (this.recordTypeID != null) instrument.setRecordTypeId(this.recordTypeID);

        instrument.setProduct_type__c(this.marketingName);
        instrument.setName(this.serialNumber);
        instrument.setManufacture_date__c(this.manufactureDate);
        instrument.setFirmware_version__c(FirmwareVersion.of(this.firmwareVersion).toString());
        instrument.setFirmware_type__c((double) this.firmwareType);

        // Only positive values are written; the -1 default leaves FEBaud__c off the record without
        // clearing it.
        if (this.feBaud > 0) {
            instrument.setFEBaud__c(Integer.toString(this.feBaud));
        }

        // Always written, so an instance whose cell count was never set sends the default of 1.
        instrument.setCellCount__c(this.batteryCellCount);
        // Battery carriages are kept only for the four model types listed below. Any other model,
        // or a missing value or product type, clears the field on the record.
        if (batteryCarriages == null || productType == null) {
            nullFields.add("Battery_carriages__c");
        } else {
            switch(Model.getModel(productType)) {
                case RBRVIRTUOSO:
                case RBRDUO:
                case RBRCONCERTO:
                case RBRMAESTRO:
                    instrument.setBattery_carriages__c(this.batteryCarriages);
                    break;
                default:
                    nullFields.add("Battery_carriages__c");
            }
        }
        // Part number handling runs before the remaining fields but must come before
        // setFieldsToNull, since it can add to nullFields.
        addPartNumberToInstrument(instrument);
        instrument.setBody_type__c(this.bodyType);
        instrument.setBattery_endcap__c(this.batteryEndcap);
        instrument.setIs_Maestro__c(this.isMaestro);
        instrument.setComment__c(this.comment);
        instrument.setFactory_description__c(populateFactoryDescriptionField());
        instrument.setAggregate__c(this.hasAggregateSampling);
        instrument.setFeatures_averaging__c(this.averaging);
        instrument.setFeatures_fast_averaging__c(this.fastAveraging);
        instrument.setFeatures_bursting__c(this.bursting);
        instrument.setFeatures_fast_bursting__c(this.fastBursting);
        instrument.setFeatures_tides__c(this.tides);
        instrument.setFeatures_fast_tides__c(this.fastTides);
        instrument.setFeatures_waves__c(this.waves);
        instrument.setFeatures_fast_waves__c(this.fastWaves);
        instrument.setSamplingRateMaximum__c(this.fastestStorageRate);
        instrument.setFeatures_Twist__c(this.twist);
        instrument.setWiFi__c(this.wifiAllowed);
        instrument.setThresholding__c(this.thresholding);
        instrument.setFeatures_Regimes__c(this.regimes);
        instrument.setFeatures_directional__c(this.ddsampling);
        instrument.setLatency__c(this.latency);
        instrument.setRead_time__c(this.readTime);
        instrument.setAcquisition__c(this.acquisition);
        instrument.setStreaming_USB__c(this.usbStreaming);
        instrument.setStreaming_serial__c(this.serialStreaming);
        instrument.setSerial_baud__c(this.serialBaud);
        instrument.setMemory_type__c(this.memoryType);
        instrument.setMemory_size__c(this.memorySize);
        instrument.setCPU_type__c(this.cpuType);

        // A zero or negative range is left off rather than written, so the stored value is not
        // overwritten with 0.
        if (this.calibratedPressureRange > 0)
            instrument.setCalibratedPressureRange__c((double) this.calibratedPressureRange);
        instrument.setPressureVariant__c(this.pressureVariant);

        instrument.setForm_factor__c(this.formFactor);

        // The facility is written only together with a programming technician, and only when
        // RuntimeOptions has a current technician whose facility id can be used.
        if (this.programmingTechnician != null) {
            instrument.setProgramming_technician__c(this.programmingTechnician);
            
            if (RuntimeOptions.getTechnician() != null) {
                instrument.setFacility__c(RuntimeOptions.getTechnician().getFacilityId());
            }
        }

        if (this.assemblyTechnician != null) {
            instrument.setAssembly_technician__c(this.assemblyTechnician);
        }

        if (this.generation != null) {
            instrument.setGeneration__c(this.generation);
        }

        // Placed last so every clear request added above is included in the record.
        instrument.setFieldsToNull(nullFields.toArray(new String[nullFields.size()]));

        return instrument;
    }

}
