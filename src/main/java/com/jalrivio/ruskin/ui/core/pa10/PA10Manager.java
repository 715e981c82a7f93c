package com.jalrivio.ruskin.ui.core.pa10;

import com.jalrivio.ruskin.ui.core.Registry;

/*
 * A singleton manager class to get access to all the 
 * PA10 instruments added to the instrument tree
 */
public class PA10Manager {
    /**
     * Created eagerly at class load, so every caller shares one registry.
     */
    private static final PA10Manager singleton = new PA10Manager();
    private final Registry registry = new PA10Registry();

    /**
     * Gets the singleton PA10Manager
     */
    public static PA10Manager getSingleton() {
        return singleton;
    }
    
    private PA10Manager () {
    }
    
    public Registry getRegistry() {
        return registry;
    }
}
