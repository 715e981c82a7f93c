/*
 * Turns a locally stored instrument event into a Salesforce usage record. getInstrumentUsage looks
 * up the instrument by serial and fills the fields shared by all events. It then branches on the
 * event's table enum to a populate method that adds the fields for that event type. Null comes
 * back when the lookup fails, the instrument is missing, or the event type has no case. Firmware
 * fields are written only for legacy, non-developer versions, because they are stored as doubles.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.firmware.version.LegacyFirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.database.sqlite.usage.CalibrationEvent;
import com.jalrivio.ruskin.database.sqlite.usage.ConnectionEvent;
import com.jalrivio.ruskin.database.sqlite.usage.DeploymentEvent;
import com.jalrivio.ruskin.database.sqlite.usage.DownloadEvent;
import com.jalrivio.ruskin.database.sqlite.usage.ExportEvent;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareUpdateEvent;
import com.jalrivio.ruskin.database.sqlite.usage.InstrumentEvent;
import com.sforce.soap.enterprise.sobject.Channel__c;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.soap.enterprise.sobject.InstrumentUsage__c;
import com.sforce.soap.enterprise.sobject.SObject;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Converts Instrument Events into InstrumentUsage__c.
 */
public class InstrumentEventInstrumentUsageConverter {
    private static final Logger LOG = Logger.getLogger(InstrumentEventInstrumentUsageConverter.class);

    /**
     * Finds the instrument channel that a deployment thresholds on. The event's index is one lower
     * than channel_index__c, so an event index of "2" matches the channel whose index is 3.0.
     * Returns null when the instrument has no channel relationship loaded or when no channel
     * matches.
     */
    private static String getThresholdChannelId(Instrument2__c instrument, DeploymentEvent ev) {
        double targetIndex = Double.parseDouble(ev.getThresholdChannelIndex()) + 1;
        if (instrument.getChannels__r() == null) {
            return null;
        }
        for (SObject sObject : instrument.getChannels__r().getRecords()) {
            if (((Channel__c) sObject).getChannel_index__c() == targetIndex) {
                return sObject.getId();
            }
        }
        return null;
    }

    /**
     * The casts in the switch depend on the table enum matching the event's concrete class; for
     * example, DEPLOYMENT must be a DeploymentEvent.
     */
    public InstrumentUsage__c getInstrumentUsage(InstrumentEvent ev) {
        InstrumentUsage__c instrumentUsage = new InstrumentUsage__c();
        Instrument2__c instrument = null;
        try {
            instrument = SalesforceManager.getInstrumentRecord(ev.getSerial());
        } catch (SalesforceException ex) {
            LOG.error(ex.getMessage(), ex);
            // A Salesforce lookup error is logged and turned into null, so callers see the same
            // result as for an unknown serial.
            return null;
        }
        if (instrument == null) {
            return null;
        }
        instrumentUsage.setInstrument__c(instrument.getId());
        Calendar timeStampCal = Calendar.getInstance();
        // The event timestamp is in epoch milliseconds and is wrapped in a Calendar in the default
        // time zone, as the Salesforce field requires.
        timeStampCal.setTimeInMillis(ev.getTimeStamp());
        instrumentUsage.setTimestamp__c(timeStampCal);
        instrumentUsage.setIP_private__c(ev.getIpPrivate());
        instrumentUsage.setIP_public__c(ev.getIpPublic());
        instrumentUsage.setLocation__Latitude__s(ev.getLatitude());
        instrumentUsage.setLocation__Longitude__s(ev.getLongitude());
        // The record type is chosen from the event type through a map held by SalesforceManager.
        instrumentUsage.setRecordTypeId(SalesforceManager.getInstrumentUsageRecordTypeIds().get(ev.getEventType()));
        // Map the event-specific fields from the event to the usage.
        switch (ev.getTableEnum()) {
            case CONNECTION:
                return populateFromConnection((ConnectionEvent) ev, instrumentUsage);
            case DEPLOYMENT:
                return populateFromDeployment((DeploymentEvent) ev, instrumentUsage, instrument);
            case DOWNLOAD:
                return populateFromDownload((DownloadEvent) ev, instrumentUsage);
            case EXPORT:
                return populateFromExport((ExportEvent) ev, instrumentUsage);
            case CALIBRATION:
                return populateFromCalibration((CalibrationEvent) ev, instrumentUsage);
            case FIRMWAREUPDATE:
                return populateFromFirmwareUpdate((FirmwareUpdateEvent) ev, instrumentUsage);
            default:
                // Unrecognized event for this system version. Can't convert.
                return null;
        }
    }

    /**
     * Callers parse the version's string form with Double.parseDouble, so only legacy
     * single-number versions are accepted. Developer builds are excluded.
     */
    protected static boolean isValidFirmwareVersionForUsage(FirmwareVersion version) {
        //Check that this is a valid usage firmware version.
        // We're using a legacy single number type and that its not developer.
        return version instanceof LegacyFirmwareVersion && !version.isDeveloper();
    }

    private InstrumentUsage__c populateFromCalibration(
            CalibrationEvent ev,
            InstrumentUsage__c u
    ) {
        u.setChannel_Index__c((double) ev.getChannelIndex());
        // Coefficients stored as NaN are left unset, so the Salesforce field stays empty rather
        // than receiving NaN.
        if (!Double.isNaN(ev.getC0())) {
            u.setC0__c(ev.getC0());
        }
        if (!Double.isNaN(ev.getC1())) {
            u.setC1__c(ev.getC1());
        }
        if (!Double.isNaN(ev.getC2())) {
            u.setC2__c(ev.getC2());
        }
        if (!Double.isNaN(ev.getC3())) {
            u.setC3__c(ev.getC3());
        }
        return u;
    }

