package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * A reference source of the PCal reference database (Mensor controller, Paros gauge, KW tank...),
 * as listed in its calsources table and copied into the pcalsource / calibrationReference table of a
 * calibration file.
 * <p>
 * The database name is "manufacturer_serial", for example "mensor_612676": the manufacturer is the
 * part before the first '_' and the serial the part after the last one (empty without '_'), unless
 * set explicitly.
 */
public class PcalSource {

    private static final String SEPARATOR = "_";

    /**
     * id and sourceId stay 0 when only the name is given.
     */
    private int id;
    private int sourceId;
    private final String name;
    private int modelId;
    private String model;
    private String serial;
    private boolean referenceBarometer;

    public PcalSource(final String name) {
        this.name = name;
    }

    public PcalSource(final int id, final String name) {
        this(name);
        this.id = id;
        // With no separate reference id, the row id also serves as the id in the reference
        // database.
        this.sourceId = id;
    }

    /**
     * A source as copied into a file: its row id there, its id in the reference database and its
     * name.
     */
    public PcalSource(final int id, final int sourceId, final String name) {
        this(name);
        this.id = id;
        this.sourceId = sourceId;
    }

    /**
     * A source as read from the reference database.
     */
    public PcalSource(final int id, final String name, final String model, final boolean referenceBarometer) {
        this(id, name);
        this.model = model;
        this.referenceBarometer = referenceBarometer;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    /**
     * The id of the source in the reference database, for a source copied into a file.
     */
    public int getSourceId() {
        return sourceId;
    }

    /**
     * The name of the source in the reference database.
     */
    public String getDBName() {
        return name;
    }

    public String getManufacturer() {
        if (name == null) {
            return "";
        }
        final int separator = name.indexOf(SEPARATOR);
        // Example: "mensor_612676" gives "mensor". A name without '_' is returned whole as the
        // manufacturer.
        return separator < 0 ? name : name.substring(0, separator);
    }

    public String getSerial() {
        // An explicitly set serial takes precedence over the one parsed from the name, even when
        // it is empty.
        if (serial != null) {
            return serial;
        }
        if (name == null) {
            return "";
        }
        // This uses lastIndexOf, not indexOf, so "kw_paros_1234" gives serial "1234" while its
        // manufacturer is "kw".
        final int separator = name.lastIndexOf(SEPARATOR);
        return separator < 0 ? "" : name.substring(separator + SEPARATOR.length());
    }

    public void setSerial(final String serial) {
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModel(final int modelId, final String model) {
        this.modelId = modelId;
        this.model = model;
    }

    public boolean isReferenceBarometer() {
        return referenceBarometer;
    }

    /**
     * True for a Paroscientific gauge (manufacturer "paros").
     */
    public boolean isParoscientificReference() {
        // Goes through getManufacturer, so "PAROS_123" matches but "kw_paros_1" does not, its
        // manufacturer being "kw".
        return "paros".equalsIgnoreCase(getManufacturer());
    }

    /**
     * "Barometer" for a reference barometer, "Pressure" for the other sources.
     */
    public String getChannel() {
        return referenceBarometer ? "Barometer" : "Pressure";
    }

    @Override
    public String toString() {
        return name;
    }
}
