/*
 * Holds a K factor, either as a default unity factor or as a copy of a Salesforce KFactor__c
 * record. It can be written back as a new Salesforce record and formatted as display text. The
 * Salesforce record stores the value as a string, so it is parsed on the way in and stringified on
 * the way out.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.sforce.soap.enterprise.sobject.KFactor__c;

public class KFactor {
    private String id = "";
    private String name = "";
    private String part = "";
    /**
     * The defaults describe a unity factor: value 1, comment "Unity", and the default UTC
     * calibration time as the creation date.
     */
    private double value = 1;
    private String comment = "Unity";
    private long createdDate = TimeUtils.DEFAULT_CALIBRATION_TIME_UTC;
    private boolean isAvailable = true;
    private boolean isDefault = false;
    /**
     * This flag is set only through its setter. Neither the Salesforce constructor nor toSFKFactor
     * touches it.
     */
    private boolean isUnrecognized = false;

    public KFactor() {
        // No parameter constructor.
    }

    public KFactor(KFactor__c k) {
        this.id = k.getId();
        this.createdDate = k.getCreatedDate().getTimeInMillis();
        this.name = k.getName();
        this.part = k.getPartNumber__c();
        // The value arrives as text and is parsed here, so a non-numeric value throws
        // NumberFormatException and no KFactor is built.
        this.value = Double.parseDouble(k.getValue__c());
        this.comment = k.getComment__c();
        this.isAvailable = k.getAvailable__c();
        this.isDefault = k.getDefault__c();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the creation date that was copied from Salesforce, or the default UTC calibration
     * time.
     */
    public long getTime() {
        return createdDate;
    }

    public void setTime(long time) {
        this.createdDate = time;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public boolean isDefaultValue() {
        return isDefault;
    }

    public void setDefaultValue(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public static KFactor getDefault() {
        // Each call returns a new unity instance, so a caller can change the result without
        // affecting anyone else.
        return new KFactor();
    }

    public void setIsUnrecognized(boolean isUnrecognized) {
        this.isUnrecognized = isUnrecognized;
    }

    public boolean isUnrecognized() {
        return this.isUnrecognized;
    }

    public KFactor__c toSFKFactor() {
        // Id, creation date and the unrecognized flag are not copied, so the record carries only
        // the editable fields.
        KFactor__c k = new KFactor__c();
        k.setName(this.name);
        k.setValue__c(Double.toString(this.value));
        k.setPartNumber__c(this.part);
        k.setComment__c(this.comment);
        k.setAvailable__c(this.isAvailable);
        k.setDefault__c(this.isDefault);
        return k;
    }

    public String getDisplayText() {
        // For the defaults this gives "Unity [1.0] (" plus the formatted creation time, then ") ".
        // The double is appended as 1.0, and the text keeps a trailing space.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getComment());
        sb.append(" [");
        sb.append(this.getValue());
        sb.append("]");
        sb.append(" (").append(TimeUtils.formatInstantForCalibrationKFctorUI(this.getTime())).append(") ");
        return sb.toString();
    }
}
