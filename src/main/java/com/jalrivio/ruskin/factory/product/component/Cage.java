/*
 * Exposes nothing but the CAG prefix constant and holds no state.
 */
package com.jalrivio.ruskin.factory.product.component;

public class Cage {

  public static final String PREFIX = "CAG";

}
