package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.FoilBatch__c;

/**
 * One optode foil batch, known by its part number, which is the Name of its Salesforce FoilBatch__c
 * record.
 */
public class SFFoilBatch {

    private final String partNumber;

    public SFFoilBatch(String partNumber) {
        this.partNumber = partNumber;
    }

    /**
     * Only the Name is kept, so toFoilBatchRecord() gives back a record that has just that name.
     */
    public SFFoilBatch(FoilBatch__c foilBatch) {
        this(foilBatch.getName());
    }

    public String getPartNumber() {
        return partNumber;
    }

    /**
     * Builds a new FoilBatch__c each call, naming the batch so that Salesforce can relate it.
     */
    public FoilBatch__c toFoilBatchRecord() {
        FoilBatch__c foilBatch = new FoilBatch__c();
        foilBatch.setName(partNumber);
        return foilBatch;
    }
}
