/*
 * Maps a message Severity to the colour used to display it.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.graphics.Color;

public class LabelUtils {

    public static Color toColour(Severity messageType) {
        // The switch has no default, so it must name every Severity constant; a null severity
        // throws NullPointerException.
        return switch (messageType) {
            case INFO -> Colours.GREEN_MESSAGE;
            case WARNING -> Colours.ORANGE_MESSAGE;
            case CRITICAL -> Colours.RED_MESSAGE;
            case NONE -> Colours.BLACK_MESSAGE;
        };
    }

    private LabelUtils() {
        // Prevented
    }
}
