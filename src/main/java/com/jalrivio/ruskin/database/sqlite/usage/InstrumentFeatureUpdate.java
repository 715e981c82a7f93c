/*
 * Immutable record of one feature value to be written for an instrument, identified by row id and
 * instrument serial.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.instrument.feature.InstrumentFeature;

import java.util.Objects;

public class InstrumentFeatureUpdate implements DatabaseWritable {

    private final int id;
    private final String instrumentSerialId;
    private final InstrumentFeature feature;
    private final String featureValue;

    public InstrumentFeatureUpdate(int id, String instrumentSerialId, InstrumentFeature feature, String featureValue) {
        this.id = id;
        // A null serial or value throws NullPointerException here, while feature is not checked
        // and may be null.
        this.instrumentSerialId = Objects.requireNonNull(instrumentSerialId);
        this.feature = feature;
        this.featureValue = Objects.requireNonNull(featureValue);
    }

    public InstrumentFeature getFeature() {
        return feature;
    }

    /**
     * Returns the stored String, typed as Object.
     */
    public Object getFeatureValue() {
        return featureValue;
    }

    public int getId() {
        return id;
    }

    public String getInstrumentSerialId() {
        return instrumentSerialId;
    }

}
