package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Static factory methods that create SWT push, check and radio buttons with common text, state,
 * tooltip, font and listener settings on a given parent.
 */
public class ButtonFactory {

    /**
     * Every button comes through here: the style bit picks push, check or radio, and a null
     * listener adds none.
     */
    private static Button getButton(Composite parent, int style, String text, SelectionListener listener) {
        Button button = new Button(parent, style);
        // A null text becomes an empty string, as with the label factory.
        button.setText(text == null ? "" : text);
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    /* Check buttons */

    public static Button getCheckButton(Composite parent, String text, SelectionListener listener) {
        // The overloads build on one another, each adding one setting to a simpler variant, so the
        // style and listener handling stay in getButton.
        return getButton(parent, SWT.CHECK, text, listener);
    }

    public static Button getCheckButton(Composite parent, String text, String toolTip, SelectionListener listener) {
        Button button = getCheckButton(parent, text, listener);
        button.setToolTipText(toolTip);
        return button;
    }

    public static Button getCheckButton(Composite parent, String text, boolean isSelected) {
        Button button = getCheckButton(parent, text, (SelectionListener) null);
        // Sets the initial state only; setSelection does not send a selection event.
        button.setSelection(isSelected);
        return button;
    }

    public static Button getCheckButton(Composite parent, String text, boolean isSelected, Font font) {
        Button button = getCheckButton(parent, text, isSelected);
        button.setFont(font);
        return button;
    }

    public static Button getCheckButton(Composite parent, String text, boolean isSelected, boolean isEnabled, Font font) {
        Button button = getCheckButton(parent, text, isSelected, font);
        button.setEnabled(isEnabled);
        return button;
    }

    /* Push buttons */

    public static Button getPushButton(Composite parent, String text, SelectionListener listener) {
        return getButton(parent, SWT.PUSH, text, listener);
    }

    public static Button getPushButton(Composite parent, String text, SelectionListener listener, boolean isEnabled) {
        Button button = getPushButton(parent, text, listener);
        button.setEnabled(isEnabled);
        return button;
    }

    public static Button getPushButton(Composite parent, String text, String toolTip, SelectionListener listener) {
        Button button = getPushButton(parent, text, listener);
        button.setToolTipText(toolTip);
        return button;
    }

    /* Radio buttons */

    public static Button getRadioButton(Composite parent, String text, SelectionListener listener) {
        return getButton(parent, SWT.RADIO, text, listener);
    }

    /**
     * A radio button spanning the given number of grid columns and rows of its parent.
     */
    public static Button getRadioButton(Composite parent, String text, String toolTip, SelectionListener listener,
            int horizontalSpan, int verticalSpan) {
        Button button = getRadioButton(parent, text, listener);
        button.setToolTipText(toolTip);
        // Fills its cells horizontally and is centred vertically, grabbing no extra space.
        // GridData only works when the parent has a GridLayout.
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, horizontalSpan, verticalSpan));
        return button;
    }
}
