/*
 * Maps a product-type string onto one of the three constants by name, ignoring case, and returns
 * UNKNOWN when nothing matches.
 */
package com.jalrivio.ruskin.data.configurations.json;

import java.util.Locale;

public enum ProductType
{
    STANDALONE,
    LOGGER,
    UNKNOWN;

    public static ProductType get( String typeString )
    {
        ProductType type = ProductType.UNKNOWN;
        
        for( ProductType t : ProductType.values() )
        {
            // Locale.ROOT keeps lowercasing independent of the default locale; for example,
            // "Logger" matches LOGGER. typeString must be non-null.
            if( t.name().toLowerCase( Locale.ROOT ).equals( typeString.toLowerCase( Locale.ROOT ) ) )
            {
                type = t;
                break;
            }
        }

        return type;
    }
}
