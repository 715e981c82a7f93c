/*
 * Configures an ExpandableComposite from the Eclipse Forms toolkit on top of the canvas settings
 * of its superclass builder. build() creates the composite on the builder's parent, which must be
 * a Composite, and hands it to build(T), which first lets the superclass chain apply its settings
 * and then sets the expansion state, toggle and title colors, both client controls, the title text
 * and the expansion listeners. Values never set stay null and leave the composite's own defaults
 * in place.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class ExpandableCompositeBuilder<B extends ExpandableCompositeBuilder<B, T>, T extends ExpandableComposite>
    extends
    CanvasBuilder<B, T> {

  /**
   * Boxed so that null leaves the composite in whatever expansion state it starts in.
   */
  private Boolean                     expanded;
  private Color                       activeToggleColor;
  private Color                       toggleColor;
  private Color                       titleBarForeground;
  private Control                     client;
  private Control                     textClient;
  private String                      text;
  private List<IExpansionListener>    expansionListeners = new ArrayList<>();

  /**
   * Uses style 0; other styles are reachable only through the protected constructor, for example
   * from a subclass.
   */
  public static ExpandableCompositeBuilder<?, ?> getBuilder(Composite parent)
  {
    return new ExpandableCompositeBuilder<>(parent, 0);
  }

  protected ExpandableCompositeBuilder(Widget parent, int style)
  {
    super(parent, style);
  }

  @Override
  public T build()
  {
    // The cast to T is unchecked: a plain ExpandableComposite is created whatever T the caller
    // names.
    return build((T) new ExpandableComposite((Composite) parent, style));
  }

  @Override
  public T build(T widget)
  {
    T expandableComposite = super.build(widget);
    ofNullable(expanded).ifPresent(expandableComposite::setExpanded);
    ofNullable(activeToggleColor).ifPresent(expandableComposite::setActiveToggleColor);
    ofNullable(toggleColor).ifPresent(expandableComposite::setToggleColor);
    ofNullable(titleBarForeground).ifPresent(expandableComposite::setTitleBarForeground);
    // The client is set after expansion state; the client control must already exist, since only a
    // reference is stored. It was made before the composite, so it is moved into it first, as
    // setClient asserts and the layout of both clients expects.
    ofNullable(client).ifPresent(control -> control.setParent(expandableComposite));
    ofNullable(client).ifPresent(expandableComposite::setClient);
    ofNullable(textClient).ifPresent(control -> control.setParent(expandableComposite));
    ofNullable(textClient).ifPresent(expandableComposite::setTextClient);
    ofNullable(text).ifPresent(expandableComposite::setText);
    // Listeners are added last, so setExpanded above notifies none of them.
    expansionListeners.forEach(expandableComposite::addExpansionListener);
    return expandableComposite;
  }

  public B withActiveToggleColor(Color color)
  {
    this.activeToggleColor = color;
    return self();
  }

  public B withClient(Control client)
  {
    this.client = client;
    return self();
  }

  public B withExpanded(boolean expanded)
  {
    this.expanded = expanded;
    return self();
  }

  public B withExpansionListener(IExpansionListener listener)
  {
    ofNullable(listener).ifPresent(expansionListeners::add);
    return self();
  }

  public B withText(String text)
  {
    this.text = text;
    return self();
  }

  public B withTextClient(Control textClient)
  {
    this.textClient = textClient;
    return self();
  }

  public B withTitleBarForeground(Color color)
  {
    this.titleBarForeground = color;
    return self();
  }

  public B withToggleColor(Color color)
  {
    this.toggleColor = color;
    return self();
  }
}
