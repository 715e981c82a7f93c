/*
 * Collects settings for an SWT Control through chained with... calls and applies them to a widget
 * in build(T), after the superclass build has run on it. Each setter stores a value and returns
 * self(), so a subclass that supplies self() gets its own type back from every call. Optional
 * settings are kept either as null references or as a value plus a set... flag, and are applied
 * only when present; enabled, visible, capture, dragDetect and touchEnabled are written on every
 * build. GridData fields go into the supplied layout data or into a fresh GridData, and listeners
 * are added in the order given. Nothing is reset by build, so building again repeats every setting
 * and listener.
 */
package com.jalrivio.ruskin.ui.widgets.builders;

import static java.util.Optional.ofNullable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.GestureListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TouchListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;

/**
 * B is the concrete builder type returned by each with... method and T the Control it configures;
 * the recursive bound lets a chain such as withFont(f).withText(s) keep a subclass's own methods.
 */
public abstract class ControlBuilder<B extends ControlBuilder<B, T>, T extends Control>
    extends
    WidgetBuilder<B, T> {

  private String toolTip;

  private Color background;
  private Color foreground;

  private Cursor cursor;

  private Font font;

  private Image image;

  private Menu menu;

  private Point location;
  private Point size;

  /**
   * Bounds given as a Rectangle; at build they are applied before the four-int form, so when both
   * were set the ints win.
   */
  private Rectangle rectangle;

  private Region region;

  /**
   * Layout data from the caller; at build the GridData field overrides below are written into this
   * same object, so a GridData shared between builders receives each builder's overrides.
   */
  private GridData layoutData;

  /**
   * Boxed so that null means no override: the GridData keeps the value it already holds, or
   * GridData's own default when a fresh one is created.
   */
  private Boolean exclude;
  private Boolean grabExcessHorizontalSpace;
  private Boolean grabExcessVerticalSpace;

  /**
   * As above, null leaves the matching GridData field untouched; a non-null value is copied in
   * without any range check.
   */
  private Integer heightHint;
  private Integer horizontalAlignment;
  private Integer horizontalIndent;
  private Integer horizontalSpan;
  private Integer minimumHeight;
  private Integer minimumWidth;
  private Integer verticalAlignment;
  private Integer verticalIndent;
  private Integer verticalSpan;
  private Integer widthHint;

  /**
   * Written on every build; the true defaults keep a widget enabled and visible unless a setter
   * turns them off.
   */
  private boolean enabled            = true;
  private boolean visible            = true;
  /**
   * capture, dragDetect and touchEnabled default to false and are also written every time, while
   * redraw is written only when setRedraw is true.
   */
  private boolean capture;
  private boolean dragDetect;
  private boolean redraw;
  private boolean touchEnabled;

  /**
   * Shared by several setters: x and y by withBounds and withLocation, width and height by
   * withBounds and withSize, so the last of these calls decides the values that every flagged
   * setter uses at build.
   */
  private int     height;
  /**
   * Used only when the matching set... flag is true, so the int default of 0 never reaches the
   * widget unasked.
   */
  private int     orientation;
  private int     textDirection;
  private int     width;
  private int     x;
  private int     y;

  /**
   * Flags recording that an int-based setter was called, telling a chosen value apart from the 0
   * default; nothing in this class clears them.
   */
  private boolean setBounds;
  private boolean setFocus;
  private boolean setLocation;
  private boolean setOrientation;
  private boolean setRedraw;
  private boolean setTextDirection;
  private boolean setSize;

  /**
   * Each list fills in call order, skips null, keeps duplicates and is replayed onto every widget
   * this builder builds.
   */
  private List<ControlListener>       controlListeners      = new ArrayList<>();
  private List<DragDetectListener>    dragDetectListeners   = new ArrayList<>();
  private List<FocusListener>         focusListeners        = new ArrayList<>();
  private List<GestureListener>       gestureListeners      = new ArrayList<>();
  private List<HelpListener>          helpListeners         = new ArrayList<>();
  private List<KeyListener>           keyListeners          = new ArrayList<>();
  private List<MenuDetectListener>    menuDetectListeners   = new ArrayList<>();
  private List<MouseListener>         mouseListeners        = new ArrayList<>();
  private List<MouseMoveListener>     mouseMoveListeners    = new ArrayList<>();
  private List<MouseTrackListener>    mouseTrackListeners   = new ArrayList<>();
  private List<MouseWheelListener>    mouseWheelListeners   = new ArrayList<>();
  private List<PaintListener>         paintListeners        = new ArrayList<>();
  private List<TouchListener>         touchListeners        = new ArrayList<>();
  private List<TraverseListener>      traverseListeners     = new ArrayList<>();

  /**
   * Parent and style go to the superclass unchanged; the subclasses shown cast parent to Composite
   * when they create their widget.
   */
  protected ControlBuilder(Widget parent, int style)
  {
    super(parent, style);
  }

  /**
   * Applies settings in a fixed order, so a later step overrides an earlier one for the same
   * property: Rectangle bounds before int bounds, layout data, Point location before int location,
   * region, then Point size before int size. The widget returned by super.build is the one
   * configured and returned here.
   */
  @Override
  public T build(T widget)
  {
    T newWidget = super.build(widget);
    newWidget.setCapture(capture);
    newWidget.setDragDetect(dragDetect);
    newWidget.setEnabled(enabled);
    // Focus is requested at this point, before the widget is made visible and before any focus
    // listener below is added.
    if (setFocus)
    {
      newWidget.setFocus();
    }
    if (setRedraw)
    {
      newWidget.setRedraw(redraw);
    }
    newWidget.setTouchEnabled(touchEnabled);
    newWidget.setVisible(visible);
    ofNullable(background).ifPresent((newWidget::setBackground));
    ofNullable(image).ifPresent(newWidget::setBackgroundImage);
    ofNullable(rectangle).ifPresent(newWidget::setBounds);
    // Example: withBounds(10, 20, 100, 50) followed by withSize(30, 40) sets width 30 and height
    // 40, so this calls setBounds(10, 20, 30, 40) and setSize(30, 40) runs again later.
    if (setBounds)
    {
      newWidget.setBounds(x, y, width, height);
    }
    ofNullable(capture).ifPresent(newWidget::setCapture);
    ofNullable(cursor).ifPresent(newWidget::setCursor);
    ofNullable(font).ifPresent(newWidget::setFont);
    ofNullable(foreground).ifPresent(newWidget::setForeground);
    // With no GridData supplied a fresh one is created and held in this builder until the field
    // setters below have run; this must run before them, as they write through this.layoutData and
    // would fail on null. Each build without supplied GridData gets its own GridData object.
    GridData suppliedLayoutData = layoutData;
    ofNullable(layoutData).ifPresentOrElse(newWidget::setLayoutData, () -> {
      layoutData = new GridData();
      newWidget.setLayoutData(layoutData);
    });

    // Only fields whose builder value is non-null are written, so a supplied GridData keeps every
    // field that was not overridden.
    ofNullable(exclude).ifPresent((v) -> this.layoutData.exclude = v);
    ofNullable(grabExcessHorizontalSpace).ifPresent((v) -> this.layoutData.grabExcessHorizontalSpace = v);
    ofNullable(grabExcessVerticalSpace).ifPresent((v) -> this.layoutData.grabExcessVerticalSpace = v);
    ofNullable(heightHint).ifPresent((v) -> this.layoutData.heightHint = v);
    ofNullable(horizontalAlignment).ifPresent((v) -> this.layoutData.horizontalAlignment = v);
    ofNullable(horizontalIndent).ifPresent((v) -> this.layoutData.horizontalIndent = v);
    ofNullable(horizontalSpan).ifPresent((v) -> this.layoutData.horizontalSpan = v);
    ofNullable(minimumHeight).ifPresent((v) -> this.layoutData.minimumHeight = v);
    ofNullable(minimumWidth).ifPresent((v) -> this.layoutData.minimumWidth = v);
    ofNullable(verticalAlignment).ifPresent((v) -> this.layoutData.verticalAlignment = v);
    ofNullable(verticalIndent).ifPresent((v) -> this.layoutData.verticalIndent = v);
    ofNullable(verticalSpan).ifPresent((v) -> this.layoutData.verticalSpan = v);
    ofNullable(widthHint).ifPresent((v) -> this.layoutData.widthHint = v);
    layoutData = suppliedLayoutData;

    ofNullable(location).ifPresent(newWidget::setLocation);
    // Runs after the Point location, so withLocation(x, y) wins when both forms were used; it also
    // picks up x and y left by withBounds.
    if (setLocation)
    {
      newWidget.setLocation(x, y);
    }
    ofNullable(menu).ifPresent(newWidget::setMenu);
    if (setOrientation)
    {
      newWidget.setOrientation(orientation);
    }
    ofNullable(region).ifPresent(newWidget::setRegion);
    ofNullable(size).ifPresent(newWidget::setSize);
    // Last of all the bounds steps, so the int size decides the final width and height whenever it
    // was requested.
    if (setSize)
    {
      newWidget.setSize(width, height);
    }
    if (setTextDirection)
    {
      newWidget.setTextDirection(textDirection);
    }
    ofNullable(toolTip).ifPresent(newWidget::setToolTipText);
    // Listeners are attached only after every property is set, so control listeners do not hear
    // the moves and resizes caused by the bounds, location and size calls above.
    controlListeners.forEach(newWidget::addControlListener);
    dragDetectListeners.forEach(newWidget::addDragDetectListener);
    focusListeners.forEach(newWidget::addFocusListener);
    gestureListeners.forEach(newWidget::addGestureListener);
    helpListeners.forEach(newWidget::addHelpListener);
    keyListeners.forEach(newWidget::addKeyListener);
    menuDetectListeners.forEach(newWidget::addMenuDetectListener);
    mouseListeners.forEach(newWidget::addMouseListener);
    mouseMoveListeners.forEach(newWidget::addMouseMoveListener);
    mouseTrackListeners.forEach(newWidget::addMouseTrackListener);
    mouseWheelListeners.forEach(newWidget::addMouseWheelListener);
    paintListeners.forEach(newWidget::addPaintListener);
    touchListeners.forEach(newWidget::addTouchListener);
    traverseListeners.forEach(newWidget::addTraverseListener);
    return newWidget;
  }

  public B withBackground(Color color)
  {
    this.background = color;
    return self();
  }

  public B withBackgroundImage(Image image)
  {
    this.image = image;
    return self();
  }

  public B withBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.setBounds = true;
    return self();
  }

  /**
   * A null Rectangle clears an earlier one, leaving bounds to the int form if that was requested.
   */
  public B withBounds(Rectangle rect)
  {
    this.rectangle = rect;
    return self();
  }

  public B withCapture(boolean capture)
  {
    this.capture = capture;
    return self();
  }

  public B withControlListener(ControlListener listener)
  {
    ofNullable(listener).ifPresent(controlListeners::add);
    return self();
  }

  public B withCursor(Cursor cursor)
  {
    this.cursor = cursor;
    return self();
  }

  public B withDragDetect(boolean detect)
  {
    this.dragDetect = detect;
    return self();
  }

  public B withDragDetectListener(DragDetectListener listener)
  {
    ofNullable(listener).ifPresent(dragDetectListeners::add);
    return self();
  }

  public B withEnabled(boolean enabled)
  {
    this.enabled = enabled;
    return self();
  }

  public B withExclude(boolean exclude)
  {
    this.exclude = exclude;
    return self();
  }

  public B withFocus()
  {
    this.setFocus = true;
    return self();
  }

  public B withFocusListener(FocusListener listener)
  {
    ofNullable(listener).ifPresent(focusListeners::add);
    return self();
  }

  public B withFont(Font font)
  {
    this.font = font;
    return self();
  }

  public B withForeground(Color foreground)
  {
    this.foreground = foreground;
    return self();
  }

  public B withGD(GridData gd)
  {
    return withLayoutData(gd);
  }

  public B withGestureListener(GestureListener listener)
  {
    ofNullable(listener).ifPresent(gestureListeners::add);
    return self();
  }

  public B withGrabExcessHorizontalSpace(boolean grabExcessHorizontalSpace)
  {
    this.grabExcessHorizontalSpace = grabExcessHorizontalSpace;
    return self();
  }

  public B withGrabExcessVerticalSpace(boolean grabExcessVerticalSpace)
  {
    this.grabExcessVerticalSpace = grabExcessVerticalSpace;
    return self();
  }

  public B withHeightHint(int heightHint)
  {
    this.heightHint = heightHint;
    return self();
  }

  public B withHelpListener(HelpListener listener)
  {
    ofNullable(listener).ifPresent(helpListeners::add);
    return self();
  }

  public B withHorizontalAlignment(int alignment)
  {
    this.horizontalAlignment = alignment;
    return self();
  }

  public B withHorizontalIndent(int indent)
  {
    this.horizontalIndent = indent;
    return self();
  }

  public B withHorizontalSpan(int span)
  {
    this.horizontalSpan = span;
    return self();
  }

  public B withKeyListener(KeyListener listener)
  {
    ofNullable(listener).ifPresent(keyListeners::add);
    return self();
  }

  /**
   * Passing null drops earlier layout data, so the next build creates a fresh GridData for the
   * overrides.
   */
  public B withLayoutData(GridData gd)
  {
    this.layoutData = gd;
    return self();
  }

  public B withLocation(int x, int y)
  {
    this.x = x;
    this.y = y;
    this.setLocation = true;
    return self();
  }

  /**
   * A null Point clears an earlier Point location; the int form from withLocation(x, y) is
   * unaffected.
   */
  public B withLocation(Point point)
  {
    this.location = point;
    return self();
  }

  public B withMenu(Menu menu)
  {
    this.menu = menu;
    return self();
  }

  public B withMenuDetectListener(MenuDetectListener listener)
  {
    ofNullable(listener).ifPresent(menuDetectListeners::add);
    return self();
  }

  public B withMinimumHeight(int minimumHeight)
  {
    this.minimumHeight = minimumHeight;
    return self();
  }

  public B withMinimumWidth(int minimumWidth)
  {
    this.minimumWidth = minimumWidth;
    return self();
  }

  public B withMouseListener(MouseListener listener)
  {
    ofNullable(listener).ifPresent(mouseListeners::add);
    return self();
  }

  public B withMouseMoveListener(MouseMoveListener listener)
  {
    ofNullable(listener).ifPresent(mouseMoveListeners::add);
    return self();
  }

  public B withMouseTrackListener(MouseTrackListener listener)
  {
    ofNullable(listener).ifPresent(mouseTrackListeners::add);
    return self();
  }

  public B withMouseWheelListener(MouseWheelListener listener)
  {
    ofNullable(listener).ifPresent(mouseWheelListeners::add);
    return self();
  }

  public B withOrientation(int orientation)
  {
    this.orientation = orientation;
    this.setOrientation = true;
    return self();
  }

  public B withPaintListener(PaintListener listener)
  {
    ofNullable(listener).ifPresent(paintListeners::add);
    return self();
  }

  /**
   * withRedraw(false) still sets the flag, so build writes false; only a builder that never called
   * this leaves redraw alone.
   */
  public B withRedraw(boolean redraw)
  {
    this.redraw = redraw;
    this.setRedraw = true;
    return self();
  }

  public B withRegion(Region region)
  {
    this.region = region;
    return self();
  }

  public B withSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    this.setSize = true;
    return self();
  }

  public B withSize(Point size)
  {
    this.size = size;
    return self();
  }

  public B withTextDirection(int textDirection)
  {
    this.textDirection = textDirection;
    this.setTextDirection = true;
    return self();
  }

  public B withToolTip(String toolTip)
  {
    this.toolTip = toolTip;
    return self();
  }

  public B withTouchEnabled(boolean enabled)
  {
    this.touchEnabled = enabled;
    return self();
  }

  public B withTouchListener(TouchListener listener)
  {
    ofNullable(listener).ifPresent(touchListeners::add);
    return self();
  }

  public B withTraverseListener(TraverseListener listener)
  {
    ofNullable(listener).ifPresent(traverseListeners::add);
    return self();
  }

  public B withVerticalAlignment(int alignment)
  {
    this.verticalAlignment = alignment;
    return self();
  }

  public B withVerticalIndent(int indent)
  {
    this.verticalIndent = indent;
    return self();
  }

  public B withVerticalSpan(int span)
  {
    this.verticalSpan = span;
    return self();
  }

  public B withVisible(boolean visible)
  {
    this.visible = visible;
    return self();
  }

  /**
   * Same as {@link #withVisible(boolean)}.
   */
  public B withVisibility(boolean visibility)
  {
    withVisible(visibility);
    return self();
  }

  public B withWidthHint(int widthHint)
  {
    this.widthHint = widthHint;
    return self();
  }
}
