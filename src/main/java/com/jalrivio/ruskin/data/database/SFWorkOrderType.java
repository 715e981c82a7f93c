/*
 * Lists the known work-order record types, each paired with its record-type name, and converts a
 * name back to a constant.
 */
package com.jalrivio.ruskin.data.database;

public enum SFWorkOrderType
{
    SALE        ("Sale"),
    CALIBRATION ("Calibration"),
    LEASE       ("Lease"),
    MTS         ("MTS"),
    RAD_SAM     ("RaD/SaM"),
    REPAIR      ("Repair"),
    UPGRADE     ("Upgrade"),
    REPLACEMENT ("Replacement"),
    UNKNOWN     ("");
    
    private String name;
    
    private SFWorkOrderType( String name )
    {
        this.name = name;
    }
    
    public static SFWorkOrderType getType( String name )
    {
        SFWorkOrderType result = SFWorkOrderType.UNKNOWN;
        
        for( SFWorkOrderType type : SFWorkOrderType.values() )
        {
            // The match is exact and case-sensitive, so "RaD/SaM" gives RAD_SAM but "rad/sam"
            // gives UNKNOWN; a null name also gives UNKNOWN.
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
