/*
 * Mutable warning with public title and message that start as placeholder text.
 */
package com.jalrivio.ruskin.ui.core;

public class InstrumentWarning {

  public String title = "title";
  public String message = "message";

}
