/*
 * Declares a class whose only constructor is private and ignores both its arguments.
 */
package com.jalrivio.ruskin.ui.editors.views.properties.instrument;

public class RuskinTableLayout {

	private RuskinTableLayout(String label, Integer width){
	}

}
