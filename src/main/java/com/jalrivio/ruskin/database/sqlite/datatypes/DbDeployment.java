package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * One row of the deployment table of an RSK file: a labelled, described time span. Times are in
 * milliseconds; a deployment not yet stored has id -1.
 */
public class DbDeployment {

    private final int id;
    private final String label;
    private final String description;
    private final long startTime;
    private final long endTime;

    public DbDeployment(final int id, final String label, final String description, final long startTime,
            final long endTime) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DbDeployment(final String label, final String description, final long startTime, final long endTime) {
        // -1 marks a deployment not yet stored. Every field is final, so the id the database
        // assigns needs a new instance built with the five-argument constructor.
        this(-1, label, description, startTime, endTime);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
