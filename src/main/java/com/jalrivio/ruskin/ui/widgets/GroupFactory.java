package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Static factory methods that create titled SWT groups with a grid layout, margins and
 * background.
 */
public class GroupFactory {

    /**
     * Passing this as a background leaves SWT to use the platform's default colour.
     */
    public static final Color SYSTEM_DEFAULT = null;

    /**
     * A group filling its cell horizontally, with the group margins and group background.
     */
    public static Group getGroup(Composite parent, int columns, String text) {
        // Grabs extra horizontal space only.
        return getGroup(parent, columns, text, true, false, WidgetPreferences.GROUP_COLOUR);
    }

    public static Group getGroup(Composite parent, int columns, String text, Color background) {
        return getGroup(parent, columns, text, true, false, background);
    }

    /**
     * A group that uses the given layout.
     */
    public static Group getGroup(Composite parent, GridLayout layout, String text) {
        // The column count comes from the given layout. That layout then replaces the one getGroup
        // made, so its own margins apply rather than the group margins.
        Group group = getGroup(parent, layout.numColumns, text);
        group.setLayout(layout);
        return group;
    }

    /**
     * A group with the group background that grabs the extra horizontal and/or vertical space.
     */
    public static Group getDefaultGroup(Composite parent, int columns, String text, boolean grabHorizontal,
            boolean grabVertical) {
        return getGroup(parent, columns, text, grabHorizontal, grabVertical, WidgetPreferences.GROUP_COLOUR);
    }

    public static Group getGroup(Composite parent, int columns, String text, boolean grabHorizontal, boolean grabVertical,
            Color background) {
        Group group = new Group(parent, SWT.NONE);
        // Group.setText throws on null, so null becomes an empty string.
        group.setText(text == null ? "" : text);
        GridLayout layout = new GridLayout(columns, false);
        // The group margins apply here, not the composite margins.
        layout.marginWidth = WidgetPreferences.GROUP_MARGIN_WIDTH;
        layout.marginHeight = WidgetPreferences.GROUP_MARGIN_HEIGHT;
        group.setLayout(layout);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical));
        group.setBackground(background);
        return group;
    }

    /**
     * A group with the group background that grabs the extra space as asked and spans the given
     * number of cells of the parent's grid.
     */
    public static Group getGroup(Composite parent, int columns, String text, boolean grabHorizontal, boolean grabVertical,
            int horizontalSpan, int verticalSpan) {
        Group group = getDefaultGroup(parent, columns, text, grabHorizontal, grabVertical);
        // Replaces the layout data set by getDefaultGroup with the same fill and grab plus the
        // spans.
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical, horizontalSpan, verticalSpan));
        return group;
    }
}
