/*
 * Constants naming which axis, or a selected region, a zoom step applies to.
 */
package com.jalrivio.ruskin.ui.scrolling.core;

public enum ZoomRangType {
  VERTICAL, HORIZONTAL, SELECTION
}
