/*
 * Exposes shared LED and warning images. They are looked up in the images plug-in's registry when
 * this class is first loaded, so that plug-in's Activator must already be available. The registry
 * owns and disposes these images, and a key it does not hold yields null.
 */
package com.jalrivio.ruskin.rcp.util;

import com.jalrivio.ruskin.images.Activator;

import org.eclipse.swt.graphics.Image;

public class LedImages {

    public static final Image GREEN_LED = Activator.getDefault()
            .getImageRegistry()
            .get("icons/winch/green.png");

    public static final Image GREY_LED = Activator.getDefault()
            .getImageRegistry()
            .get("icons/winch/grey.png");

    public static final Image RED_LED = Activator.getDefault()
            .getImageRegistry()
            .get("icons/winch/red.png");

    public static final Image AMBER_LED = Activator.getDefault()
            .getImageRegistry()
            .get("icons/winch/amber.png");

    public static final Image WARNING_ICON = Activator.getDefault()
            .getImageRegistry()
            .get("icons/status/warning_16.png");

    private LedImages() {
        // Prevents instantiation
    }

}
