/*
 * Lists the known work-order-line record types, each paired with the record-type name that getType
 * matches against.
 */
package com.jalrivio.ruskin.data.database;

public enum SFWorkOrderLineType
{
    INSTRUMENT  ("Instrument"),
    CALIBRATION ("Calibration"),
    ACCESSORY   ("Accessory"),
    UNKNOWN     ("");
    
    private String name;
    
    private SFWorkOrderLineType( String name )
    {
        this.name = name;
    }
    
    public static SFWorkOrderLineType getType( String name )
    {
        SFWorkOrderLineType result = SFWorkOrderLineType.UNKNOWN;
        
        for( SFWorkOrderLineType type : SFWorkOrderLineType.values() )
        {
            // The comparison is exact and case-sensitive; a null or unmatched name leaves the
            // result as UNKNOWN.
            if( type.getName().equals( name ) )
            {
                result = type;
                break;
            }
        }
        
        return result;
    }
    
    public String getName()
    {
        return this.name;
    }
}
