/*
 * Holds image resource keys as constants and is never instantiated.
 */
package com.jalrivio.ruskin.rcp.util;

public final class IImageKeys {
    public static final String SPLASH = "splash.png";

    private IImageKeys() {
        // Prevents instantiation
    }
}
