/*
 * Base Eclipse view that hosts a ScrollControl and contributes zoom toolbar actions for the
 * scrollable object attached to it. createScrollPartControl builds the control and, when asked,
 * creates the actions and then places them in the toolbar. Each zoom-in or zoom-out action first
 * calls the scrollable object and then pushes a ZoomStatus onto a history stack. Undo pops the
 * newest entry and hands it back to the object, and reset clears the whole stack. Subclasses
 * supply the mouse-mode handling.
 */
package com.jalrivio.ruskin.ui.scrolling.views;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.scrolling.MouseMode;
import com.jalrivio.ruskin.ui.scrolling.core.IScrollableObject;
import com.jalrivio.ruskin.ui.scrolling.core.ScrollControl;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomRangType;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomStatus;
import com.jalrivio.ruskin.ui.scrolling.core.ZoomType;

import java.util.EmptyStackException;
import java.util.Stack;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

abstract public class ScrollView extends ViewPart {

  /**
   * Null until createScrollPartControl runs, so setFocus and hookSliderControlableObject need that
   * call first.
   */
  protected ScrollControl        sc;

  /* toolbar action variable */
  private Action resetZoom;
  private Action unZoom;
  private Action vZoomIn;
  private Action vZoomOut;
  private Action hZoomIn;
  private Action hZoomOut;

  /**
   * Undo history with the newest zoom on top; after hZoomIn then vZoomIn, undo pops the vertical
   * step first.
   */
  private final Stack<ZoomStatus> zoomActionStatck = new Stack<ZoomStatus>();

  /**
   * makeActions must run before the fill methods, because they add the action fields and would
   * otherwise add nulls.
   */
  private void contributeToActionBars() {
    makeActions();

    IActionBars bars = getViewSite().getActionBars();
    fillLocalPullDown(bars.getMenuManager());
    fillLocalToolBar(bars.getToolBarManager());
  }

  public void createScrollPartControl(Composite parent, boolean contributeToActionBars, int columns) {

    sc = new ScrollControl(parent, SWT.NONE, columns);

    if (contributeToActionBars) {
      contributeToActionBars();
    }
  }

  /**
   * Empty hook that subclasses can override to change whether actions are enabled.
   */
  public void enableActions(boolean enabled) {
    // lets the view enable and disable actions
  }

  abstract protected void enableMouseMode(MouseMode mode);

  protected void fillLocalPullDown(IMenuManager manager) {

  }

  /**
   * The zoom actions are grouped after an "annotation" marker, with an additions separator on each
   * side so other contributions can be inserted.
   */
  protected void fillLocalToolBar(IToolBarManager manager) {
    GroupMarker group = new GroupMarker("annotation"); //$NON-NLS-1$
    manager.add(group);
    manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

    group = new GroupMarker("zoom"); //$NON-NLS-1$
    manager.add(group);
    manager.add(hZoomIn);
    manager.add(hZoomOut);
    manager.add(vZoomIn);
    manager.add(vZoomOut);
    manager.add(resetZoom);

    manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
  }

  /**
   * Removes and returns the newest status, and throws EmptyStackException when there is no
   * history; the undo action relies on that exception.
   */
  private synchronized ZoomStatus getLastZoomStatus() throws EmptyStackException {
    return zoomActionStatck.pop();
  }

  /**
   * Returns the live history stack itself, so changes made by callers affect undo directly.
   */
  public Stack<ZoomStatus> getZoomActionStack() {
    return zoomActionStatck;
  }

  public void hookSliderControlableObject(IScrollableObject sco) {
    sc.setScrollableObject(sco);
  }

