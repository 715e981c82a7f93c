package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Locale;

/**
 * 
 * Part of the RBR instrument configuration file structure.
 * This class defines the basic description of the contents of an instrument configuration file.
 * 
 */
public class FileDescription {
    /**
     * Enumeration used to categorise the type of a configuration file.
     */
    public enum FileType {
        DEPLOYMENT("deployment"),
        FACTORY("factory"),
        SHIPMENT("shipment"),
        TEMPLATE("template"),
        UNKNOWN("unknown");

        /**
         * Looks up the file type by its type string, ignoring case.
         * @return the matching FileType, or UNKNOWN if none matches
         */
        public static FileType getTypeFromString(String value) {
            // The match ignores case, so "Deployment" and "DEPLOYMENT" both give DEPLOYMENT; a
            // null value throws rather than giving UNKNOWN.
            for (FileType ft : FileType.values())
                if (ft.getTypeString().toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT)))
                    return ft;
            return UNKNOWN;
        }

        private String typeString;

        private FileType(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }
    }

    /** The current file format version */
    public static final String CURRENT_VERSION = "2.0.0";

    private String  customer                    = "";
    private String  customerPartNumber          = "";
    /**
     * A description built in code claims the current format version; one parsed from JSON takes
     * the version the file states.
     */
    private String  version                     = CURRENT_VERSION;
    private String  description                 = "";
    private String  topLevelPartNumber          = "";
    private String  topLevelPartNumberRevision  = "";
    private String  filePartNumber              = "";
    private String  filePartNumberRevision      = "";
    /**
     * Defaults to the moment of construction; the JSON constructor replaces it with the date in
     * the file.
     */
    private long    date                        = System.currentTimeMillis();
    private FileType type;

    /**
     * The part and customer fields start as empty strings, so getters return "" rather than null
     * until set.
     */
    public FileDescription(FileType type) {
        this.type = type;
    }

    /**
     * Expects both a "file" and a "part" object at the root; if either is absent, the parse
     * methods are handed null and throw.
     */
    public FileDescription(JsonNode root) {
        JsonNode fileObject = root.get("file");
        JsonNode partObject = root.get("part");
        parseFileDetails(fileObject);
        parsePartDetails(partObject);
    }

    /**
     * Getter for the customer name.
     * 
     * @return customer name (or an empty string if none has been assigned)
     * 
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * Getter for a customer-specific part number (if one exists)
     * 
     * @return part number (or an empty string if no customer part number has been assigned)
     * 
     */
    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    /**
     * Returns the date when the file was created.
     * 
     * @return millisecond time
     */
    public long getDate() {
        return date;
    }

    /**
     * Returns the configuration description.
     * 
     * @return configuration description
     */
    public String getDescription() {
        return description;
    }

    public String getFilePartNumber() {
        return filePartNumber;
    }

    public String getFilePartNumberRevision() {
        return filePartNumberRevision;
    }

    /**
     * Getter for the top level part number.
     * In factory configuration mode, this number is the instrument part number
     * When deploying a file, this may be the number of the kit / assembly
     * containing more than one instrument
     * 
     * @return part number
     * 
     */
    public String getTopLevelPartNumber() {
        return topLevelPartNumber;
    }

    public String getTopLevelPartNumberRevision() {
        return topLevelPartNumberRevision;
    }

    public FileType getType() {
        return type;
    }

    /**
     * This string denotes the format version of the file.
     * @return The format version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Whether this is a deployment description.
     * 
     * @return whether this is a deployment description
     */
    public boolean isDeploymentFile() {
        // Throws if the type was set to null, as the constructor and setType allow.
        return type.equals(FileType.DEPLOYMENT);
    }

    /**
     * Whether this is a shipment description.
     * 
     * @return whether this is a shipment description
     */
    public boolean isShipmentFile() {
        return type.equals(FileType.SHIPMENT);
    }

    private void parseFileDetails(JsonNode fileObj) {
        // Every key read here must be present, because get returns null for a missing key and
        // asText on null throws; an unrecognised type string becomes UNKNOWN rather than failing.
        setType(FileType.getTypeFromString(fileObj.get("type").asText()));
        setVersion(fileObj.get("version").asText());
        setFilePartNumber(fileObj.get("bomnumber").asText());
        setFilePartNumberRevision(fileObj.get("bomrevision").asText());
        // The date text is turned into milliseconds by the file-description date format of
        // TimeUtils.
        setDate(TimeUtils.parseInstantFromFileDescription(fileObj.get("date").asText()));
    }

    private void parsePartDetails(JsonNode partObj) {
        // A customer part number is read only when a customer is given; on its own it is ignored
        // and stays empty.
        if (partObj.has("customer")) {
            setCustomer(partObj.get("customer").asText());
            if (partObj.has("customerpart")) {
                setCustomerPartNumber(partObj.get("customerpart").asText());
            }
        }
        // Unlike the customer fields, description, bomnumber and bomrevision are required in the
        // part object.
        setDescription(partObj.get("description").asText());
        setTopLevelPartNumber(partObj.get("bomnumber").asText());
        setTopLevelPartNumberRevision(partObj.get("bomrevision").asText());
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    /**
     * Sets the date when the file was created.
     * 
     * @param date millisecond time
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Set the configuration description.
     * 
     * @param description configuration description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilePartNumber(String partNumber) {
        this.filePartNumber = partNumber;
    }

    public void setFilePartNumberRevision(String partNumberRevision) {
        this.filePartNumberRevision = partNumberRevision;
    }

    public void setTopLevelPartNumber(String partNumber) {
        this.topLevelPartNumber = partNumber;
    }

    public void setTopLevelPartNumberRevision(String partNumberRevision) {
        this.topLevelPartNumberRevision = partNumberRevision;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
