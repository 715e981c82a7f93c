/*
 * Creates a full-width, vertically centred canvas whose height hint follows the parent's font and
 * whose background is picked per platform, then attaches the given listeners.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.builders.CanvasBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RBRCanvas {

    private static Color getGenericCanvasColour(Control parent) {
        // Windows uses the parent's background; other platforms take
        // RBRComposite.getMacOsBackground.
        return RuntimeOptions.isWindows() ? parent.getBackground() : RBRComposite.getMacOsBackground(parent);
    }

    private static Canvas getGeneric(Composite parent) {

        return ((CanvasBuilder)CanvasBuilder.getBuilder(parent)
                .withBackground(getGenericCanvasColour(parent))
                .withGrabExcessHorizontalSpace(true)
                .withHeightHint(getFontHeight(parent))
                .withHorizontalAlignment(SWT.FILL)
                .withVerticalAlignment(SWT.CENTER))
                .build();
    }

    private static int getFontHeight(Composite parent) {
        // Only the first FontData entry is read, and its height is in points.
        int fontHeight = parent.getFont().getFontData()[0].getHeight();
        // Two candidate heights go to ScreenUtils.getWidgetScaling; for example, a 10-point font
        // gives 24 and 20.
        return ScreenUtils.getWidgetScaling((int)(fontHeight * 2.4), (fontHeight * 2));
    }

    public static Canvas get(Composite parent, EventListener... listeners) {
        Canvas canvas = getGeneric(parent);
        RBREventListeners.addListeners(canvas, listeners);
        return canvas;
    }

    private RBRCanvas() {
        // Prevented
    }
}
