/*
 * Holds one PCBA's part number, revision, serial number, firmware version and type, base address
 * and junked flag, and converts between it and a PCBA__c record. Fields start as empty strings,
 * address -1 and junked false. The PCBA__c constructor maps null record values onto those
 * defaults, and toPCBARecord skips unset or unparseable values when writing a record. Part number
 * and revision also travel as one "rev"-joined string.
 */
package com.jalrivio.ruskin.data.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;
import com.sforce.soap.enterprise.sobject.PCBA__c;

import java.util.Objects;

import org.apache.log4j.Logger;

public class SFPCBA {

    private static final Logger LOG    = Logger.getLogger(SFPCBA.class);
    public static final  String PREFIX = "B";

    private IModuleType type;
    private String      partNumber      = "";
    private String      revision        = "";
    private String      serialNumber    = "";
    private String      firmwareVersion = "";
    private String      fwType          = "";
    /**
     * -1 marks an unknown address; toPCBARecord writes the address only when it is greater than 0.
     */
    private int         address         = -1;
    private boolean     junked          = false;

    public SFPCBA() {
    }

    public SFPCBA(IModuleType type, String partNumber, String serialNumber) {
        this.type = type;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    /**
     * The record's Name is stored without the "B" stripping that setSerialNumber applies. A null
     * base address becomes -1 and a fractional one is truncated, so 12.7 becomes 12. A null junked
     * flag counts as false.
     */
    public SFPCBA(PCBA__c pcba) {
        this.partNumber = Objects.toString(pcba.getPart_number__c(), "");
        this.serialNumber = Objects.toString(pcba.getName(), "");
        this.revision = Objects.toString(pcba.getRevision__c(), "");
        this.fwType = Objects.toString(pcba.getFW_type__c(), "");
        this.firmwareVersion = Objects.toString(pcba.getFW_version__c(), "");
        this.address = pcba.getBaseAddress__c() == null ? -1 : pcba.getBaseAddress__c().intValue();
        this.junked = pcba.getJunked__c() != null && pcba.getJunked__c();
    }

    public SFPCBA(String partNumber, String serialNumber) {
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public SFPCBA(String partNumber, String revision, String serialNumber) {
        this.partNumber = partNumber;
        this.revision = revision;
        this.serialNumber = serialNumber;
    }

    /**
     * Equality is decided by comparing all fields, including type and junked.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SFPCBA))
            return false;
        SFPCBA other = (SFPCBA) obj;
        return address == other.address && Objects.equals(firmwareVersion, other.firmwareVersion)
                && Objects.equals(fwType, other.fwType) && junked == other.junked
                && Objects.equals(partNumber, other.partNumber) && Objects.equals(revision, other.revision)
                && Objects.equals(serialNumber, other.serialNumber) && Objects.equals(type, other.type);
    }

    public int getAddress() {
        return this.address;
    }

    public String getFirmwareType() {
        return this.fwType;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getPartNumber() {
        return this.partNumber;
    }

    @JsonIgnore
    public String getPartWithRevision() {
        if (this.partNumber != null && this.revision != null) {
            return this.partNumber + "rev" + this.revision;
        }
        return "";
    }

    public String getRevision() {
        return this.revision;
    }

    public String getSerialNumber() {
        // A serial number set to null through a constructor or setSerialNumber reads back as "".
        if (this.serialNumber == null) {
            return "";
        }
        return this.serialNumber;
    }

    public IModuleType getType() {
        return this.type;
    }

    /**
     * Hashes the same eight fields that equals compares, so equal objects hash alike; change both
     * together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(address, firmwareVersion, fwType, junked, partNumber, revision, serialNumber, type);
    }

    public boolean isJunked() {
        return this.junked;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setFirmwareType(String firmwareType) {
        this.fwType = firmwareType;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setJunked(boolean junked) {
        this.junked = junked;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    /**
     * Splits on "rev": "1234rev3" gives part "1234" and revision "3". Both "1234" and "1234rev"
     * give revision "", since split drops trailing empty pieces. The argument must not be null.
     */
    public void setPartNumberWithRevision(String fullPartNumber) {
        String[] params = fullPartNumber.split("rev");
        this.setPartNumber(params[0]);
        this.setRevision(params.length > 1 ? params[1] : "");
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setSerialNumber(String serialNumber) {

        // Strips every "B" from the serial ID
        this.serialNumber = serialNumber == null ? serialNumber : serialNumber.replace("B", "");
    }

    public void setType(IModuleType type) {
        this.type = type;
    }

    /**
     * Builds a new PCBA__c from the current fields. A null part number, revision or firmware type
     * leaves that record field unset, the serial number goes to Name as it is, and junked is
     * always written.
     */
    public PCBA__c toPCBARecord() {
        PCBA__c pcba = new PCBA__c();
        pcba.setName(this.serialNumber);
        if (this.partNumber != null) {
            pcba.setPart_number__c(this.partNumber);
        }
        if (this.revision != null) {
            pcba.setRevision__c(this.revision);
        }
        if (this.firmwareVersion != null && !this.firmwareVersion.isBlank()) {
            try {
                // The version is written in the form FirmwareVersion gives it. If parsing throws
                // IllegalArgumentException, a warning is logged, the field stays unset and the
                // record is still returned.
                pcba.setFW_version__c(FirmwareVersion.of(this.firmwareVersion).toString());
            } catch (IllegalArgumentException e) {
                LOG.warn(String.format("PCBA %s has an unparseable firmware version '%s'", serialNumber, firmwareVersion));
            }
        }
        if (this.fwType != null) {
            pcba.setFW_type__c(this.fwType);
        }
        if (this.address > 0) {
            pcba.setBaseAddress__c((double) this.address);
        }
        pcba.setJunked__c(this.junked);
        return pcba;
    }
}
