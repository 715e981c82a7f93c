/*
 * Keeps one process-wide registry of GPS sources keyed by port number. NmeaUdpListener adds its
 * server here once its socket opens and removes it on stop.
 */
package com.jalrivio.ruskin.server.gps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GpsManager {

	private static final Map<Integer, Object> CONNECTED_GPS = new ConcurrentHashMap<>();
	
	public static void addGps(Integer port, Object gps) {
		CONNECTED_GPS.put(port, gps);
	}
	
	public static void removeGps(Object port) {
		CONNECTED_GPS.remove(port);
	}
	
	public static boolean hasConnectedGps() {
		return !CONNECTED_GPS.isEmpty();
	}
	
	/**
	 * Returns the map's live entry view, so later adds and removals show through it.
	 */
	public static Set<Map.Entry<Integer, Object>> getConnected() {
		return CONNECTED_GPS.entrySet();
	}
	
}
