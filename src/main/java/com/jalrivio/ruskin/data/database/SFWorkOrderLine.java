/*
 * Copies the product code, product name, pressure rating and record type from a Salesforce
 * WorkOrderLine__c when it is constructed, and exposes them as read-only values.
 */
package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.WorkOrderLine__c;

public class SFWorkOrderLine
{
    private final String productCode;
    
    private final String productName;
    
    private final String pressureRating;
    
    private final SFWorkOrderLineType recordType;
    
    public SFWorkOrderLine( WorkOrderLine__c workOrderLine )
    {
        this.productCode = workOrderLine.getProductCode__c();
        this.productName = workOrderLine.getProductName__c();
        this.pressureRating = workOrderLine.getPressureRating__c();
        // The record type must be non-null; a name that matches no constant becomes UNKNOWN.
        this.recordType = SFWorkOrderLineType.getType( workOrderLine.getRecordType().getName() );
    }

    public String getPressureRating()
    {
        return this.pressureRating;
    }
    
    public String getProductCode()
    {
        return this.productCode;
    }

    public String getProductName()
    {
        return this.productName;
    }

    public SFWorkOrderLineType getRecordType()
    {
        return this.recordType;
    }
}
