package com.jalrivio.ruskin.common.system.network;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up, i.e. the computer is on a network.
	 */
	public static boolean isConnectionAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Any non-loopback interface that is up counts, even one with no address, so true
				// does not prove that a server is reachable.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list or query the interfaces reads as offline instead of being thrown.
			return false;
		}
		return false;
	}
}
