package com.jalrivio.ruskin.ui.widgets;

import java.util.Optional;

import org.eclipse.swt.widgets.Widget;

/**
 * Wraps a widget that may be missing or already disposed, so the caller acts on it only when it
 * can be used, e.g. {@code Accessible.of(button).ifPresent(b -> b.setEnabled(true))}.
 */
public final class Accessible {

    private Accessible() {
    }

    /**
     * @return the widget, or empty when it is null or disposed
     */
    public static <T extends Widget> Optional<T> of(T widget) {
        // Optional.of throws on null, so a null widget must already be turned away by
        // isAccessible.
        return WidgetUtilities.isAccessible(widget) ? Optional.of(widget) : Optional.empty();
    }
}