    private InstrumentUsage__c populateFromConnection(ConnectionEvent ev, InstrumentUsage__c u) {
        u.setBattery_voltage_external__c(ev.getBatteryVoltageExternal());
        u.setBattery_voltage_internal__c(ev.getBatteryVoltageInternal());
        FirmwareVersion firmwareVersion = FirmwareVersion.of(ev.getFirmware());

        if (isValidFirmwareVersionForUsage(firmwareVersion)) {
            // This runs only after the legacy check, so the version string is expected to parse as
            // a double.
            u.setFirmware__c(Double.parseDouble(firmwareVersion.toString()));
        } else {
            // When the version is rejected, firmware stays unset, but the rest of the connection
            // fields are still filled and the usage is returned.
            LOG.warn("Failed to set usage firmware version due to no support for non-double versions");
        }
        u.setLink_type__c(ev.getLinkType());
        Calendar loggerClockCal = Calendar.getInstance();
        loggerClockCal.setTimeInMillis(ev.getLoggerClock());
        u.setLogger_Clock__c(loggerClockCal);
        u.setStatus__c(ev.getLoggingStatus());
        u.setMemory_usage__c(ev.getMemoryUsage());
        return u;
    }

    private InstrumentUsage__c populateFromDeployment(
            DeploymentEvent ev,
            InstrumentUsage__c u,
            Instrument2__c instrument
    ) {
        // The pattern matches the form java.util.Date.toString produces, which is the form these
        // start and end strings are parsed from.
        long deploymentStart = TimeUtils.parseInstantFromPattern("EEE MMM dd HH:mm:ss z yyyy", ev.getStartTime());
        long deploymentEnd = TimeUtils.parseInstantFromPattern("EEE MMM dd HH:mm:ss z yyyy", ev.getEndTime());
        Calendar deploymentStartCal = Calendar.getInstance();
        Calendar deploymentEndCal = Calendar.getInstance();
        deploymentStartCal.setTimeInMillis(deploymentStart);
        deploymentEndCal.setTimeInMillis(deploymentEnd);
        // Each numeric field is parsed separately. An unparsable value is logged and stored as
        // 0.0, so one bad field does not drop the whole usage.
        try {
            u.setBursting_count__c(Double.parseDouble(ev.getBurstCount()));
        } catch (NumberFormatException e) {
            LOG.error("Error parsing BurstingCount, setting BurstingCount to 0");
            u.setBursting_count__c(0.0);
        }
        try {
            u.setSampling_period__c(Double.parseDouble(ev.getSamplePeriod()));
        } catch (NumberFormatException e) {
            LOG.error("Error parsing SamplingPeriod, setting SamplingPeriod to 0");
            u.setSampling_period__c(0.0);
        }
        try {
            u.setThresholding_interval__c(Double.parseDouble(ev.getThresholdInterval()));
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Thresholding Interval, setting Thresholding Interval to 0");
            u.setThresholding_interval__c(0.0);
        }
        try {
            u.setThresholding_value__c(Double.parseDouble(ev.getThresholdValue()));
        } catch (NumberFormatException e) {
            LOG.error("Error parsing Thresholding Value, setting Thresholding Value to 0");
            u.setThresholding_value__c(0.0);
        }
        u.setDeployment_start_time__c(deploymentStartCal);
        u.setDeployment_end_time__c(deploymentEndCal);
        u.setGate_source__c(ev.getGateSource());
        u.setSampling_mode__c(ev.getSampleMode());
        u.setThresholding_operator__c(ev.getThresholdOperator());
        // The threshold channel is resolved only when thresholding is enabled; otherwise the field
        // is left unset.
        if (ev.getIsThresholdingEnabled()) {
            u.setThresholding_channel__c(getThresholdChannelId(instrument, ev));
        }
        return u;
    }

    private InstrumentUsage__c populateFromDownload(DownloadEvent ev, InstrumentUsage__c u) {
        u.setDownload_size__c(ev.getDownloadSize());
        u.setDownload_duration__c(ev.getDownloadDuration());
        return u;
    }

    private InstrumentUsage__c populateFromExport(ExportEvent ev, InstrumentUsage__c u) {
        u.setExport_format__c(ev.getExportFormat());
        return u;
    }

    /**
     * Sets the firmware fields only when both versions are legacy single-number
     * non-developer versions.
     */
    private InstrumentUsage__c populateFromFirmwareUpdate(FirmwareUpdateEvent ev, InstrumentUsage__c u) {
        FirmwareVersion oldFirmwareVersion = FirmwareVersion.of(ev.getOldFirmwareVersion());
        FirmwareVersion newFirmwareVersion = FirmwareVersion.of(ev.getNewFirmwareVersion());
        // If either version fails, neither firmware field is written, but the usage still carries
        // the common fields.
        if (isValidFirmwareVersionForUsage(oldFirmwareVersion) && isValidFirmwareVersionForUsage(newFirmwareVersion)) {
            u.setPrevious_firmware__c(Double.parseDouble(oldFirmwareVersion.toString()));
            u.setFirmware__c(Double.parseDouble(newFirmwareVersion.toString()));
        } else {
            LOG.warn("Failed to set usage firmware version due to no support for non-double versions");
        }
        return u;
    }

}
