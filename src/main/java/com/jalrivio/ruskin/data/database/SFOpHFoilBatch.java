/*
 * Copies the supplier serial number, sensor code and pKa from an OpHFoilBatch__c record into an
 * immutable record, turning a null pKa into 0.0.
 */
package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.OpHFoilBatch__c;

public record SFOpHFoilBatch(String serialNumber, String sensorCode, double pKa) {
    public static SFOpHFoilBatch from(OpHFoilBatch__c record) {
        Double pka = record.getPKa__c();
        return new SFOpHFoilBatch(record.getSupplier_Serial_Number__c(),
                record.getSupplier_Sensor_Code__c(),
                pka == null ? 0.0 : pka);
    }
}
