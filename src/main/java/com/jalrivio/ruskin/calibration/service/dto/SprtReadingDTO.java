/*
 * Carries one temperature reading for a sprt and job as a plain bean mapped by Jackson's default
 * property handling, with unknown JSON fields ignored.
 */
package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SprtReadingDTO {
    private int id;
    private int sprtId;
    private int jobId;
    private double temperature;
    /**
     * Timestamp is a java.util.Date subtype, so its JSON form follows the mapper's date settings
     * rather than the text form used for instrument readings.
     */
    private Timestamp createDateTime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getSprtId() { return sprtId; }
    public void setSprtId(int sprtId) { this.sprtId = sprtId; }

    public int getJobId() { return jobId; }
    public void setJobId(int jobId) { this.jobId = jobId; }

    public double getTemperature() { return temperature; }
    public void setTemperature(double temperature) { this.temperature = temperature; }

    public Timestamp getCreateDateTime() { return createDateTime; }
    public void setCreateDateTime(Timestamp createDateTime) { this.createDateTime = createDateTime; }
}
