/*
 * Holds one process-wide Wi-Fi registry, created with the class and reached through getSingleton.
 * The private constructor blocks any other instance.
 */
package com.jalrivio.ruskin.ui.core.wifi;

import com.jalrivio.ruskin.ui.core.Registry;

public class WIFIManager {
	private static final WIFIManager singleton = new WIFIManager();
	public static WIFIManager getSingleton() { return singleton; };
	
	private final Registry registry = new WIFIRegistry();
	
	private WIFIManager() {
	}

	public Registry getRegistry() {
		return this.registry;
	}
}
