package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.Sensor__c;

import java.util.Objects;

/**
 * Mutable holder for one sensor record, converted from the Salesforce Sensor__c object. A sensor's
 * record name is its serial number; its name is what the sensor is, which for a record read from
 * Salesforce is its model.
 */
public class SFSensor {

    /**
     * Stays null for a sensor made by hand; only the Salesforce constructor sets it.
     */
    private String id;
    private String name = "";
    private String serialNumber = "";
    private String model = "";
    /**
     * Null when the record has none or the sensor was made by hand. Unlike the other text fields,
     * it is not turned into an empty string.
     */
    private String partNumber;
    /**
     * NaN when the record has no pressure rating.
     */
    private double pressureRating = Double.NaN;
    private Double r1;
    private Double r2;
    private Double r3;
    private Double r4;
    private boolean junked = false;

    /**
     * A sensor entered by hand, not yet in Salesforce.
     */
    public SFSensor(String name, String serialNumber) {
        // Leaves the model empty, the pressure rating NaN, and the id and part number null.
        this.name = name;
        this.serialNumber = serialNumber;
    }

    public SFSensor(Sensor__c sensor) {
        // Nulls from Salesforce become empty strings, except the part number, which callers test
        // for null.
        this.id = sensor.getId();
        this.serialNumber = Objects.toString(sensor.getName(), "");
        this.model = Objects.toString(sensor.getModel__c(), "");
        // The name mirrors the model, so an empty model gives an empty name.
        this.name = this.model;
        this.partNumber = sensor.getPart_number_c__c();
        // The null test must come first, because unboxing a null Double throws
        // NullPointerException.
        this.pressureRating = sensor.getPressure_rating__c() == null ? Double.NaN : sensor.getPressure_rating__c();
        this.r1 = sensor.getR1__c();
        this.r2 = sensor.getR2__c();
        this.r3 = sensor.getR3__c();
        this.r4 = sensor.getR4__c();
        // A null junked flag counts as not junked.
        this.junked = Boolean.TRUE.equals(sensor.getJunked__c());
    }

    /**
     * @return the Salesforce record id, null for a sensor not read from Salesforce
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public double getPressureRating() {
        return pressureRating;
    }

    /**
     * @return R1 as text, empty when the record has none
     */
    public String getR1String() {
        return toText(r1);
    }

    public String getR2String() {
        return toText(r2);
    }

    public String getR3String() {
        return toText(r3);
    }

    public String getR4String() {
        return toText(r4);
    }

    public boolean isJunked() {
        return junked;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    /**
     * Uses the Double.toString form: 1.5 gives "1.5" and 100 gives "100.0".
     */
    private static String toText(Double value) {
        return value == null ? "" : value.toString();
    }
}
