/*
 * Static, thread-safe lookup from a transport to its TransportService, backed by a
 * ConcurrentHashMap. get and remove return empty for a null transport instead of passing null to
 * the map, and getOrCreate builds a service atomically on first use.
 */
package com.jalrivio.ruskin.server.transports;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class TransportServiceManager {
	private static final Map<ITransport, TransportService> MAP;

	static {
		MAP = new ConcurrentHashMap<>();
	}

	public static Optional<TransportService> get(ITransport transport) {
		return Optional.ofNullable(transport)
			.map(MAP::get);
	}

	public static TransportService getOrCreate(ITransport transport) {
		return MAP.computeIfAbsent(transport, TransportService::new);
	}

	public static Optional<TransportService> remove(ITransport transport) {
		return Optional.ofNullable(transport)
			.map(MAP::remove);
	}

	public static void put(ITransport transport, TransportService transportService) {
		MAP.put(transport, transportService);
	}

	private TransportServiceManager() {

	}

}