  protected void makeActions() {
    // With an empty history the pop throws, status stays null, and undo does nothing.
    unZoom = new Action() {
      @Override
      public void run() {
        ZoomStatus status = null;
        try {
          status = getLastZoomStatus();
        }
        catch (EmptyStackException ese) {
          // do nothing
        }
        if (status != null) {
          sc.getScrollableObject().unZoom(status);
        }
      }
    };
    unZoom.setText("Undo Zoom"); //$NON-NLS-1$
    unZoom.setToolTipText(Messages.ScrollView_UNDO_ZOOM_TOOL_TIP);
    unZoom.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/zoom_undo.png")); //$NON-NLS-1$

    resetZoom = new Action() {
      @Override
      public void run() {
        // Resetting the object first and then clearing history keeps undo from replaying zoom
        // steps that came before the reset.
        sc.getScrollableObject().resetZoom();
        resetZoomHistory();
      }

    };
    resetZoom.setText("Reset zoom"); //$NON-NLS-1$
    resetZoom.setToolTipText(Messages.ScrollView_RESET_ZOOM_TOOL_TIP);
    resetZoom.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/reset_zoom.png")); //$NON-NLS-1$

    vZoomIn = new Action() {
      @Override
      public void run() {
        // The zoom is applied before it is recorded, so a throwing call leaves no history entry.
        sc.getScrollableObject().zoomInVerRange();

        ZoomStatus status = new ZoomStatus();
        status.setRangType(ZoomRangType.VERTICAL);
        status.setZoomType(ZoomType.ZOOMIN);
        setLastZoomStatus(status);
      }
    };
    vZoomIn.setText("vZoom in"); //$NON-NLS-1$
    vZoomIn.setToolTipText(Messages.ScrollView_V_ZOOM_IN_TOOL_TIP);
    vZoomIn.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/v_zoom_in.png")); //$NON-NLS-1$

    vZoomOut = new Action() {
      @Override
      public void run() {
        sc.getScrollableObject().zoomOutVerRange();

        ZoomStatus status = new ZoomStatus();
        status.setRangType(ZoomRangType.VERTICAL);
        status.setZoomType(ZoomType.ZOOMOUT);
        setLastZoomStatus(status);
      }
    };
    vZoomOut.setText("vZoom out"); //$NON-NLS-1$
    vZoomOut.setToolTipText(Messages.ScrollView_V_ZOOM_OUT_TOOL_TIP);
    vZoomOut.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/v_zoom_out.png")); //$NON-NLS-1$

    hZoomIn = new Action() {
      @Override
      public void run() {
        sc.getScrollableObject().zoomInHorRange();

        ZoomStatus status = new ZoomStatus();
        status.setRangType(ZoomRangType.HORIZONTAL);
        status.setZoomType(ZoomType.ZOOMIN);
        setLastZoomStatus(status);
      }
    };
    hZoomIn.setText("hZoom in"); //$NON-NLS-1$
    hZoomIn.setToolTipText(Messages.ScrollView_H_ZOOM_IN_TOOL_TIP);
    hZoomIn.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/h_zoom_in.png")); //$NON-NLS-1$

    hZoomOut = new Action() {
      @Override
      public void run() {
        sc.getScrollableObject().zoomOutHorRange();

        ZoomStatus status = new ZoomStatus();
        status.setRangType(ZoomRangType.HORIZONTAL);
        status.setZoomType(ZoomType.ZOOMOUT);
        setLastZoomStatus(status);
      }
    };
    hZoomOut.setText("hZoom out"); //$NON-NLS-1$
    hZoomOut.setToolTipText(Messages.ScrollView_H_ZOOM_OUT_TOOL_TIP);
    hZoomOut.setImageDescriptor(Activator.getImageDescriptor("icons/toolbar/zoom/h_zoom_out.png")); //$NON-NLS-1$

    /*
     * default mouse mode is cursor mode
     */
    enableMouseMode(MouseMode.CURSOR);
  }

  private synchronized void resetZoomHistory() {
    zoomActionStatck.clear();
  }

  public void setFocus() {

    sc.setFocus();
  }

  /**
   * Null statuses are ignored, so the stack never holds null entries.
   */
  private synchronized void setLastZoomStatus(ZoomStatus status) {
    if (status == null) {
      return;
    }

    zoomActionStatck.push(status);
  }
}
