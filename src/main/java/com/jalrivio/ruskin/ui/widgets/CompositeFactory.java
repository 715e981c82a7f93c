package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Static factory methods that create SWT composites with a grid layout of a given number of
 * columns, margins, background and width.
 */
public class CompositeFactory {

    public static final Color WHITE = Colours.WHITE;
    /**
     * Passing this as a background leaves SWT to use the platform's default colour.
     */
    public static final Color SYSTEM_DEFAULT = null;

    /**
     * A composite filling its cell, with the default widget margins and background.
     */
    public static Composite getDefaultComposite(Composite parent, int columns) {
        // Unlike the other short overloads, this one uses the composite colour rather than the
        // platform default.
        return getComposite(parent, columns, WidgetPreferences.DEFAULT_MARGIN_WIDTH, WidgetPreferences.DEFAULT_MARGIN_HEIGHT,
                WidgetPreferences.COMPOSITE_COLOUR);
    }

    public static Composite getComposite(Composite parent, int columns) {
        return getComposite(parent, columns, WidgetPreferences.DEFAULT_MARGIN_WIDTH, WidgetPreferences.DEFAULT_MARGIN_HEIGHT,
                SYSTEM_DEFAULT);
    }

    /**
     * A composite whose margins are all the given size.
     */
    public static Composite getComposite(Composite parent, int columns, int margin) {
        // One value serves as both margins, e.g. 5 gives 5 pixels on the left, right, top and
        // bottom.
        return getComposite(parent, columns, margin, margin, SYSTEM_DEFAULT);
    }

    public static Composite getComposite(Composite parent, int columns, int marginWidth, int marginHeight) {
        return getComposite(parent, columns, marginWidth, marginHeight, SYSTEM_DEFAULT);
    }

    /**
     * A composite whose margins are all the given size, on the given background.
     */
    public static Composite getComposite(Composite parent, int columns, int margin, Color background) {
        return getComposite(parent, columns, margin, margin, background);
    }

    public static Composite getComposite(Composite parent, int columns, Color background) {
        return getComposite(parent, columns, WidgetPreferences.DEFAULT_MARGIN_WIDTH, WidgetPreferences.DEFAULT_MARGIN_HEIGHT,
                background);
    }

    /**
     * A composite on the given background, asking for the given width.
     */
    public static Composite getComposite(Composite parent, int columns, Color background, int widthHint) {
        Composite composite = getComposite(parent, columns, background);
        ((GridData) composite.getLayoutData()).widthHint = widthHint;
        return composite;
    }

    /**
     * Every overload ends here. The composite fills its cell both ways but grabs only extra
     * horizontal space. Its columns may take unequal widths.
     */
    public static Composite getComposite(Composite parent, int columns, int marginWidth, int marginHeight, Color background) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        composite.setBackground(background);
        return composite;
    }
}
