/*
 * Mutable record of one zoom step: its direction, its axis or selection kind, and an optional
 * selection rectangle. The scroll view pushes these onto its undo history and hands a popped one
 * back to the scrollable object.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

import org.eclipse.swt.graphics.Rectangle;

public class ZoomStatus {
  private ZoomType     zoomType;
  private ZoomRangType rangType;
  private Rectangle    selection;

  public ZoomRangType getRangType() {
    return rangType;
  }

  public Rectangle getSelection() {
    return selection;
  }

  public ZoomType getZoomType() {
    return zoomType;
  }

  public void setRangType(ZoomRangType rangType) {
    this.rangType = rangType;
  }

  public void setSelection(Rectangle selection) {
    this.selection = selection;
  }

  public void setZoomType(ZoomType zoomType) {
    this.zoomType = zoomType;
  }
}
