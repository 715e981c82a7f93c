/*
 * Builds an SWT Link with style 0: build() passes a new Link through the inherited
 * ControlBuilder.build(T), then sets the link color, the text and the selection listeners in call
 * order.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class LinkBuilder extends ControlBuilder<LinkBuilder, Link> {

    private String                    text;
    private Color                     linkForeground;
    private List<SelectionListener>   selectionListeners = new ArrayList<>();

    protected LinkBuilder(Composite parent)
    {
        super(parent, 0);
    }

    @Override
    protected LinkBuilder self()
    {
        return this;
    }

    public static LinkBuilder getBuilder(Composite parent)
    {
        return new LinkBuilder(parent);
    }

    @Override
    public Link build()
    {
        // Calls build(T) rather than super.build, but LinkBuilder does not override build(T), so
        // the ControlBuilder version runs.
        Link link = build(new Link((Composite) parent, style));
        ofNullable(linkForeground).ifPresent(link::setLinkForeground);
        ofNullable(text).ifPresent(link::setText);
        selectionListeners.forEach(link::addSelectionListener);
        return link;
    }

    public LinkBuilder withLinkForeground(Color linkForeground)
    {
        this.linkForeground = linkForeground;
        return self();
    }

    /**
     * Unlike the listener setters in ControlBuilder, null is not filtered here; it is stored and
     * reaches addSelectionListener at build, where SWT rejects a null listener with an exception.
     */
    public LinkBuilder withSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListeners.add(selectionListener);
        return self();
    }

    public LinkBuilder withText(String text)
    {
        this.text = text;
        return self();
    }
}
