/*
 * Shared string constants for UI code: two workbench identifiers and several labels naming
 * instrument search modes and node kinds, held in a class that cannot be instantiated.
 */
package com.jalrivio.ruskin.ui;

public class UIConstants {


	public static final String ID_VIEW_NAVIGATOR = "com.jalrivio.ruskin.rcp.ui.views.navigator";
	public static final String ID_PROPERTIES_EDITOR = "com.jalrivio.ruskin.ui.editors.editors.PropertiesEditor";
	public static final String LOCAL_INSTRUMENT = "Local instruments";
	public static final String AUTO_SEARCH = "Instrument Auto Search";
	public static final String NOT_AUTO_SEARCH = "Not Instrument Auto Search";
        
    public static final String FACTORY_NODE = "Factory node";
    public static final String FACILITY_NODE = "Facility node";
	private UIConstants() {
	}
}
