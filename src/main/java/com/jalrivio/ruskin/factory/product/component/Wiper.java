package com.jalrivio.ruskin.factory.product.component;

/**
 * The <code>Wiper</code> defines the base wiper prefix. It is defined as the
 * basic module prefix "WPR".
 * 
 */
public class Wiper {

	/** Wiper configuration key */
	public static final String PREFIX = "WPR";
}
