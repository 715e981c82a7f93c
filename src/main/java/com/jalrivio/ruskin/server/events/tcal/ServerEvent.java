/*
 * Holds a single tcal broadcast listener manager, created when the class loads, that listeners and
 * broadcasters reach through the static getter.
 */
package com.jalrivio.ruskin.server.events.tcal;

import com.jalrivio.ruskin.server.events.ServerEventManager;

public class ServerEvent {

	private static final ServerEventManager<IServerBroadcastEventListener> listenerManager = 
			new ServerEventManager<IServerBroadcastEventListener>();

	public static ServerEventManager<IServerBroadcastEventListener> getListenerManager() {
		return listenerManager ;	
	}
}
