/*
 * Static helpers that create SWT Label widgets in a given parent and optionally set text, image,
 * background or GridData layout. Most variants start from getDefaultLabel, so they turn null text
 * into an empty string. The read-only variants pass text straight to setText instead.
 * getWidestSize creates and disposes a throwaway label only to measure text.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.ui.core.Colours;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabelFactory {

    public static final Color WHITE = Colours.WHITE;
    /**
     * Passing this null as a background makes SWT fall back to the control's default system
     * background.
     */
    public static final Color SYSTEM_DEFAULT = null;

    public static Label getImageLabel(Composite parent, Image image) {
        Label label = getDefaultLabel(parent, "");

        label.setImage(image);

        return label;
    }

    public static Label getLabel(Composite parent, String text, Color background) {
        Label label = getDefaultLabel(parent, text);

        label.setBackground(background);

        return label;
    }

    public static Label getLabel(Composite parent, String text) {
        return getDefaultLabel(parent, text);
    }

    public static Label getLabel(Composite parent, String text, int numSpanColumns) {
        Label label = getLabel(parent, text);
        // The label fills its cell in both directions, grabs extra width, and spans numSpanColumns
        // columns and one row.
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, numSpanColumns, 1));
        return label;
    }

    public static Label getDefaultLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        // Null text becomes an empty label, because SWT's Label.setText rejects a null argument.
        label.setText(text == null ? "" : text);
        return label;
    }

    public static Label getReadDropLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Unlike getDefaultLabel, this path does not replace null text.
        label.setText(text);
        label.setBackground(parent.getBackground());
        return label;
    }

    public static Label getReadOnlyLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.READ_ONLY);

        label.setText(text);

        return label;
    }

    public static Label getReadOnlyLabel(Composite parent, String text, int widthHint) {
        Label label = getReadOnlyLabel(parent, text);

        GridData gd = new GridData();
        gd.widthHint = widthHint;
        label.setLayoutData(gd);

        return label;
    }

    public static int getWidestSize(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // Minus one is SWT.DEFAULT, so this is the text's preferred width plus 15 pixels of
        // padding; text measuring 80 pixels yields 95. The label is disposed straight after, so it
        // does not stay in the parent.
        int width = label.computeSize(-1, -1).x + 15;
        label.dispose();
        return width;
    }

    public static Label getLabel(Composite parent, String title, int widthHint, boolean grabExessHorizontal,
                                 boolean grabExessVertical, int hspan, int vspan) {

        Label label = LabelFactory.getDefaultLabel(parent, title);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, grabExessHorizontal, grabExessVertical, hspan, vspan);
        gridData.widthHint = widthHint;

        label.setLayoutData(gridData);

        return label;
    }
}
