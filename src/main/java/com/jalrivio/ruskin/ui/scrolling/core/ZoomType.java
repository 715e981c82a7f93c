/*
 * Constants naming the direction of a zoom step.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

public enum ZoomType {
  ZOOMIN, ZOOMOUT
}
