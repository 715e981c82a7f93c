package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.layout.GridLayout;

/**
 * Builds grid layouts: start with {@link #getBuilder()}, set what differs from a one-column
 * layout with SWT's default margins, then {@link #build()}.
 */
public class GridLayoutFactory {

    /**
     * Each builder owns one layout. build returns that same instance, so calling a setter after
     * build changes the layout already handed out.
     */
    private final GridLayout layout = new GridLayout();

    private GridLayoutFactory() {
    }

    public static GridLayoutFactory getBuilder() {
        return new GridLayoutFactory();
    }

    public GridLayoutFactory withNumberOfColumns(int columns) {
        layout.numColumns = columns;
        return this;
    }

    /**
     * Lets the columns take different widths.
     */
    public GridLayoutFactory withColumnsUnequal() {
        layout.makeColumnsEqualWidth = false;
        return this;
    }

    public GridLayoutFactory withLeftMargin(int margin) {
        layout.marginLeft = margin;
        return this;
    }

    public GridLayoutFactory withRightMargin(int margin) {
        layout.marginRight = margin;
        return this;
    }

    public GridLayout build() {
        return layout;
    }
}
