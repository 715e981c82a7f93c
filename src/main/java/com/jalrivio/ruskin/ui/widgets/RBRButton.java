/*
 * Static factories for SWT check, push and radio buttons. Check and push buttons are first placed
 * in a composite from RBRComposite.getLabelledGenericComposite. getGenericButton then builds them
 * through ButtonBuilder with the given text, tooltip, span and selection. Finally,
 * RBREventListeners attaches the listeners. Each button kind's background depends on whether
 * RuntimeOptions reports Windows. The shorter overloads only fill in defaults: a new line, an
 * empty tooltip and no selection.
 */
package com.jalrivio.ruskin.ui.widgets;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;

import java.util.EventListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This overarching class encompasses buttons such as push buttons, radio buttons and check boxes.
 */
public class RBRButton extends RBRWidget {

    /**
     * Shared by all three button kinds. Every button grabs extra vertical space and is centred
     * vertically, though getRadio later turns the vertical grab off again.
     */
    private static Button getGenericButton(Composite parent, int flags, String label, String toolTip, int
            horizontalSpan, boolean isSelected, Color background) {

        return ButtonBuilder.getBuilder(parent, flags)
                .withBackground(background)
                .withGrabExcessVerticalSpace(true)
                .withHorizontalSpan(horizontalSpan)
                .withSelection(isSelected)
                .withText(label)
                .withToolTip(toolTip)
                .withVerticalAlignment(SWT.CENTER)
                .build();
    }

    private static Button getGenericCheckButton(Composite parent, String label, String tootTip, int
            horizontalSpan, boolean isSelected) {

        // On Windows the check takes the parent's background; elsewhere, null leaves the platform
        // default.
        Color background = RuntimeOptions.isWindows() ? parent.getBackground() : null;

        return getGenericButton(parent, SWT.CHECK, label, tootTip, horizontalSpan, isSelected, background);
    }

    private static Button getGenericPushButton(Composite parent, String label, int horizontalSpan, String toolTip) {
        // Push buttons do the reverse of checks and radios: Windows keeps the default colour and
        // other platforms get white.
        Color background = RuntimeOptions.isWindows() ? null : Colours.WHITE;

        return getGenericButton(parent, SWT.PUSH, label, toolTip, horizontalSpan, false, background);
    }

    private static Button getGenericRadio(Composite parent, String label, String toolTip, int horizontalSpan) {
        // Radios follow the same platform rule as checks.
        Color background = RuntimeOptions.isWindows() ? parent.getBackground() : null;

        return getGenericButton(parent, SWT.RADIO, label, toolTip, horizontalSpan, false, background);
    }

    /**
     * Gets a check button with no tooltip.
     */
    public static Button getCheck(Composite parent, String label, EventListener... listeners) {
        // Defaults here are a new line, an empty tooltip and an unselected state.
        return getCheck(parent, true, label, "", false, listeners);
    }

    /**
     * Gets a check button with no tooltip.
     */
    public static Button getCheck(Composite parent, boolean isNewLine, String label, EventListener... listeners) {

        return getCheck(parent, isNewLine, label, "", false, listeners);
    }

    /**
     * Gets a non-selected check button.
     */
    public static Button getCheck(Composite parent, String label, String toolTip, EventListener... listeners) {

        return getCheck(parent, true, label, toolTip, false, listeners);
    }

    /**
     * Gets a non-selected check button.
     */
    public static Button getCheck(Composite parent, boolean isNewLine, String label, String toolTip,
                                  EventListener... listeners) {

        return getCheck(parent, isNewLine, label, toolTip, false, listeners);
    }

    public static Button getCheck(Composite parent, String label, String toolTip, boolean isSelected,
                                  EventListener... listeners) {

        // Same as the full variant, with isNewLine set to true.
        return getCheck(parent, true, label, toolTip, isSelected, listeners);
    }

