/*
 * Builds an SWT Group: build() creates it on the parent Composite with the stored style, lets the
 * composite builder chain apply its settings, and then sets the title text if one was given;
 * getBuilder always passes style 0.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Optional.ofNullable;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Widget;

public class GroupBuilder extends CompositeBuilder<GroupBuilder, Group> {

    public static GroupBuilder getBuilder(Composite parent)
    {
        return new GroupBuilder(parent, 0);
    }

    private String text;

    protected GroupBuilder(Widget parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected GroupBuilder self()
    {
        return this;
    }

    @Override
    public Group build()
    {
        Group group = super.build(new Group((Composite) parent, style));
        ofNullable(text).ifPresent(group::setText);
        return group;
    }

    public GroupBuilder withText(String text)
    {
        this.text = text;
        return this;
    }
}
