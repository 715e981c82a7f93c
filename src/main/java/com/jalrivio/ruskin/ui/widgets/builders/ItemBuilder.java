/*
 * Holds the text and image common to SWT Item builders and writes them onto the item in build(T),
 * image first, after the superclass build has run.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

public abstract class ItemBuilder<B extends ItemBuilder<B, T>, T extends Item> extends WidgetBuilder<B, T> {

    private String text;
    private Image image;

    protected ItemBuilder(Widget parent, int style) {
        super(parent, style);
    }

    @Override
    public T build(T widget) {
        T newWidget = super.build(widget);
        ofNullable(image).ifPresent(newWidget::setImage);
        ofNullable(text).ifPresent(newWidget::setText);
        return newWidget;
    }

    public B withImage(Image image) {
        this.image = image;
        return self();
    }

    /**
     * Rejects null at once with a NullPointerException, whereas withImage accepts null and then
     * leaves the item's image alone.
     */
    public B withText(String text) {
        requireNonNull(text);
        this.text = text;
        return self();
    }
}
