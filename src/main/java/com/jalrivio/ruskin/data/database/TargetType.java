package com.jalrivio.ruskin.data.database;

/**
 * Identifies what kind of object an operation targets.
 */
public enum TargetType {
    INSTRUMENT,     // Target is a logger
    SENSOR,         // Target is a sensor
    RECORD_ID       // Target is a Salesforce record ID
}
