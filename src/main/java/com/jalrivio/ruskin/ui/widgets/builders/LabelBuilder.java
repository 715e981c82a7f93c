/*
 * Builds the project's own Label control: build() creates it on the parent Composite, applies
 * every ControlBuilder setting, then sets alignment, image, text and wrap limit when given. When
 * RuntimeOptions.isWindows() returns true the label finally takes its parent's background color,
 * which overrides any withBackground value.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Optional.ofNullable;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.ui.swt.widgets.Label;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LabelBuilder extends ControlBuilder<LabelBuilder, Label> {

    public static LabelBuilder getBuilder(Composite parent)
    {
        return new LabelBuilder(parent, 0);
    }

    private Image   image;
    /**
     * Boxed so that null leaves the Label's own alignment and wrap limit in place.
     */
    private Integer alignment;
    private String  text;
    private Integer wrapLimit;

    protected LabelBuilder(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected LabelBuilder self()
    {
        return this;
    }

    @Override
    public Label build()
    {
        Label newLabel = super.build(new Label((Composite) parent, style));
        ofNullable(alignment).ifPresent(newLabel::setAlignment);
        ofNullable(image).ifPresent(newLabel::setImage);
        ofNullable(text).ifPresent(newLabel::setText);
        ofNullable(wrapLimit).ifPresent(newLabel::setWrapLimit);
        // The parent is cast to Control here; a null background from the parent skips the call,
        // and off Windows the value is always null, so nothing is set.
        ofNullable(RuntimeOptions.isWindows() ? ((Control) parent).getBackground() : null).ifPresent(newLabel::setBackground);
        return newLabel;
    }

    public LabelBuilder withAlignment(int alignment)
    {
        this.alignment = alignment;
        return self();
    }

    public LabelBuilder withImage(Image image)
    {
        this.image = image;
        return self();
    }

    public LabelBuilder withText(String text)
    {
        this.text = text;
        return self();
    }

    public LabelBuilder withWrapLimit(int wrapLimit)
    {
        this.wrapLimit = wrapLimit;
        return self();
    }
}
