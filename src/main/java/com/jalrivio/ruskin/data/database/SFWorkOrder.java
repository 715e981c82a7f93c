/*
 * Copies the fields it needs from a Salesforce WorkOrder__c into a plain object when it is
 * constructed. Account and contact names default to empty strings, and their ids stay null when
 * the matching relation is absent. Lines are attached later through setWorkOrderLines and handed
 * out as copies, so callers cannot alter the stored array.
 */
package com.jalrivio.ruskin.data.database;

import com.sforce.soap.enterprise.sobject.WorkOrder__c;

import java.util.Arrays;

public class SFWorkOrder
{
    private final String id;
    
    private final String name;

    private String account = "";
    
    private String contact = "";
    
    private SFWorkOrderType type;
    
    private String accountID;
    
    private String contactID;
    
    private SFWorkOrderLine[] lines;
    
    private final long createdDate;

    public SFWorkOrder( WorkOrder__c workOrder )
    {
        this.id = workOrder.getId();
        this.name = workOrder.getName();
        
        // Related account and contact records may be absent from the query result, so each one is
        // checked before it is read.
        if( workOrder.getAccount__r() != null )
        {
            this.account = workOrder.getAccount__r().getName();
        }

        if( workOrder.getContact__r() != null )
        {
            this.contact = workOrder.getContact__r().getName();
            if( workOrder.getContact__r().getId() != null )
            {
                this.contactID = workOrder.getContact__r().getId();
            }
        }

        // Without a record type the type stays null; a name that matches no constant gives
        // UNKNOWN.
        if( workOrder.getRecordType() != null )
        {
            this.type = SFWorkOrderType.getType( workOrder.getRecordType().getName() );
        }
        
        if( workOrder.getAccount__r() != null )
        {
            this.accountID = workOrder.getAccount__r().getId();
        }

        // Stored as epoch milliseconds; the work order must carry a created date.
        this.createdDate = workOrder.getCreatedDate().getTimeInMillis();
    }

    public String getAccountID()
    {
        return this.accountID;
    }

    public String getAccountName()
    {
        return this.account;
    }
    
    public String getContactID()
    {
        return this.contactID;
    }

    public String getContactName()
    {
        return this.contact;
    }
    
    public long getCreatedDate()
    {
        return this.createdDate;
    }

    public String getId()
    {
        return this.id;
    }
    
    public SFWorkOrderLine[] getInstrumentWorkOrderLines()
    {
        // Keeps only the lines whose record type is INSTRUMENT, working on the copy from
        // getWorkOrderLines, so a work order with no lines yields an empty array.
        return Arrays.asList( this.getWorkOrderLines() ).stream().filter( l -> l.getRecordType().equals( SFWorkOrderLineType.INSTRUMENT ) ).toArray( SFWorkOrderLine[]::new );
    }
    
    public String getName()
    {
        return this.name;
    }

    public SFWorkOrderType getType()
    {
        return this.type;
    }
    
    public SFWorkOrderLine[] getWorkOrderLines()
    {
        // Returns a copy, or an empty array if no lines were ever set.
        return this.lines == null ? new SFWorkOrderLine[0] : this.lines.clone();
    }
    
    public void setWorkOrderLines( SFWorkOrderLine[] lines )
    {
        // A null argument is stored as an empty array, and any other array is cloned.
        this.lines = lines == null ? new SFWorkOrderLine[0] : lines.clone();
    }
}