    /**
     * Gets a fully customised check button.
     */
    public static Button getCheck(Composite parent, boolean isNewLine, String label, String toolTip, boolean isSelected,
                                  EventListener... listeners) {

        // No title is passed to the composite here, so the label text appears only on the check
        // itself.
        Composite composite = RBRComposite.getLabelledGenericComposite(parent, isNewLine, null);
        int horizontalSpan = getHorizontalSpan(null);
        Button checkButton = getGenericCheckButton(composite, label, toolTip, horizontalSpan, isSelected);

        // Listeners go on the button itself, not on the wrapping composite.
        RBREventListeners.addListeners(checkButton, listeners);

        return checkButton;
    }

    /**
     * Gets an image button.
     */
    public static Button getImage(Composite parent, boolean isNewLine, String label, String toolTip, Image image,
                                  EventListener... listeners) {

        // Built as an ordinary push button, so it keeps the push background and layout; the image
        // is set afterwards, alongside any label text.
        Button imageButton = getPush(parent, isNewLine, label, toolTip, listeners);
        imageButton.setImage(image);

        return imageButton;
    }

    /**
     * Gets a push button with no tooltip.
     */
    public static Button getPush(Composite parent, String label, EventListener... listeners) {
        return getPush(parent, true, label, "", listeners);
    }

    /**
     * Gets a push button with no tooltip.
     */
    public static Button getPush(Composite parent, boolean isNewLine, String label, EventListener... listeners) {
        return getPush(parent, isNewLine, label, "", listeners);
    }

    /**
     * Gets a push button.
     */
    public static Button getPush(Composite parent, String label, String toolTip, EventListener... listeners) {
        return getPush(parent, true, label, toolTip, listeners);
    }

    /**
     * Gets a push button.
     */
    public static Button getPush(Composite parent, boolean isNewLine, String label, String toolTip,
                                 EventListener... listeners) {

        // Only the button is returned, so callers reach the wrapping composite through getParent.
        Composite pushComposite = RBRComposite.getLabelledGenericComposite(parent, isNewLine, null);
        int horizontalSpan = getHorizontalSpan(null);
        Button pushButton = getGenericPushButton(pushComposite, label, horizontalSpan, toolTip);

        RBREventListeners.addListeners(pushButton, listeners);

        return pushButton;
    }

    /**
     * Gets a push button that fills the horizontal space of the window into which it fits.
     */
    public static Button getPushFilling(Composite parent, boolean isNewLine, String label, String toolTip,
                                        EventListener... listeners) {

        Button pushFilling = getPush(parent, isNewLine, label, toolTip, listeners);
        // The cast assumes the builder set a GridData; any other layout data throws
        // ClassCastException. The existing layout data is changed in place, so its span and
        // vertical settings are kept.
        GridData gridData = (GridData)pushFilling.getLayoutData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        return pushFilling;
    }

    /**
     * Gets a push button. Unlike other method, this one comes with a title label.
     */
    public static Button getPush(Composite parent, String title, String label, String toolTip, EventListener...
            listeners) {
        // A call with three string arguments selects this overload rather than the
        // label-and-tooltip one, because a String cannot bind to the EventListener varargs.
        Composite pushComposite = RBRComposite.getLabelledGenericComposite(parent, true, title);
        // Here the span comes from the title, whereas the other push variants pass null.
        Button pushButton = getGenericPushButton(pushComposite, label, getHorizontalSpan(title), toolTip);

        RBREventListeners.addListeners(pushButton, listeners);

        return pushButton;
    }

    /**
     * Gets a non-selected push radio with no tooltip.
     */
    public static Button getRadio(Composite parent, String label, EventListener... listeners) {

        return getRadio(parent, label, "", listeners);
    }

    /**
     * Gets a non-selected push radio.
     */
    public static Button getRadio(Composite parent, String label, String toolTip, EventListener... listeners) {

        // Radios skip the labelled composite and go straight into parent with a span of one.
        Button radioButton = getGenericRadio(parent, label, toolTip, 1);
        GridData radioGridData = (GridData)radioButton.getLayoutData();
        // Turns off the vertical grab that getGenericButton set, so the radio's cell takes no
        // spare height.
        radioGridData.grabExcessVerticalSpace = false;
        RBREventListeners.addListeners(radioButton, listeners);
        return radioButton;
    }

    private RBRButton() {
        // Prevented
    }
}
