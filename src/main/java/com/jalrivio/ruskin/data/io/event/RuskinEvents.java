/*
 * Base XYSeries for event markers that keeps points in insertion order and accepts repeated x
 * values.
 */
package com.jalrivio.ruskin.data.io.event;

import org.jfree.data.xy.XYSeries;

public abstract class RuskinEvents extends XYSeries {

	private static final long serialVersionUID = 1L;

	public RuskinEvents(String s) {
		super(s, false, true);
	}

}
