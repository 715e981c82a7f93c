/*
 * Two power schemes; isMagic reports whether this is MAGIC.
 */
package com.jalrivio.ruskin.data.solo2;

public enum PowerScheme{
    REGULAR,
    MAGIC;
    
    
    public boolean isMagic(){
        return this.equals(MAGIC);
    }
}
